package com.cyratix.superdem;

/**
 * PlayMenuView's listener: onPlayClick when play is tapped, onSettingsClick with the settings page
 * and row to open when settings is tapped.
 */
interface ViewListener
{
  public void onPlayClick();
  public void onSettingsClick(int page, int row);
}
