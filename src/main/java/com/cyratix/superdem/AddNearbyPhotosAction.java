/*
 * Opens the custom nearby-photo picker. The waypoint whose index equals the strip's
 * selectedPosition supplies the centre, passed as "lat" and "lon" extras, and the result comes
 * back through the activity's nearby picker launcher.
 */
package com.cyratix.superdem;

import android.content.Intent;

class AddNearbyPhotosAction implements ValueProvider<Boolean> {
    final PhotoLongClickListener longClickListener;

    AddNearbyPhotosAction(PhotoLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public Boolean get() {
        // selectedPosition doubles as a waypoint index here; when it is past the end of the
        // waypoint list, nothing is launched.
        if(longClickListener.photoView.selectedPosition < ((MapsActivity)longClickListener.activity).mapHolder.routeStore.waypoints.size()) {
            Intent pickerIntent = new Intent(((MapsActivity)longClickListener.activity).getApplicationContext(), PhotoCustomPickerActivity.class);
            pickerIntent.putExtra("lat", ((MapsActivity)longClickListener.activity).mapHolder.routeStore.waypoints.get(longClickListener.photoView.selectedPosition).latitude);
            pickerIntent.putExtra("lon", ((MapsActivity)longClickListener.activity).mapHolder.routeStore.waypoints.get(longClickListener.photoView.selectedPosition).longitude);
            ((MapsActivity)longClickListener.activity).nearbyPhotoPickerLauncher.launch(pickerIntent);
        }
        // Returns null on both paths, whether or not the picker was launched.
        return null;
    }
}
