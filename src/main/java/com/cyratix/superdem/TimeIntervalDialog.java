package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 時間間隔指定ダイアログ: asks after how many hours and minutes a paused track recording resumes,
 * and hands the interval in seconds to the activity's pauseFor.
 */
public class TimeIntervalDialog extends DialogFragment {
    /**
     * Interval shown when the dialog opens, and the confirmed interval after OK.
     */
    int intervalSeconds = 0;

    private NumberPicker hourPicker = null;
    private NumberPicker minutePicker = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            intervalSeconds = savedInstanceState.getInt("intervalSeconds");
        }

        hourPicker = new NumberPicker(getActivity());
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(intervalSeconds / 3600);
        minutePicker = new NumberPicker(getActivity());
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue((intervalSeconds % 3600) / 60);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(hourPicker);
        layout.addView(minutePicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
        builder.setTitle("再開までの時間 (時間・分)");
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                intervalSeconds = hourPicker.getValue() * 3600 + minutePicker.getValue() * 60;
                Activity activity = getActivity();
                // A zero interval would resume at once, so it is not passed on.
                if (intervalSeconds > 0 && activity instanceof MapMenuController) {
                    ((MapMenuController) activity).pauseFor(intervalSeconds);
                }
            }
        });
        builder.setNegativeButton("キャンセル", null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("intervalSeconds", intervalSeconds);
    }
}
