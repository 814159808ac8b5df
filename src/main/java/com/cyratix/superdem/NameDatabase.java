/*
 * Keeps a searchable list of named places with a tile index, filling it from text sources on a
 * private worker thread. Bundled places come from one asset file and city names from another.
 * World places come from a zip fetched from worldUrl, which is extracted, parsed, written to a
 * binary cache and read back from that cache; later runs read the cache directly while the URL is
 * unchanged. Every load is posted to one Handler, so loads run one after another, and a done
 * callback posted after its load runs once that load has finished.
 */
package com.cyratix.superdem;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Pattern;

/** 地名・地点名称データベース */
public class NameDatabase
{
	/**
	 * Set by the bundled-places task when it finishes, and also after a read error, so partial
	 * data still counts as loaded; searches return null until it is set.
	 */
	boolean dataLoaded = false;
	/**
	 * Set on most exits of the world task; on the parse path it becomes true just before
	 * loadBinaryCache appends the entries.
	 */
	boolean worldLoaded = false;
	boolean cityNamesLoaded = false;
	/**
	 * Holds bundled and world entries together; indices in placeIndex and from searchIndices are
	 * positions in this list, so removals shift them.
	 */
	ArrayList<Landmark> places = new ArrayList<Landmark>();
	ArrayList<Landmark> landmarks = places; // the same list, under the name the panorama screen uses
	/**
	 * Keyed by the numeric first column of the city-name asset; search looks entries up with
	 * cellKey.
	 */
	HashMap<Long,String> cityNames = new HashMap<Long,String>();
	/**
	 * Maps a packed zoom-10 tile key to the positions in places that fall in that tile; loads
	 * append to it and disabling rebuilds it.
	 */
	HashMap<Long,IndexHolder> placeIndex = new HashMap<Long,IndexHolder>();
	HashMap<Long,IndexHolder> spareIndex = new HashMap<Long,IndexHolder>();
	/**
	 * Changed only by setEnabled, after the load has been posted or the pruning is done.
	 */
	boolean active = false;
	/**
	 * The URL the user asked for, persisted; an empty string means no world data.
	 */
	String worldUrl = "";
	/**
	 * The URL whose zip was last extracted successfully; when it equals worldUrl the download is
	 * skipped.
	 */
	String defaultUrl = "";

	/**
	 * A single looper thread: tasks posted to handler run one at a time, in the order they were
	 * posted.
	 */
	private HandlerThread thread = new HandlerThread("nameThread");
	private Handler handler;

	/** ワールドデータをダウンロード＆解凍する */
	boolean downloadAndExtract()
	{
		// An empty URL fails, while a URL that is already extracted succeeds without downloading.
		if (worldUrl.equals("")) return false;
		if (worldUrl.equals(defaultUrl)) return true;
		byte[] zip = FileNames.downloadHttp(worldUrl);
		if (zip == null) return false;
		String fpath = writeWorldZip("world_osm.zip", zip);
		File filesDir = AppContext.getInstance().getContext().getFilesDir();
		File f = new File(filesDir,"WorldName");
		boolean b = KmlLoader.extractZipFile(fpath, f.getAbsolutePath());
		// The zip is deleted whether or not extraction succeeded.
		new File(fpath).delete();
		if (b)
		{
			// Recording the URL only after a good extract lets a failed download be retried on the
			// next load.
			defaultUrl = worldUrl;
			savePreferences();
			return true;
		}
		else
			return false;
	}

	/** 有効/無効を切り替える */
	synchronized void setEnabled(boolean b)
	{
		boolean wasActive = this.active;
		if (b)
		{
			// Enabling again while active does nothing; the world load is only posted, so it
			// finishes later on the worker thread.
			if (wasActive) return;
			loadWorldFromText();
		}
		else
		{
			if (!wasActive) return;
			// メモリを開放
			this.worldLoaded = false;
			int i;
			// The index is rebuilt from scratch over the entries that are kept.
			placeIndex.clear();
			// Walking from the end means a removal never skips the element visited next.
			for (i = places.size() - 1; i >= 0; i--)
			{
				if (!places.get(i).keep)
				{
					places.remove(i);
					continue;
				}
				long key = tileKey(places.get(i).latitude, places.get(i).longitude);
				if (placeIndex.containsKey(key))
					placeIndex.get(key).indices.add(i);
				else
				{
					IndexHolder ix = new IndexHolder(new ArrayList<>());
					ix.indices.add(i);
					placeIndex.put(key, ix);
				}
			}
		}
		this.active = b;
	}

