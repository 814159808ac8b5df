package com.cyratix.superdem;

/**
 * A recently used map in MapInfoStore: the group it belongs to, its entry id and its age
 * counter (distance), which grows each time another map is used.
 */
final class RecentMapEntry {
    String groupKey;
    String entryId;
    int distance;

    public RecentMapEntry(String groupKey, String entryId, int distance) {
        this.groupKey = groupKey;
        this.entryId = entryId;
        this.distance = distance;
    }
}
