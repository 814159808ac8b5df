/*
 * Sends place-name searches to a configurable URL template and turns the line-based,
 * comma-separated reply into AddressResult rows. search encodes the query and buildUrl fills the
 * template, optionally appending a bounding box. An HttpGetTask then fetches the body and its
 * callback feeds parseResponse. Results reach the caller only when the reply contains the expected
 * header line.
 */
package com.cyratix.superdem;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class PlaceSearchClient {

    /**
     * Template holding the %%query placeholder; while it is empty, search does nothing.
     */
    String baseUrl = "";

    private HttpGetTask.ResultCallback makeCallback(final ResultCallback<ArrayList<AddressResult>> callback) {
        return new HttpGetTask.ResultCallback() {
            public void onResult(String s) {
                parseResponse(s, callback);
                Log.d("debug", s);
            }
        };
    }

    /**
     * Appends the box only when all four bounds are at or above -90 or -180, so passing a lower
     * value such as -999 omits it. Each bound gets four decimals, so 35.5 becomes 35.5000. A
     * template without %%query is returned unchanged.
     */
    String buildUrl(String query, double minLat, double maxLat, double minLon, double maxLon) {
        String url = baseUrl;
        if (url.contains("%%query")) {
            if (minLat >= -90 && maxLat >= -90 && minLon >= -180 && maxLon >= -180) {
                query +=
                        "&minlat=" + String.format(Locale.US, "%.4f", minLat) +
                                "&maxlat=" + String.format(Locale.US, "%.4f", maxLat) +
                                "&minlon=" + String.format(Locale.US, "%.4f", minLon) +
                                "&maxlon=" + String.format(Locale.US, "%.4f", maxLon);
            }
            url = url.replace("%%query", query);
        }
        return url;
    }

    /**
     * Lines before the header are ignored, and single-field lines never produce rows. Each later
     * line maps columns 0 to 6 to lat, lon, id, kind, name, address and prefecture, and extra
     * columns are ignored.
     */
    void parseResponse(String s, ResultCallback<ArrayList<AddressResult>> callback) {
        ArrayList<AddressResult> results = new ArrayList<AddressResult>();
        String lines[] = s.split("\\r?\\n");
        boolean headerFound = false;
        for (int k = 0; k < lines.length; k++) {
            String fields[] = lines[k].split(",");
            if (fields.length == 1) {
                if (fields[0].equals("GEOGRAPHICALREKISHI")) {
                    headerFound = true;
                } else if (fields[0].contains("RESULT=")) {
                }
            } else if (headerFound && fields.length > 0) {
                AddressResult result = new AddressResult(
                        -999,
                        -999,
                        "",
                        "",
                        "",
                        "",
                        ""
                );
                for (int i = 0; i < fields.length; i++) {
                    // Empty or unparsable fields keep their defaults, so one bad number does not
                    // discard the rest of the row.
                    if (fields[i].equals("")) continue;
                    try {
                        switch (i) {
                            case 0: {
                                result.lat = Double.parseDouble(fields[i]);
                            }
                            break;
                            case 1: {
                                result.lon = Double.parseDouble(fields[i]);
                            }
                            break;
                            case 2: {
                                result.id = fields[i];
                            }
                            break;
                            case 3: {
                                result.kind = fields[i];
                            }
                            break;
                            case 4: {
                                result.name = fields[i];
                            }
                            break;
                            case 5: {
                                result.address = fields[i];
                            }
                            break;
                            case 6: {
                                result.prefecture = fields[i];
                            }
                            break;
                        }
                    } catch (Exception e) {
                        Log.d("debug", "Invalid Integer");
                    }
                }
                // Rows whose latitude stayed at the -999 default are dropped.
                if (result.lat >= -90) {
                    results.add(result);
                }
            }
        }
        // Without the header the callback is never called, even for an empty reply.
        if (headerFound) {
            callback.onResult(results);
        }
    }

    void search(String query, double minLat, double maxLat, double minLon, double maxLon,
                final ResultCallback<ArrayList<AddressResult>> callback) {
        if (baseUrl.equals("")) return;
        String escaped = "";
        try {
            // Uses form encoding, so spaces become '+'; the bounding-box parameters added later
            // are not encoded.
            escaped = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        String url = buildUrl(escaped, minLat, maxLat, minLon, maxLon);
        HttpGetTask task = new HttpGetTask();
        task.setCallback(makeCallback(callback));
        task.execute(url);
    }

    /**
     * Each change triggers a SettingsStore save.
     */
    void setBaseUrl(String url) {
        this.baseUrl = url;
        SettingsStore.getInstance().save();
    }

}
