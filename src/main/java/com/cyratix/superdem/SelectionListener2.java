package com.cyratix.superdem;

// Callback interface
public interface SelectionListener2 {
    /**
     * Reports a position along with whether it was selected or deselected.
     */
    void onSelect(int position, boolean select);
}
