/*
 * Numbered, named group holding a list of string-pair entries that starts empty.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

final class LayerGroup {
    int id;
    String name;
    ArrayList<StringPair> entries;

    public LayerGroup(int id, String name) {
        this.id = id;
        this.name = name;
        this.entries = new ArrayList<>();
    }
}
