/*
 * Keeps a bounded in-memory map of elevation tiles keyed by zoom and whole-degree cell, with a
 * one-permit semaphore guarding the map. Each tile is an int array read at oy*256+ox. Each insert
 * stamps the tile with the current time and, once the map is full, first evicts the
 * earliest-stamped tiles. Reads never refresh the stamp, so eviction follows insertion order.
 * Lookups split longitude and latitude into the cell and a 0–255 offset within it.
 */
package com.cyratix.superdem;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class DemTileCache {

    HashMap<Long, DatedIntArray> tiles = new HashMap<>();
    /**
     * Default only; the constructor always overwrites it.
     */
    int capacity = 4;
    /**
     * One permit: each method except evictOldest acquires it before touching tiles and releases it
     * on every return path, and both callers of evictOldest hold it.
     */
    final Semaphore lock = new Semaphore(1);

    public DemTileCache(int cacheSize) {
        this.capacity = cacheSize;
    }

    /**
     * With capacity 4 and four tiles stored, one pass removes the oldest and leaves three, making
     * room for the put that follows.
     */
    void evictOldest() {
        if (tiles.size() >= capacity * 1) {
            Date now = new Date();
            long oldestKey = 0;
            do {
                Date oldestDate = new Date();

                for (Long key : tiles.keySet()) {
                    if (oldestDate.getTime() > tiles.get(key).timestamp.getTime()) {
                        oldestDate = tiles.get(key).timestamp;
                        oldestKey = key;
                    }
                }
                tiles.remove(oldestKey);

            } while (tiles.size() > (capacity * 1) && tiles.size() > 0);
        }
    }

    /**
     * Example: lon 139.75 and lat 35.5 give cell x 139, y 35 and offsets ox 192, oy 128, so the
     * index is 32960. It returns null when interrupted or when the cell is not cached.
     */
    Integer getElevation(double lon, double lat, int zoom) {
        int x = (int) Math.floor(lon);
        int y = (int) Math.floor(lat);
        int ox = (int) ((lon - x) * 256.0);
        int oy = (int) ((lat - y) * 256.0);
        long key = FileNames.packTriple(zoom, x, y);
        try {
            lock.acquire();
        } catch (java.lang.InterruptedException e) {
            return null;
        }
        if (tiles.containsKey(key)) {
            int value = tiles.get(key).values[oy * 256 + ox];
            lock.release();
            return value;
        } else {
            lock.release();
            return null;
        }
    }

    int[] getTile(int x, int y, int zoom) {
        long key = FileNames.packTriple(zoom, x, y);
        try {
            lock.acquire();
        } catch (java.lang.InterruptedException e) {
            return null;
        }
        if (tiles.containsKey(key)) {
            int[] values = tiles.get(key).values;
            lock.release();
            return values;
        }
        lock.release();
        return null;
    }

    void clear() {
        try {
            lock.acquire();
        } catch (java.lang.InterruptedException e) {
            return;
        }
        tiles.clear();
        lock.release();
    }

    int[] putTile(int x, int y, int zoom, final int values[]) {
        long key = FileNames.packTriple(zoom, x, y);
        DatedIntArray d = new DatedIntArray(values, new Date());
        try {
            lock.acquire();
        } catch (java.lang.InterruptedException e) {
            return null;
        }
        evictOldest();
        tiles.put(key, d);
        lock.release();
        return values;
    }

    Integer putTileAndGetElevation(double lon, double lat, int zoom, final int values[]) {
        int x = (int) Math.floor(lon);
        int y = (int) Math.floor(lat);
        int ox = (int) ((lon - x) * 256.0);
        int oy = (int) ((lat - y) * 256.0);
        long key = FileNames.packTriple(zoom, x, y);

        DatedIntArray d = new DatedIntArray(values, new Date());
        try {
            lock.acquire();
        } catch (java.lang.InterruptedException e) {
            return null;
        }
        evictOldest();
        tiles.put(key, d);
        lock.release();

        return values[oy * 256 + ox];
    }

}
