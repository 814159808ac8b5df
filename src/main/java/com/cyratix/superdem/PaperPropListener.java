package com.cyratix.superdem;

/**
 * Receives the chosen scale as a number, with orientation and paper size as text.
 */
public interface PaperPropListener {
    void onChoice(int scaleChoice, String orientationChoice, String paperSizeChoice);
}
