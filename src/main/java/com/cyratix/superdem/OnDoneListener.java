/*
 * Callback interface with one no-argument onDone notification.
 */
package com.cyratix.superdem;

interface OnDoneListener {
  public void onDone();
}
