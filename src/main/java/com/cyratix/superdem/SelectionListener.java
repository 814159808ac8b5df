package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * 選択結果を通知するインターフェース。
 */

public interface SelectionListener {
    /**
     * Reports a TrackPoint, the chosen ids and an int type in one call.
     */
    void onItemsSelected(TrackPoint p, ArrayList<Integer> ids, int type);
}
