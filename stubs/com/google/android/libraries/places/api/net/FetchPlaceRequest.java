// Stand-in for the Google Places SDK's FetchPlaceRequest (not served here): a place id and the fields wanted.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

public final class FetchPlaceRequest {
    final String placeId;
    /**
     * Fields have no public getter here, unlike the Places SDK, which returns them from
     * getPlaceFields.
     */
    final List<Place.Field> fields;

    private FetchPlaceRequest(String placeId, List<Place.Field> fields) {
        this.placeId = placeId;
        this.fields = fields;
    }

    public String getPlaceId() {
        return placeId;
    }

    public static Builder builder(String placeId, List<Place.Field> fields) {
        return new Builder(placeId, fields);
    }

    public static final class Builder {
        private final String placeId;
        private final List<Place.Field> fields;

        private Builder(String placeId, List<Place.Field> fields) {
            this.placeId = placeId;
            this.fields = new ArrayList<>(fields);
        }

        public FetchPlaceRequest build() {
            return new FetchPlaceRequest(placeId, fields);
        }
    }
}
