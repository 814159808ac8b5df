/*
 * Reads and writes a little-endian binary file of waypoint, route and track blocks that starts
 * with the "KASHMIRGD2" header and stores strings in Shift_JIS, moving the data into and out of
 * app.dataManager. On load, loadFile opens the file and loadStream parses the header and the
 * folder table into nodes. It then reads each block, converts its point coordinates to datum 0 and
 * hands it to the matching import under a newly created, uniquely named top-level folder. Progress
 * goes to a TextView on the main thread, and a cancel flag removes the folders already created. On
 * save, saveFile picks the target file, allValid fills nodes and the three range lists, and
 * writeStream writes them, so these fields are shared state between the two steps.
 */
package com.cyratix.superdem;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

// GD2 .gdb binary load/save.
public class GdbExporter {

    /**
     * Must be set before any load or save, because every import, export, folder and table
     * operation goes through app.dataManager.
     */
    SuperDemApplication app = null;

    /**
     * Maps a point's datum index to datum 0 during load; getBodyCount bounds which indices it
     * accepts.
     */
    private FrameTransformer converter = new FrameTransformer();


    /**
     * Block kinds as stored in the file: waypoint blocks are imported and exported with M_TMS,
     * routes with M_SKL and tracks with M_ALL.
     */
    private byte M_ALL   = 1;
    private byte M_TMS   = 2;
    private byte M_SKL   = 3;

    private int VALUE_0   = 0;
    private int VALUE_1   = 1;
    private int VALUE_2   = 2;
    private int VALUE_4   = 4;
    private int VALUE_ZERO    = 32768;
    private int VALUE_999     = 129;

    private int Q_OK            = 1;
    private int Q_EMPTY         = 0;
    private int Q_NAME_EMPTY    = 2;
    private int Q_FILE_PROBLEM  = 3;
    private int Q_FOLDER_NAME   = 4;
    private int Q_HAS_SOLO      = 5;
    private int Q_ONLY_SOLO     = 6;
    private int Q_ONE_ONLY      = 129;

    /**
     * Folder ids: 0 marks a block with no folder, and 1, 2 and 3 are the top-level folders for
     * waypoints, routes and tracks.
     */
    private int MODE_INVALID    = 0;
    private int MODE_SIGN       = 1;
    private int MODE_STAND      = 2;
    private int MODE_SKATE      = 3;

    /**
     * Scratch list that holds at most one block during load, so each import call sees only the
     * block just read.
     */
    ArrayList<Block>     blocks    = new ArrayList<Block>();
    /**
     * Folder table keyed by node id. readNodes and registerName fill it on load, collectLinked
     * fills it on save, and writeNodes writes it. A node's level holds the id of its parent node.
     */
    HashMap<Integer, Node>  nodes = new HashMap<Integer, Node>();

    /**
     * Index ranges collected by allValid and consumed by writeStream, one list per kind.
     */
    ArrayList<IndexRange>    items_tms   = new ArrayList<IndexRange>();
    ArrayList<IndexRange>    items_skl   = new ArrayList<IndexRange>();
    ArrayList<IndexRange>    items_all   = new ArrayList<IndexRange>();

