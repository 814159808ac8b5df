/*
 * Computes a section profile along a track of points and loads it into the map view's section
 * view, but only in screen mode 2. It samples elevations with demMap.sampleProfile and reassigns
 * the fifth field of points whose track point has flag 16. It then resets and redraws the section
 * view and recentres on the first sample. Next it either starts a roof lookup that reports to
 * MarkerLoadCallback, or posts HideMarkerLoadingRunnable to the main looper. get returns true
 * whether or not anything was done.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

class MarkerTrackLoader implements ValueProvider<Boolean>
{
    final MapView mapView;
    final FileNames.QuadRecord[] points;
    final int depth;
    final SettingsStore settings;
    final ArrayList list;
    
    MarkerTrackLoader(final MapView mapView, final FileNames.QuadRecord[] points, final int depth, final SettingsStore settings, final ArrayList list) {
        this.mapView = mapView;
        this.points = points;
        this.depth = depth;
        this.settings = settings;
        this.list = list;
    }
    
    @Override
    public Boolean get() {
        // In any other screen mode nothing is changed.
        if (this.mapView.getScreenMode() == 2) {
            final FileNames.MixedRecord[] sections = this.mapView.mapControl.demMap.sampleProfile(this.points, this.depth);
            this.mapView.sectionPoints.clear();
            for (int i = 0; i < sections.length; ++i) {
                this.mapView.sectionPoints.add(sections[i]);
            }
            // points whose track point is of type 16 take over the preceding sign
            int lastSign = 0;
            // Example: fifth values 3, 4, 5 where track point 4 has flag 16 become 3, 3, 5. Values
            // that are negative or not below the track size are left alone and do not update
            // lastSign; a flagged point seen first takes 0.
            for (int j = 0; j < this.mapView.sectionPoints.size(); ++j) {
                final int sign = this.mapView.sectionPoints.get(j).fifth;
                if (sign >= 0) {
                    if (sign < this.mapView.points.size()) {
                        if (this.mapView.points.get(sign).flags == 16) {
                            this.mapView.sectionPoints.get(j).fifth = lastSign;
                        }
                        else {
                            lastSign = this.mapView.sectionPoints.get(j).fifth;
                        }
                    }
                }
            }
            this.mapView.sectionView.setDownloading(false);
            this.mapView.sectionView.setupData(this.mapView.sectionPoints);
            this.mapView.sectionView.setMarker(0);
            this.mapView.sectionView.resetLayout();
            this.mapView.sectionView.requestRedraw();
            this.mapView.centerOnIndex(0, false);
            // The roof lookup runs only when viewMode is not 1, the profile is non-empty and the
            // last sample's first field is at most 100000.0; otherwise the building indicator is
            // hidden.
            if (this.mapView.viewMode != 1 && this.mapView.sectionPoints.size() != 0 && this.mapView.sectionPoints.get(this.mapView.sectionPoints.size() - 1).first <= 100000.0) {
                final MarkerLoadCallback markerLoadCallback = new MarkerLoadCallback(this);
                this.mapView.roofCache.hasRoofAlong(this.list, markerLoadCallback);
            }
            else {
                new Handler(Looper.getMainLooper()).post(new HideMarkerLoadingRunnable(this));
            }
            // Cleared on both branches, without waiting for the roof lookup to report.
            this.mapView.menuBar.setBusy(false);
        }
        return true;
    }
}
