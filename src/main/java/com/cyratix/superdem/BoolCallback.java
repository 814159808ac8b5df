/*
 * Single-method callback that delivers one boolean result.
 */
package com.cyratix.superdem;

interface BoolCallback {
    void onResult(boolean value);
}
