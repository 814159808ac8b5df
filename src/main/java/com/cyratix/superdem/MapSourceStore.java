/*
 * Keeps the app's table of map tile sources, each with a title, key, URL template, zoom range,
 * restricted and photo flags, and attribution, and turns a source index plus tile coordinates into
 * a tile URL. The constructor calls resetDefaults, which builds 18 built-in entries and pads the
 * list to 50. It then tries loadSources and, only if that fails, applies per-source URL overrides
 * from shared preferences by fixed index. saveSources writes version 105 in the same field order
 * that loadSources reads, then notifies app.driveBackupManager. Methods that change or persist the
 * list share one single-permit semaphore, and lookups return null, 0 or false for an out-of-range
 * index.
 */
package com.cyratix.superdem;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

/**
 * A source is identified by its position in sources: indices 0 to 17 are hard-coded in
 * loadPrefOverrides, addSourceName and getSelectableIndices, so the order of entries added in
 * resetDefaults must stay as it is.
 */
public class MapSourceStore {

    /**
     * saveSources dereferences app.driveBackupManager on every path after the file has opened, so
     * this must be assigned before any save.
     */
    SuperDemApplication app=null;

    /**
     * Folder that FileNames.getFilesFile combines with "MapSource.dat", shared by loadSources and
     * saveSources so both use the same file.
     */
    private final String folderName="MapSource"; //ファイル保存時用レコードフォルダ

    //地図ソースデータ
    public ArrayList<MapSourceEntry> sources=new ArrayList<MapSourceEntry>(); //地図ソース一覧
    /**
     * Both fields refer to one ArrayList object, and the methods here keep it that way by only
     * calling clear, add and addAll on it, never reassigning.
     */
    public ArrayList<MapSourceEntry> items=sources; // the same list, under the name the server settings use

    private final boolean readOnly=false;

    //ロック
    private final Semaphore lock=new Semaphore(1);


    //コンストラクター
    public MapSourceStore() {

        //初期地図ソース読み込み
        resetDefaults();
    }


    //プリファレンスに設定されたURLを読み込む（設定ファイルを読み込めなかったときのみ）
    private void loadPrefOverrides() {

        //プリファレンス読み取り用
        final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());

        //ロック
        try {
            // The semaphore has one permit and is not reentrant, so this must not be called while
            // the permit is held; resetDefaults releases it before getting here. Each preference
            // below replaces only urlTemplate, and only when non-empty, at a fixed index
            // (MapSource.gsimap_std goes to 1, MapSource.superdem_normal to 17); indices 13 and 15
            // have no preference key.
            lock.acquire();
        } catch (InterruptedException ignored) {
            // If the wait for the permit is interrupted, no override is applied.
            return;
        }


