/*
 * Keeps the list of selectable map entries with their groups, categories, styles, URL templates
 * and recently used groups, stores them in two binary files, and builds the menus offered at a
 * location. Entries refer to tile sources by position in mapTypes, one base and one overlay
 * position per zoom slot 0..22, plus fallback-zoom tables derived from mapTypes.findTile.
 * initDefaultEntries builds the fixed first 50 entries and 50 groups, then either turns
 * pendingEntries into entries from index 50 on and saves them, or reloads those entries from
 * MapInfo.dat. initDefaultEntries, loadPendingEntries, loadMapInfo and saveMapInfo all take
 * loadLock, a single-permit Semaphore that is not reentrant, so none of them may be called while
 * it is held. buildMenuTree and buildMenu copy labels and indices out of these lists into
 * menuGroups and menuSections, which therefore reflect the lists as of their last run.
 */
package com.cyratix.superdem;

import android.util.Log;

import com.cyratix.superdem.FileNames.DoublePair;
import com.cyratix.superdem.FileNames.IntPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class MapInfoStore {
	/**
	 * buildMenu, countLayersAt, saveRecentEntries and saveMapInfo reach customLayerStore, mapStore
	 * and driveBackupManager through this reference.
	 */
	SuperDemApplication app = null;
	
	// コンストラクタ
	public MapInfoStore() {
		mapTypes.app = app;
	}

	//-------- 地図情報 --------
	
	String mapDir = "MapSource";	// 地図の情報ファイル格納ディレクトリ
	
	/**
	 * Scratch values shared by every loop that builds zoom tables: each holds the last zoom slot
	 * at which findTile found a base or overlay tile for the entry being built. Every builder
	 * resets both to 0 before its loop, so their values between calls carry no meaning.
	 */
	int lastTileIndex = 0;
	int lastOverlayIndex = 0;
	
	/**
	 * Index layout: 0..19 are the built-in entries, 20..49 are empty placeholders, and loaded or
	 * pending entries start at 50. Built-ins are addressed by fixed index throughout the class (1,
	 * 3, 5, 6..16, 18 and the range 20..49), so their order must not change. id is each entry's
	 * lookup key and displayName holds its display name.
	 */
	ArrayList<TileLayerSpec> mapEntries = new ArrayList<TileLayerSpec>();	// マップリスト
	/**
	 * Entries hold positions in this list, not keys, and saveMapInfo writes those positions as
	 * plain ints; loadPendingEntries and applyCustomLayer turn keys into positions with
	 * indexOfKey.
	 */
	MapSourceStore mapTypes = new MapSourceStore();		// マップ種類リスト
	MapSourceStore overlays = mapTypes;	// the same list, as the server info (us_ lines) calls it
	/**
	 * Used only by buildTileUrl, to recognize mosaic URL templates and to name the map at a point.
	 */
	MosaicMapCache urlBuilder = new MosaicMapCache();	// URL作成機
	
	// 保留中のマップ
	ArrayList<PendingMapEntry> pendingEntries = new ArrayList<PendingMapEntry>();
	ArrayList<PendingMapEntry> layerInfos = pendingEntries;	// the same list, as the server info (ui_ lines) calls it
	
	/**
	 * Saved and loaded with MapInfo.dat. rebuildGroups adds a 0 for each non-separator group
	 * definition and writes 10 where a separator follows, counting from the first group after the
	 * 50 fixed ones.
	 */
	ArrayList<Integer> separatorFlags = new ArrayList<Integer>();	// セパレータ表示フラグ

	/**
	 * Keyed by entry id. initStyles fills it for the aerial photo built-ins, loadMapInfo from
	 * version 104 replaces it wholesale, and loadPendingEntries only adds missing keys.
	 */
	HashMap<String, MapStyle> styles = new HashMap<String, MapStyle>();
	/**
	 * Per-entry styles set through setCustomStyle, kept apart from styles and saved after them in
	 * MapInfo.dat; getCustomStyle returns null for an id without one.
	 */
	HashMap<String, MapStyle> customStyles = new HashMap<String, MapStyle>();

	/**
	 * Groups in use, each with a title that indexOfGroupId searches, a path used as its display
	 * text, and the ids of its member entries. The first 50 come from initGroups; later ones from
	 * rebuildGroups or loadMapInfo.
	 */
	ArrayList<StringGroup> groups = new ArrayList<StringGroup>();		// マップグループ
	/**
	 * Definitions collected through addGroup; rebuildGroups turns them into groups, dropping ids
	 * that match no entry.
	 */
	ArrayList<StringGroup> groupDefs = new ArrayList<StringGroup>();	// マップグループ定義
	/**
	 * Each category lists group titles in its items, and its value supplies a label prefix in
	 * buildMenu and buildMenuTree.
	 */
	ArrayList<PropertyEntry> categories = new ArrayList<PropertyEntry>();		// マップカテゴリー
	/**
	 * Collected through addCategory and copied into categories by rebuildGroups, where a
	 * definition named ugs_separator marks the category kept before it.
	 */
	ArrayList<PropertyEntry> categoryDefs = new ArrayList<PropertyEntry>();	// マップカテゴリー定義

	/**
	 * Templates in use, read by position in buildUrlFromTemplate and getTemplateName.
	 */
	ArrayList<TileUrlTemplate> urlTemplates = new ArrayList<TileUrlTemplate>();			// URL定義
	/**
	 * Filled through addPreset and copied field by field into urlTemplates by applyPresets, which
	 * discards the previous templates.
	 */
	ArrayList<TileUrlTemplate> presetTemplates = new ArrayList<TileUrlTemplate>();		// デフォルトURL定義

	/**
	 * Most recently used groups, kept in descending distance and at most five long by
	 * touchRecentEntry, and stored in MapInfoRecentBuffer.dat.
	 */
	ArrayList<RecentMapEntry> recentEntries = new ArrayList<RecentMapEntry>();
	
	//-------- メニュー用情報 --------
	
	String defaultStyleText = "";
	
	/**
	 * Filled by buildMenuTree: group 0 is the main list, then one group per multi-entry map group,
	 * each a list of source key and label pairs.
	 */
	ArrayList<LayerGroup> menuGroups = new ArrayList<LayerGroup>();
	
	/**
	 * Filled by buildMenu for one location; each section holds items naming an entry index, or a
	 * custom map index in the section with id 32766.
	 */
	ArrayList<MapMenuSection> menuSections = new ArrayList<MapMenuSection>();
	
	// マップ情報読み込みのセマフォ
	private final Semaphore loadLock = new Semaphore(1);
	
	// 初期化済み (the store lives with MapControl, once per process)
	boolean initialized = false;
	
	/**
	 * Runs at every start of the map screen. initDefaultEntries appends the built-ins and the
	 * default groups, so it runs only the first time; a later start keeps what the store holds.
	 * The map menu tree is then built from what is kept, so the source lists are there also when
	 * the server answers that nothing changed.
	 */
	void initialize() {
		if (!initialized) {
			initialized = true;
			initDefaultEntries();
		}
		buildMenuTree();
	}
		
	void initDefaultEntries() {
		// セマフォ取得
		try {
			// Only one loader or saver may run at a time. An interrupted wait returns before any
			// entry is added.
			this.loadLock.acquire();
		} catch (InterruptedException e) {
			return;
		}

		// gsiflat
		TileLayerSpec entry0 = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		// Every built-in follows the same pattern. baseSources and overlaySources hold, for all 23
		// zoom slots, an index into mapTypes for the base and the overlay source, with -1 for no
		// overlay. hasOverlay is set exactly for the built-ins that have an overlay. getEntryType,
		// getEntryMaxZoom and getEntryMinZoom return typeCode, maxZoom and minZoom.
		entry0.id = "gsiflat";
		entry0.displayName = "地理院地図(平面)";
		entry0.hasOverlay = false;
		entry0.typeCode = 0;
		entry0.maxZoom = 21;
		entry0.minZoom = 2;
		// Counters restart at 0, so a source with no tile at the lowest slots falls back to zoom 0
		// there.
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry0.zoomScales.set(i, -1);
			entry0.zoomOffsets.set(i, -1);
			entry0.baseSources.set(i, 1);
			entry0.overlaySources.set(i, -1);
			// The zoom table keeps -1 where the source has a tile and otherwise the last slot that
			// had one. For a source with tiles only at slots 2 to 18: slots 0 and 1 get 0, slots 2
			// to 18 keep -1, and slots 19 to 22 get 18.
			if (mapTypes.findTile(entry0.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry0.zoomScales.set(i, this.lastTileIndex);
		}
		this.mapEntries.add(entry0);

		// gsirelief
		TileLayerSpec entry0a = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry0a.id = "gsirelief";
		entry0a.displayName = "地理院地図(立体)";
		entry0a.hasOverlay = true;
		entry0a.typeCode = 0;
		entry0a.maxZoom = 21;
		entry0a.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry0a.zoomScales.set(i, -1);
			entry0a.zoomOffsets.set(i, -1);
			entry0a.baseSources.set(i, 1);
			entry0a.overlaySources.set(i, 3);
			if (mapTypes.findTile(entry0a.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry0a.zoomScales.set(i, this.lastTileIndex);
			// The overlay table follows the same rule with its own counter; built-ins without an
			// overlay skip it, so their zoomOffsets stay -1 at every slot.
			if (mapTypes.findTile(entry0a.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry0a.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry0a);

		// gsipalestd
		TileLayerSpec entry1 = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry1.id = "gsipalestd";
		entry1.displayName = "地理院地図(淡色)";
		entry1.hasOverlay = false;
		entry1.typeCode = 0;
		entry1.maxZoom = 21;
		entry1.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry1.zoomScales.set(i, -1);
			entry1.zoomOffsets.set(i, -1);
			entry1.baseSources.set(i, 2);
			entry1.overlaySources.set(i, -1);
			if (mapTypes.findTile(entry1.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry1.zoomScales.set(i, this.lastTileIndex);
		}
		this.mapEntries.add(entry1);

		// gsipalerelief
		TileLayerSpec entry1a = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry1a.id = "gsipalerelief";
		entry1a.displayName = "地理院地図(淡色立体)";
		entry1a.hasOverlay = true;
		entry1a.typeCode = 0;
		entry1a.maxZoom = 21;
		entry1a.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry1a.zoomScales.set(i, -1);
			entry1a.zoomOffsets.set(i, -1);
			entry1a.baseSources.set(i, 2);
			entry1a.overlaySources.set(i, 0);
			if (mapTypes.findTile(entry1a.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry1a.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry1a.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry1a.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry1a);

		// gsiseamless
		TileLayerSpec entry2 = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry2.id = "gsiseamless";
		entry2.displayName = "空中写真(シームレス)";
		entry2.hasOverlay = false;
		entry2.typeCode = 0;
		entry2.maxZoom = 21;
		entry2.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry2.zoomScales.set(i, -1);
			entry2.zoomOffsets.set(i, -1);
			entry2.baseSources.set(i, 4);
			entry2.overlaySources.set(i, -1);
			if (mapTypes.findTile(entry2.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry2.zoomScales.set(i, this.lastTileIndex);
		}
		this.mapEntries.add(entry2);

		// gsiseamlessrelief
		TileLayerSpec entry2a = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry2a.id = "gsiseamlessrelief";
		entry2a.displayName = "空中写真(立体)";
		entry2a.hasOverlay = true;
		entry2a.typeCode = 0;
		entry2a.maxZoom = 21;
		entry2a.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry2a.zoomScales.set(i, -1);
			entry2a.zoomOffsets.set(i, -1);
			entry2a.baseSources.set(i, 4);
			entry2a.overlaySources.set(i, 0);
			if (mapTypes.findTile(entry2a.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry2a.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry2a.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry2a.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry2a);

		// gsiortho
		TileLayerSpec entry3a = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry3a.id = "gsiortho";
		entry3a.displayName = "空中写真(最新)";
		entry3a.hasOverlay = true;
		entry3a.typeCode = 0;
		entry3a.maxZoom = 21;
		entry3a.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry3a.zoomScales.set(i, -1);
			entry3a.zoomOffsets.set(i, -1);
			entry3a.baseSources.set(i, 1);
			entry3a.overlaySources.set(i, 5);
			if (mapTypes.findTile(entry3a.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry3a.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry3a.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry3a.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry3a);

		// gsiort2004
		TileLayerSpec entry3b = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry3b.id = "gsiort2004";
		entry3b.displayName = "空中写真(2004以降)";
		entry3b.hasOverlay = true;
		entry3b.typeCode = 0;
		entry3b.maxZoom = 21;
		entry3b.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry3b.zoomScales.set(i, -1);
			entry3b.zoomOffsets.set(i, -1);
			entry3b.baseSources.set(i, 1);
			entry3b.overlaySources.set(i, 12);
			if (mapTypes.findTile(entry3b.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry3b.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry3b.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry3b.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry3b);

		// gsiort1988
		TileLayerSpec entry4a = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry4a.id = "gsiort1988";
		entry4a.displayName = "空中写真(1988頃)";
		entry4a.hasOverlay = true;
		entry4a.typeCode = 0;
		entry4a.maxZoom = 21;
		entry4a.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry4a.zoomScales.set(i, -1);
			entry4a.zoomOffsets.set(i, -1);
			entry4a.baseSources.set(i, 1);
			entry4a.overlaySources.set(i, 9);
			if (mapTypes.findTile(entry4a.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry4a.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry4a.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry4a.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry4a);

		// gsiort1984
		TileLayerSpec entry4b = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry4b.id = "gsiort1984";
		entry4b.displayName = "空中写真(1984頃)";
		entry4b.hasOverlay = true;
		entry4b.typeCode = 0;
		entry4b.maxZoom = 21;
		entry4b.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry4b.zoomScales.set(i, -1);
			entry4b.zoomOffsets.set(i, -1);
			entry4b.baseSources.set(i, 1);
			entry4b.overlaySources.set(i, 8);
			if (mapTypes.findTile(entry4b.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry4b.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry4b.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry4b.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry4b);

		// gsiort1979
		TileLayerSpec entry4c = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry4c.id = "gsiort1979";
		entry4c.displayName = "空中写真(1979頃)";
		entry4c.hasOverlay = true;
		entry4c.typeCode = 0;
		entry4c.maxZoom = 21;
		entry4c.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry4c.zoomScales.set(i, -1);
			entry4c.zoomOffsets.set(i, -1);
			entry4c.baseSources.set(i, 1);
			entry4c.overlaySources.set(i, 7);
			if (mapTypes.findTile(entry4c.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry4c.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry4c.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry4c.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry4c);

		// gsiort1974
		TileLayerSpec entry5 = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry5.id = "gsiort1974";
		entry5.displayName = "空中写真(1974頃)";
		entry5.hasOverlay = true;
		entry5.typeCode = 0;
		entry5.maxZoom = 21;
		entry5.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry5.zoomScales.set(i, -1);
			entry5.zoomOffsets.set(i, -1);
			entry5.baseSources.set(i, 1);
			entry5.overlaySources.set(i, 6);
			if (mapTypes.findTile(entry5.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry5.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry5.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry5.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry5);

		// gsiort1961
		TileLayerSpec entry5a = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry5a.id = "gsiort1961";
		entry5a.displayName = "空中写真(1961頃)";
		entry5a.hasOverlay = true;
		entry5a.typeCode = 0;
		entry5a.maxZoom = 21;
		entry5a.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry5a.zoomScales.set(i, -1);
			entry5a.zoomOffsets.set(i, -1);
			entry5a.baseSources.set(i, 1);
			entry5a.overlaySources.set(i, 10);
			if (mapTypes.findTile(entry5a.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry5a.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry5a.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry5a.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry5a);

		// gsiort1945
		TileLayerSpec entry5b = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry5b.id = "gsiort1945";
		entry5b.displayName = "空中写真(1945頃)";
		entry5b.hasOverlay = true;
		entry5b.typeCode = 0;
		entry5b.maxZoom = 21;
		entry5b.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry5b.zoomScales.set(i, -1);
			entry5b.zoomOffsets.set(i, -1);
			entry5b.baseSources.set(i, 1);
			entry5b.overlaySources.set(i, 11);
			if (mapTypes.findTile(entry5b.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry5b.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry5b.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry5b.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry5b);

		// google地図
		TileLayerSpec entry14 = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry14.id = "google1";
		entry14.displayName = "Google Map(地図)";
		entry14.hasOverlay = false;
		entry14.typeCode = 0;
		entry14.maxZoom = 21;
		entry14.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry14.zoomScales.set(i, -1);
			entry14.zoomOffsets.set(i, -1);
			entry14.baseSources.set(i, 13);
			entry14.overlaySources.set(i, -1);
			if (mapTypes.findTile(entry14.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry14.zoomScales.set(i, this.lastTileIndex);
		}
		this.mapEntries.add(entry14);

		// google衛星
		TileLayerSpec entry14a = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry14a.id = "google2";
		entry14a.displayName = "Google Map(衛星)";
		entry14a.hasOverlay = false;
		entry14a.typeCode = 0;
		entry14a.maxZoom = 21;
		entry14a.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry14a.zoomScales.set(i, -1);
			entry14a.zoomOffsets.set(i, -1);
			entry14a.baseSources.set(i, 15);
			entry14a.overlaySources.set(i, -1);
			if (mapTypes.findTile(entry14a.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry14a.zoomScales.set(i, this.lastTileIndex);
		}
		this.mapEntries.add(entry14a);

		// gsiort1936
		TileLayerSpec entry5c = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry5c.id = "gsiort1936";
		entry5c.displayName = "空中写真(1936)";
		entry5c.hasOverlay = true;
		entry5c.typeCode = 0;
		entry5c.maxZoom = 21;
		entry5c.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry5c.zoomScales.set(i, -1);
			entry5c.zoomOffsets.set(i, -1);
			entry5c.baseSources.set(i, 1);
			entry5c.overlaySources.set(i, 16);
			if (mapTypes.findTile(entry5c.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry5c.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry5c.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry5c.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		this.mapEntries.add(entry5c);

		// スーパー地形
		TileLayerSpec entry15 = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry15.id = "super";
		entry15.displayName = "スーパー地形データ";
		entry15.hasOverlay = false;
		entry15.typeCode = 0;
		entry15.maxZoom = 21;
		entry15.minZoom = 7;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry15.zoomScales.set(i, -1);
			entry15.zoomOffsets.set(i, -1);
			entry15.baseSources.set(i, 17);
			entry15.overlaySources.set(i, -1);
			if (mapTypes.findTile(entry15.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry15.zoomScales.set(i, this.lastTileIndex);
		}
		// After the loop, slots 8, 10, 12 and 14 point at the slot one below whatever findTile
		// reported; loadPendingEntries and applyCustomLayer apply the same override when the base
		// source key is super.
		entry15.zoomScales.set(8, 7);
		entry15.zoomScales.set(10, 9);
		entry15.zoomScales.set(12, 11);
		entry15.zoomScales.set(14, 13);
		this.mapEntries.add(entry15);

		// スーパー＋地図
		TileLayerSpec entry16 = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry16.id = "smap";
		entry16.displayName = "スーパー＋地図";
		entry16.hasOverlay = true;
		entry16.typeCode = 0;
		entry16.maxZoom = 21;
		entry16.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry16.zoomScales.set(i, -1);
			entry16.zoomOffsets.set(i, -1);
			entry16.baseSources.set(i, 1);
			entry16.overlaySources.set(i, 17);
			if (mapTypes.findTile(entry16.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry16.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry16.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry16.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		// smap and sphoto get the same override on the overlay table, since source 17 is their
		// overlay rather than their base.
		entry16.zoomOffsets.set(8, 7);
		entry16.zoomOffsets.set(10, 9);
		entry16.zoomOffsets.set(12, 11);
		entry16.zoomOffsets.set(14, 13);
		this.mapEntries.add(entry16);

		// スーパー＋空中
		TileLayerSpec entry17 = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
		entry17.id = "sphoto";
		entry17.displayName = "スーパー＋空中写真";
		entry17.hasOverlay = true;
		entry17.typeCode = 0;
		entry17.maxZoom = 21;
		entry17.minZoom = 2;
		this.lastTileIndex = 0;
		this.lastOverlayIndex = 0;
		for (int i = 0; i < 23; i++) {		// 初期設定
			entry17.zoomScales.set(i, -1);
			entry17.zoomOffsets.set(i, -1);
			entry17.baseSources.set(i, 4);
			entry17.overlaySources.set(i, 17);
			if (mapTypes.findTile(entry17.baseSources.get(i), i) != null) this.lastTileIndex = i;
			else entry17.zoomScales.set(i, this.lastTileIndex);
			if (mapTypes.findTile(entry17.overlaySources.get(i), i) != null) this.lastOverlayIndex = i;
			else entry17.zoomOffsets.set(i, this.lastOverlayIndex);
		}
		entry17.zoomOffsets.set(8, 7);
		entry17.zoomOffsets.set(10, 9);
		entry17.zoomOffsets.set(12, 11);
		entry17.zoomOffsets.set(14, 13);
		this.mapEntries.add(entry17);

		// グループ化用ダミー
		for (int k = this.mapEntries.size(); k < 50; k++) {
			// Blank entries fill indices 20 to 49, so entries added by loadPendingEntries or
			// loadMapInfo start at 50, the first index saveMapInfo writes.
			TileLayerSpec entryN;
			entryN = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
			this.mapEntries.add(entryN);
		}
		
		// 地図グループ定義
		this.initGroups();
		
		// スタイル定義
		this.initStyles();
		
		// セマフォをクリアしてから
		loadLock.release();
		
		// 保留分を追加して保存
		if (pendingEntries.size() > 0) {
			// 保留分があるので追加
			loadPendingEntries();
			// Saving here writes the entries just built, with their styles, to MapInfo.dat; the
			// else branch instead replaces everything from index 50 on with the saved list. The
			// lock was released just before because both paths take it themselves and the
			// semaphore is not reentrant.
			saveMapInfo();
		}
		else {
			// 保存された地図リストを読み込む
			loadMapInfo();
		}

		// 最近使った地図レイヤーの読み込み
		loadRecentEntries();
	}
	
	// エントリーインデックスからエントリのキーを取得
	String getEntryId(int entryIndex) {
		// Out-of-range indices give "" instead of throwing, so callers can pass -1 from a failed
		// lookup.
		if (entryIndex >= 0 && entryIndex < mapEntries.size()) return mapEntries.get(entryIndex).id;
		else return "";
	}
	
	// エントリのキーからインデックスを取得
	int indexOfEntryId(String entryId) {
		for (int i = 0; i < mapEntries.size(); i++) {
			// The first match wins, so a duplicate id later in the list is never found.
			if (mapEntries.get(i).id.equals(entryId)) return i;
		}
		return -1;
	}
	
	// 名前からグループを取得
	Integer[] findGroupsByName(String groupName, boolean isPartial) {
		// Only groups listing more than one entry are matched. Names are compared after
		// normalizeName, so full-width and ASCII round brackets compare equal. Partial matching
		// returns every group whose path contains the name; exact matching returns at most the
		// first equal one. No match gives null, not an empty array.
		ArrayList<Integer> groupIds = new ArrayList<Integer>();
		String targetName = normalizeName(groupName);
		for (int k = 0; k < this.groups.size(); k++) {
			if (this.groups.get(k).items.size() > 1) {
				String currentPath = normalizeName(this.groups.get(k).path);
				if (isPartial) {
					if (currentPath.contains(targetName)) groupIds.add(k);
				}
				else {
					if (currentPath.equals(targetName)) {
						groupIds.add(k);
						break;
					}
				}
			}
		}
		if (groupIds.size() == 0) return null;
		return groupIds.toArray(new Integer[0]);
	}
	
	// エントリの名前からグループ内のエントリを取得
	int findEntryInGroup(String entryName, int groupIndex, boolean isPartial) {
		// Walks the group's items in order and returns the mapEntries index of the first whose
		// normalized display name contains or equals the normalized name; -1 for a bad group index
		// or no match.
		String targetName = normalizeName(entryName);
		if (groupIndex >= 0 && groupIndex < this.groups.size()) {
			for (int k = 0; k < this.groups.get(groupIndex).items.size(); k++) {
				int entryIndex = indexOfEntryId(this.groups.get(groupIndex).items.get(k));
				// Matching is on the display name, not the key.
				String currentName = normalizeName(this.mapEntries.get(entryIndex).displayName);
				if (isPartial) {
					if (currentName.contains(targetName)) return entryIndex;
				}
				else {
					if (currentName.equals(targetName)) return entryIndex;
				}
			}
		}
		return -1;
	}
	
	// エントリの名前からエントリを取得
	int findEntryByName(String entryName, boolean isPartial) {
		// Same comparison as findEntryInGroup over every entry in index order, so a built-in is
		// found before a loaded entry with a similar name.
		String targetName = normalizeName(entryName);
		for (int i = 0; i < this.mapEntries.size(); i++) {
			String currentName = normalizeName(this.mapEntries.get(i).displayName);
			if (isPartial) {
				if (currentName.contains(targetName)) return i;
			}
			else {
				if (currentName.equals(targetName)) return i;
			}
		}
		return -1;
	}
	
	// グループから指定位置のエントリを取得
	int getGroupEntryIndex(int groupIndex, int entryIndex) {
		// Turns a position inside a group into a mapEntries index through the id stored there; -1
		// when either index is out of range or the id matches no entry.
		if (groupIndex >= 0 && groupIndex < this.groups.size() && entryIndex >= 0 && entryIndex < this.groups.get(groupIndex).items.size()) {
			return indexOfEntryId(this.groups.get(groupIndex).items.get(entryIndex));
		}
		else return -1;
	}
	
	/**
	 * Returns the first preset with this key; addPreset does not check for duplicates, so later
	 * presets with the same key are unreachable here.
	 */
	int indexOfPreset(String entryKey) {
		for (int i = 0; i < this.presetTemplates.size(); i++) {
			if (this.presetTemplates.get(i).key.equals(entryKey)) return i;
		}
		return -1;
	}
	
	/**
	 * Searches groupDefs by title; addGroup appends to the same list.
	 */
	int indexOfGroup(String entryKey) {
		for (int i = 0; i < this.groupDefs.size(); i++) {
			if (this.groupDefs.get(i).title.equals(entryKey)) return i;
		}
		return -1;
	}
	
	// グループIDを含むカテゴリーを取得
	int categoryIndexOfEntryId(String categoryName) {
		// Compares the given string with each category's items, which hold group titles, and
		// returns the first category listing it, or -1.
		for (int i = 0; i < this.categories.size(); i++) {
			for (int j = 0; j < this.categories.get(i).items.size(); j++) {
				String compareId = this.categories.get(i).items.get(j);
				if (compareId.equals(categoryName)) return i;
			}
		}
		return -1;
	}

	// エントリが属するカテゴリーを取得
	int categoryIndexOfEntry(int entryIndex) {
		// Takes the first group listing the entry's id, then the first category listing that
		// group; returns -1 when either is missing.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			for (int k = 0; k < this.groups.size(); k++) {
				for (int j = 0; j < this.groups.get(k).items.size(); j++) {
					if (this.groups.get(k).items.get(j).equals(this.mapEntries.get(entryIndex).id)) {
						return categoryIndexOfEntryId(this.groups.get(k).title);
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the category index and the position within that category of the first group listing
	 * the entry, through findGroupPosition; (-1, -1) when the entry is in no group or its group is
	 * in no category.
	 */
	IntPair getGroupPosition(int entryIndex) {
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			for (int k = 0; k < this.groups.size(); k++) {
				for (int j = 0; j < this.groups.get(k).items.size(); j++) {
					if (this.groups.get(k).items.get(j).equals(this.mapEntries.get(entryIndex).id)) {
						return findGroupPosition(this.groups.get(k).title);
					}
				}
			}
		}
		return new IntPair(-1, -1);
	}

	/**
	 * Returns the first (category index, item position) pair whose item equals the given group
	 * title.
	 */
	IntPair findGroupPosition(String categoryName) {
		for (int i = 0; i < this.categories.size(); i++) {
			for (int j = 0; j < this.categories.get(i).items.size(); j++) {
				String compareId = this.categories.get(i).items.get(j);
				if (compareId.equals(categoryName)) return new IntPair(i, j);
			}
		}
		return new IntPair(-1, -1);
	}
	
	// マップ取得URLの作成
	String buildTileUrl(int entryIndex, double latitude, double longitude, int zoom) {
		// 型取得
		String tileId = mapTypes.sources.get(entryIndex).key;
		// タイル型取得
		String urlTemplate = mapTypes.getTileUrl(entryIndex, 0, 0, zoom);
		// Here entryIndex indexes mapTypes.sources directly, not mapEntries. The template is
		// fetched for tile 0, 0 at the given zoom only to test whether it is a mosaic URL; any
		// other source gives "".
		if (urlTemplate != null && urlBuilder.isMosaicUrl(urlTemplate)) {
			return urlBuilder.getMapNameAt(tileId, latitude, longitude);
		}
		return "";
	}
	
	int getStyleLevel(int entryIndex) {
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			// The level is the bgColor field of the entry's style, or 0 when there is none.
			if (styles.containsKey(this.mapEntries.get(entryIndex).id)) return styles.get(this.mapEntries.get(entryIndex).id).bgColor;
		}
		return 0;
	}
	
	// スタイル取得
	MapStyle getStyleOrDefault(int entryIndex) {
		SettingsStore settings = SettingsStore.getInstance();
		// An index out of range gets the same default as an entry with no style and no special
		// case.
		if (entryIndex < 0 || entryIndex >= this.mapEntries.size()) return new MapStyle(100, 100, 192, 192, 0, 0, "");
		// Entries 18 and 1 are checked before the styles map, so a stored style is never returned
		// for them; their values come from SettingsStore. The grc and font fields map to bgGamma,
		// mapGamma, mapColor and bgColor exactly as setEntryStyle stores them, so change both
		// together. Entries 3 and 5 get their fixed defaults only when no style is stored.
		if (entryIndex == 18) return new MapStyle(100, settings.grcAlpha, settings.grcGreen, 192, settings.grcBlue, settings.grcRed, settings.grcText);
		else if (entryIndex == 1) return new MapStyle(100, settings.fontRate, settings.fontGreen, 192, settings.fontBlue, settings.fontRed, settings.fontText);
		else if (styles.containsKey(this.mapEntries.get(entryIndex).id)) return styles.get(this.mapEntries.get(entryIndex).id);
		else if (entryIndex == 3) return new MapStyle(100, settings.fontRate, settings.fontGreen, 192, settings.fontBlue, settings.fontRed, settings.fontText);
		else if (entryIndex == 5) return new MapStyle(100, 100, 255, 255, 0, 0, "");
		else return new MapStyle(100, 100, 192, 192, 0, 0, "");
	}
	
	// エントリータイプ取得
	int getEntryType(int entryIndex) {
		// Like the other per-entry getters, an index outside mapEntries gives a neutral value,
		// here 0, instead of throwing.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) return this.mapEntries.get(entryIndex).typeCode;
		else return 0;
	}
	
	// エントリー名取得
	String getEntryName(int entryIndex) {
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) return this.mapEntries.get(entryIndex).displayName;
		else return "";
	}
	// グループサイズ取得
	int getGroupSize(int groupIndex) {
		if (groupIndex >= 0 && groupIndex < this.groups.size()) return this.groups.get(groupIndex).items.size();
		else return -1;
	}
	
	// カテゴリーサイズ取得
	int getCategorySize(int categoryIndex) {
		if (categoryIndex >= 0 && categoryIndex < this.categories.size()) return this.categories.get(categoryIndex).items.size();
		else return -1;
	}
	
	// 地図透明度
	float getEntryAlpha(int entryIndex) {
		// opacity is kept as a percentage, so 75 gives 0.75. An index outside the list gives fully
		// opaque 1.0.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) return (float) this.mapEntries.get(entryIndex).opacity / (float) 100;
		return (float) 1.0;
	}
	
	// タイル下限レイヤー取得
	int getEntryBaseLayer(int entryIndex, int zoom) {
		// Returns the fallback table value: -1 when the base source has a tile at this zoom,
		// otherwise the zoom to borrow tiles from, as built by the zoom-table loops. Only the
		// entry index is range-checked; zoom must lie in 0..22.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) return this.mapEntries.get(entryIndex).zoomScales.get(zoom);
		else return -1;
	}
	
	// タイル上限レイヤー取得
	int getEntryOverlayLayer(int entryIndex, int zoom) {
		// Same as getEntryBaseLayer for the overlay table.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) return this.mapEntries.get(entryIndex).zoomOffsets.get(zoom);
		else return -1;
	}

	int getEntryMaxZoom(int entryIndex) {
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) return this.mapEntries.get(entryIndex).maxZoom;
		else return 0;
	}
	
	int getEntryMinZoom(int entryIndex) {
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) return this.mapEntries.get(entryIndex).minZoom;
		else return 0;
	}
	
	/**
	 * Unlike getStyleOrDefault, entries 1 and 18 are read from styles here too; out of range or
	 * unstyled gives "".
	 */
	String getStyleText(int entryIndex) {
		if (entryIndex < 0 || entryIndex >= this.mapEntries.size()) return "";
		if (styles.containsKey(this.mapEntries.get(entryIndex).id)) return styles.get(this.mapEntries.get(entryIndex).id).paletteName;
		else return "";
	}
	
	// 最近のレイヤー数取得
	int getRecentCount() {
		// Caps at five, the length touchRecentEntry trims to, though loadRecentEntries can read a
		// longer saved list.
		return this.recentEntries.size() < 5 ? this.recentEntries.size() : 5;
	}
	
	// タイル下限レイヤー取得
	int getEntryLayerId(int entryIndex, int zoom) {
		// Returns the mapTypes position stored for this slot, whereas getEntryBaseLayer returns
		// the fallback zoom.
		if (entryIndex < 0 || entryIndex >= this.mapEntries.size() || zoom < 0 || zoom > 23) return -1;
		return this.mapEntries.get(entryIndex).baseSources.get(zoom);
	}
	
	// タイル上限レイヤー取得
	int getEntryOverlayId(int entryIndex, int zoom) {
		if (entryIndex < 0 || entryIndex >= this.mapEntries.size() || zoom < 0 || zoom > 23) return -1;
		return this.mapEntries.get(entryIndex).overlaySources.get(zoom);
	}
	
	// IDからメニュー項目の表示名を取得
	String findMenuLabel(String id) {
		// Returns the label of the first menu pair whose key equals id, searching menuGroups as
		// buildMenuTree last left them; "" if none.
		for (int i = 0; i < this.menuGroups.size(); i++) {
			for (int j = 0; j < this.menuGroups.get(i).entries.size(); j++) {
				if (this.menuGroups.get(i).entries.get(j).first.equals(id)) return this.menuGroups.get(i).entries.get(j).second;
			}
		}
		return "";
	}
	
	/**
	 * Looks up the base source for this zoom slot and lets mapTypes expand its URL for tile x, y;
	 * null for a bad entry index.
	 */
	String buildLayerTileUrl(int entryIndex, int x, int y, int zoom) {
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			int mapIndex = this.mapEntries.get(entryIndex).baseSources.get(zoom);
			return mapTypes.getTileUrl(mapIndex, x, y, zoom);
		}
		return null;
		
	}
	
	// マップ取得URLの作成
	String buildOverlayUrl(int entryIndex, int x, int y, int zoom) {
		// Same as buildLayerTileUrl, using the overlay source of the slot.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			int mapIndex = this.mapEntries.get(entryIndex).overlaySources.get(zoom);
			return mapTypes.getTileUrl(mapIndex, x, y, zoom);
		}
		return null;
	}
	
	/**
	 * Appends a preset with empty name and template and returns its position in presetTemplates.
	 */
	int addPreset(String entryKey) {
		TileUrlTemplate newEntry = new TileUrlTemplate("", "", "");
		newEntry.key = entryKey;
		presetTemplates.add(newEntry);
		return presetTemplates.size() - 1;
	}
	
	/**
	 * Pending entries are matched by title, which loadPendingEntries later uses as the entry id.
	 */
	int indexOfLayerInfo(String entryId) {
		for (int i = 0; i < this.pendingEntries.size(); i++) {
			if (this.pendingEntries.get(i).title.equals(entryId)) return i;
		}
		return -1;
	}
	
	/**
	 * Appends an empty group definition titled with the key and returns its position in groupDefs;
	 * duplicates are not checked.
	 */
	int addGroup(String entryKey) {
		StringGroup newEntry = new StringGroup(entryKey, "");
		newEntry.title = entryKey;
		newEntry.items.clear();
		groupDefs.add(newEntry);
		return groupDefs.size() - 1;
	}
	
	/**
	 * Appends a category definition and returns its position in categoryDefs.
	 */
	int addCategory(String entryKey, String label) {
		PropertyEntry newEntry = new PropertyEntry(entryKey, label, entryKey);
		categoryDefs.add(newEntry);
		return categoryDefs.size() - 1;
	}
	
	/**
	 * Appends a pending entry with default values, titled with text, which loadPendingEntries
	 * later turns into an entry; returns its position.
	 */
	int addLayerInfo(String text) {
		PendingMapEntry newEntry = new PendingMapEntry(text, "", false, 0, 2, 18, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", "", 100, 100, 192, 192, 0, 0, "");
		newEntry.title = text;
		pendingEntries.add(newEntry);
		return pendingEntries.size() - 1;
	}
	
	// 最近のレイヤーを記録
	void touchRecentEntry(String entryId) {
		// Only loaded entries, index 50 and above, are recorded; built-ins, blanks and unknown ids
		// (-1) return at once.
		int entryIndex = this.indexOfEntryId(entryId);
		if (entryIndex < 50) return;

		// グループ取得
		int groupIndex = findGroupPositionOfEntry(entryIndex).first;
		// An entry in no group is not recorded, since history is kept per group.
		if (groupIndex < 0) return;
		String groupName = this.groups.get(groupIndex).title;
		RecentMapEntry entry = new RecentMapEntry(groupName, entryId, 0);
		
		// 距離カウントを1減らす
		for (int i = 0; i < this.recentEntries.size(); i++) {
			// Every item ages: values at 0 or above drop by one, negative values stay as they are.
			int old = this.recentEntries.get(i).distance;
			if (old >= 0) old--;
			this.recentEntries.get(i).distance = old;
		}
		
		boolean added = false;
		ListIterator<RecentMapEntry> it = this.recentEntries.listIterator();
		while(it.hasNext()){
		  it.nextIndex();
		  RecentMapEntry check = it.next();
		  if (check.groupKey.equals(groupName)) {
			  // 既に履歴中にあれば、その距離に2を足して置き換える
			  entry.distance = check.distance + 2;
			  it.remove();
		  }
		}
		
		for (int i = 0; i < this.recentEntries.size(); i++) {
			// 距離順に並べる。
			if (this.recentEntries.get(i).distance <= entry.distance) {
				this.recentEntries.add(i, entry);
				added = true;
				break;
			}
		}
		if (!added) {
			// Appending means the new item has the smallest distance; a full list first drops its
			// last item to make room.
			if (this.recentEntries.size() >= 5) this.recentEntries.remove(this.recentEntries.size() - 1);
			this.recentEntries.add(entry);
		}
		// The insertion path can grow the list to six, so this trim keeps five in both cases
		// before the whole history is written.
		if (this.recentEntries.size() > 5) this.recentEntries.remove(this.recentEntries.size() - 1);
		
		// 最近の利用を保存
		saveRecentEntries();
	}
	
	// 保留中のデータを実行
	void loadPendingEntries() {
		// セマフォ取得
		try {
			// The lock is held for the whole rebuild, so loadMapInfo or saveMapInfo cannot run in
			// between; callers must not hold it.
			this.loadLock.acquire();
		} catch (InterruptedException e) {
			return;
		}

		// まずリストをクリア
		final ListIterator<TileLayerSpec> itr = this.mapEntries.listIterator();
		while(itr.hasNext()){
		  final int i = itr.nextIndex();
		  itr.next();
		  // Everything from index 50 on is removed first, so earlier loaded entries are replaced
		  // rather than duplicated; built-ins and blanks stay.
		  if (i >= 50) itr.remove();
		}

		for (int k = 0; k < this.pendingEntries.size(); k++) {
			TileLayerSpec newEntry = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
			// 存在チェック
			if (mapTypes.indexOfKey(this.pendingEntries.get(k).baseSourceId) == -1) continue;
			if (this.pendingEntries.get(k).enabled && mapTypes.indexOfKey(this.pendingEntries.get(k).overlaySourceId) == -1) continue;

			// The field names differ between the two types: title becomes the id, url the display
			// name, enabled the overlay flag, and maxZoom, pixelWidth and pixelHeight become
			// typeCode, maxZoom and minZoom.
			newEntry.id = this.pendingEntries.get(k).title;
			newEntry.displayName = this.pendingEntries.get(k).url;
			newEntry.hasOverlay = this.pendingEntries.get(k).enabled;
			newEntry.typeCode = this.pendingEntries.get(k).maxZoom;
			newEntry.maxZoom = this.pendingEntries.get(k).pixelWidth;
			newEntry.minZoom = this.pendingEntries.get(k).pixelHeight;
			newEntry.originX = this.pendingEntries.get(k).originX;
			newEntry.originY = this.pendingEntries.get(k).originY;
			newEntry.minCorner = this.pendingEntries.get(k).minCorner;
			newEntry.maxCorner = this.pendingEntries.get(k).maxCorner;
			newEntry.description = this.pendingEntries.get(k).description;
			this.lastTileIndex = 0;
			this.lastOverlayIndex = 0;
			for (int j = 0; j < 23; j++) {
				newEntry.zoomScales.set(j, -1);
				newEntry.zoomOffsets.set(j, -1);
				// Every slot gets the same source positions, and the fallback tables are built as
				// for the built-ins. Without an overlay flag the overlay key may be unknown, which
				// stores -1.
				newEntry.baseSources.set(j, mapTypes.indexOfKey(this.pendingEntries.get(k).baseSourceId));
				newEntry.overlaySources.set(j, mapTypes.indexOfKey(this.pendingEntries.get(k).overlaySourceId));
				if (mapTypes.findTile(newEntry.baseSources.get(j), j) != null) this.lastTileIndex = j;
				else newEntry.zoomScales.set(j, this.lastTileIndex);
				if (mapTypes.findTile(newEntry.overlaySources.get(j), j) != null) this.lastOverlayIndex = j;
				else newEntry.zoomOffsets.set(j, this.lastOverlayIndex);
			}
			// super as base or overlay gets the same even-slot override as the built-in super
			// entries.
			if (this.pendingEntries.get(k).baseSourceId.equals("super")) {
				newEntry.zoomScales.set(8, 7);
				newEntry.zoomScales.set(10, 9);
				newEntry.zoomScales.set(12, 11);
				newEntry.zoomScales.set(14, 13);
			}
			if (this.pendingEntries.get(k).overlaySourceId.equals("super")) {
				newEntry.zoomOffsets.set(8, 7);
				newEntry.zoomOffsets.set(10, 9);
				newEntry.zoomOffsets.set(12, 11);
				newEntry.zoomOffsets.set(14, 13);
			}
			// 透過色の読み取り
			if (styles.get(newEntry.id) == null) {
				// A style already stored under this id, such as one from initStyles, is kept;
				// pending style values apply only to ids without one.
				MapStyle newStyle = new MapStyle(100, 100, 192, 192, 0, 0, "");
				// Style fields also change names: alpha goes to bgGamma, mono to mapGamma,
				// brightness to mapColor and contrast to bgColor.
				newStyle.baseAlpha = this.pendingEntries.get(k).baseAlpha;
				newStyle.bgGamma = this.pendingEntries.get(k).alpha;
				newStyle.mapGamma = this.pendingEntries.get(k).mono;
				newStyle.monoLimit = this.pendingEntries.get(k).monoLimit;
				newStyle.mapColor = this.pendingEntries.get(k).brightness;
				newStyle.bgColor = this.pendingEntries.get(k).contrast;
				styles.put(newEntry.id, newStyle);
			}
			this.mapEntries.add(newEntry);
		}
		loadLock.release();
	}
	
	
	// マップグループの初期設定
	void initGroups() {
		// 1個ずつがメインエントリー
		for (int i = 0; i <= 5; i++) {
			// Entries 0 to 5 each become a one-item group titled by the entry id and shown by its
			// display name, each with a matching category.
			StringGroup newEntry = new StringGroup(this.mapEntries.get(i).id, this.mapEntries.get(i).displayName);
			newEntry.items.clear();
			newEntry.items.add(this.mapEntries.get(i).id);
			groups.add(newEntry);
			categories.add(new PropertyEntry(newEntry.title, newEntry.path, newEntry.title));
		}
		// 空中写真類
		StringGroup newEntry = new StringGroup("gsiortmg", "空中写真（年代別）");
		// The nine dated aerial photo entries, 6 to 13 and 16, share one group; having more than
		// one item makes it a group of its own in menus and searches, while one-item groups are
		// listed among the main maps.
		newEntry.items.clear();
		newEntry.items.add(this.mapEntries.get(6).id);	// 最新
		newEntry.items.add(this.mapEntries.get(7).id);	// 2004
		newEntry.items.add(this.mapEntries.get(8).id);	// 1988
		newEntry.items.add(this.mapEntries.get(9).id);	// 1984
		newEntry.items.add(this.mapEntries.get(10).id);	// 1979
		newEntry.items.add(this.mapEntries.get(11).id);	// 1974
		newEntry.items.add(this.mapEntries.get(12).id);	// 1961
		newEntry.items.add(this.mapEntries.get(13).id);	// 1945
		newEntry.items.add(this.mapEntries.get(16).id);	// 1936
		groups.add(newEntry);
		categories.add(new PropertyEntry(newEntry.title, newEntry.path, newEntry.title));
		// Google Map(地図)
		newEntry = new StringGroup(this.mapEntries.get(14).id, this.mapEntries.get(14).displayName);
		newEntry.items.clear();
		newEntry.items.add(this.mapEntries.get(14).id);
		groups.add(newEntry);
		categories.add(new PropertyEntry(newEntry.title, newEntry.path, newEntry.title));
		// Google Map(衛星)
		newEntry = new StringGroup(this.mapEntries.get(15).id, this.mapEntries.get(15).displayName);
		newEntry.items.clear();
		newEntry.items.add(this.mapEntries.get(15).id);
		groups.add(newEntry);
		categories.add(new PropertyEntry(newEntry.title, newEntry.path, newEntry.title));

		// グループ化用ダミー
		for (int k = groups.size(); k < 50; k++) {
			// Placeholder groups titled "-" with no items pad the list to 50, each with a
			// category, the offset rebuildGroups and separatorFlags count from. Entries 17 to 19
			// are left in no group.
			StringGroup tempEntry = new StringGroup("-", "");
			groups.add(tempEntry);
			categories.add(new PropertyEntry(tempEntry.title, tempEntry.path, tempEntry.title));
		}
	}
	
	// 透過色の初期設定
	void initStyles() {
		// One style object is shared by the nine dated aerial photo entries, so changing its
		// fields through one id shows under all nine; setEntryStyle stores a new object instead.
		// It differs from the usual default only in its third argument, 0 instead of 192.
		MapStyle newStyle = new MapStyle(100, 100, 0, 192, 0, 0, "");
		styles.put(this.mapEntries.get(6).id, newStyle);
		styles.put(this.mapEntries.get(13).id, newStyle);
		styles.put(this.mapEntries.get(12).id, newStyle);
		styles.put(this.mapEntries.get(11).id, newStyle);
		styles.put(this.mapEntries.get(10).id, newStyle);
		styles.put(this.mapEntries.get(9).id, newStyle);
		styles.put(this.mapEntries.get(8).id, newStyle);
		styles.put(this.mapEntries.get(7).id, newStyle);
		styles.put(this.mapEntries.get(16).id, newStyle);
		
	}
	// 最近使った地図の読み込み
	void loadRecentEntries() {
		// Cleared first, so a missing or unreadable file leaves no history rather than the
		// previous one.
		recentEntries.clear();
		File dirFile = FileNames.getFilesFile(mapDir, "MapInfoRecentBuffer.dat");
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(dirFile);
		} catch (Exception e) {
			return;
		}

		// Closing dis in the finally block also closes the buffered and file streams beneath it.
		final BufferedInputStream bis = new BufferedInputStream(fis);
		final DataInputStream dis = new DataInputStream(bis);

		try {
			int dataVersion = dis.readInt();
			// Files below version 100 are ignored. Version 100 items carry no entry id, so the
			// group key is reused for it; a read error stops the loop and keeps the items read so
			// far.
			if (dataVersion >= 100) {
				int mapCount = dis.readInt();
				for (int i = 0; i < mapCount; i++) {
					RecentMapEntry newEntry = new RecentMapEntry("", "", 0);
					// グループID(必須)
					String a = dis.readUTF();
					String b = a;
					if (dataVersion >= 101) {
						// エントリID
						b = dis.readUTF();
					}
					// 順序
					int c = dis.readInt();
					newEntry.groupKey = a;
					newEntry.entryId = b;
					newEntry.distance = c;
					recentEntries.add(newEntry);
				} // i
			} // if version
		} catch (Exception e) {
			// nothing
		} finally {
			try {dis.close();} catch (Exception e) {}
		}
	}
	
	// マップ色情報取得
	MapStyle getCustomStyle(int entryIndex) {
		// No range check: entryIndex must be a valid mapEntries index. Returns null when the entry
		// has no custom style.
		return customStyles.get(this.mapEntries.get(entryIndex).id);
	}
	
	// マップ色情報設定
	void setCustomStyle(int entryIndex, MapStyle style) {
		// Every change rewrites MapInfo.dat, which takes loadLock, so this must not be called
		// while the lock is held.
		String id = this.mapEntries.get(entryIndex).id;
		// The stored copy takes the numeric fields only, and paletteName is always "".
		customStyles.put(id, new MapStyle(style.baseAlpha, style.bgGamma, style.mapGamma, style.monoLimit, style.mapColor, style.bgColor, ""));
		saveMapInfo();
	}
	
	/**
	 * Reads the layout saveMapInfo writes, branching on the stored version so files from 100 up
	 * load. Returns true only if at least one entry, separator flag, style or custom style was
	 * read; groups, templates and categories are read without changing that result.
	 */
	boolean loadMapInfo() {
		File dirFile = FileNames.getFilesFile(mapDir, "MapInfo.dat");
		boolean isMapInfoRead = false;

		// セマフォ取得
		try {
			this.loadLock.acquire();
		} catch (InterruptedException e) {
			return false;
		}

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(dirFile);
		} catch (Exception e) {
			// Each early return releases the lock itself, since the release at the end is not
			// reached on those paths.
			this.loadLock.release();
			return false;
		}

		final BufferedInputStream bis = new BufferedInputStream(fis);
		final DataInputStream dis = new DataInputStream(bis);

		try {
			int dataVersion = dis.readInt();
			if (dataVersion == 109) {
				// 109は読み取り不可
				dis.close();
				this.loadLock.release();
				return false;
			}
			if (dataVersion >= 100) {
				// 50個目以降を削除
				for (int k = this.mapEntries.size() - 1; k >= 50; k--) {
					// Loaded entries replace those from index 50 on, while built-ins and blanks
					// are kept. This happens before any entry is read, so a read failure later
					// leaves only the entries read up to that point.
					mapEntries.remove(k);
				}
				int mapCount = dis.readInt();
				for (int k = 0; k < mapCount; k++) {
					// Fields absent from an older version keep whatever TileLayerSpec's
					// constructor set.
					TileLayerSpec newEntry = new TileLayerSpec("0", "", false, 0, -1, -1, -1, -1, 0, 0, -9999.0, -9999.0, new DoublePair(-9999.0, -9999.0), new DoublePair(-9999.0, -9999.0), "", 100, 0);
					newEntry.id = dis.readUTF();	// キー
					newEntry.displayName = dis.readUTF();	// 表記名
					newEntry.hasOverlay = dis.readBoolean();
					// Each field is read only from the version that introduced it: typeCode from
					// 103, corners from 101, description from 107, opacity and googleMapType from
					// 115. The order must stay identical to saveMapInfo.
					if (dataVersion >= 103) newEntry.typeCode = dis.readInt();
					else newEntry.typeCode = 0;
					newEntry.maxZoom = dis.readInt();
					newEntry.minZoom = dis.readInt();
					newEntry.originX = dis.readDouble();
					newEntry.originY = dis.readDouble();
					if (dataVersion >= 101) {
						newEntry.minCorner.first = dis.readDouble();
						newEntry.minCorner.second = dis.readDouble();
						newEntry.maxCorner.first = dis.readDouble();
						newEntry.maxCorner.second = dis.readDouble();
					}
					if (dataVersion >= 107) newEntry.description = dis.readUTF();
					else newEntry.description = "";
					if (dataVersion >= 115) {
						newEntry.opacity = dis.readInt();
						newEntry.googleMapType = dis.readInt();
					}
					
					// 下限
					int zoomMinCount = dis.readInt();
					newEntry.baseSources.clear();
					for (int j = 0; j < zoomMinCount; j++) {
						int itemId = dis.readInt();
						newEntry.baseSources.add(itemId);
					}
					// A table saved with fewer than 23 slots is padded by repeating its last
					// value, so 20 saved slots give slots 20 to 22 the value of slot 19.
					if (zoomMinCount < 23) {
						// 最後の要素を反復
						for (int j = zoomMinCount; j < 23; j++) {
							newEntry.baseSources.add(newEntry.baseSources.get(zoomMinCount - 1));
						}
					}
					// 上限
					int zoomMaxCount = dis.readInt();
					newEntry.overlaySources.clear();
					for (int j = 0; j < zoomMaxCount; j++) {
						int itemId = dis.readInt();
						newEntry.overlaySources.add(itemId);
					}
					if (zoomMaxCount < 23) {
						// 最後の要素を反復
						for (int j = zoomMaxCount; j < 23; j++) {
							newEntry.overlaySources.add(newEntry.overlaySources.get(zoomMaxCount - 1));
						}
					}
					// スケール
					int zoomScaleCount = dis.readInt();
					newEntry.zoomScales.clear();
					for (int j = 0; j < zoomScaleCount; j++) {
						int itemId = dis.readInt();
						newEntry.zoomScales.add(itemId);
					}
					if (zoomScaleCount < 23) {
						// 最後の要素を反復
						for (int j = zoomScaleCount; j < 23; j++) {
							newEntry.zoomScales.add(newEntry.zoomScales.get(zoomScaleCount - 1));
						}
					}
					// オフセット
					int zoomOffsetCount = dis.readInt();
					newEntry.zoomOffsets.clear();
					for (int j = 0; j < zoomOffsetCount; j++) {
						int itemId = dis.readInt();
						newEntry.zoomOffsets.add(itemId);
					}
					if (zoomOffsetCount < 23) {
						// 最後の要素を反復
						for (int j = zoomOffsetCount; j < 23; j++) {
							newEntry.zoomOffsets.add(newEntry.zoomOffsets.get(zoomOffsetCount - 1));
						}
					}
					this.mapEntries.add(newEntry);
					isMapInfoRead = true;
				} // mapCount
			} // if version
			// Separator flags, present from version 102, replace the current ones.
			if (dataVersion >= 102) {
				// 分離表示用情報標準読み込み
				separatorFlags.clear();
				int sepCount = dis.readInt();
				for (int k = 0; k < sepCount; k++) {
					int sepValue = dis.readInt();
					separatorFlags.add(sepValue);
					isMapInfoRead = true;
				}
			}
			if (dataVersion >= 104) {
				// 透過設定読み込み
				styles.clear();
				// Styles replace the whole map, including the aerial photo defaults from
				// initStyles, so only what the file holds survives; empty keys are skipped.
				int styleCount = dis.readInt();
				for (int k = 0; k < styleCount; k++) {
					MapStyle newStyle = new MapStyle(100, 100, 192, 192, 0, 0, "");
					String key = dis.readUTF();
					newStyle.baseAlpha = dis.readInt();
					newStyle.bgGamma = dis.readInt();
					newStyle.mapGamma = dis.readInt();
					newStyle.monoLimit = dis.readInt();
					newStyle.mapColor = dis.readInt();
					newStyle.bgColor = dis.readInt();
					// Before version 113 there is no paletteName string; a bgColor of 2 then takes
					// defaultStyleText.
					if (dataVersion >= 113) newStyle.paletteName = dis.readUTF();
					else {
						// 旧バージョンでレベル2なら既定のテキスト
						if (newStyle.bgColor == 2) newStyle.paletteName = defaultStyleText;
						else newStyle.paletteName = "";
					}
					if (!key.equals("")) styles.put(key, newStyle);
					isMapInfoRead = true;
				}
				if (dataVersion >= 105) {
					// 事前設定のグループ作成
					groups.clear();
					// Only for version 105 are the fixed 50 groups rebuilt before the saved ones
					// are appended; from 106 on the groups come entirely from the file, which
					// saveMapInfo writes in full.
					if (dataVersion <= 105) this.initGroups();
		
					// グループ名読み込み
					int groupCount = dis.readInt();
					for (int k = 0; k < groupCount; k++) {
						StringGroup groupData = new StringGroup("", "");
						groupData.title = dis.readUTF();
						groupData.path = dis.readUTF();
						int itemCount = dis.readInt();
						groupData.items.clear();
						for (int l = 0; l < itemCount; l++) {
							String itemId = dis.readUTF();
							groupData.items.add(itemId);
						}
						groups.add(groupData);
					}
				}
				if (dataVersion >= 108) {
					// URLテンプレート読み込み
					urlTemplates.clear();
					int templateCount = dis.readInt();
					for (int k = 0; k < templateCount; k++) {
						TileUrlTemplate newEntry = new TileUrlTemplate("", "", "");
						newEntry.key = dis.readUTF();
						newEntry.name = dis.readUTF();
						newEntry.urlTemplate = dis.readUTF();
						urlTemplates.add(newEntry);
					}
				}
				else {
					// A section missing from an older version empties its list, here and for
					// categories and custom styles below, instead of keeping the values in memory.
					urlTemplates.clear();
				}
				
				if (dataVersion >= 111) {
					// 大分類/中分類情報標準読み込み
					categories.clear();
					int catCount = dis.readInt();
					for (int k = 0; k < catCount; k++) {
						PropertyEntry catData = new PropertyEntry("", "");
						catData.name = dis.readUTF();
						catData.value = dis.readUTF();
						catData.index = dis.readInt();
						int itemCount = dis.readInt();
						catData.items.clear();
						for (int l = 0; l < itemCount; l++) {
							String itemName = dis.readUTF();
							catData.items.add(itemName);
						}
						categories.add(catData);
					}
				}
				else {
					categories.clear();
				}
				if (dataVersion >= 112) {
					// マップ詳細設定読み込み
					customStyles.clear();
					int styleCount2 = dis.readInt();
					for (int k = 0; k < styleCount2; k++) {
						MapStyle newStyle = new MapStyle(100, 100, 192, 192, 0, 0, "");
						String key = dis.readUTF();
						newStyle.baseAlpha = dis.readInt();
						newStyle.bgGamma = dis.readInt();
						newStyle.mapGamma = dis.readInt();
						newStyle.monoLimit = dis.readInt();
						newStyle.mapColor = dis.readInt();
						newStyle.bgColor = dis.readInt();
						if (dataVersion >= 113) newStyle.paletteName = dis.readUTF();
						else newStyle.paletteName = "";
						if (!key.equals("")) customStyles.put(key, newStyle);
						isMapInfoRead = true;
					}
				}
				else {
					customStyles.clear();
				}
			}
		} catch (Exception e) {
			// Any read error, a truncated file included, lands here: reading stops, what was
			// applied so far stays, and the result reflects only the parts read.
			Log.d("Debug", e.toString());
		} finally {
			try {dis.close();} catch (Exception e) {}
		}
		this.loadLock.release();
		return isMapInfoRead;
	}

	// マップ取得タイル用URL作成
	String buildUrlFromTemplate(int templateIndex, double latitude, double longitude, int zoom) {
		if (templateIndex >= 0 && templateIndex < this.urlTemplates.size()) {
			// Replaces every %%zoom, %%lat and %%lon in the template. Coordinates use Locale.US
			// with seven decimals, so 35.68 becomes 35.6800000 with a dot on any device locale.
			// null for an index outside urlTemplates.
			String result = this.urlTemplates.get(templateIndex).urlTemplate.replace("%%zoom", Integer.toString(zoom));
			result = result.replace("%%lat", String.format(Locale.US, "%.7f", latitude));
			result = result.replace("%%lon", String.format(Locale.US, "%.7f", longitude));
			return result;
		}
		else return null;
	}
	
	/**
	 * No range check on entryIndex. Entries 1 and 18 report only what styles holds, although
	 * getStyleOrDefault takes their values from SettingsStore.
	 */
	boolean hasStyle(int entryIndex) {
		if (styles.containsKey(this.mapEntries.get(entryIndex).id)) return true;
		else return false;
	}
	
	// 下限レイヤーが選択可能か
	boolean isEntryLayerVisible(int entryIndex, int zoom) {
		if (entryIndex < 0 || entryIndex >= this.mapEntries.size()) return false;
		// Returns what mapTypes.isRestricted reports for the entry's base source at this slot;
		// false for a bad entry index.
		return mapTypes.isRestricted(mapEntries.get(entryIndex).baseSources.get(zoom));
	}
	
	/**
	 * Saves only when a custom style was actually removed, so a call for an entry without one
	 * writes nothing.
	 */
	void removeCustomStyle(int entryIndex) {
		String id = this.mapEntries.get(entryIndex).id;
		if (customStyles.remove(id) != null) {
			saveMapInfo();
		}
	}
	
	// 上限レイヤーが選択可能か
	boolean isEntryOverlayVisible(int entryIndex, int zoom) {
		if (entryIndex < 0 || entryIndex >= this.mapEntries.size()) return false;
		return mapTypes.isRestricted(mapEntries.get(entryIndex).overlaySources.get(zoom));
	}
	
	// メニュー初期化
	void clearMenu() {
		for (int i = 0; i < menuSections.size(); i++) {
			menuSections.get(i).items.clear();
		}
		menuSections.clear();
	}
	
	// エントリーの説明取得
	String getEntryNote(int entryIndex) {
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) return this.mapEntries.get(entryIndex).description;
		else return "";
	}
	
	// プリセット初期化
	void clearPresets() {
		this.presetTemplates.clear();
	}
	
	// プリセットをURL定義へ複製
	void applyPresets() {
		// New template objects are built, so later edits to urlTemplates do not alter
		// presetTemplates.
		urlTemplates.clear();
		for (int i = 0; i < presetTemplates.size(); i++) {
			TileUrlTemplate newEntry = new TileUrlTemplate("", "", "");
			newEntry.key = presetTemplates.get(i).key;
			newEntry.name = presetTemplates.get(i).name;
			newEntry.urlTemplate = presetTemplates.get(i).urlTemplate;
			urlTemplates.add(newEntry);
		}
	}
	
	/**
	 * Matches templates by key and returns the first, or -1.
	 */
	int indexOfUrlTemplateName(String userItemKey) {
		for (int i = 0; i < this.urlTemplates.size(); i++) {
			if (this.urlTemplates.get(i).key.equals(userItemKey)) return i;
		}
		return -1;
	}
	
	// グループ・カテゴリー定義初期化
	void clearGroupsAndCategories() {
		// Clears only the definition lists; groups and categories in use stay until rebuildGroups
		// runs.
		this.groupDefs.clear();
		this.categoryDefs.clear();
	}
	
	String getTemplateName(int index) {
		if (index >= 0 && index < urlTemplates.size()) return urlTemplates.get(index).name;
		else return "";
	}

	// メニュー初期化
	void clearMenuGroups() {
		for (int i = 0; i < menuGroups.size(); i++) {
			menuGroups.get(i).entries.clear();
		}
		menuGroups.clear();
	}
	
	int getEntryGoogleMapType(int entryIndex) {
		if (entryIndex >= 0 && entryIndex < mapEntries.size()) return mapEntries.get(entryIndex).googleMapType;
		else return 0;
	}
	
	// カスタムレイヤーの設定を反映
	void applyCustomLayer(CustomLayer layer, MapStyle style, boolean save) {
		// Updates an existing entry only. An unknown id, an unknown base source or, with
		// overlay set, an unknown overlay source leaves everything unchanged. hasOverlay takes the
		// value of overlay. A null style keeps the current one, and save false leaves the file
		// as it was.
		int entryIndex = indexOfEntryId(layer.id);
		int overlaySource = -1;
		if (entryIndex != -1) {
			// layer.kind names the base source and layer.url the overlay source, both as mapTypes
			// keys.
			int baseSource = mapTypes.indexOfKey(layer.kind);
			if (baseSource == -1) return;
			if (layer.overlay) {
				overlaySource = mapTypes.indexOfKey(layer.url);
				if (overlaySource == -1) return;
			}
			mapEntries.get(entryIndex).displayName = layer.title;
			mapEntries.get(entryIndex).hasOverlay = layer.overlay;
			mapEntries.get(entryIndex).typeCode = layer.typeCode;
			mapEntries.get(entryIndex).maxZoom = layer.maxZoom;
			mapEntries.get(entryIndex).minZoom = layer.minZoom;
			mapEntries.get(entryIndex).originX = layer.originLat;
			mapEntries.get(entryIndex).originY = layer.originLng;
			// The corner pairs are stored by reference, so later changes to the layer's pairs also
			// show in the entry.
			mapEntries.get(entryIndex).minCorner = layer.topLeft;
			mapEntries.get(entryIndex).maxCorner = layer.bottomRight;
			mapEntries.get(entryIndex).description = layer.copyright;
			mapEntries.get(entryIndex).opacity = layer.opacity;
			mapEntries.get(entryIndex).googleMapType = layer.googleMapType;
			this.lastTileIndex = 0;
			this.lastOverlayIndex = 0;
			// The zoom tables are rebuilt from scratch with the same fallback rule as the
			// built-ins; without an overlay every overlay slot holds -1.
			for (int j = 0; j < 23; j++) {
				mapEntries.get(entryIndex).zoomScales.set(j, -1);
				mapEntries.get(entryIndex).zoomOffsets.set(j, -1);
				mapEntries.get(entryIndex).baseSources.set(j, baseSource);
				mapEntries.get(entryIndex).overlaySources.set(j, overlaySource);
				if (mapTypes.findTile(mapEntries.get(entryIndex).baseSources.get(j), j) != null) this.lastTileIndex = j;
				else mapEntries.get(entryIndex).zoomScales.set(j, this.lastTileIndex);
				if (mapTypes.findTile(mapEntries.get(entryIndex).overlaySources.get(j), j) != null) this.lastOverlayIndex = j;
				else mapEntries.get(entryIndex).zoomOffsets.set(j, this.lastOverlayIndex);
			}
			if ("super".equals(layer.kind)) {
				mapEntries.get(entryIndex).zoomScales.set(8, 7);
				mapEntries.get(entryIndex).zoomScales.set(10, 9);
				mapEntries.get(entryIndex).zoomScales.set(12, 11);
				mapEntries.get(entryIndex).zoomScales.set(14, 13);
			}
			if ("super".equals(layer.url)) {
				mapEntries.get(entryIndex).zoomOffsets.set(8, 7);
				mapEntries.get(entryIndex).zoomOffsets.set(10, 9);
				mapEntries.get(entryIndex).zoomOffsets.set(12, 11);
				mapEntries.get(entryIndex).zoomOffsets.set(14, 13);
			}
			if (style != null) {
				// The style object is stored as given, replacing any style under this id.
				styles.put(mapEntries.get(entryIndex).id, style);
			}
			if (save) {
				saveMapInfo();
			}
		}
	}
	
	// 指定地点で使える地図のメニューを生成
	boolean buildMenu(DoublePair geoPoint) {
		// Rebuilds menuSections for one point. The first two sections, both with group id -1,
		// collect ungrouped entries and one-item groups, split by whether the entry's area lies
		// inside the default box below.
		clearMenu();
		// With these pairs as defaults, the point test below accepts first values from 22.5 to
		// 47.5 and second values from 122.0 to 154.5; for example (35.0, 139.0) passes.
		DoublePair mapMin = new DoublePair(22.5, 154.5);
		DoublePair mapMax = new DoublePair(47.5, 122.0);
		menuSections.add(new MapMenuSection(-1, -1, "主要な地図", false));
		menuSections.add(new MapMenuSection(-1, -1, "主要な地図(限定)", true));
		for (int k = 0; k < mapEntries.size(); k++) {
			// Indices 20 to 49 are the blank placeholders.
			if (k > 19 && k < 50) continue;
			// An area takes maxCorner.first and minCorner.first as lower and upper bounds of the
			// first value, and minCorner.second and maxCorner.second for the second, matching the
			// top-left and bottom-right corners applyCustomLayer assigns.
			DoublePair i = mapEntries.get(k).maxCorner;
			DoublePair j = mapEntries.get(k).minCorner;
			// 範囲未設定ならGoogleは全世界、それ以外は日本周辺
			if (i.first <= -9999.0 && i.second <= -9999.0 && j.first <= -9999.0 && j.second <= -9999.0) {
				// An entry with all four corner values at or below -9999 has no area of its own:
				// one whose display name contains google in any letter case gets the full range of
				// ±90 by ±180, every other the default box.
				if (!mapEntries.get(k).displayName.toLowerCase().contains("google")) {
					i = mapMin;
					j = mapMax;
				}
				else {
					i = new DoublePair(-90.0, 180.0);
					j = new DoublePair(90.0, -180.0);
				}
			}
			
			if (geoPoint.first < i.first) continue;
			if (geoPoint.first > j.first) continue;
			if (geoPoint.second < j.second) continue;
			if (geoPoint.second > i.second) continue;

			// 範囲が日本周辺に収まる地図
			boolean isLimited = false;
			// Limited means the saved area lies strictly inside the default box; it tests the
			// entry's own corners, so an entry with corners at -9999 is never limited.
			if (mapMax.second < mapEntries.get(k).minCorner.second && mapMin.second > mapEntries.get(k).maxCorner.second && mapMax.first > mapEntries.get(k).minCorner.first && mapMin.first < mapEntries.get(k).maxCorner.first) isLimited = true;
			
			// レイヤー非表示なら何もしない
			if (app.customLayerStore.hasLayer(this.mapEntries.get(k).id)) {
				// Entries known to customLayerStore whose layer is disabled are left out; an entry
				// unknown there is shown.
				CustomLayer data = app.customLayerStore.findLayer(this.mapEntries.get(k).id);
				if (data != null && !data.enabled) continue;
			}

			IntPair groupIndex = findGroupPositionOfEntry(k);
			// Entries in no group, such as super, smap and sphoto with the fixed groups, join one
			// of the first two sections by their limited flag.
			if (groupIndex.first == -1) {
				// 独立メニュー
				for (int n = 0; n < menuSections.size(); n++) {
					if (menuSections.get(n).groupId == groupIndex.first && menuSections.get(n).limited == isLimited) {
						// デフォルトにあるレイヤーは特殊処理
						String key = getEntryId(k);
						// These three are inserted at positions 0, 1 and 2 so they lead the
						// section in that order; any other entry is appended.
						if (key.equals("super")) {
							menuSections.get(n).items.add(0, new MapMenuItem(getEntryId(k), k, mapEntries.get(k).displayName));
						}
						else if (key.equals("smap")) {
							menuSections.get(n).items.add(1, new MapMenuItem(getEntryId(k), k, mapEntries.get(k).displayName));
						}
						else if (key.equals("sphoto")) {
							menuSections.get(n).items.add(2, new MapMenuItem(getEntryId(k), k, mapEntries.get(k).displayName));
						}
						else {
							menuSections.get(n).items.add(new MapMenuItem(getEntryId(k), k, mapEntries.get(k).displayName));
						}
						break;
					}
				}
			}
			else {
				// グループがあるなら、追加する
				String groupName = this.groups.get(groupIndex.first).title;
				int sectionGroup = groupIndex.first;

				String displayLabel;	// メニュー名
				String menuOption;		// メニュー項目
				int categoryIndex;
				// A one-item group is shown like an ungrouped entry, under the group's path, in
				// one of the two main sections.
				if (this.getGroupSize(groupIndex.first) == 1) {
					menuOption = this.groups.get(groupIndex.first).path;
					displayLabel = menuOption;
					sectionGroup = -1;
					categoryIndex = -1;
				}
				else {
					menuOption = mapEntries.get(k).displayName;
					// In a multi-entry group the item shows the entry's name and the section the
					// group's path, each cut at the first full-width ＞ and trimmed, so "A ＞ B"
					// becomes "A".
					int underBarIndex = menuOption.indexOf("＞");
					if (underBarIndex != -1) menuOption = menuOption.substring(0, underBarIndex);
					menuOption = menuOption.trim();
					// グループ名
					displayLabel = this.groups.get(groupIndex.first).path;
					underBarIndex = displayLabel.indexOf("＞");
					if (underBarIndex != -1) displayLabel = displayLabel.substring(0, underBarIndex);
					displayLabel = displayLabel.trim();

					// カテゴリー名をつける
					boolean found = false;
					categoryIndex = -1;
					// The first category with more than one item that lists the group prefixes its
					// value, cut the same way, to the section label unless the label already
					// contains it.
					for (int l = 0; l < this.categories.size(); l++) {
						if (this.categories.get(l).items.size() > 1) {
							for (int m = 0; m < this.categories.get(l).items.size(); m++) {
								if (this.categories.get(l).items.get(m).equals(groupName)) {
									String catName = this.categories.get(l).value;
									int catPosition = catName.indexOf("＞");
									if (catPosition != -1) catName = catName.substring(0, catPosition);
									catName = catName.trim();
									if (!displayLabel.contains(catName)) displayLabel = catName + " " + displayLabel;	

									found = true;
									categoryIndex = l;
									break;
								}
							}
							if (found) break;
						}
					}
				}
				boolean isAdded = false;
				if (sectionGroup != -1) {
					for (int n = 0; n < menuSections.size(); n++) {
						// 同じグループのメニューがあれば追加
						if (menuSections.get(n).groupId == sectionGroup) {
							menuSections.get(n).items.add(new MapMenuItem(getEntryId(k), k, menuOption));
							// A group's section turns limited as soon as any limited member is
							// added and is not reset within this build.
							if (isLimited && menuSections.get(n).groupId != -1) menuSections.get(n).limited = true;
							isAdded = true;
							break;
						}
					}
				}
				else {
					// 単独グループ
					for (int n = 0; n < menuSections.size(); n++) {
						// 同じ種類のメニューがあれば追加
						if (menuSections.get(n).groupId == sectionGroup && menuSections.get(n).limited == isLimited) {
							menuSections.get(n).items.add(new MapMenuItem(getEntryId(k), k, menuOption));
							isAdded = true;
							break;
						}
					}
				}
				
				// グループがリストになければ追加
				if (!isAdded) {
					// The first entry of a group not yet shown opens its section, labeled and
					// flagged limited by that entry.
					menuSections.add(new MapMenuSection(sectionGroup, categoryIndex, displayLabel, isLimited));
					menuSections.get(menuSections.size() - 1).items.add(new MapMenuItem(getEntryId(k), k, menuOption));
				}
		
			}
		}
		// Custom maps collect in one section marked 32766. Their items carry "" as id and the
		// index into app.mapStore.maps. A map is listed once, for the first of its areas that
		// contains the point, with inclusive bounds.
		menuSections.add(new MapMenuSection(32766, 32766, "カスタムマップ", false));
		for (int k = 0; k < app.mapStore.maps.size(); k++) {
			// 領域とpointの比較
			for (int n = 0; n < app.mapStore.maps.get(k).items.size(); n++) {
				DoublePair i = app.mapStore.maps.get(k).items.get(n).from;
				DoublePair j = app.mapStore.maps.get(k).items.get(n).to;
				// Unlike entries, custom map areas are tested with from as the lower and to as the
				// upper bound on both values.
				if (geoPoint.first < i.first) continue;
				if (geoPoint.first > j.first) continue;
				if (geoPoint.second < i.second) continue;
				if (geoPoint.second > j.second) continue;
				menuSections.get(menuSections.size() - 1).items.add(new MapMenuItem("", k, app.mapStore.maps.get(k).label));
				break;
			}
		}
		// 空の要素を削除
		for (int i = menuSections.size() - 1; i >= 0 ; i--) {
			// Sections left empty, the custom map section included when no map covers the point,
			// are dropped; the result tells whether anything remains.
			if (menuSections.get(i).items.size() == 0) menuSections.remove(i);
		}
		
		// メニュー内に何か入っているかチェック
		return (menuSections.size() > 0);
	}
	
	
	// レイヤーが存在するか？
	boolean entryHasLayer(int entryIndex, String sourceId) {
		// Scans all 23 base slots; positions outside mapTypes.sources, such as -1, are skipped
		// rather than compared.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			for (int j = 0; j < 23; j++) {
				int sourceIndex = this.mapEntries.get(entryIndex).baseSources.get(j);
				if (sourceIndex >= 0 && sourceIndex < mapTypes.sources.size()) {
					if (mapTypes.sources.get(sourceIndex).key.equals(sourceId)) return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Rebuilds menuGroups. Group 0 is the main list holding "" and "super", followed by one group
	 * per multi-entry map group. Each menu source from mapTypes is then placed in up to three
	 * passes, each tried only if the previous one found nothing. Pass 1 takes a visible entry
	 * whose base source at slot 22, the highest zoom, is this source. Pass 2 takes any entry using
	 * it as base or overlay at slot 22 whose id contains the source id from its fourth
	 * character on. Pass 3 takes any entry using it at slot 22. Entries with a custom layer id are
	 * skipped in every pass.
	 */
	void buildMenuTree() {
		clearMenuGroups();
		
		// Only sources mapTypes lists as selectable are placed, and each is placed at most once
		// since every pass stops at its first placement.
		ArrayList<Integer> menuLayers = mapTypes.getSelectableIndices();
		this.menuGroups.add(new LayerGroup(-1, "主要な地図"));
		this.menuGroups.get(0).entries.add(new StringPair("", "なし"));
		this.menuGroups.get(0).entries.add(new StringPair("super", "スーパー地形データ"));
		for (int i = 0; i < this.groups.size(); i++) {
			if (this.groups.get(i).items.size() > 1) {
				this.menuGroups.add(new LayerGroup(i, this.groups.get(i).path));
				// このグループが何らかの大分類に所属しているか?
				boolean isAdded = false;
				for (int l = 0; l < categories.size(); l++) {
					if (categories.get(l).items.size() > 1) {
						for (int m = 0; m < categories.get(l).items.size(); m++) {
							if (categories.get(l).items.get(m).equals(groups.get(i).title)) {
								// The group's menu name gets the category value, cut before the
								// first full-width ＋, prepended unless the group path already
								// contains the full value.
								if (!groups.get(i).path.contains(categories.get(l).value)) {
									String prefix = categories.get(l).value;
									int plusIndex = prefix.indexOf("＋");
									if (plusIndex != -1) prefix = prefix.substring(0, plusIndex);
									this.menuGroups.get(this.menuGroups.size() - 1).name = prefix + this.groups.get(i).path;
								}
								isAdded = true;
								break;
							}
						}
						if (isAdded) break;
					}
				}
			}
		}			
		
		for (int i = 0; i < menuLayers.size(); i++) {
			int sourceIndex = menuLayers.get(i);
			boolean isFound = false;
			for (int j = 0; j < this.mapEntries.size(); j++) {
				// hasOverlay returns the entry's hasOverlay flag, so entries with an overlay are
				// passed over in this first pass.
				if (hasOverlay(j)) continue;
				if (this.mapEntries.get(j).baseSources.get(22) == sourceIndex) {
					if (isCustomLayerId(mapEntries.get(j).id)) continue;
					int groupIndex = groupIndexOfEntry(j);
					if (groupIndex >= 0 && groupIndex < this.groups.size()) {
						// Sources of multi-entry groups go to that group's menu list; sources of
						// one-item groups join the main list, group 0.
						if (this.groups.get(groupIndex).items.size() != 1) {
							for (int k = 0; k < this.menuGroups.size(); k++) {
								if (this.menuGroups.get(k).id == groupIndex) {
									this.menuGroups.get(k).entries.add(new StringPair(mapTypes.sources.get(sourceIndex).key, mapTypes.sources.get(sourceIndex).title));
									isFound = true;
									break;
								}
							}
							break;
						}
						else {
							this.menuGroups.get(0).entries.add(new StringPair(mapTypes.sources.get(sourceIndex).key, mapTypes.sources.get(sourceIndex).title));
							isFound = true;
							break;
						}
					}
				}
			}
			if (!isFound) {
				String search = mapTypes.sources.get(sourceIndex).key.substring(3);
				for (int j = 0; j < this.mapEntries.size(); j++) {
					if ((this.mapEntries.get(j).baseSources.get(22) == sourceIndex) || (this.mapEntries.get(j).overlaySources.get(22) == sourceIndex)) {
						if (isCustomLayerId(mapEntries.get(j).id)) continue;
						if (this.mapEntries.get(j).id.contains(search)) {
							int groupIndex = groupIndexOfEntry(j);
							if (groupIndex >= 0 && groupIndex < this.groups.size()) {
								if (this.groups.get(groupIndex).items.size() != 1) {
									for (int k = 0; k < this.menuGroups.size(); k++) {
										if (this.menuGroups.get(k).id == groupIndex) {
											this.menuGroups.get(k).entries.add(new StringPair(mapTypes.sources.get(sourceIndex).key, mapTypes.sources.get(sourceIndex).title));
											isFound = true;
											break;
										}
									}
									break;
								}
								else {
									this.menuGroups.get(0).entries.add(new StringPair(mapTypes.sources.get(sourceIndex).key, mapTypes.sources.get(sourceIndex).title));
									isFound = true;
									break;
								}
							}
						}
					}
				}
			}
			if (!isFound) {
				for (int j = 0; j < this.mapEntries.size(); j++) {
					if ((this.mapEntries.get(j).baseSources.get(22) == sourceIndex) || (this.mapEntries.get(j).overlaySources.get(22) == sourceIndex)) {
						if (isCustomLayerId(mapEntries.get(j).id)) continue;
						int groupIndex = groupIndexOfEntry(j);
						if (groupIndex >= 0 && groupIndex < this.groups.size()) {
							if (this.groups.get(groupIndex).items.size() != 1) {
								for (int k = 0; k < this.menuGroups.size(); k++) {
									if (this.menuGroups.get(k).id == groupIndex) {
										this.menuGroups.get(k).entries.add(new StringPair(mapTypes.sources.get(sourceIndex).key, mapTypes.sources.get(sourceIndex).title));
										isFound = true;
										break;
									}
								}
								break;
							}
							else {
								this.menuGroups.get(0).entries.add(new StringPair(mapTypes.sources.get(sourceIndex).key, mapTypes.sources.get(sourceIndex).title));
								isFound = true;
								break;
							}
						}
					}
				}
			}
		}
		
		// グループが0ならリストから削除
		for (int i = this.menuGroups.size() - 1; i >= 0 ; i--) {
			// Groups that received no source are removed; group 0 keeps at least its two fixed
			// items.
			if (this.menuGroups.get(i).entries.size() == 0) this.menuGroups.remove(i);
		}
		
		// 表示名の調整
		for (int i = 0; i < this.menuGroups.size(); i++) {
			String groupName = this.menuGroups.get(i).name;
			int underBarIndex = groupName.indexOf("＞");
			// Names are cut at the first full-width ＞. A group with one source labels it with the
			// group name; otherwise each source is labeled through findDisplayName.
			if (underBarIndex != -1) this.menuGroups.get(i).name = groupName.substring(0, underBarIndex);
			if (this.menuGroups.get(i).entries.size() == 1) this.menuGroups.get(i).entries.get(0).second = this.menuGroups.get(i).name;
			else {
				for (int j = 0; j < this.menuGroups.get(i).entries.size(); j++) {
					this.menuGroups.get(i).entries.get(j).second = findDisplayName(this.menuGroups.get(i).entries.get(j).first);
				}
			}
			
			for (int j = 0; j < this.menuGroups.get(i).entries.size(); j++) {
				if (this.menuGroups.get(i).entries.get(j).second.equals("地理院地図(立体)")) {
					// Only the first source labeled 地理院地図(立体) in each group is relabeled 色別標高図.
					this.menuGroups.get(i).entries.get(j).second = "色別標高図";
					break;
				}
			}
		}
		// Group 0 always has two or more items, so the loop above relabeled its first pair through
		// findDisplayName; this restores the label of the empty key.
		this.menuGroups.get(0).entries.get(0).second = "なし";
	}
	
	// 指定したキーのタイルレイヤーが含まれるか判定
	boolean entryHasOverlay(int entryIndex, String sourceId) {
		// Same scan as entryHasLayer over the overlay slots.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			for (int j = 0; j < 23; j++) {
				int sourceIndex = this.mapEntries.get(entryIndex).overlaySources.get(j);
				if (sourceIndex >= 0 && sourceIndex < mapTypes.sources.size()) {
					if (mapTypes.sources.get(sourceIndex).key.equals(sourceId)) return true;
				}
			}
		}
		return false;
	}

	// 最近使った地図の保存
	void saveRecentEntries() {
		// Writes version 101 in the layout loadRecentEntries reads: count, then group key, entry
		// id and distance per item. The target file is written directly and errors are ignored, so
		// a write error leaves the file as far as it got.
		File destDirFile = FileNames.getFilesFile(mapDir, "MapInfoRecentBuffer.dat");
		FileNames.ensureFilesDir(mapDir);

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(destDirFile);
		} catch (Exception e) {
			return;
		}

		final BufferedOutputStream bos = new BufferedOutputStream(fos);
		final DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeInt(101);
			dos.writeInt(recentEntries.size());
			for (int i = 0; i < recentEntries.size(); i++) {
				dos.writeUTF(recentEntries.get(i).groupKey);
				dos.writeUTF(recentEntries.get(i).entryId);
				dos.writeInt(recentEntries.get(i).distance);
			}
		} catch (Exception e) {
			// nothing
		} finally {
			try {dos.flush();} catch (Exception e) {}
			try {dos.close();} catch (Exception e) {}
		}
		
		app.driveBackupManager.onLocalFileChanged(destDirFile);
	}
	
	// マップグループからタイルレイヤーを取得
	int groupIndexOfEntry(int entryIndex) {
		// Returns the first group listing the entry's id; an entry in several groups is reported
		// only under the first.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			for (int j = 0; j < this.groups.size(); j++) {
				for (int k = 0; k < this.groups.get(j).items.size(); k++) {
					if (this.groups.get(j).items.get(k).equals(this.mapEntries.get(entryIndex).id)) return j;
				}
			}
		}
		return -1;
	}
	
	// グループのキーからインデックスを取得
	int indexOfGroupId(String groupKey) {
		// Matches on title, the group's key; -1 when none.
		for (int i = 0; i < this.groups.size(); i++) {
			if (this.groups.get(i).title.equals(groupKey)) return i;
		}
		return -1;
	}

	// グループ定義・カテゴリー定義からグループとカテゴリーを作り直す
	void rebuildGroups() {
		// Starts again from the 50 fixed groups and their categories from initGroups, then appends
		// the definitions in order.
		groups.clear();
		this.categories.clear();
		initGroups();
		this.separatorFlags.clear();
		for (int i = 0; i < groupDefs.size(); i++) {
			StringGroup newEntry = new StringGroup("", "");
			if (groupDefs.get(i).title.equals("ugs_separator")) {
				if (groups.size() - 1 >= 50) {
					// A separator marks the group just added: with the 50 fixed groups plus one
					// definition added, groups.size() is 51 and flag 0 becomes 10. A separator
					// with no added group past the fixed 50 is ignored.
					this.separatorFlags.set(groups.size() - 1 - 50, 10);
				}
			}
			else {
				this.separatorFlags.add(0);
				newEntry.items.clear();
				for (int j = 0; j < groupDefs.get(i).items.size(); j++) {
					// Keeps only ids that match an entry, adding while no more than 60 are kept,
					// so a group holds at most 61 items; a group left empty is dropped.
					if (indexOfEntryId(groupDefs.get(i).items.get(j)) != -1 && newEntry.items.size() <= 60) {
						newEntry.items.add(groupDefs.get(i).items.get(j));
					}
				}
				newEntry.title = groupDefs.get(i).title;
				newEntry.path = groupDefs.get(i).path;
				if (newEntry.items.size() > 0) groups.add(newEntry);
			}
		}
		for (int i = 0; i < this.categoryDefs.size(); i++) {
			PropertyEntry newEntry = new PropertyEntry("", "");
			if (this.categoryDefs.get(i).name.equals("ugs_separator")) {
				if (this.categories.size() > 0) {
					// A category separator sets index 10 on the last category kept so far.
					this.categories.get(this.categories.size() - 1).index = 10;
				}
			}
			else {
				newEntry.index = 0;
				newEntry.items.clear();
				for (int j = 0; j < this.categoryDefs.get(i).items.size(); j++) {
					newEntry.items.add(this.categoryDefs.get(i).items.get(j));
				}
				newEntry.name = this.categoryDefs.get(i).name;
				newEntry.value = this.categoryDefs.get(i).value;
				// Category items are copied without checking that they name existing groups; empty
				// categories are dropped.
				if (newEntry.items.size() > 0) this.categories.add(newEntry);
			}
		}
	}

	ArrayList<SearchResult> searchEntries(String query) {
		ArrayList<Integer> layerIndexes = new ArrayList<Integer>();
		ArrayList<SearchResult> resultItems = new ArrayList<SearchResult>();
		
		// 空白で分離
		Pattern pattern = Pattern.compile("[\t \u3000]+");
		// Splits on runs of tabs, ASCII spaces and ideographic spaces. An all-whitespace query
		// yields no words and finds nothing, while an empty query stays a single empty word that
		// every text contains.
		String[] queries = pattern.split(query, 0);

		// 分離されるということは何かしらの文字列があった
		if (queries.length > 0) {
			for (int i = 0; i < this.mapEntries.size(); i++) {
				// テキストが含まれるかチェック
				int groupIndex = groupIndexOfEntry(i);
				String text = "";
				// テキストがグループ内にあるなら、グループ名を連結する
				if (groupIndex >= 0 && groupIndex < this.groups.size()) text = normalizeName(this.groups.get(groupIndex).path);
				// The searched text is the group path followed directly by the display name, both
				// passed through normalizeName, which turns ASCII and full-width round brackets
				// into ~, so 空中写真（1974頃） and 空中写真(1974頃) match alike. Every word must occur
				// somewhere in that text.
				text += normalizeName(this.mapEntries.get(i).displayName);
				
				// テキストにすべての単語が含まれるかチェック
				boolean contained = true;
				for (int j = 0; j < queries.length; j ++) {
					if (!text.contains(normalizeName(queries[j]))) {
						contained = false;
					}
				}
				if (contained) layerIndexes.add(i);
			}
		}
		
		if (layerIndexes.size() > 0) {
			// サーチ結果をもとにSearchResultを構築
			for (int i = 0; i < layerIndexes.size(); i++) {
				
				// マップグループからタイルレイヤーを取得
				int groupIndex = groupIndexOfEntry(layerIndexes.get(i));

				// グループに属するものだけを結果に入れる
				if (groupIndex >= 0 && groupIndex < this.groups.size()) {
					String groupPath = this.groups.get(groupIndex).path;
					resultItems.add(new SearchResult(this.mapEntries.get(layerIndexes.get(i)).displayName, groupPath,
							12, -9999.0, -9999.0, 0.0, layerIndexes.get(i), -1,
							FileNames.prefectureIndex(this.mapEntries.get(layerIndexes.get(i)).displayName), 0.0));
				}
			}
		}
		return resultItems;
	}

	// 現在地の対応可能なレイヤー数
	int countLayersAt(DoublePair geoPoint) {
		// Counts entries whose saved area lies strictly inside the default box and contains the
		// point, plus custom maps with an area containing it, each map once. Entries with corners
		// at -9999 fail the box test and are not counted, unlike in buildMenu.
		int result = 0;
		DoublePair mapMin = new DoublePair(22.5, 154.5);
		DoublePair mapMax = new DoublePair(47.5, 122.0);
		for (int k = 0; k < this.mapEntries.size(); k++) {
			// 範囲が日本周辺に収まる地図
			if (mapMax.second < this.mapEntries.get(k).minCorner.second && mapMin.second > this.mapEntries.get(k).maxCorner.second) {
				if (mapMax.first > this.mapEntries.get(k).minCorner.first && mapMin.first < this.mapEntries.get(k).maxCorner.first) {
					if (geoPoint.first >= mapEntries.get(k).maxCorner.first && geoPoint.first <= mapEntries.get(k).minCorner.first && geoPoint.second >= mapEntries.get(k).minCorner.second && geoPoint.second <= mapEntries.get(k).maxCorner.second) {
						result++;
					}
				}
			}
		}
		// Custom map areas use from and to as lower and upper bounds, as in buildMenu.
		for (int k = 0; k < app.mapStore.maps.size(); k++) {
			// 領域とpointの比較
			for (int n = 0; n < app.mapStore.maps.get(k).items.size(); n++) {
				DoublePair i = app.mapStore.maps.get(k).items.get(n).from;
				DoublePair j = app.mapStore.maps.get(k).items.get(n).to;
				if (geoPoint.first < i.first) continue;
				if (geoPoint.first > j.first) continue;
				if (geoPoint.second < i.second) continue;
				if (geoPoint.second > j.second) continue;
				
				result++;
				break;
			}
		}
		return result;
	}

	// カスタムレイヤーのIDか？
	boolean isCustomLayerId(String id) {
		// Any id containing ui_custom_layer_ counts, wherever that text appears in it.
		if (id.contains("ui_custom_layer_")) return true;
		else return false;
	}

	// マップグループから指定位置のエントリを取得
	IntPair findGroupPositionOfEntry(int entryIndex) {
		// Returns (group index, position in its items) for the first group listing the entry's id,
		// or (-1, -1); buildMenu and touchRecentEntry use first as the group and treat -1 as
		// ungrouped.
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			for (int j = 0; j < this.groups.size(); j++) {
				for (int k = 0; k < this.groups.get(j).items.size(); k++) {
					if (this.groups.get(j).items.get(k).equals(this.mapEntries.get(entryIndex).id)) {
						return new IntPair(j, k);
					}
				}
			}
		}
		return new IntPair(-1, -1);
	}

	// 地図の表記ゆれに利用
	String normalizeName(String old) {
		// 括弧を~に置き換える
		return old.replaceAll("[()\uff08\uff09]", "~");
	}

	/**
	 * True exactly when the entry's hasOverlay flag is set; false out of range.
	 */
	boolean hasOverlay(int entryIndex) {
		if (entryIndex >= 0 && entryIndex < this.mapEntries.size()) {
			return this.mapEntries.get(entryIndex).hasOverlay;
		}
		else return false;
	}
	
	/**
	 * Labels a source key for the menu, searching entries in three passes like buildMenuTree. The
	 * label is the entry's display name, prefixed with its group path unless the path already
	 * contains it, then cut before the first full-width ＋: path G and name N＋X give G N. Unknown
	 * keys give "".
	 */
	String findDisplayName(String layerId) {
		int layerIndex = mapTypes.indexOfKey(layerId);
		if (layerIndex == -1) return "";
		
		String minTextFull = "";
		for (int k = 0; k < mapEntries.size(); k++) {
			if (hasOverlay(k)) continue;
			if (this.mapEntries.get(k).baseSources.get(22) == layerIndex) {
				if (isCustomLayerId(mapEntries.get(k).id)) continue;
				minTextFull = this.mapEntries.get(k).displayName;
				
				int groupIndex = groupIndexOfEntry(k);
				// グループがあれば前に付けて表記
				if (groupIndex >= 0 && groupIndex < this.groups.size()) {
					String groupName = groups.get(groupIndex).path;
					if (!groupName.contains(minTextFull)) minTextFull = groupName + " " + minTextFull;
				}
				// ＋以降を削除
				int plusIndex = minTextFull.indexOf("＋");
				if (plusIndex != -1) minTextFull = minTextFull.substring(0, plusIndex);
				return minTextFull;
			}
		}
		// 3文字目以降をタイトル名とマッチング。
		String search = layerId.substring(3);
		for (int k = 0; k < mapEntries.size(); k++) {
			if ((this.mapEntries.get(k).baseSources.get(22) == layerIndex) || (this.mapEntries.get(k).overlaySources.get(22) == layerIndex)) {
				if (isCustomLayerId(mapEntries.get(k).id)) continue;
				if (this.mapEntries.get(k).id.contains(search)) {
					minTextFull = this.mapEntries.get(k).displayName;
					
					int groupIndex = groupIndexOfEntry(k);
					// グループがあれば前に付けて表記
					if (groupIndex >= 0 && groupIndex < this.groups.size()) {
						String groupName = groups.get(groupIndex).path;
						if (!groupName.contains(minTextFull)) minTextFull = groupName + " " + minTextFull;
					}
					// ＋以降を削除
					int plusIndex = minTextFull.indexOf("＋");
					if (plusIndex != -1) minTextFull = minTextFull.substring(0, plusIndex);
					return minTextFull;
				}
			}
		}
		// 上限レイヤーも含めて検索
		for (int k = 0; k < mapEntries.size(); k++) {
			if ((this.mapEntries.get(k).baseSources.get(22) == layerIndex) || (this.mapEntries.get(k).overlaySources.get(22) == layerIndex)) {
				if (isCustomLayerId(mapEntries.get(k).id)) continue;
				minTextFull = this.mapEntries.get(k).displayName;
				
				int groupIndex = groupIndexOfEntry(k);
				// グループがあれば前に付けて表記
				if (groupIndex >= 0 && groupIndex < this.groups.size()) {
					String groupName = groups.get(groupIndex).path;
					if (!groupName.contains(minTextFull)) minTextFull = groupName + " " + minTextFull;
				}
				// ＋以降を削除
				int plusIndex = minTextFull.indexOf("＋");
				if (plusIndex != -1) minTextFull = minTextFull.substring(0, plusIndex);
				return minTextFull;
			}
		}
		return "";
	}

	// 地図リストを保存する
	void saveMapInfo() {
		// Writes version 115 in exactly the field order loadMapInfo reads, so a change on one side
		// needs the same change on the other and a new version number. Only entries from index 50
		// on are written. loadLock is held while writing, so callers must not hold it. The data
		// goes to a temporary file first and replaces MapInfo.dat only when every write succeeded,
		// so a failure midway leaves the previous file as it was.
		File destDirFile = FileNames.getFilesFile(mapDir, "MapInfo.dat");
		FileNames.ensureFilesDir(mapDir);

		// セマフォ取得
		try {
			this.loadLock.acquire();
		} catch (InterruptedException e) {
			return;
		}

		FileOutputStream fos = null;
		// The temporary file sits next to MapInfo.dat with .tmp appended, so the rename stays
		// within one directory.
		final File tmpFile = new File(destDirFile.getPath() + ".tmp");
		boolean failed = false;

		try {
			fos = new FileOutputStream(tmpFile);
		} catch (Exception e) {
			this.loadLock.release();
			return;
		}

		final BufferedOutputStream bos = new BufferedOutputStream(fos);
		final DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeInt(115);	// version
			// The count excludes the 50 fixed entries, which initDefaultEntries builds instead of
			// reading them.
			dos.writeInt(mapEntries.size() - 50);
			for (int i = 50; i < mapEntries.size(); i++) {
				dos.writeUTF(this.mapEntries.get(i).id);
				dos.writeUTF(this.mapEntries.get(i).displayName);
				dos.writeBoolean(this.mapEntries.get(i).hasOverlay);
				dos.writeInt(this.mapEntries.get(i).typeCode);
				dos.writeInt(this.mapEntries.get(i).maxZoom);
				dos.writeInt(this.mapEntries.get(i).minZoom);
				dos.writeDouble(this.mapEntries.get(i).originX);
				dos.writeDouble(this.mapEntries.get(i).originY);
				dos.writeDouble(this.mapEntries.get(i).minCorner.first);
				dos.writeDouble(this.mapEntries.get(i).minCorner.second);
				dos.writeDouble(this.mapEntries.get(i).maxCorner.first);
				dos.writeDouble(this.mapEntries.get(i).maxCorner.second);
				dos.writeUTF(this.mapEntries.get(i).description);
				dos.writeInt(this.mapEntries.get(i).opacity);

				dos.writeInt(this.mapEntries.get(i).googleMapType);

				// 下限 baseSources
				dos.writeInt(this.mapEntries.get(i).baseSources.size());
				for (int j = 0; j < this.mapEntries.get(i).baseSources.size(); j++) dos.writeInt(this.mapEntries.get(i).baseSources.get(j));
				// 上限 overlaySources
				dos.writeInt(this.mapEntries.get(i).overlaySources.size());
				for (int j = 0; j < this.mapEntries.get(i).overlaySources.size(); j++) dos.writeInt(this.mapEntries.get(i).overlaySources.get(j));
				// スケール zoomScales
				dos.writeInt(this.mapEntries.get(i).zoomScales.size());
				for (int j = 0; j < this.mapEntries.get(i).zoomScales.size(); j++) dos.writeInt(this.mapEntries.get(i).zoomScales.get(j));
				// オフセット zoomOffsets
				dos.writeInt(this.mapEntries.get(i).zoomOffsets.size());
				for (int j = 0; j < this.mapEntries.get(i).zoomOffsets.size(); j++) dos.writeInt(this.mapEntries.get(i).zoomOffsets.get(j));
			}
			dos.flush();
			// Sections follow in the order loadMapInfo expects: separator flags, styles, all
			// groups including the fixed ones, URL templates, categories, then custom styles.
			dos.writeInt(separatorFlags.size());
			for (int i = 0; i < separatorFlags.size(); i++) {
				dos.writeInt(separatorFlags.get(i));
			}
			dos.writeInt(styles.size());
			// Styles are written in the map's iteration order; loadMapInfo keys them by id again,
			// so the order carries no meaning.
			for (String j: styles.keySet()) {
				dos.writeUTF(j);
				dos.writeInt(styles.get(j).baseAlpha);
				dos.writeInt(styles.get(j).bgGamma);
				dos.writeInt(styles.get(j).mapGamma);
				dos.writeInt(styles.get(j).monoLimit);
				dos.writeInt(styles.get(j).mapColor);
				dos.writeInt(styles.get(j).bgColor);
				// ver 113
				dos.writeUTF(styles.get(j).paletteName);
			}
			dos.flush();
			dos.writeInt(groups.size());
			for (int i = 0; i < groups.size(); i++) {
				dos.writeUTF(this.groups.get(i).title);			// キー
				dos.writeUTF(this.groups.get(i).path);
				dos.writeInt(this.groups.get(i).items.size());
				for (int j = 0; j < this.groups.get(i).items.size(); j++) {
					dos.writeUTF(this.groups.get(i).items.get(j));
				}
			}
			dos.flush();
			dos.writeInt(urlTemplates.size());
			for (int i = 0; i < urlTemplates.size(); i++) {
				dos.writeUTF(this.urlTemplates.get(i).key);			// キー
				dos.writeUTF(this.urlTemplates.get(i).name);
				dos.writeUTF(this.urlTemplates.get(i).urlTemplate);
			}
			dos.flush();
			// 大分類・中分類 ver. 111
			dos.writeInt(categories.size());
			for (int i = 0; i < categories.size(); i++) {
				dos.writeUTF(categories.get(i).name);	// キー
				dos.writeUTF(categories.get(i).value);
				dos.writeInt(categories.get(i).index);
				dos.writeInt(categories.get(i).items.size());
				for (int j = 0; j < categories.get(i).items.size(); j++) {
					dos.writeUTF(categories.get(i).items.get(j));
				}
			}
			dos.flush();
			// 詳細設定カスタムマップ
			dos.writeInt(customStyles.size());
			for (String j: customStyles.keySet()) {
				dos.writeUTF(j);
				dos.writeInt(customStyles.get(j).baseAlpha);
				dos.writeInt(customStyles.get(j).bgGamma);
				dos.writeInt(customStyles.get(j).mapGamma);
				dos.writeInt(customStyles.get(j).monoLimit);
				dos.writeInt(customStyles.get(j).mapColor);
				dos.writeInt(customStyles.get(j).bgColor);
				dos.writeUTF(customStyles.get(j).paletteName);
			}
		} catch (Exception e) {
			failed = true;
			Log.d("Debug", e.toString());
		} finally {
			try {dos.flush();} catch (Exception e) {failed = true; Log.d("Debug", e.toString());}
			try {dos.close();} catch (Exception e) {failed = true; Log.d("Debug", e.toString());}
		}
		if (failed || !tmpFile.renameTo(destDirFile)) {
			Log.d("Debug", "MapInfo.dat not replaced");
			tmpFile.delete();
		}
		loadLock.release();
		
		app.driveBackupManager.onLocalFileChanged(destDirFile);
	}
	
	// カテゴリーからグループを取得
	int getCategoryEntryIndex(int categoryIndex, int entryId) {
		// Returns the group index named by the category's item at that position, or -1 when either
		// index is out of range or no group has that title.
		if (categoryIndex >= 0 && categoryIndex < this.categories.size() && entryId >= 0 && entryId < this.categories.get(categoryIndex).items.size()) {
			return indexOfGroupId(this.categories.get(categoryIndex).items.get(entryId));
		}
		return -1;
	}
	
	// スタイル設定
	void setEntryStyle(int entryIndex, int bgGamma, int mapGamma, int mapColor, int bgColor, String paletteName) {
		SettingsStore settings = SettingsStore.getInstance();
		// Entries 18 and 1 are stored in SettingsStore and saved there. Every other entry gets a
		// fresh style with baseAlpha 100 and monoLimit 192, replacing any earlier values, and the
		// map file is saved.
		if (entryIndex < 0 || entryIndex >= this.mapEntries.size()) return;
		else if (entryIndex == 18) {
			// The settings fields take the values in this pairing, which getStyleOrDefault reads
			// back: bgGamma to the alpha or rate field, mapGamma to green, mapColor to blue and
			// bgColor to red.
			settings.grcAlpha = bgGamma;
			settings.grcBlue = mapColor;
			settings.grcGreen = mapGamma;
			settings.grcRed = bgColor;
			settings.grcText = paletteName;
		}
		else if (entryIndex == 1) {
			settings.fontRate = bgGamma;
			settings.fontBlue = mapColor;
			settings.fontGreen = mapGamma;
			settings.fontRed = bgColor;
			settings.fontText = paletteName;
		}
		else {
			MapStyle newStyle = new MapStyle(100, 100, 192, 192, 0, 0, "");
			newStyle.bgGamma = bgGamma;
			newStyle.mapGamma = mapGamma;
			newStyle.mapColor = mapColor;
			newStyle.bgColor = bgColor;
			newStyle.paletteName = paletteName;
			styles.put(this.mapEntries.get(entryIndex).id, newStyle);
			saveMapInfo();
			return;
		}
		settings.save();
	}

}
