/*
 * Background task that writes one tile's bytes to the cache as a file named from the tile's packed
 * key, and records the file in the cache index while holding the cache lock.
 */
package com.cyratix.superdem;

import android.os.AsyncTask;

import java.util.Date;
import java.util.Locale;

final class TileCacheSaveTask extends AsyncTask<TimedData,Void,Void> {

    private TileCache cache = null;

    public TileCacheSaveTask(TileCache cache_){
        cache = cache_;
    }

    protected Void doInBackground(TimedData...keys){
        TileFileInfo info = new TileFileInfo("",new Date(),0);
        // Data dated before the cache timestamp is dropped before the lock is taken.
        if(cache.timestamp.compareTo(keys[0].date)>0){
            return null;
        }
        // Key layout: a 12-bit type at bit 48, an 8-bit zoom at bit 40, a 20-bit x at bit 20 and a
        // 20-bit y at bit 0. Example: type 1, zoom 14, x 14552 and y 6451 give
        // 000101400145520006451.dat.
        final int type = (int)((keys[0].key>>48)&0xFFFl);
        final int zoom = (int)((keys[0].key>>40)&0xFFl);
        final int x = (int)((keys[0].key>>20)&0xFFFFFl);
        final int y = (int)((keys[0].key)&0xFFFFFl);
        info.fileName = String.format(Locale.US,"%04d",type)
                +String.format(Locale.US,"%03d",zoom)
                +String.format(Locale.US,"%07d",x)
                +String.format(Locale.US,"%07d",y)+".dat";
        info.size = keys[0].data.length;
        try {
            cache.lock.acquire();
        }catch (InterruptedException e){
            return null;
        }
        // Keys already in the cache are skipped. The size is added only when the write succeeds,
        // while the index is saved and eviction runs in either case.
        if(!cache.entries.containsKey(keys[0].key)){
            if(cache.writeFile(info.fileName,keys[0].data)){
                cache.entries.put(keys[0].key,info);
                cache.totalSize += info.size;
            }
            cache.saveIndex();
            cache.evict();
        }
        cache.lock.release();

        return null;
    }

}
