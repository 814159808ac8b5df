package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * Holds a list of points, created empty in the constructor.
 */
final class ItemList2 {

    ArrayList<FileNames.FloatPair> items;

    public ItemList2()
    {
        items = new ArrayList<>();
    }
}
