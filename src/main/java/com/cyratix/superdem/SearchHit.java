package com.cyratix.superdem;

/**
 * A feature property that matched a search in RouteEditor: the collection and feature it belongs
 * to, and the matching key and value.
 */
final class SearchHit {
    int collectionIndex;
    int featureIndex;
    String key;
    String value;

    public SearchHit(int collectionIndex, int featureIndex, String key, String value) {
        this.collectionIndex = collectionIndex;
        this.featureIndex = featureIndex;
        this.key = key;
        this.value = value;
    }
}
