/*
 * Receives a file or text shared with or opened in the app and imports it into the app's stores.
 * The file can be GDB, GPX or ZIP, GeoJSON, KML or KMZ, a palette, a panorama or section archive,
 * a backup, or a map short link. handleLaunchIntent runs once after the first layout. It picks an
 * importer from the display name's suffix, then from the MIME-derived extension, then from a ZIP's
 * detected archive type, and otherwise falls back to a generic GPS import dialog. Most importers
 * confirm first, then on one background handler thread download http(s) sources with toLocalFile,
 * copy into a temp file and parse. The result dialog is then posted back to the main looper. The
 * loaders share cancelRequested and countView so they can stop early and show progress.
 */
package com.cyratix.superdem;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Besides the intent-driven imports, the activity serves as a MapViewListener. onDone starts a
 * storage permission request whose answer comes back through onRequestPermissionsResult.
 * onViewChanged hands a finished GPS import to MapsActivity and closes this screen.
 */
public class GPXManagerActivity extends AppCompatActivity implements MapViewListener {

    /**
     * Read only in the GeoJSON success path, where an empty profileName skips the backup notice.
     */
    private SettingsStore settings = SettingsStore.getInstance();
    /**
     * Set in onCreate from getApplication(); every store used by the importers (trackStore,
     * featureStore, sectionStore, profileStore, panoramas, mapControl) is reached through it.
     */
    private SuperDemApplication app = null;
    /**
     * One worker thread for this activity, so posted imports run one after another rather than in
     * parallel. It is ended in onDestroy.
     */
    private HandlerThread handlerThread;
    /**
     * Posts to handlerThread. Network, copying, unzipping and parsing go here, and each task posts
     * its dialog back with a main-looper Handler because views and dialogs must be touched on the
     * main thread.
     */
    Handler handler;
    /**
     * A one-element array so the same mutable flag can be handed by reference to loaders
     * (GdbExporter.loadFile, featureStore.importFromUri) and read from background tasks. The
     * cancel button sets it to true, and it is never reset within an activity instance.
     */
    private final boolean[] cancelRequested = {false};

