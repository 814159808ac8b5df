/*
 * Callbacks for scrolling, location changes, clearing, toggling and selecting by type.
 */
package com.cyratix.superdem;

interface SmartGraphListener
{
  public void onScroll(int dx, int dy);
  public void onLocationChanged(double lat, double lon, int tileX, boolean jump);
  public void onClear();
  public void onToggle(boolean controlDown);
  public void onSelect(int type, boolean keepOthersSelected);
}
