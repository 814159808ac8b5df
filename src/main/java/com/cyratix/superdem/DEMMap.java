/*
 * Keeps a disk cache of elevation tiles, each a 256 by 256 grid of integer samples, and samples
 * elevation profiles along routes from it. Tiles are fetched over HTTP on one background
 * HandlerThread, decoded by native converters from one of several formats, written as .dat files
 * and recorded in the entries map, which is saved to DEMMap.dat and trimmed oldest first when it
 * grows too large. Reads go first to the in-memory DemTileCache, then to two tile source layers,
 * then to the files named in entries. The Semaphore lock guards entries, pendingKeys, the size
 * counters and the index file; it is not reentrant, so methods release it before calling others
 * that take it again. Route methods walk each segment pixel by pixel at a given zoom, queueing a
 * download or reading an elevation for each tile or pixel crossed.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.cyratix.superdem.FileNames.LatLon;
import com.cyratix.superdem.FileNames.QuadRecord;
import com.cyratix.superdem.FileNames.MixedRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class DEMMap {

    /**
     * Gives segment lengths through distanceByMethod in sampleSegment and sampleSegmentGeodesic.
     */
    GeoCalculator geodesic = new GeoCalculator();
    GreatCircle projector = new GreatCircle();

    /**
     * Subdirectory, resolved through FileNames, that holds the tile files and the DEMMap.dat
     * index.
     */
    String dirName = "DEMMap";

    /**
     * Maps a packed key (zoom in bits 32 to 47, x in 16 to 31, y in 0 to 15, as readTileData
     * unpacks it) to the stored tile's file name, date, size and placeholder flag. Guarded by
     * lock. A placeholder entry records a failed download and has an empty file name and size 0.
     */
    private HashMap<Long, TileFileInfo> entries = new HashMap<>();
    /**
     * Keys already queued during one fetchRoute or fetchRouteGeodesic call, so a tile crossed by
     * several segments is queued once. Guarded by lock; only the keys matter, every value put is
     * 1.
     */
    private HashMap<Long, Integer> pendingKeys = new HashMap<>();

    /**
     * Bytes counted against the trim limit; zoom level 10 tiles are left out here.
     */
    private long usedSize = 0;
    /**
     * Bytes of every indexed tile, zoom 10 included; placeholders add 0.
     */
    private long totalSize = 0;

    private HandlerThread thread; // Thread to host handler
    private Handler handler;  // Handler to process loading (off main thread)

    /**
     * In-memory tile store that getTileData and getElevation consult before the tile source or
     * disk; it is used outside lock.
     */
    private DemTileCache tileCache = new DemTileCache(4);

    /**
     * Set from outside. hasTile checks it for null, but fetchTile and readTileData call it
     * directly, so it must be set before those run.
     */
    TileDownloadManager tileSource = null;

    /**
     * Map type indices of the alternative sources tried after a failed download; -1 turns each
     * off. fetchTile tries xemIndex only at zoom 8, and both fetchTile and loadTile try
     * fallbackIndex at zoom 15 or below.
     */
    int xemIndex = -1;
    int fallbackIndex = -1;

    /**
     * Binary semaphore used as a mutex over entries, pendingKeys, usedSize, totalSize and the
     * index file. It is not reentrant: a thread holding it that calls a method acquiring it again
     * blocks for good, which is why fetchTile and loadTile release it before calling trimCache.
     */
    final Semaphore lock = new Semaphore(1);
    /**
     * Keeps decodeXem to one call at a time, since its three work buffers are shared between
     * calls.
     */
    private Semaphore xemLock = new Semaphore(1);

    private MapControl control;

    /**
     * Work buffers for decodeXem, each allocated once at 0x40000 bytes (262144) on first use and
     * reused after; bufferC receives the decrypted input, and A and B are passed to loadxem.
     */
    private ByteBuffer bufferA = null;
    private ByteBuffer bufferB = null;
    private ByteBuffer bufferC = null;


    /**
     * Starts the worker thread before anything can post to handler, then reads the saved index
     * under lock. If the wait for the lock is interrupted the constructor returns with an empty
     * index, with the thread and handler already running.
     */
    public DEMMap(MapControl newControl) {
        control = newControl;
        thread = new HandlerThread("demmapThread");
        thread.start();

        // Handler for processing loads
        handler = new Handler(thread.getLooper());


        // Load index
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        loadIndex();
        lock.release();
    }


    /**
     * Deletes every tile file and, because saveIndex removes DEMMap.dat when entries is empty, the
     * index file too, then zeroes both counters. Placeholder entries have an empty file name, so
     * their delete just returns false.
     */
    void clearCache() {

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        Iterator<Long> iterator = entries.keySet().iterator();

        while (iterator.hasNext()) {
            Long key = iterator.next();
            String fileName = entries.get(key).fileName;

            deleteFile(fileName);
        }

        entries.clear();
        saveIndex();

        usedSize = 0;
        totalSize = 0;

        lock.release();

        // Done after lock is released; grids already in memory are dropped, so later reads go back
        // to the tile source or disk.
        tileCache.clear();
    }


    /**
     * Resolves the name inside dirName. False means nothing was deleted, which trimCache uses to
     * keep the entry and its size.
     */
    boolean deleteFile(String fileName) {
        File file = FileNames.getFilesFile(dirName, fileName);
        return file.delete();
    }


    /**
     * Enforces a size limit on the bytes counted in usedSize. The limit is 100 MiB, or 95% of free
     * space plus usedSize when that is smaller. Once usedSize reaches the limit, entries other
     * than zoom 10 are deleted oldest first until the count drops below 70% of the limit. Example:
     * 500 MiB free and 120 MiB used give a capacity of 589 MiB, so the limit stays 100 MiB; 120 is
     * over it, so files go until under 70 MiB.
     */
    void trimCache() {
        SettingsStore.getInstance();

        ArrayList<TimedEntry> sorter = new ArrayList<>();

        // Limit: 100 MiB or 95% of the available space, whichever is smaller
        long minimumSize = 100 * 1024 * 1024;

        // Free space in the cache location
        long capacity = FileNames.getCacheFreeSpace();

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        // Free space plus the space already used
        capacity += usedSize;

        // Use 95% of that space as the current maximum
        capacity = (capacity * 95) / 100;

        // Counting usedSize as available lets the limit include space trimming would free. The
        // smaller value wins: 40 MiB free and 10 MiB used give 95% of 50 MiB, 47.5 MiB, in place
        // of 100 MiB.
        if (capacity < minimumSize) {
            minimumSize = capacity;
        }


        if (usedSize >= minimumSize) {

            // List all entries except zoom level 10
            Iterator<Long> iterator = entries.keySet().iterator();

            while (iterator.hasNext()) {
                Long key = iterator.next();

                // TimedEntry is given the key, read back below through its millis field; shifting
                // right by 32 drops x and y, which sit in the low 32 bits, leaving the zoom.
                TimedEntry entry = new TimedEntry(key, entries.get(key).date);
                if ((entry.millis >> 32) != 10) {
                    sorter.add(entry);
                }
            }

            // Sort it by oldest date first
            Collections.sort(sorter, new Comparator<TimedEntry>() {
                @Override
                public int compare(TimedEntry e1, TimedEntry e2) {

                    // Dates compare chronologically, so index 0 is the tile stored longest ago.
                    return e1.date.compareTo(e2.date);
                }
            });

            // Counts down from usedSize as files go; zoom 10 tiles never enter sorter, so only
            // counted bytes are subtracted.
            long recoveredSpace = usedSize;

            // Delete oldest files until reduced below 70% of the limit
            for (int i = 0; i < sorter.size(); i++) {
                // Removing from entries inside this loop is fine because the loop walks sorter, a
                // separate list, not the map's key set.
                long key = sorter.get(i).millis;
                if (entries.containsKey(key)) {
                    // Placeholders have size 0 and no file, so they are passed over and stay in
                    // the index.
                    if (entries.get(key).size != 0) {
                        // When the file cannot be deleted the entry is kept and its size still
                        // counts.
                        if (deleteFile(entries.get(key).fileName)) {
                            recoveredSpace -= entries.get(key).size;

                            totalSize -= entries.get(key).size;
                            entries.remove(sorter.get(i).millis);
                            // Example: with a 100 MiB limit, deletion stops at the first removal
                            // that brings the count below 70 MiB, 73400320 bytes.
                            if (recoveredSpace < (minimumSize * 70) / 100)
                                break;
                        }
                    }
                }
            }


            // Written back once after the loop; lock is still held, so no other writer can change
            // usedSize meanwhile.
            usedSize = recoveredSpace;
            saveIndex();
        }

        lock.release();
    }


    /**
     * Drops every entry whose bits 32 to 47 equal type, the field readTileData reads as zoom,
     * deleting its file and subtracting its size. Example: removeByType(14) clears every zoom 14
     * tile. The memory cache is cleared as well, after lock is released.
     */
    void removeByType(int type) {

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        // Running total, written back to usedSize once the loop ends.
        long capacity = usedSize;

        Iterator<Long> iterator = entries.keySet().iterator();

        while (iterator.hasNext()) {
            Long key = iterator.next();

            if (((key >> 32) & 0xFFFF) == type) {
                // A failed delete is ignored here: the entry and its size are removed either way.
                deleteFile(entries.get(key).fileName);

                capacity -= entries.get(key).size;
                totalSize -= entries.get(key).size;
                // Removing through the iterator keeps the key-set walk valid; calling
                // entries.remove in this loop would throw ConcurrentModificationException.
                iterator.remove();
            }
        }

        usedSize = capacity;
        saveIndex();

        lock.release();

        tileCache.clear();
    }


    /**
     * Returns false when the file cannot be opened or the data cannot be fully written.
     */
    boolean writeFile(String fileName, byte[] data) {

        File file = FileNames.getFilesFile(dirName, fileName);
        // Comes before the stream is opened, since FileOutputStream does not create missing parent
        // directories.
        FileNames.ensureFilesDir(dirName);

        // Open and write
        FileOutputStream fileStream;
        try {
            fileStream = new FileOutputStream(file);
        } catch (Exception e) {
            return false;
        }
        BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
        DataOutputStream dataStream = new DataOutputStream(bufferedStream);

        boolean written = true;
        try {
            // The whole array goes out in one write; data must not be null.
            dataStream.write(data, 0, data.length);
        } catch (Throwable e) {
            // Write errors make the result false
            written = false;
        } finally {
            try {
                // Closing flushes the buffer, so bytes may only reach the file here, which is why
                // a close error also fails the write.
                dataStream.close();
            } catch (Exception e) {
                // Flush or close errors make the result false
                written = false;
            }
        }

        return written;
    }


    /**
     * Rewrites DEMMap.dat from entries in the layout loadIndex reads: count, then per entry the
     * long key, UTF file name, long date in milliseconds, int size and boolean placeholder flag.
     * It reads entries without taking lock, and every caller holds lock. Errors are swallowed, so
     * a partly written index can remain; loadIndex then keeps the entries read before the first
     * error.
     */
    void saveIndex() {

        File file = FileNames.getFilesFile(dirName, "DEMMap.dat");
        FileNames.ensureFilesDir(dirName);

        // Open
        FileOutputStream fileStream;
        try {
            fileStream = new FileOutputStream(file);
        } catch (Exception e) {
            return;
        }
        BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
        DataOutputStream dataStream = new DataOutputStream(bufferedStream);

        // Nothing to save?
        if (entries.size() == 0) {
            // Opening the stream already truncated the file, so it is closed and deleted, leaving
            // loadIndex nothing to read.
            try {
                dataStream.close();
            } catch (Exception e) {
                // Ignored
            }
            file.delete();
            return;
        }
        // Version 102 comes first; loadIndex reads the placeholder flag only from version 101 on.
        try {
            // Save entries
            dataStream.writeInt(102);
            dataStream.writeInt(entries.size());

            Iterator<Long> iterator = entries.keySet().iterator();

            while (iterator.hasNext()) {
                Long key = iterator.next();

                dataStream.writeLong(key);
                dataStream.writeUTF(entries.get(key).fileName);
                dataStream.writeLong(entries.get(key).date.getTime());
                dataStream.writeInt(entries.get(key).size);
                dataStream.writeBoolean(entries.get(key).placeholder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // Ignored
        } finally {
            try {
                dataStream.close();
            } catch (Exception e) {
                // Ignored
            }
        }
    }


    /**
     * Hops through the worker thread before reaching the main thread, so done runs only after
     * every task already queued on handler has finished. A null done posts nothing.
     */
    void postToMain(final ValueProvider<Boolean> done) {
        if (done != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            done.get();
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs done on the worker thread, after the tasks already queued there; unlike postToMain it
     * never reaches the main thread.
     */
    void postDone(final ValueProvider<Boolean> done)
    {
        if (done != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    done.get();
                }
            });
        }
    }

    /**
     * Queues a download of one tile into the disk cache, run later on the worker thread in posting
     * order. started runs at once on the calling thread after queuing; workBegin is posted to the
     * main thread when the task ends with a stored tile, a placeholder or a failed decode;
     * workDone is posted to the main thread once the worker gets past the task; skipIf, checked on
     * the worker, can cancel the task before it does anything. On the early returns below only
     * workDone is posted and started is not called.
     */
    void fetchTile(final int x, final int y, final int zoom, final ValueProvider<Boolean> started, final ValueProvider<Boolean> workBegin, final ValueProvider<Boolean> workDone, final ValueProvider<Boolean> skipIf) {

        // Load custom app settings
        final SettingsStore settings = SettingsStore.getInstance();

        // A tile already in the source's 4095 layer needs no download; workDone still goes through
        // the worker so it arrives after earlier queued work.
        if (tileSource.hasTile(4095, x, y, zoom)) {
            if (workDone != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                workDone.get();
                            }
                        });
                    }
                });
            }

            return;
        }

        if (settings.showLabels && tileSource.hasTile(14, x, y, zoom)) {
            if (workDone != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                workDone.get();
                            }
                        });
                    }
                });
            }

            return;
        }

        // With showLabels set nothing is downloaded at all, whether or not the layer 14 check
        // above matched; the caller still gets workDone.
        if (settings.showLabels) {
            if (workDone != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                workDone.get();
                            }
                        });
                    }
                });
            }

            return;
        }


        // Install in cache
        handler.post(new Runnable() {

            @Override
            public void run() {

                // Skip if requested
                if (skipIf != null && skipIf.get()) {
                    return;
                }

                // Compute map key, look up in entries cache

                long key = FileNames.packTriple(zoom, x, y);


                // Load entry?
                try {
                    lock.acquire();
                } catch (InterruptedException e) {
                    return;
                }

                // A placeholder does not count as downloaded, so a tile that failed earlier is
                // tried again.
                if (entries.containsKey(key) && !entries.get(key).placeholder) {

                    // Already downloaded
                    lock.release();
                    return;
                }

                // Lock is released for the network call so other threads can use entries
                // meanwhile; before a placeholder is written the key is checked again.
                lock.release();

                byte[] downloadData = null;

                // Initiate loading Process
                boolean isXem = false;

                // True unless the map type 14 URL names a .txt file; it only matters when neither
                // the XEM nor the fallback decoder is chosen.
                boolean isPng = true;

                // Loaded from the xemIndex source
                boolean fromXemIndex = false;

                // Loaded from the fallback source (Terrarium)
                boolean isTerrarium = false;

                String sourceURL = null;

                // Zoom 14 prefers the us_super_xem map type, and drops to map type 14 when that
                // type is missing or gives no URL.
                if (zoom == 14) {
                    isXem = true;

                    int index = control.mapInfoStore.mapTypes.indexOfKey("us_super_xem");

                    if (index != -1) {
                        sourceURL = control.mapInfoStore.mapTypes.getTileUrl(index, x, y, zoom);
                        if (sourceURL == null) {
                            isXem = false;
                        }
                    } else {
                        isXem = false;
                    }
                }

                if (!isXem) {

                    // Non-XEM source
                    sourceURL = control.mapInfoStore.mapTypes.getTileUrl(14, x, y, zoom);
                    // Without a URL the task ends here: no placeholder is written and workBegin is
                    // not posted.
                    if (sourceURL == null) {
                        return;
                    }

                    // A URL containing .txt in any letter case selects the text decoder; any other
                    // URL is decoded as PNG.
                    isPng = !(sourceURL.toLowerCase().contains(".txt"));
                }

                // Download tile
                downloadData = FileNames.downloadHttp(sourceURL);

                // After a failed download, zoom 8 tries the xemIndex source, then zoom 15 or below
                // tries the fallback source. Each attempt that gets a URL sets downloadData and
                // the flags, so the later one decides which decoder runs.
                if (downloadData == null) {
                    // Download failed: try the alternative sources

                    if ((zoom == 8) && (xemIndex != -1)) {

                        sourceURL = control.mapInfoStore.mapTypes.getTileUrl(xemIndex, x, y, zoom);

                        if (sourceURL != null) {
                            downloadData = FileNames.downloadHttp(sourceURL);
                            isXem = false;

                            if (downloadData != null) {
                                fromXemIndex = true;
                            }
                        }
                    }


                    if ((zoom <= 15) && (fallbackIndex != -1)) {
                        sourceURL = control.mapInfoStore.mapTypes.getTileUrl(fallbackIndex, x, y, zoom);

                        if (sourceURL != null) {
                            downloadData = FileNames.downloadHttp(sourceURL);
                            // Records success only; a failed fallback download leaves it false and
                            // sends the task to the placeholder path.
                            isTerrarium = downloadData != null;
                            isXem = false;
                            fromXemIndex = false;
                        }
                    }

                    // No alternative produced data: workBegin is posted, and the key is recorded
                    // as a placeholder so route walks and hasTile treat it as known.
                    if (!fromXemIndex && !isTerrarium) {
                        if (workBegin != null) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (workBegin != null) {
                                        workBegin.get();
                                    }
                                }
                            });
                        }

                        TileFileInfo entry = new TileFileInfo("", new Date(), 0, true);

                        try {
                            lock.acquire();
                        } catch (InterruptedException e) {
                            return;
                        }

                        // An entry written while lock was released, for example by loadTile on
                        // another thread, is not overwritten by a placeholder.
                        if (!entries.containsKey(key)) {

                            entries.put(key, entry);
                            saveIndex();
                        }

                        lock.release();

                        return;
                    }
                }

                // Lock stays held through decode and file write, so decodeXem waits on xemLock
                // while holding it.
                try {
                    lock.acquire();
                } catch (InterruptedException e) {
                    return;
                }

                int[] newEntry;

                int sizeBytes = downloadData.length;

                // Decoder order: XEM data, then the fallback format, then text for a .txt primary
                // URL, else PNG, which also covers xemIndex downloads.
                if (isXem) {

                    Log.d("debug", "decodeXEM Set");

                    newEntry = decodeXem(downloadData, x, y);
                } else if (isTerrarium) {
                    newEntry = decodeTerrarium(downloadData);
                } else if (!isPng && !fromXemIndex) {
                    newEntry = decodeTxt(downloadData);
                } else {
                    newEntry = decodePng(downloadData);
                }

                // A failed decode stores nothing, not even a placeholder, so a later call
                // downloads again; workBegin is still posted.
                if (newEntry == null) {
                    lock.release();
                    if (workBegin != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                workBegin.get();
                            }
                        });
                    }
                    return;
                }

                // Create the cache entry for the Map and save to file

                TileFileInfo entry = new TileFileInfo("", new Date(), 0, false);

                entry.date = new Date();
                // Zoom in two digits, then x and y in five each: zoom 14, x 2620, y 6331 give
                // 140262006331.dat. Values above 99999 take more digits.
                entry.fileName = String.format(Locale.US, "%02d", zoom) + String.format(Locale.US, "%05d", x) + String.format(Locale.US, "%05d", y) + ".dat";
                // Counted as two bytes per sample: 65536 samples give 131072.
                entry.size = newEntry.length * 2;
                // Not a placeholder

                entry.placeholder = false;

                // Convert integer array to binary bytes
                byte[] out = FileNames.intsToBytes(newEntry);

                // Write to file
                if (writeFile(entry.fileName, out)) {

                    // Only a fully written file enters the index; when the write fails an existing
                    // entry for the key stays as it was.
                    entries.put(key, entry);

                    // usedSize leaves out zoom level 10 tiles
                    if (10 != zoom) {
                        usedSize += entry.size;
                    }

                    // totalSize counts every stored tile, zoom 10 included.
                    totalSize += entry.size;
                }

                // Save index
                saveIndex();


                lock.release();

                // Called after release because trimCache acquires lock itself.
                trimCache();

                // Execute call back when all operations complete
                if (workBegin != null) {
                    // Posted after trimming, so workBegin runs once the index is saved and
                    // trimmed.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (workBegin != null) {
                                workBegin.get();
                            }
                        }
                    });
                }

            }
        });


        // Start
        if (workDone != null) {
            // Posted after the download task on the same worker, so workDone reaches the main
            // thread only once that task has finished or returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            workDone.get();
                        }
                    });
                }
            });
        }
        // Runs on the caller's thread right after the tasks are queued; it does not wait for them.
        if (started != null)
            started.get();
    }


    /**
     * Queues downloads for every tile crossed by the straight pixel lines between consecutive
     * points at the given zoom. entireTileAction is handed to fetchTile as started and runs on
     * this thread per queued tile; startAction becomes workBegin. With fewer than two points
     * nothing is fetched, but endAction is still posted.
     */
    void fetchRoute(QuadRecord[] points, int zoom, ValueProvider<Boolean> entireTileAction, ValueProvider<Boolean> startAction, ValueProvider<Boolean> endAction) {

        // Clear the pending keys set

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        // Each route starts with an empty set, so duplicates are suppressed within one call only.
        pendingKeys.clear();

        lock.release();

        // Fetch all the elevation tiles the trail goes through at specified zoom level

        if (points.length > 0) {
            for (int i = 0; i < points.length - 1; i++) {
                fetchSegment(points[i], points[i + 1], zoom, entireTileAction, startAction);
            }
        }


        // Clear the pending keys set


        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        // Cleared as soon as all downloads are queued, not when they finish.
        pendingKeys.clear();

        lock.release();


        // Execute call back
        if (endAction != null) {
            // endAction goes through the worker queue behind every download task queued above,
            // then to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            endAction.get();
                        }
                    });
                }
            });
        }
    }


    /**
     * Same flow as fetchRoute, but each segment follows the great circle between its points' third
     * and fourth values in place of the straight line in tile space.
     */
    void fetchRouteGeodesic(QuadRecord[] points, int zoom, ValueProvider<Boolean> entireTileAction, ValueProvider<Boolean> startAction, ValueProvider<Boolean> endAction) {


        // Clear the pending keys set

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        pendingKeys.clear();

        lock.release();


        if (points.length > 0) {
            for (int i = 0; i < points.length - 1; i++) {
                fetchSegmentGeodesic(points[i], points[i + 1], zoom, entireTileAction, startAction);
            }
        }


        // Clear the pending keys set

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        pendingKeys.clear();

        lock.release();

        // Execute call back

        if (endAction != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            endAction.get();
                        }
                    });
                }
            });
        }
    }


    /**
     * Points hold fractional tile coordinates at zoom, x in first and y in second; times 256 they
     * are pixel coordinates. The walk steps one pixel along the longer axis, interpolates the
     * other, and divides by 256 to get the tile. Example: from pixel (100, 50) to (600, 300), x
     * leads; at x = 356 the y pixel is 50 + 250 * 256 / 500 = 178, so the tile is (1, 0).
     */
    void fetchSegment(QuadRecord section1, QuadRecord section2, int zoom, ValueProvider<Boolean> entireTileAction, ValueProvider<Boolean> startAction) {

        long lastKey = 0;
        double xPixelSpan;

        double lon1 = section1.first * 256.0;
        double lat1 = section1.second * 256.0;
        double lon2 = section2.first * 256.0;
        double lat2 = section2.second * 256.0;

        int x1int = (int) lon1;
        int y1int = (int) lat1;

        int x2int = (int) lon2;
        int y2int = (int) lat2;

        xPixelSpan = Math.abs(x2int - x1int);

        double yPixelSpan = Math.abs(y2int - y1int);

        if (xPixelSpan >= yPixelSpan) {

            int dir = x2int < x1int ? -1 : +1;

            int x = x1int;
            // The walk covers x1int up to but not including x2int; equal start and end pixels
            // visit nothing. x2int - x1int cannot be zero inside the loop, since it only runs when
            // x starts away from x2int.
            while (x != x2int) {

                // Get tile (x;y) coordinates
                int tileX = x / 256;
                int tileY = (int) ((y2int - y1int) * ((double) (x - x1int) / (x2int - x1int)) + y1int) / 256;

                long key = 0;
                key = FileNames.packTriple(zoom, tileX, tileY);

                // New entry? (avoid duplicates)
                if (key != lastKey) {

                    try {
                        lock.acquire();
                    } catch (InterruptedException e) {
                        return;
                    }

                    // lastKey catches runs of pixels in one tile; this check catches tiles already
                    // indexed, placeholders included, or queued by an earlier segment of the
                    // route.
                    if (!entries.containsKey(key) && !pendingKeys.containsKey(key)) {

                        // Register pending before releasing lock
                        pendingKeys.put(key, 1);
                        lock.release();
                        // Fetch tile
                        fetchTile(tileX, tileY, zoom, entireTileAction, startAction, null, null);

                        // lastKey changes only for a queued tile, so a skipped tile is checked
                        // again under lock on each of its pixels.
                        lastKey = key;
                    } else {
                        lock.release();
                    }
                }

                x += dir;
            }
        } else {
            // Same walk with y leading and x interpolated, taken when the y pixel span is the
            // larger.
            int dir = y2int < y1int ? -1 : +1;
            int y = y1int;

            while (y != y2int) {
                // Get tile (x;y) coordinates
                int tileX = (int) ((x2int - x1int) * ((double) (y - y1int) / (y2int - y1int)) + x1int) / 256;
                int tileY = y / 256;

                long key = 0;
                key = FileNames.packTriple(zoom, tileX, tileY);

                // New entry? (avoid duplicates)
                if (key != lastKey) {

                    try {
                        lock.acquire();
                    } catch (InterruptedException e) {
                        return;
                    }

                    if (!entries.containsKey(key) && !pendingKeys.containsKey(key)) {
                        // Register pending before releasing lock
                        pendingKeys.put(key, 1);
                        lock.release();

                        // Fetch tile
                        fetchTile(tileX, tileY, zoom, entireTileAction, startAction, null, null);

                        lastKey = key;
                    } else {
                        lock.release();
                    }
                }

                y += dir;
            }
        }
    }


    /**
     * Steps across each pixel boundary on the leading axis, converts the straight-line point to
     * latitude and longitude, then moves it onto the great circle through the endpoints' third and
     * fourth values before choosing the tile. Unlike fetchSegment, a forward walk starts one pixel
     * past x1int and includes x2int. latLonToTile's lat field is used as tile x and its lon field
     * as tile y.
     */
    void fetchSegmentGeodesic(QuadRecord sectionA, QuadRecord sectionB, int zoom, ValueProvider<Boolean> entireTileAction, ValueProvider<Boolean> startAction) {

        GreatCircle geo = new GreatCircle();


        long lastKey = 0;
        double xPixelSpan;

        double lon1 = sectionA.first * 256.0;
        double lat1 = sectionA.second * 256.0;
        double lon2 = sectionB.first * 256.0;
        double lat2 = sectionB.second * 256.0;

        int x1int = (int) lon1;
        int y1int = (int) lat1;

        int x2int = (int) lon2;
        int y2int = (int) lat2;

        geo.setEndpoints(sectionA.third, sectionA.fourth, sectionB.third, sectionB.fourth);

        xPixelSpan = Math.abs(x2int - x1int);

        double yPixelSpan = Math.abs(y2int - y1int);

        if (xPixelSpan >= yPixelSpan) {

            int dir = x2int < x1int ? -1 : +1;

            int x = x1int;
            if (dir > 0) {
                x++;
            }

            // Forward covers x1int+1 through x2int; backward covers x1int down to x2int+1, the
            // pixel boundaries crossed in each direction.
            while (dir >= 0 ? x <= x2int : x >= x2int + 1) {

                LatLon lonlat = FileNames.tileToLatLon(x / 256.0, (lat1 + (lat2 - lat1) * ((x - lon1) / (lon2 - lon1))) / 256.0, zoom);

                double latitude = lonlat.lat;
                double longitude = lonlat.lon;
                // The latitude is replaced only when latitudeAt gives -90 or more; a smaller
                // result keeps the straight-line latitude.
                double geoLatitude = geo.latitudeAt(longitude);
                if (geoLatitude >= -90) latitude = geoLatitude;
                LatLon tilexy = FileNames.latLonToTile(latitude, longitude, zoom);

                long key = 0;
                // Packed from the tile after the great-circle adjustment, so keys follow the
                // curved path rather than the straight pixel line.
                key = FileNames.packTriple(zoom, (long) tilexy.lat, (long) tilexy.lon);
                if (key != lastKey) {

                    try {
                        lock.acquire();
                    } catch (InterruptedException e) {
                        return;
                    }

                    if (!entries.containsKey(key) && !pendingKeys.containsKey(key)) {
                        // Register pending before releasing lock
                        pendingKeys.put(key, 1);
                        lock.release();


                        fetchTile((int) tilexy.lat, (int) tilexy.lon, zoom, entireTileAction, startAction, null, null);


                        lastKey = key;
                    } else {

                        lock.release();
                    }
                }

                x += dir;
            }
        } else {
            int dir = y2int < y1int ? -1 : +1;
            int y = y1int;
            if (dir > 0) {
                y++;
            }

            while (dir >= 0 ? y <= y2int : y >= y2int + 1) {

                LatLon lonlat = FileNames.tileToLatLon((lon1 + (lon2 - lon1) * ((y - lat1) / (lat2 - lat1))) / 256.0, y / 256.0, zoom);
                double latitude = lonlat.lat;
                double longitude = lonlat.lon;
                double geoLongitude = geo.longitudeAt(latitude);
                // longitudeAt is applied the same way, with -180 as the lowest accepted value.
                if (geoLongitude >= -180) longitude = geoLongitude;
                LatLon tilexy = FileNames.latLonToTile(latitude, longitude, zoom);

                long key = 0;
                key = FileNames.packTriple(zoom, (long) tilexy.lat, (long) tilexy.lon);

                if (key != lastKey) {

                    try {
                        lock.acquire();
                    } catch (InterruptedException e) {
                        return;
                    }

                    if (!entries.containsKey(key) && !pendingKeys.containsKey(key)) {
                        // Register pending before releasing lock
                        pendingKeys.put(key, 1);
                        lock.release();

                        fetchTile((int) tilexy.lat, (int) tilexy.lon, zoom, entireTileAction, startAction, null, null);


                        lastKey = key;
                    } else {

                        lock.release();
                    }
                }

                y += dir;
            }
        }
    }


    /**
     * Native routines. decodeXem calls decryptdes and then loadxem; each conv method fills dst
     * with dstLength samples, 65536 in every call here.
     */
    public native void decryptdes(byte[] dst, byte[] msg, byte key0, byte key1, int length);

    public native int loadxem(int[] dst, byte keys[], int loadedd, byte workA[], byte workB[], int workLength);


    public native void convpngtodem(byte[] src, int length, int[] dst, int dstLength);

    public native void convtxttodem(byte[] src, int length, int[] dst, int dstLength);

    public native void convterrariumtodem(byte[] src, int length, int[] dst, int dstLength);


    /**
     * The text converter fills a full 256 by 256 grid; unlike the other decoders this path never
     * returns null.
     */
    int[] decodeTxt(byte[] loadedBytes) {
        int[] dst = new int[256 * 256];

        convtxttodem(loadedBytes, loadedBytes.length, dst, 256 * 256);

        return dst;
    }

    /**
     * Decodes the image with BitmapFactory, copies its raw pixel bytes into an array of
     * getByteCount bytes, and has the native converter turn them into 65536 samples. Null means
     * the bytes are not a decodable image or the copy failed.
     */
    int[] decodePng(byte[] loadedBytes) {

        // Decode PNG image to byte array
        Bitmap bitmap = BitmapFactory.decodeByteArray(loadedBytes, 0, loadedBytes.length);

        int[] dst = null;

        if (bitmap == null) {
            return null;
        }

        bitmap.getConfig();

        int length = bitmap.getByteCount();

        ByteBuffer pixels = null;

        try {
            pixels = ByteBuffer.allocate(length);

            bitmap.copyPixelsToBuffer(pixels);
        } catch (Exception e) {
            // Allocation or copy failed
            return null;
        }

        byte[] arr_bytes = pixels.array();

        dst = new int[256 * 256];

        convpngtodem(arr_bytes, arr_bytes.length, dst, 256 * 256);

        return dst;
    }

    /**
     * Same steps as decodePng, with the fallback source's converter applied to the pixel bytes.
     */
    int[] decodeTerrarium(byte[] loadedBytes) {

        Bitmap bitmap = BitmapFactory.decodeByteArray(loadedBytes, 0, loadedBytes.length);

        int[] dst = null;

        if (bitmap == null) {
            return null;
        }

        bitmap.getConfig();

        int length = bitmap.getByteCount();

        ByteBuffer pixels = null;

        try {
            pixels = ByteBuffer.allocate(length);

            bitmap.copyPixelsToBuffer(pixels);
        } catch (Exception e) {
            // Allocation or copy failed
            return null;
        }

        byte[] arr_bytes = pixels.array();

        dst = new int[256 * 256];

        convterrariumtodem(arr_bytes, arr_bytes.length, dst, 256 * 256);

        return dst;
    }

    /**
     * Decrypts the tile into bufferC, decodes it with loadxem into a 256 by 256 grid, then
     * rescales. Input longer than 0x40000 bytes (262144) gives null.
     */
    int[] decodeXem(byte[] loadedBytes, int x, int y) {

        try {
            xemLock.acquire();
        } catch (InterruptedException e) {
            return null;
        }

        Log.d("debug", "In decodeXEM");

        // Output of map
        int loaded[] = new int[256 * 256];

        // Each buffer is created once and reused by later calls, while xemLock keeps one decode at
        // a time.
        if (bufferC == null) {
            try {
                bufferC = ByteBuffer.allocate(0x40000);
                bufferC.clear();
            } catch (Exception e) {
                // Allocation failed
                return null;
            }
        }

        if (bufferA == null) {
            try {
                bufferA = ByteBuffer.allocate(0x40000);
                bufferA.clear();
            } catch (Exception e) {
                // Allocation failed
                return null;
            }
        }

        if (bufferB == null) {

            try {
                bufferB = ByteBuffer.allocate(0x40000);
                bufferB.clear();
            } catch (Exception e) {
                // Allocation failed
                return null;
            }
        }

        // bufferC receives the decrypted bytes, so the input must fit its capacity.
        if (loadedBytes.length > bufferC.capacity()) {
            xemLock.release();
            return null;
        }

        // Preset before decoding; when loadxem returns zero the grid comes back with -999900
        // everywhere, unscaled.
        Arrays.fill(loaded, -999900);


        // Decrypt tile data, keyed by the low bytes of the tile coordinates
        decryptdes(bufferC.array(), loadedBytes, (byte) ((x & 0xFF)), (byte) ((y & 0xFF)), loadedBytes.length);

        // Decode XEM data

        if (loadxem(loaded, bufferC.array(), loadedBytes.length, bufferA.array(), bufferB.array(), bufferA.capacity()) != 0) {

            // Convert to normal elevation range
            for (int i = 0; i < loaded.length; i++) {
                // -3000000 becomes -999999, the value this class uses for a missing elevation;
                // other samples are divided by 10 with truncation toward zero, so 12345 becomes
                // 1234 and -55 becomes -5.
                if (loaded[i] == -3000000) {
                    loaded[i] = -999999;
                } else {
                    loaded[i] = loaded[i] / 10;
                }
            }
        }

        Log.d("debug", "Out decodeXEM");

        xemLock.release();

        return loaded;
    }


    /**
     * Disabling stores -1, which fetchTile reads as no xemIndex source.
     */
    void setXemIndex(boolean enabled, int index) {
        if (enabled) {
            this.xemIndex = index;
        } else {
            this.xemIndex = -1;
        }
    }


    /**
     * Disabling stores -1, which fetchTile and loadTile test before trying the fallback source.
     */
    void setFallbackIndex(boolean enabled, int index) {
        if (enabled) {
            this.fallbackIndex = index;
        } else {
            this.fallbackIndex = -1;
        }
    }


    /**
     * Downloads a tile on the calling thread: picks the source as fetchTile does, stores the
     * decoded tile on disk and in tileCache, and returns the grid putTile gives back. Null comes
     * back with showLabels set, without a source URL, when every download fails, or when decoding
     * fails. Unlike fetchTile it does not check entries or the tile source first and has no
     * xemIndex retry.
     */
    int[] loadTile(int x, int y, int zoom) {

        // Load custom app settings
        SettingsStore settings = SettingsStore.getInstance();

        // With showLabels set tiles come only from the tile source, so nothing is downloaded here.
        if (settings.showLabels) {
            return null;
        }

        long key = FileNames.packTriple(zoom, x, y);
        byte[] downloadData;
        boolean isPng = true;
        boolean isXem = false;

        // Loaded from the fallback source (Terrarium)
        boolean isTerrarium = false;

        String sourceURL = null;

        // Same source choice as fetchTile: us_super_xem at zoom 14 when available, otherwise map
        // type 14.
        if (zoom == 14) {

            isXem = true;

            int index = control.mapInfoStore.mapTypes.indexOfKey("us_super_xem");

            if (index != -1) {
                sourceURL = control.mapInfoStore.mapTypes.getTileUrl(index, x, y, zoom);
                if (sourceURL == null) {
                    isXem = false;
                }
            } else {
                isXem = false;
            }
        }

        if (!isXem) {
            // Non-XEM source
            sourceURL = control.mapInfoStore.mapTypes.getTileUrl(14, x, y, zoom);
            if (sourceURL == null) {
                return null;
            }

            isPng = !(sourceURL.toLowerCase().contains(".txt"));
        }

        downloadData = FileNames.downloadHttp(sourceURL);

        if (downloadData == null) {

            // Only the fallback source is tried here, at zoom 15 or below.
            if ((zoom <= 15) && (fallbackIndex != -1)) {
                sourceURL = control.mapInfoStore.mapTypes.getTileUrl(fallbackIndex, x, y, zoom);
                if (sourceURL != null) {
                    downloadData = FileNames.downloadHttp(sourceURL);
                    isTerrarium = downloadData != null;
                    isXem = false;
                }
            }

            // On failure, an existing placeholder entry is replaced by a new placeholder and
            // nothing new is added.
            if (!isTerrarium) {
                TileFileInfo entry = new TileFileInfo("", new Date(), 0, true);
                try {
                    lock.acquire();
                } catch (InterruptedException e) {
                    return null;
                }

                if (entries.containsKey(key) && entries.get(key).placeholder) {
                    entries.put(key, entry);
                    saveIndex();
                }
                lock.release();
                return null;
            }
        }

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return null;
        }

        int newEntry[];

        int sizeBytes = downloadData.length;

        // Same decoder order as fetchTile minus the xemIndex case: XEM, fallback format, PNG, then
        // text.
        if (isXem) {
            Log.d("debug", "decodeXEM Fetch");

            newEntry = decodeXem(downloadData, x, y);

        } else if (isTerrarium) {
            newEntry = decodeTerrarium(downloadData);

        } else if (isPng) {
            newEntry = decodePng(downloadData);

        } else {
            newEntry = decodeTxt(downloadData);
        }

        if (newEntry == null) {
            lock.release();
            return null;
        }

        TileFileInfo entry = new TileFileInfo("", new Date(), 0, false);

        entry.date = new Date();
        entry.fileName = String.format(Locale.US, "%02d", zoom) + String.format(Locale.US, "%05d", x) + String.format(Locale.US, "%05d", y) + ".dat";
        entry.size = newEntry.length * 2;
        entry.placeholder = false;

        byte[] out = FileNames.intsToBytes(newEntry);

        // Write to file
        if (writeFile(entry.fileName, out)) {
            // As in fetchTile, only a written file enters the index, and zoom 10 stays out of
            // usedSize.
            entries.put(key, entry);

            // usedSize leaves out zoom level 10 tiles
            if (10 != zoom) {
                usedSize += entry.size;
            }

            totalSize += entry.size;
        }

        // Save index
        saveIndex();

        lock.release();

        // After release, for the same reason as in fetchTile: trimCache takes lock itself.
        trimCache();

        // The grid goes to tileCache even when the file write failed, so this call still returns
        // data.
        return tileCache.putTile(x, y, zoom, newEntry);
    }


    /**
     * Callers in this class pass fractional tile coordinates, x as lat and y as lng; truncating
     * them picks the tile key. Looks in tileCache first, then loads the tile through readTileData
     * and caches it. Null means no tile is available locally; nothing is downloaded here.
     */
    Integer getElevation(double lat, double lng, int zoom) {
        long key = FileNames.packTriple(zoom, (long) lat, (long) lng);
        Integer newElevation;
        int[] data;

        // Check cache
        newElevation = tileCache.getElevation(lat, lng, zoom);

        // A cache hit skips the tile source and disk entirely.
        if (newElevation != null) {
            return newElevation;
        }

        // Load tile
        data = readTileData(key);
        if (data != null) {
            newElevation = tileCache.putTileAndGetElevation(lat, lng, zoom, data);
            return newElevation;
        }

        return null;
    }


    /**
     * Joins per-segment samples into one profile: each distance is offset by the total length of
     * the segments before it, fifth is set to the segment index, and the last sample of segment i
     * gets i + 1. Example: after a first segment 500 long, a sample 120 along the second gets
     * distance 620. Consecutive segments each contribute a sample at their shared point, with
     * equal distances.
     */
    MixedRecord[] sampleProfile(QuadRecord[] points, int zoom) {

        ArrayList<MixedRecord> sections = new ArrayList<MixedRecord>();
        double stackedDistance = 0;
        double previousDistance = 0;

        // Fewer than two points yield an empty array.
        if (points.length > 0) {
            for (int i = 0; i < points.length - 1; i++) {
                MixedRecord[] newPoint = sampleSegment(points[i], points[i + 1], zoom);

                for (int j = 0; j < newPoint.length; j++) {
                    MixedRecord section = new MixedRecord(0, 0, 0, 0, 0, 0);
                    stackedDistance = previousDistance + newPoint[j].first;
                    section.first = stackedDistance;
                    section.second = newPoint[j].second;
                    // sixth starts as a copy of the elevation.
                    section.sixth = section.second;
                    section.third = newPoint[j].third;
                    section.fourth = newPoint[j].fourth;

                    if (j == newPoint.length - 1) {
                        section.fifth = i + 1;
                    } else {
                        section.fifth = i;
                    }

                    sections.add(section);
                }
                // The last sample's distance is the segment's full length, so this carries the
                // running total forward.
                previousDistance = stackedDistance;
            }
        }

        return sections.toArray(new MixedRecord[0]);
    }

    /**
     * Same assembly as sampleProfile, built from great-circle segment samples.
     */
    MixedRecord[] sampleProfileGeodesic(QuadRecord[] points, int zoom) {


        ArrayList<MixedRecord> sections = new ArrayList<MixedRecord>();
        double stackedDistance = 0;
        double previousDistance = 0;

        if (points.length > 0) {
            for (int i = 0; i < points.length - 1; i++) {
                MixedRecord[] newPoint = sampleSegmentGeodesic(points[i], points[i + 1], zoom);

                for (int j = 0; j < newPoint.length; j++) {
                    MixedRecord section = new MixedRecord(0, 0, 0, 0, 0, 0);
                    stackedDistance = previousDistance + newPoint[j].first;
                    section.first = stackedDistance;
                    section.second = newPoint[j].second;
                    section.sixth = section.second;
                    section.third = newPoint[j].third;
                    section.fourth = newPoint[j].fourth;

                    if (j == newPoint.length - 1) {
                        section.fifth = i + 1;
                    } else {
                        section.fifth = i;
                    }

                    sections.add(section);
                }
                previousDistance = stackedDistance;
            }
        }

        return sections.toArray(new MixedRecord[0]);
    }

    /**
     * Returns a tile's grid from tileCache, or from the tile source or disk through readTileData,
     * caching what it reads; null when the tile is not available locally.
     */
    int[] getTileData(int x, int y, int zoom) {
        long key = FileNames.packTriple(zoom, x, y);
        int[] data;

        // Check cache
        data = tileCache.getTile(x, y, zoom);
        if (data != null) {
            return data;
        }

        // Load tile
        data = readTileData(key);
        // Whatever putTile returns is handed back, as loadTile does too.
        if (data != null) {
            return tileCache.putTile(x, y, zoom, data);
        }

        return null;
    }


    /**
     * Unpacks the key into x (bits 16 to 31), y (bits 0 to 15) and zoom (bits 32 to 47). Tries the
     * tile source's layer 4095, then layer 14 when showLabels is set, then the file of a
     * non-placeholder entry. Only the entries lookup and file read take lock.
     */
    int[] readTileData(long key) {

        // Load custom app settings
        SettingsStore settings = SettingsStore.getInstance();

        byte[] loadedBytes = null;

        loadedBytes = tileSource.loadTileBytes(4095, (int) ((key & 0xFFFF0000L) >> 16), (int) (key & 0xFFFF), (int) ((key & 0xFFFF00000000L) >> 32), false);

        if (loadedBytes != null) {
            return FileNames.bytesToInts(loadedBytes);
        }
        // Layer 14 is consulted only with showLabels set, matching the checks in fetchTile and
        // hasTile.
        if (settings.showLabels) {
            loadedBytes = tileSource.loadTileBytes(14, (int) ((key & 0xFFFF0000L) >> 16), (int) (key & 0xFFFF), (int) ((key & 0xFFFF00000000L) >> 32), false);
            if (loadedBytes != null) {
                return FileNames.bytesToInts(loadedBytes);
            }
        }

        // Entry in the entries hash table
        int[] data = null;

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return null;
        }

        // A placeholder has no file, so it gives null like a missing key.
        if (entries.containsKey(key) && !entries.get(key).placeholder) {
            loadedBytes = readFile(entries.get(key).fileName);
            if (loadedBytes != null) {
                data = FileNames.bytesToInts(loadedBytes);
            }
        }

        lock.release();

        return data;
    }


    /**
     * The first point is at distance 0 and the last at distanceOfLine. Between them there is one
     * sample per pixel boundary crossed. Each point's first holds the distance, second the
     * elevation, third and fourth the latitude and longitude, and fifth the point's count.
     */
    MixedRecord[] sampleSegment(QuadRecord section1, QuadRecord section2, int zoom) {

        ArrayList<MixedRecord> sections = new ArrayList<MixedRecord>();
        double xPixelSpan;

        double lon1 = section1.first * 256.0;
        double lat1 = section1.second * 256.0;
        double lon2 = section2.first * 256.0;
        double lat2 = section2.second * 256.0;

        int x1int = (int) lon1;
        int y1int = (int) lat1;

        int x2int = (int) lon2;
        int y2int = (int) lat2;

        // third and fourth carry the point's latitude and longitude, as the first and last points
        // show.
        double distanceOfLine = geodesic.distanceByMethod(section1.third, section1.fourth, section2.third, section2.fourth, 2);

        // Factor converting tile-unit distance to line distance

        double tileDistance = Math.hypot(section2.first - section1.first, section2.second - section1.second);
        // Line distance per tile unit. Example: 1200 over 0.5 tile units gives 2400, so a sample
        // 0.1 tile units from the start is placed at 240. Coinciding endpoints make tileDistance
        // zero, but then no sample between them is made and the factor goes unused.
        double tileToLine = distanceOfLine / tileDistance;

        xPixelSpan = Math.abs(x2int - x1int);

        double yPixelSpan = Math.abs(y2int - y1int);

        // Add first point

        MixedRecord firstPoint = new MixedRecord(0, 0, 0, 0, 0, 0);
        firstPoint.first = 0;
        firstPoint.third = section1.third;
        firstPoint.fourth = section1.fourth;
        firstPoint.fifth = section1.fifth;

        // Compute elevation

        Integer newElevation = getElevation(section1.first, section1.second, zoom);

        if (newElevation != null) {
            firstPoint.second = newElevation;
        } else {
            // -999999 marks a missing elevation, here and for every sample below.
            firstPoint.second = -999999;
        }

        firstPoint.sixth = firstPoint.second;
        sections.add(firstPoint);

        if (xPixelSpan >= yPixelSpan) {

            int dir = x2int < x1int ? -1 : +1;

            int x = x1int;
            if (dir > 0) {
                x++;
            }
            // Forward covers x1int+1 through x2int, backward x1int down to x2int+1. Example: from
            // pixel x 100.4 to 102.7, samples are taken at 101 and 102.
            while (dir >= 0 ? x <= x2int : x >= x2int + 1) {

                MixedRecord point = new MixedRecord(0, 0, 0, 0, 0, 0);

                double x2 = (double) x;
                // y2 is already in tile units here, while x stays in pixels until x3.
                double y2 = (lat1 + (lat2 - lat1) * ((x2 - lon1) / (lon2 - lon1))) / 256.0;
                double x3 = x2 / 256.0;

                // Compute elevation

                newElevation = getElevation(x3, y2, zoom);

                if (newElevation != null) {
                    point.second = newElevation;
                } else {
                    point.second = -999999;
                }

                point.sixth = point.second;

                // Distance along the line

                point.first = Math.hypot(x3 - section1.first, y2 - section1.second) * tileToLine;

                // Latitude and longitude of the point

                LatLon lonlat = FileNames.tileToLatLon(x3, y2, zoom);

                point.third = lonlat.lat;
                point.fourth = lonlat.lon;
                point.fifth = section1.fifth;

                sections.add(point);

                x += dir;
            }
        } else {

            int dir = y2int < y1int ? -1 : +1;
            int y = y1int;
            if (dir > 0) {
                y++;
            }
            while (dir >= 0 ? y <= y2int : y >= y2int + 1) {

                MixedRecord point = new MixedRecord(0, 0, 0, 0, 0, 0);

                // Here x2 is the interpolated coordinate already in tile units, and y3 the
                // boundary in tile units.
                double x2 = (lon1 + (lon2 - lon1) * ((y - lat1) / (lat2 - lat1))) / 256.0;
                double y2 = (double) y;
                double y3 = y2 / 256.0;

                // Compute elevation

                newElevation = getElevation(x2, y3, zoom);

                if (newElevation != null) {
                    point.second = newElevation;
                } else {
                    point.second = -999999;
                }

                point.sixth = point.second;

                // Distance along the line

                point.first = Math.hypot(x2 - section1.first, y3 - section1.second) * tileToLine;

                // Latitude and longitude of the point

                LatLon lonlat = FileNames.tileToLatLon(x2, y3, zoom);

                point.third = lonlat.lat;
                point.fourth = lonlat.lon;
                point.fifth = section1.fifth;


                sections.add(point);

                y += dir;
            }
        }

        // Add last point

        MixedRecord lastPoint = new MixedRecord(0, 0, 0, 0, 0, 0);
        // The last point takes the full line distance instead of a tile-unit estimate.
        lastPoint.first = distanceOfLine;
        lastPoint.third = section2.third;
        lastPoint.fourth = section2.fourth;
        // Only the last point takes section2's fifth; every earlier point carries section1's.
        lastPoint.fifth = section2.fifth;

        // Compute elevation

        newElevation = getElevation(section2.first, section2.second, zoom);

        if (newElevation != null) {
            lastPoint.second = newElevation;
        } else {
            lastPoint.second = -999999;
        }

        lastPoint.sixth = lastPoint.second;
        sections.add(lastPoint);

        return sections.toArray(new MixedRecord[0]);
    }

    /**
     * Samples like sampleSegment but moves each straight-line point onto the great circle through
     * the endpoints' third and fourth values before reading the elevation. The adjusted point's
     * tile coordinates, from latLonToTile's lat (x) and lon (y) fields, give both the elevation
     * lookup and the distance, while third and fourth keep its latitude and longitude.
     */
    MixedRecord[] sampleSegmentGeodesic(QuadRecord section1, QuadRecord section2, int zoom) {
        double xPixelSpan;
        GreatCircle geo = new GreatCircle();

        ArrayList<MixedRecord> sections = new ArrayList<MixedRecord>();


        double lon1 = section1.first * 256.0;
        double lat1 = section1.second * 256.0;
        double lon2 = section2.first * 256.0;
        double lat2 = section2.second * 256.0;

        int x1int = (int) lon1;
        int y1int = (int) lat1;
        int x2int = (int) lon2;
        int y2int = (int) lat2;

        double distanceOfLine = geodesic.distanceByMethod(section1.third, section1.fourth, section2.third, section2.fourth, 2);


        // Factor converting tile-unit distance to line distance

        double tileDistance = Math.hypot(section2.first - section1.first, section2.second - section1.second);
        double tileToLine = distanceOfLine / tileDistance;

        geo.setEndpoints(section1.third, section1.fourth, section2.third, section2.fourth);

        xPixelSpan = Math.abs(x2int - x1int);

        double yPixelSpan = Math.abs(y2int - y1int);


        MixedRecord firstPoint = new MixedRecord(0, 0, 0, 0, 0, 0);

        firstPoint.first = 0;
        firstPoint.third = section1.third;
        firstPoint.fourth = section1.fourth;
        firstPoint.fifth = section1.fifth;
        Integer newElevation = getElevation(section1.first, section1.second, zoom);

        if (newElevation != null) {
            firstPoint.second = newElevation;
        } else {
            firstPoint.second = -999999;
        }

        firstPoint.sixth = firstPoint.second;
        sections.add(firstPoint);

        // The leading axis is the one with the larger pixel span; ties go to x.
        if (xPixelSpan >= yPixelSpan) {

            int dir = x2int < x1int ? -1 : +1;
            int x = x1int;
            if (dir > 0) {
                x++;
            }
            while (dir >= 0 ? x <= x2int : x >= x2int + 1) {


                double x2 = (double) x;
                // Unlike sampleSegment, both coordinates stay in pixels until divided below.
                double y2 = (lat1 + (lat2 - lat1) * ((x2 - lon1) / (lon2 - lon1)));
                double x3 = x2 / 256.0;
                double y3 = y2 / 256.0;


                LatLon lonlat = FileNames.tileToLatLon(x3, y3, zoom);

                MixedRecord point = new MixedRecord(0, 0, 0, 0, 0, 0);
                point.third = lonlat.lat;
                point.fourth = lonlat.lon;
                // Latitude is replaced only when latitudeAt gives -90 or more.
                double geoLatitude = geo.latitudeAt(point.fourth);
                if (geoLatitude >= -90) {
                    point.third = geoLatitude;
                }

                // Converted back to tile coordinates; the lat field is read as x and lon as y
                // below.
                LatLon xy = FileNames.latLonToTile(point.third, point.fourth, zoom);

                // Get Elevation

                newElevation = getElevation(xy.lat, xy.lon, zoom);

                if (newElevation != null) {
                    point.second = newElevation;
                } else {
                    point.second = -999999;
                }

                point.sixth = point.second;

                // Compute line length

                point.first = Math.hypot(xy.lat - section1.first, xy.lon - section1.second) * tileToLine;

                point.fifth = section1.fifth;
                sections.add(point);

                x += dir;
            }
        } else {

            int dir = y2int < y1int ? -1 : +1;
            int y = y1int;
            if (dir > 0) {
                y++;
            }

            while (dir >= 0 ? y <= y2int : y >= y2int + 1) {

                double x2 = (lon1 + (lon2 - lon1) * ((y - lat1) / (lat2 - lat1)));
                double y2 = (double) y;
                double x3 = x2 / 256.0;
                double y3 = y2 / 256.0;


                LatLon lonlat = FileNames.tileToLatLon(x3, y3, zoom);

                MixedRecord point = new MixedRecord(0, 0, 0, 0, 0, 0);
                point.third = lonlat.lat;
                point.fourth = lonlat.lon;
                // longitudeAt is applied the same way, with -180 as the lowest accepted value.
                double geoLongitude = geo.longitudeAt(point.third);
                if (geoLongitude >= -180) {
                    point.fourth = geoLongitude;
                }

                LatLon xy = FileNames.latLonToTile(point.third, point.fourth, zoom);


                // Get Elevation

                newElevation = getElevation(xy.lat, xy.lon, zoom);

                if (newElevation != null) {
                    point.second = newElevation;
                } else {
                    point.second = -999999;
                }

                point.sixth = point.second;

                // Compute line length

                point.first = Math.hypot(xy.lat - section1.first, xy.lon - section1.second) * tileToLine;

                point.fifth = section1.fifth;
                sections.add(point);

                y += dir;
            }
        }

        // Add last point

        MixedRecord lastPoint = new MixedRecord(0, 0, 0, 0, 0, 0);
        lastPoint.first = distanceOfLine;
        lastPoint.third = section2.third;
        lastPoint.fourth = section2.fourth;
        lastPoint.fifth = section2.fifth;

        newElevation = getElevation(section2.first, section2.second, zoom);

        if (newElevation != null) {
            lastPoint.second = newElevation;
        } else {
            lastPoint.second = -999999;
        }

        lastPoint.sixth = lastPoint.second;
        sections.add(lastPoint);

        return sections.toArray(new MixedRecord[0]);
    }


    /**
     * Passes only the last path component of fileName to FileNames.isNotCached; loadIndex keeps a
     * non-placeholder entry only when this returns true.
     */
    boolean isValidFileName(String fileName) {
        return FileNames.isNotCached(new File(dirName, fileName).getName());
    }


    /**
     * True when the tile is in the source's layer 4095, in layer 14 with showLabels set, or has
     * any entry, placeholders included. Unlike fetchTile and readTileData this accepts a null
     * tileSource.
     */
    boolean hasTile(int x, int y, int zoom) {


        // Load app settings
        SettingsStore settings = SettingsStore.getInstance();

        long key = FileNames.packTriple(zoom, x, y);

        // Checked before lock is taken; only the entries lookup needs it.
        if (tileSource != null && tileSource.hasTile(4095, x, y, zoom)) {
            return true;
        }

        if (settings.showLabels && tileSource != null && tileSource.hasTile(14, x, y, zoom)) {
            return true;
        }

        // Check entries
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return false;
        }

        if (entries.containsKey(key)) {
            lock.release();
            return true;
        }

        lock.release();
        return false;
    }

    /**
     * True only when the key's entry is a placeholder, written after a failed download; a stored
     * tile or an unknown key gives false.
     */
    boolean isDownloaded(int x, int y, int zoom) {
        long key = FileNames.packTriple(zoom, x, y);

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return false;
        }

        if (entries.containsKey(key) && entries.get(key).placeholder) {
            lock.release();
            return true;
        }

        lock.release();
        return false;
    }


    /**
     * Reads as many bytes as the file's length into one array with a single read call. A file that
     * cannot be opened, or a read that throws, gives null; an empty file gives an empty array.
     */
    byte[] readFile(String fileName) {

        File file = FileNames.getFilesFile(dirName, fileName);
        // Taken before the file is opened; a missing file reports 0 here and the open below then
        // fails.
        int fileSize = (int) file.length();

        // Open
        FileInputStream fileStream;
        try {
            fileStream = new FileInputStream(file);
        } catch (Exception e) {
            return null;
        }
        BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
        DataInputStream dataStream = new DataInputStream(bufferedStream);

        // Read
        byte[] data = new byte[fileSize];

        try {
            dataStream.read(data, 0, fileSize);
        } catch (Throwable e) {
            // A read error gives null, the same as a missing file
            data = null;
        } finally {
            try {
                dataStream.close();
            } catch (Exception e) {
                // Ignored
            }
        }

        return data;
    }

    /**
     * Rebuilds entries and both counters from DEMMap.dat, as written by saveIndex. A missing file
     * leaves entries as they were; once the file opens they are reset before reading. Versions
     * under 100 read as empty, and any read error stops the loop with the entries read so far
     * kept. Called from the constructor with lock held.
     */
    void loadIndex() {

        File file = FileNames.getFilesFile(dirName, "DEMMap.dat");

        // open
        FileInputStream fileStream;
        try {
            fileStream = new FileInputStream(file);
        } catch (Exception e) {
            return;
        }
        BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
        DataInputStream dataStream = new DataInputStream(bufferedStream);

        entries.clear();

        // Recomputed from the entries kept below, with the same zoom 10 rule as the download
        // paths.
        usedSize = 0;
        totalSize = 0;

        try {
            int version = dataStream.readInt();

            if (version >= 100) {
                // Read entries
                int count = dataStream.readInt();

                for (int i = 0; i < count; i++) {
                    long key = dataStream.readLong();
                    String fileName = dataStream.readUTF();
                    long timestamp = dataStream.readLong();
                    int size = dataStream.readInt();

                    boolean placeholder = false;

                    // Version 100 files have no placeholder byte, so all their entries count as
                    // real tiles.
                    if (version >= 101) {
                        placeholder = dataStream.readBoolean();
                    }

                    // Keep placeholders and entries whose file name passes the check
                    if (placeholder || isValidFileName(fileName)) {
                        TileFileInfo entry = new TileFileInfo(fileName, new Date(timestamp), size, placeholder);

                        entries.put(key, entry);

                        // usedSize leaves out zoom level 10 tiles
                        if (((key >> 32) != 10)) {
                            usedSize += size;
                        }

                        totalSize += size;
                    }
                }
            }
        } catch (Exception e) {
            // Stop reading at the first error
        } finally {
            try {
                dataStream.close();
            } catch (Exception e) {
                // Ignored
            }
        }
    }

}
