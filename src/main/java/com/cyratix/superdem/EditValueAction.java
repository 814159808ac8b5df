/*
 * Menu action that opens the property edit dialog prefilled with one existing property's key,
 * value and type.
 */
package com.cyratix.superdem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

class EditValueAction implements ValueProvider<Boolean> {
    final ItemClickHandler handler;
    final String key;
    final String value;
    final int index;

    EditValueAction(ItemClickHandler handler, String key, String value, int index) {
        this.handler = handler;
        this.key = key;
        this.value = value;
        this.index = index;
    }

    @Override
    public Boolean get() {

        FragmentManager fm = ((AppCompatActivity) handler.featureView.context).getSupportFragmentManager();
        GeoFeatureEditPropertyDialog dialog = new GeoFeatureEditPropertyDialog();
        // The type is read from featureView.items at the clicked position when the action runs, so
        // it matches the row only while the list has not been reloaded since the tap.
        dialog.setProperty(handler.featureView.selection, key, value, handler.featureView.items.get(index).type);
        dialog.show(fm, "GeoFeatureEditPropertyView");
        return true;
    }
}
