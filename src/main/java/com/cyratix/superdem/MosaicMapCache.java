/*
 * Keeps lists of georeferenced mosaic maps, one source per type, and renders map tiles from them.
 * requestMosaic takes the semaphore, refills the cache from disk when it is empty and, when the
 * stored source is missing, not ready or older, starts an HTTP download. That download's result
 * reaches parseMapList, which parses the JSON list, computes bounds, builds the cell index, saves
 * everything to disk and only then releases the semaphore. renderTile finds maps overlapping a
 * tile through the cell index or a full scan, downloads their tiles and composites them. touch and
 * expireIfStale drop all sources after ten minutes without rendering.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class MosaicMapCache {
    /**
     * Folder name passed to FileNames both when loading and when saving MosaicMap.dat.
     */
    String cacheName = "MapSource";


    /**
     * Sources keyed by the type string given to requestMosaic; renderTile and getMapNameAt look
     * types up here, and renderTile only uses a source once its ready flag is set.
     */
    HashMap<String, MosaicSource> sources = new HashMap<>();
    /**
     * Single permit, held from requestMosaic until its download is parsed, so expiry cannot clear
     * sources while a list is pending; renderTile does not take it.
     */
    private final Semaphore lock = new Semaphore(1);
    /**
     * Epoch milliseconds of the last render, set by touch; 0 means none since construction, so
     * expireIfStale clears a cache loaded from disk on its first call.
     */
    long lastUsed = 0l;

    public MosaicMapCache() {
        initState();
    }

    void initState() {

    }


    /**
     * Clears every source once ten minutes have passed since the last touch; with nothing loaded
     * it returns at once.
     */
    void expireIfStale() {
        if (sources.size() == 0)
            return;

        Date now = new Date();
        long delta = now.getTime() - lastUsed;
        // 10 * 60 * 1000 = 600000 ms, ten minutes.
        if (delta >= 10 * 60 * 1000) {
            // Waits for any pending download to finish parsing; if interrupted while waiting it
            // returns without clearing.
            try{
            lock.acquire();}
            catch (InterruptedException e){
            return;
            }
            clearSources();
            lock.release();
        }
    }

    void clearSources() {
        sources.clear();
    }

    /**
     * Scans every map of the source, clipping the query box (start = top lat, left lon; end =
     * bottom lat, right lon) to each map's bounds and keeping non-empty intersections. The flag
     * passed to Slot is true when any side had to be clipped, meaning the map covers only part of
     * the box. Example: a box spanning lon 10 to 11 against a map spanning lon 10.5 to 12 gives
     * left 10.5, right 11, flag true.
     */
    ArrayList<Slot> findOverlapsInBox(MosaicSource source, FileNames.DoublePair start, FileNames.DoublePair end) {
        double left, right, top, bottom;

        ArrayList<Slot> HIT = new ArrayList<>();

        for (int i = 0; i < source.maps.size(); i++) {
            boolean partial = false;
            left = start.second;
            bottom = end.first;
            right = end.second;
            top = start.first;
            if (left < source.maps.get(i).minCorner.lon) {
                left = source.maps.get(i).minCorner.lon;
                partial = true;
            }

            if (bottom < source.maps.get(i).minCorner.lat) {
                bottom = source.maps.get(i).minCorner.lat;
                partial = true;
            }

            if (right > source.maps.get(i).maxCorner.lon) {
                right = source.maps.get(i).maxCorner.lon;
                partial = true;
            }

            if (top > source.maps.get(i).maxCorner.lat) {
                top = source.maps.get(i).maxCorner.lat;
                partial = true;
            }

            // A map with no GCPs keeps boundsOf's sentinels (min 9999, max -9999), so left becomes
            // 9999 and right -9999, and it never hits.
            if (left < right && bottom < top) {
                // The Slot gets the clipped box as (top, right) and (bottom, left), a different
                // corner order from the query.
                HIT.add(new Slot(i, partial, new FileNames.DoublePair(top, right), new FileNames.DoublePair(bottom, left)));
            }
        }
        return HIT;
    }

    /**
     * Same clipping as findOverlapsInBox, but only over the maps listed in the cells of the box's
     * four corners, so it relies on indexMap having put each map under every cell it covers; a map
     * listed in two of those cells is clipped and added once per cell.
     */
    ArrayList<Slot> findOverlapsByCell(MosaicSource source, FileNames.DoublePair start, FileNames.DoublePair end) {
        // only maps indexed in the grid cells of the four corners are checked

        ArrayList<Slot> HIT = new ArrayList<>();

        int grid[] = {0, 0, 0, 0};

        grid[0] = cellKey(start.first, start.second);
        grid[1] = cellKey(start.first, end.second);
        grid[2] = cellKey(end.first, start.second);
        grid[3] = cellKey(end.first, end.second);
        double left, right, top, bottom;


        for (int i = 0; i < 4; i++) {
            // Skips a corner whose cell equals an earlier corner's, as with a tile lying inside
            // one cell where all four keys match.
            boolean HIT_already_grid = false;
            for (int g = 0; g < i; g++) {
                if (grid[i] == grid[g]) {
                    HIT_already_grid = true;
                }
            }

            if (!HIT_already_grid) {
                if (source.cellIndex.containsKey(grid[i])) {
                    ArrayList<Integer> index = source.cellIndex.get(grid[i]);
                    for (int j = 0; j < index.size(); j++) {
                        int idx = index.get(j);
                        boolean partial = false;
                        left = start.second;
                        bottom = end.first;
                        right = end.second;
                        top = start.first;

                        if (left < source.maps.get(idx).minCorner.lon) {
                            left = source.maps.get(idx).minCorner.lon;
                            partial = true;
                        }

                        if (bottom < source.maps.get(idx).minCorner.lat) {
                            bottom = source.maps.get(idx).minCorner.lat;
                            partial = true;
                        }

                        if (right > source.maps.get(idx).maxCorner.lon) {
                            right = source.maps.get(idx).maxCorner.lon;
                            partial = true;
                        }

                        if (top > source.maps.get(idx).maxCorner.lat) {
                            top = source.maps.get(idx).maxCorner.lat;
                            partial = true;
                        }

                        if (left < right && bottom < top) {
                            HIT.add(new Slot(idx, partial, new FileNames.DoublePair(top, right), new FileNames.DoublePair(bottom, left)));
                        }
                    }
                }
            }
        }
        return HIT;
    }

    /**
     * Maps a point to a grid key: the row counts 40-minute latitude bands and the column
     * whole-degree longitude bands, combined as 100 * row + col - 100. Example: lat 45.5, lon 7.3
     * gives 45.5 * 12 = 546 and 546 / 8 = 68; 7.3 / 0.125 = 58.4, cast to 58, and 58 / 8 = 7; key
     * 6800 + 7 - 100 = 6707.
     */
    int cellKey(double lat, double lon) {
        // a cell spans 8 steps of 5 minutes latitude by 8 steps of 7.5 minutes longitude

        double latMinutesPerCell = 5.0;
        double latPerCell = (latMinutesPerCell / 60.0);
        double lonMinutesPerCell = 7.5;
        double lonPerCell = (lonMinutesPerCell / 60.0);

        int v = 100;
        // The small addition keeps a latitude lying exactly on a step boundary, but computed as
        // slightly less in floating point, from being cast to the step below.
        int row = (int) (((lat / latPerCell) + 0.000001));
        row = row / 8;
        int col = (int) (((lon / lonPerCell) + 0.000001));
        col = col / 8;
        int key = v * row + col - 100;

        return key;
    }

    /**
     * Returns the description of the first map overlapping a 0.0001-degree box whose south-west
     * corner is the point, or an empty string when the type is unknown or nothing overlaps. It
     * always scans all maps and does not check the ready flag.
     */
    String getMapNameAt(String type, double lat, double lon) {

        if (sources.containsKey(type)) {
            MosaicSource source = sources.get(type);

            ArrayList<Slot> HIT = findOverlapsInBox(source,
                    new FileNames.DoublePair(lat + 0.0001, lon),
                    new FileNames.DoublePair(lat, lon + 0.0001));
            if (HIT.size() > 0) {
                Slot hit = HIT.get(0);
                if (hit.index >= 0 && hit.index < source.maps.size()) {
                    return source.maps.get(hit.index).description;
                }
            }
        }
        return "";

    }

    /**
     * Returns the (max, min) corners of the GCPs, taking each of lat, lon, x and y separately, so
     * a corner need not be one of the points. Because it starts from ±9999, an empty list returns
     * max -9999 and min 9999.
     */
    FileNames.ItemPair boundsOf(ArrayList<GcpPoint> g) {
        GcpPoint maxCorner = new GcpPoint(-9999.0, -9999.0, -9999.0, -9999.0);
        GcpPoint minCorner = new GcpPoint(9999.0, 9999.0, 9999.0, 9999.0);

        for (int i = 0; i < g.size(); i++) {
            maxCorner.lat = Math.max(maxCorner.lat, g.get(i).lat);
            maxCorner.lon = Math.max(maxCorner.lon, g.get(i).lon);

            minCorner.lat = Math.min(minCorner.lat, g.get(i).lat);
            minCorner.lon = Math.min(minCorner.lon, g.get(i).lon);

            maxCorner.x = Math.max(maxCorner.x, g.get(i).x);
            maxCorner.y = Math.max(maxCorner.y, g.get(i).y);

            minCorner.x = Math.min(minCorner.x, g.get(i).x);
            minCorner.y = Math.min(minCorner.y, g.get(i).y);
        }
        return new FileNames.ItemPair(maxCorner, minCorner);
    }

    /**
     * Builds the image bytes for tile x, y at zoom z, or null when the type is unknown or its
     * source is not ready. With one overlapping map the downloaded bytes are returned untouched;
     * with several, each download is decoded and drawn onto one bitmap, later maps over earlier
     * ones, and the result is encoded as PNG.
     */
    byte[] renderTile(String type, int x, int y, int z) {
        if (sources.containsKey(type)) {
            MosaicSource source = sources.get(type);
            if (source.ready) {

                // Marks use, so expireIfStale keeps the sources for another ten minutes.
                touch();

                // compute lat lon of the tile

                double tx = x;
                double ty = y;

                // The corners come from tile x, y and tile x + 1, y + 1, so nw holds the top-left
                // and se the bottom-right corner of the tile.
                FileNames.LatLon nw = FileNames.tileToLatLon(tx, ty, z);
                FileNames.LatLon se = FileNames.tileToLatLon(tx + 1, ty + 1, z);

                // find any mosaics that overlap the area covered by this tile.
                ArrayList<Slot> HIT;
                // At zoom 10 a tile spans 360 / 1024, about 0.35 degrees of longitude, less than
                // one cell, so its four corner cells cover it; lower zooms scan every map.
                if (z >= 10) {
                    HIT = findOverlapsByCell(source,
                            new FileNames.DoublePair(nw.lat, nw.lon),
                            new FileNames.DoublePair(se.lat, se.lon));
                } else {
                    HIT = findOverlapsInBox(source,
                            new FileNames.DoublePair(nw.lat, nw.lon),
                            new FileNames.DoublePair(se.lat, se.lon));
                }

                // if there is only one we can do a faster mode
                byte[] pixels = null;
                Paint blend = new Paint();
                // if we have more than one we go slow
                if (HIT.size() > 0) {
                    Bitmap bmp = null;
                    Canvas canvas = null;
                    // Pre-pass over several hits, walking backwards so that removing an entry does
                    // not skip the next one; it drops flagged hits whose area rounds to zero
                    // pixels on a 256-pixel tile. If only one hit remains, the loop below returns
                    // that download unchanged.
                    if(HIT.size()>1) {
                        for (int j = HIT.size() - 1; j >= 0; j--) {

                            if (HIT.get(j).enabled) {

                                FileNames.LatLon pixelStart = FileNames.latLonToTile(HIT.get(j).start.first, HIT.get(j).start.second, z);
                                FileNames.LatLon pixelEnd = FileNames.latLonToTile(HIT.get(j).end.first, HIT.get(j).end.second, z);

                                // The code reads the lat field of latLonToTile's result as tile x
                                // and the lon field as tile y; start holds the top-right and end
                                // the bottom-left corner, so left and bottom come from end.
                                // Subtracting the tile's own x and y leaves fractions of the tile,
                                // clamped to 0..1 below.
                                double leftTile = pixelEnd.lat - tx;
                                double rightTile = pixelStart.lat - tx;
                                double topTile = pixelStart.lon - ty;
                                double bottomTile = pixelEnd.lon - ty;

                                if (leftTile < 0) leftTile = 0.0;
                                if (topTile < 0) topTile = 0.0;
                                if (rightTile > 1) rightTile = 1.0;
                                if (bottomTile > 1) bottomTile = 1.0;

                                // Example: leftTile 0.25 and rightTile 1.4, clamped to 1, give 256
                                // * 0.75 + 0.5 = 192.5, cast to 192 pixels.
                                int pixelWidth = (int) (256.0 * (rightTile - leftTile) + 0.5);
                                int pixelHeight = (int) (256.0 * (bottomTile - topTile) + 0.5);


                                if (pixelWidth == 0 || pixelHeight == 0) {
                                    HIT.remove(j);
                                }
                            }
                        }
                    }
                    for (int j = 0; j < HIT.size(); j++) {

                        int idx = HIT.get(j).index;
                        // Each map's url is a template whose {z}, {x} and {y} are replaced with
                        // this tile's numbers.
                        String url = source.maps.get(idx).url;
                        url = url.replace("{z}", Integer.toString(z));
                        url = url.replace("{x}", Integer.toString(x));
                        url = url.replace("{y}", Integer.toString(y));


                        // pixels is overwritten on each pass; when there are several hits and no
                        // download decodes, bmp stays null and whatever the last download returned
                        // is what the method returns.
                        pixels = FileNames.downloadHttps(url);

                        Log.d("debug", "Mosaic :" + source.maps.get(idx).title + "URL: " + url);

                        if (HIT.size() > 1 && pixels != null) {

                            Bitmap one = BitmapFactory.decodeByteArray(pixels, 0, pixels.length);
                            if (one != null) {

                                int pixelWidth = one.getWidth();
                                int pixelHeight = one.getHeight();
                                // The first decoded download sets the size of the output bitmap;
                                // later downloads are drawn onto it at their own offsets.
                                if (bmp == null) {

                                    bmp = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
                                    canvas = new Canvas(bmp);
                                }
                                if (HIT.get(j).enabled) {


                                    FileNames.LatLon pixelStart = FileNames.latLonToTile(HIT.get(j).start.first, HIT.get(j).start.second, z);
                                    FileNames.LatLon pixelEnd = FileNames.latLonToTile(HIT.get(j).end.first, HIT.get(j).end.second, z);

                                    double leftTile = pixelEnd.lat - tx;
                                    double rightTile = pixelStart.lat - tx;
                                    double topTile = pixelStart.lon - ty;
                                    double bottomTile = pixelEnd.lon - ty;


                                    if (leftTile < 0) leftTile = 0.0;
                                    if (topTile < 0) topTile = 0.0;
                                    if (rightTile > 1) rightTile = 1.0;
                                    if (bottomTile > 1) bottomTile = 1.0;

                                    // Same fractions as above, but scaled to the decoded image
                                    // size, which need not be 256; for example, leftTile 0.25 on a
                                    // 512-pixel image gives 128.5, cast to pixelX 128.
                                    int pixelX = (int) (pixelWidth * (leftTile) + 0.5);
                                    int pixelY = (int) (pixelHeight * (topTile) + 0.5);
                                    pixelWidth = (int) (pixelWidth * (rightTile - leftTile) + 0.5);
                                    pixelHeight = (int) (pixelHeight * (bottomTile - topTile) + 0.5);

                                    // a zero size part is not drawn,
                                    // creating a zero size bitmap would crash
                                    if (pixelWidth != 0 && pixelHeight != 0) {
                                        // Cuts the covered part out of this map's tile and draws
                                        // it at the same offset, so areas outside this map's
                                        // bounds keep what earlier maps drew.
                                        Bitmap onePart = Bitmap.createBitmap(one, pixelX, pixelY, pixelWidth, pixelHeight);
                                        canvas.drawBitmap(onePart, pixelX, pixelY, blend);
                                    }
                                } else {
                                    // A hit without the flag is drawn whole at the origin.
                                    canvas.drawBitmap(one, 0.0f, 0.0f, blend);
                                }
                            }
                        }
                    }
                    if (bmp != null) {
                        ByteArrayOutputStream s = new ByteArrayOutputStream();
                        // Only a composed image is re-encoded; single-map bytes are returned in
                        // their downloaded format.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, s);
                        pixels = s.toByteArray();
                    }
                }else{
                    Log.d("debug", "Mosaic : Map ZERO");
                }
                return pixels;

            }
        }
        return null;
    }

    /**
     * Wraps the caller's callback so the downloaded text is handed to parseMapList for the given
     * type, which then reports success or failure to the caller.
     */
    private HttpGetTask.ResultCallback createListener(String type, ResultCallback<Boolean> callback) {
        return new HttpGetTask.ResultCallback() {
            @Override
            public void onResult(String text) {

                parseMapList(type, text, callback);

                Log.d("debug", text);
            }
        };
    }

    /**
     * Returns true only when it has stored a fresh, not-ready source and started its list
     * download; the semaphore then stays taken until parseMapList releases it. Otherwise it
     * releases the semaphore and returns false. That covers a uri without mosaic:, one with fewer
     * than four colon-separated parts, and an existing ready source of the same name whose version
     * is equal or newer.
     */
    boolean requestMosaic(String geoUri, String type, ResultCallback<Boolean> callback) {
        try{
            lock.acquire();}
        catch (InterruptedException e){
            return false;
        }

        int version = 0;

        if (geoUri.contains("mosaic:")) {
            // An empty map, as after construction or expiry, is first refilled from the saved
            // file, so a saved ready source can be reused without downloading.
            if (sources.size() == 0) {
                loadFromDisk();
            }

            // Splitting at every colon also splits the list address: mosaic:3:https:… gives
            // pars[2] = https and pars[3] the rest, which the target below joins again.
            String[] pars = geoUri.split(":");
            if (pars.length > 3) {
                try {
                    // A non-numeric version becomes 0, so a stored ready source of the same name
                    // with version 0 or higher is kept.
                    version = Integer.parseInt(pars[1]);
                } catch (Exception e) {
                    // not an error, the version falls back to 0
                    Log.d("debug", "Invalid Integer");
                    version = 0;
                }

                boolean isReady = false;
                boolean sameName = false;
                if (sources.containsKey(type)) {
                    isReady = sources.get(type).ready;
                    sameName = sources.get(type).name.equals(type);
                }
                // Starts as true so that a missing or not-ready source always counts as needing a
                // download; the versions are compared only when the stored source is ready and
                // named as the type.
                boolean isOldVersion = true;
                if (isReady && sameName) {
                    isOldVersion = sources.get(type).version < version;
                }

                if (!isReady || !sameName || isOldVersion) {
                    // we need to create a new source...

                    String target = pars[2] + ":" + pars[3];

                    // Replaces any existing entry before the download, so renderTile returns null
                    // for this type until parseMapList marks it ready.
                    MosaicSource source = new MosaicSource(type, false, version, target);
                    sources.put(type, source);
                    startDownload(source.name, source.url, callback);
                    return true;
                }
            }
        }
        lock.release();
        return false;
    }

    /**
     * Same substring test that requestMosaic applies before parsing a uri.
     */
    boolean isMosaicUrl(String geoUrl) {
        if (geoUrl.contains("mosaic:") == false) {
            return false;
        }
        return true;
    }


    /**
     * The task delivers the response text to the listener, which calls parseMapList; the semaphore
     * taken by requestMosaic is released there.
     */
    void startDownload(String name, String url, ResultCallback<Boolean> callback) {

        HttpGetTask task = new HttpGetTask();
        task.setCallback(createListener(name, callback));
        task.execute(url);
    }

    /**
     * Rebuilds sources from the file written by saveToDisk, reading fields in exactly the order
     * they were written. A missing or unopenable file leaves sources as they are; a read error
     * after the header keeps the sources read so far, but not the one being read.
     */
    void loadFromDisk() {
        File file = FileNames.getFilesFile(cacheName, "MosaicMap.dat");

        FileInputStream fis;

        try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            return;
        }

        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream ris = new DataInputStream(bis);
        try {


            // The stored format number is read to keep the stream aligned but is not checked.
            int stateVersion = ris.readInt();
            int sourcesCount = ris.readInt();
            this.sources.clear();
            for (int i = 0; i < sourcesCount; i++) {
                MosaicSource source = new MosaicSource("", false, 0, "");
                String sourceName = ris.readUTF();
                source.name = ris.readUTF();
                source.ready = ris.readBoolean();
                source.version = ris.readInt();
                source.url = ris.readUTF();
                int mapsCount = ris.readInt();
                for (int m = 0; m < mapsCount; m++) {
                    MosaicMapEntry entry = new MosaicMapEntry("", "", "", "",
                            new GcpPoint(0.0, 0.0, 0.0, 0.0),
                            new GcpPoint(0.0, 0.0, 0.0, 0.0));
                    entry.id = ris.readUTF();
                    entry.title = ris.readUTF();
                    entry.url = ris.readUTF();
                    entry.description = ris.readUTF();
                    int gcpCount = ris.readInt();
                    for (int gcp = 0; gcp < gcpCount; gcp++) {
                        GcpPoint c = new GcpPoint(0.0, 0.0, 0.0, 0.0);
                        c.x = ris.readDouble();
                        c.y = ris.readDouble();
                        c.lat = ris.readDouble();
                        c.lon = ris.readDouble();
                        entry.gcps.add(c);
                    }
                    // Bounds and the cell index are not stored, so they are recomputed from the
                    // GCPs for every map and every source.
                    FileNames.ItemPair bounds = boundsOf(entry.gcps);
                    entry.maxCorner = bounds.first;
                    entry.minCorner = bounds.second;
                    source.maps.add(entry);
                }
                indexMap(source);
                // Stored under the saved key, which may differ from source.name; requestMosaic
                // treats such a mismatch as needing a new download.
                sources.put(sourceName, source);
            }
        } catch (Exception e) {
            Log.d("Debug", e.toString());
        } finally {
            try {
                ris.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs with the semaphore still held by requestMosaic and releases it at the end, whether
     * parsing succeeds or fails. It expects a JSON object whose maps array holds objects with id,
     * title, desc, url and a gcp array of x, y, lat, lon. A missing key throws, so the callback
     * gets false and the source stays not ready, keeping the maps parsed before the error.
     */
    void parseMapList(String type, String json, ResultCallback<Boolean> callback) {
        // The source must already exist; requestMosaic puts it in place before starting the
        // download.
        sources.get(type).maps.clear();

        try {
            JSONObject root = new JSONObject(json);
            JSONArray mapArray = root.getJSONArray("maps");

            for (int i = 0; i < mapArray.length(); i++) {
                MosaicMapEntry m = new MosaicMapEntry("", "", "", "",
                        new GcpPoint(0.0, 0.0, 0.0, 0.0),
                        new GcpPoint(0.0, 0.0, 0.0, 0.0));
                JSONObject mapObj = mapArray.getJSONObject(i);
                if (mapObj != null) {
                    m.id = mapObj.getString("id");
                    m.title = mapObj.getString("title");
                    m.description = mapObj.getString("desc");
                    m.url = mapObj.getString("url");


                    JSONArray gcpArray = mapObj.getJSONArray("gcp");
                    for (int j = 0; j < gcpArray.length(); j++) {
                        GcpPoint g = new GcpPoint(0.0, 0.0, 0.0, 0.0);
                        // mapObj is reused for each GCP object; the map's own fields were already
                        // read above.
                        mapObj = gcpArray.getJSONObject(j);
                        g.x = mapObj.getDouble("x");
                        g.y = mapObj.getDouble("y");
                        g.lat = mapObj.getDouble("lat");
                        g.lon = mapObj.getDouble("lon");
                        m.gcps.add(g);
                    }
                    FileNames.ItemPair bounds = boundsOf(m.gcps);
                    m.maxCorner = bounds.first;
                    m.minCorner = bounds.second;
                    sources.get(type).maps.add(m);
                    Log.d("debug", String.format("Mosaic: %d", i));
                }
            }
            // Readiness is set only after every map has parsed. Then the index is built and the
            // whole cache, all types, is written to disk before the caller hears of success.
            sources.get(type).ready = true;
            indexMap(sources.get(type));
            saveToDisk();
            if (callback != null)
                callback.onResult(true);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onResult(false);

        }
        // Pairs with the acquire in requestMosaic that started this download.
        lock.release();

    }

    /**
     * Called from renderTile; expireIfStale measures idle time from this stamp.
     */
    void touch() {
        Date dateNow = new Date();
        lastUsed = dateNow.getTime();
    }

    /**
     * Adds each map's index under every cell its bounds cover, once per distinct cell. Lists are
     * appended to, so a source must be indexed only once.
     */
    void indexMap(MosaicSource source) {
        for (int i = 0; i < source.maps.size(); i++) {

            int grid[] = {0, 0, 0, 0, 0};

            // Keys for the map's centre and its four corners.
            grid[0] = cellKey((source.maps.get(i).maxCorner.lat + source.maps.get(i).minCorner.lat) / 2,
                    (source.maps.get(i).maxCorner.lon + source.maps.get(i).minCorner.lon) / 2);
            grid[1] = cellKey(source.maps.get(i).maxCorner.lat, source.maps.get(i).minCorner.lon);
            grid[2] = cellKey(source.maps.get(i).maxCorner.lat, source.maps.get(i).maxCorner.lon);
            grid[3] = cellKey(source.maps.get(i).minCorner.lat, source.maps.get(i).minCorner.lon);
            grid[4] = cellKey(source.maps.get(i).minCorner.lat, source.maps.get(i).maxCorner.lon);

            for (int j = 0; j < 5; j++) {
                boolean HIT_already_grid = false;
                for (int k = 0; k < j; k++) {
                    if (grid[k] == grid[j]) {
                        HIT_already_grid = true;
                    }
                }

                if (HIT_already_grid) continue;

                if (source.cellIndex.containsKey(grid[j]) == false) {
                    ArrayList<Integer> list = new ArrayList<>();
                    list.add(i);
                    source.cellIndex.put(grid[j], list);
                } else {
                    ArrayList<Integer> list = source.cellIndex.get(grid[j]);
                    list.add(i);
                }
            }

            // Cells are 40 minutes of latitude by 1 degree of longitude; stepping by a cell size
            // from the minimum corner reaches every cell between the corners.
            double maxLat = source.maps.get(i).maxCorner.lat;
            double maxLon = source.maps.get(i).maxCorner.lon;
            // The loop runs one step past the max corner and clamps each point to it, so the last
            // row and column land exactly on the max corner's cell. Example: lat 45.1 to 45.9
            // visits 45.1, 45.77 and 46.43 clamped to 45.9, giving rows 67, 68 and 68.
            for (double lat = source.maps.get(i).minCorner.lat; lat < maxLat + 40.0 / 60.0; lat += 40.0 / 60.0) {
                for (double lon = source.maps.get(i).minCorner.lon; lon < maxLon + 1.0; lon += 1.0) {
                    int key = cellKey(Math.min(lat, maxLat), Math.min(lon, maxLon));
                    if (source.cellIndex.containsKey(key) == false) {
                        source.cellIndex.put(key, new ArrayList<Integer>());
                    }
                    // Skips cells already given this map by the five keys above or by an earlier
                    // step.
                    if (!source.cellIndex.get(key).contains(i)) {
                        source.cellIndex.get(key).add(i);
                    }
                }
            }
        }
    }


    /**
     * Writes every source, all types, in the order loadFromDisk reads back: format number 100 and
     * the source count, then for each source its key, name, ready, version, url and maps. Each map
     * is written as id, title, url and description, then its GCPs as x, y, lat, lon. Bounds and
     * cell lists are left out and rebuilt on load.
     */
    void saveToDisk() {
        File file = FileNames.getFilesFile(cacheName, "MosaicMap.dat");
        // Creates the folder first; otherwise opening the file would fail and the method would
        // return without saving.
        FileNames.ensureFilesDir(cacheName);


        FileOutputStream fos;

        try {
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            return;
        }

        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream ros = new DataOutputStream(bos);
        try {


            int stateVersion = 100;
            ros.writeInt(stateVersion);
            ros.writeInt(sources.size());
            for (String key : sources.keySet()) {
                MosaicSource s = sources.get(key);
                ros.writeUTF(key);
                ros.writeUTF(s.name);
                ros.writeBoolean(s.ready);
                ros.writeInt(s.version);
                ros.writeUTF(s.url);
                ros.writeInt(s.maps.size());
                for (int m = 0; m < s.maps.size(); m++) {
                    ros.writeUTF(s.maps.get(m).id);
                    ros.writeUTF(s.maps.get(m).title);
                    ros.writeUTF(s.maps.get(m).url);
                    ros.writeUTF(s.maps.get(m).description);
                    ros.writeInt(s.maps.get(m).gcps.size());
                    for (int gcp = 0; gcp < s.maps.get(m).gcps.size(); gcp++) {
                        ros.writeDouble(s.maps.get(m).gcps.get(gcp).x);
                        ros.writeDouble(s.maps.get(m).gcps.get(gcp).y);
                        ros.writeDouble(s.maps.get(m).gcps.get(gcp).lat);
                        ros.writeDouble(s.maps.get(m).gcps.get(gcp).lon);
                    }
                }
            }
        } catch (Exception e) {
            // A write error is only logged; the file keeps whatever was written before it.
            Log.d("Debug", e.toString());
        } finally {
            try {
                // Flushing pushes the buffered bytes to the file; if flush or close fails, close
                // is tried once more.
                ros.flush();
                ros.close();
            } catch (Exception e) {
                Log.d("Debug", e.toString());
                try {
                    ros.close();
                } catch (Exception e2) {
                }
            }
        }

    }


}
