// Stand-in for the Google Places SDK's FindAutocompletePredictionsRequest (not served here): query text, session and area bias.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest {
    final String query;
    /**
     * The session token has no getter in this stub, unlike the Places SDK request, which returns
     * it from getSessionToken.
     */
    final AutocompleteSessionToken sessionToken;
    final RectangularBounds locationBias;

    private FindAutocompletePredictionsRequest(Builder b) {
        query = b.query;
        sessionToken = b.sessionToken;
        locationBias = b.locationBias;
    }

    public String getQuery() {
        return query;
    }

    public RectangularBounds getLocationBias() {
        return locationBias;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String query;
        private AutocompleteSessionToken sessionToken;
        private RectangularBounds locationBias;

        private Builder() {
        }

        public Builder setQuery(String query) { this.query = query; return this; }
        public Builder setSessionToken(AutocompleteSessionToken token) { this.sessionToken = token; return this; }
        public Builder setLocationBias(RectangularBounds bias) { this.locationBias = bias; return this; }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
