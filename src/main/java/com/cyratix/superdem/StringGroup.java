/*
 * Holds a title and path with a list of strings that starts with one empty entry.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

final class StringGroup {
    String title;
    String path;
    ArrayList<String> items;
    public StringGroup(String aTitle, String aPath) {
        title = aTitle;
        path = aPath;
        items = new ArrayList<String>();
        items.clear();
        items.add("");
    }
}
