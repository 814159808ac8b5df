/*
 * Callback that reports a boolean state together with an int id.
 */
package com.cyratix.superdem;

public interface ToggleListener {
    void onToggled (boolean b, int id);
}
