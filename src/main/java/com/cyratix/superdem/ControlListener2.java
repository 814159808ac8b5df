package com.cyratix.superdem;

/**
 * Callbacks with no arguments for open, close and update.
 */
interface ControlListener2 {
    void onOpen();
    void onClose();
    void onUpdate();
}