        //URLをプリファレンスで上書き
        //super => 17
        if (!prefs.getString("MapSource.superdem_normal","").isEmpty())sources.get(17).urlTemplate=prefs.getString("MapSource.superdem_normal","");
        //hillshade => 0
        if (!prefs.getString("MapSource.gsimap_hillshade","").isEmpty()) sources.get(0).urlTemplate=prefs.getString("MapSource.gsimap_hillshade","");
        //std => 1
        if (!prefs.getString("MapSource.gsimap_std","").isEmpty()) sources.get(1).urlTemplate=prefs.getString("MapSource.gsimap_std","");
        //pale => 2
        if (!prefs.getString("MapSource.gsimap_pale","").isEmpty()) sources.get(2).urlTemplate=prefs.getString("MapSource.gsimap_pale","");
        //relief => 3
        if (!prefs.getString("MapSource.gsimap_relief","").isEmpty()) sources.get(3).urlTemplate=prefs.getString("MapSource.gsimap_relief","");
        //seamless => 4
        if (!prefs.getString("MapSource.gsimap_ortseamless","").isEmpty()) sources.get(4).urlTemplate=prefs.getString("MapSource.gsimap_ortseamless","");
        //ort => 5
        if (!prefs.getString("MapSource.gsimap_ort","").isEmpty()) sources.get(5).urlTemplate=prefs.getString("MapSource.gsimap_ort","");
        //ort1974 => 6
        if (!prefs.getString("MapSource.gsimap_ort1974","").isEmpty()) sources.get(6).urlTemplate=prefs.getString("MapSource.gsimap_ort1974","");
        //ort1979 => 7
        if (!prefs.getString("MapSource.gsimap_ort1979","").isEmpty()) sources.get(7).urlTemplate=prefs.getString("MapSource.gsimap_ort1979","");
        //ort1984 => 8
        if (!prefs.getString("MapSource.gsimap_ort1984","").isEmpty()) sources.get(8).urlTemplate=prefs.getString("MapSource.gsimap_ort1984","");
        //ort1988 => 9
        if (!prefs.getString("MapSource.gsimap_ort1988","").isEmpty()) sources.get(9).urlTemplate=prefs.getString("MapSource.gsimap_ort1988","");
        //ort1961 => 10
        if (!prefs.getString("MapSource.gsimap_ort1961","").isEmpty()) sources.get(10).urlTemplate=prefs.getString("MapSource.gsimap_ort1961","");
        //ort1945 => 11
        if (!prefs.getString("MapSource.gsimap_ort1945","").isEmpty()) sources.get(11).urlTemplate=prefs.getString("MapSource.gsimap_ort1945","");
        //ort2004 => 12
        if (!prefs.getString("MapSource.gsimap_ort2004","").isEmpty()) sources.get(12).urlTemplate=prefs.getString("MapSource.gsimap_ort2004","");
        //ort1936 => 16
        if (!prefs.getString("MapSource.gsimap_ort1936","").isEmpty()) sources.get(16).urlTemplate=prefs.getString("MapSource.gsimap_ort1936","");
        //dem10m => 14
        if (!prefs.getString("MapSource.dem10m","").isEmpty()) sources.get(14).urlTemplate=prefs.getString("MapSource.dem10m","");

