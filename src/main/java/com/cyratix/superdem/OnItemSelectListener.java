package com.cyratix.superdem;

/**
 * Action listener for getting selected items.
 */

public interface OnItemSelectListener {

    /**
     * Handles an item select event.
     * @param dataset The selected dataset.
     * @param position The position of the item.
     */

    void onItemSelected(final GeoDataset dataset, final int position);
}
