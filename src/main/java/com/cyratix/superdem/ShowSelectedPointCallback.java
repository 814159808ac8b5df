package com.cyratix.superdem;

class ShowSelectedPointCallback implements ValueProvider<Boolean> {
    final SelectItemAction selectItem;

    ShowSelectedPointCallback(SelectItemAction sia) {
        selectItem = sia;
    }

    @Override
    public Boolean get() {
        selectItem.activity.data.markList.setSelected(selectItem.pointIndex, true);
        selectItem.activity.data.markList.refresh();
        selectItem.activity.data.mapControl.updateIconPlacement();
        FileNames.LatLon coord = selectItem.activity.data.markList.getPosition(selectItem.pointIndex);
        selectItem.activity.setPointListVisible(false);
        selectItem.activity.moveMapTo(coord.lat, coord.lon);
        return true;
    }
}
