/*
 * Keeps named point sequences (sections) in a versioned binary file under SectionData, with JSON
 * import and export, name search and conversion of a section into a track through the DEM map.
 * Most operations share one pattern: note whether the list was loaded, call ensureLoaded, work on
 * the list, then call clearSections if it was not loaded before. The list therefore stays in
 * memory only while a caller keeps it loaded. Changes call save, which rewrites the whole list
 * before that clearing, so indices handed out are positions in saved order.
 */
package com.cyratix.superdem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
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

public class SectionStore {

	SuperDemApplication app = null;
	ArrayList<SectionData> sections = new ArrayList<>();
	
	/**
	 * Subfolder passed to FileNames for both Section.dat and its temporary sibling.
	 */
	String folder = "SectionData";
	MapControl mapControl = null;
	TrackStore host = null;
	/**
	 * True while sections mirrors the file; clearSections resets it so the next ensureLoaded
	 * rereads the file.
	 */
	boolean loaded = false;

	public SectionStore(MapControl MapControl, TrackStore host) {
		this.mapControl = MapControl;
		this.host = host;
		setup();
	}

	void setup() {
	}
	
	void ensureLoaded() {
		if (!loaded) {
			load();
			loaded = true;
		}
	}
	
	/**
	 * Stamps the section with the current time and returns its position, e.g. 3 when three
	 * sections were saved before. Sections are saved in list order, so this position matches the
	 * next load.
	 */
	int addSection(String name, ArrayList<SectionPoint> points) {
		
		SectionData n = new SectionData(false, false, "", 0, new ArrayList<SectionPoint>());

		boolean wasLoaded = loaded;
		ensureLoaded();

		n.temporary = false;
		n.name = name;
		n.locked = false;
		n.points.addAll(points);
		n.time = new Date().getTime();

		sections.add(n);
		save();
		int r = sections.size() - 1;
		if (!wasLoaded) {
			clearSections();
		}

		return r;
	}
	
	/**
	 * Unlike addSection, takes temporary as given; save writes no temporary field, so that value
	 * is lost once the list is reloaded.
	 */
	void addSectionWithTime(boolean temporary, String name, boolean locked, long time, ArrayList<SectionPoint> points) {
		
		SectionData n = new SectionData(false, false, "", 0, new ArrayList<SectionPoint>());

		boolean wasLoaded = loaded;
		ensureLoaded();

		n.temporary = temporary;
		n.name = name;
		n.locked = locked;
		n.time = time;
		n.points.addAll(points);

		sections.add(n);
		save();

		if (!wasLoaded) {
			clearSections();
		}
	}

	void clearSections() {
		loaded = false;
		sections.clear();
	}

	/**
	 * '"', '\\' and control characters are escaped; every other character is copied unchanged, and
	 * empty input is returned as is.
	 */
	String escapeJson(String s) {
		if (s.equals("")) return s;
			
		StringBuilder b = new StringBuilder();
		char[] cs = s.toCharArray();
		for (char c : cs) {
			switch (c) {
			case '"':
				b.append("\\\"");
				break;
			case '\\':
				b.append("\\\\");
				break;
			default:
				if (c < 0x20) {
					b.append(String.format(Locale.US, "\\u%04x", (int) c));
				} else {
					b.append(c);
				}
				break;
			}
		}
		
		return b.toString();
	}
	
	/**
	 * Case-sensitive substring match, returning positions in list order. When searchSections calls
	 * it the list is already loaded, so it does not clear the list midway.
	 */
	ArrayList<Integer> findByName(String text) {
		
		ArrayList<Integer> indexes = new ArrayList<>();

		boolean wasLoaded = loaded;
		ensureLoaded();

		int i;

		for (i = 0 ; i < sections.size() ; i++) {
			if (sections.get(i).name.contains(text)) {
				indexes.add(i);
			}
		}

		if (!wasLoaded) {
			clearSections();
		}

		return indexes;
	}
	
