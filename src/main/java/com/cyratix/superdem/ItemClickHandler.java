/*
 * Handles a tap on a row of the feature property list. It turns the row's value into text, builds
 * one action object per menu entry, and shows them in a choice dialog titled 値の操作. Each action
 * keeps this handler so it can reach the feature view, its selection and its listener. The paste
 * entry is added only when a clipboard service exists and holds a primary clip, so the menu has
 * five or six entries.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.Locale;

class ItemClickHandler implements AdapterView.OnItemClickListener {
    final SmartFeatureView featureView;
    final Activity activity;

    ItemClickHandler(SmartFeatureView featureView, Activity activity) {
        this.featureView = featureView;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String key = featureView.items.get(position).key;
        String value = "";
        // Types 0, 1 and 2 are the string, int and double rows that loadItems builds; any other
        // type leaves the value empty.
        if (featureView.items.get(position).type == 0)
        {
            value = featureView.items.get(position).stringValue;
        }
        else if (featureView.items.get(position).type == 1)
        {
            value = String.format(Locale.US, "%d", featureView.items.get(position).intValue);
        }
        else if (featureView.items.get(position).type == 2)
        {
            // %f prints six decimals, so 12.5 becomes "12.500000", and Locale.US keeps the dot as
            // the decimal separator.
            value = String.format(Locale.US, "%f", featureView.items.get(position).doubleValue);
        }

        final ClipboardManager clipboard = (ClipboardManager) featureView.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ChoiceDialog dialog = new ChoiceDialog(this.activity, "値の操作");

        final ItemClickHandler handler = this;

        ValueProvider<Boolean> copyAction = new CopyValueAction(handler, key, value, clipboard);

        ValueProvider<Boolean> pasteAction = new PasteValueAction(handler, clipboard);

        ValueProvider<Boolean> editAction = new EditValueAction(handler, key, value, position);

        ValueProvider<Boolean> addAction = new AddValueAction(handler);

        ValueProvider<Boolean> hideAction = new HideMenuAction(handler);

        ValueProvider<Boolean> deleteAction = new DeleteValueAction(handler, key);

        dialog.addItem("クリップボードへコピー", copyAction);
        if (clipboard != null) {
            if (clipboard.hasPrimaryClip())
                dialog.addItem("クリップボードから貼り付け", pasteAction);
        }
        dialog.addItem("値の編集", editAction);
        dialog.addItem("値の追加", addAction);
        dialog.addItem("値の削除", deleteAction);
        dialog.addItem("隠す", hideAction);
        dialog.show();
    }
}
