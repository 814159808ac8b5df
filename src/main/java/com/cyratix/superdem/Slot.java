/*
 * Holds one numbered slot: its index, an enabled flag, and start and end value pairs, all set by
 * the constructor.
 */
package com.cyratix.superdem;

final class Slot {
    int index;
    boolean enabled;
    FileNames.DoublePair start, end;

    public Slot(final int index, final boolean enabled,
                final FileNames.DoublePair start, final FileNames.DoublePair end) {
        this.index = index;
        this.enabled = enabled;
        this.start = start;
        this.end = end;
    }
}
