package com.cyratix.superdem;

/**
 * One cloud backup as listed from the drive: the session id it is stored under, the Android
 * version, maker and model of the device that wrote it, and when (ms since 1970). selected marks
 * a row picked in the list; current marks this device's own backup.
 */
final class BackupEntry {
    String id;
    String osVersion;
    String manufacturer;
    String model;
    long timestamp;
    boolean selected;
    boolean current;

    public BackupEntry(String id, String osVersion, String manufacturer, String model, long timestamp,
                       boolean selected, boolean current) {
        this.id = id;
        this.osVersion = osVersion;
        this.manufacturer = manufacturer;
        this.model = model;
        this.timestamp = timestamp;
        this.selected = selected;
        this.current = current;
    }
}
