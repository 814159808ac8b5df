/*
 * Keeps a bounded history of map views and stores it in a binary file. Each entry holds a map id,
 * a centre coordinate, a zoom, a timestamp and a place name that is filled in later.
 * updateLocation and recordLocation compare the current map state with lastName/lastPoint/lastZoom
 * and call addEntry. addEntry first drops the entries after selectedIndex, then appends the new
 * one and starts a reverse-geocode lookup whose callback fills in the name and saves again. load
 * and save share one versioned record layout, and the one-permit semaphore guards entries, so a
 * method holding it must release it before calling save.
 */
package com.cyratix.superdem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.Semaphore;

// ステートトラッククラス。地図位置＋時刻の履歴を保持し、保存・復元を担います。
public class MapStateHolder {
	/**
	 * Must be assigned before addEntry runs or save finishes writing, since both dereference it.
	 */
	SuperDemApplication app =null;
	// 履歴に保持する地点情報のリスト（古い順）
	ArrayList<TrackInfo> entries=new ArrayList<TrackInfo>();
	// entries の最大保持数（超えると先頭を削除）
	int maxEntries=128;					// max number of entries for state history
	double searchRadius=20000;
	MapControl mapControl=null;
	NameDatabase places=null;
	MapsActivity activity=null;
	SettingsStore settings=SettingsStore.getInstance();
	GeoConverter converter=new GeoConverter();
	String historyDir="MapHistory";
	// active は履歴が有効化/動作中かの目印
	boolean active=false;
	String lastName="";				// control name corresponding to lastPoint,lastZoom
	/**
	 * The -9999 pair marks "no position"; every validity check below tests coordinates with >=
	 * -90, which this value fails.
	 */
	FileNames.DoublePair lastPoint=new FileNames.DoublePair(-9999,-9999);
	/**
	 * -1 marks "no zoom"; validity checks require zoom > 0.
	 */
	float lastZoom=-1;
	/**
	 * -1 means nothing is selected; a value below the last index makes the next addEntry drop
	 * every later entry.
	 */
	int selectedIndex=-1;
	GeoCalculator distanceCalc=new GeoCalculator();
	private UnitFormatter units = UnitFormatter.getInstance();

	// スレッド間で entries を保護するためのセマフォ（同時アクセスを防ぐ）
	final Semaphore lock=new Semaphore(1);

	// コンストラクタ: MapControl と名前データベースを受け取り、履歴管理の基礎を設定
    public MapStateHolder(MapControl mc, NameDatabase db) {
        mapControl = mc;
        places = db;
    }

