package com.cyratix.superdem;

/**
 * One place-name hit of an online name search: position, name, a second line (the reading)
 * and the prefecture or area it lies in. alt is -9999 when the service gives no altitude.
 * GeoNamesLoader also fills rank and code, PlaceSearchClient id and kind.
 */
final class AddressResult {
    double lat;
    double lon;
    double alt = -9999.0;
    String name;
    String address;
    String prefecture;
    int rank;
    int code;
    String id = "";
    String kind = "";

    public AddressResult(double lat, double lon, int rank, String name, String prefecture, int code, String address) {
        this.lat = lat;
        this.lon = lon;
        this.rank = rank;
        this.name = name;
        this.prefecture = prefecture;
        this.code = code;
        this.address = address;
    }

    public AddressResult(double lat, double lon, String id, String kind, String name, String address, String prefecture) {
        this.lat = lat;
        this.lon = lon;
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.address = address;
        this.prefecture = prefecture;
    }
}
