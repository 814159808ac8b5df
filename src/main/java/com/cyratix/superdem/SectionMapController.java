/*
 * Runs a track's section screen next to the map. Entering the mode hides the normal map widgets
 * and works out a running distance and moving time for each track point. It picks a tile zoom
 * level from the total distance, then either samples heights at once or starts a fetch whose
 * callbacks fill sectionPoints later. Leaving the mode restores the widgets from SettingsStore.
 * The caller must fill trackPoints before enterSectionMode and call setListener first, because the
 * mode changes, selectPoint and focusLocation use the listener with no null check. mode,
 * trackPoints, sectionPoints and altitudeSamples are shared between the synchronous paths and the
 * download callbacks.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

public class SectionMapController {
	private MapEventListener listener = null;
	MapsActivity activity = null;
	GeoCalculator geoMath = new GeoCalculator();
	MapControl mapControl = null;
	TrackStore routeStore = null;
	IconProvider iconLoader = null;
	SectionStore mapStyle = null;
	ProfileStore locationSource = null;
	View rootView = null;
	private MapStateHolder stateHolder = null;
	private WidgetAltView altView = null;
	private WidgetZoomUp zoomUp = null;
	private WidgetZoomDown zoomDown = null;
	private WidgetDesktopGPS desktopGps = null;
	private WidgetDesktopTarget desktopTarget = null;
	private WidgetHistoryButton historyButton = null;
	private WidgetFullScreenButton fullScreenButton = null;
	private WidgetCross cross = null;
	private WidgetScaleView scaleView = null;
	private WidgetPositionInfo positionInfo = null;
	private WidgetCompass compass = null;
	private WidgetMapMux mapMux = null;
	private WidgetMapGroup mapGroup = null;
	private WidgetFeatureInfo featureInfo = null;
	private WidgetPlusButton plusButton = null;
	private SmartFeatureView featureView = null;
	private MenuView menuView = null;
	private StatusBar statusBar = null;
	private MenuBottomBar bottomBar = null;
	private MenuBar menuBar = null;
	private SectionButtons sectionButtons = null;
	/**
	 * 1 while section mode is active and 0 after exitSectionMode. Download callbacks check it so
	 * that results arriving after exit are dropped.
	 */
	private int mode = 0;
	/**
	 * 1 means full screen and 0 means the normal split layout. toggleViewStatus switches it and
	 * isFullScreen reads it.
	 */
	private int viewStatus = 0;
	/**
	 * Horizontal scale of the section view, kept between 1 and 10 and changed in steps of 1 by
	 * zoomIn and zoomOut.
	 */
	private double zoomScale = 1.0;
	int selectedIndex = 0;
	private float offsetValue = 0.0f;
	private double lastLat = 0.0;
	private double lastLon = 0.0;
	/**
	 * Map mode read from settings on entry and handed back to listener.onSelected on exit.
	 */
	private int savedMapType = 0;
	/**
	 * Set by setMenuType. 0 puts the marker on the last sample and uses bottom bar type 8; 1 and 2
	 * put it on the point nearest the target and use types 17 and 25; 2 also hides the play
	 * button.
	 */
	private int menuType = 0;
	private BitmapDescriptor markerA = null;
	private BitmapDescriptor markerB = null;
	private BitmapDescriptor markerC = null;
	private ArrayList<FileNames.MixedRecord> sectionPoints = new ArrayList<FileNames.MixedRecord>();
	/**
	 * One record per track point that has a valid tile position: first is the running distance,
	 * second the elapsed seconds, third the altitude times 100 as an int, fourth and fifth the
	 * latitude and longitude, sixth the index into trackPoints.
	 */
	private ArrayList<FileNames.LongMixedRecord> altitudeSamples = new ArrayList<FileNames.LongMixedRecord>();
	private Polyline polygon = null;
	private ArrayList<Marker> latLngs = new ArrayList<Marker>();
	private int cachedIndex = 0;
	int savedZoom = 0;
	/**
	 * Passed unchanged to mapControl.collectTrackSegments when playback starts.
	 */
	int savedRotation = -1;
	/**
	 * Decides whether the speed and clock-time graphs appear in showGraphTypeDialog, and is passed
	 * to setTrackData on entry.
	 */
	boolean extendedGraphs = true;
	boolean pending = false;
	/**
	 * Input track. Flag bit 2 on a point stops the distance to the next point from counting and
	 * removes that point in filterPoints. Flag bit 1 stops the time since the previous kept point
	 * from counting.
	 */
	ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
	private SectionView sectionView = null;
	private HorizontalScrollView scrollView = null;
	public SectionBottomView bottomView = null;
	public SectionMapController(MapsActivity mapsActivity, MapControl mapcontrol, TrackStore TrackStore, IconProvider mapIconView,
			SectionStore mapstyleControl, ProfileStore locationView , MapStateHolder stateHolder) {
		activity = mapsActivity;
		mapControl = mapcontrol;
		this.routeStore = TrackStore;
		iconLoader = mapIconView;
		mapStyle = mapstyleControl ;
		locationSource = locationView;
		altView = activity.widgetAltView;
		zoomUp = activity.widgetZoomUp;
		zoomDown = activity.widgetZoomDown;
		desktopGps = activity.widgetDesktopGps;
		desktopTarget = activity.widgetDesktopTarget;
		historyButton = activity.widgetHistoryButton;
		fullScreenButton = activity.widgetFullScreenButton;
		cross = activity.widgetCross;
		scaleView = activity.widgetScaleView;
		positionInfo = activity.widgetPositionInfo;
		compass = activity.widgetCompass;
		mapMux = activity.widgetMapMux;
		mapGroup = activity.widgetMapGroup;
		featureInfo = activity.widgetFeatureInfo;
		plusButton = activity.widgetPlusButton;
		featureView = activity.smartFeatureView;
		menuView = activity.menuView;
		statusBar = activity.statusBar;
		bottomBar = activity.menuBottomBar;
		menuBar = activity.menuBar;
		sectionButtons = activity.sectionButtons;
		sectionView = activity.sectionView;
		scrollView = activity.sectionScrollView;
		// bottomView must be set before bindListeners on the next line, since bindListeners
		// attaches a handler to it at once.
		sectionView.bottomView = bottomView = activity.sectionBottomView;
		this.bindListeners();
		this.stateHolder = stateHolder;
		// Keeps the profile hidden until enterSectionMode shows it.
		applyDefaults();
	}
	/**
	 * Flips between normal (0) and full screen (1). The menu label names the state the next tap
	 * switches to: 全画面 while normal, 通常へ while full screen.
	 */
	void toggleViewStatus(boolean save){
		if(viewStatus == 1){
			viewStatus = 0;
			((TextView)menuBar.findViewById(R.id.menuBarItem1)).setText("全画面");
		}else{
			viewStatus = 1;
			((TextView)menuBar.findViewById(R.id.menuBarItem1)).setText("通常へ");
		}
		sectionView.setSectionViewStatus(viewStatus);
		
		refreshViews();
		// Clears the touched-marker state after the layout change.
		sectionView.setTouchedMarker(false);
		
	}
	/**
	 * Rebuilds the section data from the current trackPoints, and does nothing outside section
	 * mode. It repeats the computation in enterSectionMode, but in the label or over-limit case it
	 * samples heights before the first setupData, so the first draw already has them.
	 */
	void buildSectionData(){
		SettingsStore settings = SettingsStore.getInstance();
		if (mode != 1) return;
		double distance = 0.0;
		ArrayList<Double> vec = new ArrayList<Double>();
		altitudeSamples.clear();
		for(int i = 0; i < trackPoints.size(); i++){
			// Running distance: the segment from point i-1 to i is skipped when i-1 has flag bit
			// 2. For A, B, C with A flagged, vec is [0, 0, d(B,C)].
			if(i > 0){
				if((trackPoints.get(i - 1).flags & 2) != 2){
					distance += geoMath.distanceByMethod(trackPoints.get(i - 1).latitude, trackPoints.get(i - 1).longitude, trackPoints.get(i).latitude, trackPoints.get(i).longitude, 2);
				}
			}
			vec.add(distance);
		}
		// Stops at the first point inside Japan. The result tells scaleBucket which scale table to
		// use.
		boolean anyInJapan = false;
		for(int k = 0; k < trackPoints.size(); k++){
			if(FileNames.isInJapan(trackPoints.get(k).latitude, trackPoints.get(k).longitude)){
				anyInJapan = true;
				break;
			}
		}
		sectionView.setLimitOverFlag(false);
		int zoomLevel = FileNames.scaleBucket(distance, anyInJapan);
		boolean isTooZoomed = false;
		// A result of 99 means the track is too long for a profile. The view shows the over-limit
		// state and level 8 is used for the tile lookup.
		if(zoomLevel == 99){
			sectionView.setLimitOverFlag(true);
			isTooZoomed = true;
			zoomLevel = 8;
		}
		long millisTotal = 0L;
		long prevTime = -1L;
		ArrayList<FileNames.QuadRecord> tilePoints = new ArrayList<FileNames.QuadRecord>();
		for(int i = 0; i < trackPoints.size(); i++){
			FileNames.LatLon coord = FileNames.latLonToTile(trackPoints.get(i).latitude, trackPoints.get(i).longitude, zoomLevel);
			// Points with a negative tile coordinate are left out of both lists. Those lists can
			// therefore be shorter than trackPoints, so each record keeps its original index.
			if(coord.lat >= 0.0 && coord.lon >= 0.0){
				tilePoints.add(new FileNames.QuadRecord(coord.lat, coord.lon, trackPoints.get(i).latitude, trackPoints.get(i).longitude, i));
				FileNames.LongMixedRecord sample = new FileNames.LongMixedRecord(0.0, 0L, 0, 0.0, 0.0, 0);
				// Elapsed time grows only when a previous kept point exists and the current point
				// lacks flag bit 1. Times 0, 10000 and 25000 ms with the third point flagged give
				// seconds 0, 10, 10.
				if(prevTime >= 0L && (trackPoints.get(i).flags & 1) != 1){
					millisTotal += (trackPoints.get(i).time - prevTime);
				}
				sample.second = millisTotal / 1000L;
				sample.fourth = trackPoints.get(i).latitude;
				sample.fifth = trackPoints.get(i).longitude;
				// Altitude in hundredths, cut to an int: 12.345 becomes 1234.
				sample.third = (int)(trackPoints.get(i).altitude * 100);
				sample.sixth = i;
				sample.first = vec.get(i);
				altitudeSamples.add(sample);
				prevTime = trackPoints.get(i).time;
			}
		}
		FileNames.QuadRecord[] indexedPoints = tilePoints.toArray(new FileNames.QuadRecord[tilePoints.size()]);
		// With labels on, or when over the limit, heights are sampled at once from what demMap
		// already holds. Otherwise a fetch starts, and onStart and onStop count total and finished
		// downloads for the progress display.
		if(settings.showLabels || isTooZoomed){
			FileNames.QuadRecord[] pts = tilePoints.toArray(new FileNames.QuadRecord[tilePoints.size()]);
			FileNames.MixedRecord[] downloaded = mapControl.demMap.sampleProfile(pts, zoomLevel);
			sectionPoints.clear();
			for(int k = 0; k < downloaded.length; k++){
				sectionPoints.add(downloaded[k]);
			}
			filterPoints(sectionPoints);
			sectionView.setDownloading(false);
		}else{
			sectionView.setDownloading(true);
			sectionView.resetDownloadCounts();
			ValueProvider<Boolean> onStart = new ValueProvider<Boolean>() { @Override public Boolean get(){ sectionView.incrementDownloadTotal(); return true; } };
			ValueProvider<Boolean> onStop = new ValueProvider<Boolean>() { @Override public Boolean get(){ sectionView.incrementDownloadDone(); return true; } };
			sectionPoints.clear();
			final int tileLevel = zoomLevel;
			ValueProvider<Boolean> onComplete = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					// The user may have left section mode before the fetch finished, so stale
					// results are thrown away.
					if (mode != 1) return true;
					FileNames.MixedRecord[] points = mapControl.demMap.sampleProfile(indexedPoints, tileLevel);
					sectionPoints.clear();
					for (FileNames.MixedRecord sp : points) sectionPoints.add(sp);

					filterPoints(sectionPoints);

					sectionView.setDownloading(false);
					sectionView.setupData(sectionPoints);
					sectionView.resetLayout();
					sectionView.requestRedraw();
					menuBar.setProgressVisible(false);
					return true;
				}
			};
			// Returns before the download finishes, so the setupData call below first sees an
			// empty sectionPoints, and onComplete replaces it later.
			mapControl.demMap.fetchRoute(indexedPoints, zoomLevel, onStart, onStop, onComplete);
		}
		sectionView.setupData(sectionPoints);
		sectionView.setTrackData(altitudeSamples, trackPoints, true);
		sectionView.resetLayout();
		sectionView.requestRedraw();
		sectionView.invalidate();
	}
	void bindListeners(){
		// Runs on every enterSectionMode, so the handler is replaced each time rather than added
		// again.
		bottomView.setListener(new ToggleHandler() {
			@Override
			public void onExpandClick(boolean enabled) {
				toggleViewStatus(true);
			}
			@Override
			public void onPlayClick() {
				// Posted to the main looper so the view and activity changes run on the UI thread.
				new Handler( Looper.getMainLooper() ).post(new Runnable() {
					@Override
					public void run() {
						if(sectionView.isPlaying() == false){
							activity.showSectionView(false, isFullScreen());
							activity.mainContainer.setVisibility(View.VISIBLE);
							activity.refreshMenu();
						}else{
							// While playing, handleBack stops playback and resets the play icon.
							handleBack();
						}
					}
				});
			}
			@Override
			public void onBuildingClick() {
			}
		});
	}
	/**
	 * Indexes outside trackPoints are ignored. Otherwise the listener is disabled and then moved
	 * to that point with 1 as the third argument.
	 */
	void selectPoint(int n, boolean b){
		if(n >= 0 && n < trackPoints.size()){	
			listener.onEnabledChanged(false);
			listener.onLocationChanged(trackPoints.get(n).latitude, trackPoints.get(n).longitude, 1, b);
		}
	}
	void focusLocation(double lat, double lon, int n, boolean b){
		listener.onEnabledChanged(false);
		listener.onLocationChanged(lat, lon, n, b);
	}
	/**
	 * Going past 10 is undone: 10 becomes 11 and then 10 again. The view is suspended whenever the
	 * scale is not 1.
	 */
	void zoomIn(){
		zoomScale = zoomScale + 1.0;
		if(zoomScale > 10.0){
			zoomScale = zoomScale - 1.0;
		}
		sectionView.setSuspended(zoomScale != 1.0);
		sectionView.setSectionViewScale(zoomScale);
		sectionView.resetLayout();
		refreshViews();
	}
	int getMenuType(){
		return menuType;
	}
	/**
	 * Returns -1 when the view's marker is not a valid trackPoints index.
	 */
	int getSelectedIndex(){
		int i = sectionView.markerIndex;
		if(i >= 0 && i < trackPoints.size())return i;
		return -1;
	}
	/**
	 * Finds the track point nearest the target, considering only points inside the box spanned by
	 * the two view corners, edges included. The corners may come in either order. The distance is
	 * the plain hypotenuse of the latitude and longitude differences in degrees. For target (35.0,
	 * 139.0), points (35.1, 139.0) and (35.0, 139.05) lie 0.1 and 0.05 away, so the second wins.
	 * Ties keep the lower index, and -1 means no point is in the box.
	 */
	int findNearestIndex(double target_lat, double target_lon, double view_lat1, double view_lon1, double view_lat2, double view_lon2){
		int nearestIndex = -1;
		double diff = 9999;
		for(int i = 0; i < trackPoints.size(); i++){
			double minLat = 0.0;
			double minLon = 0.0;
			double maxLat = 0.0;
			double maxLon = 0.0;
			if(view_lat1 < view_lat2){
				minLat = view_lat1;
				maxLat = view_lat2;
			}else{
				minLat = view_lat2;
				maxLat = view_lat1;
			}
			if(view_lon1 > view_lon2){
				minLon = view_lon2;
				maxLon = view_lon1;
			}else{
				minLon = view_lon1;
				maxLon = view_lon2;
			}
			if(maxLat >= trackPoints.get(i).latitude && minLat <= trackPoints.get(i).latitude && 	
					minLon <= trackPoints.get(i).longitude && maxLon >= trackPoints.get(i).longitude){
				double a = Math.abs(trackPoints.get(i).latitude - target_lat) ;
				double b = Math.abs(trackPoints.get(i).longitude - target_lon);
				double c = Math.hypot(a, b);
				if(diff > c){
					nearestIndex = i;
					diff = c;
				}
			}
		}
		return nearestIndex;
	}
	int getSectionMode(){
		return mode;
	}
	
	void applyDefaults(){
		sectionView.setHideProfile(true);
		sectionView.setSuspended(false);
	}
	boolean isFullScreen(){
		return viewStatus == 1;
	}
	boolean isPlaying(){
		if(sectionView != null){
			return sectionView.isPlaying();
		}
		return false;
	}
	/**
	 * With menuType 0 the marker goes to the last sample whatever the target, so only the other
	 * menu types depend on the coordinates below.
	 */
	void showAllTracks(){
		// Out-of-range coordinates skip selecting the marker nearest to a target.
		enterSectionMode(-9999, -9999, 0, 0, 0, 0);
	}
	/**
	 * Enters section mode for the current trackPoints. It hides the map widgets, sets up both bars
	 * and the section view, computes distance and time samples, starts or skips the height
	 * download, and then places the marker. The two view corners are used only to search for the
	 * point nearest the target.
	 */
	void enterSectionMode(double target_lat, double target_lon, double view_lat1, double view_lon1, double view_lat2, double view_lon2){
		bindListeners();
		SettingsStore settings = SettingsStore.getInstance();
		mode = 1;
		viewStatus = 0;
		zoomScale = 1.0;
		// Saved so that exitSectionMode can return the map to the mode it had before.
		savedMapType = settings.getMode();
		stateHolder.setActive(true);
		featureView.setPanelShownState(false);
		cross.setVisible(false);
		altView.setVisible(false);
		positionInfo.setVisible(false);
		featureInfo.setInfoVisible(false);
		zoomUp.setButtonsVisible(false);
		zoomDown.setButtonsVisible(false);
		desktopGps.setButtonVisible(false);
		desktopTarget.applyVisibility(false);
		historyButton.applyVisibility(false);
		fullScreenButton.applyVisibility(false);
		// Called on both entry and exit, around the widget visibility changes.
		listener.onStart();
		plusButton.applyVisibility(false);
		mapControl.setDistanceEnabled(false);
		mapControl.setZoomControlsEnabled(true);
		menuView.setVisibility(View.INVISIBLE);
		statusBar.setVisibility(View.INVISIBLE);
		activity.infoPanel.setPanelVisible(false);
		bottomBar.enableAllItems();
		if(menuType == 0){
			bottomBar.setType(8);
		}else{
			if (menuType == 1)bottomBar.setType(17);
			else bottomBar.setType(25);
		}
		bottomBar.setVisibility(View.VISIBLE);
		menuBar.setTitle("");
		menuBar.setType(1);
		menuBar.setButtonText(0, true, "もどる");
		menuBar.setButtonText(1, true, "全画面");
		menuBar.setButtonText(2, true, "拡大");
		menuBar.setButtonText(3, true, "縮小");
		menuBar.setButtonText(4, true, "種類");
		menuBar.setVisibility(View.VISIBLE);
		bottomBar.setSectionColor(false);
		bottomBar.setMenuInfoText("");
		// The progress indicator stays visible until onComplete hides it, or until the over-limit
		// or label branch hides it at once.
		menuBar.setProgressVisible(true);
		scrollView.setVisibility(View.VISIBLE);
		sectionView.resetState();
		sectionView.setInfoOnlyMode(false);
		sectionView.setRatioEnabled(true);
		sectionView.setSectionGraphRatio(-1);
		sectionView.setLimitOverFlag(false);
		sectionView.setPlayMode(false);
		sectionView.setSuspended(false);
		sectionView.setHideProfile(false);
		sectionView.setSectionViewScale(zoomScale);
		sectionView.setSectionViewStatus(viewStatus);
		refreshViews();
		sectionView.setVisibility(View.VISIBLE);
		bottomView.setVisible(true);
		if(menuType == 2){
			bottomView.setPlayVisible(false);
		}else{
			bottomView.setPlayVisible(true);
		}
		bottomView.setBuildingVisible(false);
		// Same distance, region, zoom-level and time computation as buildSectionData. See the
		// notes there.
		double distance = 0.0;
		ArrayList<Double> vec = new ArrayList<Double>();
		altitudeSamples.clear();
		for(int i = 0; i < trackPoints.size(); i++){
			if(i > 0){
				if((trackPoints.get(i - 1).flags & 2) != 2){
					distance += geoMath.distanceByMethod(trackPoints.get(i - 1).latitude, trackPoints.get(i - 1).longitude, trackPoints.get(i).latitude, trackPoints.get(i).longitude, 2);
				}
			}
			vec.add(distance);
		}
		boolean anyInJapan = false;
		for(int k = 0; k < trackPoints.size(); k++){
			if(FileNames.isInJapan(trackPoints.get(k).latitude, trackPoints.get(k).longitude)){
				anyInJapan = true;
				break;
			}
		}
		sectionView.setLimitOverFlag(false);
		int zoomLevel = FileNames.scaleBucket(distance, anyInJapan);
		boolean isTooZoomed = false;
		if(zoomLevel == 99){
			sectionView.setLimitOverFlag(true);
			menuBar.setProgressVisible(false);
			isTooZoomed = true;
			zoomLevel = 8;
		}
		long millisTotal = 0L;
		long prevTime = -1L;
		ArrayList<FileNames.QuadRecord> tilePoints = new ArrayList<FileNames.QuadRecord>();
		for(int i = 0; i < trackPoints.size(); i++){
			FileNames.LatLon coord = FileNames.latLonToTile(trackPoints.get(i).latitude, trackPoints.get(i).longitude, zoomLevel);
			if(coord.lat >= 0.0 && coord.lon >= 0.0){
				tilePoints.add(new FileNames.QuadRecord(coord.lat, coord.lon, trackPoints.get(i).latitude, trackPoints.get(i).longitude, i));
				FileNames.LongMixedRecord sample = new FileNames.LongMixedRecord(0.0, 0L, 0, 0.0, 0.0, 0);
				if(prevTime >= 0L && (trackPoints.get(i).flags & 1) != 1){
					millisTotal += (trackPoints.get(i).time - prevTime);
				}
				sample.second = millisTotal / 1000L;
				sample.fourth = trackPoints.get(i).latitude;
				sample.fifth = trackPoints.get(i).longitude;
				sample.third = (int)(trackPoints.get(i).altitude * 100);
				sample.sixth = i;
				sample.first = vec.get(i);
				altitudeSamples.add(sample);
				prevTime = trackPoints.get(i).time;
			}
		}
		FileNames.QuadRecord[] indexedPoints = tilePoints.toArray(new FileNames.QuadRecord[tilePoints.size()]);
		// In this branch the view is first given empty height data. The synchronous sampling is
		// done at the end of the method, after the marker is placed.
		if(settings.showLabels || isTooZoomed){
			sectionView.resetDownloadCounts();
			sectionView.setDownloading(false);
			sectionPoints.clear();
			sectionView.setupData(sectionPoints);
			sectionView.resetLayout();
			sectionView.requestRedraw();
			sectionView.invalidate();
			menuBar.setProgressVisible(false);
		}else{
			sectionView.setDownloading(true);
			sectionView.resetDownloadCounts();
			ValueProvider<Boolean> onStart = new ValueProvider<Boolean>() { @Override public Boolean get(){ sectionView.incrementDownloadTotal(); return true; } };
			ValueProvider<Boolean> onStop = new ValueProvider<Boolean>() { @Override public Boolean get(){ sectionView.incrementDownloadDone(); return true; } };
			sectionPoints.clear();
			final int tileLevel = zoomLevel;
			ValueProvider<Boolean> onComplete = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					if (mode == 1) {
						FileNames.MixedRecord[] points = mapControl.demMap.sampleProfile(indexedPoints, tileLevel);
						sectionPoints.clear();
						for (FileNames.MixedRecord sp : points) sectionPoints.add(sp);
						filterPoints(sectionPoints);
						sectionView.setDownloading(false);
						sectionView.setupData(sectionPoints);
						sectionView.resetLayout();
						sectionView.requestRedraw();
						menuBar.setProgressVisible(false);
					}
					return true;
				}
			};
			mapControl.demMap.fetchRoute(indexedPoints, zoomLevel, onStart, onStop, onComplete);
		}
		// Switches the listener's selection to 0. exitSectionMode passes savedMapType back.
		listener.onSelected(0);
		mapControl.setRotation(0.0);
		mapControl.clearPositionMarker();
		mapControl.setTrackVisible(false);
		// Play mode is on and the profile hidden here, overriding the settings made earlier in
		// this method.
		sectionView.setPlayMode(true);
		sectionView.setSuspended(false);
		sectionView.setHideProfile(true);
		sectionView.setSectionViewScale(zoomScale);
		sectionView.setSectionViewStatus(viewStatus);
		sectionView.setupData(sectionPoints);
		sectionView.setTrackData(altitudeSamples, trackPoints, extendedGraphs);
		sectionView.resetLayout();
		sectionView.requestRedraw();
		sectionView.invalidate();
		// Menu type 0 marks the last sample; a track with no kept samples gives -1. For other
		// types the marker moves only when the target is a real coordinate, so the -9999 values
		// from showAllTracks leave it alone.
		if(getMenuType() == 0){
			sectionView.setMarker(altitudeSamples.size() - 1);
		}else{
			if(trackPoints.size() > 0){
				if(target_lat >= -90.0 && target_lat <= 90.0){
					if(target_lon >= -180.0 && target_lon <= 180.0){
						int nearestIndex = this.findNearestIndex(target_lat, target_lon, view_lat1, view_lon1, view_lat2, view_lon2);
						sectionView.setMarker(nearestIndex);
					}
				}
			}
		}
		sectionView.setTouchedMarker(false);
		// Fills sectionPoints from the heights demMap can supply at once, with flag-2 points
		// dropped, and redraws with them.
		if(settings.showLabels || isTooZoomed){
			FileNames.QuadRecord[] pts = tilePoints.toArray(new FileNames.QuadRecord[tilePoints.size()]);
			FileNames.MixedRecord[] downloaded = mapControl.demMap.sampleProfile(pts, zoomLevel);
			sectionPoints.clear();
			for(int k = 0; k < downloaded.length; k++){
				sectionPoints.add(downloaded[k]);
			}
			filterPoints(sectionPoints);
			sectionView.setupData(sectionPoints);
			sectionView.resetLayout();
			sectionView.requestRedraw();
			sectionView.invalidate();
		}
	}
	/**
	 * Leaves section mode. mode is cleared first so that a download still running finds mode 0 in
	 * onComplete and does nothing. Widget visibility then comes from SettingsStore rather than
	 * from what was shown before entry.
	 */
	void exitSectionMode(){
		SettingsStore settings = SettingsStore.getInstance();
		mode = 0;
		listener.onCancel();
		sectionPoints.clear();
		sectionView.clearData();
		bottomBar.setVisibility(View.INVISIBLE);
		menuBar.setVisibility(View.INVISIBLE);
		menuView.setVisibility(View.VISIBLE);
		bottomView.setVisible(false);
		sectionButtons.setButtonsEnabled(false);
		sectionButtons.setVisibility(View.INVISIBLE);
		sectionView.setVisibility(View.INVISIBLE);
		scrollView.setVisibility(View.INVISIBLE);
		featureView.setPanelShownState(true);
		altView.setEnableInfo(false);
		altView.invalidate();
		altView.forceLayout();
		// The info panel is shown again only when one of the debug, verbose or trace settings is
		// on.
		if(settings.debugLog || settings.verbose || settings.traceOn){
			activity.infoPanel.setPanelVisible(true);
		}
		cross.setVisible(settings.useHighRes);
		altView.setVisible(settings.useTextures);
		positionInfo.setVisible(settings.useShadows);
		zoomDown.setButtonsVisible(settings.warnOnLow);
		zoomUp.setButtonsVisible(settings.warnOnLow);
		desktopGps.setButtonVisible(settings.unitSystem != 2);
		desktopTarget.applyVisibility(settings.unitSystem != 2);
		historyButton.applyVisibility(settings.dynamicLoad);
		fullScreenButton.applyVisibility(true);
		plusButton.applyVisibility(settings.showStatus);
		listener.onStart();
		mapControl.setDistanceEnabled(true);
		// Restores the map mode saved in enterSectionMode.
		listener.onSelected(savedMapType);
		mapControl.setZoomControlsEnabled(settings.showHints);
		statusBar.setVisibility(View.VISIBLE);
		mapControl.redraw();
		mapControl.setTrackVisible(true);
	}
	/**
	 * Redraws the section view and its scroll container, moves the camera to its current center
	 * again, and sets the bottom icon for the current view status.
	 */
	void refreshViews(){
		sectionView.invalidate();
		sectionView.forceLayout();
		scrollView.forceLayout();
		sectionView.requestRedraw();
		mapControl.moveCamera(mapControl.centerLat, mapControl.centerLng, false, false);
		bottomView.setIconState(viewStatus == 0, true);
	}
	// Removes points whose track point has flag 2 and closes the distance gaps they leave.
	void filterPoints(ArrayList<FileNames.MixedRecord> points){
		double subOffset = 0.0;
		boolean suppressLabel = false;
		for(int i = 0; i < points.size(); i++){
			if(suppressLabel && (i - 1) >= 0){
				subOffset += (points.get(i).first - points.get(i-1).first);
			}
			int p = points.get(i).fifth;
			if(p >= 0 && p < trackPoints.size()){
				suppressLabel = ((trackPoints.get(p).flags & 2) == 2);
				if(suppressLabel == false){
					points.get(i).first -= subOffset;
				}
			}else{
				suppressLabel = false;
			}
		}
		// Goes backward so that removing an element does not shift records not yet visited.
		for(int i = points.size() - 1; i >= 0; i--){
			int p = points.get(i).fifth;
			if(p >= 0 && p < trackPoints.size()){
				if((trackPoints.get(p).flags & 2) == 2){
					points.remove(i);
				}
			}
		}
	}
	void setMenuType(int position){
		menuType = position;
	}
	void setListener(MapEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Indexes outside trackPoints are ignored.
	 */
	void selectMarker(int n){
		if(n >= 0 && n < trackPoints.size()){
			sectionView.setMarker(n);
			sectionView.invalidateView(false);
		}
	}
	/**
	 * The floor is 1, and at scale 1 the view is no longer suspended.
	 */
	void zoomOut(){
		zoomScale = zoomScale - 1.0;
		if(zoomScale < 1.0){
			zoomScale = 1.0;
		}
		sectionView.setSuspended(zoomScale != 1.0);
		sectionView.setSectionViewScale(zoomScale);
		sectionView.resetLayout();
		refreshViews();
	}
	
	/**
	 * Either stops playback or starts it. When notifyOnDone is set, a start needs
	 * storagePermissionGranted; without it a notice is shown and nothing else happens.
	 */
	void handleBack(){
		if(sectionView.isPlaying() == true){
			sectionView.stopPlay();
			bottomView.resetPlayIcon();
		}else{
			SettingsStore settings = SettingsStore.getInstance();
			if(settings.notifyOnDone){
				if(!(activity != null && activity.storagePermissionGranted == true)){
					if(activity != null){
						new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
						.setTitle("写真ストレージへのアクセス権限")
						.setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n[設定]アプリで、ストレージへのアクセスを許可してください")
						.setPositiveButton("OK", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
						.show();
					}
					return;
				}
			}
			// startPlay returns false when playback cannot start, and then the button does not
			// blink and no track segments are collected.
			if(sectionView.startPlay() == true){
				bottomView.startBlink();
				mapControl.collectTrackSegments(savedRotation);
			}
		}
	}
	/**
	 * Offers a choice of graph type. Choosing an item sets type 0 to 5 and relays out the view.
	 */
	void showGraphTypeDialog(Activity activity){
		ChoiceDialog actionSheet = new ChoiceDialog(activity, "選択してください");
		ValueProvider<Boolean> onSelectDrift = new ValueProvider<Boolean>() {
			@Override
			public Boolean get(){
				sectionView.setSectionGraphType(0);
				sectionView.resetLayout();
				sectionView.requestRedraw();
				return true;
			}
		};
		ValueProvider<Boolean> onSelectGyro = new ValueProvider<Boolean>() {
			@Override
			public Boolean get(){
				sectionView.setSectionGraphType(1);
				sectionView.resetLayout();
				sectionView.requestRedraw();
				return true;
			}
		};
		ValueProvider<Boolean> onSelectZoom = new ValueProvider<Boolean>() {
			@Override
			public Boolean get(){
				sectionView.setSectionGraphType(2);
				sectionView.resetLayout();
				sectionView.requestRedraw();
				return true;
			}
		};
		ValueProvider<Boolean> onSelectAcc = new ValueProvider<Boolean>() {
			@Override
			public Boolean get(){
				sectionView.setSectionGraphType(3);
				sectionView.resetLayout();
				sectionView.requestRedraw();
				return true;
			}
		};
		ValueProvider<Boolean> onSelectPitch = new ValueProvider<Boolean>() {
			@Override
			public Boolean get(){
				sectionView.setSectionGraphType(4);
				sectionView.resetLayout();
				sectionView.requestRedraw();
				return true;
			}
		};
		ValueProvider<Boolean> onSelectCompass = new ValueProvider<Boolean>() {
			@Override
			public Boolean get(){
				sectionView.setSectionGraphType(5);
				sectionView.resetLayout();
				sectionView.requestRedraw();
				return true;
			}
		};
		ValueProvider<Boolean> onCancel = new ValueProvider<Boolean>() {
			@Override
			public Boolean get(){return true; }
		};
		actionSheet.addItem("距離 × 標高", onSelectDrift);
		// When extendedGraphs is false only types 0 and 4 are offered, so a list position does not
		// match the type number.
		if(extendedGraphs)actionSheet.addItem("距離 × 速度", onSelectGyro);
		if(extendedGraphs)actionSheet.addItem("時刻 × 標高", onSelectZoom);
		if(extendedGraphs)actionSheet.addItem("時刻 × 速度", onSelectAcc);
		actionSheet.addItem("経過時間 × 標高", onSelectPitch);
		if(extendedGraphs)actionSheet.addItem("経過時間 × 速度", onSelectCompass);
		actionSheet.show();
	}
	/**
	 * Switches the view status again rather than reading a saved value, so calling it in normal
	 * view switches to full screen.
	 */
	void restoreViewStatus(){
		toggleViewStatus(false);
	}
}
