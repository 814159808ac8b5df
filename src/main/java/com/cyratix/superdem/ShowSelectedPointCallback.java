/*
 * Makes the custom map at selectItem.pointIndex visible, saves the map data, refreshes icon
 * placement, then hides the point list and moves the map to that custom map's center.
 */
package com.cyratix.superdem;

class ShowSelectedPointCallback implements ValueProvider<Boolean> {
    final SelectItemAction selectItem;

    ShowSelectedPointCallback(SelectItemAction sia) {
        selectItem = sia;
    }

    @Override
    public Boolean get() {
        selectItem.activity.app.customMaps.setVisible(selectItem.pointIndex, true);
        selectItem.activity.app.customMaps.saveMapData();
        selectItem.activity.data.mapControl.updateIconPlacement();
        // The center is read only after the map is made visible and saved.
        FileNames.LatLon coord = selectItem.activity.app.customMaps.getCenter(selectItem.pointIndex);
        selectItem.activity.setPointListVisible(false);
        selectItem.activity.moveMapTo(coord.lat, coord.lon);
        return true;
    }
}
