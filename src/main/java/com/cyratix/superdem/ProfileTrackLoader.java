/*
 * Builds the section profile for a drawn profile track, only in screen mode 2, using
 * demMap.sampleProfileGeodesic. It rebuilds the map view's section points, finds the peak and
 * feeds the data, track and peak marker to the section view. It then refreshes the map and either
 * starts a roof lookup reporting to ProfileLoadCallback or posts HideProfileLoadingRunnable. get
 * returns true whether or not anything was done.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

class ProfileTrackLoader implements ValueProvider<Boolean>
{
    final MapView mapView;
    final FileNames.QuadRecord[] points;
    final int depth;
    final SettingsStore settings;
    final ArrayList list;
    
    ProfileTrackLoader(final MapView mapView, final FileNames.QuadRecord[] points, final int depth, final SettingsStore settings, final ArrayList list) {
        this.mapView = mapView;
        this.points = points;
        this.depth = depth;
        this.settings = settings;
        this.list = list;
    }
    
    @Override
    public Boolean get() {
        if (this.mapView.getScreenMode() == 2) {
            final FileNames.MixedRecord[] sections = this.mapView.mapControl.demMap.sampleProfileGeodesic(this.points, this.depth);
            this.mapView.sectionPoints.clear();
            for (int i = 0; i < sections.length; ++i) {
                this.mapView.sectionPoints.add(sections[i]);
            }
            // The list must be filled before it is rebuilt and before computePeakPoint runs,
            // because peakPoint is read by setMarkerInfo on the next lines.
            this.mapView.rebuildSectionPoints();
            this.mapView.computePeakPoint();
            this.mapView.sectionView.setMarkerInfo(true, this.mapView.peakPoint);
            this.mapView.sectionView.setDownloading(false);
            this.mapView.sectionView.setupData(this.mapView.sectionPoints);
            this.mapView.sectionView.setupProfileTrack(this.mapView.profileTrack);
            this.mapView.sectionView.setMarker(0);
            this.mapView.sectionView.resetLayout();
            this.mapView.sectionView.requestRedraw();
            this.mapView.refreshMap();
            // Unlike MarkerTrackLoader, the busy state is cleared before recentring and before the
            // roof lookup starts.
            this.mapView.menuBar.setBusy(false);
            this.mapView.centerOnIndex(0, false);
            // The same gate as in MarkerTrackLoader: viewMode not 1, a non-empty profile and a
            // last sample whose first field is at most 100000.0.
            if (this.mapView.viewMode != 1 && this.mapView.sectionPoints.size() != 0 && this.mapView.sectionPoints.get(this.mapView.sectionPoints.size() - 1).first <= 100000.0) {
                final ProfileLoadCallback profileLoadCallback = new ProfileLoadCallback(this);
                this.mapView.roofCache.hasRoofAlong(this.list, profileLoadCallback);
            }
            else {
                new Handler(Looper.getMainLooper()).post(new HideProfileLoadingRunnable(this));
            }
        }
        return true;
    }
}
