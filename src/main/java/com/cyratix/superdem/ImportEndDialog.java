/*
 * Runs the screen shown after a GPX or KML import, where the user picks destination folders for
 * imported tracks, routes and waypoints and default icons for routes and waypoints. onCreateDialog
 * loads remembered choices, restores saved state and wires the folder pickers
 * (GPSFolderViewActivity, answered in onActivityResult) and icon pickers. The show and hide
 * buttons each build an action that saves preferences, moves provisional items through
 * applyImportSettings and notifies the activity through MapViewListener. On Android Q and later,
 * confirmImportPhotos first asks whether waypoint photos are copied into MediaStore on a
 * background HandlerThread or deleted. A warning follows when any route has over 100 points.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ImportEndDialog extends DialogFragment {

    /**
     * Background thread created in onCreateDialog and quit in onDestroy; its handler runs
     * importPhotos so the file and MediaStore work stays off the main thread.
     */
    private HandlerThread pointWorkerThread;
    private Handler pointWorkerHandler;

    private SuperDemApplication app = null;
    private View contentView = null;

    /**
     * Only the GPX value 0 enables the root-folder handling in getHideFolderId and loadPreferences
     * and the temp path deletion in the hide action.
     */
    int fileType = 0;   //0:GPX  1:KML
    /**
     * Indices into app.gpsData.tracks (routes are kept there too) and app.gpsData.waypoints; apart
     * from restoring saved state, this class only reads these lists.
     */
    ArrayList<Integer> savedTrackIds = new ArrayList<>();
    ArrayList<Integer> savedRouteIds = new ArrayList<>();
    ArrayList<Integer> savedWaypointIds = new ArrayList<>();
    /**
     * firstValue and secondValue are saved as latitude and longitude and passed to onViewChanged,
     * so this must be non-null before a button is tapped or state is saved.
     */
    FileNames.FlagPairValues point = null;
    String info = "";

    /**
     * Defaults 3, 2 and 1 are also the categories that applyImportSettings treats as provisional
     * and the values loadPreferences falls back to.
     */
    int trkFolder = 3;
    int rteFolder = 2;
    int wptFolder = 1;

    /**
     * Defaults replaced by stored preferences and by the icon pickers; applyImportSettings writes
     * them only onto items whose icon is 1 or -1.
     */
    int wptIcon = 901001;
    int rteIcon = 902021;

    /**
     * When true, the GPX import grouped items under the root folders trkRootId, rteRootId and
     * wptRootId, and applyImportSettings re-parents each used root under the chosen folder.
     */
    boolean savedFolderEnabled = false;
    /**
     * Deleted by the hide action only for GPX and only when non-empty.
     */
    String tempPath = "";

    /**
     * Remembers which picker opened the folder activity so onActivityResult updates the right
     * folder; it is saved in state so a recreated fragment still routes the result.
     */
    private int currentTag = -1;

    private ImageButton trkFolderImage = null;
    private Button trkFolderButton = null;
    private Bitmap trkIconBitmap = null;

    private ImageButton rteFolderImage = null;
    private Button rteFolderButton = null;
    private Bitmap rteIconBitmap = null;

    private ImageButton wptFolderImage = null;
    private Button wptFolderButton = null;
    private Bitmap wptIconBitmap = null;

    private ImageButton wptIconImage = null;
    private ImageButton rteIconImage = null;

    private TextView titleText = null;
    private TextView infoText = null;
    private Button showButton = null;
    private Button hideButton = null;

    /**
     * Values passed to openFolderPicker and stored in currentTag; only these three are handled.
     */
    private int trkTag = 0;
    private int rteTag = 1;
    private int wptTag = 2;

    /**
     * Kept in a one-element array so the dialog listeners can read it; when it holds false, photo
     * import first asks the activity for permission.
     */
    boolean[] storagePermitted = {true};
    /**
     * Non-null only while the background photo import runs; importPhotos posts progress only when
     * it is set.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Allocates an array of file.length() bytes, cast to int, and fills it with a single read
     * call, closing the stream in finally. Returns null only when the file cannot be opened; an
     * exception while reading is swallowed and the array is still returned.
     */
    private byte[] readFileBytes(File file) {

            long fileSize = file.length();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (Exception e) {
                return null;
            }

            BufferedInputStream bis = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bis);

            byte[] bytes = new byte[(int)fileSize];

            try {
                dis.read(bytes, 0, (int)fileSize);
            } catch (Exception e) {

            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }

            return bytes;
    }
    /**
     * For each saved waypoint, fetches every attachment (downloaded when its name contains "http",
     * otherwise read from disk), writes it to MediaStore through writeImageToGallery and replaces
     * the attachment name with the new content Uri string, taking the time from the image date
     * when one is found. Runs on the worker thread from the import button or directly from the
     * permission callback; the waypoint table is saved at the end even when no waypoint was
     * processed.
     */
    private void importPhotos() {
        if (savedWaypointIds.size() > 0) {
            for (int i = 0; i < savedWaypointIds.size(); i++) {
                int wptId = savedWaypointIds.get(i);

                if (app.gpsData.waypoints.get(wptId).attachments != null) {
                    for (int k = 0; k < app.gpsData.waypoints.get(wptId).attachments.length; k++) {
                        String fileName = app.gpsData.waypoints.get(wptId).attachments[k].name;
                        File file = null;
                        byte[] bytes = null;

                        // One leading slash is removed before choosing between download and local
                        // read, so both branches see the trimmed name.
                        if (fileName.startsWith("/")) {
                            fileName = fileName.substring(1);
                        }

                        if (fileName.contains("http")) {
                            bytes = FileNames.downloadHttp(fileName);
                        } else {
                            file = new File(fileName);
                            bytes = readFileBytes(file);
                        }

                        // When no bytes were obtained, the attachment keeps its original name and
                        // time.
                        if (bytes != null) {
                            Uri srcUri = writeImageToGallery(bytes);
                            if (srcUri != null) {
                                // Converts the content Uri to a file path and back only to read
                                // the image date; the attachment itself stores srcUri.
                                String filePath = PhotoListView.getFilePathFromUri(getActivity(), srcUri);
                                Uri fileUri = PhotoListView.toUri(getActivity(), filePath);
                                Date date = PhotoListView.readImageDate(getActivity(), fileUri);

                                app.gpsData.waypoints.get(wptId).attachments[k].name = srcUri.toString();
                                if (date != null) {
                                    app.gpsData.waypoints.get(wptId).attachments[k].time = date.getTime();
                                }
                            }
                        }

                        // The local source is deleted whether or not the gallery write worked; for
                        // downloads file stays null and nothing is deleted.
                        if (file != null) {
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }

                if (progressDialog != null) {
                    // Integer percent of waypoints finished, counted per waypoint, not per photo:
                    // with 3 waypoints, after the second one (i = 1) it is 2 * 100 / 3 = 66.
                    int percent = (i + 1) * 100 / savedWaypointIds.size();

                    // This loop can run on the worker thread, so progress text and bar updates are
                    // posted to the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            String countStr = String.format(Locale.US, "%d%%", percent);
                            progressDialog.setCountText("保存中", countStr);
                            progressDialog.setProgress(percent);
                        }
                    });
                }
            }
        }

        app.gpsData.saveWaypointTable();
    }
    /**
     * Inserts an empty image row in MediaStore, writes the bytes through the content resolver and
     * returns the row's Uri. On Q and later the row is marked IS_PENDING = 1 during the write and
     * reset to 0 afterwards; before Q the final update carries no values. An IOException is
     * printed and the Uri is still returned.
     */
    private Uri writeImageToGallery(final byte[] imageByteArray) {

        ContentValues values = new ContentValues();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        ContentResolver contentResolver = getActivity().getContentResolver();

        Uri collection = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        } else {

            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        Uri uri = contentResolver.insert(collection, values);

        try (OutputStream outputStream = getActivity().getContentResolver().openOutputStream(uri);) {

            DataOutputStream dos = new DataOutputStream(outputStream);
            dos.write(imageByteArray);
            dos.flush();
            dos.close();

        } catch (IOException e) {

            e.printStackTrace();
        }

        // Cleared so the follow-up update sends only IS_PENDING = 0, not the value 1 put earlier.
        values.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            values.put(MediaStore.Images.Media.IS_PENDING, 0);
        }

        contentResolver.update(uri, values, null, null);

        return uri;
    }

    /**
     * Finds the first saved waypoint with a non-empty attachment array and shows one dialog for
     * the whole import, letting the user import the photos, delete them, or grant access first;
     * action runs from the chosen handler after photos are imported or deleted. When no saved
     * waypoint has attachments, action runs at once.
     */
    void confirmImportPhotos(ValueProvider<Boolean> action) {
        if (savedWaypointIds.size() > 0) {
            for (int i = 0; i < savedWaypointIds.size(); i++) {
                int wptId = savedWaypointIds.get(i);

                if (app.gpsData.waypoints.get(wptId).attachments != null) {

                    if (app.gpsData.waypoints.get(wptId).attachments.length > 0) {

                        // One question covers all waypoints, so the method returns right after
                        // showing it and the loop does not continue.
                        new AlertDialog.Builder(getActivity(), R.style.StandardAlertDialog)
                                .setTitle("写真の取り込み")
                                .setMessage("写真が含まれるポイントがあります\n写真をライブラリに取り込んでよいですか？\n取り込まない場合は、ポイントの写真は削除されます")
                                .setPositiveButton("写真を取り込む", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        if (storagePermitted[0] == true) {
                                            FragmentManager fragmentManager = getFragmentManager();
                                            progressDialog = new ProgressDialog();
                                            progressDialog.title = "写真を保存中..";
                                            progressDialog.showCancel = false;
                                            progressDialog.closeOnClick = false;
                                            progressDialog.show(fragmentManager, "LongProgressDialogView");

                                            // The import runs on the worker thread; dismissing the
                                            // progress dialog and running action, which touches
                                            // the UI and dismisses this fragment, are posted back
                                            // to the main looper.
                                            pointWorkerHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    importPhotos();

                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.dismiss();
                                                            progressDialog = null;

                                                            action.get();
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            new AlertDialog.Builder(getActivity(), R.style.StandardAlertDialog)
                                                    .setTitle("写真の取り込み")
                                                    .setMessage("写真ライブラリへのアクセスが許可されていません\n許可をする場合は「次へ」をタップして、次の画面で許可してください")
                                                    .setPositiveButton("次へ", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {

                                                            ResultCallback<Boolean> callback = new ResultCallback<Boolean>() {
                                                                @Override
                                                                public void onResult(Boolean result) {
                                                                    // progressDialog is not created on this path, so
                                                                    // importPhotos posts no progress, and it runs on
                                                                    // whichever thread delivers the callback.
                                                                    if (result == true) {
                                                                        importPhotos();

                                                                    } else {
                                                                        deletePhotos();
                                                                    }

                                                                    action.get();
                                                                }
                                                            };

                                                            // The callback is handed to the hosting activity; if
                                                            // the activity is not a MapViewListener, onResult
                                                            // never comes and action does not run.
                                                            Activity activity = getActivity();
                                                            if (activity instanceof MapViewListener) {
                                                                ((MapViewListener)activity).onDone(callback);
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton("許可しない", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            deletePhotos();

                                                            action.get();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }
                                })
                                .setNegativeButton("削除する", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        deletePhotos();

                                        action.get();
                                    }
                                })
                                .show();
                        return;
                    }
                }
            }
        }

        // Reached when the list is empty or no saved waypoint has attachments.
        action.get();
    }

    /**
     * Routes live in gpsData.tracks, so each route's points are loaded, counted and unloaded
     * again. The loop stops at the first route with more than 100 points, which then stays loaded
     * because break skips its unload. Example: routes with 80 and 150 points return true at the
     * second.
     */
    boolean hasTooManyPoints() {

        boolean result = false;

        for (int i = 0; i < savedRouteIds.size(); i++) {

            int rteId = savedRouteIds.get(i);

            app.gpsData.ensureLoaded(rteId);

            if (app.gpsData.tracks.get(rteId).points.size() > 100) {

                result = true;
                break;
            }

            app.gpsData.unloadTrackPoints(rteId);
        }

        return result;
    }

    /**
     * Width in pixels is dp times the screen density, and height keeps the aspect ratio with
     * integer math: dp 25 at density 3 gives width 75, and a 64x48 source becomes 75 x (75 * 48 /
     * 64) = 75 x 56. Filtering is off.
     */
    public Bitmap scaleBitmap(Bitmap bm, float dp) {

        float widthDpi = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        int iconSize = (int)(dp * widthDpi);
        return Bitmap.createScaledBitmap(bm, iconSize , iconSize * bm.getHeight() / bm.getWidth(), false);
    }

    /**
     * Only for a GPX import with savedFolderEnabled, returns the root folder of the first
     * non-empty kind, checked in the order tracks, routes, waypoints; otherwise -1. Sent as the
     * "hideFolder" extra of the folder picker.
     */
    int getHideFolderId() {
        int hideFolder = -1;
        if (fileType == 0) {
            if (savedTrackIds.size() > 0) {
                if (savedFolderEnabled == true) {
                    hideFolder = app.gpsData.folders.trkRootId;
                }
            } else if (savedRouteIds.size() > 0) {
                if (savedFolderEnabled == true) {
                    hideFolder = app.gpsData.folders.rteRootId;
                }
            } else if (savedWaypointIds.size() > 0) {
                if (savedFolderEnabled == true) {
                    hideFolder = app.gpsData.folders.wptRootId;
                }
            }
        }
        return hideFolder;
    }
    /**
     * Stores the tag, then launches GPSFolderViewActivity in dialog mode with extras for that kind
     * and its current folder as "initfolder". A tag other than the three known ones sends only the
     * shared extras.
     */
    public void openFolderPicker(int type) {

        currentTag = type;

        Intent intent = new Intent(getActivity(), GPSFolderViewActivity.class);

        if (type == trkTag) {
            intent.putExtra("id", 3);
            intent.putExtra("idall", 23);
            intent.putExtra("initfolder", trkFolder);
            intent.putExtra("type", 0);
        } else if (type == rteTag) {
            intent.putExtra("id", 2);
            intent.putExtra("idall", 22);
            intent.putExtra("initfolder", rteFolder);
            intent.putExtra("type", 1);
        } else if (type == wptTag) {
            intent.putExtra("id", 1);
            intent.putExtra("idall", 21);
            intent.putExtra("initfolder", wptFolder);
            intent.putExtra("type", 2);
        }

        intent.putExtra("selector", false);
        intent.putExtra("dialogmode", true);
        intent.putExtra("excludeAllFolder", true);
        intent.putExtra("enableshow", false);
        intent.putExtra("hideFolder", getHideFolderId());

        // Request code 5 is the one checked in onActivityResult.
        startActivityForResult(intent, 5);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5) {
            int selectedFolder = data.getIntExtra("selectedfolder", -1);
            if (selectedFolder != -1) {
                //フォルダを選択したら、ボタンのフォルダ名を更新
                if (currentTag == trkTag) {

                    trkFolder = selectedFolder;
                    // The field is updated before the null check, so the choice still applies when
                    // the layout has no button for it.
                    if (trkFolderButton == null) return;
                    trkFolderButton.setText(app.gpsData.folders.getName(selectedFolder));

                } else if (currentTag == rteTag) {

                    rteFolder = selectedFolder;
                    if (rteFolderButton == null) return;
                    rteFolderButton.setText(app.gpsData.folders.getName(selectedFolder));

                } else if (currentTag == wptTag) {

                    wptFolder = selectedFolder;
                    if (wptFolderButton == null) return;
                    wptFolderButton.setText(app.gpsData.folders.getName(selectedFolder));
                }
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pointWorkerThread != null) {
            pointWorkerThread.quitSafely();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity());

        // A new thread is started each time the dialog is created; onDestroy stops it.
        pointWorkerThread = new HandlerThread("importThread");
        pointWorkerThread.start();
        pointWorkerHandler = new Handler(pointWorkerThread.getLooper());

        app = (SuperDemApplication) getActivity().getApplication();
        trkIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.folder_import);
        rteIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.folder_import);
        wptIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.folder_import);

        loadPreferences();
        if (savedInstanceState != null) {
            fileType = savedInstanceState.getInt("prop_file");
            savedTrackIds = savedInstanceState.getIntegerArrayList("prop_saved_trk");
            savedRouteIds = savedInstanceState.getIntegerArrayList("prop_saved_rte");
            savedWaypointIds = savedInstanceState.getIntegerArrayList("prop_saved_wpt");
            point = new FileNames.FlagPairValues(false, false, 0, 0);
            point.firstValue = savedInstanceState.getDouble("prop_point_lat");
            point.secondValue = savedInstanceState.getDouble("prop_point_lon");
            info = savedInstanceState.getString("prop_info");

            trkFolder = savedInstanceState.getInt("prop_trk_folder");
            rteFolder = savedInstanceState.getInt("prop_rte_folder");
            wptFolder = savedInstanceState.getInt("prop_wpt_folder");

            wptIcon = savedInstanceState.getInt("prop_wpt_icon");
            rteIcon = savedInstanceState.getInt("prop_rte_icon");

            currentTag = savedInstanceState.getInt("currentTag");

            savedFolderEnabled = savedInstanceState.getBoolean("prop_saved_folder_enable");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(R.layout.importendview_layout, null);
        titleText = (TextView)contentView.findViewById(R.id.importend_title);
        trkFolderImage = (ImageButton)contentView.findViewById(R.id.importend_trkfolder_image);
        trkFolderButton = (Button)contentView.findViewById(R.id.importend_trkfolder_button);
        rteFolderImage = (ImageButton)contentView.findViewById(R.id.importend_rtefolder_image);
        rteFolderButton = (Button)contentView.findViewById(R.id.importend_rtefolder_button);
        wptFolderImage = (ImageButton)contentView.findViewById(R.id.importend_wptfolder_image);
        wptFolderButton = (Button)contentView.findViewById(R.id.importend_wptfolder_button);
        wptIconImage = (ImageButton)contentView.findViewById(R.id.importend_iconwpt_image);
        rteIconImage = (ImageButton)contentView.findViewById(R.id.importend_iconrte_image);
        infoText = (TextView)contentView.findViewById(R.id.importend_info_text);

        showButton = (Button)contentView.findViewById(R.id.importend_show);
        hideButton = (Button)contentView.findViewById(R.id.importend_hide);

        Drawable trkfolderdrawable = null;
        trkfolderdrawable = new BitmapDrawable(getResources(), trkIconBitmap);

        if (trkFolderImage != null) {

            trkFolderImage.setBackground(trkfolderdrawable);
            trkFolderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolderPicker(trkTag);
                }
            });
        }

        if (trkFolderButton != null) {

            trkFolderButton.setText(app.gpsData.folders.getName(trkFolder));
            trkFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolderPicker(trkTag);
                }
            });
        }

        Drawable rtefolderdrawable = null;
        rtefolderdrawable = new BitmapDrawable(getResources(), rteIconBitmap);

        if (rteFolderImage != null) {

            rteFolderImage.setBackground(rtefolderdrawable);
            rteFolderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolderPicker(rteTag);
                }
            });
        }
        if (rteFolderButton != null) {

            rteFolderButton.setText(app.gpsData.folders.getName(rteFolder));
            rteFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolderPicker(rteTag);
                }
            });
        }

        Drawable wptfolderdrawable = null;
        wptfolderdrawable = new BitmapDrawable(getResources(), wptIconBitmap);

        if (wptFolderImage != null) {

            wptFolderImage.setBackground(wptfolderdrawable);
            wptFolderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolderPicker(wptTag);
                }
            });
        }
        if (wptFolderButton != null) {

            wptFolderButton.setText(app.gpsData.folders.getName(wptFolder));
            wptFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolderPicker(wptTag);
                }
            });
        }
        // Icon previews are scaled to 25 dp wide by scaleBitmap.
        wptIconImage.setImageBitmap(scaleBitmap(app.iconProvider.getIconBitmap(wptIcon), 25));
        wptIconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                IconListDialog dialog = new IconListDialog();
                dialog.iconSource = app.iconProvider;
                // Only a checked toggle changes the icon; the preview is then redrawn from the new
                // id.
                dialog.setListener(new OnToggleListener() {
                    @Override
                    public void onToggled(boolean checked, int id) {

                        if (checked) {
                           wptIcon = id;
                           wptIconImage.setImageBitmap(scaleBitmap(app.iconProvider.getIconBitmap(wptIcon), 25));
                        }
                    }
                });
                dialog.show(fragmentManager, "G");
            }
        });
        rteIconImage.setImageBitmap(scaleBitmap(app.iconProvider.getIconBitmap(rteIcon), 25));
        rteIconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                IconListDialog dialog = new IconListDialog();
                dialog.iconSource = app.iconProvider;
                dialog.setListener(new OnToggleListener() {
                    @Override
                    public void onToggled(boolean checked, int id) {

                        if (checked) {
                            rteIcon = id;
                            rteIconImage.setImageBitmap(scaleBitmap(app.iconProvider.getIconBitmap(rteIcon), 25));
                        }
                    }
                });
                dialog.show(fragmentManager, "G");
            }
        });
        if (infoText != null) {
            infoText.setText(info);
        }
        if (showButton != null) {
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Run after the photo decision: preferences are saved, provisional items moved
                    // and given icons, the activity is told to show the import (true) at point
                    // with the three counts, and the fragment dismissed.
                    ValueProvider<Boolean> action = new ValueProvider<Boolean>() {
                        @Override
                        public Boolean get() {
                            savePreferences();

                            applyImportSettings();

                            Activity activity = getActivity();
                            if (activity instanceof MapViewListener) {
                                ((MapViewListener)activity).onViewChanged(true, point.firstValue, point.secondValue, savedTrackIds.size(), savedRouteIds.size(), savedWaypointIds.size());
                            }

                            dismiss();

                            return true;
                        }
                    };

                    // Below Q, attachment files are deleted without asking before the action runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        confirmImportPhotos(action);
                    } else {
                        deletePhotos();

                        action.get();
                    }
                }
            });
        }
        if (hideButton != null) {
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ValueProvider<Boolean> action = new ValueProvider<Boolean>() {
                        @Override
                        public Boolean get() {
                            // The temporary GPX path is removed only for GPX and when tempPath is
                            // non-empty; any failure is ignored.
                            if (fileType == 0) {
                                if (tempPath.equals("") != true) {

                                    try {
                                        File tempFile = new File(tempPath);
                                        FileNames.deletePath(tempFile.getAbsolutePath());
                                    } catch (Exception e) {

                                    }
                                }
                            }

                            savePreferences();

                            applyImportSettings();

                            // After the settings are applied, every imported track, route and
                            // waypoint is made invisible, and the tables are saved so the hidden
                            // state persists.
                            for (int i = 0; i < savedTrackIds.size(); i++) {
                                app.gpsData.setTrackVisible(savedTrackIds.get(i), false);
                            }
                            for (int i = 0; i < savedRouteIds.size(); i++) {
                                app.gpsData.setTrackVisible(savedRouteIds.get(i), false);
                            }
                            for (int i = 0; i < savedWaypointIds.size(); i++) {
                                app.gpsData.setWaypointVisible(savedWaypointIds.get(i), false);
                            }

                            if (savedTrackIds.size() > 0 || savedRouteIds.size() > 0) {
                                app.gpsData.saveTrackTable(); // トラックの保存
                            }
                            if (savedWaypointIds.size() > 0) {
                                app.gpsData.saveWaypointTable(); // ポイントの保存
                            }

                            //表示処理
                            Activity activity = getActivity();
                            if (activity instanceof MapViewListener) {
                                ((MapViewListener)activity).onViewChanged(false, point.firstValue, point.secondValue, savedTrackIds.size(), savedRouteIds.size(), savedWaypointIds.size());
                            }

                            dismiss();

                            return true;
                        }
                    };

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        confirmImportPhotos(action);
                    } else {
                        deletePhotos();

                        action.get();
                    }
                }
            });
        }
        if (titleText != null) {
            // The title is chosen from fileType, which a restore may have changed.
            titleText.setText(fileType == 0 ? "GPXデータの読み込み完了" : "KMLデータの読み込み完了");
        }
        builder.setView(contentView);

        AlertDialog alert = builder.create();

        // Scheduled after the dialog is built; the warning appears one second later on top of it.
        showManyPointsWarning();

        return alert;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("prop_file", fileType);
        outState.putIntegerArrayList("prop_saved_trk", savedTrackIds);
        outState.putIntegerArrayList("prop_saved_rte", savedRouteIds);
        outState.putIntegerArrayList("prop_saved_wpt", savedWaypointIds);
        outState.putDouble("prop_point_lat", point.firstValue);
        outState.putDouble("prop_point_lon", point.secondValue);
        outState.putString("prop_info", info);
        outState.putInt("prop_trk_folder", trkFolder);
        outState.putInt("prop_rte_folder", rteFolder);
        outState.putInt("prop_wpt_folder", wptFolder);
        outState.putInt("prop_wpt_icon", wptIcon);
        outState.putInt("prop_rte_icon", rteIcon);
        outState.putInt("currentTag", currentTag);
        outState.putBoolean("prop_saved_folder_enable", savedFolderEnabled);
    }
    /**
     * Reads stored folders and icons, falling back to the current field values. A folder that
     * canMove rejects for its kind goes back to 3, 2 or 1. For a grouped GPX import, a stored
     * folder equal to the root being re-parented is also reset, which keeps applyImportSettings
     * from calling setParent with the same id as folder and parent. onCreateDialog calls this
     * before restoring state, so those lists and flags still hold their values from before the
     * restore.
     */
    void loadPreferences() {
        Context context = AppContext.getInstance().getContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        trkFolder = prefs.getInt("ImportEndView.trk_folder", trkFolder);
        rteFolder = prefs.getInt("ImportEndView.rte_folder", rteFolder);
        wptFolder = prefs.getInt("ImportEndView.wpt_folder", wptFolder);

        wptIcon = prefs.getInt("ImportEndView.prop_wpt_icon", wptIcon);
        rteIcon = prefs.getInt("ImportEndView.prop_rte_icon", rteIcon);

        if (app.gpsData.folders.canMove(trkFolder, 3) != true) {
            trkFolder = 3;
        }
        if (app.gpsData.folders.canMove(rteFolder, 2) != true) {
            rteFolder = 2;
        }
        if (app.gpsData.folders.canMove(wptFolder, 1) != true) {
            wptFolder = 1;
        }
        //例外的な対応（[一つのフォルダにまとめて]がチェックされていたときだけ有効）
        if (fileType == 0) {
            if (savedTrackIds.size() > 0) {
                if (savedFolderEnabled == true) {
                    if (trkFolder == app.gpsData.folders.trkRootId) {
                        trkFolder = 3;
                    }
                }
            }
            if (savedRouteIds.size() > 0) {
                if (savedFolderEnabled == true) {
                    if (rteFolder == app.gpsData.folders.rteRootId) {
                        rteFolder = 2;
                    }
                }
            }
            if (savedWaypointIds.size() > 0) {
                if (savedFolderEnabled == true) {
                    if (wptFolder == app.gpsData.folders.wptRootId) {
                        wptFolder = 1;
                    }
                }
            }
        }
    }

    /**
     * For each kind it clears the history log type, moves each item still in its provisional
     * category (track 3, route 2, waypoint 1) into the chosen folder and logs the new category;
     * items already elsewhere keep their folder. Route points and waypoints with icon 1 or -1 get
     * the chosen icon. A grouped root folder is re-parented and folders saved, and tables are
     * saved only for non-empty kinds. Example: trkFolder 7 and a track in category 3 move to 7 and
     * log (index, 0, 7); a track in category 5 is left as it is.
     */
    void applyImportSettings() {

        app.gpsData.historyLog.clearType(0); //みんなリセット
        for (int i = 0; i < savedTrackIds.size(); i++) {
            int index = savedTrackIds.get(i);
            if (trkFolder != app.gpsData.tracks.get(index).category) {
                if (app.gpsData.tracks.get(index).category == 3) { //仮入れだったら、フォルダ移動と通知書き込み
                    app.gpsData.setTrackCategory(index, trkFolder, false);

                    // Reads the category after setTrackCategory, so the log records the new
                    // folder.
                    app.gpsData.historyLog.add(index, 0, app.gpsData.tracks.get(index).category);
                }
            }
        }
        if (savedTrackIds.size() > 0) {
            if (savedFolderEnabled == true) {
                app.gpsData.folders.setParent(app.gpsData.folders.trkRootId, trkFolder); // 一時保管フォルダ→他のフォルダに移動
                app.gpsData.folders.save();
            }
            app.gpsData.saveTrackTable();
        }

        app.gpsData.historyLog.clearType(1);
        for (int i = 0; i < savedRouteIds.size(); i++) {
            int index = savedRouteIds.get(i);
            if (rteFolder != app.gpsData.tracks.get(index).category) {
                if (app.gpsData.tracks.get(index).category == 2) { //仮入れだったら、フォルダ移動と通知書き込み
                    app.gpsData.setTrackCategory(index, rteFolder, false);

                    app.gpsData.historyLog.add(index, 1, app.gpsData.tracks.get(index).category);
                }
            }
            // Points must be loaded before the icon loop; the route file is saved and its points
            // unloaded again after the loop.
            app.gpsData.ensureLoaded(index);
            //アイコンの修正
            for (int k = 0; k < app.gpsData.tracks.get(index).points.size(); k++) {
                if (app.gpsData.tracks.get(index).points.get(k).icon == 1 ||
                    app.gpsData.tracks.get(index).points.get(k).icon == -1) {
                    app.gpsData.tracks.get(index).points.get(k).icon = rteIcon;
                }
            }
            app.gpsData.saveTrackFile(index);
            app.gpsData.unloadTrackPoints(index);
        }
        if (savedRouteIds.size() > 0) {
            if (savedFolderEnabled == true) {
                app.gpsData.folders.setParent(app.gpsData.folders.rteRootId, rteFolder); // 一時保管フォルダ→他のフォルダに移動
                app.gpsData.folders.save();
            }
            app.gpsData.saveTrackTable();
        }

        app.gpsData.historyLog.clearType(2);
        for (int i = 0; i < savedWaypointIds.size(); i++) {
            int index = savedWaypointIds.get(i);
            if (wptFolder != app.gpsData.waypoints.get(index).category) {
                if (app.gpsData.waypoints.get(index).category == 1) { //仮入れだったら、フォルダ移動と通知書き込み
                    app.gpsData.setWaypointCategory(index, wptFolder, false);

                    app.gpsData.historyLog.add(index, 2, app.gpsData.waypoints.get(index).category);
                }
            }
            //アイコンの修正
            if (app.gpsData.waypoints.get(index).icon == 1 ||
                app.gpsData.waypoints.get(index).icon == -1) {
                app.gpsData.waypoints.get(index).icon = wptIcon;
            }
        }
        if (savedWaypointIds.size() > 0) {
            if (savedFolderEnabled == true) {
                app.gpsData.folders.setParent(app.gpsData.folders.wptRootId, wptFolder); // 一時保管フォルダ→他のフォルダに移動
                app.gpsData.folders.save();
            }
            app.gpsData.saveWaypointTable();
        }
    }

    /**
     * For every saved waypoint, deletes any attachment name that exists as a local file and sets
     * attachments to null, then saves the waypoint table even when the list is empty.
     */
    void deletePhotos() {
        if (savedWaypointIds.size() > 0) {
            for (int j = 0; j < savedWaypointIds.size(); j++) {
                int wptId = savedWaypointIds.get(j);
                if (app.gpsData.waypoints.get(wptId).attachments != null) {
                    for (int i = 0; i < app.gpsData.waypoints.get(wptId).attachments.length; i++) {
                        File f = new File(app.gpsData.waypoints.get(wptId).attachments[i].name);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
                app.gpsData.waypoints.get(wptId).attachments = null;
            }
        }
        app.gpsData.saveWaypointTable();
    }

    /**
     * Writes the same keys loadPreferences reads; apply() commits asynchronously.
     */
    void savePreferences() {
        Context context = AppContext.getInstance().getContext();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt("ImportEndView.trk_folder", trkFolder);
        editor.putInt("ImportEndView.rte_folder", rteFolder);
        editor.putInt("ImportEndView.wpt_folder", wptFolder);

        editor.putInt("ImportEndView.prop_wpt_icon", wptIcon);
        editor.putInt("ImportEndView.prop_rte_icon", rteIcon);

        editor.apply();
    }

    /**
     * Posts an informational alert to the main looper 1000 ms later when hasTooManyPoints finds a
     * route with over 100 points; the OK button only closes it.
     */
    void showManyPointsWarning() {

        if (hasTooManyPoints() == true) {

            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    new AlertDialog.Builder(getActivity(), R.style.StandardAlertDialog)
                            .setTitle("ポイント数の多いルート")
                            .setMessage("ポイント数が多いルートがあります\n表示が重くなるので、トラックに変換することをおすすめします\n\n保存後に、[ルート一覧]から、[変換]-[トラックへ変換]を選択して下さい")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();

                }
            }, 1000);
        }
    }
}
