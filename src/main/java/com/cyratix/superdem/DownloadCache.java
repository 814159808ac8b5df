/*
 * Keeps an in-memory index of the chunks of each download, keyed by a numeric download key. The
 * index is loaded on demand from "<key>.tmd" files in a subdirectory of the app's files directory,
 * and the bytes themselves sit in the matching "<key>.tda" files. The lookups hasChunk, getChunk,
 * getEntry and readChunk fall back to loadMeta when a key is not in memory; loadMeta parses the
 * file through readMeta and evicts the least recently accessed entry when the map is full.
 * writeMeta writes the binary layout that readMeta reads back. Loading, writing and removal from
 * the map are serialized by the semaphore, but lookups read the map without it.
 */
package com.cyratix.superdem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * In-memory cache of download meta data (.tmd files), which hold the chunk
 * offsets and sizes inside the matching .tda data files.
 */

public class DownloadCache {
    /**
     * Download key to its loaded chunk index. Entries stay here until they are evicted, removed or
     * cleared.
     */
    HashMap<Long, DownloadCacheEntry> entries = new HashMap<>();
    /**
     * Capacity checked by evictOldest before each load. A load into a full map first drops one
     * entry, so the size does not grow past this value.
     */
    int maxEntries = 128;
    /**
     * Subdirectory of the app's files directory that holds both the .tmd and .tda files.
     */
    private String dirName = "Download";
    /**
     * One-permit semaphore, so it is not reentrant. A method holding it must not call another
     * method that acquires it.
     */
    final Semaphore lock = new Semaphore(1);

    /**
     * Runs inside loadMeta while the lock is held. With 128 entries and a maximum of 128, one
     * entry is removed, leaving 127, and the following put brings the map back to 128.
     */
    void evictOldest()
    {
        if ( entries.size() < maxEntries )
            return;

        long oldestId = 0;
        // Each pass picks the entry whose lastAccess is smallest among those earlier than the
        // current time and removes it. Passes repeat only while the map is still above maxEntries.
        do {
            long oldestTime = (new Date()).getTime();
            for (long id : entries.keySet()) {
                if (oldestTime > entries.get(id).lastAccess) {
                    oldestTime = entries.get(id).lastAccess;
                    oldestId = id;
                }
            }
            entries.remove(oldestId);
        }while ( entries.size() > maxEntries && entries.size() > 0 );

    }

    boolean hasMetaFile ( long key )
    {
        String fileName = String.format(Locale.US, "%d", key) + ".tmd";
        File file = FileNames.getFilesFile(dirName, fileName);
        return file.exists();
    }

    /**
     * Looks in memory first and otherwise loads the .tmd file, so a first call for a key costs a
     * file read and fills the map.
     */
    boolean hasChunk(long key, long id)
    {
        //returns true if we have at least the meta data about this chunk
        DownloadCacheEntry entry = null;
        if ( entries.containsKey(key) )
            entry = entries.get(key);
        else {
            if ( loadMeta(key) == false )
                return false;
            // loadMeta can return true and still leave nothing here, so the map is checked again.
            if ( entries.containsKey(key) == false )
                return false;
            entry = entries.get(key);
        }
        if ( entry.chunks.containsKey(id ) == false )
            return false;
        return true;
    }

    /**
     * Drops the cached index first, so a later lookup cannot return offsets into a data file that
     * has been deleted.
     */
    void deleteEntry(long id )
    {
        removeFromMemory(id);
        String fileName = String.format(Locale.US, "%d", id) + ".tmd";
        File file = FileNames.getFilesFile(dirName, fileName);
        file.delete();
        fileName = String.format(Locale.US, "%d", id) + ".tda";
        file = FileNames.getFilesFile(dirName, fileName);
        file.delete();
    }

    /**
     * If the directory is missing or cannot be listed, it returns before clearing memory, so the
     * in-memory entries stay in place.
     */
    void deleteAllFiles()
    {

        File file = new File ( AppContext.getInstance().getContext().getFilesDir() , dirName);
        File[] files = file.listFiles();
        if ( files == null )
            return;

        clearMemory();
        for ( int i=0; i<files.length; i++ ) {
            if ( files[i].isDirectory() )
                continue;
            if ( files[i].isHidden() )
                continue;
            String tmp = files[i].getAbsolutePath();
            // The check uses contains on the absolute path, so a file matches when either suffix
            // appears anywhere in its path.
            if (tmp.contains(".tda") == false &&
                    tmp.contains(".tmd") == false)
                continue;

            files[i].delete();

        }

    }

