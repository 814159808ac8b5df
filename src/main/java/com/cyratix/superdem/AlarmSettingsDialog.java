/*
 * Builds the pre-navigation settings dialog for alarms, spoken announcements and track recording,
 * picking one of three layouts by the public type field (0, 1 or 2). Each control edits a private
 * working copy of a SettingsStore value, not the store itself. The copies are filled from
 * SettingsStore by the field initializers and loadSettings, or from the saved Bundle after
 * recreation, and onSaveInstanceState writes them back into the Bundle. Only the positive button
 * moves them into SettingsStore through saveSettings and then passes type and the record-track
 * flag to a NaviStartListener activity; the negative button drops them. Toggles flip one boolean
 * and enable or disable dependent spinners, and spinners map positions to stored values through
 * LookupTables.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

public class AlarmSettingsDialog extends DialogFragment {
    /**
     * Decoded from drawable resources in onCreateDialog. The on and off icons show a toggle's
     * state, and the play icon marks the sound preview buttons.
     */
    private Bitmap onIcon = null;
    private Bitmap offIcon = null;
    private Bitmap playIcon = null;

    /**
     * Root of the inflated layout. It stays null when type is not 0, 1 or 2. In that case every
     * control field below also stays null, and each setup block in onCreateDialog is skipped by
     * its null check.
     */
    private View inflatedView = null;
    /**
     * Starts true on every new instance and is never read from SettingsStore, so only the saved
     * Bundle carries a changed value across recreation. It reaches the activity as the second
     * argument of onSelect, not through saveSettings.
     */
    private boolean recordTrack = true;
    /**
     * Chooses the layout and so which alarm groups exist; it is also handed back to the listener.
     * It must hold its value before onCreateDialog runs. It is stored in the Bundle because a
     * fragment recreated by the system is built fresh and would otherwise start again at 0.
     */
    public int type = 0;

    /**
     * Store from SettingsStore.getInstance(). The dialog reads it when the instance is built and
     * in loadSettings, and writes it only in saveSettings.
     */
    private SettingsStore settings = SettingsStore.getInstance();
    /**
     * Plays the sound previews. It is created in onCreateDialog and set back to null once
     * released, which is how onDestroy tells whether a release is still due.
     */
    private SoundPreviewPlayer player = null;

    /**
     * Working copies of SettingsStore values, first filled here when the instance is built.
     * loadSettings copies the same store fields again and saveSettings writes them back. These
     * three lists must stay in step field for field, together with the Bundle keys in
     * onSaveInstanceState and onCreateDialog; a field missing from one of them silently loses
     * edits.
     */
    private boolean alarmDistSw =  settings.showPlanes;
    private boolean alarmDestSw =  settings.showPoints;
    private boolean alarmPassSw =  settings.showLines;
    /**
     * Distances are stored as table entries, not spinner positions. alarmDistProp comes from
     * scaleMeters, alarmDestProp from scaleMetersAlt and alarmPass from scaleMetersSecond, all
     * shown with the same distanceLabels.
     */
    private int alarmDistProp =  settings.planeCount;
    private int alarmDestProp =  settings.pointCount;
    private int alarmPass =  settings.lineCount;
    /**
     * autoPass is the automatic detection switch of the type 2 layout. detectPass is its distance,
     * an entry of scaleMeters.
     */
    private boolean autoPass = settings.showSurface;
    /**
     * Sound fields hold a position in the matching sound label list and are passed as-is to the
     * preview player. Count fields hold an entry of repeatCounts.
     */
    private int alarmDistSoundProp = settings.planeStep;
    private int alarmDestSoundProp = settings.pointOffset;
    private int alarmPassSoundProp = settings.lineOffset;
    private int alarmDistSoundCountProp = settings.planeSize;
    private int alarmDestSoundCountProp = settings.pointSize;
    private int alarmPassSoundCountProp = settings.lineSize;
    private int detectPass =  settings.surfaceCount;
    /**
     * speechIntervalTime holds an entry of intervalMinutes, and each of the seven Line fields
     * holds a position in infoItemLabels.
     */
    private boolean speechAlarm =  settings.showHud;
    private boolean speechInterval =  settings.showFps;
    private int speechIntervalTime =  settings.hudScale;
    private int speechIntervalLine1 =  settings.hudOffset;
    private int speechIntervalLine2 =  settings.hudSpacing;
    private int speechIntervalLine3 =  settings.hudMargin;
    private int speechIntervalLine4 =  settings.hudPadding;
    private int speechIntervalLine5 =  settings.hudFont;
    private int speechIntervalLine6 =  settings.hudBorder;
    private int speechIntervalLine7 =  settings.hudShadow;

    /**
     * Control references stay null unless the current layout branch looks them up. Type 0 has no
     * distance, pass or auto controls, type 1 has no pass or auto controls, and type 2 has no
     * distance alarm controls.
     */
    private ImageButton recordTrackCheck = null;
    private Button recordTrackText = null;

    /**
     * Each group pairs an ImageButton showing the on or off icon with a Button whose tap toggles
     * the same flag. Both listeners must be kept alike when one changes.
     */
    private ImageButton autoAlarmCheck = null;
    private Button autoAlarmText = null;
    private Spinner autoAlarmDistSpinner = null;

    /**
     * Pass alarm group, looked up only for type 2: toggle, preview button, and spinners for
     * distance, sound and repeat count.
     */
    private ImageButton passAlarmCheck = null;
    private Button passAlarmText = null;
    private ImageButton passAlarmPlay = null;
    private Spinner passAlarmDistSpinner = null;
    private Spinner passAlarmTypeSpinner = null;
    private Spinner passAlarmCountSpinner = null;

    /**
     * Distance alarm group, looked up only for type 1, with the same four dependent controls as
     * the pass group.
     */
    private ImageButton distAlarmCheck = null;
    private Button distAlarmText = null;
    private ImageButton distAlarmPlay = null;
    private Spinner distAlarmDistSpinner = null;
    private Spinner distAlarmTypeSpinner = null;
    private Spinner distAlarmCountSpinner = null;

    /**
     * Destination alarm group, looked up for every known type.
     */
    private ImageButton destAlarmCheck = null;
    private Button destAlarmText = null;
    private ImageButton destAlarmPlay = null;
    private Spinner destAlarmDistSpinner = null;
    private Spinner destAlarmTypeSpinner = null;
    private Spinner destAlarmCountSpinner = null;

    private ImageButton alarmSpeechCheck = null;
    private Button alarmSpeechText = null;

    /**
     * Interval speech group: one spinner for the interval and seven for what each announcement
     * line contains.
     */
    private ImageButton intervalSpeechCheck = null;
    private Button intervalSpeechText = null;
    private Spinner intervalSpeechSpinner = null;
    private Spinner intervalSpeechContent1Spinner = null;
    private Spinner intervalSpeechContent2Spinner = null;
    private Spinner intervalSpeechContent3Spinner = null;
    private Spinner intervalSpeechContent4Spinner = null;
    private Spinner intervalSpeechContent5Spinner = null;
    private Spinner intervalSpeechContent6Spinner = null;
    private Spinner intervalSpeechContent7Spinner = null;

    /**
     * Enables or disables the destination alarm's play button and its three spinners together. The
     * toggle itself is never disabled, so the group can always be switched back on. Call it only
     * after the destination controls were looked up, because it dereferences all four.
     */
    void setDestAlarmControlsEnabled(boolean enabled) {
        destAlarmPlay.setEnabled(enabled);
        destAlarmDistSpinner.setEnabled(enabled);
        destAlarmTypeSpinner.setEnabled(enabled);
        destAlarmCountSpinner.setEnabled(enabled);
    }
    /**
     * Same as the destination version for the distance alarm controls. They exist only in the type
     * 1 layout, so this is called only from blocks guarded by distAlarmCheck or distAlarmText.
     */
    void setDistAlarmControlsEnabled(boolean enabled) {
        distAlarmPlay.setEnabled(enabled);
        distAlarmDistSpinner.setEnabled(enabled);
        distAlarmTypeSpinner.setEnabled(enabled);
        distAlarmCountSpinner.setEnabled(enabled);
    }
    /**
     * Same for the pass alarm controls, which exist only in the type 2 layout.
     */
    void setPassAlarmControlsEnabled(boolean enabled) {
        passAlarmPlay.setEnabled(enabled);
        passAlarmDistSpinner.setEnabled(enabled);
        passAlarmTypeSpinner.setEnabled(enabled);
        passAlarmCountSpinner.setEnabled(enabled);
    }
    /**
     * Disables the auto detection distance spinner while locked is true. Callers pass autoPass, so
     * the spinner can be changed only while automatic detection is off.
     */
    void setAutoAlarmDistLocked(boolean locked) {
        autoAlarmDistSpinner.setEnabled(!locked);
    }
    /**
     * Switches the interval spinner and all seven content spinners together. All eight are looked
     * up for each of the three types, so this works on every known layout.
     */
    void setSpeechIntervalControlsEnabled(boolean enabled) {
        intervalSpeechSpinner.setEnabled(enabled);
        intervalSpeechContent1Spinner.setEnabled(enabled);
        intervalSpeechContent2Spinner.setEnabled(enabled);
        intervalSpeechContent3Spinner.setEnabled(enabled);
        intervalSpeechContent4Spinner.setEnabled(enabled);
        intervalSpeechContent5Spinner.setEnabled(enabled);
        intervalSpeechContent6Spinner.setEnabled(enabled);
        intervalSpeechContent7Spinner.setEnabled(enabled);
    }

    /**
     * Refreshes every working copy from SettingsStore and discards unsaved edits. onCreateDialog
     * calls it only when there is no saved Bundle. A freshly shown dialog therefore starts from
     * the store's current values, not from those read when the instance was constructed.
     */
    void loadSettings() {
        alarmDistSw = settings.showPlanes;
        alarmDestSw = settings.showPoints;
        alarmPassSw = settings.showLines;
        alarmDistProp = settings.planeCount;
        alarmDestProp = settings.pointCount;
        alarmPass = settings.lineCount;
        autoPass = settings.showSurface;
        alarmDistSoundProp = settings.planeStep;
        alarmDestSoundProp = settings.pointOffset;
        alarmPassSoundProp = settings.lineOffset;
        alarmDistSoundCountProp = settings.planeSize;
        alarmDestSoundCountProp = settings.pointSize;
        alarmPassSoundCountProp = settings.lineSize;
        detectPass = settings.surfaceCount;
        speechAlarm = settings.showHud;
        speechInterval = settings.showFps;
        speechIntervalTime = settings.hudScale;
        speechIntervalLine1 = settings.hudOffset;
        speechIntervalLine2 = settings.hudSpacing;
        speechIntervalLine3 = settings.hudMargin;
        speechIntervalLine4 = settings.hudPadding;
        speechIntervalLine5 = settings.hudFont;
        speechIntervalLine6 = settings.hudBorder;
        speechIntervalLine7 = settings.hudShadow;
    }

    /**
     * Writes every working copy into SettingsStore and then calls save(). The assignments come
     * first so that save sees the whole new set. recordTrack and type are not part of it; they
     * only travel through the listener call.
     */
    void saveSettings() {
        settings.showPlanes = alarmDistSw;
        settings.showPoints = alarmDestSw;
        settings.showLines = alarmPassSw;
        settings.planeCount = alarmDistProp;
        settings.pointCount = alarmDestProp;
        settings.lineCount = alarmPass;
        settings.showSurface = autoPass;
        settings.planeStep = alarmDistSoundProp;
        settings.pointOffset = alarmDestSoundProp;
        settings.lineOffset = alarmPassSoundProp;
        settings.planeSize = alarmDistSoundCountProp;
        settings.pointSize = alarmDestSoundCountProp;
        settings.lineSize = alarmPassSoundCountProp;
        settings.surfaceCount = detectPass;
        settings.showHud = speechAlarm;
        settings.showFps = speechInterval;
        settings.hudScale = speechIntervalTime;
        settings.hudOffset = speechIntervalLine1;
        settings.hudSpacing = speechIntervalLine2;
        settings.hudMargin = speechIntervalLine3;
        settings.hudPadding = speechIntervalLine4;
        settings.hudFont = speechIntervalLine5;
        settings.hudBorder = speechIntervalLine6;
        settings.hudShadow = speechIntervalLine7;
        settings.save();
    }

    /**
     * Asks for confirmation before automatic detection is turned off. Only the positive button
     * calls confirmed.get(). The negative button does nothing, so autoPass keeps its value and the
     * toggle stays on. The alert is built on the hosting activity and appears on top of this
     * dialog.
     */
    void showStopConfirmation(ValueProvider<Boolean> confirmed) {
        new AlertDialog.Builder(getActivity(), R.style.StandardAlertDialog)
                .setTitle("自動検出の停止")
                .setMessage("自動検出を停止すると、設定した検出半径に入らなかった場合、ポイントは切り替わりません。よろしいですか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback itself changes the state and redraws the toggle. Its
                        // Boolean result is not used.
                        confirmed.get();
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    // Declining needs no work, because nothing was changed before the question was
                    // asked.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .show();
    }

    /**
     * Works in four stages. First it decodes the icons and creates the preview player. Next it
     * restores the working copies from the Bundle or from SettingsStore, then inflates the layout
     * chosen by type and looks up its controls. Finally it sets each present control to its stored
     * value and attaches listeners that write back into the working copies. The listeners capture
     * this instance's fields, so every edit stays local until the positive button is pressed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialogtest = new Dialog(getActivity());

        SuperDemApplication mApp = (SuperDemApplication)getActivity().getApplication();

        BitmapDrawable buttonImageOn;
        BitmapDrawable buttonImageOff;
        BitmapDrawable buttonImagePlay;

        // The icons are decoded again on each call. They are wrapped into BitmapDrawables further
        // down, once the controls have been found.
        onIcon = BitmapFactory.decodeResource(getResources(), R.drawable.blackon);
        offIcon = BitmapFactory.decodeResource(getResources(), R.drawable.omnioff);
        playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.play3);

        // Used only for sound previews. Either dialog button releases it, and onDestroy releases
        // it otherwise.
        player = new SoundPreviewPlayer(getActivity());

        // After recreation the Bundle takes priority over SettingsStore, so edits made before the
        // rotation survive. Every key here must match the one written in onSaveInstanceState,
        // including the three keys without the prop_ prefix. A missing key reads back as false or
        // 0.
        if (savedInstanceState != null) {
            recordTrack = savedInstanceState.getBoolean("recordTrack");
            // type is restored before the layout is chosen below, so the recreated dialog inflates
            // the same layout as before.
            type = savedInstanceState.getInt("type");
            alarmDistSw = savedInstanceState.getBoolean("prop_alarmDistSw");
            alarmDestSw = savedInstanceState.getBoolean("prop_alarmDestSw");
            alarmPassSw = savedInstanceState.getBoolean("prop_alarmPassSw");
            alarmDistProp = savedInstanceState.getInt("prop_alarmDist");
            alarmDestProp = savedInstanceState.getInt("prop_alarmDest");
            alarmPass = savedInstanceState.getInt("alarmPass");
            autoPass = savedInstanceState.getBoolean("prop_autoPass");
            alarmDistSoundProp = savedInstanceState.getInt("prop_alarmDistSound");
            alarmDestSoundProp = savedInstanceState.getInt("prop_alarmDestSound");
            alarmPassSoundProp = savedInstanceState.getInt("prop_alarmPassSound");
            alarmDistSoundCountProp = savedInstanceState.getInt("prop_alarmDistSoundCount");
            alarmDestSoundCountProp = savedInstanceState.getInt("prop_alarmDestSoundCount");
            alarmPassSoundCountProp = savedInstanceState.getInt("prop_alarmPassSoundCount");
            detectPass = savedInstanceState.getInt("prop_detectPass");
            speechAlarm = savedInstanceState.getBoolean("prop_speechAlarm");
            speechInterval = savedInstanceState.getBoolean("prop_speechInterval");
            speechIntervalTime = savedInstanceState.getInt("prop_speechIntervalTime");
            speechIntervalLine1 = savedInstanceState.getInt("prop_speechIntervalLine1");
            speechIntervalLine2 = savedInstanceState.getInt("prop_speechIntervalLine2");
            speechIntervalLine3 = savedInstanceState.getInt("prop_speechIntervalLine3");
            speechIntervalLine4 = savedInstanceState.getInt("prop_speechIntervalLine4");
            speechIntervalLine5 = savedInstanceState.getInt("prop_speechIntervalLine5");
            speechIntervalLine6 = savedInstanceState.getInt("prop_speechIntervalLine6");
            speechIntervalLine7 = savedInstanceState.getInt("prop_speechIntervalLine7");
        } else {
            loadSettings();
        }

        // AlertDialog dismisses itself after either standard button's listener has run, so neither
        // listener needs to close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);

        // Order matters here. Release the preview player first, commit the working copies to
        // SettingsStore, and only then notify the activity, so the listener sees the saved values.
        // If the activity does not implement NaviStartListener, the settings are still saved but
        // nothing is started.
        builder.setPositiveButton("開始", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Clearing the field lets onDestroy skip a second release.
                player.release();
                player = null;
                saveSettings();
                Activity parent = getActivity();
                if (parent instanceof NaviStartListener) {
                    NaviStartListener listener = (NaviStartListener)parent;
                    listener.onSelect(type, recordTrack);
                }
            }
        }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling discards every edit simply because the working copies are never
                // written to SettingsStore. The next fresh dialog reloads them through
                // loadSettings.
                player.release();
                player = null;
            }
        });

        // Each layout is inflated without a parent; the dialog takes it as its content view at the
        // end.
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Type 0 uses navipointprop_layout: record track, destination alarm, spoken alarm and
        // interval speech.
        if (type == 0) {
            inflatedView = inflater.inflate(R.layout.navipointprop_layout, null);

            recordTrackCheck = (ImageButton) inflatedView.findViewById(R.id.record_track_check);
            recordTrackText = (Button) inflatedView.findViewById(R.id.record_track_text);

            destAlarmCheck = (ImageButton) inflatedView.findViewById(R.id.dest_alarm_check);
            destAlarmText = (Button) inflatedView.findViewById(R.id.dest_alarm_text);
            destAlarmPlay = (ImageButton) inflatedView.findViewById(R.id.dest_alarm_play);
            destAlarmDistSpinner = (Spinner) inflatedView.findViewById(R.id.dest_alarm_dist_spinner);
            destAlarmTypeSpinner = (Spinner) inflatedView.findViewById(R.id.dest_alarm_type_spinner);
            destAlarmCountSpinner = (Spinner) inflatedView.findViewById(R.id.dest_alarm_count_spinner);

            alarmSpeechCheck = (ImageButton) inflatedView.findViewById(R.id.alarm_speech_check);
            alarmSpeechText = (Button) inflatedView.findViewById(R.id.alarm_speech_text);

            intervalSpeechCheck = (ImageButton) inflatedView.findViewById(R.id.interval_speech_check);
            intervalSpeechText = (Button) inflatedView.findViewById(R.id.interval_speech_text);
        } else if (type == 1) {
            // Type 1 uses navitrackprop_layout, which adds the distance alarm group to the type 0
            // controls.
            inflatedView = inflater.inflate(R.layout.navitrackprop_layout, null);

            recordTrackCheck = (ImageButton) inflatedView.findViewById(R.id.record_track_check);
            recordTrackText = (Button) inflatedView.findViewById(R.id.record_track_text);

            distAlarmCheck = (ImageButton) inflatedView.findViewById(R.id.dist_alarm_check);
            distAlarmText = (Button) inflatedView.findViewById(R.id.dist_alarm_text);
            distAlarmPlay = (ImageButton) inflatedView.findViewById(R.id.dist_alarm_play);
            distAlarmDistSpinner = (Spinner) inflatedView.findViewById(R.id.dist_alarm_dist_spinner);
            distAlarmTypeSpinner = (Spinner) inflatedView.findViewById(R.id.dist_alarm_type_spinner);
            distAlarmCountSpinner = (Spinner) inflatedView.findViewById(R.id.dist_alarm_count_spinner);

            destAlarmCheck = (ImageButton) inflatedView.findViewById(R.id.dest_alarm_check);
            destAlarmText = (Button) inflatedView.findViewById(R.id.dest_alarm_text);
            destAlarmPlay = (ImageButton) inflatedView.findViewById(R.id.dest_alarm_play);
            destAlarmDistSpinner = (Spinner) inflatedView.findViewById(R.id.dest_alarm_dist_spinner);
            destAlarmTypeSpinner = (Spinner) inflatedView.findViewById(R.id.dest_alarm_type_spinner);
            destAlarmCountSpinner = (Spinner) inflatedView.findViewById(R.id.dest_alarm_count_spinner);

            alarmSpeechCheck = (ImageButton) inflatedView.findViewById(R.id.alarm_speech_check);
            alarmSpeechText = (Button) inflatedView.findViewById(R.id.alarm_speech_text);

            intervalSpeechCheck = (ImageButton) inflatedView.findViewById(R.id.interval_speech_check);
            intervalSpeechText = (Button) inflatedView.findViewById(R.id.interval_speech_text);
        } else if (type == 2) {
            // Type 2 uses navirouteprop_layout: automatic detection and the pass alarm group, plus
            // the destination and speech groups, but no distance alarm.
            inflatedView = inflater.inflate(R.layout.navirouteprop_layout, null);

            recordTrackCheck = (ImageButton) inflatedView.findViewById(R.id.record_track_check);
            recordTrackText = (Button) inflatedView.findViewById(R.id.record_track_text);

            autoAlarmCheck = (ImageButton) inflatedView.findViewById(R.id.auto_alarm_check);
            autoAlarmText = (Button) inflatedView.findViewById(R.id.auto_alarm_text);
            autoAlarmDistSpinner = (Spinner) inflatedView.findViewById(R.id.auto_alarm_dist_spinner);

            passAlarmCheck = (ImageButton) inflatedView.findViewById(R.id.pass_alarm_check);
            passAlarmText = (Button) inflatedView.findViewById(R.id.pass_alarm_text);
            passAlarmPlay = (ImageButton) inflatedView.findViewById(R.id.pass_alarm_play);
            passAlarmDistSpinner = (Spinner) inflatedView.findViewById(R.id.pass_alarm_dist_spinner);
            passAlarmTypeSpinner = (Spinner) inflatedView.findViewById(R.id.pass_alarm_type_spinner);
            passAlarmCountSpinner = (Spinner) inflatedView.findViewById(R.id.pass_alarm_count_spinner);

            destAlarmCheck = (ImageButton) inflatedView.findViewById(R.id.dest_alarm_check);
            destAlarmText = (Button) inflatedView.findViewById(R.id.dest_alarm_text);
            destAlarmPlay = (ImageButton) inflatedView.findViewById(R.id.dest_alarm_play);
            destAlarmDistSpinner = (Spinner) inflatedView.findViewById(R.id.dest_alarm_dist_spinner);
            destAlarmTypeSpinner = (Spinner) inflatedView.findViewById(R.id.dest_alarm_type_spinner);
            destAlarmCountSpinner = (Spinner) inflatedView.findViewById(R.id.dest_alarm_count_spinner);

            alarmSpeechCheck = (ImageButton) inflatedView.findViewById(R.id.alarm_speech_check);
            alarmSpeechText = (Button) inflatedView.findViewById(R.id.alarm_speech_text);

            intervalSpeechCheck = (ImageButton) inflatedView.findViewById(R.id.interval_speech_check);
            intervalSpeechText = (Button) inflatedView.findViewById(R.id.interval_speech_text);
        }

        // Unknown types inflate nothing and still get a dialog.
        if (type == 0 || type == 1 || type == 2) {
            // These ids are looked up for each of the three types, so they are done once after the
            // branch rather than in each one.
            intervalSpeechSpinner = (Spinner) inflatedView.findViewById(R.id.interval_speech_spinner);
            intervalSpeechContent1Spinner = (Spinner) inflatedView.findViewById(R.id.interval_speech_content1_spinner);
            intervalSpeechContent2Spinner = (Spinner) inflatedView.findViewById(R.id.interval_speech_content2_spinner);
            intervalSpeechContent3Spinner = (Spinner) inflatedView.findViewById(R.id.interval_speech_content3_spinner);
            intervalSpeechContent4Spinner = (Spinner) inflatedView.findViewById(R.id.interval_speech_content4_spinner);
            intervalSpeechContent5Spinner = (Spinner) inflatedView.findViewById(R.id.interval_speech_content5_spinner);
            intervalSpeechContent6Spinner = (Spinner) inflatedView.findViewById(R.id.interval_speech_content6_spinner);
            intervalSpeechContent7Spinner = (Spinner) inflatedView.findViewById(R.id.interval_speech_content7_spinner);
        }

        // Wrapped once and captured by every listener below, which swap a toggle's background
        // between the on and off drawables.
        buttonImageOn = new BitmapDrawable(getResources(), onIcon);
        buttonImageOff = new BitmapDrawable(getResources(), offIcon);
        buttonImagePlay = new BitmapDrawable(getResources(), playIcon);

        // Each toggle block follows one pattern. It sets the icon from the flag, attaches a
        // listener that flips the flag and redraws, and where controls depend on the flag, applies
        // the enabled state once so they match before any tap.
        if (recordTrackCheck != null) {
            recordTrackCheck.setBackground(recordTrack ? buttonImageOn : buttonImageOff);
            recordTrackCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordTrack =  !recordTrack;
                    recordTrackCheck.setBackground(recordTrack ? buttonImageOn : buttonImageOff);
                }
            });
        }

        // Turning automatic detection on takes effect at once; turning it off waits for the
        // confirmation.
        if (autoAlarmCheck != null) {
            autoAlarmCheck.setBackground(autoPass ? buttonImageOn : buttonImageOff);
            autoAlarmCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example with autoPass true: a tap opens the confirmation, and autoPass is
                    // still true when the redraw after the if runs, so the icon stays on and the
                    // spinner stays disabled. Only the positive button runs get(), which sets
                    // false, shows the off icon and enables the spinner. With autoPass false, a
                    // tap sets true and the redraw shows on and disables the spinner.
                    boolean pass = autoPass;
                    if (pass) {
                        // get() runs later, from the confirmation's positive button after this
                        // onClick has returned. It therefore redraws the toggle and spinner itself
                        // instead of relying on the redraw below.
                        ValueProvider confirmed = new ValueProvider<Boolean>() {
                            @Override
                            public Boolean get() {
                                autoPass = false;
                                autoAlarmCheck.setBackground(autoPass ? buttonImageOn : buttonImageOff);
                                setAutoAlarmDistLocked(autoPass);
                                return true;
                            }
                        };
                        showStopConfirmation(confirmed);
                    } else {
                        autoPass = true;
                    }
                    // Runs on both paths. On the turn-off path it redraws the still unchanged
                    // value until the user confirms.
                    autoAlarmCheck.setBackground(autoPass ? buttonImageOn : buttonImageOff);
                    setAutoAlarmDistLocked(autoPass);
                }
            });
            // Sets the spinner's starting state: disabled while automatic detection is on.
            setAutoAlarmDistLocked(autoPass);
        }
        if (passAlarmCheck != null) {
            passAlarmCheck.setBackground(alarmPassSw ? buttonImageOn : buttonImageOff);
            passAlarmCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the working copy first so that the icon and the enabled state both
                    // follow the new value.
                    alarmPassSw =  !alarmPassSw;
                    passAlarmCheck.setBackground(alarmPassSw ? buttonImageOn : buttonImageOff);
                    setPassAlarmControlsEnabled(alarmPassSw);
                }
            });
            // Applied once during setup so the pass alarm controls start disabled when the switch
            // is off.
            setPassAlarmControlsEnabled(alarmPassSw);
        }
        if (distAlarmCheck != null) {
            distAlarmCheck.setBackground(alarmDistSw ? buttonImageOn : buttonImageOff);
            distAlarmCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmDistSw =  !alarmDistSw;
                    distAlarmCheck.setBackground(alarmDistSw ? buttonImageOn : buttonImageOff);
                    setDistAlarmControlsEnabled(alarmDistSw);
                }
            });
            // Initial enabled state for the distance alarm controls, matching alarmDistSw before
            // any tap.
            setDistAlarmControlsEnabled(alarmDistSw);
        }
        if (destAlarmCheck != null) {
            destAlarmCheck.setBackground(alarmDestSw ? buttonImageOn : buttonImageOff);
            destAlarmCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmDestSw =  !alarmDestSw;
                    destAlarmCheck.setBackground(alarmDestSw ? buttonImageOn : buttonImageOff);
                    setDestAlarmControlsEnabled(alarmDestSw);
                }
            });
            // Initial enabled state for the destination alarm controls, matching alarmDestSw.
            setDestAlarmControlsEnabled(alarmDestSw);
        }
        // The spoken alarm toggle has no dependent controls, so it only flips speechAlarm and
        // redraws.
        if (alarmSpeechCheck != null) {
            alarmSpeechCheck.setBackground(speechAlarm ? buttonImageOn : buttonImageOff);
            alarmSpeechCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speechAlarm =  !speechAlarm;
                    alarmSpeechCheck.setBackground(speechAlarm ? buttonImageOn : buttonImageOff);
                }
            });
        }
        if (intervalSpeechCheck != null) {
            intervalSpeechCheck.setBackground(speechInterval ? buttonImageOn : buttonImageOff);
            intervalSpeechCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speechInterval =  !speechInterval;
                    intervalSpeechCheck.setBackground(speechInterval ? buttonImageOn : buttonImageOff);
                    setSpeechIntervalControlsEnabled(speechInterval);
                }
            });
            // Disables the interval and content spinners from the start when interval speech is
            // off.
            setSpeechIntervalControlsEnabled(speechInterval);
        }

        // Preview buttons show the play icon and play the sound currently held in the working
        // copy. A spinner change can therefore be heard before it is saved.
        if (destAlarmPlay != null) {
            destAlarmPlay.setBackground(buttonImagePlay);
            destAlarmPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.loadSound(alarmDestSoundProp, 1);
                }
            });
        }
        if (distAlarmPlay != null) {
            distAlarmPlay.setBackground(buttonImagePlay);
            distAlarmPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.loadSound(alarmDistSoundProp, 1);
                }
            });
        }
        if (passAlarmPlay != null) {
            passAlarmPlay.setBackground(buttonImagePlay);
            passAlarmPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.loadSound(alarmPassSoundProp, 1);
                }
            });
        }

        // Text buttons toggle the same flag as their image button and redraw that image button, so
        // a tap on either gives the same result. Each relies on the image button of its group
        // having been found in the same layout.
        if (recordTrackText != null) {
            recordTrackText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordTrack =  !recordTrack;
                    recordTrackCheck.setBackground(recordTrack ? buttonImageOn : buttonImageOff);
                }
            });
        }
        // Same confirm-before-off handling as the automatic detection image button. The two
        // listeners are separate copies and must be changed together.
        if (autoAlarmText != null) {
            autoAlarmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean pass = autoPass;
                    if (pass) {
                        ValueProvider confirmed = new ValueProvider<Boolean>() {
                            @Override
                            public Boolean get() {
                                autoPass = false;
                                autoAlarmCheck.setBackground(autoPass ? buttonImageOn : buttonImageOff);
                                setAutoAlarmDistLocked(autoPass);
                                return true;
                            }
                        };
                        showStopConfirmation(confirmed);
                    } else {
                        autoPass = true;
                    }
                    autoAlarmCheck.setBackground(autoPass ? buttonImageOn : buttonImageOff);
                    setAutoAlarmDistLocked(autoPass);
                }
            });
        }
        // Same update as the pass alarm image button: flip, redraw the image button, then switch
        // the dependent controls.
        if (passAlarmText != null) {
            passAlarmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmPassSw =  !alarmPassSw;
                    passAlarmCheck.setBackground(alarmPassSw ? buttonImageOn : buttonImageOff);
                    setPassAlarmControlsEnabled(alarmPassSw);
                }
            });
        }
        // Mirrors the distance alarm image button's listener.
        if (distAlarmText != null) {
            distAlarmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmDistSw =  !alarmDistSw;
                    distAlarmCheck.setBackground(alarmDistSw ? buttonImageOn : buttonImageOff);
                    setDistAlarmControlsEnabled(alarmDistSw);
                }
            });
        }
        // Mirrors the destination alarm image button's listener.
        if (destAlarmText != null) {
            destAlarmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmDestSw =  !alarmDestSw;
                    destAlarmCheck.setBackground(alarmDestSw ? buttonImageOn : buttonImageOff);
                    setDestAlarmControlsEnabled(alarmDestSw);
                }
            });
        }
        if (alarmSpeechText != null) {
            alarmSpeechText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speechAlarm =  !speechAlarm;
                    alarmSpeechCheck.setBackground(speechAlarm ? buttonImageOn : buttonImageOff);
                }
            });
        }
        // Mirrors the interval speech image button, including switching the eight dependent
        // spinners.
        if (intervalSpeechText != null) {
            intervalSpeechText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speechInterval =  !speechInterval;
                    intervalSpeechCheck.setBackground(speechInterval ? buttonImageOn : buttonImageOff);
                    setSpeechIntervalControlsEnabled(speechInterval);
                }
            });
        }

        if (destAlarmPlay != null) {
            destAlarmPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.loadSound(alarmDestSoundProp, 1);
                }
            });
        }
        if (distAlarmPlay != null) {
            distAlarmPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.loadSound(alarmDistSoundProp, 1);
                }
            });
        }
        // Distance spinners show distanceLabels and store the value-table entry at the same
        // position, so labels and table must line up position for position. Example: if detectPass
        // equals scaleMeters[3], the search stops at i = 3 and selects the fourth label; choosing
        // position 5 later stores scaleMeters[5].
        if (autoAlarmDistSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.distanceLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoAlarmDistSpinner.setAdapter(adapter);
            // If no entry equals the stored value, setSelection is never called and the spinner
            // keeps its first position.
            for(int i = 0; i < LookupTables.scaleMeters.length; i++) {
                if (LookupTables.scaleMeters[i] == detectPass) {
                    autoAlarmDistSpinner.setSelection(i);
                    break;
                }
            }
            autoAlarmDistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The guard checks the value table's length, not the label list. A label past
                    // the end of the table can be shown, but choosing it leaves detectPass
                    // unchanged.
                    if (pos >= 0 && pos < LookupTables.scaleMeters.length)
                        detectPass = LookupTables.scaleMeters[pos];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Uses the shared distance labels but scaleMetersSecond for the values, so the same label
        // position can store a different number here than in the other distance spinners.
        if (passAlarmDistSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.distanceLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            passAlarmDistSpinner.setAdapter(adapter);
            for(int i = 0; i < LookupTables.scaleMetersSecond.length; i++) {
                if (LookupTables.scaleMetersSecond[i] == alarmPass) {
                    passAlarmDistSpinner.setSelection(i);
                    break;
                }
            }
            passAlarmDistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.scaleMetersSecond.length)
                        alarmPass = LookupTables.scaleMetersSecond[pos];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Stores the spinner position itself as the sound index, with no lookup table. A stored
        // index outside soundNamesExtra leaves the spinner on its first entry.
        if (passAlarmTypeSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.soundNamesExtra);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            passAlarmTypeSpinner.setAdapter(adapter);
            // A stored index outside the list is simply not applied, and the spinner keeps its
            // first entry.
            if (alarmPassSoundProp >= 0 && alarmPassSoundProp < LookupTables.soundNamesExtra.length)
                passAlarmTypeSpinner.setSelection(alarmPassSoundProp);

            passAlarmTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The position itself becomes the stored sound index, which the preview button
                    // then plays.
                    if (pos >= 0 && pos < LookupTables.soundNamesExtra.length)
                        alarmPassSoundProp = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Repeat count spinners show repeatLabels and store the repeatCounts entry at the chosen
        // position. The guard checks repeatLabels.length before reading repeatCounts, so
        // repeatCounts must be at least as long as repeatLabels.
        if (passAlarmCountSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.repeatLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            passAlarmCountSpinner.setAdapter(adapter);
            // Example: with alarmPassSoundCountProp equal to repeatCounts[2], the loop selects the
            // third label. A count matching no entry leaves the first label shown.
            for(int i = 0; i < LookupTables.repeatCounts.length; i++) {
                if (LookupTables.repeatCounts[i] == alarmPassSoundCountProp) {
                    passAlarmCountSpinner.setSelection(i);
                    break;
                }
            }
            passAlarmCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.repeatLabels.length)
                        alarmPassSoundCountProp = LookupTables.repeatCounts[pos];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // The distance alarm uses scaleMeters, the same value table as the automatic detection
        // spinner.
        if (distAlarmDistSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.distanceLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            distAlarmDistSpinner.setAdapter(adapter);
            for(int i = 0; i < LookupTables.scaleMeters.length; i++) {
                if (LookupTables.scaleMeters[i] == alarmDistProp) {
                    distAlarmDistSpinner.setSelection(i);
                    break;
                }
            }
            distAlarmDistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.scaleMeters.length)
                        alarmDistProp = LookupTables.scaleMeters[pos];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // The stored value is a position in soundNamesAlt, used directly as the sound index.
        if (distAlarmTypeSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.soundNamesAlt);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            distAlarmTypeSpinner.setAdapter(adapter);
            // Applied only when the stored index fits soundNamesAlt. Otherwise the first entry
            // stays selected.
            if (alarmDistSoundProp >= 0 && alarmDistSoundProp < LookupTables.soundNamesAlt.length)
                distAlarmTypeSpinner.setSelection(alarmDistSoundProp);

            distAlarmTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.soundNamesAlt.length)
                        alarmDistSoundProp = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Same repeat count mapping as the pass alarm. Choosing position pos stores
        // repeatCounts[pos] into alarmDistSoundCountProp.
        if (distAlarmCountSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.repeatLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            distAlarmCountSpinner.setAdapter(adapter);
            for(int i = 0; i < LookupTables.repeatCounts.length; i++) {
                if (LookupTables.repeatCounts[i] == alarmDistSoundCountProp) {
                    distAlarmCountSpinner.setSelection(i);
                    break;
                }
            }
            distAlarmCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.repeatLabels.length)
                        alarmDistSoundCountProp = LookupTables.repeatCounts[pos];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // The destination distance is matched against scaleMetersAlt, so its stored value must be
        // an entry of that table to be shown.
        if (destAlarmDistSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.distanceLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            destAlarmDistSpinner.setAdapter(adapter);
            for(int i = 0; i < LookupTables.scaleMetersAlt.length; i++) {
                if (LookupTables.scaleMetersAlt[i] == alarmDestProp) {
                    destAlarmDistSpinner.setSelection(i);
                    break;
                }
            }
            destAlarmDistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.scaleMetersAlt.length)
                        alarmDestProp = LookupTables.scaleMetersAlt[pos];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // The stored value is a position in soundNames. The three type spinners each use their own
        // label list, so the same index can show different labels.
        if (destAlarmTypeSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.soundNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            destAlarmTypeSpinner.setAdapter(adapter);
            // Same range check as the other type spinners, here against soundNames.
            if (alarmDestSoundProp >= 0 && alarmDestSoundProp < LookupTables.soundNames.length)
                destAlarmTypeSpinner.setSelection(alarmDestSoundProp);

            destAlarmTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.soundNames.length)
                        alarmDestSoundProp = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Same repeat count mapping, writing into alarmDestSoundCountProp.
        if (destAlarmCountSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.repeatLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            destAlarmCountSpinner.setAdapter(adapter);
            for(int i = 0; i < LookupTables.repeatCounts.length; i++) {
                if (LookupTables.repeatCounts[i] == alarmDestSoundCountProp) {
                    destAlarmCountSpinner.setSelection(i);
                    break;
                }
            }
            destAlarmCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.repeatLabels.length)
                        alarmDestSoundCountProp = LookupTables.repeatCounts[pos];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Maps positions to intervalMinutes. speechIntervalTime must equal a table entry to be
        // shown; otherwise the first label stays selected.
        if (intervalSpeechSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.intervalLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpeechSpinner.setAdapter(adapter);
            // Example: speechIntervalTime equal to intervalMinutes[1] selects the second label,
            // and choosing the fourth label later stores intervalMinutes[3].
            for(int i = 0; i < LookupTables.intervalMinutes.length; i++) {
                if (LookupTables.intervalMinutes[i] == speechIntervalTime) {
                    intervalSpeechSpinner.setSelection(i);
                    break;
                }
            }
            intervalSpeechSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.intervalMinutes.length)
                        speechIntervalTime = LookupTables.intervalMinutes[pos];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Each content spinner stores its own position in infoItemLabels, one per announcement
        // line. The stored line value is used directly as the starting position, with no lookup
        // table.
        if (intervalSpeechContent1Spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.infoItemLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpeechContent1Spinner.setAdapter(adapter);
            intervalSpeechContent1Spinner.setSelection(speechIntervalLine1);
            intervalSpeechContent1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.infoItemLabels.length)
                        speechIntervalLine1 = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // Second announcement line: same labels and the same position-as-value rule, writing
        // speechIntervalLine2.
        if (intervalSpeechContent2Spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.infoItemLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpeechContent2Spinner.setAdapter(adapter);
            intervalSpeechContent2Spinner.setSelection(speechIntervalLine2);
            intervalSpeechContent2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.infoItemLabels.length)
                        speechIntervalLine2 = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // Third announcement line, writing speechIntervalLine3.
        if (intervalSpeechContent3Spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.infoItemLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpeechContent3Spinner.setAdapter(adapter);
            intervalSpeechContent3Spinner.setSelection(speechIntervalLine3);
            intervalSpeechContent3Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.infoItemLabels.length)
                        speechIntervalLine3 = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // Fourth announcement line, writing speechIntervalLine4.
        if (intervalSpeechContent4Spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.infoItemLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpeechContent4Spinner.setAdapter(adapter);
            intervalSpeechContent4Spinner.setSelection(speechIntervalLine4);
            intervalSpeechContent4Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.infoItemLabels.length)
                        speechIntervalLine4 = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // Fifth announcement line, writing speechIntervalLine5.
        if (intervalSpeechContent5Spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.infoItemLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpeechContent5Spinner.setAdapter(adapter);
            intervalSpeechContent5Spinner.setSelection(speechIntervalLine5);
            intervalSpeechContent5Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.infoItemLabels.length)
                        speechIntervalLine5 = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // Sixth announcement line, writing speechIntervalLine6.
        if (intervalSpeechContent6Spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.infoItemLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpeechContent6Spinner.setAdapter(adapter);
            intervalSpeechContent6Spinner.setSelection(speechIntervalLine6);
            intervalSpeechContent6Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.infoItemLabels.length)
                        speechIntervalLine6 = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // Seventh announcement line, writing speechIntervalLine7.
        if (intervalSpeechContent7Spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LookupTables.infoItemLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpeechContent7Spinner.setAdapter(adapter);
            intervalSpeechContent7Spinner.setSelection(speechIntervalLine7);
            intervalSpeechContent7Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos >= 0 && pos < LookupTables.infoItemLabels.length)
                        speechIntervalLine7 = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // The view is attached only after every control is configured. create() builds the dialog,
        // and DialogFragment shows it.
        builder.setView(inflatedView);
        return builder.create();
    }

    /**
     * Stores every working copy, plus recordTrack and type, under the keys onCreateDialog reads
     * back. A setting added to the dialog needs an entry here, in the restore block, and in
     * loadSettings and saveSettings.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("recordTrack", recordTrack);
        outState.putInt("type", type);
        outState.putBoolean("prop_alarmDistSw", alarmDistSw);
        outState.putBoolean("prop_alarmDestSw", alarmDestSw);
        outState.putBoolean("prop_alarmPassSw", alarmPassSw);
        outState.putInt("prop_alarmDist", alarmDistProp);
        outState.putInt("prop_alarmDest", alarmDestProp);
        outState.putInt("alarmPass", alarmPass);
        outState.putBoolean("prop_autoPass", autoPass);
        outState.putInt("prop_alarmDistSound", alarmDistSoundProp);
        outState.putInt("prop_alarmDestSound", alarmDestSoundProp);
        outState.putInt("prop_alarmPassSound", alarmPassSoundProp);
        outState.putInt("prop_alarmDistSoundCount", alarmDistSoundCountProp);
        outState.putInt("prop_alarmDestSoundCount", alarmDestSoundCountProp);
        outState.putInt("prop_alarmPassSoundCount", alarmPassSoundCountProp);
        outState.putInt("prop_detectPass", detectPass);
        outState.putBoolean("prop_speechAlarm", speechAlarm);
        outState.putBoolean("prop_speechInterval", speechInterval);
        outState.putInt("prop_speechIntervalTime", speechIntervalTime);
        outState.putInt("prop_speechIntervalLine1", speechIntervalLine1);
        outState.putInt("prop_speechIntervalLine2", speechIntervalLine2);
        outState.putInt("prop_speechIntervalLine3", speechIntervalLine3);
        outState.putInt("prop_speechIntervalLine4", speechIntervalLine4);
        outState.putInt("prop_speechIntervalLine5", speechIntervalLine5);
        outState.putInt("prop_speechIntervalLine6", speechIntervalLine6);
        outState.putInt("prop_speechIntervalLine7", speechIntervalLine7);
    }

    /**
     * Releases the preview player only when neither dialog button already did, for example when
     * the dialog closes without a button or the fragment is destroyed for recreation. A recreated
     * fragment builds a new player in onCreateDialog.
     */
    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // super.onDestroy runs last, after the player has been released.
        super.onDestroy();
    }


}
