/*
 * Saves one tile to a MapTileCache on a background thread. It drops requests older than the
 * cache's last access and turns the packed key into a file name. Under the cache lock, it writes
 * the file, records the entry and size, then saves the index and trims the cache.
 */
package com.cyratix.superdem;

import android.os.AsyncTask;

import java.util.Date;
import java.util.Locale;

final class TileSaveTask extends AsyncTask<TimedData, Void, Void>
{
	private MapTileCache cache = null;
	
	public TileSaveTask(MapTileCache parent)
	{
		cache = parent;
	}
	
    @Override
    protected Void doInBackground(TimedData... keys)
    {
    	TileFileInfo info = new TileFileInfo("", new Date(), 0);
    	
		// Only keys[0] is read.
		if (cache.lastAccess.compareTo(keys[0].date) > 0) {
    		// 要求の時刻より後にキャッシュ側の時刻が更新されている場合は保存しない
    		return null;
    	}
    	
    	// ファイル名はキーの値から作る
    	int type = (int) ((keys[0].key >> 48) & 0xfffL);
    	// Fields are read from bits 48-59, 40-47, 20-39 and 0-19 of the key; bits 60-63 are
    	// ignored.
    	int zoom = (int) ((keys[0].key >> 40) & 0xffL);
    	int x = (int) ((keys[0].key >> 20) & 0xfffffL);
    	int y = (int) ((keys[0].key) & 0xfffffL);

    	// Each field is zero-padded to a width its bit range fits, giving 21 digits: type 1, zoom
    	// 12, x 3637, y 1612 gives 000101200036370001612.dat.
    	info.fileName = String.format(Locale.US, "%04d", type) + String.format(Locale.US, "%03d", zoom) + String.format(Locale.US, "%07d", x) + String.format(Locale.US, "%07d", y) + ".dat";
		info.size = keys[0].data.length;
		
		try {
			cache.lock.acquire();
		} catch (InterruptedException e) {
			return null;
		}

		// 作業開始の前に、このkeyのエントリがまだ追加されていないことを再確認
		if (!cache.entries.containsKey(keys[0].key)) {
			// ファイル保存
			if (cache.writeFile(info.fileName, keys[0].data)) {
				// 新規エントリ追加
				cache.entries.put(keys[0].key, info);
				cache.totalSize += info.size;
			}
			cache.saveIndex();
			cache.trimToSize();
		}
		cache.lock.release();

		return null;
    }
}