	/** キーワードを含むアイテムのインデックスを検索する。データが読み込まれていない場合はnull */
	synchronized ArrayList<Integer> searchIndices(String query)
	{
		// Matches by case-sensitive substring in the name, kana, note, or the altitude rounded to
		// whole units; for example, altitude 3776.0 becomes "3776" and matches "77".
		ArrayList<Integer> indices = new ArrayList<Integer>();
		if (!dataLoaded) return null;
		int i;
		int maxlen = places.size();
		for (i = 0; i < maxlen; i++)
		{
			if (places.get(i).name.contains(query) || places.get(i).kana.contains(query)
					|| places.get(i).note.contains(query) || String.format(Locale.US,"%.0f",places.get(i).altitude).contains(query))
				indices.add(i);
		}
		return indices;
	}

	/** 名称を検索する */
	synchronized ArrayList<SearchResult> search(String query, SearchBounds bounds)
	{
		ArrayList<Integer> indices = new ArrayList<Integer>();
		ArrayList<SearchResult> ret = new ArrayList<SearchResult>();
		// Splits on runs of tabs, ASCII spaces and ideographic spaces; a leading separator yields
		// an empty first token, which the loop skips.
		Pattern regex = Pattern.compile("[\t 　]+");
		String[] tokens = regex.split(query,0);
		if (!dataLoaded) return null;
		int i;
		int counter = 0;
		if (tokens.length > 0)
		{
			for (i = 0; i < tokens.length; i++)
			{
				if (tokens[i].equals("")) continue;
				// The first non-empty token selects candidates, including altitude matches; each
				// later token keeps only those whose name, kana or note also contain it.
				if (counter == 0)
					indices = searchIndices(tokens[i]);
				else if (indices.size() > 0)
				{
					for (final ListIterator<Integer> iterator = indices.listIterator();iterator.hasNext(); iterator.nextIndex())
					{
						final int j = iterator.next();
						if (places.get(j).name.contains(tokens[i]) || places.get(j).kana.contains(tokens[i]) || places.get(j).note.contains(tokens[i]))
							continue;
						// Removes the current candidate through the iterator, so the loop can keep
						// going without an index error.
						iterator.remove();  // 配列を収縮
					}
				}
				counter++;
			}
		}
		// A query made only of separators leaves the list empty, so the result is empty rather
		// than null.
		if (indices.size() > 0)
		{
			for (i = 0; i < indices.size(); i++)
			{
				long key = cellKey(places.get(indices.get(i)).latitude, places.get(indices.get(i)).longitude);
				String s = places.get(indices.get(i)).kana;
				// The label is the kana, with the city name in brackets when the entry's cell is
				// known.
				if (cityNamesLoaded)
				{
					if (cityNames.containsKey(key))
						s = places.get(indices.get(i)).kana + "[" + cityNames.get(key) + "]";
				}
				// A non-empty note replaces that label with kana, a newline and the note, so the
				// city name is dropped.
				if (!places.get(indices.get(i)).note.isEmpty())
					s = places.get(indices.get(i)).kana + "\n" + places.get(indices.get(i)).note;
				ret.add(new SearchResult(places.get(indices.get(i)).name,
						s,0,
						places.get(indices.get(i)).latitude, places.get(indices.get(i)).longitude,
						places.get(indices.get(i)).altitude, -1, -1,
						FileNames.prefectureIndex(s), 0));
			}
		}
		filterByBounds(ret, bounds);
		return ret;
	}

