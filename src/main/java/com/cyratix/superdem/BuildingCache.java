/*
 * Keeps a disk cache of byte blobs keyed by int, one "<key>.bin" file per key in the "Buildings"
 * cache directory, plus an index file that maps each key to its last-access time in milliseconds.
 * The constructor loads the index. put writes a blob, evicts the least recently used key once 100
 * are indexed and saves the index. read returns a blob only for indexed keys and refreshes its
 * time. The single-permit semaphore guards the entries map; the file helpers and evictOldest take
 * no lock and run while put or read holds it.
 */
package com.cyratix.superdem;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class BuildingCache {

    // region Properties
    SuperDemApplication app=null ;
    /**
     * A single permit that is not reentrant, so methods that call saveIndex release it first;
     * saveIndex acquires it again and would otherwise block forever.
     */
    final Semaphore lock = new Semaphore(1);
    /**
     * Maps each key to an entry whose millis field is read as that key's last-access time; only
     * keys in this map count as cached, whatever files exist on disk.
     */
    private HashMap<Integer, TimedEntry> entries = new HashMap<Integer, TimedEntry>();
    // endregion


    // region Constructor
    public BuildingCache() {
        loadIndex();
    }
    // endregion


    // region Function
    boolean hasCacheFile(int i) {
        // Key 42 maps to "42.bin"; Locale.US keeps the digits ASCII whatever the device locale is.
        File file = FileNames.getCacheFile("Buildings", String.format(Locale.US, "%d", i) + ".bin");
        return file.exists();
    }


    byte[] read(int i) {

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            // An interrupted wait behaves as a cache miss and leaves the map untouched.
            return null;
        }

        byte[] data;
        if (entries.get(i) != null) {
            // The new access time is kept in memory only and reaches disk with the next saveIndex,
            // which read does not call.
            entries.get(i).millis = new Date().getTime();
            data = readFile(i);
            lock.release();
            return data;
        } else {
            // A file with no index entry is deleted rather than served, so the files on disk
            // converge on the map's keys.
            if (hasCacheFile(i)) {
                deleteFile(i);
            }
        }
        lock.release();
        return null;
    }

    byte[] readFile(int i) {
        File file = FileNames.getCacheFile("Buildings",

                String.format(Locale.US, "%d", i) + ".bin");


        FileInputStream fp = null;
        try {
            fp = new FileInputStream(file);
        } catch (Exception e) {
            return null;
        }
        BufferedInputStream bp = new BufferedInputStream(fp);
        DataInputStream stream = new DataInputStream(bp);
        // Sizes the buffer from the file's current length; returns null when the file cannot be
        // opened or the read throws.
        int length = (int) file.length();
        byte[] data = new byte[length];
        try {
            stream.read(data, 0, length);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        return data;
    }


    void loadIndex() {
        File file = FileNames.getFilesFile("Buildings",
                "BuildingRoofDiskCache.dat");


        FileInputStream fp = null;
        try {
            fp = new FileInputStream(file);
        } catch (Exception e) {
            // With no index file, as after saveIndex on an empty map, the map stays empty.
            return;
        }
        BufferedInputStream bp = new BufferedInputStream(fp);
        DataInputStream stream = new DataInputStream(bp);

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        entries.clear();

        try {

            // Reads the layout saveIndex writes: an int header of 100, an int count, then count
            // pairs of int key and long millis. The header is not checked, and pairs parsed before
            // a read error stay in the map.
            int segments = stream.readInt();
            int count = stream.readInt();

            for (int i = 0; i < count; i++) {
                int x = stream.readInt();
                long y = stream.readLong();
                entries.put(x, new TimedEntry(y, new Date(y)));
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        lock.release();
    }


    void clearAll() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        // Deletes only indexed files; stray files stay until read comes across them.
        Iterator<Integer> it = entries.keySet().iterator();
        while (it.hasNext()) {
            int i = it.next();
            deleteFile(i);
        }
        entries.clear();
        lock.release();
        // The map is now empty, so saveIndex deletes the index file.
        saveIndex();
    }

    void deleteFile(int i) {
        File file = FileNames.getCacheFile("Buildings",

                String.format(Locale.US, "%d", i) + ".bin");

        if (file.delete()) {
            Log.d("Debug", "delete cache");
        }
    }

    void evictOldest() {

        // Runs under the caller's lock. With 100 indexed keys, one pass removes the entry with the
        // smallest millis and leaves 99, and the loop stops because 99 is not above 100; put then
        // adds its key, which brings the count back to 100.
        if (entries.size() >= 100) {
            int oldestIndex = 0;
            do {
                long ms = new Date().getTime();
                Iterator<Integer> it = entries.keySet().iterator();
                while (it.hasNext()) {
                    int i = it.next();
                    if (ms > entries.get(i).millis) {
                        ms = entries.get(i).millis;
                        oldestIndex = i;
                    }
                }
                entries.remove(oldestIndex);
                deleteFile(oldestIndex);
                if (!(entries.size() > 100 && entries.size() > 0)) {
                    break;
                }

            } while (true);
        }
    }

    boolean writeFile(int i, byte[] data) {
        File file = FileNames.getCacheFile("Buildings",
                String.format(Locale.US, "%d", i) + ".bin");

        // Creates the directory first, because FileOutputStream fails when the parent is missing.
        FileNames.ensureCacheDir("Buildings");
        FileOutputStream fp = null;
        try {
            fp = new FileOutputStream(file);
        } catch (Exception e) {
            return false;
        }
        BufferedOutputStream bp = new BufferedOutputStream(fp);
        DataOutputStream stream = new DataOutputStream(bp);
        try {
            stream.write(data, 0, data.length);
            stream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();

            } catch (Exception e) {
            }
        }
        return false;
    }

    void saveIndex() {

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        File file = FileNames.getFilesFile("Buildings", "BuildingRoofDiskCache.dat");
        FileNames.ensureFilesDir("Buildings");
        FileOutputStream fp = null;
        try {
            fp = new FileOutputStream(file);
        } catch (Exception e) {
            lock.release();
            return;
        }
        BufferedOutputStream bp = new BufferedOutputStream(fp);
        DataOutputStream stream = new DataOutputStream(bp);
        // An empty map leaves no index file: the stream just opened is closed and the file
        // removed, so the next loadIndex starts empty.
        if (entries.size() == 0) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            file.delete();

        } else {

            try {
                int segments = 100;
                stream.writeInt(segments);
                stream.writeInt(entries.size());
                Iterator<Integer> it = entries.keySet().iterator();
                while (it.hasNext()) {
                    int x = it.next();
                    stream.writeInt(x);
                    stream.writeLong(entries.get(x).millis);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        lock.release();
    }


    void put(int i, byte[] data) {


        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        // A replaced key loses its old file and entry first, so the eviction below neither counts
        // it nor picks it.
        if (entries.get(i) != null) {
            deleteFile(i);
            entries.remove(i);
        }
        evictOldest();
        // The key is indexed only if its file was fully written; a failed write leaves it
        // uncached.
        if (writeFile(i, data)) {
            entries.put(i, new TimedEntry(new Date().getTime(), new Date()));
        }
        lock.release();
        saveIndex();
    }
    // endregion
}
