/*
 * Places one Google Maps marker per track point and keeps the added markers so they can later be
 * taken off the map. A parallel flag list chooses, per point, between two 8dp icons that are built
 * lazily. addMarkers reads the visible region once. For each point it then takes icon and anchor
 * from getActiveIcon or getPlainIcon, which fill those fields on first use and reuse them
 * afterwards.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MarkerOverlay {

	/**
	 * Markers added by the last addMarkers call, in the order they were added; updateMarkers walks
	 * this list to take them off the map.
	 */
	ArrayList<Marker> markers = new ArrayList<>();
	boolean visible = false;

	private BitmapDescriptor activeIcon = null;
	private BitmapDescriptor plainIcon = null;
	private FileNames.LatLon activeAnchor;
	private FileNames.LatLon plainAnchor;
	private IconProvider iconProvider;

	public MarkerOverlay(IconProvider iconProvider) {
		this.iconProvider = iconProvider;
	}

	/**
	 * Removes each listed marker from the map but leaves the list entries in place; addMarkers
	 * clears the list on its next run.
	 */
	void updateMarkers() {
		for (int i = 0; i < markers.size(); i++) {
			markers.get(i).remove();
		}
	}

	/**
	 * activeFlags needs an entry for every track index; true picks getActiveIcon. At most 5000
	 * markers are added. With 5000 or more track points, only points within bounds are added. Each
	 * tag carries the track index i.
	 */
	void addMarkers(GoogleMap googleMap, ArrayList<TrackPoint> track, ArrayList<Boolean> activeFlags) {
		markers.clear();

		VisibleRegion bounds = googleMap.getProjection().getVisibleRegion();

		int addedCount = 0;
		for (int i = 0; i < track.size(); i++) {

			// 5000以下の場合はすべて表示
			if (addedCount < 5000) {
				// The filter treats the nearRight and farRight latitudes and the nearLeft and
				// nearRight longitudes as a box; a point outside it is skipped without counting
				// toward the cap.
				if (track.size() >= 5000) {
					// 5000以上は領域表示
					if (!(track.get(i).latitude >= bounds.nearRight.latitude &&
						track.get(i).latitude <= bounds.farRight.latitude &&
						track.get(i).longitude >= bounds.nearLeft.longitude &&
						track.get(i).longitude <= bounds.nearRight.longitude)) {
						continue;
					}
				}

				MarkerOptions options = new MarkerOptions();
				options.position(new LatLng(track.get(i).latitude, track.get(i).longitude));
				if (activeFlags.get(i)) {
					// getActiveIcon must run first, since it sets activeAnchor, read on the next
					// line.
					options.icon(getActiveIcon());
					options.anchor((float) activeAnchor.lat, (float) activeAnchor.lon);
				}
				else {
					// Same order rule as the active branch: getPlainIcon fills plainAnchor on its
					// first call.
					options.icon(getPlainIcon());
					options.anchor((float) plainAnchor.lat, (float) plainAnchor.lon);
				}
				options.rotation(0.0f);
				options.alpha(1.0f);
				options.zIndex(151.0f);
				MarkerTag tag = new MarkerTag(1, i, 0, false);
				Marker marker = googleMap.addMarker(options);
				marker.setTag(tag);
				markers.add(marker);
				addedCount++;
			}
		}
	}

	/**
	 * Sizes to 8dp square by truncating density times 8, e.g. density 2.75 gives 22 by 22 pixels;
	 * filtering is off, so pixels are sampled without smoothing.
	 */
	public Bitmap scaleIcon(Bitmap sourceBitmap) {
		final float density = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
		int newWidth = (int) (8.0f * density); // 8dp
		int newHeight = (int) (8.0f * density); // 8dp

		// Bitmapをリサイズ
		return Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, false);
	}

	/**
	 * Built once and cached; the anchor is cached in the same step, so both fields are set
	 * together on the first call.
	 */
	BitmapDescriptor getPlainIcon() {
		if (plainIcon == null) {
			plainIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory
				.fromBitmap(scaleIcon(iconProvider.getIconBitmap(800003)));
			plainAnchor = iconProvider.getIconAnchor(800003);
		}
		return plainIcon;
	}

	BitmapDescriptor getActiveIcon() {
		if (activeIcon == null) {
			activeIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory
				.fromBitmap(scaleIcon(iconProvider.getIconBitmap(800004)));
			activeAnchor = iconProvider.getIconAnchor(800004);
		}
		return activeIcon;
	}
}
