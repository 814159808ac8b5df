/*
 * Holds a start and end index plus an initially empty list of integer indexes.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

final class IndexRange {

    int startIndex, endIndex;

    ArrayList<Integer> indexes;

    public IndexRange(int start, int end)
    {
        startIndex = start;
        endIndex = end;
        indexes = new ArrayList<>();
    }
}
