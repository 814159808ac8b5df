/*
 * Callbacks for closing, selecting an index, resetting and scrolling in a direction.
 */
package com.cyratix.superdem;

interface ViewCallbacks
{
    void onClose();

    void onSelect(int idx);

    void onReset();

    void onScroll(int dir);
}
