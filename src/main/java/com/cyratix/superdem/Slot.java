package com.cyratix.superdem;

/**
 * Indexed, switchable pair of start and end points, stored as given.
 */
final class Slot {
    int index;
    boolean enabled;
    FileNames.GeoPoint start, end;

    public Slot(final int index, final boolean enabled,
                final FileNames.GeoPoint start, final FileNames.GeoPoint end) {
        this.index = index;
        this.enabled = enabled;
        this.start = start;
        this.end = end;
    }
}
