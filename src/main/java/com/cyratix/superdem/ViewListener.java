package com.cyratix.superdem;

/**
 * Receives view resets and changes of width and height.
 */
interface ViewListener
{
  public void onReset();
  public void onSizeChanged(int w, int h);
}