	/** cellsizeで割ってセルキーを計算する */
	long cellKey(double lat, double lon)
	{
		final double cellSize = 1.0 / 12.0;
		// Columns are 1/8 degree and rows are 1/12 degree wide; the tiny offset keeps a value that
		// lands a hair below a whole number in the upper cell.
		long col = (long)(lon / 0.125 + 0.000001);
		long row = (long)(lat / cellSize + 0.000001);
		// Example: lat 35.5, lon 139.75 gives row=426 and col=1118, so 53*10000 + 39*100 + 2*10 + 6
		// = 533926.
		return (row / 8) * 10000 + (col / 8 - 100) * 100 + (row % 8) * 10 + (col % 8);
	}

	/** TileKeyに変換する（範囲外は0） */
	long tileKey(double lat, double lon)
	{
		// Coordinates out of range, such as the -9999 that an entry keeps when its line has no
		// position, all share key 0.
		long key = 0;
		if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)
		{
			FileNames.LatLon tile = FileNames.latLonToTile(lat,lon,10);
			key = packKey((long)tile.lat, (long)tile.lon);
		}
		return key;
	};

	/**
	 * Puts the first value above bit 16 and masks the second to 16 bits; for example, 909 and 403
	 * give 909*65536+403 = 59572627.
	 */
	long packKey(long x, long y)
	{
		return ((x << 16) | (y & 0xffff));
	}

	/**
	 * Both URLs default to an empty string, so until one is set the world load stops at
	 * downloadAndExtract.
	 */
	void loadPreferences()
	{
		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		this.defaultUrl = shPref.getString("NameData.worldNameDefaultURL", "");
		this.worldUrl = shPref.getString("NameData.worldNameURL", "");
	}

	/** 町名テーブルを読み込む */
	void loadCityNames(final ValueProvider<Boolean> done)
	{
		NameDatabase self = this;
		self.handler.post(new Runnable() { public void run() {
			InputStream is = null;
			BufferedReader reader = null;

			// ファイルが見つからなかった場合
			try {
				// If the asset cannot be opened, the task returns without setting cityNamesLoaded,
				// but a done callback still runs.
				AssetManager as = AppContext.getInstance().getContext().getAssets();
				is = as.open("jmcname.txt");
				reader = new BufferedReader(new InputStreamReader(is));
			} catch (Exception e) {
				return;
			}

			self.cityNames.clear();
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// The first non-empty token is the id and the second is the name; the map is
					// written after every token, so the last write for an id holds the name.
					String[] tokens = line.split(" ", 0);
					if (tokens.length > 0) {
						int i;
						int count = 0;
						long id = 0;
						long oldId = 0;
						String name = "";
						for (i = 0; i < tokens.length; i++) {
							if (tokens[i].equals(""))
								continue;
							if (count == 0) {
								try {
									id = Integer.parseInt(tokens[i]);
								} catch (Exception e) {
									Log.d("debug", "parse Error");
									id = oldId;
								}
								oldId = id;
							} else if (count == 1)
								name = tokens[i];
							count++;
							self.cityNames.put(id, name);
						}
					}
				}
			} catch (Throwable e) {
				try {
					is.close();
					reader.close();
					throw e;
				} catch (Exception e2) {
					// After a read error the streams are closed and the table counts as loaded
					// with the lines read so far.
					self.cityNamesLoaded = true;
					return;
				}
			}
			try {
				is.close();
				reader.close();
			} catch (Exception e) {
				;
			}
			self.cityNamesLoaded = true;
		}});

		// Posted to the same worker after the load task, so it runs once that task returns, then
		// moves to the main thread; the value from done.get() is ignored.
		if (done != null) {
			self.handler.post(new Runnable() {
				@Override
				public void run() {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							done.get();
						}
					});
				}
			});
		}
	}

	/** 地名を読み込む */
	void loadPlaces(final ValueProvider<Boolean> done)
	{
		NameDatabase self = this;
		self.handler.post(new Runnable() { public void run() {
			InputStream is = null;
			BufferedReader reader = null;

			// ファイルが見つからなかった場合
			try
			{
				AssetManager as = AppContext.getInstance().getContext().getAssets();
				is = as.open("yamadb25000.ndb");
				reader = new BufferedReader(new InputStreamReader(is));
			}
			catch (Exception e)
			{
				return;
			}

			// Clears the list but appends to placeIndex as it goes.
			self.places.clear();
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					Pattern regex = Pattern.compile("[\t ]+");
					String[] tokens = regex.split(line, 0);
					// Lines that begin with ";" or "M" are skipped.
					if (tokens.length > 0 && tokens[0].indexOf(";") != 0 && tokens[0].indexOf("M") != 0)
					{
						int i;
						int count = 0;
						double value = 0;
						int number = 0;
						Landmark place = new Landmark(true, "", "", "", -9999, -9999, -9999, 1, 1, "", true);
						// Fields are counted by non-empty token: 0 name, 1 and 2 latitude and
						// longitude in the degree-minute-second form converted by FileNames, 3
						// altitude, 4 kana, 6 category, 7 rank, 10 note; fields 5, 8 and 9 are
						// ignored.
						for (i = 0; i < tokens.length; i++)
						{
							if (tokens[i].equals("")) continue;
							if (count == 0)
								place.name = tokens[i];
							else if (count == 1)
							{
								try
								{
									value = Double.parseDouble(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.latitude = FileNames.fromDegreeMinuteSecond(value);
							}
							else if (count == 2)
							{
								try
								{
									value = Double.parseDouble(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.longitude = FileNames.fromDegreeMinuteSecond(value);
							}
							else if (count == 3)
							{
								try
								{
									value = Double.parseDouble(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.altitude = value;
							}
							else if (count == 4)
								place.kana = tokens[i];
							else if (count == 6)
							{
								try
								{
									number = Integer.parseInt(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.category = number;
							}
							else if (count == 7)
							{
								try
								{
									number = Integer.parseInt(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.rank = number;
							}
							else if (count == 10)
								place.note = tokens[i];
							count++;
						}
						self.places.add(place);
						long key = tileKey(place.latitude, place.longitude);
						if (placeIndex.containsKey(key))
							placeIndex.get(key).indices.add(self.places.size() - 1);
						else
						{
							IndexHolder ix = new IndexHolder(new ArrayList<>());
							ix.indices.add(self.places.size() - 1);
							placeIndex.put(key, ix);
						}
					}
				}
			}
			catch (Throwable e)
			{
				try
				{
					is.close();
					reader.close();
					throw e;
				}
				catch (Exception e2)
				{
					self.dataLoaded = true;
					return;
				}
			}
			try
			{
				is.close();
				reader.close();
			}
			catch (Exception e)
			{
				;
			}
			self.dataLoaded = true;
		}});

		if (done != null) {
			self.handler.post(new Runnable() {
				@Override
				public void run() {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							done.get();
						}
					});
				}
			});
		}
	}

	/** ワールド地名データベースを読み込む */
	void loadWorldFromText()
	{
		NameDatabase self = this;
		handler.post(new Runnable() { public void run() {
			// A cache that exists for an unchanged URL is read directly, with no download or
			// parse.
			if (!isUrlChanged() && FileNames.getFilesFile("WorldName","world_osm.dat").exists())
			{
				self.loadBinaryCache();
				self.worldLoaded = true;
				return;
			}
			// When downloadAndExtract returns true without downloading, for example because the
			// cache is missing but the URL is unchanged, the extracted text file is parsed again.
			if (!self.downloadAndExtract()) {
				self.worldLoaded = true;
				return;
			}
			ArrayList<Landmark> list = new ArrayList<Landmark>();
			File fi = FileNames.getFilesFile("WorldName", "world_osm.ndb");
			InputStream is = null;
			BufferedReader reader = null;

			// ファイルが見つからなかった場合
			try
			{
				is = new FileInputStream(fi);
				reader = new BufferedReader(new InputStreamReader(is));
			}
			catch (Exception e)
			{
				self.worldLoaded = true;
				return;
			}
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					Pattern regex = Pattern.compile("[\t ]+");
					String[] tokens = regex.split(line, 0);
					if (tokens.length > 0 && tokens[0].indexOf(";") != 0)
					{
						int i;
						double value = 0;
						int number = 0;
						int count = 0;
						Landmark place = new Landmark(true, "", "", "", -9999, -9999, -9999, 1, 1, "", false);
						for (i = 0; i < tokens.length; i++)
						{
							if (tokens[i].equals(""))
								continue;
							if (count == 0)
							{
								place.name = tokens[i];
								// World names use underscores for spaces, and a kana of "_" means
								// none.
								place.name = place.name.replace("_", " ");
							}
							else if (count == 1)
							{
								try
								{
									value = Double.parseDouble(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.latitude = FileNames.fromDegreeMinuteSecond(value);
							}
							else if (count == 2)
							{
								try
								{
									value = Double.parseDouble(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.longitude = FileNames.fromDegreeMinuteSecond(value);
							}
							else if (count == 3)
							{
								try
								{
									value = Double.parseDouble(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.altitude = value;
							}
							else if (count == 4)
							{
								place.kana = tokens[i];
								if (place.kana.equals("_"))
									place.kana = "";
							}
							else if (count == 6)
							{
								try
								{
									number = Integer.parseInt(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.category = number;
							}
							else if (count == 7)
							{
								try
								{
									number = Integer.parseInt(tokens[i]);
								}
								catch (Exception e)
								{
									Log.d("debug", "parse Error");
								}
								place.rank = number;
							}
							else if (count == 10)
								place.note = tokens[i];
							count++;
						}
						list.add(place);
					}
				}
				// Parsed entries go to the cache first; loadBinaryCache at the end then appends
				// them to places and the index, so an empty parse, which deletes the cache, adds
				// nothing.
				self.saveBinaryCache(list);
			}
			catch (Throwable e)
			{
				try
				{
					is.close();
					reader.close();
					self.worldLoaded = true;
					throw e;
				}
				catch (Exception e2)
				{
					return;
				}
			}
			try
			{
				is.close();
				reader.close();
				self.worldLoaded = true;
			}
			catch (Exception e)
			{
				return;
			}
			self.loadBinaryCache();
		}});
	}

	/** 範囲外の結果を除外する */
	void filterByBounds(ArrayList<SearchResult> result, SearchBounds viewscope)
	{
		// Results with latitude below -90, such as the -9999 default, always pass; the bounds
		// themselves are inclusive.
		if (viewscope.enabled)
		{
			int i;
			// Walking backward lets results be removed without skipping the next one.
			for (i = result.size() - 1; i >= 0; i--)
			{
				if (result.get(i).lat >= -90)
				{
					if (result.get(i).lat < viewscope.minLat || result.get(i).lat > viewscope.maxLat
							|| result.get(i).lon < viewscope.minLon || result.get(i).lon > viewscope.maxLon)
						result.remove(i);
				}
			}
		}
	}

	/** 設定を保存する */
	void savePreferences()
	{
		SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
		prefEdit.putString("NameData.worldNameDefaultURL", this.defaultUrl);
		prefEdit.putString("NameData.worldNameURL", this.worldUrl);
		// apply() stores the values at once in memory and writes them to disk in the background.
		prefEdit.apply();
	}

	/** ワールドデータのzipをファイルに出力する */
	String writeWorldZip(String fname, byte[] b)
	{
		File file = FileNames.getFilesFile("WorldName", fname);
		FileNames.ensureFilesDir("WorldName");
		// Any old file is removed first, so a failed open leaves no stale zip.
		file.delete();

		// ファイル出力ストリームのオブジェクトを作成
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		DataOutputStream dos = null;

		// ファイルへの書き込み (データ出力ストリームの作成)
		try
		{
			fos = new FileOutputStream(file);
		}
		catch (Exception e)
		{
			;
			// An empty path tells the caller the file could not be opened.
			return "";
		}
		bos = new BufferedOutputStream(fos);
		dos = new DataOutputStream(bos);

		try
		{
			dos.write(b);
		}
		catch (Exception e)
		{
			// A write error is only printed, and the path is still returned.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dos.close();
			}
			catch (Exception e)
			{
				;
			}
		}
		return file.getAbsolutePath();
	}

	/** バイナリキャッシュデータを保存する */
	void saveBinaryCache(ArrayList<Landmark> places)
	{
		File fi = FileNames.getFilesFile("WorldName", "world_osm.dat");

		// An empty list deletes the cache, so the next load cannot read stale entries.
		if (places.size() == 0)
		{
			fi.delete();
			return;
		}

		// ファイル出力ストリームのオブジェクトを作成
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		DataOutputStream dos = null;

		// ファイルへの書き込み (データ出力ストリームの作成)
		try
		{
			fos = new FileOutputStream(fi);
		}
		catch (Exception e)
		{
			;
			return;
		}
		bos = new BufferedOutputStream(fos);
		dos = new DataOutputStream(bos);

		try
		{
			// The layout is a version of 100, a count, then per entry a boolean, three UTF
			// strings, three doubles, two ints and a UTF note; loadBinaryCache must read the
			// fields in exactly this order.
			dos.writeInt(100);  // ファイルバージョン
			dos.writeInt(places.size());
			int i;
			for (i = 0; i < places.size(); i++)
			{
				dos.writeBoolean(places.get(i).enabled);
				dos.writeUTF(places.get(i).name);
				dos.writeUTF(places.get(i).kana);
				dos.writeUTF(places.get(i).romaji);
				dos.writeDouble(places.get(i).latitude);
				dos.writeDouble(places.get(i).longitude);
				dos.writeDouble(places.get(i).altitude);
				dos.writeInt(places.get(i).category);
				dos.writeInt(places.get(i).rank);
				dos.writeUTF(places.get(i).note);
			}
		}
		catch (Exception e)
		{
			// Writing stops at the first exception, leaving only the entries written so far in the
			// file.
			;
		}
		finally
		{
			try
			{
				dos.close();
			}
			catch (Exception e)
			{
				;
			}
		}
	}

	/** ワールドデータをURLで設定する */
	void setWorldUrl(String defUrl)
	{
		// Only records and persists the URL; the next world load compares it with defaultUrl to
		// decide whether to download.
		this.worldUrl = defUrl;
		savePreferences();
	}

	/** URLが現在のワールドデータと違うか */
	boolean isUrlChanged()
	{
		return !this.worldUrl.equals(this.defaultUrl);
	}

	/** バイナリキャッシュデータを読み込む */
	void loadBinaryCache()
	{
		File fi = FileNames.getFilesFile("WorldName", "world_osm.dat");
		FileInputStream fis;
		try
		{
			fis = new FileInputStream(fi);
		}
		catch (Exception e)
		{
			;      // ファイルを開けなかった時
			return;
		}
		BufferedInputStream bis = new BufferedInputStream(fis);
		DataInputStream dis = new DataInputStream(bis);
		try
		{
			int version = dis.readInt();  // ファイルバージョン
			// Any version of 100 or higher is read with the version-100 layout; a lower version
			// adds nothing.
			if (version >= 100)
			{
				int lmax = dis.readInt();
				int i;
				for (i = 0; i < lmax; i++)
				{
					Landmark place = new Landmark(true, "", "", "", -9999, -9999, -9999, 1, 1, "", false);
					place.enabled = dis.readBoolean();
					place.name = dis.readUTF();
					place.kana = dis.readUTF();
					place.romaji = dis.readUTF();
					place.latitude = dis.readDouble();
					place.longitude = dis.readDouble();
					place.altitude = dis.readDouble();
					place.category = dis.readInt();
					place.rank = dis.readInt();
					place.note = dis.readUTF();
					// The lock is taken for each entry, so searches on other threads can run
					// between entries while the cache is being read.
					synchronized (this)
					{
						places.add(place);
						long key = tileKey(place.latitude, place.longitude);
						if (placeIndex.containsKey(key))
							placeIndex.get(key).indices.add(places.size() - 1);
						else
						{
							IndexHolder ix = new IndexHolder(new ArrayList<>());
							ix.indices.add(places.size() - 1);
							placeIndex.put(key, ix);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (Exception e)
			{
				;
			}
		}
	}

	public NameDatabase()
	{
		// The thread is started before getLooper is called, and handler must exist before any load
		// is posted.
		thread.start();
		handler = new Handler(thread.getLooper());
		loadPreferences();
	}
}
