/*
 * Finds where a track polyline crosses building roofs and reports those crossings with heights
 * taken from a terrain profile. Each track segment is turned into grid cells and walked cell by
 * cell. Each cell maps to a tile key, checked against a catalogue of tile ids that is downloaded
 * from the configured directory, persisted in cat.dat and reloaded once it is older than maxAge.
 * Roof tiles are fetched on demand, kept as raw bytes in a BuildingCache and as parsed RegionIndex
 * objects in a small in-memory map guarded by a one-permit semaphore. Both track queries run one
 * after another on a private HandlerThread, report through ResultCallback, and can be abandoned
 * through the shared cancel flag.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class RoofCache {

    SuperDemApplication application = null;
    /**
     * Parsed tiles by tile key; each SegmentEvent holds the RegionIndex in segment, an active flag
     * and a last-use timestamp that evictOldest ranks by. Read or written only while lock is held.
     */
    private HashMap<Integer, SegmentEvent> cache = new HashMap<Integer, SegmentEvent>();
    /**
     * Raw tile bytes by tile key, read before any download so a tile fetched once is not
     * downloaded again while it stays in the store.
     */
    BuildingCache store = new BuildingCache();
    private GeoCalculator metric = new GeoCalculator();
    /**
     * Base URL for cat.bin and the tile files. An empty string disables all downloads, and
     * loadTileIndex and loadRoof return early.
     */
    private String directory = "";
    private boolean cancelled = false;
    /**
     * Used as a set of tile keys that exist in the catalogue; the value is always 1.
     */
    private HashMap<Integer, Integer> tileIds = new HashMap<Integer, Integer>();
    /**
     * Milliseconds since the epoch of the last catalogue save, persisted in preferences; zero
     * forces a reload on the next hasTile call.
     */
    private long lastUpdate = 0;
    private long maxAge = 432000000; // 5 days
    /**
     * One permit, so it acts as a mutex around cache, store and the directory check. Every path
     * that acquires it releases it before returning.
     */
    final Semaphore lock = new Semaphore(1);
    private HandlerThread thread = new HandlerThread("roofThread");
    private Handler handler;

    public RoofCache() {

        // The thread must be started before getLooper is asked for its looper, otherwise there is
        // no looper to build the handler on.
        thread.start();
        handler = new Handler(thread.getLooper());

        loadLastUpdate();
        loadDirectory();
        loadTileIds();
    }

    /**
     * Treats p0 as the corner with the lowest lat and lon and p3 as the one with the highest, so
     * the inside test is a plain range check on both axes. A segment lying wholly inside the cell
     * is caught by the endpoint checks; one that only passes through is caught by crossing any of
     * the four edges p0-p1, p1-p3, p3-p2, p2-p0.
     */
    boolean intersectsTile(final FileNames.DoublePair a, final FileNames.DoublePair b, int x, int y) {

        FileNames.LatLon p0 = TrackStore.fromCellPosition(x, y);
        FileNames.LatLon p1 = TrackStore.fromCellPosition(x + 1, y);
        FileNames.LatLon p2 = TrackStore.fromCellPosition(x, y + 1);
        FileNames.LatLon p3 = TrackStore.fromCellPosition(x + 1, y + 1);

        // if either input point is inside the rectangle
        if (a.first >= p0.lat && a.first <= p3.lat) {
            if (a.second >= p0.lon && a.second<= p3.lon){
                return true;
            }
        }
        if (b.first >= p0.lat && b.first <= p3.lat) {
            if (b.second >= p0.lon && b.second<= p3.lon){
                return true;
            }
        }

        // check for intersection of segment ab with rect edges
        if (this.segmentsCross(new FileNames.DoublePair(p0.lat, p0.lon), new FileNames.DoublePair(p1.lat, p1.lon), a, b)) {
            return true;
        }
        if (this.segmentsCross(new FileNames.DoublePair(p1.lat, p1.lon), new FileNames.DoublePair(p3.lat, p3.lon), a, b)) {
            return true;
        }
        if (this.segmentsCross(new FileNames.DoublePair(p3.lat, p3.lon), new FileNames.DoublePair(p2.lat, p2.lon), a, b)){
            return true;
        }
        if (this.segmentsCross(new FileNames.DoublePair(p2.lat, p2.lon), new FileNames.DoublePair(p0.lat, p0.lon), a, b)){
            return true;
        }
        return false;
    }

    /**
     * Compares the signs of cross products: c and d must lie strictly on opposite sides of line
     * ab, and a and b strictly on opposite sides of line cd. Because both products must be below
     * zero, touching at an endpoint or overlapping collinear segments give false.
     */
    boolean segmentsCross(FileNames.DoublePair a, FileNames.DoublePair b, FileNames.DoublePair c, FileNames.DoublePair d) {

        if (((b.second - a.second)*(c.first - a.first) - (b.first - a.first)*(c.second - a.second)) * ((b.second - a.second)*(d.first - a.first) - (b.first - a.first)*(d.second - a.second)) < 0 &&
                ((d.second - c.second)*(a.first - c.first) - (d.first - c.first)*(a.second - c.second)) * ((d.second - c.second)*(b.first - c.first) - (d.first - c.first)*(b.second - c.second)) < 0) {
            return true;
        }
        return false;
    }

    /**
     * The lock covers only the directory check; the download and parse run without it. If cat.bin
     * cannot be fetched, tileIds and lastUpdate stay as they were, so the next hasTile call tries
     * again.
     */
    void loadTileIndex() {

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        if (this.directory.equals("")) {
            lock.release();
            return;
        }
        lock.release();

        byte[] data = FileNames.downloadHttp(this.directory + "/cat.bin");
        if (data == null) {
            return;
        }
        this.parseTileIds(data);
        this.saveTileIds();
    }

    /**
     * Reloads the catalogue when it is empty or older than maxAge. A successful load goes through
     * saveTileIds, which stamps lastUpdate with the current time, so the age check passes
     * afterwards.
     */
    boolean hasTile(int pos) {

        if (tileIds.size() == 0) {
            this.loadTileIndex();
        }
        Date now = new Date();
        if (now.getTime() - lastUpdate > maxAge) {
            this.loadTileIndex();
        }
        if (tileIds.get(pos) != null) {
            return true;
        }
        return false;
    }

    // Combines the cell's grid coordinates into a tile key
    int tileKey(int x, int y) {

        int c = x / 10;
        int r = y / 10;
        return (c / 8 - 100) * 10000 + (r / 8) * 1000000 + ((c % 8) * 100) + ((r % 8) * 1000) + (y % 10 * 10) + (x % 10);
    }

    /**
     * Goes through loadRoof first, then reads the map under the lock. Returns null if loading was
     * cancelled, the directory is empty, the download failed or the tile did not parse.
     */
    RegionIndex getRoof(int pos) {

        this.loadRoof(pos);
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return null;
        }
        if (this.cache.get(pos) != null) {
            lock.release();
            return this.cache.get(pos).segment;
        }
        lock.release();
        return null;
    }

    /**
     * Same layout as saveTileIds writes: a leading int that is read and ignored, a count, then
     * that many keys. A truncated file keeps the keys read before the exception, and a missing
     * file leaves the map untouched.
     */
    void loadTileIds() {

        File file = FileNames.getFilesFile("Buildings", "cat.dat");
        FileInputStream inputFile = null;
        try {
            inputFile = new FileInputStream(file);
        } catch (Exception e) {
            return;
        }
        BufferedInputStream bufferedInput = new BufferedInputStream(inputFile);
        DataInputStream input = new DataInputStream(bufferedInput);

        tileIds.clear();
        try {
            int n = input.readInt();
            int count = input.readInt();
            int pos = 0;
            for (int i = 0; i < count; i++) {
                pos = input.readInt();
                tileIds.put(pos, 1);
            }
        } catch (Exception e) {
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A set cancel flag abandons the load and is left set, so the caller also sees it. A cache
     * hit only refreshes the timestamp that evictOldest ranks by.
     */
    void loadRoof(int pos) {

        // Checked here and again before and after each slow step, because setCancelled is called
        // from another thread while this runs on the worker.
        if (cancelled) {
            return;
        }

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        // A hit only refreshes the timestamp and returns without touching the store or the
        // network.
        if (cache.get(pos) != null && cache.get(pos).active) {
            this.cache.get(pos).timestamp = new Date().getTime();
            lock.release();
            return;
        }

        byte[] data = null;

        data = store.read(pos);
        // The lock is released before any download, so other cache users are not blocked while the
        // network call runs.
        lock.release();

        if (data == null) {
            if (this.directory.equals("")) {
                return;
            }
            if (cancelled) {
                return;
            }
            // Frees room in the map before a new tile is added. Tiles read from the store skip
            // this step.
            this.evictOldest();
            // Locale.US keeps the digits of the key in plain ASCII whatever the device locale, for
            // example key 1052 becomes 1052.bin.
            String filename = String.format(Locale.US, "%d", pos) + ".bin";
            String url = this.directory + "/" + filename;
            if (cancelled) {
                return;
            }
            data = FileNames.downloadHttp(url);
            if (data == null) {
                return;
            }
            // The bytes are stored before they are parsed, so a tile that fails to parse is still
            // read from the store next time instead of being downloaded again.
            store.put(pos, data);
        }
        if (cancelled) {
            return;
        }

        RegionIndex i = new RegionIndex();
        // Only a tile that parses is put in the map, always marked active and stamped with the
        // current time.
        boolean ok = i.loadRegions(pos, data);
        if (ok) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                return;
            }
            cache.put(pos, new SegmentEvent(true, i, new Date().getTime()));
            lock.release();
        }
    }

    /**
     * The leading int is read and ignored. If the file is missing or unreadable, directory stays
     * empty and no downloads happen.
     */
    void loadDirectory() {

        File file = FileNames.getFilesFile("Buildings", "BuildingRoofCache.dat");
        FileInputStream inputFile = null;
        try {
            inputFile = new FileInputStream(file);
        } catch (Exception e) {
            return;
        }
        BufferedInputStream bufferedInput = new BufferedInputStream(inputFile);
        DataInputStream input = new DataInputStream(bufferedInput);
        try {
            int n = input.readInt();
            this.directory = input.readUTF();
        } catch (Exception e) {
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shares the preference key with saveLastUpdate; the default of 0 makes a first run treat the
     * catalogue as stale.
     */
    void loadLastUpdate() {
        Context context = AppContext.getInstance().getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.lastUpdate = preferences.getLong("BuildingRoofCache.updateCatalogue", 0);
    }

    boolean isDirectoryEmpty() {
        if (this.directory.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With fewer than two points the method returns before posting, so no callback is made.
     */
    void hasRoofAlong(final ArrayList<FileNames.QuadRecord> points, final ResultCallback<Boolean> cb) {

        if (points.size() < 2) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Walks the cells near each segment, stepping one cell at a time along whichever
                // axis changes more. For each step it spans the minor axis from the value at this
                // step (u) to the value at the next (v), widened by one cell on both sides.
                // Example: cells (0,0) to (4,2) step x by 1 with dy 2; at x 0, u 0 and v 0.25 give
                // yStart 0 and yEnd 0, so y runs -1 to 1; at x 1 it runs -1 to 2.
                for (int k = 0; k < points.size() - 1; k++) {
                    FileNames.DoublePair a = new FileNames.DoublePair(points.get(k).third, points.get(k).fourth);
                    FileNames.DoublePair b = new FileNames.DoublePair(points.get(k + 1).third, points.get(k + 1).fourth);
                    FileNames.IntPair p1 = TrackStore.toCellPosition(a.first, a.second);
                    FileNames.IntPair p2 = TrackStore.toCellPosition(b.first, b.second);
                    int x1 = p1.first;
                    int y1 = p1.second;
                    int x2 = p2.first;
                    int y2 = p2.second;
                    int dx = 0;
                    int dy = 0;
                    double u = 0;
                    double v = 0;
                    int x = 0;
                    int y = 0;
                    int yStart = 0;
                    int yEnd = 0;
                    int xStart = 0;
                    int xEnd = 0;
                    int step = 0;
                    int pos = 0;

                    if (Math.abs(x1 - x2) >= Math.abs(y1 - y2)) {

                        dx = x2 < x1 ? -1 : 1;
                        dy = y2 - y1;

                        // The loop runs until x passes x2 by one step, so the end cell x2 is
                        // included. With equal endpoints, u and v are both 0 and only y1 - 1 to y1
                        // + 1 is checked.
                        for (x = x1; x != x2 + dx; x = x + dx) {

                            u = x2 != x1 ? (double) (x - x1) / (x2 - x1) : 0;
                            yStart = (int) (y1 + (u * dy));
                            v = x2 != x1 ? (double) (x + dx - x1) / (x2 - x1) : 0;
                            yEnd = (int) (y1 + (v * dy));
                            step = yEnd < yStart ? -1 : 1;
                            for (y = yStart - step; y != yEnd + step; y = y + step) {
                                pos = tileKey(x, y);
                                boolean ok = hasTile(pos);
                                // Stops at the first cell present in the catalogue. With a null
                                // callback nothing is reported and the scan runs to the end.
                                if (ok && cb != null) {
                                    cb.onResult(true);
                                    return;
                                }
                            }
                        }
                    } else {
                        // Same walk with the axes swapped, for segments that change more in y than
                        // in x.
                        dy = y2 < y1 ? -1 : 1;
                        dx = x2 - x1;

                        for (y = y1; y != y2 + dy; y = y + dy) {
                            u = y2 != y1 ? (double) (y - y1) / (y2 - y1) : 0;
                            xStart = (int) (x1 + (u * dx));
                            v = y2 != y1 ? (double) (y + dy - y1) / (y2 - y1) : 0;
                            xEnd = (int) (x1 + (v * dx));
                            step = xEnd < xStart ? -1 : 1;
                            for (x = xStart - step; x != xEnd + step; x = x + step) {
                                pos = tileKey(x, y);
                                boolean ok = hasTile(pos);
                                if (ok && cb != null) {
                                    cb.onResult(true);
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached only when no cell along any segment is in the catalogue.
                if (cb != null) {
                    cb.onResult(false);
                }
            }
        });
    }

    void computeRoofHeights(final ArrayList<FileNames.QuadRecord> points, final ArrayList<FileNames.MixedRecord> terrain, final ResultCallback<ArrayList<FileNames.ExtendedMixedRecord>> cb) {

        handler.post(new Runnable() {
            @Override
            public void run() {

                ArrayList<FileNames.ExtendedMixedRecord> all = new ArrayList<FileNames.ExtendedMixedRecord>();
                // Clears the flag when the task starts, so a cancel issued before this task began
                // running has no effect on it. Every cancel exit below clears it again and returns
                // without calling back.
                cancelled = false;

                // With fewer than two points the task ends without a callback.
                if (points.size() < 2) {
                    return;
                }

                // Sum of the lengths of the segments already processed, so each hit's distance is
                // measured from the first track point.
                double cumDist = 0;

                for (int i = 0; i < points.size() - 1; i++) {

                    ArrayList<FileNames.ExtendedMixedRecord> hits = new ArrayList<FileNames.ExtendedMixedRecord>();
                    FileNames.DoublePair a = new FileNames.DoublePair(points.get(i).third, points.get(i).fourth);
                    FileNames.DoublePair b = new FileNames.DoublePair(points.get(i + 1).third, points.get(i + 1).fourth);
                    FileNames.IntPair p1 = TrackStore.toCellPosition(a.first, a.second);
                    FileNames.IntPair p2 = TrackStore.toCellPosition(b.first, b.second);
                    int x1 = p1.first;
                    int y1 = p1.second;
                    int x2 = p2.first;
                    int y2 = p2.second;
                    int dx = 0;
                    int dy = 0;
                    double u = 0;
                    double v = 0;
                    int x = 0;
                    int y = 0;
                    int yStart = 0;
                    int yEnd = 0;
                    int xStart = 0;
                    int xEnd = 0;
                    int step = 0;
                    int pos = 0;
                    hits.clear();

                    if (Math.abs(x1 - x2) >= Math.abs(y1 - y2)) {

                        dx = x2 < x1 ? -1 : 1;
                        dy = y2 - y1;

                        for (x = x1; x != x2 + dx; x = x + dx) {

                            u = x2 != x1 ? (double) (x - x1) / (x2 - x1) : 0;
                            yStart = (int) (y1 + (u * dy));
                            v = x2 != x1 ? (double) (x + dx - x1) / (x2 - x1) : 0;
                            yEnd = (int) (y1 + (v * dy));
                            step = yEnd < yStart ? -1 : 1;
                            for (y = yStart - step; y != yEnd + step; y = y + step) {

                                if (cancelled) {
                                    cancelled = false;
                                    return;
                                }
                                // The cell walk is padded by one cell on each side, so this exact
                                // test skips cells the segment only comes close to before any tile
                                // is loaded.
                                if (intersectsTile(a, b, x, y)) {
                                    pos = tileKey(x, y);
                                    RegionIndex tile = getRoof(pos);
                                    if (tile == null) {
                                        continue;
                                    }
                                    // Reads the tile under the same lock that guards every other
                                    // cache access.
                                    try {
                                        lock.acquire();
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                    // Appends this segment's crossings with the tile to hits;
                                    // their distance field is filled in below.
                                    tile.collectCrossings(a, b, hits);
                                    lock.release();
                                }
                            }
                        }
                    } else {
                        dy = y2 < y1 ? -1 : 1;
                        dx = x2 - x1;

                        for (y = y1; y != y2 + dy; y = y + dy) {
                            u = y2 != y1 ? (double) (y - y1) / (y2 - y1) : 0;
                            xStart = (int) (x1 + (u * dx));
                            v = y2 != y1 ? (double) (y + dy - y1) / (y2 - y1) : 0;
                            xEnd = (int) (x1 + (v * dx));
                            step = xEnd < xStart ? -1 : 1;
                            for (x = xStart - step; x != xEnd + step; x = x + step) {

                                if (cancelled) {
                                    cancelled = false;
                                    return;
                                }
                                if (intersectsTile(a, b, x, y)) {
                                    pos = tileKey(x, y);
                                    RegionIndex tile = getRoof(pos);
                                    if (tile == null) {
                                        continue;
                                    }
                                    try {
                                        lock.acquire();
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                    tile.collectCrossings(a, b, hits);
                                    lock.release();
                                }
                            }
                        }
                    }
                    for (int k = 0; k < hits.size(); k++) {
                        // Each hit's distance is the distance from a, measured with
                        // distanceByMethod method 1, plus the lengths of the earlier segments.
                        // Segment lengths use metric.distance.
                        hits.get(k).first = cumDist + metric.distanceByMethod(a.first, a.second, hits.get(k).third, hits.get(k).fourth, 1);
                    }
                    double d = metric.distance(a.first, a.second, b.first, b.second);
                    cumDist = cumDist + d;
                    if (cancelled) {
                        cancelled = false;
                        return;
                    }

                    // Orders this segment's hits by distance; only hits within one segment are
                    // sorted, which keeps the full list in order because each segment adds to
                    // cumDist.
                    Collections.sort(hits, new Comparator<FileNames.ExtendedMixedRecord>() {
                        @Override
                        public int compare(FileNames.ExtendedMixedRecord s1, FileNames.ExtendedMixedRecord s2) {
                            if (s1.first == s2.first) {
                                return 0;
                            } else {
                                return s1.first < s2.first ? -1 : 1;
                            }
                        }
                    });

                    if (cancelled) {
                        cancelled = false;
                        return;
                    }

                    for (int k = 0; k < hits.size(); k++) {
                        // Copies each hit into a new record, so all holds records separate from
                        // the per-segment list.
                        all.add(new FileNames.ExtendedMixedRecord(hits.get(k).first, hits.get(k).second, hits.get(k).third, hits.get(k).fourth, hits.get(k).fifth, hits.get(k).sixth, hits.get(k).seventh));
                    }
                    if (cancelled) {
                        cancelled = false;
                        return;
                    }
                }
                // Linear interpolation of the terrain height at each hit's distance. It assumes
                // terrain is ordered by distance and uses the first pair with terrain[j].first <=
                // d < terrain[j+1].first. Example: points (100, 50) and (200, 70) with d 150 give
                // sa 50, sb 50 and (50 * 50 + 70 * 50) / 100 = 60. Hits outside the profile keep
                // their sixth value.
                for (int k = 0; k < all.size(); k++) {
                    double profile = all.get(k).first;
                    for (int j = 0; j < terrain.size() - 1; j++) {
                        if (profile >= terrain.get(j).first && profile < terrain.get(j + 1).first) {
                            double sa = profile - terrain.get(j).first;
                            double sb = terrain.get(j + 1).first - profile;
                            double span = terrain.get(j + 1).first - terrain.get(j).first;
                            if (span != 0) {
                                double profHeight = ((terrain.get(j).second * sb) + (terrain.get(j + 1).second * sa)) / span;
                                all.get(k).sixth = (int) profHeight;
                            } else {
                                all.get(k).sixth = terrain.get(j).second;
                            }
                            break;
                        }
                    }
                }
                if (cancelled) {
                    cancelled = false;
                    return;
                }

                if (cb != null) {
                    cb.onResult(all);
                }
            }
        });
    }

    /**
     * Clears the set first, then reads the same layout as cat.dat: an ignored leading int, a count
     * and that many keys. Truncated data keeps the keys read so far.
     */
    void parseTileIds(byte[] data) {
        int size = data.length;

        tileIds.clear();
        ByteArrayInputStream inputFile = new ByteArrayInputStream(data);
        BufferedInputStream bufferedInput = new BufferedInputStream(inputFile);
        DataInputStream input = new DataInputStream(bufferedInput);

        try {
            int n = input.readInt();
            int count = input.readInt();
            int pos = 0;
            for (int i = 0; i < count; i++) {
                pos = input.readInt();
                tileIds.put(pos, 1);
            }
        } catch (Exception e) {
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Setting lastUpdate to 0 makes the next hasTile call treat the catalogue as stale and fetch
     * cat.bin from the new directory. Tiles already in the cache and the store are kept.
     */
    void setDirectory(String folder) {

        this.directory = folder;
        saveDirectory();
        lastUpdate = 0;
        saveLastUpdate();
    }

    /**
     * Read by loadRoof and by the task that computeRoofHeights posts. The task clears the flag
     * when it stops.
     */
    void setCancelled(boolean state) {
        this.cancelled = state;
    }

    /**
     * lastUpdate is left alone; the empty set alone makes the next hasTile call reload the
     * catalogue.
     */
    void clearCache() {

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        this.cache.clear();
        this.store.clearAll();
        this.tileIds.clear();
        this.lock.release();
    }

    /**
     * Runs only once the map holds 25 or more entries, and each pass removes the entry with the
     * smallest timestamp. The loop continues while more than 25 remain: 25 entries drop to 24, and
     * 30 drop to 25.
     */
    void evictOldest() {

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        if (this.cache.size() >= 25) {
            int x = 0;
            int oldest = 0;
            do {
                long timestamp = new Date().getTime();
                for (int i : cache.keySet()) {
                    if (timestamp > cache.get(i).timestamp) {
                        timestamp = cache.get(i).timestamp;
                        oldest = i;
                    }
                }
                this.cache.remove(oldest);
                x = this.cache.size();
            } while (x > 25 && x > 0);
        }
        this.lock.release();
    }

    /**
     * Writes a leading int 100, the count, then each key in the map's iteration order. An empty
     * set deletes the file instead and leaves lastUpdate as it was.
     */
    void saveTileIds() {
        File file = FileNames.getFilesFile("Buildings", "cat.dat");
        FileNames.ensureFilesDir("Buildings");
        FileOutputStream outputFile = null;
        try {
            outputFile = new FileOutputStream(file);
        } catch (Exception e) {
            return;
        }
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(outputFile);
        DataOutputStream output = new DataOutputStream(bufferedOutput);

        int n = this.tileIds.size();
        if (n == 0) {
            try {
                output.close();
            } catch (Exception e) {
            }
            file.delete();
            return;
        }
        try {
            output.writeInt(100);
            output.writeInt(n);
            for (int x : this.tileIds.keySet()) {
                output.writeInt(x);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                output.flush();
            } catch (Exception e) {
            }
            try {
                output.close();
            } catch (Exception e) {
            }
            // Runs in the finally block, so lastUpdate is stamped and saved even when one of the
            // writes threw.
            Date now = new Date();
            this.lastUpdate = now.getTime();
            this.saveLastUpdate();
        }
    }

    /**
     * Same layout that loadDirectory reads: a leading int 100, then the directory as modified
     * UTF-8.
     */
    void saveDirectory() {
        File file = FileNames.getFilesFile("Buildings", "BuildingRoofCache.dat");
        FileNames.ensureFilesDir("Buildings");
        FileOutputStream outputFile = null;
        try {
            outputFile = new FileOutputStream(file);
        } catch (Exception e) {
            return;
        }
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(outputFile);
        DataOutputStream output = new DataOutputStream(bufferedOutput);
        try {
            output.writeInt(100);
            output.writeUTF(this.directory);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                output.flush();
            } catch (Exception e) {
                // If the flush fails, the stream is closed and the backup manager is still told
                // about the file before returning.
                try {
                    output.close();
                } catch (Exception e2) {
                }
                application.driveBackupManager.onLocalFileChanged(file);
                return;
            }
            try {
                output.close();
            } catch (Exception e) {
            }
        }
        application.driveBackupManager.onLocalFileChanged(file);
    }

    /**
     * apply stores the value in memory at once and writes it to disk in the background, so
     * loadLastUpdate sees it straight away.
     */
    void saveLastUpdate() {
        Context context = AppContext.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("BuildingRoofCache.updateCatalogue", this.lastUpdate);
        editor.apply();
    }
}
