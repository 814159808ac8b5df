/*
 * Supplies 256-pixel map tiles for a zoom level and tile coordinate, and enlarges them to 512
 * pixels unless isMag2 is set. Tiles at zoom 7 and 9 come from bundled asset files whose entries
 * are XOR-masked with their coordinate key. Tiles at other zooms come from a disk cache indexed in
 * BundleSuperCache.dat, falling back to an HTTPS download that is saved in the background; those
 * bytes are passed through mapControl.decryptTile. Zoom 8 tiles are cut from a zoom 7 parent and
 * tiles at zoom 12 and above from a zoom 11 parent, then scaled up. The constructor loads only the
 * cache index, so loadBundle7Index and loadBundle9Index must run before the bundled zooms can
 * return tiles.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

public class TileBundleCache {
    /**
     * The upper limit for the disk cache, 250 MiB, which trimCache may lower further when free
     * space is short.
     */
    final long maxCacheSize = 250L* 1024L * 1024L;
    MapControl mapControl = null;
    String cacheDirName = "BundleSuperDem";
    Bitmap blankTile = null;
    SettingsStore settings = SettingsStore.getInstance();
    /**
     * Maps a packed tile key to the file, timestamp and size of its cached copy; readCachedBytes,
     * clearCache and trimCache all use it.
     */
    HashMap<Long, TileFileInfo> entries = new HashMap<Long, TileFileInfo>();
    /**
     * The sum of the sizes in entries; loadCacheIndex adds to it, and clearCache and trimCache
     * reset or reduce it.
     */
    long totalSize = 0;

    private int bundle7Count = 0;
    private boolean hasBundle7 = false;
    /**
     * Maps the coordinate key to an entry holding that key, the byte offset in bundle7File and the
     * byte length.
     */
    private HashMap<Integer, FileNames.IntTriple> bundle7Index = new HashMap<Integer, FileNames.IntTriple>();
    private File bundle7File = null;

    private int bundle9Count = 0;
    private boolean hasBundle9 = false;
    private HashMap<Integer, FileNames.IntTriple> bundle9Index = new HashMap<Integer, FileNames.IntTriple>();
    private File bundle9File = null;

    Date lastAccess = new Date();
    /**
     * A single permit, so readCachedBytes and clearCache never run at the same time.
     */
    final Semaphore lock = new Semaphore(1);

    public TileBundleCache(MapControl mapControl) {
        this.mapControl = mapControl;
        loadCacheIndex();
    }

    //256ピクセルのビットマップから一部を切り出して拡大する
    private Bitmap cropTile(int offsetx, int offsety, int scale, boolean isMag2, Bitmap bm) {
        // Each parent pixel covers scale child tiles per side. For example, with scale 4 and
        // offset (3,1), the code takes the 64x64 square starting at (192,64) and stretches it to
        // 256 pixels, or to 512 pixels when isMag2 is false.
        int newSize = 256 / scale;
        Bitmap newBitmap = Bitmap.createBitmap(bm, offsetx * newSize, offsety * newSize, newSize, newSize);
        if (isMag2) {
            newBitmap = Bitmap.createScaledBitmap(newBitmap, 256, 256, true);
        } else {
            newBitmap = Bitmap.createScaledBitmap(newBitmap, 512, 512, true);
        }
        return newBitmap;
    }

    //空間Ｚ座標からタイル画像を読み込む
    //オフラインの場合もあるため、各自で適切にデフォルト画像でうめること。
    private Bitmap loadTile(int x, int y, int z) {
        // Zooms 7 and 9 are served only from the bundles and never use the disk cache or the
        // network.
        if (z == 7) {
            return loadFromBundle7(x, y);
        }
        if (z == 9) {
            return loadFromBundle9(x, y);
        }
        int baseType = mapControl.mapInfoStore.mapTypes.indexOfKey("super");
        // If the "super" key is missing from mapTypes, map type 3 is used instead.
        if (baseType == -1) {
            baseType = 3;
        }
        long packedKey = FileNames.packTileKey(baseType, z, x, y);
        String tileUrl = mapControl.mapInfoStore.mapTypes.getTileUrl(baseType, x, y, z);//タイルのURL。対象外の場合はnullになる
        if (tileUrl == null) {
            return null;
        }
        byte buff[] = readCachedBytes(packedKey);
        if (buff == null) {
            // With showLabels set, a cache miss returns null without downloading.
            if (settings.showLabels) {
                return null;
            }
            //ローカルキャッシュがないのでWEBから読み込む
            buff = FileNames.downloadHttps(tileUrl);
            if (buff == null) {
                // A failed download gives blankTile instead of null, so the caller is not left
                // with an empty result.
                return blankTile;
            } else {
                //WEBから取得した場合、ローカルキャッシュに書き込む
                saveTileAsync(FileNames.packTileKey(baseType, z, x, y), buff);
            }
        }
        // Bytes from the cache and from the download both go through decryptTile, so the cache
        // stores exactly what was downloaded.
        return mapControl.decryptTile(buff, x, y);
    }

    //指定したキャッシュファイルが存在するか判定
    private boolean isCachedFile(String fileName) {
        File f = new File(cacheDirName, fileName);
        return FileNames.isNotCached(f.getName());
    }

    //指定されたファイル名を読み込む
    private byte[] readFile(String filesFileName) {
        DataInputStream stream = null;
        File f = FileNames.getFilesFile(cacheDirName, filesFileName);
        // The whole file is read into a single buffer sized from the file length; the method
        // returns null if the file can't be opened or the read throws.
        int length = (int) f.length();

        try {
            stream = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        } catch (Exception e) {
            return null;
        }

        byte buff[] = new byte[length];
        try {
            stream.read(buff, 0, buff.length);
        } catch (Throwable e) {
            buff = null;
        } finally {
            try { stream.close(); } catch (Exception e) {}
        }
        return buff;
    }

    //256ピクセルのビットマップから境界を含めて一部を切り出して拡大する
    private Bitmap cropTileWithMargin(int offsetx, int offsety, int scale, boolean isMag2, Bitmap bitmap) {
        // Widens the crop by one source pixel on each inner side. With smoothing on, the edge
        // pixels then blend with the neighbouring pixels instead of stopping at the crop boundary,
        // and the extra border is cut off after scaling.
        int newSize = 256 / scale;

        //クロップするサイズを計算する。
        int newW = newSize;
        int newH = newSize;
        int x = offsetx * newSize;
        int y = offsety * newSize;
        int goffX = 0;
        int goffY = 0;
        // A left neighbour exists only when the crop is not at x 0. One pixel is taken on the
        // left, and goffX=scale later drops that pixel once it has been enlarged to scale pixels.
        if (x != 0) {
            x--;
            newW++;
            goffX += scale;
        }
        if (y != 0) {
            y--;
            newH++;
            goffY += scale;
        }
        // Adds a right-hand pixel only while it stays inside the 256-pixel source. For example,
        // with scale 4 and offset (1,0), the crop becomes (63,0,66,65), is scaled to 264x260, and
        // is then cut to 256x256 at (4,0).
        if (x + newW + 1 < 256) {
            newW++;
        }
        if (y + newH + 1 < 256) {
            newH++;
        }

        //境界部分を拡大付きでクロップする。
        bitmap = Bitmap.createBitmap(bitmap, x, y, newW, newH);
        bitmap = Bitmap.createScaledBitmap(bitmap, newW * scale, newH * scale, true);
        // The scaled bitmap is always at least goff+256 on each side, so this final cut is exactly
        // one child tile at 256 pixels.
        bitmap = Bitmap.createBitmap(bitmap, goffX, goffY, 256, 256);
        if (isMag2) {
            ;
        } else {
            bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
        }

        return bitmap;
    }

    //ファイルを削除する。成功した場合は true を返す
    private boolean deleteFile(String filesFileName) {
        File f = FileNames.getFilesFile(cacheDirName, filesFileName);
        return f.delete();
    }

    //アセットをキャッシュディレクトリにコピーする
    File copyAssetToCache(String fileName) {
        InputStream in = null;
        FileOutputStream out = null;
        File outFile = null;
        try {
            in = AppContext.getInstance().getContext().getAssets().open(fileName);

            File cacheDir = AppContext.getInstance().getContext().getCacheDir();
            cacheDir.mkdirs();
            outFile = new File(cacheDir, fileName);
            // Any existing copy is deleted first, so each call writes a fresh copy of the asset.
            if (outFile.exists()) {
                outFile.delete();
            }
            out = new FileOutputStream(outFile);

            try {
                int size;
                byte[] buf = new byte[1024];
                while((size = in.read(buf)) != -1) {
                    out.write(buf, 0, size);
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e("Debug", "Failed reading asset", e);
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) {
                    Log.e("Debug", "Failed reading asset2", e);
                }
            }
        }
        return outFile;
    }

    //ストリームから4バイト整数（リトルエンディアン）を読み出す
    int readLittleEndianInt(DataInputStream in) {
        // Assembles four bytes with the lowest byte first. For example, the bytes 01 02 00 00 give
        // 513. Any read failure, including reaching the end of the stream, returns 0.
        int ret = 0;
        try {
            ret += in.readByte() & 0xff;
            ret += (in.readByte() << 8) & 0xffff;
            ret += (in.readByte() << 16) & 0xffffff;
            ret += (in.readByte() << 24) & 0xffffffff;
        } catch (Exception e) {
            return 0;
        }
        return ret;
    }

    //キャッシュファイルからデータを読み込む
    byte[] readCachedBytes(long key) {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return null;
        }
        byte[] ret = null;
        if (entries.containsKey(key)) {
            // Only the file name is kept in entries, so the file is read by name while the lock is
            // held.
            ret = readFile(entries.get(key).fileName);
        }
        lock.release();
        return ret;
    }

    //XORキャッシュファイルから座標に一致するデータを読み込む
    Bitmap loadFromBundle7(int x, int y) {
        // Packs y into the high half and x into the low 16 bits, so distinct keys need x below
        // 65536. For example, x=3 and y=2 give 0x20003, which is 131075.
        int key = (int)((((long) y << 16) | x) & 0xffffffff);
        // Returns null when no bundle was loaded, blankTile when this coordinate is not in the
        // index, and null when the read or decode fails.
        if (!hasBundle7) { return null; }

        if (bundle7Index.containsKey(key)) {
            try {
                RandomAccessFile fileAccess = new RandomAccessFile(bundle7File, "r");
                fileAccess.seek(bundle7Index.get(key).second);
                int length = bundle7Index.get(key).third;
                byte buff[] = new byte[length];
                fileAccess.read(buff);
                fileAccess.close();
                // The stored bytes are masked with the coordinate key and must be unmasked before
                // BitmapFactory can decode them.
                applyXorMask(buff, key);
                return BitmapFactory.decodeByteArray(buff, 0, buff.length);
            } catch (Exception e) {
                return null;
            }
        } else {
            return blankTile;
        }
    }

    //XORキャッシュファイルから座標に一致するデータを読み込む
    Bitmap loadFromBundle9(int x, int y) {
        // Uses the same key packing and lookup as loadFromBundle7, but with the zoom 9 index and
        // file.
        int key = (int)((((long) y << 16) | x) & 0xffffffff);
        if (!hasBundle9) {return null;}

        if (bundle9Index.containsKey(key)) {
            try {
                RandomAccessFile fileAccess = new RandomAccessFile(bundle9File, "r");
                fileAccess.seek(bundle9Index.get(key).second);
                int length = bundle9Index.get(key).third;
                byte buff[] = new byte[length];
                fileAccess.read(buff);
                fileAccess.close();
                applyXorMask(buff, key);
                return BitmapFactory.decodeByteArray(buff, 0, buff.length);
            } catch (Exception e) {
                return null;
            }
        } else {
            return blankTile;
        }
    }

    /**
     * Zooms 7, 9, 10 and 11 are loaded directly, while other zooms from 8 upward are cut from a
     * parent tile below.
     */
    Bitmap getTile(int baseX, int baseY, int baseZ, boolean isMag2) {
        if (baseZ == 7) {
            Bitmap bitmap = loadTile(baseX, baseY, 7);
            if (bitmap == null) {
                return null;
            }
            if (isMag2) {
                return bitmap;
            } else {
                return Bitmap.createScaledBitmap(bitmap, 512, 512, true);
            }
        }

        if (baseZ == 9) {
            Bitmap bitmap = loadTile(baseX, baseY, 9);
            if (bitmap == null) {
                return null;
            }
            if (isMag2) {
                return bitmap;
            } else {
                return Bitmap.createScaledBitmap(bitmap, 512, 512, true);
            }
        }

        if (baseZ == 10) {
            Bitmap bitmap = loadTile(baseX, baseY, 10);
            if (bitmap == null) {
                return null;
            }
            if (isMag2) {
                return bitmap;
            } else {
                return Bitmap.createScaledBitmap(bitmap, 512, 512, true);
            }
        }

        if (baseZ == 11) {
            Bitmap bitmap = loadTile(baseX, baseY, 11);
            if (bitmap == null) {
                return null;
            }
            if (isMag2) {
                return bitmap;
            } else {
                return Bitmap.createScaledBitmap(bitmap, 512, 512, true);
            }
        }

        //データがないようなのでZ座標がはるかに大きい場合だ。元画像を加工して取得する。
        if (baseZ < 7) {
            return null;
        }

        int parentZ;
        if (baseZ == 10) {
            parentZ = 9;
        } else if (baseZ == 8) {
            parentZ = 7;
        } else {
            parentZ = 11;
        }
        // With baseZ 13 the parent is zoom 11, so zoomDiff is 4. Then baseX 4099 gives parentX
        // 1024 and offsetinX 3, and the tile is taken from the fourth quarter of the parent.
        int zoomDiff = 1 << (baseZ - parentZ);
        int parentX = baseX / zoomDiff;
        int parentY = baseY / zoomDiff;
        int offsetinX = baseX - parentX * zoomDiff;//親タイル内でのオフセット
        int offsetinY = baseY - parentY * zoomDiff;

        if (parentZ == 7) {
            Bitmap bitmap = loadTile(parentX, parentY, 7);
            if (bitmap != null) {
                bitmap = cropTile(offsetinX, offsetinY, zoomDiff, isMag2, bitmap);
            }
            return bitmap;
        } else if (parentZ == 9) {
            Bitmap bitmap = loadTile(parentX, parentY, 9);
            if (bitmap != null) {
                if (baseZ >= 11) {
                    bitmap = cropTileWithMargin(offsetinX, offsetinY, zoomDiff, isMag2, bitmap);
                } else {
                    bitmap = cropTile(offsetinX, offsetinY, zoomDiff, isMag2, bitmap);
                }
            }
            return bitmap;
        } else {
            Bitmap bitmap = loadTile(parentX, parentY, 11);
            if (bitmap != null) {
                // The margin crop is used from zoom 13 upward, while zoom 12 uses the plain crop.
                if (baseZ >= 13) {
                    bitmap = cropTileWithMargin(offsetinX, offsetinY, zoomDiff, isMag2, bitmap);
                } else {
                    bitmap = cropTile(offsetinX, offsetinY, zoomDiff, isMag2, bitmap);
                }
            }
            return bitmap;
        }
    }



    //アプリに同梱されているインデックスを読み込む
    public void loadBundle7Index() {
        // The .idx layout is a little-endian count followed by that many triples of key, offset
        // and length. hasBundle7 becomes true only once at least one entry is read.
        InputStream in = null;
        DataInputStream stream = null;
        try {
            in = AppContext.getInstance().getContext().getAssets().open("bundle7.idx");
            stream = new DataInputStream(new BufferedInputStream(in));

            bundle7Count = readLittleEndianInt(stream);
            for (int i = 0; i < bundle7Count; i++) {
                FileNames.IntTriple bundleIndexEntry = new FileNames.IntTriple(0, 0 ,0);
                bundleIndexEntry.first = readLittleEndianInt(stream);
                bundleIndexEntry.second = readLittleEndianInt(stream);
                bundleIndexEntry.third = readLittleEndianInt(stream);
                bundle7Index.put(bundleIndexEntry.first, bundleIndexEntry);
                hasBundle7 = true;
            }
        } catch (Exception e) {
            // A read failure returns before bundle7.dat is copied. If the failure happened after
            // an entry was read, hasBundle7 is true but bundle7File is still null, so lookups hit
            // the catch in loadFromBundle7 and return null.
            return;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) { return; }
            }
        }

        // The data file is copied out of the assets so that RandomAccessFile can seek in it.
        bundle7File = copyAssetToCache("bundle7.dat");
    }

    /**
     * Loads the zoom 9 bundle in the same way as loadBundle7Index, from bundle9.idx and
     * bundle9.dat.
     */
    public void loadBundle9Index() {
        InputStream in = null;
        DataInputStream stream = null;
        try {
            in = AppContext.getInstance().getContext().getAssets().open("bundle9.idx");
            stream = new DataInputStream(new BufferedInputStream(in));

            bundle9Count = readLittleEndianInt(stream);
            for (int i = 0; i < bundle9Count; i++) {
                FileNames.IntTriple bundleIndexEntry = new FileNames.IntTriple(0, 0 ,0);
                bundleIndexEntry.first = readLittleEndianInt(stream);
                bundleIndexEntry.second = readLittleEndianInt(stream);
                bundleIndexEntry.third = readLittleEndianInt(stream);
                bundle9Index.put(bundleIndexEntry.first, bundleIndexEntry);
                hasBundle9 = true;
            }
        } catch (Exception e) {
            return;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) { return; }
            }
        }

        bundle9File = copyAssetToCache("bundle9.dat");
    }

    //キャッシュインデックスを読み込む
    void loadCacheIndex() {
        DataInputStream stream = null;
        // The file holds a version int and a count int, then for each entry a key long, a UTF file
        // name, a millisecond time long and a size int, the same layout saveCacheIndex writes.
        File f = FileNames.getFilesFile(cacheDirName, "BundleSuperCache.dat");

        try {
            stream = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        } catch (Exception e) {
            return;//インデックスがないわね
        }

        try {
            stream.readInt();//バージョン番号
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                long key = stream.readLong();
                String fileName = stream.readUTF();//実ファイル名
                long timeMillis = stream.readLong();
                int fileSize = stream.readInt();

                // An entry is added, and its size counted in totalSize, only when isCachedFile
                // returns true for its file name.
                if (isCachedFile(fileName)) {
                    totalSize += fileSize;
                    TileFileInfo ce = new TileFileInfo(fileName, new Date(timeMillis), fileSize);
                    entries.put(key, ce);
                }
            }
        } catch (Exception e) {

        } finally {
            try { stream.close(); } catch (Exception e) {}
        }
    }

    //キャッシュをすべて削除する。
    void clearCache() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        for(Long key : entries.keySet()) {
            deleteFile(entries.get(key).fileName);
        }
        entries.clear();
        // With entries empty, saveCacheIndex deletes the index file instead of writing it.
        saveCacheIndex();
        totalSize = 0;
        lock.release();
    }

    void trimCache() {
        SettingsStore.getInstance();
        long maxSize = maxCacheSize;
        ArrayList<TimeStamp> stamps = new ArrayList<TimeStamp>();//キャッシュのタイムスタンプ
        long cacheFreeSize = FileNames.getCacheFreeSpace();
        // Caps the limit at 95% of free space plus the current cache size. For example, with 100
        // MiB free and 60 MiB cached, the limit becomes 152 MiB.
        if (maxSize > (cacheFreeSize + totalSize) * 95 / 100) {
            maxSize = (cacheFreeSize + totalSize) * 95 / 100;
        }

        if (totalSize < maxSize) {
            return;
        }

        for(Long key : entries.keySet()) {
            stamps.add(new TimeStamp(key, entries.get(key).date));
        }

        // Sorted by date with the oldest first, so the least recently stored tiles are deleted
        // first.
        Collections.sort(stamps, new Comparator<TimeStamp>(){
            @Override
            public int compare(TimeStamp as, TimeStamp bs){
                return as.date.compareTo(bs.date);
            }
        });

        long remainingSize = totalSize;
        for (ListIterator<TimeStamp> li = stamps.listIterator(); li.hasNext(); ){
            //古い方から消していく
            TimeStamp ts = stamps.get(li.nextIndex());
            long key = ts.key;
            if (entries.containsKey(key)) {
                // If a delete fails, the entry is kept and its size still counts toward
                // remainingSize.
                if (deleteFile(entries.get(key).fileName)) {
                    remainingSize -= entries.get(key).size;
                    entries.remove(key);
                    // Deletion stops below 70% of the limit. For example, with 260 MiB cached and
                    // a 250 MiB limit, the oldest files go until under 175 MiB remain.
                    if (remainingSize < (maxSize * 70 / 100)) {
                        break;//充分な量のファイルをけしたらそこで中断
                    }
                }
            }
            li.next();
        }
        totalSize = remainingSize;
        saveCacheIndex();
    }

    /**
     * Returns false when the file can't be opened or written.
     */
    boolean writeFile(String newFileName, byte[] buffer) {
        File f = FileNames.getFilesFile(cacheDirName, newFileName);
        // The directory must exist before FileOutputStream opens the file, because that stream
        // does not create parent directories.
        FileNames.ensureFilesDir(cacheDirName);

        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
        } catch (Exception e) {
            return false;
        }

        try {
            stream.write(buffer,0, buffer.length);
            stream.flush();
        } catch (Throwable e) {
            return false;
        } finally {
            try { stream.flush(); } catch (Exception e) {}
            try { stream.close(); } catch (Exception e) {}
        }

        return true;
    }

    void applyXorMask(byte buff[], int key) {
        byte masks[] = new byte[4];
        // The four mask bytes are the key's bytes, lowest first. Byte i of the buffer is XORed
        // with masks[i % 4], so running the method twice restores the original data.
        masks[0] = (byte) ((key >> 0) & 0xff);
        masks[1] = (byte) ((key >> 8) & 0xff);
        masks[2] = (byte) ((key >> 16) & 0xff);
        masks[3] = (byte) ((key >> 24) & 0xff);
        int index = 0;
        for (int i = 0; i < buff.length; i++) {
            buff[i] = (byte)((buff[i] ^ masks[index]) & 0xff);
            index++;
            if (i % 4 == 3) {
                index = 0;
            }
        }
    }

    //キャッシュインデックスを書き込む
    void saveCacheIndex() {
        DataOutputStream stream = null;
        File f = FileNames.getFilesFile(cacheDirName, "BundleSuperCache.dat");
        FileNames.ensureFilesDir(cacheDirName);

        try {
            stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
        } catch (Exception e) {
            return;
        }

        // Opening the stream has already emptied the file, so an empty cache deletes it rather
        // than leaving a zero-length index.
        if (entries.size() == 0) {
            try { stream.close(); } catch (Exception e) {}
            f.delete();
            return;
        }

        try {
            // Writes the same layout that loadCacheIndex reads; the reader skips the version
            // number without checking it.
            stream.writeInt(101);//バージョン番号
            stream.writeInt(entries.size());

            for(Long key : entries.keySet()) {
                stream.writeLong(key);
                stream.writeUTF(entries.get(key).fileName);//実ファイル名
                stream.writeLong(entries.get(key).date.getTime());
                stream.writeInt(entries.get(key).size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {

        } finally {
            try { stream.flush(); } catch (Exception e) {}
            try { stream.close(); } catch (Exception e) {}
        }
    }

    //バックグラウンドで生のデータを書き込む。
    void saveTileAsync(long key, byte[] buf) {
        Date date = new Date();
        // The current time goes with the bytes so the saved entry has a date that trimCache can
        // sort by.
        TimedData param = new TimedData(key, buf, date);
        TileBundleSaveTask task =  new TileBundleSaveTask(this);
        // SERIAL_EXECUTOR runs the save tasks one at a time in the order they were submitted.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
    }
}
