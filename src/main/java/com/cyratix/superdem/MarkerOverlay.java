package com.cyratix.superdem;

import android.graphics.Bitmap;

import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.a0;
import com.google.android.gms.maps.model.b_2;
import com.google.android.gms.maps.model.i;
import com.google.android.gms.maps.model.j;

import java.util.ArrayList;

public class MarkerOverlay {

	ArrayList<i> markers = new ArrayList<>();
	boolean visible = false;

	private b_2 activeIcon = null;
	private b_2 plainIcon = null;
	private FileNames.Coordinate2 activeSize;
	private FileNames.Coordinate2 plainSize;
	private IconLoader iconProvider;

	public MarkerOverlay(IconLoader iconProvider) {
		this.iconProvider = iconProvider;
	}

	void updateMarkers() {
		for (int i = 0; i < markers.size(); i++) {
			markers.get(i).e();
		}
	}

	/**
	 * plainArray needs an entry for every track index; true picks getActiveIcon. At most 5000
	 * markers are added. With 5000 or more track points, only points within bounds are added. Each
	 * tag carries the track index i.
	 */
	void addMarkers(c_2 googleMap, ArrayList<TrackPoint> track, ArrayList<Boolean> plainArray) {
		markers.clear();

		a0 bounds = googleMap.i().b();

		int c = 0;
		for (int i = 0; i < track.size(); i++) {

			// 5000以下の場合はすべて表示
			if (c < 5000) {
				if (track.size() >= 5000) {
					// 5000以上は領域表示
					if (!(track.get(i).lat >= bounds.q.p &&
						track.get(i).lat <= bounds.s.p &&
						track.get(i).lon >= bounds.p_2.q &&
						track.get(i).lon <= bounds.q.q)) {
						continue;
					}
				}

				j options = new j();
				options.A(new LatLng(track.get(i).lat, track.get(i).lon));
				if (plainArray.get(i)) {
					// getActiveIcon must run first, since it sets activeSize, read on the next
					// line.
					options.w(getActiveIcon());
					options.j((float) activeSize.lat, (float) activeSize.lon);
				}
				else {
					options.w(getPlainIcon());
					options.j((float) plainSize.lat, (float) plainSize.lon);
				}
				options.B(0.0f);
				options.i(1.0f);
				options.F(151.0f);
				MarkerTag tag = new MarkerTag(1, i, 0, false);
				i marker = googleMap.b(options);
				marker.m(tag);
				markers.add(marker);
				c++;
			}
		}
	}

	/**
	 * 8dp square, truncated to whole pixels: density 2.75 gives 22 px, 1.33 gives 10.
	 */
	public Bitmap scaleIcon(Bitmap sourceBitmap) {
		final float density = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
		int newWidth = (int) (8.0f * density); // 8dp
		int newHeight = (int) (8.0f * density); // 8dp

		// Bitmapをリサイズ
		return Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, false);
	}

	/**
	 * Built once and cached, together with its anchor from getAnchor.
	 */
	b_2 getPlainIcon() {
		if (plainIcon == null) {
			plainIcon = com.google.android.gms.maps.model.c_2
				.a(scaleIcon(iconProvider.getBitmap(800003)));
			plainSize = iconProvider.getAnchor(800003);
		}
		return plainIcon;
	}

	b_2 getActiveIcon() {
		if (activeIcon == null) {
			activeIcon = com.google.android.gms.maps.model.c_2
				.a(scaleIcon(iconProvider.getBitmap(800004)));
			activeSize = iconProvider.getAnchor(800004);
		}
		return activeIcon;
	}
}
