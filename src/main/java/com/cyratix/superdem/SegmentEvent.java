/*
 * Holds an active flag, a RegionIndex and a timestamp, all set by the constructor and left
 * package-visible and writable.
 */
package com.cyratix.superdem;

final class SegmentEvent {

    public SegmentEvent(boolean active, RegionIndex segment,long timestamp){
        this.active=active;
        this.segment=segment;
        this.timestamp=timestamp;
    }
    boolean active;

    RegionIndex segment;
    long timestamp;

}