    /**
     * Builds one DownloadItem per .tda file, taking the key from the file name, with the
     * last-modified time and the length cast to int. Files with key 0 are left out.
     */
    ArrayList<DownloadItem> listFileInfos()
    {
        ArrayList<DownloadItem> result = new ArrayList<>();

        File file = new File ( AppContext.getInstance().getContext().getFilesDir() , dirName);
        File[] files = file.listFiles();
        if ( files == null )
            return result;

        for ( int i=0; i<files.length; i++ ) {
            if ( files[i].isDirectory() )
                continue;
            if ( files[i].isHidden() )
                continue;
            String tmp = files[i].getAbsolutePath();
            if (tmp.contains(".tda") == false )
                continue;
            String s = files[i].getName();
            s = s.replace(".tda", "");

            // A .tda file whose name is not a plain number makes parseLong throw
            // NumberFormatException, which leaves the method.
            long key = Long.parseLong(s);
            if ( key == 0 )
                continue;
            long date = files[i].lastModified();
            long size = files[i].length();

            result.add ( new DownloadItem(false, key, date, (int) size));
        }

        // The comparator returns Long.compare of its first argument's time against its second's,
        // so the list is ascending by time, oldest first.
        Collections.sort(result, new Comparator<DownloadItem>() {
            @Override
            public int compare(DownloadItem rhs, DownloadItem lhs) {
                //sorts from oldest to newest
                return Long.compare(rhs.time, lhs.time);
            }
        });

        return result;
    }

    /**
     * Gives priority 1 to data files modified within the last 365 days and 17 to older ones. A
     * file last changed 400 days ago gets 17.
     */
    HashMap<Long, Integer> getPriorities()
    {
        HashMap<Long, Integer> result = new HashMap<>();

        File file = new File ( AppContext.getInstance().getContext().getFilesDir() , dirName);
        File[] files = file.listFiles();
        if ( files == null )
            return result;

        for ( int i=0; i<files.length; i++ ) {
            if ( files[i].isDirectory() )
                continue;
            if ( files[i].isHidden() )
                continue;
            String tmp = files[i].getAbsolutePath();
            if (tmp.contains(".tda") == false )
                continue;
            String s = files[i].getName();
            s = s.replace(".tda", "");

            long key = Long.parseLong(s);
            if ( key == 0 )
                continue;
            long date = files[i].lastModified();

            long diff = (new Date()).getTime() - date;
            int priority = 1;
            // 365 days in milliseconds is 31,536,000,000. The L suffixes keep the product in long
            // arithmetic, because it is larger than the int range.
            long year = 365L * 24L * 60L * 60L * 1000L;
            if ( diff > year )
                priority = 17;
            result.put(key, priority );
        }

        return result;
    }

    /**
     * Counts only .tda data files; .tmd files are not counted.
     */
    int countFiles()
    {
        int result = 0;

        File file = new File ( AppContext.getInstance().getContext().getFilesDir() , dirName);
        File[] files = file.listFiles();
        if ( files == null )
            return result;

        for ( int i=0; i<files.length; i++ ) {
            if ( files[i].isDirectory() )
                continue;
            if ( files[i].isHidden() )
                continue;
            String tmp = files[i].getAbsolutePath();
            if (tmp.contains(".tda") == false )
                continue;
            result ++;
        }

        return result;
    }

    /**
     * Returns the (offset, length) pair of one chunk inside the .tda file, or null if no metadata
     * exists for the key or the index has no entry for this chunk id.
     */
    LongPair getChunk(long key, long id)
    {
        DownloadCacheEntry entry = null;
        if ( entries.containsKey(key) )
        {
            entry = entries.get(key);
            if ( entry.chunks.containsKey(id) == false )
                return null;
        } else {
            if ( loadMeta(key) == false )
                return null;
            if ( entries.containsKey(key) == false )
                return null;

            entry = entries.get(key);
            if ( entry.chunks.containsKey(id) == false )
                return null;
        }
        return entry.chunks.get(id);
    }

