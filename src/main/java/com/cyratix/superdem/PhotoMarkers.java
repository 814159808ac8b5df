/*
 * Keeps a list of photo markers on a Google map, each with a position, image URI, date, index and
 * heading. A marker with a heading gets one of 36 direction icons, picked from its heading
 * relative to the current heading; a marker without one gets a default icon. Each icon is scaled
 * to 40 dp, built once and cached. A selection index supports loading the selected photo, stepping
 * to neighbours and clearing. Hit-testing compares distances in screen pixels.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;

public class PhotoMarkers {
    SuperDemApplication app = null;
    ArrayList<PhotoMarker> markers = new ArrayList<>();
    private BitmapDescriptor defaultIcon = null;
    // One icon per 10-degree direction sector
    private BitmapDescriptor[] iconCache = {
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null
    };
    /**
     * Filled when an icon is first built. addMarker always calls an icon getter first, so it is
     * set by the time it is read.
     */
    private FileNames.LatLon anchor;
    private IconProvider resourceProvider;
    private int selectedIndex = -1;
    public int focusIndex = -1;
    private double heading = 0.0;

    public PhotoMarkers(IconProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    boolean hasMarkers() {
        return markers.size() > 0;
    }

    void updateHeading(double azimuth, VisibleRegion region) {
        // Icons are redrawn only when the heading moves into another 10-degree bucket: from 12 to
        // 19 nothing happens, from 12 to 21 it does. The stored heading changes only then, so
        // sectors stay relative to the last bucket change.
        if ((int) (heading / 10.0) != (int) (azimuth / 10.0)) {
            heading = azimuth;

            // Update icon based on heading
            for (int i = 0; i < markers.size(); i++) {
                // Markers with a negative heading keep the default icon.
                if (markers.get(i).heading >= 0) {
                    markers.get(i).marker.getPosition();
                    markers.get(i).marker.setIcon(getSectorIcon(angleToSector(markers.get(i).heading)));
                }
            }
        }
    }

    BitmapDescriptor getSectorIcon(int sector) {
        if (iconCache[sector] == null) {
            iconCache[sector] = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(scaleIcon(resourceProvider.getDirectionBitmap(sector)));
            anchor = resourceProvider.getIconAnchor(800019);
        }
        return iconCache[sector];
    }

    BitmapDescriptor getDefaultIcon() {
        if (defaultIcon == null) {
            defaultIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(scaleIcon(resourceProvider.getIconBitmap(800019)));
            anchor = resourceProvider.getIconAnchor(800019);
        }
        return defaultIcon;
    }

    public Bitmap scaleIcon(Bitmap src) {
        // The icon is 40 dp square, so density 2.0 gives 80 by 80 pixels; filtering is off.
        int size = (int) (AppContext.getInstance().getContext().getResources().getDisplayMetrics().density * 40.0F);
        Bitmap rsz = Bitmap.createScaledBitmap(src, size, size, false);

        return rsz;
    }

    void selectPhoto(Activity context, int idx, ResultCallback<PlayPosition> callback) {
        // An out-of-range index or a null callback returns without changing the selection.
        if (idx < 0 || idx >= markers.size() || callback == null) return;
        selectedIndex = idx;
        Bitmap bmp = null;
        // A failed load returns with no callback, but the selection set above is kept. On success
        // the callback runs synchronously on the caller's thread.
        try {
            bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), markers.get(idx).uri);
        } catch (Exception exc) {
            return;
        }
        callback.onResult(new PlayPosition(bmp, markers.get(idx).date, markers.get(idx).index, markers.get(idx).heading));
    }

    void setFocusIndex(int index) {
        focusIndex = index;
    }

    // Clears the markers if the focused layer is no longer visible.
    boolean clearIfHidden() {
        // -1, or an index outside the collection list, leaves the markers alone. The method
        // returns false in every case.
        if (focusIndex != -1) {
            if (focusIndex >= 0 && focusIndex < app.featureStore.collections.size()) {
                if (!app.featureStore.collections.get(focusIndex).visible) {
                    clearMarkers();
                    return false;
                }
            }
        }
        return false;
    }

    void clearMarkers() {
        // Map markers are removed before the list is emptied; once it is empty the list no longer
        // reaches them.
        removeMarkersFromMap();
        markers.clear();
        selectedIndex = -1;
    }

    void removeMarkersFromMap() {
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).marker.remove();
        }
    }

    Uri getSelectedUri() {
        if (selectedIndex != -1) {
            return markers.get(selectedIndex).uri;
        }
        return null;
    }

    LatLng getMarkerPosition(int index) {
        if (index < 0 || index >= markers.size()) {
            // An out-of-range index yields a LatLng built from -9999 for both values instead of
            // null.
            return new LatLng(-9999.0, -9999.0);
        }
        return markers.get(index).marker.getPosition();
    }

    /**
     * next is an offset from the selection: selection 3 with next -1 gives 2. With no selection,
     * or a result outside the list, it returns -1.
     */
    int getNeighborIndex(int next) {
        if (selectedIndex != -1) {
            int index = selectedIndex + next;
            if (index >= 0 && index < markers.size()) {
                return index;
            }
        }
        return -1;
    }

    void addMarker(GoogleMap map, Uri uri, FileNames.ValueTriple eventPosition, Date date, int index, double heading) {
        MarkerOptions options = new MarkerOptions();
        // eventPosition's first value is used as latitude and its second as longitude.
        LatLng pos = new LatLng(eventPosition.first, eventPosition.second);
        options.position(pos);

        if (heading >= 0) {
            options.icon(getSectorIcon(angleToSector(heading)));
        } else {
            options.icon(getDefaultIcon());
        }
        options.anchor((float) anchor.lat, (float) anchor.lon);
        options.rotation(0.0f);
        options.alpha(0.8f);
        options.zIndex(170.0f);

        // The tag's second value is markers.size() before the add, which is the new marker's index
        // in the list.
        MarkerTag markerTag = new MarkerTag(14, markers.size(), 0, false);
        Marker mrk = map.addMarker(options);
        mrk.setTag(markerTag);
        markers.add(new PhotoMarker(mrk, pos, uri, date, index, heading));
    }

    // Maps an azimuth relative to the current heading to one of 36 ten-degree sectors.
    int angleToSector(double azimuth) {
        // The result is rounded to the nearest sector, so sector 0 covers about -5 to 5 degrees.
        // Azimuth 10 with heading 30 gives -20, then 340, then 34.5, truncated to 34. Azimuth 356
        // with heading 0 gives 36.1, so 36, which wraps to 0.
        double adjustedAzimuth = azimuth - heading;
        if (adjustedAzimuth < 0) adjustedAzimuth = adjustedAzimuth + 360;
        int sector = (int) (adjustedAzimuth / 10 + 0.5);
        if (sector < 0) sector = 35;
        if (sector >= 36) sector = 0;
        return sector;
    }

    Marker findMarkerAt(Projection projector, LatLng pos, int radius) {
        // Returns the first visible marker in list order, not the nearest, that lies within
        // radius/2 screen pixels of pos. Integer division makes radius 48 mean 24 pixels.
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).marker.isVisible()) {
                Point clickedPoint = projector.toScreenLocation(pos);
                LatLng markerPos = markers.get(i).marker.getPosition();
                Point markerPoint = projector.toScreenLocation(new LatLng(markerPos.latitude, markerPos.longitude));

                int dist = (int) Math.hypot(markerPoint.x - clickedPoint.x, markerPoint.y - clickedPoint.y);

                if (dist <= radius / 2) return markers.get(i).marker;
            }
        }
        return null;
    }
}
