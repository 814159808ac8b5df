/*
 * Callback interface that receives one float whenever a value changes.
 */
package com.cyratix.superdem;

interface FloatListener2 {
    void onValueChanged(float value);
}
