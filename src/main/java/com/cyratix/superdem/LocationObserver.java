package com.cyratix.superdem;

/**
 * Callbacks taking an integer x, y position and a visible radius.
 */
interface LocationObserver
{

    public boolean isActive();

    public void stop();

    public void onUpdate(int x, int y, double visibleRadius);

    public void onPoint(int x, int y, double visibleRadius);
}
