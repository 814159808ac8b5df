/*
 * Downloads lake-depth tiles, turns each PNG into a 256×256 int array with the native
 * convpngtodem, stores it as a file in the LakeDepth directory, and records it in an index file,
 * LakeDepth.dat, keyed by a packed (layer, x, y) value. fetchTile does the network work on one
 * HandlerThread: it checks the index, downloads, decodes, writes the file, records the entry,
 * saves the index, then calls trimCache. getDepthAt reads through depthCache and falls back to
 * loadDemData, which reads the stored file. The semaphore lock guards entries and totalBytes.
 * lookupLakeDepth takes a depth from map info entries whose bounds contain a point.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class LakeDepth {	
	GeoCalculator geoCalculator = new GeoCalculator();
	GreatCircle greatCircle = new GreatCircle();
	String dirName = "LakeDepth";
	/**
	 * Index of stored tiles keyed by packTriple(layer, x, y); each value holds a file name, date,
	 * byte size and placeholder flag, and a placeholder entry stands for a failed download with no
	 * data file. Read and written only while lock is held.
	 */
	private HashMap<Long, TileFileInfo> entries = new HashMap<Long, TileFileInfo>();
	private HashMap<Long, Integer> valueCache = new HashMap<>();
	/**
	 * Byte total that trimCache compares against its limit; loadIndex leaves out entries whose key
	 * has 10 in its upper 32 bits.
	 */
	private long totalBytes = 0;	
	private DemTileCache depthCache = new DemTileCache(1); // 深度タイルキャッシュ
	/**
	 * Passed as the first argument of getTileUrl; -1 means no override is set.
	 */
	int overrideIndex = -1;
	/**
	 * Binary semaphore guarding entries and totalBytes. Semaphore is not reentrant, so a method
	 * holding it must not call another method that acquires it; each return path after acquire
	 * must release it.
	 */
	final Semaphore lock = new Semaphore(1);

	private MapControl mapControl = null;
	private Handler workerHandler = null;
	private HandlerThread workerThread = null;

	public native void convpngtodem(byte[] src, int byteCount, int[] values, int valueCount);

	public LakeDepth(MapControl parent)
	{
		mapControl = parent;

		// Create a single HandlerThread for the lifetime of this object to serialize fetch calls
		workerThread = new HandlerThread("lakeDepthThread");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());

		// If interrupted, the constructor returns with an empty index.
		try { lock.acquire(); } catch (InterruptedException e) { return; }
		loadIndex();
		lock.release();
	}

	//----------
	int[] decodeDemTile(byte[] bytes)
	{
		// Returns null when the bytes are not a decodable image.
		Bitmap pngBitmap = BitmapFactory.decodeByteArray(bytes,0, bytes.length);
		if(pngBitmap == null) {
			return(null);
		}

		Bitmap.Config config = pngBitmap.getConfig();
		int byteCount = pngBitmap.getByteCount();
		ByteBuffer buffer = null;
		try {
			// getByteCount is the exact pixel byte length, so copyPixelsToBuffer has room for
			// every row; a buffer that is too small makes it throw, and that case returns null.
			buffer = ByteBuffer.allocate(byteCount); // 正しいサイズを指定
			pngBitmap.copyPixelsToBuffer(buffer);
		}catch(Exception e) {
			return null;
		}

		byte[] rgbaData = buffer.array();
		// The output size is fixed at 65536 values; the native call fills it from the pixel bytes.
		int[] converted = new int[256*256];
		convpngtodem(rgbaData, rgbaData.length, converted, converted.length);
		return(converted);
	}

	/**
	 * 湖沼深度タイルのオーバーライドを設定
	 * @param set trueで設定、falseで解除
	 * @param index インデックス
	 */
	void setOverride(boolean set, int index)
	{
		// When set is false, index is ignored and the override is cleared to -1.
		if(set) {
			overrideIndex = index;
		}
		else {
			overrideIndex = -1;
		}
	}

	/**
	 * 指定座標の湖沼深度を取得（1枚キャッシュ使用）
	 * @param lat 緯度
	 * @param lon 経度
	 * @param zoom ズームレベル
	 * @return 深度値（データなしはnull）
	 */
	Integer getDepthAt(double lat, double lon, int zoom)
	{
		// Callers pass tile x and y from FileNames.latLonToTile as lat and lon, so their integer
		// parts give the same key that fetchTile stores the tile under.
		long mapTile = FileNames.packTriple(zoom, (long)lat, (long)lon);
		// The in-memory tile cache is tried first; only a miss goes to disk under lock.
		Integer elevation = depthCache.getElevation(lat, lon, zoom);
		if(elevation != null) return(elevation);
		int[] demData = loadDemData(mapTile);
		if(demData != null) {
			return(depthCache.putTileAndGetElevation(lat, lon, zoom, demData));
		}
		// null when the tile is not indexed, is a placeholder, or its file could not be read.
		return(null);
	}

	/**
	 * ディスクからDEMデータを読み込み
	 * @param mapTile タイルキー
	 * @return DEMデータ配列（読み込み失敗時はnull）
	 */
	int[] loadDemData(long mapTile)
	{
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			return(null);
		}
		int[] newData = null;
		// Placeholder entries have no data file, so they are never read.
		if(entries.containsKey(mapTile)) {
			if(entries.get(mapTile).placeholder == false) {
				String filename = entries.get(mapTile).fileName;
				byte[] data = readFileBytes(filename);
				if(data != null) {
					newData = FileNames.bytesToInts(data);
				}
			}
		}
		lock.release();
		return(newData);
	}

	//----------
	boolean isDataFile(String name)
	{
		// Only the last path segment of name reaches isNotCached; loadIndex keeps a
		// non-placeholder entry only when this returns true.
		File file = new File(dirName, name);

		if(FileNames.isNotCached(file.getName()) == true) {
			return(true);
		}
		else {
			return(false);
		}

	}

	byte[] readFileBytes(String filename)
	{
		File file = FileNames.getFilesFile(dirName, filename);
		byte[] data;

		int len = (int)file.length();
		FileInputStream fileStream;
		try{
			// A missing file fails here and returns null.
			fileStream = new FileInputStream(file);
		}catch(Exception e) {
			return(null);
		}
		BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
		DataInputStream dis = new DataInputStream(bufferedStream);
		// The array has the file's length at the time of the length call.
		data = new byte[len];
		try {
			dis.read(data, 0, len);
			try{dis.close();}catch(Exception ex2){}
		}
		catch (Exception e) {
			try{dis.close();}catch(Exception ex2){}
		}
		catch (Throwable  e) {
			try{dis.close();}catch(Exception ex2){}
		}
		return(data);
	}

	/**
	 * Reads the layout saveIndex writes: int version; if it is at least 100, an int count, then
	 * for each entry a long key, UTF name, long time in milliseconds and int size, plus a boolean
	 * placeholder flag from version 101. A version below 100 leaves the index empty. A missing
	 * file returns before clearing, so entries stay as they were. A read error partway keeps the
	 * entries read so far.
	 */
	void loadIndex()
	{
		File file = null;
		file = FileNames.getFilesFile(dirName, "LakeDepth.dat");
		FileInputStream fileStream;
		try{
			fileStream = new FileInputStream(file);
		} catch(Exception e) {
			return;
		}
		BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
		DataInputStream dis = new DataInputStream(bufferedStream);
		entries.clear();
		totalBytes = 0;
		try {
			int version = dis.readInt();
			if(version >= 100) {
				int size = dis.readInt();
				for(int current=0;current<size;current++) {
					long tileKey = dis.readLong();
					String name = dis.readUTF();
					long time = dis.readLong();
					int sizeBytes = dis.readInt();
					boolean missing = false;
					if(version >= 101) {
						missing = dis.readBoolean();
					}

					// Sizes are added only for entries that are kept below.
					boolean kept = missing || isDataFile(name);
					if(((tileKey >> 32) != 10L) && kept) { //種別10のファイルはサイズに入れない
						totalBytes = totalBytes + sizeBytes;
					}
					if(missing == false) {
						if(kept == true) {
							//ファイルが存在した場合のみ読み取る
							TileFileInfo entry = new TileFileInfo(name,new Date(time),sizeBytes,missing);
							entries.put(tileKey, entry);
						}
					}
					else {
						TileFileInfo entry = new TileFileInfo(name,new Date(time),sizeBytes,missing);
						entries.put(tileKey, entry);
					}
				}
			}
		}catch(Exception e) {}
		finally {
			try{dis.close();}catch(Exception ex2){}
		}
	}

	//----------
	FileNames.DoubleResult lookupLakeDepth(double latitude, double longitude)
	{
		boolean found = false;
		double depth = -9999;

		// Without the "ug_lakedata" group, no depth is found and (false, -9999) is returned.
		int layerIndex = mapControl.mapInfoStore.indexOfGroupId("ug_lakedata");
		if(layerIndex == -1) {
			//湖沼データ表がない

		}
		else {
			//レイヤの諸元表名前に該当する名前の諸元データがあるか探す
			for(int current=0;current<mapControl.mapInfoStore.groups.get(layerIndex).items.size();current++) {
				String propertyDefinitionName = mapControl.mapInfoStore.groups.get(layerIndex).items.get(current); //諸元表の名前
				int propertyDefinitionIndex = mapControl.mapInfoStore.indexOfEntryId(propertyDefinitionName); //諸元表の一覧の中の何番目か
				if(propertyDefinitionIndex != -1) {
					//該当する諸元表データがあった
					//その諸元表データの中に座標を含むデータの数値があるか

					if((latitude >= mapControl.mapInfoStore.mapEntries.get(propertyDefinitionIndex).maxCorner.first) && (latitude <= mapControl.mapInfoStore.mapEntries.get(propertyDefinitionIndex).minCorner.first) &&
							(longitude >= mapControl.mapInfoStore.mapEntries.get(propertyDefinitionIndex).minCorner.second) && (longitude <= mapControl.mapInfoStore.mapEntries.get(propertyDefinitionIndex).maxCorner.second)) {
						//座標は対象の範囲内にある
						String value = mapControl.mapInfoStore.mapEntries.get(propertyDefinitionIndex).description;
						try {
							// A description of "12.5" gives 12.5; text that does not parse still
							// returns found with -9999.
							depth = Double.parseDouble(value);
						}catch(Exception e) {
							Log.d("debug","Invalid Double in Lake Depth");
						}
						return(new FileNames.DoubleResult(true,depth));
					}
				}
			}
		}
		return(new FileNames.DoubleResult(found,depth));
	}

	void clearCache()
	{
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		//すべて削除
		for(long current : entries.keySet()) {
			// Files of every entry are deleted, placeholders included.
			deleteFile(entries.get(current).fileName);
		}

		entries.clear();
		// With entries empty, saveIndex deletes the index file instead of writing it.
		saveIndex();
		totalBytes = 0;
		lock.release();

		// メモリキャッシュもクリア
		depthCache.clear();
	}

	boolean deleteFile(String filename)
	{
		File file = FileNames.getFilesFile(dirName, filename);
		return(file.delete());
	}

	void trimCache()
	{
		SettingsStore settings = SettingsStore.getInstance();
		ArrayList<TimeStamp2> timeStamps = new ArrayList<TimeStamp2>();
		long cachefreeSize = FileNames.getCacheFreeSpace();
		try {
			lock.acquire();
		} catch (InterruptedException e) {return;}

		// Limit is 100 MiB (104857600 bytes), lowered to 95% of free cache space plus current
		// usage. For example, 50 MiB free and 30 MiB used give a limit of 76 MiB.
		long maxBytes = 1024*1024*100;
		if(maxBytes > ((cachefreeSize + totalBytes)*95/100)) { //設定できる最大値を制限

			maxBytes = (cachefreeSize + totalBytes)*95/100; //上限がキャッシュの空き容量の95％なので超えないように
		}
		// Nothing is removed until usage reaches the limit; trimming then goes down to below 70%
		// of it, so it does not run again on every fetch.
		if(totalBytes >= maxBytes) {
			for(long current : entries.keySet()) {
				TimeStamp2 entry = new TimeStamp2(current,entries.get(current).date);
				if((entry.key >> 32) != 10L) { //種別10のファイルは表に入れない
					timeStamps.add(entry);
				}
			}

			// Ascending date order, so the oldest tiles are deleted first.
			Collections.sort(timeStamps, new Comparator<TimeStamp2>() {
				public int compare(TimeStamp2 p1, TimeStamp2 p2) {
					return p1.date.compareTo(p2.date);
				}
			});
			long currentSize = totalBytes;
			for(int current=0;current<timeStamps.size();current++) {
				long tileKey = timeStamps.get(current).key;
				if(entries.containsKey(tileKey)){

					// Size-0 entries such as placeholders are skipped and stay in the index.
					if(entries.get(tileKey).size != 0){ //削除対象のサイズが0でなければ
						// If the delete fails, the entry and its size are kept, so totalBytes
						// still matches the files on disk.
						if(deleteFile(entries.get(tileKey).fileName) == true) { //ファイルが削除できた場合
							//削除したのでサイズを減らしてエントリを削除
							currentSize = currentSize - entries.get(tileKey).size;
							entries.remove(timeStamps.get(current).key);
							// With a 100 MiB limit, deletion stops at the first point below 70
							// MiB.
							if(currentSize < (maxBytes * 70 / 100)) {
								//上限の70%未満になったら終了
								break;
							}
						}
					}
				}
			}
			totalBytes = currentSize;
			saveIndex();
		}
		lock.release();
	}

	boolean writeFile(String name,byte[] value)
	{
		File file = FileNames.getFilesFile(dirName, name);
		// The directory must exist before FileOutputStream can create the file.
		FileNames.ensureFilesDir(dirName);

		FileOutputStream fileStream;
		try{
			fileStream = new FileOutputStream(file);
		} catch(Exception e) {
			return(false);
		}
		BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
		DataOutputStream dos = new DataOutputStream(bufferedStream);

		try {
			dos.write(value, 0, value.length);
			try {
				dos.flush();
				dos.close();
			}catch(Exception ex) {
				try{dos.close();}catch(Exception ex2){}
				return(false);
			}
		}
		catch (Exception e) {
			try {
				dos.flush();
			}catch(Exception ex) {}
			try{dos.close();}catch(Exception ex){}
			return(false);
		}
		catch (Throwable  e) {
			try {
				dos.flush();
			}catch(Exception ex) {}
			try{dos.close();}catch(Exception ex){}
			return(false);
		}

		// true only after write, flush and close all succeeded.
		return(true);
	}

	void saveIndex()
	{
		File file = FileNames.getFilesFile(dirName, "LakeDepth.dat");
		FileNames.ensureFilesDir(dirName);
		FileOutputStream fileStream;
		try{
			// Opening the stream truncates the old index before the new one is written.
			fileStream = new FileOutputStream(file);
		} catch(Exception e) {
			return;
		}
		BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
		DataOutputStream dos = new DataOutputStream(bufferedStream);

		// An empty index is removed rather than left as an empty file, so loadIndex then finds no
		// file.
		if(entries.size() == 0) {
			//要素がない場合ファイル削除
			try{dos.close();}catch(Exception ex2){}
			file.delete();
			return;
		}

		try {
			// Version 102 includes the placeholder flag, which loadIndex reads for any version
			// from 101.
			dos.writeInt(102);
			dos.writeInt(entries.size());
			for(long current : entries.keySet()) {
				dos.writeLong(current);
				dos.writeUTF(entries.get(current).fileName);
				dos.writeLong(entries.get(current).date.getTime());
				dos.writeInt(entries.get(current).size);
				dos.writeBoolean(entries.get(current).placeholder);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		catch(Throwable e) {
			//その他のエラーも無視する
		}
		finally {
			try {
				dos.flush();
			}catch(Exception ex) {}
			try{dos.close();}catch(Exception ex){}
		}
	} 

	// ---------
	void fetchTile(final int x, final int y, final int layer, final ValueProvider<Boolean> onQueued,final ValueProvider<Boolean> onRefresh,final ValueProvider<Boolean> onFetched,final ValueProvider<Boolean> isCancelled) { //タイルをサーバーから取得しファイルに保存
		SettingsStore settings = SettingsStore.getInstance();

		// While labels are shown, no fetch is done; only onFetched is still delivered through the
		// worker looper.
		if(settings.showLabels == false) { //ラベルがオフの時

			workerHandler.post(new Runnable() {
				@Override
				public void run(){
					long mapTile;

					// A null isCancelled never aborts. An isCancelled that returns true cancels this
					// fetch before any work is done.
					if((isCancelled != null)?(!isCancelled.get()):true) {	//中止されていなければ続行
					}
					else {
						return;
					}

					mapTile = FileNames.packTriple(layer, x, y);
					try {
						lock.acquire();
					} catch (InterruptedException e1) {return;}
					if(entries.containsKey(mapTile)) {
						//キャッシュに項目があった
						TileFileInfo entry = entries.get(mapTile);
						// A placeholder entry falls through, so a tile that failed earlier is
						// downloaded again.
						if(entry.placeholder == false) {
							//有効なタイルデータ
							//ファイルがあるのでなにもせずに戻る
							lock.release();
							return;
						}
					}
					// Released before the network call so getDepthAt and other lock users are not
					// blocked during the download.
					lock.release();

					String urlStr = mapControl.mapInfoStore.mapTypes.getTileUrl(overrideIndex, x, y, layer);
					if(urlStr == null) {
						return;
					}
					byte[] responseBuffer = null;
					responseBuffer = FileNames.downloadHttp(urlStr);
					if(responseBuffer != null) {
						//ダウンロードできた
						try {
							lock.acquire();
						} catch (InterruptedException e2) {return;}

						int[] outBuffer = decodeDemTile(responseBuffer);
						if(outBuffer == null) {
							lock.release();
							return;
						}

						TileFileInfo entry = new TileFileInfo("",new Date(),0,false);

						entry.date = new Date();
						// Two-digit layer, five-digit x, five-digit y: layer 5, x 28, y 12 gives
						// "050002800012.dat". Values wider than the padding make longer names.
						entry.fileName = String.format(Locale.US, "%02d",layer) + String.format(Locale.US, "%05d",x) + String.format(Locale.US, "%05d",y) + ".dat";
						// Recorded as two bytes per value: 65536 × 2 = 131072.
						entry.size = outBuffer.length*2;
						entry.placeholder = false;

						//デコードしたデータをファイルに保存
						byte[] outBytes = FileNames.intsToBytes(outBuffer);
						// If writing fails, no entry is added, but the index is still saved.
						if(writeFile(entry.fileName,outBytes) == true) {
							//記録に入れる
							entries.put(mapTile, entry);
							totalBytes = totalBytes + entry.size;
						}
						saveIndex();
						lock.release();
						// Called after release because trimCache acquires the same non-reentrant
						// lock.
						trimCache();

						// Listeners run on the main thread; onRefresh is posted after both success
						// and failure.
						if(onRefresh != null) { //オブジェクトがnullでないならメインスレッドで通知する

							(new Handler(Looper.getMainLooper())).post(new Runnable() { //メインスレッドに投げる

								@Override
								public void run() {
									//リフレッシュ
									if(onRefresh != null) {
										onRefresh.get();
									}
								}});
						}
					}
					else  {
						//ダウンロードに失敗
						if(onRefresh != null) { //オブジェクトがnullでないならメインスレッドで通知する
							(new Handler(Looper.getMainLooper())).post(new Runnable() { //メインスレッドに投げる

								@Override
								public void run() {
									//リフレッシュ
									if(onRefresh != null) {
										onRefresh.get();
									}
								}});				
						}

						// The placeholder is stored only when the key is absent, so it never
						// replaces an existing entry.
						TileFileInfo entry = new TileFileInfo("",new Date(),0,true);

						try {
							lock.acquire();
						} catch (InterruptedException e1) {return;}
						if(!entries.containsKey(mapTile)) {
							entries.put(mapTile, entry);
							saveIndex();
						}
						lock.release();
					}
				}
			});

			if(onFetched != null) { //取得処理の後にメインスレッドで呼び出す
				// Both runnables go to the single worker looper, so this one runs only after the
				// fetch runnable above has finished. Only then is onFetched posted to the main thread.
				workerHandler.post(new Runnable() {
					@Override
					public void run() {						 
						(new Handler(Looper.getMainLooper())).post(new Runnable() { //メインスレッドに投げる
							@Override
							public void run() {
								onFetched.get();
							}
						});
					}
				});
			}
			// Called at once on the caller's thread, after the work is posted and before it runs.
			if(onQueued != null) {
				onQueued.get();
			}
		}
		else {

			if(onFetched != null) {

				workerHandler.post(new Runnable() {
					@Override
					public void run() {						 
						(new Handler(Looper.getMainLooper())).post(new Runnable() { //メインスレッドに投げる
							@Override
							public void run() {	
								onFetched.get();
							}
						});
					}
				});
			}
			return; //なにもしない
		}
	}
}