    /**
     * Same lookup as getChunk, but returns the whole entry, and only when that entry holds the
     * given chunk id.
     */
    DownloadCacheEntry getEntry(long key, long id)
    {
        DownloadCacheEntry entry = null;
        if ( entries.containsKey(key) )
        {
            entry = entries.get(key);
            if ( entry.chunks.containsKey(id) == false )
                return null;
        } else {
            if ( loadMeta(key) == false )
                return null;
            if ( entries.containsKey(key) == false )
                return null;

            entry = entries.get(key);
            if ( entry.chunks.containsKey(id) == false )
                return null;
        }
        return entry;
    }

    /**
     * Replaces any entry already mapped to the key. The callers in this class call it only when
     * the key is absent.
     */
    boolean loadMeta(long key)
    {
        //returns false if there is no meta file

        String fileName = String.format(Locale.US, "%d", key) + ".tmd";
        File inFile = FileNames.getFilesFile(dirName, fileName);
        // The file is checked before taking the lock, so a missing file returns false without
        // waiting for the lock.
        if ( inFile.exists() == false )
            return false;

        try {
            // If the thread is interrupted while waiting, the method returns false without
            // touching the map, and no permit needs releasing.
            lock.acquire();
        } catch (InterruptedException e) {
            return false;
        }
        evictOldest();

        DownloadCacheEntry entry = readMeta(key, inFile);
        // The lock is released on this failure path too, otherwise every later acquire would block
        // for good.
        if ( entry == null ) {
            lock.release();
            return false;
        }
        entry.lastAccess = (new Date()).getTime();
        entries.put(key, entry);

        lock.release();
        return true;
    }

    /**
     * Reads the layout written by writeMeta into a fresh entry. Any exception, including a file
     * that ends too early, gives null instead of a partly filled entry.
     */
    DownloadCacheEntry readMeta(long key, File file)
    {
        DownloadCacheEntry entry = new DownloadCacheEntry(0, 0, "", 0, 0, 0, 0);

        FileInputStream is = null;
        try {
            is = new FileInputStream ( file);
        } catch (Exception e) {
            return null;
        }
        BufferedInputStream bis = new BufferedInputStream ( is );
        DataInputStream ois = new DataInputStream ( bis );
        boolean ok = false;
        try
        {
            // The version value is read only to move past it; it is not checked.
            ois.readInt(); // format version
            entry.fileName = file.getName();
            entry.loaded = 1;
            entry.key = key;
            entry.lastAccess = (new Date()).getTime();

            entry.timestamp = ois.readLong();
            entry.ratio = ois.readDouble();
            entry.size = ois.readInt();

            // This chunk count is a separate field from entry.size above.
            int count = ois.readInt();
            entry.chunks.clear();
            for ( int i=0; i<count; i++ ) {
                LongPair pair = new LongPair(0,0);
                long chunkKey = ois.readLong();
                pair.first = ois.readLong();
                pair.second = ois.readLong();

                entry.chunks.put(chunkKey, pair);
            }
            ok = true;
        } catch ( Exception e )
        {
            ok = false;
        }
        try {
            ois.close();
        } catch (Exception e) {

        }

        if ( ok )
            return entry;

        return null;
    }

    /**
     * Returns null when the chunk is unknown or the read fails. Otherwise it returns a buffer of
     * the stored length, read from the stored offset of the .tda file.
     */
    byte[] readChunk(long key, long id)
    {
        LongPair pos = getChunk(key, id);
        byte[] result = null;

        if ( pos != null )
        {
            // Refreshing lastAccess here keeps chunks that are read often from being picked by
            // evictOldest.
            entries.get(key).lastAccess = (new Date()).getTime();
            String fileName = String.format(Locale.US, "%d", key) + ".tda";
            File file = FileNames.getFilesFile(dirName, fileName);

            // The stored length is a long and is cast to int to size the array.
            result = new byte[(int) pos.second];
            RandomAccessFile aFile = null;
            try {
                aFile = new RandomAccessFile ( file , "r" );
                aFile.seek(pos.first);
                aFile.read(result);
                aFile.close();
            } catch (Exception e) {
                // On failure the file is closed if it was opened, and null is returned rather than
                // a partly filled buffer.
                if (aFile != null) {
                    try {
                        aFile.close();
                    } catch (Exception e2) {
                    }
                }
                return null;
            }
        }

        return result;
    }

    /**
     * Removing a key that is not in the map leaves the map unchanged. On interruption it returns
     * without removing anything.
     */
    void removeFromMemory(long key)
    {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        if ( entries.containsKey(key) )
            entries.remove(key);

        lock.release();
    }

