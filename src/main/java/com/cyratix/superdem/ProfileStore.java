/*
 * Keeps an in-memory list of named elevation profiles, each a timestamped series of lat/lon/alt
 * points, and writes the whole list to a binary Profile.dat under the ProfileData folder on add,
 * import, rename and, when asked, remove. Callers refer to profiles by list position, so removing
 * one shifts the index of every profile after it. searchProfiles matches names against
 * whitespace-separated keywords and can narrow the hits to a lat/lon box. exportToJson and
 * importFromJson move profiles through a JSON file with a ProfileData array. fetchElevations turns
 * a profile into tiles, has mapControl.demMap sample them, anchors the samples to the profile's
 * own altitudes, and passes the resulting points to the track store as a new track.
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

public class ProfileStore {
	/**
	 * Read by save to reach driveBackupManager after each write.
	 */
	SuperDemApplication app = null;
	/**
	 * Profiles in insertion order; a profile's position here is the index used by every other
	 * method and stored in SearchResult.index.
	 */
	ArrayList<ProfileData> profiles = new ArrayList<ProfileData>();
	/**
	 * Subfolder of the files directory that holds Profile.dat.
	 */
	String folderName = "ProfileData";
	MapControl mapControl = null;
	/**
	 * Receives the finished point list from fetchElevations through createTrackFromPoints.
	 */
	TrackStore host = null;

	public ProfileStore(MapControl mcontrol, TrackStore routeStore) {
		mapControl = mcontrol;
		host = routeStore;
		initialize();
	}

	// =========================================================================
	// Add
	// =========================================================================
	int addProfile(String profileName, ArrayList<FileNames.ValueTriple> line) {
		// Each point is copied into a new ValueTriple, so later edits to the caller's list do not
		// reach the stored profile. The returned index is the new last position, e.g. 3 when three
		// profiles already existed.
		ProfileData prof = new ProfileData(false, false, "",
				Long.parseLong("0", 10), new ArrayList<FileNames.ValueTriple>());
		prof.dirty = false;
		prof.name = profileName;
		prof.visible = false;
		int i;
		for (i = 0; i < line.size(); i++) {
			prof.points.add(new FileNames.ValueTriple(line.get(i).first,
					line.get(i).second, line.get(i).third));
		}
		// time stamp
		Date d = new Date();
		// Milliseconds since the epoch; exportToJson later writes this as a UTC timestamp.
		prof.time = d.getTime();
		profiles.add(prof);
		// The whole file is rewritten on every add.
		save();
		return profiles.size() - 1;
	}

	// =========================================================================
	// Escape JSON
	// =========================================================================
	String escapeJson(String input) {
		// Double quotes, backslashes and control characters are escaped; every other character is
		// written as is.
		if (input.equals("")) {
			// Empty input is returned as the same instance without building a copy.
			return input;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : input.toCharArray()) {
			switch (c) {
			case '"':
				escaped.append("\\\"");
				break;
			case '\\':
				escaped.append("\\\\");
				break;
			case '\n':
				escaped.append("\\n");
				break;
			case '\r':
				escaped.append("\\r");
				break;
			case '\t':
				escaped.append("\\t");
				break;
			default:
				// Any remaining character below space becomes a backslash, a u and four lowercase
				// hex digits, so 0x1B is written with the digits 001b.
				if (c < 0x20) {
					escaped.append(String.format(Locale.US, "\\u%04x", (int) c));
				} else {
					escaped.append(c);
				}
				break;
			}
		}
		return escaped.toString();
	}

	// =========================================================================
	// Find Indexes By Name
	// =========================================================================
	ArrayList<Integer> findIndexesByName(String key) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < profiles.size(); i++) {
			// Case-sensitive substring match. An empty key would match every profile, but
			// searchProfiles skips empty keywords before calling this.
			if (profiles.get(i).name.contains(key)) {
				list.add(i);
			}
		}
		return list;
	}

	// =========================================================================
	// Search Profiles
	// =========================================================================
	ArrayList<SearchResult> searchProfiles(String input, SearchBounds bounds) {
		String[] keyArray = null;
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		ArrayList<SearchResult> list = new ArrayList<SearchResult>();
		// Splits on runs of tabs, ASCII spaces and the ideographic space U+3000, so leading
		// whitespace yields an empty first keyword that is skipped below.
		Pattern pattern = Pattern.compile("[\t \u3000]+");
		keyArray = pattern.split(input, 0);
		int counter;
		int i;
		if (keyArray.length > 0) {
			counter = 0;
			for (i = 0; i < keyArray.length; i++) {
				if (!keyArray[i].equals("")) {
					// The first non-empty keyword seeds the candidates, and each later one removes
					// candidates whose name lacks it, so every keyword must appear. For example,
					// "ridge north" keeps "north ridge 2" but drops "ridge".
					if (counter == 0) {
						// first
						indexes = findIndexesByName(keyArray[i]);
					} else {
						if (indexes.size() > 0) {
							// second-
							int k;
							// Walks backwards so that removing an entry does not shift the entries
							// still to be checked.
							for (k = indexes.size() - 1; k >= 0; k--) {
								if (profiles.get(indexes.get(k)).name
										.contains(keyArray[i]) == false) {
									indexes.remove(k);
								}
							}
						}
					}
					counter++;
				}
			}
		}
		if (indexes.size() > 0) {
			for (i = 0; i < indexes.size(); i++) {
				// Profiles with no points are left out because each result is positioned at the
				// profile's first point.
				if (profiles.get(indexes.get(i)).points.size() > 0) {
					list.add(new SearchResult(
							profiles.get(indexes.get(i)).name, "",
							8,
							profiles.get(indexes.get(i)).points.get(0).first,
							profiles.get(indexes.get(i)).points.get(0).second, 0.0,
							indexes.get(i), -1, FileNames
									.prefectureIndex(profiles.get(indexes
											.get(i)).name), 0.0));
				}
			}
		}
		// Drops hits outside the box when the bounds are enabled.
		filterByBounds(list, bounds);
		return list;
	}

	// =========================================================================
	// Elevations
	// =========================================================================
	ArrayList<FileNames.MixedRecord> withProfileElevations(int index,
			ArrayList<FileNames.MixedRecord> sects) {
		// Keeps each record whose fifth value differs from the previous record's (starting from
		// -1), and always the last record. Each kept record takes the next profile point's
		// altitude times 100 into second and sixth. For example, fifth values 0,0,1,1 keep records
		// 0, 2 and 3, which take profile points 0, 1 and 2.
		ArrayList<FileNames.MixedRecord> results = new ArrayList<FileNames.MixedRecord>();
		int lastSign = -1;
		int pointIndex = 0;
		int i;
		for (i = 0; i < sects.size(); i++) {
			if (lastSign != sects.get(i).fifth || i == sects.size() - 1) {
				results.add(new FileNames.MixedRecord(sects.get(i).first,
						sects.get(i).second, sects.get(i).third,
						sects.get(i).fourth, sects.get(i).fifth,
						sects.get(i).sixth));
				// Once the profile has no more points, later kept records keep their sampled
				// values.
				if (pointIndex < profiles.get(index).points.size()) {
					// Altitudes at or below -9999 are not copied, and the record keeps its sampled
					// value.
					if (profiles.get(index).points.get(pointIndex).third > -9999) {
						// These records hold altitude in hundredths, and the int cast truncates
						// toward zero, so 12.345 becomes 1234.
						results.get(results.size() - 1).second = (int) (profiles
								.get(index).points.get(pointIndex).third * 100);
						results.get(results.size() - 1).sixth = (int) (profiles
								.get(index).points.get(pointIndex).third * 100);
					}
				}
				pointIndex++;
				lastSign = sects.get(i).fifth;
			}
		}
		return results;
	}

	// =========================================================================
	// Initialize
	// =========================================================================
	void initialize() {
	}

	// =========================================================================
	// Is Name Taken
	// =========================================================================
	boolean isNameTaken(String key, int exceptIndex) {
		// Exact, case-sensitive comparison. exceptIndex skips one profile, and -1 checks all of
		// them because it matches no position.
		int i;
		for (i = 0; i < profiles.size(); i++) {
			if (i != exceptIndex) {
				if (profiles.get(i).name.equals(key)) {
					return true;
				}
			}
		}
		return false;
	}

	// =========================================================================
	// Import
	// =========================================================================
	FileNames.IntResult importFromJson(String path) {
		JSONObject jsonRoot;
		String text;
		try {
			// A read failure returns (false, 0) before any profile is touched.
			text = FileNames.readFileText(path);
		} catch (IOException e) {
			e.printStackTrace();
			return new FileNames.IntResult(false, 0);
		}
		JSONArray profileArray;
		int count = 0;
		try {
			jsonRoot = new JSONObject(text);
			// Expects a root object whose ProfileData array holds objects with name, time and a
			// line array of lat, lon and alt numbers, the shape exportToJson writes.
			profileArray = jsonRoot.getJSONArray("ProfileData");
			int i;
			for (i = 0; i < profileArray.length(); i++) {
				JSONObject jobj = profileArray.getJSONObject(i);
				String name = jobj.getString("name");
				String timeStr = jobj.getString("time");
				Date dt = parseDate(timeStr);
				// An entry whose time matches none of parseDate's patterns is skipped without
				// failing the import or counting toward the result.
				if (dt != null) {
					JSONArray line = jobj.getJSONArray("line");
					ArrayList<FileNames.ValueTriple> points = new ArrayList<FileNames.ValueTriple>();
					int k;
					for (k = 0; k < line.length(); k++) {
						JSONObject itm = line.getJSONObject(k);
						double lat = itm.getDouble("lat");
						double lng = itm.getDouble("lon");
						double alt = itm.getDouble("alt");
						points.add(new FileNames.ValueTriple(lat, lng, alt));
					}
					// Appends -1, -2 and so on until the name is unused, so importing "Pass" twice
					// yields "Pass" and "Pass-1".
					String uniqueName = name;
					int suffix = 1;
					while (isNameTaken(uniqueName, -1)) {
						uniqueName = name + "-" + String.format(Locale.US, "%d", suffix);
						suffix++;
					}
					ProfileData pdata = new ProfileData(false, false, uniqueName,
							dt.getTime(), points);
					profiles.add(pdata);
					// Because each entry is saved as it is added, profiles added before a later
					// parse error stay in the list and the file, while the result reports false
					// and 0.
					save();
					count++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new FileNames.IntResult(false, 0);
		}
		return new FileNames.IntResult(true, count);
	}

	// =========================================================================
	// Export To Json
	// =========================================================================
	FileNames.StringResult exportToJson(String path,
			ArrayList<Integer> indexes) {
		Date dt;
		// Writes UTC with a literal Z, the first pattern parseDate tries, so exported times import
		// again.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		File fx = new File(path);
		// Any existing file at the path is deleted before the stream is opened.
		if (fx.exists()) {
			fx.delete();
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(path);
		} catch (Exception e) {
			return new FileNames.StringResult(false, "");
		}
		try {
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			BufferedWriter bw = new BufferedWriter(osw);
			int k;
			boolean first = true;
			for (k = 0; k < indexes.size(); k++) {
				int index = indexes.get(k);
				StringBuilder json = new StringBuilder();
				// The root object and array are opened together with the first profile, so an
				// empty index list produces an empty file and still returns success.
				if (first == true) {
					json.append("{");
					json.append("\"ProfileData\": ");
					json.append("[\n");
				} else {
					json.append(",\n");
				}
				json.append("{");
				json.append("\"name\": \"");
				json.append(escapeJson(profiles.get(index).name));
				json.append("\",\n");
				json.append("\"time\": \"");
				dt = new Date(profiles.get(index).time);
				json.append(sdf.format(dt));
				json.append("\",\n");
				json.append("\"line\": ");
				// points
				json.append("[");
				int pointIndex;
				for (pointIndex = 0; pointIndex < profiles.get(index).points.size(); pointIndex++) {
					json.append("{");
					json.append("\"lat\": ");
					Double temp = profiles.get(index).points.get(pointIndex).first;
					// Coordinates keep nine decimals and altitude six, the default for %f.
					// Locale.US keeps the decimal separator a dot.
					json.append(String.format(Locale.US, "%.9f", temp));
					json.append(",\n");
					json.append("\"lon\": ");
					temp = profiles.get(index).points.get(pointIndex).second;
					json.append(String.format(Locale.US, "%.9f", temp));
					json.append(",\n");
					json.append("\"alt\": ");
					temp = profiles.get(index).points.get(pointIndex).third;
					json.append(String.format(Locale.US, "%f", temp));
					json.append("\n");
					json.append("}");
					// A comma goes only between points, so the array never ends with a trailing
					// comma.
					if (pointIndex != profiles.get(index).points.size() - 1) {
						json.append(",\n");
					}
				}
				json.append("]\n");
				json.append("}");
				bw.write(json.toString());
				first = false;
			}
			// The array and root object are closed only when the first profile opened them.
			if (first == false) {
				bw.write("]\n}");
			}
			bw.flush();
			bw.close();
		} catch (Exception e) {
			// On a write error only the raw stream is closed, and the partly written file stays at
			// the path.
			try {
				fos.close();
			} catch (Exception e2) {
			}
			return new FileNames.StringResult(false, "");
		}
		return new FileNames.StringResult(true, path);
	}

	// =========================================================================
	// Load
	// =========================================================================
	void load() {
		// The list is cleared first, so a missing or unopenable file leaves no profiles.
		File f = FileNames.getFilesFile(folderName, "Profile.dat");
		profiles.clear();
		FileInputStream fis;
		try {
			fis = new FileInputStream(f);
		} catch (Exception e) {
			return;
		}
		BufferedInputStream bis = new BufferedInputStream(fis);
		DataInputStream dis = new DataInputStream(bis);
		int version = 0;
		try {
			version = dis.readInt();
			// A file whose version is below 100 loads as empty. Version 101 and later store a
			// visible flag before each name, and older files load with visible false.
			if (version >= 100) {
				int count = dis.readInt();
				int index, pointCount;
				for (index = 0; index < count; index++) {
					ProfileData tmp = new ProfileData(false, false, "",
							Long.parseLong("0", 10),
							new ArrayList<FileNames.ValueTriple>());
					if (version >= 101) {
						tmp.visible = dis.readBoolean();
					} else {
						tmp.visible = false;
					}
					// Per profile: the optional visible flag, a UTF name, a long time, an int
					// point count, then lat, lon and alt doubles for each point, in the same order
					// save writes them.
					tmp.name = dis.readUTF();
					tmp.time = dis.readLong();
					pointCount = dis.readInt();
					tmp.points.clear();
					for (int i = 0; i < pointCount; i++) {
						FileNames.ValueTriple p = new FileNames.ValueTriple(
								-9999, -9999, -9999);
						p.first = dis.readDouble();
						p.second = dis.readDouble();
						p.third = dis.readDouble();
						tmp.points.add(p);
					}
					// A profile is added only after all its points are read, so one cut short by
					// an error is dropped while earlier ones are kept.
					profiles.add(tmp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	// =========================================================================
	// Filter By Bounds
	// =========================================================================
	void filterByBounds(ArrayList<SearchResult> list, SearchBounds bounds) {
		// When bounds are disabled the list is left unchanged.
		if (bounds.enabled) {
			int i;
			// Walks backwards so that removals do not skip entries.
			for (i = list.size() - 1; i >= 0; i--) {
				boolean insideBounds = false;
				// A hit stays if any one of its profile's points lies inside the box, edges
				// included. A hit whose index is outside the profile list is dropped.
				int k = list.get(i).index;
				if (k >= 0 && k < profiles.size()) {
					int pointIndex;
					for (pointIndex = 0; pointIndex < profiles.get(k).points.size(); pointIndex++) {
						if (profiles.get(k).points.get(pointIndex).first >= bounds.minLat
								&& profiles.get(k).points.get(pointIndex).first <= bounds.maxLat) {
							if (profiles.get(k).points.get(pointIndex).second >= bounds.minLon
									&& profiles.get(k).points.get(pointIndex).second <= bounds.maxLon) {
								insideBounds = true;
								break;
							}
						}
					}
				}
				if (insideBounds == false) {
					list.remove(i);
				}
			}
		}
	}

	// =========================================================================
	// Remove
	// =========================================================================
	void remove(int index, boolean saveNow) {
		// An out-of-range index is ignored. Removal shifts every later profile down one index.
		// With saveNow false the file keeps the old list until the next save.
		if (index >= 0 && index < profiles.size()) {
			profiles.remove(index);
			if (saveNow) {
				save();
			}
		}
	}

	// =========================================================================
	// Rename
	// =========================================================================
	void rename(int index, ProfileData prof) {
		// Only prof.name is copied, and it is not checked against the other names here.
		if (index >= 0 && index < profiles.size()) {
			profiles.get(index).name = prof.name;
			save();
		}
	}

	// =========================================================================
	// Interpolate Offsets
	// =========================================================================
	void interpolateOffsets(int index, ArrayList<FileNames.MixedRecord> results,
			ArrayList<FileNames.MixedRecord> list) {
		// For each run of equal sign in results, sets degrees by straight-line interpolation
		// between list[k-1] and list[k] over the run's lat span, plus observerHeight × 100. For
		// example, with lats 0 to 10, degrees 1000 and 2000 and observerHeight 0, lat 5 gets 5 × 100 +
		// 1000 = 1500.
		SettingsStore settings = SettingsStore.getInstance();
		int lastSign = 0;
		int k = 1;
		int stIndex = 0;
		int i;
		for (i = 0; i < results.size(); i++) {
			// A run ends where fifth changes or at the last record, and each run end advances k,
			// so successive runs pair list[k-1] with list[k].
			if (lastSign != results.get(i).fifth || i == results.size() - 1) {
				int endIndex;
				// Before the last record the run ends on the record just before the change. At the
				// last record the run includes it. The clamp to 0 handles a change at the first
				// record, which gives a zero span.
				if (i != results.size() - 1) {
					endIndex = i - 1;
					if (endIndex < 0) {
						endIndex = 0;
					}
				} else {
					endIndex = i;
				}
				lastSign = results.get(i).fifth;
				if (k >= 0 && k < list.size()) {
					int k2 = k - 1;
					if (k2 >= 0 && k2 < list.size()) {
						double dd = results.get(endIndex).first
								- results.get(stIndex).first;
						// A zero lat span would divide by zero, so that run keeps its values.
						if (dd != 0.0f) {
							dd = (list.get(k).second - list.get(k2).second)
									/ dd;
							int k3;
							for (k3 = stIndex; k3 <= endIndex; k3++) {
								double d2 = results.get(k3).first
										- results.get(stIndex).first;
								d2 *= dd;
								// The scaled offset is truncated to int before the base degrees
								// and the observer height in hundredths are added.
								results.get(k3).second = (int) d2
										+ list.get(k2).second
										+ (int) (settings.observerHeight * 100.0);
							}
						}
					}
				}
				k++;
				// The next run starts at the record where the change was seen.
				stIndex = i;
			}
		}
	}

	// =========================================================================
	// Save
	// =========================================================================
	void save() {
		// The folder must exist before the file can be opened for writing.
		FileNames.ensureFilesDir(folderName);
		File f = FileNames.getFilesFile(folderName, "Profile.dat");
		FileOutputStream fos;
		// With no profiles the file is deleted rather than written, and load then finds nothing.
		if (profiles.size() == 0) {
			f.delete();
			return;
		}
		try {
			fos = new FileOutputStream(f);
		} catch (Exception e) {
			return;
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			int index;
			// Version 102 always writes the visible flag, and load reads that flag for any version
			// from 101 up.
			dos.writeInt(102); // version
			dos.writeInt(profiles.size()); // count
			for (index = 0; index < profiles.size(); index++) {
				dos.writeBoolean(profiles.get(index).visible);
				dos.writeUTF(profiles.get(index).name);
				dos.writeLong(profiles.get(index).time);
				dos.writeInt(profiles.get(index).points.size());
				int pointIndex;
				for (pointIndex = 0; pointIndex < profiles.get(index).points.size(); pointIndex++) {
					dos.writeDouble(profiles.get(index).points.get(pointIndex).first);
					dos.writeDouble(profiles.get(index).points.get(pointIndex).second);
					dos.writeDouble(profiles.get(index).points.get(pointIndex).third);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				dos.flush();
			} catch (Exception e) {
			}
			try {
				dos.close();
			} catch (Exception e) {
			}
			// Runs after close whether or not the writes succeeded. The early returns above skip
			// it.
			app.driveBackupManager.onLocalFileChanged(f);
		}
	}

	// =========================================================================
	// Get Elevations
	// =========================================================================
	boolean fetchElevations(final int index,
			final ResultCallback<Integer> callback) {
		// Returns false without starting work for a bad index, an empty profile, or when
		// scaleBucket gives 99. A true result only means the request was passed to fetchRoute, and
		// the track and callback come from the action.
		if (index < 0 || index >= profiles.size()) {
			return false;
		}
		String trackName = profiles.get(index).name;
		if (profiles.get(index).points.size() == 0) {
			return false;
		}
		// get list
		final ArrayList<TrackPoint> pointsOut = new ArrayList<TrackPoint>();
		// get zoom
		ArrayList<FileNames.QuadRecord> tiles = new ArrayList<FileNames.QuadRecord>();
		int zoom;
		double total = 0;
		GeoCalculator objGeo = new GeoCalculator();
		int i;
		// Sums the distances between consecutive points. That total, with the japan flag, selects
		// the tile zoom.
		for (i = 0; i < profiles.get(index).points.size(); i++) {
			if (i > 0) {
				double dist = objGeo.distance(
						profiles.get(index).points.get(i).first,
						profiles.get(index).points.get(i).second,
						profiles.get(index).points.get(i - 1).first,
						profiles.get(index).points.get(i - 1).second);
				total += dist;
			}
		}
		boolean japan = false;
		// japan is true as soon as any single point passes isInJapan.
		for (i = 0; i < profiles.get(index).points.size(); i++) {
			if (FileNames.isInJapan(profiles.get(index).points.get(i).first,
					profiles.get(index).points.get(i).second)) {
				japan = true;
				break;
			}
		}
		zoom = FileNames.scaleBucket(total, japan);
		tiles.clear();
		if (zoom == 99) {
			return false;
		}
		for (i = 0; i < profiles.get(index).points.size(); i++) {
			FileNames.LatLon ret = FileNames.latLonToTile(
					profiles.get(index).points.get(i).first,
					profiles.get(index).points.get(i).second, zoom);
			// A point whose tile coordinates come back negative is left out of the request. Each
			// QuadRecord keeps the point's original index in its last field.
			if (ret.lat >= 0 && ret.lon >= 0) {
				tiles.add(new FileNames.QuadRecord(ret.lat, ret.lon,
						profiles.get(index).points.get(i).first,
						profiles.get(index).points.get(i).second, i));
			}
		}
		final FileNames.QuadRecord[] points = tiles
				.toArray(new FileNames.QuadRecord[tiles.size()]);
		// Passed to fetchRoute below. When invoked, it samples the tiles, anchors them to the
		// profile's altitudes and builds the track.
		ValueProvider action = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				ArrayList<FileNames.MixedRecord> data = new ArrayList<FileNames.MixedRecord>();
				FileNames.MixedRecord[] coord = mapControl.demMap.sampleProfile(points,
						zoom);
				data.clear();
				int i;
				for (i = 0; i < coord.length; i++) {
					data.add(coord[i]);
				}
				// data2 holds one anchor record per run with the profile's own altitudes.
				// interpolateOffsets then rewrites the second field of each record in data between
				// consecutive anchors.
				ArrayList<FileNames.MixedRecord> data2 = withProfileElevations(index,
						data);
				interpolateOffsets(index, data, data2);
				for (i = 0; i < data.size(); i++) {
					// Record altitudes are in hundredths, so 123456 becomes 1234.56.
					double alt = data.get(i).second;
					alt /= 100.0f;
					pointsOut.add(new TrackPoint(data.get(i).third,
							data.get(i).fourth, alt, -9999, -9999, 0, -1, "",
							"", "", -1, (byte) 0, ""));
				}
				// The new track's index is reported through the callback when one was given.
				int trackIndex = host.createTrackFromPoints(
						pointsOut, trackName, 0, false);
				if (callback != null) {
					callback.onResult(trackIndex);
				}
				return true;
			}
		};
		mapControl.demMap.fetchRoute(points, zoom, null, null, action);
		return true;
	}

	/**
	 * Tried in order by parseDate. The UTC zone set there matters only for the first pattern,
	 * because the others read the offset from the text.
	 */
	private final String[] dateFormats = new String[] {
			"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ", "EEE, dd MMM yyyy HH:mm:ss Z" };

	/**
	 * Returns the first pattern that parses, or null when none does, which importFromJson treats
	 * as a reason to skip the entry.
	 */
	Date parseDate(String date) {
		int i;
		for (i = 0; i < dateFormats.length; i++) {
			String datePattern = dateFormats[i];
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(datePattern,
						Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				return sdf.parse(date);
			} catch (ParseException pe) {
			}
		}
		return null;
	}
}
