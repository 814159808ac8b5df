package com.cyratix.superdem;

/**
 * PlayMenuView's listener: onReset when play is tapped, onSizeChanged with the settings page and
 * row to open when settings is tapped.
 */
interface ViewListener
{
  public void onReset();
  public void onSizeChanged(int page, int row);
}
