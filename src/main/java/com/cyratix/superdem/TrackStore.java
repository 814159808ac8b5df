/*
 * Keeps the app's tracks, routes and waypoints in memory and on disk, records live location
 * updates into a current track, and makes new tracks by copying, splitting, joining, reversing,
 * converting or importing. Tracks and routes share one list and are told apart by type 0 or 1.
 * Their points live in per-track binary files: ensureLoaded brings a list in, and
 * unloadTrackPoints drops it again, keeping only pointCount. Most edits follow one order: load,
 * change the point list, rebuild times or stats, append or update the Track, write its point file
 * with saveTrackFile, rewrite the index with saveTrackTable, then unload. Waypoints stay fully in
 * memory and are written as one table file.
 */
package com.cyratix.superdem;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.regex.Pattern;

public class TrackStore {
    /**
     * addLocation writes the recording and recomputes the tracker's distance and climb totals once
     * at least this many seconds have passed since lastTrackTime. With a location update every 5
     * s, that is about every twelfth update.
     */
    final int sampleIntervalSec = 60;
    final long cacheLimitBytes = 5L * 1024L * 1024L;
    /**
     * Budget used by loadTrackTable. Counting visible tracks from the end of the list, each one
     * adds recordBytes. Once the running total exceeds 5 * 1024 * 1024 = 5242880 bytes, that track
     * and every visible track before it is hidden.
     */
    final long cacheLimitBytesDefault = 5L * 1024L * 1024L;

    /**
     * Null after construction. It must be assigned before loadTrackTable, loadWaypointTable,
     * saveTrackFile, saveTrackTable, saveWaypointTable or deleteTrackFile run, because these read
     * its flags or call app.fileSync.
     */
    SuperDemApplication app;
    /**
     * Waypoint naming state. nextWaypointName pads wptCounter to wptDigit digits after wptPrefix,
     * and parseWaypointName sets all three from an existing name. The constructor reads them from
     * the default SharedPreferences under the GPSData.* keys, and savePreferences writes them back
     * there.
     */
    int wptCounter;
    String wptPrefix;
    int wptDigit;
    /**
     * Category folder table. The category setters and the table loaders use contains to reject or
     * replace unknown ids, and categoryHasAttachments walks its descendants.
     */
    FolderTree categoryTable;
    /**
     * Other names of categoryTable, the same object.
     */
    FolderTree folders, tree;
    ArrayList<Waypoint> waypoints;
    ArrayList<Track> tracks;
    /**
     * Another name of tracks, the same list; routes are its entries of type 1.
     */
    ArrayList<Track> routes;
    /**
     * The track being recorded. saveCurrentTrack writes its points to CurrentTrack.trk.
     * finishCurrentTrack appends a copy to tracks and then replaces this object with a blank one.
     */
    Track currentTrack;
    /**
     * Time of the last periodic save in addLocation. startRecording resets it, so the first save
     * comes sampleIntervalSec after recording starts.
     */
    long lastTrackTime;
    String dataDir;
    RouteValidator routeValidator;
    /**
     * startRecording sets this to the current time and stopRecording sets it back to 0.
     */
    long lastUpdateTime;
    /**
     * Index history by type: 0 for tracks, 1 for routes, 2 for waypoints. Entries are list
     * positions, so the removal methods clear a type first, because removing an item shifts the
     * positions that follow it.
     */
    SlotIndex historyLog;
    /**
     * Filled by buildGridIndex: maps the toGridKey of each waypoint to the indices of the
     * waypoints in that cell. The int key widens to long before boxing, so lookups must use a Long
     * of the same value.
     */
    HashMap<Long, CellBucket> gridIndex;
    HashMap<Long, ?> overlayCache;
    HashMap<Long, ?> summaryCache;
    HashMap<Long, ?> metaCache;
    /**
     * Flag byte for the next recorded point. pauseRecording(true) sets it to 1, which makes
     * addLocation restart the smoothing validator at that point. addLocation resets it to 0 only
     * after a point is actually appended, so the flag waits through skipped location updates.
     */
    int pendingFlags;
    /**
     * Only loaded from and saved to preferences here. The constructor reads them with defaults 1
     * (lower) and -1 (upper).
     */
    int rteNumberUpper;
    int rteNumberLower;
    private Timer autoSaveTimer;
    /**
     * In record mode 2, addLocation appends a point only when it is forced or when this is true,
     * and clears it after appending.
     */
    boolean paused;
    /**
     * Every location update handed to addLocation is stored here, including ones that are then not
     * appended.
     */
    TrackPoint lastPoint;
    /**
     * locationTracker, map and pointNavigator are null after construction. They must be set before
     * recording, before elevation lookups, and before any waypoint change that refreshes the
     * navigator.
     */
    LocationTracker locationTracker;
    MapControl map;
    PointNavigator pointNavigator;
    /**
     * Used by computeSegmentStats for its method-2 distances; the other methods create their own
     * GeoCalculator.
     */
    GeoCalculator geoCalculator;

    public TrackStore() {
        app = null;

        wptCounter = 1;
        wptPrefix = "";
        wptDigit = 0;

        categoryTable = new FolderTree();
        folders = tree = categoryTable;
        waypoints = new ArrayList<>();
        tracks = new ArrayList<>();
        routes = tracks;
        // The Track arguments follow the order used by cloneTrackForSave. This is a blank type 0
        // track in category 3, with hasTimestamps and loaded true, colour bytes -1, 0, 0, -128
        // (unsigned 255, 0, 0, 128) and line width 4.
        currentTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, 4, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        lastTrackTime = new Date().getTime();
        dataDir = "GPSData";
        routeValidator = new RouteValidator();
        lastUpdateTime = 0L;
        historyLog = new SlotIndex();
        gridIndex = new HashMap<>();
        overlayCache = new HashMap<>();
        summaryCache = new HashMap<>();
        metaCache = new HashMap<>();
        pendingFlags = 0;

        rteNumberUpper = -1;
        rteNumberLower = 0;

        autoSaveTimer = null;
        paused = false;

        // lastPoint starts at the -9999 sentinel position with time 0 until the first location
        // update arrives.
        lastPoint = new TrackPoint(-9999.0, -9999.0, 0.0, 0.0, 0.0, 0L, 0, "", "", "", -1, (byte) 0x00, "");

        locationTracker = null;
        map = null;
        pointNavigator = null;
        geoCalculator = new GeoCalculator();

        currentTrack.points.clear();
        currentTrack.points.add(new TrackPoint(-9999.0, -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0x00, ""));

        // The stored values replace the defaults set above, using the same keys that
        // savePreferences writes. AppContext must already supply a context when the store is
        // built.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        wptCounter = prefs.getInt("GPSData.wpt_counter", 1);
        wptDigit = prefs.getInt("GPSData.wpt_digit", 0);
        wptPrefix = prefs.getString("GPSData.wpt_prefix", "");
        rteNumberLower = prefs.getInt("GPSData.rte_number_lower", 1);
        rteNumberUpper = prefs.getInt("GPSData.rte_number_upper", -1);

        // The recording list ends empty, so a fresh store has nothing for saveCurrentTrack to
        // write.
        currentTrack.points.clear();

        this.historyLog.clearAll();
    }

    /**
     * Returns the cell of a fixed grid as (x from longitude, y from latitude): longitude is
     * divided by 0.0125 and latitude by 0.008333.... The 1e-06 nudge keeps a value that should
     * land exactly on a cell edge from truncating one cell low. For lat 35.0 and lon 139.0 the
     * quotients are 11120 and 4200, giving (11120, 4200). The int cast truncates toward zero, so
     * negative coordinates also round toward zero.
     */
    static FileNames.IntPair toCellPosition(double lat, double lon) {
        return new FileNames.IntPair((int) (lon / 0.0125 + 1e-06), (int) (lat / 0.008333333333333333 + 1e-06));
    }

    /**
     * Inverse of toCellPosition for a cell's lower corner: (11120, 4200) gives about latitude 35.0
     * and longitude 139.0. The arguments are x (longitude) first, while the result is built
     * latitude first.
     */
    static FileNames.LatLon fromCellPosition(int x, int y) {
        return new FileNames.LatLon(y * 0.008333333333333333, x * 0.0125);
    }

    /**
     * Sends a track's points to the SectionStore as a new section named with a fixed prefix and
     * stamped with the current time. Only the first and last nodes keep the point flags; every
     * node in between gets flag 0x10. An out-of-range index does nothing. The track is unloaded
     * afterwards even if it was loaded before the call.
     */
    void exportTrack(SectionStore executor, int trackIndex) {
        if (trackIndex < 0 || trackIndex >= this.tracks.size()) return;

        ensureLoaded(trackIndex);

        ArrayList<SectionPoint> nodes = new ArrayList<>();

        for (int i = 0; i < tracks.get(trackIndex).points.size(); i++) {
            SectionPoint node = new SectionPoint(tracks.get(trackIndex).points.get(i).latitude, tracks.get(trackIndex).points.get(i).longitude, tracks.get(trackIndex).points.get(i).altitude, (i == 0 || i == (tracks.get(trackIndex).points.size() - 1)) ? tracks.get(trackIndex).points.get(i).flags : (byte) 0x10);
            nodes.add(node);
        }

        executor.addSectionWithTime(false, "(変換)" + tracks.get(trackIndex).name, false, new Date().getTime(), nodes);

        unloadTrackPoints(trackIndex);
    }

    /**
     * Shifts latitude by 90 and longitude by 180 so both are non-negative, multiplies by 60 and
     * truncates, returning (longitude part, latitude part). For lat 35.5 and lon 139.25 that gives
     * (19155, 7530). The 0.000001 nudge stops exact values from landing one step low through
     * rounding.
     */
    FileNames.IntPair toMinuteIndex(double lat, double lon) {
        return new FileNames.IntPair((int)(((lon + 180.0) * 60.0) + 0.000001), (int)(((lat + 90.0) * 60.0) + 0.000001));
    }

    /**
     * Masks each component to 8 bits and stores it as a signed byte, so 255 is held as -1 and is
     * read back with & 0xff. saveCurrentTrack writes only when the recording has points, and what
     * it writes is the point list.
     */
    void setCurrentTrackColor(int red, int green, int blue, int alpha) {
        currentTrack.red = (byte) (red & 0xff);
        currentTrack.green = (byte) (green & 0xff);
        currentTrack.blue = (byte) (blue & 0xff);
        currentTrack.alpha = (byte) (alpha & 0xff);
        saveCurrentTrack();
    }

