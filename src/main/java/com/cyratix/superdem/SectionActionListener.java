package com.cyratix.superdem;

interface SectionActionListener {
    /**
     * Receives the two indices chosen as a pair.
     */
    void onPairChosen(int idx1, int idx2);
}
