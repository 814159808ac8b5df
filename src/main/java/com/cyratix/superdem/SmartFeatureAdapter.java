/*
 * Binds featureView.items to list rows, each showing an item's key beside its value formatted by
 * the item's type code. The row count is read live from featureView.items on each call. Row 0 is
 * always shaded, and the mode field decides only whether row 1 is shaded too.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class SmartFeatureAdapter extends BaseAdapter {

    private Context context;
    private SmartFeatureView featureView = null;

    private SuperDemApplication app = null;

    boolean flagUnused = false;
    /**
     * Mode 1 or 4 leaves row 1 unshaded; any other value shades it like row 0.
     */
    int mode = 0;
    Bitmap imageUnused = null;
    Bitmap imageUnused2 = null;
    int indexUnused = -1;

    /**
     * The context must be an Activity, since it is cast here and again in getView to reach the
     * layout inflater.
     */
    public SmartFeatureAdapter(Context c, SmartFeatureView fv) {

        Activity act = (Activity) c;

        context = c;
        app = (SuperDemApplication) act.getApplication();

        featureView = fv;

        setup();
    }

    void setup() {
    }

    @Override
    public int getCount() {
        return featureView.items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class SmartFeatureViewHolder {
        TextView name = null;
        TextView value = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        SmartFeatureViewHolder holder = null;

        Activity act = (Activity) context;

        if (row == null) {
            LayoutInflater inflater = act.getLayoutInflater();
            row = inflater.inflate(R.layout.smartfeatureviewitem_layout, null);

            holder = new SmartFeatureViewHolder();

            holder.name = (TextView) row.findViewById(R.id.smartfeatureviewName);
            holder.value = (TextView) row.findViewById(R.id.smartfeatureviewValue);

            row.setTag(holder);
        }
        else {
            holder = (SmartFeatureViewHolder)row.getTag();
        }

        LinearLayout lrow = (LinearLayout)row.findViewById(R.id.smartfeatureviewrow);

        // backgound
        if (position==0)
            lrow.setBackgroundColor(context.getResources().getColor(R.color.superTransparent2));
        else if (position==1 && mode != 1 && mode != 4) {
            lrow.setBackgroundColor(context.getResources().getColor(R.color.superTransparent2));
        }
        else
            lrow.setBackgroundColor(Color.TRANSPARENT);

        // text
        holder.name.setTypeface(Typeface.DEFAULT);
        holder.value.setTypeface(Typeface.DEFAULT_BOLD);
        holder.name.setText(featureView.items.get(position).key);
        // Type 0 shows the string, 1 the integer and 2 the double with %f, which prints six
        // decimals, so 2.5 shows as 2.500000. Any other type leaves the value view untouched, so a
        // recycled row keeps its previous text.
        if (featureView.items.get(position).type == 0)
            holder.value.setText(featureView.items.get(position).stringValue);
        else if (featureView.items.get(position).type == 1)
            holder.value.setText(String.format(Locale.US, "%d", featureView.items.get(position).intValue));
        else if (featureView.items.get(position).type == 2)
            holder.value.setText(String.format(Locale.US, "%f", featureView.items.get(position).doubleValue));

        return row;
    }

}
