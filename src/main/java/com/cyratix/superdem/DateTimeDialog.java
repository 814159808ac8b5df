/*
 * Lets the user edit one date-and-time value held in the date field and report it to the hosting
 * activity. The date and time buttons show the value in the device's default zone and open picker
 * fragments seeded with its fields, with this dialog as their target. The two "current" buttons
 * replace only the date part or only the time part with the present moment. OK hands the value to
 * the activity when it implements DateListener, and the value survives recreation through the
 * saved-state bundle under propDate.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeDialog extends DialogFragment {
	/**
	 * Starts at the moment the fragment is created; each edit in this class replaces it with a new
	 * Date, and the OK handler reads whatever it holds at click time.
	 */
	Date date = new Date();
	private Button dateButton = null;
	private Button timeButton = null;
	private Button dateCurrentButton = null;
	private Button timeCurrentButton = null;
	/**
	 * Refreshes both button labels from date; it must run after the buttons are found in
	 * onCreateDialog, since it dereferences them.
	 */
	void updateDateTimeText() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		// Formatting in the default zone matches the Calendars the click handlers build, so the
		// shown fields are the same ones the pickers and current buttons work on.
		dateFormat.setTimeZone(TimeZone.getDefault()); 
		dateButton.setText(dateFormat.format(date));

		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
		timeFormat.setTimeZone(TimeZone.getDefault()); 
		timeButton.setText(timeFormat.format(date));
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// ダイアログの生成
		final Dialog currentDialog = new Dialog(getActivity());

	    SuperDemApplication app = (SuperDemApplication)getActivity().getApplication();

		// プロパティの復元
		if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState as milliseconds since the epoch,
            // overriding the creation-time default.
            long ms = savedInstanceState.getLong("propDate");
            date = new Date(ms);
        }
		
		// ボタンダイアログの生成
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
		// A null listener for OK still lets the builder create the button; its real handler is
		// attached later, once the dialog has been laid out.
		builder.setPositiveButton("OK", null).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {  
			// キャンセルボタン
			@Override   
			public void onClick(DialogInterface dialog, int which) {
				// キャンセルをクリック
			}  
		});

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.panoramadatetime_layout, null);

		dateButton = (Button)layout.findViewById(R.id.panoramadatetimeDateButton);
		// Kept so the picker fragments can be told which fragment they edit; inside the anonymous
		// listeners, this would mean the listener itself.
		final DateTimeDialog self = this;
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = DateTimeDialog.this.getActivity().getFragmentManager();
				DatePickerFragment datePickerFragment= new DatePickerFragment();
				// The picker gets the fields as seen in the default zone; Calendar.MONTH is
				// zero-based, so January is passed as 0.
				Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
				c.setTime(DateTimeDialog.this.date);
				datePickerFragment.targetFragment = self;
				datePickerFragment.year = c.get(Calendar.YEAR);
				datePickerFragment.month = c.get(Calendar.MONTH);
				datePickerFragment.day = c.get(Calendar.DAY_OF_MONTH);
				datePickerFragment.show(manager, "DatePickerDialogFragment");
			}
		});
		
		dateCurrentButton = (Button)layout.findViewById(R.id.panoramadatetimeDateCurrent);
		dateCurrentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
				c.setTime(DateTimeDialog.this.date);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				Calendar d = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
				d.setTime(new Date());
				// Keeps the time of day and takes the calendar date from now: a value at 08:30:15
				// on an earlier day becomes 08:30:15 today. Calendar.set leaves the milliseconds
				// of the old value in place.
				c.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d .get(Calendar.DAY_OF_MONTH), hour, min, sec);
				DateTimeDialog.this.date = c.getTime();
				updateDateTimeText();
			}
		});

		timeButton = (Button)layout.findViewById(R.id.panoramadatetimeTimeButton);
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = DateTimeDialog.this.getActivity().getFragmentManager();
				TimePickerFragment timePickerFragment = new TimePickerFragment();
				Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
				c.setTime(DateTimeDialog.this.date);
				timePickerFragment.hour = c.get(Calendar.HOUR_OF_DAY);
				timePickerFragment.minute = c.get(Calendar.MINUTE);
				timePickerFragment.second = c.get(Calendar.SECOND);
				timePickerFragment.targetFragment = self;
				timePickerFragment.show(manager, "TimePickerDialogFragment");
			}
		});
		
		timeCurrentButton = (Button)layout.findViewById(R.id.panoramadatetimeTimeCurrent);
		timeCurrentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
				c.setTime(DateTimeDialog.this.date);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				Calendar d = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
				d.setTime(new Date());
				// Mirrors the date handler: year, month and day are kept, and hour, minute and
				// second are taken from now.
				c.set(year, month, day, d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE), d .get(Calendar.SECOND));
				DateTimeDialog.this.date = c.getTime();
				updateDateTimeText();
			}
		});

		// Labels are filled before the dialog is shown, so the buttons never appear empty.
		updateDateTimeText();

		// ダイアログの設定
		builder.setView(layout);
		final AlertDialog dialog = builder.create();

        // AlertDialog.getButton only returns the button once the dialog has been shown, so the OK
        // handler is attached on the first layout pass and the listener then removes itself.
        // Replacing the button's click listener also bypasses the automatic dismiss, so the dialog
        // closes only through the explicit dismiss below.
        dateCurrentButton.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									SettingsStore.getInstance();

									// The activity is looked up at click time; when it does not
									// implement DateListener, nothing is reported but the dialog
									// still closes.
									Activity caller = getActivity();
									if (caller instanceof DateListener) {
										// イベント通知
										((DateListener)caller).onDateChanged(date);
									}

									// ダイアログを閉じる
									dialog.dismiss();
								}
							}
					);  

					// should be called only once
					dateCurrentButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// The base class saves its own state first; propDate then carries the value in
		// milliseconds so onCreateDialog can rebuild it.
		super.onSaveInstanceState(state);

		// プロパティの保存
		state.putLong("propDate", date.getTime());
	}
}
