package com.cyratix.superdem;

/**
 * Told by RoutePropertiesDialog on OK, with the track holding the chosen properties and the action
 * code the dialog was opened with.
 */
public interface FolderActionListener {
    void onAction(Track props, int action);
}
