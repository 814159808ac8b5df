/*
 * Callbacks for start, stop, pause, resume, reset, and mode, progress and enabled changes.
 */
package com.cyratix.superdem;

interface ControlListener
{
  void onStart();
  void setMode(int newMode);
  void setEnabled(boolean enabled);
  void onStop();
  void setProgress(int newProgress);
  void onPause();
  void onResume();
  void onReset();
}
