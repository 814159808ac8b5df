/*
 * Drives bulk download of map and elevation tiles for user-picked areas and reads tiles back from
 * the on-disk cache. The user picks up to 16 areas in select mode (state 1), then startDownload
 * walks selectedIndexes one area at a time. For each area, addTiles expands it into a tile list,
 * fetchTiles posts one TileFetchTask per tile to a single background HandlerThread, and a final
 * callback on the main thread stores the area's metadata and schedules the next area. Fetch tasks
 * append bytes to the area's .tda file through appendToFile and record offsets in currentRecord.
 * The lock semaphore serializes cache access and the URL-to-key map between the main and
 * background threads.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class TileDownloadManager {
    /**
     * Receives start, stop, pause, reset and selection callbacks; setListener must run before any
     * mode method, since they call it without a null check.
     */
    private ControlListener downloadListener = null;
    private double piValue = 3.141592653589793;
    /**
     * 0 when idle (exitMapMode, onDownloadFinished), 1 while picking areas (enterSelectMode), 2
     * set by enterMapMode and startDownload.
     */
    private int state = 0;
    /**
     * Camera and mode captured by enterSelectMode and restored by enterMapMode and
     * exitMapMode(true); savedZoom holds the map id taken from mapControl.mapId, not a zoom level.
     */
    private int savedZoom = 0;
    private int savedType = 0;
    private float savedScale = 0.0f;
    private double savedLat = 0.0;
    private double savedLon = 0.0;
    /**
     * Set on the download thread once loadInBackground has finished migration and orphan cleanup.
     */
    public boolean loaded = false;
    MapsActivity activity = null;
    MapControl mapControl = null;
    DEMMap demMap = null;
    private WidgetAltView altView = null;
    private WidgetZoomUp zoomUp = null;
    private WidgetZoomDown zoomDown = null;
    private WidgetDesktopGPS desktopGps = null;
    private WidgetDesktopTarget desktopTarget = null;
    private WidgetHistoryButton historyButton = null;
    private WidgetFullScreenButton fullScreenButton = null;
    private WidgetCross cross = null;
    private WidgetScaleView scaleView = null;
    private WidgetGridView gridView = null;
    private WidgetPositionInfo positionInfo = null;
    private WidgetCompass compass = null;
    private WidgetMapMux mapMux = null;
    private WidgetMapGroup mapGroup = null;
    private WidgetFeatureInfo featureInfo = null;
    private WidgetPlusButton plusButton = null;
    private SmartGraphView graphView = null;
    private SmartPhotoView photoView = null;
    private SmartFeatureView featureView = null;
    private PlayPhotoListView photoListView = null;
    MenuView menuView = null;
    private StatusBar statusBar = null;
    private MenuBottomBar menuBottomBar = null;
    private MenuBar menuBar = null;
    /**
     * Tile list for the area currently being processed; cleared before addTiles refills it, then
     * read by fetchTiles and ProgressUpdate.
     */
    ArrayList<Tile> tiles = new ArrayList<>();
    public DownloadCache cache = new DownloadCache();
    private String downloadDir = "Download";
    /**
     * Reused for every area: downloadNext resets its key, timestamp, size and name, fetchTiles
     * clears its chunks, and fetch tasks add one offset/length pair per stored tile.
     */
    DownloadCacheEntry currentRecord = new DownloadCacheEntry(0, 0, "", 0, 0, 0.0d, 0);
    /**
     * Read by fetch tasks on the background thread; once set, remaining tasks skip their download
     * but still count as completed.
     */
    boolean cancelled = false;
    private boolean finished = false;
    private long totalBytes = 0;
    /**
     * Area indexes in download order, filled from selectedTiles by rebuildSelectedIndexes;
     * currentIndex points at the area being fetched.
     */
    ArrayList<Integer> selectedIndexes = new ArrayList<>();
    /**
     * Area key to area index for the current selection, capped at 16 entries by toggleTile.
     */
    private HashMap<Long, Integer> selectedTiles = new HashMap<>();
    int currentIndex = 0;
    /**
     * Area keys already in the cache, from cache.getPriorities; toggleTile does not let these be
     * selected.
     */
    public HashMap<Long, Integer> existingTiles = new HashMap<>();
    public ArrayList<DownloadItem> downloads = new ArrayList<>();
    /**
     * Set by loadTileBytes when it reads a type-1 tile whose cache entry is more than a year old.
     */
    private boolean outdated = false;
    /**
     * Guards cache reads and writes and the URL-to-key map shared with fetch tasks; each path that
     * acquires it releases it before returning.
     */
    final Semaphore lock = new Semaphore(1);
    /**
     * One background thread runs fetch tasks and the index migration in the order they are posted,
     * which fetchTiles relies on to run its completion step last.
     */
    private HandlerThread downloadThread = new HandlerThread("downloadThread");
    private Handler handler;

    public TileDownloadManager() {
        // The thread must be started before getLooper, which waits until the looper exists.
        this.downloadThread.start();
        this.handler = new Handler(this.downloadThread.getLooper());
    }

    int getSelectedCount() {
        return this.selectedTiles.size();
    }

    int getState() {
        return this.state;
    }

    /**
     * Returns cached bytes for a tile of type 1, 14, 17 or 4095, or null. Cached data is grouped
     * by zoom-12 area: a tile at zoom 12 or deeper lives in area (x / 2^(zoom-12), y /
     * 2^(zoom-12)), so zoom 15 tile (29100, 12900) maps to area (3637, 1612). A shallower tile
     * covers a square of 2^(12-zoom) areas per side, which are searched in turn.
     */
    byte[] loadTileBytes(int type, int x, int y, int zoom, boolean flag) {
        if (type != 1 && type != 14 && type != 4095 && type != 17) {
            return null;
        }
        if (zoom < 12) {
            int span = 1 << (12 - zoom);
            // The first covered area that has a meta file decides the result: its chunk is
            // returned, or null if the tile is not stored there, without trying the remaining
            // areas.
            for (int row = 0; row < span; row++) {
                for (int col = 0; col < span; col++) {
                    long areaKey = FileNames.packIntPair ((x * span) + col, (y * span) + row);
                    try {
                        // If acquire is interrupted no permit is held, so this area is skipped
                        // with no release.
                        this.lock.acquire();
                        if (this.cache.hasMetaFile(areaKey)) {
                            long tileKey = FileNames.packTileKeyAlt (type, zoom, x, y);
                            byte[] chunk = this.cache.readChunk(areaKey, tileKey);
                            if (chunk != null) {
                                if (type == 1 && zoom >= 12) {
                                    DownloadCacheEntry entry = this.cache.getEntry(areaKey, tileKey);
                                    if (!(entry == null || new Date().getTime() - entry.timestamp <= 31536000000L)) {
                                        this.outdated = true;
                                    }
                                }
                                this.lock.release();
                                return chunk;
                            }
                            this.lock.release();
                            return null;
                        }
                        this.lock.release();
                    } catch (InterruptedException unused) {
                    }
                }
            }
        } else {
            int span = 1 << (zoom - 12);
            long areaKey = FileNames.packIntPair ((x / span), (y / span));
            try {
                this.lock.acquire();
                if (this.cache.hasMetaFile(areaKey)) {
                    long tileKey = FileNames.packTileKeyAlt (type, zoom, x, y);
                    byte[] chunk = this.cache.readChunk(areaKey, tileKey);
                    if (chunk != null) {
                        if (type == 1 && zoom >= 12) {
                            DownloadCacheEntry entry = this.cache.getEntry(areaKey, tileKey);
                            // Marks the cache outdated when the stored entry is older than
                            // 31,536,000,000 ms, which is 365 days.
                            if (!(entry == null || new Date().getTime() - entry.timestamp <= 31536000000L)) {
                                this.outdated = true;
                            }
                        }
                        this.lock.release();
                        return chunk;
                    }
                }
                this.lock.release();
            } catch (InterruptedException unused2) {
            }
        }
        return null;
    }

    /**
     * Maps a selection index to an area: each row of LookupTables.auxTable covers a 2×2 block of
     * four areas, with bit 0 of index % 4 picking the column and bit 1 the row. For index 6 the
     * row is table[1] with column 0 and row 1, giving area (table[1][0] × 2, table[1][1] × 2 + 1).
     */
    FileNames.IntPairWithLong indexToTile(int index) {
        int[][] table = LookupTables.auxTable;
        int tileX = (table[index / 4][0] * 2) + ((index % 4) % 2);
        int tileY = (table[index / 4][1] * 2) + ((index % 4) / 2);
        return new FileNames.IntPairWithLong (tileX, tileY, FileNames.packIntPair (tileX, tileY));
    }

    /**
     * Caches the activity's widgets; must run before any mode method, since those use the widgets
     * directly.
     */
    public void bind(MapsActivity mapsActivity, MapControl control, DEMMap dem) {
        this.activity = mapsActivity;
        this.mapControl = control;
        this.demMap = dem;
        this.altView = mapsActivity.altView;
        this.zoomUp = mapsActivity.zoomUp;
        this.zoomDown = mapsActivity.zoomDown;
        this.desktopGps = mapsActivity.desktopGps;
        this.desktopTarget = mapsActivity.desktopTarget;
        this.historyButton = mapsActivity.historyButton;
        this.fullScreenButton = mapsActivity.fullScreenButton;
        this.cross = mapsActivity.cross;
        this.scaleView = mapsActivity.scaleView;
        this.gridView = mapsActivity.gridView;
        this.positionInfo = mapsActivity.positionInfo;
        this.compass = mapsActivity.compass;
        this.mapMux = mapsActivity.mapMux;
        this.mapGroup = mapsActivity.mapGroup;
        this.featureInfo = mapsActivity.featureInfo;
        this.plusButton = mapsActivity.plusButton;
        this.menuView = mapsActivity.menuView;
        this.statusBar = mapsActivity.statusBar;
        this.menuBottomBar = mapsActivity.menuBottomBar;
        this.menuBar = mapsActivity.menuBar;
        this.graphView = mapsActivity.graphView;
        this.photoView = mapsActivity.photoView;
        this.featureView = mapsActivity.featureView;
        this.photoListView = mapsActivity.photoListView;
    }

    boolean fileExists(String name) {
        return FileNames.getFilesFile (this.downloadDir, name).exists();
    }

    /**
     * Uses the same area mapping as loadTileBytes but only asks whether the chunk exists; for
     * zooms below 12, any covered area holding it gives true.
     */
    boolean hasTile(int type, int x, int y, int zoom) {
        long areaKey;
        if (type != 1 && type != 14 && type != 4095 && type != 17) {
            return false;
        }
        if (zoom < 12) {
            int span = 1 << (12 - zoom);
            for (int row = 0; row < span; row++) {
                for (int col = 0; col < span; col++) {
                    areaKey = FileNames.packIntPair ((x * span) + col, (y * span) + row);
                    try {
                        this.lock.acquire();
                        if (this.cache.hasChunk(areaKey, FileNames.packTileKeyAlt (type, zoom, x, y))) {
                            this.lock.release();
                            return true;
                        }
                        this.lock.release();
                    } catch (InterruptedException unused) {
                    }
                }
            }
            return false;
        }
        int span = 1 << (zoom - 12);
        try {
            this.lock.acquire();
            if (!this.cache.hasChunk(FileNames.packIntPair (x / span, y / span), FileNames.packTileKeyAlt (type, zoom, x, y))) {
                this.lock.release();
                return false;
            }
            this.lock.release();
            return true;
        } catch (InterruptedException unused2) {
            // An interrupted acquire holds no permit, so it returns false without releasing.
            return false;
        }
    }

    /**
     * Appends every tile belonging to one zoom-12 area and returns the area key, or returns 0
     * without adding anything when the index is outside 0 to auxValue × 4 − 1. Per area it adds 5
     * type-1 ancestors at zooms 7–11, 1365 type-1 tiles at zooms 12–17 (1 + 4 + 16 + 64 + 256 +
     * 1024), 16 type-14 tiles at zoom 14, and 64 + 16 + 4 + 1 type-17 tiles at zooms 15 down to
     * 12, for 1471 in all.
     */
    long addTiles(int index) {
        if (index < 0 || index >= LookupTables.auxValue * 4) {
            return 0;
        }
        FileNames.IntPairWithLong area = indexToTile(index);
        int areaX = area.first;
        int areaY = area.second;
        long areaKey = area.value;
        // Each level shallower halves the coordinate, so area (3637, 1612) gives the zoom-7 tile
        // (113, 50).
        this.tiles.add(new Tile(1, 7, areaX / 32, areaY / 32));
        this.tiles.add(new Tile(1, 8, areaX / 16, areaY / 16));
        this.tiles.add(new Tile(1, 9, areaX / 8, areaY / 8));
        this.tiles.add(new Tile(1, 10, areaX / 4, areaY / 4));
        this.tiles.add(new Tile(1, 11, areaX / 2, areaY / 2));
        for (int level = 12; level <= 17; level++) {
            // At this level the area spans 2^(level − 12) tiles per side, starting at the area
            // coordinate times span.
            int span = 1 << (level - 12);
            for (int row = 0; row < span; row++) {
                for (int col = 0; col < span; col++) {
                    this.tiles.add(new Tile(1, level, (areaX * span) + col, (areaY * span) + row));
                }
            }
        }
        this.mapControl.mapInfoStore.mapTypes.indexOfKey("us_super_xem");
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                this.tiles.add(new Tile(14, 14, (areaX * 4) + col, (areaY * 4) + row));
            }
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                this.tiles.add(new Tile(17, 15, (areaX * 8) + col, (areaY * 8) + row));
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                this.tiles.add(new Tile(17, 14, (areaX * 4) + col, (areaY * 4) + row));
            }
        }
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                this.tiles.add(new Tile(17, 13, (areaX * 2) + col, (areaY * 2) + row));
            }
        }
        for (int row = 0; row < 1; row++) {
            for (int col = 0; col < 1; col++) {
                this.tiles.add(new Tile(17, 12, (areaX * 1) + col, (areaY * 1) + row));
            }
        }
        return areaKey;
    }

    /**
     * Migration and orphan cleanup run on the download thread; loaded becomes true only after both
     * finish.
     */
    void loadInBackground() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                TileDownloadManager.this.loadTileIndex();
                TileDownloadManager.this.cache.deleteOrphans();
                TileDownloadManager.this.loaded = true;
            }
        });
    }

    /**
     * Moves entries from the legacy DownloadedTile.dat index into per-area metadata. Each record
     * holds a UTF file name, type, key, timestamp, a ratio (present only from version 102), a
     * size, and a count of (chunk key, offset, length) triples.
     */
    void loadTileIndex() {
        FileInputStream fileInputStream;
        File indexFile = FileNames.getFilesFile (this.downloadDir, "DownloadedTile.dat");
        if (!indexFile.exists()) {
            return;
        }
        try {
            fileInputStream = new FileInputStream(indexFile);
        } catch (Exception unused) {
            return;
        }
        DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(fileInputStream));
        // The old index and its .dat files are removed only after every entry was read without error
        boolean migrated = true;
        try {
            int version = dataInputStream.readInt();
            int count = dataInputStream.readInt();
            int indexer = 0;
            while (true) {
                if (indexer >= count) {
                    break;
                }
                DownloadCacheEntry cacheEntry = new DownloadCacheEntry(0, 0, "", 0, 0, 0.0d, 0);
                cacheEntry.fileName = dataInputStream.readUTF();
                cacheEntry.type = dataInputStream.readInt();
                cacheEntry.key = dataInputStream.readLong();
                cacheEntry.timestamp = dataInputStream.readLong();
                // Indexes older than version 102 have no ratio field, so reading it would misalign
                // every later field.
                if (version >= 102) {
                    cacheEntry.ratio = dataInputStream.readDouble();
                } else {
                    cacheEntry.ratio = 0.0d;
                }
                cacheEntry.size = dataInputStream.readInt();
                int entryCount = dataInputStream.readInt();
                cacheEntry.chunks.clear();
                for (int recordIndex = 0; recordIndex < entryCount; recordIndex++) {
                    LongPair value = new LongPair(0, 0);
                    long recordKey = dataInputStream.readLong();
                    value.first = dataInputStream.readLong();
                    value.second = dataInputStream.readLong();
                    cacheEntry.chunks.put(recordKey, value);
                }
                // Records whose data file is missing are dropped; otherwise the file is renamed to
                // <key>.tda and its metadata is written under that key.
                if (!fileExists (cacheEntry.fileName)) {
                    indexer++;
                } else {
                    File tempFile = FileNames.getFilesFile (this.downloadDir, cacheEntry.fileName);
                    StringBuilder sb = new StringBuilder();
                    Locale locale = Locale.US;
                    sb.append(String.format(locale, "%d", Long.valueOf (cacheEntry.key))).append(".tda");
                    String mapPath = sb.toString();
                    File finalFile = FileNames.getFilesFile (this.downloadDir, mapPath);
                    boolean ok = tempFile.renameTo(finalFile);
                    if (ok) {
                        cacheEntry.fileName = mapPath;
                        boolean metaWritten = this.cache.writeMeta(cacheEntry.key, cacheEntry);
                        // If metadata cannot be written, the rename is undone and the method
                        // returns before the cleanup below, so the old index stays for a later
                        // run.
                        if (!metaWritten) {
                            finalFile.renameTo(tempFile);
                            dataInputStream.close();
                            return;
                        }
                    }
                    indexer++;
                }
            }
        } catch (Exception unused4) {
            migrated = false;
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception e2) {
            }
        }
        if (migrated) {
            indexFile.delete();
            File appRoot = AppContext.getInstance().getContext().getFilesDir();
            File[] files = new File (appRoot, this.downloadDir).listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                // Deletes each regular, non-hidden file in the download folder whose absolute path
                // contains .dat anywhere, not only as an extension.
                if (!files[i].isDirectory() && !files[i].isHidden() && files[i].getAbsolutePath().contains(".dat")) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Leaves area selection for the map while a download runs. It restores widgets from settings,
     * returns to the saved mode, map id, zoom and centre, and shows the progress menu. Visibility
     * 4 and 0 are Android's INVISIBLE and VISIBLE.
     */
    void enterMapMode() {
        SettingsStore settings = SettingsStore.getInstance();
        this.state = 2;
        this.menuBottomBar.setVisibility(4);
        this.menuBar.setVisibility(4);
        this.menuView.setVisibility(0);
        this.altView.setEnableInfo(false);
        this.altView.invalidate();
        this.altView.forceLayout();
        if (settings.debugLog || settings.verbose || settings.traceOn) {
            this.activity.infoPanel.setPanelVisible(true);
        }
        this.menuBottomBar.enableAllItems();
        this.menuBottomBar.setType(1001);
        this.cross.setVisible(settings.useHighRes);
        this.gridView.setVisible(settings.startTab > 0);
        this.altView.setVisible(settings.useTextures);
        this.positionInfo.setVisible(settings.useShadows);
        this.zoomDown.setButtonsVisible(settings.warnOnLow);
        this.zoomUp.setButtonsVisible(settings.warnOnLow);
        // true ^ (x) is the negation of x: shown unless unitSystem is 2.
        this.desktopGps.setButtonVisible(true ^ (settings.unitSystem == 2));
        this.desktopTarget.setBlinking(true ^ (settings.unitSystem == 2));
        this.historyButton.applyVisibility(settings.dynamicLoad);
        this.plusButton.applyVisibility(settings.showStatus);
        this.fullScreenButton.applyVisibility(true);
        this.downloadListener.onStart();
        if (settings.useMetric) {
            this.mapControl.refreshRouteMarkers();
        }
        this.mapControl.setDistanceEnabled(true);
        this.downloadListener.setMode(this.savedType);
        this.statusBar.setVisibility(0);
        this.menuView.setDownloading(true);
        this.mapControl.setZoomControlsEnabled(settings.showHints);
        this.mapControl.applyMapType(this.savedZoom, false);
        this.mapControl.setZoomLevel(this.savedScale);
        this.mapControl.moveCamera(this.savedLat, this.savedLon, false, false);
        this.mapControl.redraw();
    }

    /**
     * Performs the same restoration as enterMapMode but returns to idle (state 0) and re-shows the
     * graph, photo and feature panels. It moves the camera back only when restoreView is true, and
     * it leaves menuView's downloading flag unchanged.
     */
    void exitMapMode(boolean restoreView) {
        SettingsStore settings = SettingsStore.getInstance();
        this.state = 0;
        this.menuBottomBar.setVisibility(4);
        this.menuBar.setVisibility(4);
        this.menuView.setVisibility(0);
        this.altView.setEnableInfo(false);
        this.altView.invalidate();
        this.altView.forceLayout();
        if (settings.debugLog || settings.verbose || settings.traceOn) {
            this.activity.infoPanel.setPanelVisible(true);
        }
        this.menuBottomBar.enableAllItems();
        this.menuBottomBar.setType(1001);
        this.cross.setVisible(settings.useHighRes);
        this.gridView.setVisible(settings.startTab > 0);
        this.altView.setVisible(settings.useTextures);
        this.positionInfo.setVisible(settings.useShadows);
        this.zoomDown.setButtonsVisible(settings.warnOnLow);
        this.zoomUp.setButtonsVisible(settings.warnOnLow);
        this.desktopGps.setButtonVisible(true ^ (settings.unitSystem == 2));
        this.desktopTarget.setBlinking(true ^ (settings.unitSystem == 2));
        this.historyButton.applyVisibility(settings.dynamicLoad);
        this.plusButton.applyVisibility(settings.showStatus);
        this.fullScreenButton.applyVisibility(true);
        this.downloadListener.onStart();
        this.graphView.updatePanelVisibility(true);
        this.photoView.updateTitleVisibility(true);
        this.featureView.setPanelShownState(true);
        if (settings.useMetric) {
            this.mapControl.refreshRouteMarkers();
        }
        this.mapControl.setDistanceEnabled(true);
        this.downloadListener.setMode(this.savedType);
        this.mapControl.setZoomControlsEnabled(settings.showHints);
        this.statusBar.setVisibility(0);
        if (restoreView) {
            this.mapControl.applyMapType(this.savedZoom, false);
            this.mapControl.setZoomLevel(this.savedScale);
            this.mapControl.moveCamera(this.savedLat, this.savedLon, false, false);
        }
        this.mapControl.redraw();
    }

    /**
     * Returns to idle and hides download progress; downloadNext reaches it on each of its ending
     * paths.
     */
    void onDownloadFinished() {
        SettingsStore settings = SettingsStore.getInstance();
        this.state = 0;
        this.downloadListener.setEnabled(settings.showHelp);
        this.menuView.setDownloading(false);
    }

    /**
     * Switches to picking areas: snapshots cached areas, clears any earlier selection, and saves
     * camera and mode so the map can be restored. It then hides unrelated widgets and locks the
     * map to map id 0, no rotation, and zoom 9–13 starting at 11.
     */
    void enterSelectMode() {
        SettingsStore settings = SettingsStore.getInstance();
        this.state = 1;
        this.existingTiles = getExistingTiles();
        this.selectedTiles.clear();
        setTitleCount(-1);
        // These must be captured before applyMapType and setZoomLevel below overwrite the map's
        // state.
        this.savedZoom = this.mapControl.mapId;
        this.savedScale = this.mapControl.zoom;
        this.savedLat = this.mapControl.centerLat;
        this.savedLon = this.mapControl.centerLng;
        this.savedType = settings.getMode();
        this.gridView.setVisible(false);
        this.zoomDown.setButtonsVisible(settings.warnOnLow);
        this.zoomUp.setButtonsVisible(settings.warnOnLow);
        this.desktopGps.setButtonVisible(false);
        this.desktopTarget.setBlinking(false);
        this.historyButton.applyVisibility(false);
        this.fullScreenButton.applyVisibility(false);
        this.downloadListener.onStart();
        this.plusButton.applyVisibility(false);
        this.featureInfo.setInfoVisible(false);
        this.graphView.updatePanelVisibility(false);
        this.photoView.updateTitleVisibility(false);
        this.featureView.setPanelShownState(false);
        this.photoListView.applyShownState(false);
        this.mapControl.clearTargetMarker();
        this.mapControl.setDistanceEnabled(false);
        this.menuBar.setTitle("");
        this.menuBar.setType(15);
        this.menuBar.setItem(0, true, "もどる");
        this.menuBar.setItem(1, true, "");
        this.menuBar.setItem(2, false, "");
        this.menuBar.setItem(3, false, "");
        this.menuBar.setItem(4, false, "");
        this.menuView.setVisibility(4);
        this.activity.infoPanel.setPanelVisible(false);
        this.menuBottomBar.enableAllItems();
        this.menuBottomBar.setSectionColor(true);
        this.menuBottomBar.setType(2);
        this.menuBottomBar.setVisibility(0);
        this.menuBottomBar.setMenuInfoText("");
        this.menuBar.setVisibility(0);
        this.statusBar.setVisibility(4);
        refreshStatus();
        updateStatusText();
        this.downloadListener.setMode(0);
        this.mapControl.setRotation(0.0d);
        this.mapControl.setRotateGesturesEnabled(false);
        this.mapControl.applyMapType(0, false);
        this.mapControl.setZoomRange(9.0f, 13.0f);
        this.mapControl.setZoomLevel(11.0f);
        this.mapControl.setZoomControlsEnabled(true);
        this.mapControl.showOverlayMarkers();
        this.mapControl.refreshOverlayState();
    }

    boolean deleteFile(String name) {
        File filesFile = FileNames.getFilesFile (this.downloadDir, name);
        if (!filesFile.exists()) {
            return false;
        }
        filesFile.delete();
        return true;
    }

    /**
     * Appends data to the end of the named file, creating the folder and file as needed, and
     * returns the written block's (offset, length), or null on any I/O error. With a 1000-byte
     * file and 300 bytes of data it returns (1000, 300) and the file grows to 1300. Fetch tasks
     * call it from the single download thread, so blocks are written one after another.
     */
    LongPair appendToFile(String name, byte[] data) {
        File filesFile = FileNames.getFilesFile (this.downloadDir, name);
        FileNames.ensureFilesDir(this.downloadDir);
        LongPair longPair = new LongPair(0, 0);
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(filesFile, "rw");
            randomAccessFile.seek(randomAccessFile.length());
            longPair.first = randomAccessFile.getFilePointer();
            longPair.second = data.length;
            randomAccessFile.write(data);
            randomAccessFile.close();
            return longPair;
        } catch (Exception unused) {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }

    /**
     * Handles a tap on an area index. An already-cached area is reported through setProgress and
     * is not selected; a selected area is removed; a new area is added while fewer than 16 are
     * selected. Returns false only when the 16-area cap blocks an addition.
     */
    boolean toggleTile(int index) {
        FileNames.IntPairWithLong area = indexToTile(index);
        if (this.existingTiles.containsKey(area.value)) {
            this.downloadListener.setProgress(index);
            return true;
        } else if (this.selectedTiles.containsKey(area.value)) {
            this.selectedTiles.remove(Long.valueOf (area.value));
            this.downloadListener.onResume();
            setTitleCount(this.selectedTiles.size());
            return true;
        } else if (this.selectedTiles.size() >= 16) {
            return false;
        } else {
            this.selectedTiles.put(Long.valueOf (area.value), Integer.valueOf (index));
            setTitleCount(this.selectedTiles.size());
            this.downloadListener.onResume();
            return true;
        }
    }

    /**
     * Order follows HashMap iteration over area keys, not tap order. It must run before
     * startDownload, because downloadNext reads selectedIndexes at currentIndex and fails on an
     * empty list.
     */
    void rebuildSelectedIndexes() {
        this.selectedIndexes.clear();
        for (Long key : this.selectedTiles.keySet()) {
            this.selectedIndexes.add (this.selectedTiles.get(key));
        }
    }

    void setTitleCount(int count) {
        // -1 clears the title; any other count is shown as a number followed by a fixed label.
        String title = count != -1 ? String.format(Locale.US, "%d", Integer.valueOf (count)) + "区画" : "";
        this.menuBar.setTitle(title);
    }

    void setListener(ControlListener parentListener) {
        this.downloadListener = parentListener;
    }

    void setOutdated(boolean outdated) {
        this.outdated = outdated;
    }

    /**
     * Resets per-run counters and starts the first area; each later area is chained from
     * downloadNext's completion callback.
     */
    void startDownload() {
        this.state = 2;
        this.downloadListener.setEnabled(true);
        this.finished = false;
        this.totalBytes = 0L;
        this.currentIndex = 0;
        clearCancelled();
        downloadNext();
    }

    /**
     * Only sets the flag: pending fetch tasks see it and skip their work, and the completion
     * callback then deletes the partial area file.
     */
    void cancel() {
        this.cancelled = true;
    }

    long getCacheSize() {
        return this.cache.totalSize();
    }

    /**
     * Adds up the lengths (second) of all chunk offset/length pairs, giving the bytes stored for
     * this area.
     */
    long sumRecordBytes(DownloadCacheEntry cacheEntry) {
        long total = 0;
        for (Long chunkKey : cacheEntry.chunks.keySet()) {
            total += cacheEntry.chunks.get(chunkKey).second;
        }
        return total;
    }

    void refreshExisting() {
        this.existingTiles = getExistingTiles();
    }

    void refreshStatus() {
    }

    /**
     * Sizes are whole mebibytes by integer division, so 5,767,168 bytes shows as 5.
     */
    void updateStatusText() {
        Locale locale = Locale.US;
        String countText = ("計 " + String.format(locale, "%d", Integer.valueOf (getCacheCount()))) + " 区画";
        String sizeText = "合計 " + String.format(locale, "%d", Long.valueOf (getCacheSize() / 1048576L)) + " MB";
        this.menuBar.setItem(1, true, countText + " " + sizeText);
        this.menuBar.setButtonEnabled(1, false);
    }

    boolean isOutdated() {
        return this.outdated;
    }

    void clearCancelled() {
        this.cancelled = false;
    }

    void refresh() {
        reload (true);
    }

    /**
     * Deletes every cached file and rebuilds existingTiles; update controls whether the map and
     * status text are redrawn.
     */
    void reload(boolean update) {
        clearCancelled();
        this.cache.deleteAllFiles();
        refreshExisting();
        if (update) {
            this.mapControl.redraw();
            this.mapControl.refreshOverlayState();
            refreshStatus();
            updateStatusText();
        }
    }

    /**
     * Rebuilds the tile list only to get the area key from addTiles, then deletes that area's
     * cached entry and redraws. An out-of-range index yields key 0, which is passed to removeTile
     * as is.
     */
    void downloadTile(int index) {
        this.tiles.clear();
        clearCancelled();
        removeTile (addTiles(index));
        refreshExisting();
        this.mapControl.redraw();
        this.mapControl.refreshOverlayState();
    }

    /**
     * An interrupted acquire skips both the delete and the status update.
     */
    void removeTile(long key) {
        try {
            this.lock.acquire();
            this.cache.deleteEntry(key);
            this.lock.release();
            refreshStatus();
            updateStatusText();
        } catch (InterruptedException unused) {
        }
    }

    /**
     * Allows more downloading while the cache stays within a cap: pageLimit megabytes, but never
     * above 95% of cache plus free space, and exactly that 95% when pageLimit is -1. With 100 MB
     * cached and 900 MB free the ceiling is 950 MB, so a limit of 2000 becomes 950 and passes,
     * while a limit of 50 fails.
     */
    boolean hasSpaceFor() {
        long filesFreeSpace = FileNames.getFilesFreeSpace();
        int limit = SettingsStore.getInstance().pageLimit;
        long maxBytes = limit == -1 ? 0 : ((long) limit) * 1024L * 1024L;
        if (limit == -1 || maxBytes > (((getCacheSize() + filesFreeSpace) * 95) / 100) ) {
            maxBytes = ((filesFreeSpace + getCacheSize()) * 95) / 100;
        }
        return getCacheSize() <= maxBytes;
    }

    /**
     * Queues one TileFetchTask per tile on the download thread, then a last task that hands
     * validationProvider to the main thread. Because the thread runs posts in order, that last
     * task runs after every fetch task has finished, so the callback sees the area's complete
     * chunk list.
     */
    void fetchTiles(final ValueProvider<Boolean> validationProvider) {
        // One-element arrays let the posted tasks and ProgressUpdate update shared counters.
        final int[] completed = {0};
        final int[] byteCount = {0};
        final HashMap hashMap = new HashMap();
        this.currentRecord.chunks.clear();
        for (int i = 0; i < this.tiles.size(); i++) {
            int type = this.tiles.get(i).type;
            int x = this.tiles.get(i).x;
            int y = this.tiles.get(i).y;
            int zoom = this.tiles.get(i).zoom;
            // The source map is resolved separately; the key keeps the requested type
            int mapId;
            if (type == 4095) {
                mapId = this.mapControl.mapInfoStore.mapTypes.indexOfKey("us_super_xem");
                if (mapId == -1) {
                    mapId = 14;
                }
            } else {
                mapId = type;
            }
            String mapType = this.mapControl.mapInfoStore.mapTypes.getTileUrl(mapId, x, y, zoom);
            // Any URL containing .txt, in any letter case, is treated as text; TileFetchTask uses
            // this to choose a decoder for type 14.
            boolean binary = !mapType.toLowerCase().contains(".txt");
            long packTileKeyAlt = FileNames.packTileKeyAlt (type, zoom, x, y);
            try {
                this.lock.acquire();
            } catch (InterruptedException unused) {
                // An interrupted acquire abandons the rest of the list, so the completion task is
                // never queued.
                return;
            }
            // Maps URL to tile key, written under the lock because already-queued fetch tasks may
            // read the map on the download thread; a second tile with the same URL would replace
            // the first key.
            hashMap.put(mapType, Long.valueOf (packTileKeyAlt));
            this.lock.release();
            this.handler.post(new TileFetchTask(this, mapType, hashMap, x, y, binary, byteCount, completed));
        }
        this.handler.post(new Runnable () {
            @Override
            public void run() {
                if (validationProvider != null) {
                    new Handler (Looper.getMainLooper()).post(new Runnable () {
                        @Override
                        public void run() {
                            validationProvider.get();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the area at currentIndex into currentRecord, then stores it and moves on from the
     * callback, which runs on the main thread. The callback has three outcomes. Nothing stored
     * ends the run through onStop. Cancellation deletes the partial file and ends through onPause.
     * Otherwise metadata is written, followed by the next area, a space-limit stop, or the
     * completion message.
     */
    void downloadNext() {
        this.tiles.clear();
        this.currentRecord.type = 1;
        this.currentRecord.key = addTiles (this.selectedIndexes.get(this.currentIndex).intValue());
        // Key 0 means addTiles rejected the index; nothing is fetched and no callback follows.
        if (this.currentRecord.key != 0) {
            this.currentRecord.timestamp = new Date().getTime();
            this.currentRecord.size = 0;
            // The file name is the decimal area key plus .tda, the same name loadTileIndex gives
            // migrated files.
            this.currentRecord.fileName = String.format(Locale.US, "%d", Long.valueOf (this.currentRecord.key)) + ".tda";
            fetchTiles (new ValueProvider<Boolean> () {
                @Override
                public Boolean get() {
                    // No stored chunk means every fetch failed or was skipped; the area's file is
                    // removed and the run ends.
                    if (TileDownloadManager.this.currentRecord.chunks.size() == 0) {
                        if (TileDownloadManager.this.fileExists (TileDownloadManager.this.currentRecord.fileName)) {
                            TileDownloadManager.this.deleteFile (TileDownloadManager.this.currentRecord.fileName);
                        }
                        TileDownloadManager.this.clearCancelled();
                        new Handler (Looper.getMainLooper()).post(new Runnable () {
                            @Override
                            public void run() {
                                TileDownloadManager.this.onDownloadFinished();
                                TileDownloadManager.this.downloadListener.onStop();
                            }
                        });
                        TileDownloadManager.this.finished = true;
                    } else if (!TileDownloadManager.this.cancelled) {
                        long delta = TileDownloadManager.this.sumRecordBytes (TileDownloadManager.this.currentRecord);
                        TileDownloadManager.this.totalBytes += delta;
                        try {
                            TileDownloadManager.this.lock.acquire();
                        } catch (InterruptedException unused) {
                            return Boolean.TRUE;
                        }
                        // The size narrows to int, while the running total in bytes stays in the
                        // long totalBytes.
                        TileDownloadManager.this.currentRecord.size = (int) delta;
                        TileDownloadManager.this.currentRecord.ratio = 4.6171;
                        TileDownloadManager tileDownloadManager = TileDownloadManager.this;
                        tileDownloadManager.cache.writeMeta (tileDownloadManager.currentRecord.key, TileDownloadManager.this.currentRecord);
                        TileDownloadManager.this.lock.release();
                        TileDownloadManager.this.currentIndex++;
                        // currentIndex is advanced before this check, so reaching the list size
                        // means the last area was just stored.
                        if (TileDownloadManager.this.currentIndex >= TileDownloadManager.this.selectedIndexes.size()) {
                            // The downloaded size is shown in whole MB (integer division by
                            // 1,048,576), with digit grouping from the default locale.
                            String message = "一括ダウンロードが完了しました。ダウンロードサイズ: " + NumberFormat.getNumberInstance().format((int) (TileDownloadManager.this.totalBytes / 1048576L)) + "MB";
                            TileDownloadManager.this.activity.showMessage(message);
                            TileDownloadManager.this.onDownloadFinished();
                        } else if (!TileDownloadManager.this.hasSpaceFor()) {
                            new Handler (Looper.getMainLooper()).post(new Runnable () {
                                @Override
                                public void run() {
                                    TileDownloadManager.this.downloadListener.onReset();
                                    TileDownloadManager.this.onDownloadFinished();
                                    TileDownloadManager.this.state = 0;
                                }
                            });
                        } else {
                            // Posted rather than called, so this callback returns before the next
                            // area starts queuing work.
                            new Handler (Looper.getMainLooper()).post(new Runnable () {
                                @Override
                                public void run() {
                                    TileDownloadManager.this.downloadNext();
                                }
                            });
                        }
                    } else {
                        if (TileDownloadManager.this.fileExists (TileDownloadManager.this.currentRecord.fileName)) {
                            TileDownloadManager.this.deleteFile (TileDownloadManager.this.currentRecord.fileName);
                        }
                        TileDownloadManager.this.clearCancelled();
                        new Handler (Looper.getMainLooper()).post(new Runnable () {
                            @Override
                            public void run() {
                                TileDownloadManager.this.onDownloadFinished();
                                TileDownloadManager.this.downloadListener.onPause();
                            }
                        });
                        TileDownloadManager.this.finished = true;
                    }
                    return Boolean.TRUE;
                }
            });
        }
    }

    void refreshCacheList() {
        this.downloads = this.cache.listFileInfos();
    }

    int getCacheCount() {
        return this.cache.countFiles();
    }

    HashMap<Long, Integer> getExistingTiles() {
        // Only the keys matter to the callers here, which test area keys with containsKey.
        return this.cache.getPriorities();
    }

    /**
     * Returns the centre of a zoom-12 area key in degrees, reading x from the bits above 16 and y
     * from the low 16 bits. Each coordinate becomes a world position in 256 units as (v × 256 +
     * 128) / 4096, where 128 is half a tile. Longitude is the inverse Mercator x and latitude is
     * atan(sinh(...)), so x = 2048 gives 128.03125 and a longitude of about 0.044°.
     */
    FileNames.LatLon tileToLatLon(long key) {
        double pi = this.piValue;
        double unitsPerRadian = 128.0d / pi;
        double subPixels = 4096;
        double lat = Math.atan(Math.sinh((128.0d - (((int) ((key & 65535L) * 256L)) + 128) / subPixels) / unitsPerRadian)) * 180.0d / this.piValue;
        return new FileNames.LatLon(lat, ((((int) ((key >> 16) * 256L)) + 128) / subPixels / unitsPerRadian - pi) * 180.0d / pi);
    }

    /**
     * Maps type 1 to 17 and type 17 to 15; every other type gives 0.
     */
    int getMapType(int type) {
        if (type == 1) {
            return 17;
        }
        if (type == 17) {
            return 15;
        }
        return 0;
    }

    /**
     * Returns the live map, so changes made by the caller alter the selection.
     */
    HashMap<Long, Integer> getSelectedTiles() {
        return this.selectedTiles;
    }
}
