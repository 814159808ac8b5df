/*
 * Declares a single no-argument callback, onUpdate, for change notifications.
 */
package com.cyratix.superdem;

interface UpdateListener {
    public void onUpdate();
}
