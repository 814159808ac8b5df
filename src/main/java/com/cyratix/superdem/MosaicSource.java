package com.cyratix.superdem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A downloadable set of georeferenced maps kept by MosaicMapCache: its name, whether its map list
 * has been read, its version and the URL of the list. cellIndex maps a cell key to the indexes of
 * the maps touching that cell.
 */
final class MosaicSource {
    String name;
    boolean ready;
    int version;
    String url;
    ArrayList<MosaicMapEntry> maps = new ArrayList<MosaicMapEntry>();
    HashMap<Integer, ArrayList<Integer>> cellIndex = new HashMap<Integer, ArrayList<Integer>>();

    public MosaicSource(String name, boolean ready, int version, String url) {
        this.name = name;
        this.ready = ready;
        this.version = version;
        this.url = url;
    }
}
