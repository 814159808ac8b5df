/*
 * Menu action that copies one property to the system clipboard as key, tab, value text and then
 * shows a confirmation dialog whose OK button closes it.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;

class CopyValueAction implements ValueProvider<Boolean> {
    final ItemClickHandler handler;
    final String key;
    final String value;
    final ClipboardManager clipboard;

    CopyValueAction(ItemClickHandler handler, String key, String value, ClipboardManager clipboard) {
        this.handler = handler;
        this.key = key;
        this.value = value;
        this.clipboard = clipboard;
    }

    @Override
    public Boolean get() {
        // A tab separates the two parts, so key "name" and value "River" become name, a tab, then
        // River.
        String clipStr = key + "\t" + value;
        // With no clipboard service, nothing is copied and no dialog appears, but true is still
        // returned.
        if (clipboard != null) {
            ClipData clipData = ClipData.newPlainText("", clipStr);   // ラベルは無し
            clipboard.setPrimaryClip(clipData);
            AlertDialog.Builder builder = new AlertDialog.Builder(handler.featureView.context, R.style.StandardAlertDialog);
            builder.setTitle("クリップボード")
                    .setMessage("クリップボードにコピーしました")
                    .setPositiveButton("OK", new CopyDoneClickListener(this))
                    .show();
        }
        return true;
    }
}
