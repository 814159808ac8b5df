package com.cyratix.superdem;

/**
 * Called with the outcome of an import and its id pair, path, name and type.
 */
public interface ImportCallback {
    void onImportResult(boolean success, FeatureIndex id, String path, String name, int type);
}
