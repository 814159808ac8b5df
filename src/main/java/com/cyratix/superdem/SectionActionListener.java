package com.cyratix.superdem;

interface SectionActionListener {
    /**
     * Receives the section type set on SectionButtons and the button pressed (1 append, 2 delete,
     * 3 road).
     */
    void onSectionAction(int type, int action);
}
