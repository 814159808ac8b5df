package com.cyratix.superdem;

/**
 * One file of the backup file list: its name, a path ("" when the name is under filesDir), its
 * size in bytes, last change (ms since 1970) and kind.
 */
final class FileEntry {
    String name;
    String path;
    long size;
    long time;
    int kind;

    public FileEntry(String name, String path, long size, long time, int kind) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.time = time;
        this.kind = kind;
    }
}
