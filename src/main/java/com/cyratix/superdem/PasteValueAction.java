/*
 * ItemClickHandler offers this action only when a clip exists, but every check is repeated here
 * because the clipboard can change before the entry is tapped. Each missing step (no service, no
 * primary clip, no items, or a first item without text) ends silently with true and shows no
 * dialog.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;

/**
 * Pastes the first clipboard item into the selected segment through featureStore.addPropertiesFromText, then
 * reports the result.
 */
class PasteValueAction implements ValueProvider<Boolean> {
    final ItemClickHandler handler;
    final ClipboardManager clipboard;

    PasteValueAction(ItemClickHandler handler, ClipboardManager clipboard) {
        this.handler = handler;
        this.clipboard = clipboard;
    }

    @Override
    public Boolean get() {
        if (clipboard != null) {
            if (clipboard.hasPrimaryClip()) {
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null) {
                    if (clipData.getItemCount() > 0) {
                        CharSequence clipText = clipData.getItemAt(0).getText();
                        // An item holding only an intent or URI has null text, so the method
                        // returns before anything reaches the feature store.
                        if (clipText == null) {
                            return true;
                        }
                        String clipStr = clipText.toString();
                        AlertDialog.Builder builder;
                        // A false result from addPropertiesFromText means nothing was added, so
                        // the failure dialog needs no reload; on success, PasteDoneClickListener
                        // reloads the list when OK is pressed.
                        if (!handler.featureView.app.featureStore.addPropertiesFromText(handler.featureView.selection, clipStr)) {
                            builder = new AlertDialog.Builder(handler.featureView.context, R.style.StandardAlertDialog);
                            builder.setTitle("クリップボード")
                                    .setMessage("貼り付けられるものはありませんでした")
                                    .setPositiveButton("OK", new PasteFailedClickListener(this))
                                    .show();
                        } else {
                            builder = new AlertDialog.Builder(handler.featureView.context, R.style.StandardAlertDialog);
                            builder.setTitle("クリップボード")
                                    .setMessage("クリップボードから貼り付けました")
                                    .setPositiveButton("OK", new PasteDoneClickListener(this))
                                    .show();
                        }
                    }
                }
            }
        }
        return true;
    }
}
