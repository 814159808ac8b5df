/*
 * Callback given to checkAccess when track recording is about to start. get() shows the start
 * confirmation, with one checkbox seeded from settings.showDebugOverlay, and returns true at once.
 * The three listeners keep this object to reach the menu dialog, the settings and the activity.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;

class ExportOptionsTask implements ValueProvider<Boolean> {
    final MapMenuDialog dialog;
    final SettingsStore settings;
    final Activity activity;

    ExportOptionsTask(MapMenuDialog dialog, SettingsStore settings, Activity activity) {
        this.dialog = dialog;
        this.settings = settings;
        this.activity = activity;
    }

    @Override
    public Boolean get() {
        String[] items = new String[]{"定期的に音声案内"};
        boolean[] checks = new boolean[]{this.settings.showDebugOverlay};

        (new AlertDialog.Builder(activity, R.style.StandardAlertDialog)).setTitle("トラック(軌跡)の記録を開始してよろしいですか?").setMultiChoiceItems(items, checks, new ExportChoiceListener(this)).setPositiveButton("はい", new ConfirmExportListener(this)).setNegativeButton("いいえ", new CancelExportListener(this)).show();

        return true;
    }
}
