package com.cyratix.superdem;

/**
 * SectionBottomView's listener, told of its button taps: reset for the play button, setEnabled
 * (with showExpandIcon) for the expand button, finish for the building button.
 */
interface ToggleHandler {
    public void reset();
    public void setEnabled(boolean enabled);
    public void finish();
}