	ArrayList<SearchResult> searchSections(String key, SearchBounds bounds) {
		
		ArrayList<Integer> indexes = new ArrayList<>();
		ArrayList<SearchResult> results = new ArrayList<>();

		// Separators are runs of tab, space or ideographic space (U+3000); a leading separator
		// yields an empty first word, which the loop skips.
		Pattern sep = Pattern.compile("[\t \u3000]+");
		String[] words = sep.split(key, 0);

		boolean wasLoaded = loaded;
		ensureLoaded();

		if (words.length > 0) {
			int index = 0;

			for (int k = 0; k < words.length; k++) {
				if (words[k].equals("")) continue;
	
				// The first non-empty word seeds the candidates and each later word removes names
				// lacking it, so every word must appear, e.g. "north ridge" keeps "north main
				// ridge" but drops "north peak".
				if (index == 0) {
					indexes = findByName(words[k]);
				}
				else {
					if (indexes.size() > 0) {
						// Walks backwards so removing an entry does not shift the ones still to be
						// checked.
						for (int i = indexes.size() - 1; i >= 0; i--) {
							if (!sections.get(indexes.get(i)).name.contains(words[k])) {
								indexes.remove(i);
							}
						}
					}
				}

				index++;
			}

		}

		if (indexes.size() > 0) {
			for (int i = 0; i < indexes.size(); i++) {
				// Sections with no points are left out because the result position comes from the
				// first point.
				if (sections.get(indexes.get(i)).points.size() > 0) {
					results.add(new SearchResult(
						sections.get(indexes.get(i)).name,
						"",
						7,
						sections.get(indexes.get(i)).points.get(0).lat,
						sections.get(indexes.get(i)).points.get(0).lon,
						0,
						indexes.get(i),
						-1,
						FileNames.prefectureIndex(
							sections.get(indexes.get((i))).name
						),
						0
					));
				}
			}
		}

		// Runs before clearSections because it looks up each result's section by index in the
		// loaded list.
		filterByBounds(results, bounds);

		if (!wasLoaded) {
			clearSections();
		}

		return results;
	}

	/**
	 * Returns a fresh SectionData with its own point list, though the point objects are shared. An
	 * index out of range yields the defaults: empty name, time 0, no points, not locked.
	 */
	SectionData getSection(int index) {
		
		boolean wasLoaded = loaded;
		ensureLoaded();

		SectionData n = new SectionData(false, false, "", 0, new ArrayList<SectionPoint>());

		if ((index >= 0) && (index < sections.size())) {
			n.temporary = sections.get(index).temporary;
			n.locked = sections.get(index).locked;
			n.name = sections.get(index).name;
			n.time = sections.get(index).time;
			n.points.addAll(sections.get(index).points);
		}

		if (!wasLoaded) {
			clearSections();
		}

		return n;
	}

	int getSectionCount() {
		boolean wasLoaded = loaded;
		ensureLoaded();

		int r = sections.size();

		if (!wasLoaded) {
			clearSections();
		}

		return r;
	}

	/**
	 * Exact, case-sensitive comparison; excepting skips that one position, and -1, as importJson
	 * passes, checks every section.
	 */
	boolean isNameTaken(String key, int excepting) {
		boolean wasLoaded = loaded;
		ensureLoaded();

		for (int i = 0; i < sections.size(); i++) {
			if (i == excepting) continue;
			if (sections.get(i).name.equals(key)) {
				if (!wasLoaded) {
					clearSections();
				}

				return true;
			}
		}

		if (!wasLoaded) {
			clearSections();
		}

		return false;
	}
	
	/**
	 * Expects an object whose SectionData array holds name, time and a line of lat, lon, alt and
	 * flag objects, the shape exportJson writes. Entries with an unparseable time are skipped and
	 * not counted. A JSON error ends the import with (false, 0), yet entries added before it are
	 * already saved.
	 */
	FileNames.IntResult importJson(String path) {

		String text = "";

		try {
			text = FileNames.readFileText(path);
		} catch (IOException e) {
			e.printStackTrace();
			return new FileNames.IntResult(false, 0);
		}

		try {
			JSONObject root = new JSONObject(text);
			JSONArray jArray = root.getJSONArray("SectionData");
			int c = 0;
	
			for (int i = 0 ; i < jArray.length() ; i++) {
				JSONObject sec = jArray.getJSONObject(i);
				String name = sec.getString("name");
				Date time = parseTime(sec.getString("time"));
				if (time == null) {
					continue;
				}
				JSONArray line = sec.getJSONArray("line");
				ArrayList<SectionPoint> points = new ArrayList<>();
	
				for (int k = 0 ; k < line.length() ; k++) {
					JSONObject p = line.getJSONObject(k);
					double lat = p.getDouble("lat");
					double lon = p.getDouble("lon");
					double alt = p.getDouble("alt");
					int flag = p.getInt("flag");
					// The cast keeps only the low 8 bits, e.g. a flag of 300 becomes 44.
					SectionPoint np = new SectionPoint(lat, lon, alt, (byte)flag);
					points.add(np);
				}
	
				String uniqueName = name;
				int index = 1;

				// Appends -1, -2 and so on until the name is free, e.g. with "Ridge" and "Ridge-1"
				// present the entry is saved as "Ridge-2". The list is not held loaded here, so
				// each check loads and clears the file.
				while (isNameTaken(uniqueName, -1)) {
					uniqueName = name + "-" + String.format(Locale.US, "%d", index);
					index++;
				}

				addSectionWithTime(false, uniqueName, false, time.getTime(), points);
				c++;
			}

			return new FileNames.IntResult(true, c);

		} catch (Exception e) {
			e.printStackTrace();
			return new FileNames.IntResult(false, 0);
		}
	}
	
