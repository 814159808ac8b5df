package com.cyratix.superdem;

import java.util.EventListener;

/**
 * Listener told the menu type and the index of the button that was pressed.
 */
interface MenuBarListener extends EventListener {
    /**
     * 選択の変更を通知します。
     */
    void onSelectionChanged(int menuType, int itemIndex);
}
