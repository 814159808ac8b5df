package com.cyratix.superdem;

/**
 * One hit of a search: name and address (or second line), kind of hit (type: 0 coordinates,
 * 3 waypoint, 4 track, 5 route point, 6 map, 7 section, 8 profile, 9 panorama, 12 map entry, ...),
 * position and altitude (-9999 when unknown), the index and sub index of the item it points to,
 * the prefecture code (kencode, 9999 when none) and the distance from the reference point.
 */
final class SearchResult {
    String name;
    String address;
    int type;
    double lat;
    double lon;
    double alt;
    int index;
    int subindex;
    int kencode;
    double distance;

    public SearchResult(String name, String address, int type, double lat, double lon, double alt,
                        int index, int subindex, int kencode, double distance) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.index = index;
        this.subindex = subindex;
        this.kencode = kencode;
        this.distance = distance;
    }
}
