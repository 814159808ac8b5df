// Stand-in for the Google Places SDK's client (not served here): it answers from a local place file instead of
// Google's service. The system property "places.data.file" points at that file, UTF-8 text with one place a line:
// id <TAB> name <TAB> address <TAB> latitude <TAB> longitude. Without the setting it knows no place.
// Autocomplete matches the query against names and addresses (case-insensitive), places inside the request's
// location bias first, then names that start with the query, at most 5; fetchPlace answers a place by its id.
package com.google.android.libraries.places.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class OfflinePlacesClient implements PlacesClient {
    private static final int MAX_PREDICTIONS = 5;
    private final Map<String, Place> places = new LinkedHashMap<>();

    OfflinePlacesClient() {
        String file = System.getProperty("places.data.file");
        if (file == null || file.isEmpty()) return;
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length < 5) continue;
                try {
                    places.put(f[0], new Place(f[1], f[2], new LatLng(Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim()))));
                } catch (NumberFormatException e) {
                    // a line without a position is no place
                }
            }
        } catch (IOException e) {
            places.clear();
        }
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> found = new ArrayList<>();
        if (!query.isEmpty()) {
            List<Map.Entry<String, Place>> hits = new ArrayList<>();
            for (Map.Entry<String, Place> e : places.entrySet()) {
                Place p = e.getValue();
                if (p.getName().toLowerCase(Locale.ROOT).contains(query) || p.getAddress().toLowerCase(Locale.ROOT).contains(query)) {
                    hits.add(e);
                }
            }
            hits.sort((a, b) -> rank(a.getValue(), query, request.getLocationBias()) - rank(b.getValue(), query, request.getLocationBias()));
            for (Map.Entry<String, Place> e : hits.subList(0, Math.min(MAX_PREDICTIONS, hits.size()))) {
                found.add(new AutocompletePrediction(e.getKey(), e.getValue().getName()));
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(found));
    }

    /** Lower ranks come first: inside the bias before outside, a name starting with the query before the rest. */
    private static int rank(Place place, String query, RectangularBounds bias) {
        int rank = 0;
        if (bias != null && !inside(place.getLatLng(), bias)) rank += 2;
        if (!place.getName().toLowerCase(Locale.ROOT).startsWith(query)) rank += 1;
        return rank;
    }

    private static boolean inside(LatLng p, RectangularBounds b) {
        return p.latitude >= b.getSouthwest().latitude && p.latitude <= b.getNortheast().latitude
                && p.longitude >= b.getSouthwest().longitude && p.longitude <= b.getNortheast().longitude;
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        Place place = places.get(request.getPlaceId());
        if (place == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No place with id " + request.getPlaceId())));
        }
        return Tasks.forResult(new FetchPlaceResponse(place));
    }
}
