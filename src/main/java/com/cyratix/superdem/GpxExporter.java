package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes GPX. load(uri) reads a .gpx file, or a .zip holding one .gpx, an optional
 * folder .json (see FolderTree.writeFolder) and the waypoint photos, into tracks, routes and
 * waypoints. The export methods write the tracks (type 0), routes (type 1) or waypoints (type 2)
 * of the app's TrackStore, picked by index. A folder id is written in each item's extensions when
 * withFolders is set, so that an import together with the .json puts items back in their
 * folders. Export work runs on its own thread; callbacks run on the main thread.
 */
public class GpxExporter {

    private static final String CACHE_DIR = "gpx";
    private static final String IMPORT_DIR = "gpximport";
    /** Longest side in pixels of the large and small photo sets of exportZip. */
    private static final int[] PHOTO_SIZES = {0, 1920, 640};

    private Context context = null;

    TextView countView = null;
    TextView statusView = null;

    ArrayList<Track> tracks = new ArrayList<Track>();
    ArrayList<Track> routes = new ArrayList<Track>();
    ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
    /** Filled by TrackStore.importTrackPack with the store indexes the items got. */
    ArrayList<Integer> trackIndices = new ArrayList<Integer>();
    ArrayList<Integer> routeIndices = new ArrayList<Integer>();
    ArrayList<Integer> waypointIndices = new ArrayList<Integer>();
    /** True when the last load read a folder .json, so the items carry imported folder ids. */
    boolean folderEnabled = false;
    /** Folder the last zip was extracted to, holding its photos; "" after a plain GPX. */
    String tempPath = "";

    /** The GPX file of the last load, read again by loadPoints. */
    private File sourceFile = null;

    public GpxExporter() {
        this(AppContext.getInstance().getContext());
    }

