/*
 * Declares getting, setting and marking as pressed an integer selection.
 */
package com.cyratix.superdem;

interface SelectionHandler {
    public int getSelection();
    public void setSelection(int selection);
    public void setPressed(int selection);
}
