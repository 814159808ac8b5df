package com.cyratix.superdem;

/**
 * GPSFolderSmallView's listener: onTick when its folder button is tapped, onProgress with the id
 * of a folder tapped in its strip.
 */
interface ProgressListener
{
  void onTick();
  void onProgress(int folderId);
}
