/*
 * Callback that receives a ContourOptions value as its result.
 */
package com.cyratix.superdem;

public interface ResultListener {
    public void onResult(ContourOptions options);
}