	/**
	 * Deletes any existing file, then writes the chosen sections in the given order and returns
	 * the path on success. Times use the UTC 'Z' pattern that parseTime tries first, so an export
	 * reads back through importJson. An empty index list leaves an empty file, since the opening
	 * brace is written only with the first section.
	 */
	FileNames.StringResult exportJson(String path, ArrayList<Integer> sectionIndices) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
		} catch (Exception e) {
			return new FileNames.StringResult(false, "");
		}

		try {
			OutputStreamWriter writer = new OutputStreamWriter(fos);
			BufferedWriter bufWriter = new BufferedWriter(writer);

			boolean wasLoaded = loaded;
			ensureLoaded();
			boolean first = true;

			for (int ii = 0; ii < sectionIndices.size(); ii++) {
				int index = sectionIndices.get(ii);

				StringBuilder b = new StringBuilder();

				if (first) {
					first = false;
					b.append("{");
					b.append("\"SectionData\": ");
					b.append("[\n");
				}
				else {
					b.append(",\n");
				}

				b.append("{");
				b.append("\"name\": \"");
				b.append(escapeJson(sections.get(index).name));
				b.append("\",\n");
				b.append("\"time\": \"");
				b.append(formatter.format(new Date(sections.get(index).time)));
				b.append("\",\n");
				b.append("\"line\": [");

				for (int i = 0; i < sections.get(index).points.size(); i++) {
					b.append("{");
					b.append("\"lat\": ");
					// Coordinates keep nine decimals and altitude six, the %f default.
					b.append(String.format(Locale.US, "%.9f", sections.get(index).points.get(i).lat));
					b.append(",\n");
					b.append("\"lon\": ");
					b.append(String.format(Locale.US, "%.9f", sections.get(index).points.get(i).lon));
					b.append(",\n");
					b.append("\"alt\": ");
					b.append(String.format(Locale.US, "%f", sections.get(index).points.get(i).alt));
					b.append(",\n");
					b.append("\"flag\": ");
					b.append(String.format(Locale.US, "%d", sections.get(index).points.get(i).flag));
					b.append("\n");
					b.append("}");

					if (i != sections.get(index).points.size() - 1) {
						b.append(",\n");
					}
				}

				b.append("]");

				b.append("\n");

				b.append("}");

				bufWriter.write(b.toString());
			}

			// Closes the array and object only when at least one section was written.
			if (!first) {
				bufWriter.write("]\n}");
			}

			if (!wasLoaded) {
				clearSections();
			}

			bufWriter.flush();
			bufWriter.close();

			return new FileNames.StringResult(true, path);
		} catch (Exception ex) {
			// Any write error, including an index outside the list, lands here and reports failure
			// with an empty path.
			try {
				fos.close();
			} catch (Exception ex2) {
			}
			return new FileNames.StringResult(false, "");
		}
	}
	
	/**
	 * Reads the layout save writes: a version, a section count, then per section the locked flag
	 * (from 101), name, time and point count. Each point is three doubles plus a flag byte (from
	 * 103). A version below 100 yields no sections. A missing file leaves the list empty. A read
	 * failure midway keeps the sections completed before it.
	 */
	void load() {
		
		File file = FileNames.getFilesFile(folder, "Section.dat");
		sections.clear();
			
		try {
			FileInputStream fin = new FileInputStream(file);
			BufferedInputStream bin = new BufferedInputStream(fin);
			DataInputStream sr = new DataInputStream(bin);
			
			try {
				int version = sr.readInt();
				if (version >= 100) {
					int n = sr.readInt();
					for (int i = 0 ; i < n ; i++) {
						SectionData s = new SectionData(false, false, "", 0, new ArrayList<SectionPoint>());

						if (version >= 101) {
							s.locked = sr.readBoolean();
						}
						else {
							s.locked = false;
						}

						s.name = sr.readUTF();
						s.time = sr.readLong();
						int count = sr.readInt();
						s.points.clear();

						for (int j = 0 ; j < count ; j++) {
							// Flag stays 0 for files older than 103; the coordinate placeholders
							// are overwritten by the reads below.
							SectionPoint p = new SectionPoint(-9999, -9999, -9999, (byte)0);
							p.lat = sr.readDouble();
							p.lon = sr.readDouble();
							p.alt = sr.readDouble();
							
							if (version >= 103) {
								p.flag = sr.readByte();
							}
							
							s.points.add(p);
						}

						sections.add(s);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					sr.close();
				} catch (Exception ex2) {
				}
			}
				
		} catch (Exception e) {
			
			return;
		}
	}

	/**
	 * When bounds.enabled is set, keeps a result if any single point of its section lies in the
	 * inclusive box, even if the rest lie outside. Results whose index is out of range are
	 * dropped; with the filter off nothing changes.
	 */
	void filterByBounds(ArrayList<SearchResult> results, SearchBounds bounds) {
		if (bounds.enabled) {
			for (int i = results.size() - 1; i >= 0; i--) {
				boolean inside = false;
				int index = results.get(i).index;

				if ((index >= 0) && (index < sections.size())) {
					for (int j = 0; j < sections.get(index).points.size(); j++) {
						if (sections.get(index).points.get(j).lat >= bounds.minLat &&
							sections.get(index).points.get(j).lat <= bounds.maxLat &&
							sections.get(index).points.get(j).lon >= bounds.minLon &&
							sections.get(index).points.get(j).lon <= bounds.maxLon
						) {
							inside = true;
							break;
						}
					}
				}

				if (!inside) {
					results.remove(i);
				}
			}
		}
	}

	/**
	 * With saveChanges false only the in-memory list changes, and if the list was not loaded
	 * before the call, clearSections then discards that removal.
	 */
	void removeSection(int index, boolean saveChanges) {
		boolean wasLoaded = loaded;
		ensureLoaded();

		if ((index >= 0) && (index < sections.size())) {
			sections.remove(index);

			if (saveChanges) {
				save();
			}
		}

		if (!wasLoaded) {
			clearSections();
		}
	}
	
	/**
	 * Copies only the name from detail; its other fields are ignored.
	 */
	void renameSection(int index, SectionData detail) {
		boolean wasLoaded = loaded;
		ensureLoaded();

		if ((index >= 0) && (index < sections.size())) {
			sections.get(index).name = detail.name;
			save();
		}

		if (!wasLoaded) {
			clearSections();
		}
	}

	/**
	 * Always writes version 103 in the field order load expects. An empty list deletes the file
	 * instead of writing a zero count. Writes go to a sibling temp file that replaces the file only
	 * after every write and the close succeeded, so a failed save keeps the previous file.
	 */
	void save() {

		FileNames.ensureFilesDir(folder);

		File file = FileNames.getFilesFile(folder, "Section.dat");
		File tmp = FileNames.getFilesFile(folder, "Section.dat.tmp");
		if (sections.size() == 0) {
			file.delete();
		}
		else {
			boolean written = true;
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(tmp);
			} catch (Exception e) {
				return;
			}
			
			BufferedOutputStream bout = new BufferedOutputStream(fout);
			DataOutputStream sw = new DataOutputStream(bout);
			
			try {
				// Version 103 makes load read the flag byte after each point; temporary is not
				// part of the record.
				sw.writeInt(103);
				sw.writeInt(sections.size());
				for (int i = 0 ; i < sections.size() ; i++) {
					sw.writeBoolean(sections.get(i).locked);
					sw.writeUTF(sections.get(i).name);
					sw.writeLong(sections.get(i).time);
					sw.writeInt(sections.get(i).points.size());
					for (int j = 0 ; j < sections.get(i).points.size() ; j++) {
						sw.writeDouble(sections.get(i).points.get(j).lat);
						sw.writeDouble(sections.get(i).points.get(j).lon);
						sw.writeDouble(sections.get(i).points.get(j).alt);
						sw.writeByte(sections.get(i).points.get(j).flag);
					}
				}
			} catch (Exception e) {
				written = false;
			} finally {
				// close flushes through the wrappers and closes the file even when that flush fails
				try {
					sw.close();
		 		} catch (Exception e) {
					written = false;
				}
			}

			// A failed write or rename leaves the previous file in place, so there is no change to report.
			if (!written || !tmp.renameTo(file)) {
				tmp.delete();
				return;
			}
			app.driveBackupManager.onLocalFileChanged(file);
		}
	}

	/**
	 * Sums distances between consecutive points, checks whether any point lies in Japan and picks
	 * a tile scale from those two results, then maps each point to tile coordinates. Returns false
	 * for an out-of-range index, an empty section or scale 99. Returns true once fetchRoute is
	 * handed the request; the track is created only when fetchRoute runs process.
	 */
	boolean resampleSection(int sectionIndex, ResultCallback<Integer> callback) {

		boolean wasLoaded = loaded;
		ensureLoaded();

		if ((sectionIndex < 0) || (sectionIndex >= sections.size())) {
			if (!wasLoaded) {
				clearSections();
			}

			return false;
		}

		String label = sections.get(sectionIndex).name;

		if (sections.get(sectionIndex).points.size() > 0) {
			ArrayList<TrackPoint> pointArray = new ArrayList<>();
			ArrayList<FileNames.QuadRecord> coordinateArray = new ArrayList<>();

			double totalDistanceMeters = 0;
			GeoCalculator cc = new GeoCalculator();
			for (int i = 0; i < sections.get(sectionIndex).points.size(); i++) {
				if (i > 0) {
					totalDistanceMeters += cc.distance(sections.get(sectionIndex).points.get(i).lat, sections.get(sectionIndex).points.get(i).lon,
						sections.get(sectionIndex).points.get(i - 1).lat, sections.get(sectionIndex).points.get(i - 1).lon);
				}
			}

			boolean inJapan = false;
			for (int i = 0 ; i < sections.get(sectionIndex).points.size() ; i++) {
				if (FileNames.isInJapan(sections.get(sectionIndex).points.get(i).lat, sections.get(sectionIndex).points.get(i).lon)) {
					inJapan = true;
					break;
				}
			}

			// 99 is the value this method treats as no usable scale and gives up on.
			int scale = FileNames.scaleBucket(totalDistanceMeters, inJapan);
			coordinateArray.clear();

			if (scale == 99) {
				if (!wasLoaded) {
					clearSections();
				}

				return false;
			}

			for (int i = 0; i < sections.get(sectionIndex).points.size(); i++) {
				FileNames.LatLon co = FileNames.latLonToTile(sections.get(sectionIndex).points.get(i).lat, sections.get(sectionIndex).points.get(i).lon, scale);
				// Points whose tile coordinates come back negative are left out; QuadRecord also
				// carries the source index i.
				if (co.lat >= 0 && co.lon >= 0) {
					coordinateArray.add(new FileNames.QuadRecord(co.lat, co.lon, sections.get(sectionIndex).points.get(i).lat, sections.get(sectionIndex).points.get(i).lon, i));
				}
			}

			FileNames.QuadRecord[] coordinates = coordinateArray.toArray(new FileNames.QuadRecord[coordinateArray.size()]);

			// Uses only label, coordinates, scale and pointArray, so it still works after
			// clearSections empties the list. Altitude arrives in hundredths, e.g. 12345 becomes
			// 123.45, and the callback receives the value createTrackFromPoints returns.
			ValueProvider<Boolean> process = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					FileNames.MixedRecord[] points = mapControl.demMap.sampleProfile(coordinates, scale);
					for (int i = 0; i < points.length; i++) {
						pointArray.add(new TrackPoint(points[i].third, points[i].fourth, (double)points[i].second / 100,
							-9999, -9999, 0, -1, "", "", "", -1, (byte)0, ""));
					}
					int rv = host.createTrackFromPoints(pointArray, label, 0, false);
					if (callback != null) {
						callback.onResult(rv);
					}
					return true;
				}
			};

			mapControl.demMap.fetchRoute(coordinates, scale, null, null, process);

			if (!wasLoaded) {
				clearSections();
			}

			return true;
		}

		if (!wasLoaded) {
			clearSections();
		}

		return false;
	}

	/**
	 * Tried in this order; the first pattern matches the literal Z that exportJson writes.
	 */
	private final String[] dateFormats = {
		"yyyy-MM-dd'T'HH:mm:ss'Z'",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"EEE, dd MMM yyyy HH:mm:ss Z",
	};
	
	/**
	 * Each pattern is parsed in UTC, which matters only for patterns without a zone. Returns the
	 * first success, or null when none match, in which case importJson skips that entry.
	 */
	Date parseTime(String time) {
		for (String format : dateFormats) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				return formatter.parse(time);
			} catch (ParseException e) {
			}
		}

		return null;
	}
}
