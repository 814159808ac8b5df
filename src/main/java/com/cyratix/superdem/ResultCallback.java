/*
 * Single-method callback that delivers one result of type T.
 */
package com.cyratix.superdem;

public interface ResultCallback<T> {
    void onResult(T result);
}
