package com.cyratix.superdem;

import java.util.HashMap;

/**
 * Meta data of one bulk-download file (key.tda): its chunks, each an offset and length in the
 * file keyed by chunk id, and when and by which app version it was written. DownloadCache keeps
 * these in memory by key and in key.tmd on disk.
 */
final class DownloadCacheEntry {
    int type;
    long key;
    String fileName;
    /** 1 once read from its meta file. */
    int loaded;
    int size;
    /** App version that wrote the file. */
    double ratio;
    /** When the file was written, ms since 1970. */
    long timestamp;
    /** Last use in memory, for eviction, ms since 1970. */
    long lastAccess = 0L;
    HashMap<Long, LongPair> chunks = new HashMap<Long, LongPair>();

    public DownloadCacheEntry(int type, long key, String fileName, int loaded, int size, double ratio, long timestamp) {
        this.type = type;
        this.key = key;
        this.fileName = fileName;
        this.loaded = loaded;
        this.size = size;
        this.ratio = ratio;
        this.timestamp = timestamp;
    }
}
