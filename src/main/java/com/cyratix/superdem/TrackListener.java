/*
 * Callback receiving a changed Track together with its track number.
 */
package com.cyratix.superdem;

public interface TrackListener
{
  public void onTrackChanged(Track track, int trackNumber);
}
