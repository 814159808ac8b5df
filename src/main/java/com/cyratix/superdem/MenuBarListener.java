package com.cyratix.superdem;

import java.util.EventListener;

/**
 * Listener told which column and row became selected.
 */
interface MenuBarListener extends EventListener {
    /**
     * 選択の変更を通知します。
     */
    void onSelectionChanged(int column, int row);
}
