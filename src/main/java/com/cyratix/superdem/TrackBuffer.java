package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * One polygon: its outer ring and its holes. Both fields are created up front, so neither starts
 * out null.
 */
final class TrackBuffer {

    ItemList2 outer = new ItemList2();
    ArrayList<ItemList2> holes = new ArrayList<>();

    public TrackBuffer() {
    }
}
