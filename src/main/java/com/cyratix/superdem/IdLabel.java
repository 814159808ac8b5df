/*
 * Mutable pairing of an integer id with a label string.
 */
package com.cyratix.superdem;

final class IdLabel{
    int id;
    String label;

    public IdLabel(int i, String name){
        id = i;
        label = name;
    }
}
