/*
 * Groups the methods by menu (map, GPS, track recording, tools, settings) under the Japanese
 * headings. It holds no state and fixes no call order. Every method returns void, so an action's
 * outcome reaches the caller only through what the implementation changes. editCustomLayer also
 * receives the calling MapMenuDialog.
 */
package com.cyratix.superdem;

/**
 * Actions of the map menus (MapMenuDialog) and of the track recording dialogs, carried out by the
 * map screen.
 */
interface MapMenuController {
    // 地図メニュー
    void setMode(int mode);
    void editCustomLayer(String entryID, MapMenuDialog menu);
    void showMapHistory();
    void showElevationPalette();
    void setFollowEnabled(boolean follow);

    // GPSメニュー
    void enableGps();
    void startTracking();
    void showRecordedGraph(int trackIndex, boolean returnToTrackView);
    void showTrackList();
    void createRoute();
    void showRouteList();
    void recordWaypoint();
    void showPointerList();
    void startNavigation();
    void startRouteNavigation();
    void startPointNavigation();
    void pauseNavigation();

    // トラックの記録
    void prepareTrackStart();
    void updateTrackUi();
    void refreshMenu();
    void hideTrackLayer();
    void resumeTrack();
    void pauseFor(int seconds);
    void resumeOnMove();

    // ツールメニュー
    void startMeasuring();
    void createProfile();
    void listProfiles();
    void checkVisibility();
    void listVisibility();
    void createCustomMap();
    void showSharedFolder();
    void downloadAllMaps();
    void createPanorama();
    void listPanoramas();
    void showContourOverlay();
    void showShapeOverlay();
    void printPdf();

    // 設定メニュー
    void openSettings(int page);
}
