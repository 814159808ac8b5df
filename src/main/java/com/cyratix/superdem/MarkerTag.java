package com.cyratix.superdem;

/**
 * Tag put on map markers, circles and pins so a click can be traced back to its item: the overlay
 * type (1 marker overlay, 3 waypoint, 4 route point, 8 route marker, 19 feature pin, 20 target lock, ...), the
 * item index, a sub index and a flag.
 */
final class MarkerTag {
    int type;
    int index;
    int subIndex;
    boolean flag;

    public MarkerTag(int type, int index, int subIndex, boolean flag) {
        this.type = type;
        this.index = index;
        this.subIndex = subIndex;
        this.flag = flag;
    }
}
