/*
 * Gathers static helpers for a map app: prefecture-name lookup, a point-in-polygon test against a
 * rough outline around Japan, conversions among latitude/longitude, Web Mercator tile coordinates,
 * 4-minute mesh indices and degree-minute-second forms, and the text formatting of these values.
 * Other helpers pack integers into bit fields, manage section folders under the app's cache and
 * files directories through the AppContext singleton, measure and draw text on a Canvas, fetch
 * URLs into byte arrays and convert RGB to HSV. Two groups of static state are shared.
 * initPrefectureTables must fill the prefecture tables before prefectureIndex can match anything.
 * advanceSerialPrefix must move the serial prefix off its starting value before nextSerialId
 * yields letters. The nested classes at the end are plain public-field holders for returning
 * several values at once.
 */
package com.cyratix.superdem;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.renderscript.Float3;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FileNames {
    /**
     * Two-letter prefix index for nextSerialId, kept in 0..675 (26 × 26) once advanceSerialPrefix
     * has run; it starts at -1 so the first advance lands on 0.
     */
    private static int serialPrefix = -1;
    /**
     * Four-digit counter appended after the prefix; nextSerialId wraps it from 9999 back to 0 and
     * advanceSerialPrefix resets it to 1.
     */
    private static int serialNumber;
    /**
     * Inverse of prefectureOrder, filled once by initPrefectureTables: entry i holds the position
     * at which value i appears in prefectureOrder.
     */
    static ArrayList<Integer> prefectureOrderIndices = new ArrayList<>();
    /**
     * Holds each value 0 to 15 exactly once, which is what lets initPrefectureTables build a
     * one-to-one inverse.
     */
    final static int[] prefectureOrder = { 3, 5, 4, 7,  8, 9, 6, 10, 11, 12, 2, 0, 13, 1, 14, 15 };
    /**
     * 47 names whose array index is the number prefectureIndex returns; the order matters because
     * prefectureIndex takes the first listed name that occurs inside its input.
     */
    final static String[] prefectureNames = {
        "北海道",
        "青森県",
        "岩手県",
        "宮城県",
        "秋田県",
        "山形県",
        "福島県",
        "茨城県",
        "栃木県",
        "群馬県",
        "埼玉県",
        "千葉県",
        "東京都",
        "神奈川県",
        "新潟県",
        "富山県",
        "石川県",
        "福井県",
        "山梨県",
        "長野県",
        "岐阜県",
        "静岡県",
        "愛知県",
        "三重県",
        "滋賀県",
        "京都府",
        "大阪府",
        "兵庫県",
        "奈良県",
        "和歌山県",
        "鳥取県",
        "島根県",
        "岡山県",
        "広島県",
        "山口県",
        "徳島県",
        "香川県",
        "愛媛県",
        "高知県",
        "福岡県",
        "佐賀県",
        "長崎県",
        "熊本県",
        "大分県",
        "宮崎県",
        "鹿児島県",
        "沖縄県" };

    /**
     * Maps each entry of prefectureNames to its index; it is empty until initPrefectureTables
     * runs, and while empty prefectureIndex returns 9999 for every input.
     */
    static HashMap<String, Integer> prefectureIndexByName = new HashMap<>();

    /**
     * Resolves a name to its index in prefectureNames, first by exact lookup and then by finding
     * the first listed name contained in the input, so "宮城県仙台市" resolves to 3 through the
     * substring pass. Returns 9999 when nothing matches. A null name gets past the map lookup,
     * since HashMap accepts null keys, but then throws NullPointerException at contains.
     */
    public static int prefectureIndex(String name) {
        Integer index = prefectureIndexByName.get(name);

        if (index != null) {
            return index;
        }
        // Scans in array order and stops at the first contained name; the break means a failed map
        // lookup for that name ends the search with 9999 rather than trying later names.
        for (int i = 0; i < prefectureNames.length; i++) {
            if (name.contains(prefectureNames[i])) {
                index = prefectureIndexByName.get(prefectureNames[i]);
                if (index != null) {
                    return index;
                }
                break;
            }
        }
        return 9999;
    }

    /**
     * Each table is filled only while empty, so repeated calls are harmless and add no duplicate
     * entries.
     */
    public static void initPrefectureTables() {
        if (prefectureOrderIndices.size() == 0) {
            // For each value i, searches prefectureOrder for it and appends that position, so
            // prefectureOrderIndices.get(i) is where i sits; value 0 is at position 11, so entry 0
            // becomes 11.
            for (int i = 0; i < prefectureOrder.length; i++) {
                for (int j = 0; j < prefectureOrder.length; j++) {
                    if (i == prefectureOrder[j]) {
                        prefectureOrderIndices.add(j);
                    }
                }
            }
        }
        if (prefectureIndexByName.size() == 0) {
            for (int i = 0; i < prefectureNames.length; i++) {
                prefectureIndexByName.put(prefectureNames[i], i);
            }
        }
    }

    /**
     * Vertices are stored as (latitude, longitude) pairs, the same order used for the tested
     * point, and the doubles are narrowed to float before the test.
     */
    public static boolean isInJapan(double aLatitude, double aLongitude) {
        Vector2D japanPoly[] = new Vector2D[10];

        japanPoly[0] = new Vector2D(45.763140f, 140.897580f);
        japanPoly[1] = new Vector2D(45.864910f, 149.039020f);
        japanPoly[2] = new Vector2D(45.004510f, 149.270320f);
        japanPoly[3] = new Vector2D(24.169810f, 154.381850f);
        japanPoly[4] = new Vector2D(19.812280f, 136.179240f);
        japanPoly[5] = new Vector2D(22.856070f, 122.405850f);
        japanPoly[6] = new Vector2D(26.242170f, 122.671840f);
        japanPoly[7] = new Vector2D(32.468530f, 126.973850f);
        japanPoly[8] = new Vector2D(34.929470f, 129.344590f);
        japanPoly[9] = new Vector2D(37.834480f, 131.530290f);

        Vector2D point = new Vector2D((float)aLatitude, (float)aLongitude);
        return isPointInPolygon(japanPoly, point);
    }

    /**
     * Winding-angle test: for each edge it takes the angle between the vectors from the point to
     * the edge's two ends, signs it by the cross product and adds it up. For a point inside a
     * simple polygon the angles sum to about ±2π; outside they cancel to about 0. The index (i +
     * 1) % n joins the last vertex back to the first.
     */
    public static boolean isPointInPolygon(Vector2D[] polygon, Vector2D point) {
        float angleSum = 0;
        Vector2D va1 = new Vector2D(0, 0);
        Vector2D va2;

        for (int i = 0, n = polygon.length; i < n; i++)
        {
            float costheta, magva;
            double theta;

            va1 = polygon[i].subtract(point);
            va2 = polygon[(i + 1) % n].subtract(point);
            magva = va1.length() * va2.length();
            costheta = va1.dot(va2) / magva;
            // Rounding can push the cosine slightly beyond [-1, 1], where Math.acos returns NaN
            // and would turn the whole sum into NaN; the clamps keep acos in range.
            if (costheta < -1.0f)
                costheta = -1.0f;
            if (costheta > 1.0f)
                costheta = 1.0f;
            theta = Math.acos(costheta);
            if (va1.cross(va2) < 0.0f) theta *= -1f;   // 外積の値がマイナスの場合はthetaの向きを反転する
            angleSum += theta;
        }

        final double crossTheta = 1.0E-2;

        // The radian sum is converted to degrees and then divided by 3600, so a full turn of 2π
        // becomes 360 / 3600 = 0.1, well above the 0.01 threshold, while an outside point's
        // near-zero sum stays below it.
        float floatAngleSum = (float)(angleSum * ((1f / (60f * 60f)) * 180.0 / Math.PI));

        // Taking the absolute value accepts both winding directions, so the vertex order of the
        // polygon does not matter.
        return Math.abs(floatAngleSum) >= crossTheta;
    }

    /**
     * lo is not masked, so it must lie in 0..65535 for hi to stay recoverable from the upper bits;
     * packIntPair(3, 5) gives 0x00030005. Bits of hi above 15 are shifted out of the int.
     */
    public static int packIntPair(int hi, int lo) {
        return (hi << 16) | lo;
    }

    /**
     * Reads big-endian: the first byte of each group of four becomes the most significant, so
     * {0x01, 0x02, 0x03, 0x04} yields 0x01020304. Each byte is masked with 0xff so negative Java
     * bytes do not sign-extend over the others. Bytes left over beyond a multiple of four are
     * ignored.
     */
    public static int[] bytesToInts(byte[] bytes) {
        int ints[] = new int[bytes.length / 4];
        for (int i = 0, j = 0; i < ints.length; i++, j += 4) {
            ints[i] = 0;
            ints[i] |= 0xff & bytes[j + 3];
            ints[i] |= (0xff & bytes[j + 2]) << 8;
            ints[i] |= (0xff & bytes[j + 1]) << 16;
            ints[i] |= (0xff & bytes[j + 0]) << 24;
        }
        return ints;
    }

    /**
     * Exact inverse of bytesToInts, writing each int most significant byte first, four bytes per
     * int.
     */
    public static byte[] intsToBytes(int array[]) {
        byte[] bytes = new byte[(32 / 8) * array.length];
        for (int i = 0, j = 0; i < array.length; i++, j += 4) {
            bytes[j + 3] = (byte)(array[i] & 0xff);
            bytes[j + 2] = (byte)((array[i] >> 8) & 0xff);
            bytes[j + 1] = (byte)((array[i] >> 16) & 0xff);
            bytes[j + 0] = (byte)((array[i] >> 24) & 0xff);
        }

        return bytes;
    }

    /**
     * Takes a width and height rather than an end point, because android.graphics.Rect stores
     * right and bottom edges.
     */
    public static Rect makeRect(int x, int y, int dx, int dy) {
        return new Rect(x, y, x + dx, y + dy);
    }

    public static RectF makeRectF(float x, float y, float dx, float dy) {
        return new RectF(x, y, x + dx, y + dy);
    }

    /**
     * Returns a one-letter code for the first substring, in the fixed order below, that occurs in
     * the host, or "U" when none does; since contains is a substring test, this order decides the
     * code when a host matches several.
     */
    public static String classifyHost(String host) {
        if (host.contains("mapsite.example")) {
            return "A";
        }
        if (host.contains("securesite.jp")) {
            return "B";
        }
        if (host.contains("sakura.ne.jp")) {
            return "C";
        }
        if (host.contains("znlc.jp")) {
            return "D";
        }
        if (host.contains("mirror1.example")) {
            return "E";
        }
        if (host.contains("mirror2.example")) {
            return "F";
        }
        return "U";
    }

    /**
     * Writes through the default SharedPreferences of the context held by AppContext; apply
     * updates the in-memory values at once and writes to disk in the background without reporting
     * errors. The doubles are narrowed to float, which keeps about seven significant digits.
     */
    public static void saveReservedLatLon(double latitude, double longitude) {
        Context context = AppContext.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putFloat("MapsActivity.reservedLat", (float)latitude);
        editor.putFloat("MapsActivity.reservedLon", (float)longitude);
        editor.apply();
    }

    public static void saveReservedPlace(String placeName) {
        Context context = AppContext.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("MapsActivity.reservedPlace", placeName);
        editor.apply();
    }

    public static void saveReservedFeatureLayer(boolean featureLayer) {
        Context context = AppContext.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("MapsActivity.reservedFeatureLayer", featureLayer);
        editor.apply();
    }

    /**
     * The long counterpart of packIntPair with the same rule: lo must be non-negative and fit in
     * 16 bits, or it overlaps hi.
     */
    public static long packPair(long hi, long lo) {
        return (hi << 16) | lo;
    }

    /**
     * Builds a 64-bit key with assetId in bits 0-19, row in bits 20-39, col from bit 40, zoomLevel
     * from bit 48 and a fixed flag at bit 60. The fields stay separable only when assetId and row
     * are below 2^20, col below 256 and zoomLevel below 4096; larger values overlap the
     * neighbouring field.
     */
    public static long packTileKey(long zoomLevel, long col, long row, long assetId) {
        return (zoomLevel << 48) | 0x1000000000000000L | (col << 40) | (row << 20) | assetId;
    }

    /**
     * Computes exactly the same expression as packTileKey, so both give equal keys for equal
     * arguments.
     */
    public static long packTileKeyAlt(long zoomLevel, long col, long row, long assetId) {
        return (zoomLevel << 48) | 0x1000000000000000L | (col << 40) | (row << 20) | assetId;
    }

    // 4分単位のメッシュ番号を緯度・経度から求める
    public static long encodeMeshKey(double latitude, double longitude) {
        // Offsets latitude by 90 and longitude by 180 so both indices are non-negative, then
        // counts whole 4-minute cells. For 35.0 N, 139.0 E, latitude gives 60 × 125 / 4 = 1875 and
        // longitude 60 × 319 / 4 = 4785, so the key is 1875 | (4785 << 16). The largest latitude
        // index, 2700, fits in the low 16 bits.
        final int scale = 4;
        long minutesLatitude = (long)((60.0 * (latitude + 90.0)) / (double)scale);
        long minutesLongitude = (long)((60.0 * (longitude + 180.0)) / (double)scale);
        return minutesLatitude | (minutesLongitude << 16);
    }

    /**
     * Takes the digit count from SettingsStore's sampleCount and drops trailing digits by integer
     * division: with 3, a longitude of 12345 becomes 123. Any value other than 2 to 5 falls to the
     * last branch, which divides by 10000; "%01d" only sets a minimum width, so larger quotients
     * still print in full. Longitude is written before latitude.
     */
    public static String formatMeshLabel(String prefix, String separator, int minutesLongitude, int minutesLatitude) {
        int digits = SettingsStore.getInstance().sampleCount;
        if (digits == 5) {
            return prefix + separator + " " + String.format(Locale.US, "%05d", minutesLongitude) +
                                        " " + String.format(Locale.US, "%05d", minutesLatitude);
        } else if (digits == 4) {
            return prefix + separator + " " + String.format(Locale.US, "%04d", minutesLongitude / 10) +
                                        " " + String.format(Locale.US, "%04d", minutesLatitude / 10);
        } else if (digits == 3) {
            return prefix + separator + " " + String.format(Locale.US, "%03d", minutesLongitude / 100) +
                                        " " + String.format(Locale.US, "%03d", minutesLatitude / 100);
        } else if (digits == 2) {
            return prefix + separator + " " + String.format(Locale.US, "%02d", minutesLongitude / 1000) +
                                        " " + String.format(Locale.US, "%02d", minutesLatitude / 1000);
        } else {
            return prefix + separator + " " + String.format(Locale.US, "%01d", minutesLongitude / 10000) +
                                        " " + String.format(Locale.US, "%01d", minutesLatitude / 10000);
        }
    }

    /**
     * Writes both numbers zero-padded to five digits with no spaces, so "M", "-", 4785, 1875 gives
     * "M-0478501875". A value above 99999 prints wider and shifts the fixed-width layout.
     */
    public static String formatKey(String prefix, String separator, int minutesLongitude, int minutesLatitude) {
        return prefix + separator +
            String.format(Locale.US, "%05d", minutesLongitude) +
            String.format(Locale.US, "%05d", minutesLatitude);
    }

    /**
     * "%06.0f" rounds to a whole number and zero-pads to six characters, so 12345.6 prints as
     * "012346"; the row is padded to seven.
     */
    public static String formatGridLabel(String prefix, double columnX, double rowY) {
        return prefix + " " +
            String.format(Locale.US, "%06.0f", columnX) + " " +
            String.format(Locale.US, "%07.0f", rowY);
    }

    /**
     * Takes the hemisphere from sign rather than from degrees because degrees is 0 for any
     * coordinate between -1 and 1 and cannot carry the sign. Arguments 35, 40.5, 1, true give
     * "N35°40.5000'"; minutes are padded to seven characters with four decimals.
     */
    public static String formatDegreesMinutes(int degrees, double minutes, int sign, boolean isLatitude) {
        String direction;
        if (isLatitude) {
            if (sign < 0) direction = "S"; else direction = "N";
        } else {
            if (sign < 0) direction = "W"; else direction = "E";
        }
        return direction + String.format(Locale.US, "%d", Math.abs(degrees)) + "°" + String.format(Locale.US, "%07.4f", minutes) + "'";
    }

    /**
     * Uses the same sign rule as formatDegreesMinutes; minutes, seconds and hundredths are each
     * padded to two digits, so 35, 30, 45, 7, 1, true gives N35°30'45.07".
     */
    public static String formatDms(int degrees, int minutes, int seconds, int hundredths, int sign, boolean isLatitude) {
        String direction;
        if (isLatitude) {
            if (sign < 0) direction = "S"; else direction = "N";
        } else {
            if (sign < 0) direction = "W"; else direction = "E";
        }
        return direction + String.format(Locale.US, "%d", Math.abs(degrees)) + "°" + String.format(Locale.US, "%02d", minutes) + "'" + String.format(Locale.US, "%02d", seconds) + "." + String.format(Locale.US, "%02d", hundredths) + "\"";
    }

    /**
     * Zero counts as north or east; six decimals give about 0.1 m of resolution in latitude.
     */
    public static String formatCoordinate(double value, boolean isLatitude) {
        String direction;
        if (isLatitude) {
            if (value < 0) direction = "S"; else direction = "N";
        } else {
            if (value < 0) direction = "W"; else direction = "E";
        }
        return direction + String.format(Locale.US, "%.6f", Math.abs(value)) + "°";
    }

    // 40.74366543152521 = 128 / π（256px タイルの1ラジアンあたりのピクセル数）
    public static LatLon tileToLatLon(double column, double row, int zoomLevel) {
        // Converts tile coordinates at zoomLevel into the 256-pixel world square (row × 256 /
        // 2^zoom), then inverts Web Mercator with atan(sinh(y)) for latitude and a linear map for
        // longitude. At zoom 0, (0.5, 0.5) lands on pixel 128, giving latitude 0 and longitude 0.
        // zoomLevel must stay below 31, since 1 << 31 overflows to a negative int.
        double scale = 1 << zoomLevel;
        double latitude = Math.atan(Math.sinh((128.0 - row * 256.0 / scale) / 40.74366543152521)) * 180.0 / Math.PI;
        double longitude = (column * 256.0 / scale / 40.74366543152521 - Math.PI) * 180.0 / Math.PI;

        return new LatLon(latitude, longitude);
    }

    public static LatLon latLonToMercator(double latitude, double longitude) {
        // Spherical Mercator scaled by 6,378,137; ln(tan((lat + 90)/2)) equals the usual
        // ln(tan(π/4 + φ/2)). The result reuses LatLon with easting in lat and northing in lon, so
        // callers read the fields swapped. At ±90 degrees the logarithm diverges.
        double northing = Math.log(Math.tan((latitude + 90.0) * 0.017453292519943295 / 2.0)) * 6.378137E06;
        double easting = longitude * 0.017453292519943295 * 6.378137E06;
        return new LatLon(easting, northing);
    }

    public static LatLon latLonToTile(double latitude, double longitude, int zoomLevel) {
        // tileX maps -180..180 degrees onto 0..256 pixels with the 128/π factor. For tileY, half
        // of ln((1 + sin φ)/(1 - sin φ)) is the Mercator ordinate, so the factor 20.37 (half of
        // 128/π) on the full logarithm gives the same scale; it is negated because pixel rows grow
        // southward and shifted to the centre 128.
        double tileX = 40.74366543152521 * (longitude * Math.PI / 180.0 + Math.PI);
        double latitudeRadians = latitude * Math.PI / 180.0;
        double tileY = -20.371832715762604 * Math.log((Math.sin(latitudeRadians) + 1.0) / (1.0 - Math.sin(latitudeRadians))) + 128.0;
        int scale = 1 << zoomLevel;

        // Pixels outside 0..256, which means latitudes beyond about ±85.05 degrees, return the
        // -9999 sentinel pair. Latitude 0, longitude 0 at zoom 1 gives pixels 128, 128 and tile
        // position (1.0, 1.0).
        if (tileX >= 0.0 && tileX <= 256.0 && tileY >= 0.0 && tileY <= 256.0) {
            return new LatLon(tileX * scale / 256.0, tileY * scale / 256.0);
        }
        return new LatLon(-9999.0, -9999.0);
    }

    /**
     * Same 4-minute cell indices as encodeMeshKey, returned unpacked with the longitude index
     * first.
     */
    public static LongPair toMeshCoord(double latitude, double longitude) {
        final int scale = 4;
        long minutesLongitude = (long)((60.0 * (longitude + 180.0)) / (double)scale);
        long minutesLatitude = (long)((60.0 * (latitude + 90.0)) / (double)scale);
        return new LongPair(minutesLongitude, minutesLatitude);
    }

    /**
     * Only builds the path; nothing is created, so ensureCacheDir must run before a file is
     * written here when the section folder may be missing, and any subfolders inside assetPath are
     * not created either.
     */
    public static File getCacheFile(String sectionName, String assetPath) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File cacheDir = context.getCacheDir();
        File sectionDir = new File(cacheDir, sectionName);
        return new File(sectionDir, assetPath);
    }

    /**
     * Files-directory counterpart of getCacheFile, with the same rule that the section folder is
     * not created here.
     */
    public static File getFilesFile(String sectionName, String assetPath) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File filesDir = context.getFilesDir();
        File sectionDir = new File(filesDir, sectionName);
        return new File(sectionDir, assetPath);
    }

    /**
     * Resolves files/section/folder/asset without creating anything; ensureNestedFilesDir creates
     * the two folder levels.
     */
    public static File getNestedFilesFile(String sectionName, String folderName, String assetName) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File filesDir = context.getFilesDir();
        File sectionDir = new File(filesDir, sectionName);
        File folderDir = new File(sectionDir.getPath(), folderName);
        return new File(folderDir, assetName);
    }

    /**
     * Resolves assetPath directly under the cache directory, so it must already include any
     * section folder, e.g. "tiles/a.png" rather than "a.png".
     */
    public static boolean isNotCached(String assetPath) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File cacheDir = context.getCacheDir();
        File asset = new File(cacheDir, assetPath);
        return !asset.exists();
    }

    /**
     * mkdir creates a single level and its result is not checked, so sectionName has to be one
     * folder name; a nested name with missing parents leaves the folder uncreated.
     */
    public static void ensureCacheDir(String sectionName) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File cacheDir = context.getCacheDir();

        File sectionDir = new File(cacheDir, sectionName);
        if (!sectionDir.exists()) {
            sectionDir.mkdir();
        }
    }

    /**
     * Same single-level creation as ensureCacheDir, under the files directory.
     */
    public static void ensureFilesDir(String sectionName) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File filesDir = context.getFilesDir();

        File sectionDir = new File(filesDir, sectionName);
        if (!sectionDir.exists()) {
            sectionDir.mkdir();
        }
    }

    /**
     * Creates the section before the folder because mkdir does not create missing parents;
     * reversing the steps would leave the folder uncreated on first use.
     */
    public static void ensureNestedFilesDir(String sectionName, String folderName) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File filesDir = context.getFilesDir();

        File sectionDir = new File(filesDir, sectionName);
        if (!sectionDir.exists()) {
            sectionDir.mkdir();
        }
        File folderDir = new File(sectionDir.getPath(), folderName);
        if (!folderDir.exists()) {
            folderDir.mkdir();
        }
    }

    /**
     * Any exception from the recursive delete is discarded, so the caller gets no signal if the
     * entry survives.
     */
    public static void deleteFilesEntry(String sectionName, String entryName) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File filesDir = context.getFilesDir();

        File sectionDir = new File(filesDir, sectionName);
        File entryDir = new File(sectionDir.getPath(), entryName);
        try {
            deletePath(entryDir.getAbsolutePath());
        } catch (Exception exception) {
        }
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory; a
     * missing path returns at once.
     */
    private static void deleteRecursively(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Removes a file or a whole directory tree; the delete results are not reported.
     */
    public static void deletePath(String pathName) {
        File pathEntry = new File(pathName);
        deleteRecursively(pathEntry);
    }

    /**
     * Creates every missing ancestor with mkdirs; the path needs a parent component, because
     * getParentFile returns null for a bare name and the call then throws NullPointerException.
     */
    public static void ensureParentDir(String pathName) {
        File pathEntry = new File(pathName);
        pathEntry.getParentFile().mkdirs();
    }

    /**
     * File.getFreeSpace reports unallocated bytes on the partition holding the directory, which
     * can exceed what the app may use, and 0 when the path names no partition.
     */
    public static long getCacheFreeSpace() {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File cacheDir = context.getCacheDir();
        return cacheDir.getFreeSpace();
    }

    public static long getFilesFreeSpace() {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File filesDir = context.getFilesDir();
        return filesDir.getFreeSpace();
    }

    /**
     * Deletes only plain files directly in the section; subfolders are kept, so the final delete
     * of the section folder succeeds only when it has none. A missing section makes listFiles
     * return null and the method returns early.
     */
    public static void clearFilesDir(String sectionName) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        File filesDir = context.getFilesDir();
        File sectionDir = new File(filesDir, sectionName);
        File[] files = sectionDir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; ++i) {
            if (!files[i].isDirectory()) {
                files[i].delete();
            }
        }
        sectionDir.delete();
    }

    /**
     * Decodes as UTF-8 and appends "\n" after every line, so "\r\n" endings become "\n" and a
     * final newline is added even when the file lacks one; an empty file yields "". The three
     * resources close in reverse order even when reading throws, and the IOException reaches the
     * caller.
     */
    public static String readFileText(String pathName) throws IOException {
        File tempFile = new File(pathName);
        StringBuilder results = new StringBuilder();
        try (FileInputStream fileInputStream = new FileInputStream(tempFile)){
            try (InputStreamReader reader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);) {
                try (BufferedReader bufferedReader = new BufferedReader(reader);) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        results.append(line).append("\n");
                    }
                }
            }
        }
        return results.toString();
    }

    /**
     * Tries baseName + extension first, then inserts "-0", "-1" and so on until a free name is
     * found, so with "map.png" taken the result is "map-0.png". The extension must carry its own
     * dot.
     */
    public static String uniqueFilePath(String directory, String baseName, String extension) {
        File file = new File(directory, baseName + extension);
        for (int i = 0; file.exists(); ++i) {
            file = new File(directory, baseName + "-" + String.format(Locale.US, "%d", i) + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * A "file" URI yields the last path segment; a "content" URI is queried for its DISPLAY_NAME
     * column, giving null if the cursor is null or empty. Any other scheme returns null. A URI
     * with no scheme makes getScheme return null, and switching on a null string throws
     * NullPointerException.
     */
    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        switch (uri.getScheme()) {
            case "file" -> {
                File file = new File(uri.getPath());
                return file.getName();
            }
            case "content" -> {
                String[] proj = {
                    OpenableColumns.DISPLAY_NAME,
                };
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = cr.query(uri, proj, null, null, null);
                String name = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws IllegalArgumentException when the
                        // provider's result lacks the column.
                        int columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                        name = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
                return name;
            }
        }
        return null;
    }

    /**
     * An empty suffix matches every string and returns the source unchanged.
     */
    public static String stripSuffix(String source, String suffix) {
        if (source.endsWith(suffix)) {
            return source.substring(0, source.length() - suffix.length());
        }
        return source;
    }

    /**
     * Replaces each of the seven characters below in turn and touches nothing else, so
     * "a/b:c?.txt" becomes "a-b-c_.txt".
     */
    public static String sanitizeFileName(String name) {
        String sanitized = name;
        sanitized = sanitized.replace("/", "-");
        sanitized = sanitized.replace("<", "_");
        sanitized = sanitized.replace(">", "_");
        sanitized = sanitized.replace(":", "-");
        sanitized = sanitized.replace("\\", "_");
        sanitized = sanitized.replace("*", "_");
        sanitized = sanitized.replace("?", "_");

        return sanitized;
    }

    /**
     * Sets the requested size only for the measurement and restores the old one afterwards. Width
     * is the advance width from measureText, while height, ascent and descent come from the ink
     * bounds; top is negative above the baseline, hence Math.abs.
     */
    public static Bounds measureText(Paint initialPaint, String text, float textSize) {
        Rect bounds = new Rect();
        float saveSize = initialPaint.getTextSize();
        initialPaint.setTextSize(textSize);
        initialPaint.getTextBounds(text, 0, text.length(), bounds);

        int w = (int)initialPaint.measureText(text), h = bounds.height();
        initialPaint.setTextSize(saveSize);
        return new Bounds(w, h, Math.abs(bounds.top), Math.abs(bounds.bottom));
    }

    /**
     * Unlike measureText, this leaves the given typeface and anti-aliasing set on the paint; only
     * the text size is restored, and drawNoScaleLabelOn relies on that to draw in the requested
     * font.
     */
    public static Bounds measureTextWithFont(Paint initialPaint, String text, Typeface fontFace, float textSize) {
        Rect bounds = new Rect();
        float saveSize = initialPaint.getTextSize();
        initialPaint.setTextSize(textSize);
        initialPaint.setTypeface(fontFace);
        initialPaint.setAntiAlias(true);

        initialPaint.getTextBounds(text, 0, text.length(), bounds);

        int w = (int)initialPaint.measureText(text);
        int h = bounds.height();

        initialPaint.setTextSize(saveSize);
        return new Bounds(w, h, Math.abs(bounds.top), Math.abs(bounds.bottom));
    }

    /**
     * Leaves the paint's typeface set to default bold after returning; only the size is restored.
     */
    public static Bounds measureBoldText(Paint initialPaint, String text, float textSize) {
        Rect bounds = new Rect();
        float saveSize = initialPaint.getTextSize();
        initialPaint.setTextSize(textSize);
        initialPaint.setTypeface(Typeface.DEFAULT_BOLD);

        initialPaint.getTextBounds(text, 0, text.length(), bounds);

        int w = (int)initialPaint.measureText(text), h = bounds.height();
        initialPaint.setTextSize(saveSize);
        return new Bounds(w, h, Math.abs(bounds.top), Math.abs(bounds.bottom));
    }

    // ビットマップ全体を (x, y) から幅 dx・高さ dy の矩形に拡大縮小して描く
    public static void drawBitmapOn(Canvas canvas, Bitmap bitmap, int x, int y, int dx, int dy) {
        // makeRect turns dx and dy into right and bottom edges, and a null paint draws with
        // default settings.
        canvas.drawBitmap(bitmap, makeRect(0, 0, bitmap.getWidth(), bitmap.getHeight()), makeRect(x, y, dx, dy), null);
    }

    // 文字を縮めずに指定サイズ・フォントで矩形の左上から1行ずつ描く。矩形からはみ出た部分は切り取る
    public static void drawNoScaleLabelOn(Canvas canvas, String label, double textSize, String fontName, Rect area) {
        // Each line's top starts at y: y advances by that line's ascent to reach the baseline, and
        // after drawing moves past its descent plus a gap of 0.2 × textSize, so 20-pixel text gets
        // 4 pixels between lines. Spacing follows each line's ink bounds, so lines without
        // descenders sit closer together. save and restore confine the clip to this call.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        Typeface fontFace = Typeface.create(fontName, Typeface.NORMAL);
        canvas.save();
        canvas.clipRect(area);
        float y = area.top;
        for (String line : label.split("\n")) {
            Bounds size = measureTextWithFont(paint, line, fontFace, (float)textSize);
            // measureTextWithFont restored the paint's original size, so the size must be set
            // again before drawing; the typeface it set stays in place.
            paint.setTextSize((float)textSize);
            y += size.ascent;
            canvas.drawText(line, area.left, y, paint);
            y += size.descent + textSize * 0.2;
        }
        canvas.restore();
    }

    /**
     * Mode 1 grades distance with inclusive upper limits (12 gives 2, 75 gives 4, 76 gives 5);
     * mode 2 grades thumbnailMeters with exclusive limits into 11 to 15 (100 gives 13). Mode 0 and
     * any other mode give 0.
     */
    public static int classifyDistance(double distance, double thumbnailMeters, int distanceMode) {
        if (distanceMode == 0) {
            return 0;
        }
        if (distanceMode == 1) {
            if (distance <= 10) {
                return 1;
            }
            if (distance <= 15) {
                return 2;
            }
            if (distance <= 50) {
                return 3;
            }
            if (distance <= 75) {
                return 4;
            }
            return 5;
        }
        if (distanceMode == 2) {
            if (thumbnailMeters < 50) {
                return 11;
            }
            if (thumbnailMeters < 100) {
                return 12;
            }
            if (thumbnailMeters < 250) {
                return 13;
            }
            if (thumbnailMeters < 500) {
                return 14;
            }
            return 15;
        }
        return 0;
    }

    /**
     * The underscores only group digits: the limits are 50,000, 400,000 and 5,000,000. A scale of
     * 100,000 returns 11, and anything from 5,000,000 up returns 99.
     */
    public static int scaleBucket(double mapScale, boolean noUseState) {
        final int scaleBucket8 = 8;
        final int scaleBucket11 = 11;
        final int scaleBucket14 = 14;
        final int scaleBucket99 = 99;

        if (mapScale < 5_0_000)
            return scaleBucket14;
        else if (mapScale < 40_0_000)
            return scaleBucket11;
        else if (mapScale < 5_000_000)
            return scaleBucket8;
        return scaleBucket99;
    }

    // 2文字の英字と4桁の連番からなるIDを返す
    public static String nextSerialId() {
        // Splits the prefix into two base-26 digits offset by 65, the code point of 'A', so prefix
        // 27 with serialNumber 42 gives "BB0042". The counter is read before it advances, then
        // wraps from 9999 to 0. advanceSerialPrefix must run first: with the starting prefix of -1
        // the second code point is 64, not a letter.
        int prefix = serialPrefix;
        int[] letters = { prefix / 26 + 65, prefix % 26 + 65 };
        String id = new String(letters, 0, 2) + String.format(Locale.US, "%04d", serialNumber);
        if (++serialNumber >= 10000) {
            serialNumber = 0;
        }
        return id;
    }

    /**
     * Moves to the next two-letter prefix, wrapping after 675 back to 0, and restarts numbering at
     * 1, so the first id under each prefix ends in 0001.
     */
    public static void advanceSerialPrefix() {
        if (++serialPrefix >= 676) {
            serialPrefix = 0;
        }
        serialNumber = 1;
    }

    // プラットフォーム既定の証明書検証を行うソケットファクトリ
    public static SSLSocketFactory trustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // Each call builds a fresh SSLContext; null key and trust managers make init use the
        // defaults of the installed security providers, and the SecureRandom supplies the
        // randomness for handshakes.
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Returns the whole body only for status 200; any other status returns null without reading
     * the body. The body is buffered in memory in 4 KB chunks. An IOException, including a
     * malformed URL, closes what was opened and returns null; other throwables are cleaned up the
     * same way and rethrown.
     */
    public static byte[] downloadHttp(String urlString) {
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setDoInput(true);
            connection.connect();
            byte[] data = null;
            if (connection.getResponseCode() == 200) {
                stream = connection.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                data = buffer.toByteArray();
            }
            // A failure while closing the stream discards the data already read and returns null.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    connection.disconnect();
                    return null;
                }
            }
            connection.disconnect();
            return data;
        } catch (IOException e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        } catch (Throwable e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    /**
     * Same flow as downloadHttp, but the first catch takes every Exception, so runtime failures
     * also return null; an http URL yields a plain HttpURLConnection, the cast throws
     * ClassCastException and the method returns null.
     */
    public static byte[] downloadHttps(String urlString) {
        HttpsURLConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpsURLConnection) new URL(urlString).openConnection();
            connection.setDoInput(true);
            connection.connect();
            byte[] data = null;
            if (connection.getResponseCode() == 200) {
                stream = connection.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                data = buffer.toByteArray();
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    connection.disconnect();
                    return null;
                }
            }
            connection.disconnect();
            return data;
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        } catch (Throwable e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    /**
     * Truncates to whole seconds and picks a form by size: 45,000 ms gives "45秒", 120,000 gives
     * "2分", 125,000 gives "2分05秒" and 3,725,000 gives "1:02:05".
     */
    public static String formatElapsed(long milliSeconds) {
        long totalSeconds = milliSeconds / 1000;
        long hours = (totalSeconds / 3600);
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (totalSeconds < 60) {
            return String.format(Locale.US, "%d", totalSeconds) + "秒";
        }
        if (totalSeconds < 3600) {
            if (totalSeconds % 60 == 0) {
                return String.format(Locale.US, "%d", minutes) + "分";
            }
            return String.format(Locale.US, "%d", minutes) + "分" + String.format(Locale.US, "%02d", seconds) + "秒";
        }
        return String.format(Locale.US, "%d", hours) + ":" +
                String.format(Locale.US, "%02d", minutes)
                + ":" +
                String.format(Locale.US, "%02d", seconds);
    }

    /**
     * Takes seconds, not milliseconds, and drops the finer unit: 150 gives "2分後" and 3,725 gives
     * "1時間02分後".
     */
    public static String formatRemaining(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;

        if (totalSeconds < 60) {
            return String.format(Locale.US, "%d", totalSeconds) + "秒後";
        }
        if (totalSeconds < 3600) {
            return String.format(Locale.US, "%d", minutes) + "分後";
        }
        return String.format(Locale.US, "%d", hours) + "時間" + String.format(Locale.US, "%02d", minutes) + "分後";
    }

    // 度分秒 (DD.MMSS) 表記を10進度に変換する
    public static double fromDegreeMinuteSecond(double coordinate) {
        // The sign is removed first so floor and the int casts work on a positive value, then
        // restored. For 35.3030: degree 35, minuteFraction 30.30, minute 30, seconds 30.0, giving
        // 35 + 0.5 + 0.008333 = 35.508333. Binary rounding can leave minuteFraction just under a
        // whole number, such as 30.2999..., which still gives minute 30 with seconds just under
        // 30.
        int sign = 1;
        if (coordinate < 0) {
            sign = -1;
            coordinate = -coordinate;
        }
        double degreeFraction = coordinate;
        int degree = (int) Math.floor(degreeFraction);
        double minuteFraction = (degreeFraction - degree) * 100f;
        int minute = (int) minuteFraction;
        double fraction = (minuteFraction - minute) * 100f;

        double positiveResult = ((double)degree + ((double)minute / 60f) + (fraction / 3600f));
        return sign * positiveResult;
    }

    /**
     * Truncates at every step rather than rounding: 35.5083 gives minuteFraction 30.498, 30
     * minutes, 29.88 seconds cut to 29, and hundredths (int)(0.498 × 6000) % 100 = 2988 % 100 =
     * 88. Degrees carry the sign, and sign is also returned because degrees is 0 for inputs
     * between -1 and 1.
     */
    public static DmsDetailed toDmsDetailed(double coordinate) {
        int sign = 1;
        if (coordinate < 0) {
            sign = -1;
            coordinate = -coordinate;
        }
        double degreeFraction = coordinate;
        int dms_Deg = (int)Math.floor(degreeFraction);
        double minuteFraction = (degreeFraction - dms_Deg) * 60.0f;
        int dms_Min = (int)minuteFraction;
        double secondFraction = (minuteFraction - dms_Min) * 60.0f;
        int dms_Sec = (int)secondFraction;
        int dms_SecH = (int)((minuteFraction - dms_Min) * 6000.0) % 100; // 1/100秒

        return new DmsDetailed(dms_Deg * sign, dms_Min, dms_Sec, dms_SecH, sign);
    }

    // 10進度を度分秒 (DD.MMSS) 表記に変換する
    public static double toDegreeMinute(double coordinate) {
        // Inverse of fromDegreeMinuteSecond: minutes go into the first two decimals and seconds,
        // with their fraction, below them, so 35.5125 gives 30 minutes and 45 seconds and returns
        // 35.3045, up to binary rounding.
        int sign = 1;
        if (coordinate < 0) {
            sign = -1;
            coordinate = -coordinate;
        }
        double degreeFraction = coordinate;
        int dms_Deg = (int)Math.floor(degreeFraction);
        double minuteFraction = (degreeFraction - dms_Deg) * 60.0f;
        int dms_Min = (int)minuteFraction;
        double secondFraction = (minuteFraction - dms_Min) * 60.0f;

        return sign * ((double)dms_Deg + (double)dms_Min / 100.0f + secondFraction / 10_000.0f);
    }

    /**
     * Keeps the minutes fractional: -35.5 gives degrees -35, minutes 30.0, sign -1; for -0.5
     * degrees is 0 and only sign records the hemisphere.
     */
    public static DecimalCoord toDegreeDecimal(double coordinate) {
        int sign = 1;
        if (coordinate < 0) {
            sign = -1;
            coordinate = -coordinate;
        }
        double degreeFraction = coordinate;
        int dms_Deg = (int)Math.floor(degreeFraction);
        double minuteFraction = (degreeFraction - dms_Deg) * 60.0;

        return new DecimalCoord(dms_Deg * sign, minuteFraction, sign);
    }

    /**
     * Truncates toward zero with no rounding: 35.5125 gives 35°30'45".
     */
    public static DmsSeconds toDms(double coordinate) {
        int sign = 1;
        if (coordinate < 0) {
            sign = -1;
            coordinate = -coordinate;
        }
        double degreeFraction = coordinate;
        int dms_Deg = (int)Math.floor(degreeFraction);
        double minuteFraction = (degreeFraction - dms_Deg) * 60.0f;
        int dms_Min = (int)minuteFraction;
        double secondFraction = (minuteFraction - dms_Min) * 60.0f;
        int dms_Sec = (int)secondFraction;

        return new DmsSeconds(dms_Deg * sign, dms_Min, dms_Sec, sign);
    }

    public static String formatDuration(long durationMS) {
        return formatDurationClock(durationMS, false);
    }

    /**
     * Hours do not wrap at 24, so 90,000,000 ms gives "25:00:00"; with omitSeconds the trailing
     * seconds are left off, so 3,725,000 gives "1:02".
     */
    public static String formatDurationClock(long durationMS, boolean omitSeconds) {
        long totalS = durationMS / 1000;    // 1000 はミリ秒を秒として変換する定数 S = Seconds
        long hour = totalS / 3600;          // 3600 は秒から時間へ変換する定数
        long seconds = totalS % 3600;
        long minute = seconds / 60;         // 60 は秒から分に変換する定数
        seconds = seconds % 60;

        String durationTime = String.format(Locale.US, "%d", hour) + ":"
                            + String.format(Locale.US, "%02d", minute);
        if (!omitSeconds) {
            durationTime += ":" + String.format(Locale.US, "%02d", seconds);
        }
        return durationTime;
    }

    /**
     * Nudges the value one millionth away from zero before the cast truncates toward zero, so
     * rounding residue such as 2.9999999 becomes 3 and -2.9999999 becomes -3, while 2.5 still
     * gives 2.
     */
    public static int truncateWithEpsilon(double value) {
        double tolerance = value < 0 ? -1.0e-6 : 1.0e-6;
        double adjusted = value + tolerance;
        return (int)adjusted;
    }

    /**
     * c must lie in 0..65535 and b likewise, so each stays below the next field; a starts at bit
     * 32.
     */
    public static long packTriple(long a, long b, long c) {
        return (a << 32) | (b << 16) | c;
    }

    // RGB を HSV に変換
    public static Float3 rgbToHsv(Float3 c)
    {
        // Expects each channel in 0..1. Value is the largest channel, saturation the spread
        // divided by it, and hue the position on the colour wheel as a fraction of a turn; for
        // gray (spread 0) hue keeps Float3's default 0. Pure blue (0, 0, 1) takes the last branch:
        // 4 / 6 = 0.667.
        Float3 HSV = new Float3();

        float max = Math.max(c.x, Math.max(c.y, c.z));
        float min = Math.min(c.x, Math.min(c.y, c.z));
        float dif = max - min;

        HSV.z = max;

        if(max != 0.0)
            HSV.y = dif / max;
        else
            HSV.y = 0.0f;

        if(HSV.y > 0.0)
        {
            if(c.x == max)
                HSV.x = (c.y - c.z) / dif;
            else if(c.y == max)
                HSV.x = 2f + (c.z - c.x) / dif;
            else
                HSV.x = 4f + (c.x - c.y) / dif;

            HSV.x = (float)(HSV.x / 6.0);

            // Hue goes negative only when red is the maximum and blue exceeds green: (1, 0, 0.5)
            // gives -0.5 / 6 = -0.083, wrapped to 0.917.
            if(HSV.x < 0)
                HSV.x = (float)(HSV.x + 1.0);
        }

        return HSV;
    }

    /**
     * Masks each byte with 0xFF to undo Java's sign extension, converts to HSV and packs hue,
     * saturation and value as 8-bit fields 0xHHSSVV; pure blue (0, 0, 255) becomes 170, 255, 255,
     * i.e. 0xAAFFFF. The clamps hold float results that land just outside 0..255.
     */
    public static int packRgb(byte r, byte g, byte b) {
        Float3 src = new Float3((r & 0xFF) / 255f, (g & 0xFF) / 255f, (b & 0xFF) / 255f);
        Float3 dst = rgbToHsv(src);

        int x = (int)(dst.x * 255.0);
        if (x > 255) x = 255;
        if (x < 0) x = 0;

        int y = (int)(dst.y * 255.0);
        if (y > 255) y = 255;
        if (y < 0) y = 0;

        int z = (int)(dst.z * 255.0);
        if (z > 255) z = 255;
        if (z < 0) z = 0;

        return x << 16 | y << 8 | z << 0;
    }

    /**
     * Fills value with the latitude or longitude picked by isLatitude, runs selectZone and toGrid
     * on a new GeoConverter and copies its zone, then fills the remaining fields by outputFormat.
     * Format 3 takes the zone-name letter and rounded easting and northing; format 4 also calls
     * computeSquare and takes its two letters and square offsets. Any other format leaves all
     * letters as "A" and both offsets 0.
     */
    public static GridCoordinate convertLatLon(double latitude, double longitude, boolean isLatitude, int outputFormat) {
        GeoConverter converter = new GeoConverter();
        String mgrsUnroundedDecimal = "A";
        // The result keeps a reference to this same array, so the letter writes below show up in
        // result.letters.
        String[] mgrsGrid = { mgrsUnroundedDecimal, mgrsUnroundedDecimal, mgrsUnroundedDecimal };

        GridCoordinate result = new GridCoordinate(0.0, 0, mgrsGrid, 0, 0);

        if (isLatitude) {
            result.value = latitude;
        } else {
            result.value = longitude;
        }

        // selectZone runs before toGrid, and both run before zone, zoneName and the square fields
        // are read from the converter.
        converter.selectZone(latitude, longitude);
        LatLon gridNS = converter.toGrid(latitude, longitude);
        double northing = gridNS.lat;
        double easting = gridNS.lon;
        // A negative northing from toGrid gets 10,000,000 added before the rounding and
        // computeSquare below use it.
        if (northing < 0) northing += 10_000_000;

        result.zone = converter.zone;

        if (outputFormat == 3) {
            // Copies the third character of a three-character zone name; any other length leaves
            // "A".
            if (converter.zoneName.length() == 3) mgrsGrid[0] = converter.zoneName.substring(2, 2 + 1);
            // Adding 0.5 before the int cast rounds non-negative values to the nearest whole unit,
            // e.g. 351234.6 becomes 351235.
            result.easting = (int)(easting + 0.5);
            result.northing = (int)(northing + 0.5);
        } else if (outputFormat == 4) {
            // computeSquare takes northing first, then easting, unlike toGrid's
            // latitude-then-longitude order.
            converter.computeSquare(northing, easting);
            if (converter.zoneName.length() == 3) mgrsGrid[0] = converter.zoneName.substring(2, 2 + 1);
            if (converter.squareLetters.length() == 2) {
                // Splits the two-letter square code into separate one-letter strings; any other
                // length leaves both as "A".
                mgrsGrid[1] = converter.squareLetters.substring(0, 0 + 1);
                mgrsGrid[2] = converter.squareLetters.substring(1, 1 + 1);
            }
            result.easting = converter.squareEasting;
            result.northing = converter.squareNorthing;
        }

        return result;
    }

    /**
     * Result of convertLatLon: the input coordinate, the converter's zone, three one-letter
     * strings and an easting/northing pair whose meaning depends on the output format.
     */
    public static class GridCoordinate {
        public double value;
        public int zone;
        public String[] letters;
        public int easting;
        public int northing;

        public GridCoordinate(double value, int zone, String[] letters, int easting, int northing) {
            this.value = value;
            this.zone = zone;
            this.letters = letters;
            this.easting = easting;
            this.northing = northing;
        }
    }

    public static class LongMixedRecord {
        public double first;
        public long second;
        public int third;
        public double fourth;
        public double fifth;
        public int sixth;

        public LongMixedRecord(double first, long second, int third, double fourth, double fifth, int sixth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
            this.fifth = fifth;
            this.sixth = sixth;
        }
    }

    public static class MixedRecord {
        public double first;
        public int second;
        public double third;
        public double fourth;
        public int fifth;
        public int sixth;

        public MixedRecord(double first, int second, double third, double fourth, int fifth, int sixth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
            this.fifth = fifth;
            this.sixth = sixth;
        }
    }

    public static class ExtendedMixedRecord {
        public double first;
        public int second;
        public double third;
        public double fourth;
        public int fifth;
        public int sixth;
        public int seventh;

        public ExtendedMixedRecord(double first, int second, double third, double fourth, int fifth, int sixth, int seventh) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
            this.fifth = fifth;
            this.sixth = sixth;
            this.seventh = seventh;
        }
    }

    public static class FloatPair {
        public float first;
        public float second;

        public FloatPair(float first, float second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class DoubleTriple {
        public double first;
        public double second;
        public double third;

        public DoubleTriple(double first, double second, double third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    public static class DoublePair {
        public double first;
        public double second;

        public DoublePair(double first, double second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class TripleRecord {
        public double first;
        public double second;
        public double third;

        public TripleRecord(double first, double second, double third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    public static class QuadRecord {
        public double first;
        public double second;
        public double third;
        public double fourth;
        public int fifth;

        public QuadRecord(double first, double second, double third, double fourth, int fifth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
            this.fifth = fifth;
        }
    }

    public static class PointResult {
        public boolean success;
        public PointF point;

        public PointResult(boolean success, PointF point) {
            this.success = success;
            this.point = point;
        }
    }

    public static class ItemPair {
        public GcpPoint first;
        public GcpPoint second;

        public ItemPair(GcpPoint first, GcpPoint second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class IndexedPair {
        public int index;
        public DoublePair pair;

        public IndexedPair(int index, DoublePair pair) {
            this.index = index;
            this.pair = pair;
        }
    }

    public static class PairOfPairs {
        public DoublePair first;
        public DoublePair second;

        public PairOfPairs(DoublePair first, DoublePair second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class ArrayPair {
        public float[] floats;
        public int[] ints;

        public ArrayPair(float[] floats, int[] ints) {
            this.floats = floats;
            this.ints = ints;
        }
    }

    public static class RectResult {
        public boolean success;
        public RectF rect;

        public RectResult(boolean success, RectF rect) {
            this.success = success;
            this.rect = rect;
        }
    }

    public static class BitmapRecord {
        public Bitmap bitmap;
        public double first;
        public double second;

        public BitmapRecord(Bitmap bitmap, double first, double second) {
            this.bitmap = bitmap;
            this.first = first;
            this.second = second;
        }
    }

    public static class LongResult {
        public boolean success;
        public long value;

        public LongResult(boolean success, long value) {
            this.success = success;
            this.value = value;
        }
    }

    public static class StringResult {
        public boolean success;
        public String value;

        public StringResult(boolean success, String value) {
            this.success = success;
            this.value = value;
        }
    }

    public static class IntResult {
        public boolean success;
        public int value;

        public IntResult(boolean success, int value) {
            this.success = success;
            this.value = value;
        }
    }

    public static class DoubleResult {
        public boolean success;
        public double value;

        public DoubleResult(boolean success, double value) {
            this.success = success;
            this.value = value;
        }
    }

    public static class StringPair {
        public String first;
        public String second;

        public StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class StringPairResult {
        public boolean success;
        public String first;
        public String second;

        public StringPairResult(boolean success, String first, String second) {
            this.success = success;
            this.first = first;
            this.second = second;
        }
    }

    public static class FlagPairText {
        public boolean first;
        public boolean second;
        public String text;

        public FlagPairText(boolean first, boolean second, String text) {
            this.first = first;
            this.second = second;
            this.text = text;
        }
    }

    public static class BooleanPair {
        public boolean first;
        public boolean second;

        public BooleanPair(boolean first, boolean second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class FlagPairValues {
        public boolean first;
        public boolean second;
        public double firstValue;
        public double secondValue;

        public FlagPairValues(boolean first, boolean second, double firstValue, double secondValue) {
            this.first = first;
            this.second = second;
            this.firstValue = firstValue;
            this.secondValue = secondValue;
        }
    }

    public static class IntPairResult {
        public boolean success;
        public int first;
        public int second;

        public IntPairResult(boolean success, int first, int second) {
            this.success = success;
            this.first = first;
            this.second = second;
        }
    }

    public static class DoublePairResult {
        public boolean success;
        public double first;
        public double second;

        public DoublePairResult(boolean success, double first, double second) {
            this.success = success;
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Degrees carry the sign, but sign is kept too because degrees is 0 for coordinates between -1
     * and 1.
     */
    public static class DecimalCoord {
        public int degrees;
        public double minutes;
        public int sign;

        public DecimalCoord(int degrees, double minutes, int sign) {
            this.degrees = degrees;
            this.minutes = minutes;
            this.sign = sign;
        }
    }

    public static class ValueTriple {
        public double first;
        public double second;
        public double third;

        public ValueTriple(double first, double second, double third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /**
     * General two-number holder: latLonToMercator stores easting in lat and northing in lon, and
     * latLonToTile stores tile x in lat and tile y in lon.
     */
    public static class LatLon {
        public double lat;
        public double lon;

        public LatLon(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    public static class LongPair {
        public long first;
        public long second;

        public LongPair(long first, long second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class IntPairWithLong {
        public int first;
        public int second;
        public long value;

        public IntPairWithLong(int first, int second, long value) {
            this.first = first;
            this.second = second;
            this.value = value;
        }
    }

    public static class DmsSeconds {
        public int degrees;
        public int minutes;
        public int seconds;
        public int sign;

        public DmsSeconds(int degrees, int minutes, int seconds, int sign) {
            this.degrees = degrees;
            this.minutes = minutes;
            this.seconds = seconds;
            this.sign = sign;
        }
    }

    public static class IntTriple {
        public int first;
        public int second;
        public int third;

        public IntTriple(int first, int second, int third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /**
     * Filled by toDmsDetailed; hundredths counts 1/100 of a second, 0..99, and sign is separate
     * for the same reason as in DecimalCoord.
     */
    public static class DmsDetailed {
        public int degrees;
        public int minutes;
        public int seconds;
        public int hundredths;
        public int sign;

        public DmsDetailed(int degrees, int minutes, int seconds, int hundredths, int sign) {
            this.degrees = degrees;
            this.minutes = minutes;
            this.seconds = seconds;
            this.hundredths = hundredths;
            this.sign = sign;
        }
    }

    public static class IntDoublePair {
        public int first;
        public double second;

        public IntDoublePair(int first, double second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Output of the measure methods: width is the advance width, height the ink height, and ascent
     * and descent the positive distances of the ink above and below the baseline.
     */
    public static class Bounds {
        public int width;
        public int height;
        public int ascent;
        public int descent;

        public Bounds(int width, int height, int ascent, int descent) {
            this.width = width;
            this.height = height;
            this.ascent = ascent;
            this.descent = descent;
        }

        // 幅と高さをそれぞれ大きい方にしたコピーを返す
        public Bounds maxOf(Bounds other) {
            // Ascent and descent are copied from this object unchanged; only width and height take
            // the larger of the two values.
            Bounds result = new Bounds(width, height, ascent, descent);
            if (width < other.width) {
                result.width = other.width;
            }
            if (height < other.height) {
                result.height = other.height;
            }
            return result;
        }
    }
}
