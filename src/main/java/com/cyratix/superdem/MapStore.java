/*
 * Holds the in-memory list of custom maps. Each map is a TextRun whose items are LayerInfo tiles,
 * each with two corner points and an image file. The list is stored in CustomMap.dat inside the
 * CustomMap files folder, and loadMapData and saveMapData use the same binary layout. Edits such
 * as removeMap, setVisible and setMapTag change the list in place until the next save. loadBitmap
 * decodes one item image at a time into a single-entry cache guarded by a one-permit semaphore,
 * and a non-null result leaves that permit held until release() is called. search matches
 * whitespace-separated words against map labels.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class MapStore
{
	String mapDirName = "CustomMap";
	ArrayList<TextRun> maps; // Maps from this.MapDirName
	// the same list, under the names the custom map screens use
	ArrayList<TextRun> textRuns;
	ArrayList<TextRun> items;
	/**
	 * Enabled flags waiting for applyPendingStates, matched to maps by position: entry ii applies
	 * to map ii.
	 */
	ArrayList<Boolean> pendingStates;
	SuperDemApplication app;
	/**
	 * Single cached decoded image: tileX holds the map index and tileY the item index, both -1
	 * when the cache is empty.
	 */
	CachedTile bitmapCache;
	/**
	 * One permit shared by the bitmap cache and getMapStatus. loadBitmap can return while still
	 * holding it.
	 */
	final Semaphore lock = new Semaphore(1);

	public MapStore()
	{
		maps = new ArrayList<TextRun>();
		textRuns = maps;
		// textRuns and items are aliases of maps, so a change made through any of the three names
		// is seen through the others.
		items = maps;
		pendingStates = new ArrayList<Boolean>();
		app = null;
		bitmapCache = new CachedTile(-1, -1, null);
	}
	int addMap(TextRun map)
	{
		TextRun newmap = new TextRun(map.enabled, map.label, map.key, map.timestamp, map.count, map.locked);
		// The new map receives the argument's LayerInfo objects themselves, not copies of them.
		for(int ii = 0; ii < map.items.size(); ii++)
		{
			newmap.items.add(map.items.get(ii));
		}
		maps.add(newmap);
		// Index of the appended map, which is always the last position.
		return maps.size() - 1;
	}
	void clearBitmapCache()
	{
		try { lock.acquire(); } catch (InterruptedException e) { return; }
		bitmapCache.tileX = -1;
		bitmapCache.tileY = -1;
		bitmapCache.bitmap = null;
		lock.release();
	}
	void removeMap(int index)
	{
		if(index < 0) return;
		if(index >= maps.size()) return;
		// Files are deleted before the entry is removed because deleteMapFiles looks up the map's
		// key by index.
		deleteMapFiles(index);
		maps.remove(index);
		// Removing a map shifts later maps down one index, so a cached entry at or after the
		// removed index no longer names the right map. Example: map 3 is cached and map 1 is
		// removed, so the old map 3 is now at index 2.
		if(bitmapCache.tileX >= index)
		{
			clearBitmapCache();
		}
	}
	ArrayList<Integer> indicesContaining(String key)
	{
		int ii_;
		ArrayList<Integer> indices = new ArrayList<Integer>();
		for(ii_ = 0; ii_ < maps.size(); ii_++)
		{
			// Case-sensitive substring match on the label; an empty key matches every map.
			if(maps.get(ii_).label.contains(key))
			{
				indices.add(ii_);
			}
		}
		return indices;
	}
	ArrayList<SearchResult> search(String mapKey, SearchBounds bounds)
	{
		int ii_;
		ArrayList<Integer> indices = new ArrayList<Integer>();
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		// Words are split on runs of tabs, spaces and the ideographic space U+3000. Leading
		// whitespace yields an empty first word, which the equals("") check skips.
		Pattern pattern = Pattern.compile("[\t \u3000]+");
		String[] items = pattern.split(mapKey, 0);
		if(items.length > 0)
		{
			for(int jj_=0,ii2_=0; ii2_ < items.length; ii2_++)
			{
				if(!items[ii2_].equals(""))
				{
					// jj_ counts non-empty words: the first one seeds the candidate list and each
					// later one narrows it. Example: "river north" keeps only maps whose label
					// contains both words.
					if(jj_ == 0)
					{
						indices = this.indicesContaining(items[ii2_]);
					}
					else if(indices.size() > 0)
					{
						// Walks backwards so that removing an index does not shift candidates that
						// have not been checked yet.
						for(ii_ = indices.size() - 1; ii_ >= 0; ii_--)
						{
							if(!maps.get(indices.get(ii_)).label.contains(items[ii2_]))
							{
								indices.remove(ii_);
							}
						}
					}
					jj_++;
				}
			}
		}
		if(indices.size() > 0)
		{
			for(ii_ = 0; ii_ < indices.size(); ii_++)
			{
				if(maps.get(indices.get(ii_)).items.size() > 0)
				{
					// Each hit is placed at the midpoint of its first item's from and to points.
					// Example: from (10, 20) to (12, 24) gives (11, 22). Maps without items are
					// left out.
					SearchResult searchResult = new SearchResult(maps.get(indices.get(ii_)).label, "", 6, (maps.get(indices.get(ii_)).items.get(0).from.first + maps.get(indices.get(ii_)).items.get(0).to.first) / 2.0, (maps.get(indices.get(ii_)).items.get(0).from.second + maps.get(indices.get(ii_)).items.get(0).to.second) / 2.0, 0.0, indices.get(ii_), -1, 9999, 0.0);
					results.add(searchResult);
				}
			}
		}
		filterByBounds(results, bounds);
		return results;
	}
	FileNames.LatLon getCenter(int index)
	{
		// Both coordinates are -9999 for an out-of-range index and also for a map with no items.
		if(index < 0) return new FileNames.LatLon(-9999.0, -9999.0);
		if(index >= maps.size()) return new FileNames.LatLon(-9999.0, -9999.0);
		double lat = -9999.0, lon = -9999.0;
		int pointCount = 0;
		// This averages every from and to point, adding 2 to pointCount per item. Example: one item from
		// (0,0) to (2,4) gives (1,2).
		for(int ii=0;ii<maps.get(index).items.size();ii++)
		{
			// The first item resets the -9999 starting values to 0 before the sums begin.
			if(ii == 0) { lat = 0; lon = 0; }
			lat += maps.get(index).items.get(ii).to.first + maps.get(index).items.get(ii).from.first;
			lon += maps.get(index).items.get(ii).to.second + maps.get(index).items.get(ii).from.second;
			pointCount += 2;
		}
		if(pointCount > 0)
		{
			lat /= pointCount;
			lon /= pointCount;
		}
		return new FileNames.LatLon(lat, lon);
	}
	// get the status (locked/unlocked + count)
	FileNames.IntResult getMapStatus(int index)
	{
		// On interruption or an out-of-range index the result is (false, 100). Every path that
		// acquired the lock releases it before returning.
		try { lock.acquire(); } catch (InterruptedException e) { return new FileNames.IntResult(false, 100); }
		if(index < 0 || index >= maps.size())
		{
			lock.release();
			return new FileNames.IntResult(false, 100);
		}
		else
		{
			int value = maps.get(index).count;
			boolean flag = maps.get(index).locked;
			lock.release();
			return new FileNames.IntResult(flag, value);
		}
	}
	Bitmap loadBitmap(int mapIndex, int bitmapIndex)
	{
		// An interrupted wait returns null without holding the lock.
		try { lock.acquire(); } catch (InterruptedException e) { return null; }
		if(mapIndex < 0 || mapIndex >= maps.size() || bitmapIndex < 0 || bitmapIndex >= maps.get(mapIndex).items.size())
		{
			lock.release();
			return null;
		}
		else
		{
			// A cache hit returns without releasing the lock, the same as a freshly decoded
			// result.
			if(bitmapCache.tileX == mapIndex && bitmapCache.tileY == bitmapIndex)
			{
				if(bitmapCache.bitmap != null)
				{
					return bitmapCache.bitmap;
				} 
			}
			String key = maps.get(mapIndex).key;
			String value = maps.get(mapIndex).items.get(bitmapIndex).label;
			File file = FileNames.getNestedFilesFile(mapDirName, key, value);
			// The whole file is read into one buffer sized from its length, cast to int.
			int size = (int)file.length();
			FileInputStream fs;
			try
			{
				fs = new FileInputStream(file);
			}
			catch(Exception e)
			{
				lock.release();
				return null;
			}
			BufferedInputStream bfs = new BufferedInputStream(fs);
			DataInputStream ds = new DataInputStream(bfs);
			byte[] bytes = new byte[size];
			try
			{
				ds.read(bytes, 0, size);
			}
			catch(Exception ex) { }
			finally
			{
				try { ds.close(); } catch (Exception exception) { }
			}
			bitmapCache.tileX = mapIndex;
			bitmapCache.tileY = bitmapIndex;
			// If decoding fails, the cache stays keyed to this item with a null bitmap. The hit
			// check needs a non-null bitmap, so the next call reads the file again.
			bitmapCache.bitmap = BitmapFactory.decodeByteArray(bytes, 0, size);
			// A decoded bitmap is returned with the lock held; the caller releases it. A null one is not.
			if(bitmapCache.bitmap == null) lock.release();
			return bitmapCache.bitmap;
		}
	}
	// read the map list file; returns true if some map images are missing
	boolean loadMapData()
	{
		boolean flag = false;
		String id = "CustomMap.dat";
		File file = FileNames.getFilesFile(mapDirName, id);
		FileInputStream fs;
		try
		{
			fs = new FileInputStream(file);
		}
		catch(Exception e)
		{
			return false;
		}
		BufferedInputStream bfs = new BufferedInputStream(fs);
		DataInputStream ds = new DataInputStream(bfs);
		try
		{
			// The version decides the layer layout: files below 104 carry no scale, so those
			// layers keep the scale passed to the LayerInfo constructor.
			int ver = ds.readInt();
			int count = ds.readInt();
			for(int jj=0;jj<count;jj++)
			{
				// The enabled flag, date and count given here are placeholders that the reads
				// below overwrite.
				TextRun mapItem = new TextRun(false, "", "", new Date().getTime(), 100, false);
				mapItem.enabled = ds.readBoolean();
				mapItem.label = ds.readUTF();
				mapItem.key = ds.readUTF();
				mapItem.timestamp = ds.readLong();
				mapItem.count = ds.readInt();
				mapItem.locked = ds.readBoolean();

				int layerCount = ds.readInt();
				mapItem.items.clear();
				for(int ii=0;ii<layerCount;ii++)
				{
					LayerInfo layerInfo = new LayerInfo(new FileNames.DoublePair(0, 0), new FileNames.DoublePair(0, 0), "", 0, 0, false);
					layerInfo.from.first = ds.readDouble();
					layerInfo.from.second = ds.readDouble();
					layerInfo.to.first = ds.readDouble();
					layerInfo.to.second = ds.readDouble();
					layerInfo.label = ds.readUTF();
					layerInfo.zoom = ds.readInt();
					if(ver >= 104)
					{
						layerInfo.scale = ds.readDouble();
					}
					mapItem.items.add(layerInfo);
				}
				// check whether all tile image files exist
				boolean addme = true;
				// A map with any missing image file is dropped and the return flag is set. Loaded
				// maps are appended to whatever maps already holds.
				for(int ii=0; ii < mapItem.items.size(); ii++)
				{
					File file2 = FileNames.getNestedFilesFile(mapDirName, mapItem.key,  mapItem.items.get(ii).label);
					if(!file2.exists())
					{
						// image doesn't exist.
						flag = true;
						addme = false;
						break;
					}
				}
				if(addme)
				{
					maps.add(mapItem);
				}
			}
		}
		catch(Exception exb){}
		finally
		{
			// A read error ends loading early; maps added before it stay in the list and the flag
			// keeps its value.
			try { ds.close(); } catch (Exception ex){}
		}
		return flag;
	}
	void applyPendingStates()
	{
		for(int ii=0;ii<pendingStates.size();ii++)
		{
			// Assumes pendingStates is no longer than maps, because each entry is applied to the
			// map at the same index.
			maps.get(ii).enabled = pendingStates.get(ii);
		}
		pendingStates.clear();
	}
	void filterByBounds(ArrayList<SearchResult> result, SearchBounds bounds)
	{
		if(bounds.enabled)
		{
			int ii = result.size() - 1;
			while(ii >= 0)
			{
				double latitude = result.get(ii).lat;
				// Results with a latitude below -90 are always kept, whatever the bounds.
				if(latitude >= -90.0)
				{
					if((latitude < bounds.minLat) || (latitude > bounds.maxLat) || (result.get(ii).lon < bounds.minLon) || (result.get(ii).lon > bounds.maxLon))
					{
						result.remove(ii);
					}
				}
				ii--;
			}
		}
	}
	// remove the map files
	void deleteMapFiles(int index)
	{
		if(index < 0) return;
		if(index >= maps.size()) return;
		String key = maps.get(index).key;
		File dir = FileNames.getFilesFile(mapDirName, key);
		File[] ay = dir.listFiles();
		// listFiles gives null when the folder is missing, and the method then returns without
		// deleting anything or notifying the backup manager.
		if(ay == null) return;
		for(int ii=0;ii<ay.length;ii++)
		{
			File file = ay[ii];
			// Subfolders are left in place, and File.delete removes a folder only when it is
			// empty.
			if(!file.isDirectory())
			{
				file.delete();
			}
		}
		dir.delete();
		app.driveBackupManager.onLocalFileDeleted(dir);
	}
	void setMapTag(int index, String text)
	{
		if(index < 0) return;
		if(index >= maps.size()) return;
		maps.get(index).label = text;
	}
	// write the map list file
	void saveMapData()
	{
		File file = FileNames.getFilesFile(mapDirName, "CustomMap.dat");
		FileNames.ensureFilesDir(mapDirName);
		FileOutputStream fs;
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
		try
		{
			// Version 104 is always written together with each item's scale, which is the layout
			// loadMapData reads for versions 104 and above.
			ds.writeInt(104);
			ds.writeInt(maps.size());
			for(int jj=0;jj<maps.size();jj++)
			{
				ds.writeBoolean(maps.get(jj).enabled);
				ds.writeUTF(maps.get(jj).label);
				ds.writeUTF(maps.get(jj).key);
				ds.writeLong(maps.get(jj).timestamp);
				ds.writeInt(maps.get(jj).count);
				ds.writeBoolean(maps.get(jj).locked);
				ds.writeInt(maps.get(jj).items.size());
				for(int ii=0;ii<maps.get(jj).items.size();ii++)
				{
					ds.writeDouble(maps.get(jj).items.get(ii).from.first);
					ds.writeDouble(maps.get(jj).items.get(ii).from.second);
					ds.writeDouble(maps.get(jj).items.get(ii).to.first);
					ds.writeDouble(maps.get(jj).items.get(ii).to.second);
					ds.writeUTF(maps.get(jj).items.get(ii).label);
					ds.writeInt(maps.get(jj).items.get(ii).zoom);
					ds.writeDouble(maps.get(jj).items.get(ii).scale);
				}
			}
		}
		catch(Exception exb){exb.printStackTrace();}
		finally
		{
			try { ds.close(); } catch (Exception ex){}
		}
		// The backup manager is notified even if a write threw partway, but not when the file
		// could not be opened.
		app.driveBackupManager.onLocalFileChanged(file);
	}
	void setAllVisible(boolean res)
	{
		for(int ii=0;ii<maps.size();ii++)
		{
			maps.get(ii).enabled = res;
			// Hiding the cached map empties the cache; showing a map leaves it untouched.
			if(bitmapCache.tileX == ii && !res)
			{
				clearBitmapCache();
			}
		}
	}
	void setVisible(int index, boolean res)
	{
		if(index < 0) return;
		if(index >= maps.size()) return;
		maps.get(index).enabled = res;
		if(bitmapCache.tileX == index && !res)
		{
			clearBitmapCache();
		}
	}
	// releases the lock left held by loadBitmap
	void release()
	{
		// Must be called once after each non-null loadBitmap result. Until then clearBitmapCache,
		// getMapStatus and loadBitmap wait for the permit.
		lock.release();
	}
}
