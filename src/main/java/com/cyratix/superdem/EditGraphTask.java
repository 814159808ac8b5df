/*
 * Opens the menu's route in RoutePointViewActivity through the route view's editResultLauncher.
 * Before the launch, the route's points are loaded, stored with saveEditTrack and then unloaded
 * from the store.
 */
package com.cyratix.superdem;

import android.content.Intent;

class EditGraphTask implements ValueProvider<Boolean> {
    final GraphEditMenuTask menu;

    EditGraphTask(final GraphEditMenuTask menu) {
        this.menu = menu;
    }

    @Override
    public Boolean get() {
        // Loads the route at index first, so routes.get(index).points on the next call is read
        // after loading.
        this.menu.routeView.app.routeStore.ensureLoaded(this.menu.index);
        this.menu.routeView.app.routeStore.saveEditTrack(
                this.menu.routeView.app.routeStore.routes.get(this.menu.index).points);

        final Intent intent = new Intent(this.menu.routeView.getApplicationContext(), RoutePointViewActivity.class);
        intent.putExtra("recorded", false);
        // The route's index travels in the intent under replace_index, next to the fixed flags
        // recorded=false, returnToRouteView=true and selectedIndex=-1.
        intent.putExtra("replace_index", this.menu.index);
        intent.putExtra("returnToRouteView", true);
        intent.putExtra("selectedIndex", -1);
        // The points are unloaded before launch; the editor reads the copy saveEditTrack stored.
        this.menu.routeView.app.routeStore.unloadTrackPoints(this.menu.index);
        this.menu.routeView.editResultLauncher.launch(intent);
        return true;
    }
}
