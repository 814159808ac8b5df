/*
 * Keeps downloaded tile data as one file per tile in the MapCacheUserDefine files folder. An index
 * maps each long key to a file name, date and size, and is saved in UserDefineMapCache.dat. The
 * constructor loads the index, and getTile reads a tile's file while holding the semaphore.
 * putTile passes the data, with the current date, to a TileCacheSaveTask on the serial executor.
 * evict deletes the oldest files once totalSize reaches the size limit, and clear empties both the
 * folder and the index.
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
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

public class TileCache
{
	HashMap<Long, TileFileInfo> entries;
	/**
	 * Sum of the entry sizes in bytes, kept in step with entries by loadIndex, evict and clear.
	 */
	long totalSize;
	String cacheDir = "MapCacheUserDefine";
	long maxSizeMb;
	int ttlDays;
	Date timestamp;
	final Semaphore lock = new Semaphore(1);

	byte[] getTile(long key)
	{
		// The lock is held across the file read so that entries cannot change meanwhile. An
		// interrupted wait returns null, the same as a miss.
		try { lock.acquire(); } catch (InterruptedException e) { return null; }
		if(entries.containsKey(key))
		{
			byte[] data = readFile(entries.get(key).fileName);
			lock.release();
			return data;
		}
		lock.release();
		return null;
	}

	public TileCache()
	{
		entries = new HashMap<Long, TileFileInfo>();
		totalSize = 0;
		timestamp = new Date();
		ttlDays = 30;
		maxSizeMb = SettingsStore.getInstance().pageHeight; // saved as maxSizeMb
		loadIndex();
	}
	void clear()
	{
		entries.clear();
		totalSize = 0;
		clearCacheDir();
		// With entries now empty, saveIndex deletes the index file instead of writing one.
		saveIndex();
	}
	void clearCacheDir()
	{
		FileNames.clearFilesDir(cacheDir);
	}
	// Check whether the file name of a cache entry is valid
	boolean isCacheFile(String filename)
	{
		File file = new File(cacheDir, filename);
		// Only the final path component of the name is passed on.
		filename = file.getName();
		return FileNames.isNotCached(filename);
	}
	// Read file contents
	byte[] readFile(String filename)
	{
		byte[] result = null;
		File file = FileNames.getFilesFile(cacheDir, filename);
		int size = (int)file.length();
		FileInputStream fs;
		try
		{
			fs = new FileInputStream(file);
		}
		catch(Exception e)
		{
			return result;
		}
		BufferedInputStream bfs = new BufferedInputStream(fs);
		DataInputStream ds = new DataInputStream(bfs);
		byte[] buffer = new byte[size];
		result = buffer;
		try
		{
			// A read error returns null instead of a partly filled buffer.
			ds.read(buffer, 0, size);
		}
		catch(Exception ex){ result = null; }
		finally
		{
			try { ds.close(); } catch (Exception ex){}
		}
		return result;
	}

	private void loadIndex()
	{
		// Load the index file if it exists
		File file = FileNames.getFilesFile(cacheDir, "UserDefineMapCache.dat");
		FileInputStream fs;
		try
		{
			fs = new FileInputStream(file);
		}
		catch(Exception e)
		{
			return;
		}
		BufferedInputStream bfs = new BufferedInputStream(fs);
		DataInputStream ds = new DataInputStream(bfs);
		try
		{
			// read cache index
			ds.readInt(); // version
			int count = ds.readInt();
			for(int ii=0;ii<count;ii++)
			{
				long key = ds.readLong();
				String fileName = ds.readUTF();
				long date = ds.readLong();
				int size = ds.readInt();
				// Only keep entries whose file name is valid
				if(isCacheFile(fileName))
				{
					totalSize += size;
					TileFileInfo info = new TileFileInfo(fileName, new Date(date), size);
					entries.put(key, info);
				}
			}
		}
		catch(Exception ex){}
		finally
		{
			try { ds.close(); } catch (Exception ex){}
		}
	}
	boolean deleteFile(String filename)
	{
		File file = FileNames.getFilesFile(cacheDir, filename);
		if(file.delete()) return true;
		return false;
	}
	void evict()
	{
		SettingsStore settings = SettingsStore.getInstance();
		ArrayList<TimeStamp> list = new ArrayList<TimeStamp>();
		// The limit is the pageHeight setting in megabytes, capped at 95% of free space plus the
		// current cache size. Example: a setting of 100 with 50 MB free and 40 MB cached gives a
		// limit of 85.5 MB.
		long limit = settings.pageHeight * 1024L * 1024L;
		long freeSpace = FileNames.getCacheFreeSpace();
		if(limit > (freeSpace + totalSize) * 95L / 100L)
		{
			limit = (freeSpace + totalSize) * 95L / 100L;
		}
		if(totalSize < limit) return; // ok.
		Iterator<Long> iter = entries.keySet().iterator();
		while(iter.hasNext())
		{
			Long key = iter.next();
			list.add(new TimeStamp(key, entries.get(key).date));
		}
		final Comparator<TimeStamp> comp = new Comparator<TimeStamp>()
		{
			@Override
			public int compare(TimeStamp tile1, TimeStamp tile2)
			{
				return tile1.date.compareTo(tile2.date);
			}
		};
		// Sorting by date puts the oldest tiles first, so they are deleted first.
		Collections.sort(list , comp);
		
		long remainingSize = totalSize;
		ListIterator<TimeStamp> stampIter = list.listIterator();
		for(;;)
		{
			// delete files starting with the oldest date
			if(stampIter.hasNext())
			{
				long key = list.get(stampIter.nextIndex()).key;
				// An entry whose file cannot be deleted stays in the index and does not reduce
				// remainingSize.
				if(entries.containsKey(key) && deleteFile(entries.get(key).fileName))
				{
					remainingSize -= entries.get(key).size;
					entries.remove(key);
					// Deleting stops below 70% of the limit. Example: with a 100 MB limit and 120
					// MB cached, the oldest tiles are deleted until less than 70 MB remains.
					if(remainingSize < 70L * limit / 100L)
					{
						// done. stop deleting.
						break;
					}
				}
				stampIter.next();
			}
			else
			{
				// no more entries. done.
				break;
			}
		}
		totalSize = remainingSize;
		// save the new updated index.
		saveIndex();
	}
	boolean writeFile(String filename, byte[] ay)
	{
		File file = FileNames.getFilesFile(cacheDir, filename);
		// Creates the folder first so that the first tile write can open its file.
		FileNames.ensureFilesDir(cacheDir);
		FileOutputStream fs = null;
		try
		{
			fs = new FileOutputStream(file);
		}
		catch(Exception e)
		{
			return false;
		}
		BufferedOutputStream bfs = new BufferedOutputStream(fs);
		DataOutputStream ds = new DataOutputStream(bfs);
		try
		{
			ds.write(ay, 0, ay.length);
			ds.flush();
		}
		catch(Exception ex){ return false; }
		finally
		{
			try { ds.flush(); } catch (Exception ex){}
			try { ds.close(); } catch (Exception ex){}
		}
		return true;
	}
	void saveIndex()
	{
		File file = FileNames.getFilesFile(cacheDir, "UserDefineMapCache.dat");
		FileNames.ensureFilesDir(cacheDir);
		FileOutputStream fs = null;
		try
		{
			fs = new FileOutputStream(file);
		}
		catch(Exception e)
		{
			return;
		}
		BufferedOutputStream bfs = new BufferedOutputStream(fs);
		DataOutputStream ds = new DataOutputStream(bfs);
		// An empty index is deleted instead of being written, so the next loadIndex finds no file
		// and starts empty.
		if(entries.size() == 0)
		{
			try { ds.close(); } catch (Exception ex){}
			file.delete();
			return;
		}
		try
		{
			ds.writeInt(101);
			ds.writeInt(entries.size());
			// need to write count first
			long key;
			Iterator<Long> iter = entries.keySet().iterator();
			while(iter.hasNext())
			{
				key = iter.next();
				ds.writeLong(key);
				ds.writeUTF(entries.get(key).fileName);
				ds.writeLong(entries.get(key).date.getTime());
				ds.writeInt(entries.get(key).size);
			}
		}
		catch(Exception exb)
		{
			exb.printStackTrace();
		}
		finally
		{
			try { ds.flush(); } catch (Exception ex){}
			try { ds.close(); } catch (Exception ex){}
		}
	}
	void putTile(long key, byte[] data)
	{
		TimedData item = new TimedData(key, data, new Date());
		// The serial executor runs queued saves one at a time, in the order they were queued.
		new TileCacheSaveTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, item);
	}
}
