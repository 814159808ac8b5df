package com.cyratix.superdem;

/**
 * One bulk-download file in the download list: its key, last change (ms since 1970), size in
 * bytes, and whether the row is checked.
 */
final class DownloadItem {
    boolean checked;
    long key;
    long time;
    int size;

    public DownloadItem(boolean checked, long key, long time, int size) {
        this.checked = checked;
        this.key = key;
        this.time = time;
        this.size = size;
    }
}
