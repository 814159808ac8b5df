/*
 * Callback pair announcing start and stop to an implementing listener.
 */
package com.cyratix.superdem;

interface StateListener
{
  void onStart();
  void onStop();
}
