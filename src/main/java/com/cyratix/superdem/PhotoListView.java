/*
 * Keeps an ordered list of photo links, each a file path or content URI string plus a time, and
 * turns it into a column of views. buildPhotoViews passes each entry through toUri and loadPhoto
 * and adds either a tappable image or a restore button, tagged with the entry's list position. The
 * static helpers map URIs to paths and back, read the EXIF date, orientation, GPS position and
 * image direction, and search MediaStore for a photo near a given time. showPhoto and movePhoto
 * decode one entry at full size for the viewer set with setPhotoViewer, tracking the position in
 * currentIndex. Changes to the list are followed by refresh, which clears and rebuilds the column
 * so that the tags match list positions again.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PhotoListView {
    /**
     * Each name is either a filesystem path under /storage or a URI string; time is in epoch
     * milliseconds, with 0 shown as no date. Views are built from the last entry to the first, and
     * each button's tag is a position in this list.
     */
    ArrayList<PhotoLink> photoList = new ArrayList<>();

    Context context = null;
    private SuperDemApplication app = null;
    private LinearLayout photoTable = null;

    private View rootView = null;
    private View photoLayout = null;

    /**
     * Position of the photo last shown or moved to; it can hold a position past the end of the
     * list, in which case getCurrentUri returns null.
     */
    int currentIndex = 0;


    public PhotoListView(Context context, View rootView) {
        this.context = context;
        // The context has to be an Activity whose application is a SuperDemApplication, or these
        // casts throw ClassCastException.
        this.app = (SuperDemApplication) ((Activity)context).getApplication();
        this.rootView = rootView;
        findViews();
    }

    /**
     * Receives decoded bitmaps from showPhoto and movePhoto; it has to be set through
     * setPhotoViewer before either of them finds a photo.
     */
    private BitmapListener photoViewer = null;

    /**
     * Collects every image path from MediaStore and returns the first file, in cursor order, whose
     * last-modified time is within 10000 ms of date, so it is not necessarily the closest. For
     * example, with date at 12:00:00.000 a file modified at 12:00:07.000 differs by 7000 ms and
     * matches. The result carries the absolute path and the requested time rather than the file's
     * time; null means no file was within the window.
     */
    public static PhotoLink findPhotoByDate(Context context, Date date) {
        final String[] projection = { MediaStore.Images.Media.DATA };
        final Cursor photoCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);

        ArrayList<File> fileList = new ArrayList<>();
        PhotoLink nearest = new PhotoLink("",0L);
        if (photoCursor != null) {
            final int dataColumn = photoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (photoCursor.moveToNext()) {
                final String data = photoCursor.getString(dataColumn);
                final File file = new File(data);
                fileList.add(file);
            }
            // All paths are gathered and the cursor closed before any file is examined.
            photoCursor.close();
        }
        for (int i = 0; i < fileList.size(); ++ i) {
            long lm = fileList.get(i).lastModified();
            if (Math.abs(date.getTime() - lm) <= 10000) { // とりあえず前後10秒で
                nearest.name = fileList.get(i).getAbsolutePath();
                nearest.time = date.getTime();
                return nearest;
            }
        }

        return null;
    }

    /**
     * Maps the EXIF orientation codes 3, 6 and 8 to clockwise angles of 180, 90 and 270. Every
     * other code, including 1 for normal and the mirrored codes, gives 0, so no rotation is
     * applied.
     */
    static int exifOrientationToAngle(int exifOrientation) {
        int angle = 0;
        switch (exifOrientation) {
            case 3:  angle = 180;
                break;
            case 6:  angle = 90;
                break;
            case 8:  angle = 270;
                break;
            default: angle = 0;
                break;
        }
        return angle;
    }

    /**
     * Fallback decoder: a failure to open or read the URI is swallowed and gives null. The
     * try-with-resources block closes the stream in both cases.
     */
    private static Bitmap decodeStream(Activity activity, Uri uri) {
        Bitmap bitmap = null;
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        }catch (Exception e){ }
        return bitmap;
    }

    /**
     * Primary decoder used by loadPhoto. A failure to open the URI is thrown instead of swallowed,
     * and that exception is what makes loadPhoto try the other decoders. A descriptor that opens
     * but does not decode returns null without throwing.
     */
    private static Bitmap decodeFileDescriptor(Activity activity, Uri uri) throws IOException {
        ParcelFileDescriptor pfDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
        if (pfDescriptor != null){
            FileDescriptor fileDescriptor = pfDescriptor.getFileDescriptor();
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            pfDescriptor.close();

            return bitmap;
        }

        return null;
    }

    /**
     * For a document URI, returns the part after the first colon of the document id, so "image:42"
     * gives "42". Any other URI is queried for its _ID column, and an id comes back only when the
     * query yields exactly one row; zero or several rows give null.
     */
    public static String getMediaIdFromUri(Activity activity, Uri uri){
        if (DocumentsContract.isDocumentUri(activity, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if (docId != null){
                String[] split = docId.split(":");
                if (split.length >= 2) {
                    return split[1];
                }
            }
        }

        String[] projection = { MediaStore.Images.Media._ID };
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null, null);
        if (cursor == null) return null;
        if (cursor.getCount() != 1){
            cursor.close();
            return null;
        }
        else{
            cursor.moveToFirst();
            String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            return id;
        }
    }

    /**
     * メディアURI（髙い確率でcontent://dataとか）からリアルなファイル名を取得
     */
    public static String queryDataColumn(Context context, Uri uri, String selection,
                                   String[] selectionArgs) {
        // Returns the DATA column of the first row, or null when the query gives no cursor or no
        // rows. The finally block closes the cursor even when getColumnIndexOrThrow throws.
        Cursor cursor = null;
        final String column = MediaStore.Files.FileColumns.DATA;
        final String[] projection = { column };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns null on API levels below 24 because the whole body is skipped there. The EXIF tags
     * are tried in the order DateTime, DateTimeDigitized, DateTimeOriginal, which differs from the
     * order used in loadPhoto.
     */
    static Date readImageDate(Activity activity , Uri uri){
        Date date = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ParcelFileDescriptor pFD = null;
            String dateStr = "";
            try {
                pFD = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (pFD != null){
                    FileDescriptor fd = pFD.getFileDescriptor();

                    ExifInterface exif = new ExifInterface(fd);
                    dateStr = exif.getAttribute("DateTime");
                    if(dateStr == null){
                        dateStr = exif.getAttribute("DateTimeDigitized");
                    }
                    if(dateStr == null){
                        dateStr = exif.getAttribute("DateTimeOriginal");
                    }
                }
            }catch (Exception e){ }
            finally {
                try {
                    if (pFD != null){
                        pFD.close();
                    }
                }catch (Exception e){ }
            }
            // The file's last-modified time is used only when the three tags were read and all
            // were absent. If the descriptor could not be opened, or reading threw first, dateStr
            // keeps its initial empty value and the date stays null.
            if (dateStr != null){
                if (!dateStr.equals("")){
                    date = parseExifDate(dateStr);
                }
            }
            else{
                String path = getFilePathFromUri(activity, uri);
                if (path != null){
                    File file = new File(path);
                    long l = file.lastModified();
                    date = new Date(l);
                }
            }
        }

        return date;
    }

    /**
     * Returns the photo's image direction in degrees, or -9999 when the tags are missing or
     * reading fails. The EXIF position is parsed first so that a magnetic direction can be
     * corrected with the value from the declination table at that position.
     */
    static double readImageBearing(Activity activity , Uri uri) {
        double bearing = -9999;
        ParcelFileDescriptor pFD = null;
        try {
            pFD = activity.getContentResolver().openFileDescriptor(uri, "r");
            if (pFD != null) {
                FileDescriptor fd = pFD.getFileDescriptor();

                ExifInterface exif = new ExifInterface(fd);

                String latStr = exif.getAttribute("GPSLatitude");
                String lonStr = exif.getAttribute("GPSLongitude");
                String latRef = exif.getAttribute("GPSLatitudeRef");
                String lonRef = exif.getAttribute("GPSLongitudeRef");
                double latitude = parseLatitude(latRef, latStr);
                double longitude = parseLongitude(lonRef, lonStr);

                String dirStr = exif.getAttribute("GPSImgDirection");
                String refStr = exif.getAttribute("GPSImgDirectionRef");

                SuperDemApplication app = (SuperDemApplication) activity.getApplication();

                double nddb = 0;
                // The parse helpers return -9999 for a missing coordinate, which is below both
                // lower bounds. Only a parsed position reaches the table, and otherwise the
                // correction stays 0.
                if (latitude >= -90 && longitude >= -180) nddb = app.declinationTable.declinationAt(latitude, longitude);

                bearing = computeBearing(dirStr, refStr, nddb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pFD != null) {
                    pFD.close();
                }
            } catch (Exception e) {
            }
        }

        return bearing;
    }

    /**
     * Resolves a URI to a filesystem path, or null. External-storage documents map
     * "primary:DCIM/a.jpg" to the external storage directory plus "/DCIM/a.jpg", and
     * "ABCD-1234:DCIM/a.jpg" to "/storage/ABCD-1234/DCIM/a.jpg". Download documents are looked up
     * by numeric id, and media documents such as "image:42" by _id 42 in the Files table. A
     * document URI from any other authority gives null. Non-document content URIs are queried for
     * DATA, file URIs return their path, and other schemes give null.
     */
    static String getFilePathFromUri(Context context, Uri fileUri){
        String filePath = null;
        boolean hasDocumentsContract = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (hasDocumentsContract && DocumentsContract.isDocumentUri(context, fileUri)) {
            if ("com.android.externalstorage.documents".equals(fileUri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(fileUri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    filePath = "/storage/" + type + "/" + split[1];
                }

                return filePath;
            } else if ("com.android.providers.downloads.documents".equals(fileUri.getAuthority())) {
                final String id = DocumentsContract.getDocumentId(fileUri);
                // A downloads document id that is not numeric gives null.
                try {
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    filePath = queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) { }

                return filePath;
            } else if ("com.android.providers.media.documents".equals(fileUri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(fileUri);
                final String[] split = docId.split(":");
                final String type = split[0];

                final Uri contentUri = MediaStore.Files.getContentUri("external");
                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { split[1] };
                filePath = queryDataColumn(context, contentUri, selection, selectionArgs);

                return filePath;
            }
        }
        else{
            // MediaStore (and general)
            if ("content".equalsIgnoreCase(fileUri.getScheme())) {
                return queryDataColumn(context, fileUri, null, null);
            }

            // File
            if ("file".equalsIgnoreCase(fileUri.getScheme())) {
                return fileUri.getPath();
            }
        }

        return filePath;
    }

    /**
     * Finds the image whose DATA column equals path exactly and builds its content URI from the
     * _id, so an _id of 42 is appended as "42" to the images URI. A path that is not indexed gives
     * null.
     */
    public static Uri findMediaUriByPath(Context context, String path) {
        Uri uri = null;
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = { path };
        try (final Cursor cursor = context.getContentResolver().query(baseUri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                long _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(_id));
            }
        }

        return uri;
    }

    public static Uri buildMediaUriFromId(Activity activity, String id){
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * A name that starts with "/storage" is treated as a file path and looked up in MediaStore,
     * which may give null. Any other name, such as the content URI strings stored by
     * findPhotoNearDate, is parsed as it stands.
     */
    public static Uri toUri(Context context, String path){
        if (path.startsWith("/storage")){
            return findMediaUriByPath(context, path);
        }

        return Uri.parse(path);
    }

    /**
     * The input bitmap is recycled here, so callers use only the returned one afterwards.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotatedBitmap;
    }

    /**
     * Loads on the calling thread, then passes the result to callback, including a null result.
     */
    static void loadPhotoAsync(Activity activity, Uri uri, int reduceToWidth, ResultCallback<LoadedPhoto> callback) {
        LoadedPhoto photo = loadPhoto(activity, uri, reduceToWidth);
        if (callback != null)
            callback.onResult(photo);
    }

    /**
     * 写真全体を読み込む
     * @param reduceToWidth Bitmapを縮小する幅
     * @return LoadedPhoto bitmap, date, orientation, bearing, latlon
     */
    static LoadedPhoto loadPhoto(Activity activity, Uri uri, int reduceToWidth) {
        // The image direction is read first, then the bitmap is decoded through a file descriptor.
        // Only if that throws are a stream decode and then MediaStore.getBitmap tried. A null from
        // the descriptor path without an exception ends the method with null.
        if (uri == null)
            return null;
        double bearing = PhotoListView.readImageBearing(activity, uri);

        Bitmap bitmap = null;
        try {
            bitmap = decodeFileDescriptor(activity, uri);

        }catch (Exception e){
            bitmap = decodeStream(activity, uri);
            if (bitmap == null){
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                } catch (Exception e1){ bitmap = null; }
                if (bitmap == null) return null;
            }
        }

        if (bitmap == null) return null;

        int orientation = 0;
        Date date = null;
        double latitude = -9999;
        double longitude = -9999;
        // On API levels below 29 this block is skipped: orientation stays 0, date stays null and
        // both coordinates stay -9999.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ParcelFileDescriptor pFD = null;
            String dateStr = "";
            try {

                pFD = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (pFD != null) {
                    FileDescriptor fd = pFD.getFileDescriptor();

                    ExifInterface exif = new ExifInterface(fd);
                    // A missing orientation tag defaults to 1, which maps to no rotation.
                    orientation = exif.getAttributeInt("Orientation", 1);
                    dateStr = exif.getAttribute("DateTimeOriginal");
                    if (dateStr == null) dateStr = exif.getAttribute("DateTime");
                    if (dateStr == null) dateStr = exif.getAttribute("DateTimeDigitized");

                    final String latStr = exif.getAttribute("GPSLatitude");
                    final String lonStr = exif.getAttribute("GPSLongitude");
                    final String latRef = exif.getAttribute("GPSLatitudeRef");
                    final String lonRef = exif.getAttribute("GPSLongitudeRef");
                    latitude = parseLatitude(latRef, latStr);
                    longitude = parseLongitude(lonRef, lonStr);
                }

            } catch (Exception e) {
                ;
            } finally {
                try {
                    if (pFD != null) {
                        pFD.close();
                    }
                } catch (Exception e) {
                }
            }
            // As in readImageDate, the file time is a fallback only when all three tags were read
            // and absent. An empty dateStr, left when the descriptor failed, gives no date.
            if (dateStr != null) {
                if (!dateStr.equals("")) {
                    date = parseExifDate(dateStr);
                }
            }
            else {
                String path = PhotoListView.getFilePathFromUri(activity, uri);
                if (path != null) {
                    File file = new File(path);
                    long l = file.lastModified();
                    date = new Date(l);
                }
            }
        }

        // Scaling keeps the aspect ratio and is done before rotation. For example, a stored
        // 4000x3000 image with a width of 800 becomes 800x600 (ratio 0.75). With orientation 6 it
        // is then rotated to 600x800, so reduceToWidth applies to the stored width, not the
        // displayed one.
        if (reduceToWidth > 0) {
            int newWidth = reduceToWidth;
            float ratio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
            int newHeight = (int)(newWidth * ratio);
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            bitmap.recycle();
            bitmap = newBitmap;
        }

        int rotation = PhotoListView.exifOrientationToAngle(orientation);
        if (rotation > 0){
            bitmap = PhotoListView.rotateBitmap(bitmap, rotation);
        }
        // The triple holds latitude and longitude in signed degrees, or -9999 where the tags were
        // missing; its third value is always -9999 here.
        return new LoadedPhoto(bitmap, date, orientation, bearing, new FileNames.ValueTriple(latitude, longitude, -9999));
    }

    /**
     * 写真の情報のみを読み込む
     * @return LoadedPhoto latlon, date, orientation, bearing
     */
    static LoadedPhoto loadPhotoInfo(Activity activity, Uri uri, int orientation) {
        // Reads the same metadata as loadPhoto without decoding pixels, so the bitmap is null. The
        // returned orientation comes from EXIF on API 29 and later and is 0 otherwise, whatever
        // value is passed in.
        if (uri == null) return null;

        double bearing = readImageBearing(activity, uri);
        Date date = null;
        double latitude = -9999;
        double longitude = -9999;
        orientation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ParcelFileDescriptor pFD = null;
            String dateStr = "";
            try {

                pFD = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (pFD != null) {
                    FileDescriptor fd = pFD.getFileDescriptor();

                    ExifInterface exif = new ExifInterface(fd);
                    orientation = exif.getAttributeInt("Orientation", 1);
                    dateStr = exif.getAttribute("DateTimeOriginal");
                    if (dateStr == null) dateStr = exif.getAttribute("DateTime");
                    if (dateStr == null) dateStr = exif.getAttribute("DateTimeDigitized");

                    final String latStr = exif.getAttribute("GPSLatitude");
                    final String lonStr = exif.getAttribute("GPSLongitude");
                    final String latRef = exif.getAttribute("GPSLatitudeRef");
                    final String lonRef = exif.getAttribute("GPSLongitudeRef");
                    latitude = parseLatitude(latRef, latStr);
                    longitude = parseLongitude(lonRef, lonStr);
                }

            } catch (Exception e) {
                ;
            } finally {
                try {
                    if (pFD != null) {
                        pFD.close();
                    }
                } catch (Exception e) {
                }
            }

            if (dateStr != null) {
                if (!dateStr.equals("")) {
                    date = parseExifDate(dateStr);
                }
            }
            else {
                String path = PhotoListView.getFilePathFromUri(activity, uri);
                if (path != null) {
                    File file = new File(path);
                    long l = file.lastModified();
                    date = new Date(l);
                }
            }
        }

        return new LoadedPhoto(null, date, orientation, bearing, new FileNames.ValueTriple(latitude, longitude, -9999));
    }

    void setPhotoViewer(BitmapListener bitmapListener) {
        this.photoViewer = bitmapListener;
    }


    /**
     * Parses the EXIF date layout "yyyy:MM:dd HH:mm:ss" in the device's default time zone. The
     * first format that parses wins; null means none did.
     */
    static Date parseExifDate(String dateStr) {
        Date date = null;
        String formats[] = { "yyyy:MM:dd HH:mm:ss" };
        for (int i = 0; i < formats.length; ++ i) {
            String format = formats[i];
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                date = sdf.parse(dateStr);
                return date;
            } catch (ParseException e) {
                /* ignore invalid format */
            }
        }
        return null;
    }

    /**
     * Converts an EXIF degrees, minutes, seconds string of three rationals into decimal degrees.
     * For example, "35/1,30/1,1800/100" gives 35 + 30/60 + 18/3600 = 35.505. A null string, or one
     * without exactly three two-part rationals, gives -9999. A non-integer part throws
     * NumberFormatException. Because the division is done in double, a zero denominator gives
     * infinity or NaN instead of throwing.
     */
    private static double parseDmsToDegrees(String safeDms) {
        if (safeDms != null) {
            String dms[] = safeDms.split(",", 0);
            if (dms.length == 3) {
                String deg[] = dms[0].split("/", 0);
                String min[] = dms[1].split("/", 0);
                String sec[] = dms[2].split("/", 0);
                if (deg.length == 2 && min.length == 2 && sec.length == 2) {
                    double degVal = ((double) Integer.parseInt(deg[0])) / Integer.parseInt(deg[1]);
                    double minVal = ((double) Integer.parseInt(min[0])) / Integer.parseInt(min[1]);
                    double secVal = ((double) Integer.parseInt(sec[0])) / Integer.parseInt(sec[1]);
                    return degVal + (minVal / 60) + (secVal / 3600);
                }
            }
        }
        return -9999;
    }


    /**
     * A null reference gives -9999 even when the value is present; a reference of S in any case
     * makes the result negative.
     */
    private static double parseLatitude(String ref, String latString) {
        if (ref != null) {
            double latitude = parseDmsToDegrees(latString);
            if (ref.equalsIgnoreCase("S")) {
                latitude = -latitude;
            }
            return latitude;
        } else {
            return -9999;
        }
    }

    /**
     * Only an uppercase "W" negates the value; a null reference gives -9999.
     */
    private static double parseLongitude(String ref, String lonString) {
        if (ref != null) {
            double longitude = parseDmsToDegrees(lonString);
            if (ref.equals("W")) {
                longitude = -longitude;
            }
            return longitude;
        } else {
            return -9999;
        }
    }




    /**
     * Parses a rational direction such as "2705/10" into 270.5 degrees; a missing tag, or a value
     * that is not a two-part rational, gives -9999. For a magnetic reference ("M"), the table
     * value is subtracted and the result wrapped once into 0 to 360. For example, 10 with a table
     * value of 15 gives -5, then 355. Any other reference leaves the value unchanged.
     */
    static double computeBearing(String gpsImgDirection, String gpsImgDirectionRef, double nddb) {
        double bearing = -9999;
        if (gpsImgDirection != null && gpsImgDirectionRef != null) {
            String s[] = gpsImgDirection.split("/", 0);
            if (s.length == 2) {
                bearing = ((double)Integer.parseInt(s[0])) / Integer.parseInt(s[1]);
                if (gpsImgDirectionRef.equalsIgnoreCase("M")) {
                    bearing -= nddb;
                    if (bearing < 0) bearing += 360;
                    else if (bearing >= 360) bearing -= 360;
                }
            }
        }

        return bearing;
    }

    /**
     * The step is negated, so a step of 1 from position 3 goes to 2, and -1 goes to 4. Out of
     * range leaves currentIndex unchanged and returns false. In range returns true even when the
     * photo fails to load and nothing reaches the viewer.
     */
    boolean movePhoto(int step) {
        int index = currentIndex + step * -1;
        if (index < 0 || index >= photoList.size()) return false;
        currentIndex = index;
        // A negative step passes 2 to the viewer, and any other step passes 1.
        final int sliderDirection = step < 0 ? 2 : 1;
        final Uri uri = PhotoListView.toUri(context, photoList.get(index).name);

        final Activity activity = (Activity)context;
        LoadedPhoto photo = PhotoListView.loadPhoto(activity, uri, -1);
        if (photo != null && photo.bitmap != null)
            photoViewer.onBitmapReady(photo.bitmap, photo.date, 0, photo.bearing, sliderDirection);
        return true;
    }

    /**
     * currentIndex is stored before the range check: a negative index becomes 0, but an index past
     * the end is kept as it is while nothing is shown.
     */
    void showPhoto(int index) {
        this.currentIndex = index;
        if (currentIndex < 0) currentIndex = 0;
        if (index < 0 || index >= photoList.size()) return;
        Uri uri = PhotoListView.toUri(context, photoList.get(index).name);
        final Activity activity = (Activity)context;
        LoadedPhoto photo = PhotoListView.loadPhoto(activity, uri, -1);
        if (photo != null && photo.bitmap != null)
            photoViewer.onBitmapReady(photo.bitmap, photo.date, 0, photo.bearing, 0);
    }

    /**
     * The buttons carry list positions as tags, so this rebuild is needed after each change to
     * photoList for taps to reach the right entry.
     */
    void refresh() {
        photoTable.removeAllViews();
        buildPhotoViews();
    }

    /**
     * Asks MediaStore for images whose DATE_TAKEN lies from date to 30000 ms after it, newest
     * first. It therefore returns the latest photo in that forward window, not the nearest. For
     * example, date 1000000 selects DATE_TAKEN from 1000000 to 1030000.
     */
    PhotoLink findPhotoNearDate(Activity activity, Date date) {
        // from_columns = 検索結果の各カラム列の値から，さらに欲しいものを絞り込むための選択肢
        // selectionArgs = 検索条件のカラム列．この場合は 時刻 <= datetaken <= 時刻+30秒

        String[] from_columns = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.Media.DATA};
        final String selections = MediaStore.Images.ImageColumns.DATE_TAKEN+">=? and "+ MediaStore.Images.ImageColumns.DATE_TAKEN+"<=?";
        final String[] selectionArgs = new String[2];
        selectionArgs[0] = ""+String.format(Locale.US, "%d", date.getTime());
        selectionArgs[1] = ""+String.format(Locale.US, "%d", date.getTime()+30000);

        final String orderStr = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        final Cursor imageCursor = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                from_columns,
                selections,
                selectionArgs,
                orderStr);

        if (imageCursor != null && imageCursor.getCount() > 0) {
            PhotoLink nearest = new PhotoLink("",0L);
            // The first row that has both columns wins. Its name becomes the content URI built
            // from _id, and its time is DATE_TAKEN, which keeps its earlier value of 0 if the
            // column does not parse as a number.
            while (imageCursor.moveToNext()) {
                // 選択した項目を取り出す
                // _id = UIDらしい
                int datetaken = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                if (datetaken >= 0) {
                    final String name = imageCursor.getString(datetaken);
                    Date extractedDate = null;
                    try {
                        extractedDate = new Date(Long.parseLong(name));
                        nearest.time = extractedDate.getTime();
                    }catch (Exception e){}
                    final int id = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
                    if (id >= 0) {
                        final String uuid = imageCursor.getString(id);
                        nearest.name = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uuid).toString();
                        imageCursor.close();
                        return nearest;
                    }
                }
            }
            imageCursor.close();
        }
        else{
            if (imageCursor != null) imageCursor.close();
        }
        return null;
    }

    /**
     * Returns null when no valid position is current, as after showPhoto with an index past the
     * end.
     */
    Uri getCurrentUri() {
        if (currentIndex < 0 || currentIndex >= photoList.size()) return null;
        return PhotoListView.toUri(context, photoList.get(currentIndex).name);
    }

    void findViews() {
        photoTable = (LinearLayout) rootView.findViewById(R.id.waypointprop_phototable);
    }

    /**
     * Appends one row per list entry, last entry first, and each photo is decoded and scaled to
     * 80% of the display width; a 1080 px wide display gives 864. It does not clear photoTable
     * itself, so repeated calls go through refresh. An entry that loads gets a date label and an
     * image button that opens the photo menu. An entry that fails to load gets its stored time and
     * a button that opens the restore menu.
     */
    public void buildPhotoViews() {
        final Context context = this.context;
        final Activity activity = (Activity)context;
        final Resources r = context.getResources();
        float density = r.getDisplayMetrics().density;
        android.graphics.Point displaySize = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

        int width = (int)(displaySize.x * 0.8);

        for (int i = photoList.size()-1; i >= 0; -- i) {
            RelativeLayout temp = new RelativeLayout(context);
            LinearLayout.LayoutParams tempLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            temp.setLayoutParams(tempLP);

            final Uri uri = PhotoListView.toUri(context, photoList.get(i).name);
            LoadedPhoto photo = PhotoListView.loadPhoto(activity, uri, width);
            // The measured height of one character at text_size_15 is the unit for the top margin
            // (2 units) and for the height of the missing-photo button (5 units).
            FileNames.Bounds size = FileNames.measureText(new Paint(), "日", r.getDimension(R.dimen.text_size_15));

            if (photo != null) {
                TextView dateTv = new TextView(context);
                RelativeLayout.LayoutParams dateLP = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                dateTv.setBackgroundColor(Color.TRANSPARENT);
                dateLP.setMargins((int) (5 * density), (int) (0 * density), (int) (0 * density), (int) (0 * density));
                dateLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                df.setTimeZone(TimeZone.getDefault());
                // A photo without a readable date gets an empty label rather than a placeholder.
                final String dateStr = photo.date == null ? "" : "日時: " + df.format(photo.date);
                dateTv.setText(dateStr);
                dateTv.setTextSize(14);
                dateTv.setTypeface(Typeface.DEFAULT_BOLD);
                dateTv.setTextColor(activity.getResources().getColor(R.color.superTextDarkBlue));
                dateTv.setGravity(Gravity.START);
                temp.addView(dateTv, dateLP);

                ImageButton imageButton = new ImageButton(context);
                imageButton.setBackground(new BitmapDrawable(context.getResources(), photo.bitmap));
                // The listener reads this tag back as the position in photoList.
                imageButton.setTag(i);
                imageButton.setOnClickListener(new PhotoMenuListener(this, activity));
                imageButton.setMinimumWidth(0);
                imageButton.setMinimumHeight(0);
                imageButton.setAdjustViewBounds(true);  // 自動調整がON
                imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE); // 本当のサイズのまま表示する

                photo.bitmap.getHeight();
                photo.bitmap.getWidth();
                width = (int)(displaySize.x * 0.8);
                // Height follows the bitmap's aspect ratio at the display width. An 864x648 bitmap
                // at width 864 gives 648. For a photo rotated after scaling, such as 648x864, it
                // gives 1152.
                final int height = (int)(((float)photo.bitmap.getHeight()) / photo.bitmap.getWidth() * width);
                RelativeLayout.LayoutParams imageLP = new RelativeLayout.LayoutParams(width, height);
                imageLP.setMargins((int) (10 * density), size.height * 2, (int) (10 * density), (int) (10 * density));
                imageLP.addRule(RelativeLayout.CENTER_IN_PARENT);
                temp.addView(imageButton, imageLP);

                photoTable.addView(temp);
            } else {
                TextView dateTv = new TextView(context);
                RelativeLayout.LayoutParams dateLP = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                dateTv.setBackgroundColor(Color.TRANSPARENT);
                dateLP.setMargins((int) (5 * density), (int) (0 * density), (int) (0 * density), (int) (0 * density));
                dateLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                df.setTimeZone(TimeZone.getDefault());
                // Without a decoded photo, the label falls back to the time stored in the list
                // entry, and 0 gives an empty label.
                final String dateStr = (photoList.get(i).time == 0L) ? "" : "日時: " + df.format(photoList.get(i).time);
                dateTv.setText(dateStr);
                dateTv.setTextSize(14);
                dateTv.setTypeface(Typeface.DEFAULT_BOLD);
                dateTv.setTextColor(activity.getResources().getColor(R.color.superTextDarkBlue));
                dateTv.setGravity(Gravity.START);
                temp.addView(dateTv, dateLP);


                Button button = new Button(context);
                button.setBackgroundColor(context.getResources().getColor(R.color.superAmber3));
                button.setTextColor(context.getResources().getColor(R.color.superAmber));
                button.setTag(i);
                button.setText("写真がみつかりません\nタップして復元します");
                button.setLines(2);
                button.setOnClickListener(new RestoreMenuListener(this, activity));
                button.setMinimumWidth(0);
                button.setMinimumHeight(0);

                RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams((int)(displaySize.x * 0.8), size.height * 5);
                buttonLP.setMargins((int) (10 * density), size.height * 2, (int) (10 * density), (int) (10 * density));
                buttonLP.addRule(RelativeLayout.CENTER_IN_PARENT);
                temp.addView(button, buttonLP);

                photoTable.addView(temp);
            }
        }

        photoLayout = photoTable;
        rootView.invalidate();
        rootView.forceLayout();
    }


}
