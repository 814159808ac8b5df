/*
 * Writes one downloaded tile into a DemCache on a background thread, using only the first
 * TimedData given. Data dated before the cache's createdAt is dropped. Otherwise the tile's file
 * name is built from fields packed into the 64-bit key. Under the cache's lock, a tile whose key
 * is not yet indexed is written, then the index is saved and older entries are evicted.
 */
package com.cyratix.superdem;

import android.os.AsyncTask;

import java.util.Date;
import java.util.Locale;

final class SaveTileTask extends AsyncTask<TimedData, Void, Void>
{
    private DemCache store;
    
    public SaveTileTask(final DemCache store) {
        this.store = store;
    }
    
    @Override
    protected Void doInBackground(final TimedData... array) {
        final TileFileInfo tileFileInfo = new TileFileInfo("", new Date(), 0);
        // compareTo above 0 means the cache was created after the data's date, so stale data is
        // never written.
        if (this.store.createdAt.compareTo(array[0].date) > 0) {
            return null;
        }
        // the file name is built from the fields packed into the key
        final int layer = (int)(array[0].key >> 48 & 0xFFFL);
        // Key layout: bits 48–59 layer, 40–47 zoom, 20–39 x, 0–19 y. Example: layer 1, zoom 14, x
        // 14552, y 6451 gives 000101400145520006451.dat.
        final int zoom = (int)(array[0].key >> 40 & 0xFFL);
        final int x = (int)(array[0].key >> 20 & 0xFFFFFL);
        final int y = (int)(array[0].key & 0xFFFFFL);
        tileFileInfo.fileName = String.format(Locale.US, "%04d", new Object[] { layer }) + String.format(Locale.US, "%03d", new Object[] { zoom }) + String.format(Locale.US, "%07d", new Object[] { x }) + String.format(Locale.US, "%07d", new Object[] { y }) + ".dat";
        tileFileInfo.size = array[0].data.length;
        try {
            this.store.lock.acquire();
        }
        catch (InterruptedException ex) {
            // An interrupt while waiting for the lock returns without writing anything.
            return null;
        }
        // A key already present is skipped entirely, so duplicates neither rewrite the file nor
        // add to totalBytes.
        if (!this.store.entries.containsKey(array[0].key)) {
            if (this.store.writeFile(tileFileInfo.fileName, array[0].data)) {
                this.store.entries.put(array[0].key, tileFileInfo);
                this.store.totalBytes += tileFileInfo.size;
            }
            // The index is saved and eviction runs even when writeFile fails.
            this.store.saveIndex();
            this.store.evictOldest();
        }
        this.store.lock.release();
        return null;
    }
}
