/*
 * Draws the kind-1 tracks of a track store onto a Google map as polylines and point markers,
 * adding a contrast outline and direction arrows for one selected track. redraw takes each track's
 * geometry from the store, or from the live point list of the route editor or section controller
 * when that track is being edited or viewed, loading the points first and unloading them after.
 * selectIndex sets the selected track and fills routeProfile, which buildArrows turns into segment
 * midpoints and rotations. applyHighlight toggles a mode with thin white lines and no markers,
 * clearOverlays removes what redraw drew, and findMarkerNear hit-tests the point markers.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Route-track map overlays, labels, highlights, and lightweight track profile derivation.
 */
public class RouteOverlay {

    // Track model.
    private TrackStore routeData = null;
    // Icon set.
    private IconProvider iconSet = null;
    // Navigation source.
    private SectionMapController routeState = null;
    // Planning source.
    private RoutePointEditor trackState = null;
    // Shared formatter instance.
    private UnitFormatter palette = UnitFormatter.getInstance();
    // App settings.
    SettingsStore settings = SettingsStore.getInstance();
    // Polylines for the drawn route elements in the same order as the route
    ArrayList<Polyline> polylines = new ArrayList<Polyline>();
    // Markers for the route elements in the same order as the route
    ArrayList <Marker> markers;
    // Temporary polylines for the route elements in the same order as the route
    ArrayList<Polyline> tempPolylines = new ArrayList<Polyline>();
    // Flag used to light background
    private boolean highlighted = false;
    // Flag used to toggle route visibility
    boolean visible = true;
    // Paired arrow metadata ready for marker creation.
    ArrayList<PointHolder> arrowPoints;

    // index of selected route
    int selectedIndex = -1;
    // profile of selected route
    ArrayList<Vector3> routeProfile;
    // Shared light-mode arrow marker bitmap.
    BitmapDescriptor lightIcon = null;
    // Shared dark-mode arrow marker bitmap.
    BitmapDescriptor darkIcon = null;

