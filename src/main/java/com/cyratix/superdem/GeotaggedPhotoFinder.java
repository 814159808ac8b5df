/*
 * Queries every row of the external image collection and, on API 24 and later, opens each image by
 * content URI to read EXIF GPS latitude, longitude and image direction. findPhotos drives the
 * scan. It converts the EXIF degree-minute-second rationals through parseLatitude and
 * parseLongitude, which both call parseDms, and gets a true-north bearing from getImageDirection.
 * It appends a PhotoEntry for each photo near enough to the center. The photos list and the
 * cancelled flag are shared state: each call resets both, and setting cancelled during the scan
 * stops it at the next row.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.database.Cursor;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.cyratix.superdem.FileNames.DoublePair;
import com.cyratix.superdem.FileNames.DoubleTriple;
import com.cyratix.superdem.FileNames.ValueTriple;
import com.cyratix.superdem.FileNames.PairOfPairs;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Scans the device image store, reads EXIF GPS data from each photo and keeps those within 1000 m
 * of a point, sorted by distance.
 */
public class GeotaggedPhotoFinder {

    //activity
    private Activity activity = null;
    private SuperDemApplication app = null;

    /**
     * Result of the latest findPhotos call: cleared on entry, filled in cursor order, then sorted;
     * a cancelled scan leaves whatever entries were added before the stop.
     */
    ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();

    DoublePair location;
    double heading = 0.0;
    double radiusMeters = 1000.0;

    /**
     * Polled once per cursor row; findPhotos resets it to false on entry, so it only takes effect
     * when set while a scan is running.
     */
    boolean cancelled = false;

    public GeotaggedPhotoFinder(Activity act) {

        location = new DoublePair(0.0, 0.0);
        activity = act;
        // The application supplies the magnetic-field model used for magnetic headings; a
        // non-SuperDemApplication application makes this cast throw ClassCastException.
        app = (SuperDemApplication) activity.getApplication();
    }

    /**
     * Converts a triple such as 51/1,30/1,3600/100 to 51 + 30/60 + 36/3600 = 51.51; null or a
     * shape other than three num/den parts gives the -9999.0 sentinel. A non-integer part makes
     * Integer.parseInt throw, which the catch in findPhotos absorbs; a zero denominator yields an
     * infinite or NaN term instead, since the division is in double.
     */
    private double parseDms(String dms) {

        double decimal = -9999.0;

        if (dms == null) return decimal;

        String[] parts = dms.split(",", 0);
        if (parts.length != 3) return decimal;

        // all three rationals must be well-formed before any of them is parsed
        String[] degParts = parts[0].split("/", 0);
        String[] minParts = parts[1].split("/", 0);
        String[] secParts = parts[2].split("/", 0);
        if (degParts.length != 2 || minParts.length != 2 || secParts.length != 2) return decimal;

        double deg;
        deg = ((double) Integer.parseInt(degParts[0])) / Integer.parseInt(degParts[1]);

        double min;
        min = (((double) Integer.parseInt(minParts[0])) / Integer.parseInt(minParts[1]))/60.0;

        double sec;
        sec = (((double) Integer.parseInt(secParts[0])) / Integer.parseInt(secParts[1]))/3600.0;

        decimal = deg + min + sec;

        return decimal;
    }

    /**
     * A null hemisphere reference returns -9999.0 without parsing; S in either case negates, so
     * 51/1,30/1,0/1 with S gives -51.5.
     */
    private double parseLatitude(String field, String value) {

        double decimal = -9999.0;

        if (field == null) return decimal;

        decimal = parseDms(value);

        if (field.equalsIgnoreCase("S")) {
            decimal = -decimal;
        }

        return decimal;
    }

    /**
     * Unlike parseLatitude, only an exact uppercase W negates.
     */
    private double parseLongitude(String field, String value) {

        double decimal = -9999.0;

        if (field == null) return decimal;

        decimal = parseDms(value);

        if (field.equals("W")) {
            decimal = -decimal;
        }

        return decimal;
    }

    /**
     * Puts the GeoCalculator reference at the center with zero altitude and converts offsets (-r,
     * 0, -r) and (r, 0, r) back to geodetic, keeping the first two values of each as the min and
     * max corners.
     */
    PairOfPairs boundingBox(DoublePair center, double radiusMet) {

        GeoCalculator geo = new GeoCalculator();
        double h;
        DoubleTriple minCorner;
        DoubleTriple maxCorner;

        geo.setReference(center.first, center.second, 0.0);

        h = -radiusMet;
        minCorner = geo.enuToGeodetic(h, 0.0, h);
        h = radiusMet;
        maxCorner = geo.enuToGeodetic(h, 0.0, h);

        return new PairOfPairs(new DoublePair(minCorner.first, minCorner.second),
                new DoublePair(maxCorner.first, maxCorner.second));
    }

