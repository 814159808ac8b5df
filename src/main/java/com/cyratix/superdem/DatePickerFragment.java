/*
 * Shows a date picker dialog seeded from the year, month and day fields, and hands the chosen date
 * and a target fragment to the hosting activity. onSaveInstanceState writes the fields and the
 * target into the bundle, and onCreateDialog reads them back before it builds the dialog, so both
 * survive recreation.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * These go straight to DatePickerDialog, whose month is zero-based (0 is January).
     */
    int year = 0, month = 0, day = 0;
    Fragment targetFragment = null;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", year);
            month = savedInstanceState.getInt("month", month);
            day = savedInstanceState.getInt("day", day);
            targetFragment = getFragmentManager().getFragment(savedInstanceState, "targetFragment");
        }
        return new DatePickerDialog(getActivity(), R.style.DatePickerDialogStyle,
                this, year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putInt("day", day);
        // putFragment only accepts a fragment that the manager currently holds, so a target that
        // is not added is not saved and comes back as null.
        if (targetFragment != null && targetFragment.isAdded()) {
            getFragmentManager().putFragment(outState, "targetFragment", targetFragment);
        }
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        Activity activity = getActivity();
        // Activities that do not implement DateTimeListener get no callback, and the chosen date
        // is dropped.
        if (activity instanceof DateTimeListener) {
            ((DateTimeListener) activity).onDateTimeSet(targetFragment, year, month, day);
        }
    }
}