    // Creates the overlay manager for one route data source.
    public RouteOverlay(TrackStore rte,SectionMapController source,IconProvider icons, RoutePointEditor ts1) {
        // The lists start empty so that clearOverlays and applyHighlight can iterate them before
        // the first redraw.
        markers = new ArrayList<Marker>();
        arrowPoints = new ArrayList<PointHolder>();
        routeProfile = new ArrayList<Vector3>();
        // Both arrow bitmaps are decoded once and scaled to 24 × density pixels here, then shared
        // by every arrow marker; redraw uses the dark one for bright track colors.
        Bitmap b = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.uparrow);
        lightIcon = BitmapDescriptorFactory.fromBitmap(scaleBitmap(b,24));
        b = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.uparrowdark);
        darkIcon = BitmapDescriptorFactory.fromBitmap(scaleBitmap(b,24));

        // The editor and the section controller are read by redraw only to find the track being
        // edited or viewed and its live point list.
        routeData = rte;
        iconSet = icons;
        routeState = source;
        trackState = ts1;
    }

    // Switches the highlight state; returns true when the overlays were changed.
    boolean applyHighlight(boolean on,GoogleMap googleMap) {
        // With fog display off, a call can only switch an active highlight off, because any
        // requested state is replaced by false; otherwise it does nothing. With fog on, a request
        // matching the current state is ignored. Both early exits return false, meaning nothing
        // changed.
        if (!settings.showFog  ) {
            if (highlighted) {
                on = false;
            } else
                return false;
        } else {
            if (highlighted == on)
                return false;
        }
        highlighted = on;  // Set highlighted flag
        // Turning on removes the point markers and arrow markers from the map and empties both
        // lists; polylines stay, so the white highlight lines appear only after the next redraw.
        if (highlighted) {
            // Remove point markers and direction arrows
            for (int i = 0; i < markers.size();i++) {
                markers.get(i).remove();
            }
            markers.clear();
            for (int i=0; i < arrowPoints.size(); i++) {
                if (arrowPoints.get(i).marker != null) {
                    arrowPoints.get(i).marker.remove();
                    arrowPoints.get(i).marker = null;
                }
            }
            arrowPoints.clear();
        } else {
            // Turning off removes only the temporary polylines; the markers removed when turning
            // on return only when redraw runs again with highlighted false.
            for (int i = 0; i < tempPolylines.size();i++) {
                tempPolylines.get(i).remove();
            }
            tempPolylines.clear();
        }
        return true;
    }


    // Removes all previously drawn route overlays from the map.
    void clearOverlays() {
        // Map objects are removed but markers, polylines and tempPolylines stay listed; redraw
        // empties those lists without removing anything from the map, so this must run first or
        // the old overlays stay drawn with no handle left to remove them. Arrow marker handles are
        // nulled here, and redraw also removes any still set.
        for (int i = 0 ; i < markers.size();i++)
            markers.get(i).remove();
        for (int i=0; i < arrowPoints.size(); i++) {
            if (arrowPoints.get(i).marker != null) {
                arrowPoints.get(i).marker.remove();
                arrowPoints.get(i).marker = null;
            }
        }
        for (int i = 0 ; i < polylines.size();i++)
            polylines.get(i).remove();
        for (int i = 0 ; i < tempPolylines.size();i++)
            tempPolylines.get(i).remove();
    }

    // Redraw points and polylines
    void redraw(GoogleMap mapCtrl) {
        // Line widths and icon sizes are given in dp and multiplied by this density.
        float scale = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        int highlightColor = Color.WHITE;
        int lc2b = Color.argb(255,160,160,160);

        ArrayList<TrackPoint> rtePoints = new ArrayList<TrackPoint>();
        ArrayList<TrackPoint> rtePoints2 = new ArrayList<TrackPoint>();
        int localSelectedIndex = -1;
        // Editor state 2 takes priority over the section controller; the chosen index names the
        // track whose line and points come from this live list instead of the store. In neither
        // case localSelectedIndex stays -1 and rtePoints stays empty, so every track is drawn from
        // the store.
        if (trackState.getState() == 2 ) {  // Means highlight the route if being edited
            localSelectedIndex = trackState.replaceIndex;
            rtePoints = trackState.routePoints;
        } else if (routeState.getSectionMode() == 1 && routeState.getMenuType() == 2) {
            localSelectedIndex = routeState.selectedIndex;
            rtePoints = routeState.trackPoints;
        }

        // Existing arrow markers are removed before arrowPoints is replaced; the other lists are
        // only emptied, which relies on clearOverlays having removed their map objects.
        for (int i=0; i < arrowPoints.size(); i++) {
            if (arrowPoints.get(i).marker != null) {
                arrowPoints.get(i).marker.remove();
                arrowPoints.get(i).marker = null;
            }
        }
        arrowPoints.clear();
        markers.clear();
        polylines.clear();
        tempPolylines.clear();

        for (int k = 0; k < routeData.tracks.size(); k++) {
            // hidden tracks are drawn only while selected
            if ((!routeData.tracks.get(k).visible) && (localSelectedIndex != k))
                continue;
            // only tracks of kind 1 are drawn
            if (routeData.tracks.get(k).type != 1)
                continue;
            // Masking keeps only the low 8 bits of each channel, so a stored -1 becomes 255.
            int drawColor = Color.argb(0xFF & routeData.tracks.get(k).alpha,0xFF & routeData.tracks.get(k).red, 0xFF & routeData.tracks.get(k).green,  0xFF & routeData.tracks.get(k).blue);
            if (highlighted) {
                rtePoints2.clear();
            }

            PolylineOptions polyline = new PolylineOptions();

            // Pairs with unloadTrackPoints at the end of the loop body; the track's points are
            // read only in between, including by buildArrows.
            routeData.ensureLoaded(k);

            if (localSelectedIndex == k)
                for (int i=0; i < rtePoints.size(); i++)
                    polyline.add(new LatLng(rtePoints.get(i).latitude,rtePoints.get(i).longitude));
            else
                for (int i=0; i < routeData.tracks.get(k).points.size(); i++) {
                    polyline.add(new LatLng(routeData.tracks.get(k).points.get(i).latitude, routeData.tracks.get(k).points.get(i).longitude));
                    if (highlighted) {
                        int parity = i % 2;
                    }
                }
            // selectedIndex, set by selectIndex, is separate from localSelectedIndex, and one
            // track can be both. mixi averages the three channels on a 0 to 1 scale: red 255,
            // green 255, blue 0 gives 0.667, above 0.5, so the outline is black and the arrows use
            // the dark icon; a dark track gets a white outline.
            if (selectedIndex == k) {
                // find mix color for bkg
                double mixi = ((0xFF & routeData.tracks.get(k).red)/255.0 + (0xFF & routeData.tracks.get(k).green)/255.0 + (0xFF & routeData.tracks.get(k).blue)/255.0)/3;
                int darkerColor = Color.argb(255,255,255,255);
                if (mixi > 0.50)
                    darkerColor = Color.argb(255,0,0,0);

                int lightColor = Color.argb(255,(0xFF & routeData.tracks.get(k).red),(0xFF & routeData.tracks.get(k).green),(0xFF & routeData.tracks.get(k).blue));

                // Two polylines are added for the selected track. One uses (width + 4) × density
                // with the contrast color. The other is built from polyline.getPoints() with width ×
                // density and the track color.
                polyline.width((routeData.tracks.get(k).lineWidth+4)*scale);
                polyline.color(darkerColor);
                polyline.clickable(false);
                polyline.zIndex(162);
                polyline.geodesic(false);
                // The tag k on each polyline maps a tapped line back to its track index.
                Polyline polylineEntry = mapCtrl.addPolyline(polyline);
                polylineEntry.setTag(k);
                polylines.add(polylineEntry);

                PolylineOptions polyline2 = new PolylineOptions();
                polyline2.addAll(polyline.getPoints());
                polyline2.width(routeData.tracks.get(k).lineWidth*scale);
                polyline2.color(lightColor);

                // Only the inner line is clickable, and only while visible is true; the outline
                // never takes clicks.
                polyline2.clickable(this.visible);
                polyline2.zIndex(162);
                Polyline polylineEntry2 = mapCtrl.addPolyline(polyline2);
                polylineEntry2.setTag(k);
                polylines.add(polylineEntry2);

                // Arrows need routeProfile loaded for this same track by selectIndex; otherwise
                // buildArrows returns an empty list. Each arrow sits centred at a segment
                // midpoint, rotated by the bearing that buildArrows stored in altitude, at zIndex
                // 164 above both line layers.
                if (!highlighted) {
                    arrowPoints = buildArrows(selectedIndex);
                    for (int i = 0; i < arrowPoints.size(); i++) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(arrowPoints.get(i).latitude, arrowPoints.get(i).longitude));
                        markerOptions.title("");
                        markerOptions.snippet("");
                        float alpha = 0.8f;
                        if (mixi > 0.50) {
                            markerOptions.icon(darkIcon);
                            alpha = 0.7f;
                        } else
                            markerOptions.icon(lightIcon);
                        markerOptions.alpha(alpha);
                        markerOptions.anchor(0.5f, 0.5f);
                        markerOptions.rotation((float) arrowPoints.get(i).altitude);
                        markerOptions.zIndex(164);
                        Marker marker = mapCtrl.addMarker(markerOptions);
                        arrowPoints.get(i).marker = marker;
                    }
                }
            } else{
                // Unselected tracks use their full ARGB color at zIndex 160, below the selected
                // track's 162.
                polyline.width(routeData.tracks.get(k).lineWidth*scale);
                polyline.color(drawColor);
                polyline.clickable(this.visible);
                polyline.zIndex(160);
                polyline.geodesic(false);
                Polyline polylineEntry = mapCtrl.addPolyline(polyline);
                polylineEntry.setTag(k);
                polylines.add(polylineEntry);
            }

            // In highlight mode every track not drawn from the live list gets an extra white line
            // built from the same options, at zIndex 161, between normal and selected lines. Its
            // width is lineWidth minus 4 clamped to 1..2 dp: lineWidth 5 gives 1, lineWidth 9
            // gives 5, clamped to 2.
            if (highlighted && localSelectedIndex != k) {
                int width = (routeData.tracks.get(k).lineWidth-4);
                if (width < 1) width = 1;
                if (width > 2) width = 2;

                polyline.width(width*scale);
                polyline.color(highlightColor);
                polyline.clickable(false);
                polyline.zIndex(161);
                polyline.geodesic(false);
                Polyline polylineEntry = mapCtrl.addPolyline(polyline);
                polylineEntry.setTag(k);
                polylines.add(polylineEntry);
            }

            // draw points
            if (!highlighted) {
                // Point markers are drawn only outside highlight mode; each tag is built from
                // track index k and point index i so a tapped marker can be traced back to its
                // point.
                if (localSelectedIndex == k) {
                    for (int i = 0; i < rtePoints.size(); i++) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(rtePoints.get(i).latitude, rtePoints.get(i).longitude));
                        markerOptions.title(rtePoints.get(i).name);
                        markerOptions.snippet(rtePoints.get(i).memo);
                        // Icon id 903001 uses the default bitmap unscaled; any other id is scaled
                        // to a 40 dp square. Ids of 2000001 or more are drawn opaque, others at
                        // 0.7 alpha. The anchor from getIconAnchor passes lat as the horizontal
                        // and lon as the vertical fraction.
                        Bitmap bm = (rtePoints.get(i).icon != 903001) ?
                                scaleBitmap(iconSet.getIconBitmap(rtePoints.get(i).icon),40) :
                                iconSet.defaultIcon;
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bm));
                        FileNames.LatLon offset = iconSet.getIconAnchor(rtePoints.get(i).icon);
                        markerOptions.anchor((float)offset.lat,(float)offset.lon);
                        markerOptions.rotation(0f);
                        float alpha = 0.7f;
                        if (rtePoints.get(i).icon >= 2000001) {
                            alpha = 1f;
                        }
                        markerOptions.alpha(alpha);
                        markerOptions.zIndex(160);

                        Marker tmp = mapCtrl.addMarker(markerOptions);
                        tmp.setTag(new MarkerTag(8, k,i, false));
                        markers.add(tmp);
                    }
                } else
                    for (int i = 0; i < routeData.tracks.get(k).points.size(); i++) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(routeData.tracks.get(k).points.get(i).latitude, routeData.tracks.get(k).points.get(i).longitude));
                        markerOptions.title(routeData.tracks.get(k).points.get(i).name);
                        markerOptions.snippet(routeData.tracks.get(k).points.get(i).memo);
                        Bitmap bm = routeData.tracks.get(k).points.get(i).icon == 903001 ?
                                iconSet.defaultIcon :
                                scaleBitmap(iconSet.getIconBitmap(routeData.tracks.get(k).points.get(i).icon),40);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bm));
                        FileNames.LatLon offset = iconSet.getIconAnchor(routeData.tracks.get(k).points.get(i).icon);
                        markerOptions.anchor((float)offset.lat,(float)offset.lon);
                        markerOptions.rotation(0f);
                        float alpha = 0.7f;
                        if (routeData.tracks.get(k).points.get(i).icon >= 2000001) {
                            alpha = 1f;
                        }
                        markerOptions.alpha(alpha);
                        markerOptions.zIndex(160);

                        Marker tmp = mapCtrl.addMarker(markerOptions);
                        tmp.setTag(new MarkerTag(8, k,i, false));
                        markers.add(tmp);
                    }
            }

            // Runs after the polyline, arrow and marker steps have all finished reading this
            // track's points.
            routeData.unloadTrackPoints(k);

        }
    }

    /**
     * toPixels is in dp; the result is a square of toPixels × density pixels, truncated, so 40 at
     * density 2.75 gives 110 × 110. The aspect ratio is not kept and filtering is off.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float toPixels) {
        float scale = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        int desired = (int) (toPixels*scale);
        return Bitmap.createScaledBitmap(bitmap,desired,desired, false);

    }

    // Precomputes midpoints and bearings for rendered route direction arrows.
    ArrayList<PointHolder> buildArrows(int routeIndex) {
        PointHolder tmpPoint = new PointHolder(0d,0d,0d,null);
        ArrayList<PointHolder> points = new ArrayList<PointHolder>();
        points.clear();
        // An empty list is returned unless the profile has at least two entries and exactly as
        // many as the track has points, so both index the same vertices. Points are read without
        // loading them, so the caller must have called ensureLoaded, as redraw does.
        if (routeProfile.size()<2)
            return points;
        if (routeData.tracks.get(routeIndex).points.size() < 2)
            return points;
        if (routeProfile.size() != routeData.tracks.get(routeIndex).points.size())
            return points;
        tmpPoint = new PointHolder(0d,0d,0d,null);
        // One entry per segment, n − 1 for n points; this first block is the i = 0 case of the
        // loop below.
        tmpPoint.latitude = (routeData.tracks.get(routeIndex).points.get(1).latitude + routeData.tracks.get(routeIndex).points.get(0).latitude )/2;
        tmpPoint.longitude = (routeData.tracks.get(routeIndex).points.get(1).longitude + routeData.tracks.get(routeIndex).points.get(0).longitude )/2;

        // theta = atan2(z_i − z_{i+1}, x_{i+1} − x_i) in degrees, mapped through 450 − theta,
        // minus 360 when above 360, into (0, 360]. Example: x rising with z unchanged gives theta
        // 0, then 450, then 90; z falling by 1 with no x change gives theta 90 and 360. The value
        // is kept in altitude and used as the marker rotation.
        double theta = Math.atan2(routeProfile.get(0).z - routeProfile.get(1).z, routeProfile.get(1).x - routeProfile.get(0).x)*180/Math.PI;
        theta = 360 - (theta - 90);
        tmpPoint.altitude = theta;
        if (theta > 360)
            tmpPoint.altitude -= 360;
        points.add(tmpPoint);

        for (int i = 1; i < routeData.tracks.get(routeIndex).points.size()-1; i++) {
            tmpPoint = new PointHolder(0d,0d,0d,null);
            tmpPoint.latitude = (routeData.tracks.get(routeIndex).points.get(i+1).latitude + routeData.tracks.get(routeIndex).points.get(i).latitude )/2;
            tmpPoint.longitude = (routeData.tracks.get(routeIndex).points.get(i+1).longitude + routeData.tracks.get(routeIndex).points.get(i).longitude )/2;
            theta = Math.atan2(routeProfile.get(i).z - routeProfile.get(i+1).z, routeProfile.get(i+1).x - routeProfile.get(i).x)*180/Math.PI;
            theta = 360 - (theta - 90);
            tmpPoint.altitude = theta;
            if (theta > 360)
                tmpPoint.altitude -= 360;
            points.add(tmpPoint);
        }
        return points;
    }

    // Samples track elevations and converts them into route-profile data for distance-based labeling.
    void loadProfile(int routeIndex) {
        // A negative index, such as -1 for no selection, empties the profile, which makes
        // buildArrows return no arrows.
        if (routeIndex < 0) {
            routeProfile.clear();
            return;
        }

        routeData.ensureLoaded(routeIndex);

        // the profile gives the direction of the arrows
        if (routeData.tracks.get(routeIndex).points.size() > 0) {
            // A track with no points leaves routeProfile unchanged; buildArrows still rejects it
            // because it needs two points.
            GeoCalculator calc = new  GeoCalculator();
            routeProfile.clear();
            // Altitudes of -9999 or below count as 0, both for the first point, used as the
            // reference, and for every converted point. Every vertex is added, so the profile has
            // one entry per track point, as buildArrows requires.
            double alt = (routeData.tracks.get(routeIndex).points.get(0).altitude <= -9999) ? 0 : routeData.tracks.get(routeIndex).points.get(0).altitude;
            calc.setReference(routeData.tracks.get(routeIndex).points.get(0).latitude,routeData.tracks.get(routeIndex).points.get(0).longitude,alt);
            for (int i = 0; i < routeData.tracks.get(routeIndex).points.size(); i++) {

                alt = (routeData.tracks.get(routeIndex).points.get(i).altitude <= -9999) ? 0 : routeData.tracks.get(routeIndex).points.get(i).altitude;
                FileNames.DoubleTriple tmp2 = calc.geodeticToEnu(routeData.tracks.get(routeIndex).points.get(i).latitude,routeData.tracks.get(routeIndex).points.get(i).longitude,alt);
                Vector3 pp = new Vector3(0,0,0);
                pp.x = tmp2.first;
                pp.y = tmp2.second;
                pp.z = tmp2.third;
                routeProfile.add(pp);
            }
        }
        // Pairs with ensureLoaded above, so the track's points are not kept after the profile is
        // built.
        routeData.unloadTrackPoints(routeIndex);
    }

    // Hit-tests the marker rendered nearest a tapped map location.
    Marker findMarkerNear(Projection mapManager, LatLng latlng, int fuzziness) {
        // Returns the first visible marker in list order within fuzziness / 2 screen pixels, not
        // necessarily the nearest; integer division makes fuzziness 5 a 2-pixel radius, and the
        // distance is truncated before comparing. Arrow markers are held in arrowPoints, not
        // markers, so they are never returned; null when none qualifies.
        for (int i = 0; i < markers.size();i++) {
            if (markers.get(i).isVisible() == false)
                continue;
            Point point = mapManager.toScreenLocation(latlng);
            LatLng ll = markers.get(i).getPosition();

            Point point2 = mapManager.toScreenLocation(new LatLng(ll.latitude,ll.longitude));
            int dist = (int) (Math.hypot(point2.x - point.x,point2.y - point.y)); // screen distance to the marker
            if (dist <= fuzziness /2)
                return markers.get(i);
        }
        return null;
    }

    // Remembers which track should receive profile-driven overlays.
    void selectIndex(int routeIndex) {
        // The index is set before the profile loads, and both must happen before redraw, because
        // redraw compares each track with selectedIndex and buildArrows needs the profile of that
        // same track.
        selectedIndex = routeIndex;
        loadProfile(routeIndex);
    }

}
