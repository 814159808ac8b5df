/*
 * Serves hillshade map tiles by tile coordinates. Each tile comes from a file cache under the
 * app's files directory, or is downloaded over HTTPS and saved in the background. An index file
 * maps each packed tile key to a file name, date and size; loadIndex reads it at construction and
 * saveIndex rewrites it. Zooms 7, 9, 10 and 11 are loaded directly, zoom 8 is cut from a zoom 7
 * tile, and zooms above 11 are cut from a zoom 11 tile. A one-permit semaphore guards index reads
 * and clearing, and evictOldest deletes the oldest files once the cache passes its size limit.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

public class DemCache {
	/**
	 * 250 MiB (262,144,000 bytes), the upper bound that evictOldest applies to the cache.
	 */
	final long maxCacheBytes=250*1024*(long)1024;
	MapControl mapControl=null;
	String cacheDir="BundleDem";
	/**
	 * Returned by loadTile when a download yields no bytes; stays null until createBlankTile runs.
	 */
	Bitmap blankTile=null;
	SettingsStore config=SettingsStore.getInstance();
	/**
	 * Keyed by FileNames.packTileKey values; totalBytes holds the sum of their sizes.
	 */
	HashMap<Long,TileFileInfo> entries=new HashMap<Long,TileFileInfo>();
	long totalBytes=0;
	Date createdAt=new Date();
	/**
	 * A single permit, so readTileBytes and clearCache never touch the index at the same time.
	 */
	final Semaphore lock=new Semaphore(1);
	public DemCache(MapControl mapControl_) {
		mapControl=mapControl_;
		loadIndex();
	}
	/**
	 * Cuts cell (x, y) of size 256/factor from the source, so x and y must be below factor. For
	 * factor 2, cell (1,0) is the 128-pixel square at (128,0). It is scaled to 256 when
	 * transparent is set and to 512 otherwise.
	 */
	private Bitmap cropTile(int x, int y, int factor, boolean transparent,Bitmap source) {
		int cellSize=256/factor;
		{
			Bitmap tile=Bitmap.createBitmap(source,x*cellSize,y*cellSize,cellSize,cellSize);
			if (transparent){
				return Bitmap.createScaledBitmap(tile,256,256,true);
			} else {
				return Bitmap.createScaledBitmap(tile,256*2,256*2,true);
			}
		}
	}
	/**
	 * Uses the pack index of "us_hillshademap", or 3 when that key is absent. Returns null when
	 * there is no URL, or on a cache miss while showLabels is set. Returns blankTile when the
	 * download fails; otherwise it decodes the bytes, and freshly downloaded bytes are queued for
	 * saving under the same key.
	 */
	private Bitmap loadTile(int x,int y,int z) {
		int pack=mapControl.mapInfoStore.mapTypes.indexOfKey("us_hillshademap");
		if (pack==-1)pack=3;
		long tileKey=FileNames.packTileKey(pack,z,x,y);
		String uri=mapControl.mapInfoStore.mapTypes.getTileUrl(pack, x, y, z);
		if (uri==null)return null;
		boolean copied=false;
		{
			byte[] buf=readTileBytes(tileKey);
			if (buf!=null)copied=true;
			if (!copied) // не найден в кэше.
			{
				if (config.showLabels) {
					return null;
				}
				buf=FileNames.downloadHttps(uri);
				if (buf==null) {
					return blankTile;
				}
				saveTileAsync(FileNames.packTileKey(pack,z,x,y), buf);
			}
			return BitmapFactory.decodeByteArray(buf, 0, buf.length);
		}
	}
	/**
	 * Passes only the name part of the path to FileNames.isNotCached; loadIndex keeps just the
	 * records for which this returns true.
	 */
	private boolean isCacheFile(String file) {
		File fileName=new File(cacheDir,file);
		return FileNames.isNotCached(fileName.getName());
	}
	/**
	 * The buffer is sized from the file length. Returns null when the file cannot be opened or read.
	 */
	private byte[] readFile(String file) {
		final File cacheFile=FileNames.getFilesFile(cacheDir,file);
		// The buffer length comes from the file size, cast to int.
		int dataLen=(int)cacheFile.length();
		FileInputStream stream=null;
		try {
			stream=new java.io.FileInputStream(cacheFile);
		} catch (Exception e) {
		}
		if (stream==null)return null;
		BufferedInputStream bis=new BufferedInputStream(stream);
		DataInputStream dis=new DataInputStream(bis);
		boolean closeStream=true;
		byte[] ret=new byte[dataLen];
		try {
			dis.read(ret,0,dataLen);
			closeStream=false;
		} catch (Exception e) {
			ret=null;
		} finally {
			if (closeStream)try{dis.close();} catch(Exception e){}
		}
		try{dis.close();} catch(Exception e){}
		return ret;
	}
	/**
	 * Widens the crop by one source pixel on each side that is not at the tile edge, scales the
	 * whole crop by factor, then cuts a 256 window at offset factor, so that smoothing at the cell
	 * borders draws on neighbouring pixels. For factor 4 and cell (1,0): a 66x65 crop at (63,0),
	 * scaled to 264x260, cut at (4,0).
	 */
	private Bitmap cropWithMargin(int x, int y, int factor, boolean transparent, Bitmap source) {
		int cellSize=256/factor;
		int px=x*cellSize;
		int py=y*cellSize;
		int cropWidth=cellSize;
		int cropHeight=cellSize;
		int ox=0;
		int oy=0;
		if (px!=0) {
			px--;
			cropWidth++;
			ox+=factor;
		}
		if (py!=0) {
			py--;
			cropHeight++;
			oy+=factor;
		}
		// The right and bottom margins are added only while one more pixel still fits inside the
		// 256-pixel source.
		if ((px+cropWidth+1)<256) cropWidth++;
		if ((py+cropHeight+1)<256) cropHeight++;
		{
			Bitmap cropped=Bitmap.createBitmap(source,px,py,cropWidth,cropHeight);
			Bitmap scaled=Bitmap.createScaledBitmap(cropped,cropWidth*factor,cropHeight*factor,true);
			{
				if (transparent){
					return Bitmap.createBitmap(scaled,ox,oy,256,256);
				} else {
					Bitmap tile3=Bitmap.createBitmap(scaled,ox,oy,256,256);
					return Bitmap.createScaledBitmap(tile3,256*2,256*2,true);
				}
				
			}
		}
	}
	private boolean deleteFile(String file) {
		return FileNames.getFilesFile(cacheDir,file).delete();
	}
	/**
	 * An opaque 256-pixel tile filled with one fixed dark blue.
	 */
	void createBlankTile() {
		blankTile=Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		blankTile.eraseColor(Color.argb(255,2,48,104));
	}
	
	/**
	 * Returns null when the key is not in the index, when the file cannot be read, or when the
	 * wait for the lock is interrupted. The lock is released on both return paths.
	 */
	byte[] readTileBytes(long tileKey) {
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			return null;
		}
		byte[] ret=null;
		if (entries.containsKey(tileKey)) {
			ret=readFile(entries.get(tileKey).fileName);
			lock.release();
			return ret;
		} else {
			lock.release();
			return null;
		}
	}
	/**
	 * With withData set it returns the native 256-pixel tile; otherwise it returns a 512-pixel
	 * upscale. Zooms below 7 give null.
	 */
	Bitmap getTileBitmap(int x,int y,int z,boolean withData) {
		if (z==7) {
			Bitmap tile=loadTile(x,y,7);
			if (tile!=null) {
				if (withData)return tile;
				return Bitmap.createScaledBitmap(tile,256*2,256*2,true);
			} else return null;
		} else if (z==9) {
			Bitmap tile=loadTile(x,y,9);
			if (tile!=null) {
				if (withData)return tile;
				return Bitmap.createScaledBitmap(tile,256*2,256*2,true);
			} else return null;
		} else if (z==10) {
			Bitmap tile=loadTile(x,y,10);
			if (tile!=null) {
				if (withData)return tile;
				return Bitmap.createScaledBitmap(tile,256*2,256*2,true);
			} else return null;
		}  else if (z==11) {
			Bitmap tile=loadTile(x,y,11);
			if (tile!=null) {
				if (withData)return tile;
				return Bitmap.createScaledBitmap(tile,256*2,256*2,true);
			} else return null;
		} else if (z<7) return null;
		else {
			// Zoom 8 reads from zoom 7, and every zoom above 11 reads from zoom 11.
			int srcZoom=0;
			if (z==10) srcZoom=9;
			else if (z==8) srcZoom=7;
			else srcZoom=11;
			// factor is 2^(z−srcZoom); srcX and srcY give the parent tile, and sx and sy give the
			// cell inside it. For z=13 and x=1001: factor 4, srcX 250, sx 1.
			int factor=1<<(z-srcZoom);
			int srcX=x/factor;
			int srcY=y/factor;
			int sx=x-srcX*factor;
			int sy=y-srcY*factor;
			if (srcZoom==7)
			{
				Bitmap tile=loadTile(srcX,srcY,7);
				if (tile!=null) {
					return cropTile(sx, sy, factor,withData,tile);
				} else return null;
			} else if (srcZoom==9)
			{
				Bitmap tile=loadTile(srcX,srcY,9);
				if (tile!=null) {
					if (z>=11) {
						return cropWithMargin(sx, sy, factor,withData,tile);
					}
					else {
						return cropTile(sx, sy, factor,withData,tile);
					}
				} else return null;
			} else {
				Bitmap tile=loadTile(srcX,srcY,11);
				if (tile!=null) {
					// From zoom 13 on (factor 4 or more) the margin crop is used; zoom 12 uses the
					// plain crop.
					if (z>=13) {
						return cropWithMargin(sx, sy, factor,withData,tile);
					}
					else {
						return cropTile(sx, sy, factor,withData,tile);
					}
				} else return null;
			}
		}
	}
	/**
	 * Reads an int version, an int count, then for each record a long key, a UTF name, a long date
	 * in milliseconds and an int length. A missing file leaves the index empty; a read error keeps
	 * the records read so far.
	 */
	void loadIndex() {
		File file=FileNames.getFilesFile(cacheDir,"BundleCache.dat");
		FileInputStream stream=null;
		try {
			stream=new java.io.FileInputStream(file);
		} catch (Exception e) {
			return;
		}
		BufferedInputStream bis=new BufferedInputStream(stream);
		DataInputStream dis=new DataInputStream(bis);
		boolean closeStream=true;
		try {
			dis.readInt(); // version
			int cnt=dis.readInt();
			for (int i=0;i<cnt;i++)
			{
				long code=dis.readLong();
				String name=dis.readUTF();
				long date=dis.readLong();
				int len=dis.readInt();
				if (isCacheFile(name))
				{
					totalBytes+=len;
					TileFileInfo ti=new TileFileInfo(name,new Date(date),len);
					entries.put(code,ti);
				}
			}
			closeStream=false;
		} catch (Exception e) {
		} finally{
			if (closeStream)try{dis.close();}catch(Exception ee){}
		}
		try{dis.close();}catch(Exception ee){}
	}
	/**
	 * Deletes every indexed file, empties the map, and calls saveIndex, which deletes the index
	 * file when the map is empty.
	 */
	void clearCache(){
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		for (Iterator<Long> itr=entries.keySet().iterator();itr.hasNext();)
		{
			long fileCode=itr.next();
			TileFileInfo obj=entries.get(fileCode);
			deleteFile(obj.fileName);
		}
		entries.clear();
		saveIndex();
		totalBytes=0;
		lock.release();
	}
	void evictOldest() {
		// We'll use at most 95% of free space or the max allowance, whichever is less
		SettingsStore.getInstance();
		ArrayList<TimeStamp> listDates=new ArrayList<TimeStamp>();
		// For example, 100 MiB cached plus 50 MiB free gives 95% of 150 = 142.5 MiB. That is below
		// 250 MiB, so it becomes the limit.
		final long maxSize=Math.min(maxCacheBytes, (totalBytes+FileNames.getCacheFreeSpace())*95/100);
		if (totalBytes < maxSize)return;
		for (Iterator<Long> itr=entries.keySet().iterator();itr.hasNext();)
		{
			long key=itr.next();
			TileFileInfo t=entries.get(key);
			listDates.add(new TimeStamp(key,t.date));
		}
		// Oldest date first, so the oldest files are deleted first.
		Collections.sort(listDates,new Comparator<TimeStamp>() {
			public int compare(TimeStamp arg0, TimeStamp arg1) {
				return arg0.date.compareTo(arg1.date);
			}
		});
		long evictCount=totalBytes;
		for (ListIterator<TimeStamp> itr=listDates.listIterator();itr.hasNext();)
		{
			TimeStamp toTry=listDates.get(itr.nextIndex());
			if (entries.containsKey(toTry.key)){
				// An entry whose file fails to delete stays in the index and still counts toward
				// the total.
				if (deleteFile(entries.get(toTry.key).fileName))
				{
					evictCount-=entries.get(toTry.key).size;
					entries.remove(toTry.key);
				}
				// Stops once the total is under 70% of the limit; with a 250 MiB limit, that means
				// under 175 MiB.
				if (evictCount<maxSize*70/100)break;
			}
			// The element is read at nextIndex before the iterator advances, so each entry is
			// visited once.
			itr.next();
		}
		totalBytes=evictCount;
		saveIndex();
	}
	/**
	 * Returns false when the file cannot be opened or written.
	 */
	boolean writeFile(String file, byte[] tile) {
		// Creates the cache directory if needed, then overwrites the file with the whole array.
		File cacheFile=FileNames.getFilesFile(cacheDir,file);
		FileNames.ensureFilesDir(cacheDir);
		FileOutputStream stream=null;
		try {
			stream=new java.io.FileOutputStream(cacheFile);
		} catch (Exception e) {
			return false;
		}
		BufferedOutputStream bos=new BufferedOutputStream(stream);
		DataOutputStream dos=new DataOutputStream(bos);
		try{
			dos.write(tile,0,tile.length);
			dos.flush();
		} catch (Exception e) {
			return false;
		} finally{
			try{
				dos.close();
			}catch(Exception ee){}
		}
		return true;
	}
	/**
	 * Writes version 101 and the records in the layout loadIndex reads. When the index is empty,
	 * the file that was just opened and truncated is closed and deleted.
	 */
	void saveIndex(){
		File file=FileNames.getFilesFile(cacheDir,"BundleCache.dat");
		FileNames.ensureFilesDir(cacheDir);
		FileOutputStream stream=null;
		try {
			stream=new java.io.FileOutputStream(file);
		} catch (Exception e) {
			return;
		}
		BufferedOutputStream bos=new BufferedOutputStream(stream);
		DataOutputStream dos=new DataOutputStream(bos);
		if (entries.size()==0) {
			try{dos.close();} catch(Exception e){}
			file.delete();
			return;
		}
		try {
			dos.writeInt(101);
			dos.writeInt(entries.size());
			for (Iterator<Long> itr=entries.keySet().iterator();itr.hasNext();)
			{
				long key=itr.next();
				dos.writeLong(key);
				dos.writeUTF(entries.get(key).fileName);
				dos.writeLong(entries.get(key).date.getTime());
				dos.writeInt(entries.get(key).size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{dos.close();} catch(Exception e){}
		}
	}
	/**
	 * SERIAL_EXECUTOR runs SaveTileTask jobs one at a time, in the order they were submitted; each
	 * job carries the key, the bytes and the current time.
	 */
	void saveTileAsync(long tileCode,byte[] tile){
		Date currentDate=new Date();
		TimedData timedData=new TimedData(tileCode, tile,currentDate);
		new SaveTileTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,timedData);
	}
}
