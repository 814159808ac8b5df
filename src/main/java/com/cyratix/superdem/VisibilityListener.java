/*
 * Declares two no-argument callbacks, onHide and onShow, for implementers to receive.
 */
package com.cyratix.superdem;

interface VisibilityListener
{
    void onHide();
    
    void onShow();
}
