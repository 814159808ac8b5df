/*
 * Declares a single callback, onComplete, taking no arguments and returning nothing.
 */
package com.cyratix.superdem;

interface OnCompleteListener
{
    void onComplete();
}
