/*
 * Keeps 20 fixed custom map layer slots in memory and stores them in MapCustomLayer.dat under the
 * MapSource files directory as a versioned binary record list. normalizeLayers loads the file,
 * forces the list to exactly 20 slots and passes every slot to the map info store; resetLayer and
 * updateLayer then rely on that size. Lookups by id return copies, and changes reach the list only
 * through resetLayer or updateLayer, each of which rewrites the whole file. loadLayers and
 * saveLayers must read and write the fields in the same order.
 */
package com.cyratix.superdem;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CustomLayerStore {

	/**
	 * Application object whose mapControl and driveBackupManager are used by normalizeLayers and
	 * saveLayers, so it must be set before either runs.
	 */
	SuperDemApplication app = null;
	/**
	 * Slot list; after normalizeLayers it holds exactly 20 entries in file order, and resetLayer
	 * and updateLayer index its first 20 positions directly.
	 */
	ArrayList<CustomLayer>	layerList = new ArrayList<CustomLayer>();

	/**
	 * Default ids by slot position: a slot padded or reset at index i gets layerIds[i], e.g. index
	 * 7 becomes ui_custom_layer_7.
	 */
	String[] layerIds = new String[] { "ui_custom_layer_0",
			"ui_custom_layer_1", "ui_custom_layer_2",
			"ui_custom_layer_3", "ui_custom_layer_4",
			"ui_custom_layer_5", "ui_custom_layer_6",
			"ui_custom_layer_7", "ui_custom_layer_8",
			"ui_custom_layer_9", "ui_custom_layer_10",
			"ui_custom_layer_11", "ui_custom_layer_12",
			"ui_custom_layer_13", "ui_custom_layer_14",
			"ui_custom_layer_15", "ui_custom_layer_16",
			"ui_custom_layer_17", "ui_custom_layer_18",
			"ui_custom_layer_19" };

	/**
	 * Subdirectory of the files area that holds MapCustomLayer.dat.
	 */
	String sourceDir = "MapSource";

	/**
	 * Replaces the first slot whose id matches with a disabled default whose id comes from
	 * layerIds by position, not from the old id, then rewrites the file; with no match, neither
	 * the list nor the file changes.
	 */
	void resetLayer(String id) {
		for (int i=0;i<20;i++) {
			if (layerList.get(i).id.equals(id)) {
				layerList.set(i, new CustomLayer(false, layerIds[i], "", false, false, 0, "super", "", "", 21, 5, -9999, -9999, new FileNames.DoublePair(-9999, -9999), new FileNames.DoublePair(-9999, -9999), "", 100, 0));
				saveLayers();
				break;
			}
		}

	}

	int indexOfLayer(String id) {
		for (int i=0;i<layerList.size();i++) {
			if (layerList.get(i).id.equals(id))
				return i;
		}
		return -1;
	}

	/**
	 * Builds a new CustomLayer from the matching slot's fields with fresh corner pairs, so editing
	 * the result changes nothing stored until it is passed to updateLayer; null when no id
	 * matches.
	 */
	CustomLayer findLayer(String id) {
		for (int i=0;i<layerList.size();i++) {
			if (layerList.get(i).id.equals(id)) {
				return new CustomLayer(layerList.get(i).enabled, layerList.get(i).id, layerList.get(i).title, layerList.get(i).overlay, layerList.get(i).cached, layerList.get(i).typeCode, layerList.get(i).kind, layerList.get(i).url, layerList.get(i).attribution, layerList.get(i).maxZoom, layerList.get(i).minZoom, layerList.get(i).originLat, layerList.get(i).originLng, new FileNames.DoublePair(layerList.get(i).topLeft.first, layerList.get(i).topLeft.second), new FileNames.DoublePair(layerList.get(i).bottomRight.first, layerList.get(i).bottomRight.second), layerList.get(i).copyright, layerList.get(i).opacity, layerList.get(i).googleMapType);
			}
		}
		return null;
	}

	/**
	 * Gives a copy of the first disabled slot in list order, or null when every slot is enabled.
	 */
	CustomLayer findUnusedLayer() {
		for (int i=0;i<layerList.size();i++) {
			if (layerList.get(i).enabled == false) {
				return new CustomLayer(layerList.get(i).enabled, layerList.get(i).id, layerList.get(i).title, layerList.get(i).overlay, layerList.get(i).cached, layerList.get(i).typeCode, layerList.get(i).kind, layerList.get(i).url, layerList.get(i).attribution, layerList.get(i).maxZoom, layerList.get(i).minZoom, layerList.get(i).originLat, layerList.get(i).originLng, new FileNames.DoublePair(layerList.get(i).topLeft.first, layerList.get(i).topLeft.second), new FileNames.DoublePair(layerList.get(i).bottomRight.first, layerList.get(i).bottomRight.second), layerList.get(i).copyright, layerList.get(i).opacity, layerList.get(i).googleMapType);
			}
		}
		return null;
	}

	/**
	 * If loading fails the list keeps what it held, or, after a read error past the header, the
	 * layers read so far. Entries beyond 20 are dropped from the end, and a short list is padded
	 * with disabled defaults, e.g. 18 loaded layers gain ui_custom_layer_18 and
	 * ui_custom_layer_19. The padded list is not written back here.
	 */
	void normalizeLayers() {
		loadLayers();
		if (layerList.size() > 20) {
			for (int i=layerList.size() - 1;i>=20;i--) {
				layerList.remove(i);
			}
		} else if (layerList.size() < 20) {
			for (int i=layerList.size();i<20;i++) {
				layerList.add(new CustomLayer(false, layerIds[i], "", false, false, 0, "super", "", "", 21, 5, -9999, -9999, new FileNames.DoublePair(-9999, -9999), new FileNames.DoublePair(-9999, -9999), "", 100, 0));
			}
		}
		// Every slot, enabled or not, is handed to the map info store, which is then saved once.
		for (int i=0;i<layerList.size();i++) {
			app.mapControl.mapInfoStore.applyCustomLayer(layerList.get(i), null, false);
		}
		app.mapControl.mapInfoStore.saveMapInfo();
	}

	boolean hasLayer(String id) {
		for (int i=0;i<layerList.size();i++) {
			if (layerList.get(i).id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when some slot with a different id has exactly this title (case-sensitive); the slot
	 * named by id is ignored, so keeping a layer's own title passes.
	 */
	boolean hasOtherLayerWith(String id, String title) {
		for (int i=0;i<layerList.size();i++) {
			if (!layerList.get(i).id.equals(id) && layerList.get(i).title.equals(title))
				return true;
		}
		return false;
	}

	/**
	 * File layout: int version, int count, then for each layer its fields in the order saveLayers
	 * writes them. Returns false and leaves the list unchanged when the file cannot be opened.
	 */
	boolean loadLayers() {

		File file = FileNames.getFilesFile(sourceDir, "MapCustomLayer.dat");
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		}
		catch (Exception e) {
			return false;
		}
		BufferedInputStream buffer = new BufferedInputStream(inputStream);
		DataInputStream stream = new DataInputStream(buffer);
		try {
			int version = stream.readInt();
			int count = stream.readInt();
			// Cleared only after both header ints are read, so a file too short for the header
			// keeps the old list.
			layerList.clear();
			for (int i=0;i<count;i++) {
				// Files older than version 103 lack the last two ints, so these defaults (opacity
				// 100, googleMapType 0) stay in place.
				CustomLayer layer = new CustomLayer(false, "", "", false, false, 0, "", "", "", 21, 5, -9999, -9999, new FileNames.DoublePair(-9999, -9999), new FileNames.DoublePair(-9999, -9999), "", 100, 0);
				layer.enabled = stream.readBoolean();
				layer.id = stream.readUTF();
				layer.title = stream.readUTF();
				layer.overlay = stream.readBoolean();
				layer.cached = stream.readBoolean();
				layer.typeCode = stream.readInt();
				layer.kind = stream.readUTF();
				layer.url = stream.readUTF();
				layer.attribution = stream.readUTF();
				layer.maxZoom = stream.readInt();
				layer.minZoom = stream.readInt();
				layer.originLat = stream.readDouble();
				layer.originLng = stream.readDouble();
				layer.topLeft.first = stream.readDouble();
				layer.topLeft.second = stream.readDouble();
				layer.bottomRight.first = stream.readDouble();
				layer.bottomRight.second = stream.readDouble();
				layer.copyright = stream.readUTF();
				// Opacity and Google map type are stored from format version 103 on.
				if (version >= 103) {
					layer.opacity = stream.readInt();
					layer.googleMapType = stream.readInt();
				}
				layerList.add(layer);
			}
		}
		catch (Exception e) {
			Log.d("Debug", e.toString());
			// A truncated or malformed record stops loading here, with earlier records already in
			// layerList.
			return false;
		}
		finally {
			try {
				stream.close();
			}
			catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Stores a copy of the given layer in the slot with the same id and rewrites the file; an id
	 * not among the first 20 slots changes nothing and saves nothing.
	 */
	void updateLayer(CustomLayer layer) {
		for (int i=0;i<20;i++) {
			if (layerList.get(i).id.equals(layer.id)) {
				layerList.set(i, new CustomLayer(layer.enabled, layer.id, layer.title, layer.overlay, layer.cached, layer.typeCode, layer.kind, layer.url, layer.attribution, layer.maxZoom, layer.minZoom, layer.originLat, layer.originLng, new FileNames.DoublePair(layer.topLeft.first, layer.topLeft.second), new FileNames.DoublePair(layer.bottomRight.first, layer.bottomRight.second), layer.copyright, layer.opacity, layer.googleMapType));
				saveLayers();
				break;
			}
		}
	}

	/**
	 * Overwrites MapCustomLayer.dat with all slots in list order; if the file cannot be opened it
	 * returns without writing or notifying the backup manager.
	 */
	void saveLayers() {
		File file = FileNames.getFilesFile(sourceDir, "MapCustomLayer.dat");
		// The directory must exist before the stream opens, since FileOutputStream fails when the
		// parent directory is missing.
		FileNames.ensureFilesDir(sourceDir);
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
		}
		catch (Exception e) {
			return;
		}
		BufferedOutputStream buffer = new BufferedOutputStream(outputStream);
		DataOutputStream stream = new DataOutputStream(buffer);
		try {
			// File format version
			stream.writeInt(103);
			// Always writes every field including opacity and googleMapType, matching version 103.
			// writeUTF throws for strings over 65535 encoded bytes, and that exception is
			// swallowed below.
			stream.writeInt(layerList.size());
			for (int i=0;i<layerList.size();i++) {
				stream.writeBoolean(layerList.get(i).enabled);
				stream.writeUTF(layerList.get(i).id);
				stream.writeUTF(layerList.get(i).title);
				stream.writeBoolean(layerList.get(i).overlay);
				stream.writeBoolean(layerList.get(i).cached);
				stream.writeInt(layerList.get(i).typeCode);
				stream.writeUTF(layerList.get(i).kind);
				stream.writeUTF(layerList.get(i).url);
				stream.writeUTF(layerList.get(i).attribution);
				stream.writeInt(layerList.get(i).maxZoom);
				stream.writeInt(layerList.get(i).minZoom);
				stream.writeDouble(layerList.get(i).originLat);
				stream.writeDouble(layerList.get(i).originLng);
				stream.writeDouble(layerList.get(i).topLeft.first);
				stream.writeDouble(layerList.get(i).topLeft.second);
				stream.writeDouble(layerList.get(i).bottomRight.first);
				stream.writeDouble(layerList.get(i).bottomRight.second);
				stream.writeUTF(layerList.get(i).copyright);
				stream.writeInt(layerList.get(i).opacity);
				stream.writeInt(layerList.get(i).googleMapType);
			}
		}
		catch (Exception e) {
		}
		finally {
			try {
				stream.flush();
				stream.close();
			}
			catch (Exception e) {
				Log.d("Debug", e.toString());
				try {
					stream.close();
				}
				catch (Exception e2) {
				}
			}
			app.driveBackupManager.onLocalFileDeleted(file);
		}
	}
}
