/*
 * Keeps a tree of named folders as a map from integer id to an item holding a parent id and a
 * visible flag, rooted at the virtual id 0. Ids 1–3 and 21–23 are built-in top-level folders that
 * are re-created on every load. addItem hands out ids from 101 upward, and only those ids are
 * written to GPSFolder.dat by save and read back by load, which then drops items whose parent
 * chain does not reach 0. Imported JSON folders are first collected in a separate map and then
 * turned into items under a new root below folder 1, 2 or 3, chosen by the JSON key, and
 * writeFolder produces the same JSON shape. The recursive ancestor and descendant searches share a
 * depth counter that the public wrappers reset before each search.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderTree
{

	/**
	 * Must be set before a save that succeeds, because save then calls its backup manager;
	 * writeFolder also reads its folder table.
	 */
	SuperDemApplication application=null;

	String dirName = "GPSData";
	/**
	 * Keyed by item id: ids below 101 are built-in folders, and ids of 101 and up are user or
	 * imported folders.
	 */
	HashMap<Integer, FolderItem> items = new HashMap<Integer, FolderItem>();

	//
	//深さ制限
	//
	int maxDepth = 1024;
	/**
	 * Current recursion depth of isDescendantOf and isAncestorOf; once it reaches maxDepth the
	 * search answers false, which also ends the climb around a cyclic parent chain.
	 */
	int depth = 0;
	//
	//インポートしたJSONのフォルダー
	//
	HashMap<Integer, GpxFolder> folders = new HashMap<Integer, GpxFolder>();

	/**
	 * Item ids of the most recent import roots made by addRootFolder for points, routes and
	 * tracks.
	 */
	int wptRootId = 0;
	int rteRootId = 0;
	int trkRootId = 0;

	/**
	 * Type codes 0 track, 1 route, 2 point; importJson, writeFolder and addRootFolder use the same
	 * numbers as literals.
	 */
	private final int typeTrack = 0;
	private final int typeRoute = 1;
	private final int typePoint = 2;
	private final int typeAll = 3;


	public FolderTree(){
		// Defaults come first, so the tree still has its built-in folders when GPSFolder.dat
		// cannot be opened and load returns early.
		addDefaultItems();
		load();
	}

	//p の子孫に id が含まれるか
	private boolean isDescendantOf(int p, int id){
		if(++depth >= maxDepth) return false; //深さ制限

		// Scans every item for children of p and recurses into each one, answering true as soon as
		// id turns up at any level below p.
		Iterator<Integer> i = items.keySet().iterator();
		while(i.hasNext()){
			int j = i.next();
			if(items.get(j).parent == p){
				if(j == id) {
					depth--;
					return true;
				}
				if(isDescendantOf(j, id)){
					depth--;
					return true;
				}
			}
		}
		depth--;
		return false;
	}

	//p が id 自身またはその先祖か
	private boolean isAncestorOf(int id, int p){
		if(++depth >= maxDepth) return false; //深さ制限

		if(id == p){
			depth--; //正常にリターンするときはデクリメントする
			return true;
		}

		// Climbs one step from id to its parent; an id not in items ends the climb with false.
		// Example: 105 with parent 104 and 104 with parent 3, isAncestor(105, 3) goes 105 → 104 →
		// 3 and matches.
		Iterator<Integer> i = items.keySet().iterator();
		while(i.hasNext()){
			int j = i.next();
			if(j == id){
				if(isAncestorOf(items.get(j).parent, p)){
					depth--;
					return true;
				}
			}
		}
		depth--;
		return false;
	}


	void toggleVisible(int id){
		if(items.containsKey(id)) {
			items.get(id).visible = !items.get(id).visible;
		}
	}

	FileNames.IntResult addItem(String n, int parent) {
		FolderItem item = new FolderItem("", 0, true);

		int newId;
		// Takes the lowest free id in 101..0xFFFF, so ids freed by removeItem are reused; when all
		// are taken it returns success false with value -1. The parent is stored without checking
		// that it exists.
		for(newId = 101; newId < 0x10000; ++newId)
		{
			if(items.containsKey(newId) == false)
			{
				item.name = n;
				item.parent = parent;
				item.visible = true;
				items.put(newId, item);
				return new FileNames.IntResult(true, newId);
			}
		}
		return new FileNames.IntResult(false, -1);
	}

	//深さをリセットしてから探索
	boolean isDescendant(int p, int id){
		resetDepth();
		return isDescendantOf(p, id);
	}

	//深さをリセットしてから探索
	boolean isAncestor(int id, int p){
		resetDepth();
		return isAncestorOf(id, p);
	}

	boolean contains(int id){
		if(items.containsKey(id) == false)
		{
			return false;
		}
		return true;
	}

	boolean canMove(int id, int target){
		if(items.containsKey(id) == false){
		    return false; //自身が存在しない
        }

		//全データ表示用フォルダーと対応する既定フォルダーの組は許可
		if(id == 23 && target == 3) return true;
		if(id == 22 && target == 2) return true;
		if(id == 21 && target == 1) return true;

		// A move under itself or a descendant would form a cycle; e.g. with 105 under 104,
		// canMove(104, 105) is false. The target's existence is not checked here, but setParent
		// ignores a missing target.
		if(id == target || isDescendant(id, target)){ //移動先が移動対象自身またはその子孫なら不可
			return false;
		}

		return true;
	}

	void pruneOrphans() //自身が親である要素と、先祖にID=0を含まない要素を除く。
	{
		resetDepth();
		Iterator<Integer> i = items.keySet().iterator();

		while(i.hasNext())
		{
			int id = i.next();
			// An item stays only if it is not its own parent and its parent chain reaches 0. A
			// dangling parent fails this test, and so does a cycle such as 105 ↔ 106, which climbs
			// until maxDepth. Removal goes through the iterator, so the scan can go on.
			if(id != items.get(id).parent && isAncestor(items.get(id).parent, 0)) continue;
			{
				i.remove();
			}
		}
	}

	void resetDepth(){
		depth = 0;
	}

	void removeItem(int id){
		if(items.containsKey(id)){
		    // Only this entry goes; its children keep the old parent id, so after a save and load
		    // pruneOrphans drops them.
		    items.remove(id);
        }
	}

	void setVisible(int id, boolean visible){
		if(items.containsKey(id)) items.get(id).visible = visible;
	}

	void collectDescendants(int id, HashMap<Integer, Boolean> descendants){
		Iterator<Integer> i = items.keySet().iterator();

		// Adds every item below id at any depth, but not id itself; repeated ids collapse as map
		// keys.
		while(i.hasNext()){
			int j = i.next();
			if(items.get(j).parent == id){
				descendants.put(j, true);
				collectDescendants(j, descendants); //再帰
			}
		}
	}

	String getName(int id){
		if(items.containsKey(id)){
			return items.get(id).name;
		}else{
			return "";
		}
	}

	int getParent(int id){
		if(items.containsKey(id)){
			return items.get(id).parent;
		}else{
			return -1;
		}
	}

	void collectAncestors(int id, HashMap<Integer, Boolean> ancestors){
		// Stops before 0, so the virtual root is never added; e.g. 105 → 104 → 3 → 0 gives {104,
		// 3}. A missing id adds nothing.
		if(items.containsKey(id) == false || items.get(id).parent == 0) return;
		ancestors.put(items.get(id).parent, true);
		collectAncestors(items.get(id).parent, ancestors); //再帰
	}

	//子フォルダーの同定のために親IDも考慮する
	int findId(String name, int parent){
		Iterator<Integer> i = items.keySet().iterator();
		while(i.hasNext()){
			int j = i.next();
			// When several siblings share a name, the first one in hash order is returned; -1
			// means none matched.
			if(items.get(j).name.equals(name) && items.get(j).parent == parent) return j;
		}
		return -1;
	}

	boolean hasChildren(int id){
		Iterator<Integer> i = items.keySet().iterator();
		while(i.hasNext()){
			if(items.get(i.next()).parent == id) return true;
		}
		return false;
	}

	void addDefaultItems(){
		// Ids 1–3 are the point, route and track folders, and 21–23 are the matching all-data view
		// folders. All of them are top-level under 0, and canMove lets each 2x folder go under its
		// 1–3 partner.
		FolderItem i = new FolderItem("ポイント", 0, true);
		items.put(1, i);
		i = new FolderItem("ルート", 0, true);
		items.put(2, i);
		i = new FolderItem("トラック", 0, true);
		items.put(3, i);

		i = new FolderItem("すべてのポイント (全データ表示用)", 0, true);
		items.put(21, i);
		i = new FolderItem("すべてのルート (全データ表示用)", 0, true);
		items.put(22, i);
		i = new FolderItem("すべてのトラック (全データ表示用)", 0, true);
		items.put(23, i);
	}

	void addFolderChildren(int p, int id){
		Iterator<Integer> i = folders.keySet().iterator();
		while(i.hasNext()){
			int j = i.next();
			// For each imported folder whose JSON parent is p, creates an item under item id,
			// records that item id and recurses with the folder's JSON id. If addItem fails, that
			// folder and its subtree are skipped.
			if(folders.get(j).parent == p){
				FileNames.IntResult f = addItem(folders.get(j).name, id);
				if(f.success){
					folders.get(j).itemId = f.value;
					addFolderChildren(j, f.value); //再帰
				}
			}
		}
	}

	boolean importJson(String str, String path){
		folders.clear();
		String rootName = "Import(" + path + ")";
		int type;

		try{
			JSONObject jo = new JSONObject(str);
			JSONArray folder = null;
			type = 2; //デフォルトをポイントにするとOK

			try{ //ここで対応するキーがなければ例外が発生するからtry-catch文で処理。
			// Keys are tried in the order wpt_folder, rte_folder, trk_folder, so only the first
			// one present is used, with type set to 2, 1 or 0 to match.
			folder = jo.getJSONArray("wpt_folder");
			}catch (Exception e){
				try{
					folder = jo.getJSONArray("rte_folder");
					type = 1;
				}catch (Exception f){
					try{
						folder = jo.getJSONArray("trk_folder");
						type = 0;
					}catch (Exception g){
						; //do nothing.
					}
				}
			}

			if (folder == null){
				return false;
			}

			for (int i = 0; i < folder.length(); i++) {
				jo = folder.getJSONObject(i);
				// Each element needs integer id and parent values and a string name; a missing one
				// throws, and the import returns false with folders partly filled.
				int id = jo.getInt("id");
				String name = jo.getString("name");
				int parent = jo.getInt("parent");
				GpxFolder g = new GpxFolder(name, parent, id, -1);
				folders.put(g.id, g);
			}

			save();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		// Example: a wpt_folder array {id 5, parent 1}, {id 6, parent 5} yields an "Import(path)"
		// item under folder 1, then folder 5's item under it and folder 6's item under that.
		addRootFolder(rootName, type);
		return true;
	}

	void writeFolder(BufferedWriter bw, int folderId, HashMap<Integer, Boolean> ids, int type){

		// The set starts with folderId plus all its descendants; entries the caller already put in
		// ids are written too.
		ids.put(folderId, true);
		application.gpsData.categoryTable.collectDescendants(folderId, ids);
		Iterator<Integer> i = ids.keySet().iterator();
		boolean first = true;

		while(i.hasNext()){
			int k = i.next();
			String fname = application.gpsData.categoryTable.getName(k);
			int p = application.gpsData.categoryTable.getParent(k);
			// The top folder's parent becomes 1, 2 or 3 by type, which is where addRootFolder
			// starts after an import, so a re-import hangs this folder under the new Import root.
			if(k == folderId){
				if(type == 2){
					p = 1;
				}else if(type == 1){
					p = 2;
				}else if(type == 0){
					p = 3;
				}
			}

			StringBuilder sb = new StringBuilder();

			// Output is {"wpt_folder": [{"id": k, "name": "...", "parent": p}, ...]}, the array
			// importJson reads. Locale.US keeps the digits ASCII, and JSONObject.quote escapes the
			// name.
			if(first){
				sb.append("{");
				if (type == 2) {
					sb.append("\"wpt_folder\": ");
				}else if(type == 1) {
					sb.append("\"rte_folder\": ");
				}else if(type == 0) {
					sb.append("\"trk_folder\": ");
				}
				sb.append("[\n");
			}else{
				sb.append(",\n");
			}

			sb.append("{").append("\"id\": ").append(String.format(Locale.US, "%d", k)).append(",\n");
			sb.append("\"name\": ").append(JSONObject.quote(fname)).append(",\n");
			sb.append("\"parent\": ").append(String.format(Locale.US, "%d", p)).append("}");

			try{
				bw.write(sb.toString());
				first = false;
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
		}

		if(first == false){
			try{
				bw.write("]\n}");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	void addRootFolder(String str, int type){
		// Type 2 puts the new root item under folder 1, type 1 under 2 and type 0 under 3. A
		// folder entry with that number as JSON id and the root's item id is added, and
		// addFolderChildren hangs the imported folders parented to that number under the root. Any
		// other type returns without saving.
		if(type == 2){
			FileNames.IntResult f = addItem(str, 1);
			if(f.success == false) return;
			wptRootId = f.value;
			GpxFolder g = new GpxFolder(str, 0, 1, wptRootId); //新規生成し追加する
			folders.put(g.id, g);
			addFolderChildren(1, f.value);
		}else if(type == 1){
			FileNames.IntResult f = addItem(str, 2);
			if(f.success == false) return;
			rteRootId = f.value;
			GpxFolder g = new GpxFolder(str, 0, 2, rteRootId); //新規生成し追加する
			folders.put(g.id, g);
			addFolderChildren(2, f.value);
		}else if(type == 0){
			FileNames.IntResult f = addItem(str, 3);
			if(f.success == false) return;
			trkRootId = f.value;
			GpxFolder g = new GpxFolder(str, 0, 3, trkRootId); //新規生成し追加する
			folders.put(g.id, g);
			addFolderChildren(3, f.value);
		}else{ //エラー用
			return;
		}
		save();
	}

	void load(){

		File file = FileNames.getFilesFile(dirName, "GPSFolder.dat");
		FileInputStream stream;
		try{
			stream = new FileInputStream(file);
		}catch(Exception e){
			return;
		}

		BufferedInputStream bis = new BufferedInputStream(stream);
		DataInputStream dis = new DataInputStream(bis);

		try{
			// Items are cleared only after the file has opened, so a missing file keeps the tree
			// as it was.
			items.clear();
			addDefaultItems();
			// File layout is version, count, then per item an int id, UTF name, int parent and,
			// from version 102, a visible boolean. Older files leave visible true, versions below
			// 100 add nothing, and a read error keeps the items read so far.
			int version = dis.readInt();
			if(version >= 100){
				int count = dis.readInt();
				for(int i = 0; i < count; ++i){
					FolderItem item = new FolderItem("", 0, true);
					int id = dis.readInt();
					item.name = dis.readUTF();
					item.parent = dis.readInt();
					if(version >= 102) item.visible = dis.readBoolean();
					items.put(id, item);
				}
			}
		}catch(Exception e){
		}finally{
			try {
				dis.close();
			}catch (Exception e){
			}
		}
		// Runs even after a read error, dropping entries whose parents were never read.
		pruneOrphans();
	}

	void setParent(int id, int target){
		// Both ids must exist; there is no cycle check here, since canMove holds that rule.
		if(items.containsKey(target) == false || items.containsKey(id) == false) return;
		items.get(id).parent = target;
	}

	void setName(int id, String name){
		if(items.containsKey(id)) items.get(id).name = name;
	}

	void save(){

		FileNames.ensureFilesDir(dirName);
		File file = FileNames.getFilesFile(dirName, "GPSFolder.dat");
		FileOutputStream stream;
		try{
			stream = new FileOutputStream(file);
		}catch(Exception e){
			return;
		}
		BufferedOutputStream bos = new BufferedOutputStream(stream);
		DataOutputStream dos = new DataOutputStream(bos);

		boolean written = false;
		try{
			// Writes version 102, the layout load reads. The count is taken first over ids ≥ 101,
			// because built-in ids are skipped below and re-created by addDefaultItems.
			dos.writeInt(102);
			int count = 0;
			for(int key : items.keySet()){
				if(key >= 101) ++count;
			}
			dos.writeInt(count);
			Iterator<Integer> i = items.keySet().iterator();
			while(i.hasNext()){
				int id = i.next();
				if(id < 101){
					continue;
				}
				dos.writeInt(id);
				dos.writeUTF(items.get(id).name);
				dos.writeInt(items.get(id).parent);
				dos.writeBoolean(items.get(id).visible);
			}
			dos.flush();
			written = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				dos.close();
			}catch(Exception e){
			}
		}
		// The backup manager is told only after the data was flushed without error.
		if(written) application.driveBackupManager.onLocalFileChanged(file);
	}
}
