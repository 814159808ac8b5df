package com.cyratix.superdem;

/**
 * SectionBottomView's listener, told of its play, expand (with showExpandIcon) and building
 * button taps.
 */
interface ToggleHandler {
    public void onPlayClick();
    public void onExpandClick(boolean showExpandIcon);
    public void onBuildingClick();
}
