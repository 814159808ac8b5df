package com.cyratix.superdem;

/**
 * PanoramaData は、初期視点レコードを表す構造体です。
 */
final class PanoramaData {
    /**
     * Any field added here must also be copied in both constructors.
     */
    boolean enabled;
    String name;
    String path;
    String label;
    FileNames.ValueTriple origin;
    double offsetX, offsetY, offsetZ;
    double scaleX, scaleY, scaleZ;
    double rangeMin, rangeMax;
    boolean invert;
    long seed;
    double threshold;
    boolean useCache;
    boolean keepRaw;
    boolean verbose;
    double tolerance;
    double spacing;
    long timeoutMs;

    /***
     * コピーコンストラクター
     * @param orig コピー元オブジェクト
     */
    public PanoramaData(PanoramaData orig) {
        enabled = orig.enabled;
        name = orig.name;
        path = orig.path;
        label = orig.label;
        // origin gets a fresh Triple3, so the copy and orig can change their origins
        // independently; the strings are shared as the same immutable objects. A null origin
        // throws NullPointerException.
        origin = new FileNames.ValueTriple(orig.origin.first, orig.origin.second, orig.origin.third);
        offsetX = orig.offsetX;
        offsetY = orig.offsetY;
        offsetZ = orig.offsetZ;
        scaleX = orig.scaleX;
        scaleY = orig.scaleY;
        scaleZ = orig.scaleZ;
        rangeMin = orig.rangeMin;
        rangeMax = orig.rangeMax;
        invert = orig.invert;
        seed = orig.seed;
        threshold = orig.threshold;
        useCache = orig.useCache;
        keepRaw = orig.keepRaw;
        verbose = orig.verbose;
        tolerance = orig.tolerance;
        spacing = orig.spacing;
        timeoutMs = orig.timeoutMs;
    }

    /***
     * コンストラクター（origin はコピーして保持する）
     */
    public PanoramaData(boolean enabled, String name, String path, String label, FileNames.ValueTriple origin,
                 double offsetX, double offsetY, double offsetZ,
                 double scaleX, double scaleY, double scaleZ,
                 double rangeMin, double rangeMax,boolean invert,
                 long seed, double threshold,
                 boolean useCache, boolean keepRaw, boolean verbose,
                 double tolerance, double spacing, long timeoutMs) {
        this.enabled = enabled;
        this.name = name;
        this.path = path;
        this.label = label;
        // Copying here means later changes to the caller's Triple3 do not reach this record.
        this.origin = new FileNames.ValueTriple(origin.first, origin.second, origin.third);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.invert = invert;
        this.seed = seed;
        this.threshold = threshold;
        this.useCache = useCache;
        this.keepRaw = keepRaw;
        this.verbose = verbose;
        this.tolerance = tolerance;
        this.spacing = spacing;
        this.timeoutMs = timeoutMs;
    }
}