    void clearMemory()
    {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        entries.clear();

        lock.release();
    }

    /**
     * Collects the keys of all .tda files, strikes out every key that also has a .tmd file, and
     * deletes the .tda files that remain. With 5.tda, 7.tda and 5.tmd present, only 7.tda is
     * deleted.
     */
    void deleteOrphans()
    {
        //Delete download files that dont have meta data

        HashMap<Long, Integer> downFiles = new HashMap<>();
        File file = new File ( AppContext.getInstance().getContext().getFilesDir() , dirName);
        File[] files = file.listFiles();
        if ( files == null )
            return;
        for ( int i=0; i<files.length; i++ ) {
            if ( files[i].isDirectory() )
                continue;
            if ( files[i].isHidden() )
                continue;
            String tmp = files[i].getAbsolutePath();
            if (tmp.contains(".tda") == false )
                continue;
            long key = Long.parseLong ( files[i].getName().replace( ".tda", "") );
            downFiles.put(key, 1);
        }
        for ( int i=0; i<files.length; i++ ) {
            if ( files[i].isDirectory() )
                continue;
            if ( files[i].isHidden() )
                continue;
            String tmp = files[i].getAbsolutePath();
            if (tmp.contains(".tmd") == false )
                continue;
            long key = Long.parseLong ( files[i].getName().replace( ".tmd", "") );
            downFiles.remove ( key );
        }

        for ( long key : downFiles.keySet() ) {
            String fileName = String.format(Locale.US, "%d", key) + ".tda";
            File inFile = FileNames.getFilesFile(dirName, fileName);
            inFile.delete();
        }
    }

    /**
     * Creates the directory before writing. An entry with no chunks deletes the .tmd file and
     * returns true instead of writing a file with a count of zero.
     */
    boolean writeMeta(long key, DownloadCacheEntry entry )
    {
        //creates separate meta data file for one file
        String fileName = String.format(Locale.US, "%d", key) + ".tmd";
        File file = FileNames.getFilesFile(dirName, fileName);
        FileNames.ensureFilesDir(DownloadCache.this.dirName);

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return false;
        }

        boolean ok = true;
        if ( entry.chunks.size() == 0 ) //empty
        {
            file.delete();
        } else {

            FileOutputStream os = null;
            try {
                // Opening the stream truncates any existing .tmd file, so a write that fails
                // partway leaves a shortened file that readMeta rejects.
                os = new FileOutputStream(file);
            } catch (Exception e) {
                ok = false;
                // This early return gives the permit back, because the lock is already held at
                // this point.
                lock.release();
                return false;
            }
            BufferedOutputStream bos = new BufferedOutputStream(os);
            DataOutputStream oos = new DataOutputStream(bos);
            ok = true;
            try {
                int format = 100;
                // Layout: int format, long timestamp, double ratio, int size, int chunk count,
                // then per chunk three longs (id, offset, length). For example, 3 chunks give 28 +
                // 3*24 = 100 bytes. readMeta must read the fields in exactly this order.
                oos.writeInt(format);

                oos.writeLong(entry.timestamp);
                oos.writeDouble(entry.ratio);
                oos.writeInt(entry.size);
                oos.writeInt(entry.chunks.size());
                for (long chunkKey : entry.chunks.keySet()) {
                    oos.writeLong(chunkKey);
                    oos.writeLong(entry.chunks.get(chunkKey).first);
                    oos.writeLong(entry.chunks.get(chunkKey).second);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            } finally {
                // The stream is flushed and closed in every case. Errors here are ignored, so ok
                // reflects only the failures caught during writing.
                try {
                    oos.flush();
                    oos.close();
                } catch (Exception e) {

                }
            }
        }

        lock.release();
        return ok;
    }

    /**
     * Adds up the byte lengths of the .tda files only, and returns 0 when the directory cannot be
     * listed.
     */
    long totalSize()
    {
        long result = 0;
        File file = new File ( AppContext.getInstance().getContext().getFilesDir() , dirName);
        File[] files = file.listFiles();
        if ( files == null )
            return 0;
        for ( int i=0; i<files.length; i++ ) {
            if ( files[i].isDirectory() )
                continue;
            if ( files[i].isHidden() )
                continue;
            String tmp = files[i].getAbsolutePath();
            if (tmp.contains(".tda") == false)
                continue;
            long l = files[i].length();
            result = result + l;
        }

        return result;
    }
}