	// 指定された名前と座標、ズームで履歴エントリを追加。
    // 非同期で場所名を解決し、後から entries.source を更新します。
    void addEntry(final String name, final FileNames.DoublePair type, final float zoom) {
        final TrackInfo entry = new TrackInfo(
				name,
				type,
				new Date().getTime(),
				zoom,
				"");        //delete entries after selectedIndex
        // Called before taking the lock because trimAfterSelection acquires the same one-permit
        // semaphore itself and would block forever if the permit were already held here.
        trimAfterSelection();
        //add entry
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        entries.add(entry);
        // The head is removed once the size reaches maxEntries after the add, so addEntry leaves
        // at most 127 entries with the default of 128.
        if(entries.size()>=maxEntries)entries.remove(0);
        lock.release();
        // The position is captured so the callback can find its entry later. Removing the head or
        // trimming shifts or removes entries, which is why the callback checks both the index and
        // the coordinates before writing.
        final int index = entries.size() - 1;
        //query place name in background
        final double lat=type.first;
        final double lon=type.second;
		final ResultCallback<String> callback=new ResultCallback<String>() {
			@Override
			public void onResult(String name) {
				// Guards against the list having been cleared or trimmed below this index before
				// the lookup answered.
				if(entries.size()<=index)return;
				if(entries.get(index).type.first!=lat||entries.get(index).type.second!=lon)return;	//entry removed from history
				// Results beginning with this prefix are ignored, so source stays empty and
				// describeEntry falls back to the nearest-place or coordinate text.
				if(name.startsWith("日本"))return;
				try {
					lock.acquire();
				} catch (InterruptedException e) {
					return;
				}
				entries.get(index).source=name;
				lock.release();
				//notify file change
				save();
			}
		};
		app.reverseGeocoder.lookupPlaceName(activity,type.first,type.second, callback);
        // Resets the selection so later additions do not trim the history again.
        selectedIndex=-1;
	}
    //------------------------------------------- public functions ----------------------------------------------
    //set active flag
	void setActive(boolean active){
		this.active=active;
	}
// 指定されたインデックスのエントリのラベルを生成して返します。
    FileNames.StringPair getLabels(final int index) {
        String name = "";
        String title = "";
        if (index >= 0 && index < entries.size()) {


            // Maps the stored entry id to an index, then to its group; the group path becomes the
            // name, and the group size decides whether the title is shown.
            int dmCode=mapControl.mapInfoStore.indexOfEntryId(entries.get(index).name);
            title=mapControl.mapInfoStore.getEntryName(dmCode);
            final int lcCode=mapControl.mapInfoStore.groupIndexOfEntry(dmCode);
            final int val=mapControl.mapInfoStore.getGroupSize(lcCode);
            if(lcCode>=0&&lcCode<mapControl.mapInfoStore.groups.size())name=mapControl.mapInfoStore.groups.get(lcCode).path;
            // For the listed indices below 50, a fixed label replaces both the title and the name.
            if(dmCode<50) {
                // 固定の表示名を持つ地図のみ、名前にも同じ表示名を使う
                final String fixedTitle=switch(dmCode) {
                    case 0 -> "地理院地図(標準)";
                    case 1 -> "地理院地図(標準＋地形)";
                    case 2 -> "地理院地図(淡色)";
                    case  3  -> "地理院地図(淡色＋地形)";
                    case 4 -> "空中写真(シームレス)";
                    case 5 -> "空中写真(＋地形)";
                    case 14 -> "Google Map(地図)";
                    case 15 -> "Google Map(衛星)";
                    case 17 -> "スーパー地形データ";
                    case 18 -> "スーパー＋地図";
                    case 19 -> "空中写真(＋スーパー地形)";
                    default -> null;
                };
                if(fixedTitle!=null) {
                    title=fixedTitle;
                    name=title;
                }
            }
            // The title is shown only when the group holds more than one map; for a group of size
            // 1 only the name remains.
            title=val>1?title:"";
        }
        return new FileNames.StringPair(name, title);
    }
// 指定エントリの座標に応じて近傍の地名を検索し、形式化した文字列で返します
    // （座標フォーマットや距離を加味した表示ロジック）。
    String describeEntry(final int index) {
        String result = "";
        // Returns an empty string until the place database has finished loading, and for an index
        // out of range.
        if (!places.dataLoaded) return result;
        if (index < 0 || index >= entries.size()) return result;
        //search place name
        final long location = places.tileKey(entries.get(index).type.first,entries.get(index).type.second);
        if (places.placeIndex.containsKey(location)) {
            //search places near center
            int sum = places.placeIndex.get(location).indices.size();
            double shortest = 9999999.;
            int nearest = -1;
            // Linear scan for the minimum distance, skipping bucket indices that fall outside the
            // place list.
            for (int i = 0; i < sum; i++) {
                int j = places.placeIndex.get(location).indices.get(i);
                if (j < 0 || j >= places.places.size()) continue;
                final double distance = distanceCalc.distance(places.places.get(j).latitude, places.places.get(j).longitude,entries.get(index).type.first,entries.get(index).type.second);
                if (distance < shortest) {
                    shortest = distance;
                    nearest = j;
                }
            }
            if(nearest!=-1){
                // A distance that truncates to 0 gives the bare place name.
                if((int)shortest<=0){
                    return places.places.get(nearest).name;
                }
                // Under 1000 the text is the name, "から", the rounded converted distance and the
                // "m" unit; for example, 350.4 prints as 350 if convertDistance leaves the value
                // unchanged.
                if(shortest<1000){
                    return places.places.get(nearest).name+"から"+String.format(Locale.US, "%.0f",units.convertDistance(shortest, 1))+units.distanceUnit("m");
                }
                //long distance
                if(!entries.get(index).source.equals("")){
                    return entries.get(index).source;
                }
                return places.places.get(nearest).name+"から"+String.format(Locale.US, "%.0f", units.convertDistance(shortest / 1000,0 ))+units.distanceUnit("km");
            }
        }
        //no name near position
        if(!entries.get(index).source.equals("")){
            return entries.get(index).source;
        }
        final double lat=entries.get(index).type.first;
        final double lon=entries.get(index).type.second;
        // renderMode chooses the coordinate format; any value other than 0 to 4 leaves the result
        // empty.
        switch(settings.renderMode) {
            case 0 -> {
                // Degrees, minutes, seconds and hundredths, with the hemisphere letter taken from
                // the sign and the degrees printed without it.
                FileNames.DmsDetailed latDms = FileNames.toDmsDetailed(lat);
                FileNames.DmsDetailed lonDms = FileNames.toDmsDetailed(lon);
                String u = (latDms.sign >= 0) ? "N" : "S";
                String v = (lonDms.sign >= 0) ? "E" : "W";
                result = u + String.format(Locale.US, "%d", Math.abs(latDms.degrees)) + "\u00B0" + String.format(Locale.US, "%02d", latDms.minutes) + "'" + String.format(Locale.US, "%02d", latDms.seconds) + "." + String.format(Locale.US, "%02d", latDms.hundredths) + "\"\n" +
                        v + String.format(Locale.US, "%d", Math.abs(lonDms.degrees)) + "\u00B0" + String.format(Locale.US, "%02d", lonDms.minutes) + "'" + String.format(Locale.US, "%02d", lonDms.seconds) + "." + String.format(Locale.US, "%02d", lonDms.hundredths) + "\"";
            }
            case 1 -> {
                // Degrees and decimal minutes, with the minutes printed to four decimal places.
                FileNames.DecimalCoord latDm = FileNames.toDegreeDecimal(lat);
                FileNames.DecimalCoord lonDm = FileNames.toDegreeDecimal(lon);
                String u = (latDm.sign >= 0) ? "N" : "S";
                String v = (lonDm.sign >= 0) ? "E" : "W";
                result = u + String.format(Locale.US, "%d", Math.abs(latDm.degrees)) + "\u00B0" + String.format(Locale.US, "%7.4f", latDm.minutes) + "'\n" +
                        v + String.format(Locale.US, "%d", Math.abs(lonDm.degrees)) + "\u00B0" + String.format(Locale.US, "%7.4f", lonDm.minutes) + "'";
            }
            case 2 -> {
                // Signed decimal degrees printed as hemisphere letters and absolute values to six
                // places.
                String u = (lat < 0.) ? "S" : "N";
                String v = (lon < 0.) ? "W" : "E";
                result = u + String.format(Locale.US, "%.6f", Math.abs(lat)) + "\u00B0" + "\n" +
                        v + String.format(Locale.US, "%.6f", Math.abs(lon)) + "\u00B0";
            }
            case 3 -> {
                // The zone must be selected before toGrid, which converts within that zone; p.lat
                // carries the northing and p.lon the easting.
                converter.selectZone(lat, lon);
                FileNames.LatLon p = converter.toGrid(lat, lon);
                double northing = p.lat;
                double easting = p.lon;
                if (northing < 0.) {
                    // A negative northing is shifted by 10,000,000, so -3,000,000 prints as
                    // 7000000.
                    northing += 1e7;
                }
                result = converter.zoneName + " " + String.format(Locale.US, "%06.0f", easting) + "\n" +
                        String.format(Locale.US, "%07.0f", northing);
            }
            case 4 -> {
                converter.selectZone(lat, lon);
                FileNames.LatLon p = converter.toGrid(lat, lon);
                // computeSquare works on the grid values from toGrid and fills the square letters
                // and the five-digit offsets printed below.
                converter.computeSquare(p.lat, p.lon);
                result = converter.zoneName + converter.squareLetters + String.format(Locale.US, "%05d", converter.squareEasting) + "\n" +
                        String.format(Locale.US, "%05d", converter.squareNorthing);
            }
        }
        return result;
    }
	//get state of this option
	boolean isActive(){
		return active;
	}
	//load map records
	void load(){
        File file = FileNames.getFilesFile(historyDir, "MapHistory.dat");
		FileInputStream fileIn;
		try {
			fileIn = new FileInputStream(file);
		} catch (Exception exc) {
		    // A missing or unopenable file leaves the current history untouched.
		    return;//file doesn't exist	
		}
		BufferedInputStream bufferedIn = new BufferedInputStream(fileIn);
		DataInputStream dis = new DataInputStream(bufferedIn);
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		// Resets the last state; each record read then overwrites it, so afterwards it mirrors the
		// final stored entry.
		entries.clear();;
		lastName="";
		lastPoint=new FileNames.DoublePair(-9999,-9999);
		lastZoom=-1;
		try{
			// The layout is a version int and a count, then per entry a UTF name, two doubles, a
			// long timestamp and a float zoom, plus a UTF source from version 102. A version below
			// 100 loads nothing.
			int version=dis.readInt();
	        if(version>=100){
	        	//read entries
    			int sum=dis.readInt();
				for(int i=0;i<sum;i++){
					final String name=dis.readUTF();
					final double lat=dis.readDouble();
					final double lon=dis.readDouble();
					final long timestamp=dis.readLong();
					final float length=dis.readFloat();
					String source="";
					if(version>=102){
						source=dis.readUTF();
					}
					final TrackInfo entry=new TrackInfo(name,new FileNames.DoublePair(lat,lon),timestamp,length,source);

		            entries.add(entry);
		            lastName=entry.name;
		            lastPoint=entry.type;
		            lastZoom=entry.length;
				}
	        }
		}catch (Exception exc2) {
		}finally {
			try {
				dis.close();
			} catch (Exception exc3) {
			}
		}
		// Released only after the stream is closed in the finally block. An exception part-way
		// keeps the entries read before it.
		lock.release();
	}
	//record the current map state without an explicit position
	void refresh(){
		// The sentinel makes updateLocation use the map centre.
		updateLocation(-9999,-9999);
	}
	// マップの現在状態を履歴と比較し、必要なら新しいエントリを追加してファイルに保存します。
	void updateLocation(double latitude, double longitude){
		String id = mapControl.mapInfoStore.getEntryId(mapControl.mapId);
        FileNames.DoublePair lat_lon = new FileNames.DoublePair(mapControl.centerLat,mapControl.centerLng);
		float zoom=mapControl.zoom;
		//use the given position if it is valid
		if (latitude>=-90&&longitude>=-90){
			lat_lon.first=latitude;
			lat_lon.second=longitude;
		}
		// On a map change, the view being left is appended first if it is valid and is not already
		// the last entry; then the new view is appended. With an empty history only the new view
		// is added.
		if (!id.equals(lastName)){
		    if (entries.size()>0){
		        //check consistency of lastName/lastPos/lastZoom and history
		        if(entries.get(entries.size() -1).name.equals(lastName)&&
		           entries.get(entries.size() -1).type.first==lastPoint.first&&
		           entries.get(entries.size() -1).type.second==lastPoint.second&&
		           entries.get(entries.size() -1).length==lastZoom){
		            //already added last state
		        }else{
		            if (lastPoint.first>=-90&&lastPoint.second>=-90&&lastZoom>0)addEntry(lastName,lastPoint,lastZoom);
		        }
		    }
		    // 現在の状態を新しいエントリとして追加
		    addEntry(id,lat_lon,zoom);
		}else {
			// On the same map, nothing happens when the position and zoom are unchanged. Otherwise
			// only the view being left is recorded, and the current view just becomes the new last
			// state.
			if (lat_lon.first==lastPoint.first&&lat_lon.second==lastPoint.second&&zoom==lastZoom)return;//no movement
			if (entries.size() > 0) {
				//check consistency of lastName/lastPos/lastZoom and history
				if (entries.get(entries.size() -1).name.equals(lastName)&&
						entries.get(entries.size() -1).type.first==lastPoint.first&&
						entries.get(entries.size() -1).type.second==lastPoint.second&&
						entries.get(entries.size() -1).length==lastZoom){//already added last state
				}else{
				if (!(lastPoint.first >= -90 && lastPoint.second >= -90 && lastZoom > 0))return;
				addEntry(lastName, lastPoint, lastZoom);
				}
			}else{
				// 地図移動（スクロール/ズーム）。
				if (!(lastPoint.first >= -90 && lastPoint.second >= -90 && lastZoom > 0))return;
				addEntry(lastName, lastPoint, lastZoom);
			}
		}
		// Saves before updating the last state, so the file holds what was appended above.
		save();
        lastName=id;
        lastPoint=lat_lon;
        lastZoom=zoom;
	}
	// 選択中のインデックスを設定します。範囲外の値は無視します。
	void setSelectedIndex(int index){
		// Out-of-range values, including -1, are ignored, so a selection can only be cleared by
		// addEntry or trimAfterSelection.
		if(index<0||index>=entries.size())return;
		selectedIndex=index;
	}
	//add the current state to history unless it is unchanged
	void recordLocation(double latitude, double longitude) {
	    //check change of location
        String id = mapControl.mapInfoStore.getEntryId(mapControl.mapId);
        FileNames.DoublePair lat_lon = new FileNames.DoublePair(mapControl.centerLat,mapControl.centerLng);
        float zoom=mapControl.zoom;
        if (latitude>=-90&&longitude>=-90){
            lat_lon.first=latitude;
            lat_lon.second=longitude;
        }
        // Unlike updateLocation, this appends the current view itself, skipping it when it equals
        // the last entry or is invalid.
        if (entries.size()>0){
            if(entries.get(entries.size() -1).name.equals(id)&&
                    entries.get(entries.size() -1).type.first==lat_lon.first&&
                    entries.get(entries.size() -1).type.second==lat_lon.second&&
                    entries.get(entries.size() -1).length==zoom)return;//no change
            if (!(lat_lon.first>=-90&&lat_lon.second>=-90&&zoom>0))return;
        }else if (!(lat_lon.first>=-90&&lat_lon.second>=-90&&zoom>0))return;
        addEntry(id,lat_lon,zoom);
        save();
        lastName=id;
        lastPoint=lat_lon;
        lastZoom=zoom;
	}
    // 選択された位置より後ろの履歴を削除します。
    void trimAfterSelection(){
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			return;
		}
        // Trims only when the selection is before the last entry; with 5 entries and selectedIndex
        // 2, indices 3 and 4 are removed, leaving 3.
        if(selectedIndex>=0&&selectedIndex<entries.size()-1){
			//delete entries after selectedIndex
			final ListIterator<TrackInfo> it = entries.listIterator();
			while(it.hasNext()) {
				int i = it.nextIndex();
				it.next();
				if (i >= (selectedIndex + 1) ) it.remove();
			}
			selectedIndex=-1;
			// The permit is released so save can take it, then taken again so the release at the
			// end stays balanced.
			lock.release();
			save();
			try {
				lock.acquire();
			} catch (InterruptedException e) {
				return;
			}
        }
		lock.release();
    }    
	//delete all entries
	void clear(){
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		// Clearing the last state makes the next updateLocation treat any map id as a change; the
		// save below then deletes the file because the list is empty.
		entries.clear();
		lastName="";
		lastPoint=new FileNames.DoublePair(-9999,-9999);
		lastZoom=-1;
		lock.release();
		save();
	}

	// 履歴をバイナリ形式でファイルに保存。
	void save() {
		// The file is opened, and so truncated, before the emptiness check; an empty history
		// deletes the file, and no backup notification is sent.
		File file = FileNames.getFilesFile(historyDir, "MapHistory.dat");
        FileNames.ensureFilesDir(historyDir);
		FileOutputStream fileOut;
		try {
			fileOut = new FileOutputStream(file);
		} catch (Exception exc) {
			// 開けない場合は保存を中止
			return;
		}
		BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
        DataOutputStream dos = new DataOutputStream(bufferedOut);
		if (entries.size()==0){
			try {
				dos.close();
			} catch (Exception exc) {
			}
			file.delete();//no data to save
			return;
		}
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		boolean saved = true;
		try {
			// Version 102 writes the source field, which load reads only for versions of 102 and
			// above.
			final int version=102;
			dos.writeInt(version);
			//write entries
			dos.writeInt(entries.size());
			for(int i=0;i<entries.size();i++){
				dos.writeUTF(entries.get(i).name);
				dos.writeDouble(entries.get(i).type.first);
				dos.writeDouble(entries.get(i).type.second);
				dos.writeLong(entries.get(i).timestamp);
				dos.writeFloat(entries.get(i).length);
				dos.writeUTF(entries.get(i).source);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// On a write or close error the file may be left partly written, and the notification
			// below is skipped.
			saved = false;
		}
		try {
			dos.close();
		} catch (Exception exc) {
			exc.printStackTrace();
			saved = false;
		}
		lock.release();
        // Listeners are notified only after a complete, non-empty save.
        if (saved) app.driveBackupManager.onLocalFileChanged(file);
	}
	/**
	 * Sets the point and zoom that updateLocation treats as the view being left; lastName is not
	 * changed.
	 */
	void setLastPosition(double lat,double lon,float zoom){
		lastPoint = new FileNames.DoublePair(lat,lon);
		lastZoom = zoom;
	}
}
