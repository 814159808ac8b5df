/*
 * Turns the stored tracks into Google Maps polylines and keeps them in one list, so later calls
 * can find, reshape or remove one track's pieces. redraw and refreshTracks first take an override
 * point list from the section controller or the segment manager. drawTrack then cuts each track
 * into segments drawn as the override, the highlighted selection or a plain line. selectTrack
 * copies the chosen track's coordinates into samplePoints, from which arrows are built and placed.
 * collectSegments, trimPoints and updatePoints run in that order: capture a track's points, show a
 * window of them, restore them.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws every line-type track of the store as map polylines and, for the selected track, arrow
 * markers spaced by distance. Each drawn polyline is passed its track index through setTag(), and
 * refreshTracks treats the value of getTag() as that index.
 */
public class TrackOverlay {

	/**
	 * Polylines currently on the map, each tagged with an Integer track index; refreshTracks swaps
	 * in a new list object, so references to the old list go stale.
	 */
	ArrayList<Polyline>		polylines = new ArrayList<>();
		
	private TrackStore track = null;	
	private SectionMapController route = null;
	private TrackSegmentManager selectionState = null;
	private ProfileGraphModel trackRenderer = null;
	SettingsStore settings = SettingsStore.getInstance();
	
	/**
	 * Only sets whether polylines accept clicks; a false value does not stop drawing.
	 */
	Boolean visible = true;
	/**
	 * Track drawn with outline and highlight and used for arrows, -1 for none; drawTrack's
	 * parameter of the same name is the override track instead.
	 */
	int selectedIndex = -1;
	
	/**
	 * Filled by collectSegments; trimPoints reads it without clearing it, and updatePoints empties
	 * it.
	 */
	ArrayList<PolylineEntry>	segments = new ArrayList<>();
	int	lastPointIndex = -1;
	/**
	 * Number of points kept before the current index by trimPoints, e.g. index 7000 keeps points
	 * 2000 through 7000.
	 */
	private int	pointWindow = 5000;
	
	/**
	 * Coordinate-only copies of the selected track, kept because loadSamplePoints and drawTrack
	 * unload the track's own points after use.
	 */
	ArrayList<TrackPoint>	samplePoints = new ArrayList<>();
	ArrayList<PointHolder>	distanceMarkers = new ArrayList<>();
	BitmapDescriptor		icon = null;

