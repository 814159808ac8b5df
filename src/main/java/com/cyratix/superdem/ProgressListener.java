package com.cyratix.superdem;

/**
 * GPSFolderSmallView's listener: onFolderButtonClick when its folder button is tapped,
 * onFolderClick with the id of a folder tapped in its strip.
 */
interface ProgressListener
{
  void onFolderButtonClick();
  void onFolderClick(int folderId);
}
