/*
 * Dialog for picking an hour, minute and second with three NumberPickers. The hour, minute and
 * second fields set the pickers' starting values and are saved and restored across recreation
 * under propHour, propMin and propSec. On OK the picker values are copied back into the fields. If
 * the hosting activity implements PickerListener, they are passed to it together with
 * targetFragment; otherwise nothing is reported. Cancel only closes the dialog.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

/**
 * 時刻選択ダイアログ
 *
 */
public class TimePickerFragment extends DialogFragment {

	/**
	 * Set these before showing the dialog to preset the pickers; the default is 00:00:00.
	 */
	int hour = 0;
	int minute = 0;
	int second = 0;

	/**
	 * Passed to the listener unchanged, so the activity can tell which fragment asked for the
	 * time.
	 */
	Fragment targetFragment = null;

	private NumberPicker hourPicker = null;
	private NumberPicker minutePicker = null;
	private NumberPicker secondPicker = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialogbox;
		dialogbox = new Dialog(getActivity());
		// Restored values replace whatever the caller set, so a recreated dialog shows the last
		// saved time.
		if (savedInstanceState != null) {
			hour = savedInstanceState.getInt("propHour");
			minute = savedInstanceState.getInt("propMin");
			second = savedInstanceState.getInt("propSec");
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);

		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The pickers are read only here, so scrolling followed by Cancel leaves the
				// fields unchanged.
				hour = hourPicker.getValue();
				minute = minutePicker.getValue();
				second = secondPicker.getValue();
				Activity activity = getActivity();
				if (activity instanceof PickerListener) {
					((PickerListener) activity).onPicked(targetFragment, hour, minute, second);
				}
			}
		});

		alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});

		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.timepickerfull_layout, null);
		hourPicker = (NumberPicker)view.findViewById(R.id.timepicker_hour);
		// Ranges are 0–23 for hours and 0–59 for minutes and seconds.
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		hourPicker.setValue(hour);
		minutePicker = (NumberPicker)view.findViewById(R.id.timepicker_min);
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setValue(minute);
		secondPicker = (NumberPicker)view.findViewById(R.id.timepicker_sec);
		secondPicker.setMaxValue(59);
		secondPicker.setMinValue(0);
		secondPicker.setValue(second);

		alertDialogBuilder.setView(view);
		dialogbox = alertDialogBuilder.create();

		return dialogbox;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the fields, which hold the last time confirmed with OK, not picker positions that
		// were scrolled but not confirmed.
		outState.putInt("propHour", hour);
		outState.putInt("propMin", minute);
		outState.putInt("propSec", second);
	}
}
