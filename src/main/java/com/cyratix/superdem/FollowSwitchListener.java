/*
 * Callback interface with three no-argument notifications: open, close and update.
 */
package com.cyratix.superdem;

interface FollowSwitchListener {
    void onOpen();
    void onClose();
    void onUpdate();
}