    private Button cancelButton = null;
    private ProgressBar progressBar = null;
    /**
     * Passed to the exporters and loaders as their status view and also written by toLocalFile
     * while downloading, so progress text from background work ends up here.
     */
    TextView countView = null;
    private TextView titleView = null;

    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, which ActivityResult registration requires. openPurchase launches it for the
     * purchase screen.
     */
    private final ActivityResultLauncher<Intent> purchaseLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onActivityResultReceived
            );

    /**
     * A one-element array shared with ImportEndDialog.storagePermitted in importGpxZip. Because
     * the dialog keeps the same array, a later grant written in onRequestPermissionsResult is seen
     * by the dialog without passing it again.
     */
    private boolean[] permissionGranted = {true};
    /**
     * Set by onDone and answered in onRequestPermissionsResult with true on grant, or false after
     * the denial dialog is dismissed. It stays null if onDone was never called, and the result
     * handler checks for that.
     */
    private ResultCallback<Boolean> permissionCallback = null;

    /**
     * Every result from purchaseLauncher is routed here and forwarded with the fixed request code
     * shown.
     */
    private void onActivityResultReceived(ActivityResult result) {
        handleResult(result.getResultCode(), 14, result);
    }

    // 結果処理部分
    private void handleResult(int resultCode, int requestCode, ActivityResult result) {
        if (resultCode == RESULT_OK && result.getData() == null ) {
        }
    }

    /**
     * Builds the worker thread and views, wires the cancel button, and schedules
     * handleLaunchIntent for after the first layout so dialogs open over a laid-out screen.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // The thread must be started before getLooper() is called; getLooper() then waits until
        // the looper exists, so the Handler on the next lines is bound to the worker thread.
        handlerThread = new HandlerThread("gpxThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        setContentView(R.layout.activity_gpxmanager);
        app = (SuperDemApplication) getApplication();

        cancelButton = (Button) findViewById(R.id.gpxmanagerButton);
        // Cancel only sets the shared flag and closes the activity. A background task already
        // running keeps going until its next check of cancelRequested, and after that check it
        // returns without posting a result dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRequested[0] = true;
                finish();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.gpxmanagerProgressBar);
        // Visible from the start; the result dialogs' buttons hide it again before leaving.
        progressBar.setVisibility(View.VISIBLE);
        countView = (TextView) findViewById(R.id.gpxmanagerCount);
        titleView = (TextView) findViewById(R.id.gpxmanagerTitle);

        boolean dataloaded = app.dataLoaded;

        // The listener fires on the first global layout and removes itself, so the launch intent
        // is handled once per onCreate. The post to the main looper defers the work until after
        // the current layout pass has finished.
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleLaunchIntent();
                        }
                    });
                    // リスナを解除
                    progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        );

    }

    /**
     * Pulls the place name from a resolved map URL by taking the text between "maps/place/" and
     * the next "/data", then URL-decoding it as UTF-8. For example
     * ".../maps/place/Some+Place/data=..." gives "Some Place", because URLDecoder turns '+' into a
     * space. Returns null when the pattern is absent and an empty string if decoding throws.
     */
    private String extractPlaceName(String url) {
        // The lazy group stops at the first "/data" after "maps/place/", so a name containing
        // slashes is kept whole up to that point.
        Pattern pattern = Pattern.compile("maps/place/(.*?)/data");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String resultName = "";
            try {
                resultName = URLDecoder.decode(matcher.group(1), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultName;
        } else {
            return null;
        }
    }

    /**
     * Follows a short link by hand. Automatic redirects are turned off, the Location header is
     * read on a 301 or 302 response, and the method calls itself on that target. Any other status
     * ends the chain and returns the URL that produced it. Any exception (network failure,
     * malformed or missing Location) is caught, printed and turned into null, which the caller
     * treats as no data.
     */
    private String resolveShortUrl(String urlStr) {
        //短縮URLの展開を行う(googlemapの場所共有専用)
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Without this, HttpURLConnection would follow the redirect itself and the final
            // address would not be returned to us; here each hop's URL is what matters, not the
            // body.
            conn.setInstanceFollowRedirects(false); // 自動リダイレクト無効化
            int status = conn.getResponseCode();
            // Only the two classic redirect codes are followed; other 3xx codes are returned as
            // the final URL unchanged.
            if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                // ヘッダの "Location" からリダイレクト先URL取得
                String redirectUrl = conn.getHeaderField("Location");
                return resolveShortUrl(redirectUrl);  // 再帰的にリダイレクト先も展開
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the recursive call returns, so each hop's connection stays open until the
            // deeper hops finish, then all are closed innermost first.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return urlStr; // 最終URLを返す
    }

    /**
     * Reads latitude and longitude from the "!3d...!4d..." data segment of a resolved map URL. For
     * "...!3d35.5!4d139.7!16s..." the result is {35.5, 139.7}. Returns null unless both parts are
     * found.
     */
    private double[] parseCoordinates(String url) {
        Pattern latPattern = Pattern.compile("!3d(.*?)!");
        // Longitude must be followed by '?' or '!', so a URL that ends straight after the
        // longitude digits does not match and yields null.
        Pattern lonPattern = Pattern.compile("!4d(.*?)[?!]");
        Matcher latMatcher = latPattern.matcher(url);
        Matcher lonMatcher = lonPattern.matcher(url);
        double[] latlon = new double[2];
        // Each matcher searches independently from the start of the string, and both must succeed;
        // one part alone is not enough for a point.
        if (latMatcher.find() && lonMatcher.find()) {
            latlon[0] = Double.parseDouble(latMatcher.group(1));
            latlon[1] = Double.parseDouble(lonMatcher.group(1));
            return latlon;
        } else {
            return null;
        }
    }

    /**
     * Keeps only the last path segment of a display name, e.g. "dir/sub/a.gpx" becomes "a.gpx".
     * This keeps the name from carrying directory parts into the temp file path built from it.
     * Null passes through as null.
     */
    private static String baseName(String name) {
        return name == null ? null : new File(name).getName();
    }

    /**
     * For content URIs the extension comes from the provider's MIME type via MimeTypeMap; for
     * other schemes it is taken from the URI path as a file URL. handleLaunchIntent uses this only
     * when the display name gave no recognised suffix.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String extension = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver resolver = context.getContentResolver();
            MimeTypeMap mimeType = MimeTypeMap.getSingleton();
            extension = mimeType.getExtensionFromMimeType(
                    resolver.getType(uri));
        } else
            extension = MimeTypeMap.getFileExtensionFromUrl(
                    Uri.fromFile(new File(uri.getPath())).toString());
        return extension;
    }

    /**
     * Copies a backup file into the app's files directory on the main thread and reports with a
     * dialog; no background thread, download step or confirmation is involved. On success OK opens
     * MapsActivity; on failure OK only finishes.
     */
    void importBackup(Uri uri) {
        String filename;
        titleView.setText("バックアップデータを共有フォルダに取り込み");
        // The provider's display name, reduced to its last path segment, becomes the stored file
        // name so the backup keeps its original name.
        filename = baseName(FileNames.getDisplayName(this,uri));
        if (filename == null) {
            // Without a display name, a timestamp name is built in Tokyo time with pattern
            // "BackupSuperDemAData-yyyy-MM-dd-HH-mm-ss.bak"; the quoted parts are literal text.
            SimpleDateFormat sdf = new SimpleDateFormat("'BackupSuperDemAData-'yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.bak'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            filename = sdf.format(new Date());
        }
        // This is a substring test, not a suffix test, so "old.bak.txt" is kept as is, while
        // "data" becomes "data.bak".
        if (!filename.toLowerCase().contains(".bak"))
            filename += ".bak";
        // Written straight into the root of the files directory, not the temp folder, so it
        // survives the import; an existing file of the same name is overwritten or handled by
        // copyUriToFile.
        File file = new File(AppContext.getInstance().getContext().getFilesDir(), filename);
        AlertDialog.Builder alertDialog;
        if (KmlLoader.copyUriToFile(uri, file)) {
            alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("バックアップデータの読み込み")
                    .setMessage("共有フォルダに取り込みました。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            progressBar.setVisibility(View.INVISIBLE);
                            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
        } else {
            alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("エラー")
                    .setMessage("ファイルが見つかりませんでした.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            progressBar.setVisibility(View.INVISIBLE);
                            finish();
                        }
                    });
        }
        alertDialog.show();
    }

    /**
     * Confirms before starting the GDB import. "Start" runs importGdb, and "No" hides the progress
     * bar and closes the activity without importing.
     */
    void confirmGdbImport(Uri uri) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("GDBデータの読み込み")
                .setMessage("GDBデータの読み込みを開始します。")
                .setPositiveButton("開始", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            importGdb(uri);
                        }
                    })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                    } });
        alertDialog.show();
    }
    /**
     * Imports a GDB file. The name is prepared on the main thread. The download, copy and
     * GdbExporter.loadFile run on the worker thread, and the counts are shown on the main thread.
     * The temp copy is removed after loading, whether or not anything was read.
     */
    void importGdb(Uri uri) {
        // Keeps the display awake during a possibly long import; each exit path that reaches a
        // result dialog clears it again when OK is pressed.
        setKeepScreenOn(true);
        titleView.setText("GDBファイルの読み込み");
        String filename = baseName(FileNames.getDisplayName(this,uri));
        if (filename == null) {
            // Timestamp fallback name in Tokyo time ending in ".gdb", used when the provider
            // reports no display name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.gdb'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            filename = sdf.format(new Date());
        }
        // Substring test again: "a.gdb" and "a.gdbx" are kept, "a" becomes "a.gdb". The result is
        // both the temp file name and the folder name passed to loadFile and shown in the success
        // message.
        String gdbname = !filename.toLowerCase().contains(".gdb") ? filename + ".gdb" : filename;
        // Placed under the app's temp area; ensureParentDir creates the folder so the copy does
        // not fail on a missing directory.
        File tempFile = FileNames.getFilesFile("temp", gdbname);
        FileNames.ensureParentDir(tempFile.getAbsolutePath());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // toLocalFile runs first, so an http(s) URI is downloaded before it is copied into
                // tempFile. Other URIs are copied directly.
                Uri tempuri = toLocalFile(uri,"gdb");
                // copyUriToFile reports false on failure, which leads to the shared "file not
                // found" dialog instead of parsing.
                boolean copied = KmlLoader.copyUriToFile(tempuri, tempFile);
                if (copied) {
                    // The exporter reads stores through the app reference, so it must be set
                    // before loadFile is called.
                    GdbExporter exporter = new GdbExporter();
                    exporter.app = app;
                    // loadFile reports progress into countView and can stop when cancelRequested
                    // turns true. Its triple holds the counts shown below: third is tracks, second
                    // is routes, first is points.
                    FileNames.IntTriple num = exporter.loadFile(tempFile.getAbsolutePath(), gdbname, countView, cancelRequested);
                    // The temp copy is deleted right after parsing, before the cancel check, so a
                    // cancelled import leaves no file behind.
                    tempFile.delete();
                    // After cancel the activity is already finishing, so no dialog is shown and
                    // only the screen flag is cleared.
                    if (cancelRequested[0]) {
                        setKeepScreenOn(false);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            String infotext;
                            AlertDialog.Builder alertDialog;
                            // All three counts at zero means nothing usable was read; the user is
                            // still sent on to MapsActivity.
                            if (num.first == 0 && num.second == 0 && num.third == 0) {
                                infotext = "ファイルから読み込みできたデータはありません.\n"
                                        + "ファイルを確認してください.";
                                alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                        .setTitle("GDBファイルの読み込み")
                                        .setMessage(infotext)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                            } else {
                                // Builds the summary: for example num = (5, 0, 2) gives tracks 2,
                                // routes 0 and points 5, then the gdbname folder where the items
                                // were grouped.
                                infotext = "ファイルから読み込んだデータ\n";
                                infotext += "トラック: " + String.format(Locale.US, "%d", num.third) + "\n";
                                infotext += "ルート: " + String.format(Locale.US, "%d", num.second) + "\n";
                                infotext += "ポイント: " + String.format(Locale.US, "%d", num.first) + "\n";
                                infotext += "を読み込みました.\n";
                                infotext += "\n[" + gdbname + "]\n\nというフォルダにまとめてあります.";
                                alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                        .setTitle("GDBファイルの読み込み")
                                        .setMessage(infotext)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                            }
                            alertDialog.show();
                        }
                    });
                } else {
                    // Posts to the main looper itself, so it is safe to call from this worker
                    // thread.
                    postFileNotFoundDialog();
                }
            }
        });
    }

    /**
     * Confirms before the GPX-in-ZIP import. "Start" runs importGpxZip, and "No" closes the
     * activity without importing.
     */
    void confirmGpxZipImport(Uri uri) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("GPSデータの読み込み")
                .setMessage("GPX(+ZIP)ファイルの読み込みを開始します。\nGPXファイルが含まれていない場合は読み込みません。")
                .setPositiveButton("開始", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        importGpxZip(uri);
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Called through MapViewListener. The callback is stored before the request so
     * onRequestPermissionsResult can answer it once the user decides.
     */
    @Override
    public void onDone(ResultCallback<Boolean> callback) {
        permissionCallback = callback;
        requestStoragePermission();
    }

    /**
     * Same copy-then-parse pattern as importGdb, using GpxExporter, which reports progress through
     * countView. A leftover temp file of the same name is removed before the copy.
     */
    void importGpxZip(Uri uri) {
        setKeepScreenOn(true);
        titleView.setText("GPX+ZIPファイルの読み込み");
        String filename = baseName(FileNames.getDisplayName(this,uri));
        if (filename == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.zip'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            filename = sdf.format(new Date());
        }
        if (!filename.toLowerCase().contains(".zip"))
            filename += ".zip";
        // A leftover temp file with the same name is removed first so the copy starts from an
        // empty file.
        File tempFile = FileNames.getFilesFile("temp", filename);
        if (tempFile.exists())
            tempFile.delete();
        FileNames.ensureParentDir(tempFile.getAbsolutePath());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // For http(s) this downloads into a separate temp/zip folder first; the result is
                // then copied into tempFile below.
                Uri tempuri = toLocalFile(uri, "zip");
                boolean copied = KmlLoader.copyUriToFile(tempuri, tempFile);
                if (copied) {
                    // From here on the local temp copy is parsed, not the original source URI.
                    tempuri = Uri.fromFile(tempFile);
                    // statusView is set before load so parsing progress is written into countView.
                    GpxExporter writer = new GpxExporter(GPXManagerActivity.this);
                    writer.statusView = countView;
                    // Runs on the worker thread; the counts and id lists it fills are read later
                    // on the main thread from the final local writer.
                    writer.load(tempuri);
                    if (cancelRequested[0]) {
                        setKeepScreenOn(false);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);

                            // An empty result releases the writer at once, as none of its data
                            // will be stored, and still routes to MapsActivity on OK.
                            if (writer.tracks.size() <= 0 && writer.routes.size() <= 0 && writer.waypoints.size() <= 0) {
                                //no data
                                writer.release();
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                        .setTitle("GPSデータの読み込み")
                                        .setMessage("読み込めるGPSデータはありませんでした。")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                alertDialog.show();
                            } else {
                                String infotext = "読み込み結果：\n";
                                infotext += "\tトラック: " + String.format(Locale.US, "%d", writer.tracks.size()) + "\n";
                                infotext += "\tルート: \t" + String.format(Locale.US, "%d", writer.routes.size()) + "\n";
                                infotext += "\tポイント: " + String.format(Locale.US, "%d", writer.waypoints.size()) + "\n";
                                // Stores the parsed tracks, routes and points. The returned flags
                                // decide the dialogs. first=true shows the track-limit notice.
                                // second=true shows the point-limit notice instead of the summary.
                                // So (true, false) shows the track notice and the summary, and
                                // (false, true) shows only the point notice.
                                FileNames.FlagPairValues result = app.trackStore.importTrackPack(writer, true);
                                if (result.first) {
                                    showTrackLimitDialog();
                                }
                                if (result.second) {
                                    showPointLimitDialog();
                                } else {
                                    // Refreshed just before the summary so the dialog starts with
                                    // the current permission state; a later grant updates the same
                                    // array.
                                    permissionGranted[0] = hasStoragePermission();
                                    FragmentManager manager = getFragmentManager();
                                    // ImportEndDialog receives the summary text, the store flags
                                    // and the saved track, route and waypoint ids. fileType 0 is
                                    // the value used on the GPX paths here; the KML path uses 1.
                                    ImportEndDialog alertDialog = new ImportEndDialog();
                                    alertDialog.fileType = 0;
                                    alertDialog.info = infotext;
                                    alertDialog.point = result;
                                    alertDialog.savedTrackIds = writer.trackIndices;
                                    alertDialog.savedRouteIds = writer.routeIndices;
                                    alertDialog.savedWaypointIds = writer.waypointIndices;
                                    // The shared array, not a copy, so onRequestPermissionsResult
                                    // can flip it after the dialog is shown.
                                    alertDialog.storagePermitted = permissionGranted;
                                    alertDialog.savedFolderEnabled = writer.folderEnabled;
                                    alertDialog.tempPath = writer.tempPath;
                                    // Shown through the framework FragmentManager with tag "G",
                                    // the same tag used by the KML path and showImportResult.
                                    alertDialog.show(manager, "G");
                                }
                            }
                        }
                    });
                } else {
                    postFileNotFoundDialog();
                }
            }
        });
    }

    /**
     * Checks the GeoJSON limit before confirming. When the feature is not unlocked and three or
     * more collections are already stored, it offers the purchase screen instead. "Cancel" goes
     * back to MapsActivity. For example, with 3 collections and no unlock the purchase prompt
     * appears, while with 2 the normal confirm dialog is shown.
     */
    void confirmGeoJsonImport(Uri uri) {
        AlertDialog.Builder alertDialog;
        if (!app.userActivity.isUnlocked() && app.featureStore.collections.size() >= 3) {
            String msg = String.format(Locale.US, "%d", 3);
            msg += "本を超えるGeoJSONの読み込みは、機能制限解除が必要です";
            alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("エラー")
                    .setMessage(msg)
                    .setPositiveButton("購入ご案内", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The purchase screen is launched through purchaseLauncher, then this
                            // activity finishes at once rather than waiting for the result.
                            openPurchase();
                            finish();
                        }
                    })
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
        } else {
            alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("GeoJSONファイルの読み込み")
                    .setMessage("GeoJSONファイルの読み込みを開始します。")
                    .setPositiveButton("開始", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Before loading, map loading is switched off and every shown
                            // collection is hidden, so only the imported data stays shown.
                            app.mapControl.setRendererVisible(false);
                            for (int k = 0; k < app.featureStore.collections.size(); k++) {
                                if (app.featureStore.collections.get(k).visible)
                                    app.featureStore.setCollectionVisible(k, false, false);
                            }
                            importGeoJson(uri);
                        }
                    }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            progressBar.setVisibility(View.INVISIBLE);
                            finish();
                        }
                    });
        }
        alertDialog.show();
    }

    /**
     * Imports a GeoJSON file. The temp copy is made on the worker thread and
     * featureStore.importFromUri returns a status code. The main thread turns that code into one
     * of three outcomes: the purchase prompt, the success flow or an error dialog. The temp copy
     * is deleted after the load, before the cancel check.
     */
    void importGeoJson(Uri uri) {
        setKeepScreenOn(true);
        titleView.setText("GeoJSONファイルの読み込み");
        String filename = baseName(FileNames.getDisplayName(this,uri));
        if (filename == null) {
            // Timestamp fallback name ending in ".geojson", built in Tokyo time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.geojson'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            filename = sdf.format(new Date());
        }
        // A file named "x.json" does not contain ".geojson", so its temp copy becomes
        // "x.json.geojson".
        if (!filename.toLowerCase().contains(".geojson"))
            filename += ".geojson";
        File tempFile = FileNames.getFilesFile("temp", filename);
        if (tempFile.exists())
            tempFile.delete();
        FileNames.ensureParentDir(tempFile.getAbsolutePath());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri tempuri = toLocalFile(uri,"geojson");
                boolean copied = KmlLoader.copyUriToFile(tempuri, tempFile);
                if (copied) {
                    tempuri = Uri.fromFile(tempFile);
                    // Progress goes to countView and cancelRequested can stop the load. The code
                    // is checked below as 5, 0, 3, 4, 2, 1 and 99.
                    int code = app.featureStore.importFromUri(GPXManagerActivity.this, tempuri, countView, cancelRequested);
                    tempFile.delete();   //ここにきたときはロードに成功しているのでtempを消す
                    if (cancelRequested[0]) {
                        setKeepScreenOn(false);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Code 5 shows the same purchase prompt as confirmGeoJsonImport and
                            // returns early, so the general dialog below is not built.
                            if (code == 5) { //制限超えエラーのみOK/ないでOKのダイアログを出す
                                String msg = String.format(Locale.US,"%d", 3);
                                msg += "本を超えるGeoJSONの読み込みは、機能制限解除が必要です";
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                        .setTitle("エラー")
                                        .setMessage(msg)
                                        .setPositiveButton("購入ご案内", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                openPurchase();
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                alertDialog.show();
                                return;
                            }

                            AlertDialog.Builder alertDialog;
                            String msg = "";
                            // Code 0 is the success path. It records the loaded features' centre
                            // and turns on the feature layer for the next MapsActivity start, then
                            // shows a backup notice only when a profile name is set.
                            if (code == 0) {
                                progressBar.setVisibility(View.INVISIBLE);
                                setKeepScreenOn(false);
                                // featureStore.center is read after the load, so it reflects the
                                // data just imported.
                                FileNames.saveReservedLatLon(app.featureStore.center.first, app.featureStore.center.second);
                                FileNames.saveReservedFeatureLayer(true);
                                // With an empty profile name the activity goes straight to
                                // MapsActivity, and no dialog is shown.
                                if (settings.profileName.equals("")) {
                                    Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                    startActivity(intent);
                                    finish();
                                    return;
                                }
                                alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                        .setTitle("バックアップについて")
                                        .setMessage("図形/地物のデータはサイズが大きくなることから、自動バックアップされません\n元のGeoJSONを保存しておいてください")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                            } else {
                                // Each known error code has its own message; code 3 also appends
                                // the store's errorDetail and errorMessage text from the failed
                                // parse.
                                if (code == 3)
                                    msg = "GeoJSONの読み取り中にエラーが発生しました\n文字コードかフォーマットに問題がないか確認してください\n\n" + app.featureStore.errorDetail + "\n" + app.featureStore.errorMessage;
                                else if (code == 4)
                                    msg = "GeoJSONの読み取り中にエラーが発生しました\nファイルが存在しないか読み取れません";
                                else if (code == 2)
                                    msg = "GeoJSONの読み取り中にエラーが発生しました\n対応していない座標系です";
                                else if (code == 1)
                                    msg = "GeoJSONの読み取り中にエラーが発生しました\n地物が一つもありません";
                                else if (code == 99)
                                    msg = "GeoJSONの読み取り中にエラーが発生しました";
                                // A nonzero code not listed above keeps msg as "" and still gets
                                // an error dialog with only the title.
                                alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                        .setTitle("エラー")
                                        .setMessage(msg)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                            }
                            alertDialog.show();
                        }
                    });
                } else {
                    postFileNotFoundDialog();
                }
            }
        });
    }

    /**
     * Confirms before the KML import. "Start" runs importKml, and "No" closes the activity without
     * importing.
     */
    void confirmKmlImport(Uri uri) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("KMLファイルの読み込み")
                .setMessage("KMLの読み込みを開始します。\nGPSデータでないものは読み込みません。")
                .setPositiveButton("開始", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        importKml(uri);
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Imports a KML file through KmlExporter.parseKml on the worker thread. The stored selection
     * is then summarised, following the same flow as importGpxZip.
     */
    void importKml(Uri uri) {
        setKeepScreenOn(true);
        titleView.setText("KMLファイルの読み込み");
        String filename = baseName(FileNames.getDisplayName(this,uri));
        if (filename == null) {
            // Timestamp fallback name ending in ".kml", built in Tokyo time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.kml'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            filename = sdf.format(new Date());
        }
        if (!filename.toLowerCase().contains(".kml"))
            filename += ".kml";
        File tempFile = FileNames.getFilesFile("temp", filename);
        if (tempFile.exists())
            tempFile.delete();
        FileNames.ensureParentDir(tempFile.getAbsolutePath());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri tempuri = toLocalFile(uri,"kml");
                boolean copied = KmlLoader.copyUriToFile(tempuri, tempFile);
                if (copied) {
                    tempuri = Uri.fromFile(tempFile);
                    // The exporter keeps a reference to this activity and writes its progress into
                    // countView while parsing.
                    KmlExporter exporter = new KmlExporter(GPXManagerActivity.this);
                    exporter.statusView = countView;
                    exporter.parseKml(tempuri);
                    if (cancelRequested[0]) {
                        setKeepScreenOn(false);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            // An empty parse shows the no-data notice and routes to MapsActivity
                            // on OK.
                            if (exporter.tracks.size() <= 0 && exporter.routes.size() <= 0 && exporter.waypoints.size() <= 0) {
                                //no data
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                        .setTitle("GPSデータの読み込み")
                                        .setMessage("読み込めるデータはありませんでした。")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                alertDialog.show();
                            } else {
                                String infotext = "読み込み結果：\n";
                                infotext += "\tトラック: " + String.format(Locale.US, "%d", exporter.tracks.size()) + "\n";
                                infotext += "\tルート: \t" + String.format(Locale.US, "%d", exporter.routes.size()) + "\n";
                                infotext += "\tポイント: " + String.format(Locale.US, "%d", exporter.waypoints.size()) + "\n";
                                // importSelection stores what the parser selected. Its flags
                                // follow the same rule as importTrackPack: first shows the
                                // track-limit notice, and second replaces the summary with the
                                // point-limit notice.
                                FileNames.FlagPairValues result = app.trackStore.importSelection(exporter, true);
                                if (result.first) {
                                    showTrackLimitDialog();
                                }
                                if (result.second) {
                                    showPointLimitDialog();
                                } else {
                                    FragmentManager manager = getFragmentManager();
                                    ImportEndDialog alertDialog = new ImportEndDialog();
                                    // fileType 1 is used on the KML path; the saved ids are the
                                    // exporter's selected lists rather than index lists.
                                    alertDialog.fileType = 1;
                                    alertDialog.info = infotext;
                                    alertDialog.point = result;
                                    alertDialog.savedTrackIds = exporter.selectedTracks;
                                    alertDialog.savedRouteIds = exporter.selectedRoutes;
                                    alertDialog.savedWaypointIds = exporter.selectedWaypoints;
                                    // The KML path passes folder saving as false and sets no
                                    // storagePermitted array on the dialog.
                                    alertDialog.savedFolderEnabled = false;
                                    alertDialog.show(manager, "G");
                                }
                            }
                        }
                    });
                } else {
                    postFileNotFoundDialog();
                }
            }
        });
    }

    /**
     * Runs on the main thread with a URI that handleLaunchIntent has already passed through
     * toLocalFile. It places the KMZ at temp/kml/temp.kmz and hands that path to
     * KMLManagerActivity through the "loadfromfile" and "filepath" extras.
     */
    void openKmzImport(Uri uri) {
        // The whole temp/kml entry is removed and recreated so files from an earlier KMZ or ZIP
        // import do not mix with this one.
        FileNames.deleteFilesEntry("temp","kml");
        FileNames.ensureNestedFilesDir("temp","kml");
        File path = FileNames.getFilesFile("temp", "kml");
        File file = FileNames.getNestedFilesFile("temp","kml", "temp.kmz");
        if (file.exists())
            file.delete();
        // The copy happens on the main thread here, unlike the other importers.
        boolean copied = KmlLoader.copyUriToFile(uri, file);
        if (copied) {
            // On success this activity finishes right after starting KMLManagerActivity, which
            // reads the file itself.
            Intent intent = new Intent(getApplicationContext(), KMLManagerActivity.class);
            intent.putExtra("loadfromfile", true);
            intent.putExtra("filepath", file.getAbsolutePath());
            startActivity(intent);
            finish();
        }
        else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("エラー")
                    .setMessage("ファイルが見つかりませんでした.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            progressBar.setVisibility(View.INVISIBLE);
                            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
            alertDialog.show();
        }
    }

    void openZipAsKml(Uri uri) {
        // The zip may be an http(s) URI, so the download and the copy run on the handler thread
        // and the result is handled back on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri tempuri = toLocalFile(uri,"zip");
                // temp/kml is cleared after the download, so the downloaded ZIP, kept under
                // temp/zip, is not affected.
                FileNames.deleteFilesEntry("temp","kml");
                FileNames.ensureNestedFilesDir("temp","kml");
                File path = FileNames.getFilesFile("temp", "kml");
                // Uses the fixed name temp.zip inside temp/kml, so KMLManagerActivity always finds
                // the archive at one known path.
                File file = FileNames.getNestedFilesFile("temp","kml", "temp.zip");
                if (file.exists())
                    file.delete();
                boolean copied = KmlLoader.copyUriToFile(tempuri, file);
                if (!copied) {
                    postFileNotFoundDialog();
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), KMLManagerActivity.class);
                        intent.putExtra("loadfromfile", true);
                        intent.putExtra("filepath", file.getAbsolutePath());
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

    //パレットファイルインポート用セット
    void confirmPalImport(Uri uri) {
        // Confirms a single palette file import. "Start" runs importPal, and "No" closes the
        // activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("パレットファイルの読み込み")
                .setMessage("パレットファイルの読み込みを開始します。")
                .setPositiveButton("開始", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        importPal(uri);
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Same prompt as for a single palette, but "Start" runs importPalZip, used for ZIPs classed as
     * palette archives.
     */
    void confirmPalZipImport(Uri uri) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("パレットファイルの読み込み")
                .setMessage("パレットファイルの読み込みを開始します。")
                .setPositiveButton("開始", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        importPalZip(uri);
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Imports every palette found in a ZIP. The archive is downloaded if needed, copied into a
     * fresh temp/ziptemp folder, extracted there, and each top-level .pal file is loaded and
     * stored under a unique name. The number stored is then reported.
     */
    void importPalZip(Uri uri) {
        setKeepScreenOn(true);
        titleView.setText("パレットファイルの読み込み");
        String filename = baseName(FileNames.getDisplayName(this,uri));
        if (filename == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.zip'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            filename = sdf.format(new Date());
        }
        if (!filename.toLowerCase().contains(".zip"))
            filename += ".zip";
        // temp/ziptemp is shared with importPanorama and importSection. It is wiped here, with
        // errors ignored, so entries from an earlier archive are not read again.
        File tempdir = FileNames.getFilesFile("temp", "ziptemp");
        if (tempdir.exists()) {
            try {
                FileNames.deletePath(tempdir.getAbsolutePath());
            } catch (Exception e) {
            }
        }
        tempdir.mkdirs();
        // The archive copy lives inside the folder it is extracted into. Its .zip extension keeps
        // it out of the .pal scan, and the final deletePath removes it with the rest.
        File tempFile = new File(tempdir,filename);
        // The download, the copy, the extraction and palette parsing all run on the handler
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // toLocalFile and the copy both run on the worker thread; a failed copy shows the
                // shared "file not found" dialog.
                boolean copied = KmlLoader.copyUriToFile(toLocalFile(uri,"zip"), tempFile);
                if (!copied)  {
                    postFileNotFoundDialog();
                    return;
                }

                // extractZipFile is tried first, and extractZipStream is the fallback when it fails. If
                // both fail the task returns without a dialog.
                boolean success = KmlLoader.extractZipFile(tempFile.getPath(), tempdir.getAbsolutePath());
                if (!success)
                    success = KmlLoader.extractZipStream(tempFile.getPath(), tempdir.getAbsolutePath());
                if (!success) {
                    //error
                    runOnUiThread(() -> setKeepScreenOn(false));
                    return;
                }

                // listFiles is not recursive, so only files directly in tempdir are checked;
                // palettes extracted into subfolders are not seen.
                File[] entries = tempdir.listFiles();
                int loadedcount = 0;
                for (File tempfile : entries) {
                    String name = tempfile.getName();
                    // A name with no dot or a leading dot only is skipped: "a.PAL" passes (the
                    // test ignores case), while ".pal" gives point 0 and is skipped.
                    int point = name.lastIndexOf(".");
                    if (point == -1 || point == 0) continue;
                    String tempext = name.substring(point + 1);
                    if (!tempext.equalsIgnoreCase("pal")) continue;
                    Uri datauri = Uri.fromFile(tempfile);
                    // importPalette returns null for a file it cannot read; the extracted file is
                    // deleted right after, whether or not it loaded.
                    GuidePoint entry = app.mapControl.paletteTileProvider.importPalette(GPXManagerActivity.this, datauri);
                    tempfile.delete();
                    // 読み込めなかったパレットは飛ばす
                    if (entry == null) continue;
                    String tmpname = entry.name;
                    int dup = 1;
                    // Duplicate names get a numeric suffix built from the original name, so the
                    // suffixes do not pile up. If "Sea" and "Sea-1" already exist, "Sea" becomes
                    // "Sea-1" and then "Sea-2", and is stored as "Sea-2".
                    while (app.mapControl.paletteTileProvider.palettes.hasPalette(entry.name)) {
                        entry.name = tmpname + "-" + String.format(Locale.US, "%d", dup++);
                    }
                    app.mapControl.paletteTileProvider.palettes.storePalette(entry);
                    loadedcount++;
                    // The cancel check comes after a palette is stored. Palettes stored before
                    // cancel stay stored, and the temp folder is not removed on this path.
                    if (cancelRequested[0]) {
                        setKeepScreenOn(false);
                        return;
                    }
                }
                try {
                    FileNames.deletePath(tempdir.getAbsolutePath());
                } catch (Exception e) {}
                // An effectively final copy of the counter, so the main-thread Runnable can
                // capture it.
                int count = loadedcount;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog;
                        // Any palette stored gives a success message with the count; zero stored,
                        // including an archive with no .pal files, shows the read error.
                        if (count > 0) {
                            String msg = String.format(Locale.US,"%d", count);
                            msg += "個のパレットファイルを読み込みました";
                            alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                    .setTitle("パレットファイル")
                                    .setMessage(msg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            setKeepScreenOn(false);
                                            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                        } else {
                            String msg = "ファイルを読み込めませんでした.";
                            alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                    .setTitle("エラー")
                                    .setMessage(msg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            setKeepScreenOn(false);
                                            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                        }
                        alertDialog.show();
                    }
                });
            }
        });
    }

    /**
     * Passes a finished GPS import on to the map. It starts MapsActivity, broadcasts the point and
     * the track, route and waypoint counts with action "GPX_IMPORT", and closes this screen. The
     * two branches differ only in that settingsChanged also saves the point as the reserved
     * location.
     */
    @Override
    public void onViewChanged(boolean settingsChanged, double paramlat, double paramlon, int trkcnt, int rutcnt, int wptcnt) {
        if (settingsChanged) {

            // The reserved point is saved before MapsActivity starts, so it can be read from
            // storage as well as from the broadcast.
            FileNames.saveReservedLatLon(paramlat,paramlon);
            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
            startActivity(intent);

            try {
                Intent setintent = new Intent();
                setintent.putExtra("lat", paramlat);
                setintent.putExtra("lon", paramlon);
                setintent.putExtra("trkcount", trkcnt);
                setintent.putExtra("rtecount", rutcnt);
                setintent.putExtra("wptcount", wptcnt);
                // Receivers match on this action string; the broadcast carries no package or
                // component, and a send failure is only logged.
                setintent.setAction("GPX_IMPORT");
                getBaseContext().sendBroadcast(setintent);
            }catch(Exception e){
                Log.d("debug","Broadcast Error");
            }


        } else {
            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
            startActivity(intent);

            try {
                Intent setintent = new Intent();
                setintent.putExtra("lat", paramlat);
                setintent.putExtra("lon", paramlon);
                setintent.putExtra("trkcount", trkcnt);
                setintent.putExtra("rtecount", rutcnt);
                setintent.putExtra("wptcount", wptcnt);
                setintent.setAction("GPX_IMPORT");
                getBaseContext().sendBroadcast(setintent);
            }catch(Exception e){
                Log.d("debug","Broadcast Error");
            }


        }
        // Runs in both branches, after the broadcast has been sent.
        finish();
    }

    //パレットファイルインポートコード
    void importPal(Uri uri) {
        // Imports a single palette file: download if needed, copy to temp, parse on the worker
        // thread, then ask on the main thread how to store it if the name is taken. The palette is
        // not stored until the main-thread step.
        setKeepScreenOn(true);
        titleView.setText("パレットファイルの読み込み");
        String filename = baseName(FileNames.getDisplayName(this,uri));
        if (filename == null) {
            // Timestamp fallback name ending in ".pal", built in Tokyo time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.pal'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            filename = sdf.format(new Date());
        }
        if (!filename.toLowerCase().contains(".pal"))
            filename += ".pal";
        File tempFile = FileNames.getFilesFile("temp", filename);
        if (tempFile.exists())
            tempFile.delete();
        FileNames.ensureParentDir(tempFile.getAbsolutePath());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri tempuri = toLocalFile(uri,"pal");
                boolean copied = KmlLoader.copyUriToFile(tempuri, tempFile);
                if (copied) {
                    tempuri = Uri.fromFile(tempFile);
                    // Parsed on the worker thread; a null result means the file could not be read
                    // as a palette.
                    GuidePoint entry = app.mapControl.paletteTileProvider.importPalette(GPXManagerActivity.this, tempuri);
                    // The temp copy is deleted once parsing returns, whatever the result; the
                    // parsed entry is held in memory for the dialog.
                    tempFile.delete();   //ここにきたときはロードに成功しているのでtempを消す
                    if (cancelRequested[0]) {
                        setKeepScreenOn(false);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialog;
                            // A null entry goes to the read-error dialog; a non-null entry is
                            // stored directly or after the user's choice.
                            if (entry != null) {
                                // A name clash asks the user whether to overwrite or rename;
                                // nothing is stored until a button is pressed.
                                if (app.mapControl.paletteTileProvider.palettes.hasPalette(entry.name)) {
                                    alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                            .setTitle("上書き確認")
                                            .setMessage("同名のパレットがあります。\n上書きしますか？")
                                            .setPositiveButton("上書き", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // "Overwrite" stores the entry under its existing
                                                    // name, replacing the palette already saved under
                                                    // that name.
                                                    app.mapControl.paletteTileProvider.palettes.storePalette(entry);
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    setKeepScreenOn(false);
                                                    Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            })
                                            .setNegativeButton("名前変更", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // "Rename" uses the same suffix rule as
                                                    // importPalZip: with "Sea" taken, the entry is
                                                    // stored as "Sea-1", or "Sea-2" if that is also
                                                    // taken.
                                                    String tmpname = entry.name;
                                                    int dup = 1;
                                                    while (app.mapControl.paletteTileProvider.palettes.hasPalette(entry.name)) {
                                                        entry.name = tmpname + "-" + String.format(Locale.US, "%d", dup++);
                                                    }
                                                    app.mapControl.paletteTileProvider.palettes.storePalette(entry);
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    setKeepScreenOn(false);
                                                    Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                } else {
                                    // No clash, so the palette is stored before the confirmation
                                    // dialog is shown.
                                    app.mapControl.paletteTileProvider.palettes.storePalette(entry);
                                    alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                            .setTitle("パレットファイル")
                                            .setMessage("パレットファイルを読み込みました.")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    setKeepScreenOn(false);
                                                    Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                }
                            } else {
                                alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                        .setTitle("エラー")
                                        .setMessage("ファイルを読み込めませんでした.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                            }
                            alertDialog.show();
                        }
                    });
                } else {
                    postFileNotFoundDialog();
                }
            }
        });
    }


    //パノラマインポート用セット
    void confirmPanoramaImport(Uri uri) {
        // Confirms before the panorama archive import. "Start" runs importPanorama, and "No"
        // closes the activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("パノラマ展望図の読み込み")
                .setMessage("パノラマ展望図の読み込みを開始します。\nパノラマ展望図が含まれていない場合は読み込みません。")
                .setPositiveButton("開始", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        importPanorama(uri);
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Imports panorama data from a ZIP. The archive is copied to a temp file, extracted into
     * temp/ziptemp, each top-level .pan file is passed to panoramas.importJson, and then both the
     * archive and the folder are removed. The count shown comes from the IntResult held in result.
     */
    void importPanorama(Uri uri) {
        setKeepScreenOn(true);
        titleView.setText("パノラマ展望図の読み込み");
        String filename = baseName(FileNames.getDisplayName(this,uri));
        if (filename == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.zip'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            filename = sdf.format(new Date());
        }
        if (!filename.toLowerCase().contains(".zip"))
            filename += ".zip";
        File tempFile = FileNames.getFilesFile("temp", filename);
        if (tempFile.exists())
            tempFile.delete();
        FileNames.ensureParentDir(tempFile.getAbsolutePath());

        // Shares temp/ziptemp with the palette and section importers and is wiped first for the
        // same reason.
        File tempdir = FileNames.getFilesFile("temp", "ziptemp");
        if (tempdir.exists()) {
            try {
                FileNames.deletePath(tempdir.getAbsolutePath());
            } catch (Exception e) {
            }
        }
        tempdir.mkdirs();

        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri tempuri = toLocalFile(uri, "zip");
                boolean copied = KmlLoader.copyUriToFile(tempuri, tempFile);
                if (!copied) {
                    postFileNotFoundDialog();
                    return;
                }
                tempuri = Uri.fromFile(tempFile);
                // Same two-step extraction as the palette path: extractZipFile first,
                // extractZipStream if it fails, and the task returns without a dialog if both
                // fail.
                boolean success = KmlLoader.extractZipFile(tempFile.getPath(), tempdir.getAbsolutePath());
                if (!success)
                    success = KmlLoader.extractZipStream(tempFile.getPath(), tempdir.getAbsolutePath());

                if (!success) {
                    //error
                    setKeepScreenOn(false);
                    return;
                }

                // Starts at a count of 0, so an archive with no .pan file ends in the "no data"
                // dialog.
                FileNames.IntResult result = new FileNames.IntResult(false,0);

                // Extensions are compared ignoring case, and names with no dot or only a leading
                // dot are skipped, as in the palette scan.
                for (File tempfile : tempdir.listFiles()) {
                    String name = tempfile.getName();
                    int point = name.lastIndexOf(".");
                    if (point == -1 || point == 0) continue;
                    String tempext = name.substring(point + 1);
                    if (!tempext.equalsIgnoreCase("pan")) continue;

                    // Each importJson call replaces result, so the count and flag reported are
                    // those of the last .pan file handled in listFiles order.
                    result = app.panoramas.importJson(tempfile.getAbsolutePath());
                }
                //zipを消す
                if (tempFile.exists())
                    tempFile.delete();
                try {
                    FileNames.deletePath(tempdir.getAbsolutePath());
                } catch (Exception e) {}

                // Read from the final result and captured for the main-thread dialog; a count
                // above zero gives the success message.
                int count = result.value;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog;
                        if (count > 0) {
                            String msg = String.format(Locale.US, "%d", count);
                            msg += "個のパノラマ展望図を読み込みました";
                            alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                    .setTitle("読み込み完了")
                                    .setMessage(msg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            setKeepScreenOn(false);
                                            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                        } else {
                            String msg = "読み込めるデータはありませんでした。";
                            alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                    .setTitle("読み込み失敗")
                                    .setMessage(msg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            setKeepScreenOn(false);
                                            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                        }
                        alertDialog.show();
                    }
                });
            }
        });
    }

    //断面図インポート用セット
    void confirmSectionImport(Uri uri) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("断面図または見通しの読み込み")
                .setMessage("断面図または見通しの読み込みを開始します。\n断面図または見通しが含まれていない場合は読み込みません。")
                .setPositiveButton("開始", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        importSection(uri);
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Imports section or line-of-sight data from a ZIP. Top-level .json files are extracted into
     * temp/ziptemp, and sectionStore is tried for each before profileStore. The summary names
     * whichever kind was imported.
     */
    void importSection(Uri uri) {
        setKeepScreenOn(true);
        titleView.setText("断面図または見通しの読み込み");
        String filename = baseName(FileNames.getDisplayName(this,uri));
        if (filename == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.zip'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            filename = sdf.format(new Date());
        }
        if (!filename.toLowerCase().contains(".zip"))
            filename += ".zip";
        File tempFile = FileNames.getFilesFile("temp", filename);
        if (tempFile.exists())
            tempFile.delete();
        FileNames.ensureParentDir(tempFile.getAbsolutePath());

        File tempdir = FileNames.getFilesFile("temp", "ziptemp");
        if (tempdir.exists()) {
            try {
                FileNames.deletePath(tempdir.getAbsolutePath());
            } catch (Exception e) {
            }
        }
        tempdir.mkdirs();

        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri tempuri = toLocalFile(uri,"zip");
                boolean copied = KmlLoader.copyUriToFile(tempuri, tempFile);
                if (!copied) {
                    postFileNotFoundDialog();
                    return;
                }
                tempuri = Uri.fromFile(tempFile);
                boolean success = KmlLoader.extractZipFile(tempFile.getPath(), tempdir.getAbsolutePath());
                if (!success)
                    success = KmlLoader.extractZipStream(tempFile.getPath(), tempdir.getAbsolutePath());
                if (!success) {
                    //error
                    setKeepScreenOn(false);
                    return;
                }

                FileNames.IntResult result = new FileNames.IntResult(false,0);
                // Starts true and is only ever cleared in the loop, so the message names sections
                // unless some file fell back.
                boolean isSection = true;

                for (File tempfile : tempdir.listFiles()) {
                    String name = tempfile.getName();
                    int point = name.lastIndexOf(".");
                    if (point == -1 || point == 0) continue;
                    String tempext = name.substring(point + 1);
                    if (!tempext.equalsIgnoreCase("json")) continue;

                    // importJson is tried first. If its flag is false, the file is read again
                    // with importFromJson and the summary switches to the line-of-sight
                    // wording. Once any file falls back, isSection stays false for all later
                    // files.
                    result = app.sectionStore.importJson(tempfile.getAbsolutePath());
                    if (!result.success) {
                        result = app.profileStore.importFromJson(tempfile.getAbsolutePath());
                        isSection = false;
                    }
                }
                //zipを消す
                if (tempFile.exists())
                    tempFile.delete();
                try {
                    FileNames.deletePath(tempdir.getAbsolutePath());
                } catch (Exception e) {}

                // Like the panorama path, the count is from the last result assigned in the loop.
                int count = result.value;
                // Copied into a final local so the main-thread Runnable can read the flag.
                boolean isSectionfinal = isSection;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog;
                        if (count > 0) {
                            String msg;
                            if (isSectionfinal)
                                 msg = "" + String.format(Locale.US, "%d", count) + "個の断面図を読み込みました";
                            else
                                 msg = "" + String.format(Locale.US, "%d", count) + "個の見通しを読み込みました";
                            alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                    .setTitle("読み込み完了")
                                    .setMessage(msg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            setKeepScreenOn(false);
                                            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                        } else {
                            String msg = "読み込めるデータはありませんでした。";
                            alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                                    .setTitle("読み込み失敗")
                                    .setMessage(msg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            setKeepScreenOn(false);
                                            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                        }
                        alertDialog.show();
                    }
                });
            }
        });
    }

    /**
     * Opens the map at a shared place. It saves the point and place name as reserved values,
     * starts MapsActivity and broadcasts them with action "GPX_IMPORT" and a "google" flag set to
     * true. It then finishes this activity.
     */
    void importGooglePlace(double lat, double lon, String placename) {
        FileNames.saveReservedLatLon(lat,lon);
        FileNames.saveReservedPlace(placename);
        Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
        startActivity(intent);

        try {
            Intent setintent = new Intent();
            setintent.putExtra("lat", lat);
            setintent.putExtra("lon", lon);
            setintent.putExtra("place", placename);
            setintent.putExtra("google", true);
            setintent.setAction("GPX_IMPORT");
            getBaseContext().sendBroadcast(setintent);
        } catch(Exception e) {
            Log.d("debug","Broadcast Error");
        }

        finish();
    }

    /**
     * Limit notice only: OK just closes the dialog, and the caller decides what happens next.
     */
    void showTrackLimitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("トラック数の上限に到達")
                .setMessage("取り込めるトラック数の上限に達したため、データを全て保存できませんでした。\n不要なデータを削除してください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Same as the track notice but for points; the callers show it in place of the summary dialog.
     */
    void showPointLimitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("ポイント数の上限に到達")
                .setMessage("取り込めるポイント数の上限に達したため、データを全て保存できませんでした。\n不要なデータを削除してください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Routes the launch intent to an importer. With a stream or data URI, it tries the display
     * name's suffix, then the extension from getFileExtension, then a generic GPS import. Without
     * a URI, a map short link in EXTRA_TEXT is resolved; any other input gets a "no data" dialog.
     * Each branch returns after scheduling its importer, so only one runs.
     */
    void handleLaunchIntent() {
        //アプリからの他アプリ起動のための処理
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Other actions fall through and nothing is shown.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)){
            Uri uri = null;
            // SEND carries the file as EXTRA_STREAM, while VIEW carries it as the intent data.
            if(Intent.ACTION_SEND.equals(action)){
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else if(Intent.ACTION_VIEW.equals(action)){
                uri = intent.getData();
            }
            if(uri != null) {
                // The display name comes from the provider, so a name can be present even when the
                // URI path has no extension.
                String filename = FileNames.getDisplayName(this, uri);
                String extension;
                if (filename != null) {
                    String lowername = filename.toLowerCase();
                    // KMZ is the only suffix fetched on the worker thread before confirming;
                    // openKmzImport itself runs back on the main thread with the local URI.
                    if (lowername.endsWith(".kmz")) {
                        Uri filuri = uri;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Uri tempuri = toLocalFile(filuri,"kmz");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        openKmzImport(tempuri);
                                    }
                                });
                            }
                        });
                        return;
                    } else if (lowername.endsWith(".bak")) {
                        importBackup(uri);
                        return;
                    } else if (lowername.endsWith(".gdb")) {
                        confirmGdbImport(uri);
                        return;
                    } else if (lowername.endsWith(".pal")) {
                        confirmPalImport(uri);
                        return;
                    } else if (lowername.endsWith(".kml")) {
                        confirmKmlImport(uri);
                        return;
                    } else if (lowername.endsWith(".geojson")) {
                        confirmGeoJsonImport(uri);
                        return;
                    } else if (lowername.endsWith(".json")) {
                        confirmGeoJsonImport(uri);
                        return;
                    } else if (lowername.endsWith(".zip")) {
                        // The archive type code selects the importer: 1 and 2 go to the GPX zip
                        // import, 3 to the KML manager, 4 to sections, 5 to palette zips and 6 to
                        // panoramas. Any other code shows "no data" and then opens MapsActivity.
                        switch (ArchiveTypeChecker.detectArchiveType(uri)) {
                            case 1:
                            case 2:
                                confirmGpxZipImport(uri);
                                break;
                            case 3:
                                openZipAsKml(uri);
                                break;
                            case 4:
                                confirmSectionImport(uri);
                                break;
                            case 5:
                                confirmPalZipImport(uri);
                                break;
                            case 6:
                                confirmPanoramaImport(uri);
                                break;
                            default:
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                                        .setTitle("ZIPデータの読み込み")
                                        .setMessage("読み込めるデータはありませんでした。")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                alertDialog.show();
                                break;
                        }
                        return;
                    }
                }
                // Reached when there is no display name or its suffix is not one of those above.
                Log.d("debug", "Import :" + filename);
                // The MIME-based extension is matched with endsWith; the GeoJSON and JSON forms
                // all lead to confirmGeoJsonImport, as do the name suffixes above.
                extension = getFileExtension(this, uri);
                if (extension != null) {
                    extension = extension.toLowerCase();
                    // Same KMZ handling as the name check: download on the worker thread, then
                    // openKmzImport on the main thread.
                    if (extension.endsWith("kmz")) {
                        Uri filuri = uri;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Uri tempuri = toLocalFile(filuri,"kmz");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        openKmzImport(tempuri);
                                    }
                                });
                            }
                        });
                        return;
                    }
                    if (extension.endsWith("bak")) {
                        importBackup(uri);
                        return;
                    }
                    if (extension.endsWith("gdb")) {
                        confirmGdbImport(uri);
                        return;
                    }
                    if (extension.endsWith("pal")) {
                        confirmPalImport(uri);
                        return;
                    }
                    if (extension.endsWith("kml")) {
                        confirmKmlImport(uri);
                        return;
                    } else if (extension.endsWith("geojson")) {
                        confirmGeoJsonImport(uri);
                        return;
                    } else if (extension.endsWith("geo+json")) {
                        confirmGeoJsonImport(uri);
                        return;
                    } else if (extension.endsWith("json")) {
                        confirmGeoJsonImport(uri);
                        return;
                    } else if (extension.endsWith("zip")) {
                        // Same archive-type switch as for ".zip" names, including the "no data"
                        // default.
                        switch (ArchiveTypeChecker.detectArchiveType(uri)) {
                            case 1:
                            case 2:
                                confirmGpxZipImport(uri);
                                break;
                            case 3:
                                openZipAsKml(uri);
                                break;
                            case 4:
                                confirmSectionImport(uri);
                                break;
                            case 5:
                                confirmPalZipImport(uri);
                                break;
                            case 6:
                                confirmPanoramaImport(uri);
                                break;
                            default:
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                                        .setTitle("ZIPデータの読み込み")
                                        .setMessage("読み込めるデータはありませんでした。")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                alertDialog.show();
                                break;
                        }
                        return;
                    }
                }
                // The last resort for a URI with no recognised type: a GPS import confirm whose
                // "Start" button is an ExportClickListener given this activity and the URI. The
                // screen flag is set before the dialog and cleared only by "No".
                setKeepScreenOn(true);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                        .setTitle("GPSデータの読み込み")
                        .setMessage("GPSデータの読み込みを開始します。\n一部対応していないデータは読み込みません。")
                        .setPositiveButton("開始", new ExportClickListener(this, this, uri))
                        .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setKeepScreenOn(false);
                            }
                        });
                alertDialog.show();
            } else {
                // Without a URI, only text extras are checked; a missing bundle or EXTRA_TEXT
                // falls to the "no data" dialog below.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    final String strurl = extras.getString(Intent.EXTRA_TEXT);
                    if (strurl != null) {
                        // Only text containing the Google Maps short link prefix checked here is
                        // resolved; other text is treated as no data.
                        if (strurl.contains("https://maps.app.goo.gl/")) {
                            Context thiscontext = this;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The network lookup and both regex parses run on the worker
                                    // thread.
                                    String resolvedurl = resolveShortUrl(strurl);
                                    // 展開に失敗したときはデータなしとして扱う
                                    String placename = resolvedurl != null ? extractPlaceName(resolvedurl) : null;
                                    double[] latlon = resolvedurl != null ? parseCoordinates(resolvedurl) : null;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Missing coordinates (resolution failed or pattern
                                            // absent) show "no data" and finish without opening
                                            // the map.
                                            if (latlon == null) {
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext, R.style.StandardAlertDialog)
                                                        .setTitle("データの読み込み")
                                                        .setMessage("読み込めるデータはありませんでした。")
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                progressBar.setVisibility(View.INVISIBLE);
                                                                setKeepScreenOn(false);
                                                                finish();
                                                            }
                                                        });
                                                alertDialog.show();
                                            } else {
                                                // importGooglePlace starts MapsActivity and
                                                // broadcasts the point; the place name may be null
                                                // or empty if it could not be read from the URL.
                                                importGooglePlace(latlon[0], latlon[1], placename);
                                                progressBar.setVisibility(View.INVISIBLE);
                                                setKeepScreenOn(false);
                                                finish();
                                            }
                                        }
                                    });
                                }
                            });
                            return;
                        }
                    }
                }
                //中身はないとき
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                        .setTitle("GPSデータの読み込み")
                        .setMessage("読み込めるデータはありませんでした。")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                progressBar.setVisibility(View.INVISIBLE);
                                setKeepScreenOn(false);
                                finish();
                            }
                        });
                alertDialog.show();
            }
        }
    }

    /**
     * Requests read access to photos. On API level 33 and above (SDK_INT above 32) that is
     * READ_MEDIA_IMAGES; below it is READ_EXTERNAL_STORAGE. The request code 101 is the one
     * onRequestPermissionsResult looks for.
     */
    void requestStoragePermission() {
        List<String> permList = new ArrayList<String>();
        String permission = Build.VERSION.SDK_INT > 32 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        permList.add(permission);
        String permissions[] = permList.toArray(new String[permList.size()]);
        // Asynchronous: the answer arrives in onRequestPermissionsResult, which notifies
        // permissionCallback.
        ActivityCompat.requestPermissions(this, permissions, 101);
    }

    /**
     * Opens the purchase screen through the launcher registered at construction.
     */
    void openPurchase() {
        Intent intent = new Intent(this, PurchaseViewActivity.class);
        purchaseLauncher.launch(intent);
    }

    /**
     * Handles only request code 101 from requestStoragePermission. For each returned permission
     * matching either photo permission, a grant sets the shared flag and answers the callback with
     * true. A denial shows a notice and answers false when OK is pressed, leaving
     * permissionGranted as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // An empty result array, which can occur when the request is interrupted, is
                // ignored without notifying the callback.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        // Both permission names are accepted so the same code works whichever one
                        // requestStoragePermission chose for this API level.
                        if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                permissionGranted[0] = true;
                                if (permissionCallback != null) {
                                    permissionCallback.onResult(true);
                                }
                            }
                            else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                                        .setTitle("写真の取り込み")
                                        .setMessage("写真ライブラリへのアクセスが許可されていません\n写真は取り込めません")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (permissionCallback != null) {
                                                    permissionCallback.onResult(false);
                                                }
                                            }
                                        });
                                alertDialog.show();
                            }
                        }
                    }
                }
                break;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * quitSafely lets the task already running finish and runs messages already due, then ends the
     * worker thread. Posts made later by a still-running task's callbacks to the main looper can
     * still arrive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handlerThread.quitSafely();
    }

    /**
     * Can be called from the worker thread because it posts to the main looper. OK hides the
     * progress bar, clears the screen flag and opens MapsActivity.
     */
    private void postFileNotFoundDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(GPXManagerActivity.this, R.style.StandardAlertDialog)
                        .setTitle("エラー")
                        .setMessage("ファイルが見つかりませんでした.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                progressBar.setVisibility(View.INVISIBLE);
                                setKeepScreenOn(false);
                                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Uses the same API-level split as requestStoragePermission (above 32 means
     * READ_MEDIA_IMAGES), so both ask about the same permission.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT > 32) {//ANDROID.T
            int permission = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_MEDIA_IMAGES);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Log.d("debug", "permissionExtStorage:GRANTED");
                return true;
            }
            return false;
        }
        else {
            int permission = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Log.d("debug", "permissionExtStorage:GRANTED");
                return true;
            }
            return false;
        }
    }

    /**
     * Shows the outcome of a GPX load already done by the caller, on the calling thread. It stores
     * the result with importTrackPack and shows the same limit notices or ImportEndDialog as
     * importGpxZip. The differences are that the no-data OK leaves the activity open and no
     * storagePermitted array or tempPath is passed.
     */
    void  showImportResult(GpxExporter writer) {
        progressBar.setVisibility(View.INVISIBLE);

        if (writer.tracks.size() <= 0 && writer.routes.size() <= 0 && writer.waypoints.size() <= 0) {
            //no data
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("GPSデータの読み込み")
                    .setMessage("読み込めるデータはありませんでした。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            alertDialog.show();
        } else {
            String infotext = "読み込み結果：\n";
            infotext += "\tトラック: " + String.format(Locale.US, "%d", writer.tracks.size()) + "\n";
            infotext += "\tルート: \t" + String.format(Locale.US, "%d", writer.routes.size()) + "\n";
            infotext += "\tポイント: " + String.format(Locale.US, "%d", writer.waypoints.size());
            // Same flag rule as in importGpxZip: first shows the track-limit notice, and second
            // replaces the summary with the point-limit notice.
            FileNames.FlagPairValues result = app.trackStore.importTrackPack(writer, true);
            if (result.first) {
                showTrackLimitDialog();
            }
            if (result.second) {
                showPointLimitDialog();
            } else {
                FragmentManager manager = getFragmentManager();
                ImportEndDialog alertDialog = new ImportEndDialog();
                alertDialog.fileType = 0;
                alertDialog.info = infotext;
                alertDialog.point = result;
                alertDialog.savedTrackIds = writer.trackIndices;
                alertDialog.savedRouteIds = writer.routeIndices;
                alertDialog.savedWaypointIds = writer.waypointIndices;
                alertDialog.savedFolderEnabled = writer.folderEnabled;
                alertDialog.show(manager, "G");
            }
        }
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this window; the flag only holds while this activity's
     * window is shown.
     */
    void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Returns a URI that copyUriToFile can read locally. For http and https the whole body is
     * downloaded into memory and written to temp/<extension>/<timestamp>.<extension>, and that
     * file's URI is returned. Any other scheme, or no scheme, returns the URI unchanged. Download
     * or write failures return null.
     */
    Uri toLocalFile(Uri uri,String extension) {
        String scheme = uri.getScheme();
        String exten = "." + extension;
        if (scheme != null) {
            if (scheme.equals("http") || scheme.equals("https")) {
                // Posted to the main looper because this method runs on the worker thread and
                // views may only be updated on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        countView.setText("ダウンロード中");
                    }
                });

                // The full response is held as one byte array; a null from downloadHttp ends the
                // method at once with null.
                byte[] httpdata = FileNames.downloadHttp(uri.toString());
                if (httpdata == null) return null;

                // Timestamp file name in Tokyo time, e.g. the pattern yyyy-MM-dd-HH-mm-ss followed
                // by ".zip" for extension "zip".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                String filename = sdf.format(new Date());
                // The formatted timestamp holds only digits and hyphens, so it never contains the
                // dot that starts exten, and the extension is always appended.
                if (!filename.contains(exten))
                    filename += exten;

                File localfile = null;
                FileOutputStream fos;

                //ローカルに一時ファイルとして保存
                FileNames.deleteFilesEntry("temp", extension);
                // The temp/<extension> entry is deleted and recreated, so each download for an
                // extension replaces the previous one; temp/zip and temp/kmz are separate folders.
                FileNames.ensureNestedFilesDir("temp", extension);
                localfile = FileNames.getNestedFilesFile("temp", extension, filename);

                try {
                    fos = new FileOutputStream(localfile);
                } catch (Exception e) {
                    return null;
                }
                // Buffered writing of the downloaded bytes; the finally block closes the stream,
                // which flushes the buffer into the file.
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                DataOutputStream dos = new DataOutputStream(bos);
                try {
                    dos.write(httpdata);
                    return Uri.fromFile(localfile);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        dos.close();
                    } catch(Exception e) {
                        return null;
                    }
                }
            }
        }
        // Content and file URIs pass through unchanged, and the caller copies them directly.
        return uri;
    }


}
