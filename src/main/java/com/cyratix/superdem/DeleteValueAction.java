/*
 * Menu action that asks the user to confirm deleting one property key; the property is removed
 * only in DeleteConfirmClickListener when はい is chosen.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;

class DeleteValueAction implements ValueProvider<Boolean> {
    final ItemClickHandler handler;
    final String key;

    // 確認用にキーを受け取る
    DeleteValueAction(ItemClickHandler handler, String key) {
        this.handler = handler;
        this.key = key;
    }

    @Override
    public Boolean get() {
        String title = "値の削除";
        // The key is embedded in the question, so key "name" gives "name を削除してよろしいですか？".
        String message = key + " を削除してよろしいですか？";

        new AlertDialog.Builder((Activity) handler.featureView.context, R.style.StandardAlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("はい", new DeleteConfirmClickListener(this))
                .setNegativeButton("いいえ", new DeleteCancelClickListener(this))
                .show();
        // Returns true as soon as the dialog is shown, before the user answers.
        return true;
    }
}
