package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * Both fields are created up front, so neither starts out null.
 */
final class TrackBuffer {

    ItemList2 current = new ItemList2();
    ArrayList<ItemList2> points = new ArrayList<>();

    public TrackBuffer() {
    }
}
