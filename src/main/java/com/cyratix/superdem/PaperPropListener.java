package com.cyratix.superdem;

/**
 * Receives the index of the edited entry with its new name and memo.
 */
public interface PaperPropListener {
    void onChoice(int index, String name, String memo);
}
