/*
 * Callback interface pairing notifications for a task's start and end.
 */
package com.cyratix.superdem;

interface OnTaskListener {
  public void onTaskStart();
  public void onTaskEnd();
}
