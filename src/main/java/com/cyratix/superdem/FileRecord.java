/*
 * Holds one file's Uri, date, integer size, scale and FileNames.ValueTriple source in mutable
 * package-visible fields that the constructor fills.
 */
package com.cyratix.superdem;

import android.net.Uri;

import java.util.Date;

final class FileRecord {
    Uri uri;
    Date date;
    int size;
    double scale;
    FileNames.ValueTriple source;
    public FileRecord(Uri uri, Date date, int size, double scale, FileNames.ValueTriple source) {
        this.uri = uri;
        this.date = date;
        this.size = size;
        this.scale = scale;
        this.source = source;
    }
}
