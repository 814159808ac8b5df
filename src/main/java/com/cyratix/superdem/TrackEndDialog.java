/*
 * Shows a dialog at the end of a track recording with the track's statistics, its name, its
 * folder, a cleanup switch and an elevation profile. onCreateDialog drives the flow: it loads the
 * saved cleanup preference, restores saved state, fills the statistic fields from app.routeStore
 * (computeTrackStats), formats them into infoString (buildInfoText), wires the widgets and fills
 * the SectionView (populateSection). The OK and SNS buttons both call saveTrack, which stores the
 * name, then the folder, then the optional duplicate, and then report to the host activity through
 * ToggleListener. trackIndex is shared by every step and must name a stored track before the
 * dialog is created.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

public class TrackEndDialog extends DialogFragment {
    /**
     * Assigned in onCreateDialog before any other method runs; every routeStore and mapControl
     * access goes through it.
     */
    private SuperDemApplication app = null;
    private GeoCalculator          geoMath = new GeoCalculator();
    private View dialogView = null;

    /**
     * Index into app.routeStore.tracks, with -1 meaning none; it is saved and restored under the
     * "prop" key, so it survives recreation of the fragment.
     */
    int trackIndex = -1;
    /**
     * Loaded from the "TrackEndView.cleanup" preference, overridden by saved state, and written
     * back each time the switch changes; saveTrack reads it to decide whether to duplicate the
     * track.
     */
    private boolean cleanupEnabled = false;
    private EditText nameEdit = null;
    private ImageButton folderImageButton = null;
    private Button folderButton = null;
    private Bitmap folderIcon = null;
    private Switch cleanupSwitch = null;
    private SectionView sectionView = null;
    private TextView infoText = null;
    private Button    okButton = null;
    private Button    snsButton = null;
    private UnitFormatter formatter = UnitFormatter.getInstance();

    private Button nameClearButton = null;

    /**
     * Folder chosen for the track; it seeds the picker's initial folder and the button label, and
     * it reaches the track only when saveTrack calls applyFolderChange.
     */
    private int folderId = 3;
    /**
     * Rebuilt from scratch by buildInfoText and copied into infoText once, when the dialog is
     * created.
     */
    private String infoString = "";
    /**
     * The statistic fields below are filled by computeTrackStats; they stay at zero when
     * trackIndex is out of range.
     */
    private double heightDiff = 0.0;
    private double cumulativeUp = 0.0;
    private double cumulativeDown = 0.0;
    private double distance = 0.0;
    private double parallelDistance = 0.0;
    private long durationMs = 0;
    private double avgSpeed = 0.0;
    private double maxSpeed = 0.0;
    private double avgPace = 0.0;
    private double maxAltitude = 0.0;
    private double minAltitude = 0.0;
    private int pointCount = 0;
    private double movingDistance = 0.0;
    private double maxClimbRate = 0.0;
    private double maxDescentRate = 0.0;
    /**
     * Chooses between the track-length plus moving-distance layout and the single-distance layout
     * with a terrain note in buildInfoText; computeTrackStats sets it to false.
     */
    private boolean ignoreTerrain = false;
    /**
     * When set, customInfo replaces the whole text that buildInfoText has built.
     */
    private boolean useCustomInfo = false;
    private String customInfo = "";
    private boolean smoothLine = true;
    /**
     * viewStatus, viewScale and graphType are handed to sectionView each time populateSection
     * runs.
     */
    private int viewStatus = 0;
    private double viewScale = 1.0;
    private int graphType = 0;
    /**
     * Profile samples that sectionView draws; they stay empty on the local path and are refilled
     * by the download callback.
     */
    private ArrayList<FileNames.MixedRecord> sectionPoints  = new ArrayList<>();
    /**
     * One entry per track point that maps to a valid tile, carrying distance, elapsed time,
     * altitude, position and point index.
     */
    private ArrayList<FileNames.LongMixedRecord>     sectionEntries = new ArrayList<>();
    /**
     * A private copy of the track's points, so the store can unload its own points while the
     * profile and filterHiddenPoints keep using this list.
     */
    private ArrayList<TrackPoint> trackPoints = null;

    /**
     * Returns the index of the duplicate track when one is made, otherwise -1; an empty name also
     * gives -1, so callers check the name text again to tell the two cases apart.
     */
    int saveTrack()
    {
        int newTrackIndex = -1;
        if (nameEdit != null) {
            // An empty name stops the save before anything is written; the buttons then find the
            // name still empty and keep the dialog open.
            if (nameEdit.getText().toString().equals("")) {
                showEmptyNameAlert(getActivity());
                return -1;
            }
            // The name is saved before the folder and the duplicate, so the duplicate is made from
            // the renamed track.
            saveNameEdit();
            applyFolderChange();
            if (cleanupEnabled) {
                // Points are loaded only long enough for hasPositivePoint and are unloaded
                // straight after the check.
                app.routeStore.ensureLoaded(trackIndex);
                boolean hasWaitPoint = TrackSmoother.hasPositivePoint(app.routeStore.tracks.get(trackIndex));
                app.routeStore.unloadTrackPoints(trackIndex);
                // A duplicate is made only when cleanup is on and hasPositivePoint finds a
                // matching point; otherwise the track is left as it is.
                if (hasWaitPoint) {
                    newTrackIndex = app.routeStore.duplicateTrackWithPrefix(trackIndex, "");
                    // The original keeps its index but gets a fixed prefix on its name and is
                    // hidden; the map is refreshed with the new and old indices and the track
                    // table is saved so the rename is stored.
                    if (newTrackIndex != -1) {
                        String curName = app.routeStore.tracks.get(trackIndex).name;
                        curName = "(オリジナル)" + curName;
                        app.routeStore.tracks.get(trackIndex).name = curName;
                        app.routeStore.setTrackVisible(trackIndex, false);
                        app.mapControl.refreshTracks(newTrackIndex, -1, trackIndex);
                        app.routeStore.saveTrackTable();
                    }
                }
            }
            // Called on every save while the store holds 50 or more tracks.
            if (app.routeStore.tracks.size() >= 50) {
                app.userActivity.appendPoint(getActivity());
            }
        }

        return newTrackIndex;
    }

    /**
     * Informational alert; the OK listener does nothing, so the button only closes the alert and
     * the track dialog stays open.
     */
    void showEmptyNameAlert(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
        builder.setTitle("名称の未入力");
        builder.setMessage("名称を入力してください。");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Requires a valid trackIndex, because it reads tracks.get(trackIndex) without a range check.
     * It configures sectionView, builds cumulative distances and per-point entries, picks a tile
     * scale from the total distance, and then either shows the track alone or starts an elevation
     * download whose callbacks fill sectionPoints later.
     */
    void populateSection()
    {
        SettingsStore appSettings = SettingsStore.getInstance();
        boolean isInJapan;
        double trackDistance;
        app.routeStore.ensureLoaded(trackIndex);
        trackPoints = app.routeStore.copyPoints(app.routeStore.tracks.get(trackIndex).points);
        app.routeStore.unloadTrackPoints(trackIndex);
        sectionView.setVisibility(View.VISIBLE);
        sectionView.resetState();
        sectionView.setInfoOnlyMode(false);
        sectionView.setRatioEnabled(true);
        sectionView.setSectionGraphRatio(-1);
        sectionView.setLimitOverFlag(false);
        sectionView.setPlayMode(false);
        sectionView.setSuspended(true);//デフォルトで止めておく
        sectionView.setHideProfile(false);
        sectionView.setSectionViewScale(viewScale);
        sectionView.setSectionViewStatus(viewStatus);
        sectionView.setSectionGraphType(graphType);

        ArrayList<FileNames.QuadRecord> list = new ArrayList<>();
        sectionEntries.clear();
        ArrayList<Double> distances = new ArrayList<>();

        double enclosingDistance = 0.0;
        // Builds the cumulative distance at each point and skips the step that starts at a point
        // with flag bit 2. Example: A→B is 100 m and B→C is 50 m, and B has bit 2 set; the result
        // is [0, 100, 100].
        for (int i = 0;i < trackPoints.size();i++) {
            if (i > 0) {
                //フラグ2の点からの区間は距離に含めない
                if ((trackPoints.get(i - 1).flags & 2) != 2)
                    enclosingDistance += geoMath.distanceByMethod(trackPoints.get(i - 1).latitude, trackPoints.get(i - 1).longitude,
                            trackPoints.get(i).latitude, trackPoints.get(i).longitude, 2);
            }
            distances.add(enclosingDistance);
        }
        // True as soon as any single point lies inside the FileNames.isInJapan area; this changes
        // the bucket chosen by scaleBucket.
        isInJapan = false;//日本判定
        for (int i = 0;i < trackPoints.size();i++) {
            if (FileNames.isInJapan(trackPoints.get(i).latitude, trackPoints.get(i).longitude)) {
                isInJapan = true;
                break;
            }
        }
        trackDistance = enclosingDistance;
        boolean enableAllTiles = false;
        sectionView.setLimitOverFlag(false);
        // A result of 99 sets the over-limit flag, forces level 8 and sets enableAllTiles, which
        // later sends the code down the path with no download.
        int section = FileNames.scaleBucket(trackDistance, isInJapan);
        if (section == 99) {
            sectionView.setLimitOverFlag(true);
            enableAllTiles = true;
            section = 8;
        }

        // startMs stays -1 until the first point with a valid tile, so the first gap is never
        // counted. A gap is added only when the point that ends it lacks flag bit 1. Example:
        // times 0, 10000 and 25000 ms with bit 1 on the third point give elapsed seconds 0, 10 and
        // 10.
        long startMs = -1;
        long timeMs = 0;
        for (int i = 0;i < trackPoints.size();i++) {
            FileNames.LatLon tile = FileNames.latLonToTile(trackPoints.get(i).latitude, trackPoints.get(i).longitude, section);

            // Points with a negative tile coordinate are left out of both list and sectionEntries,
            // and startMs is not moved past them, so the next gap spans them.
            if (tile.lat >= 0.0 && tile.lon >= 0.0) {
                list.add(new FileNames.QuadRecord(tile.lat, tile.lon, trackPoints.get(i).latitude, trackPoints.get(i).longitude, i));
                if (startMs >= 0) {
                    //フラグ1の点は経過時間に含めない
                    if ((trackPoints.get(i).flags & 1) != 1) {
                        timeMs += (trackPoints.get(i).time - startMs);
                    }
                }

                // first holds the cumulative distance, second the elapsed whole seconds (integer
                // division), third the altitude in truncated hundredths, fourth and fifth the
                // latitude and longitude, and sixth the point index. Example: an altitude of
                // 123.456 is stored as 12345.
                FileNames.LongMixedRecord entry = new FileNames.LongMixedRecord(0.0, 0L, 0, 0.0, 0.0, 0);
                entry.second = timeMs / 1000;
                entry.fourth = trackPoints.get(i).latitude;
                entry.fifth = trackPoints.get(i).longitude;
                int altScaled = (int)(trackPoints.get(i).altitude * 100.0);
                entry.third = altScaled;
                entry.sixth = i;
                entry.first = distances.get(i);
                sectionEntries.add(entry);
                startMs = trackPoints.get(i).time;
            }
        }
        // The array is final so that the anonymous callbacks below can capture it after list goes
        // out of scope.
        final FileNames.QuadRecord[] snapshot = list.toArray(new FileNames.QuadRecord[list.size()]);
        // With local data or an over-limit track no elevation is fetched; sectionPoints stays
        // empty and only the track data drawn below is shown.
        if (appSettings.useLocal || enableAllTiles) {
            sectionView.resetDownloadCounts();
            sectionView.setDownloading(false);
            sectionPoints.clear();
            sectionView.setupData(sectionPoints);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            sectionView.invalidate();
        } else {
            // The download counters are reset before fetchRoute starts; startAction increments the
            // total count and doneAction the finished count that sectionView shows.
            sectionView.setDownloading(true);
            sectionView.resetDownloadCounts();
            ValueProvider<Boolean> startAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    sectionView.incrementDownloadTotal();
                    return true;
                }
            };
            sectionPoints.clear();
            final int sectionLevel = section;
            ValueProvider<Boolean> loadAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    // Replaces sectionPoints with the sampled profile, drops hidden stretches
                    // through filterHiddenPoints, and only then clears the downloading state and
                    // redraws.
                    FileNames.MixedRecord[] points = app.mapControl.demMap.sampleProfile(snapshot, sectionLevel);
                    sectionPoints.clear();
                    for (int i = 0; i < points.length; i++)
                        sectionPoints.add(points[i]);
                    filterHiddenPoints(sectionPoints);
                    sectionView.setDownloading(false);
                    sectionView.setupData(sectionPoints);
                    sectionView.resetLayout();
                    sectionView.requestRedraw();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    return true;
                }
            };

            ValueProvider<Boolean> doneAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    sectionView.incrementDownloadDone();
                    return true;
                }
            };
            app.mapControl.demMap.fetchRoute(snapshot, section, startAction, doneAction, loadAction);
        }
        // Puts the view into its final display state: profile hidden, suspended, play mode, no
        // marker, touch handling off and grid hidden. setupData may get an empty list here while
        // the download is still running; loadAction calls setupData again when the samples arrive.
        sectionView.setHideProfile(true);
        sectionView.setSuspended(true);//初期値としてtrueをセット
        sectionView.setPlayMode(true);
        sectionView.selectMarker(-1);
        sectionView.setTouchEnabled(false);//タッチパネルからの別の処理を無効に
        sectionView.setGridHidden(true);
        sectionView.setSectionViewScale(viewScale);
        sectionView.setSectionViewStatus(viewStatus);
        sectionView.setupData(sectionPoints);
        sectionView.setTrackData(sectionEntries, trackPoints, smoothLine);

        sectionView.resetLayout();
        sectionView.requestRedraw();
        sectionView.invalidate();
    }

    /**
     * Copies the statistics of the whole track from routeStore into the fields used by
     * buildInfoText. The seed TrackStats is what computeSegmentStats starts from, and it stays the
     * result when the track has no points.
     */
    void computeTrackStats()
    {
        TrackStats bounds = new TrackStats(0,0,99999.0,0.0,
                0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,99999.0,0.0,0.0);

        if (trackIndex >= 0 && trackIndex < app.routeStore.tracks.size()) {
            app.routeStore.ensureLoaded(trackIndex);
            // This is the last point index; an empty track gives -1 and skips the computation, so
            // the seed values are used.
            int totalCount = app.routeStore.tracks.get(trackIndex).points.size() - 1;
            if (totalCount >= 0) {
                bounds = app.routeStore.computeSegmentStats(app.routeStore.tracks.get(trackIndex).points, 0, totalCount, bounds);
            }
            app.routeStore.unloadTrackPoints(trackIndex);
            ignoreTerrain = false;
            heightDiff = bounds.altitude;
            maxAltitude = bounds.maxAltitude;
            minAltitude = bounds.minAltitude;
            distance = bounds.distance;
            movingDistance = bounds.accumulatedDistance;
            durationMs = bounds.duration;
            parallelDistance = bounds.surfaceDistance;
            cumulativeUp = bounds.accumulatedAscent;
            cumulativeDown = bounds.accumulatedDescent;
            avgPace = bounds.averagePace;
            avgSpeed = bounds.averageSpeed;
            maxSpeed = bounds.maxSpeed;
            // pointCount comes from the track record, not from the computed stats.
            pointCount = app.routeStore.tracks.get(trackIndex).pointCount;
            maxClimbRate = bounds.climbSpeedPlus;
            maxDescentRate = bounds.climbSpeedMinus;
        }

    }

    /**
     * Opens the folder picker as a dialog-mode activity with request code 5 and the current
     * folderId as its start folder; onActivityResult applies the choice.
     */
    public void openFolderPicker()
    {
        Intent intent = new Intent(getActivity(), GPSFolderViewActivity.class);
        intent.putExtra("id",3);
        intent.putExtra("idall",23);
        intent.putExtra("initfolder",folderId);
        intent.putExtra("type",0);
        intent.putExtra("selector",false);
        intent.putExtra("dialogmode",true);
        intent.putExtra("excludeAllFolder", true);
        intent.putExtra("enableshow", false);
        startActivityForResult(intent, 5);
    }

    /**
     * The current field value (false at first) is the default used when the preference is absent.
     */
    void loadCleanupPref()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        cleanupEnabled = pref.getBoolean("TrackEndView.cleanup", cleanupEnabled);
    }

    /**
     * Runs only when the chosen folder differs from the track's category. historyLog type 0 is
     * cleared and then given the track's new category, in that order.
     */
    void applyFolderChange()
    {
        if (trackIndex != -1) {
            if (folderId != app.routeStore.tracks.get(trackIndex).category) {
                app.routeStore.setTrackCategory(trackIndex, folderId, true);
                app.routeStore.historyLog.clearType(0);
                app.routeStore.historyLog.assign(trackIndex, 0, app.routeStore.tracks.get(trackIndex).category);
            }
        }
    }

    /**
     * Runs in two passes over the profile samples. The first pass shifts each visible sample's
     * distance down by the total length of the hidden stretches before it. The second pass removes
     * samples whose track point has bit 2. Example: samples at 0, 100, 200 and 300 with the second
     * one hidden become 0, 100 and 200.
     */
    void filterHiddenPoints(ArrayList<FileNames.MixedRecord> list)
    {
        boolean lastIsHidden = false;
        double adjust = 0.0;
        for (int i = 0;i < list.size();i++) {
            if (lastIsHidden) {//非表示区間の距離を累積
                // The stretch from the hidden sample to this one is added before this sample is
                // shifted; both values used are still unshifted at this point.
                if (i - 1 >= 0) adjust += (list.get(i).first - list.get(i - 1).first);
            }
            int pointIndex = list.get(i).fifth;
            if (pointIndex >= 0 && pointIndex < trackPoints.size()) {
                lastIsHidden = ((trackPoints.get(pointIndex).flags & 2) == 2);
                if (!lastIsHidden) {
                    list.get(i).first -= adjust;
                }
            } else {
                // A sample whose index lies outside trackPoints ends a hidden stretch; it is
                // neither shifted nor removed.
                lastIsHidden = false;
            }
        }
        // Iterates backwards so that removing an element does not shift the indices still to be
        // visited.
        for (int i = list.size() - 1;i >= 0 ;i--) {
            int pointIndex = list.get(i).fifth;
            if (pointIndex >= 0 && pointIndex < trackPoints.size()) {
                if ((trackPoints.get(pointIndex).flags & 2) == 2) {
                    list.remove(i);
                }
            }
        }
    }

    /**
     * Writes the name only when it is non-empty and trackIndex is valid, and saves the track table
     * right away.
     */
    void saveNameEdit()
    {
        if (nameEdit != null) {
            String curName = nameEdit.getText().toString();
            if (!curName.equals("")) {
                int trackIndex = this.trackIndex;
                if (trackIndex >= 0 && trackIndex < app.routeStore.tracks.size()) {
                    app.routeStore.tracks.get(trackIndex).name = curName;
                    app.routeStore.saveTrackTable();
                }
            }
        }
    }

    /**
     * apply() writes asynchronously, so the preference is stored without blocking the switch's
     * listener.
     */
    void saveCleanupPref()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("TrackEndView.cleanup", cleanupEnabled);
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the folder picker (code 5) that return an intent are used; -1 means no
        // folder was returned and leaves the current choice as it is.
        if (requestCode == 5 && data != null) {
            int newFolderId = data.getIntExtra("selectedfolder", -1);
            if (newFolderId != -1) {
                folderId = newFolderId;
                if (folderButton != null) {
                    String folderName = app.routeStore.categoryTable.getName(folderId);
                    folderButton.setText(folderName);
                }
            }
        }
    }

    /**
     * A one-shot layout listener runs resetLayout after the new size has been laid out; it removes
     * itself so that later layout passes do not reset the view again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (sectionView != null) {
            sectionView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            sectionView.resetLayout();
                            sectionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }

    /**
     * Order matters: app must be set before computeTrackStats, and infoString must be built before
     * the views are filled. Saved state is read after the preference so that it overrides it.
     * populateSection runs last, once sectionView and its listener exist.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog _this = new Dialog(getActivity());
        app = (SuperDemApplication)getActivity().getApplication();
        folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.create_folder);
        loadCleanupPref();
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("prop");
            cleanupEnabled = savedInstanceState.getBoolean("cleanup");
        }

        AlertDialog.Builder _builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
        LayoutInflater _inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        computeTrackStats();
        buildInfoText();
        dialogView = _inflater.inflate(R.layout.trackendview_layout,  null);

        nameEdit = dialogView.findViewById(R.id.trackend_name_edit);
        folderImageButton = dialogView.findViewById(R.id.trackend_folder_image);
        folderButton = dialogView.findViewById(R.id.trackend_folder_button);
        cleanupSwitch = dialogView.findViewById(R.id.trackend_cleanup_switch);
        infoText = dialogView.findViewById(R.id.trackend_info_text);
        okButton = dialogView.findViewById(R.id.trackend_ok);
        snsButton = dialogView.findViewById(R.id.trackend_sns);
        BitmapDrawable backgroundImg = new BitmapDrawable(getResources(), folderIcon);
        if (folderImageButton != null) {
            folderImageButton.setBackground(backgroundImg);
            folderImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolderPicker();
                }
            });
        }
        if (folderButton != null) {
            String folderName = app.routeStore.categoryTable.getName(folderId);
            folderButton.setText(folderName);
            folderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolderPicker();
                }
            });
        }
        if (nameEdit != null && trackIndex >= 0 && trackIndex < app.routeStore.tracks.size()) {
            nameEdit.setText(app.routeStore.tracks.get(trackIndex).name);
        }
        if (cleanupSwitch != null) {
            cleanupSwitch.setChecked(cleanupEnabled);
            cleanupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    cleanupEnabled = isChecked;
                    saveCleanupPref();
                }
            });
        }
        if (infoText != null) {
            infoText.setText(infoString);
        }
        // saveTrack may have shown the empty-name alert; the second check on the name keeps the
        // dialog open in that case, and otherwise it closes and reports false with no index.
        if (okButton != null) okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTrack();
                if (nameEdit != null && nameEdit.getText().toString().equals("")) return;
                TrackEndDialog.this.dismiss();
                Activity activity = getActivity();
                if (activity instanceof ToggleListener) {
                    ((ToggleListener)activity).onToggled(false, -1);
                }
            }
        });
        // Reports the duplicate's index when saveTrack made one, otherwise the original track's
        // index.
        if (snsButton != null) snsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newIndex = saveTrack();
                if (nameEdit != null && nameEdit.getText().toString().equals("")) return;
                TrackEndDialog.this.dismiss();
                Activity activity = getActivity();
                if (newIndex == -1) newIndex = trackIndex;
                if (activity instanceof ToggleListener) {
                    ((ToggleListener)activity).onToggled(true, newIndex);
                }
            }
        });
        // Clearing the name means the next OK or SNS press shows the empty-name alert instead of
        // saving.
        nameClearButton = dialogView.findViewById(R.id.trackend_name_clear);
        nameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });

        // The view's extra hooks are set to null and the listener below only has empty methods, so
        // interaction with the profile does not move or change the main map.
        sectionView = dialogView.findViewById(R.id.trackend_segview);
        sectionView.emptyView = dialogView.findViewById(R.id.trackend_parent);
        sectionView.menuBar = null;
        sectionView.bottomBar = null;
        sectionView.bottomView = null;
        sectionView.mapTrack = null;
        sectionView.photoView = null;
        sectionView.trackAnalyzer = app.routeStore;
        sectionView.playbackHelper = app.hotTrackController;
        sectionView.setListener(new MapControlCallbacks() {
            @Override
            public void setViewport(double lat, double lon, int width, int height, boolean tilt) {

            }

            @Override
            public void setRunning(boolean running) {

            }

            @Override
            public void start() {

            }

            @Override
            public void setZoomRange(int from, int to) {

            }

            @Override
            public void setTime(long trackTime) {

            }

            @Override
            public void reset() {

            }

            @Override
            public void setVisible(boolean isChecked) {

            }

            @Override
            public void setCenter(double lat, double lon) {

            }

            @Override
            public void setSelection(int selectedIndex, boolean centerMap) {

            }

            @Override
            public void clearSelection() {

            }
        });
        // Old data is cleared and drawing is held suspended before populateSection loads the new
        // track.
        sectionView.clearData();
        sectionView.setHideProfile(true);
        sectionView.setSuspended(true);//初期値としてtrueをセット
        populateSection();

        _builder.setView(dialogView);

        return _builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys "prop" and "cleanup" must match the ones read back in onCreateDialog.
        outState.putInt("prop",trackIndex);
        outState.putBoolean("cleanup",cleanupEnabled);
    }

    /**
     * Each line holds a label padded with tabs, a value passed through formatter, and a unit.
     * Distances under 1000 m are shown as whole numbers with conversion mode 1; longer ones are
     * divided by 1000 and shown with three decimals using mode 0. Example, when convertDistance
     * leaves the value unchanged: 2345.6 m is shown as 2.346 followed by the km unit.
     */
    void buildInfoText()
    {
        infoString = "";
        infoString = infoString + "ポイント数:\t\t\t";
        double value;
        String unit;
        infoString = infoString + String.format(Locale.US, "%d", pointCount);
        infoString = infoString + "\n";
        if (!ignoreTerrain) {
            infoString = infoString + "トラック長:\t\t\t";
            if (distance < 1000.0) {
                infoString = infoString + String.format(Locale.US, "%.0f", formatter.convertDistance(distance, 1));
                infoString = infoString + formatter.distanceUnit("m");
            } else if (distance < 10000.0) {
                infoString = infoString + String.format(Locale.US, "%.3f", formatter.convertDistance(distance / 1000.0, 0));
                infoString = infoString + formatter.distanceUnit("km");
            } else {
                infoString = infoString + String.format(Locale.US, "%.3f", formatter.convertDistance(distance / 1000.0, 0));
                infoString = infoString + formatter.distanceUnit("km");
            }
            infoString = infoString + "\n";

            infoString = infoString + "移動距離:\t\t\t\t\t";
            if (movingDistance < 1000.0) {
                infoString = infoString + String.format(Locale.US, "%.0f", formatter.convertDistance(movingDistance, 1));
                infoString = infoString + formatter.distanceUnit("m");
            } else if (movingDistance < 10000.0) {
                infoString = infoString + String.format(Locale.US, "%.3f", formatter.convertDistance(movingDistance / 1000.0, 0));
                infoString = infoString + formatter.distanceUnit("km");
            } else {
                infoString = infoString + String.format(Locale.US, "%.3f", formatter.convertDistance(movingDistance / 1000.0, 0));
                infoString = infoString + formatter.distanceUnit("km");
            }
        } else {
            infoString = infoString + "距離:\t\t\t\t\t\t\t\t\t";
            if (distance < 1000.0) {
                infoString = infoString + String.format(Locale.US, "%.0f", formatter.convertDistance(distance, 1));
                infoString = infoString + formatter.distanceUnit("m");
            } else if (distance < 10000.0) {
                infoString = infoString + String.format(Locale.US, "%.3f", formatter.convertDistance(distance / 1000.0, 0));
                infoString = infoString + formatter.distanceUnit("km");
            } else {
                infoString = infoString + String.format(Locale.US, "%.3f", formatter.convertDistance(distance / 1000.0, 0));
                infoString = infoString + formatter.distanceUnit("km");
            }
        }
        infoString = infoString + "\n";
        infoString = infoString + "沿面距離:\t\t\t\t\t";
        if (parallelDistance < 1000.0) {
            infoString = infoString + String.format(Locale.US, "%.0f", formatter.convertDistance(parallelDistance, 1));
            infoString = infoString + formatter.distanceUnit("m");
        } else if (parallelDistance < 10000.0) {
            infoString = infoString + String.format(Locale.US, "%.3f", formatter.convertDistance(parallelDistance / 1000.0, 0));
            infoString = infoString + formatter.distanceUnit("km");
        } else {
            infoString = infoString + String.format(Locale.US, "%.3f", formatter.convertDistance(parallelDistance / 1000.0, 0));
            infoString = infoString + formatter.distanceUnit("km");
        }

        infoString = infoString + "\n";
        infoString = infoString + "最高高度:\t\t\t\t\t";
        value = formatter.convertAltitude(maxAltitude, 1);
        unit = formatter.altitudeUnit("m");
        infoString = infoString + String.format(Locale.US, "%.1f", value) + unit;

        infoString = infoString + "\n";
        infoString = infoString + "最低高度:\t\t\t\t\t";
        value = formatter.convertAltitude(minAltitude, 1);
        unit = formatter.altitudeUnit("m");
        infoString = infoString + String.format(Locale.US, "%.1f", value) + unit;

        infoString = infoString + "\n";
        infoString = infoString + "標高差:\t\t\t\t\t\t\t";
        value = formatter.convertAltitude(heightDiff, 1);
        unit = formatter.altitudeUnit("m");
        infoString = infoString + String.format(Locale.US, "%.1f", value) + unit;

        infoString = infoString + "\n";
        infoString = infoString + "累積標高＋:\t\t\t";
        value = formatter.convertAltitude(cumulativeUp, 1);
        unit = formatter.altitudeUnit("m");
        infoString = infoString + String.format(Locale.US, "%.1f", value) + unit;

        infoString = infoString + "\n";
        infoString = infoString + "累積標高ー:\t\t\t";
        value = formatter.convertAltitude(-1.0 * cumulativeDown, 1);
        unit = formatter.altitudeUnit("m");
        infoString = infoString + String.format(Locale.US, "%.1f", value) + unit;

        infoString = infoString + "\n";
        infoString = infoString + "所要時間:\t\t\t\t\t";
        infoString = infoString + FileNames.formatDurationClock(durationMs, false);

        infoString = infoString + "\n";
        if (!ignoreTerrain) {
            infoString = infoString + "平均速度:\t\t\t\t\t";
            // The factor 3600 / 1000 turns metres per second into km/h before unit conversion.
            // Example: 2.5 gives 9.0.
            value = formatter.convertDistance(3600.0 * avgSpeed / 1000.0, 0);
            unit = formatter.distanceUnit("km/h");
            infoString = infoString + String.format(Locale.US, "%.1f", value) + unit;

            infoString = infoString + "\n";
            infoString = infoString + "最高速度:\t\t\t\t\t";
            value = formatter.convertDistance(3600.0 * maxSpeed / 1000.0, 0);
            unit = formatter.distanceUnit("km/h");
            infoString = infoString + String.format(Locale.US, "%.1f", value) + unit;

            infoString = infoString + "\n";
            infoString = infoString + "平均ペース:\t\t\t";
            // In distance system 0 the pace is shown as whole minutes from 10 upward, with one
            // decimal from 1 to 10, and in seconds below 1 (0.5 gives 30"). Other systems invert
            // the pace to a speed, convert it, and invert it back; a converted value of zero adds
            // no value at all.
            if (formatter.distanceSystem == 0) {
                if (avgPace >= 10.0) {
                    infoString = infoString + String.format(Locale.US, "%d", (int) avgPace);
                    infoString = infoString + "'/km";
                } else if (avgPace >= 1.0) {
                    infoString = infoString + String.format(Locale.US, "%.1f", avgPace);
                    infoString = infoString + "'/km";
                } else {
                    infoString = infoString + String.format(Locale.US, "%d", (int) (avgPace * 60.0));
                    infoString = infoString + "\"/km";
                }
            } else {
                value = 1.0 / avgPace;
                value = formatter.convertDistance(value, 0);
                if (value != 0.0) {
                    unit = formatter.distanceUnit("km");
                    infoString = infoString + String.format(Locale.US, "%.1f", 1.0/value);
                    infoString = infoString + "'" + "/" + unit;
                }
            }
            infoString = infoString + "\n";
            infoString = infoString + "登高速度:\t\t\t\t\t";
            value = formatter.convertDistance((maxClimbRate * 3600.0), 1);
            unit = formatter.distanceUnit("m/h");
            // Rounds to the nearest ten: 347 becomes (352 / 10) * 10 = 350.
            int iValue = (((int)(value + 5)) / 10) * 10;
            infoString = infoString + String.format(Locale.US, "%d", iValue);
            infoString = infoString + unit;
            infoString = infoString + "\n";
            infoString = infoString + "下降速度:\t\t\t\t\t";
            value = formatter.convertDistance((maxDescentRate * 3600.0), 1);
            unit = formatter.distanceUnit("m/h");
            // Subtracting 5 and then truncating toward zero rounds negative rates the same way:
            // -347 gives -350 and -343 gives -340.
            iValue = (((int)(value - 5)) / 10) * 10;
            infoString = infoString + String.format(Locale.US, "%d", iValue);
            infoString = infoString + unit;
            infoString = infoString + "\n";
        } else {
            infoString = infoString + "\n";
            infoString = infoString + "計算ではルートポイント間の地形を無視しています。";
        }
        // Replaces everything built above, including the statistics.
        if (useCustomInfo) {
            infoString = customInfo;
        }
    }
}