        //ロック解除
        lock.release();

    }


    //初期の地図ソースを設定する
    void resetDefaults() {


        //ロック
        try {
            // When interrupted, this returns before clearing, so a new store keeps its empty list
            // and neither the saved file nor the preferences are read.
            lock.acquire();
        } catch (InterruptedException ignored) {
            return;
        }

        //地図ソースをクリア
        sources.clear();


        //hillshade => 0
        MapSourceEntry source=new MapSourceEntry("","","","",0,0,false,false,"");
        // Every default is built empty and then filled field by field, and the order of the add
        // calls fixes its index, here 0.
        source.title="陰影"; //メニュー文字列
        source.key="us_hillshademap"; //key
        // getTileUrl substitutes the %%zoom, %%x and %%y markers; tiles are served only for zooms
        // from minZoom to maxZoom inclusive, here 5 to 15.
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/hillshademap/%%zoom/%%x/%%y.png";
        source.sourceName="";
        source.sourceInfo="";
        source.maxZoom=15;
        source.minZoom=5;
        source.restricted=false;
        source.photo=false;
        sources.add(source);


        //std => 1
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="地理院地図（新版）";
        source.key="gsinormal"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/std/%%zoom/%%x/%%y.png";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=18;
        source.minZoom=2;
        source.restricted=false;
        source.photo=false;
        sources.add(source);

        //pale => 2
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="地理院地図（淡色）";
        source.key="gsipale"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/pale/%%zoom/%%x/%%y.png";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=18;
        source.minZoom=12;
        source.restricted=false;
        source.photo=false;
        sources.add(source);

        //relief => 3
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="色別標高図";
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/relief/%%zoom/%%x/%%y.png";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.key="gsirelief"; //key
        source.maxZoom=15;
        source.minZoom=5;
        source.restricted=false;
        source.photo=false;
        sources.add(source);

        //seamless => 4
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="空中写真（シームレス）";
        source.key="gsiseamless"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/seamlessphoto/%%zoom/%%x/%%y.jpg";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=18;
        source.minZoom=2;
        source.restricted=false;
        // photo is what hasPhotoLayer reports for this index.
        source.photo=true;
        sources.add(source);

        //ort => 5
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="空中写真（最新）";
        source.key="gsiortho"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/ort/%%zoom/%%x/%%y.jpg";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=18;
        source.minZoom=2;
        source.restricted=false;
        source.photo=true;
        sources.add(source);

        //ort1974 => 6
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="空中写真（1974）";
        source.key="gsiort1974"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/gazo1/%%zoom/%%x/%%y.jpg";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=17;
        source.minZoom=10;
        source.minZoom=2;
        source.restricted=false;
        source.photo=true;
        sources.add(source);

        //ort1979 => 7
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="空中写真（1979）";
        source.key="gsiort1979"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/gazo2/%%zoom/%%x/%%y.jpg";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=17;
        source.minZoom=15;
        source.minZoom=2;
        source.restricted=false;
        source.photo=true;
        sources.add(source);

        //ort1984 => 8
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="空中写真（1984）";
        source.key="gsiort1984"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/gazo3/%%zoom/%%x/%%y.jpg";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=17;
        source.minZoom=15;
        source.minZoom=2;
        source.restricted=false;
        source.photo=true;
        sources.add(source);

        //ort1988 => 9
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="空中写真（1988）";
        source.key="gsiort1988"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/gazo4/%%zoom/%%x/%%y.jpg";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=17;
        source.minZoom=15;
        source.minZoom=2;
        source.restricted=false;
        source.photo=true;
        sources.add(source);

        //ort1961 => 10
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="空中写真（1961）";
        source.key="gsiort1961"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/ort_old10/%%zoom/%%x/%%y.png";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=17;
        source.minZoom=15;
        source.minZoom=2;
        source.restricted=false;
        source.photo=true;
        sources.add(source);

        //ort1945 => 11
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="空中写真（1945）";
        source.key="gsiort1945"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/ort_USA10/%%zoom/%%x/%%y.png";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=17;
        source.minZoom=15;
        source.minZoom=2;
        source.restricted=false;
        source.photo=true;
        sources.add(source);


        //ort2004 => 12
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="空中写真（2004）";
        source.key="gsiort2004"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/airphoto/%%zoom/%%x/%%y.png";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=18;
        source.minZoom=15;
        source.minZoom=2;
        source.restricted=false;
        source.photo=true;
        sources.add(source);

        //google 1 => 13
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="GoogleMap";
        // Entries 13 and 15 share one URL and differ only by key; getSelectableIndices hides both,
        // and loadSources raises their maxZoom to 21 when a saved value is 20 or less.
        source.key="google1"; //google map専用処理に使用する
        source.urlTemplate="http://GoogleMap.com";
        source.sourceInfo="";
        source.sourceName="";
        source.maxZoom=21;
        source.minZoom=1;
        source.restricted=false;
        source.photo=false;
        sources.add(source);

        //dem10m => 14
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="10MDEM";
        source.key="gsi10m"; //key
        // Index 14 is hidden by getSelectableIndices, but addSourceName gives it the fixed
        // attribution and the MapSource.dem10m preference can replace its URL.
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/dem/%%zoom/%%x/%%y.txt";
        source.sourceName="";
        source.sourceInfo="";
        source.maxZoom=14;
        source.minZoom=0;
        source.restricted=false;
        source.photo=false;
        sources.add(source);


        //google 2 => 15
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="GoogleMap";
        source.key="google2"; //google map専用処理に使用する
        source.urlTemplate="http://GoogleMap.com";
        source.sourceName="";
        source.sourceInfo="";
        source.maxZoom=21;
        source.minZoom=1;
        source.restricted=false;
        source.photo=false;
        sources.add(source);

        //ort1936 => 16
        source=new MapSourceEntry("","","","",0,0,false,false,"");

        source.title="空中写真（1936）";

        source.key="gsiort1936"; //key
        source.urlTemplate="https://cyberjapandata.gsi.go.jp/xyz/ort_riku10/%%zoom/%%x/%%y.png";
        source.sourceName="国土地理院";
        source.sourceInfo="";
        source.maxZoom=18;
        source.minZoom=13;
        source.minZoom=2;
        source.restricted=false;
        source.photo=true;
        sources.add(source);


        //super dem => 17
        source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.title="スーパー地形図";
        source.key="super"; //key
        source.urlTemplate="https://tiles.example/app/dem2015/YOUR_TILE_KEY/%%zoom/%%x/%%y.dat";
        source.sourceName="";
        source.sourceInfo="";
        source.maxZoom=15;
        source.minZoom=7;
        // Among the defaults, only this entry has restricted set; isRestricted(17) returns it.
        source.restricted=true;
        source.photo=false;
        sources.add(source);



        //地図ソース貯蔵庫を50に拡大
        for (int p=sources.size();p<50;p++) {
            // The 18 defaults (0 to 17) are followed by 32 filler entries, for 50 in all. A list
            // saved from this state has a count of 50, which passes loadSources' check of at least
            // 50, and trimSources cuts back to the same 50.
            sources.add(new MapSourceEntry("none","","","",0,0,false,false,""));
        }


        // The permit must be released here because loadSources and loadPrefOverrides each acquire
        // it, and holding it would block this thread forever.
        lock.release();


        //設定を読み込めなかったときはプリファレンスを読み込む
        if (!loadSources()) loadPrefOverrides();
    }


    //出典名を追加する
    public boolean addSourceName(int index,ArrayList<String> names,ArrayList<String> infos) { //ソースindex、names=出典名,infos=出典情報


        //スーパー地形図
        if (index==17) {
            // Index 17 always adds two fixed names with two empty infos and returns true, without
            // a duplicate check; every branch keeps names and infos the same length.
            names.add("サンプル地図スーパー地形");
            names.add("測量法に基づく国土地理院長承認（使用）R 5JHs 899");
            infos.add("");
            infos.add("");

        //国土地理院
        } else if (index==1 || index==2 || index==0 ||  index==3 || index==4 || index==5 || index==6 || index==7 || index==8 || index==9 || index==10 || index==11 || index==16 || index==14)
        {
            //国土地理院が既に登録されている場合は、二重に登録しない
            for (String k:names) {
                // Indices 0 to 11, 14 and 16 share one fixed attribution, added at most once.
                // Index 12 is not in this group, so it falls through to the generic branch and
                // uses its stored sourceName.
                if (k.equals("国土地理院"))
                return false;
            }
            names.add("国土地理院");
            infos.add("");

        //その他
        } else {

            try {
                // Only this branch reads sources, so only this branch takes the permit; each of
                // its exits releases it.
                lock.acquire();
            } catch (InterruptedException ignored) {
                return false;
            }

            //範囲外のインデックスは処理しない
            if (index<0 || index>=sources.size())
            {
                lock.release();
                return false;
            }

            //既に登録されている場合は、二重に登録しないこと
            for (String s:names) {
                // Duplicates are matched on the stored sourceName, so an empty name (for example
                // at index 13) is added once and later calls return false.
                if (s.equals(sources.get(index).sourceName))
                {
                    lock.release();
                    return false;
                }
            }

            //登録する
            names.add(sources.get(index).sourceName);
            infos.add(sources.get(index).sourceInfo);

            lock.release();
        }
        return true;
    }

    //ソースを追加したときの処理
    int addSource(String resId) {

        //ロック
        try {
            // Returns -1 when interrupted, with nothing added.
            lock.acquire();
        } catch (InterruptedException ignored) {
            return -1;
        }
        //地図ソースコンテナを生成
        MapSourceEntry source=new MapSourceEntry("","","","",0,0,false,false,"");
        source.key=resId; //key
        sources.add(source);
        // The new entry's index is the old size, for example 50 after resetDefaults. trimSources
        // removes every index of 50 or above, so such an entry is dropped by the next trim.
        int index=sources.size()-1;
        lock.release();

        return index; //インデックス
    }

    //50番目以降の地図ソースを破棄する
    void trimSources() {

        //ロック
        try {
            lock.acquire();
        } catch (InterruptedException ignored) {
            return;
        }
        // Lists shorter than 50 are left as they are; longer ones are cut to their first 50
        // entries.
        if (50<=sources.size()) { //地図ソースが50以上あるなら

            //50番目以降の地図ソースを削除
            ListIterator<MapSourceEntry> iter = sources.listIterator();
            while (iter.hasNext()) {
                // nextIndex is read before next, so index is the position of the element about to
                // be returned. After remove the cursor steps back, so nextIndex stays at 50 and
                // each remaining element is removed in turn; with 52 entries, positions 50 and 51
                // go.
                int index=iter.nextIndex();
                iter.next();
                if (index>=50) iter.remove();
            }
        }

        lock.release();

    }

    //除外対象を除いたインデックスリスト

    ArrayList<Integer> getSelectableIndices() {

        // Builds the indices offered for selection: every position except 13, 14, 15 and any entry
        // whose key is "us_super_xem"; filler entries are included.
        ArrayList<Integer> indices=new ArrayList<Integer>();
        for (int p=0;p<sources.size();p++) {
            if (sources.get(p).key.equals("us_super_xem") || p==14 || p==13 || p==15)//10m//google
                continue;
            indices.add(p);
        }
        return indices;
    }


    //座標変換
    //url欄に　%%bbox　と記述された場合に使用
    String getBboxParam(int tx , int ty , int zoom) {

        //タイルインデックスxyから、地理座標（緯度経度）を得る
        FileNames.LatLon ll_bottom_left=FileNames.tileToLatLon(tx,ty+1 ,zoom);
        FileNames.LatLon ll_top_right=FileNames.tileToLatLon(tx+1,ty ,zoom);
        //地理座標を投影座標に変換する
        FileNames.LatLon xy_bottom_left=FileNames.latLonToMercator(ll_bottom_left.lat,ll_bottom_left.lon);
        FileNames.LatLon xy_top_right=FileNames.latLonToMercator(ll_top_right.lat,ll_top_right.lon);

        // Writes the lat then lon field of each projected corner, bottom-left first,
        // comma-separated after "BBOX=".
        return "BBOX="+xy_bottom_left.lat+","+xy_bottom_left.lon+","+xy_top_right.lat+","+xy_top_right.lon;
    }

    //url template 内の各文字列を置換してタイルのURLを得る
    String getTileUrl(int index, int tx, int ty, int tz) { //index ,tx,y,zoom

        //タイル取得元のURLの作成
        String url;
        // The template is fetched inside the condition, so a null return (bad index or zoom
        // outside the source's range) makes the method return null.
        if (index>=0 && index<sources.size() && (url=getUrlTemplate(index,tz)) != null) {

            //URLの文字列を置換
            url=url.replace("%%zoom",Integer.toString(tz)); //タイル文字列置換
            url=url.replace("%%x",Integer.toString(tx)); //タイル文字列置換
            url=url.replace("%%y",Integer.toString(ty)); //タイル文字列置換
            //bboxが求められている場合は計算して当てはめる
            if (url.contains("%%bbox")) url=url.replace("%%bbox",getBboxParam(tx,ty,tz));
            //%#yはy値を反転して出力する
            if (url.contains("%#y")) {
                // %#y gets the row counted from the bottom. For tz=3 there are 1<<3 = 8 rows, so
                // ty=2 becomes 8-2-1 = 5.
                url=url.replace("%#y",Integer.toString((1<<tz)-ty-1));
            }
        } else {
            return null;
        }
        return url;
    }

    //key->index
    int indexOfKey(String key) {

        // Returns the first index whose key matches, or -1; duplicate keys after the first are
        // never found.
        for (int p = 0; p< sources.size(); p++) {
            if (sources.get(p).key.equals(key)) return p;
        }
        return -1;
    }

    //登録されている最小ズームを問う
    int getMinZoom(int ind) {

        // An out-of-range index gives 0 rather than throwing.
        if (ind>=0 && ind<=sources.size()-1) {
            return sources.get(ind).minZoom;
        } else {
            return 0;
        }
    }

    String getUrlTemplate(int ind,int zoom) {

        //範囲外のインデックスを指定したときは処理しない
        if (!(ind>=0 && ind<=sources.size()-1))
            return null;

        // Both bounds are inclusive. With the defaults, index 0 (5 to 15) returns its template at
        // zoom 15 and null at zoom 16.
        if (zoom>=sources.get(ind).minZoom && zoom<=sources.get(ind).maxZoom)
            return sources.get(ind).urlTemplate;
        else
            return null;
    }

    /**
     * The URL template of source ind when it has tiles at zoom, else null; the map list uses it
     * to find the nearest zoom with tiles.
     */
    String findTile(int ind, int zoom) {
        // A null result means index ind has no tiles at this zoom or does not exist.
        return getUrlTemplate(ind, zoom);
    }

    boolean isRestricted(int ind) {

        // An out-of-range index counts as not restricted.
        if (ind>=0 && ind<=sources.size()-1)
            return sources.get(ind).restricted;
        else
            return false;
    }

    //写真タイルか調べる
    boolean hasPhotoLayer(int ind) {

        // An out-of-range index counts as not a photo source.
        if (ind>=0 && ind<=sources.size()-1)
            return sources.get(ind).photo;
        else
            return false;
    }


    //-----------------------------------------------------------------------------------------
    //地図ソースファイル読み込み
    boolean loadSources() {

        // result turns true only once an entry has been read, and stays false on every early exit.
        boolean result=false;

        //ファイル
        File mapSourceFile=FileNames.getFilesFile(folderName,"MapSource.dat");

        //ロック
        try {
            // When interrupted, this returns false without touching the file, so resetDefaults
            // falls back to the preference overrides.
            lock.acquire();
        } catch (InterruptedException ignored) {
            return result;
        }

        //ファイル読み込み
        final DataInputStream mapSourceFileData;
        {
            FileInputStream mapSourceFileStream;
            try {
                // A missing or unopenable file releases the permit and returns false, leaving the
                // list unchanged.
                mapSourceFileStream = new FileInputStream(mapSourceFile);
            }catch(Exception e){
                lock.release();
                return false;
            }
            mapSourceFileData = new DataInputStream(new BufferedInputStream(mapSourceFileStream));
        }
        // A shallow copy of the list, so the restore below puts back the same entry objects.
        final ArrayList<MapSourceEntry> previous=new ArrayList<MapSourceEntry>(sources);

        try {
            //保存バージョンを取得
            int version = mapSourceFileData.readInt();

            // Accepted versions are 100 to 103 and 105 and above; 104 and anything below 100 are
            // rejected. Per entry, the fields read are key, title and URL template; sourceName
            // from 101; then max zoom, min zoom, restricted and photo; and sourceInfo from 103,
            // else "". This is the order saveSources writes.
            int entryCount;
            //地図ソースリストクリア
            if (version!=104 && version>=100) {
                //地図ソース数
                entryCount= mapSourceFileData.readInt();
                //50以上なければ何もせずに抜ける
                if (entryCount>=50)
                    sources.clear();
                else {
                    // A count below 50 is rejected before clearing; this return inside try still
                    // runs the finally block, which closes the stream and releases the permit.
                    return false;
                }
            }
            //version 104 と 100未満は読み込まない
            else {
                // Returning here also passes through finally, and the list is left as it was.
                return result;
            }

            //地図ソースを読み込む（途中で失敗したらそこで終了）
            for (int p = 0; p < entryCount; p++) {

                //地図ソースコンテナを生成
                MapSourceEntry mapSourceEntry = new MapSourceEntry("", "", "", "", 0, 0, false, false,"");

                //key
                mapSourceEntry.key = mapSourceFileData.readUTF();

                //menu name
                mapSourceEntry.title = mapSourceFileData.readUTF();

                //url_template
                mapSourceEntry.urlTemplate = mapSourceFileData.readUTF();

                //[ver101]source name
                if (version >= 101)
                    mapSourceEntry.sourceName = mapSourceFileData.readUTF();

                //max_zoom
                mapSourceEntry.maxZoom = mapSourceFileData.readInt();
                //min_zoom tiles
                mapSourceEntry.minZoom = mapSourceFileData.readInt();
                //restricted
                mapSourceEntry.restricted = mapSourceFileData.readBoolean();
                //has_photo_layer
                mapSourceEntry.photo = mapSourceFileData.readBoolean();
                //[ver103] source info
                mapSourceEntry.sourceInfo = version>=103 ? mapSourceFileData.readUTF() : "";


                //googleに関しては最大ズームを21に変更
                if ( (mapSourceEntry.key.equals("google1") || mapSourceEntry.key.equals("google2") )  && mapSourceEntry.maxZoom<=20 )
                    mapSourceEntry.maxZoom=21;

                //地図ソースデータを追加
                sources.add(mapSourceEntry);

                //1件でも読めれば成功
                result=true;
            }
        }

        catch (Exception ignored) {
            //既定の地図ソースより少なければ元に戻す
            if (sources.size()<previous.size()) {
                // A read failure after clearing leaves a partial list. If it is shorter than the
                // snapshot (for example 0 or 30 entries against 50), the snapshot is restored and
                // false is returned; if it is at least as long, the entries read so far are kept.
                // clear plus addAll keeps items pointing at the same list.
                sources.clear();
                sources.addAll(previous);
                result=false;
            }
        } finally {

            //ファイルクローズ
            try {
                // Closing in finally covers every path out of the try, including the early
                // returns.
                mapSourceFileData.close();
            } catch (Exception ignored) {}

            //ロック解除
            lock.release();

        }

        // True only if at least one entry was read and the list was not rolled back.
        return result;
    }


    //-----------------------------------------------------------------------------------------
    //地図ソースファイル保存
    void saveSources() {

        //地図ソースファイル
        File mapSourceFile=FileNames.getFilesFile(folderName,"MapSource.dat");

        //出力するディレクトリを作成する
        FileNames.ensureFilesDir(folderName);

        //ロック
        try {
            // The folder is created before the permit is taken. If interrupted, nothing is written
            // and the backup manager is not notified.
            lock.acquire();
        } catch (InterruptedException ignored) {
            return;
        }

        FileOutputStream mapSourceFileStream;
        final DataOutputStream mapSourceFileData;
        try {
            // Opening a FileOutputStream truncates any existing file. If opening fails, the method
            // returns without notifying the backup manager.
            mapSourceFileStream = new FileOutputStream(mapSourceFile);
        }catch(Exception e){
            lock.release();
            return;
        }
        //バッファリングして出力
        mapSourceFileData = new DataOutputStream(new BufferedOutputStream(mapSourceFileStream));

        //バージョン
        try {
            // Version 105 and every field, sourceName and sourceInfo included, so loadSources
            // takes its newest reading path on this file.
            mapSourceFileData.writeInt(105);

            //地図ソース数
            mapSourceFileData.writeInt(sources.size());

            //地図ソース
            for (int p = 0; p < sources.size(); p++) {

                //key
                mapSourceFileData.writeUTF(sources.get(p).key);

                //menu name
                mapSourceFileData.writeUTF(sources.get(p).title);

                //url_template
                mapSourceFileData.writeUTF(sources.get(p).urlTemplate);

                //[ver101]source name
                mapSourceFileData.writeUTF(sources.get(p).sourceName);

                //max_zoom
                mapSourceFileData.writeInt(sources.get(p).maxZoom);
                //min_zoom tiles
                mapSourceFileData.writeInt(sources.get(p).minZoom);
                //restricted
                mapSourceFileData.writeBoolean(sources.get(p).restricted);
                //has_photo_layer
                mapSourceFileData.writeBoolean(sources.get(p).photo);
                //[ver103] source info
                mapSourceFileData.writeUTF(sources.get(p).sourceInfo);
            }
        }
        catch(Exception e){
            //ファイルフラッシュ
            try {
                // After a write failure, the stream is still flushed and closed, the permit
                // released and the backup manager notified with whatever reached the file.
                mapSourceFileData.flush();
            } catch (Exception ignored1) {
                try {
                    mapSourceFileData.close();
                } catch (Exception ignored3) {
                }
                lock.release();
                app.driveBackupManager.onLocalFileChanged(mapSourceFile);
                return;
            }

            //ファイルクローズ
            try {
                mapSourceFileData.close();
            } catch (Exception ignored2) {
            }

            //ロック解除
            lock.release();
            app.driveBackupManager.onLocalFileChanged(mapSourceFile);
            return;
        }
        catch(Throwable t){
            //ファイルフラッシュ・クローズ
            try {
                // For non-Exception throwables, the same cleanup and notification run before
                // rethrowing, so the permit is never left held.
                mapSourceFileData.flush();
            } catch (Exception ignored) {}
            try {
                mapSourceFileData.close();
            } catch (Exception ignored) {}

            //ロック解除
            lock.release();
            app.driveBackupManager.onLocalFileChanged(mapSourceFile);
            // Rethrows the same throwable after cleanup.
            throw t;
        }

        //ファイルフラッシュ
        try {
            // Normal path: flush the buffered data so the file is complete before closing. A flush
            // failure still closes the file, releases the permit and notifies.
            mapSourceFileData.flush();
        }
        catch(Exception e){
            //ファイルクローズ
            try {
                mapSourceFileData.close();
            } catch (Exception ignored3) {
            }
            //ロック解除
            lock.release();
            app.driveBackupManager.onLocalFileChanged(mapSourceFile);
            return;
        }

        //ファイルクローズ
        try {
            mapSourceFileData.close();
        } catch (Exception ignored){}

        //ロック解除
        lock.release();
        // The backup manager is notified only after the file is closed and the permit released.
        app.driveBackupManager.onLocalFileChanged(mapSourceFile);
    }
}