    /**
     * Appends a full copy of the track at trackIndex, which must be a valid index, and returns the
     * copy's index. The copy keeps the source's style, category, type, timestamp mode and rate,
     * with visible true and selected false. Its points are deep copies, so later edits to either
     * track leave the other unchanged. The copy stays loaded after saving, while the source is
     * unloaded.
     */
    int copyTrack(int trackIndex) {
        Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, SettingsStore.getInstance().trackLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        TrackPoint sourcePt;
        Date date = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        // The name keeps only second resolution, so two copies made in the same second share a
        // base name. uniqueTrackName then sees the earlier .trk file and adds a v0, v1, ...
        // suffix, provided that earlier copy had points and was written.
        newTrack.fileName = uniqueTrackName("T" + dateFormatter.format(date)) + ".trk";
        newTrack.name = "(コピー)" + tracks.get(trackIndex).name;
        newTrack.red = tracks.get(trackIndex).red;
        newTrack.green = tracks.get(trackIndex).green;
        newTrack.blue = tracks.get(trackIndex).blue;
        newTrack.alpha = tracks.get(trackIndex).alpha;
        newTrack.loaded = true;
        newTrack.visible = true;
        newTrack.category = tracks.get(trackIndex).category;
        newTrack.type = tracks.get(trackIndex).type;
        newTrack.hasTimestamps = tracks.get(trackIndex).hasTimestamps;
        newTrack.lineWidth = tracks.get(trackIndex).lineWidth;
        newTrack.rate = tracks.get(trackIndex).rate;
        newTrack.points.clear();

        ensureLoaded(trackIndex);
        for (int i = 0; i < tracks.get(trackIndex).points.size(); i++) {
            sourcePt = tracks.get(trackIndex).points.get(i);
            newTrack.points.add(copyPoint(sourcePt));
        }
        unloadTrackPoints(trackIndex);

        // Tracks without recorded times get synthetic ones: computeSpeeds keeps the first point's
        // time and rebuilds every later time and speed from distance and gradient.
        if (newTrack.points.size() > 0 && newTrack.hasTimestamps == false) {
            computeSpeeds(newTrack.points);
        }

        updateTrackStats(newTrack);

        if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);
        int newIndex = this.tracks.size() - 1;
        saveTrackFile(newIndex);
        saveTrackTable();
        // History of the source's type is cleared before the new index is recorded under that type
        // with the copy's category.
        this.historyLog.clearType(this.tracks.get(trackIndex).type);
        this.historyLog.add(this.tracks.size() - 1, this.tracks.get(trackIndex).type, this.tracks.get(this.tracks.size() - 1).category);
        return newIndex;
    }

    /**
     * True when any waypoint's name equals the fixed identifier string exactly; the comparison is
     * case-sensitive.
     */
    boolean hasMarkerWaypoint() {
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).name.equals("7c493c0c51f44fe283c5bb42896035e1")) return true;
        }
        return false;
    }

    /**
     * Changes only the in-memory flag of tracks whose category equals trackCategory exactly.
     * Subcategories are not included, and nothing is saved here, so saveTrackTable is needed to
     * keep the change.
     */
    void setTrackGroupVisible(int trackCategory, boolean visible) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).category == trackCategory) {
                tracks.get(i).visible = visible;
            }
        }
    }

    /**
     * Works like copyTrack, but the points come from the caller's trackPoints list filtered by
     * selectionMask, not from the stored track. When the two lists differ in length nothing is
     * copied and an empty track is still appended; saveTrackFile writes no file for it. With
     * points a, b, c and mask true, false, true, the copy holds a and c. Without timestamps, its
     * times are then rebuilt by computeSpeeds.
     */
    int copyPartialTrack(int trackIndex, ArrayList<TrackPoint> trackPoints, ArrayList<Boolean> selectionMask) {
        Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, SettingsStore.getInstance().trackLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        Date date = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        newTrack.fileName = uniqueTrackName("T" + dateFormatter.format(date)) + ".trk";
        newTrack.name = "(部分コピー)" + tracks.get(trackIndex).name;
        newTrack.red = tracks.get(trackIndex).red;
        newTrack.green = tracks.get(trackIndex).green;
        newTrack.blue = tracks.get(trackIndex).blue;
        newTrack.alpha = tracks.get(trackIndex).alpha;
        newTrack.loaded = true;
        newTrack.visible = true;
        newTrack.category = tracks.get(trackIndex).category;
        newTrack.type = tracks.get(trackIndex).type;
        newTrack.hasTimestamps = tracks.get(trackIndex).hasTimestamps;
        newTrack.lineWidth = tracks.get(trackIndex).lineWidth;
        newTrack.rate = tracks.get(trackIndex).rate;
        newTrack.points.clear();

        ensureLoaded(trackIndex);
        if (selectionMask.size() == trackPoints.size()) {
            for (int i = 0; i < trackPoints.size(); i++) {
                if (selectionMask.get(i)) newTrack.points.add(copyPoint(trackPoints.get(i)));
            }
        }
        unloadTrackPoints(trackIndex);

        if (newTrack.points.size() > 0 && newTrack.hasTimestamps == false) {
            computeSpeeds(newTrack.points);
        }

        updateTrackStats(newTrack);

        if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);
        int newIndex = this.tracks.size() - 1;
        saveTrackFile(newIndex);
        saveTrackTable();
        this.historyLog.clearType(this.tracks.get(trackIndex).type);
        this.historyLog.add(this.tracks.size() - 1, this.tracks.get(trackIndex).type, this.tracks.get(this.tracks.size() - 1).category);
        return newIndex;
    }

    /**
     * Hides every visible route (type 1) in memory only; saveTrackTable is needed to keep the
     * change.
     */
    void hideAllRoutes() {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).visible && tracks.get(i).type == 1) {
                tracks.get(i).visible = false;
            }
        }
    }

    /**
     * Matches the category exactly; the change is not saved here.
     */
    void setWaypointGroupVisible(int wayCategory, boolean visible) {
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).category == wayCategory) {
                waypoints.get(i).visible = visible;
            }
        }
    }

    /**
     * Appends a copy with a prefixed name. The attachment array is new, but its PhotoLink entries
     * are shared with the source. addWaypoint saves the table and refreshes the map.
     */
    int copyWaypoint(int index) {
        // Built with placeholder values and then filled field by field, so selected stays false.
        Waypoint newWaypoint = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1.0, -1.0, -1, false, "", null);
        newWaypoint.name = "(コピー)" + waypoints.get(index).name;
        newWaypoint.reading = waypoints.get(index).reading;
        newWaypoint.memo = waypoints.get(index).memo;
        newWaypoint.latitude = waypoints.get(index).latitude;
        newWaypoint.longitude = waypoints.get(index).longitude;
        newWaypoint.altitude = waypoints.get(index).altitude;
        newWaypoint.heading = waypoints.get(index).heading;
        newWaypoint.time = waypoints.get(index).time;
        newWaypoint.horizontalAccuracy = waypoints.get(index).horizontalAccuracy;
        newWaypoint.verticalAccuracy = waypoints.get(index).verticalAccuracy;
        newWaypoint.icon = waypoints.get(index).icon;
        newWaypoint.marked = waypoints.get(index).marked;
        newWaypoint.comment = waypoints.get(index).comment;
        if (waypoints.get(index).attachments != null) {
            PhotoLink[] nameTimeArr = new PhotoLink[waypoints.get(index).attachments.length];
            System.arraycopy(waypoints.get(index).attachments, 0, nameTimeArr, 0, waypoints.get(index).attachments.length);
            newWaypoint.attachments = nameTimeArr;
        }
        else {
            newWaypoint.attachments = null;
        }
        newWaypoint.visible = waypoints.get(index).visible;
        newWaypoint.category = waypoints.get(index).category;
        addWaypoint(newWaypoint);
        // Records the copy without clearing earlier waypoint entries, because appending leaves
        // earlier waypoint indices where they were.
        this.historyLog.add(waypoints.size() - 1, 2, waypoints.get(this.waypoints.size() - 1).category);
        return waypoints.size() - 1;
    }

    /**
     * Hides every visible type 0 track in memory only, like hideAllRoutes does for routes.
     */
    void hideAllTracks() {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).visible && tracks.get(i).type == 0) {
                tracks.get(i).visible = false;
            }
        }
    }

    /**
     * Rewrites the segment start (0x1) and end (0x2) bits from a parallel list of segment numbers,
     * one per point, such as computeSegmentIndices produces. Wherever the number changes between
     * neighbours, the earlier point gets 0x2 and the later one gets 0x1. For numbers 0, 0, 1, 1,
     * 2: point 1 gets 0x2, point 2 gets 0x1, point 3 gets 0x2 and point 4 gets 0x1. segmentIndices
     * must be at least as long as trackPoints.
     */
    void markSegmentBoundaries(ArrayList<TrackPoint> trackPoints, ArrayList<Integer> segmentIndices) {
        if (trackPoints.size() == 0 || segmentIndices.size() == 0) return;
        for (int i = 0; i < trackPoints.size(); i++) {
            // Both bits are cleared first so that marks left from before an edit do not survive;
            // the other flag bits stay.
            trackPoints.get(i).flags &= ~3;
        }
        int temp = segmentIndices.get(0);
        for (int i = 0; i < trackPoints.size(); i++) {
            if (segmentIndices.get(i) != temp) {
                if (i != 0) trackPoints.get(i - 1).flags |= 0x2;
                trackPoints.get(i).flags |= 0x1;
            }
            temp = segmentIndices.get(i);
        }
    }

    /**
     * Counts routes (type 1) whose visible flag is set.
     */
    int countVisibleRoutes() {
        int sum = 0;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).visible && tracks.get(i).type == 1) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Hides every waypoint, in memory only.
     */
    void hideAllWaypoints() {
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).visible) {
                waypoints.get(i).visible = false;
            }
        }
    }

    /**
     * Sets the in-memory flag only; out-of-range indices are ignored.
     */
    void setTrackVisible(int index, boolean visible) {
        if (index < 0 || index >= this.tracks.size()) return;
        this.tracks.get(index).visible = visible;
    }

    /**
     * Counts type 0 tracks whose visible flag is set.
     */
    int countVisibleTracks() {
        int sum = 0;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).visible && tracks.get(i).type == 0) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Moves everything parsed into a GpxExporter into this store, in the order tracks, routes,
     * waypoints, appending the same objects rather than copies. Each appended track or route has
     * its point file written and is then unloaded, and its new position is recorded in pack and in
     * historyLog. Both tables are saved once at the end. The returned flags report items skipped
     * by the list size check. The position is the first point of the first track, else of the
     * first route, else the first waypoint, or -9999 when there is none.
     */
    FileNames.FlagPairValues importTrackPack(GpxExporter pack, boolean visible) {
        boolean routeTruncated = false;
        boolean markerTruncated = false;
        int i;
        double centerLat = -9999.0;
        double centerLon = -9999.0;

        // Only the types that actually receive items lose their history.
        if (pack.tracks.size() > 0) this.historyLog.clearType(0);
        if (pack.routes.size() > 0) this.historyLog.clearType(1);
        if (pack.waypoints.size() > 0) this.historyLog.clearType(2);
        // These lists are refilled so that entry i holds the position item i took in this store.
        pack.waypointIndices.clear();
        pack.trackIndices.clear();
        pack.routeIndices.clear();

        for (i = 0; i < pack.tracks.size(); i++) {
            if (!pack.tracks.get(i).loaded) {
                pack.loadPoints(i, 0);
            }
            // Only the first entry of each kind is considered, so when the first track is empty
            // the centre comes from the first route or waypoint instead.
            if (i == 0 && centerLat == -9999.0 && pack.tracks.get(i).points.size() > 0) {
                centerLat = pack.tracks.get(i).points.get(0).latitude;
                centerLon = pack.tracks.get(i).points.get(0).longitude;
            }
            pack.tracks.get(i).visible = visible;
            if (this.tracks.size() < Integer.MAX_VALUE) {
                this.tracks.add(pack.tracks.get(i));
                pack.trackIndices.add(this.tracks.size() - 1);
                this.historyLog.add(this.tracks.size() - 1, this.tracks.get(this.tracks.size() - 1).type, this.tracks.get(this.tracks.size() - 1).category);
            }
            else {
                routeTruncated = true;
            }
            // The file must be written before unloadTrackPoints, which empties the point list the
            // file is written from.
            saveTrackFile(this.tracks.size() - 1);
            unloadTrackPoints(this.tracks.size() - 1);
            pack.tracks.get(i).points.clear();
        }
        for (i = 0; i < pack.routes.size(); i++) {
            if (!pack.routes.get(i).loaded) {
                pack.loadPoints(i, 1);
            }
            if (i == 0 && centerLat == -9999.0 && pack.routes.get(i).points.size() > 0) {
                centerLat = pack.routes.get(i).points.get(0).latitude;
                centerLon = pack.routes.get(i).points.get(0).longitude;
            }
            pack.routes.get(i).visible = visible;
            // Routes get synthetic times and fresh stats before they are appended; imported tracks
            // keep their own times.
            computeSpeeds(pack.routes.get(i).points);
            updateTrackStats(pack.routes.get(i));
            if (this.tracks.size() < Integer.MAX_VALUE) {
                this.tracks.add(pack.routes.get(i));
                pack.routeIndices.add(this.tracks.size() - 1);
                this.historyLog.add(this.tracks.size() - 1, this.tracks.get(this.tracks.size() - 1).type, this.tracks.get(this.tracks.size() - 1).category);
            }
            else {
                routeTruncated = true;
            }
            saveTrackFile(this.tracks.size() - 1);
            unloadTrackPoints(this.tracks.size() - 1);
            pack.routes.get(i).points.clear();
        }
        for (i = 0; i < pack.waypoints.size(); i++) {
            if (i == 0 && centerLat == -9999.0) {
                centerLat = pack.waypoints.get(i).latitude;
                centerLon = pack.waypoints.get(i).longitude;
            }
            pack.waypoints.get(i).visible = visible;
            // Waypoints have no files of their own; they are written once with the table below.
            if (this.waypoints.size() < Integer.MAX_VALUE) {
                this.waypoints.add(pack.waypoints.get(i));
                pack.waypointIndices.add(this.waypoints.size() - 1);
                this.historyLog.add(this.waypoints.size() - 1, 2, this.waypoints.get(this.waypoints.size() - 1).category);
            }
            else {
                markerTruncated = true;
            }
        }

        saveTrackTable();
        saveWaypointTable();
        pack.clear();
        // pointNavigator must be set before importing; it is null after construction.
        pointNavigator.refreshState();

        return new FileNames.FlagPairValues(routeTruncated, markerTruncated, centerLat, centerLon);
    }

    /**
     * Sets the in-memory flag only; out-of-range indices are ignored.
     */
    void setWaypointVisible(int index, boolean visible) {
        if (index < 0 || index >= this.waypoints.size()) return;
        this.waypoints.get(index).visible = visible;
    }

    /**
     * Counts visible waypoints of any category.
     */
    int countVisibleWaypoints() {
        int sum = 0;
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).visible) sum++;
        }
        return sum;
    }

    /**
     * Same flow as importTrackPack, for a KmlExporter. The track and route points are used as they
     * are, with no load step, and the exporter is not cleared at the end. The appended objects are
     * the exporter's own, so unloading one also empties the exporter's point list when that object
     * was marked loaded.
     */
    FileNames.FlagPairValues importSelection(KmlExporter kml, boolean visible) {
        boolean routeTruncated = false;
        boolean markerTruncated = false;
        int i;
        double centerLat = -9999.0;
        double centerLon = -9999.0;

        if (kml.tracks.size() > 0) this.historyLog.clearType(0);
        if (kml.routes.size() > 0) this.historyLog.clearType(1);
        if (kml.waypoints.size() > 0) this.historyLog.clearType(2);
        kml.selectedWaypoints.clear();
        kml.selectedTracks.clear();
        kml.selectedRoutes.clear();

        for (i = 0; i < kml.tracks.size(); i++) {
            if (i == 0 && centerLat == -9999.0 && kml.tracks.get(i).points.size() > 0) {
                centerLat = kml.tracks.get(i).points.get(0).latitude;
                centerLon = kml.tracks.get(i).points.get(0).longitude;
            }
            kml.tracks.get(i).visible = visible;
            if (this.tracks.size() < Integer.MAX_VALUE) {
                this.tracks.add(kml.tracks.get(i));
                kml.selectedTracks.add(this.tracks.size() - 1);
                this.historyLog.add(this.tracks.size() - 1, this.tracks.get(this.tracks.size() - 1).type, this.tracks.get(this.tracks.size() - 1).category);
            }
            else {
                routeTruncated = true;
            }
            saveTrackFile(this.tracks.size() - 1);
            unloadTrackPoints(this.tracks.size() - 1);
        }
        for (i = 0; i < kml.routes.size(); i++) {
            if (i == 0 && centerLat == -9999.0 && kml.routes.get(i).points.size() > 0) {
                centerLat = kml.routes.get(i).points.get(0).latitude;
                centerLon = kml.routes.get(i).points.get(0).longitude;
            }
            kml.routes.get(i).visible = visible;
            computeSpeeds(kml.routes.get(i).points);
            updateTrackStats(kml.routes.get(i));
            if (this.tracks.size() < Integer.MAX_VALUE) {
                this.tracks.add(kml.routes.get(i));
                kml.selectedRoutes.add(this.tracks.size() - 1);
                this.historyLog.add(this.tracks.size() - 1, this.tracks.get(this.tracks.size() - 1).type, this.tracks.get(this.tracks.size() - 1).category);
            }
            else {
                routeTruncated = true;
            }
            saveTrackFile(this.tracks.size() - 1);
            unloadTrackPoints(this.tracks.size() - 1);
        }
        for (i = 0; i < kml.waypoints.size(); i++) {
            if (i == 0 && centerLat == -9999.0) {
                centerLat = kml.waypoints.get(i).latitude;
                centerLon = kml.waypoints.get(i).longitude;
            }
            kml.waypoints.get(i).visible = visible;
            if (this.waypoints.size() < Integer.MAX_VALUE) {
                this.waypoints.add(kml.waypoints.get(i));
                kml.selectedWaypoints.add(this.waypoints.size() - 1);
                this.historyLog.add(this.waypoints.size() - 1, 2, this.waypoints.get(this.waypoints.size() - 1).category);
            }
            else {
                markerTruncated = true;
            }
        }

        saveTrackTable();
        saveWaypointTable();
        pointNavigator.refreshState();

        return new FileNames.FlagPairValues(routeTruncated, markerTruncated, centerLat, centerLon);
    }

    /**
     * Cuts the caller's point list into new tracks at each point whose selected entry is true; the
     * track at trackIndex stays in place. The cut point ends one piece and also starts the next,
     * so five points cut at index 2 give the pieces 0 to 2 and 2 to 4. The last point always
     * closes the final piece. Each piece takes the source style and a name with a three-digit
     * counter, and is saved at once. trackIndex must be valid, and selected must be at least as
     * long as retainPoints.
     */
    void splitTrack(ArrayList<TrackPoint> retainPoints, int trackIndex, ArrayList<Boolean> selected) {
        Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, SettingsStore.getInstance().trackLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        TrackPoint sourcePt;
        ArrayList<Integer> tempIndices = new ArrayList<>();
        ArrayList<Integer> tempFlags = new ArrayList<>();

        ensureLoaded(trackIndex);

        // Segment numbers for every retained point are collected before the pieces are built, so
        // each piece can keep the breaks it had in the source.
        computeSegmentIndices(retainPoints, tempIndices);
        this.historyLog.clearType(this.tracks.get(trackIndex).type);

        int newTrackCounter = 1;

        newTrack.points.clear();
        for (int i = 0; i < retainPoints.size(); i++) {
            sourcePt = retainPoints.get(i);
            newTrack.points.add(copyPoint(sourcePt));
            // tempFlags holds the segment numbers for the points of the piece being built, in step
            // with newTrack.points.
            tempFlags.add(tempIndices.get(i));

            if (selected.get(i) || i == (retainPoints.size() - 1)) {
                Date date = new Date();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                dateFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

                // Pieces made in the same second differ by the -counter suffix, and
                // uniqueTrackName still guards against files left from earlier calls.
                newTrack.fileName = uniqueTrackName("T" + dateFormatter.format(date) + "-" + String.format(Locale.US, "%d", newTrackCounter)) + ".trk";
                if (trackIndex >= 0 && trackIndex < tracks.size()) {
                    newTrack.name = "(分割" + String.format(Locale.US, "%03d", newTrackCounter) + ")" + tracks.get(trackIndex).name;
                    newTrack.red = this.tracks.get(trackIndex).red;
                    newTrack.green = this.tracks.get(trackIndex).green;
                    newTrack.blue = this.tracks.get(trackIndex).blue;
                    newTrack.alpha = this.tracks.get(trackIndex).alpha;
                    newTrack.loaded = true;
                    newTrack.visible = true;
                    newTrack.category = this.tracks.get(trackIndex).category;
                    newTrack.type = this.tracks.get(trackIndex).type;
                    newTrack.hasTimestamps = this.tracks.get(trackIndex).hasTimestamps;
                    newTrack.lineWidth = this.tracks.get(trackIndex).lineWidth;
                    newTrack.rate = this.tracks.get(trackIndex).rate;

                    double tempLength;

                    if (newTrack.points.size() > 0) {
                        newTrack.startTime = newTrack.points.get(0).time;
                        newTrack.endTime = newTrack.points.get(newTrack.points.size() - 1).time;
                        tempLength = computeTotalDistance(newTrack.points);
                    }
                    else {
                        newTrack.startTime = 0L;
                        newTrack.endTime = 0L;
                        tempLength = 0.0;
                    }
                    newTrack.length = tempLength;
                    newTrack.pointCount = newTrack.points.size();

                    if (this.tracks.size() < Integer.MAX_VALUE) {
                        // The breaks are rebuilt from the piece's own segment numbers. A break on
                        // the very first or last point of a piece is dropped, because marks are
                        // only set between neighbours.
                        markSegmentBoundaries(newTrack.points, tempFlags);
                        this.tracks.add(newTrack);
                    }
                    saveTrackFile(this.tracks.size() - 1);
                    saveTrackTable();

                    newTrackCounter += 1;
                    // The appended track keeps its points, so the next piece starts from a
                    // metadata copy with a new empty list. Clearing newTrack.points without this
                    // step would empty the track that was just saved.
                    newTrack = cloneTrackForSave(newTrack);
                    this.historyLog.add(this.tracks.size() - 1, this.tracks.get(trackIndex).type, this.tracks.get(this.tracks.size() - 1).category);
                }

                // The cut point is copied again to open the next piece. After the last point this
                // opens a piece that the loop never saves.
                newTrack.points.clear();
                tempFlags.clear();
                newTrack.points.add(copyPoint(retainPoints.get(i)));
                tempFlags.add(tempIndices.get(i));
            }
        }
        // The source track is unloaded even though the pieces were built from retainPoints.
        unloadTrackPoints(trackIndex);
    }

    /**
     * Rebuilds gridIndex from scratch. Waypoints with out-of-range coordinates all get key 0 from
     * toGridKey and share one bucket.
     */
    void buildGridIndex() {
        gridIndex.clear();
        for (int i = 0; i < waypoints.size(); i++) {
            long key = toGridKey(waypoints.get(i).latitude, waypoints.get(i).longitude);
            if (gridIndex.containsKey(key)) {
                gridIndex.get(key).values.add(i);
            }
            else {
                CellBucket bucket = new CellBucket(new ArrayList<>());
                bucket.values.add(i);
                gridIndex.put(key, bucket);
            }
        }
    }

    /**
     * Creates one hidden route for each block of the given kind and returns how many routes were
     * made; blocks with no items are skipped. Every matching block's folderId must be a key of
     * categories, whose parentId becomes the route's category. Point times are replaced by
     * computeSpeeds. Point files are always written, but the table is saved after each route only
     * when refreshMap is set.
     */
    int importRoutes(ArrayList<Block> blocks, HashMap<Integer, Node> categories, int blockKind, int sequence, boolean refreshMap) {
        SettingsStore settings = SettingsStore.getInstance();
        this.historyLog.clearType(1);
        int loaded = 0;
        for (int i = 0; i < blocks.size(); i++) {
            if (blocks.get(i).kind == blockKind) {
                Track newTrack = new Track(false, false, 2, 1, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, settings.routeLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                // All routes of one call share the same sequence suffix. Each route's file is
                // written before the next name is chosen, so uniqueTrackName sees it and adds a
                // v0, v1, ... suffix when several routes are made in the same second.
                newTrack.fileName = uniqueTrackName("T" + sdf.format(new Date()) + "-" + String.format(Locale.US, "%d", sequence)) + ".trk";
                newTrack.name = blocks.get(i).name;
                // block.color packs red in the low byte, green in the next byte and blue in the
                // third, so 0x00FF8040 gives red 0x40, green 0x80 and blue 0xFF. toRouteBlock
                // packs the colour back the same way.
                newTrack.red = (byte) (blocks.get(i).color & 0xff);
                newTrack.green = (byte) (blocks.get(i).color >> 8 & 0xff);
                newTrack.blue = (byte) (blocks.get(i).color >> 16 & 0xff);
                // -96 is the byte 0xA0, which reads as 160 unsigned.
                newTrack.alpha = -96;
                newTrack.loaded = true;
                newTrack.visible = false;
                newTrack.category = categories.get(blocks.get(i).folderId).parentId;
                newTrack.type = 1;
                newTrack.lineWidth = blocks.get(i).lineWidth;
                newTrack.hasTimestamps = false;
                newTrack.points.clear();
                for (int j = 0; j < blocks.get(i).items.size(); j++) {
                    TrackPoint point = new TrackPoint(-9999.0, -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0, "");
                    point.latitude = blocks.get(i).items.get(j).latitude;
                    point.longitude = blocks.get(i).items.get(j).longitude;
                    point.altitude = blocks.get(i).items.get(j).altitude;
                    point.heading = blocks.get(i).items.get(j).heading;
                    point.speed = 0.0;
                    point.time = blocks.get(i).items.get(j).time;
                    point.accuracy = -1;
                    point.name = blocks.get(i).items.get(j).name;
                    point.icon = blocks.get(i).items.get(j).icon;
                    point.flags = 0;
                    point.comment = "";
                    newTrack.points.add(point);
                }
                if (newTrack.points.size() > 0) {
                    newTrack.pointCount = newTrack.points.size();
                    computeSpeeds(newTrack.points);
                    updateTrackStats(newTrack);
                    if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);
                    saveTrackFile(this.tracks.size() - 1);
                    if (refreshMap) saveTrackTable();
                    loaded++;
                    unloadTrackPoints(this.tracks.size() - 1);
                    this.historyLog.add(this.tracks.size() - 1, 1, this.tracks.get(this.tracks.size() - 1).category);
                    newTrack.points.clear();
                }
            }
        }
        return loaded;
    }

    /**
     * clear true starts a new recording. false resumes the existing points: smoothing is
     * re-anchored at the last point, and the stats are restored with the first point's time as the
     * start. locationTracker must be set.
     */
    void startRecording(boolean clear) {
        SettingsStore settings = SettingsStore.getInstance();
        // With clear, the old points are dropped and, below, the smoothing validator stops. When
        // resuming with smoothing on, the validator is re-anchored at the last kept point, so the
        // next location update is tested against that point.
        if (clear) {
            currentTrack.points.clear();
        }
        // Resetting this delays the first periodic save in addLocation by sampleIntervalSec.
        lastTrackTime = new Date().getTime();
        if (clear) {
            routeValidator.stopTracking();
        }
        else if (currentTrack.points.size() > 0 && settings.smoothingEnabled) {
            routeValidator.startTracking(currentTrack.points.size() - 1, currentTrack.points);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        // Provisional name from the local time now; finishCurrentTrack replaces it with the first
        // point's time and the duration.
        currentTrack.name = sdf.format(new Date());
        // The style comes from the settings' colour and alpha table indices, which must lie within
        // the LookupTables arrays.
        currentTrack.red = (byte) LookupTables.colorTable[settings.currentTrackColorIndex][0];
        currentTrack.green = (byte) LookupTables.colorTable[settings.currentTrackColorIndex][1];
        currentTrack.blue = (byte) LookupTables.colorTable[settings.currentTrackColorIndex][2];
        currentTrack.alpha = (byte) LookupTables.levelThresholds[settings.currentTrackAlphaIndex];
        currentTrack.lineWidth = settings.trackLineWidth;
        currentTrack.pointCount = currentTrack.points.size();
        if (!(settings.targetRadius > 0.0) && settings.targetLat >= -90.0) {
            double lon = settings.targetLon;
            int sign = lon > -180.0 ? 1 : lon == -180.0 ? 0 : -1;
        }
        // reset and pushDefaults run before restoreState, so a resumed recording starts from the
        // saved tracker values; its start time is then taken from the first kept point.
        locationTracker.reset();
        locationTracker.pushDefaults();
        lastUpdateTime = new Date().getTime();
        if (!clear) {
            locationTracker.restoreState();
            if (currentTrack.points.size() > 0) {
                locationTracker.startTime = currentTrack.points.get(0).time;
            }
        }
        notifyRecording(true);
    }

    /**
     * Trims the caller's list around the first selected point. With mode true the points before it
     * are removed; with mode false the points after it are removed. For six points with the first
     * selection at 2, mode true keeps points 2 to 5 and mode false keeps points 0 to 2. Nothing is
     * removed when no point is selected, or in mode false when the selected point is the last one.
     * The segment numbers are trimmed in step and the break marks are rebuilt.
     */
    void trimTrackPoints(ArrayList<TrackPoint> trackPoints, ArrayList<Boolean> selected, boolean mode) {
        int startIndex = -1;
        ArrayList<Integer> segIndices = new ArrayList<>();

        computeSegmentIndices(trackPoints, segIndices);

        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i)) {
                startIndex = i;
                break;
            }
        }

        if (mode) {
            if (startIndex >= 0 && startIndex < trackPoints.size()) {
                // Removal runs from the end so that earlier indices stay valid while items are
                // removed.
                for (int i = trackPoints.size() - 1; i >= 0; i--) {
                    if (i < startIndex) {
                        trackPoints.remove(i);
                    }
                }
                for (int i = segIndices.size() - 1; i >= 0; i--) {
                    if (i < startIndex) {
                        segIndices.remove(i);
                    }
                }
            }
        }
        else {
            // Starting the removal one past the selected point keeps that point.
            if (startIndex >= 0) startIndex += 1;
            if (startIndex >= 0 && startIndex < trackPoints.size()) {
                for (int i = trackPoints.size() - 1; i >= 0; i--) {
                    if (i >= startIndex) {
                        trackPoints.remove(i);
                    }
                }
                for (int i = segIndices.size() - 1; i >= 0; i--) {
                    if (i >= startIndex) {
                        segIndices.remove(i);
                    }
                }
            }
        }

        markSegmentBoundaries(trackPoints, segIndices);
    }

    /**
     * Creates one hidden type 0 track for each block of the given kind, in the same flow as
     * importRoutes. Here the points keep their recorded times and hasTimestamps is true. Speeds
     * start at -1 so that fillMissingSpeeds fills them from the real time differences, and icons
     * are reset to -1.
     */
    int importTracks(ArrayList<Block> blocks, HashMap<Integer, Node> categories, int blockKind, int sequence, boolean refreshMap) {
        SettingsStore settings = SettingsStore.getInstance();
        this.historyLog.clearType(0);
        int loaded = 0;
        for (int i = 0; i < blocks.size(); i++) {
            if (blocks.get(i).kind == blockKind) {
                Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, settings.trackLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                newTrack.fileName = uniqueTrackName("T" + sdf.format(new Date()) + "-" + String.format(Locale.US, "%d", sequence)) + ".trk";
                newTrack.name = blocks.get(i).name;
                newTrack.red = (byte) (blocks.get(i).color & 0xff);
                newTrack.green = (byte) (blocks.get(i).color >> 8 & 0xff);
                newTrack.blue = (byte) (blocks.get(i).color >> 16 & 0xff);
                newTrack.alpha = -96;
                newTrack.loaded = true;
                newTrack.visible = false;
                newTrack.category = categories.get(blocks.get(i).folderId).parentId;
                newTrack.type = 0;
                newTrack.lineWidth = blocks.get(i).lineWidth;
                newTrack.hasTimestamps = true;
                newTrack.points.clear();
                for (int j = 0; j < blocks.get(i).items.size(); j++) {
                    TrackPoint point = new TrackPoint(-9999.0, -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 99, "");
                    point.latitude = blocks.get(i).items.get(j).latitude;
                    point.longitude = blocks.get(i).items.get(j).longitude;
                    point.altitude = blocks.get(i).items.get(j).altitude;
                    point.heading = blocks.get(i).items.get(j).heading;
                    point.speed = -1.0;
                    point.time = blocks.get(i).items.get(j).time;
                    point.accuracy = -1;
                    point.name = blocks.get(i).items.get(j).name;
                    point.icon = -1;
                    point.flags = 0;
                    point.comment = "";
                    newTrack.points.add(point);
                }
                if (newTrack.points.size() > 0) {
                    newTrack.pointCount = newTrack.points.size();
                    fillMissingSpeeds(newTrack.points);
                    updateTrackStats(newTrack);
                    if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);
                    saveTrackFile(this.tracks.size() - 1);
                    if (refreshMap) saveTrackTable();
                    loaded++;
                    unloadTrackPoints(this.tracks.size() - 1);
                    this.historyLog.add(this.tracks.size() - 1, 0, this.tracks.get(this.tracks.size() - 1).category);
                    newTrack.points.clear();
                }
            }
        }
        return loaded;
    }

    /**
     * Ends recording. If there are points, the breaks are re-marked so that each pause end (0x2)
     * is followed by a start (0x1). finishCurrentTrack then appends a copy to tracks and saves it,
     * and CurrentTrack.trk is deleted only after that. Returns the new track's index, or -1 when
     * nothing was recorded.
     */
    int stopRecording() {
        notifyRecording(false);
        int newIndex = -1;
        if (currentTrack.points.size() > 0) {
            ArrayList<Integer> indices = new ArrayList<>();
            computeSegmentIndices(currentTrack.points, indices);
            markSegmentBoundaries(currentTrack.points, indices);
            finishCurrentTrack();
            deleteCurrentTrackFile();
            newIndex = tracks.size() - 1;
            saveTrackFile(newIndex);
            saveTrackTable();
        }
        lastUpdateTime = 0L;
        return newIndex;
    }

    /**
     * Removes the selected points and their segment numbers in step, then rebuilds the break
     * marks. If a segment's last point is deleted, the point before it becomes the new end. For
     * example, numbers 0, 0, 0, 1, 1 with point 2 deleted become 0, 0, 1, 1, so point 1 gets 0x2
     * and point 2 gets 0x1. Points past the end of selected are kept.
     */
    void deleteSelectedPoints(ArrayList<TrackPoint> trackPoints, ArrayList<Boolean> selected) {
        ArrayList<Integer> segIndices = new ArrayList<>();
        computeSegmentIndices(trackPoints, segIndices);

        for (int i = trackPoints.size() - 1; i >= 0; i--) {
            if (i < selected.size() && selected.get(i)) {
                trackPoints.remove(i);
            }
        }
        for (int i = segIndices.size() - 1; i >= 0; i--) {
            if (i < selected.size() && selected.get(i)) {
                segIndices.remove(i);
            }
        }

        markSegmentBoundaries(trackPoints, segIndices);
    }

    /**
     * Adds the first count items of each block of the given kind as hidden waypoints; count must
     * not exceed items.size(). The one-argument addWaypoint saves the waypoint table and
     * preferences and refreshes the navigator for every waypoint, whatever refreshMap is.
     * refreshMap only adds one more table save at the end. pointNavigator must be set.
     */
    int importWaypoints(ArrayList<Block> blocks, HashMap<Integer, Node> categories, int blockKind, boolean refreshMap) {
        this.historyLog.clearType(2);
        int loaded = 0;
        for (int i = 0; i < blocks.size(); i++) {
            if (blocks.get(i).kind == blockKind) {
                int wayCategory = categories.get(blocks.get(i).folderId).parentId;
                for (int j = 0; j < blocks.get(i).count; j++) {
                    Waypoint newWaypoint = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1.0, -1.0, -1, false, "", null);
                    newWaypoint.selected = false;
                    newWaypoint.visible = false;
                    newWaypoint.category = wayCategory;
                    newWaypoint.name = blocks.get(i).items.get(j).name;
                    newWaypoint.reading = blocks.get(i).items.get(j).reading;
                    newWaypoint.memo = blocks.get(i).items.get(j).memo;
                    newWaypoint.latitude = blocks.get(i).items.get(j).latitude;
                    newWaypoint.longitude = blocks.get(i).items.get(j).longitude;
                    newWaypoint.altitude = blocks.get(i).items.get(j).altitude;
                    newWaypoint.heading = blocks.get(i).items.get(j).heading;
                    newWaypoint.time = blocks.get(i).items.get(j).time;
                    newWaypoint.horizontalAccuracy = -1.0;
                    newWaypoint.verticalAccuracy = -1.0;
                    newWaypoint.icon = blocks.get(i).items.get(j).icon;
                    newWaypoint.marked = false;
                    newWaypoint.comment = "";

                    addWaypoint(newWaypoint);
                    loaded++;
                    this.historyLog.add(this.waypoints.size() - 1, 2, this.waypoints.get(this.waypoints.size() - 1).category);
                }
            }
        }
        if (refreshMap) saveWaypointTable();
        return loaded;
    }

    /**
     * Reads a name that ends in decimal digits into wptPrefix, wptCounter and wptDigit, and
     * returns true; any other name returns false and leaves all three unchanged. A non-digit
     * resets the scan, so only a digit run that reaches the end counts. WP017 gives prefix WP,
     * counter 17 and 3 digits, while A12B returns false. Only ASCII 0 to 9 count as digits.
     */
    boolean parseWaypointName(String token) {
        int len = token.length();
        int index = -1;
        int digitCount = 0;
        int tempCount = 0;

        String s;
        for (int i = 0; i < len; i++) {
            s = String.valueOf(token.charAt(i));
            if (s.matches("[0-9]+")) {
                if (index == -1) {
                    index = i;
                    digitCount = 0;
                    tempCount = 0;
                }

                // tempCount is an int, so a digit run too long for an int wraps around without an
                // error.
                tempCount *= 10;
                try {
                    tempCount += Integer.parseInt(s);
                    digitCount += 1;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                index = -1;
                digitCount = 0;
                tempCount = 0;
            }
        }

        if (index != -1 && digitCount > 0) {
            StringBuilder lead = new StringBuilder("");
            if (index > 0) {
                for (int i = 0; i < index; i++) {
                    lead.append(String.valueOf(token.charAt(i)));
                }
            }
            wptCounter = tempCount;
            wptDigit = digitCount;
            wptPrefix = lead.toString();
            return true;
        }
        return false;
    }

    /**
     * Deletes the track's point file, drops the track from the list and, with refreshMap, rewrites
     * the table. Later tracks move down one index, which is why the history of this type is
     * cleared first.
     */
    void removeTrack(int trackIndex, boolean refreshMap) {
        if (trackIndex < 0 || trackIndex >= tracks.size()) return;
        this.historyLog.clearType(this.tracks.get(trackIndex).type);
        deleteTrackFile(trackIndex);
        tracks.remove(trackIndex);
        if (refreshMap) saveTrackTable();
    }

    /**
     * Wraps to 1 once the counter passes 2147483646: 2147483646 + 1 = 2147483647 becomes 1, so the
     * counter never stays at Integer.MAX_VALUE. The new value is saved at once.
     */
    void incrementWaypointCounter() {
        wptCounter += 1;
        if (wptCounter > 2147483646) wptCounter = 1;
        savePreferences();
    }

    // Removes control characters and escapes quotes for a GeoJSON string value
    private static String jsonText(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again. \p{C} removes every Unicode "other" character, which covers
        // format, surrogate, private-use and unassigned code points as well as control codes.
        return text.replaceAll("\\p{C}", "").replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Writes one GeoJSON FeatureCollection. The track at trackIndex is always included; every
     * other track must pass isTrackVisible with lineFilter for type 0 and must be selected. Each
     * track becomes a MultiLineString whose lines break after every point flagged 0x2. It is
     * followed by name, memo, start and end times in Tokyo time to the minute, length, count and
     * rate. Each track is loaded for writing and unloaded afterwards, even if it was loaded
     * before.
     */
    void writeTracksGeoJson(int trackIndex, BufferedWriter writer, int lineFilter) throws IOException {
        int counter;
        int i;

        writer.write("{\"type\": \"FeatureCollection\",\"features\": [");
        counter = 0;

        for (i = 0; i < tracks.size(); i++) {
            if (i != trackIndex && !isTrackVisible(i, lineFilter, 0)) continue;
            if (i != trackIndex && !tracks.get(i).selected) continue;

            ensureLoaded(i);

            if (counter > 0) {
                writer.write(",");
            }
            counter += 1;
            writer.write("{\"type\": \"Feature\",\"geometry\": {");

            // Trace for four points with 0x2 on the second: the loop writes [[a],[b]],[[c],[d]],
            // and the closing bracket below wraps it into [[[a],[b]],[[c],[d]]]. A track with no
            // points yields an empty coordinate array.
            writer.write("\"type\": \"MultiLineString\", \"coordinates\": [");
            for (int j = 0; j < tracks.get(i).points.size(); j++) {
                if (j == 0) writer.write("[");

                writer.write("[");
                writer.write(String.format(Locale.US, "%f", tracks.get(i).points.get(j).longitude));
                writer.write(",");
                writer.write(String.format(Locale.US, "%f", tracks.get(i).points.get(j).latitude));

                // Altitude is the optional third coordinate and is left out at the -9999 sentinel.
                if (tracks.get(i).points.get(j).altitude > -9999.0) {
                    writer.write(",");
                    writer.write(String.format(Locale.US, "%f", tracks.get(i).points.get(j).altitude));
                }
                writer.write("]");
                if ((tracks.get(i).points.get(j).flags & 0x2) == 0x2) {
                    writer.write("]");
                    if (j != tracks.get(i).points.size() - 1) writer.write(",[");
                }
                else {
                    if (j == tracks.get(i).points.size() - 1) writer.write("]");
                    else writer.write(",");
                }
            }
            // The properties below come from table fields, so unloading the points here does not
            // affect them.
            unloadTrackPoints(i);
            writer.write("]");

            writer.write("},");
            writer.write("\"properties\": {");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            writer.write("\"T1_Name\": ");
            writer.write("\"" + jsonText(tracks.get(i).name) + "\"");
            writer.write(",");
            writer.write("\"T2_Memo\": ");
            writer.write("\"" + jsonText(tracks.get(i).memo) + "\"");
            writer.write(",");
            writer.write("\"T3_StartTime\": ");
            // A track with startTime 0 prints the epoch as shown in Tokyo time.
            writer.write("\"" + sdf.format(new Date(tracks.get(i).startTime)) + "\"");
            writer.write(",");
            writer.write("\"T4_EndTime\": ");
            writer.write("\"" + sdf.format(new Date(tracks.get(i).endTime)) + "\"");
            writer.write(",");
            writer.write("\"T5_Length\": ");
            writer.write(String.format(Locale.US, "%f", tracks.get(i).length));
            writer.write(",");
            writer.write("\"T6_Count\": ");
            writer.write(String.format(Locale.US, "%d", tracks.get(i).pointCount));
            writer.write(",");
            writer.write("\"T7_Rate\": ");
            writer.write(String.format(Locale.US, "%d", tracks.get(i).rate));
            writer.write("}");

            writer.write("}");
        }

        writer.write("]");
        writer.write("}");
    }

    /**
     * Removes one point, then refreshes the times and stats. The point file and table are written
     * only with refreshMap, and unloadTrackPoints then discards the in-memory list, so without
     * refreshMap the removal never reaches the file. An out-of-range pointIndex changes nothing.
     */
    void removeTrackPoint(int trackIndex, int pointIndex, boolean refreshMap) {
        if (trackIndex < 0 || trackIndex >= tracks.size()) return;

        ensureLoaded(trackIndex);

        if (pointIndex >= 0 && pointIndex < tracks.get(trackIndex).points.size()) {
            tracks.get(trackIndex).points.remove(pointIndex);
            if (tracks.get(trackIndex).points.size() > 0 && tracks.get(trackIndex).hasTimestamps == false) {
                computeSpeeds(tracks.get(trackIndex).points);
            }
            updateTrackStats(tracks.get(trackIndex));
            if (refreshMap) {
                saveTrackFile(trackIndex);
                saveTrackTable();
            }
        }

        unloadTrackPoints(trackIndex);
    }

    /**
     * Any non-null attachment array counts, even an empty one; waypointHasAttachments also
     * requires a non-zero length.
     */
    boolean hasWaypointAttachments() {
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).attachments != null) return true;
        }
        return false;
    }

    /**
     * Start and end times come from the first and last points, not from the smallest and largest
     * times. Length is the sum of method-2 distances between neighbouring points, including the
     * jumps at segment breaks. An empty list sets the times, length and count to 0.
     */
    void updateTrackStats(Track track) {
        long start;
        double length;
        if (track.points.size() > 0) {
            start = track.points.get(0).time;
            track.startTime = start;
            start = track.points.get(track.points.size() - 1).time;
            track.endTime = start;
            length = computeTotalDistance(track.points);
        }
        else {
            track.startTime = 0L;
            start = 0L;
            track.endTime = start;
            length = 0.0;
        }
        track.length = length;
        track.pointCount = track.points.size();
    }

    /**
     * Later waypoints move down one index, hence the history clear. With refreshMap the table is
     * saved and pointNavigator, which must be set, refreshes.
     */
    void removeWaypoint(int index, boolean refreshMap) {
        if (index >= 0 && index < this.waypoints.size()) {
            this.historyLog.clearType(2);
            this.waypoints.remove(index);
            if (refreshMap) {
                this.saveWaypointTable();
                pointNavigator.refreshState();
            }
        }
    }

    /**
     * Numbers the points by segment. Each point gets the current number, and a 0x2 on a point
     * raises the number for the next point, so the point that ends a segment belongs to it. Flags
     * 0, 0x2, 0, 0 give 0, 0, 1, 1. segIndices is cleared first and ends the same length as
     * trackPoints.
     */
    void computeSegmentIndices(ArrayList<TrackPoint> trackPoints, ArrayList<Integer> segIndices) {
        int temp = 0;
        segIndices.clear();
        for (int i = 0; i < trackPoints.size(); i++) {
            segIndices.add(temp);
            if ((trackPoints.get(i).flags & 0x2) == 0x2) temp += 1;
        }
    }

    /**
     * Writes a GeoJSON FeatureCollection of Point features, chosen the same way as in
     * writeTracksGeoJson. The waypoint at waypointIndex is always included; others only when they
     * match pointFilter in isWaypointVisible and are selected. Heading and both accuracies are
     * written as null when negative, which covers the -1 and -9999 placeholders.
     */
    void writeWaypointsGeoJson(int waypointIndex, BufferedWriter writer, int pointFilter) throws IOException {
        int counter;
        int i;

        writer.write("{\"type\": \"FeatureCollection\",\"features\": [");
        counter = 0;

        for (i = 0; i < waypoints.size(); i++) {
            if (i != waypointIndex && !isWaypointVisible(i, pointFilter)) continue;
            if (i != waypointIndex && !waypoints.get(i).selected) continue;

            if (counter > 0) {
                writer.write(",");
            }
            counter += 1;
            writer.write("{\"type\": \"Feature\",\"geometry\": {");

            writer.write("\"type\": \"Point\", \"coordinates\": ");
            writer.write("[");
            writer.write(String.format(Locale.US, "%f", waypoints.get(i).longitude));
            writer.write(",");
            writer.write(String.format(Locale.US, "%f", waypoints.get(i).latitude));

            if (waypoints.get(i).altitude > -9999.0) {
                writer.write(",");
                writer.write(String.format(Locale.US, "%f", waypoints.get(i).altitude));
            }
            writer.write("]");
            writer.write("},");
            writer.write("\"properties\": {");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            writer.write("\"W1_Name\": ");
            writer.write("\"" + jsonText(waypoints.get(i).name) + "\"");
            writer.write(",");
            writer.write("\"W2_Yomi\": ");
            writer.write("\"" + jsonText(waypoints.get(i).reading) + "\"");
            writer.write(",");
            writer.write("\"W3_Memo\": ");
            writer.write("\"" + jsonText(waypoints.get(i).memo) + "\"");
            writer.write(",");
            writer.write("\"W4_Time\": ");
            writer.write("\"" + sdf.format(new Date(waypoints.get(i).time)) + "\"");
            writer.write(",");
            writer.write("\"W5_Heading\": ");
            if (waypoints.get(i).heading >= 0.0) {
                writer.write(String.format(Locale.US, "%f", waypoints.get(i).heading));
            }
            else {
                writer.write("null");
            }
            writer.write(",");
            writer.write("\"W6_HorizontalAccuracy\": ");
            if (waypoints.get(i).horizontalAccuracy >= 0.0) {
                writer.write(String.format(Locale.US, "%f", waypoints.get(i).horizontalAccuracy));
            }
            else {
                writer.write("null");
            }
            writer.write(",");
            writer.write("\"W7_VerticalAccuracy\": ");
            if (waypoints.get(i).verticalAccuracy >= 0.0) {
                writer.write(String.format(Locale.US, "%f", waypoints.get(i).verticalAccuracy));
            } else {
                writer.write("null");
            }
            writer.write("}");

            writer.write("}");
        }

        writer.write("]");
        writer.write("}");
    }

    /**
     * Removes every waypoint whose index appears in targets. Walking the list from the end means
     * each removal leaves the indices still to be checked unchanged, and a duplicate target
     * removes its waypoint only once. With refreshMap the table is saved and the navigator
     * refreshed.
     */
    void removeWaypoints(ArrayList<Integer> targets, boolean refreshMap) {
        this.historyLog.clearType(2);
        for (int i = this.waypoints.size() - 1; i >= 0; i--) {
            for (int j = 0; j < targets.size(); j++) {
                if (i == targets.get(j)) {
                    this.waypoints.remove(i);
                    break;
                }
            }
        }
        if (refreshMap) {
            this.saveWaypointTable();
            pointNavigator.refreshState();
        }
    }

    /**
     * Needs a valid index, a non-null array and at least one entry.
     */
    boolean waypointHasAttachments(int index) {
        if (index < 0 || index >= this.waypoints.size()) return false;
        if (this.waypoints.get(index).attachments == null) return false;
        if (this.waypoints.get(index).attachments.length <= 0) return false;
        return true;
    }

    /**
     * Drops a track's points from memory after recording their number in pointCount, so
     * getPointCount and saveTrackTable still see the size. This happens whoever loaded the points,
     * so callers that unload after an edit must write the file first. Unloaded or out-of-range
     * tracks are left alone.
     */
    void unloadTrackPoints(int index) {
        if (index < 0 || index >= this.tracks.size()) return;

        if (this.tracks.get(index).loaded) {
            tracks.get(index).loaded = false;
            this.tracks.get(index).pointCount = tracks.get(index).points.size();
            this.tracks.get(index).points.clear();
        }
    }

    /**
     * True when any waypoint in wayCategory, or in any category below it, has at least one
     * attachment. collectDescendants adds to the map that already holds the root, and the loop
     * stops at the first hit.
     */
    boolean categoryHasAttachments(int wayCategory) {
        boolean hit;

        HashMap<Integer, Boolean> categories = new HashMap<>();
        categories.put(wayCategory, Boolean.TRUE);

        hit = false;
        this.categoryTable.collectDescendants(wayCategory, categories);
        for (int i = 0; i < this.waypoints.size(); i++) {
            if (categories.get(this.waypoints.get(i).category) != null && categories.get(this.waypoints.get(i).category)) {
                if (this.waypointHasAttachments(i)) {
                    hit = true;
                    break;
                }
            }
        }

        return hit;
    }

    /**
     * Makes a new TrackPoint for every source point. The strings are shared, which Java string
     * immutability allows.
     */
    ArrayList<TrackPoint> copyPoints(ArrayList<TrackPoint> sourcePoints) {
        ArrayList<TrackPoint> copies = new ArrayList<>();
        copies.clear();

        for (int i = 0; i < sourcePoints.size(); i++) {
            copies.add(new TrackPoint(sourcePoints.get(i).latitude, sourcePoints.get(i).longitude, sourcePoints.get(i).altitude, sourcePoints.get(i).heading, sourcePoints.get(i).speed, sourcePoints.get(i).time, sourcePoints.get(i).accuracy, sourcePoints.get(i).name, sourcePoints.get(i).reading, sourcePoints.get(i).memo, sourcePoints.get(i).icon, sourcePoints.get(i).flags, sourcePoints.get(i).comment));
        }

        return copies;
    }

    /**
     * The test uses the category filter of isWaypointVisible and the selected flag, not the
     * visible flag. It returns true for the first waypoint that matches wayCategory (or any
     * category for the filters 0x15 to 0x17), is selected, and has at least one attachment.
     */
    boolean visibleCategoryHasAttachments(int wayCategory) {
        boolean hit;

        hit = false;
        for (int i = 0; i < this.waypoints.size(); i++) {
            if (this.isWaypointVisible(i, wayCategory)) {
                if (this.waypoints.get(i).selected) {
                    if (this.waypointHasAttachments(i)) {
                        hit = true;
                        break;
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Field-by-field copy; the TrackPoint constructor takes the fields in this order.
     */
    TrackPoint copyPoint(TrackPoint sourcePt) {
        return new TrackPoint(sourcePt.latitude, sourcePt.longitude, sourcePt.altitude, sourcePt.heading, sourcePt.speed, sourcePt.time, sourcePt.accuracy, sourcePt.name, sourcePt.reading, sourcePt.memo, sourcePt.icon, sourcePt.flags, sourcePt.comment);
    }

    /**
     * Reads CurrentTrack.trk into the recording's points and marks it loaded. Returns false when
     * the file cannot be opened or a record fails to read; after a read failure the list holds the
     * points read before it. readPoints closes the stream.
     */
    boolean loadCurrentTrack() {
        final File file = FileNames.getFilesFile(this.dataDir, "CurrentTrack.trk");
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        }
        catch (Exception e) {
            return false;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);

        boolean ok = readPoints(currentTrack.points, dis);
        if (ok) {
            currentTrack.loaded = true;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Copies every Track field but gives the copy a new empty point list; the origin object is
     * shared with the source.
     */
    Track cloneTrackForSave(Track track) {
        return new Track(track.selected, track.visible, track.category, track.type, track.hasTimestamps, track.fileName, track.loaded, track.name, track.red, track.green, track.blue, track.alpha, track.lineWidth, track.startTime, track.endTime, track.memo, track.rate, track.length, track.pointCount, track.origin, new ArrayList<TrackPoint>());
    }

    /**
     * Fills outTrack from EditTrack.trk, as written by saveEditTrack. Returns false when that file
     * does not exist or cannot be read.
     */
    boolean loadEditTrack(ArrayList<TrackPoint> outTrack) {
        final File file = FileNames.getFilesFile(this.dataDir, "EditTrack.trk");
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        }
        catch (Exception e) {
            return false;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);

        boolean ok = readPoints(outTrack, dis);
        if (ok) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The copy gets its own attachments array, so adding or removing entries leaves the source
     * unchanged, but the PhotoLink objects are shared.
     */
    Waypoint copyWaypointData(Waypoint source) {
        PhotoLink[] names = null;
        if (source.attachments != null) {
            names = new PhotoLink[source.attachments.length];
            System.arraycopy(source.attachments, 0, names, 0, source.attachments.length);
        }
        return new Waypoint(source.selected, source.visible, source.category, source.name, source.reading, source.memo, source.latitude, source.longitude, source.altitude, source.heading, source.time, source.horizontalAccuracy, source.verticalAccuracy, source.icon, source.marked, source.comment, names);
    }

    /**
     * The index must be valid; this method does no range check. A file that cannot be opened
     * leaves the list and loaded unchanged. A read error leaves the points read so far and loaded
     * false.
     */
    void loadTrackPoints(int index) {
        final File file = FileNames.getFilesFile(this.dataDir, tracks.get(index).fileName);
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        }
        catch (Exception e) {
            return;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);

        boolean ok = readPoints(tracks.get(index).points, dis);
        if (ok) {
            tracks.get(index).loaded = true;
        }
    }

    void notifyRecording(boolean recording) {
    }

    /**
     * Rebuilds tracks from TrackTable.dat with every track unloaded. The file holds a version int,
     * a count, and then per track the fields that saveTrackTable writes. For older versions,
     * fields added later are skipped and given defaults. If the file cannot be opened the list
     * stays empty and firstLoad is unchanged. A read error keeps the tracks read so far, skips the
     * size limit below, and still clears firstLoad.
     */
    void loadTrackTable() {
        int i;
        final File file = FileNames.getFilesFile(this.dataDir, "TrackTable.dat");
        this.tracks.clear();
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        }
        catch (Exception e) {
            return;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);
        try {
            int version = dis.readInt();
            long recordBytes = 0L;
            // A version below 100 adds no tracks.
            if (version >= 100) {
                int num = dis.readInt();
                for (i = 0; i < num; i++) {
                    Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, 4, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
                    newTrack.fileName = dis.readUTF();
                    newTrack.name = dis.readUTF();
                    if (version >= 104) newTrack.visible = dis.readBoolean();
                    else newTrack.visible = false;
                    if (version >= 106) {
                        newTrack.category = dis.readInt();
                        newTrack.type = dis.readInt();
                        // A category no longer in categoryTable falls back to 3 for type 0 tracks
                        // and to 2 for the others.
                        if (categoryTable.contains(newTrack.category) == false) {
                            if (newTrack.type == 0) newTrack.category = 3;
                            else newTrack.category = 2;
                        }
                    }
                    else {
                        newTrack.category = 3;
                        newTrack.type = 0;
                    }
                    if (version >= 105) newTrack.hasTimestamps = dis.readBoolean();
                    else newTrack.hasTimestamps = true;
                    newTrack.red = dis.readByte();
                    newTrack.green = dis.readByte();
                    newTrack.blue = dis.readByte();
                    newTrack.alpha = dis.readByte();
                    newTrack.lineWidth = dis.readInt();
                    if (version >= 101) {
                        newTrack.startTime = dis.readLong();
                        newTrack.endTime = dis.readLong();
                    }
                    else {
                        newTrack.startTime = 0L;
                        newTrack.endTime = 0L;
                    }
                    if (version >= 102) {
                        newTrack.memo = dis.readUTF();
                        newTrack.rate = dis.readInt();
                    }
                    else {
                        newTrack.memo = "";
                        newTrack.rate = 0;
                    }
                    if (version >= 103) newTrack.length = dis.readDouble();
                    else newTrack.length = 0.0;
                    int count = dis.readInt();
                    // Each track is charged as 1024 point records. recordBytes ends as the largest
                    // such figure and is applied to every visible track below.
                    long bytes = TrackPoint.recordSize() * 1024L;

                    newTrack.loaded = false;
                    newTrack.selected = false;
                    newTrack.pointCount = count;

                    if (recordBytes < bytes) recordBytes = bytes;

                    // On the first load, routes with more than 8192 points start hidden, and
                    // app.safeMode hides every track.
                    if (app.firstLoad && newTrack.type == 1 && count > 8192) newTrack.visible = false;

                    if (app.safeMode) newTrack.visible = false;

                    newTrack.points.clear();

                    tracks.add(newTrack);
                }
            }

            // Walks from the end of the list backwards, adding recordBytes for each visible track.
            // Once the total passes cacheLimitBytesDefault, that track and every visible track
            // before it is hidden and storageLimitHit is set. With recordBytes of 100 KiB, 51
            // tracks stay shown: 51 × 102400 = 5222400 is within the limit, while 52 × 102400 =
            // 5324800 is over it.
            if (!this.app.stopGpsTrackReduce) {
                long total = 0L;
                for (i = tracks.size() - 1; i >= 0; i--) {
                    if (tracks.get(i).visible) {
                        total += recordBytes;
                        if (total > cacheLimitBytesDefault) {
                            tracks.get(i).visible = false;
                            this.app.storageLimitHit = true;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        this.app.firstLoad = false;
    }

    /**
     * Estimated time in milliseconds to go from one point to the next. It is the horizontal
     * distance divided by 1.111..., plus a climb time: the height change divided by a speed chosen
     * from the gradient bands below. Unknown altitudes count as 0 m. For 100 m with a 30 m rise,
     * the gradient is 30 percent, the band speed 0.111..., and the result about (90 + 270) × 1000
     * = 360000 ms. The gradient here is for this one step only.
     */
    long estimateTravelTime(TrackPoint from, TrackPoint to) {
        double distance = new GeoCalculator().distance(to.latitude, to.longitude, from.latitude, from.longitude);
        double toAlt = to.altitude;
        double fromAlt = from.altitude;
        double altDiff = (toAlt <= -9999.0 ? 0.0 : toAlt) - (fromAlt <= -9999.0 ? 0.0 : fromAlt);
        // A zero distance makes the gradient NaN or infinite. NaN and +Infinity match no band and
        // keep the default 0.0555..., while -Infinity falls in the steepest downhill band.
        double gradient = altDiff * 100.0 / distance;

        // climbing speed by gradient in percent
        double speed = 0.05555555555555555;
        if (gradient < -50.0) {
            speed = 0.1111111111111111;
        }
        else if (gradient < -20.0) {
            speed = 0.18518518518518517;
        }
        else if (gradient < -10.0) {
            speed = 0.617283950617284;
        }
        else if (gradient < 0.0) {
            // Between -10 and 0 percent the speed is 0, so no climb time is added and only the
            // distance term counts.
            speed = 0.0;
        }
        else if (gradient < 10.0) {
            speed = 0.5555555555555556;
        }
        else if (gradient < 20.0) {
            speed = 0.3703703703703704;
        }
        else if (gradient < 50.0) {
            speed = 0.1111111111111111;
        }
        else if (gradient < 100.0) {
            // From 50 to 100 percent the speed blends linearly from 0.111... down to 0.0555...; at
            // 75 percent the ratio is 50 and the speed about 0.0833. At 100 percent and above, the
            // default 0.0555... applies.
            double ratio = (gradient - 50.0) * 2.0;
            speed = ((100.0 - ratio) * 0.1111111111111111 + 0.05555555555555555 * ratio) / 100.0;
        }

        // The climb time is truncated to whole seconds before it is added.
        double climbTime = speed != 0.0 ? (long) (Math.abs(altDiff) / speed) : 0.0;
        if (speed < 0.0) Log.d("debug", "error");

        long timeDelta = (long) ((distance / 1.1111111111111112 + climbTime) * 1000.0);
        if (timeDelta < 0L) Log.d("debug", "error");

        return timeDelta;
    }

    /**
     * Rebuilds waypoints from Waypoint.dat. Version 101 adds visibility, 102 the category (unknown
     * ids become 1), and 103 the marked flag and comment. Version 106 stores a name and time for
     * each attachment, version 105 only names, which get the current time, and older versions have
     * no attachments. A read error keeps the waypoints read so far.
     */
    void loadWaypointTable() {
        Waypoint newWaypoint;
        final File file = FileNames.getFilesFile(this.dataDir, "Waypoint.dat");
        this.waypoints.clear();
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        }
        catch (Exception e) {
            return;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);
        int version;
        try {
            version = dis.readInt();
            if (version >= 100) {
                int num = dis.readInt();
                for (int i = 0; i < num; i++) {
                    newWaypoint = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1.0, -1.0, -1, false, "", null);
                    if (version >= 101) newWaypoint.visible = dis.readBoolean();
                    else newWaypoint.visible = false;
                    if (version >= 102) {
                        newWaypoint.category = dis.readInt();
                        if (this.categoryTable.contains(newWaypoint.category) == false) newWaypoint.category = 1;
                    }
                    else newWaypoint.category = 1;
                    newWaypoint.name = dis.readUTF();
                    newWaypoint.reading = dis.readUTF();
                    newWaypoint.memo = dis.readUTF();
                    newWaypoint.latitude = dis.readDouble();
                    newWaypoint.longitude = dis.readDouble();
                    newWaypoint.altitude = dis.readDouble();
                    newWaypoint.heading = dis.readDouble();
                    newWaypoint.time = dis.readLong();
                    newWaypoint.horizontalAccuracy = dis.readDouble();
                    newWaypoint.verticalAccuracy = dis.readDouble();
                    newWaypoint.icon = dis.readInt();
                    if (version >= 103) {
                        newWaypoint.marked = dis.readBoolean();
                        newWaypoint.comment = dis.readUTF();
                    }
                    else {
                        newWaypoint.marked = false;
                        newWaypoint.comment = "";
                    }

                    if (version >= 106) {
                        int len = dis.readInt();
                        if (len > 0) {
                            ArrayList<PhotoLink> list = new ArrayList<>();
                            for (int j = 0; j < len; j++) {
                                String name = dis.readUTF();
                                long time = dis.readLong();
                                list.add(new PhotoLink(name, time));
                            }
                            // An attachment count of 0, which saveWaypointTable writes for a null
                            // array, leaves attachments null, so empty arrays come back as null.
                            newWaypoint.attachments = list.toArray(new PhotoLink[0]);
                        }
                    }
                    else if (version == 105) {
                        int len = dis.readInt();
                        if (len > 0) {
                            ArrayList<PhotoLink> list = new ArrayList<>();
                            for (int j = 0; j < len; j++) {
                                String name = dis.readUTF();
                                long time = new Date().getTime();
                                list.add(new PhotoLink(name, time));
                            }
                            newWaypoint.attachments = list.toArray(new PhotoLink[0]);
                        }
                    }
                    else {
                        newWaypoint.attachments = null;
                    }

                    Waypoint.recordSize();
                    // app.safeMode loads every waypoint hidden.
                    if (app.safeMode) newWaypoint.visible = false;

                    this.waypoints.add(newWaypoint);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Gives points synthetic times and speeds from the path itself. The first point keeps its time
     * and speed. Each later point's time becomes the previous time plus a distance term and a
     * gradient-based climb term, and its speed is the step distance over that time. Flat points
     * 100 m apart get about 90000 ms each and a speed of about 1.11 m/s. Any times already on the
     * later points are overwritten.
     */
    void computeSpeeds(ArrayList<TrackPoint> trackPoints) {
        GeoCalculator geoCalc = new GeoCalculator();
        double distance, gradient, speed, altDiff, climbTime;

        ArrayList<Double> gradients = new ArrayList<>();
        computeGradients(trackPoints, gradients);

        for (int i = 0; i < trackPoints.size(); i++) {
            if (i > 0) {
                distance = geoCalc.distance(trackPoints.get(i).latitude, trackPoints.get(i).longitude, trackPoints.get(i - 1).latitude, trackPoints.get(i - 1).longitude);
                altDiff = (trackPoints.get(i).altitude > -9999.0) ? trackPoints.get(i).altitude : 0.0;
                altDiff -= (trackPoints.get(i - 1).altitude > -9999.0) ? trackPoints.get(i - 1).altitude : 0.0;

                // The gradient comes from computeGradients and is measured over at least 30 m,
                // starting with the step into this point, while altDiff is only the step from the
                // previous point.
                gradient = gradients.get(i);

                // climbing speed by gradient in percent
                speed = 0.05555555555555555;
                if (gradient < -50.0) {
                    speed = 0.1111111111111111;
                }
                else if (gradient < -20.0) {
                    speed = 0.18518518518518517;
                }
                else if (gradient < -10.0) {
                    speed = 0.617283950617284;
                }
                else if (gradient < 0.0) {
                    speed = 0.0;
                }
                else if (gradient < 10.0) {
                    speed = 0.5555555555555556;
                }
                else if (gradient < 20.0) {
                    speed = 0.3703703703703704;
                }
                else if (gradient < 50.0) {
                    speed = 0.1111111111111111;
                }
                else if (gradient < 100.0) {
                    double ratio = (gradient - 50.0) * 2.0;
                    speed = (0.1111111111111111 * (100.0 - ratio) + 0.05555555555555555 * ratio) / 100.0;
                }

                // Here the climb time keeps its fraction, whereas estimateTravelTime truncates it;
                // only the total is truncated to whole milliseconds.
                climbTime = speed != 0.0 ? Math.abs(altDiff) / speed : 0.0;
                if (speed < 0.0) Log.d("debug", "error");

                long timeDelta = (long) ((distance / 1.1111111111111112 + climbTime) * 1000.0);
                double timeDeltaMs = timeDelta;
                if (timeDeltaMs < 0.0) Log.d("debug", "error");

                // A point at the same position and height as the one before gets the same time and
                // speed 0.
                trackPoints.get(i).time = trackPoints.get(i - 1).time + timeDelta;
                if (timeDelta > 0L) {
                    trackPoints.get(i).speed = distance / (timeDeltaMs / 1000.0);
                }
                else {
                    trackPoints.get(i).speed = 0.0;
                }
            }
        }
    }

    /**
     * True when the waypoint is in wayCategory exactly, or for the filter values 0x15 to 0x17,
     * which match every waypoint. The visible flag is not consulted, and out-of-range indices give
     * false.
     */
    boolean isWaypointVisible(int waypointIndex, int wayCategory) {
        if (waypointIndex < 0 || waypointIndex >= this.waypoints.size()) return false;
        else if (this.waypoints.get(waypointIndex).category == wayCategory) return true;
        else if (wayCategory >= 0x15 && wayCategory <= 0x17) return true;
        else return false;
    }

    /**
     * Builds a Block of the given kind from a track's points, with the colour packed red in the
     * low byte, as importRoutes expects. Negative icons become 0, and each item's index is its
     * point position. trackIndex must be valid. The track is unloaded afterwards.
     */
    Block toRouteBlock(int trackIndex, int waypointCategory, int wayType) {
        int i;
        ensureLoaded(trackIndex);
        Block block = new Block("", true, 0, 0, (byte) 0, 0, 0, 0, 0, 0);
        byte kind = (byte) (wayType & 0xff);
        block.kind = kind;
        block.folderId = waypointCategory;
        block.name = tracks.get(trackIndex).name;
        block.flags = 0;
        block.style = 1;
        // Red 0x40, green 0x80 and blue 0xFF pack to 0xFF8040; the & 0xff stops sign extension of
        // the byte values.
        block.color = (tracks.get(trackIndex).red & 0xff) | ((tracks.get(trackIndex).green & 0xff) << 8) | ((tracks.get(trackIndex).blue & 0xff) << 16);
        block.lineWidth = tracks.get(trackIndex).lineWidth;
        block.items.clear();
        for (i = 0; i < tracks.get(trackIndex).points.size(); i++) {
            GdbPoint item = new GdbPoint(-9999.0, -9999.0, -9999.0, -9999.0, 0L, 0, "", "", "", (byte) 0, 0, 0, 0);
            item.latitude = tracks.get(trackIndex).points.get(i).latitude;
            item.longitude = tracks.get(trackIndex).points.get(i).longitude;
            item.altitude = tracks.get(trackIndex).points.get(i).altitude;
            item.heading = tracks.get(trackIndex).points.get(i).heading;
            item.time = tracks.get(trackIndex).points.get(i).time;
            item.opacity = 0xff;
            item.name = tracks.get(trackIndex).points.get(i).name;
            item.reading = tracks.get(trackIndex).points.get(i).reading;
            item.memo = tracks.get(trackIndex).points.get(i).memo;
            if (tracks.get(trackIndex).points.get(i).icon < 0) item.icon = 0;
            else item.icon = tracks.get(trackIndex).points.get(i).icon;
            item.kind = kind;
            item.flags = 0;
            item.index = i;
            block.items.add(item);
        }
        unloadTrackPoints(trackIndex);
        block.count = block.items.size();
        return block;
    }

    /**
     * True when the track's type equals trackType and its category equals trackCategory, or when
     * trackCategory is one of 0x15 to 0x17, which match any category.
     */
    boolean isTrackVisible(int trackIndex, int trackCategory, int trackType) {
        if (trackIndex < 0 || trackIndex >= this.tracks.size()) return false;
        if (this.tracks.get(trackIndex).category != trackCategory) {
            if (trackCategory < 0x15 || trackCategory > 0x17) return false;
        }
        if (this.tracks.get(trackIndex).type != trackType) return false;

        return true;
    }

    /**
     * groupMode 0 selects tracks whose category equals wayType, groupMode 1 selects only the track
     * whose index equals wayType, and other modes select nothing. Each match adds its own
     * IndexRange with category. The type is not checked, and the result is always true.
     */
    boolean collectTracksByCategory(int wayType, ArrayList<IndexRange> groupedIndices, int category, int wayCategory, int groupMode) {
        boolean ok = true;
        for (int i = 0; i < tracks.size(); i++) {
            if (groupMode == 0) {
                if (tracks.get(i).category != wayType) continue;
            }
            else if (groupMode == 1) {
                if (i != wayType) continue;
            }
            else {
                continue;
            }
            groupedIndices.add(new IndexRange(i, category));
        }
        return ok;
    }

    /**
     * Turns the recording into a saved track. It names it after the local start time and the
     * duration, applies the settings' track style, makes it a type 0 track with timestamps in
     * category 3, and computes its stats. It then appends a copy with copied points to tracks and
     * saves it. The recording list must not be empty. Afterwards currentTrack is replaced by a
     * blank track.
     */
    void finishCurrentTrack() {
        SettingsStore settings = SettingsStore.getInstance();
        SimpleDateFormat sdf;
        String recTime;
        String fileTimeStamp;
        sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        fileTimeStamp = sdf.format(new Date(currentTrack.points.get(0).time));

        // Splits the duration in whole seconds into days, hours, minutes and seconds. 93784 s
        // gives 1 day with 7384 s left, so 2 hours with 184 s left, so 3 minutes and 4 seconds.
        int diff = (int) ((currentTrack.points.get(currentTrack.points.size() - 1).time - currentTrack.points.get(0).time) / 1000.0);
        int days = diff / (24 * 3600);

        int secondsAfterDays = diff - (24 * 3600 * days);
        int hours = secondsAfterDays / 3600;

        int secondsAfterHours = secondsAfterDays - (3600 * hours);
        int minutes = secondsAfterHours % 3600 / 60;

        int seconds = (secondsAfterHours - (60 * minutes)) % 60;

        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        recTime = sdf.format(new Date(currentTrack.points.get(0).time)) + " ";
        // Leading zero units are left out, but once a unit is shown every smaller unit follows, so
        // exactly 2 hours shows hours, 0 minutes and 0 seconds.
        if (days != 0) {
            recTime += String.format(Locale.US, "%d", days) + "日";
            recTime += String.format(Locale.US, "%d", hours) + "時間";
            recTime += String.format(Locale.US, "%d", minutes) + "分";
            recTime += String.format(Locale.US, "%d", seconds) + "秒";
        }
        else if (hours != 0) {
            recTime += String.format(Locale.US, "%d", hours) + "時間";
            recTime += String.format(Locale.US, "%d", minutes) + "分";
            recTime += String.format(Locale.US, "%d", seconds) + "秒";
        }
        else if (minutes != 0) {
            recTime += String.format(Locale.US, "%d", minutes) + "分";
            recTime += String.format(Locale.US, "%d", seconds) + "秒";
        }
        else {
            recTime += String.format(Locale.US, "%d", seconds) + "秒";
        }
        currentTrack.name = recTime;
        currentTrack.red = (byte) LookupTables.colorTable[settings.trackColorIndex][0];
        currentTrack.green = (byte) LookupTables.colorTable[settings.trackColorIndex][1];
        currentTrack.blue = (byte) LookupTables.colorTable[settings.trackColorIndex][2];
        currentTrack.alpha = (byte) LookupTables.levelThresholds[settings.trackAlphaIndex];

        currentTrack.loaded = true;
        currentTrack.visible = true;
        currentTrack.category = 3;
        currentTrack.type = 0;
        currentTrack.hasTimestamps = true;

        // The file name uses the start time in Tokyo time, while the display name above uses the
        // device time zone.
        currentTrack.fileName = uniqueTrackName("T" + fileTimeStamp) + ".trk";

        currentTrack.lineWidth = settings.trackLineWidth;

        double tempLength;
        if (currentTrack.points.size() > 0) {
            currentTrack.startTime = currentTrack.points.get(0).time;
            currentTrack.endTime = currentTrack.points.get(currentTrack.points.size() - 1).time;
            tempLength = computeTotalDistance(currentTrack.points);
        }
        else {
            currentTrack.startTime = 0L;
            currentTrack.endTime = 0L;
            tempLength = 0.0;
        }
        currentTrack.length = tempLength;
        currentTrack.pointCount = currentTrack.points.size();

        if (tracks.size() < Integer.MAX_VALUE) {
            Track clone;
            clone = cloneTrackForSave(currentTrack);
            clone.points = copyPoints(currentTrack.points);
            tracks.add(clone);
        }
        // The blank replacement also resets the name, style and times for the next recording.
        currentTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, 4, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        currentTrack.points.clear();
        // tracks.size() - 1 is the appended copy, whose point file and table entry are written
        // here.
        saveTrackFile(this.tracks.size() - 1);
        saveTrackTable();
        this.historyLog.clearType(0);
        this.historyLog.add(this.tracks.size() - 1, 0, this.tracks.get(this.tracks.size() - 1).category);
    }

    /**
     * Works like toRouteBlock, but items are named No.1, No.2, ... by position, with an empty
     * reading and memo and icon 0.
     */
    Block toNumberedBlock(int trackIndex, int waypointCategory, int wayType) {
        int i;
        ensureLoaded(trackIndex);
        Block block = new Block("", true, 0, 0, (byte) 0, 0, 0, 0, 0, 0);
        byte kind = (byte) (wayType & 0xff);
        block.kind = kind;
        block.folderId = waypointCategory;
        block.name = tracks.get(trackIndex).name;
        block.flags = 0;
        block.kind = kind;
        block.color = (tracks.get(trackIndex).red & 0xff) | ((tracks.get(trackIndex).green & 0xff) << 8) | ((tracks.get(trackIndex).blue & 0xff) << 16);
        block.style = 1;
        block.lineWidth = tracks.get(trackIndex).lineWidth;
        block.items.clear();
        for (i = 0; i < tracks.get(trackIndex).points.size(); i++) {
            GdbPoint item = new GdbPoint(-9999.0, -9999.0, -9999.0, -9999.0, 0L, 0, "", "", "", (byte) 0, 0, 0, 0);
            item.latitude = tracks.get(trackIndex).points.get(i).latitude;
            item.longitude = tracks.get(trackIndex).points.get(i).longitude;
            item.altitude = tracks.get(trackIndex).points.get(i).altitude;
            item.heading = tracks.get(trackIndex).points.get(i).heading;
            item.time = tracks.get(trackIndex).points.get(i).time;
            item.opacity = 0xff;
            item.name = "No." + String.format(Locale.US, "%d", i + 1);
            item.reading = "";
            item.memo = "";
            item.icon = 0;
            item.kind = kind;
            item.flags = 0;
            item.index = i;
            block.items.add(item);
        }
        unloadTrackPoints(trackIndex);
        block.count = block.items.size();
        return block;
    }

    /**
     * Creates a new track (mode 0: category 3, type 0) or route (other modes: category 2, type 1)
     * from the caller's points, using the settings' style for that kind, and returns its index.
     * Route points without a name get the next serial id, and icon -1 becomes 902021. With
     * updateElevation, points without an altitude take the elevation value at level 14 when
     * getElevation already returns one; map must then be set.
     */
    int createTrackFromPoints(ArrayList<TrackPoint> trackPoints, String name, int mode, boolean updateElevation) {
        long time;
        Date date;
        SimpleDateFormat sdf;
        SettingsStore settings = SettingsStore.getInstance();

        Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, settings.trackLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        date = new Date();
        sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        newTrack.fileName = uniqueTrackName("T" + sdf.format(date)) + ".trk";
        newTrack.name = name;

        if (mode == 0) {
            newTrack.red = (byte) LookupTables.colorTable[settings.trackColorIndex][0];
            newTrack.green = (byte) LookupTables.colorTable[settings.trackColorIndex][1];
            newTrack.blue = (byte) LookupTables.colorTable[settings.trackColorIndex][2];
            newTrack.alpha = (byte) LookupTables.levelThresholds[settings.trackAlphaIndex];
        }
        else {
            newTrack.red = (byte) LookupTables.colorTable[settings.routeColorIndex][0];
            newTrack.green = (byte) LookupTables.colorTable[settings.routeColorIndex][1];
            newTrack.blue = (byte) LookupTables.colorTable[settings.routeColorIndex][2];
            newTrack.alpha = (byte) LookupTables.levelThresholds[settings.routeAlphaIndex];
        }

        newTrack.loaded = true;
        newTrack.visible = true;
        if (mode == 0) {
            newTrack.category = 3;
            newTrack.type = 0;

            newTrack.lineWidth = settings.trackLineWidth;
        }
        else {
            newTrack.category = 2;
            newTrack.type = 1;

            newTrack.lineWidth = settings.routeLineWidth;
        }

        newTrack.hasTimestamps = false;
        newTrack.points.clear();

        double tempAlt;

        FileNames.advanceSerialPrefix();

        // Calls isInJapan point by point and stops at the first point for which it returns true.
        for (int i = 0; i < trackPoints.size() && !FileNames.isInJapan(trackPoints.get(i).latitude, trackPoints.get(i).longitude); i++) {
        }

        time = new Date().getTime();
        for (int i = 0; i < trackPoints.size(); i++) {
            tempAlt = trackPoints.get(i).altitude;
            // Only unknown altitudes, at or below the -9999 sentinel, are looked up; negative tile
            // coordinates are skipped.
            if (updateElevation && tempAlt <= -9999.0) {
                FileNames.LatLon coord = FileNames.latLonToTile(trackPoints.get(i).latitude, trackPoints.get(i).longitude, 14);
                if (coord.lat >= 0.0 && coord.lon >= 0.0) {
                    Integer elevation = map.demMap.getElevation(coord.lat, coord.lon, 14);
                    // The value is divided by 100, so 12345 becomes 123.45.
                    if (elevation != null) tempAlt = elevation / 100.0;
                }
            }

            if (mode == 0) {
                // Every point gets the current time plus one minute per index. computeSpeeds below
                // rewrites every time after the first, so only the first point's time survives.
                newTrack.points.add(new TrackPoint(trackPoints.get(i).latitude, trackPoints.get(i).longitude, tempAlt, -9999.0, -9999.0, time, -1, "", "", "", -1, (byte) 0x0, ""));
            }
            else {
                String wayrecName = trackPoints.get(i).name;
                // Unnamed route points get the next generated name; FileNames.advanceSerialPrefix
                // above restarts that sequence.
                if (wayrecName.equals("")) {
                    wayrecName = FileNames.nextSerialId();
                }
                int recType = trackPoints.get(i).icon;
                if (recType == -1) recType = 902021;

                newTrack.points.add(new TrackPoint(trackPoints.get(i).latitude, trackPoints.get(i).longitude, tempAlt, -9999.0, -9999.0, time, -1, wayrecName, trackPoints.get(i).reading, trackPoints.get(i).memo, recType, (byte) 0x0, ""));
            }
            time += 60000L;
        }

        if (newTrack.points.size() > 0) {
            computeSpeeds(newTrack.points);
        }

        updateTrackStats(newTrack);

        if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);
        this.saveTrackFile(this.tracks.size() - 1);
        saveTrackTable();
        savePreferences();
        this.historyLog.clearType(mode);
        this.historyLog.add(this.tracks.size() - 1, mode, this.tracks.get(this.tracks.size() - 1).category);
        return this.tracks.size() - 1;
    }

    boolean collectRoutesByCategory(int wayType, ArrayList<IndexRange> groupedIndices, int category, int wayCategory, int groupMode) {
        boolean ok = true;
        for (int i = 0; i < tracks.size(); i++) {
            if (groupMode == 0) {
                if (tracks.get(i).category != wayType) continue;
            }
            else if (groupMode == 1) {
                if (i != wayType) continue;
            }
            else {
                continue;
            }
            groupedIndices.add(new IndexRange(i, category));
        }
        return ok;
    }

    /**
     * An unknown category is ignored, but the table is still saved when refreshMap is set.
     */
    void setWaypointCategory(int index, int category, boolean refreshMap) {
        if (index < 0 || index >= this.waypoints.size()) return;
        if (this.categoryTable.contains(category)) {
            this.waypoints.get(index).category = category;
        }
        if (refreshMap) this.saveWaypointTable();
    }

    /**
     * Builds one map polyline per segment of the recording: a point flagged 0x2, or the last
     * point, closes the current line and starts a new one. Points a, b (0x2), c, d give the lines
     * a–b and c–d. The width is the track's line width times the screen density. The colour comes
     * from the unsigned byte values, so alpha -128 becomes 128.
     */
    void buildCurrentTrackOverlays(ArrayList<PolylineOptions> overlays) {
        int alpha, red, green, blue, color;
        float dp = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        PolylineOptions lineOptions = new PolylineOptions();

        alpha = currentTrack.alpha & 0xff;
        red = currentTrack.red & 0xff;
        green = currentTrack.green & 0xff;
        blue = currentTrack.blue & 0xff;
        color = Color.argb(alpha, red, green, blue);

        overlays.clear();
        for (int i = 0; i < currentTrack.points.size(); i++) {
            lineOptions.add(new LatLng(currentTrack.points.get(i).latitude, currentTrack.points.get(i).longitude));
            if (i == currentTrack.points.size() - 1 || (currentTrack.points.get(i).flags & 0x2) == 0x2) {
                lineOptions.visible(true);
                lineOptions.width(currentTrack.lineWidth * dp);
                lineOptions.color(color);
                lineOptions.clickable(false);
                lineOptions.zIndex(200.0f);
                overlays.add(lineOptions);
                lineOptions = new PolylineOptions();
            }
        }
    }

    /**
     * Builds a Block of the given kind from the waypoints listed in range.indexes, in that order.
     * Items are numbered from 0 by their position in the block, negative icons become 0, and the
     * block stops at 32767 items.
     */
    Block toWaypointBlock(IndexRange range, int waypointCategory, int wayType) {
        int waypointIndex;
        Block block = new Block("", true, 0, 0, (byte) 0, 0, 0, 0, 0, 0);
        byte kind = (byte) (wayType & 0xff);
        block.kind = kind;
        block.folderId = waypointCategory;
        block.items.clear();
        int itemIndex = 0;
        for (int i = 0; i < range.indexes.size(); i++) {
            waypointIndex = range.indexes.get(i);
            GdbPoint item = new GdbPoint(-9999.0, -9999.0, -9999.0, -9999.0, 0L, 0, "", "", "", (byte) 0, 0, 0, 0);
            item.latitude = this.waypoints.get(waypointIndex).latitude;
            item.longitude = this.waypoints.get(waypointIndex).longitude;
            item.altitude = this.waypoints.get(waypointIndex).altitude;
            item.heading = this.waypoints.get(waypointIndex).heading;
            item.time = this.waypoints.get(waypointIndex).time;
            item.opacity = 0xff;
            item.name = this.waypoints.get(waypointIndex).name;
            item.reading = this.waypoints.get(waypointIndex).reading;
            item.memo = this.waypoints.get(waypointIndex).memo;
            if (this.waypoints.get(waypointIndex).icon < 0) item.icon = 0;
            else item.icon = this.waypoints.get(waypointIndex).icon;
            item.kind = kind;
            item.flags = 0;
            item.index = itemIndex;
            itemIndex += 1;
            block.items.add(item);
            if (block.items.size() == 32767) break;
        }
        block.count = block.items.size();
        return block;
    }

    /**
     * Unknown categories are ignored, and the table is saved when refreshMap is set even if
     * nothing changed.
     */
    void setTrackCategory(int index, int category, boolean refreshMap) {
        if (index < 0 || index >= this.tracks.size()) return;
        if (this.categoryTable.contains(category)) {
            tracks.get(index).category = category;
        }
        if (refreshMap) this.saveTrackTable();
    }

    /**
     * Fills in only negative speeds. The first point gets 0, and later points get the distance
     * over the time from the previous point, so 50 m in 10000 ms gives 5 m/s. A zero or negative
     * time step leaves the negative speed in place.
     */
    void fillMissingSpeeds(ArrayList<TrackPoint> trackPoints) {
        GeoCalculator geoCalc = new GeoCalculator();

        for (int i = 0; i < trackPoints.size(); i++) {
            if (trackPoints.get(i).speed < 0.0) {
                if (i != 0) {
                    double distance = geoCalc.distance(trackPoints.get(i - 1).latitude, trackPoints.get(i - 1).longitude, trackPoints.get(i).latitude, trackPoints.get(i).longitude);
                    long timeDelta = trackPoints.get(i).time - trackPoints.get(i - 1).time;
                    if (timeDelta > 0L) {
                        trackPoints.get(i).speed = distance / (timeDelta / 1000.0);
                    }
                }
                else {
                    trackPoints.get(i).speed = 0.0;
                }
            }
        }
    }

    /**
     * Collects waypoint indices into one IndexRange, which is added to groupedIndices even when it
     * is empty. groupMode 0 takes the waypoints in waypointCategory, groupMode 1 only the waypoint
     * whose index equals waypointCategory, and other modes none. At 32767 indices collection stops
     * and false is returned, with the partial range still added.
     */
    boolean collectWaypointsByCategory(int waypointCategory, ArrayList<IndexRange> groupedIndices, int category, int wayCategory, int groupMode) {
        IndexRange range;
        boolean ok = true;
        range = new IndexRange(waypointCategory, category);

        for (int i = 0; i < waypoints.size(); i++) {
            if (groupMode == 0) {
                if (waypoints.get(i).category != waypointCategory) continue;
            }
            else if (groupMode == 1) {
                if (i != waypointCategory) continue;
            }
            else continue;
            if (range.indexes.size() == 32767) {
                ok = false;
                break;
            }
            range.indexes.add(i);
        }
        groupedIndices.add(range);
        return ok;
    }

    /**
     * Resuming re-anchors smoothing at the last point and sets pendingFlags to 1 for the next
     * appended point. Pausing marks the last point as a segment end (0x2) and saves the recording.
     */
    void pauseRecording(boolean isResume, boolean useTimeLimit) {
        SettingsStore settings = SettingsStore.getInstance();
        if (isResume) {
            if (currentTrack.points.size() > 0 && settings.smoothingEnabled) {
                routeValidator.startTracking(currentTrack.points.size() - 1, currentTrack.points);
            }
            pendingFlags = 1;
        }
        else {
            if (currentTrack.points.size() > 0) {
                currentTrack.points.get(currentTrack.points.size() - 1).flags |= 0x2;
            }
            saveCurrentTrack();
        }
    }

    /**
     * Loads the points of every visible, unloaded track, and they stay loaded. A track whose file
     * cannot be read ends with pointCount 0.
     */
    void loadVisibleTracks() {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).visible && tracks.get(i).loaded == false) {
                loadTrackPoints(i);
                this.tracks.get(i).pointCount = tracks.get(i).points.size();
            }
        }
    }

    /**
     * Finds route points whose name, reading or memo contains token, as (route index, point index)
     * pairs, adding each point at most once. Every route is loaded for the search and unloaded
     * afterwards.
     */
    ArrayList<IntPair> findRoutePoints(String token) {
        ArrayList<TrackPoint> trackPoints;
        ArrayList<IntPair> items = new ArrayList<>();

        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).type == 1) {

                ensureLoaded(i);
                trackPoints = tracks.get(i).points;

                for (int j = 0; j < trackPoints.size(); j++) {
                    if (trackPoints.get(j).name.contains(token)) {
                        items.add(new IntPair(i, j));
                    }
                    else if (trackPoints.get(j).reading.contains(token)) {
                        items.add(new IntPair(i, j));
                    }
                    else if (trackPoints.get(j).memo.contains(token)) {
                        items.add(new IntPair(i, j));
                    }
                }
                unloadTrackPoints(i);
            }
        }
        return items;
    }

    /**
     * With bounds enabled, removes results outside the inclusive latitude and longitude box.
     * Results with a latitude below -90, such as the -9999 sentinel, are kept. Walking backwards
     * keeps the remaining indices valid while removing.
     */
    void filterWaypointResults(ArrayList<SearchResult> selected, final SearchBounds bounds) {
        if (bounds.enabled) {
            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.get(i).lat < -90.0) continue;
                if (selected.get(i).lat < bounds.minLat || selected.get(i).lat > bounds.maxLat ||
                        selected.get(i).lon < bounds.minLon || selected.get(i).lon > bounds.maxLon) {
                    selected.remove(i);
                }
            }
        }
    }

    /**
     * Loads a track's points unless they are already loaded, then refreshes pointCount from the
     * list. If the file cannot be read, loaded stays false and pointCount becomes the size of
     * whatever is left in the list, normally 0, replacing the count from the table.
     */
    void ensureLoaded(int trackIndex) {
        if (trackIndex < 0 || trackIndex >= tracks.size()) return;
        if (tracks.get(trackIndex).loaded) return;

        loadTrackPoints(trackIndex);
        this.tracks.get(trackIndex).pointCount = tracks.get(trackIndex).points.size();
    }

    /**
     * Searches route points by tokens split on tabs, spaces and the ideographic space U+3000. The
     * first non-empty token matches name, reading or memo, and each later token must also appear
     * in the name or memo, so every token must match. Results have kind 5, the point's position,
     * and FileNames.prefectureIndex of its memo. filterTrackResults then keeps only results whose
     * track has a point inside bounds.
     */
    ArrayList<SearchResult> searchRoutePoints(String tokenString, final SearchBounds bounds) {
        String[] tokens;
        ArrayList<SearchResult> res = new ArrayList<>();
        ArrayList<IntPair> pos = new ArrayList<>();
        Pattern pt = Pattern.compile("[\t \u3000]+");

        // A leading separator yields an empty first token, which is skipped; index counts only
        // non-empty tokens.
        tokens = pt.split(tokenString, 0);
        if (tokens.length > 0) {
            int index = 0;
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].equals("")) continue;
                if (index == 0) {
                    pos = findRoutePoints(tokens[i]);
                }
                else {
                    if (pos.size() > 0) {
                        for (int j = pos.size() - 1; j >= 0; j--) {
                            int trackIndex = pos.get(j).first;
                            int pointIndex = pos.get(j).second;
                            ensureLoaded(trackIndex);
                            // Later tokens are checked in the name and memo only, not in the
                            // reading.
                            if (!tracks.get(trackIndex).points.get(pointIndex).name.contains(tokens[i]) && !tracks.get(trackIndex).points.get(pointIndex).memo.contains(tokens[i])) {
                                pos.remove(j);
                            }
                            unloadTrackPoints(trackIndex);
                        }
                    }
                }
                index += 1;
            }
        }
        if (pos.size() > 0) {
            for (int k = 0; k < pos.size(); k++) {
                int trackIndex = pos.get(k).first;
                int pointIndex = pos.get(k).second;

                ensureLoaded(trackIndex);
                TrackPoint point = tracks.get(trackIndex).points.get(pointIndex);
                res.add(new SearchResult(point.name, "", 5, point.latitude, point.longitude, point.altitude, trackIndex, pointIndex, FileNames.prefectureIndex(point.memo), 0.0));
                unloadTrackPoints(trackIndex);
            }
        }
        filterTrackResults(res, bounds);
        return res;
    }

    /**
     * With bounds enabled, keeps a result only when the track named by its index has at least one
     * point inside the inclusive box; invalid indices are dropped. Each checked track is loaded
     * and then unloaded.
     */
    void filterTrackResults(ArrayList<SearchResult> selected, final SearchBounds bounds) {
        if (bounds.enabled) {
            for (int i = selected.size() - 1; i >= 0; i--) {
                boolean match = false;
                int tempTrack = selected.get(i).index;
                if (tempTrack >= 0 && tempTrack < tracks.size()) {
                    ensureLoaded(tempTrack);
                    for (int j = 0; j < tracks.get(tempTrack).points.size(); j++) {
                        if (tracks.get(tempTrack).points.get(j).latitude < bounds.minLat) continue;
                        if (tracks.get(tempTrack).points.get(j).latitude > bounds.maxLat) continue;
                        if (tracks.get(tempTrack).points.get(j).longitude < bounds.minLon) continue;
                        if (tracks.get(tempTrack).points.get(j).longitude > bounds.maxLon) continue;
                        match = true;
                        break;
                    }
                    unloadTrackPoints(tempTrack);
                }
                if (match == false) {
                    selected.remove(i);
                }
            }
        }
    }

    /**
     * Handles one location update. The new point takes the current time and uses pendingFlags as
     * its flags. Record mode 3 skips updates closer than minRecordDistance to the last point. Mode
     * 2 records only when forced or when paused is set. Other modes record every update. An
     * appended point then passes the smoothing step. Once sampleIntervalSec have passed since the
     * last save, the recording is written and the tracker's distance and climb totals are
     * recomputed over all points.
     */
    void addLocation(double lat, double lon, double alt, double heading, double speed, int accuracy, boolean forceAppend) {
        SettingsStore settings = SettingsStore.getInstance();
        TrackPoint point = this.lastPoint = new TrackPoint(lat, lon, alt, heading, speed, new Date().getTime(), accuracy, "", "", "", -1, (byte) (this.pendingFlags & 0xff), "");

        int recordMode = settings.gridStep;
        if (recordMode == 3) {
            // pointCount is refreshed after every append below, so pointCount - 1 is the last
            // point.
            if (currentTrack.pointCount > 0) {
                GeoCalculator geoCalc = new GeoCalculator();
                int last = currentTrack.pointCount - 1;
                if (geoCalc.distance(currentTrack.points.get(last).latitude, currentTrack.points.get(last).longitude, lat, lon) < settings.minRecordDistance) {
                    return;
                }
            }
        }
        else if (recordMode == 2) {
            if (!forceAppend && !paused) {
                return;
            }
            paused = false;
        }

        if (currentTrack.points.size() < Integer.MAX_VALUE) {
            currentTrack.points.add(point);
        }

        if (settings.smoothingEnabled) {
            // After a resume the validator restarts at the new point; otherwise filterLatestPoint
            // may remove earlier points it rejects.
            if ((this.pendingFlags & 1) == 1) {
                routeValidator.startTracking(currentTrack.points.size() - 1, currentTrack.points);
            }
            else {
                filterLatestPoint(currentTrack.points.size() - 1);
            }
        }
        else {
            routeValidator.stopTracking();
        }

        currentTrack.pointCount = currentTrack.points.size();

        // Cleared only here, after a point was appended; the early returns above keep the pending
        // flag for the next recorded update.
        this.pendingFlags = 0;

        if (((new Date().getTime() - lastTrackTime) / 1000L) >= this.sampleIntervalSec) {
            saveCurrentTrack();
            lastTrackTime = new Date().getTime();

            if (currentTrack.points.size() > 0) {
                TrackStats stats = new TrackStats(0L, 0.0, 99999.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 99999.0, 0.0, 0.0);
                // A single pass over the whole recording, starting from a blank running total.
                stats = this.computeSegmentStats(currentTrack.points, 0, currentTrack.points.size() - 1, stats);
                locationTracker.accumulatedAltitude = stats.accumulatedAscent;
                locationTracker.accumulatedMinusAltitude = stats.accumulatedDescent;
                locationTracker.distance = stats.distance;
            }
        }
    }

    /**
     * Returns the indices of tracks whose name or memo contains token, with tracks and routes
     * alike.
     */
    ArrayList<Integer> findTracks(String token) {
        ArrayList<Integer> pos = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).name.contains(token) || tracks.get(i).memo.contains(token)) {
                pos.add(i);
            }
        }
        return pos;
    }

    /**
     * Removes CurrentTrack.trk when it exists, without notifying fileSync.
     */
    void deleteCurrentTrackFile() {
        final File file = FileNames.getFilesFile(dataDir, "CurrentTrack.trk");
        if (file.exists()) file.delete();
    }

    void addWaypoint(Waypoint waypoint) {
        this.addWaypoint(waypoint, true);
    }

    /**
     * Uses the same token logic as searchRoutePoints, over track names and memos. Results have
     * kind 4 and the -9999 position, and are then filtered by whether the track has a point inside
     * bounds.
     */
    ArrayList<SearchResult> searchTracks(String tokenString, final SearchBounds bounds) {
        String[] tokens;
        ArrayList<SearchResult> res = new ArrayList<>();
        ArrayList<Integer> pos = new ArrayList<>();

        Pattern pt = Pattern.compile("[\t \u3000]+");

        tokens = pt.split(tokenString, 0);
        if (tokens.length > 0) {
            int index = 0;
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].equals("")) continue;
                if (index == 0) {
                    pos = findTracks(tokens[i]);
                }
                else {
                    if (pos.size() > 0) {
                        for (int j = pos.size() - 1; j >= 0; j--) {
                            int trackIndex = pos.get(j);
                            // Later tokens narrow pos, and walking backwards lets entries be
                            // removed in place.
                            if (tracks.get(trackIndex).name.contains(tokens[i]) == false && tracks.get(trackIndex).memo.contains(tokens[i]) == false) {
                                pos.remove(j);
                            }
                        }
                    }
                }
                index += 1;
            }
        }
        if (pos.size() > 0) {
            for (int k = 0; k < pos.size(); k++) {
                res.add(new SearchResult(tracks.get(pos.get(k)).name, "", 4, -9999.0, -9999.0, -9999.0, pos.get(k), -1, FileNames.prefectureIndex(tracks.get(pos.get(k)).memo), 0.0));
            }
        }
        filterTrackResults(res, bounds);
        return res;
    }

    /**
     * Deletes the track's point file and tells app.fileSync. Tracks counted as empty are skipped,
     * because saveTrackFile writes no file for them.
     */
    void deleteTrackFile(int index) {
        File file;
        if (index < 0 || index >= tracks.size()) return;
        int s = getPointCount(index);
        if (s == 0) return;

        file = FileNames.getFilesFile(dataDir, tracks.get(index).fileName);
        if (file.exists()) {
            file.delete();
            app.fileSync.onLocalFileDeleted(file);
        }
    }

    /**
     * With refreshMap, saves the waypoint table and preferences and refreshes pointNavigator,
     * which must be set.
     */
    void addWaypoint(Waypoint waypoint, boolean refreshMap) {
        if (waypoints.size() < Integer.MAX_VALUE) waypoints.add(waypoint);
        if (refreshMap) {
            this.saveWaypointTable();
            this.savePreferences();
            pointNavigator.refreshState();
        }
    }

    /**
     * Returns the indices of waypoints whose name, reading or memo contains token.
     */
    ArrayList<Integer> findWaypoints(String token) {
        ArrayList<Integer> pos = new ArrayList<>();
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).name.contains(token) || waypoints.get(i).reading.contains(token) || waypoints.get(i).memo.contains(token)) {
                pos.add(i);
            }
        }
        return pos;
    }

    /**
     * Applies edited points to a stored track. With positionsOnly, latitude, longitude and
     * altitude are copied onto the existing points, but only when both lists have the same length.
     * Otherwise the list is replaced by a deep copy. Type 0 tracks without timestamps get
     * synthetic times from computeSpeeds, and all others have their zero times filled by
     * interpolateTimes. The stats, table and point file are then saved and the track unloaded.
     */
    void updateTrackPoints(int index, ArrayList<TrackPoint> trackPoints, boolean positionsOnly) {
        if (index < 0 || index >= this.tracks.size()) return;
        ensureLoaded(index);

        if (positionsOnly) {
            if (this.tracks.get(index).points.size() == trackPoints.size()) {
                for (int i = 0; i < this.tracks.get(index).points.size(); i++) {
                    tracks.get(index).points.get(i).latitude = trackPoints.get(i).latitude;
                    tracks.get(index).points.get(i).longitude = trackPoints.get(i).longitude;
                    tracks.get(index).points.get(i).altitude = trackPoints.get(i).altitude;
                }
            }
        }
        else {
            tracks.get(index).points = copyPoints(trackPoints);
        }

        if (tracks.get(index).points.size() > 0) {
            if (tracks.get(index).type == 0 && tracks.get(index).hasTimestamps == false) {
                computeSpeeds(tracks.get(index).points);
            }
            else {
                interpolateTimes(tracks.get(index).points);
            }
        }

        updateTrackStats(tracks.get(index));

        // saveTrackTable runs while the track is still loaded, so the count it writes is the new
        // list size.
        saveTrackTable();
        saveTrackFile(index);

        unloadTrackPoints(index);
    }

    /**
     * Adopts the caller's list itself, not a copy, so unloadTrackPoints at the end also clears the
     * caller's list. An empty list removes the track and saves the table instead.
     */
    void replaceTrackPoints(ArrayList<TrackPoint> trackPoints, int index) {
        if (index < 0 || index >= tracks.size()) return;
        ensureLoaded(index);

        if (trackPoints.size() > 0) {
            if (tracks.get(index).hasTimestamps == false) {
                computeSpeeds(trackPoints);
            }
            tracks.get(index).pointCount = trackPoints.size();
            tracks.get(index).points = trackPoints;
            updateTrackStats(tracks.get(index));

            saveTrackFile(index);
            saveTrackTable();
            unloadTrackPoints(index);
        }
        else {
            removeTrack(index, true);
        }
    }

    /**
     * Uses the same token logic over waypoint name, reading and memo, checking all three for every
     * token. Results have kind 3 and the waypoint's position, and are filtered by
     * filterWaypointResults.
     */
    ArrayList<SearchResult> searchWaypoints(String tokenString, final SearchBounds bounds) {
        String[] tokens;
        ArrayList<SearchResult> res = new ArrayList<>();
        ArrayList<Integer> pos = new ArrayList<>();

        Pattern pt = Pattern.compile("[\t \u3000]+");

        tokens = pt.split(tokenString, 0);
        if (tokens.length > 0) {
            int index = 0;
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].equals("")) continue;
                if (index == 0) {
                    pos = findWaypoints(tokens[i]);
                }
                else {
                    if (pos.size() > 0) {
                        for (int j = pos.size() - 1; j >= 0; j--) {
                            int waypointIndex = pos.get(j);
                            if (waypoints.get(waypointIndex).name.contains(tokens[i]) == false && waypoints.get(waypointIndex).reading.contains(tokens[i]) == false && waypoints.get(waypointIndex).memo.contains(tokens[i]) == false) {
                                pos.remove(j);
                            }
                        }
                    }
                }
                index += 1;
            }
        }
        if (pos.size() > 0) {
            for (int k = 0; k < pos.size(); k++) {
                res.add(new SearchResult(waypoints.get(pos.get(k)).name, waypoints.get(pos.get(k)).reading, 3, waypoints.get(pos.get(k)).latitude, waypoints.get(pos.get(k)).longitude, waypoints.get(pos.get(k)).altitude, pos.get(k), -1, FileNames.prefectureIndex(waypoints.get(pos.get(k)).memo), 0.0));
            }
        }
        filterWaypointResults(res, bounds);
        return res;
    }

    /**
     * Copies the four colour bytes of styleTrack to every valid target index, skipping invalid
     * ones. The table is saved once when targets is non-empty.
     */
    void setTrackColors(ArrayList<Integer> targets, Track styleTrack) {
        if (targets.size() > 0) {
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i) >= 0 && targets.get(i) < tracks.size()) {
                    tracks.get(targets.get(i)).red = styleTrack.red;
                    tracks.get(targets.get(i)).green = styleTrack.green;
                    tracks.get(targets.get(i)).blue = styleTrack.blue;
                    tracks.get(targets.get(i)).alpha = styleTrack.alpha;
                }
            }
            this.saveTrackTable();
        }
    }

    /**
     * Returns the Track made by TrackSmoother.smoothTrack, with a new file name and recomputed
     * stats; it is not added to the list here.
     */
    Track duplicateTrack(Track source) {
        Track clone;

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        clone = new TrackSmoother().smoothTrack(source);

        clone.fileName = uniqueTrackName("T" + sdf.format(date)) + ".trk";
        updateTrackStats(clone);

        return clone;
    }

    /**
     * Fills points whose time is 0 from the timed points around them, and their speeds too. A run
     * between two timed points is spread linearly, so times 100, 0, 0, 400 become 100, 200, 300,
     * 400. Untimed points before the first timed one copy its time and speed, and those after the
     * last timed one copy that. Lists with fewer than two points, or with no timed point, are left
     * unchanged.
     */
    void interpolateTimes(ArrayList<TrackPoint> trackPoints) {
        long startTime;
        double startSpeed;
        ArrayList<Integer> indices = new ArrayList<>();

        if (trackPoints.size() < 2) return;
        startTime = trackPoints.get(0).time;
        startSpeed = trackPoints.get(0).speed;
        int lastTimed = -1;
        for (int i = 0; i < trackPoints.size(); i++) {
            if (trackPoints.get(i).time == 0L) {
                indices.add(i);
            }
            else {
                if (indices.size() > 0) {
                    for (int j = 0; j < indices.size(); j++) {
                        if (lastTimed == -1) {
                            trackPoints.get(indices.get(j)).time = trackPoints.get(i).time;
                            trackPoints.get(indices.get(j)).speed = trackPoints.get(i).speed;
                        }
                        else {
                            int length = i - lastTimed;
                            if (length != 0) {
                                long step = j + 1;
                                long span = length;
                                // The long arithmetic truncates, so uneven gaps round down to the
                                // millisecond.
                                trackPoints.get(indices.get(j)).time = (trackPoints.get(i).time - startTime) * step / span + startTime;
                                trackPoints.get(indices.get(j)).speed = (trackPoints.get(i).speed - startSpeed) * step / span + startSpeed;
                            }
                        }
                    }
                    indices.clear();
                }
                startTime = trackPoints.get(i).time;
                startSpeed = trackPoints.get(i).speed;
                lastTimed = i;
            }
        }
        if (indices.size() > 0) {
            for (int i = 0; i < indices.size(); i++) {
                if (lastTimed != -1) {
                    trackPoints.get(indices.get(i)).time = trackPoints.get(lastTimed).time;
                    trackPoints.get(indices.get(i)).speed = trackPoints.get(lastTimed).speed;
                }
            }
            indices.clear();
        }
    }

    /**
     * Stores a copy of point at pointIndex and saves the table and file. The stats are not
     * recomputed, so times and length stay as they were before the change.
     */
    void replaceTrackPoint(int index, int pointIndex, TrackPoint point) {
        if (index < 0 || index >= tracks.size()) return;

        ensureLoaded(index);

        if (pointIndex >= 0 && pointIndex < tracks.get(index).points.size()) {
            tracks.get(index).points.set(pointIndex, copyPoint(point));
            this.saveTrackTable();
            this.saveTrackFile(index);
        }

        unloadTrackPoints(index);
    }

    /**
     * Builds a new point list from orgTrack and editTrack and leaves the stored track unchanged.
     * With positionsOnly, a copy of orgTrack takes the edited positions when the lengths match;
     * otherwise editTrack is copied. Times are then rebuilt or interpolated by the same rule as in
     * updateTrackPoints, using the type and timestamp mode of the track at trackIndex, which must
     * be valid.
     */
    ArrayList<TrackPoint> mergeEditedPoints(ArrayList<TrackPoint> orgTrack, ArrayList<TrackPoint> editTrack, int trackIndex, boolean positionsOnly) {
        ArrayList<TrackPoint> newTrack;
        if (positionsOnly) {
            newTrack = copyPoints(orgTrack);
            if (newTrack.size() == editTrack.size()) {
                for (int i = 0; i < newTrack.size(); i++) {
                    newTrack.get(i).latitude = editTrack.get(i).latitude;
                    newTrack.get(i).longitude = editTrack.get(i).longitude;
                    newTrack.get(i).altitude = editTrack.get(i).altitude;
                }
            }
        }
        else {
            newTrack = copyPoints(editTrack);
        }

        if (newTrack.size() > 0) {
            if (tracks.get(trackIndex).type == 0 && tracks.get(trackIndex).hasTimestamps == false) {
                computeSpeeds(newTrack);
            }
            else {
                interpolateTimes(newTrack);
            }
        }

        return newTrack;
    }

    /**
     * Inverse of toMinuteKey: the key divided by 100000 is the latitude index and the remainder is
     * the longitude index. The result is returned longitude first, like toMinuteIndex, so
     * 753019155 gives (19155, 7530).
     */
    FileNames.IntPair fromMinuteIndex(int groupId) {
        int lat = groupId / 100000;
        int lon = groupId % 100000;

        return new FileNames.IntPair(lon, lat);
    }

    /**
     * Copies the editable fields from info, and the category only when categoryTable knows it. The
     * table is saved.
     */
    void updateTrackInfo(int index, Track info) {
        if (index < 0 || index >= tracks.size()) return;

        tracks.get(index).name = info.name;
        tracks.get(index).memo = info.memo;
        tracks.get(index).rate = info.rate;
        tracks.get(index).red = info.red;
        tracks.get(index).green = info.green;
        tracks.get(index).blue = info.blue;
        tracks.get(index).alpha = info.alpha;
        tracks.get(index).lineWidth = info.lineWidth;

        if (this.categoryTable.contains(info.category)) {
            tracks.get(index).category = info.category;
        }
        this.saveTrackTable();
    }

    /**
     * For each point, sums the step distances and height changes, starting with the step into that
     * point, until at least 30 m are covered, and stores rise × 100 / run as a percentage. Steps
     * of 10 m rising 1 m each give 3 m over 30 m, which is 10 percent. Points with less than 30 m
     * of path left keep 0. Results are appended, so gradients must be empty on entry for the
     * indices to line up.
     */
    void computeGradients(ArrayList<TrackPoint> trackPoints, ArrayList<Double> gradients) {
        ArrayList<Double> distances = new ArrayList<>();
        ArrayList<Double> altDiffs = new ArrayList<>();
        GeoCalculator geoCalc = new GeoCalculator();

        gradients.add(0.0);
        distances.add(0.0);
        altDiffs.add(0.0);

        if (trackPoints.size() > 1) {
            for (int i = 1; i < trackPoints.size(); i++) {
                gradients.add(0.0);
                distances.add(geoCalc.distance(trackPoints.get(i).latitude, trackPoints.get(i).longitude, trackPoints.get(i - 1).latitude, trackPoints.get(i - 1).longitude));

                double v = trackPoints.get(i).altitude > -9999.0 ? trackPoints.get(i).altitude : 0.0;
                v -= trackPoints.get(i - 1).altitude > -9999.0 ? trackPoints.get(i - 1).altitude : 0.0;
                altDiffs.add(v);
            }
        }

        // gradient in percent over at least 30 m ahead
        double sumDist = 0.0;
        double sumAlt = 0.0;
        for (int i = 0; i < trackPoints.size(); i++) {
            sumDist = 0.0;
            sumAlt = 0.0;
            for (int j = i; j < trackPoints.size(); j++) {
                sumDist += distances.get(j);
                sumAlt += altDiffs.get(j);
                if (sumDist >= 30.0) {
                    if (sumDist != 0.0) {
                        gradients.set(i, sumAlt * 100.0 / sumDist);
                    }
                    sumDist = 0.0;
                    sumAlt = 0.0;
                    break;
                }
            }
        }
    }

    /**
     * Returns wptPrefix followed by wptCounter zero-padded to wptDigit digits, so prefix WP, 3
     * digits and counter 18 give WP018. With wptDigit 0 the prefix is dropped and three digits are
     * used, so 5 gives 005. Wider counters are not cut, so 1000 with 3 digits gives WP1000.
     */
    String nextWaypointName() {
        if (wptDigit > 0) {
            String format = "%0" + String.format(Locale.US, "%d", wptDigit) + "d";
            return wptPrefix + String.format(Locale.US, format, wptCounter);
        }
        return String.format(Locale.US, "%03d", wptCounter);
    }

    /**
     * Copies styleTrack.rate to every valid target; the table is saved once when targets is
     * non-empty.
     */
    void setTrackRates(ArrayList<Integer> targets, Track styleTrack) {
        if (targets.size() > 0) {
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i) >= 0 && targets.get(i) < tracks.size()) {
                    tracks.get(targets.get(i)).rate = styleTrack.rate;
                }
            }
            this.saveTrackTable();
        }
    }

    /**
     * Summarises the points from sectStart to sectEnd inclusive and merges in the sums already
     * held in totals. A caller can feed a track one section at a time, or pass a blank TrackStats for a
     * single pass. Altitudes at the -9999 sentinel count as 0 m. Distances come from geoCalculator
     * method 2.
     */
    TrackStats computeSegmentStats(ArrayList<TrackPoint> trackPoints, int sectStart, int sectEnd, TrackStats totals) {
        // Running values for this section; the first point replaces them below.
        TrackStats stats = new TrackStats(0L, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 99999.0, 0.0, 0.0);
        int rise = 0;
        int base = sectStart;
        int rateBase = base;
        int i = rateBase;
        int fall = 0;
        int riseAmount = 0;
        int fallAmount = 0;
        int lastElevation = 0;
        int rateElevation = 0;
        long riseDuration = 0L;
        long fallDuration = 0L;
        while (true) {
            double altitude = 0.0;
            if (i > sectEnd) {
                break;
            }
            // The point after one flagged 0x2 takes the else branch, so gaps between segments add
            // no time, distance or climb.
            if (i >= sectStart + 1) {
                int prev = i - 1;
                if ((trackPoints.get(prev).flags & 0x2) != 0x2) {
                    double alt = trackPoints.get(i).altitude;
                    if (alt <= -9999.0) {
                        alt = 0.0;
                    }
                    // The altitude is rounded half away from zero to whole metres, and these
                    // integers are used for climb counting.
                    int elevation = (int) (alt >= 0.0 ? alt + 0.5 : alt - 0.5);
                    if (stats.minAltitude > alt) stats.minAltitude = alt;
                    if (stats.maxAltitude < alt) stats.maxAltitude = alt;
                    stats.duration += trackPoints.get(i).time - trackPoints.get(prev).time;
                    if (stats.maxSpeed < trackPoints.get(i).speed) stats.maxSpeed = trackPoints.get(i).speed;
                    if (stats.minSpeed > trackPoints.get(i).speed) stats.minSpeed = trackPoints.get(i).speed;
                    // dist is measured from base, the last accepted sample, while
                    // accumulatedDistance always adds the step from the previous point.
                    double dist = geoCalculator.distanceByMethod(trackPoints.get(i).latitude, trackPoints.get(i).longitude, trackPoints.get(base).latitude, trackPoints.get(base).longitude, 2);
                    if (base != prev) {
                        stats.accumulatedDistance += geoCalculator.distanceByMethod(trackPoints.get(i).latitude, trackPoints.get(i).longitude, trackPoints.get(prev).latitude, trackPoints.get(prev).longitude, 2);
                    }
                    else {
                        stats.accumulatedDistance += dist;
                    }
                    // A point becomes a sample when it is at least 50 m from base, moving at
                    // 2.777... m/s or more, or the last point of the section. Points in between
                    // only feed the time, the extremes and accumulatedDistance.
                    if (dist >= 50.0 || trackPoints.get(i).speed >= 2.7777777777777777 || i == sectEnd) {
                        int diff = elevation - lastElevation;
                        // Height changes under 2 m are dropped, and lastElevation moves on anyway
                        // below, so steady 1 m steps from 100 to 103 add no ascent.
                        if (Math.abs(diff) >= 2) {
                            if (elevation > lastElevation) {
                                rise += diff;
                            }
                            else if (elevation < lastElevation) {
                                fall += diff;
                            }
                            // rateBase is -1 right after a segment break, so the first sample of a
                            // segment adds no rate time. A change counts toward climb speed only
                            // at 0.01388... m per second or more.
                            if (rateBase >= 0) {
                                int rateDiff = elevation - rateElevation;
                                long duration = trackPoints.get(i).time - trackPoints.get(rateBase).time;
                                if (duration != 0L && Math.abs((double) rateDiff / duration * 1000.0) >= 0.013888888888888888) {
                                    if (elevation > rateElevation) {
                                        riseDuration += duration;
                                        riseAmount += rateDiff;
                                    }
                                    else if (elevation < rateElevation) {
                                        fallDuration += duration;
                                        fallAmount += rateDiff;
                                    }
                                }
                            }
                        }
                        // surfaceDistance adds the slope length, the hypot of the straight
                        // distance and the height change; an unknown current altitude counts as 0.
                        double baseAlt = trackPoints.get(base).altitude;
                        double curAlt = trackPoints.get(i).altitude;
                        if (baseAlt <= -9999.0) {
                            baseAlt = 0.0;
                        }
                        if (!(curAlt <= -9999.0)) {
                            altitude = curAlt;
                        }
                        double altDiff = altitude - baseAlt;
                        stats.distance += dist;
                        stats.surfaceDistance += Math.hypot(dist, altDiff);
                        lastElevation = elevation;
                        rateElevation = lastElevation;
                        base = i;
                        rateBase = base;
                    }
                }
                else {
                    // The next segment is measured from its own first point.
                    base = i;
                    double gapAlt = trackPoints.get(i).altitude <= -9999.0 ? 0.0 : trackPoints.get(i).altitude;
                    lastElevation = (int) (gapAlt >= 0.0 ? gapAlt + 0.5 : gapAlt - 0.5);
                    rateBase = -1;
                }
            }
            else {
                // First point of the section: it resets stats, so the extremes start from this
                // point's altitude and speed rather than from zero.
                double alt = trackPoints.get(i).altitude;
                if (alt <= -9999.0) {
                    alt = 0.0;
                }
                lastElevation = (int) (alt >= 0.0 ? alt + 0.5 : alt - 0.5);
                stats = new TrackStats(0L, alt, alt, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, trackPoints.get(i).speed, trackPoints.get(i).speed, 0.0, 0.0);
                rateElevation = lastElevation;
                base = i;
            }
            i++;
        }
        // Ascent is positive and descent negative, because fall sums negative differences.
        double ascent = stats.accumulatedAscent = rise;
        double descent = stats.accumulatedDescent = fall;
        if (riseDuration != 0L) {
            // Climb speeds are metres per second: riseAmount over riseDuration in milliseconds,
            // times 1000.
            stats.climbSpeedPlus = (double) riseAmount / riseDuration * 1000.0;
        }
        if (fallDuration != 0L) {
            stats.climbSpeedMinus = (double) fallAmount / fallDuration * 1000.0;
        }
        if (totals.maxAltitude > stats.maxAltitude) stats.maxAltitude = totals.maxAltitude;
        if (totals.minAltitude < stats.minAltitude) stats.minAltitude = totals.minAltitude;
        if (totals.altitude > stats.altitude) stats.altitude = totals.altitude;
        // The altitude range is recomputed from the merged extremes.
        stats.altitude = stats.maxAltitude - stats.minAltitude;
        long elapsed = stats.duration += totals.duration;
        stats.accumulatedDistance += totals.accumulatedDistance;
        stats.surfaceDistance += totals.surfaceDistance;
        double distance = stats.distance + totals.distance;
        stats.distance = distance;
        double totalAscent = stats.accumulatedAscent = ascent + totals.accumulatedAscent;
        double totalDescent = descent + totals.accumulatedDescent;
        stats.accumulatedDescent = totalDescent;
        // Merges the climb speed with the earlier totals by recovering their climb time. For
        // example, 100 m at 0.5 m/s is 200000 ms; with a further 50 m over 100000 ms of rise time
        // here, the result is 150 / 300000 × 1000 = 0.5 m/s.
        if (totals.climbSpeedPlus != 0.0) {
            double prevDuration = totals.accumulatedAscent / totals.climbSpeedPlus * 1000.0;
            if ((long) prevDuration + riseDuration != 0L) {
                stats.climbSpeedPlus = totalAscent / (prevDuration + riseDuration) * 1000.0;
            }
        }
        if (totals.climbSpeedMinus != 0.0) {
            double prevDuration = totals.accumulatedDescent / totals.climbSpeedMinus * 1000.0;
            if ((long) prevDuration + fallDuration != 0L) {
                stats.climbSpeedMinus = totalDescent / (prevDuration + fallDuration) * 1000.0;
            }
        }
        // averageSpeed is the merged distance over the merged time in m/s. averagePace is minutes
        // per 1000 m, so 2 m/s gives 8.33.
        if (elapsed != 0L) {
            stats.averageSpeed = distance / elapsed * 1000.0;
        }
        if (stats.averageSpeed != 0.0) {
            stats.averagePace = 1.0 / stats.averageSpeed * 1000.0 / 60.0;
        }
        if (totals.maxSpeed > stats.maxSpeed) stats.maxSpeed = totals.maxSpeed;
        if (totals.minSpeed < stats.minSpeed) stats.minSpeed = totals.minSpeed;
        return stats;
    }

    /**
     * Copies styleTrack.lineWidth to every valid target; the table is saved once when targets is
     * non-empty.
     */
    void setTrackLineWidths(ArrayList<Integer> targets, Track styleTrack) {
        if (targets.size() > 0) {
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i) >= 0 && targets.get(i) < tracks.size()) {
                    tracks.get(targets.get(i)).lineWidth = styleTrack.lineWidth;
                }
            }
            this.saveTrackTable();
        }
    }

    /**
     * Changes only the in-memory recording; nothing is saved.
     */
    void setCurrentTrackLineWidth(int width) {
        this.currentTrack.lineWidth = width;
    }

    /**
     * Packs a position into one int: the latitude index (lat + 90) × 60 times 100000, plus the
     * longitude index (lon + 180) × 60. For lat 35.5 and lon 139.25 that is 7530 × 100000 + 19155
     * = 753019155. The largest inputs, 10800 and 21600, keep the key below Integer.MAX_VALUE.
     */
    int toMinuteKey(double lat, double lon) {
        int x = (int) (((lat + 90.0) * 60.0) + 0.000001);
        int y = (int) (((lon + 180.0) * 60.0) + 0.000001);
        return (x * 100000) + y;
    }

    /**
     * Stores a copy of waypoint, so later changes to the argument do not reach the list, then
     * saves the table and refreshes pointNavigator.
     */
    void replaceWaypoint(int index, Waypoint waypoint) {
        if (index < 0 || index >= waypoints.size()) return;

        waypoints.set(index, copyWaypointData(waypoint));

        this.saveWaypointTable();
        this.pointNavigator.refreshState();
    }

    /**
     * Sorts the selected tracks by start time and returns false when any track ends after the next
     * one starts; touching times, such as an end of 100 and a start of 100, pass. With zero or one
     * selected track the result is true. selected must have an entry for every track.
     */
    boolean areTracksSequential(ArrayList<Boolean> selected) {
        ArrayList<TimedIndex> temp = new ArrayList<TimedIndex>();
        long t;
        temp.clear();
        for (int i = 0; i < tracks.size(); i++) {
            if (selected.get(i)) {
                t = tracks.get(i).startTime;
                temp.add(new TimedIndex(i, t));
            }
        }
        // Compares start times the way Long.compare does. Collections.sort is stable, so tracks
        // with equal start times keep their list order.
        Collections.sort(temp, new Comparator<TimedIndex>() {
            @Override
            public int compare(TimedIndex first, TimedIndex second) {
                long firstTime = first.time;
                long secondTime = second.time;
                if (firstTime == secondTime) {
                    return 0;
                }
                else if (firstTime < secondTime) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
        });

        for (int i = 1; i < temp.size(); i++) {
            if (tracks.get(temp.get(i - 1).index).endTime > tracks.get(temp.get(i).index).startTime) {
                return false;
            }
        }
        return true;
    }

    /**
     * Climb rate of the recording in metres per second. It starts from the last point, walks back
     * to the first point at least 120 s older, and divides the height change by the whole seconds
     * between them. For example, 30 m over 130500 ms gives 30 / 130 ≈ 0.23. Returns 0 when no
     * point is that old.
     */
    double currentClimbRate() {
        long lastTime = 0L;
        double lastAlt = 0.0;
        for (int i = currentTrack.points.size() - 1; i >= 0; i--) {
            if (lastTime == 0L) {
                lastTime = currentTrack.points.get(i).time;
                lastAlt = currentTrack.points.get(i).altitude;
            }
            else {
                long diffTime = lastTime - currentTrack.points.get(i).time;
                double diffTimeMs = diffTime;
                if (diffTimeMs >= 120000.0) {
                    double altDiff = lastAlt - currentTrack.points.get(i).altitude;
                    if (diffTimeMs != 0.0) {
                        return altDiff / (diffTime / 1000L);
                    }
                }
            }
        }
        return 0.0;
    }

    /**
     * Copies waypoint.icon to each valid target, then saves and refreshes once when targets is
     * non-empty.
     */
    void setWaypointIcons(ArrayList<Integer> targets, Waypoint waypoint) {
        if (targets.size() > 0) {
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i) >= 0 && targets.get(i) < waypoints.size()) {
                    waypoints.get(targets.get(i)).icon = waypoint.icon;
                }
            }
            this.saveWaypointTable();
            this.pointNavigator.refreshState();
        }
    }

    /**
     * The bounds are inclusive, so exactly ±90 and ±180 are valid.
     */
    boolean isValidLatLon(double lat, double lon) {
        if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * For a loaded track the live list size counts; otherwise the pointCount kept from the table
     * or from the last unload.
     */
    int getPointCount(int index) {
        if (index < 0 || index >= this.tracks.size()) return 0;

        if (tracks.get(index).loaded) {
            int count = tracks.get(index).pointCount;
            tracks.get(index).points.size();
            return tracks.get(index).points.size();
        }
        else {
            return tracks.get(index).pointCount;
        }
    }

    /**
     * Copies waypoint.marked to each valid target, then saves and refreshes once when targets is
     * non-empty.
     */
    void setWaypointMarks(ArrayList<Integer> targets, Waypoint waypoint) {
        if (targets.size() > 0) {
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i) >= 0 && targets.get(i) < waypoints.size()) {
                    waypoints.get(targets.get(i)).marked = waypoint.marked;
                }
            }
            this.saveWaypointTable();
            this.pointNavigator.refreshState();
        }
    }

    /**
     * True when every selected track has the same hasTimestamps value, including when no track is
     * selected.
     */
    boolean haveSameTimeMode(ArrayList<Boolean> selected) {
        boolean first = true;
        boolean mode = true;
        for (int i = 0; i < tracks.size(); i++) {
            if (selected.get(i)) {
                if (first) {
                    mode = tracks.get(i).hasTimestamps;
                    first = false;
                }
                else {
                    if (mode != tracks.get(i).hasTimestamps) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Grid key from the level-10 tile position given by FileNames.latLonToTile, packed by
     * packGridKey; out-of-range coordinates give 0. Tile (900, 400) gives 900 × 65536 + 400 =
     * 58982800.
     */
    int toGridKey(double lat, double lon) {
        FileNames.LatLon coord;

        if (!isValidLatLon(lat, lon)) return 0;

        coord = FileNames.latLonToTile(lat, lon, 10);
        return packGridKey((int) coord.lat, (int) coord.lon);
    }

    /**
     * Appends a reversed copy of a track. Its points run last to first with the segment start and
     * end marks swapped, and hasTimestamps is false. The callback runs after saving. An invalid
     * index adds nothing and skips the callback.
     */
    void reverseTrack(int trackIndex, final ValueProvider<Boolean> callback) {
        Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, SettingsStore.getInstance().trackLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        newTrack.fileName = uniqueTrackName("T" + sdf.format(date)) + ".trk";

        if (trackIndex >= 0 && trackIndex < tracks.size()) {
            ensureLoaded(trackIndex);
            newTrack.name = "(逆順)" + tracks.get(trackIndex).name;
            newTrack.loaded = true;
            newTrack.visible = true;
            newTrack.category = tracks.get(trackIndex).category;
            newTrack.type = tracks.get(trackIndex).type;
            newTrack.lineWidth = tracks.get(trackIndex).lineWidth;

            newTrack.red = tracks.get(trackIndex).red;
            newTrack.green = tracks.get(trackIndex).green;
            newTrack.blue = tracks.get(trackIndex).blue;
            newTrack.alpha = tracks.get(trackIndex).alpha;
            newTrack.hasTimestamps = false;

            newTrack.points.clear();
            long time = new Date().getTime();
            for (int i = tracks.get(trackIndex).points.size() - 1; i >= 0; i--) {
                TrackPoint source = tracks.get(trackIndex).points.get(i);
                newTrack.points.add(copyPoint(source));

                int lastIndex = newTrack.points.size() - 1;
                // segment start and end marks swap when the order is reversed
                if ((newTrack.points.get(lastIndex).flags & 0x3) != 0x3) {
                    TrackPoint last;
                    if ((newTrack.points.get(lastIndex).flags & 0x2) == 0x2) {
                        newTrack.points.get(lastIndex).flags &= ~2;
                        last = newTrack.points.get(lastIndex);
                        last.flags = (byte) (last.flags | 0x1);
                    }
                    else if ((newTrack.points.get(lastIndex).flags & 0x1) == 0x1) {
                        newTrack.points.get(lastIndex).flags &= ~1;
                        last = newTrack.points.get(lastIndex);
                        last.flags = (byte) (0x2 | last.flags);
                    }
                }

                // Every point first gets the same current time; computeSpeeds then rewrites all
                // times after the first.
                if (lastIndex >= 0) {
                    newTrack.points.get(lastIndex).time = time;
                }
            }

            // 速度再計算
            if (newTrack.points.size() > 0) {
                computeSpeeds(newTrack.points);
            }

            // 軌跡情報更新
            updateTrackStats(newTrack);

            if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);
            saveTrackFile(this.tracks.size() - 1);
            saveTrackTable();
            unloadTrackPoints(trackIndex);

            this.historyLog.clearType(this.tracks.get(trackIndex).type);
            this.historyLog.add(this.tracks.size() - 1, this.tracks.get(trackIndex).type, this.tracks.get(this.tracks.size() - 1).category);

            if (callback != null) {
                callback.get();
            }
        }
    }

    /**
     * Appends a smoothed duplicate from duplicateTrack, with prefix in front of the name when
     * prefix is not empty, and returns its index, or -1 for an invalid index. Both the source and
     * the duplicate are unloaded afterwards.
     */
    int duplicateTrackWithPrefix(int index, String prefix) {
        int newIndex = -1;
        if (index < 0 || index >= tracks.size()) return newIndex;

        ensureLoaded(index);

        Track newTrack;
        newTrack = duplicateTrack(tracks.get(index));
        updateTrackStats(newTrack);
        if (prefix.equals("") == false) {
            newTrack.name = prefix + newTrack.name;
        }
        newTrack.visible = true;

        if (this.tracks.size() < Integer.MAX_VALUE) {
            this.tracks.add(newTrack);
            newIndex = this.tracks.size() - 1;
        }
        this.saveTrackFile(newIndex);
        saveTrackTable();

        unloadTrackPoints(index);
        unloadTrackPoints(newIndex);
        this.historyLog.clearType(this.tracks.get(index).type);
        this.historyLog.add(this.tracks.size() - 1, this.tracks.get(index).type, this.tracks.get(this.tracks.size() - 1).category);
        return newIndex;
    }

    /**
     * xCell fills the upper 16 bits and yCell the lower 16, so yCell must lie in 0..65535; (3, 5)
     * gives 196613.
     */
    int packGridKey(int xCell, int yCell) {
        return (xCell << 16) | yCell;
    }

    /**
     * Replaces the altitudes of the target tracks' points with elevation values at level 14 where
     * getElevation already returns one. For an absent value it asks demMap to fetch the tile and
     * posts a retry that reads the value again and sets the altitude if it is there by then.
     * callback is posted with postToMain after all points are handled. Tracks are left loaded and
     * nothing is saved here, so the caller writes the results. map must be set.
     */
    void updateElevations(final ArrayList<Integer> targets, final ValueProvider<Boolean> callback) {
        if (targets.size() > 0) {
            for (int i = 0; i < targets.size(); i++) {
                final int trackIndex = targets.get(i);

                ensureLoaded(trackIndex);

                for (int j = 0; j < tracks.get(trackIndex).pointCount && !FileNames.isInJapan(tracks.get(trackIndex).points.get(j).latitude, tracks.get(trackIndex).points.get(j).longitude); j++) {
                }

                for (int j = 0; j < tracks.get(trackIndex).pointCount; j++) {
                    final FileNames.LatLon pos = FileNames.latLonToTile(tracks.get(trackIndex).points.get(j).latitude, tracks.get(trackIndex).points.get(j).longitude, 14);
                    if (pos.lat >= 0.0 && pos.lon >= 0.0) {
                        Integer elevation = map.demMap.getElevation(pos.lat, pos.lon, 14);
                        if (elevation != null) {
                            // The value is divided by 100, so 12345 becomes 123.45.
                            tracks.get(trackIndex).points.get(j).altitude = elevation / 100.0;
                        }
                        else {
                            // load the tile and retry in the background
                            map.demMap.fetchTile((int) pos.lat, (int) pos.lon, 14, null, null, null, null);
                            final int pointIndex = j;
                            ValueProvider<Boolean> retry = new ValueProvider<Boolean>() {
                                @Override
                                public Boolean get() {
                                    // The retry looks the track up again by index when it runs, so
                                    // the track must then still be loaded and at the same index.
                                    DEMMap demMap = TrackStore.this.map.demMap;
                                    Integer value = demMap.getElevation(pos.lat, pos.lon, 14);
                                    if (value != null) {
                                        TrackStore.this.tracks.get(trackIndex).points.get(pointIndex).altitude = value / 100.0;
                                    }
                                    return Boolean.TRUE;
                                }
                            };
                            map.demMap.postDone(retry);
                        }
                    }
                }
            }

            if (callback != null) {
                map.demMap.postToMain(callback);
            }
        }
    }

    /**
     * Clears the segment start and end bits on every point, making the track one unbroken line,
     * then refreshes the times, stats and files.
     */
    void clearSegmentBreaks(int index) {
        if (index < 0 || index >= tracks.size()) return;
        this.ensureLoaded(index);
        for (int i = 0; i < tracks.get(index).points.size(); i++) {
            tracks.get(index).points.get(i).flags &= ~3;
        }
        if (tracks.get(index).points.size() > 0 && tracks.get(index).hasTimestamps == false) {
            computeSpeeds(tracks.get(index).points);
        }
        updateTrackStats(tracks.get(index));
        saveTrackFile(index);
        saveTrackTable();
        unloadTrackPoints(index);
    }

    /**
     * Writes the recording's points to CurrentTrack.trk, replacing that file, after
     * locationTracker saves its own state; an empty recording writes nothing. locationTracker must
     * be set.
     */
    void saveCurrentTrack() {
        if (currentTrack.points.size() == 0) return;

        locationTracker.saveState();

        FileNames.ensureFilesDir(dataDir);

        final File file = FileNames.getFilesFile(dataDir, "CurrentTrack.trk");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        }
        catch (Exception e) {
            return;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);

        writePoints(currentTrack.points, dos);
    }

    /**
     * Joins the selected tracks in start-time order into a new track named and styled after the
     * earliest one, and returns its index, or -1 when none is selected. plain becomes
     * hasTimestamps, and times are rebuilt by computeSpeeds only when plain is false. selected
     * must have an entry for every track.
     */
    int joinSelectedTracks(ArrayList<Boolean> selected, boolean plain) {
        SettingsStore settings = SettingsStore.getInstance();
        Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, settings.trackLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        int source;
        ArrayList<TimedIndex> temp = new ArrayList<TimedIndex>();
        long t;
        temp.clear();
        for (int i = 0; i < tracks.size(); i++) {
            if (selected.get(i)) {
                t = tracks.get(i).startTime;
                temp.add(new TimedIndex(i, t));
            }
        }
        if (temp.size() <= 0) return -1;

        Collections.sort(temp, new Comparator<TimedIndex>() {
            @Override
            public int compare(TimedIndex first, TimedIndex second) {
                long firstTime = first.time;
                long secondTime = second.time;
                if (firstTime == secondTime) {
                    return 0;
                }
                else if (firstTime < secondTime) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
        });
        source = temp.get(0).index;
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        newTrack.fileName = uniqueTrackName("T" + sdf.format(date)) + ".trk";
        newTrack.name = "(接続)" + tracks.get(source).name;
        newTrack.red = tracks.get(source).red;
        newTrack.green = tracks.get(source).green;
        newTrack.blue = tracks.get(source).blue;
        newTrack.alpha = tracks.get(source).alpha;
        newTrack.loaded = true;
        newTrack.visible = true;
        newTrack.category = tracks.get(source).category;
        newTrack.type = tracks.get(source).type;
        newTrack.hasTimestamps = plain;
        newTrack.lineWidth = settings.trackLineWidth;
        newTrack.rate = tracks.get(source).rate;
        newTrack.points.clear();
        for (int i = 0; i < temp.size(); i++) {
            source = temp.get(i).index;
            ensureLoaded(source);
            for (int j = 0; j < tracks.get(source).points.size(); j++) {
                newTrack.points.add(copyPoint(tracks.get(source).points.get(j)));
                // For type 0, the first point of each later piece gets 0x1 and the last point of
                // each earlier piece gets 0x2, so the pieces stay separate segments. Routes are
                // joined as one continuous line.
                if (newTrack.type == 0) {
                    if (i != 0 && j == 0) {
                        newTrack.points.get(newTrack.points.size() - 1).flags |= 0x1;
                    }
                    if (i != temp.size() - 1 && j == tracks.get(source).points.size() - 1) {
                        newTrack.points.get(newTrack.points.size() - 1).flags |= 0x2;
                    }
                }
            }
            unloadTrackPoints(source);
        }

        // 速度再計算
        if (newTrack.points.size() > 0 && plain == false) {
            computeSpeeds(newTrack.points);
        }

        // 軌跡情報更新
        updateTrackStats(newTrack);
        if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);

        int newIndex = this.tracks.size() - 1;
        saveTrackFile(newIndex);
        saveTrackTable();

        // source is now the last joined track, whose type labels the history entry.
        this.historyLog.clearType(this.tracks.get(source).type);
        this.historyLog.add(this.tracks.size() - 1, this.tracks.get(source).type, this.tracks.get(this.tracks.size() - 1).category);
        return newIndex;
    }

    /**
     * Returns the index of the point nearest to (lat, lon) among the points inside the box spanned
     * by the two corners, which may be given in either order. The distance is plain Euclidean
     * distance in degrees, so a degree of latitude and a degree of longitude weigh the same.
     * Returns -1 when no point lies in the box.
     */
    int findNearestPoint(ArrayList<TrackPoint> trackPoints, double lat, double lon, double lat0, double lon0, double lat1, double lon1) {
        double maxLat;
        double minLat;
        if (lat0 < lat1) {
            maxLat = lat1;
            minLat = lat0;
        }
        else {
            maxLat = lat0;
            minLat = lat1;
        }
        double minLon;
        double maxLon;
        if (lon0 > lon1) {
            minLon = lon1;
            maxLon = lon0;
        }
        else {
            minLon = lon0;
            maxLon = lon1;
        }

        double distance;
        double distanceMin = 9999.0;
        int nearest = -1;
        for (int i = 0; i < trackPoints.size(); i++) {
            if (maxLat >= trackPoints.get(i).latitude && minLat <= trackPoints.get(i).latitude && minLon <= trackPoints.get(i).longitude && maxLon >= trackPoints.get(i).longitude) {
                distance = Math.hypot(Math.abs(trackPoints.get(i).latitude - lat), Math.abs(trackPoints.get(i).longitude - lon));
                if (distanceMin > distance) {
                    distanceMin = distance;
                    nearest = i;
                }
            }
        }
        return nearest;
    }

    /**
     * Writes the points to EditTrack.trk for loadEditTrack, replacing any earlier file.
     */
    void saveEditTrack(final ArrayList<TrackPoint> trackPoints) {

        FileNames.ensureFilesDir(dataDir);

        final File file = FileNames.getFilesFile(dataDir, "EditTrack.trk");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        }
        catch (Exception e) {
            return;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);

        writePoints(trackPoints, dos);
    }

    /**
     * Works like joinSelectedTracks, but joins targets in the given order and takes hasTimestamps
     * from the first target, rebuilding times only when that is false. Returns -1 for an empty
     * targets list, and every target must be a valid index.
     */
    int joinTracks(ArrayList<Integer> targets) {
        SettingsStore settings = SettingsStore.getInstance();
        Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, settings.trackLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        if (targets.size() < 1) return -1;
        int source = targets.get(0);

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        newTrack.fileName = uniqueTrackName("T" + sdf.format(date)) + ".trk";
        newTrack.name = "(接続)" + tracks.get(source).name;
        newTrack.red = tracks.get(source).red;
        newTrack.green = tracks.get(source).green;
        newTrack.blue = tracks.get(source).blue;
        newTrack.alpha = tracks.get(source).alpha;
        newTrack.loaded = true;
        newTrack.visible = true;
        newTrack.category = tracks.get(source).category;
        newTrack.type = tracks.get(source).type;
        newTrack.hasTimestamps = tracks.get(source).hasTimestamps;
        newTrack.lineWidth = settings.trackLineWidth;
        newTrack.rate = tracks.get(source).rate;
        newTrack.points.clear();
        for (int i = 0; i < targets.size(); i++) {
            source = targets.get(i);
            ensureLoaded(source);
            for (int j = 0; j < tracks.get(source).points.size(); j++) {
                newTrack.points.add(copyPoint(tracks.get(source).points.get(j)));
                if (newTrack.type == 0) {
                    if (i != 0 && j == 0) {
                        newTrack.points.get(newTrack.points.size() - 1).flags |= 0x1;
                    }
                    if (i != targets.size() - 1 && j == tracks.get(source).points.size() - 1) {
                        newTrack.points.get(newTrack.points.size() - 1).flags |= 0x2;
                    }
                }
            }
            unloadTrackPoints(source);
        }

        // 速度再計算
        if (newTrack.points.size() > 0 && newTrack.hasTimestamps == false) {
            computeSpeeds(newTrack.points);
        }

        // 軌跡情報更新
        updateTrackStats(newTrack);
        if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);

        int newIndex = this.tracks.size() - 1;
        saveTrackFile(newIndex);
        saveTrackTable();
        this.historyLog.clearType(this.tracks.get(source).type);
        this.historyLog.add(this.tracks.size() - 1, this.tracks.get(source).type, this.tracks.get(this.tracks.size() - 1).category);
        return newIndex;
    }

    /**
     * Sum of the method-2 distances between neighbouring points, including the jump across each
     * segment break; computeSegmentStats leaves such jumps out.
     */
    double computeTotalDistance(ArrayList<TrackPoint> trackPoints) {
        double totalDist = 0.0;
        GeoCalculator geoCalc = new GeoCalculator();
        for (int i = 0; i < trackPoints.size(); i++) {
            if (i > 0) {
                totalDist += geoCalc.distanceByMethod(trackPoints.get(i).latitude, trackPoints.get(i).longitude, trackPoints.get(i - 1).latitude, trackPoints.get(i - 1).longitude, 2);
            }
        }
        return totalDist;
    }

    /**
     * Writes tracks (exportType 0) or waypoints (exportType 2) as GeoJSON to filename: in the app
     * files directory when internal is true, otherwise in a newly emptied temp/features folder.
     * Any other exportType leaves an empty file. The result is false only when the file cannot be
     * opened; otherwise it carries the absolute path.
     */
    FileNames.StringResult exportToFile(String filename, int index, int exportType, int filter, boolean internal) {
        File file;
        if (internal) {
            File filesDir = AppContext.getInstance().getContext().getFilesDir();
            file = new File(filesDir, filename);
        }
        else {
            FileNames.deleteFilesEntry("temp", "features");
            FileNames.ensureNestedFilesDir("temp", "features");
            file = FileNames.getNestedFilesFile("temp", "features", filename);
        }

        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
            }
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            return new FileNames.StringResult(false, "");
        }
        // OutputStreamWriter without a charset uses the platform default.
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        BufferedWriter bw = new BufferedWriter(osw);
        try {
            if (exportType == 0) writeTracksGeoJson(index, bw, filter);
            else if (exportType == 2) writeWaypointsGeoJson(index, bw, filter);
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bw.close();
            } catch (Exception e) {
            }
        }

        return new FileNames.StringResult(true, file.getAbsolutePath());
    }

    /**
     * Runs the smoothing check for the point at sequence in the recording. The first point only
     * anchors the validator. When the newest segment fails the check, the points after the
     * validator's index up to sequence - 2 are removed and the validator is re-anchored on the
     * point before the newest. With index 3 and sequence 8, points 6, 5 and 4 go, leaving the old
     * points 7 and 8 at 4 and 5. With sequence 1 nothing is removed. Returns true when the check
     * failed.
     */
    boolean filterLatestPoint(int sequence) {
        SettingsStore settings = SettingsStore.getInstance();

        if (sequence == 0) {
            routeValidator.startTracking(sequence, this.currentTrack.points);
        }
        else if (!routeValidator.isSegmentValid(sequence, currentTrack.points, settings.smoothingThreshold)) {
            if (sequence > 1) {
                for (int i = sequence - 2; i > routeValidator.getIndex(); i--) {
                    currentTrack.points.remove(i);
                }

                routeValidator.startTracking(currentTrack.points.size() - 2, currentTrack.points);
                routeValidator.isSegmentValid(currentTrack.points.size() - 1, currentTrack.points, settings.smoothingThreshold);
            }
            return true;
        }

        return false;
    }

    /**
     * Modification time of the track's point file. File.lastModified gives 0 when the file does
     * not exist.
     */
    long trackLastModified(int index) {
        if (index < 0 || index >= tracks.size()) return 0L;
        final File file = FileNames.getFilesFile(this.dataDir, tracks.get(index).fileName);
        long time = file.lastModified();

        // 時刻が現在時刻より後（未来）を指していた場合はDBのタイムスタンプを返す
        if (new Date().getTime() < time) {
            return tracks.get(index).startTime;
        }
        return time;
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    void savePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("GPSData.wpt_counter", wptCounter);
        editor.putInt("GPSData.wpt_digit", wptDigit);
        editor.putString("GPSData.wpt_prefix", wptPrefix);
        editor.putInt("GPSData.rte_number_lower", rteNumberLower);
        editor.putInt("GPSData.rte_number_upper", rteNumberUpper);
        editor.apply();
    }

    Waypoint pointToWaypoint(int trackIndex, int sequence) {
        return pointToWaypoint(trackIndex, sequence, true);
    }

    /**
     * Writes a loaded, non-empty track's points to its own file, replacing it, and tells
     * app.fileSync. Unloaded tracks are skipped, so callers call ensureLoaded first.
     */
    void saveTrackFile(int index) {
        if (index < 0 || index >= tracks.size()) return;
        if (!tracks.get(index).loaded) return;
        int s;
        s = this.getPointCount(index);
        if (s == 0) return;

        FileNames.ensureFilesDir(dataDir);

        File file;
        file = FileNames.getFilesFile(dataDir, tracks.get(index).fileName);

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        }
        catch (Exception e) {
            return;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);

        writePoints(tracks.get(index).points, dos);

        app.fileSync.onLocalFileChanged(file);
    }

    /**
     * Builds a visible category-1 waypoint from one point of a track without adding it to the
     * list. The point's single accuracy fills both accuracy fields, and marked is false. Invalid
     * indices return the blank placeholder. With markHistory the waypoint history is cleared. The
     * track is unloaded afterwards.
     */
    Waypoint pointToWaypoint(int index, int sequence, boolean markHistory) {
        Waypoint waypoint = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1.0, -1.0, -1, false, "", null);
        if (index < 0 || index >= tracks.size()) {
            return waypoint;
        }
        ensureLoaded(index);

        if (sequence < 0 || sequence >= tracks.get(index).points.size()) {
            return waypoint;
        }

        if (markHistory) {
            this.historyLog.clearType(2);
        }

        waypoint.selected = false;
        waypoint.visible = true;
        waypoint.category = 1;
        waypoint.name = tracks.get(index).points.get(sequence).name;
        waypoint.reading = tracks.get(index).points.get(sequence).reading;
        waypoint.memo = tracks.get(index).points.get(sequence).memo;
        waypoint.latitude = tracks.get(index).points.get(sequence).latitude;
        waypoint.longitude = tracks.get(index).points.get(sequence).longitude;
        waypoint.altitude = tracks.get(index).points.get(sequence).altitude;
        waypoint.heading = tracks.get(index).points.get(sequence).heading;
        waypoint.time = tracks.get(index).points.get(sequence).time;
        waypoint.horizontalAccuracy = tracks.get(index).points.get(sequence).accuracy;
        waypoint.verticalAccuracy = tracks.get(index).points.get(sequence).accuracy;
        waypoint.icon = tracks.get(index).points.get(sequence).icon;
        waypoint.marked = false;
        waypoint.comment = tracks.get(index).points.get(sequence).comment;
        unloadTrackPoints(index);
        return waypoint;
    }

    /**
     * Returns 1 when every track in the category is visible, 0 when every one is hidden or there
     * are none, and -1 as soon as both kinds are seen.
     */
    int getTrackGroupVisibility(int trackCategory) {
        boolean anyVisible = false;
        boolean anyHidden = false;
        int value;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).category == trackCategory) {
                if (tracks.get(i).visible) {
                    if (anyHidden) return -1;
                    anyVisible = true;
                }
                else {
                    if (anyVisible) return -1;
                    anyHidden = true;
                }
            }
        }

        if (anyVisible) value = 1;
        else value = 0;

        return value;
    }

    /**
     * Writes the track index in version 107 format to a temporary file and renames that file to
     * TrackTable.dat. If writing or renaming fails, the temporary file is deleted and the old
     * table stays. An empty list deletes the table. The field order must match loadTrackTable.
     * Counts come from getPointCount, which is the live size for loaded tracks.
     */
    void saveTrackTable() {
        int s;
        FileNames.ensureFilesDir(dataDir);

        final File file = FileNames.getFilesFile(dataDir, "TrackTable.dat");
        final File tmp = FileNames.getFilesFile(dataDir, "TrackTable.dat.tmp");
        boolean written = true;
        if (this.tracks.size() == 0) {
            file.delete();
            return;
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(tmp);
        }
        catch (Exception e) {
            return;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(107);
            dos.writeInt(tracks.size());
            for (int i = 0; i < tracks.size(); i++) {
                dos.writeUTF(tracks.get(i).fileName);
                dos.writeUTF(tracks.get(i).name);
                dos.writeBoolean(tracks.get(i).visible);
                dos.writeInt(tracks.get(i).category);
                dos.writeInt(tracks.get(i).type);
                dos.writeBoolean(tracks.get(i).hasTimestamps);
                dos.writeByte(tracks.get(i).red);
                dos.writeByte(tracks.get(i).green);
                dos.writeByte(tracks.get(i).blue);
                dos.writeByte(tracks.get(i).alpha);
                dos.writeInt(tracks.get(i).lineWidth);
                dos.writeLong(tracks.get(i).startTime);
                dos.writeLong(tracks.get(i).endTime);
                dos.writeUTF(tracks.get(i).memo);
                dos.writeInt(tracks.get(i).rate);
                dos.writeDouble(tracks.get(i).length);
                s = getPointCount(i);
                dos.writeInt(s);
            }
        }
        catch (Exception e) {
            written = false;
        } finally {
            try {
                dos.close();
            }
            catch (Exception e) {
                written = false;
            }
        }
        if (!written || !tmp.renameTo(file)) {
            tmp.delete();
            return;
        }
        app.fileSync.onLocalFileChanged(file);
    }

    /**
     * Appends every point of a route as a visible category-1 waypoint, copying names, position,
     * time and icon, then saves the waypoint table once. Each point's accuracy fills both accuracy
     * fields.
     */
    void routeToWaypoints(int index) {
        if (index < 0 || index >= tracks.size()) return;

        ensureLoaded(index);

        this.historyLog.clearType(2);
        for (int i = 0; i < tracks.get(index).points.size(); i++) {
            Waypoint waypoint = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1.0, -1.0, -1, false, "", null);
            waypoint.selected = false;
            waypoint.visible = true;
            waypoint.category = 1;
            waypoint.name = tracks.get(index).points.get(i).name;
            waypoint.reading = tracks.get(index).points.get(i).reading;
            waypoint.memo = tracks.get(index).points.get(i).memo;
            waypoint.latitude = tracks.get(index).points.get(i).latitude;
            waypoint.longitude = tracks.get(index).points.get(i).longitude;
            waypoint.altitude = tracks.get(index).points.get(i).altitude;
            waypoint.heading = tracks.get(index).points.get(i).heading;
            waypoint.time = tracks.get(index).points.get(i).time;
            waypoint.horizontalAccuracy = tracks.get(index).points.get(i).accuracy;
            waypoint.verticalAccuracy = tracks.get(index).points.get(i).accuracy;
            waypoint.icon = tracks.get(index).points.get(i).icon;

            this.addWaypoint(waypoint, false);
            this.historyLog.add(this.waypoints.size() - 1, 2, this.waypoints.get(this.waypoints.size() - 1).category);
        }
        unloadTrackPoints(index);
        this.saveWaypointTable();
    }

    /**
     * Returns base when base.trk does not exist, otherwise the first free name of basev0, basev1
     * and so on. The result has no extension; callers add .trk.
     */
    String uniqueTrackName(String base) {
        File f;
        String fPrefix = base;

        f = FileNames.getFilesFile(dataDir, fPrefix + ".trk");
        if (f.exists()) {
            int s = 0;
            do {
                fPrefix = base + "v" + String.format(Locale.US, "%d", s);
                f = FileNames.getFilesFile(dataDir, fPrefix + ".trk");
                s += 1;
            } while (f.exists());
        }

        return fPrefix;
    }

    /**
     * Writes Waypoint.dat in version 106 format through a temporary file, as saveTrackTable does;
     * an empty list deletes it. The field order must match loadWaypointTable. A null attachment
     * array is written as count 0.
     */
    void saveWaypointTable() {
        FileNames.ensureFilesDir(dataDir);

        final File file = FileNames.getFilesFile(dataDir, "Waypoint.dat");
        final File tmp = FileNames.getFilesFile(dataDir, "Waypoint.dat.tmp");
        boolean written = true;

        if (this.waypoints.size() == 0) {
            file.delete();
            return;
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(tmp);
        }
        catch (Exception e) {
            return;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(106);
            dos.writeInt(waypoints.size());
            for (int i = 0; i < waypoints.size(); i++) {
                dos.writeBoolean(waypoints.get(i).visible);
                dos.writeInt(waypoints.get(i).category);
                dos.writeUTF(waypoints.get(i).name);
                dos.writeUTF(waypoints.get(i).reading);
                dos.writeUTF(waypoints.get(i).memo);
                dos.writeDouble(waypoints.get(i).latitude);
                dos.writeDouble(waypoints.get(i).longitude);
                dos.writeDouble(waypoints.get(i).altitude);
                dos.writeDouble(waypoints.get(i).heading);
                dos.writeLong(waypoints.get(i).time);
                dos.writeDouble(waypoints.get(i).horizontalAccuracy);
                dos.writeDouble(waypoints.get(i).verticalAccuracy);
                dos.writeInt(waypoints.get(i).icon);
                dos.writeBoolean(waypoints.get(i).marked);
                dos.writeUTF(waypoints.get(i).comment);
                if (waypoints.get(i).attachments != null) {
                    dos.writeInt(waypoints.get(i).attachments.length);
                    for (int j = 0; j < waypoints.get(i).attachments.length; j++) {
                        dos.writeUTF(waypoints.get(i).attachments[j].name);
                        dos.writeLong(waypoints.get(i).attachments[j].time);
                    }
                }
                else {
                    dos.writeInt(0);
                }
            }
        }
        catch (Exception e) {
            written = false;
        } finally {
            try {
                dos.close();
            }
            catch (Exception e) {
                written = false;
            }
        }
        if (!written || !tmp.renameTo(file)) {
            tmp.delete();
            return;
        }
        app.fileSync.onLocalFileChanged(file);
    }

    /**
     * Appends a type 0 copy of any track or route, keeping only position, heading, speed, time and
     * accuracy; names, icons, flags and comments are dropped. Times are then rebuilt by
     * computeSpeeds. The copy's loaded flag follows the source, so a source whose file could not
     * be read yields a copy that saveTrackFile skips.
     */
    void convertToTrack(int index) {
        final SettingsStore settings = SettingsStore.getInstance();
        Track newTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, settings.trackLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        if (index < 0 || index >= this.tracks.size()) return;
        ensureLoaded(index);

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        newTrack.fileName = uniqueTrackName("T" + sdf.format(date) + "-" + String.format(Locale.US, "%d", index)) + ".trk";
        newTrack.name = "(変換)" + tracks.get(index).name;
        newTrack.red = tracks.get(index).red;
        newTrack.green = tracks.get(index).green;
        newTrack.blue = tracks.get(index).blue;
        newTrack.alpha = tracks.get(index).alpha;
        newTrack.loaded = tracks.get(index).loaded;
        newTrack.visible = true;
        newTrack.category = 3;
        newTrack.type = 0;
        newTrack.lineWidth = settings.trackLineWidth;
        newTrack.hasTimestamps = false;
        newTrack.points.clear();

        for (int i = 0; i < tracks.get(index).points.size(); i++) {
            TrackPoint point = new TrackPoint(-9999.0, -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0, "");
            point.latitude = tracks.get(index).points.get(i).latitude;
            point.longitude = tracks.get(index).points.get(i).longitude;
            point.altitude = tracks.get(index).points.get(i).altitude;
            point.heading = tracks.get(index).points.get(i).heading;
            point.speed = tracks.get(index).points.get(i).speed;
            point.time = tracks.get(index).points.get(i).time;
            point.accuracy = tracks.get(index).points.get(i).accuracy;
            newTrack.points.add(point);
        }

        // 速度再計算
        if (newTrack.points.size() > 0) {
            computeSpeeds(newTrack.points);
        }

        // 軌跡情報更新
        updateTrackStats(newTrack);

        if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);
        saveTrackFile(this.tracks.size() - 1);

        saveTrackTable();
        savePreferences();
        unloadTrackPoints(index);

        this.historyLog.clearType(0);
        this.historyLog.add(this.tracks.size() - 1, 0, this.tracks.get(this.tracks.size() - 1).category);
    }

    /**
     * Reads a point file written by writePoints: a version int, a count, then one record per
     * point. Version 101 adds speed, 102 adds name, reading, memo and icon, 103 adds flags and 104
     * adds comment; absent fields get defaults. A version below 100 returns true with the list
     * untouched. The list is cleared before reading, a failure returns false with the points read
     * so far, and the stream is closed in every case.
     */
    boolean readPoints(ArrayList<TrackPoint> trackPoints, DataInputStream dis) {
        try {
            int version;
            int numRecords;
            TrackPoint point;

            version = dis.readInt();
            if (version < 100) {
                return true;
            }
            numRecords = dis.readInt();
            trackPoints.clear();

            for (int i = 0; i < numRecords; i++) {
                point = new TrackPoint(-9999.0, -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0, "");
                point.latitude = dis.readDouble();
                point.longitude = dis.readDouble();
                point.altitude = dis.readDouble();
                point.heading = dis.readDouble();
                if (version >= 101) {
                    point.speed = dis.readDouble();
                }
                else {
                    point.speed = -9999.0;
                }
                point.time = dis.readLong();
                point.accuracy = dis.readInt();
                if (version >= 102) {
                    point.name = dis.readUTF();
                    point.reading = dis.readUTF();
                    point.memo = dis.readUTF();
                    point.icon = dis.readInt();
                }
                else {
                    point.name = "";
                    point.reading = "";
                    point.memo = "";
                    point.icon = -1;
                }
                if (version >= 103) {
                    point.flags = dis.readByte();
                }
                else {
                    point.flags = 0;
                }
                if (version >= 104) {
                    point.comment = dis.readUTF();
                }
                else {
                    point.comment = "";
                }
                trackPoints.add(point);
            }
        }
        catch (Exception e) {
            return false;
        } finally {
            try {
                dis.close();
            }
            catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Appends a route copy of any track. Position, heading, speed, time and accuracy are kept,
     * each point gets a new serial name and icon 902021, and flags are cleared so the route has no
     * breaks. Times are then rebuilt by computeSpeeds.
     */
    void convertToRoute(int index) {
        final SettingsStore settings = SettingsStore.getInstance();
        Track newTrack = new Track(false, false, 2, 1, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, settings.routeLineWidth, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
        if (index < 0 || index >= this.tracks.size()) return;
        ensureLoaded(index);

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        newTrack.fileName = uniqueTrackName("T" + sdf.format(date) + "-" + String.format(Locale.US, "%d", index)) + ".trk";
        newTrack.name = "(変換)" + tracks.get(index).name;
        newTrack.red = tracks.get(index).red;
        newTrack.green = tracks.get(index).green;
        newTrack.blue = tracks.get(index).blue;
        newTrack.alpha = tracks.get(index).alpha;
        newTrack.loaded = tracks.get(index).loaded;
        newTrack.visible = true;
        newTrack.category = 2;
        newTrack.type = 1;
        newTrack.lineWidth = settings.routeLineWidth;
        newTrack.hasTimestamps = false;
        newTrack.points.clear();
        FileNames.advanceSerialPrefix();
        for (int i = 0; i < tracks.get(index).points.size(); i++) {
            TrackPoint point = new TrackPoint(-9999.0, -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0, "");
            point.latitude = tracks.get(index).points.get(i).latitude;
            point.longitude = tracks.get(index).points.get(i).longitude;
            point.altitude = tracks.get(index).points.get(i).altitude;
            point.heading = tracks.get(index).points.get(i).heading;
            point.speed = tracks.get(index).points.get(i).speed;
            point.time = tracks.get(index).points.get(i).time;
            point.accuracy = tracks.get(index).points.get(i).accuracy;
            point.name = FileNames.nextSerialId();
            point.icon = 902021;
            point.flags = 0;
            point.comment = "";
            newTrack.points.add(point);
        }

        // 速度再計算
        if (newTrack.points.size() > 0) {
            computeSpeeds(newTrack.points);
        }

        // 軌跡情報更新
        updateTrackStats(newTrack);

        if (this.tracks.size() < Integer.MAX_VALUE) this.tracks.add(newTrack);
        saveTrackFile(this.tracks.size() - 1);

        saveTrackTable();
        savePreferences();
        unloadTrackPoints(index);

        this.historyLog.clearType(1);
        this.historyLog.add(this.tracks.size() - 1, 1, this.tracks.get(this.tracks.size() - 1).category);
    }

    /**
     * Same three-way result as getTrackGroupVisibility, for the waypoints of one category.
     */
    int getWaypointGroupVisibility(int waypointCategory) {
        boolean anyVisible = false;
        boolean anyHidden = false;
        int value;
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).category == waypointCategory) {
                if (waypoints.get(i).visible) {
                    if (anyHidden) return -1;
                    anyVisible = true;
                }
                else {
                    if (anyVisible) return -1;
                    anyHidden = true;
                }
            }
        }

        if (anyVisible) value = 1;
        else value = 0;

        return value;
    }

    /**
     * Writes version 105 records: the count, then for each point the fields that readPoints reads
     * for that version. The stream is closed in every case, which also flushes it; the early
     * return for an empty list still runs the finally block. Errors are swallowed, so a string
     * longer than writeUTF's 65535 encoded bytes ends the file at that point. The result is always
     * 0.
     */
    int writePoints(ArrayList<TrackPoint> trackPoints, DataOutputStream dos) {
        try {
            dos.writeInt(105);
            dos.writeInt(trackPoints.size());
            if (trackPoints.size() == 0) return 0;

            for (int i = 0; i < trackPoints.size(); i++) {
                dos.writeDouble(trackPoints.get(i).latitude);
                dos.writeDouble(trackPoints.get(i).longitude);
                dos.writeDouble(trackPoints.get(i).altitude);
                dos.writeDouble(trackPoints.get(i).heading);
                dos.writeDouble(trackPoints.get(i).speed);
                dos.writeLong(trackPoints.get(i).time);
                dos.writeInt(trackPoints.get(i).accuracy);
                dos.writeUTF(trackPoints.get(i).name);
                dos.writeUTF(trackPoints.get(i).reading);
                dos.writeUTF(trackPoints.get(i).memo);
                dos.writeInt(trackPoints.get(i).icon);
                dos.writeByte(trackPoints.get(i).flags);
                dos.writeUTF(trackPoints.get(i).comment);
            }
        }
        catch (Exception e) {
        } finally {
            try {
                dos.close();
            }
            catch (Exception e) {
            }
        }
        return 0;
    }

}
