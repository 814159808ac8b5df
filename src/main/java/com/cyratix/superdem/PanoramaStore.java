/*
 * Keeps a list of saved panoramas, each with its own data file in an app files folder, plus an
 * index file that lists them all. loadIndex fills entries from the index and drops rows whose data
 * file is gone, while saveIndex writes the whole list back. savePanorama writes one data file
 * holding a PNG image, a format version, two doubles and snapshot records, then adds or replaces
 * its entry. loadPanorama reads such a file back, refilling landmarks and celestials and the
 * caller's snapshot list, whose index fields point into those two lists. Entries can also be
 * searched by words, imported from JSON and exported to JSON, and app must be set before any path
 * that reaches the backup manager.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PanoramaStore {

	/**
	 * Subfolder passed to FileNames.getFilesFile for the index file and for every panorama data
	 * file.
	 */
	private String dataFolder = "PanoramaData";

	/**
	 * Positions in this list are what search results, removeEntry, exportJson's entryIndexes and
	 * savePanorama's replaceIndex refer to, so reordering it changes what those indexes mean.
	 */
	ArrayList<PanoramaData> entries = new ArrayList<PanoramaData>();
	// The list as the panorama list screens name it: the same object as entries.
	ArrayList<PanoramaData> items = entries;
	/**
	 * Filled only by loadPanorama from kind-0 records; a snapshot's index field points into this
	 * list after loading.
	 */
	ArrayList<Landmark> landmarks = new ArrayList<Landmark>();
	/**
	 * Filled only by loadPanorama from kind-1 records, with the same index link as landmarks.
	 */
	ArrayList<Waypoint> celestials = new ArrayList<Waypoint>();
	/**
	 * Null until set from outside; saveIndex, savePanorama and deleteEntryFile dereference it.
	 */
	SuperDemApplication app = null;

	/**
	 * parseDate tries these in order, and the first one is the pattern exportJson writes, so
	 * exported times parse on the first try.
	 */
	private final String DATE_FORMATS[] = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "EEE, dd MMM yyyy HH:mm:ss Z"};

	// ---------------------------------------------------------------------------------------------

	String escapeJson(String sourceStr) {
		// For example, a"b\ becomes a\"b\\. Backslash, double quote and control characters are escaped.
		if (sourceStr.equals("")) return sourceStr;
		StringBuilder builder = new StringBuilder();
		for (char c : sourceStr.toCharArray())
			switch (c) {
			case '\\': builder.append("\\\\"); break;
			case '"': builder.append("\\\""); break;
			default: if (c < 0x20) builder.append(String.format(Locale.US, "\\u%04x", (int) c)); else builder.append(c);
		}
		return builder.toString();
	}


	// ---------------------------------------------------------------------------------------------

	ArrayList<Integer> indexesMatching(String query)
	{
		// Matching is a case-sensitive substring test on name or memo, and the indexes come out in
		// ascending order.
		ArrayList<Integer> selection = new ArrayList<Integer>();
		for (int i = 0; i < entries.size(); ++i)
		{
			if (entries.get(i).name.contains(query) || entries.get(i).memo.contains(query))
			{
				selection.add(i);
			}
		}
		return selection;
	}

	ArrayList<SearchResult> search(String query, SearchBounds boundsFilter)
	{
		// An empty selection here means a query with no words yields no results.
		ArrayList<Integer> selection = new ArrayList<Integer>();
		ArrayList<SearchResult> matches = new ArrayList<SearchResult>();

		// Words are separated by runs of tabs, ASCII spaces or the ideographic space U+3000.
		Pattern p = Pattern.compile("[\t \u3000]+");
		// With limit 0 trailing empty strings are dropped, but a query starting with a separator
		// still yields an empty first word, which the loop skips.
		String[] args = p.split(query, 0);
		if (args.length > 0)
		{
			int numMatches = 0;
			for (int i = 0; i < args.length; ++i)
			{
				if (args[i].equals("")) continue;
				// The first non-empty word seeds the selection; each later word only narrows it,
				// so an entry must contain every word, each in its name or its memo.
				if (numMatches == 0) {
					selection = indexesMatching(args[i]);
				} else if (selection.size() > 0)
				{
					// Walking backward lets remove(k), which removes by position because k is an
					// int, leave unvisited positions unshifted.
					for (int k = selection.size() - 1; k >= 0; --k)
					{
						if (!entries.get(selection.get(k)).name.contains(args[i]) && !entries.get(selection.get(k)).memo.contains(args[i])) selection.remove(k);
					}
				}
				++numMatches;
			}
		}

		if (selection.size() > 0)
		{
			for (int i = 0; i < selection.size(); ++i)
			{
				// Each result carries the entry's position in entries so a caller can map it back
				// to the entry.
				matches.add(new SearchResult(entries.get(selection.get(i)).name, entries.get(selection.get(i)).memo, 9, entries.get(selection.get(i)).position.x, entries.get(selection.get(i)).position.y, entries.get(selection.get(i)).position.z, selection.get(i), -1, FileNames.prefectureIndex(entries.get(selection.get(i)).memo), 0.0));
			}
		}

		// Filters the results in place, so entries outside an enabled bounds filter are dropped
		// after matching.
		applyFilter(matches, boundsFilter);
		return matches;
	}

	// ---------------------------------------------------------------------------------------------

	boolean fileExists(String fileName)
	{
		File f = FileNames.getFilesFile(dataFolder, fileName);
		if (f.exists()) return true;
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	
	boolean isNameTaken(String name, int exceptIndex)
	{
		// Exact, case-sensitive comparison; pass exceptIndex to skip the entry being renamed, or
		// -1 to check every entry.
		for (int i = 0; i < entries.size(); ++i)
		{
			if (i != exceptIndex && entries.get(i).name.equals(name)) return true;
		}
		return false;
	}

	FileNames.IntResult importJson(String jsonFile)
	{
		String json;
		int numImported = 0;
		try
		{
			// A read failure returns (false, 0) before anything is added.
			json = FileNames.readFileText(jsonFile);
		} catch (IOException e)
		{
			e.printStackTrace();
			return new FileNames.IntResult(false, 0);
		}

		try
		{
			// Expects a top-level object with a PanoramaData array; a missing key in any item
			// throws and returns (false, 0), yet items added before it stay in entries and in the
			// saved index.
			JSONObject object = new JSONObject(json);
			JSONArray muses = object.getJSONArray("PanoramaData");
			for (int index = 0; index < muses.length(); ++index)
			{
				JSONObject entry = muses.getJSONObject(index);

				String name = entry.getString("name");
				String memo = entry.getString("memo");
				String timeString = entry.getString("time");
				double latitude = entry.getDouble("lat");
				double longitude = entry.getDouble("lon");
				double altitude = entry.getDouble("alt");
				double ground = entry.getDouble("ground");
				double distance = entry.getDouble("distance");
				double magnitude = entry.getDouble("magnitude");
				int waypoint = entry.getInt("waypoint");
				int astro = entry.getInt("astro");
				int trail = entry.getInt("trail");
				double trailduration = entry.getDouble("trailduration");
				double trailgap = entry.getDouble("trailgap");
				String astroString = entry.getString("astrotime");
				
				// parseDate returns null when no pattern fits; such items are skipped without
				// being counted.
				Date timeDate = parseDate(timeString);
				Date astroDate = parseDate(astroString);
				
				if (timeDate == null || astroDate == null) continue;
				
				// append a counter until the name is unique
				String testName = name;
				// For example, if Peak and Peak-1 are taken, the item is stored as Peak-2; the
				// counter restarts at 1 for each item.
				int counter = 1;
				while (isNameTaken(testName, -1))
				{
					testName = name + "-" + String.format(Locale.US, "%d", counter);
					++counter;
				}
				
				// The integer flags map to true only when they equal 1, matching what exportJson
				// writes.
				PanoramaData imported = new PanoramaData(false, "", testName, memo, new FileNames.ValueTriple(latitude, longitude, altitude), ground, 0, 0, 0, 360, 90, 1, distance, false, timeDate.getTime(), magnitude, (waypoint == 1) ? true : false, (astro == 1) ? true : false, (trail == 1) ? true : false, trailduration, trailgap, astroDate.getTime());
				entries.add(imported);
				// The index is rewritten after every imported item, not once at the end.
				saveIndex();
				
				++numImported;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return new FileNames.IntResult(false, 0);

		}
		// The count covers only items actually added, not skipped ones.
		return new FileNames.IntResult(true, numImported);
	}
	
	FileNames.StringResult exportJson(String jsonFile, ArrayList<Integer> entryIndexes)
	{
		// UTC with a literal Z, the same pattern parseDate tries first, so export and import
		// agree.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		File testFile = new File(jsonFile);
		// Removing an old file first keeps no stale content past the new end.
		if (testFile.exists()) testFile.delete();
		FileOutputStream output;
		try
		{
			output = new FileOutputStream(jsonFile);
		} catch (Exception e)
		{
			return new FileNames.StringResult(false, "");
		}

		try
		{
			OutputStreamWriter osw = new OutputStreamWriter(output);
			BufferedWriter bw = new BufferedWriter(osw);

			// first decides whether to open the object and array or to write a separating comma
			// before the next item.
			boolean first = true;
			for (int index = 0; index < entryIndexes.size(); ++index)
			{
				int entryIndex = entryIndexes.get(index);
				StringBuilder str = new StringBuilder();
				if (first)
				{
					str.append("{");
					str.append("\"" + "PanoramaData" + "\": ");
					str.append("[\n");
				} else
					str.append(",\n");
				str.append("{");
				// Strings go through escapeJson; numbers use Locale.US so the decimal mark is
				// always a dot.
				str.append("\"" + "name" + "\": \"" + escapeJson(entries.get(entryIndex).name) + "\",\n");
				str.append("\"" + "memo" + "\": \"" + escapeJson(entries.get(entryIndex).memo) + "\",\n");
				str.append("\"" + "time" + "\": \"" + df.format(new Date(entries.get(entryIndex).time)) + "\",\n");
				// Latitude and longitude keep nine decimals, while the other doubles use the six
				// of plain %f.
				str.append("\"" + "lat" + "\": " + String.format(Locale.US, "%.9f", entries.get(entryIndex).position.x) + ",\n");
				str.append("\"" + "lon" + "\": " + String.format(Locale.US, "%.9f", entries.get(entryIndex).position.y) + ",\n");
				str.append("\"" + "alt" + "\": " + String.format(Locale.US, "%f", entries.get(entryIndex).position.z) + ",\n");
				str.append("\"" + "ground" + "\": " + String.format(Locale.US, "%f", entries.get(entryIndex).ground) + ",\n");
				str.append("\"" + "distance" + "\": " + String.format(Locale.US, "%f", entries.get(entryIndex).distance) + ",\n");
				str.append("\"" + "magnitude" + "\": " + String.format(Locale.US, "%f", entries.get(entryIndex).magnitude) + ",\n");
				// Booleans become 1 or 0, which importJson reads back with an equals-1 test.
				str.append("\"" + "waypoint" + "\": " + String.format(Locale.US, "%d", (entries.get(entryIndex).waypoint) ? 1 : 0) + ",\n");
				str.append("\"" + "astro" + "\": " + String.format(Locale.US, "%d", (entries.get(entryIndex).astro) ? 1 : 0) + ",\n");
				str.append("\"" + "trail" + "\": " + String.format(Locale.US, "%d", (entries.get(entryIndex).trail) ? 1 : 0) + ",\n");
				str.append("\"" + "trailduration" + "\": " + String.format(Locale.US, "%f", entries.get(entryIndex).trailDuration) + ",\n");
				str.append("\"" + "trailgap" + "\": " + String.format(Locale.US, "%f", entries.get(entryIndex).trailGap) + ",\n");
				str.append("\"" + "astrotime" + "\": \"" + df.format(new Date(entries.get(entryIndex).astroTime)) + "\"\n");
				str.append("}");
				bw.write(str.toString());

				first = false;
			}
			// With an empty entryIndexes list nothing is written, leaving a zero-length file that
			// still counts as success.
			if (!first) bw.write("]\n}");
			bw.flush();
			bw.close();
		} catch (Exception e)
		{
			try { output.close(); } catch (IOException ce) { }
			return new FileNames.StringResult(false, "");
		}
		// On success the result carries the path that was written.
		return new FileNames.StringResult(true, jsonFile);
	
	}

	Bitmap loadPanorama(int entryIndex, ArrayList<ViewSnapshot> viewSnapshots, double[] outWidth, double[] outHeight)
	{
		Bitmap bitmap = null;

		// An out-of-range index returns null before any list is cleared.
		if (entryIndex < 0 || entryIndex >= entries.size()) return bitmap;
		
		File f = FileNames.getFilesFile(dataFolder, entries.get(entryIndex).fileName);
		FileInputStream fis;

		try
		{
			fis = new FileInputStream(f);
		} catch (Exception e)
		{
			return bitmap;
		}

		int size;
		BufferedInputStream bis = new BufferedInputStream(fis);
		DataInputStream dis = new DataInputStream(bis);
		try
		{
			// The lists are cleared before reading, so they hold only this file's records, or none
			// if reading fails early.
			viewSnapshots.clear();
			landmarks.clear();
			celestials.clear();

			// read image
			size = dis.readInt();
			byte[] bin = new byte[size];
			dis.read(bin, 0, size);
			bitmap = BitmapFactory.decodeByteArray(bin, 0, size);

			// savePanorama writes 103; this loader only branches on 100, 101 and 102.
			int fileVersion = dis.readInt();

			if (fileVersion >= 101)
			{
				// These are the savedLatitude and savedLongitude doubles savePanorama writes; for
				// versions below 101 the image's pixel width and height fill the arrays instead.
				outWidth[0] = dis.readDouble();
				outHeight[0] = dis.readDouble();
			} else {
				outWidth[0] = bitmap.getWidth();
				outHeight[0] = bitmap.getHeight();
			}

			if (fileVersion >= 100)
			{
				size = dis.readInt();
				for (int i = 0; i < size; ++i)
				{
					// The -9999 placeholders are overwritten by the reads below for both known
					// kinds.
					Landmark l = new Landmark(true, "", "", "", -9999.0, -9999.0, -9999.0, 1, 1, "", true);
					Waypoint w = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, 0, -1, -1, -1, false, "", null);
					ViewSnapshot v = new ViewSnapshot(-1, new ProjectedVertex(0, 0, 0, 0, 0), false, new RectF(), 0);
					// The record kind is carried in the zoom field; before version 102 there is no
					// kind, so every record is treated as kind 0.
					if (fileVersion >= 102) {
						v.zoom = dis.readInt();
					} else {
						v.zoom = 0;
					}
					// 0: landmark, 1: waypoint
					switch (v.zoom)
					{
						case 0:
							l.name = dis.readUTF();
							l.kana = dis.readUTF();
							l.note = dis.readUTF();
							l.latitude = dis.readDouble();
							l.longitude = dis.readDouble();
							l.altitude = dis.readDouble();
							l.category = dis.readInt();
							l.rank = dis.readInt();
							v.style.x = dis.readDouble();
							v.style.y = dis.readDouble();
							v.style.depth = dis.readDouble();
							v.style.w = dis.readDouble();
							v.style.value = dis.readInt();
							v.visible = dis.readBoolean();
							// savePanorama writes left, top, width and height in that order, and
							// Java evaluates these arguments left to right, so makeRectF receives
							// them in the same order.
							v.bounds = FileNames.makeRectF(dis.readFloat(), dis.readFloat(), dis.readFloat(), dis.readFloat());
							landmarks.add(l);
							// The index now points into landmarks, not into the name database that
							// savePanorama indexed when writing.
							v.index = landmarks.size() - 1;
							break;
						case 1:
							w.name = dis.readUTF();
							w.reading = dis.readUTF();
							w.memo = dis.readUTF();
							w.latitude = dis.readDouble();
							w.longitude = dis.readDouble();
							w.altitude = dis.readDouble();
							w.time = dis.readLong();
							w.icon = dis.readInt();
							v.style.x = dis.readDouble();
							v.style.y = dis.readDouble();
							v.style.depth = dis.readDouble();
							v.style.w = dis.readDouble();
							v.style.value = dis.readInt();
							v.visible = dis.readBoolean();
							v.bounds = FileNames.makeRectF(dis.readFloat(), dis.readFloat(), dis.readFloat(), dis.readFloat());
							celestials.add(w);
							// As with landmarks, the index now points into celestials rather than
							// into the route store.
							v.index = celestials.size() - 1;
							break;
						default:
							// A record of unknown kind is not added to viewSnapshots.
							continue;
					}
					viewSnapshots.add(v);
				}
			}
		} catch (Exception e)
		{
			// Errors are only logged: the bitmap decoded so far is returned and records read
			// before the failure stay in the lists.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
			} catch (Exception dst)
			{
			}
		}

		return bitmap;
	}

	// ---------------------------------------------------------------------------------------------

	void loadIndex()
	{
		File dataFile = FileNames.getFilesFile(dataFolder, "PanoramaData.dat");
		FileInputStream dfIn;
		try
		{
			dfIn = new FileInputStream(dataFile);
		} catch (Exception e)
		{
			// A missing index file returns before entries is cleared, leaving the current list as
			// it is.
			return;
		}
		BufferedInputStream dfBis = new BufferedInputStream(dfIn);
		DataInputStream dfDis = new DataInputStream(dfBis);
		entries.clear();

		try
		{
			int fileVersion = dfDis.readInt();

			// A version below 100 leaves entries empty.
			if (fileVersion >= 100)
			{
				int size = dfDis.readInt();
				for (int i = 0; i < size; ++i)
				{
					// These defaults stand in for fields that older index versions do not contain.
					PanoramaData d = new PanoramaData(false, "", "", "", new FileNames.ValueTriple(0.0, 0.0, 0.0), 0, 0, 0, 0, 360, 90, 1.0, 300000, false, 0, 1.0, false, false, false, 43200, 3600, 0);
					d.fileName = dfDis.readUTF();
					d.name = dfDis.readUTF();
					d.memo = dfDis.readUTF();
					d.position.x = dfDis.readDouble();
					d.position.y = dfDis.readDouble();
					d.position.z = dfDis.readDouble();
					d.ground = dfDis.readDouble();
					d.heading = dfDis.readDouble();
					d.pitch = dfDis.readDouble();
					d.roll = dfDis.readDouble();
					d.horizontalFov = dfDis.readDouble();
					d.verticalFov = dfDis.readDouble();
					d.zoom = dfDis.readDouble();
					d.distance = dfDis.readDouble();
					d.selectable = dfDis.readBoolean();
					d.time = dfDis.readLong();
					d.magnitude = dfDis.readDouble();
					// Read order must mirror saveIndex: waypoint comes before the astro group,
					// although the astro group appeared in an earlier version.
					if (fileVersion >= 102)
					{
						d.waypoint = dfDis.readBoolean();
					}
					else
					{
						d.waypoint = false;
					}
					if (fileVersion >= 101)
					{
						d.astro = dfDis.readBoolean();
						d.trail = dfDis.readBoolean();
						d.trailDuration = dfDis.readDouble();
						d.trailGap = dfDis.readDouble();
						d.astroTime = dfDis.readLong();
					} else {
						d.astro = false;
						d.trail = false;
						// The same defaults as the constructor above, 43200 and 3600.
						d.trailDuration = 43200.0;
						d.trailGap = 3600.0;
						d.astroTime = 0;
					}
					
					// Rows whose data file no longer exists are dropped, so list positions can
					// differ from the order in the file.
					if (fileExists(d.fileName))
					{
						d.checked = false;
						entries.add(d);
					}
				}
			}
		} catch (Exception e)
		{
			// Entries read before an error are kept.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dfDis.close();
			} catch (Exception dst)
			{
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	void applyFilter(ArrayList<SearchResult> searchResults, SearchBounds searchFilter)
	{
		// A disabled filter leaves the results untouched.
		if (searchFilter.enabled)
		{
			for (int i = searchResults.size() - 1; i >= 0; --i)
			{
				// Bounds are inclusive and results with latitude below -90 are never removed; for
				// example with minLat 35 and maxLat 36, a result at 35.0 stays and one at 36.1
				// goes.
				if (searchResults.get(i).lat >= -90
						&& (searchResults.get(i).lat < searchFilter.minLat
						|| searchResults.get(i).lat > searchFilter.maxLat
						|| searchResults.get(i).lon < searchFilter.minLon
						|| searchResults.get(i).lon > searchFilter.maxLon))
				{
					searchResults.remove(i);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	void removeEntry(int entryIndex)
	{
		// Out-of-range indexes are ignored; the index file is not rewritten here.
		if (entryIndex >= 0 && entryIndex < entries.size())
		{
			deleteEntryFile(entries.get(entryIndex).fileName);
			entries.remove(entryIndex);
		}
	}

	// ---------------------------------------------------------------------------------------------

	boolean deleteEntryFile(String fileName)
	{
		File f = FileNames.getFilesFile(dataFolder, fileName);
		if (f.exists())
		{
			// The backup manager is told of the deletion whatever delete returns; the method
			// returns true whenever the file existed.
			f.delete();
			app.driveBackupManager.onLocalFileDeleted(f);
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------------

	void clearLandmarks()
	{
		// Only landmarks are cleared; celestials keep their records.
		landmarks.clear();
	}
	
	// ---------------------------------------------------------------------------------------------

	boolean savePanorama(PanoramaData data, Bitmap bitmap, ArrayList<ViewSnapshot> viewSnapshots, double savedLatitude, double savedLongitude, int replaceIndex)
	{
		// The entry stored below is this new object built from data, not the caller's reference.
		data = new PanoramaData(data);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
		// The file name is the current time in the Asia/Tokyo zone at one-second resolution plus
		// .dat.
		df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		String fileName = df.format(new Date()) + ".dat";

		FileNames.ensureFilesDir(dataFolder);
		File dataFile = FileNames.getFilesFile(dataFolder, fileName);
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(dataFile);
		} catch (Exception e)
		{
			return false;
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			// write image
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Android ignores the quality value for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			byte[] ba = bytes.toByteArray();
			dos.writeInt(ba.length);
			dos.write(ba, 0, ba.length);

			// save data version
			int fileVersion = 103;
			dos.writeInt(fileVersion);

			// loadPanorama returns these two values through its outWidth and outHeight arrays.
			dos.writeDouble(savedLatitude);
			dos.writeDouble(savedLongitude);

			dos.writeInt(viewSnapshots.size());
			for (int i = 0; i < viewSnapshots.size(); ++i)
			{
				// base indexes app.nameDatabase.places for kind 0 and app.routeStore.waypoints for
				// kind 1; other kinds and out-of-range bases write nothing.
				int base = viewSnapshots.get(i).index;
				// 0: landmark, 1: waypoint
				if (viewSnapshots.get(i).zoom == 0)
				{
					if (base < 0 || base >= app.nameDatabase.places.size()) continue;
					dos.writeInt(viewSnapshots.get(i).zoom);
					dos.writeUTF(app.nameDatabase.places.get(base).name);
					dos.writeUTF(app.nameDatabase.places.get(base).kana);
					dos.writeUTF(app.nameDatabase.places.get(base).note);
					dos.writeDouble(app.nameDatabase.places.get(base).latitude);
					dos.writeDouble(app.nameDatabase.places.get(base).longitude);
					dos.writeDouble(app.nameDatabase.places.get(base).altitude);
					dos.writeInt(app.nameDatabase.places.get(base).category);
					dos.writeInt(app.nameDatabase.places.get(base).rank);
					dos.writeDouble(viewSnapshots.get(i).style.x);
					dos.writeDouble(viewSnapshots.get(i).style.y);
					dos.writeDouble(viewSnapshots.get(i).style.depth);
					dos.writeDouble(viewSnapshots.get(i).style.w);
					dos.writeInt(viewSnapshots.get(i).style.value);
					dos.writeBoolean(viewSnapshots.get(i).visible);
					dos.writeFloat(viewSnapshots.get(i).bounds.left);
					dos.writeFloat(viewSnapshots.get(i).bounds.top);
					// Width and height are stored, not right and bottom, and loadPanorama passes
					// them to makeRectF in this order.
					dos.writeFloat(viewSnapshots.get(i).bounds.width());
					dos.writeFloat(viewSnapshots.get(i).bounds.height());
				} else if (viewSnapshots.get(i).zoom == 1)
				{
					if (base < 0 || base >= app.routeStore.waypoints.size()) continue;
					dos.writeInt(viewSnapshots.get(i).zoom);
					dos.writeUTF(app.routeStore.waypoints.get(base).name);
					dos.writeUTF(app.routeStore.waypoints.get(base).reading);
					dos.writeUTF(app.routeStore.waypoints.get(base).memo);
					dos.writeDouble(app.routeStore.waypoints.get(base).latitude);
					dos.writeDouble(app.routeStore.waypoints.get(base).longitude);
					dos.writeDouble(app.routeStore.waypoints.get(base).altitude);
					dos.writeLong(app.routeStore.waypoints.get(base).time);
					dos.writeInt(app.routeStore.waypoints.get(base).icon);
					dos.writeDouble(viewSnapshots.get(i).style.x);
					dos.writeDouble(viewSnapshots.get(i).style.y);
					dos.writeDouble(viewSnapshots.get(i).style.depth);
					dos.writeDouble(viewSnapshots.get(i).style.w);
					dos.writeInt(viewSnapshots.get(i).style.value);
					dos.writeBoolean(viewSnapshots.get(i).visible);
					dos.writeFloat(viewSnapshots.get(i).bounds.left);
					dos.writeFloat(viewSnapshots.get(i).bounds.top);
					dos.writeFloat(viewSnapshots.get(i).bounds.width());
					dos.writeFloat(viewSnapshots.get(i).bounds.height());
				}
			}

			dos.flush();
			// The entry is set up only after all records are flushed, so a write error leaves
			// entries unchanged.
			data.fileName = fileName;
			// -1 appends and a valid index replaces; any other value writes the file but registers
			// no entry, and the method still returns true.
			if (replaceIndex == -1)
			{
				entries.add(data);
			} else {
				if (replaceIndex >= 0 && replaceIndex < entries.size()) entries.set(replaceIndex, data);
			}
		} catch (Exception e)
		{
			// write errors leave the file unregistered
			return false;
		}
		finally
		{
			try
			{
				dos.close();
			} catch (Exception dst)
			{
			}
		}

		// Reached only on success; the index file is not saved here.
		app.driveBackupManager.onLocalFileChanged(dataFile);
		return true;
	}

	
	void saveIndex()
	{
		FileNames.ensureFilesDir(dataFolder);
		File dataFile = FileNames.getFilesFile(dataFolder, "PanoramaData.dat");
		FileOutputStream dfOut;
		try
		{
			dfOut = new FileOutputStream(dataFile);
		} catch (Exception e)
		{
			return;
		}
		BufferedOutputStream dfBos = new BufferedOutputStream(dfOut);
		DataOutputStream dfDos = new DataOutputStream(dfBos);
		// With no entries the just-truncated file is closed and deleted, and the backup manager is
		// not notified.
		if (entries.size() == 0)
		{
			try { dfDos.close(); } catch (Exception dst) { }
			dataFile.delete();
			return;
		}
		try
		{
			// Always writes version 103, with fields in the order loadIndex reads them.
			dfDos.writeInt(103);
			dfDos.writeInt(entries.size());

			for (int i = 0; i < entries.size(); ++i)
			{
				dfDos.writeUTF(entries.get(i).fileName);
				dfDos.writeUTF(entries.get(i).name);
				dfDos.writeUTF(entries.get(i).memo);
				dfDos.writeDouble(entries.get(i).position.x);
				dfDos.writeDouble(entries.get(i).position.y);
				dfDos.writeDouble(entries.get(i).position.z);
				dfDos.writeDouble(entries.get(i).ground);
				dfDos.writeDouble(entries.get(i).heading);
				dfDos.writeDouble(entries.get(i).pitch);
				dfDos.writeDouble(entries.get(i).roll);
				dfDos.writeDouble(entries.get(i).horizontalFov);
				dfDos.writeDouble(entries.get(i).verticalFov);
				dfDos.writeDouble(entries.get(i).zoom);
				dfDos.writeDouble(entries.get(i).distance);
				dfDos.writeBoolean(entries.get(i).selectable);
				dfDos.writeLong(entries.get(i).time);
				dfDos.writeDouble(entries.get(i).magnitude);
				dfDos.writeBoolean(entries.get(i).waypoint);
				dfDos.writeBoolean(entries.get(i).astro);
				dfDos.writeBoolean(entries.get(i).trail);
				dfDos.writeDouble(entries.get(i).trailDuration);
				dfDos.writeDouble(entries.get(i).trailGap);
				dfDos.writeLong(entries.get(i).astroTime);
			}
		} catch (Exception e)
		{
		}
		finally
		{
			try
			{
				dfDos.close();
			} catch (Exception dst)
			{
			}
		}
		// Notification happens even if a write error was swallowed above.
		app.driveBackupManager.onLocalFileChanged(dataFile);
	}

	// ---------------------------------------------------------------------------------------------

	Date parseDate(String dateString)
	{
		// A fresh formatter is made for each pattern; UTC applies to patterns with a literal Z,
		// while patterns with Z take the offset from the text.
		for (String format: DATE_FORMATS)
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				return sdf.parse(dateString);
				
			} catch (ParseException pe)
			{
			}
		}
		// Null means no pattern matched, and callers treat it as a skipped item.
		return null;
	}

	
}
