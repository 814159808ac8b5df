/*
 * Reports a boolean state change together with the PdfSettings it concerns.
 */
package com.cyratix.superdem;

public interface PaperSetupListener {

    public void onStateChanged(boolean value, PdfSettings layer);
}
