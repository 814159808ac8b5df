package com.cyratix.superdem;

/**
 * Receives periodic ticks and integer progress values.
 */
interface ProgressListener
{
  void onTick();
  void onProgress(int progress);
}
