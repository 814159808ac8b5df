/*
 * Downloads one tile on the download thread, converts elevation tiles to packed integers, and
 * appends the result to the current area's file. The tile key comes from the URL map built by
 * fetchTiles, and the block's offset and length are recorded under that key in currentRecord.
 * Every run, even a cancelled or failed one, bumps the completed counter and posts a
 * ProgressUpdate to the main thread.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

class TileFetchTask implements Runnable {
    final TileDownloadManager owner;
    final String path;
    final HashMap cache;
    final int x;
    final int y;
    final boolean binary;
    final int[] byteCount;
    final int[] completed;

    TileFetchTask(TileDownloadManager owner, String path, HashMap cache, int x, int y, boolean binary, int[] byteCount, int[] completed) {
        this.owner = owner;
        this.path = path;
        this.cache = cache;
        this.x = x;
        this.y = y;
        this.binary = binary;
        this.byteCount = byteCount;
        this.completed = completed;
    }

    @Override
    public void run() {
        // A cancelled task skips the download but still counts toward progress below.
        if (!owner.cancelled) {
            byte[] data = FileNames.downloadHttp (path);
            if (data != null) {
                try {
                    owner.lock.acquire();
                    long key = 0L;
                    boolean added = false;
                    // Checked under owner.lock because fetchTiles may still be adding entries on
                    // the main thread.
                    if (cache.containsKey (path)) {
                        key = (Long) cache.get(path);
                        added = true;
                    }
                    owner.lock.release();

                    if (added) {
                        LongPair it = new LongPair(0, 0);
                        // Reads the tile type from the 12 bits starting at bit 48 of the key.
                        int type = (int) ((key >> 48) & 4095);
                        if (type == 4095) {
                            // Type 4095 needs the tile position to decode; type 14 is decoded as
                            // PNG or text according to binary; any other type is stored as
                            // downloaded.
                            owner.demMap.lock.acquire();
                            int[] values = owner.demMap.decodeXem(data, x, y);
                            owner.demMap.lock.release();
                            data = FileNames.intsToBytes(values);
                        } else if (type == 14) {
                            int[] vals;
                            if (binary) {
                                owner.demMap.lock.acquire();
                                vals = owner.demMap.decodePng(data);
                            } else {
                                owner.demMap.lock.acquire();
                                vals = owner.demMap.decodeTxt(data);
                            }
                            owner.demMap.lock.release();
                            data = FileNames.intsToBytes(vals);
                        }

                        if (data != null) {
                            LongPair pair = owner.appendToFile (owner.currentRecord.fileName, data);
                            if (pair != null) {
                                owner.currentRecord.chunks.put(key, pair);
                            }
                        }
                    }

                    // byteCount counts bytes after decoding, including data whose URL had no key.
                    if (data != null) {
                        byteCount[0] += data.length;
                        Log.d("Debug", path);
                    }
                } catch (InterruptedException ignored) {
                    return;
                }
            } else {
                Log.d("Debug", "Download Complete");
            }
        }
        // Reached on every path except an interrupted lock, so progress only reaches 100% if each
        // task gets here.
        completed[0]++;
        new Handler (Looper.getMainLooper()).post(new ProgressUpdate (this));
    }
}
