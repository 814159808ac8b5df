/*
 * Callback reporting a new integer value for a given settings identifier.
 */
package com.cyratix.superdem;

public interface ValueChangeListener {
    void onValueChanged(int settingsID, int newValue);
}
