/*
 * Backs a list screen of the feature collections in app.featureStore, binding each row to a
 * collection's name, time, feature count, selection and visibility. Rows read the store directly
 * on every bind, so the store is the only shared state and getCount follows its current size. Row
 * buttons pass their feature index to onCheckClicked or to the hosting GeoFeatureViewActivity.
 * Deletions go through confirmation dialogs that remove from the store, ask the activity to
 * refreshList and set changed. The fast-scroll indexer treats sections as percentages of the list.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter over app.featureStore.collections that lists the last feature first. List positions and
 * feature indices therefore differ, and every tag and callback here carries the feature index, not
 * the list position.
 */
public class GeoFeatureAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Must be a GeoFeatureViewActivity, because the constructor and the click handlers cast it to
     * that type.
     */
    private Context context = null;
    private SuperDemApplication app = null;
    /**
     * Set true after any deletion, selection toggle or show-button press; nothing in this class
     * resets it.
     */
    boolean changed = false;
    /**
     * Decoded once in the constructor; a new BitmapDrawable wraps one of these on every bind or
     * toggle.
     */
    Bitmap checkedBitmap = null;
    Bitmap uncheckedBitmap = null;

    public GeoFeatureAdapter(Context aContext, boolean aSkip) {
        context = aContext;
        app = (SuperDemApplication) ((GeoFeatureViewActivity)aContext).getApplication();
        checkedBitmap = BitmapFactory.decodeResource(aContext.getResources(),R.drawable.ic_check_box_black_24dp);
        uncheckedBitmap = BitmapFactory.decodeResource(aContext.getResources(),R.drawable.ic_check_box_outline_blank_black_24dp);
        // With aSkip false this asks the store to clear its delete marks before the first bind;
        // with aSkip true existing marks are kept.
        refresh(aSkip);
    }

    /**
     * aIndex is a feature index, not a list position. The name is read before the dialog opens,
     * and removal happens only if the user confirms, followed by a list refresh through the
     * activity.
     */
    void deleteFeature(final int aIndex) {
        String message = app.featureStore.collections.get(aIndex).name + "を削除してよろしいですか?";
        new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                .setTitle("地物の削除")
                .setMessage(message)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        app.featureStore.removeCollection(aIndex, true);
                        ((GeoFeatureViewActivity) context).refreshList();
                        changed = true;
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                     }
                })
                .show();
    }

    /**
     * Shows no dialog at all when countSelected is zero. Otherwise the count goes into the prompt,
     * and confirmation removes all marked collections in one store call.
     */
    void deleteSelected() {
        int check = countSelected();
        if (check > 0) {
            // Locale.US keeps the count in ASCII digits whatever the device locale.
            String message = String.format(Locale.US,"%d", check) + "個の地物を削除してよろしいですか?";
            new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                    .setTitle("地物の削除")
                    .setMessage(message)
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            app.featureStore.removeMarkedCollections(true);
                            ((GeoFeatureViewActivity) context).refreshList();
                            changed = true;
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Maps a list position to a feature index and back, since the mapping is its own inverse: with
     * 5 features, position 0 gives 4 and position 4 gives 0.
     */
    int reversePosition(int position) {
        return app.featureStore.collections.size()-1-position;
    }

    /**
     * Scans every collection's selected flag, so the cost grows with the size of the store.
     */
    int countSelected() {
        int out = 0;
        for (int i = 0; i < app.featureStore.collections.size(); i++) {
            if (app.featureStore.collections.get(i).selected)
                out++;
        }
        return out;
    }

    void refresh(boolean aSkip) {
        if (!aSkip)
            reloadFeatures();
    }

    @Override
    public int getCount() {
        return app.featureStore.collections.size();
    }

    @Override
    public Object getItem(int pos) {
        // No item object is exposed; getView reads the store directly by index.
        return null;
    }

    @Override
    public long getItemId(int pos) {
        // The id is the list position, so a given feature's id changes when features are added or
        // removed.
        return pos;
    }

    /**
     * Sections are percentages of the list, clamped to 0..100. With 11 features, section 50 gives
     * (10*50)/100 = 5 and section 150 gives 10. On an empty list the section is returned
     * unchanged.
     */
    @Override
    public int getPositionForSection(int section) {
        int cnt = getCount();
        if (cnt == 0) return section;
        if (section > 100) section = 100;
        int out;
        if (section <= 0)
            out = 0;
        else {
            out = (cnt-1)*section/100;
            if (out < 0)
                out = 0;
        }
        return out;
    }

    @Override
    public int getSectionForPosition(int pos) {
        int cnt = getCount();
        if (cnt == 0) return pos;
        int out = pos*100/cnt;
        if (out > 100) out = 100;
        return out;
    }

    @Override
    public Object[] getSections() {
        return SectionLabels.sections;
    }

    /**
     * Caches a row's subviews in the row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageButton checkBox;
        TextView titleView;
        TextView dateView;
        Button editButton;
        Button showButton;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        View view;
        final Activity activity = (Activity)context;
        // the list shows the last feature first
        final int reversePos = app.featureStore.collections.size()-1-position;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(R.layout.geofeatureviewitem_layout, null);
            // create a new "Holder" with subviews
            holder = new GeoFeatureAdapter.ViewHolder();
            holder.checkBox = (ImageButton) view.findViewById(R.id.geofeatureviewCheck);
            holder.titleView = (TextView) view.findViewById(R.id.geofeatureviewTitle);
            holder.dateView = (TextView) view.findViewById(R.id.geofeatureviewDate);
            holder.editButton = (Button) view.findViewById(R.id.geofeatureviewButton);
            holder.showButton = (Button) view.findViewById(R.id.geofeatureviewShow);
            // hang onto this holder for future recycling
            view.setTag(holder);
        } else {
            // skip all the expensive inflation/findViewById
            // and just get the holder you already made
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.geofeatureviewrow);
        BitmapDrawable buttonDrawable = null;

        if (app.featureStore.collections.get(reversePos).selected)
            buttonDrawable = new BitmapDrawable(context.getResources(), checkedBitmap);
        else
            buttonDrawable = new BitmapDrawable(context.getResources(), uncheckedBitmap);
        holder.checkBox.setBackground(buttonDrawable);
        // Tags and listeners are reassigned on every bind because a recycled row still carries the
        // previous row's feature index.
        holder.checkBox.setTag(reversePos);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCheckClicked(v);
            }
        });

        // time is taken as milliseconds since the epoch and shown in the device's default time
        // zone; Locale.US keeps the digits ASCII.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdfDate.setTimeZone(TimeZone.getDefault());
        String dateString = sdfDate.format(new Date(app.featureStore.collections.get(reversePos).time));

        holder.titleView.setTypeface(Typeface.DEFAULT);
        holder.dateView.setTypeface(Typeface.DEFAULT);
        holder.titleView.setText(app.featureStore.collections.get(reversePos).name);
        String pointCount = String.format(Locale.US,"%d",app.featureStore.collections.get(reversePos).featureCount);
        holder.dateView.setText(dateString + " 地物数:" + pointCount);
        holder.editButton.setTag(reversePos);
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos = (Integer)v.getTag();
                ((GeoFeatureViewActivity)activity).showFeatureMenu(pos);
            }
        });
        holder.showButton.setTag(reversePos);
        // Hidden features get the white rounded button with blue text, and visible ones the filled
        // style with white text.
        if (!app.featureStore.collections.get(reversePos).visible) {
            holder.showButton.setText("非表示");
            holder.showButton.setTextColor(context.getResources().getColor(R.color.superBlue));
            holder.showButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
        } else {
            holder.showButton.setText("表示中");
            holder.showButton.setTextColor(context.getResources().getColor(R.color.superWhite));
            holder.showButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
        }
        holder.showButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos = (Integer)v.getTag();
                // The range check guards against a tag left over after the store shrank, and
                // changed is set even when the check fails. Visible features are shown; hidden
                // ones are loaded with false as the second argument.
                if ((pos >= 0) && (pos < app.featureStore.collections.size())) {
                    if (app.featureStore.collections.get(pos).visible)
                        ((GeoFeatureViewActivity)activity).showFeature(pos);
                    else {
                        ((GeoFeatureViewActivity)activity).loadFeature(pos,false);
                    }
                }
                changed = true;
            }
        });
        return view;
    }

    /**
     * Only clears delete marks; the rows already read the store afresh on every bind.
     */
    void reloadFeatures() {
        app.featureStore.clearDeleteMarks();
    }

    void onInvalidate() {
    }

    /**
     * Toggles the selection through featureStore and swaps only this button's icon, without
     * rebinding the list.
     */
    void onCheckClicked(View view) {
        BitmapDrawable buttonDrawable = null;
        ImageButton button = (ImageButton)view;
        int pos = (Integer)view.getTag();

        // The icon is chosen from the current selected flag before the store call, so it shows the
        // new state without waiting for the list to rebind.
        if (app.featureStore.collections.get(pos).selected) {
            buttonDrawable = new BitmapDrawable(context.getResources(),uncheckedBitmap);
            button.setBackground(buttonDrawable);
            app.featureStore.setMarkedForDelete(pos, false);
        } else {
            buttonDrawable = new BitmapDrawable(context.getResources(),checkedBitmap);
            button.setBackground(buttonDrawable);
            app.featureStore.setMarkedForDelete(pos, true);
        }
        changed = true;
    }
}
