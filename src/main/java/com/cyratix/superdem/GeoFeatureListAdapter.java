/*
 * Backs the collection picker list with the application's feature store: each row shows one
 * collection's name, its time in the device's time zone and its feature count. Rows run in reverse
 * index order and leave out the last collection, so a row's position and its collection index
 * differ. For that reason the row button carries the index itself. Section indexing treats the
 * list as percentages from 0 to 100. The context must be a SelectorGeoFeatureViewActivity, since
 * the constructor casts it to reach the application and each button click calls its
 * selectAndClose.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GeoFeatureListAdapter extends BaseAdapter implements SectionIndexer {

    private SuperDemApplication app = null;
    private Context context = null;



    public GeoFeatureListAdapter(Context context, boolean init) {
        super();
        this.context = context;
        this.app = (SuperDemApplication) (((SelectorGeoFeatureViewActivity)context).getApplication());
        init(init);
    }


    /**
     * Passing false clears the store's delete marks through reloadRecords; passing true leaves the
     * store as it is.
     */
    void init(boolean init) {
        if (!init) {
            reloadRecords();
        }
    }
    void reloadRecords() {
        app.featureStore.clearDeleteMarks();
    }
    void onRefresh() {}
    /**
     * The list has no settings of its own; what it shows is the collection index, so that is
     * written out.
     */
    void savePreferences() {
        app.featureStore.saveIndex();
    }





    @Override
    public int getCount() {
        // The last collection is never listed; with 5 collections this gives 4 rows.
        return app.featureStore.collections.size() - 1;
    }


    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Maps a section percentage to a row by scaling over the last row index. With 201 rows,
        // section 50 gives 200 * 50 / 100 = 100. Sections above 100 count as 100, and section 0 or
        // below goes to row 0. An empty list returns the section unchanged.
        int result = getCount();
        if (result == 0) {
            return sectionIndex;
        }
        sectionIndex = Math.min(sectionIndex,100);
        int position = 0;
        if (sectionIndex > 0) {
            result--;
            position = result * sectionIndex / 100;
            if (position < 0) {position = 0;}
        }

        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        int result = getCount();
        if (result == 0) {return position;}
        // The section is the percentage of the way down the list, capped at the top section, 100. With 200
        // rows, row 100 gives section 50.
        int section = (position * 100) / result;
        if (section < 100) {
            return section;
        } else {
            return 100;
        }
    }

    @Override
    public Object[] getSections() {
        return SectionLabels.sections;
    }





    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Activity activity = (Activity) context;
        GeoFeatureViewHolder holder = null;
        // Reverses the order: with 5 collections, position 0 shows index 3 and position 3 shows
        // index 0.
        final int index = app.featureStore.collections.size() - 2 - position;
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.selectorgeofeatureviewitem_layout, null);
            holder = new GeoFeatureViewHolder();
            holder.titleView = convertView.findViewById(R.id.geofeatureviewTitle);
            holder.dateView = convertView.findViewById(R.id.geofeatureviewDate);
            holder.button = convertView.findViewById(R.id.geofeatureviewButton);
            convertView.setTag(holder);
        } else {
            holder = (GeoFeatureViewHolder) convertView.getTag();
        }
        LinearLayout itemView = convertView.findViewById(R.id.geofeatureviewrow);

        // A new formatter is built for each bound row; the stored time is read as milliseconds
        // since the epoch, as Date expects.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String timeStr = sdf.format(new Date(app.featureStore.collections.get(index).time));
        holder.titleView.setTypeface(Typeface.DEFAULT);
        holder.dateView.setTypeface(Typeface.DEFAULT);
        holder.titleView.setText(app.featureStore.collections.get(index).name);
        String cntStr = String.format(Locale.US, "%d", app.featureStore.collections.get(index).featureCount);
        holder.dateView.setText(timeStr + " 地物数:" + cntStr);
        // The tag is rewritten on every bind so a recycled button reports the collection index of
        // the row it now shows, not the list position.
        holder.button.setTag(index);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int invIndex = ((Integer) v.getTag()).intValue();
                ((SelectorGeoFeatureViewActivity) activity).selectAndClose(invIndex);
            }
        });


        return convertView;
    }


    static class GeoFeatureViewHolder {
        TextView titleView;
        TextView dateView;
        Button button;
    }
}