    public GpxExporter(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SuperDemApplication app() {
        return (SuperDemApplication) context;
    }

    // ---------------------------------------------------------------- sizes

    /** Size of the file in bytes, 0 when it does not exist. */
    static long fileSize(String path) {
        File f = new File(path);
        return f.exists() ? f.length() : 0L;
    }

    /** For example 532 gives "532B", 2048 gives "2.0KB" and 3670016 gives "3.5MB". */
    static String formatSize(long bytes) {
        if (bytes < 1024L) return String.format(Locale.US, "%dB", bytes);
        if (bytes < 1024L * 1024L) return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0));
        return String.format(Locale.US, "%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /** Folder under the cache directory that the exports write to. */
    String cacheRoot() {
        return new File(context.getCacheDir(), CACHE_DIR).getAbsolutePath();
    }

    // ---------------------------------------------------------------- writing

    /**
     * A whole GPX document holding one track (type 0) or route. version 0 writes GPX 1.0, any
     * other value GPX 1.1. With withFolders the track's folder id goes into its extensions.
     */
    String buildGpx(Track track, int version, boolean withFolders) {
        StringBuilder sb = new StringBuilder();
        appendHeader(sb, version);
        appendTrack(sb, track, withFolders);
        sb.append("</gpx>\n");
        return sb.toString();
    }

    /**
     * A whole GPX document holding one waypoint; its photos are linked by their paths.
     */
    String buildGpx(Waypoint waypoint, boolean withFolders) {
        StringBuilder sb = new StringBuilder();
        appendHeader(sb, 1);
        appendWaypoint(sb, waypoint, withFolders, 1, null);
        sb.append("</gpx>\n");
        return sb.toString();
    }

    /**
     * Writes text to the GPX cache folder under filename, replacing an older file, and returns a
     * content URI for sharing, or null when writing fails.
     */
    Uri createShareUri(String filename, String text) {
        File dir = new File(cacheRoot());
        dir.mkdirs();
        File file = new File(dir, filename);
        if (!writeText(file, text)) return null;
        return FileProvider.getUriForFile(context, "com.cyratix.superdem.fileprovider", file);
    }

    /**
     * Writes the items at indexes (type 0 tracks, 1 routes, 2 waypoints) into one GPX file
     * rootPath/folderName/filename; an empty rootPath means the GPX cache folder, an empty
     * folderName the root itself. With withPhotos the photos of waypoints are copied next to the
     * file and linked by name. The callback gets a content URI when rootPath is empty, else a
     * file URI, or null on failure. The dialog, when given, shows the progress.
     */
    void export(final String filename, final String folderName, final String rootPath, final ArrayList<Integer> indexes,
                final int type, final boolean withFolders, final boolean withPhotos, final ProgressDialog dialog,
                final ResultCallback<Uri> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri result = null;
                File dir = outputDir(rootPath, folderName);
                File file = new File(dir, filename);
                if (writeGpxFile(file, indexes, type, withFolders, withPhotos ? dir : null, 0, dialog)) {
                    if (rootPath.equals("")) {
                        try {
                            result = FileProvider.getUriForFile(context, "com.cyratix.superdem.fileprovider", file);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        result = Uri.fromFile(file);
                    }
                }
                postResult(callback, result);
            }
        }).start();
    }

    /**
     * Builds three zips of the waypoints at indexes with their photos: original size, large and
     * small. The GPX file and the photos are staged in folderName under cacheRoot (files already
     * there, such as a folder .json, go into every zip); the zips are written to the zip folder
     * under cacheRoot as name_original.zip, name_large.zip and name_small.zip. The callback gets
     * the three files, or null on failure.
     */
    void exportZip(final String name, final String folderName, final ArrayList<Integer> indexes, final boolean withFolders,
                   final boolean withPhotos, final ProgressDialog dialog, final ResultCallback<File[]> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                postResult(callback, writeZips(name, folderName, indexes, withFolders, withPhotos, dialog));
            }
        }).start();
    }

    private File[] writeZips(String name, String folderName, ArrayList<Integer> indexes, boolean withFolders,
                             boolean withPhotos, ProgressDialog dialog) {
        String base = name.toLowerCase(Locale.US).endsWith(".gpx") ? name.substring(0, name.length() - 4) : name;
        File stage = new File(cacheRoot(), folderName);
        stage.mkdirs();
        File zipDir = new File(cacheRoot(), "zip");
        zipDir.mkdirs();
        String[] suffix = {"_original", "_large", "_small"};
        File[] zips = new File[3];
        for (int size = 0; size < 3; size++) {
            File photoDir = new File(stage, "photos" + size);
            FileNames.deletePath(photoDir.getAbsolutePath());
            photoDir.mkdirs();
            File gpx = new File(photoDir, base + ".gpx");
            if (!writeGpxFile(gpx, indexes, 2, withFolders, withPhotos ? photoDir : null, PHOTO_SIZES[size], dialog)) {
                return null;
            }
            ArrayList<String> files = new ArrayList<String>();
            File[] staged = stage.listFiles();
            if (staged != null) {
                for (File f : staged) {
                    if (f.isFile()) files.add(f.getAbsolutePath());
                }
            }
            File[] own = photoDir.listFiles();
            if (own != null) {
                for (File f : own) files.add(f.getAbsolutePath());
            }
            zips[size] = new File(zipDir, base + suffix[size] + ".zip");
            if (zips[size].exists()) zips[size].delete();
            boolean ok = KmlLoader.zipFiles(files, zips[size].getAbsolutePath());
            FileNames.deletePath(photoDir.getAbsolutePath());
            if (!ok) return null;
        }
        return zips;
    }

    /**
     * Writes the folder folderId and its subfolders as JSON to rootPath/folderName/jsonName (see
     * FolderTree.writeFolder); ids receives the folder ids written. type 0, 1 or 2 is the kind of
     * items the folder holds.
     */
    FileNames.StringResult exportJson(String jsonName, String folderName, String rootPath, int folderId,
                                      HashMap<Integer, Boolean> ids, int type) {
        File dir = outputDir(rootPath, folderName);
        File file = new File(dir, jsonName);
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            app().trackStore.categoryTable.writeFolder(bw, folderId, ids, type);
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            return new FileNames.StringResult(false, "");
        }
        return new FileNames.StringResult(true, file.getAbsolutePath());
    }

    /**
     * A copy of the track with its own point list and points.
     */
    Track duplicate(Track t) {
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
        if (t.points != null) {
            for (TrackPoint p : t.points) {
                points.add(new TrackPoint(p.latitude, p.longitude, p.altitude, p.heading, p.speed, p.time, p.accuracy,
                        p.name, p.reading, p.memo, p.icon, p.flags, p.comment));
            }
        }
        FileNames.DoublePair origin = t.origin == null ? null : new FileNames.DoublePair(t.origin.first, t.origin.second);
        return new Track(t.selected, t.visible, t.category, t.type, t.hasTimestamps, t.fileName, t.loaded, t.name,
                t.red, t.green, t.blue, t.alpha, t.lineWidth, t.startTime, t.endTime, t.memo, t.rate, t.length,
                t.pointCount, origin, points);
    }

    private File outputDir(String rootPath, String folderName) {
        File root = rootPath.equals("") ? new File(cacheRoot()) : new File(rootPath);
        File dir = folderName.equals("") ? root : new File(root, folderName);
        dir.mkdirs();
        return dir;
    }

    /**
     * photoDir, when given, receives copies of the waypoints' photos (scaled to photoSize pixels
     * on the longest side unless photoSize is 0), which are then linked by file name.
     */
    private boolean writeGpxFile(File file, ArrayList<Integer> indexes, int type, boolean withFolders, File photoDir,
                                 int photoSize, ProgressDialog dialog) {
        TrackStore store = app().trackStore;
        StringBuilder sb = new StringBuilder();
        appendHeader(sb, 1);
        for (int i = 0; i < indexes.size(); i++) {
            int index = indexes.get(i);
            if (type == 2) {
                if (index < 0 || index >= store.waypoints.size()) continue;
                appendWaypoint(sb, store.waypoints.get(index), withFolders, photoSize, photoDir);
            } else {
                if (index < 0 || index >= store.tracks.size()) continue;
                boolean wasLoaded = store.tracks.get(index).loaded;
                store.ensureLoaded(index);
                appendTrack(sb, store.tracks.get(index), withFolders);
                if (!wasLoaded) store.unloadTrackPoints(index);
            }
            showProgress(dialog, i + 1, indexes.size());
        }
        sb.append("</gpx>\n");
        return writeText(file, sb.toString());
    }

    private static boolean writeText(File file, String text) {
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            bw.write(text);
            bw.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void showProgress(final ProgressDialog dialog, final int done, final int total) {
        if (dialog == null || total <= 0) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dialog.getDialog() != null) {
                    dialog.setProgress(done * 100 / total);
                    dialog.setCountText(null, String.format(Locale.US, "%d / %d", done, total));
                }
            }
        });
    }

    private static <T> void postResult(final ResultCallback<T> callback, final T result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    private static void appendHeader(StringBuilder sb, int version) {
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (version == 0) {
            sb.append("<gpx version=\"1.0\" creator=\"gpx export\" xmlns=\"http://www.topografix.com/GPX/1/0\">\n");
        } else {
            sb.append("<gpx version=\"1.1\" creator=\"gpx export\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        }
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String utc(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(time));
    }

    private static void appendText(StringBuilder sb, String tag, String value) {
        if (value != null && !value.equals("")) sb.append("<").append(tag).append(">").append(esc(value)).append("</").append(tag).append(">\n");
    }

    /** Altitudes at or below -9999 and times of 0 or less mean "none" and are left out. */
    private static void appendPointBody(StringBuilder sb, double altitude, long time) {
        if (altitude > -9999.0) sb.append(String.format(Locale.US, "<ele>%.2f</ele>\n", altitude));
        if (time > 0) sb.append("<time>").append(utc(time)).append("</time>\n");
    }

    private void appendWaypoint(StringBuilder sb, Waypoint w, boolean withFolders, int photoSize, File photoDir) {
        sb.append(String.format(Locale.US, "<wpt lat=\"%.8f\" lon=\"%.8f\">\n", w.latitude, w.longitude));
        appendPointBody(sb, w.altitude, w.time);
        appendText(sb, "name", w.name);
        appendText(sb, "cmt", w.comment);
        appendText(sb, "desc", w.memo);
        if (w.attachments != null) {
            for (PhotoLink photo : w.attachments) {
                String href = photo.name;
                if (photoDir != null) href = copyPhoto(photo.name, photoDir, photoSize);
                if (href != null && !href.equals("")) sb.append("<link href=\"").append(esc(href)).append("\"/>\n");
            }
        }
        sb.append(String.format(Locale.US, "<sym>%d</sym>\n", w.icon));
        sb.append("<extensions>\n");
        appendText(sb, "reading", w.reading);
        if (withFolders) sb.append(String.format(Locale.US, "<folder>%d</folder>\n", w.category));
        sb.append("</extensions>\n");
        sb.append("</wpt>\n");
    }

    private static void appendTrack(StringBuilder sb, Track t, boolean withFolders) {
        boolean route = t.type == 1;
        sb.append(route ? "<rte>\n" : "<trk>\n");
        appendText(sb, "name", t.name);
        appendText(sb, "desc", t.memo);
        sb.append("<extensions>\n");
        sb.append(String.format(Locale.US, "<color>%02X%02X%02X%02X</color>\n", t.alpha & 0xFF, t.red & 0xFF, t.green & 0xFF, t.blue & 0xFF));
        sb.append(String.format(Locale.US, "<width>%d</width>\n", t.lineWidth));
        if (withFolders) sb.append(String.format(Locale.US, "<folder>%d</folder>\n", t.category));
        sb.append("</extensions>\n");
        if (!route) sb.append("<trkseg>\n");
        ArrayList<TrackPoint> points = t.points == null ? new ArrayList<TrackPoint>() : t.points;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint p = points.get(i);
            sb.append(String.format(Locale.US, route ? "<rtept lat=\"%.8f\" lon=\"%.8f\">\n" : "<trkpt lat=\"%.8f\" lon=\"%.8f\">\n", p.latitude, p.longitude));
            appendPointBody(sb, p.altitude, p.time);
            appendText(sb, "name", p.name);
            appendText(sb, "cmt", p.comment);
            appendText(sb, "desc", p.memo);
            if (route) sb.append(String.format(Locale.US, "<sym>%d</sym>\n", p.icon));
            sb.append(route ? "</rtept>\n" : "</trkpt>\n");
            // flag 0x2 ends a segment
            if (!route && (p.flags & 0x2) == 0x2 && i < points.size() - 1) sb.append("</trkseg>\n<trkseg>\n");
        }
        if (!route) sb.append("</trkseg>\n");
        sb.append(route ? "</rte>\n" : "</trk>\n");
    }

    /**
     * Copies a photo (a file path or a content URI) into dir, scaled when size is not 0, and
     * returns its file name there, or null when it cannot be read.
     */
    private String copyPhoto(String path, File dir, int size) {
        byte[] bytes = readPhoto(path);
        if (bytes == null) return null;
        String name = new File(Uri.parse(path).getPath() == null ? path : Uri.parse(path).getPath()).getName();
        if (name.equals("") || !name.contains(".")) name = name + ".jpg";
        File out = new File(dir, name);
        try {
            FileOutputStream fos = new FileOutputStream(out);
            if (size > 0) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                int longest = Math.max(opt.outWidth, opt.outHeight);
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bm != null && longest > size) {
                    float scale = (float) size / longest;
                    bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(opt.outWidth * scale)),
                            Math.max(1, Math.round(opt.outHeight * scale)), true);
                }
                if (bm != null) {
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                } else {
                    fos.write(bytes);
                }
            } else {
                fos.write(bytes);
            }
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return name;
    }

    private byte[] readPhoto(String path) {
        try {
            InputStream in;
            if (path.startsWith("content:") || path.startsWith("file:")) {
                in = context.getContentResolver().openInputStream(Uri.parse(path));
            } else {
                in = new FileInputStream(path);
            }
            if (in == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- reading

    /**
     * Reads a GPX file, or a zip holding one, into tracks, routes and waypoints, replacing what an
     * earlier load read. A zip is extracted to tempPath; a .json in it is imported into the folder
     * tree first, and items then go to the folders their folder id names. Photo links that name a
     * file of the zip point to the extracted file.
     */
    void load(Uri uri) {
        clear();
        folderEnabled = false;
        tempPath = "";
        sourceFile = null;
        File local = new File(context.getCacheDir(), IMPORT_DIR + ".src");
        if (!KmlLoader.copyUriToFile(uri, local)) return;
        File gpx = local;
        if (isZip(local)) {
            File dir = new File(context.getCacheDir(), IMPORT_DIR);
            FileNames.deletePath(dir.getAbsolutePath());
            dir.mkdirs();
            if (!KmlLoader.extractZipFile(local.getAbsolutePath(), dir.getAbsolutePath())
                    && !KmlLoader.extractZipStream(local.getAbsolutePath(), dir.getAbsolutePath())) {
                return;
            }
            tempPath = dir.getAbsolutePath();
            gpx = null;
            File json = null;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String n = f.getName().toLowerCase(Locale.US);
                    if (gpx == null && n.endsWith(".gpx")) gpx = f;
                    if (json == null && n.endsWith(".json")) json = f;
                }
            }
            if (gpx == null) return;
            if (json != null) {
                String text = readText(json);
                if (text != null) {
                    folderEnabled = app().trackStore.categoryTable.importJson(text, gpx.getName());
                }
            }
        }
        sourceFile = gpx;
        parse(gpx, tracks, routes, waypoints);
        setStatus();
    }

    /**
     * Reads the points of track (type 0) or route (type 1) number index again from the file of
     * the last load, when they are not in memory.
     */
    void loadPoints(int index, int type) {
        ArrayList<Track> list = type == 0 ? tracks : routes;
        if (index < 0 || index >= list.size() || list.get(index).loaded || sourceFile == null) return;
        ArrayList<Track> t = new ArrayList<Track>();
        ArrayList<Track> r = new ArrayList<Track>();
        parse(sourceFile, t, r, new ArrayList<Waypoint>());
        ArrayList<Track> again = type == 0 ? t : r;
        if (index < again.size()) {
            list.get(index).points = again.get(index).points;
            list.get(index).pointCount = list.get(index).points.size();
            list.get(index).loaded = true;
        }
    }

    /**
     * Forgets the items read; extracted files are kept. The indexes stay: TrackStore.importTrackPack
     * clears the pack after filling them, and the import dialog reads them afterwards.
     */
    void clear() {
        tracks.clear();
        routes.clear();
        waypoints.clear();
    }

    /**
     * clear(), and the files of the last load are deleted too.
     */
    void release() {
        clear();
        if (!tempPath.equals("")) FileNames.deletePath(tempPath);
        tempPath = "";
        new File(context.getCacheDir(), IMPORT_DIR + ".src").delete();
        sourceFile = null;
    }

    private static boolean isZip(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            int a = in.read();
            int b = in.read();
            in.close();
            return a == 'P' && b == 'K';
        } catch (Exception e) {
            return false;
        }
    }

    private static String readText(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private void setStatus() {
        final TextView view = statusView != null ? statusView : countView;
        if (view == null) return;
        final String text = String.format(Locale.US, "%d / %d / %d", tracks.size(), routes.size(), waypoints.size());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    /** Folder id of an item as read, mapped through the folders an imported .json created. */
    private int folderFor(int id, int root) {
        if (id < 0) return root;
        if (folderEnabled) {
            FolderTree tree = app().trackStore.categoryTable;
            if (tree.folders.containsKey(id) && tree.folders.get(id).itemId >= 0) return tree.folders.get(id).itemId;
            int imported = root == 1 ? tree.wptRootId : root == 2 ? tree.rteRootId : tree.trkRootId;
            return imported > 0 ? imported : root;
        }
        return root;
    }

    private static long parseTime(String s) {
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};
        for (String p : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(s.trim()).getTime();
            } catch (Exception e) {
                // next pattern
            }
        }
        return 0L;
    }

    private static double parseDouble(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private Track newTrack(int type) {
        SettingsStore settings = SettingsStore.getInstance();
        return new Track(false, true, type == 0 ? 3 : 2, type, false, "", true, "", (byte) 0xFF, (byte) 0x00,
                (byte) 0x00, (byte) 0x80, settings.defaultLineWidth, 0L, 0L, "", 0, 0.0, 0,
                new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
    }

    /**
     * Fills the track's times, length and count from its points, and speeds in metres per second
     * from neighbouring points with times.
     */
    private static void finishTrack(Track t, GeoCalculator geo) {
        ArrayList<TrackPoint> p = t.points;
        t.pointCount = p.size();
        double length = 0.0;
        for (int i = 0; i < p.size(); i++) {
            if (i > 0) {
                double d = geo.distance(p.get(i - 1).latitude, p.get(i - 1).longitude, p.get(i).latitude, p.get(i).longitude);
                length += d;
                long dt = p.get(i).time - p.get(i - 1).time;
                if (p.get(i).speed < 0 && dt > 0) p.get(i).speed = d / (dt / 1000.0);
            } else if (p.get(i).speed < 0) {
                p.get(i).speed = 0;
            }
            if (p.get(i).time > 0) t.hasTimestamps = true;
        }
        t.length = length;
        if (p.size() > 0) {
            t.startTime = p.get(0).time;
            t.endTime = p.get(p.size() - 1).time;
        }
    }

    private void parse(File file, ArrayList<Track> outTracks, ArrayList<Track> outRoutes, ArrayList<Waypoint> outWaypoints) {
        GeoCalculator geo = new GeoCalculator();
        // each item gets its own point file name, as the KML and GDB imports give theirs
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        stamp.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String now = stamp.format(new Date());
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser xp = Xml.newPullParser();
            xp.setInput(in, null);
            Track track = null;
            Waypoint wpt = null;
            TrackPoint point = null;
            ArrayList<PhotoLink> photos = new ArrayList<PhotoLink>();
            String text = "";
            int event = xp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = xp.getName();
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    if (tag.equals("trk") || tag.equals("rte")) {
                        track = newTrack(tag.equals("trk") ? 0 : 1);
                    } else if (tag.equals("wpt")) {
                        wpt = new Waypoint(false, true, 1, "", "", "", parseDouble(xp.getAttributeValue(null, "lat"), 0.0),
                                parseDouble(xp.getAttributeValue(null, "lon"), 0.0), -9999.0, -9999.0, 0L, -1.0, -1.0,
                                903001, false, "", null);
                        photos.clear();
                    } else if (tag.equals("trkpt") || tag.equals("rtept")) {
                        point = new TrackPoint(parseDouble(xp.getAttributeValue(null, "lat"), 0.0),
                                parseDouble(xp.getAttributeValue(null, "lon"), 0.0), -9999.0, -9999.0, -9999.0, 0L, -1,
                                "", "", "", tag.equals("rtept") ? 903001 : -1, (byte) 0, "");
                    } else if (tag.equals("link") && wpt != null) {
                        String href = xp.getAttributeValue(null, "href");
                        if (href != null && !href.equals("")) {
                            if (!tempPath.equals("") && !href.contains(":") && new File(tempPath, href).exists()) {
                                href = new File(tempPath, href).getAbsolutePath();
                            }
                            photos.add(new PhotoLink(href, 0L));
                        }
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text += xp.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    String v = text.trim();
                    if (point != null) {
                        if (tag.equals("ele")) point.altitude = parseDouble(v, -9999.0);
                        else if (tag.equals("time")) point.time = parseTime(v);
                        else if (tag.equals("name")) point.name = v;
                        else if (tag.equals("cmt")) point.comment = v;
                        else if (tag.equals("desc")) point.memo = v;
                        else if (tag.equals("sym")) point.icon = parseInt(v, point.icon);
                        else if (tag.equals("trkpt") || tag.equals("rtept")) {
                            if (track != null) track.points.add(point);
                            point = null;
                        }
                    } else if (wpt != null) {
                        if (tag.equals("ele")) wpt.altitude = parseDouble(v, -9999.0);
                        else if (tag.equals("time")) wpt.time = parseTime(v);
                        else if (tag.equals("name")) wpt.name = v;
                        else if (tag.equals("cmt")) wpt.comment = v;
                        else if (tag.equals("desc")) wpt.memo = v;
                        else if (tag.equals("sym")) wpt.icon = parseInt(v, wpt.icon);
                        else if (tag.equals("reading")) wpt.reading = v;
                        else if (tag.equals("folder")) wpt.category = folderFor(parseInt(v, -1), 1);
                        else if (tag.equals("wpt")) {
                            if (photos.size() > 0) wpt.attachments = photos.toArray(new PhotoLink[0]);
                            outWaypoints.add(wpt);
                            wpt = null;
                        }
                    } else if (track != null) {
                        if (tag.equals("name")) track.name = v;
                        else if (tag.equals("desc")) track.memo = v;
                        else if (tag.equals("width")) track.lineWidth = parseInt(v, track.lineWidth);
                        else if (tag.equals("folder")) track.category = folderFor(parseInt(v, -1), track.type == 0 ? 3 : 2);
                        else if (tag.equals("color") && v.matches("[0-9A-Fa-f]{8}")) {
                            long c = Long.parseLong(v, 16);
                            track.alpha = (byte) (c >> 24);
                            track.red = (byte) (c >> 16);
                            track.green = (byte) (c >> 8);
                            track.blue = (byte) c;
                        } else if (tag.equals("trkseg")) {
                            // the last point of a segment carries the segment-end flag
                            if (track.points.size() > 0) {
                                TrackPoint last = track.points.get(track.points.size() - 1);
                                last.flags = (byte) (last.flags | 0x2);
                            }
                        } else if (tag.equals("trk") || tag.equals("rte")) {
                            finishTrack(track, geo);
                            ArrayList<Track> out = track.type == 0 ? outTracks : outRoutes;
                            track.fileName = app().trackStore.uniqueTrackName((track.type == 0 ? "T" : "R") + now + "IMP" + out.size()) + ".trk";
                            out.add(track);
                            track = null;
                        }
                    }
                    text = "";
                }
                event = xp.next();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
