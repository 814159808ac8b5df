/*
 * Keeps a bounded, age-limited cache of search results keyed by label, each entry a TrackSnapshot
 * holding a list of marker points, an index and the time the entry was created. A one-permit
 * semaphore is taken by getEntry, addResult, load, clear and save, and evictOldest expects its
 * caller to hold it. load and save read and write the whole map as one binary file in the settings
 * directory. Entries older than fifteen days are dropped when they are looked up.
 */
package com.cyratix.superdem;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class FindCache {
    String settingsDir = "Settings";
    /**
     * A single permit makes this act as a mutex; a Semaphore is not reentrant, which is why
     * evictOldest does not take it itself.
     */
    final Semaphore lock = new Semaphore(1);
    HashMap<String, TrackSnapshot> entries = new HashMap<String, TrackSnapshot>();
    /**
     * Upper bound on the entry count, enforced by evictOldest before a new label is added.
     */
    private int maxEntries = 100;
    /**
     * Fifteen days in milliseconds, 1,296,000,000, which still fits in an int before it is widened
     * to long.
     */
    private long maxAgeMillis = 15 * 24 * 3600 * 1000;

    /**
     * Removes at least one entry with the smallest timestamp, then keeps removing while more than
     * maxEntries remain: from 100 entries it goes to 99, and from 105 it stops at 100. Called from
     * addResult with the lock held.
     */
    void evictOldest()
    {
        if (entries.size() < maxEntries)
        {
            // nothing to do
            return;
        }

        while (true)
        {
            String key_to_remove = null;
            // find oldest entry
            long oldest = new Date().getTime();
            for (String key : entries.keySet())
            {
                // The null check makes the first key the starting candidate, so an entry is always
                // chosen in a non-empty map, whatever the start value of oldest.
                if (key_to_remove == null || oldest > entries.get(key).timestamp)
                {
                    oldest = entries.get(key).timestamp;
                    key_to_remove = key;
                }
            }
            if (key_to_remove != null)
            {
                // Clearing the list also empties it for any caller still holding this snapshot
                // from getEntry.
                entries.get(key_to_remove).points.clear();
                entries.remove(key_to_remove);
            }

            // remove oldest entry if too many entries
            if (entries.size() > maxEntries && entries.size() > 0)
            {
                continue;
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Returns the stored snapshot itself, not a copy, while it is younger than maxAgeMillis. An
     * expired entry is removed on lookup and null is returned, as for a missing key or an
     * interrupted wait. Each return path releases the lock first.
     */
    TrackSnapshot getEntry(String key)
    {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return null;
        }
        if (entries.containsKey(key))
        {
            // Age is measured from when addResult created the entry; adding more points to it does
            // not renew it.
            long dt = new Date().getTime() - entries.get(key).timestamp;
            if (dt < maxAgeMillis)
            {
                lock.release();
                return entries.get(key);
            }
            else
            {
                entries.get(key).points.clear();
                entries.remove(key);
                lock.release();
                return null;
            }
        }
        else
        {
            lock.release();
            return null;
        }
    }

    /**
     * Replaces the whole map from FindCache.dat. A file that cannot be opened leaves the current
     * entries untouched, a version below 100 leaves the map empty, and a read error partway keeps
     * the entries read so far. The layout is: version, entry count, then per entry the label,
     * index, timestamp and point count, and per point the title, snippet, latitude and longitude.
     */
    void load()
    {
        File f = FileNames.getFilesFile(settingsDir, "FindCache.dat");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
        } catch (Exception e) {
            return;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            try {
                dis.close();
            } catch (Exception ignored) {
            }
            return;
        }
        entries.clear();
        try {
            int version = dis.readInt();
            if (version >= 100)
            {
                int num_entries = dis.readInt();
                for (int i = 0; i < num_entries; i++)
                {
                    ArrayList<MarkerInfo> points = new ArrayList<>();
                    String label = dis.readUTF();
                    int index = dis.readInt();
                    long timestamp = dis.readLong();
                    int num_points = dis.readInt();
                    for (int j = 0; j < num_points; j++)
                    {
                        String title = dis.readUTF();
                        String snippet = dis.readUTF();
                        double lat = dis.readDouble();
                        double lng = dis.readDouble();
                        MarkerInfo m = new MarkerInfo(title, snippet, new LatLng(lat, lng));
                        points.add(m);
                    }
                    TrackSnapshot snapshot = new TrackSnapshot(points, index, timestamp);
                    // A label repeated in the file overwrites the earlier entry.
                    entries.put(label, snapshot);
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                dis.close();
            } catch (Exception ignored) {
            }
        }
        lock.release();
    }

    void clear()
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
     * Writes the map in the format load reads, with version 100. The file is opened, and so
     * truncated, before anything else; when the map is empty, the stream is closed and the file
     * deleted. A write error is printed, and the file may be left partly written.
     */
    void save()
    {
        File f = FileNames.getFilesFile(settingsDir, "FindCache.dat");
        FileNames.ensureFilesDir(settingsDir);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (Exception e) {
            return;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);

        if (entries.size() == 0)
        {
            // エントリがない場合はファイルを削除
            try {
                dos.close();
            } catch (Exception ignored) {
            }
            f.delete();
            return;
        }

        // Waits uninterruptibly, so an interrupt cannot skip a save the way it can skip the other
        // methods.
        lock.acquireUninterruptibly();
        try {
            dos.writeInt(100);
            dos.writeInt(entries.size());
            for (String label : entries.keySet())
            {
                dos.writeUTF(label);
                dos.writeInt(entries.get(label).index);
                dos.writeLong(entries.get(label).timestamp);
                int num_points = entries.get(label).points.size();
                dos.writeInt(num_points);
                for (int i = 0; i < num_points; i++)
                {
                    dos.writeUTF(entries.get(label).points.get(i).title);
                    dos.writeUTF(entries.get(label).points.get(i).snippet);
                    dos.writeDouble(entries.get(label).points.get(i).position.latitude);
                    dos.writeDouble(entries.get(label).points.get(i).position.longitude);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dos.close();
        } catch (Exception ignored) {
        }
        lock.release();
    }

    /**
     * Appends a copy of result to the label's list. Index and timestamp are set only when the
     * label is new, and eviction runs only then.
     */
    void addResult(String label, MarkerInfo result, int index)
    {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        if (entries.containsKey(label))
        {
            // A new MarkerInfo with the same title, snippet and position is stored, so later
            // changes to the caller's object fields do not reach the cache.
            entries.get(label).points.add(new MarkerInfo(result.title, result.snippet, result.position));
        }
        else
        {
            evictOldest();
            // add new entry
            ArrayList<MarkerInfo> points = new ArrayList<>();
            points.add(new MarkerInfo(result.title, result.snippet, result.position));
            TrackSnapshot snapshot = new TrackSnapshot(points, index, new Date().getTime());
            entries.put(label, snapshot);
        }
        lock.release();
    }
}