    FileNames.IntTriple loadStream(DataInputStream dis, String folder_name,
                                             final TextView line_pieces_count, boolean[] canceled) {
        // Clears state left by an earlier load or save so that imports see only this file's
        // folders and blocks.
        blocks.clear();
        nodes.clear();

        // A wrong or unreadable header returns zero counts before anything is imported.
        String fileTitle = readUtf8(dis, 10);
        if (!fileTitle.equals("KASHMIRGD2")) {
            return new FileNames.IntTriple(0, 0, 0);
        }
        try {
            // Skips the 121 header bytes that writeStream fills with zeros.
            for (int i = 0; i < 121; ++i) {
                dis.readByte();
            }
            int version = readInt(dis);
            // Rejects versions newer than 203, the version writeStream writes. Older versions are
            // accepted, with the per-version fallbacks below.
            if (version > 203) {
                return new FileNames.IntTriple(0, 0, 0);
            }

            nodes.clear();
            // The folder table exists only from version 200 on, and a broken table aborts the
            // whole load.
            if (version >= 200) {
                if (!readNodes(dis)) {
                    return new FileNames.IntTriple(0, 0, 0);
                }
            }

            int piece_count = readInt(dis);
            int tms_count = 0, total_tms_count = 0, total_skl_count = 0, total_all_line_count = 0;
            boolean no_skl = true, no_all = true, no_tms = true;
            int id_skl = -1, id_all = -1, id_tms=-1;
            for (int p = 0; p < piece_count; ++p) {
                final Block block = new Block("", false, 0, 0, (byte) 0, 0, 0, 0, 0, 0);

                if (version >= 102) {
                    // The stored length counts the 5 pad bytes that follow the name. For example,
                    // a 6-byte name is stored as 11, so 6 bytes are read and 5 are skipped.
                    int line_byte_count = readInt(dis) - 5;
                    byte[] la = readBytes(dis, line_byte_count);
                    block.name = new String(la, "SJIS");
                    dis.skipBytes(5);
                } else {
                    block.name = "";
                }
                if (readInt(dis) == 1) {
                    block.visible = true;
                } else {
                    block.visible = false;
                }

                block.count = readInt(dis);
                block.flags = dis.readByte();
                block.kind = dis.readByte();
                block.color = readInt(dis);

                // Before version 101 the block header holds 24 other bytes, which are skipped, and
                // style 2 with line width 0 is used instead.
                if (version >= 101) {
                    block.style = readInt(dis);
                    block.lineWidth = readInt(dis);
                } else {
                    dis.skipBytes(8);
                    dis.skipBytes(8);
                    dis.skipBytes(8);
                    block.style = 2;
                    block.lineWidth = 0;
                }

                if (version >= 200) {
                    block.folderId = readInt(dis);
                } else {
                    // Blocks from files without a folder table get no folder here, and the
                    // fallback after the point loop assigns one.
                    block.folderId = MODE_INVALID;
                }
                // A block with no points reads nothing more and is not imported. It also does not
                // update the progress text or trigger the cancel check.
                if (block.count != 0) {
                    block.items.clear();
                    for (int k = 0; k < block.count; ++k) {
                        GdbPoint wpt = new GdbPoint(-9999.0, -9999.0, -9999.0, -9999.0, 0l, 0, "", "", "", (byte) 0, 0, 0, 0);

                        if (version >= 102) {
                            wpt.name = readSizedString(dis);
                        } else {
                            wpt.name = "";
                        }
                        // The string layout depends on the version. 201 stores only the reading,
                        // and 202 and later store reading and memo for waypoint and route blocks
                        // only. Before 201 no strings beyond the name are stored.
                        if (version == 201) {
                            wpt.reading = readSizedString(dis);
                        } else if (version >= 202) {
                            if (block.kind == M_TMS || block.kind == M_SKL) {
                                wpt.reading = readSizedString(dis);
                                wpt.memo = readSizedString(dis);
                            }
                        } else {
                            wpt.reading = "";
                            wpt.memo = "";
                        }

                        wpt.latitude = readDouble(dis);
                        wpt.longitude = readDouble(dis);
                        // Altitude is a double from version 105 on, and an int before that.
                        if (version >= 105) {
                            wpt.altitude = readDouble(dis);
                        } else {
                            wpt.altitude = readInt(dis);
                        }
                        wpt.heading = readDouble(dis);
                        // Discards an 8-byte double that writeStream fills with -9999.0.
                        readDouble(dis);
                        if (version >= 103) {
                            // stored seconds are shifted by 9 hours
                            wpt.time = readInt(dis) * 1000l + 9 * 3600 * 1000l;
                        } else {
                            wpt.time = readInt(dis) * 1000l;
                        }

                        wpt.kind = dis.readByte();
                        // unsigned: the 0xff the exporter writes means no datum to convert
                        wpt.opacity = dis.readByte() & 0xff;
                        // From version 103 on, every branch consumes a 34-byte trailer. The shared
                        // part is icon 4 + short 2 + flag 1. After that come time 4 + flag 1 +
                        // flags 4 + 18 padding bytes, or time 4 + flag 1 + 22 bytes, or 27 bytes
                        // with no time.
                        if (version >= 103) {
                            wpt.icon = readInt(dis);
                            readShort(dis);
                            byte isTime = dis.readByte();
                            boolean hasTime = (isTime != 0);
                            if (hasTime) {
                                // When the time flag is set, this unshifted value replaces the
                                // shifted time read above. Files from writeStream always set it,
                                // so their time comes from here.
                                wpt.time = readInt(dis) * 1000l;
                                byte bit = dis.readByte();
                                boolean isEle = (bit != 0);
                                if (isEle) {
                                    // Only the second flag byte decides whether the int after it
                                    // is taken as the point's flags; otherwise those bytes are
                                    // skipped.
                                    wpt.flags = readInt(dis);
                                    dis.skipBytes(18);
                                } else {
                                    dis.skipBytes(22);
                                }
                            } else {
                                dis.skipBytes(27);
                            }
                        } else {
                            wpt.icon = 0;
                            if (version >= 102) {
                                dis.skipBytes(32);
                            }
                        }
                        // convert coordinates given in another datum to datum 0
                        if (wpt.opacity != 0 && wpt.opacity < converter.getBodyCount()) {
                            FileNames.LatLon converted = converter.transformPoint(wpt.latitude, wpt.longitude, wpt.opacity, 0);
                            wpt.latitude = converted.lat;
                            wpt.longitude = converted.lon;
                            wpt.opacity = 0;
                        }
                        // Resets block flags inside the point loop, so the flags read from the
                        // block header never survive for a non-empty block.
                        block.flags = 0;
                        block.items.add(wpt);
                    }

                    // Falls back to the top-level folder of the block's kind when the file gave no
                    // folder or named one missing from the table. For example, a waypoint block
                    // with folder 7 and no node 7 goes to folder 1.
                    if (block.folderId == MODE_INVALID || !nodes.containsKey(block.folderId)) {
                        if (block.kind == M_TMS)
                            block.folderId = MODE_SIGN;
                        else if (block.kind == M_SKL)
                            block.folderId = MODE_STAND;
                        else if (block.kind == M_ALL)
                            block.folderId = MODE_SKATE;
                    }
                    blocks.add(block);

                    // The first block of each kind creates that kind's import folder, named
                    // uniquely from folder_name, and remembers its id so that cancel can delete
                    // it. Later blocks of that kind reuse it.
                    if (block.kind == M_TMS) {
                        if (no_tms) {
                            String name = uniqueName(folder_name, M_TMS);
                            registerName(name, M_TMS);
                            id_tms = app.dataManager.folders.findId(name, MODE_SIGN);
                            no_tms = false;
                        }
                        // Each import call gets the blocks list holding only the current block,
                        // plus nodes for folder lookup, and its return value is added to that
                        // kind's total.
                        total_tms_count += app.dataManager.importWaypoints(blocks, nodes, M_TMS, false);
                    }
                    else if (block.kind == M_SKL) {
                        if (no_skl) {
                            String name = uniqueName(folder_name, M_SKL);
                            registerName(name, M_SKL);
                            id_skl = app.dataManager.folders.findId(name, MODE_STAND);
                            no_skl = false;
                        }
                        // tms_count counts the non-empty blocks of any kind handled before this
                        // one and is passed through as given.
                        total_skl_count += app.dataManager.importRoutes(blocks, nodes, M_SKL, tms_count, false);
                    }
                    else if (block.kind == M_ALL) {
                        if (no_all) {
                            String name = uniqueName(folder_name, M_ALL);
                            registerName(name, M_ALL);
                            id_all = app.dataManager.folders.findId(name, MODE_SKATE);
                            no_all = false;
                        }
                        total_all_line_count += app.dataManager.importTracks(blocks, nodes, M_ALL, tms_count, false);
                    }
                    // Drops the block's points and empties the list once imported, so memory does
                    // not grow with the file and the next import sees only the next block.
                    if (blocks.size() > 0)
                        blocks.get(0).items.clear();
                    blocks.clear();

                    tms_count++;
                    if (line_pieces_count != null) {
                        final int done = p + 1;
                        // TextView updates must run on the main thread, so the count is posted
                        // there; done is copied into a final local so the Runnable sees this
                        // block's value.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                line_pieces_count.setText(String.format(Locale.US, "%d", done));
                            }
                        });
                    }

                    // The cancel flag is read only after a non-empty block. Each folder created by
                    // this load is deleted together with its subfolders and the items that
                    // deleteNode matches, and zero counts are returned.
                    if (canceled != null && canceled[0]) {
                        if (id_tms != -1)
                            deleteNode(id_tms, M_TMS);
                        if (id_skl != -1)
                            deleteNode(id_skl, M_SKL);
                        if (id_all != -1)
                            deleteNode(id_all, M_ALL);
                        return new FileNames.IntTriple(0, 0, 0);
                    }
                }
            }
            // Tables are saved once after all blocks rather than after each import, since every
            // import call passes false.
            app.dataManager.saveWaypointTable();
            app.dataManager.saveTrackTable();
            return new FileNames.IntTriple(total_tms_count, total_skl_count, total_all_line_count);
        } catch (Exception ex) {
            app.dataManager.saveWaypointTable();
            app.dataManager.saveTrackTable();
        }
        return new FileNames.IntTriple(0, 0, 0);
    }

    /**
     * Writes version 203 with the folder table from nodes and the blocks listed for mode by
     * allValid, so allValid must run first. A mode other than the three writes a block count of 0.
     * Any exception ends the write and returns false.
     */
    boolean writeStream(DataOutputStream dos, int mode) {
        int line_count = 0;
        String file_name_magic = "KASHMIRGD2";
        // The header string is plain ASCII, so its Shift_JIS bytes are the 10 bytes that
        // loadStream reads and checks.
        writeRaw(dos, file_name_magic);
        try {
            int sixteen_bytes = 0;
            for (int i = 0; i < 121; ++i) {
                dos.writeByte(sixteen_bytes);
            }
            writeInt(dos, 203);
            // The folder table is always written, even when empty, since version 203 files require
            // it. An error inside writeNodes is swallowed, and writing continues.
            writeNodes(dos);
            if (mode == M_TMS) {
                line_count = items_tms.size();
            } else if (mode == M_SKL) {
                line_count = items_skl.size();
            } else if (mode == M_ALL) {
                line_count = items_all.size();
            }

            writeInt(dos, line_count);
            Block block = new Block("", true, 0, 0, (byte) 0, 0, 0, 0, 0, 0);
            for (int p = 0; p < line_count; ++p) {
                if (mode == M_TMS) {
                    // The waypoint call receives the range object itself, while the route and
                    // track calls receive the start and end indices.
                    block = app.dataManager.toWaypointBlock(items_tms.get(p), items_tms.get(p).endIndex, mode);
                } else if (mode == M_SKL) {
                    block = app.dataManager.toRouteBlock(items_skl.get(p).startIndex, items_skl.get(p).endIndex, mode);
                } else if (mode == M_ALL) {
                    block = app.dataManager.toNumberedBlock(items_all.get(p).startIndex, items_all.get(p).endIndex, mode);
                }
                // A null block stops writing and still reports success, leaving fewer blocks in
                // the file than the count written above.
                if (block == null) {
                    return true;
                }
                byte[] line_name = block.name.getBytes("SJIS");
                int line_name_bytes = line_name.length;
                // Length plus 5, followed by the name and 5 zero bytes, matches how loadStream
                // reads the name and skips 5 bytes.
                writeInt(dos, line_name_bytes + 5);
                dos.write(line_name, 0, line_name_bytes);
                for (int k = 0; k < 5; ++k)
                    dos.writeByte(sixteen_bytes);
                writeInt(dos, block.visible ? 1 : 0);
                writeInt(dos, block.count);
                // Only the low 8 bits of flags and kind are written, one byte each.
                dos.writeByte((byte) ((block.flags & 0xff)));
                dos.writeByte((byte) ((block.kind & 0xff)));
                writeInt(dos, block.color);
                writeInt(dos, block.style);
                writeInt(dos, block.lineWidth);
                writeInt(dos, block.folderId);

                for (int k = 0; k < block.count; ++k) {
                    writeSizedString(dos, block.items.get(k).name);
                    // Reading and memo are written only for waypoint and route blocks, which is
                    // the version 202 and later layout that loadStream expects.
                    if (block.kind == M_TMS || block.kind == M_SKL) {
                        writeSizedString(dos, block.items.get(k).reading);
                        writeSizedString(dos, block.items.get(k).memo);
                    }
                    writeDouble(dos, block.items.get(k).latitude);
                    writeDouble(dos, block.items.get(k).longitude);
                    writeDouble(dos, block.items.get(k).altitude);
                    writeDouble(dos, block.items.get(k).heading);
                    // Fills the double slot that loadStream reads and discards.
                    writeDouble(dos, -9999.0);
                    // Stored seconds are shifted back by 9 hours. For example, a time of 1,000,000
                    // ms is written as 1000 - 32400 = -31400, and loadStream restores it as -31400
                    // * 1000 + 32,400,000 = 1,000,000.
                    writeInt(dos, (int) ((block.items.get(k).time / 1000 - 9 * 3600)));
                    dos.writeByte(block.items.get(k).kind);
                    dos.writeByte((byte) ((block.items.get(k).opacity & 0xff)));

                    // The 34-byte trailer always sets the time flag and the second flag. The
                    // reader therefore takes the time from the unshifted copy and reads flags back
                    // from the int that follows.
                    writeInt(dos, block.items.get(k).icon);
                    writeShort(dos, (short) 0);
                    dos.writeByte(1);
                    writeInt(dos, (int) (block.items.get(k).time / 1000));
                    dos.writeByte(1);

                    writeInt(dos, block.items.get(k).flags);
                    for (int k2 = 0; k2 < 18; ++k2)
                        dos.writeByte(sixteen_bytes);
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Adds as app folders, under parent_id, every node whose level equals the given id. It stores
     * each new folder id in parentId and recurses with the node's own id, so a file folder tree is
     * recreated level by level. Nodes whose addItem fails are skipped together with their
     * subtrees.
     */
    void updateChildren(int level, int parent_id) {
        Set<Integer> set = nodes.keySet();
        Iterator<Integer> it = set.iterator();

        while (it.hasNext()) {
            int id = it.next();
            if (nodes.get(id).level == level) {
                FileNames.IntResult pi = app.dataManager.folders.addItem(nodes.get(id).name, parent_id);
                if (pi.success) {
                    nodes.get(id).parentId = pi.value;
                    updateChildren(id, pi.value);
                }
            }
        }
    }

    /**
     * Walks every app folder whose parent is id, depth first. It removes the waypoints or tracks
     * for which the matching visibility check returns true, and appends each folder id to list.
     * Items are scanned from the end so removing index k does not shift the indices still to be
     * checked. Folders are only collected here, because the caller removes them after the walk.
     */
    void collectDescendants(int id, ArrayList<Integer> list, int mode) {
        Set<Integer> set = app.dataManager.folders.items.keySet();
        Iterator<Integer> it = set.iterator();

        while (it.hasNext()){
            int key = it.next();
            if (app.dataManager.folders.items.get(key).parent == id) {
                if (mode == M_TMS) {
                    for (int k = app.dataManager.waypoints.size() - 1; k >= 0; --k) {
                        if (app.dataManager.isWaypointVisible(k, key))
                            app.dataManager.removeWaypoint(k, false);
                    }
                } else if (mode == M_SKL) {
                    for (int k = app.dataManager.tracks.size() - 1; k >= 0; --k) {
                        // Route folders pass 1 and track folders pass 0 to the same track check,
                        // since routes and tracks share the tracks list.
                        if (app.dataManager.isTrackVisible(k, key, 1))
                            app.dataManager.removeTrack(k, false);
                    }
                } else if (mode == M_ALL) {
                    for (int k = app.dataManager.tracks.size() - 1; k >= 0; --k) {
                        if (app.dataManager.isTrackVisible(k, key, 0))
                            app.dataManager.removeTrack(k, false);
                    }
                }
                list.add(key);
                collectDescendants(key, list, mode);
            }
        }
    }

    /**
     * Removes the items matched directly under id, then those under all descendants, then the
     * descendant folders and id itself, and finally saves the folders and the affected table. A
     * mode other than the three does nothing.
     */
    void deleteNode(int id, int mode) {
        if (mode == M_TMS) {
            for (int k = app.dataManager.waypoints.size() - 1; k >= 0; --k) {
                if (app.dataManager.isWaypointVisible(k, id))
                    app.dataManager.removeWaypoint(k, false);
            }
            ArrayList<Integer> lines = new ArrayList<Integer>();
            collectDescendants(id, lines, mode);
            for (int k = 0; k < lines.size(); ++k) {
                app.dataManager.folders.removeItem(lines.get(k));
            }
            app.dataManager.folders.removeItem(id);
            app.dataManager.folders.save();
            app.dataManager.saveWaypointTable();
        } else if (mode == M_SKL) {
            for (int k = app.dataManager.tracks.size() - 1; k >= 0; --k) {
                if (app.dataManager.isTrackVisible(k, id, 1))
                    app.dataManager.removeTrack(k, false);
            }
            ArrayList<Integer> lines = new ArrayList<Integer>();
            collectDescendants(id, lines, mode);
            for (int k = 0; k < lines.size(); ++k) {
                app.dataManager.folders.removeItem(lines.get(k));
            }
            app.dataManager.folders.removeItem(id);
            app.dataManager.folders.save();
            app.dataManager.saveTrackTable();
        } else if (mode == M_ALL) {
            for (int k = app.dataManager.tracks.size() - 1; k >= 0; --k) {
                if (app.dataManager.isTrackVisible(k, id, 0))
                    app.dataManager.removeTrack(k, false);
            }
            ArrayList<Integer> lines = new ArrayList<Integer>();
            collectDescendants(id, lines, mode);
            for (int k = 0; k < lines.size(); ++k) {
                app.dataManager.folders.removeItem(lines.get(k));
            }
            app.dataManager.folders.removeItem(id);
            app.dataManager.folders.save();
            app.dataManager.saveTrackTable();
        }
    }

    /**
     * True when a folder of that name exists under the mode's top-level folder; any other mode
     * returns false.
     */
    boolean nameExists(String name, int mode) {
        if (mode == M_TMS) {
            if (app.dataManager.folders.findId(name, MODE_SIGN) != -1)
                return true;
        } else if (mode == M_SKL) {
            if (app.dataManager.folders.findId(name, MODE_STAND) != -1)
                return true;
        } else if (mode == M_ALL) {
            if (app.dataManager.folders.findId(name, MODE_SKATE) != -1)
                return true;
        }
        return false;
    }

    /**
     * Rebuilds nodes and the three range lists for one export. Mode 0 exports each selected folder
     * with all its descendants and fills nodes through collectLinked. Mode 1 collects each
     * selected id against the top-level folder and leaves nodes empty, so only an empty folder
     * table is written. Collection continues past a failed collector, and the result is false if
     * any one failed. Any other export_mode leaves every list empty.
     */
    boolean allValid(HashMap<Integer, Boolean> lines, int mode, int export_mode) {
        boolean v = true;

        nodes.clear();
        blocks.clear();
        items_tms.clear();
        items_skl.clear();
        items_all.clear();
        if (export_mode == 0) {
            HashMap<Integer, Boolean> subs = new HashMap<Integer, Boolean>();

            Set<Integer> set = lines.keySet();
            Iterator<Integer> it = set.iterator();
            while (it.hasNext()) {
                int id = it.next();
                subs.clear();
                // subs is cleared for each selection, but nodes is not, so nodes gathers the
                // folders of every selection.
                collectLinked(id, subs, mode);
                Set<Integer> subIds = subs.keySet();
                Iterator<Integer> subIterator = subIds.iterator();
                while (subIterator.hasNext()) {
                    int subId = subIterator.next();

                    boolean valid = true;
                    if (mode == M_TMS) {
                        valid = app.dataManager.collectWaypointsByCategory(subId, items_tms, subId, mode, export_mode);
                    } else if (mode == M_SKL) {
                        valid = app.dataManager.collectRoutesByCategory(subId, items_skl, subId, mode, export_mode);
                    } else if (mode == M_ALL) {
                        valid = app.dataManager.collectTracksByCategory(subId, items_all, subId, mode, export_mode);
                    }
                    if (!valid) {
                        v = false;
                    }
                }
            }
        }
        else if (export_mode == 1) {
            Set<Integer> set = lines.keySet();
            Iterator<Integer> it = set.iterator();
            while (it.hasNext()) {
                int id = it.next();

                boolean valid = true;
                if (mode == M_TMS) {
                    valid = app.dataManager.collectWaypointsByCategory(id, items_tms, MODE_SIGN, mode, export_mode);
                } else if (mode == M_SKL) {
                    valid = app.dataManager.collectRoutesByCategory(id, items_skl, MODE_STAND, mode, export_mode);
                } else if (mode == M_ALL) {
                    valid = app.dataManager.collectTracksByCategory(id, items_all, MODE_SKATE, mode, export_mode);
                }
                if (!valid) {
                    v = false;
                }
            }
        }

        return v;
    }

    /**
     * Adds id and its descendants to subs, then puts a node for every entry of subs into nodes.
     * Each node's level is its parent folder, except id itself, which is moved under the mode's
     * top level. For example, route folder 12 gets level 2, so a later load attaches it directly
     * under the import folder.
     */
    void collectLinked(int id, HashMap<Integer, Boolean> subs, int mode) {
        subs.put(id, true);
        app.dataManager.folders.collectDescendants(id, subs);

        Set<Integer> set = subs.keySet();
        Iterator<Integer> it = set.iterator();
        while (it.hasNext()) {
            int key = it.next();

            String name = app.dataManager.folders.getName(key);
            int level = app.dataManager.folders.getParent(key);
            if (key == id) {
                if (mode == M_TMS) level = MODE_SIGN;
                else if (mode == M_SKL) level = MODE_STAND;
                else if (mode == M_ALL) level = MODE_SKATE;
            }
            Node node = new Node(name, level, key, true, false, -1);
            nodes.put(node.id, node);
        }
    }

    /**
     * Appends ".1", ".2" and so on until the name is free. For example, with "trip" and "trip.1"
     * taken, it returns "trip.2".
     */
    String uniqueName(String folder_name, int mode) {
        String newName = folder_name;
        int counter = 1;

        while (nameExists(newName, mode)) {
            newName = folder_name + "." + String.format(Locale.US, "%d", counter);
            counter++;
        }
        return newName;
    }

    /**
     * Creates the import folder under the mode's top-level folder and keys a node for it by that
     * top-level id, replacing any file node with that id. updateChildren then recreates the file's
     * subfolders under the new folder before saving. If addItem fails, nothing else is created or
     * saved.
     */
    void registerName(String folder_name, int mode) {
        FileNames.IntResult pi;
        int new_item = 0;
        Node node;
        if (mode == M_TMS) {
            pi = app.dataManager.folders.addItem(folder_name, MODE_SIGN);
            if (pi.success) {
                node = new Node(folder_name, MODE_INVALID, MODE_SIGN, false, false, pi.value);
                nodes.put(node.id, node);
                new_item = MODE_SIGN;
            } else {
                return;
            }
        } else if (mode == M_SKL) {
            pi = app.dataManager.folders.addItem(folder_name, MODE_STAND);
            if (pi.success) {
                node = new Node(folder_name, MODE_INVALID, MODE_STAND, false, false, pi.value);
                nodes.put(node.id, node);
                new_item = MODE_STAND;
            } else {
                return;
            }
        } else if (mode == M_ALL) {
            pi = app.dataManager.folders.addItem(folder_name, MODE_SKATE);
            if (pi.success) {
                node = new Node(folder_name, MODE_INVALID, MODE_SKATE, false, false, pi.value);
                nodes.put(node.id, node);
                new_item = MODE_SKATE;
            } else {
                return;
            }
        } else {
            return;
        }

        updateChildren(new_item, pi.value);
        app.dataManager.folders.save();
    }

    /**
     * An unopenable file returns zero counts. An empty folder_name is replaced by the file's last
     * path segment, for example "route.gdb" for "/x/route.gdb". The stream is closed after
     * loading, and any close error is ignored.
     */
    FileNames.IntTriple loadFile(String selectedFolderPath, String folder_name,
                                      final TextView count_text, boolean[] canceled) {
        File file;
        FileInputStream db;
        file = new File(selectedFolderPath);
        try {
            db = new FileInputStream(file);
        } catch (Exception ex) {
            return new FileNames.IntTriple(0, 0,0);
        }
        BufferedInputStream bis = new BufferedInputStream(db);
        DataInputStream dis = new DataInputStream(bis);

        if (folder_name.equals("")) {
            folder_name = Uri.fromFile(file).getLastPathSegment();
        }

        FileNames.IntTriple result = loadStream(dis, folder_name, count_text, canceled);

        try {
            dis.close();
        } catch (Exception ex) {
        }
        return new FileNames.IntTriple(result.first, result.second, result.third);
    }

    /**
     * Reads a one-byte unsigned length, so at most 255 bytes, then that many bytes, and decodes
     * them up to the first zero byte. Any exception, or an empty result, yields "".
     */
    String readShiftJisString(DataInputStream dis) {
        try {
            int len = 0, c = 0;
            int string_byte_count = dis.readByte() & 0xff;
            byte[] la;
            la = new byte[string_byte_count];
            dis.read(la, 0, string_byte_count);
            while (c < string_byte_count && (la[c] & 0xFF) != 0) {
                len++;
                c++;
            }
            if (len > 0) {
                byte[] real_la = new byte[len];
                for (int c2 = 0; c2 < len; ++c2) {
                    real_la[c2] = la[c2];
                }
                return new String(real_la, "SJIS");
            }
        } catch (Exception ex){}
        return "";
    }

    /**
     * The file stores doubles little-endian, so the bytes are reversed into the big-endian order
     * ByteBuffer reads by default. readInt and readShort do the same for 4 and 2 bytes; for
     * example, bytes 01 00 00 00 read as 1.
     */
    double readDouble(DataInputStream dis) throws IOException {
        byte[] b = new byte[8];
        b[7] = dis.readByte();
        b[6] = dis.readByte();
        b[5] = dis.readByte();
        b[4] = dis.readByte();
        b[3] = dis.readByte();
        b[2] = dis.readByte();
        b[1] = dis.readByte();
        b[0] = dis.readByte();
        return ByteBuffer.wrap(b).getDouble();
    }

    int readInt(DataInputStream dis) throws IOException {
        byte[] b = new byte[4];
        b[3] = dis.readByte();
        b[2] = dis.readByte();
        b[1] = dis.readByte();
        b[0] = dis.readByte();
        return ByteBuffer.wrap(b).getInt();
    }

    short readShort(DataInputStream dis) throws IOException {
        byte[] b = new byte[2];
        b[1] = dis.readByte();
        b[0] = dis.readByte();
        return ByteBuffer.wrap(b).getShort();
    }

    /**
     * Reads a 4-byte length and then that many bytes, decoding in Shift_JIS up to the first zero
     * byte. Any exception, including a negative length, yields "" instead of propagating.
     */
    String readSizedString(DataInputStream dis) {
        try {
            int len = 0, c = 0;
            int string_byte_count = readInt(dis);
            byte[] la;
            la = readBytes(dis, string_byte_count);
            while (c < string_byte_count && la[c] != 0) {
                len++;
                c++;
            }
            if (len > 0) {
                byte[] real_la = new byte[len];
                for (int c2 = 0; c2 < len; ++c2) {
                    real_la[c2] = la[c2];
                }
                return new String(real_la, "SJIS");
            }
        } catch (Exception ex){}
        return "";
    }

    /**
     * Reads in 8 KB chunks into a growing buffer, so a large declared length allocates only as
     * data actually arrives. For example, 20000 is read as 8192, 8192 and 3616. A negative count
     * or an early end of stream throws.
     */
    private byte[] readBytes(DataInputStream dis, int count) throws IOException {
        if (count < 0) {
            throw new IOException("invalid length: " + count);
        }
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(count, buf.length));
        int remaining = count;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Returns "" on any read or decoding error, which the header check then treats as a wrong
     * header.
     */
    String readUtf8(DataInputStream dis, int byte_count) {
        try {
            byte[] la = new byte[byte_count];
            dis.read(la, 0, byte_count);
            return new String(la, "UTF-8");
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * export_location true writes into the app's files directory. Otherwise the temp/gdb directory
     * is deleted, recreated and written into. from maps 2, 1 and 0 to waypoints, routes and
     * tracks; any other value gives mode 0, for which writeStream writes no blocks. On a write or
     * close failure the file is deleted and the result is (false, true, ""); otherwise it is
     * (true, the result of allValid, the absolute path).
     */
    FileNames.FlagPairText saveFile(String file_name, HashMap<Integer, Boolean> lines, int from, int export_mode, boolean export_location) {
        File file;
        if (export_location) {
            File app_dir = AppContext.getInstance().getContext().getFilesDir();
            file = new File(app_dir, file_name);
        } else {
            FileNames.deleteFilesEntry("temp", "gdb");
            FileNames.ensureNestedFilesDir("temp", "gdb");
            file = FileNames.getNestedFilesFile("temp", "gdb", file_name);
        }

        int mode = 0;
        FileOutputStream db;
        try {
            db = new FileOutputStream(file);
        } catch (Exception ex) {
            return new FileNames.FlagPairText(false, true, "");
        }

        BufferedOutputStream bos = new BufferedOutputStream(db);
        DataOutputStream dos = new DataOutputStream(bos);
        if (from == 2)
            mode = M_TMS;
        else if (from == 1)
            mode = M_SKL;
        else if (from == 0)
            mode = M_ALL;
        // allValid must run first because writeStream reads the nodes and range lists it fills.
        boolean ok = allValid(lines, mode, export_mode);
        boolean written = writeStream(dos, mode);

        try {
            dos.close();
        } catch (Exception ex) {
            written = false;
        }
        if (!written) {
            file.delete();
            return new FileNames.FlagPairText(false, true, "");
        }

        return new FileNames.FlagPairText(true, ok, file.getAbsolutePath());
    }

    /**
     * Layout: an ignored int, 32 skipped bytes, a node count, then for each node its id, level, a
     * one-byte-length Shift_JIS name, a visibility int and 16 padding bytes. Any exception returns
     * false, which makes loadStream give up.
     */
    boolean readNodes(DataInputStream dis) {
        try {
            readInt(dis);
            int count_of_bytes = 32;
            dis.skipBytes(count_of_bytes);
            int node_count = readInt(dis);
            for (int n = 0; n < node_count; ++n) {
                Node node = new Node("", 0, 0, false, false, -1);
                node.id = readInt(dis);
                node.level = readInt(dis);
                node.name = readShiftJisString(dis);
                if (readInt(dis) == 1)
                    node.visible = true;
                else
                    node.visible = false;
                int padding_byte_count = 16;
                dis.skipBytes(padding_byte_count);
                node.expanded = false;
                node.parentId = -1;
                nodes.put(node.id, node);
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Mirrors readNodes, writing zeros for the leading int and padding. Exceptions are swallowed,
     * so a failure here shows up only if later writes also fail.
     */
    void writeNodes(DataOutputStream dos) {
        try {
            int zero = 0;
            writeInt(dos, zero);
            int hidden_byte_count = 32;
            for (int h = 0; h < hidden_byte_count; ++h) {
                dos.writeByte(zero);
            }
            writeInt(dos, nodes.size());
            Set<Integer> set = nodes.keySet();
            Iterator<Integer> it = set.iterator();
            while (it.hasNext()) {
                int key = it.next();
                Node node = nodes.get(key);
                if (node != null) {
                    writeInt(dos, node.id);
                    writeInt(dos, node.level);
                    writeShiftJis(dos, node.name);
                    if (node.visible)
                        writeInt(dos, 1);
                    else
                        writeInt(dos, 0);
                    int padding_byte_count = 16;
                    for (int i = 0; i < padding_byte_count; ++i)
                        dos.writeByte(zero);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The length byte includes a trailing zero, for example "abc" is written as 4, 'a', 'b', 'c',
     * 0, which readShiftJisString reads back as 4 bytes and cuts at the zero.
     */
    void writeShiftJis(DataOutputStream dos, String name) {
        try {
            byte[] line_name = name.getBytes("SJIS");
            int line_name_bytes = line_name.length;
            dos.writeByte(line_name_bytes + 1);
            dos.write(line_name, 0, line_name_bytes);
            dos.writeByte(0);
        } catch (Exception ex) {
        }
    }

    /**
     * Reverses ByteBuffer's big-endian bytes to write little-endian; writeInt and writeShort do
     * the same for 4 and 2 bytes.
     */
    void writeDouble(DataOutputStream dos, double d) throws IOException {
        byte[] b = ByteBuffer.allocate(8).putDouble(d).array();
        dos.writeByte(b[7]);
        dos.writeByte(b[6]);
        dos.writeByte(b[5]);
        dos.writeByte(b[4]);
        dos.writeByte(b[3]);
        dos.writeByte(b[2]);
        dos.writeByte(b[1]);
        dos.writeByte(b[0]);
    }

    void writeInt(DataOutputStream dos, int i) throws IOException {
        byte[] b = ByteBuffer.allocate(4).putInt(i).array();
        dos.writeByte(b[3]);
        dos.writeByte(b[2]);
        dos.writeByte(b[1]);
        dos.writeByte(b[0]);
    }

    void writeShort(DataOutputStream dos, short i) throws IOException {
        byte[] b = ByteBuffer.allocate(2).putShort(i).array();
        dos.writeByte(b[1]);
        dos.writeByte(b[0]);
    }

    /**
     * Writes a 4-byte length and the bytes with no terminator; readSizedString reads it back up to
     * that length or the first zero byte. Encoding or write errors are swallowed.
     */
    void writeSizedString(DataOutputStream dos, String name) {
        try {
            byte[] encoded = name.getBytes("SJIS");
            int length = encoded.length;
            writeInt(dos, length);
            dos.write(encoded, 0, length);
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the encoded bytes with no length prefix, so the reader must already know the byte
     * count, as the 10-byte header check does.
     */
    void writeRaw(DataOutputStream dos, String name) {
        try {
            byte[] encoded = name.getBytes("SJIS");
            int length = encoded.length;
            dos.write(encoded, 0, length);
        } catch (Exception ex) {
        }
    }

}
