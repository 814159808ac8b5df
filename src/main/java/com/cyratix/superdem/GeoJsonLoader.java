/*
 * Reads a GeoJSON stream with Jackson into a GeoDataset and converts its coordinates to
 * latitude/longitude. load walks the top-level object and hands "crs" to parseCrs/parseCrsName,
 * which set the shared zone field. It hands "features" to parseFeatures, which creates one
 * DocumentState per feature in the shared feature field and fills it through parseGeometry, the
 * per-geometry parsers and parseProperties. Positions are stored as (y, x) exactly as read, and
 * reprojectAll converts them by zone only after the whole stream is consumed, so "crs" may come
 * before or after "features". load then computes a bounding box for each feature and one for the
 * dataset.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class GeoJsonLoader {
    /**
     * Target of the parse; features are appended to its list and its CRS name and bounds are
     * written at the end of load.
     */
    GeoDataset dataset;
    /**
     * The feature currently being filled; parseFeatures replaces it for each array element, and
     * every geometry and property parser writes into whatever it holds at that moment.
     */
    DocumentState feature;
    /**
     * Used for zones 31-35 and 61-65; parseCrsName must call selectZone on it before reprojectAll
     * runs, because toLatLon takes no zone argument.
     */
    GeoConverter zoneProjector;
    /**
     * Used for zones 11-29 and 41-59; the zone index is passed on each inverseProject call, so it
     * needs no setup.
     */
    JapanZoneProjection converter;
    /**
     * Set by convertToLatLon whenever a point cannot be converted; nothing in this class resets
     * it, so one bad point leaves it true for the rest of the load.
     */
    boolean failed;
    /**
     * Filled from the caught exception when load returns 3; otherwise left as the empty string.
     */
    String errorMessage;
    String errorDetail;
    /**
     * Overwritten for every feature in load, so after a load it is the center of the last feature
     * in the list.
     */
    FileNames.DoublePair center;
    FileNames.DoublePair maxCorner;
    FileNames.DoublePair minCorner;
    int zone;

    public GeoJsonLoader(GeoDataset data) {
        this.dataset = null;
        this.feature = null;
        this.zoneProjector = new GeoConverter();
        this.converter = new JapanZoneProjection();
        this.failed = false;
        this.errorMessage = "";
        this.errorDetail = "";
        this.center = new FileNames.DoublePair(0.0d, 0.0d);
        // Sentinel start values: any real coordinate replaces them in expandBounds, and a dataset
        // with no usable coordinates keeps max (-9999, -9999) below min (9999, 9999).
        this.maxCorner = new FileNames.DoublePair(-9999.0d, -9999.0d);
        this.minCorner = new FileNames.DoublePair(9999.0d, 9999.0d);
        // 0 means coordinates are already latitude/longitude and reprojectAll does nothing.
        this.zone = 0;
        this.dataset = data;
    }

    // Returns null and sets the failure flag when the result is not a valid latitude/longitude.
    FileNames.FloatPair convertToLatLon(FileNames.FloatPair pt) {
        // pt arrives as (y, x) as stored by the parsers; each zone family picks a converter, and
        // any result outside the lat [-90, 90] / lon [-180, 180] range falls through to the
        // failure exit.
        int i = this.zone;
        if (i == 0) {
            float f = pt.first;
            // With zone 0 the input is only range-checked and returned as the same object, not a
            // copy.
            if (f >= -90.0f && f <= 90.0f && pt.second >= -180.0f && pt.second <= 180.0f) {
                return pt;
            }
        } else if (i >= 41 && i <= 59) {
            // The zone is turned into a 0-based index, e.g. zone 41 gives 0 and zone 59 gives 18;
            // the 11-29 family below uses the same converter with the same 0..18 index range.
            FileNames.DoublePair r = this.converter.inverseProject(pt.first, pt.second, i - 41);
            double lat = r.first;
            if (lat >= -90.0d && lat <= 90.0d) {
                double lon = r.second;
                if (lon >= -180.0d && lon <= 180.0d) {
                    return new FileNames.FloatPair((float) lat, (float) lon);
                }
            }
        } else if (i >= 11 && i <= 29) {
            FileNames.DoublePair r = this.converter.inverseProject(pt.first, pt.second, i - 11);
            double lat = r.first;
            if (lat >= -90.0d && lat <= 90.0d) {
                double lon = r.second;
                if (lon >= -180.0d && lon <= 180.0d) {
                    return new FileNames.FloatPair((float) lat, (float) lon);
                }
            }
        } else if (i >= 61 && i <= 65) {
            // Relies on the central meridian chosen by selectZone in parseCrsName; both the 61-65
            // and 31-35 families share this one projector state.
            FileNames.LatLon r = this.zoneProjector.toLatLon(pt.first, pt.second);
            double lat = r.lat;
            if (lat >= -90.0d && lat <= 90.0d) {
                double lon = r.lon;
                if (lon >= -180.0d && lon <= 180.0d) {
                    return new FileNames.FloatPair((float) lat, (float) lon);
                }
            }
        } else if (i >= 31 && i <= 35) {
            FileNames.LatLon r = this.zoneProjector.toLatLon(pt.first, pt.second);
            double lat = r.lat;
            if (lat >= -90.0d && lat <= 90.0d) {
                double lon = r.lon;
                if (lon >= -180.0d && lon <= 180.0d) {
                    return new FileNames.FloatPair((float) lat, (float) lon);
                }
            }
        }
        // Reached for out-of-range results and for any zone outside the handled ranges.
        this.failed = true;
        return null;
    }

    /**
     * Converts every stored coordinate in place: feature points, every line, each polygon's outer
     * ring and all of its holes. Nothing happens when zone is 0, because the coordinates are taken
     * to be latitude/longitude already.
     */
    void reprojectAll() {
        if (this.zone != 0) {
            for (int i = 0; i < this.dataset.features.size(); i++) {
                for (int k = 0; k < this.dataset.features.get(i).points.size(); k++) {
                    // A new pair is passed in so the stored pair only changes through the two
                    // explicit assignments below.
                    FileNames.FloatPair pt = convertToLatLon(new FileNames.FloatPair(this.dataset.features.get(i).points.get(k).first, this.dataset.features.get(i).points.get(k).second));
                    // A point that fails conversion keeps its projected values; convertToLatLon
                    // has already set failed.
                    if (pt == null) {
                        continue;
                    }
                    this.dataset.features.get(i).points.get(k).first = pt.first;
                    this.dataset.features.get(i).points.get(k).second = pt.second;
                }
                for (int j = 0; j < this.dataset.features.get(i).lines.size(); j++) {
                    for (int k = 0; k < this.dataset.features.get(i).lines.get(j).items.size(); k++) {
                        FileNames.FloatPair pt = convertToLatLon(new FileNames.FloatPair(this.dataset.features.get(i).lines.get(j).items.get(k).first, this.dataset.features.get(i).lines.get(j).items.get(k).second));
                        if (pt == null) {
                            continue;
                        }
                        this.dataset.features.get(i).lines.get(j).items.get(k).first = pt.first;
                        this.dataset.features.get(i).lines.get(j).items.get(k).second = pt.second;
                    }
                }
                for (int j = 0; j < this.dataset.features.get(i).polygons.size(); j++) {
                    for (int k = 0; k < this.dataset.features.get(i).polygons.get(j).outer.items.size(); k++) {
                        FileNames.FloatPair pt = convertToLatLon(new FileNames.FloatPair(this.dataset.features.get(i).polygons.get(j).outer.items.get(k).first, this.dataset.features.get(i).polygons.get(j).outer.items.get(k).second));
                        if (pt == null) {
                            continue;
                        }
                        this.dataset.features.get(i).polygons.get(j).outer.items.get(k).first = pt.first;
                        this.dataset.features.get(i).polygons.get(j).outer.items.get(k).second = pt.second;
                    }
                    for (int m = 0; m < this.dataset.features.get(i).polygons.get(j).holes.size(); m++) {
                        for (int k = 0; k < this.dataset.features.get(i).polygons.get(j).holes.get(m).items.size(); k++) {
                            FileNames.FloatPair pt = convertToLatLon(new FileNames.FloatPair(this.dataset.features.get(i).polygons.get(j).holes.get(m).items.get(k).first, this.dataset.features.get(i).polygons.get(j).holes.get(m).items.get(k).second));
                            if (pt == null) {
                                continue;
                            }
                            this.dataset.features.get(i).polygons.get(j).holes.get(m).items.get(k).first = pt.first;
                            this.dataset.features.get(i).polygons.get(j).holes.get(m).items.get(k).second = pt.second;
                        }
                    }
                }
            }
        }
    }

    /**
     * Widens maxv/minv in place to cover every pair in the list; an empty list leaves both
     * unchanged.
     */
    void expandBounds(ArrayList<FileNames.DoublePair> points, FileNames.DoublePair maxv, FileNames.DoublePair minv) {
        for (int i = 0; i < points.size(); i++) {
            maxv.first = Math.max(maxv.first, points.get(i).first);
            maxv.second = Math.max(maxv.second, points.get(i).second);
            minv.first = Math.min(minv.first, points.get(i).first);
            minv.second = Math.min(minv.second, points.get(i).second);
        }
    }

    /**
     * Same as expandBounds but for float points, which are widened to double for the comparison.
     */
    void expandFloatBounds(ArrayList<FileNames.FloatPair> points, FileNames.DoublePair maxv, FileNames.DoublePair minv) {
        for (int i = 0; i < points.size(); i++) {
            maxv.first = Math.max(maxv.first, points.get(i).first);
            maxv.second = Math.max(maxv.second, points.get(i).second);
            minv.first = Math.min(minv.first, points.get(i).first);
            minv.second = Math.min(minv.second, points.get(i).second);
        }
    }

    // Maps an EPSG code found in the CRS name to an internal zone number; 0 means plain latitude/longitude.
    int zoneFromCrs(String crs) {
        // Matching works on substrings in the lower-cased name, and the first code found wins. For
        // example "urn:ogc:def:crs:EPSG::6677" gives 19, and a name without "epsg" anywhere gives
        // 0.
        String lowerCrs = crs.toLowerCase();
        if (!lowerCrs.contains("epsg")) {
            return 0;
        }
        if (lowerCrs.contains("6669")) {
            return 11;
        }
        if (lowerCrs.contains("6670")) {
            return 12;
        }
        if (lowerCrs.contains("6671")) {
            return 13;
        }
        if (lowerCrs.contains("6672")) {
            return 14;
        }
        if (lowerCrs.contains("6673")) {
            return 15;
        }
        if (lowerCrs.contains("6674")) {
            return 16;
        }
        if (lowerCrs.contains("6675")) {
            return 17;
        }
        if (lowerCrs.contains("6676")) {
            return 18;
        }
        if (lowerCrs.contains("6677")) {
            return 19;
        }
        if (lowerCrs.contains("6678")) {
            return 20;
        }
        if (lowerCrs.contains("6679")) {
            return 21;
        }
        if (lowerCrs.contains("6680")) {
            return 22;
        }
        if (lowerCrs.contains("6681")) {
            return 23;
        }
        if (lowerCrs.contains("6682")) {
            return 24;
        }
        if (lowerCrs.contains("6683")) {
            return 25;
        }
        if (lowerCrs.contains("6684")) {
            return 26;
        }
        if (lowerCrs.contains("6685")) {
            return 27;
        }
        if (lowerCrs.contains("6686")) {
            return 28;
        }
        if (lowerCrs.contains("6687")) {
            return 29;
        }
        if (lowerCrs.contains("2443")) {
            return 41;
        }
        if (lowerCrs.contains("2444")) {
            return 42;
        }
        if (lowerCrs.contains("2445")) {
            return 43;
        }
        if (lowerCrs.contains("2446")) {
            return 44;
        }
        if (lowerCrs.contains("2447")) {
            return 45;
        }
        if (lowerCrs.contains("2448")) {
            return 46;
        }
        if (lowerCrs.contains("2449")) {
            return 47;
        }
        if (lowerCrs.contains("2450")) {
            return 48;
        }
        if (lowerCrs.contains("2451")) {
            return 49;
        }
        if (lowerCrs.contains("2452")) {
            return 50;
        }
        if (lowerCrs.contains("2453")) {
            return 51;
        }
        if (lowerCrs.contains("2454")) {
            return 52;
        }
        if (lowerCrs.contains("2455")) {
            return 53;
        }
        if (lowerCrs.contains("2456")) {
            return 54;
        }
        if (lowerCrs.contains("2457")) {
            return 55;
        }
        if (lowerCrs.contains("2458")) {
            return 56;
        }
        if (lowerCrs.contains("2459")) {
            return 57;
        }
        if (lowerCrs.contains("2460")) {
            return 58;
        }
        if (lowerCrs.contains("2461")) {
            return 59;
        }
        if (lowerCrs.contains("6688")) {
            return 31;
        }
        if (lowerCrs.contains("6689")) {
            return 32;
        }
        if (lowerCrs.contains("6690")) {
            return 33;
        }
        if (lowerCrs.contains("6691")) {
            return 34;
        }
        if (lowerCrs.contains("6692")) {
            return 35;
        }
        if (lowerCrs.contains("3097")) {
            return 61;
        }
        if (lowerCrs.contains("3098")) {
            return 62;
        }
        if (lowerCrs.contains("3099")) {
            return 63;
        }
        if (lowerCrs.contains("3100")) {
            return 64;
        }
        // A name that mentions epsg but none of the listed codes also yields 0, so its coordinates
        // are treated as latitude/longitude.
        if (!lowerCrs.contains("3101")) {
            return 0;
        }
        return 65;
    }

    /**
     * Expects the parser on the START_OBJECT of the "crs" value and only looks into its
     * "properties" member; after a scalar field value, the next loop step moves on to the
     * following field name.
     */
    void parseCrs(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (true) {
                if (parser.nextToken() == JsonToken.END_OBJECT) {
                    break;
                } else if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    if ("properties".equals(fieldName)) {
                        parseCrsName(parser);
                    }
                }
            }
        }
    }

    /**
     * Stores the CRS "name" string on the dataset and derives zone from it, so calling this again
     * replaces the earlier zone.
     */
    void parseCrsName(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (true) {
                if (parser.nextToken() == JsonToken.END_OBJECT) {
                    break;
                } else if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    if ("name".equals(fieldName) && parser.getCurrentToken() == JsonToken.VALUE_STRING) {
                        this.dataset.crsName = parser.getText();
                        this.zone = zoneFromCrs(this.dataset.crsName);
                        int i = this.zone;
                        // The projector families need a central meridian of 123 + 3 * (zone -
                        // base) at latitude 35.5; for example zone 62 gives 123 + 3 * 1 = 126.0
                        // and zone 35 gives 123 + 3 * 4 = 135.0.
                        if (i >= 61 && i <= 65) {
                            this.zoneProjector.selectZone(35.5d, (i - 61) * 3.0d + 123.0d);
                        } else if (i >= 31 && i <= 35) {
                            this.zoneProjector.selectZone(35.5d, (i - 31) * 3.0d + 123.0d);
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects the START_ARRAY of "features" and returns 0 when the value is not an array, so
     * nothing is added in that case. Returns 9 as soon as cancellation is seen and 0 after the
     * closing END_ARRAY.
     */
    int parseFeatures(JsonParser parser, TextView txt, boolean[] cancel) throws IOException {
        if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
            return 0;
        }
        while (true) {
            if (parser.nextToken() == JsonToken.END_ARRAY) {
                break;
            }
            // A fresh feature must be in place before geometry and properties are parsed, since
            // those methods write into this.feature.
            this.feature = new DocumentState("", 0, new FileNames.DoublePair(0.0d, 0.0d), new FileNames.DoublePair(0.0d, 0.0d));
            if (this.dataset.features.size() == 112) {
                this.feature.name = "";
            }
            if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                while (true) {
                    if (parser.nextToken() == JsonToken.END_OBJECT) {
                        break;
                    } else if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();
                        parser.nextToken();
                        if ("geometry".equals(fieldName)) {
                            parseGeometry(parser);
                        } else if ("properties".equals(fieldName)) {
                            parseProperties(parser);
                        } else {
                            // Skips the whole value of any other member, including nested objects
                            // and arrays, so the loop stays on this feature's fields.
                            parser.skipChildren();
                        }
                    }
                }
            }
            // Every array element produces a feature, even one that is not an object or has no
            // geometry; such a feature keeps type 0 and no coordinates.
            this.dataset.features.add(this.feature);
            if (txt != null) {
                int count = this.dataset.features.size();
                // The count is copied into a local so the posted Runnable shows the size at this
                // moment; the TextView is updated on the main looper's thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        txt.setText(String.format(Locale.US, "%d", Integer.valueOf(count)));
                    }
                });
            }
            // Checked after the feature is added, so the feature being read when cancellation is
            // seen stays in the dataset.
            if (cancel != null && cancel[0]) {
                return 9;
            }
        }
        return 0;
    }

    /**
     * Sets feature.type from "type" (case-insensitive, 1 to 6) and then parses "coordinates" by
     * that type. Because dispatch uses the type already read, "type" must come before
     * "coordinates" in the object. An unknown type string leaves type at 0.
     */
    void parseGeometry(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (true) {
                if (parser.nextToken() == JsonToken.END_OBJECT) {
                    return;
                }
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    if ("type".equals(fieldName)) {
                        if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
                            String type = parser.getText();
                            if (type.equalsIgnoreCase("point")) {
                                this.feature.type = 1;
                            } else if (type.equalsIgnoreCase("linestring")) {
                                this.feature.type = 2;
                            } else if (type.equalsIgnoreCase("polygon")) {
                                this.feature.type = 3;
                            } else if (type.equalsIgnoreCase("multipoint")) {
                                this.feature.type = 4;
                            } else if (type.equalsIgnoreCase("multilinestring")) {
                                this.feature.type = 5;
                            } else if (type.equalsIgnoreCase("multipolygon")) {
                                this.feature.type = 6;
                            }
                        }
                    } else if ("coordinates".equals(fieldName)) {
                        int i = this.feature.type;
                        if (i == 1) {
                            parsePoint(parser);
                        } else if (i == 4) {
                            parseMultiPoint(parser);
                        } else if (i == 2) {
                            parseLineString(parser);
                        } else if (i == 5) {
                            parseMultiLineString(parser);
                        } else if (i == 3) {
                            parsePolygon(parser);
                        } else if (i == 6) {
                            parseMultiPolygon(parser);
                        } else {
                            // Geometry type not known yet: skip the coordinates
                            parser.skipChildren();
                        }
                    } else {
                        // Other members such as "bbox" are skipped whole.
                        parser.skipChildren();
                    }
                }
            }
        }
    }

    // GeoJSON positions are [x, y, z]; points are stored as (y, x).
    void parseLineString(JsonParser parser) throws IOException {
        // coord[2] (z) starts at -9999 and is never stored; coord is not reset between positions,
        // so a position with fewer than two numbers takes its missing values from the previous
        // one.
        double[] coord = {0.0d, 0.0d, -9999.0d};
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            // One PointList holds the whole line and is added to groups even when it is empty.
            PointList line = new PointList();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                    int index = 0;
                    while (true) {
                        if (parser.nextToken() == JsonToken.END_ARRAY) {
                            break;
                        }
                        if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT || parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                            // The index stops at 2, so a fourth or later number in a position
                            // overwrites z and never touches x or y.
                            coord[index] = parser.getValueAsDouble();
                            index++;
                            if (index >= 3) {
                                index = 2;
                            }
                        }
                    }
                }
                // Appends once for every element of the outer array, even a non-array one; for
                // example [140.0, 36.0] is stored as (36.0, 140.0).
                line.items.add(new FileNames.FloatPair((float) coord[1], (float) coord[0]));
            }
            this.feature.lines.add(line);
        }
    }

    /**
     * Builds one PointList per inner array, in file order, and each is added to lines even when it
     * has no positions.
     */
    void parseMultiLineString(JsonParser parser) throws IOException {
        double[] coord = {0.0d, 0.0d, -9999.0d};
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                PointList line = new PointList();
                if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                    while (true) {
                        if (parser.nextToken() == JsonToken.END_ARRAY) {
                            break;
                        }
                        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                            int index = 0;
                            while (true) {
                                if (parser.nextToken() == JsonToken.END_ARRAY) {
                                    break;
                                }
                                if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT || parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                                    coord[index] = parser.getValueAsDouble();
                                    index++;
                                    if (index >= 3) {
                                        index = 2;
                                    }
                                }
                            }
                        }
                        line.items.add(new FileNames.FloatPair((float) coord[1], (float) coord[0]));
                    }
                }
                this.feature.lines.add(line);
            }
        }
    }

    /**
     * Each position becomes one entry in feature.points; x and y are swapped as in
     * parseLineString.
     */
    void parseMultiPoint(JsonParser parser) throws IOException {
        double[] coord = {0.0d, 0.0d, -9999.0d};
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                    int index = 0;
                    while (true) {
                        if (parser.nextToken() == JsonToken.END_ARRAY) {
                            break;
                        }
                        if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT || parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                            coord[index] = parser.getValueAsDouble();
                            index++;
                            if (index >= 3) {
                                index = 2;
                            }
                        }
                    }
                }
                this.feature.points.add(new FileNames.FloatPair((float) coord[1], (float) coord[0]));
            }
        }
    }

    // The first ring of each polygon is the outer boundary, the others are holes.
    void parseMultiPolygon(JsonParser parser) throws IOException {
        // k is -1 while the first ring is read, so its positions go to poly.outer. Each later
        // ring becomes its own PointList in poly.holes. The line built for the first ring is
        // discarded.
        double[] coord = {0.0d, 0.0d, -9999.0d};
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                // A new TrackBuffer per polygon, so rings from different polygons never mix.
                TrackBuffer poly = new TrackBuffer();
                if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                    int k = -1;
                    while (true) {
                        if (parser.nextToken() == JsonToken.END_ARRAY) {
                            break;
                        }
                        PointList line = new PointList();
                        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                            while (true) {
                                if (parser.nextToken() != JsonToken.END_ARRAY) {
                                    if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                                        int index = 0;
                                        while (true) {
                                            if (parser.nextToken() == JsonToken.END_ARRAY) {
                                                break;
                                            }
                                            if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT || parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                                                coord[index] = parser.getValueAsDouble();
                                                index++;
                                                if (index >= 3) {
                                                    index = 2;
                                                }
                                            }
                                        }
                                    }
                                    FileNames.FloatPair pt = new FileNames.FloatPair((float) coord[1], (float) coord[0]);
                                    if (k == -1) {
                                        poly.outer.items.add(pt);
                                    } else {
                                        line.items.add(pt);
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                        if (k >= 0) {
                            poly.holes.add(line);
                        }
                        k++;
                    }
                }
                // Added even when the polygon array has no rings, in which case its outer list is
                // empty.
                this.feature.polygons.add(poly);
            }
        }
    }

    /**
     * Reads a single position; when "coordinates" is not an array the point is still added as (0,
     * 0).
     */
    void parsePoint(JsonParser parser) throws IOException {
        double[] coord = {0.0d, 0.0d, -9999.0d};
        int index = 0;
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            while (true) {
                if (parser.nextToken() == JsonToken.END_ARRAY) {
                    break;
                } else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT || parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                    coord[index] = parser.getValueAsDouble();
                    index++;
                    if (index >= 3) {
                        index = 2;
                    }
                }
            }
        }
        // For example [140.0, 36.0, 12.5] is stored as (36.0, 140.0) and the height is dropped.
        this.feature.points.add(new FileNames.FloatPair((float) coord[1], (float) coord[0]));
    }

    void parsePolygon(JsonParser parser) throws IOException {
        double[] coord = {0.0d, 0.0d, -9999.0d};
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            // Uses the same ring layout as one polygon of parseMultiPolygon: the outer ring in
            // outer, holes in holes.
            TrackBuffer poly = new TrackBuffer();
            int k = -1;
            while (true) {
                if (parser.nextToken() == JsonToken.END_ARRAY) {
                    break;
                }
                PointList line = new PointList();
                if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                    while (true) {
                        if (parser.nextToken() == JsonToken.END_ARRAY) {
                            break;
                        }
                        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                            int index = 0;
                            while (true) {
                                if (parser.nextToken() == JsonToken.END_ARRAY) {
                                    break;
                                }
                                if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT || parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                                    coord[index] = parser.getValueAsDouble();
                                    index++;
                                    if (index >= 3) {
                                        index = 2;
                                    }
                                }
                            }
                        }
                        FileNames.FloatPair pt = new FileNames.FloatPair((float) coord[1], (float) coord[0]);
                        if (k == -1) {
                            poly.outer.items.add(pt);
                        } else {
                            line.items.add(pt);
                        }
                    }
                }
                // Every ring after the first becomes a hole, including an empty one.
                if (k >= 0) {
                    poly.holes.add(line);
                }
                k++;
            }
            // The polygon is added only when "coordinates" was an array.
            this.feature.polygons.add(poly);
        }
    }

    /**
     * Sorts each property by JSON value kind into the feature's string, int or double map.
     */
    void parseProperties(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String key = parser.getCurrentName();
                    parser.nextToken();
                    if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
                        this.feature.stringProperties.put(key, parser.getText());
                    } else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                        // Jackson's getIntValue throws for integers outside the int range, and
                        // that exception makes load return 3.
                        this.feature.intProperties.put(key, Integer.valueOf(parser.getIntValue()));
                    } else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                        this.feature.doubleProperties.put(key, Double.valueOf(parser.getDoubleValue()));
                    } else if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        // A JSON null is kept as the literal string "null" so the key is not lost.
                        this.feature.stringProperties.put(key, "null");
                    } else {
                        // Booleans, arrays and objects are not stored; skipChildren passes over a
                        // nested value and does nothing for a boolean.
                        parser.skipChildren();
                    }
                }
            }
        }
    }

    // Returns 0 on success, 3 on a parse error and 9 when cancelled.
    int load(InputStream stream, String name, TextView txt, boolean[] cancel) {
        // A new factory and parser for each call; the stream is closed on every return path below.
        JsonFactory factory = new JsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createParser(stream);
            // Moves onto the first token; if the document is not an object, nothing is parsed and
            // load still runs reprojection and bounds on the existing features and returns 0.
            parser.nextToken();
            if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                while (true) {
                    if (parser.nextToken() == JsonToken.END_OBJECT) {
                        break;
                    } else if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();
                        parser.nextToken();
                        if ("features".equals(fieldName)) {
                            // On cancel, load closes and returns 9 without reprojection or bounds,
                            // so the features read so far stay in the dataset with projected
                            // coordinates and no bounds set.
                            if (parseFeatures(parser, txt, cancel) == 9) {
                                try {
                                    parser.close();
                                    stream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return 9;
                            }
                        } else if ("crs".equals(fieldName)) {
                            // Only sets zone; conversion waits for reprojectAll, so the order of
                            // "crs" and "features" in the file does not matter.
                            parseCrs(parser);
                        } else {
                            parser.skipChildren();
                        }
                    }
                }
            }
        } catch (Exception e2) {
            // Any exception during parsing ends up here, including Jackson parse errors and I/O
            // failures; features already added stay in the dataset.
            this.errorMessage = e2.getLocalizedMessage();
            this.errorDetail = e2.getMessage();
            try {
                // parser is still null when createParser itself threw, so only the stream is
                // closed then.
                if (parser != null) {
                    parser.close();
                }
                stream.close();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            return 3;
        }
        try {
            parser.close();
            stream.close();
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // Reprojection runs before the bounds are computed, so every bound is in
        // latitude/longitude.
        reprojectAll();
        for (int i = 0; i < this.dataset.features.size(); i++) {
            // Fresh sentinels per feature; a feature with no coordinates keeps max (-9999) below
            // min (9999).
            FileNames.DoublePair maxv = new FileNames.DoublePair(-9999.0d, -9999.0d);
            FileNames.DoublePair minv = new FileNames.DoublePair(9999.0d, 9999.0d);
            expandFloatBounds(this.dataset.features.get(i).points, maxv, minv);
            for (int k = 0; k < this.dataset.features.get(i).lines.size(); k++) {
                expandFloatBounds(this.dataset.features.get(i).lines.get(k).items, maxv, minv);
            }
            // Only outer rings count toward the bounds; holes are not included.
            for (int k = 0; k < this.dataset.features.get(i).polygons.size(); k++) {
                expandFloatBounds(this.dataset.features.get(i).polygons.get(k).outer.items, maxv, minv);
            }
            this.dataset.features.get(i).boundsMax = maxv;
            this.dataset.features.get(i).boundsMin = minv;
            // Midpoint of the feature's box, for example max (36, 141) and min (35, 139) give
            // (35.5, 140).
            this.center = new FileNames.DoublePair((maxv.first + minv.first) / 2.0d, (maxv.second + minv.second) / 2.0d);
            ArrayList<FileNames.DoublePair> corners = new ArrayList<>();
            corners.add(this.dataset.features.get(i).boundsMax);
            corners.add(this.dataset.features.get(i).boundsMin);
            // Skips features whose box is still at the sentinels so they cannot stretch the
            // dataset box to plus or minus 9999; a single-point feature has max equal to min and
            // is still counted.
            if (maxv.first >= minv.first) {
                expandBounds(corners, this.maxCorner, this.minCorner);
            }
        }
        this.dataset.featureCount = this.dataset.features.size();
        // The dataset receives the loader's own corner objects; if no feature had coordinates they
        // remain the sentinel values.
        this.dataset.boundsMin = this.minCorner;
        this.dataset.boundsMax = this.maxCorner;
        return 0;
    }
}
