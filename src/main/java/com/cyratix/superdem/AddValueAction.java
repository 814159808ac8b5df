/*
 * Menu action that opens the property edit dialog on the selected feature so the user can add a
 * new property, then returns true.
 */
package com.cyratix.superdem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

class AddValueAction implements ValueProvider<Boolean> {
    final ItemClickHandler handler;

    AddValueAction(ItemClickHandler handler) {
        this.handler = handler;
    }

    @Override
    public Boolean get() {
        FragmentManager fm = ((AppCompatActivity) handler.featureView.context).getSupportFragmentManager();
        GeoFeatureEditPropertyDialog dialog = new GeoFeatureEditPropertyDialog();
        // Empty key and value with type 0 give the dialog a blank string-typed entry instead of an
        // existing one.
        dialog.setProperty(handler.featureView.selection, "", "", 0);
        dialog.show(fm, "GeoFeatureEditPropertyView");
        return true;
    }
}
