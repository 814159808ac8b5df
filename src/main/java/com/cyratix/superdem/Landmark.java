package com.cyratix.superdem;

/**
 * A named place of the offline name database: name with its kana and romaji readings, position,
 * height in metres (-9999 when unknown), category (e.g. 111 a peak), display rank and a note.
 * enabled marks a place shown on the map; keep marks one that stays when the list is pruned.
 */
final class Landmark {
    boolean enabled;
    String name;
    String kana;
    String romaji;
    double latitude;
    double longitude;
    double altitude;
    int category;
    int rank;
    String note;
    boolean keep;

    public Landmark(boolean enabled, String name, String kana, String romaji, double latitude, double longitude,
                    double altitude, int category, int rank, String note, boolean keep) {
        this.enabled = enabled;
        this.name = name;
        this.kana = kana;
        this.romaji = romaji;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.category = category;
        this.rank = rank;
        this.note = note;
        this.keep = keep;
    }
}
