package com.cyratix.superdem;

import android.os.AsyncTask;

import java.util.Date;
import java.util.Locale;

final class TileBundleSaveTask extends AsyncTask<TimedData, Void, Void>
{
	private TileBundleCache owner;
	public TileBundleSaveTask(TileBundleCache owner_)
	{
		owner = owner_;
	}
	@Override
	protected Void doInBackground(TimedData... items)
	{
		TileFileInfo info = new TileFileInfo("", new Date(), 0);
		// A tile dated before owner.lastAccess is dropped without being written.
		if(owner.lastAccess.compareTo(items[0].date) > 0) // date < lastAccess
		{
			// tile is too old; we don't need it. (discard)
			return null;
		}
		// The key packs a 12-bit type, an 8-bit zoom, and 20-bit x and y fields. Bits 60–63 are
		// ignored.
		int type = (int)((items[0].key >> 48) & 0x0fff); // 4
		int zoom = (int)((items[0].key >> 40) & 0xff); // 3
		int x = (int)((items[0].key >> 20) & 0xfffff); // 7
		int y = (int)(items[0].key & 0xfffff); // 7
		// Each field is zero-padded to fit its maximum value. Example: type 1, zoom 2, x 3, y 5
		// gives "00010020000003" + "0000005.dat".
		info.fileName = String.format(Locale.US, "%04d", type) + String.format(Locale.US, "%03d", zoom) + String.format(Locale.US, "%07d", x) + String.format(Locale.US, "%07d", y) + ".dat";
		info.size = items[0].data.length;
		try { owner.lock.acquire(); } catch (InterruptedException e) { return null; }
		// A key that is already cached is skipped. saveCacheIndex and trimCache still run when
		// writeFile fails.
		if(!owner.entries.containsKey(items[0].key))
		{
			if(owner.writeFile(info.fileName, items[0].data))
			{
				owner.entries.put(items[0].key, info);
				owner.totalSize += info.size;
			}
			owner.saveCacheIndex();
			owner.trimCache();
		}
		owner.lock.release();
		return null;
	}
}
