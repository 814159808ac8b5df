package com.cyratix.superdem;

/**
 * Receives a dialog event together with an integer reason code.
 */
public interface FolderActionListener {
    void onAction(Track event, int reason);
}
