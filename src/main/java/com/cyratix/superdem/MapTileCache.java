/*
 * Disk cache of tile byte arrays keyed by a long index, with one file per tile in the "MapCache"
 * files directory. The index file MapCache.dat records each key's file name, timestamp and size.
 * The constructor loads that index, keeping only entries whose file still exists, and totalSize
 * holds the sum of their sizes. getTile, clearAll and removeLayer hold the single-permit semaphore
 * while they read or change entries. putTile does not touch entries itself; it queues a
 * TileSaveTask on AsyncTask's serial executor, so saves run one after another on a background
 * thread.
 */
package com.cyratix.superdem;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class MapTileCache {
    String cacheDir = "MapCache";
    HashMap<Long, TileFileInfo> entries = new HashMap<Long, TileFileInfo>();
    /**
     * The sum in bytes of the size field of every entry; loadIndex, clearAll, trimToSize and
     * removeLayer keep it in step with the map.
     */
    long totalSize = 0;
    Date lastAccess = new Date();
    /**
     * Only one holder at a time; every path that acquires it releases it before returning.
     */
    final Semaphore lock = new Semaphore(1);
    long maxSize = SettingsStore.getInstance().pageWidth;   // in MBytes
    int retentionDays = 30;



    public MapTileCache() {
        loadIndex();
    }

    void touch() {
        lastAccess = new Date();
    }

    /**
     * Returns null when interrupted while waiting, when the key is unknown, or when the file read
     * fails.
     */
    byte[] getTile(long index) {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return null;
        }
        if (entries.containsKey(index)) {
            byte[] buff = readFile(entries.get(index).fileName);
            lock.release();
            return buff;
        }
        lock.release();
        return null;
    }

    boolean exists(String fileName) {
        File file = FileNames.getFilesFile(cacheDir, fileName);
        return file.exists();
    }

    /**
     * Returns null when the file cannot be opened or read. The file length is cast to int.
     */
    byte[] readFile(String fileName) {
        File file = FileNames.getFilesFile(cacheDir, fileName);
        int length = (int) file.length();
        byte[] buffer = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            return null;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);
        try {
            buffer = new byte[length];
            dis.read(buffer, 0, length);
        } catch (Exception e) {
            buffer = null;
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        return buffer;
    }

    /**
     * The layout is an int revision (read but not checked), an int count, and for each entry a
     * long key, a UTF name, a long epoch-millisecond date and an int size. A missing index leaves
     * the cache empty. A read error stops the loop silently, keeping the entries read so far.
     */
    void loadIndex() {
        File file = FileNames.getFilesFile(cacheDir, "MapCache.dat");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            return;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);
        try {
            int revision = dis.readInt();
            int size = dis.readInt();
            for (int i = 0; i < size; i++) {
                long index = dis.readLong();
                String fileName = dis.readUTF();
                long date = dis.readLong();
                int len = dis.readInt();
                // only add entry if file exist
                if (exists(fileName)) {
                    totalSize += len;
                    TileFileInfo entry = new TileFileInfo(fileName, new Date(date), len);
                    entries.put(index, entry);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Files are deleted whether or not each delete succeeds. saveIndex then sees an empty map and
     * deletes the index file.
     */
    void clearAll() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        Set<Long> keys = entries.keySet();
        for (Long k : keys) {
            deleteFile(entries.get(k).fileName);
        }
        entries.clear();
        saveIndex();
        totalSize = 0;
        lock.release();
    }

    boolean deleteFile(String fileName) {
        File file = FileNames.getFilesFile(cacheDir, fileName);
        return file.delete();
    }

    /**
     * The limit is the pageWidth setting in MB minus 100 MiB, capped at 95% of free space plus
     * cached bytes. Example: a setting of 500 gives 419430400 bytes; the oldest entries are then
     * deleted until the total falls below 70%, 293601280 bytes. A setting below 100 gives a
     * negative limit, so every entry is deleted. Entries whose file cannot be deleted stay and do
     * not reduce the total.
     */
    void trimToSize() {
        SettingsStore settings = SettingsStore.getInstance();
        long maxBytes = settings.pageWidth * 1024L * 1024L - 104857600L;
        // limit to 95% of the free space plus the cached size
        long freeSpace = FileNames.getCacheFreeSpace();
        if ((freeSpace + totalSize) * 95L / 100L < maxBytes) {
            maxBytes = (freeSpace + totalSize) * 95L / 100L;
        }
        if (totalSize < maxBytes) {
            return;
        }
        // total bytes in files
        long length = totalSize;
        // determine ordering of entries and free some entries
        ArrayList<TimeStamp> timestamps = new ArrayList<>();
        Set<Long> keys = entries.keySet();
        for (Long k : keys) {
            timestamps.add(new TimeStamp(k, entries.get(k).date));
        }
        // sort by date, oldest first
        Collections.sort(timestamps, new Comparator<TimeStamp>() {
            @Override
            public int compare(TimeStamp o1, TimeStamp o2) {
                return o1.date.compareTo(o2.date);
            }
        });
        for (int i = 0; i < timestamps.size(); i++) {
            long index = timestamps.get(i).key;
            if (entries.containsKey(index)) {
                // delete file
                if (deleteFile(entries.get(index).fileName)) {
                    // update length
                    length -= entries.get(index).size;
                    // remove from hashtable
                    entries.remove(index);
                    // stop below 70% of maxBytes
                    if (length < 70L * maxBytes / 100L) {
                        break;
                    }
                }
            }
        }
        totalSize = length;
        saveIndex();
    }

    void removeLayer(int zoomLevel) {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        long ts = totalSize;
        Set<Long> keys = entries.keySet();
        for (Iterator<Long> iterator = keys.iterator(); iterator.hasNext(); ) {
            Long k = iterator.next();
            // The zoom level is held in bits 48 to 59 of the key; for example, a key of 5L << 48
            // gives z = 5.
            int z = (int) ((k >> 48) & 0xFFF);
            if (z == zoomLevel) {
                deleteFile(entries.get(k).fileName);
                ts -= entries.get(k).size;
                // Removing through the iterator keeps the key-set iteration valid while entries
                // shrink.
                iterator.remove();
            }
        }
        totalSize = ts;
        saveIndex();
        lock.release();
    }

    /**
     * Creates the cache directory first. Returns false when the file cannot be opened or written.
     */
    boolean writeFile(String fileName, byte[] buffer) {
        File file = FileNames.getFilesFile(cacheDir, fileName);
        FileNames.ensureFilesDir(cacheDir);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            return false;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);
        boolean written = false;
        try {
            dos.write(buffer, 0, buffer.length);
            dos.flush();
            written = true;
        } catch (Exception e) {
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
        return written;
    }

    /**
     * Writes revision 101 and the entries in the map's iteration order, in the layout loadIndex
     * reads. With no entries, the file is opened (which empties it) and then deleted.
     */
    void saveIndex() {
        File file = FileNames.getFilesFile(cacheDir, "MapCache.dat");
        FileNames.ensureFilesDir(cacheDir);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            return;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);
        if(entries.size()==0) {
            try {
                dos.close();
            } catch (Exception e) {
            }
            // delete file
            file.delete();
            return;
        }
        try {
            dos.writeInt(101);
            dos.writeInt(entries.size());
            Set<Long> keys = entries.keySet();
            for (Long k : keys) {
                dos.writeLong(k);
                dos.writeUTF(entries.get(k).fileName);
                dos.writeLong(entries.get(k).date.getTime());
                dos.writeInt(entries.get(k).size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // ignore exception on flush or close
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Data passed as null is queued as null; the tile is stamped with the current time when it is
     * queued.
     */
    void putTile(long inputIndex, byte[] inputData) {
        long index = inputIndex;
        Date date = new Date();
        byte[] data = null;
        if (inputData != null) {
            data = inputData;
        }
        TimedData tileKey = new TimedData(index, data, new Date());
        new TileSaveTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, tileKey);
    }
}
