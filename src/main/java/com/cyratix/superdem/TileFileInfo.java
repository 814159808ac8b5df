package com.cyratix.superdem;

import java.util.Date;

/**
 * Index entry of one cached tile file: its name, date and size in bytes. placeholder marks a
 * tile known to have no data, kept so it is not fetched again; its file name is empty.
 */
final class TileFileInfo {
    String fileName;
    Date date;
    int size;
    boolean placeholder;

    public TileFileInfo(String fileName, Date date, int size) {
        this(fileName, date, size, false);
    }

    public TileFileInfo(String fileName, Date date, int size, boolean placeholder) {
        this.fileName = fileName;
        this.date = date;
        this.size = size;
        this.placeholder = placeholder;
    }
}
