package com.cyratix.superdem;

/**
 * Told by GeoFeatureEditPropertyDialog whether a feature property was set, with the feature and the
 * property's key, value and type.
 */
public interface ImportCallback {
    void onPropertyEditResult(boolean success, FeatureIndex id, String key, String value, int type);
}
