/*
 * Runs the search screen: the typed query is matched against coordinate formats and the app's own
 * stores. When settings allow, it is also sent to the Places API, the platform Geocoder and two
 * name loaders, and the chosen row goes back to the caller as an Intent result. Searches run on a
 * dedicated HandlerThread, while list refreshes are posted to the main thread, and every network
 * or loader callback appends to the same app.findSearchState.results list and posts its own
 * refresh, so rows arrive in waves. app.findSearchState also holds the query, selection, sort
 * column and direction, and the recent-query history, so they outlive the activity. The region
 * toggle, the rekishi toggle and the history are kept in default SharedPreferences, and the map
 * viewport read in onCreate bounds region-mode searches.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Executor;

public class FindViewActivity extends AppCompatActivity
        implements TextWatcher {
    private EditText searchEdit = null;
    private ListView resultList = null;
    private ImageButton regionButton = null;
    private Button clearButton = null;
    /**
     * Built with this activity in onCreate and refreshed through notifyResults or direct
     * notifyDataSetChanged calls, each of which happens on the main thread.
     */
    private FindResultAdapter resultAdapter = null;
    /**
     * Background images for the region button: nationalBitmap while searches are unbounded,
     * localBitmap while regionMode limits them to the captured viewport.
     */
    private Bitmap nationalBitmap = null;
    private Bitmap localBitmap = null;
    /**
     * Only one of these two rows is visible at a time; updateEmptyView picks which through
     * setHistoryVisible.
     */
    private LinearLayout sortButtonsLayout = null;
    private RelativeLayout historyButtonsLayout = null;
    private Button historyClearButton = null;
    private Button rekishiButton = null;
    private ArrayList<HashMap<String, String>> nameMaps = new ArrayList<HashMap<String, String>>();
    /**
     * Stays null when the Places SDK is not initialized, and autocompleteGoogle then returns
     * without searching.
     */
    private PlacesClient placesClient = null;
    /**
     * Used by runSearch to try the query as a UTM and as an MGRS reference, independently of each
     * other.
     */
    private GeoConverter gridParser = new GeoConverter();
    private SuperDemApplication app = null;
    private MenuBar menuBar = null;
    /**
     * Created in onCreate on the main thread, so runnables posted here may touch views; callbacks
     * on the search thread use it to refresh the list.
     */
    private Handler uiHandler = null;
    /**
     * Persisted under FindViewActivity.region and restored in onCreate; when true, searches are
     * bounded by mapViewport.
     */
    private boolean regionMode = false;
    /**
     * Captured once in onCreate from the map projection, so later map moves do not change it. It
     * stays null when the map is not ready. Region-mode filtering in addFilteredResults then adds
     * nothing, while Places and the Geocoder fall back to their whole-world bounds.
     */
    private VisibleRegion mapViewport = null;
    /**
     * Persisted under FindViewActivity.rekishiEnable. When true, runSearch skips every local
     * store, Places, the Geocoder and the secondary loader, and only searchNamesByPercent runs
     * (and only while showLabels is off).
     */
    private boolean historyEnabled = false;
    /**
     * Hints swapped into the edit box by onCreate and toggleHistoryMode, matching historyEnabled.
     */
    private String findHint = "地名 山名 住所 よみ 緯度/経度 ポイント名 地図名 UTM MGRS 標高 など";
    private String historyHint = "歴史地名のみ";
    /**
     * Serial worker for runSearch, the featureStore search and the Places detail callbacks; posted
     * tasks run one at a time in post order. It is quit in onDestroy.
     */
    private HandlerThread searchThread;
    private Handler searchHandler;
    /**
     * Created and loaded in onCreate, cleared in closeActivity. autocompleteGoogle reads it by the
     * first query word and adds new Places results to it, both only outside region mode.
     */
    private FindCache placeCache = null;
    /**
     * Labels for the seven sort buttons, indexed by button. updateSortButton uses sortLabelsAlt
     * only for the last button when column 7 has direction 1.
     */
    String[] sortLabelsNormal = {"名前", "よみ", "種類", "県名", "標高", "緯度", "近い"};
    String[] sortLabelsAlt = {"名前", "よみ", "種類", "県名", "標高", "経度", "遠い"};
    /**
     * Arrow suffix indexed by sortDir, which is 0 or 1 for columns 1 to 5.
     */
    String[] sortArrows = new String[]{"↓", "↑"};
    /**
     * Filled in onCreate; button index i stands for the 1-based sort column i + 1.
     */
    private Button[] sortButtons = {null, null, null, null, null, null, null};
    /**
     * Caps both the in-memory history and the preference keys read and written, history0 through
     * history9.
     */
    private int historyLimit = 10;
    private GeoCalculator distanceCalc = new GeoCalculator();

    /**
     * Gets the input method service by its string name and hides the soft keyboard for the focused
     * view's window. When nothing has focus, a new View is made so there is still an object to ask
     * for a window token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads a latitude and longitude from free text. It tries the comma decimal form first, then a
     * looser parser that accepts hemisphere letters, degree, minute and second marks, and several
     * separators. The first non-empty part is latitude (within ±90) and the second is longitude
     * (within ±180). Later parts are parsed but ignored. Any failure returns success false with
     * 0,0. Example: '35°40'30"N 139°45'10"E' splits on the space into two parts; the first gives
     * 35 + 40/60 + 30/3600 = 35.675 and the second about 139.7528.
     */
    private FileNames.DoublePairResult parseCoordinate(String text) {
        // Starting empty means text that no separator splits into two or more parts fails the
        // length test below and returns false.
        String[] parts = new String[0];
        // Runs of spaces, commas, slashes or ideographic spaces; each is tried on the whole text.
        String[] separators = new String[]{"[ ]+", "[,]+", "[/]+", "[\u3000]+"};
        double[] decimalPair = this.parseDecimalPair(text);
        if (decimalPair != null) {
            return new FileNames.DoublePairResult(true, decimalPair[0], decimalPair[1]);
        }
        // use the separator that gives the fewest parts, but at least two
        int minCount = 9999;
        for (int i = 0; i < 4; ++i) {
            String[] split = Pattern.compile(separators[i]).split(text, 0);
            // The strict greater-than lets a later separator that ties on count replace an earlier
            // one. Example: '35.681 139.767' gives 2 parts on spaces and 1 on each other
            // separator, so the space split is kept.
            if (split.length < 2 || split.length > minCount) continue;
            minCount = split.length;
            parts = split;
        }
        if (parts.length >= 2) {
            double value = -9999.0;
            double fraction = 0.0;
            // -9999 marks a coordinate not yet read. If fewer than two parts are parsed, lat or
            // lon keeps it and the range test at the end returns false.
            double lat = -9999.0;
            double lon = -9999.0;
            // Counts only non-empty parts, so an empty string from a leading separator does not
            // take the latitude slot.
            int partIndex = 0;
            for (int i = 0; i < parts.length; ++i) {
                if (parts[i].equals("")) continue;
                value = -9999.0;
                // Any S or W, or either of the two escaped markers, anywhere in the part makes it
                // negative. The text is uppercased first, so lowercase s and w count too.
                double hemisphere = 1.0;
                if (parts[i].toUpperCase().contains("S")) {
                    hemisphere = -1.0;
                }
                if (parts[i].toUpperCase().contains("W")) {
                    hemisphere = -1.0;
                }
                if (parts[i].toUpperCase().contains("\u5357\u7def")) {
                    hemisphere = -1.0;
                }
                if (parts[i].toUpperCase().contains("\u897f\u7d4c")) {
                    hemisphere = -1.0;
                }
                // Hemisphere letters and markers are removed before the split so they do not
                // become numeric fields; the unit marks are left for the split pattern below.
                String stripped = parts[i].toUpperCase().replace("N", "").toUpperCase().replace("S", "")
                        .toUpperCase().replace("W", "").toUpperCase().replace("E", "")
                        .toUpperCase().replace("\u5317\u7def", "").toUpperCase().replace("\u6771\u7d4c", "")
                        .toUpperCase().replace("\u5357\u7def", "").toUpperCase().replace("\u897f\u7d4c", "");
                // Splits on dots, hemisphere characters, degree, minute and second marks, quotes,
                // spaces, commas, slashes and ideographic spaces. So '35°40'30.5"' gives 35, 40,
                // 30 and 5, and '35.681' gives 35 and 681.
                String[] fields = Pattern.compile("[.\u5317\u5357\u7def\u6771\u897f\u7d4cNSEWnsew\u5ea6\u5206\u79d2\u00b0\"'\u2032\u2033\u2019\u201d ,/\u3000]+").split(stripped, 0);
                if (fields.length >= 1) {
                    double sign = 1.0;
                    // Three or more fields are read as degrees, minutes, seconds and a seconds
                    // fraction. Fewer are read as degrees plus a decimal fraction. The count
                    // includes empty fields, while the loops below skip them.
                    if (fields.length >= 3) {
                        // degrees, minutes, seconds and fraction of seconds
                        int fieldIndex = 0;
                        for (int j = 0; j < fields.length; ++j) {
                            if (fields[j].equals("")) continue;
                            if (fieldIndex == 0) {
                                int degrees;
                                try {
                                    degrees = Integer.parseInt(fields[j]);
                                }
                                catch (Exception exception) {
                                    Log.d("debug", "parse Error");
                                    degrees = -9999;
                                }
                                // A degree that fails to parse becomes -9999, which fails this
                                // range check, so value keeps the -9999 set for each part, which
                                // the latitude or longitude check then rejects.
                                if (degrees >= -180 && degrees <= 180) {
                                    // The sign is kept apart from the magnitude so minutes and
                                    // seconds add to the absolute value; the sign is applied once
                                    // all fields are read.
                                    sign = degrees < 0 ? -1.0 : 1.0;
                                    value = Math.abs((double) degrees);
                                }
                            } else if (fieldIndex == 1) {
                                int minutes;
                                try {
                                    minutes = Integer.parseInt(fields[j]);
                                }
                                catch (Exception exception) {
                                    Log.d("debug", "parse Error");
                                    minutes = -9999;
                                }
                                // A minute outside 0 to 59, or one that fails to parse, is dropped
                                // without failing the part, so the value is degrees plus whatever
                                // seconds follow.
                                if (minutes >= 0 && minutes <= 59) {
                                    value += Math.abs((double) minutes) / 60.0;
                                }
                            } else if (fieldIndex == 2) {
                                int seconds;
                                try {
                                    seconds = Integer.parseInt(fields[j]);
                                }
                                catch (Exception exception) {
                                    Log.d("debug", "parse Error");
                                    seconds = -9999;
                                }
                                if (seconds >= 0 && seconds <= 59) {
                                    value += Math.abs((double) seconds) / 3600.0;
                                }
                            } else if (fieldIndex == 3) {
                                // The digits after the seconds' decimal point become a fraction of
                                // a second. Example: '5' becomes 0.5 s, adding 0.5/3600 degrees.
                                String fractionText = "0." + fields[j];
                                try {
                                    fraction = Double.parseDouble(fractionText);
                                }
                                catch (Exception exception) {
                                    Log.d("debug", "parse Error");
                                }
                                value += Math.abs(fraction) / 3600.0;
                            }
                            ++fieldIndex;
                        }
                        // The range tests below reject the whole input as soon as the latitude
                        // leaves ±90 or the longitude leaves ±180.
                        value = hemisphere * sign * value;
                        if (partIndex == 0) {
                            if (value < -90.0 || value > 90.0) {
                                return new FileNames.DoublePairResult(false, 0.0, 0.0);
                            }
                            lat = value;
                        } else if (partIndex == 1) {
                            if (value < -180.0 || value > 180.0) {
                                return new FileNames.DoublePairResult(false, 0.0, 0.0);
                            }
                            lon = value;
                        }
                    } else {
                        // degrees and decimal fraction
                        int fieldIndex = 0;
                        for (int j = 0; j < fields.length; ++j) {
                            if (fields[j].equals("")) continue;
                            if (fieldIndex == 0) {
                                int degrees;
                                try {
                                    degrees = Integer.parseInt(fields[j]);
                                }
                                catch (Exception exception) {
                                    Log.d("debug", "parse Error");
                                    degrees = -9999;
                                }
                                if (degrees >= -180 && degrees <= 180) {
                                    sign = degrees < 0 ? -1.0 : 1.0;
                                    value = Math.abs((double) degrees);
                                }
                            } else if (fieldIndex == 1) {
                                // Parsing the digits as text after '0.' keeps leading zeros.
                                // Example: '05' gives 0.05 and '681' gives 0.681.
                                String fractionText = "0." + fields[j];
                                try {
                                    fraction = Double.parseDouble(fractionText);
                                }
                                catch (Exception exception) {
                                    Log.d("debug", "parse Error");
                                }
                                value += Math.abs(fraction);
                            }
                            ++fieldIndex;
                        }
                        // Example: part '139.5W' has hemisphere -1, sign 1 and value 139 + 0.5, so
                        // it ends as -139.5.
                        value = hemisphere * sign * value;
                        if (partIndex == 0) {
                            if (value < -90.0 || value > 90.0) {
                                return new FileNames.DoublePairResult(false, 0.0, 0.0);
                            }
                            lat = value;
                        } else if (partIndex == 1) {
                            if (value < -180.0 || value > 180.0) {
                                return new FileNames.DoublePairResult(false, 0.0, 0.0);
                            }
                            lon = value;
                        }
                    }
                }
                ++partIndex;
            }
            // Both slots must have been filled and be in range; a single parsed number leaves the
            // other at -9999 and fails here.
            if (lat >= -90.0 && lat <= 90.0 && lon >= -180.0 && lon <= 180.0) {
                return new FileNames.DoublePairResult(true, lat, lon);
            }
        }
        return new FileNames.DoublePairResult(false, 0.0, 0.0);
    }

    /**
     * Persists history, empties the place cache and the section store's sections, then finishes.
     * Results in app.findSearchState are not cleared here, so onCreate shows them again on the
     * next visit. Both the menu's first item and onResultSelected end the screen through this
     * method.
     */
    void closeActivity() {
        this.saveHistory();
        this.placeCache.clear();
        this.app.sectionStore.clearSections();
        this.finish();
    }

    /**
     * Empties only the in-memory list; stored keys are removed the next time saveHistory runs, on
     * the next search or on close.
     */
    void clearHistory() {
        this.app.findSearchState.history.clear();
        this.resultAdapter.notifyDataSetChanged();
    }

    /**
     * Flips the mode, recolors its button, swaps the hint and persists the flag. Results already
     * shown are not searched again; the mode applies from the next runSearch.
     */
    void toggleHistoryMode() {
        this.historyEnabled = !this.historyEnabled;
        this.updateRekishiButton();
        this.searchEdit.setHint(this.historyEnabled ? this.historyHint : this.findHint);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("FindViewActivity.rekishiEnable", this.historyEnabled);
        editor.apply();
    }

    /**
     * Finds the first 'number, number' anywhere in the text, with optional signs, an optional
     * leading point and spaces around the comma. Returns null when there is no such pair or it is
     * out of range, which sends parseCoordinate on to its looser parser. Example: 'x 35.5 ,
     * -139.25' gives {35.5, -139.25}; '95,10' matches but fails the latitude range and returns
     * null.
     */
    public double[] parseDecimalPair(String text) {
        Matcher matcher = Pattern.compile("([-+]?\\d*\\.?\\d+)\\s*,\\s*([-+]?\\d*\\.?\\d+)").matcher(text);
        if (matcher.find()) {
            String latText = matcher.group(1);
            String lonText = matcher.group(2);
            if (latText != null && lonText != null) {
                double lat = Double.parseDouble(latText);
                double lon = Double.parseDouble(lonText);
                if (lat >= -90.0 && lat <= 90.0 && lon >= -180.0 && lon <= 180.0) {
                    return new double[]{lat, lon};
                }
            }
        }
        return null;
    }

    /**
     * Adds results from the name database, waypoints and route points. In region mode, only
     * results inside the viewport box are kept, each with its distance attached, and nothing is
     * added while mapViewport is null. Outside region mode, every result gets a distance and all
     * are appended in their given order.
     */
    void addFilteredResults(ArrayList<SearchResult> results) {
        if (this.regionMode) {
            if (this.mapViewport != null) {
                // South edge from nearLeft, north and west from farLeft, east from nearRight. The
                // tests are inclusive, so a point on an edge is kept.
                double minLat = this.mapViewport.nearLeft.latitude;
                double maxLat = this.mapViewport.farLeft.latitude;
                double minLon = this.mapViewport.farLeft.longitude;
                double maxLon = this.mapViewport.nearRight.longitude;
                for (int i = 0; i < results.size(); ++i) {
                    if (results.get(i).lat < minLat || results.get(i).lat > maxLat || results.get(i).lon < minLon || results.get(i).lon > maxLon) continue;
                    SearchResult searchResult = this.attachDistance(results.get(i));
                    this.app.findSearchState.results.add(searchResult);
                }
            }
        } else {
            this.attachDistances(results);
            this.app.findSearchState.results.addAll(results);
        }
    }

    /**
     * Turning region mode off takes effect at once, with a toast and the stored flag updated.
     * Turning it on first asks in a dialog, and only the positive button changes the mode, the
     * icon and the stored flag. The negative listener is empty, so declining leaves everything
     * unchanged.
     */
    void onRegionClicked(View view) {
        if (this.regionMode) {
            this.regionMode = false;
            BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), this.nationalBitmap);
            this.regionButton.setBackground(bitmapDrawable);
            Toast.makeText(this, "\u691c\u7d22\u5bfe\u8c61\uff1a\u5168\u56fd\uff08\u5168\u4e16\u754c\uff09", Toast.LENGTH_SHORT).show();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("FindViewActivity.region", this.regionMode);
            editor.apply();
        } else {
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    FindViewActivity.this.regionMode = true;
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(FindViewActivity.this.getResources(), FindViewActivity.this.localBitmap);
                    FindViewActivity.this.regionButton.setBackground(bitmapDrawable);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("FindViewActivity.region", FindViewActivity.this.regionMode);
                    editor.apply();
                }
            };
            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            };
            new AlertDialog.Builder(this, R.style.StandardAlertDialog).setTitle("\u691c\u7d22\u7bc4\u56f2").setMessage("\u8868\u793a\u3057\u3066\u3044\u308b\u5730\u56f3\u306e\u7bc4\u56f2\u306b\u3057\u307c\u308a\u307e\u3059\u304b\uff1f").setPositiveButton("\u306f\u3044", yesListener).setNegativeButton("\u3044\u3044\u3048", noListener).show();
        }
    }

    /**
     * Sets sortColumn 0, meaning no sort, and direction 0, then redraws every sort button. It is
     * posted to the main looper because its caller runSearch runs on the search thread and the
     * buttons are views.
     */
    void resetSearchFlags() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){

            @Override
            public void run() {
                FindViewActivity.this.app.findSearchState.sortColumn = 0;
                FindViewActivity.this.app.findSearchState.sortDir = 0;
                for (int i = 0; i < FindViewActivity.this.sortButtons.length; ++i) {
                    FindViewActivity.this.updateSortButton(i);
                }
            }
        });
    }

    /**
     * The drawable follows historyEnabled; onCreate and toggleHistoryMode call this after setting
     * the flag.
     */
    void updateRekishiButton() {
        if (this.historyEnabled) {
            this.rekishiButton.setBackground(this.getResources().getDrawable(R.drawable.shape_rounded_corner_rekishi_5dp));
        } else {
            this.rekishiButton.setBackground(this.getResources().getDrawable(R.drawable.shape_rounded_corner_rekishi_amber_5dp));
        }
    }

    /**
     * Draws button index (0-based) against the 1-based sortColumn. The active button gets amber
     * text on black and the others the plain label on amber. For the active button, column 7
     * switches label arrays by direction, column 6 shows one of four direction labels for sortDir
     * 0 to 3, and columns 1 to 5 append an arrow. An index out of range is ignored.
     */
    void updateSortButton(int index) {
        if (index < 0 || index >= this.sortButtons.length) {
            return;
        }
        if (this.app.findSearchState.sortColumn - 1 == index) {
            if (this.app.findSearchState.sortColumn == 7) {
                if (this.app.findSearchState.sortDir == 0) {
                    this.sortButtons[index].setText(this.sortLabelsNormal[index]);
                } else {
                    this.sortButtons[index].setText(this.sortLabelsAlt[index]);
                }
            } else if (this.app.findSearchState.sortColumn == 6) {
                // The four labels follow sortResults: 0 sorts north first, 1 south first, 2 east
                // first and 3 west first.
                int sortDir = this.app.findSearchState.sortDir;
                if (sortDir == 0) {
                    this.sortButtons[index].setText("\u5317\u304b\u3089");
                } else if (sortDir == 1) {
                    this.sortButtons[index].setText("\u5357\u304b\u3089");
                } else if (sortDir == 2) {
                    this.sortButtons[index].setText("\u6771\u304b\u3089");
                } else if (sortDir == 3) {
                    this.sortButtons[index].setText("\u897f\u304b\u3089");
                }
            } else {
                // sortDir is 0 or 1 here, because onSortClicked only lets it reach 2 or 3 on
                // column 6 and resets it to 0 whenever the column changes.
                this.sortButtons[index].setText(this.sortLabelsNormal[index] + this.sortArrows[this.app.findSearchState.sortDir]);
            }
            this.sortButtons[index].setTextColor(this.getResources().getColor(R.color.superTextAmber3));
            this.sortButtons[index].setBackground(this.getResources().getDrawable(R.drawable.shape_rounded_corner_black_5dp));
        } else {
            this.sortButtons[index].setText(this.sortLabelsNormal[index]);
            this.sortButtons[index].setTextColor(this.getResources().getColor(R.color.superText));
            this.sortButtons[index].setBackground(this.getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
        }
    }

    /**
     * Adapter notifications have to run on the main thread; background code reaches this through
     * uiHandler.
     */
    void notifyResults() {
        this.resultAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the list position of a selection kept in app.findSearchState, with bounds checked
     * so a stale index after fewer results does nothing.
     */
    void scrollToSelection() {
        if (this.app.findSearchState.results.size() > 0 && this.app.findSearchState.selected >= 0 && this.app.findSearchState.selected < this.app.findSearchState.results.size() && this.resultList != null) {
            this.resultList.setSelection(this.app.findSearchState.selected);
        }
    }

    /**
     * The hidden row keeps its layout space, so the two rows can swap without the list moving.
     */
    void setHistoryVisible(boolean visible) {
        if (visible) {
            this.sortButtonsLayout.setVisibility(View.INVISIBLE);
            this.historyButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            this.sortButtonsLayout.setVisibility(View.VISIBLE);
            this.historyButtonsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the list from history0 upward, in stored order, oldest first. It stops at the first
     * missing or empty key, since getString falls back to ''. A null value is skipped without
     * ending the loop.
     */
    void loadHistory() {
        this.app.findSearchState.history.clear();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        for (int i = 0; i < this.historyLimit; ++i) {
            String key = String.format(Locale.US, "FindViewActivity.history%d", i);
            String entry = sharedPreferences.getString(key, "");
            if (entry == null) continue;
            if (entry.equals("")) break;
            this.app.findSearchState.history.add(entry);
        }
    }

    /**
     * Writes entry i under key history i and removes every key past the end of the list, so a
     * shorter list leaves no old keys for loadHistory to read. Example: 3 entries write history0
     * to history2 and remove history3 to history9. apply() stores asynchronously.
     */
    void saveHistory() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int i = 0; i < this.historyLimit; ++i) {
            String key = String.format(Locale.US, "FindViewActivity.history%d", i);
            if (i < this.app.findSearchState.history.size()) {
                editor.putString(key, this.app.findSearchState.history.get(i));
                continue;
            }
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Keeps at most historyLimit distinct queries, newest last. Matches are removed walking
     * backward so removing index i does not shift entries still to be checked. Example: [a, b, c]
     * plus b gives [a, c, b]; a full list of 10 plus a new query first drops index 0. Empty
     * queries are ignored.
     */
    void addToHistory(String query) {
        if (query.equals("")) {
            return;
        }
        for (int i = this.app.findSearchState.history.size() - 1; i >= 0; --i) {
            if (!this.app.findSearchState.history.get(i).equals(query)) continue;
            this.app.findSearchState.history.remove(i);
        }
        if (this.app.findSearchState.history.size() >= this.historyLimit) {
            this.app.findSearchState.history.remove(0);
        }
        this.app.findSearchState.history.add(query);
    }

    /**
     * The TextWatcher callbacks do nothing; searches start from the Enter key in the listener set
     * in onCreate.
     */
    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Looks up only the first word. Outside region mode, a cached entry for that word is added
     * instead of calling the network. Otherwise predictions are requested with a location bias,
     * and each kept prediction is fetched for its name, address and position, appended to
     * app.findSearchState.results as it arrives.
     */
    void autocompleteGoogle(ArrayList<String> words) {
        if (words.size() == 0) {
            return;
        }
        if (this.placesClient == null) {
            return;
        }
        // The cache is bypassed in region mode because its entries are stored without bounds and
        // are not filtered against the viewport here.
        if (!this.regionMode && this.placeCache != null) {
            TrackSnapshot trackSnapshot = this.placeCache.getEntry(words.get(0));
            if (trackSnapshot != null) {
                for (int i = 0; i < trackSnapshot.points.size(); ++i) {
                    // Cached points take their type from trackSnapshot.index and their kencode
                    // from the snippet text; each point gets a fresh distance from the current
                    // origin.
                    SearchResult searchResult = this.attachDistance(new SearchResult(trackSnapshot.points.get(i).title, trackSnapshot.points.get(i).snippet, trackSnapshot.index, trackSnapshot.points.get(i).position.latitude, trackSnapshot.points.get(i).position.longitude, -9999.0, -1, -1, FileNames.prefectureIndex(trackSnapshot.points.get(i).snippet), 0.0));
                    this.app.findSearchState.results.add(searchResult);
                }
                return;
            }
        }
        AutocompleteSessionToken sessionToken = AutocompleteSessionToken.newInstance();
        RectangularBounds rectangularBounds = null;
        // Bias is the whole world outside region mode and the viewport box in region mode. It
        // falls back to the world when the viewport's south is above its north or its west is east
        // of its east. In region mode with no viewport it stays null and null is passed as the
        // bias.
        if (!this.regionMode) {
            LatLng southwest = new LatLng(-90.0, -180.0);
            LatLng northeast = new LatLng(90.0, 179.99999999);
            rectangularBounds = RectangularBounds.newInstance(southwest, northeast);
        } else if (this.mapViewport != null) {
            // Example: a viewport across the 180th meridian has farLeft longitude near 170 and
            // nearRight near -170, so west exceeds east and the world box is used.
            if (this.mapViewport.nearRight.latitude > this.mapViewport.farLeft.latitude || this.mapViewport.farLeft.longitude > this.mapViewport.nearRight.longitude) {
                LatLng southwest = new LatLng(-90.0, -180.0);
                LatLng northeast = new LatLng(90.0, 179.99999999);
                rectangularBounds = RectangularBounds.newInstance(southwest, northeast);
            } else {
                LatLng southwest = new LatLng(this.mapViewport.nearRight.latitude, this.mapViewport.farLeft.longitude);
                LatLng northeast = new LatLng(this.mapViewport.farLeft.latitude, this.mapViewport.nearRight.longitude);
                rectangularBounds = RectangularBounds.newInstance(southwest, northeast);
            }
        }
        FindAutocompletePredictionsRequest predictionsRequest = FindAutocompletePredictionsRequest.builder().setLocationBias(rectangularBounds).setSessionToken(sessionToken).setQuery(words.get(0)).build();
        // Kept in a local so the callback caches results under the word that was searched.
        String query = words.get(0);
        this.placesClient.findAutocompletePredictions(predictionsRequest).addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>(){

            @Override
            public void onSuccess(FindAutocompletePredictionsResponse predictionsResponse) {
                // remaining starts at 4 while user activity is active and at 0 otherwise. The test
                // runs before the decrement, so 5 or 1 predictions are fetched. Trace for 4:
                // passes see 4, 3, 2, 1, 0, and the sixth sees -1 and breaks.
                int remaining;
                if (!FindViewActivity.this.app.userActivity.isActive()) {
                    remaining = 0;
                } else {
                    remaining = 4;
                }
                for (AutocompletePrediction prediction : predictionsResponse.getAutocompletePredictions()) {
                    if (remaining < 0) break;
                    --remaining;
                    Log.i("ContentValues", prediction.getPrimaryText(null).toString());
                    List<Place.Field> placeFields = Arrays.asList(new Place.Field[]{Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG});
                    FetchPlaceRequest fetchPlaceRequest = FetchPlaceRequest.builder(prediction.getPlaceId(), placeFields).build();
                    // This executor runs detail callbacks on the search thread, so they are
                    // serialized with runSearch and the featureStore task instead of running on
                    // the main thread.
                    FindViewActivity.this.placesClient.fetchPlace(fetchPlaceRequest).addOnSuccessListener(new Executor(){

                        @Override
                        public void execute(Runnable runnable) {
                            // After onDestroy the search looper is gone; the result still
                            // reaches app.findSearchState, which the next screen shows.
                            if (!FindViewActivity.this.searchHandler.post(runnable)) {
                                runnable.run();
                            }
                        }
                    }, new OnSuccessListener<FetchPlaceResponse>(){

                        @Override
                        public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                            Place place = fetchPlaceResponse.getPlace();
                            Log.i("ContentValues", "Place found: " + place.getName());
                            LatLng latLng = place.getLatLng();
                            String[] addressParts = Pattern.compile("[ \t\u3001]+").split(place.getAddress().toString(), 0);
                            // the third part of the address is used as the location text
                            String addressText = "";
                            if (addressParts.length > 0) {
                                int count = 0;
                                // count also rises for empty pieces, so the third piece is chosen
                                // by position in the split. With fewer than three pieces,
                                // addressText stays empty.
                                for (int i = 0; i < addressParts.length; ++i) {
                                    if (!addressParts[i].equals("") && count == 2) {
                                        addressText = addressParts[i];
                                    }
                                    ++count;
                                }
                            }
                            // Places rows get type 1, the same as Geocoder rows, and their
                            // prefecture index comes from the chosen address piece.
                            SearchResult searchResult = FindViewActivity.this.attachDistance(new SearchResult(place.getName().toString(), addressText, 1, latLng.latitude, latLng.longitude, -9999.0, -1, -1, FileNames.prefectureIndex(addressText), 0.0));
                            FindViewActivity.this.app.findSearchState.results.add(searchResult);
                            // Only non-region results are cached, matching the read above, which
                            // also skips region mode; the cache is saved after every added result.
                            if (!FindViewActivity.this.regionMode) {
                                MarkerInfo markerInfo = new MarkerInfo(place.getName().toString(), addressText, latLng);
                                FindViewActivity.this.placeCache.addResult(query, markerInfo, 1);
                                FindViewActivity.this.placeCache.save();
                            }
                            // This runs on the search thread, so the adapter refresh is posted to
                            // the main thread.
                            FindViewActivity.this.uiHandler.post(new Runnable(){

                                @Override
                                public void run() {
                                    FindViewActivity.this.notifyResults();
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener(){

                        @Override
                        public void onFailure(Exception exception) {
                            if (exception instanceof ApiException) {
                                ApiException apiException = (ApiException) exception;
                                Log.d("ContentValues", "Place not found: " + apiException.getStatusCode());
                            }
                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener(){

            @Override
            public void onFailure(Exception exception) {
                if (exception instanceof ApiException) {
                    ApiException apiException = (ApiException) exception;
                    Log.d("ContentValues", "Place not found: " + apiException.getStatusCode());
                }
            }
        });
    }

    /**
     * Joins whitespace-separated words with '%' and sends the result to queryManager through
     * searchTertiaryMaps; runSearch calls this only in historyEnabled mode. Example: '  foo   bar'
     * splits to '', 'foo', 'bar' and becomes 'foo%bar'.
     */
    void searchNamesByPercent(String text) {
        String[] split = Pattern.compile("[\\s\u3000]+").split(text, 0);
        StringBuilder builder = new StringBuilder();
        if (split.length > 0) {
            for (int i = 0; i < split.length; ++i) {
                if (split[i].equals("")) continue;
                if (builder.length() == 0) {
                    builder.append(split[i]);
                    continue;
                }
                builder.append("%");
                builder.append(split[i]);
            }
            searchTertiaryMaps(builder.toString());
        }
    }

    /**
     * Same word joining as searchNamesByPercent, but sent to geoNamesLoader through
     * searchSecondaryMaps; runSearch calls this only outside historyEnabled mode.
     */
    void searchNamesBySlash(String text) {
        String[] split = Pattern.compile("[\\s\u3000]+").split(text, 0);
        StringBuilder builder = new StringBuilder();
        if (split.length > 0) {
            for (int i = 0; i < split.length; ++i) {
                if (split[i].equals("")) continue;
                if (builder.length() == 0) {
                    builder.append(split[i]);
                    continue;
                }
                builder.append("%");
                builder.append(split[i]);
            }
            searchSecondaryMaps(builder.toString());
        }
    }

    /**
     * Collects the non-empty words. autocompleteGoogle reads only the first, and an empty list
     * makes it return at once.
     */
    void searchWordsLocal(String text) {
        String[] split = Pattern.compile("[\\s\u3000]+").split(text, 0);
        ArrayList<String> list = new ArrayList<String>();
        if (split.length > 0) {
            for (int i = 0; i < split.length; ++i) {
                if (split[i].equals("")) continue;
                list.add(split[i]);
            }
        }
        autocompleteGoogle(list);
    }

    /**
     * Asks the platform Geocoder for up to five matches inside the whole world, or inside the
     * viewport in region mode when its corners are in order, and appends one row per address. The
     * call blocks and runs from runSearch on the search thread. An IOException is logged and
     * leaves earlier rows in place.
     */
    void geocodeAddress(String query) {
        Geocoder geocoder = new Geocoder(this);
        RectangularBounds rectangularBounds;
        if (!this.regionMode) {
            LatLng southwest = new LatLng(-90.0, -180.0);
            LatLng northeast = new LatLng(90.0, 179.99999999);
            rectangularBounds = RectangularBounds.newInstance(southwest, northeast);
        } else if (this.mapViewport != null && this.mapViewport.nearRight.latitude <= this.mapViewport.farLeft.latitude && this.mapViewport.farLeft.longitude <= this.mapViewport.nearRight.longitude) {
            LatLng southwest = new LatLng(this.mapViewport.nearRight.latitude, this.mapViewport.farLeft.longitude);
            LatLng northeast = new LatLng(this.mapViewport.farLeft.latitude, this.mapViewport.nearRight.longitude);
            rectangularBounds = RectangularBounds.newInstance(southwest, northeast);
        } else {
            LatLng southwest = new LatLng(-90.0, -180.0);
            LatLng northeast = new LatLng(90.0, 179.99999999);
            rectangularBounds = RectangularBounds.newInstance(southwest, northeast);
        }
        try {
            List<Address> addresses = geocoder.getFromLocationName(query, 5, rectangularBounds.getSouthwest().latitude, rectangularBounds.getSouthwest().longitude, rectangularBounds.getNortheast().latitude, rectangularBounds.getNortheast().longitude);
            for (int i = 0; i < addresses.size(); ++i) {
                Address address = addresses.get(i);
                String addressText = "";
                String adminArea = address.getAdminArea();
                String subAdminArea = address.getSubAdminArea();
                String locality = address.getLocality();
                String subLocality = address.getSubLocality();
                String thoroughfare = address.getThoroughfare();
                String featureName = address.getFeatureName();
                double latitude = address.getLatitude();
                double longitude = address.getLongitude();
                // Non-null components are joined with no separator, from the widest area down to
                // the feature name.
                if (adminArea != null) {
                    addressText = "" + adminArea;
                }
                if (subAdminArea != null) {
                    addressText = addressText + subAdminArea;
                }
                if (locality != null) {
                    addressText = addressText + locality;
                }
                if (subLocality != null) {
                    addressText = addressText + subLocality;
                }
                if (thoroughfare != null) {
                    addressText = addressText + thoroughfare;
                }
                if (featureName != null) {
                    addressText = addressText + featureName;
                }
                // Rows without a feature name get a fixed label as their name; the address text
                // built above is unaffected.
                if (featureName == null) {
                    featureName = "住所";
                }
                SearchResult searchResult = this.attachDistance(new SearchResult(featureName, addressText, 1, latitude, longitude, -9999.0, -1, -1, FileNames.prefectureIndex(addressText), 0.0));
                this.app.findSearchState.results.add(searchResult);
            }
        } catch (IOException iOException) {
            Log.d("debug", "Geocoder Error");
        }
    }

    /**
     * Sends the query to geoNamesLoader with a bounding box; all four edges are -9999 outside
     * region mode or without a viewport. Each AddressResult becomes a type 13 row with its
     * elevation, its address followed by the prefecture on a new line, and a kencode from the
     * prefecture. The callback appends to the shared results and posts a refresh to the main
     * thread.
     */
    void searchSecondaryMaps(String query) {
        double minLon = -9999.0;
        double maxLon = -9999.0;
        double minLat = -9999.0;
        double maxLat = -9999.0;
        if (this.regionMode && this.mapViewport != null) {
            minLat = this.mapViewport.nearLeft.latitude;
            // North and east come from farRight here, while runSearch and addFilteredResults take
            // them from farLeft and nearRight.
            maxLat = this.mapViewport.farRight.latitude;
            minLon = this.mapViewport.farLeft.longitude;
            maxLon = this.mapViewport.farRight.longitude;
        }
        ResultCallback<ArrayList<AddressResult>> resultCallback = new ResultCallback<ArrayList<AddressResult>>(){

            @Override
            public void onResult(ArrayList<AddressResult> results) {
                for (int i = 0; i < results.size(); ++i) {
                    SearchResult searchResult = FindViewActivity.this.attachDistance(new SearchResult(results.get(i).name, results.get(i).address + "\n " + results.get(i).prefecture + " (2万5千図地名)", 13, results.get(i).lat, results.get(i).lon, results.get(i).alt, -1, -1, FileNames.prefectureIndex(results.get(i).prefecture), 0.0));
                    FindViewActivity.this.app.findSearchState.results.add(searchResult);
                }
                FindViewActivity.this.uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        FindViewActivity.this.notifyResults();
                    }
                });
            }
        };
        this.app.geoNamesLoader.search(query, minLat, maxLat, minLon, maxLon, resultCallback);
    }

    /**
     * Same box rule as searchSecondaryMaps, but sent to queryManager; rows are type 15, carry no
     * elevation and show the prefecture in parentheses on a new line.
     */
    void searchTertiaryMaps(String query) {
        double minLon = -9999.0;
        double maxLon = -9999.0;
        double minLat = -9999.0;
        double maxLat = -9999.0;
        if (this.regionMode && this.mapViewport != null) {
            minLat = this.mapViewport.nearLeft.latitude;
            maxLat = this.mapViewport.farRight.latitude;
            minLon = this.mapViewport.farLeft.longitude;
            maxLon = this.mapViewport.farRight.longitude;
        }
        ResultCallback<ArrayList<AddressResult>> resultCallback = new ResultCallback<ArrayList<AddressResult>>(){

            @Override
            public void onResult(ArrayList<AddressResult> results) {
                for (int i = 0; i < results.size(); ++i) {
                    SearchResult searchResult = FindViewActivity.this.attachDistance(new SearchResult(results.get(i).name, results.get(i).address + "\n(" + results.get(i).prefecture + ")", 15, results.get(i).lat, results.get(i).lon, -9999.0, -1, -1, FileNames.prefectureIndex(results.get(i).prefecture), 0.0));
                    FindViewActivity.this.app.findSearchState.results.add(searchResult);
                }
                FindViewActivity.this.uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        FindViewActivity.this.notifyResults();
                    }
                });
            }
        };
        this.app.queryManager.search(query, minLat, maxLat, minLon, maxLon, resultCallback);
    }

    /**
     * The history row replaces the sort row only while the query is empty and no results are
     * listed.
     */
    void updateEmptyView() {
        boolean empty = this.app.findSearchState.query.equals("") && this.app.findSearchState.results.size() <= 0;
        this.setHistoryVisible(empty);
    }

    /**
     * A position is read as a result row first. If there are no results and the query is empty, it
     * is read as a history row. A result is set as the activity result and the screen closes; a
     * history entry goes back into the edit box and is searched on the search thread while the
     * screen stays open. Any other position only hides the keyboard.
     */
    void onResultSelected(int position) {
        hideKeyboard(this);
        if (this.app.findSearchState.results.size() > 0 && position >= 0 && position < this.app.findSearchState.results.size()) {
            this.app.findSearchState.selected = position;
            this.returnResult(this.app.findSearchState.results.get(position));
            this.closeActivity();
        } else if (this.app.findSearchState.query.equals("") && this.app.findSearchState.history.size() > 0 && position >= 0 && position < this.app.findSearchState.history.size()) {
            // Example: history [a, b, c] lists c first, so position 0 picks c and position 2 picks
            // a.
            ArrayList<String> history = this.app.findSearchState.history;
            // history is listed newest first
            String query = history.get(history.size() - 1 - position);
            this.searchEdit.setText(query);
            this.searchHandler.post(new Runnable(){

                @Override
                public void run() {
                    FindViewActivity.this.runSearch(query);
                }
            });
        }
    }

    /**
     * Ignored when there are no results. A different button starts its column at direction 0.
     * Pressing the same button again flips 0 and 1, except column 6, which cycles through four
     * directions. Every button is redrawn and the list resorted. Example: after another column,
     * four presses on button 5 give column 6 with directions 0, 1, 2, 3, and a fifth returns to 0.
     */
    void onSortClicked(int index) {
        if (this.app.findSearchState.results.size() <= 0 || index < 0 || index >= this.sortButtons.length) {
            return;
        }
        if (this.app.findSearchState.sortColumn - 1 != index) {
            this.app.findSearchState.sortColumn = index + 1;
            this.app.findSearchState.sortDir = 0;
        } else if (index + 1 == 6) {
            // latitude/longitude column cycles through four directions
            ++this.app.findSearchState.sortDir;
            if (this.app.findSearchState.sortDir > 3) {
                this.app.findSearchState.sortDir = 0;
            }
        } else {
            this.app.findSearchState.sortDir = 1 - this.app.findSearchState.sortDir;
        }
        for (int i = 0; i < this.sortButtons.length; ++i) {
            this.updateSortButton(i);
        }
        this.sortResults(this.app.findSearchState.sortColumn, this.app.findSearchState.sortDir);
    }

    /**
     * Clears the selection, refreshes the list and scrolls to the top; it touches views, so it
     * runs on the main thread through sortResults.
     */
    void resetSelectionAndRefresh() {
        this.app.findSearchState.selected = -1;
        this.notifyResults();
        this.resultList.setSelection(0);
    }

    /**
     * Results in app.findSearchState outlive the activity, and the map center or position may have moved
     * since, so distances are recomputed. Only a distance sort depends on them, so only that sort
     * is rerun.
     */
    void refreshResults() {
        if (this.app.findSearchState.results.size() > 0) {
            for (int i = 0; i < this.app.findSearchState.results.size(); ++i) {
                SearchResult searchResult = this.attachDistance(this.app.findSearchState.results.get(i));
                this.app.findSearchState.results.set(i, searchResult);
            }
        }
        if (this.app.findSearchState.sortColumn == 7) {
            this.sortResults(this.app.findSearchState.sortColumn, this.app.findSearchState.sortDir);
        }
    }

    /**
     * The origin is the map center unless autoRotate is set, in which case it is the tracked
     * position. The distance is written into the given object and that same object is returned, so
     * callers can wrap construction in this call.
     */
    SearchResult attachDistance(SearchResult searchResult) {
        double originLon;
        double originLat;
        if (!this.app.settings.autoRotate) {
            originLat = this.app.mapControl.centerLat;
            originLon = this.app.mapControl.centerLng;
        } else {
            originLat = this.app.positionTracker.lat;
            originLon = this.app.positionTracker.lon;
        }
        searchResult.distance = this.distanceCalc.distance(originLat, originLon, searchResult.lat, searchResult.lon);
        return searchResult;
    }

    /**
     * Same origin rule as attachDistance, read once and applied to each element in place.
     */
    void attachDistances(ArrayList<SearchResult> results) {
        double originLon;
        double originLat;
        if (!this.app.settings.autoRotate) {
            originLat = this.app.mapControl.centerLat;
            originLon = this.app.mapControl.centerLng;
        } else {
            originLat = this.app.positionTracker.lat;
            originLon = this.app.positionTracker.lon;
        }
        for (int i = 0; i < results.size(); ++i) {
            results.get(i).distance = this.distanceCalc.distance(originLat, originLon, results.get(i).lat, results.get(i).lon);
        }
    }

    /**
     * Sorts app.findSearchState.results in place by a 1-based column, then clears the selection and
     * scrolls to the top. Column 0 or any unknown column returns before the refresh.
     * Collections.sort is stable, so entries with equal keys keep the order in which the sources
     * added them.
     */
    void sortResults(int column, final int direction) {
      switch (column) {
              case 1:
                  // Names compare with String.compareTo, by UTF-16 code units; direction 0 is
                  // ascending.
                  Collections.sort(this.app.findSearchState.results, new Comparator<SearchResult>() {
                      @Override
                      public int compare(SearchResult searchResult, SearchResult searchResult2) {
                          if (searchResult.name.equals(searchResult2.name)) {
                              return 0;
                          }
                          if (direction == 0) {
                              return searchResult.name.compareTo(searchResult2.name);
                          }
                          return searchResult2.name.compareTo(searchResult.name);
                      }
                  });
                  break;
              case 2:
                  // Same string order as column 1, applied to the address text.
                  Collections.sort(this.app.findSearchState.results, new Comparator<SearchResult>() {
                      @Override
                      public int compare(SearchResult searchResult, SearchResult searchResult2) {
                          if (searchResult.address.equals(searchResult2.address)) {
                              return 0;
                          }
                          if (direction == 0) {
                              return searchResult.address.compareTo(searchResult2.address);
                          }
                          return searchResult2.address.compareTo(searchResult.address);
                      }
                  });
                  break;
              case 3:
                  // Keyed by type mapped through FileNames.prefectureOrderIndices, so the table's
                  // order decides the sequence; direction 0 is ascending.
                  Collections.sort(this.app.findSearchState.results, new Comparator<SearchResult>() {
                      @Override
                      public int compare(SearchResult searchResult, SearchResult searchResult2) {
                          if (FileNames.prefectureOrderIndices.get(searchResult.type).equals(FileNames.prefectureOrderIndices.get(searchResult2.type))) {
                              return 0;
                          }
                          if (direction == 0) {
                              return FileNames.prefectureOrderIndices.get(searchResult.type).compareTo(FileNames.prefectureOrderIndices.get(searchResult2.type));
                          }
                          return FileNames.prefectureOrderIndices.get(searchResult2.type).compareTo(FileNames.prefectureOrderIndices.get(searchResult.type));
                      }
                  });
                  break;
              case 4:
                  // Direction 0 puts smaller kencode values first.
                  Collections.sort(this.app.findSearchState.results, new Comparator<SearchResult>() {
                      @Override
                      public int compare(SearchResult searchResult, SearchResult searchResult2) {
                          if (searchResult.kencode == searchResult2.kencode) {
                              return 0;
                          }
                          if (direction == 0) {
                              return searchResult.kencode - searchResult2.kencode;
                          }
                          return searchResult2.kencode - searchResult.kencode;
                      }
                  });
                  break;
              case 5:
                  // Direction 0 puts lower elevations first.
                  Collections.sort(this.app.findSearchState.results, new Comparator<SearchResult>() {
                      @Override
                      public int compare(SearchResult searchResult, SearchResult searchResult2) {
                          if (searchResult.alt == searchResult2.alt) {
                              return 0;
                          }
                          if (direction == 0) {
                              if (searchResult.alt - searchResult2.alt > 0.0) {
                                  return 1;
                              }
                              return -1;
                          }
                          if (searchResult2.alt - searchResult.alt > 0.0) {
                              return 1;
                          }
                          return -1;
                      }
                  });
                  break;
              case 6:
                  // Directions 0 and 1 order by latitude, 2 and 3 by longitude, matching the four
                  // labels of column 6.
                  if (direction < 2) {
                      Collections.sort(this.app.findSearchState.results, new Comparator<SearchResult>() {
                          @Override
                          public int compare(SearchResult searchResult, SearchResult searchResult2) {
                              // Direction 0 puts larger latitudes first (north first); direction 1
                              // puts smaller ones first (south first).
                              if (searchResult.lat == searchResult2.lat) {
                                  return 0;
                              }
                              if (direction == 0) {
                                  if (searchResult.lat - searchResult2.lat > 0.0) {
                                      return -1;
                                  }
                                  return 1;
                              }
                              if (searchResult2.lat - searchResult.lat > 0.0) {
                                  return -1;
                              }
                              return 1;
                          }
                      });
                  } else {
                      Collections.sort(this.app.findSearchState.results, new Comparator<SearchResult>() {
                          @Override
                          public int compare(SearchResult searchResult, SearchResult searchResult2) {
                              // Direction 2 puts larger longitudes first (east first); direction 3
                              // puts smaller ones first (west first).
                              if (searchResult.lon == searchResult2.lon) {
                                  return 0;
                              }
                              if (direction == 2) {
                                  if (searchResult.lon - searchResult2.lon > 0.0) {
                                      return -1;
                                  }
                                  return 1;
                              }
                              if (searchResult2.lon - searchResult.lon > 0.0) {
                                  return -1;
                              }
                              return 1;
                          }
                      });
                  }
                  break;
              case 7:
                  // Direction 0 puts the nearest first; distances come from attachDistance and are
                  // refreshed in onCreate.
                  Collections.sort(this.app.findSearchState.results, new Comparator<SearchResult>() {
                      @Override
                      public int compare(SearchResult searchResult, SearchResult searchResult2) {
                          if (searchResult.distance == searchResult2.distance) {
                              return 0;
                          }
                          if (direction == 0) {
                              if (searchResult.distance - searchResult2.distance > 0.0) {
                                  return 1;
                              }
                              return -1;
                          }
                          if (searchResult2.distance - searchResult.distance > 0.0) {
                              return 1;
                          }
                          return -1;
                      }
                  });
                  break;
              default:
                  return;
          }
        this.resetSelectionAndRefresh();
    }

    /**
     * Sets RESULT_OK with every SearchResult field as an extra under short keys. It does not
     * finish the activity, so onResultSelected follows it with closeActivity.
     */
    void returnResult(SearchResult searchResult) {
        Intent intent = new Intent();
        intent.putExtra("lat", searchResult.lat);
        intent.putExtra("lon", searchResult.lon);
        intent.putExtra("alt", searchResult.alt);
        intent.putExtra("name", searchResult.name);
        intent.putExtra("addr", searchResult.address);
        intent.putExtra("index", searchResult.index);
        intent.putExtra("subindex", searchResult.subindex);
        intent.putExtra("type", searchResult.type);
        intent.putExtra("kencode", searchResult.kencode);
        intent.putExtra("distance", searchResult.distance);
        this.setResult(RESULT_OK, intent);
    }

    /**
     * Runs on the search thread. It records the query and history, resets sorting and results,
     * then collects matches in a fixed order: parsed coordinates, UTM and MGRS, the local stores,
     * a queued featureStore search, and, unless showLabels is set, Places, the Geocoder and one
     * name loader. Synchronous sources fill results before it returns; queued and network sources
     * add rows later and post their own refreshes. Both returns give false.
     */
    boolean runSearch(String query) {
        this.app = (SuperDemApplication) this.getApplication();
        SettingsStore settingsStore = this.app.settings;
        this.app.findSearchState.query = query;
        // History is stored before searching, so a query that finds nothing is still remembered;
        // addToHistory skips empty queries.
        this.addToHistory(query);
        this.saveHistory();
        this.resetSearchFlags();
        // The query was just assigned, so this tests the argument. An empty query clears results
        // and selection, posts a refresh that brings the history row back, and returns before any
        // source is searched.
        if (this.app.findSearchState.query.equals("")) {
            if (query.equals("")) {
                this.app.findSearchState.results.clear();
                this.app.findSearchState.selected = -1;
                this.app.findSearchState.query = "";
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){

                    @Override
                    public void run() {
                        FindViewActivity.this.resultAdapter.notifyDataSetChanged();
                        FindViewActivity.this.updateEmptyView();
                    }
                });
                return false;
            }
            this.app.findSearchState.query = query;
        }
        // Results are emptied before any source adds rows; the posted refresh shows the empty list
        // and switches to the sort row because the query is not empty.
        this.app.findSearchState.results.clear();
        this.app.findSearchState.selected = -1;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable(){

            @Override
            public void run() {
                FindViewActivity.this.resultAdapter.notifyDataSetChanged();
                FindViewActivity.this.updateEmptyView();
            }
        });
        // A matched pair adds one type 0 row with elevation 0 and kencode 9999, its address
        // showing both values in degrees, minutes and seconds. Example: '35.5, 139.7' adds a row
        // at those coordinates.
        FileNames.DoublePairResult latLonPair = this.parseCoordinate(this.app.findSearchState.query);
        if (latLonPair.success) {
            FileNames.DmsDetailed latDms = FileNames.toDmsDetailed(latLonPair.first);
            FileNames.DmsDetailed lonDms = FileNames.toDmsDetailed(latLonPair.second);
            String latText = FileNames.formatDms(latDms.degrees, latDms.minutes, latDms.seconds, latDms.hundredths, latDms.sign, true);
            String lonText = FileNames.formatDms(lonDms.degrees, lonDms.minutes, lonDms.seconds, lonDms.hundredths, lonDms.sign, false);
            SearchResult searchResult = this.attachDistance(new SearchResult("緯度経度指定", latText + " " + lonText, 0, latLonPair.first, latLonPair.second, 0.0, -1, -1, 9999, 0.0));
            this.app.findSearchState.results.add(searchResult);
        }
        // UTM and MGRS are tried on the same text independently of the coordinate parse, so one
        // query can add more than one such row.
        FileNames.DoublePairResult utmPair = this.gridParser.parseUtm(this.app.findSearchState.query);
        if (utmPair.success) {
            SearchResult searchResult = this.attachDistance(new SearchResult("UTM指定", this.app.findSearchState.query, 0, utmPair.first, utmPair.second, 0.0, -1, -1, 9999, 0.0));
            this.app.findSearchState.results.add(searchResult);
        }
        FileNames.DoublePairResult mgrsPair = this.gridParser.parseMgrs(this.app.findSearchState.query);
        if (mgrsPair.success) {
            SearchResult searchResult = this.attachDistance(new SearchResult("MGRS指定", this.app.findSearchState.query, 0, mgrsPair.first, mgrsPair.second, 0.0, -1, -1, 9999, 0.0));
            this.app.findSearchState.results.add(searchResult);
        }
        // SearchBounds carries the region flag. Its bounds stay at 0 unless region mode is on and
        // a viewport was captured in onCreate.
        SearchBounds boundsFilter = new SearchBounds(this.regionMode, 0.0, 0.0, 0.0, 0.0);
        // Same corners as addFilteredResults; without a viewport the stores receive the region
        // flag with zero bounds.
        if (this.regionMode && this.mapViewport != null) {
            boundsFilter.minLat = this.mapViewport.nearLeft.latitude;
            boundsFilter.maxLat = this.mapViewport.farLeft.latitude;
            boundsFilter.minLon = this.mapViewport.farLeft.longitude;
            boundsFilter.maxLon = this.mapViewport.nearRight.longitude;
        }
        // The name database, waypoints and route points pass through addFilteredResults, which
        // filters by the viewport again in region mode; the stores from tracks onward are appended
        // directly with distances attached.
        ArrayList<SearchResult> arrayList = this.app.nameDatabase.search(this.app.findSearchState.query, boundsFilter);
        if (!this.historyEnabled && arrayList != null && arrayList.size() > 0) {
            this.addFilteredResults(arrayList);
        }
        if (!this.historyEnabled && (arrayList = this.app.routeStore.searchWaypoints(this.app.findSearchState.query, boundsFilter)) != null && arrayList.size() > 0) {
            this.addFilteredResults(arrayList);
        }
        if (!this.historyEnabled && (arrayList = this.app.routeStore.searchRoutePoints(this.app.findSearchState.query, boundsFilter)) != null && arrayList.size() > 0) {
            this.addFilteredResults(arrayList);
        }
        if (!this.historyEnabled && (arrayList = this.app.routeStore.searchTracks(this.app.findSearchState.query, boundsFilter)) != null && arrayList.size() > 0) {
            this.attachDistances(arrayList);
            this.app.findSearchState.results.addAll(arrayList);
        }
        if (!this.historyEnabled && (arrayList = this.app.sectionStore.searchSections(this.app.findSearchState.query, boundsFilter)) != null && arrayList.size() > 0) {
            this.attachDistances(arrayList);
            this.app.findSearchState.results.addAll(arrayList);
        }
        if (!this.historyEnabled && (arrayList = this.app.profileStore.searchProfiles(this.app.findSearchState.query, boundsFilter)) != null && arrayList.size() > 0) {
            this.attachDistances(arrayList);
            this.app.findSearchState.results.addAll(arrayList);
        }
        if (!this.historyEnabled) {
            // The panorama index is loaded on the first search that finds it empty, on the search
            // thread.
            if (this.app.panoramas.items.size() == 0) {
                this.app.panoramas.loadIndex();
            }
            if ((arrayList = this.app.panoramas.search(this.app.findSearchState.query, boundsFilter)) != null && arrayList.size() > 0) {
                this.attachDistances(arrayList);
                this.app.findSearchState.results.addAll(arrayList);
            }
        }
        if (!this.historyEnabled && (arrayList = this.app.mapStore.search(this.app.findSearchState.query, boundsFilter)) != null && arrayList.size() > 0) {
            this.attachDistances(arrayList);
            this.app.findSearchState.results.addAll(arrayList);
        }
        // mapInfoStore receives only the query, with no bounds.
        if (!this.historyEnabled && (arrayList = this.app.mapControl.mapInfoStore.searchEntries(this.app.findSearchState.query)) != null && arrayList.size() > 0) {
            this.attachDistances(arrayList);
            this.app.findSearchState.results.addAll(arrayList);
        }
        if (!this.historyEnabled) {
            // Queued on the search thread, so it runs only after this runSearch returns. It reads
            // findSearchState.query when it runs, not when it is posted.
            this.searchHandler.post(new Runnable(){

                @Override
                public void run() {
                    ArrayList<SearchResult> taskResults = FindViewActivity.this.app.featureStore.search(FindViewActivity.this.app.findSearchState.query, boundsFilter);
                    if (taskResults.size() > 0) {
                        FindViewActivity.this.attachDistances(taskResults);
                        FindViewActivity.this.app.findSearchState.results.addAll(taskResults);
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable(){

                        @Override
                        public void run() {
                            FindViewActivity.this.resultAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
        // With showLabels off, Places runs only while userActivity reports active or idle, while
        // the Geocoder runs in either case; both are skipped in historyEnabled mode.
        if (!settingsStore.showLabels) {
            if (!this.historyEnabled && (this.app.userActivity.isActive() || this.app.userActivity.isIdle())) {
                this.searchWordsLocal(this.app.findSearchState.query);
            }
            if (!this.historyEnabled) {
                this.geocodeAddress(this.app.findSearchState.query);
            }
        }
        // Exactly one name loader runs while showLabels is off: geoNamesLoader normally,
        // queryManager in historyEnabled mode.
        if (!this.historyEnabled && !settingsStore.showLabels) {
            this.searchNamesBySlash(this.app.findSearchState.query);
        }
        if (this.historyEnabled && !settingsStore.showLabels) {
            this.searchNamesByPercent(this.app.findSearchState.query);
        }
        return false;
    }

    /**
     * Wires up the views and restores state kept in app.findSearchState and preferences. The tile loader
     * starts here and is stopped in closeActivity.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_find);
        // Without an initialized Places SDK, placesClient stays null and Places searches are
        // skipped.
        if (Places.isInitialized()) {
            this.placesClient = Places.createClient(this);
        }
        // A Handler made on the main thread binds to the main looper, which the background
        // callbacks rely on.
        this.uiHandler = new Handler();
        this.app = (SuperDemApplication) this.getApplication();
        this.app.sectionStore.ensureLoaded();
        // The worker thread starts before any listener that posts to searchHandler is set.
        this.searchThread = new HandlerThread("findThread");
        this.searchThread.start();
        this.searchHandler = new Handler(this.searchThread.getLooper());
        this.nationalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.country);
        this.localBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.local_gov);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        // Both toggles come back from preferences before the hint, region icon and rekishi button
        // are drawn from them.
        this.regionMode = sharedPreferences.getBoolean("FindViewActivity.region", false);
        this.historyEnabled = sharedPreferences.getBoolean("FindViewActivity.rekishiEnable", false);
        // Prefecture tables are set up before any search builds kencode values or column 3 is
        // sorted.
        FileNames.initPrefectureTables();
        this.loadHistory();
        this.menuBar = (MenuBar) this.findViewById(R.id.menubar);
        this.menuBar.setTitle("\u691c\u7d22");
        this.menuBar.setListener(new MenuBarListener(){

            @Override
            public void onSelectionChanged(int menuType, int itemIndex) {
                // Item 0 of the menu bar closes the screen through closeActivity, so history is
                // saved.
                if (itemIndex == 0) {
                    FindViewActivity.this.closeActivity();
                }
            }
        });
        this.resultList = (ListView) this.findViewById(R.id.findviewList);
        // Fast scrolling with an always-visible thumb helps with long merged result lists.
        this.resultList.setFastScrollEnabled(true);
        this.resultList.setFastScrollAlwaysVisible(true);
        this.resultAdapter = new FindResultAdapter(this);
        this.resultList.setAdapter(this.resultAdapter);
        this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FindViewActivity.this.onResultSelected(position);
            }
        });
        this.searchEdit = (EditText) this.findViewById(R.id.findviewEdit);
        // 3 is EditorInfo.IME_ACTION_SEARCH, so the soft keyboard shows a search action.
        this.searchEdit.setImeOptions(3);
        this.searchEdit.setHint(this.historyEnabled ? this.historyHint : this.findHint);
        this.searchEdit.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes Enter; every other key falls through with false.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // The progress bar shows while runSearch runs on the search thread and is
                        // hidden from the main thread once it returns. Rows added later by queued
                        // or network sources arrive after it hides.
                        final ProgressBar progressBar = (ProgressBar) FindViewActivity.this.findViewById(R.id.findviewprogressbar);
                        progressBar.setVisibility(View.VISIBLE);
                        FindViewActivity.this.searchHandler.post(new Runnable(){

                            @Override
                            public void run() {
                                FindViewActivity.this.runSearch(FindViewActivity.this.searchEdit.getText().toString());
                                FindViewActivity.this.uiHandler.post(new Runnable(){

                                    @Override
                                    public void run() {
                                        FindViewActivity.this.notifyResults();
                                        progressBar.setVisibility(View.INVISIBLE);
                                        FindViewActivity.hideKeyboard(FindViewActivity.this);
                                    }
                                });
                            }
                        });
                        return true;
                    }
                    // The key listener runs before the EditText handles the key, so this checks
                    // the text as it was before the key. On any other key down with an empty box,
                    // results, selection and query are cleared and the history row returns.
                    if (FindViewActivity.this.searchEdit.getText().toString().equals("")) {
                        if (FindViewActivity.this.app.findSearchState.results.size() > 0) {
                            FindViewActivity.this.app.findSearchState.results.clear();
                        }
                        FindViewActivity.this.app.findSearchState.selected = -1;
                        FindViewActivity.this.app.findSearchState.query = "";
                        FindViewActivity.this.resultAdapter.notifyDataSetChanged();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable(){

                            @Override
                            public void run() {
                                FindViewActivity.this.updateEmptyView();
                            }
                        });
                    }
                }
                return false;
            }

        });
        this.regionButton = (ImageButton) this.findViewById(R.id.findviewRegion);
        // The icon reflects the restored region mode.
        BitmapDrawable drawable = this.regionMode ? new BitmapDrawable(this.getResources(), this.localBitmap) : new BitmapDrawable(this.getResources(), this.nationalBitmap);
        this.regionButton.setBackground(drawable);
        this.regionButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.onRegionClicked(view);
            }
        });
        this.clearButton = (Button) this.findViewById(R.id.findviewClear);
        // Clears the box and the same state as the empty-box key path, without touching history.
        this.clearButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.searchEdit.setText("");
                if (FindViewActivity.this.app.findSearchState.results.size() > 0) {
                    FindViewActivity.this.app.findSearchState.results.clear();
                }
                FindViewActivity.this.app.findSearchState.selected = -1;
                FindViewActivity.this.app.findSearchState.query = "";
                FindViewActivity.this.resultAdapter.notifyDataSetChanged();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){

                    @Override
                    public void run() {
                        FindViewActivity.this.updateEmptyView();
                    }
                });
            }
        });
        this.sortButtonsLayout = (LinearLayout) this.findViewById(R.id.findviewSortButtons);
        this.historyButtonsLayout = (RelativeLayout) this.findViewById(R.id.findviewHistoryButtons);
        this.historyClearButton = (Button) this.findViewById(R.id.findviewHistoryClear);
        // Clears history in memory only; the stored keys follow at the next save.
        this.historyClearButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.clearHistory();
            }
        });
        this.rekishiButton = (Button) this.findViewById(R.id.findviewRekishi);
        this.rekishiButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.toggleHistoryMode();
            }
        });
        this.updateRekishiButton();
        // Buttons 0 to 6 map to sort columns 1 to 7 through onSortClicked(index).
        this.sortButtons[0] = (Button) this.findViewById(R.id.findviewSortName);
        this.sortButtons[0].setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.onSortClicked(0);
            }
        });
        this.sortButtons[1] = (Button) this.findViewById(R.id.findviewSortYomi);
        this.sortButtons[1].setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.onSortClicked(1);
            }
        });
        this.sortButtons[2] = (Button) this.findViewById(R.id.findviewSortType);
        this.sortButtons[2].setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.onSortClicked(2);
            }
        });
        this.sortButtons[3] = (Button) this.findViewById(R.id.findviewSortKen);
        this.sortButtons[3].setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.onSortClicked(3);
            }
        });
        this.sortButtons[4] = (Button) this.findViewById(R.id.findviewSortAlt);
        this.sortButtons[4].setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.onSortClicked(4);
            }
        });
        this.sortButtons[5] = (Button) this.findViewById(R.id.findviewSortLat);
        this.sortButtons[5].setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.onSortClicked(5);
            }
        });
        this.sortButtons[6] = (Button) this.findViewById(R.id.findviewSortLon);
        this.sortButtons[6].setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                FindViewActivity.this.onSortClicked(6);
            }
        });
        // Results kept in app.findSearchState from an earlier visit are shown again together with their
        // query text.
        if (this.app.findSearchState != null && this.app.findSearchState.results.size() > 0) {
            this.notifyResults();
            if (!this.app.findSearchState.query.equals("")) {
                this.searchEdit.setText(this.app.findSearchState.query);
            }
        }
        // The viewport is read once, after the views are set up; region searches use it until the
        // screen is recreated.
        GoogleMap googleMap = this.app.mapControl.map;
        if (googleMap != null) {
            this.mapViewport = googleMap.getProjection().getVisibleRegion();
        }
        // The cache is loaded before any search can run, since searches start only from user input
        // after onCreate.
        this.placeCache = new FindCache();
        this.placeCache.load();
        // The empty view is chosen first, then distances are recomputed against the current
        // origin, and a distance sort is reapplied before the list scrolls back to the kept
        // selection.
        this.updateEmptyView();
        this.refreshResults();
        this.scrollToSelection();
    }

    @Override
    protected void onDestroy() {
        // Quitting drops tasks still queued on the search looper; later posts fail, which the
        // Places executor handles by running inline.
        if (this.searchThread != null) {
            this.searchThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
