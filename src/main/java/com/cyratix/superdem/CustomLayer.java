package com.cyratix.superdem;

/**
 * A user-made overlay map (one of the CustomLayerStore slots): a base map source (kind) with an
 * optional overlay source (url, used when overlay is set) and an optional third source
 * (attribution, used when cached is set), joined in mode typeCode (0 AND, 1 OR). title is the
 * name the user gave it and id the slot's map id. The remaining values go into the map entry
 * the layer is shown through: zoom limits, an origin and two corners (-9999 when unused), the web
 * map id of a geology source (copyright), the transparency of the Google map below (opacity,
 * 100 for none) and the Google map type (googleMapType: 0 normal, 1 hybrid, 2 terrain). enabled
 * marks a registered slot; the edit dialog sets it once it has checked the layer.
 */
final class CustomLayer {
    boolean enabled;
    String id;
    String title;
    boolean overlay;
    boolean cached;
    int typeCode;
    String kind;
    String url;
    String attribution;
    int maxZoom;
    int minZoom;
    double originLat;
    double originLng;
    FileNames.DoublePair topLeft;
    FileNames.DoublePair bottomRight;
    String copyright;
    int opacity;
    int googleMapType;

    public CustomLayer(boolean enabled, String id, String title, boolean overlay, boolean cached, int typeCode,
                       String kind, String url, String attribution, int maxZoom, int minZoom, double originLat,
                       double originLng, FileNames.DoublePair topLeft, FileNames.DoublePair bottomRight,
                       String copyright, int opacity, int googleMapType) {
        this.enabled = enabled;
        this.id = id;
        this.title = title;
        this.overlay = overlay;
        this.cached = cached;
        this.typeCode = typeCode;
        this.kind = kind;
        this.url = url;
        this.attribution = attribution;
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
        this.originLat = originLat;
        this.originLng = originLng;
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
        this.copyright = copyright;
        this.opacity = opacity;
        this.googleMapType = googleMapType;
    }
}