	public TrackOverlay(TrackStore track, SectionMapController route, TrackSegmentManager selectionState) {
		this.track = track;
		this.route = route;
		this.selectionState = selectionState;
		trackRenderer = new ProfileGraphModel(track);
		// The arrow icon is scaled to 24 dp square, e.g. 48 by 48 px at density 2.0.
		Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.thumb);
		bitmap = scaleBitmap(bitmap, 24);
		icon = BitmapDescriptorFactory.fromBitmap(bitmap);
	}
	
	/**
	 * Affects only polylines already drawn; polylines drawn later read the field in drawTrack.
	 */
	void setVisible(boolean visible) {
		this.visible = visible;
		for (int i = 0; i < polylines.size(); i++) {
			polylines.get(i).setClickable(visible);
		}
	}
	
	void clearMarkers() {
		for (int i = 0; i < polylines.size(); i++) {
			polylines.get(i).remove();
		}
		polylines.clear();
		clearDistanceMarkers();
	}
	
	/**
	 * The segment manager's mode 2 is checked after the section controller, so it wins when both
	 * supply points. Hidden tracks are skipped unless they are the override track, and only type 0
	 * tracks are drawn.
	 */
	void redraw(GoogleMap map) {
		ArrayList<TrackPoint> selectedPoints = new ArrayList<>();
		int selectedTrackIndex = -1;
		if (route != null) {
			if (route.getSectionMode() == 1 && route.getMenuType() < 2) {
				selectedTrackIndex = route.selectedIndex;
				selectedPoints = route.trackPoints;
			}
		}
		if (selectionState != null) {
			if (selectionState.getMode() == 2) {
				selectedTrackIndex = selectionState.replaceIndex;
				selectedPoints = selectionState.segments;
			}
		}
		clearDistanceMarkers();
		polylines.clear();
		for (int i = 0; i < track.tracks.size(); i++) {
			if (!track.tracks.get(i).visible && selectedTrackIndex != i)
				continue;
			if (track.tracks.get(i).type != 0)
				continue;
			drawTrack(map, i, selectedTrackIndex, selectedPoints, polylines);
		}
	}
	
	/**
	 * Initial great-circle bearing from a to b in degrees clockwise from north, folded into 0 to
	 * 360: due east along the equator gives atan2(sin dLon, 0) = 90, due west gives -90 + 360 =
	 * 270.
	 */
	double bearing(TrackPoint a, TrackPoint b) {
		double lat1 = Math.toRadians(a.latitude);
		double lon1 = Math.toRadians(a.longitude);
		double lat2 = Math.toRadians(b.latitude);
		double lon2 = Math.toRadians(b.longitude);
		double deltaLon = lon2 - lon1;
		double y = Math.sin(deltaLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLon);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
	
	/**
	 * Captures the points of every polyline whose getTag() equals state, keeping its position in
	 * polylines so updatePoints and trimPoints can write back.
	 */
	void collectSegments(int state) {
		segments.clear();
		for (int i = 0; i < polylines.size(); i++) {
			// The tag is unboxed to int, so every polyline in the list must carry an Integer tag,
			// as drawTrack sets.
			if (state == (int) polylines.get(i).getTag()) {
				PolylineEntry entry = new PolylineEntry(i, new PolylineOptions());
				entry.polyline.addAll(polylines.get(i).getPoints());
				segments.add(entry);
			}
		}
	}
	
	/**
	 * Haversine distance on a 6371 km sphere, converted to meters; points one degree of latitude
	 * apart give about 111,195 m.
	 */
	double distanceMeters(TrackPoint a, TrackPoint b) {
		double earth = 6371.0;
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLon = Math.toRadians(b.longitude - a.longitude);
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double aVal = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double cVal = 2 * Math.atan2(Math.sqrt(aVal), Math.sqrt(1 - aVal));
		return earth * cVal * 1000.0;
	}
	
	/**
	 * Writes the captured point lists back, skipping positions no longer in polylines. segments is
	 * then emptied, so a second call does nothing.
	 */
	void updatePoints() {
		for (int i = 0; i < segments.size(); i++) {
			int index = segments.get(i).index;
			if (index >= 0 && index < polylines.size()) {
				polylines.get(index).setPoints(segments.get(i).polyline.getPoints());
			}
		}
		segments.clear();
	}
	
	/**
	 * The flagged point is the last of its segment and the next point starts a new one: five
	 * points flagged at index 2 give segments 0-2 and 3-4. The track's stored points are loaded at
	 * the start and unloaded at the end.
	 */
	void drawTrack(GoogleMap map, int trackIndex, int selectedIndex, ArrayList<TrackPoint> selectedPoints, ArrayList<Polyline> polylines) {
		float scale = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
		ArrayList<TrackPoint> empty = new ArrayList<>();
		// Masking keeps the low 8 bits of each channel, so a stored -1 becomes 255; this colour
		// keeps the track's alpha.
		int color = Color.argb(track.tracks.get(trackIndex).alpha & 0xFF, track.tracks.get(trackIndex).red & 0xFF, track.tracks.get(trackIndex).green & 0xFF, track.tracks.get(trackIndex).blue & 0xFF);
		PolylineOptions polyline = new PolylineOptions();
		track.ensureLoaded(trackIndex);
		// A point with flag bit 2 set ends a polyline segment.
		if (selectedIndex == trackIndex) {
			// Override case: the supplied list replaces the stored points, drawn in the normal
			// style at z 150; an empty list adds no polyline.
			for (int i = 0; i < selectedPoints.size(); i++) {
				polyline.add(new LatLng(selectedPoints.get(i).latitude, selectedPoints.get(i).longitude));
				if (i == selectedPoints.size() - 1 || (selectedPoints.get(i).flags & 2) == 2) {
					polyline.width(track.tracks.get(trackIndex).lineWidth * scale);
					polyline.color(color);
					polyline.clickable(visible);
					polyline.zIndex(150);
					polyline.geodesic(false);
					Polyline polylineRef = map.addPolyline(polyline);
					polylineRef.setTag(trackIndex);
					polylines.add(polylineRef);
					polyline = new PolylineOptions();
				}
			}
		}
		else if (this.selectedIndex == trackIndex) {
			// Mean of the three channels in 0 to 1: yellow (255, 255, 0) gives 0.67 and gets a
			// black outline, a dark track gets a white one, and a non-zero cacheCount forces
			// black.
			double brightness = ((track.tracks.get(trackIndex).red & 0xFF) / 255.0 + (track.tracks.get(trackIndex).green & 0xFF) / 255.0 + (track.tracks.get(trackIndex).blue & 0xFF) / 255.0) / 3.0;
			int outline = Color.argb(255, 255, 255, 255);
			if (brightness > 0.5)
				outline = Color.argb(255, 0, 0, 0);
			if (settings.cacheCount != 0)
				outline = Color.argb(255, 0, 0, 0);
			// The highlight drops the track's alpha and is fully opaque.
			int highlight = Color.argb(255, track.tracks.get(trackIndex).red & 0xFF, track.tracks.get(trackIndex).green & 0xFF, track.tracks.get(trackIndex).blue & 0xFF);
			// Outline pass: segments 4 dp wider, unclickable, at z 162, so the highlight pass at z
			// 163 lies on top and leaves a 2 dp border on each side.
			for (int i = 0; i < track.tracks.get(trackIndex).points.size(); i++) {
				polyline.add(new LatLng(track.tracks.get(trackIndex).points.get(i).latitude, track.tracks.get(trackIndex).points.get(i).longitude));
				if (i == track.tracks.get(trackIndex).points.size() - 1 || (track.tracks.get(trackIndex).points.get(i).flags & 2) == 2) {
					polyline.width((track.tracks.get(trackIndex).lineWidth + 4) * scale);
					polyline.color(outline);
					polyline.clickable(false);
					polyline.zIndex(162);
					polyline.geodesic(false);
					Polyline polylineRef = map.addPolyline(polyline);
					polylineRef.setTag(trackIndex);
					polylines.add(polylineRef);
					polyline = new PolylineOptions();
				}
			}
			trackRenderer.setGraphMode(1, settings.cacheDepth, settings.prefetch, trackIndex);
			for (int i = 0; i < track.tracks.get(trackIndex).points.size(); i++) {
				polyline.add(new LatLng(track.tracks.get(trackIndex).points.get(i).latitude, track.tracks.get(trackIndex).points.get(i).longitude));
				if (i == track.tracks.get(trackIndex).points.size() - 1 || (track.tracks.get(trackIndex).points.get(i).flags & 2) == 2) {
					polyline.width(track.tracks.get(trackIndex).lineWidth * scale);
					polyline.color(highlight);
					polyline.clickable(visible);
					polyline.zIndex(163);
					polyline.geodesic(false);
					Polyline polylineRef = map.addPolyline(polyline);
					polylineRef.setTag(trackIndex);
					polylines.add(polylineRef);
					empty.clear();
					polyline = new PolylineOptions();
				}
			}
		}
		else {
			// Plain case: stored points in the track's own colour and alpha at z 150.
			for (int i = 0; i < track.tracks.get(trackIndex).points.size(); i++) {
				polyline.add(new LatLng(track.tracks.get(trackIndex).points.get(i).latitude, track.tracks.get(trackIndex).points.get(i).longitude));
				if (i == track.tracks.get(trackIndex).points.size() - 1 || (track.tracks.get(trackIndex).points.get(i).flags & 2) == 2) {
					polyline.width(track.tracks.get(trackIndex).lineWidth * scale);
					polyline.color(color);
					polyline.clickable(visible);
					polyline.zIndex(150);
					polyline.geodesic(false);
					Polyline polylineRef = map.addPolyline(polyline);
					polylineRef.setTag(trackIndex);
					polylines.add(polylineRef);
					polyline = new PolylineOptions();
				}
			}
		}
		track.unloadTrackPoints(trackIndex);
	}
	
	/**
	 * Converts dp to px with truncation and scales without filtering.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float dp) {
		int scaled = (int) (dp * AppContext.getInstance().getContext().getResources().getDisplayMetrics().density);
		return Bitmap.createScaledBitmap(bitmap, scaled, scaled, false);
	}
	
	/**
	 * Spacing starts at 5 m at zoom 21 and doubles for each level below, e.g. zoom 15 gives 5 ×
	 * 2^6 = 320 m; zoom 21 or above stays at 5 m. Step distances are summed, and once the sum
	 * reaches the spacing an arrow is placed at the midpoint of that step with its bearing, then
	 * the sum restarts at zero, dropping any excess. Markers are appended, so the list must be
	 * cleared first, as drawDistanceMarkers does.
	 */
	void buildDistanceMarkers(int zoom) {
		double interval = 5;
		if (zoom < 21)
			interval *= (1 << (21 - zoom));
		double total = 0.0;
		for (int i = 1; i < samplePoints.size(); i++) {
			total += distanceMeters(samplePoints.get(i - 1), samplePoints.get(i));
			if (total >= interval) {
				double bearing = bearing(samplePoints.get(i - 1), samplePoints.get(i));
				PointHolder marker = new PointHolder((samplePoints.get(i).latitude + samplePoints.get(i - 1).latitude) / 2.0, (samplePoints.get(i).longitude + samplePoints.get(i - 1).longitude) / 2.0, bearing, null);
				distanceMarkers.add(marker);
				total = 0.0;
			}
		}
	}
	
	/**
	 * A negative index clears the samples, while an index past the end of the store keeps the
	 * previous samples. Only latitude and longitude are copied; other fields get fixed placeholder
	 * values.
	 */
	void loadSamplePoints(int index) {
		if (index < 0) {
			samplePoints.clear();
			return;
		}
		if (index < track.tracks.size()) {
			samplePoints.clear();
			track.ensureLoaded(index);
			for (int i = 0; i < track.tracks.get(index).points.size(); i++) {
				TrackPoint point = new TrackPoint(track.tracks.get(index).points.get(i).latitude, track.tracks.get(index).points.get(i).longitude, 0.0, 0.0, 0.0, 0L, 0, "", "", "", -1, (byte) 0, "");
				samplePoints.add(point);
			}
			track.unloadTrackPoints(index);
		}
	}
	
	/**
	 * Removes each placed marker from the map, then drops all entries, including ones that never
	 * got a marker.
	 */
	void clearDistanceMarkers() {
		for (int i = 0; i < distanceMarkers.size(); i++) {
			if (distanceMarkers.get(i).marker != null) {
				distanceMarkers.get(i).marker.remove();
				distanceMarkers.get(i).marker = null;
			}
		}
		distanceMarkers.clear();
	}
	
	/**
	 * The first segments.size() / 2 segments form one half (a single segment forms it alone) and
	 * the rest form the other; point numbering restarts at 0 in each half and runs across its
	 * segments. Each polyline keeps only points numbered from max(0, pointIndex - pointWindow) to
	 * pointIndex. segments stays intact, so updatePoints can restore the full lists.
	 */
	void trimPoints(GoogleMap map, int pointIndex) {
		if (segments.size() == 0)
			return;
		int split = segments.size() / 2;
		if (segments.size() == 1)
			split = 1;
		lastPointIndex = pointIndex;
		int start = pointIndex - pointWindow;
		if (start < 0)
			start = 0;
		int offset = 0;
		for (int i = 0; i < split; i++) {
			int index = segments.get(i).index;
			PolylineOptions polyline = new PolylineOptions();
			List<LatLng> points = segments.get(i).polyline.getPoints();
			for (int j = 0; j < points.size(); j++) {
				int pointIdx = j + offset;
				if (pointIdx >= start && pointIdx <= lastPointIndex)
					polyline.add(points.get(j));
			}
			offset += points.size();
			if (index >= 0 && index < polylines.size()) {
				polylines.get(index).setPoints(polyline.getPoints());
			}
		}
		if (segments.size() > 1) {
			offset = 0;
			for (int i = split; i < segments.size(); i++) {
				int index = segments.get(i).index;
				PolylineOptions polyline = new PolylineOptions();
				List<LatLng> points = segments.get(i).polyline.getPoints();
				for (int j = 0; j < points.size(); j++) {
					int pointIdx = j + offset;
					if (pointIdx >= start && pointIdx <= lastPointIndex)
						polyline.add(points.get(j));
				}
				offset += points.size();
				if (index >= 0 && index < polylines.size()) {
					polylines.get(index).setPoints(polyline.getPoints());
				}
			}
		}
	}
	
	/**
	 * Only updates the selection and its sample points; nothing is redrawn here.
	 */
	void selectTrack(int index) {
		selectedIndex = index;
		loadSamplePoints(index);
	}
	
	/**
	 * Returns without clearing old arrows when no valid track is selected or showTitle is off. All
	 * arrows are rebuilt for the zoom, but only those inside the north, south, west and east
	 * bounds get a map marker.
	 */
	void drawDistanceMarkers(GoogleMap map, double latNorth, double lonWest, double latSouth, double lonEast, int zoom) {
		if (selectedIndex < 0)
			return;
		if (selectedIndex >= track.tracks.size())
			return;
		if (!settings.showTitle)
			return;
		clearDistanceMarkers();
		buildDistanceMarkers(zoom);
		for (int i = 0; i < distanceMarkers.size(); i++) {
			if (distanceMarkers.get(i).latitude < latSouth || distanceMarkers.get(i).latitude > latNorth)
				continue;
			if (distanceMarkers.get(i).longitude < lonWest || distanceMarkers.get(i).longitude > lonEast)
				continue;
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(distanceMarkers.get(i).latitude, distanceMarkers.get(i).longitude));
			options.title("");
			options.snippet("");
			options.icon(icon);
			options.alpha(0.9f);
			options.anchor(0.5f, 0.5f);
			// altitude holds the bearing from buildDistanceMarkers, so the arrow points along the
			// track.
			options.rotation((float) distanceMarkers.get(i).altitude);
			options.zIndex(164);
			distanceMarkers.get(i).marker = map.addMarker(options);
		}
	}
	
	/**
	 * Polylines of index1 and index2 are removed, and each of those tracks is redrawn once if it
	 * is visible or overridden and of type 0. Polylines of deletedIndex or with a tag outside the
	 * store are removed, and all others are kept. The kept and new polylines become the new list.
	 */
	void refreshTracks(GoogleMap map, int index1, int index2, int deletedIndex) {
		ArrayList<TrackPoint> selectedPoints = new ArrayList<>();
		int selectedTrackIndex = -1;
		if (route != null) {
			if (route.getSectionMode() == 1 && route.getMenuType() < 2) {
				selectedTrackIndex = route.selectedIndex;
				selectedPoints = route.trackPoints;
			}
		}
		if (selectionState != null) {
			if (selectionState.getMode() == 2) {
				selectedTrackIndex = selectionState.replaceIndex;
				selectedPoints = selectionState.segments;
			}
		}
		clearDistanceMarkers();
		ArrayList<Polyline> updated = new ArrayList<>();
		boolean draw1 = true;
		boolean draw2 = true;
		for (int i = 0; i < polylines.size(); i++) {
			int markerIndex = (int) polylines.get(i).getTag();
			if (markerIndex < 0 || markerIndex >= track.tracks.size()) {
				polylines.get(i).remove();
				continue;
			}
			if (markerIndex == index1) {
				polylines.get(i).remove();
				// Every old segment of the track gets remove(), but draw1 makes sure the whole track is
				// redrawn only once.
				if (draw1 && (track.tracks.get(markerIndex).visible || selectedTrackIndex == markerIndex) && track.tracks.get(markerIndex).type == 0)
					drawTrack(map, markerIndex, selectedTrackIndex, selectedPoints, updated);
				draw1 = false;
			}
			else if (markerIndex == index2) {
				polylines.get(i).remove();
				if (draw2 && (track.tracks.get(markerIndex).visible || selectedTrackIndex == markerIndex) && track.tracks.get(markerIndex).type == 0)
					drawTrack(map, markerIndex, selectedTrackIndex, selectedPoints, updated);
				draw2 = false;
			}
			else {
				Polyline marker = polylines.get(i);
				if (markerIndex == deletedIndex)
					marker.remove();
				else
					updated.add(marker);
			}
		}
		// Reached when index1 had no polylines, e.g. a track just made visible, so it is drawn
		// here; index2 gets no such fallback.
		if (draw1 && index1 >= 0 && index1 < track.tracks.size() && (track.tracks.get(index1).visible || selectedTrackIndex == index1) && track.tracks.get(index1).type == 0)
			drawTrack(map, index1, selectedTrackIndex, selectedPoints, updated);
		polylines.clear();
		polylines = updated;
	}
}
