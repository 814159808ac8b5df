/*
 * Reads KML documents into waypoint, track and route lists, and writes stored waypoints, tracks
 * and routes back out as KML files shared through a content URI. parseKml drives an XmlPullParser
 * and calls startElement, characters and endElement in document order. Those three methods work as
 * a small state machine over the shared fields state and currentTag and the current* scratch
 * objects. Finished placemarks are appended to the public waypoints and tracks lists, and a folder
 * whose waypoint count equals the first track's point count is folded into one route. Export
 * builds each item as a string (waypointToPlacemark, trackToPlacemark, trackToGxTrack,
 * trackToPointsFolder); exportAsync streams these on a dedicated HandlerThread, and createShareUri
 * writes a ready fragment synchronously. Parse state lives in instance fields, so one instance
 * must not run two parses at once.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KmlExporter {

    /**
     * Parser states held in state. startElement sets POINT, TRACK or PLACEMARK; endElement acts
     * only while the state is TRACK, POINT or NONE, and returns to NONE after handling a Placemark
     * or a route Folder. These are plain instance fields, not static constants.
     */
    private int STATE_POINT = 0;
    private int STATE_LINE = 1;
    private int STATE_FOLDER = 2;
    private int STATE_TRACK = 3;
    private int STATE_DOCUMENT = 4;
    private int STATE_PLACEMARK = 5;
    private int STATE_NONE = 99;
    /**
     * Subdirectory of the app cache directory that receives exported files; exportAsync deletes
     * and recreates it before each export.
     */
    private String cacheDirName = "kml";

    private SettingsStore settings = SettingsStore.getInstance();
    /**
     * URI of the document being parsed, kept so endElement can derive a fallback track or route
     * name from its last path segment.
     */
    private Uri currentUri = null;

    /**
     * Parse results. reset replaces these list objects at the start of each parse, so a reference
     * taken before that keeps the previous contents.
     */
    public ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
    public ArrayList<Track> tracks = new ArrayList<Track>();
    public ArrayList<Track> routes = new ArrayList<Track>();

    private int state = STATE_NONE;
    /**
     * Lower-case name of the most recent text-bearing start tag, used by characters to decide
     * where text goes. startElement clears it on every other start tag, so text of unlisted
     * elements is ignored. It is not cleared on end tags, which works because parseKml only
     * delivers text that directly follows a start tag.
     */
    private String currentTag = "emptytag";

    /**
     * Set on an ExtendedData start tag. Nothing in this class sets it back to false, so once any
     * ExtendedData has been seen it stays true for the life of the instance.
     */
    private boolean inExtendedData = false;
    /**
     * Set when a Data element named IconNumber is seen, and consumed by the next value text, which
     * becomes currentPoint.icon. The Data check only runs if the parser reports text right after
     * the Data start tag, such as the newline this class writes after it.
     */
    private boolean iconNumberPending = false;

    // KMLでの複数トラックセグメントに対応するフラグとしてのメンバ
    private boolean inMultiTrack = false;
    /**
     * multiTrackStarted is set once the first gx:Track inside a gx:MultiTrack has created the
     * track, so later gx:Track elements become segments of that same track. newSegment marks that
     * the next gx:coord starts a segment and gets flags 1.
     */
    private boolean multiTrackStarted = false;
    private boolean newSegment = false;

    /**
     * Waypoint being built for the current Point. The -9999.0 coordinates are sentinels that
     * isValidLatLon rejects, so a Point with no parseable coordinates is dropped when its
     * Placemark ends.
     */
    private Waypoint currentWaypoint = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, (long)0, -1.0, -1.0, -1, false, "", null);
    /**
     * Track collecting points for the current LineString or gx:Track; startElement replaces it
     * when a new geometry starts.
     */
    private Track currentTrack = new Track(false, false, 3, 0, true, "", true, "", (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x80, settings.defaultLineWidth, (long)0, (long)0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
    /**
     * Holds only timestamps parsed from when elements, one placeholder TrackPoint per successfully
     * parsed date. At the end of the Placemark they are copied onto currentTrack's points by
     * position.
     */
    private Track currentTimes = new Track(false, false, 3, 0, true, "", true, "", (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x80, settings.defaultLineWidth, (long) 0, (long) 0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
    /**
     * Scratch holder for the Placemark's name, description and icon number, not a position. It is
     * reset at each Placemark start and copied onto the finished track or waypoint.
     */
    private TrackPoint currentPoint = new TrackPoint(-9999.0, -9999.0, -9999.0, -9999.0, -9999.0, (long)0, -1, "", "", "", 1, (byte)0, "");
    /**
     * Holds the colour bytes and line width read inside the current Placemark; startElement resets
     * it at each Placemark start, so styles do not carry over between placemarks.
     */
    private Track currentStyle = new Track(false, false, 3, 0, true, "", true, "", (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x80, settings.defaultLineWidth, (long)0, (long)0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
    /**
     * Route built when a folder closes with matching waypoint and track counts; a new object is
     * created for each route, so earlier routes in the list are not changed.
     */
    private Track folderRoute = new Track(false, false, 2, 1, false, "", true, "", (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x80, settings.defaultLineWidth, (long) 0, (long) 0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
    /**
     * Icon value passed to every TrackPoint created during parsing.
     */
    private Byte defaultIcon = (byte)0;

    /**
     * Application object whose dataManager supplies stored waypoints and tracks for export and
     * computes track lengths during import.
     */
    SuperDemApplication app = null;
    private Context context = null;

    /**
     * Optional label. When set, parsing posts a start message and running counts to it through the
     * main looper.
     */
    TextView statusView = null;

    // 外部に公開する変数
    public ArrayList<Integer> selectedWaypoints = new ArrayList<Integer>();
    public ArrayList<Integer> selectedTracks = new ArrayList<Integer>();
    public ArrayList<Integer> selectedRoutes = new ArrayList<Integer>();

    // 日付の解析で順に試すフォーマット
    private final String[] DATE_PATTERNS =
    { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "EEE, dd MMM yyyy HH:mm:ss Z"};

    /**
     * Single background thread for exportAsync; Runnables posted to workerHandler run one after
     * another in posting order.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * The context must be an Activity, because the application object is obtained through that
     * cast. The worker thread is started here and reused by every later exportAsync call on this
     * instance.
     */
    public KmlExporter(Context context){
        app = (SuperDemApplication)((Activity)context).getApplication();
        this.context = context;
        workerThread = new HandlerThread("kmlThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Returns the route styles followed by a Routes folder around src. The StyleMap id route is
     * what the point placemarks from trackToPointsFolder reference with #route, switching to
     * route_h, drawn at 1.2 times size, on highlight. The result is a Document child, so it still
     * needs the header and footer that createShareUri adds.
     */
    String wrapRoutes(String src){
        String s = "";

        s += "<Style id=\"route_n\">\n";
        s += "<IconStyle>\n";
        s += "<Icon>\n";
        s += "<href>http://maps.google.com/mapfiles/kml/paddle/blu-blank.png</href>";
        s += "</Icon>\n";
        s += "</IconStyle>\n";
        s += "</Style>\n";
        s += "<StyleMap id=\"route\">\n";
        s += "<Pair>\n";
        s += "<key>normal</key>\n";
        s += "<styleUrl>#route_n</styleUrl>\n";
        s += "</Pair>\n";
        s += "<Pair>\n";
        s += "<key>highlight</key>\n";
        s += "<styleUrl>#route_h</styleUrl>\n";
        s += "</Pair>\n";
        s += "</StyleMap>\n";
        s += "<Style id=\"route_h\">\n";
        s += "<IconStyle>\n";
        s += "<scale>1.2</scale>\n";
        s += "<Icon>\n";
        s += "<href>http://maps.google.com/mapfiles/kml/paddle/blu-blank.png</href>\n";
        s += "</Icon>\n";
        s += "</IconStyle>\n";
        s += "</Style>\n";

        // フォルダ
        s += "<Folder>\n";
        s += "<name>Routes</name>\n";
        s += src;
        s += "</Folder>\n";

        return s;
    }

    /**
     * Wraps already-built track placemarks in a Tracks folder. No shared style is defined because
     * each track placemark carries its own inline Style.
     */
    String wrapTracks(String src){
        String s = "";

        // フォルダ
        s += "<Folder>\n";
        s += "<name>Tracks</name>\n";
        s += src;
        s += "</Folder>\n";

        return s;
    }

    /**
     * Same shape as wrapRoutes, but defines the waypoint StyleMap that waypointToPlacemark
     * references with #waypoint.
     */
    String wrapWaypoints(String src){
        String s = "";

        s += "<Style id=\"waypoint_n\">\n";
        s += "<IconStyle>\n";
        s += "<Icon>\n";
        s += "<href>http://maps.google.com/mapfiles/kml/shapes/flag.png</href>";
        s += "</Icon>\n";
        s += "</IconStyle>\n";
        s += "</Style>\n";
        s += "<StyleMap id=\"waypoint\">\n";
        s += "<Pair>\n";
        s += "<key>normal</key>\n";
        s += "<styleUrl>#waypoint_n</styleUrl>\n";
        s += "</Pair>\n";
        s += "<Pair>\n";
        s += "<key>highlight</key>\n";
        s += "<styleUrl>#waypoint_h</styleUrl>\n";
        s += "</Pair>\n";
        s += "</StyleMap>\n";
        s += "<Style id=\"waypoint_h\">\n";
        s += "<IconStyle>\n";
        s += "<scale>1.2</scale>\n";
        s += "<Icon>\n";
        s += "<href>http://maps.google.com/mapfiles/kml/shapes/flag.png</href>\n";
        s += "</Icon>\n";
        s += "</IconStyle>\n";
        s += "</Style>\n";

        // フォルダ
        s += "<Folder>\n";
        s += "<name>Waypoints</name>\n";
        s += src;
        s += "</Folder>\n";

        return s;
    }

    /**
     * Fills in speeds only where a point's speed is negative, from the distance to the previous
     * point divided by the time gap in seconds. Example: two points 10000 ms apart with a distance
     * of 50 give 50 / 10 = 5 per second. The first point of each track with a negative speed gets
     * 0.
     */
    void computeSpeeds(ArrayList<Track> tr){
        GeoCalculator gm = new GeoCalculator();

        for(int j=0; j<tr.size(); j++){	// トラックの数
            for(int i=0; i<tr.get(j).points.size(); i++){	// ポイントの数
                // Points that already carry a non-negative speed are left as they are; the
                // previous point is used for the distance whether or not its own speed was
                // computed.
                if(tr.get(j).points.get(i).speed < 0){
                    if(i != 0)
                    {
                        double d = gm.distance(tr.get(j).points.get(i - 1).latitude, tr.get(j).points.get(i - 1).longitude, tr.get(j).points.get(i).latitude, tr.get(j).points.get(i).longitude);
                        double t = (tr.get(j).points.get(i).time - tr.get(j).points.get(i - 1).time);
                        // With a zero or negative time gap the speed stays negative, which also
                        // avoids a division by zero. Points that share a timestamp, as points
                        // created within the same millisecond during import can, hit this case.
                        if(t > 0)    // 時間差がない場合は速度を設定しない
                        {
                            double speed = d / (t/(double)1000);
                            if(speed >= 9000)	speed = 0;	// 9000以上の場合は0とする
                            tr.get(j).points.get(i).speed = speed;
                        }
                    }
                    else {
                        tr.get(j).points.get(i).speed = 0;
                    }
                }
            }
        }
    }

    /**
     * Bounds are inclusive, so the poles and ±180 pass; the -9999.0 sentinel fails both checks.
     */
    boolean isValidLatLon(double lat, double lon){
        return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    /**
     * Returns an empty string for empty input, so the caller writes an empty element instead of an
     * empty CDATA section. \p{C} covers control, format, private-use, unassigned and surrogate
     * code points, so newlines and tabs inside names and memos are removed as well.
     */
    String cdata(String src){
        String s = "";

        if(src.equals(""))	return s;

        // 制御文字を除去してCDATAセクションで囲む
        src = src.replaceAll("\\p{C}", "");
        s += "<![CDATA[";
        s += src;
        s += "]]>";

        return s;
    }

    /**
     * Serializes a track as one Placemark with an inline line style and a LineString. Point times
     * are not written, so this form loses the timestamps that trackToGxTrack keeps.
     */
    String trackToPlacemark(Track t){
        String s = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        s += "<Placemark>\n";
        s += "<name>";
        s += cdata(t.name);
        s += "</name>\n";
        // トラックの説明
        if(!t.memo.equals("")){
            s += "<description>";
            s += cdata(t.memo);
            s += "</description>\n";
        }

        s += "<Style>\n";
        s += "<LineStyle>\n";
        s += "<color>";
        // Colour goes out in KML's aabbggrr order, the same order the color case in characters
        // reads back. %02X on a negative byte prints its unsigned value, so alpha 0xFF, blue 0x00,
        // green 0x80, red 0x00 gives FF008000.
        s += String.format(Locale.US, "%02X", t.alpha);
        s += String.format(Locale.US, "%02X", t.blue);
        s += String.format(Locale.US, "%02X", t.green);
        s += String.format(Locale.US, "%02X", t.red);
        s += "</color>\n";
        s += "<width>";
        s += String.format(Locale.US, "%d", t.lineWidth);
        s += "</width>\n";
        s += "</LineStyle>\n";
        s += "<IconStyle>\n";
        s += "<Icon>\n";
        s += "<href>http://maps.google.com/mapfiles/kml/shapes/track.png</href>\n";
        s += "</Icon>\n";
        s += "</IconStyle>\n";
        s += "</Style>\n";

        // The LineStyle Data element is written as a fixed value of 1; the parser in this class
        // does not read it, because only a Data named IconNumber arms the value handling.
        s += "<ExtendedData>\n";
        s += "<Data name=\"LineStyle\">\n";
        s += "<value>1</value>\n";
        s += "</Data>\n";
        s += "</ExtendedData>\n";

        s += "<LineString>\n";
        s += "<tessellate>1</tessellate>\n";
        // Each coordinate tuple is longitude,latitude,altitude with six decimals, one per line,
        // matching how the coordinates case in characters splits on whitespace and then commas.
        s += "<coordinates>\n";

        for(int i=0; i<t.points.size(); i++){
            double altitude = t.points.get(i).altitude;
            // The -9999 sentinel for an unknown altitude is written as 0, so a re-imported track
            // shows altitude 0, not unknown.
            if (altitude <= -9999)
            {
                altitude = 0;
            }
            s += String.format(Locale.US, "%.6f", t.points.get(i).longitude);
            s += ",";
            s += String.format(Locale.US, "%.6f", t.points.get(i).latitude);
            s += ",";
            s += String.format(Locale.US, "%.6f", altitude);

            s += "\n";
        }
        s += "</coordinates>\n";
        s += "</LineString>\n";
        s += "</Placemark>\n";

        return s;
    }

    /**
     * Writes a route as an outer Folder holding a Points subfolder with one styled Point placemark
     * per route point and its icon number, followed by detail, which the caller passes as the
     * track's gx:Track or LineString placemark. This nesting is the shape the folder case in
     * endElement recognizes on import: the waypoints from the Points folder and the single track
     * from detail have equal counts when the outer folder closes.
     */
    String trackToPointsFolder(Track t, String detail){
        String s = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        s += "<Folder>\n";
        s += "<name>";
        s += cdata(t.name);
        s += "</name>\n";
        // トラックの説明
        if(!t.memo.equals("")){
            s += "<description>";
            s += cdata(t.memo);
            s += "</description>\n";
        }
        // 子フォルダを開始
        s += "<Folder>\n";
        s += "<name>";
        s += "Points";
        s += "</name>\n";

        // ポイントのループ
        for(int i=0; i<t.points.size(); i++){
            double altitude = t.points.get(i).altitude;
            int iconNumber = t.points.get(i).icon;
            // 高度があまりにも異常な値の場合、0とする。
            if (altitude <= -9999)
            {
                altitude = 0;
            }

            // Each point placemark uses the #route style, so the route styles from wrapRoutes or
            // the matching header in exportAsync must be in the same document.
            s += "<Placemark>";
            s += "<name>";
            s += cdata(t.points.get(i).name);
            s += "</name>\n";

            // ポイントの説明
            if(!t.points.get(i).memo.equals("")){
                s += "<description>";
                s += cdata(t.points.get(i).memo);
                s += "</description>\n";
            }

            // style
            s += "<styleUrl>#route</styleUrl>\n";

            s += "<Point>\n";
            s += "<coordinates>";
            s += String.format(Locale.US, "%.6f", t.points.get(i).longitude);
            s += ",";
            s += String.format(Locale.US, "%.6f", t.points.get(i).latitude);
            s += ",";
            s += String.format(Locale.US, "%.6f", altitude);
            s += "</coordinates>\n";
            s += "</Point>\n";

            // ポイントのアイコン番号をあらわすextended data
            s += "<ExtendedData>\n";
            s += "<Data name=\"IconNumber\">\n";
            s += "<value>";
            s += String.format(Locale.US, "%d", iconNumber);
            s += "</value>\n";
            s += "</Data>\n";
            s += "</ExtendedData>\n";

            s += "</Placemark>\n";
        }

        s += "</Folder>\n";	// Points: 子フォルダを閉じる
        // detail comes after the Points folder is closed, so the track placemark is a sibling of
        // that folder inside the outer one, which is why the inner folder closes on import before
        // the track is read.
        s += detail;	// Track:
        s += "</Folder>\n";	// 親フォルダを閉じる

        return s;

    }

    /**
     * Serializes a track as a gx:Track: all when elements first, then all gx:coord elements, in
     * the same order and count, because a gx:Track pairs them by position. Times are UTC with a
     * literal Z and no milliseconds, which matches the first pattern parseDate tries; sub-second
     * parts of the stored times are lost.
     */
    String trackToGxTrack(Track t){
        String s = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        s += "<Placemark>\n";
        s += "<name>";
        s += cdata(t.name);
        s += "</name>\n";
        // トラックの説明
        if(!t.memo.equals("")){
            s += "<description>";
            s += cdata(t.memo);
            s += "</description>\n";
        }

        s += "<Style>\n";
        s += "<LineStyle>\n";
        s += "<color>";
        s += String.format(Locale.US, "%02X", t.alpha);
        s += String.format(Locale.US, "%02X", t.blue);
        s += String.format(Locale.US, "%02X", t.green);
        s += String.format(Locale.US, "%02X", t.red);
        s += "</color>\n";
        s += "<width>";
        s += String.format(Locale.US, "%d", t.lineWidth);
        s += "</width>\n";
        s += "</LineStyle>\n";
        s += "<IconStyle>\n";
        s += "<Icon>\n";
        s += "<href>http://maps.google.com/mapfiles/kml/shapes/track.png</href>\n";
        s += "</Icon>\n";
        s += "</IconStyle>\n";
        s += "</Style>\n";

        s += "<ExtendedData>\n";
        s += "<Data name=\"LineStyle\">\n";
        s += "<value>1</value>\n";
        s += "</Data>\n";
        s += "</ExtendedData>\n";

        s += "<gx:Track>\n";

        // ポイントのループ(時刻)
        for(int i=0; i<t.points.size(); i++){
            s += "<when>";
            s += sdf.format(new Date(t.points.get(i).time));
            s += "</when>\n";
        }

        // ポイントのループ(位置)
        for(int i=0; i<t.points.size(); i++){
            double altitude = t.points.get(i).altitude;
            // 高度があまりにも異常な値の場合、0とする。
            if (altitude <= -9999)
            {
                altitude = 0;
            }
            // gx:coord separates longitude, latitude and altitude with single spaces, which the
            // gx:coord case in characters splits on exactly one space.
            s += "<gx:coord>";
            s += String.format(Locale.US, "%.6f", t.points.get(i).longitude);
            s += " ";
            s += String.format(Locale.US, "%.6f", t.points.get(i).latitude);
            s += " ";
            s += String.format(Locale.US, "%.6f", altitude);
            s += "</gx:coord>\n";
        }

        s += "</gx:Track>\n";
        s += "</Placemark>\n";

        return s;
    }

    /**
     * Builds one Point placemark for a waypoint, styled by #waypoint and carrying its icon number
     * as IconNumber ExtendedData, which the Data and value cases in characters read back into the
     * icon on import. The waypoint's time is not written.
     */
    String waypointToPlacemark(Waypoint tp){
        String s = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        double altitude = tp.altitude;
        if(altitude <= -9999)	altitude = 0;	// 高度があまりにも異常な値の場合、0とする。
        int iconNumber = tp.icon;

        s += "<Placemark>";
        s += "<name>" + cdata(tp.name) + "</name>" + "\n";
        if(!tp.memo.equals(""))	s += "<description>" + cdata(tp.memo) + "</description>" + "\n";
        s += "<styleUrl>#waypoint</styleUrl>" + "\n";
        s += "<Point>" + "\n";
        s += "<coordinates>";
        s += String.format(Locale.US, "%.6f", tp.longitude);
        s += ",";
        s += String.format(Locale.US, "%.6f", tp.latitude);
        s += ",";
        s += String.format(Locale.US, "%.6f", altitude);
        s += "</coordinates>" + "\n";
        s += "</Point>" + "\n";
        // ポイントのアイコン番号をあらわすextended data
        s += "<ExtendedData>\n";
        s += "<Data name=\"IconNumber\">\n";
        s += "<value>";
        s += String.format(Locale.US, "%d", iconNumber);
        s += "</value>\n";
        s += "</Data>\n";
        s += "</ExtendedData>\n";
        s += "</Placemark>" + "\n";

        return s;
    }

    /**
     * Reads a KML document from the URI synchronously on the calling thread and fills waypoints,
     * tracks and routes. Returns false if the stream cannot be opened or on a read or XML error.
     */
    boolean parseKml(Uri uri){
        currentUri = uri;
        InputStream in = null;

        try{
            in = context.getContentResolver().openInputStream(uri);
        }
        catch(Exception e){
            return false;
        }

        // Both early returns happen before reset, so a URI that cannot be opened leaves the
        // previous results in the lists.
        if(in == null)	return false;

        BufferedInputStream ii = new BufferedInputStream(in);

        reset();

        // Posting through the main looper keeps the TextView update on the UI thread whichever
        // thread calls this method.
        if(statusView != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    statusView.setText("前処理中");
                }
            });
        }

        boolean ok = true;
        try{
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(ii, "UTF-8");

            int eventType = xpp.getEventType();

            while(eventType != XmlPullParser.END_DOCUMENT){
                if(eventType == XmlPullParser.START_TAG){
                    // Attributes are copied into a map because characters needs them after the
                    // parser has moved on to the text event.
                    HashMap<String, String> attrs = new HashMap<String, String>();

                    for(int i = 0; i < xpp.getAttributeCount(); i++){
                        attrs.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                    }

                    // The prefix is joined back on, so gx:Track arrives as the same string whether
                    // the parser splits prefixes off or leaves them in the name.
                    String tag_n = xpp.getPrefix() != null ? xpp.getPrefix() + ":" + xpp.getName() : xpp.getName();

                    startElement(tag_n, attrs);
                    // Only a TEXT event that comes right after a start tag is handed to
                    // characters, with that start tag's attributes. Example: <name>Walk</name>
                    // gives startElement(name), characters(Walk), endElement(name). When the next
                    // event is not text, the loop continues without calling next again, so that
                    // event is handled in the next pass; text after an end tag is never delivered.
                    eventType = xpp.next();

                    if(eventType == XmlPullParser.TEXT){
                        String chars = xpp.getText();
                        characters(chars, attrs);
                    }
                    else{
                        // テキストでなければ読み進めたイベントを次のループで処理する
                        continue;
                    }
                }
                else if(eventType == XmlPullParser.END_TAG){
                    String tag_n = xpp.getPrefix() != null ? xpp.getPrefix() + ":" + xpp.getName() : xpp.getName();
                    endElement(tag_n);
                }

                eventType = xpp.next();
            }

            ii.close();
            in.close();
        }
        catch(IOException | XmlPullParserException e){
            e.printStackTrace();
            ok = false;
            try{
                ii.close();
            }
            catch(IOException e2){
                e2.printStackTrace();
            }
        }

        // On a read or XML error, whatever was parsed so far is kept. On every path, tracks
        // and routes with no points are removed and missing speeds are filled in; false is
        // returned after an error.

        // 要素数0のトラックとルートはリストから除去する
        if(tracks.size() > 0){
            // Iterates from the end so that removing an entry does not shift the indices still to
            // be visited; the same holds for the routes loop below.
            for(int i = tracks.size()-1; i >= 0; i--){
                if(tracks.get(i).points.size() == 0)
                    tracks.remove(i);
            }
        }
        if(routes.size() > 0){
            for(int i = routes.size()-1; i >= 0; i--){
                if(routes.get(i).points.size() == 0)
                    routes.remove(i);
            }
        }

        // Speeds are filled in only after the empty entries are gone, on both lists.
        computeSpeeds(tracks);
        computeSpeeds(routes);

        return ok;
    }

    /**
     * Returns the parser to STATE_NONE and gives it new empty result lists. The multitrack flags,
     * scratch objects and selected* lists are left as they are; startElement resets the
     * per-Placemark ones when the next Placemark starts.
     */
    void reset() {
        state = STATE_NONE;
        waypoints = new ArrayList<Waypoint>();
        tracks = new ArrayList<Track>();
        routes = new ArrayList<Track>();

        waypoints.clear();
        routes.clear();
        tracks.clear();
    }

    /**
     * Handles end tags. A Placemark end commits the pending track in state TRACK or waypoint in
     * state POINT; a Folder end in state NONE may fold the waypoints and the first track into a
     * route. Any other end tag, or a Placemark end in another state, returns early and leaves
     * state unchanged, so the state set by a geometry start survives the end tags of its child
     * elements until the Placemark closes.
     */
    void endElement(String name){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));


        // The fallback name is recomputed from currentUri on every end tag, including tags that
        // are then ignored.
        String filename = "";	// 取り込み元のファイル名

        // currentUriからファイル名を取得
        if(currentUri != null){
            filename = currentUri.getLastPathSegment();

            if(filename != null) {
                // A last segment ending in == or beginning with enc= is not used as a name.
                // Otherwise everything from the first dot on is cut, so walk.kml becomes walk and
                // a.b.kml becomes a.
                if (filename.endsWith("==") || filename.startsWith("enc=")) {
                    filename = "";
                }
                else{
                    int i = filename.indexOf('.');
                    if (i != -1) filename = filename.substring(0, i);
                }
            }
            else{
                filename = "";
            }
        }

        SimpleDateFormat sdfileid = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        sdfileid.setTimeZone(TimeZone.getDefault());	// デフォルトタイムゾーンに合わせて時計表示

        // With no usable name, the fallback is the current local time formatted by sdfileid
        // followed by a fixed suffix.
        if(filename.equals(""))	filename = sdfileid.format(new Date()) + " に取り込み";	// ファイル名付加

        // From here on sdfileid formats in the Asia/Tokyo zone, which is the clock used in the
        // generated .trk file names.
        sdfileid.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        // Tags are matched in lower case, so Placemark and placemark are treated alike.
        name = name.toLowerCase();

        if(state == STATE_TRACK){
            switch(name){
                case "placemark":
                    // multitrackでの　前のセグメントの最終ポイントで切れ目フラグを立てる
                    if(inMultiTrack){
                        if(currentTrack.points.size() > 0){
                            currentTrack.points.get(currentTrack.points.size()-1).flags = 2;
                        }
                    }

                    // The file name is T, the Tokyo timestamp, IMP and the number of tracks
                    // already collected; with two tracks in the list this gives
                    // T<timestamp>IMP2.trk, so tracks finished within the same second still get
                    // different names.
                    currentTrack.fileName = "T" + sdfileid.format(new Date()) + "IMP" + String.format(Locale.US, "%d", tracks.size()) + ".trk";

                    if(!currentPoint.name.equals(""))	currentTrack.name = currentPoint.name;	// 空文字ではないならば上書き
                    // currentTrack starts with an empty name, so the file-derived name is used
                    // whenever the Placemark has no name text.
                    if(currentTrack.name.equals(""))	currentTrack.name = filename;	// タイトルがない場合ファイル名を入れる
                    if(!currentPoint.memo.equals(""))	currentTrack.memo = currentPoint.memo;	// 説明がある場合のみ上書き

                    // Colour and width come from the Placemark's own style text read by
                    // characters; when there is no color or width element, the defaults set on
                    // currentStyle at Placemark start remain.
                    currentTrack.red = currentStyle.red;
                    currentTrack.green = currentStyle.green;
                    currentTrack.blue = currentStyle.blue;
                    currentTrack.alpha = currentStyle.alpha;
                    currentTrack.lineWidth = currentStyle.lineWidth;

                    // 時刻つきトラックの場合、時刻データをトラックにマージする
                    if(currentTimes.points.size() > 0){
                        for(int i=0; i<currentTimes.points.size(); i++){
                            if(i < currentTrack.points.size())
                                currentTrack.points.get(i).time = currentTimes.points.get(i).time;
                        }
                    }

                    // 開始時刻と終了時刻を合わせる
                    if(currentTrack.points.size() > 0){
                        // Start and end come from the first and last point after the merge, so a
                        // LineString track, which has no when elements, gets the parse-time
                        // timestamps of its points.
                        currentTrack.startTime = currentTrack.points.get(0).time;	// 開始時刻
                        currentTrack.endTime = currentTrack.points.get(currentTrack.points.size() - 1).time;	// 終了時刻
                        // 距離も合わせる
                        currentTrack.length = app.dataManager.computeTotalDistance(currentTrack.points);
                    }
                    else{
                        currentTrack.startTime = 0;
                        currentTrack.endTime = 0;
                        currentTrack.length = 0;
                    }

                    // ポイント数も設定する
                    currentTrack.pointCount = currentTrack.points.size();

                    // The track is appended even when it has no points; parseKml removes such
                    // tracks after parsing.
                    tracks.add(currentTrack);

                    if(statusView != null){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                statusView.setText(String.format(Locale.US, "%d", tracks.size()));
                            }
                        });
                    }
                    break;
                default:
                    // Any other end tag returns without touching state, so TRACK stays set until
                    // the Placemark closes.
                    return;
            }
        }
        else if(state == STATE_POINT){

            switch(name){
                case "placemark":
                    // A waypoint is kept only if both coordinates were parsed into range;
                    // otherwise the Placemark is dropped, but the break still returns state to
                    // NONE.
                    if(waypoints.size() < Integer.MAX_VALUE && isValidLatLon(currentWaypoint.latitude, currentWaypoint.longitude)){
                        if(!currentPoint.name.equals(""))	currentWaypoint.name = currentPoint.name;	// タイトルがある場合のみ上書き
                        if(!currentPoint.memo.equals(""))	currentWaypoint.memo = currentPoint.memo;	// 説明がある場合のみ上書き
                        // The icon comes from currentPoint, as set by an IconNumber value in this
                        // Placemark or as reset at the Placemark start.
                        currentWaypoint.icon = currentPoint.icon;
                        waypoints.add(currentWaypoint);
                        if(statusView != null){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    statusView.setText(String.format(Locale.US, "%d", waypoints.size()));
                                }
                            });
                        }
                    }
                    break;
                default:
                    return;
            }
        }
        else if(state == STATE_NONE){
            switch(name){
                case "folder":	// ウェイポイント数が最初のトラックの点数と同じ場合ルートとする
                    // A folder becomes a route when at least one track exists and the waypoint
                    // count equals the first track's point count, the shape trackToPointsFolder
                    // writes. Example: a 4-point route re-imports as 4 waypoints and a 4-point
                    // track, and the outer folder's end turns them into one route. The inner
                    // Points folder closes before its track is read, so with no earlier tracks
                    // that end tag returns without effect.
                    if(tracks.size() >= 1 && waypoints.size() == tracks.get(0).points.size()){
                        folderRoute = new Track(false, false, 2, 1, false, "", true, "", (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x80, settings.defaultLineWidth, (long) 0, (long) 0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
                        folderRoute.points.clear();

                        // Each route point copies position, name, memo and icon from waypoint i
                        // and its time from point i of the first track, so times come back even
                        // though the Point placemarks carry none.
                        for(int i=0; i<waypoints.size(); i++){
                            // 新しいroutePointを設定
                            TrackPoint tr = new TrackPoint(
                                    -9999.0,
                                    -9999.0,
                                    -9999.0,
                                    -9999.0,
                                    -9999.0,
                                    new Date().getTime(),
                                    -1,
                                    "",
                                    "",
                                    "",
                                    -1,
                                    defaultIcon,
                                    "");

                            // 位置情報をコピー
                            tr.latitude = waypoints.get(i).latitude;
                            tr.longitude = waypoints.get(i).longitude;
                            tr.altitude = waypoints.get(i).altitude;

                            // タイトル、詳細、アイコン番号をコピー
                            tr.name = waypoints.get(i).name;
                            tr.memo = waypoints.get(i).memo;
                            tr.icon = waypoints.get(i).icon;

                            // 時刻情報をコピー
                            tr.time = tracks.get(0).points.get(i).time;
                            folderRoute.points.add(tr);
                        }

                        // 色を設定
                        folderRoute.red = tracks.get(0).red;
                        folderRoute.green = tracks.get(0).green;
                        folderRoute.blue = tracks.get(0).blue;
                        folderRoute.alpha = tracks.get(0).alpha;

                        // ファイル名
                        folderRoute.fileName = "R" + sdfileid.format(new Date()) + "IMP" + String.format(Locale.US, "%d", routes.size()) + ".trk";

                        // トラック名
                        if(!tracks.get(0).name.equals(""))	folderRoute.name = tracks.get(0).name;	// 空文字ではないならば上書き
                        if(folderRoute.name.equals(""))	folderRoute.name = filename;	// タイトルがない場合ファイル名を入れる

                        // トラックの説明
                        if(!tracks.get(0).memo.equals(""))	folderRoute.memo = tracks.get(0).memo;	// 説明がある場合のみ上書き

                        // 開始時刻と終了時刻を合わせる
                        if(folderRoute.points.size() > 0){
                            folderRoute.startTime = folderRoute.points.get(0).time;	// 開始時刻
                            folderRoute.endTime = folderRoute.points.get(folderRoute.points.size() - 1).time;	// 終了時刻
                            // 距離も合わせる
                            folderRoute.length = app.dataManager.computeTotalDistance(folderRoute.points);
                        }
                        else{
                            folderRoute.startTime = 0;
                            folderRoute.endTime = 0;
                            folderRoute.length = 0;
                        }

                        // ポイント数も設定する
                        folderRoute.pointCount = folderRoute.points.size();

                        routes.add(folderRoute);

                        // 利用したトラックとウェイポイントの内容を消去
                        waypoints.clear();
                        tracks.clear();
                        if(statusView != null){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    statusView.setText(String.format(Locale.US, "%d", routes.size()));
                                }
                            });
                        }
                    }
                    else{
                        // No route: returning here leaves state at NONE, where it already was.
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
        else{
            return;
        }

        // Reached only after a Placemark in TRACK or POINT state or a route Folder was handled.
        state = STATE_NONE;
    }

    /**
     * Sets the state and fresh scratch objects for the element that starts, and records in
     * currentTag which text-bearing element is open so characters knows where its text belongs.
     * Every start tag logs its name and clears currentTag first.
     */
    void startElement(String name, HashMap<String, String> attrs){
        Log.d("debug", name);
        currentTag = "";
        String name_l = name.toLowerCase();

        if(name_l.equals("placemark")){
            // A Placemark start resets the multitrack flags, the name and memo holder and the
            // style; the track or waypoint itself is created later by its geometry start tag.
            state = STATE_PLACEMARK;
            inMultiTrack = false;
            multiTrackStarted = false;
            currentPoint = new TrackPoint(-9999.0, -9999.0, -9999.0, -9999.0, -9999.0, (long)0, -1, "", "", "", 1, (byte)0, "");
            currentStyle = new Track(false, false, 3, 0, true, "", true, "", (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x80, settings.defaultLineWidth, (long) 0, (long) 0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
        }
        else if(name_l.equals("gx:track")){// 時刻つきトラック
            // 複数セグメントの2番目以降の場合
            if(inMultiTrack && multiTrackStarted){
                // multitrackでの　前のセグメントの最終ポイントで切れ目フラグを立てる
                if(currentTrack.points.size() > 0)
                    currentTrack.points.get(currentTrack.points.size()-1).flags = 2;
            }
            else {
                // The first gx:Track of a Placemark, or any gx:Track outside a MultiTrack, starts
                // a new track and time list. Trace for a MultiTrack with segments A and B: the
                // first gx:Track creates the track and sets multiTrackStarted; A's first
                // coordinate gets flags 1; the second gx:Track marks A's last point with flags 2;
                // B's first coordinate gets flags 1; the Placemark end marks B's last point with
                // flags 2.
                state = STATE_TRACK;

                currentTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x80, settings.defaultLineWidth, (long) 0, (long) 0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
                currentTrack.points.clear();
                currentTimes = new Track(false, false, 3, 0, true, "", true, "", (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x80, settings.defaultLineWidth, (long) 0, (long) 0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
                currentTimes.points.clear();

                // Outside a MultiTrack the method returns here, and the gx:coord case only writes
                // segment flags inside a MultiTrack, so no segment flags are set for a plain
                // gx:Track.
                if(!inMultiTrack)
                    return;

                // 複数セグメントの時、以降のgx:trackは同じトラックのセグメントとして扱う
                multiTrackStarted = true;
            }

            newSegment = true;	// 次に読む座標をセグメントの先頭とする
        }
        else if(name_l.equals("linestring")){	// 経路データ
            // A LineString always starts a fresh track and time list; its points all come from the
            // single coordinates text that follows.
            state = STATE_TRACK;

            currentTrack = new Track(false, false, 3, 0, true, "", true, "", (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x80, settings.defaultLineWidth, (long) 0, (long) 0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
            currentTrack.points.clear();
            currentTimes = new Track(false, false, 3, 0, true, "", true, "", (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x80, settings.defaultLineWidth, (long) 0, (long) 0, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
            currentTimes.points.clear();
        }
        else if(name_l.equals("point")){
            // The waypoint time is set to the moment of parsing; no time element is read for
            // waypoints.
            state = STATE_POINT;
            currentWaypoint = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, new Date().getTime(), -1.0, -1.0, 1, false, "", null);
        }
        else if(
                name_l.equals("name") ||
                        name_l.equals("description") ||
                        name_l.equals("color") ||
                        name_l.equals("data") ||
                        name_l.equals("width") ||
                        name_l.equals("value") ||
                        name_l.equals("when") ||
                        name_l.equals("gx:coord") ||
                        name_l.equals("coordinates")
                ){
            // Only these elements record currentTag; name and description text goes into
            // currentPoint, the rest into style, icon or geometry fields.
            currentTag = name_l;
        }
        else if(name_l.equals("extendeddata")){
            inExtendedData = true;
        }
        else if(name_l.equals("gx:multitrack")){
            // gx:MultiTrack only arms the segment handling; the track itself is created by its
            // first gx:Track.
            inMultiTrack = true;
            multiTrackStarted = false;
        }
    }

    /**
     * Handles the text that directly follows a start tag, keyed by currentTag. Name, description,
     * style and icon text are collected in any state except NONE, so text outside a Placemark is
     * ignored; coordinates and times are used only in TRACK or POINT state.
     */
    void characters(String chars, HashMap<String, String> attrs){

        if(state != STATE_NONE){
            switch(currentTag){
                case "name":{
                    // A text that is only a newline is skipped. Name text is appended, so a second
                    // name element inside the same Placemark is joined onto the first.
                    if(!chars.equals("\n")){
                        currentPoint.name += chars;
                    }
                    break;
                }
                case "description":{
                    if(!chars.equals("\n")){
                        currentPoint.memo += chars;
                    }
                    break;
                }
                // The text must be exactly eight hex digits with nothing around it, and each pair
                // is parsed separately: ff0000ff gives alpha 0xFF, blue 0x00, green 0x00, red
                // 0xFF. A shorter text such as ff00 sets alpha and blue before substring throws,
                // and the other channels keep their values.
                case "color":
                    try {
                        // KMLの色はaabbggrrの順で表現されている
                        currentStyle.alpha = (byte)(Integer.parseInt(chars.substring(0, 2), 16) & 0xff);	// Alpha
                        currentStyle.blue = (byte)(Integer.parseInt(chars.substring(2, 4), 16) & 0xff);	// Blue
                        currentStyle.green = (byte)(Integer.parseInt(chars.substring(4, 6), 16) & 0xff);	// Green
                        currentStyle.red = (byte)(Integer.parseInt(chars.substring(6, 8), 16) & 0xff);	// Red
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "data":
                    // attrs are the Data element's own attributes passed on by parseKml, and the
                    // name comparison ignores case.
                    if(inExtendedData && attrs.containsKey("name") && attrs.get("name").toLowerCase().equals("iconnumber")){
                        iconNumberPending = true;
                    }
                    break;
                case "value":
                    // A value that does not parse as an integer leaves the icon unchanged but
                    // still clears the pending flag, so the next value element is not taken as an
                    // icon.
                    if(iconNumberPending)
                    {
                        // ポイントのアイコン番号を読み込む
                        try{
                            currentPoint.icon = Integer.parseInt(chars);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        iconNumberPending = false;
                    }
                    break;
                case "width":
                    try {
                        // Width must be an integer; a text such as 2.5 fails to parse and the
                        // width stays at the default.
                        currentStyle.lineWidth = Integer.parseInt(chars);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }


        if(state == STATE_TRACK){
            switch(currentTag){
                case "gx:coord":
                    // Split on single spaces: 140.1 36.2 15 gives longitude 140.1, latitude 36.2,
                    // altitude 15. Two spaces in a row produce an empty field, which makes that
                    // field's parse fail.
                    String[] s = chars.split(" ");	// 経度 緯度 高度
                    if(s.length >= 3){
                        TrackPoint c = new TrackPoint(-9999.0,  -9999.0, -9999.0, -9999.0, -9999.0, new Date().getTime(), -1, "","","",-1, defaultIcon, "");	// 仮の値をセット

                        // ポイントの先頭に切れ目フラグを入れる
                        if(inMultiTrack && newSegment){
                            c.flags = 1;
                            newSegment = false;
                        }

                        // Latitude is parsed first; if a field fails, it and the fields after it
                        // keep the -9999.0 sentinel, and the point is still added.
                        try{
                            c.latitude = Double.parseDouble(s[1]);
                            c.longitude = Double.parseDouble(s[0]);
                            c.altitude = Double.parseDouble(s[2]);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }

                        currentTrack.points.add(c);
                    }
                    break;
                case "when":
                    // Each parsed when becomes a placeholder point in currentTimes that holds only
                    // the time; endElement copies these times onto currentTrack's points by
                    // position.
                    TrackPoint c = new TrackPoint(-9999.0,  -9999.0, -9999.0, -9999.0, -9999.0, new Date().getTime(), -1, "","","",-1, defaultIcon, "");	// 位置の為の仮の値をセット
                    Date d = parseDate(chars);
                    if(d != null){
                        c.time = d.getTime();
                        currentTimes.points.add(c);	// currentTimesにセットし、座標データと合成する
                    }
                    break;
                case "coordinates":
                    // 経度,緯度,高度の組が空白、改行、タブ区切りで並んでいる
                    String[] tuples = chars.split("[\\r?\\n \t]+");
                    for(int i=0; i<tuples.length; i++){
                        // [,]+ treats repeated commas as one separator, so 1,,2 has two fields.
                        String[] fields = tuples[i].split("[,]+");	// 経度,緯度,高度
                        if(fields.length >= 3){
                            TrackPoint t = new TrackPoint(-9999.0,  -9999.0, -9999.0, -9999.0, -9999.0, new Date().getTime(), -1, "","","",-1, defaultIcon, "");	// 仮の値をセット

                            try{
                                t.latitude = Double.parseDouble(fields[1]);
                                t.longitude = Double.parseDouble(fields[0]);
                                t.altitude = Double.parseDouble(fields[2]);
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }

                            currentTrack.points.add(t);
                        }
                        else if(fields.length == 2){	// 高度がない場合も取り込む
                            TrackPoint t = new TrackPoint(-9999.0,  -9999.0, -9999.0, -9999.0, -9999.0, new Date().getTime(), -1, "","","",-1, defaultIcon, "");	// 仮の値をセット

                            try{
                                t.latitude = Double.parseDouble(fields[1]);
                                t.longitude = Double.parseDouble(fields[0]);
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }

                            currentTrack.points.add(t);
                        }
                    }
                    break;
            }
        }
        else if(state == STATE_POINT) {
            switch (currentTag) {
                case "coordinates":
                    String[] fields = chars.split(",");	// 経度,緯度,高度
                    // Point coordinates are split on commas only; longitude and latitude are
                    // needed and altitude is optional. "139.7,35.6" has no altitude, so altitude
                    // stays at the sentinel. Whitespace around the numbers
                    // is fine because Double.parseDouble trims it.
                    if(fields.length >= 2){
                        try{
                            currentWaypoint.latitude = Double.parseDouble(fields[1]);
                            currentWaypoint.longitude = Double.parseDouble(fields[0]);
                            if(fields.length >= 3)	currentWaypoint.altitude = Double.parseDouble(fields[2]);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Writes kmlSrc between the XML declaration, the kml root and a Document element into the kml
     * cache subdirectory, then returns a content URI for it from the app's FileProvider authority.
     * Returns null if the file cannot be written. An existing file with the same name is
     * overwritten, and unlike exportAsync the directory is not emptied first.
     */
    Uri createShareUri(String filename, String kmlSrc){
        File cdir = new File(context.getCacheDir(), cacheDirName);
        cdir.mkdirs();
        File fpath = new File(cdir, filename);

        String kmlHeader = "";
        kmlHeader += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        // The gx namespace is declared because trackToGxTrack emits gx:Track and gx:coord.
        kmlHeader += "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n";
        kmlHeader += "<Document>\n";

        String kmlFooter = "";
        kmlFooter += "</Document>\n";
        kmlFooter += "</kml>\n";

        String src = "";
        src += kmlHeader;
        src += kmlSrc;
        src += kmlFooter;

        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(fpath);
            // The writer uses the platform default charset, which on Android is UTF-8, as the
            // declaration states.
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            final BufferedWriter bw = new BufferedWriter(osw);

            bw.write(src);

            bw.flush();
            bw.close();
        }
        catch(Exception e){
            if(fos != null){
                try{
                    fos.close();
                }
                catch(IOException e2){
                    e2.printStackTrace();
                }
            }
            return null;
        }

        return FileProvider.getUriForFile(context, "com.cyratix.superdem.fileprovider", fpath);
    }

    /**
     * Writes the selected items to a KML file on the worker thread and passes the content URI, or
     * null on any failure, to callback, which is called on the worker thread. targets are indices
     * into app.dataManager.waypoints for type 0 and into app.dataManager.tracks for types 1 to 4.
     * Types: 0 waypoints, 1 tracks as gx:Track, 2 tracks as LineString, 3 routes as point folders
     * plus gx:Track, 4 routes as point folders plus LineString; any other value writes an empty
     * Document.
     */
    void exportAsync(String filename, ArrayList<Integer> targets, int type, ProgressDialog dialog, ResultCallback<Uri> callback){
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                File cdir = new File(context.getCacheDir(), cacheDirName);

                try{
                    // The whole kml cache directory is deleted first, so files from earlier
                    // exports or createShareUri calls are removed and only this export's file
                    // remains.
                    FileNames.deletePath(cdir.getAbsolutePath());
                }
                catch(Exception e){
                    if(callback != null)	callback.onResult(null);
                    return;
                }

                cdir.mkdirs();
                File fpath = new File(cdir, filename);

                FileOutputStream fos = null;

                try{
                    fos = new FileOutputStream(fpath);
                }
                catch(Exception e){
                    if(callback != null)	callback.onResult(null);
                    return;
                }

                final BufferedWriter bw;

                try{

                    OutputStreamWriter osw = new OutputStreamWriter(fos);
                    bw = new BufferedWriter(osw);

                    String kmlHeader = "";
                    kmlHeader += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
                    kmlHeader += "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n";
                    kmlHeader += "<Document>\n";

                    bw.write(kmlHeader);

                    // The header repeats the wrapWaypoints styles but leaves the Waypoints folder
                    // open, so placemarks can be streamed one at a time; the folder is closed
                    // after the loop.
                    if(type == 0){	// export for waypoint
                        String kmlHeaderW = "";
                        kmlHeaderW += "<Style id=\"waypoint_n\">\n";
                        kmlHeaderW += "<IconStyle>\n";
                        kmlHeaderW += "<Icon>\n";
                        kmlHeaderW += "<href>http://maps.google.com/mapfiles/kml/shapes/flag.png</href>";
                        kmlHeaderW += "</Icon>\n";
                        kmlHeaderW += "</IconStyle>\n";
                        kmlHeaderW += "</Style>\n";
                        kmlHeaderW += "<StyleMap id=\"waypoint\">\n";
                        kmlHeaderW += "<Pair>\n";
                        kmlHeaderW += "<key>normal</key>\n";
                        kmlHeaderW += "<styleUrl>#waypoint_n</styleUrl>\n";
                        kmlHeaderW += "</Pair>\n";
                        kmlHeaderW += "<Pair>\n";
                        kmlHeaderW += "<key>highlight</key>\n";
                        kmlHeaderW += "<styleUrl>#waypoint_h</styleUrl>\n";
                        kmlHeaderW += "</Pair>\n";
                        kmlHeaderW += "</StyleMap>\n";
                        kmlHeaderW += "<Style id=\"waypoint_h\">\n";
                        kmlHeaderW += "<IconStyle>\n";
                        kmlHeaderW += "<scale>1.2</scale>\n";
                        kmlHeaderW += "<Icon>\n";
                        kmlHeaderW += "<href>http://maps.google.com/mapfiles/kml/shapes/flag.png</href>\n";
                        kmlHeaderW += "</Icon>\n";
                        kmlHeaderW += "</IconStyle>\n";
                        kmlHeaderW += "</Style>\n";
                        kmlHeaderW += "<Folder>\n";
                        kmlHeaderW += "<name>Waypoints</name>\n";

                        bw.write(kmlHeaderW);
                        for(int i=0; i<targets.size(); i++){
                            String s = waypointToPlacemark(app.dataManager.waypoints.get(targets.get(i).intValue()));
                            bw.write(s);
                            if(dialog != null){
                                // Integer percent after each item: with 3 targets the dialog shows
                                // 33, 66 and 100. percent is a fresh local in each iteration, so
                                // each posted Runnable reports its own value. With no targets the
                                // loop body never runs, so the division is never reached.
                                int percent = (i+1) * 100 / targets.size();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setCountText("書き込み中", String.format(Locale.US, "%d%%", percent));
                                        dialog.setProgress(percent);
                                    }
                                });
                            }
                        }

                        String kmlFooterW = "";
                        kmlFooterW += "</Folder>\n";	// Waypointsフォルダを閉じる
                        bw.write(kmlFooterW);
                    }
                    else if(type == 1){
                        String kmlHeaderT = "";
                        kmlHeaderT += "<Folder>\n";
                        kmlHeaderT += "<name>Tracks</name>\n";

                        bw.write(kmlHeaderT);
                        for(int i=0; i<targets.size(); i++){
                            // The track's points are loaded before serializing and released right
                            // after; the string already holds all the text, so releasing before
                            // the write is fine.
                            app.dataManager.ensureLoaded(targets.get(i));
                            String s = trackToGxTrack(app.dataManager.tracks.get(targets.get(i)));
                            app.dataManager.unloadTrackPoints(targets.get(i));
                            bw.write(s);
                            if(dialog != null){
                                int percent = (i+1) * 100 / targets.size();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setCountText("書き込み中", String.format(Locale.US, "%d%%", percent));
                                        dialog.setProgress(percent);
                                    }
                                });
                            }
                        }

                        String kmlFooterT = "";
                        kmlFooterT += "</Folder>\n";	// Tracksフォルダを閉じる
                        bw.write(kmlFooterT);
                    }
                    else if(type == 2){
                        String kmlHeaderT = "";
                        kmlHeaderT += "<Folder>\n";
                        kmlHeaderT += "<name>Tracks</name>\n";

                        bw.write(kmlHeaderT);
                        for(int i=0; i<targets.size(); i++){
                            app.dataManager.ensureLoaded(targets.get(i));
                            // Same loop as type 1 but with the LineString form, so point times are
                            // not exported.
                            String s = trackToPlacemark(app.dataManager.tracks.get(targets.get(i)));
                            app.dataManager.unloadTrackPoints(targets.get(i));
                            bw.write(s);
                            if(dialog != null){
                                int percent = (i+1) * 100 / targets.size();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setCountText("書き込み中", String.format(Locale.US, "%d%%", percent));
                                        dialog.setProgress(percent);
                                    }
                                });
                            }
                        }

                        String kmlFooterT = "";
                        kmlFooterT += "</Folder>\n";	// Tracksフォルダを閉じる
                        bw.write(kmlFooterT);
                    }
                    else if(type == 3){
                        // Style とStylemap
                        String kmlRoutesStyle = "";
                        kmlRoutesStyle += "<Style id=\"route_n\">\n";
                        kmlRoutesStyle += "<IconStyle>\n";
                        kmlRoutesStyle += "<Icon>\n";
                        kmlRoutesStyle += "<href>http://maps.google.com/mapfiles/kml/paddle/blu-blank.png</href>";
                        kmlRoutesStyle += "</Icon>\n";
                        kmlRoutesStyle += "</IconStyle>\n";
                        kmlRoutesStyle += "</Style>\n";
                        kmlRoutesStyle += "<StyleMap id=\"route\">\n";
                        kmlRoutesStyle += "<Pair>\n";
                        kmlRoutesStyle += "<key>normal</key>\n";
                        kmlRoutesStyle += "<styleUrl>#route_n</styleUrl>\n";
                        kmlRoutesStyle += "</Pair>\n";
                        kmlRoutesStyle += "<Pair>\n";
                        kmlRoutesStyle += "<key>highlight</key>\n";
                        kmlRoutesStyle += "<styleUrl>#route_h</styleUrl>\n";
                        kmlRoutesStyle += "</Pair>\n";
                        kmlRoutesStyle += "</StyleMap>\n";
                        kmlRoutesStyle += "<Style id=\"route_h\">\n";
                        kmlRoutesStyle += "<IconStyle>\n";
                        kmlRoutesStyle += "<scale>1.2</scale>\n";
                        kmlRoutesStyle += "<Icon>\n";
                        kmlRoutesStyle += "<href>http://maps.google.com/mapfiles/kml/paddle/blu-blank.png</href>\n";
                        kmlRoutesStyle += "</Icon>\n";
                        kmlRoutesStyle += "</IconStyle>\n";
                        kmlRoutesStyle += "</Style>\n";

                        // ルートフォルダを開く
                        String kmlHeaderR = "";
                        kmlHeaderR += "<Folder>\n";
                        kmlHeaderR += "<name>Routes</name>\n";

                        bw.write(kmlRoutesStyle);	// スタイル
                        bw.write(kmlHeaderR);	// ルート親フォルダ
                        for(int i=0; i<targets.size(); i++) {
                            app.dataManager.ensureLoaded(targets.get(i));
                            // The loaded track is serialized twice: once as the Points folder and
                            // once as the gx:Track placed inside it, which gives the folder shape
                            // that endElement turns back into a route on import.
                            String s = trackToPointsFolder(app.dataManager.tracks.get(targets.get(i)), trackToGxTrack(app.dataManager.tracks.get(targets.get(i))));
                            app.dataManager.unloadTrackPoints(targets.get(i));
                            bw.write(s);
                            if (dialog != null) {
                                int percent = (i + 1) * 100 / targets.size();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setCountText("書き込み中", String.format(Locale.US, "%d%%", percent));
                                        dialog.setProgress(percent);
                                    }
                                });
                            }
                        }

                        String kmlFooterR = "";
                        kmlFooterR += "</Folder>\n";	// ルート親フォルダを閉じる

                        bw.write(kmlFooterR);
                    }
                    else if(type == 4){
                        // Style とStylemap
                        String kmlRoutesStyle = "";
                        kmlRoutesStyle += "<Style id=\"route_n\">\n";
                        kmlRoutesStyle += "<IconStyle>\n";
                        kmlRoutesStyle += "<Icon>\n";
                        kmlRoutesStyle += "<href>http://maps.google.com/mapfiles/kml/paddle/blu-blank.png</href>";
                        kmlRoutesStyle += "</Icon>\n";
                        kmlRoutesStyle += "</IconStyle>\n";
                        kmlRoutesStyle += "</Style>\n";
                        kmlRoutesStyle += "<StyleMap id=\"route\">\n";
                        kmlRoutesStyle += "<Pair>\n";
                        kmlRoutesStyle += "<key>normal</key>\n";
                        kmlRoutesStyle += "<styleUrl>#route_n</styleUrl>\n";
                        kmlRoutesStyle += "</Pair>\n";
                        kmlRoutesStyle += "<Pair>\n";
                        kmlRoutesStyle += "<key>highlight</key>\n";
                        kmlRoutesStyle += "<styleUrl>#route_h</styleUrl>\n";
                        kmlRoutesStyle += "</Pair>\n";
                        kmlRoutesStyle += "</StyleMap>\n";
                        kmlRoutesStyle += "<Style id=\"route_h\">\n";
                        kmlRoutesStyle += "<IconStyle>\n";
                        kmlRoutesStyle += "<scale>1.2</scale>\n";
                        kmlRoutesStyle += "<Icon>\n";
                        kmlRoutesStyle += "<href>http://maps.google.com/mapfiles/kml/paddle/blu-blank.png</href>\n";
                        kmlRoutesStyle += "</Icon>\n";
                        kmlRoutesStyle += "</IconStyle>\n";
                        kmlRoutesStyle += "</Style>\n";

                        // ルートフォルダを開く
                        String kmlHeaderR = "";
                        kmlHeaderR += "<Folder>\n";
                        kmlHeaderR += "<name>Routes</name>\n";

                        bw.write(kmlRoutesStyle);	// スタイル
                        bw.write(kmlHeaderR);	// ルート親フォルダ
                        for(int i=0; i<targets.size(); i++) {
                            app.dataManager.ensureLoaded(targets.get(i));
                            // Same as type 3 but the nested track is a LineString placemark, so no
                            // point times are written; on import the route points then take the
                            // parse-time timestamps of that track.
                            String s = trackToPointsFolder(app.dataManager.tracks.get(targets.get(i)), trackToPlacemark(app.dataManager.tracks.get(targets.get(i))));
                            app.dataManager.unloadTrackPoints(targets.get(i));
                            bw.write(s);
                            if (dialog != null) {
                                int percent = (i + 1) * 100 / targets.size();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setCountText("書き込み中", String.format(Locale.US, "%d%%", percent));
                                        dialog.setProgress(percent);
                                    }
                                });
                            }
                        }

                        String kmlFooterR = "";
                        kmlFooterR += "</Folder>\n";	// ルート親フォルダを閉じる

                        bw.write(kmlFooterR);
                    }

                    String kmlFooter = "";
                    kmlFooter += "</Document>\n";
                    kmlFooter += "</kml>\n";
                    bw.write(kmlFooter);

                    bw.flush();
                    bw.close();
                }
                catch(Exception e){
                    try{
                        fos.close();
                    }
                    catch(IOException e2){
                        e2.printStackTrace();
                    }
                    if(callback != null)	callback.onResult(null);
                    return;
                }

                // The authority string must match the FileProvider configured for the app;
                // createShareUri uses the same one.
                if(callback != null)	callback.onResult(FileProvider.getUriForFile(context, "com.cyratix.superdem.fileprovider", fpath));
            }
        });
    }

    /**
     * Tries DATE_PATTERNS in order with a new UTC formatter each time and returns the first
     * successful parse, or null if none match. Patterns with a quoted Z read the text as UTC,
     * while those with an unquoted Z read an offset from the text. parse does not need to use the
     * whole string, so trailing text after a match is ignored.
     */
    Date parseDate(String str){
        for(String p : DATE_PATTERNS){
            try{
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(str);
            }
            catch(ParseException e){
                // 次のフォーマットを試す
            }
        }

        // Callers treat null as no time: the when case in characters adds no placeholder for it.
        return null;
    }
}