    /**
     * Returns false for a missing cursor, an empty cursor or a cancel, otherwise true even when
     * nothing was in range. Progress is the share of rows visited: the 3rd of 12 rows sets
     * (int)(3*100.0/12) = 25.
     */
    boolean findPhotos(DoublePair center, ProgressDialog progressDialog) {

        cancelled = false;
        photos.clear();

        PairOfPairs bb;
        bb = boundingBox(center, 1000.0);

        // center.x is latitude and center.y is longitude.
        Location centerLocation = new Location("");
        centerLocation.setLatitude(center.first);
        centerLocation.setLongitude(center.second);

        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA
        };

        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        String bbMinY = String.valueOf(bb.first.first);
        String bbMaxY = String.valueOf(bb.second.first);
        String bbMinX = String.valueOf(bb.first.second);
        String bbMaxX = String.valueOf(bb.second.second);

        // No selection or sort order, so every external image row comes back in provider order;
        // distance filtering happens in the loop.
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        if (cursor == null) return false;

        int tempcount = cursor.getCount();
        // Closed here because the close after the loop is never reached on this path.
        if (cursor.getCount()<=0) {
            cursor.close();
            return false;
        }

        int column_index_id;
        int column_index_date;
        String photoID = "";
        String dateTaken = "";

        int iCount = 0;
        while (cursor.moveToNext()) {

            iCount++;

            if (cancelled) {
                cursor.close();
                return false;
            }

            if (progressDialog != null) progressDialog.setProgress((int) (iCount*100.0/ tempcount));

            // date taken
            column_index_date = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

            if (column_index_date >= 0) {

                dateTaken = cursor.getString(column_index_date);

                // Defaults to the current time, which stays when DATE_TAKEN is null or non-numeric
                // and Long.parseLong throws.
                Date theDate = new Date();
                try {
                    theDate = new Date(Long.parseLong(dateTaken));
                } catch(Exception err) {
                }

                // photo ID
                column_index_id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                if (column_index_id >= 0) {

                    photoID = cursor.getString(column_index_id);

                    Uri thumbUri = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoID);

                    // API Level 24: can get file descriptor from URI to read EXIF data
                    if (Build.VERSION.SDK_INT >= 24) {

                        // Below API 24 nothing is read, so no entry is added and the call returns
                        // true with an empty list.
                        ParcelFileDescriptor pfDescriptor = null;
                        FileDescriptor fileDescriptor;

                        try {

                            pfDescriptor = activity.getContentResolver().openFileDescriptor(thumbUri, "r");

                            if (pfDescriptor != null) {

                                fileDescriptor = pfDescriptor.getFileDescriptor();

                                ExifInterface exif;
                                exif = new ExifInterface(fileDescriptor);

                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                                String exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);

                                // get latitude
                                String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                                String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);

                                String latitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                                String longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                                // Missing coordinates arrive here as -9999.0 and still go through
                                // the distance check.
                                double elat = parseLatitude(latitudeRef, latitude);
                                double elon = parseLongitude(longitudeRef, longitude);

                                // get heading
                                String headingStr = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION);
                                String headingRef = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF);
                                double direction = getImageDirection(headingStr, headingRef, elat, elon);

                                Location photoLocation = new Location("");
                                photoLocation.setLatitude(elat);
                                photoLocation.setLongitude(elon);
                                double distToCenter = centerLocation.distanceTo(photoLocation);

                                // Inclusive limit: a photo exactly 1000 m away is kept.
                                if (distToCenter<=1000.0) {
                                    PhotoEntry photo = new PhotoEntry(thumbUri, theDate, orientation, direction,
                                            new ValueTriple(0.0, 0.0, 0.0), distToCenter);
                                    photos.add(photo);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (pfDescriptor != null) {
                                try {
                                    pfDescriptor.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                }

            }

        }

        cursor.close();

        // Ascending by the distance from the center. The comparator
        // compares doubles rather than casting the difference to int.
        Collections.sort(photos, new Comparator<PhotoEntry>() {
            @Override
            public int compare(PhotoEntry p1, PhotoEntry p2) {
                // Equal distances return 0 and Collections.sort is stable, so ties keep cursor
                // order.
                if (p1.distance - p2.distance == 0) return 0;
                return p1.distance - p2.distance > 0 ? 1 : -1;
            }
        });

        return true;
    }

    /**
     * Parses one rational such as 2255/10 into 225.5 degrees; a missing direction or reference, or
     * anything but exactly one num/den, returns -9999.0. References other than M return the value
     * unchanged.
     */
    double getImageDirection(String tempHeading, String tempRef, double elat, double elon) {

        double direction = -9999.0;

        if (tempHeading == null || tempRef == null) return direction;

        String [] parts = tempHeading.split("/", 0);
        if (parts.length != 2) return direction;

        direction = ((double) Integer.parseInt(parts[0])) / Integer.parseInt(parts[1]);

        if (tempRef.equalsIgnoreCase("M")) {
            // The range check keeps the -9999.0 coordinate sentinel out of the declination lookup,
            // so photos without GPS keep the magnetic value.
            if (elat>=-90.0 && elat<=90.0 && elon>=-180.0 && elon<=180.0) {
                // magnetic heading: correct to true north
                double mag = app.magneticField.declinationAt(elat, elon);
                // Subtracts the declination and wraps once into 0..360: 10 degrees with a
                // declination of 15 gives -5, then 355.
                direction -= mag;
                if (direction < 0.0) direction += 360.0;
                else if (direction >= 360.0) direction -= 360.0;
            }
        }

        return direction;
    }

}
