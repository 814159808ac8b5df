/*
 * Runs Geocoder reverse lookups on a dedicated HandlerThread so the blocking getFromLocation calls
 * stay off the caller's thread. A shortened place string is delivered to the callback on that
 * thread. Both lookups take the first address line of the first match, split it into tokens and
 * pick a part, falling back to administrative area and locality for short lines that start with
 * Japan. The callback is called at most once per request, and not at all on exceptions, empty
 * results, a missing Geocoder or a null callback.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.regex.Pattern;

public class ReverseGeocoder {

    private HandlerThread thread = null;
    private Handler handler;

    /**
     * Each instance starts its own thread, and the handler runs posted lookups one at a time in
     * posting order.
     */
    public ReverseGeocoder() {
        thread = new HandlerThread("geoThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void lookupPlaceName(Context context, final double latitude, final double longitude,
                                final ResultCallback<String> callback) {
        // Returns silently when the platform has no geocoder backend, so the callback never fires.
        if (!Geocoder.isPresent()) return;

        handler.post(new Runnable() {
            public void run() {
                Geocoder geocoder = new Geocoder(context);
                List<Address> addresses = null;
                String result = "";
                try {
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (callback != null && addresses.size() > 0) {
                        if (addresses.get(0).getMaxAddressLineIndex() >= 0) {
                            result = addresses.get(0).getAddressLine(0);
                            // Splits on runs of the ideographic comma, spaces and ASCII commas.
                            Pattern separator = Pattern.compile("[、 ,]+");
                            String tokens[] = separator.split(result, 0);
                            if (tokens.length >= 3) {
                                // With three or more tokens, a first token containing 日本 yields
                                // the third token alone. A second token containing the postal mark
                                // 〒 yields the tokens from the third on. Otherwise all tokens but
                                // the last are joined, so A, B, C, D gives "A B C " with a
                                // trailing space.
                                if (tokens[0].contains("日本")) {
                                    callback.onResult(tokens[2]);
                                } else if (tokens[1].contains("〒")) {
                                    String joined = "";
                                    for (int k = 2; k < tokens.length; k++) {
                                        joined += tokens[k] + " ";
                                    }
                                    callback.onResult(joined);
                                } else {
                                    String joined = "";
                                    for (int k = 0; k < tokens.length - 1; k++) {
                                        joined += tokens[k] + " ";
                                    }
                                    callback.onResult(joined);
                                }
                            } else {
                                // Short lines starting with 日本 are replaced by admin area then
                                // locality when present; a null admin area keeps the full line
                                // with the locality appended.
                                if (result.startsWith("日本")) {
                                    String state = addresses.get(0).getAdminArea();
                                    if (state != null) {
                                        result = state;
                                    }
                                    String city = addresses.get(0).getLocality();
                                    if (city != null) {
                                        result += city;
                                    }
                                }
                                callback.onResult(result);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public void lookupThoroughfareName(Context context, final double latitude, final double longitude,
                                       final ResultCallback<String> callback) {
        if (!Geocoder.isPresent()) return;

        handler.post(new Runnable() {
            public void run() {
                Geocoder geocoder = new Geocoder(context);
                List<Address> addresses = null;
                String result = "";
                try {
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (callback != null && addresses.size() > 0) {
                        if (addresses.get(0).getMaxAddressLineIndex() >= 0) {
                            result = addresses.get(0).getAddressLine(0);
                            // Unlike lookupPlaceName, ASCII commas do not split here.
                            Pattern separator = Pattern.compile("[、 ]+");
                            String tokens[] = separator.split(result, 0);
                            if (tokens.length >= 3) {
                                // Starts from the third token and trims it at the first occurrence
                                // of the thoroughfare, so token XStreet12 with thoroughfare Street
                                // leaves X. A token starting with the thoroughfare leaves an empty
                                // string.
                                result = tokens[2];
                                String thoroughfare = addresses.get(0).getThoroughfare();
                                if (thoroughfare != null) {
                                    // For an unnamed road the token is discarded in favour of
                                    // admin area, sub-admin area and locality joined without
                                    // separators.
                                    if (thoroughfare.equals("Unnamed Road")) {
                                        result = "";
                                        String state = addresses.get(0).getAdminArea();
                                        if (state != null) {
                                            result += state;
                                        }
                                        String county = addresses.get(0).getSubAdminArea();
                                        if (county != null) {
                                            result += county;
                                        }
                                        String city = addresses.get(0).getLocality();
                                        if (city != null) {
                                            result += city;
                                        }
                                    } else {
                                        int position = result.indexOf(thoroughfare);
                                        if (position != -1) {
                                            result = result.substring(0, position);
                                        }
                                    }
                                } else {
                                    // Without a thoroughfare, the feature name, when present and
                                    // found, trims the token the same way.
                                    String featureName = addresses.get(0).getFeatureName();
                                    if (featureName != null) {
                                        int position = result.indexOf(featureName);
                                        if (position != -1) {
                                            result = result.substring(0, position);
                                        }
                                    }
                                }
                            } else {
                                if (result.startsWith("日本")) {
                                    String state = addresses.get(0).getAdminArea();
                                    if (state != null) {
                                        result = state;
                                    }
                                    String city = addresses.get(0).getLocality();
                                    if (city != null) {
                                        result += city;
                                    }
                                }
                            }
                            // Called for every line that passed the checks above, including an
                            // empty result.
                            callback.onResult(result);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

}
