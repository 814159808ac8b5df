/*
 * Callback interface that reports one changed float value to its listener.
 */
package com.cyratix.superdem;

interface FloatListener {
    void onFloatChanged (float f);
}
