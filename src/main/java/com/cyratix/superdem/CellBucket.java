/*
 * Holds the integer list it is given, keeping that same reference.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

final class CellBucket {

    ArrayList<Integer> values;

    public CellBucket(ArrayList<Integer> arrayList) {
        this.values = arrayList;
    }
}
