package com.cyratix.superdem;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the part of a played track up to the current play time on the map, and finds the photos
 * taken while the track was recorded so playback can stop and show them.
 */
final class MapTrackController {
    private final Activity activity;
    private ArrayList<TrackPoint> points = new ArrayList<>();
    // photos of the loaded range, oldest first; name is the content URI, time is ms
    private final ArrayList<PhotoLink> photos = new ArrayList<>();
    // photos taken before this time have been shown or skipped
    private long currentTime = 0L;
    private GoogleMap map = null;
    private Polyline line = null;

    MapTrackController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Forgets the track, the photos and the position, and removes the line from the map.
     */
    void clear() {
        points.clear();
        photos.clear();
        currentTime = 0L;
        removeLine();
    }

    /**
     * Loads the photos taken between from and to (both included), oldest first. limit caps their
     * number; a negative limit loads all of them.
     */
    void loadRange(Date from, Date to, int limit) {
        photos.clear();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATE_TAKEN};
        String selection = MediaStore.Images.ImageColumns.DATE_TAKEN + ">=? and " + MediaStore.Images.ImageColumns.DATE_TAKEN + "<=?";
        String[] args = {String.format(Locale.US, "%d", from.getTime()), String.format(Locale.US, "%d", to.getTime())};
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, args, MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC");
            if (cursor == null) return;
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            if (idColumn < 0 || dateColumn < 0) return;
            while (cursor.moveToNext() && (limit < 0 || photos.size() < limit)) {
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(idColumn));
                photos.add(new PhotoLink(uri.toString(), cursor.getLong(dateColumn)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Moves the play position. The line on the map is cut at this time, and photos taken before
     * it are no longer reported.
     */
    void setCurrentTime(Date time) {
        currentTime = time.getTime();
        updateLine();
    }

    void setPoints(ArrayList<TrackPoint> trackPoints) {
        points = new ArrayList<>(trackPoints);
        updateLine();
    }

    /**
     * Shows the played part of the track on map, above the track overlay.
     */
    void attach(GoogleMap map, TrackOverlay overlay) {
        this.map = map;
        updateLine();
    }

    /**
     * Takes the played part off the map, e.g. while a photo is shown.
     */
    void detach(GoogleMap map, TrackOverlay overlay) {
        removeLine();
        this.map = null;
    }

    /**
     * The photos of the loaded range, oldest first.
     */
    ArrayList<PhotoLink> getPhotos() {
        return new ArrayList<>(photos);
    }

    /**
     * Whether a photo not shown yet was taken between the play position and date.
     */
    boolean hasPhotoAt(Date date) {
        return findPhoto(date) >= 0;
    }

    /**
     * Decodes the first photo not shown yet that was taken up to date, moves the play position
     * past it and hands it to callback. Nothing is called back when there is none or it cannot be
     * read.
     */
    void loadPhoto(Date date, ResultCallback<PlayPosition> callback) {
        int index = findPhoto(date);
        if (index < 0) return;
        PhotoLink photo = photos.get(index);
        currentTime = photo.time + 1;
        Uri uri = Uri.parse(photo.name);
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (callback != null) {
            callback.onResult(new PlayPosition(bitmap, new Date(photo.time), index, readHeading(uri)));
        }
    }

    private int findPhoto(Date date) {
        for (int i = 0; i < photos.size(); i++) {
            long time = photos.get(i).time;
            if (time > date.getTime()) break;
            if (time >= currentTime) return i;
        }
        return -1;
    }

    // EXIF image direction in degrees, or -1 when the photo has none
    private double readHeading(Uri uri) {
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) return -1.0;
            ExifInterface exif = new ExifInterface(descriptor.getFileDescriptor());
            return exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, -1.0);
        } catch (Exception e) {
            return -1.0;
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void updateLine() {
        if (map == null) return;
        ArrayList<LatLng> played = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).time > currentTime && played.size() > 0) break;
            played.add(new LatLng(points.get(i).latitude, points.get(i).longitude));
        }
        if (line == null) {
            float scale = activity.getResources().getDisplayMetrics().density;
            line = map.addPolyline(new PolylineOptions().addAll(played).color(Color.argb(255, 255, 64, 0))
                    .width(4 * scale).zIndex(170).geodesic(false));
        } else {
            line.setPoints(played);
        }
    }

    private void removeLine() {
        if (line != null) {
            line.remove();
            line = null;
        }
    }
}
