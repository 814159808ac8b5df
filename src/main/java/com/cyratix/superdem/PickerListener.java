/*
 * Delivers a picked year, month and day along with the originating fragment.
 */
package com.cyratix.superdem;

import android.app.Fragment;

public interface PickerListener {

    void onPicked(Fragment calendar, int year, int month, int day);
}
