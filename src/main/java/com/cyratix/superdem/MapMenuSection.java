package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * A section of the map selection menu (主要な地図, a map group, カスタムマップ ...): the map group it
 * shows (-1 for the main maps, 32766 for custom maps), its category index, its label, whether its
 * maps are limited to licensed users, and its rows.
 */
final class MapMenuSection {
    int groupId;
    int categoryIndex;
    String label;
    boolean limited;
    ArrayList<MapMenuItem> items = new ArrayList<MapMenuItem>();

    public MapMenuSection(int groupId, int categoryIndex, String label, boolean limited) {
        this.groupId = groupId;
        this.categoryIndex = categoryIndex;
        this.label = label;
        this.limited = limited;
    }
}
