package com.cyratix.superdem;

/**
 * One row of a MapMenuSection: the entry id of the map, its index in MapInfoStore.mapEntries and
 * the text shown for it.
 */
final class MapMenuItem {
    String entryId;
    int layerIndex;
    String label;

    public MapMenuItem(String entryId, int layerIndex, String label) {
        this.entryId = entryId;
        this.layerIndex = layerIndex;
        this.label = label;
    }
}
