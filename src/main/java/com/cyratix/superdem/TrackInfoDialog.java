/*
 * Builds a dialog that lists a track's or a route's statistics as tab-aligned Japanese text, with
 * close and copy buttons and optional send and weather actions. The numeric fields and flags are
 * read once in onCreateDialog, after being restored from the bundle that onSaveInstanceState
 * fills, and the shared UnitFormatter formats them. Route mode swaps the track-length lines for a
 * single distance line and replaces the speed section with a note. The static showing flag is set
 * in show and cleared in onResume, and show calls made while it is set are turned away. The
 * listener gets onTaskStart from the weather button and onTaskEnd from the send button.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackInfoDialog extends DialogFragment {
    /**
     * Shared by every instance: it is true from a show call until the dialog resumes, and further
     * show calls in that time return without effect.
     */
    static public AtomicBoolean showing = new AtomicBoolean(false);
    /**
     * Must be set before the send or weather button is tapped, because both click handlers call
     * it.
     */
    private OnTaskListener listener = null;
    String title = "";
    double altitude = 0.0, maxAltitude = 0.0, minAltitude = 0.0, accumulatedAscent = 0.0, accumulatedDescent = 0.0,
            distance = 0.0, accumulatedDistance = 0.0, surfaceDistance = 0.0, averageSpeed = 0.0, maxSpeed = 0.0,
            averagePace = 0.0, climbSpeedPlus = 0.0, climbSpeedMinus = 0.0;
    long duration = 0;
    boolean routeMode = false;
    /**
     * When true, the composed statistics are discarded, and customText is shown and copied
     * instead.
     */
    boolean useCustomText = false;
    String customText = "";
    boolean snsEnabled = false;
    String social = "";
    ArrayList<String> selectedSns = new ArrayList<>();
    boolean weatherEnabled = false;
    private Button weatherButton = null;
    private ImageView weatherImage = null;
    private FrameLayout weatherLayout = null;
    private TextView titleView = null;
    private TextView textView = null;

    private UnitFormatter formatter = UnitFormatter.getInstance();
    /**
     * Holds the final text of the last built dialog. The Copy button reads this field at click
     * time, so it copies exactly what the view shows.
     */
    private String text = "";

    /**
     * Puts the text on the system clipboard as plain text, and does nothing when the clipboard
     * service is unavailable.
     */
    public void copyToClipboard(final Context context, final String label, final String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    void setListener(OnTaskListener listener) {
        this.listener = listener;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        Activity activity = getActivity();
        // Restores the keys written in onSaveInstanceState. title and snsEnabled are
        // not read back, so on a recreated instance they keep their initial values.
        if (savedInstanceState != null) {
            altitude = savedInstanceState.getDouble("propAlt");
            maxAltitude = savedInstanceState.getDouble("propMaxAlt");
            minAltitude = savedInstanceState.getDouble("propMinAlt");
            accumulatedAscent = savedInstanceState.getDouble("propAccumulatedAltPlus");
            accumulatedDescent = savedInstanceState.getDouble("propAccumulatedAltMinus");
            distance = savedInstanceState.getDouble("propDist");
            accumulatedDistance = savedInstanceState.getDouble("propAccDist");
            surfaceDistance = savedInstanceState.getDouble("propSurfaceDist");
            duration = savedInstanceState.getLong("propTime");
            averageSpeed = savedInstanceState.getDouble("propAverageSpeed");
            maxSpeed = savedInstanceState.getDouble("propMaxSpeed");
            averagePace = savedInstanceState.getDouble("propAveragePace");
            routeMode = savedInstanceState.getBoolean("flagRoute");
            useCustomText = savedInstanceState.getBoolean("anyText");
            customText = savedInstanceState.getString("propCustomText", "");
            weatherEnabled = savedInstanceState.getBoolean("enableWeather");
            climbSpeedPlus = savedInstanceState.getDouble("propClimbSpeedPlus");
            climbSpeedMinus = savedInstanceState.getDouble("propClimbSpeedMinus");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
        // Close needs no action, because AlertDialog buttons dismiss the dialog after their
        // handler runs.
        builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
                .setNegativeButton("コピー", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        copyToClipboard(getActivity(), "", text);
                    }
                });
        // The send button exists only if snsEnabled is true when the dialog is built, and tapping
        // it only calls the listener's onTaskEnd.
        if (snsEnabled)
            builder.setNeutralButton("送る", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    listener.onTaskEnd();
                }
            });
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.trackinfoview_layout, null);
        titleView = (TextView) view.findViewById(R.id.trackinfoview_title);
        // An empty title leaves whatever text the layout defines.
        if (!title.equals(""))
            titleView.setText(title);
        weatherLayout = (FrameLayout) view.findViewById(R.id.trackinfoview_weatherlayout);
        weatherButton = (Button) view.findViewById(R.id.trackinfoview_weatherbutton);
        weatherImage = (ImageView) view.findViewById(R.id.trackinfoview_weatherimage);

        // Without weatherEnabled the layout keeps its own visibility and the button gets no click
        // handler. With it, a tap calls onTaskStart and then closes this dialog.
        if (weatherEnabled) {
            weatherLayout.setVisibility(View.VISIBLE);
            weatherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listener.onTaskStart();
                    dismiss();
                }
            });
        }
        textView = (TextView) view.findViewById(R.id.trackinfoview_text);

        // Reset before composing, so a rebuilt dialog does not append to the previous text.
        text = "";
        if (!routeMode) {
            text += "トラック長:\t\t";
            // Under 1000 the value is shown whole with the m unit. From 1000 up it is divided by
            // 1000 and shown to three decimals with km, so 2500 is passed as 2.5 and prints as
            // 2.500 if the formatter leaves it unchanged. Both sides of the 10000 split format the
            // value the same way.
            if (distance < 1000) {
                text += String.format(Locale.US, "%.0f", formatter.convertDistance(distance, 1)) + formatter.distanceUnit("m");
            } else if(distance < 10000) {
                text += String.format(Locale.US, "%.3f", formatter.convertDistance(distance / 1000, 0)) + formatter.distanceUnit("km");
            } else {
                text += String.format(Locale.US, "%.3f", formatter.convertDistance(distance / 1000, 0)) + formatter.distanceUnit("km");
            }
            text += "\n";
            text += "移動距離:\t\t\t\t\t";
            // Uses the same thresholds as the track length, applied to the accumulated distance.
            if (accumulatedDistance < 1000) {
                text += String.format(Locale.US, "%.0f", formatter.convertDistance(accumulatedDistance, 1)) + formatter.distanceUnit("m");
            } else if(accumulatedDistance < 10000) {
                text += String.format(Locale.US, "%.3f", formatter.convertDistance(accumulatedDistance / 1000, 0)) + formatter.distanceUnit("km");
            } else {
                text += String.format(Locale.US, "%.3f", formatter.convertDistance(accumulatedDistance / 1000, 0)) + formatter.distanceUnit("km");
            }
        } else {
            text += "距離:\t\t\t\t\t\t\t\t\t\t";
            // In route mode only this one distance line is shown, with the same thresholds.
            if (distance < 1000) {
                text += String.format(Locale.US, "%.0f", formatter.convertDistance(distance, 1)) + formatter.distanceUnit("m");
            } else if(distance < 10000) {
                text += String.format(Locale.US, "%.3f", formatter.convertDistance(distance / 1000, 0)) + formatter.distanceUnit("km");
            } else {
                text += String.format(Locale.US, "%.3f", formatter.convertDistance(distance / 1000, 0)) + formatter.distanceUnit("km");
            }
        }
        text += "\n";
        // Surface distance is shown in both modes, with the same thresholds.
        text += "沿面距離:\t\t\t\t\t";
        if (surfaceDistance < 1000) {
            text += String.format(Locale.US, "%.0f", formatter.convertDistance(surfaceDistance, 1)) + formatter.distanceUnit("m");
        } else if(surfaceDistance < 10000) {
            text += String.format(Locale.US, "%.3f", formatter.convertDistance(surfaceDistance / 1000, 0)) + formatter.distanceUnit("km");
        } else {
            text += String.format(Locale.US, "%.3f", formatter.convertDistance(surfaceDistance / 1000, 0)) + formatter.distanceUnit("km");
        }
        text += "\n";
        text += "標高差:\t\t\t\t\t\t\t";
        // Altitude lines use one decimal and the altitude unit rather than the distance unit.
        text += String.format(Locale.US, "%.1f", formatter.convertAltitude(altitude, 1)) + formatter.altitudeUnit("m");
        text += "\n";
        text += "最高点:\t\t\t\t\t\t\t";
        text += String.format(Locale.US, "%.1f", formatter.convertAltitude(maxAltitude, 1)) + formatter.altitudeUnit("m");
        text += "\n";
        text += "最低点:\t\t\t\t\t\t\t";
        text += String.format(Locale.US, "%.1f", formatter.convertAltitude(minAltitude, 1)) + formatter.altitudeUnit("m");
        text += "\n";
        text += "累積標高＋:\t\t";
        text += String.format(Locale.US, "%.1f", formatter.convertAltitude(accumulatedAscent, 1)) + formatter.altitudeUnit("m");
        text += "\n";
        text += "累積標高ー:\t\t";
        // The descent total is negated before conversion, so a stored -120.0 prints as 120.0 when
        // the formatter leaves it unchanged.
        text += String.format(Locale.US, "%.1f", formatter.convertAltitude(-accumulatedDescent, 1)) + formatter.altitudeUnit("m");
        text += "\n";
        text += "所要時間:\t\t\t\t\t";
        text += FileNames.formatDurationClock(duration, false);
        text += "\n";
        if (!routeMode) {
            text += "平均速度:\t\t\t\t\t";
            // Speeds are scaled by 3600/1000 before conversion, so 2.5 becomes 9.0, labelled with
            // the km/h unit.
            text += String.format(Locale.US, "%.1f", formatter.convertDistance(averageSpeed * 3600 / 1000, 0)) + formatter.distanceUnit("km/h");
            text += "\n";
            text += "最高速度:\t\t\t\t\t";
            text += String.format(Locale.US, "%.1f", formatter.convertDistance(maxSpeed * 3600 / 1000, 0)) + formatter.distanceUnit("km/h");
            text += "\n";
            text += "平均ペース:\t\t";
            // With distance system 0 the pace is printed directly. From 10 up it is a whole
            // number, from 1 up it has one decimal, and below 1 it is multiplied by 60 and marked
            // with ", so 0.5 shows as 30"/km.
            if (formatter.distanceSystem == 0) {
                if (averagePace >= 10)
                    text += String.format(Locale.US, "%d", (int) averagePace) + "\'/km";
                else if (averagePace >= 1)
                    text += String.format(Locale.US, "%.1f", averagePace) + "\'/km";
                else
                    text += String.format(Locale.US, "%d", (int) (averagePace * 60)) + "\"/km";
            } else {
                // Other systems invert the pace to a rate, convert that rate and invert it back.
                // If the converted rate is 0, the line is left empty.
                double convertedRate = formatter.convertDistance(1. / averagePace, 0);
                if (convertedRate != 0)
                    text += String.format(Locale.US, "%.1f", 1 / convertedRate) + "\'/" + formatter.distanceUnit("km");

            }
            text += "\n";
            text += "登高速度:\t\t\t\t\t";
            // rounded to the nearest 10
            int spPlus = (int) (formatter.convertDistance(climbSpeedPlus * 3600, 1) + 5) / 10 * 10;
            text += String.format(Locale.US, "%d", spPlus) + formatter.distanceUnit("m/h");
            text += "\n";
            text += "下降速度:\t\t\t\t\t";
            // Mirrors the ascent rounding for the negative value, since the cast and integer
            // division truncate toward zero. For example, -123 becomes -128, then -12, then -120,
            // and -127 becomes -130.
            int spMinus = (int) (formatter.convertDistance(climbSpeedMinus * 3600, 1) - 5) / 10 * 10;
            text += String.format(Locale.US, "%d", spMinus) + formatter.distanceUnit("m/h");
            text += "\n";
        } else {
            // Instead of the speed lines, route mode appends a note that the figures ignore the
            // terrain between route points.
            text += "\n計算ではルートポイント間の地形を無視しています。";
        }
        if (useCustomText)
            text = customText;
        textView.setText(text);
        builder.setView(view);
        return builder.create();
    }

    public void onResume() {
        super.onResume();
        // Once the dialog has resumed, the flag is cleared, so a later show call is accepted again
        // even while this dialog is still open.
        showing.set(false);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Key names must match those read in onCreateDialog, because a key that does not match
        // restores as the getter's default (0, false or empty).
        super.onSaveInstanceState(outState);
        outState.putDouble("propAlt", altitude);
        outState.putDouble("propMaxAlt", maxAltitude);
        outState.putDouble("propMinAlt", minAltitude);
        outState.putDouble("propAccumulatedAltPlus", accumulatedAscent);
        outState.putDouble("propAccumulatedAltMinus", accumulatedDescent);
        outState.putDouble("propDist", distance);
        outState.putDouble("propAccDist", accumulatedDistance);
        outState.putDouble("propSurfaceDist", surfaceDistance);
        outState.putLong("propTime", duration);
        outState.putDouble("propAverageSpeed", averageSpeed);
        outState.putDouble("propMaxSpeed", maxSpeed);
        outState.putDouble("propAveragePace", averagePace);
        outState.putBoolean("flagRoute", routeMode);
        outState.putBoolean("anyText", useCustomText);
        outState.putString("propCustomText", customText);
        outState.putBoolean("enableSNS", snsEnabled);
        outState.putBoolean("enableWeather", weatherEnabled);
        outState.putDouble("propClimbSpeedPlus", climbSpeedPlus);
        outState.putDouble("propClimbSpeedMinus", climbSpeedMinus);
    }

    // Guards against showing the dialog more than once at a time
    @Override
    public void show(FragmentManager manager, String tag) {
        // getAndSet returns the previous value, so only the first caller since the last reset goes
        // ahead.
        if (showing.getAndSet(true)) return;
        try {
            super.show(manager, tag);
        } catch (Exception ignored) {
            showing.set(false);
        }
    }
}
