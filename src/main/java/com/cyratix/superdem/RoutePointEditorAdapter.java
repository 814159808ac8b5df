/*
 * Feeds a list of route points with one row per point, showing its icon, name, altitude,
 * cumulative distance, time since the first point and a tap-to-toggle check box. routePoints,
 * checked and cumulativeDistances are parallel lists indexed by row. getView reads all three by
 * the same index, so after routePoints changes the other two need rebuilding with resetChecked and
 * computeCumulativeDistances to stay in step. Tapping a check box flips its entry and pushes the
 * whole point and check lists to the map markers. Fast scrolling maps percentage sections from 0
 * to 100 to and from row positions.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class RoutePointEditorAdapter extends BaseAdapter implements SectionIndexer {
    private Context context = null;
    private SuperDemApplication app = null;

    GeoCalculator distanceCalculator = new GeoCalculator();
    private UnitFormatter unitFormatter = UnitFormatter.getInstance();

    boolean sorted = false;

    int routeIndex = 0;
    ArrayList<TrackPoint> routePoints = new ArrayList<>();

    int lastIndex = -1;

    boolean showDistances = true;
    /**
     * One Boolean per route point. getView skips the check icon for rows beyond its length, while
     * onCheckClicked assumes it covers every row.
     */
    ArrayList<Boolean> checked = new ArrayList<>();
    ArrayList<Double> cumulativeDistances = new ArrayList<>();

    /**
     * Row drawn with an amber background; -1 matches no row.
     */
    int highlightedIndex = -1;

    Bitmap checkedIcon = null;
    Bitmap uncheckedIcon = null;

    public RoutePointEditorAdapter(Context context, boolean canCheck) {
        this.context = context;
        // The context must be a MapsActivity, since both the constructor and onCheckClicked cast
        // it to that type.
        app = (SuperDemApplication) ((MapsActivity)context).getApplication();

        checkedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_box_2);
        uncheckedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.uncheck_box);
        // Only a false canCheck triggers resetChecked, and routePoints is still empty at this
        // point either way.
        initChecked(canCheck);
    }

    /**
     * Rebuilds the list, so it can run again after the points change. Entry i is the path length in
     * metres from point 0 to point i; legs of 120 m and 80 m give [0, 120, 200].
     */
    void computeCumulativeDistances()
    {
        double dist;
        cumulativeDistances.clear();
        cumulativeDistances.add(0.0);

        dist = 0.0;
        // With zero or one point the list stays [0.0], so even an empty route has one entry.
        if (this.routePoints.size() > 1) {
            for (int i = 1; i < this.routePoints.size(); i++){
                dist += this.distanceCalculator.distanceByMethod(
                        this.routePoints.get(i-1).latitude,
                        this.routePoints.get(i-1).longitude,
                        this.routePoints.get(i).latitude,
                        this.routePoints.get(i).longitude,
                        2);
                this.cumulativeDistances.add(dist);
            }

        }

    }

    int countChecked() {
        int ret = 0;
        // Counts the TRUE entries of checked, e.g. [true, false, true] gives 2.
        for (int i = 0; i < this.checked.size(); i++) {
            if (this.checked.get(i)) {
                ret++;

            }
        }
        return ret;
    }

    void initChecked(boolean canCheck) {
        if (!canCheck) {
            this.resetChecked();
        }
    }

    /**
     * Discards all check marks and sizes checked to the current routePoints, one FALSE per point.
     */
    void resetChecked() {
        this.checked.clear();
        for (int i = 0; i < this.routePoints.size(); i++){
            this.checked.add(Boolean.FALSE);
        }

    }

    void refresh() {
    }

    static class RoutePointViewHolder {
        ImageButton checkBox;
        ImageView icon;
        TextView title;
        TextView altitude;
        TextView distance;
        TextView date;
    }

    void onCheckClicked(View v)
    {
        // The tag is the row index that getView set when the row was bound.
        int ix = (Integer)v.getTag();
        BitmapDrawable bg = null;

        // Returns early if either icon failed to decode, leaving the check state unchanged.
        if (this.uncheckedIcon == null || this.checkedIcon == null) {
            return;
        }

        if (ix >= 0 && ix < this.routePoints.size()) {
            if (this.checked.get(ix)) {
                bg = new BitmapDrawable(context.getResources(),this.uncheckedIcon);
                ((ImageButton)v).setBackground(bg);
                this.checked.set(ix,Boolean.FALSE);
            }
            else {
                bg = new BitmapDrawable(context.getResources(),this.checkedIcon);
                ((ImageButton)v).setBackground(bg);
                this.checked.set(ix,Boolean.TRUE);
            }
            // The whole point and check lists go to the map so its markers match the new
            // selection. The editor's select-all button is then refreshed from the same state.
            app.mapControl.updateMarkers(this.routePoints,this.checked);
            ((MapsActivity)this.context).routePointEditor.updateSelectAllButton();
        }
    }

    /**
     * Checks every row from the first checked row through the second one, not the last. With rows
     * 2, 5 and 9 checked, first is 2 and last is 5, so rows 3 and 4 become checked and 9 stays as
     * it was. With fewer than two checked rows, last stays -1 and nothing changes.
     */
    void fillCheckedRange()
    {
        int first = -1;
        int last = -1;

        for (int i = 0; i < this.checked.size(); i++) {
            if (this.checked.get(i)) {
                if (first == -1) {
                    first = i;
                }
                else if (last == -1) {
                    last = i;
                }
            }
        }
        if (first < last) {
            for (int i = first; i <= last; i++) {
                this.checked.set(i, Boolean.TRUE);
            }
        }
    }

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
    public int getCount() {
        return this.routePoints.size();
    }

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
    public Object getItem(int ix) {
        return null;
    }

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
    public long getItemId(int ix) {
        return ix;
    }

    /**
     * Inverse of getSectionForPosition: section ns is read as a percentage of the last row,
     * clamped to 100. With 201 rows, section 50 gives row 100; zero or negative sections give row
     * 0.
     */
    public int getPositionForSection(int ns)
    {
        int c = getCount();
        if (c == 0) {
            return ns;
        }
        if (ns > 100) {
            ns = 100;
        }
        int i = 0;

        if (ns > 0) {
            i = (c - 1) * ns / 100;
            if (i < 0) {
                i = 0;
            }
        }
        return i;
    }

    /**
     * Position as a percentage of the count, e.g. 200 rows and position 100 give 50; never above
     * 100, and an empty list returns the position unchanged.
     */
    public int getSectionForPosition(int pos)
    {
        int c = getCount();
        if (c == 0) {
            return pos;
        }
        int ns = (pos * 100) / c;

        if (ns > 100) {
            return 100;
        }
        return ns;
    }

    public Object[] getSections()
    {
        // The section indexes returned above point into this shared label array.
        return SectionLabels.sections;
    }

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, View, ViewGroup)
	 */
    public View getView(int ix, View v, ViewGroup parent) {
        Activity act = (Activity)this.context;
        int i;
        double alt;

        // Out-of-range positions hand back the recycled view as given, which may be null.
        if (ix < 0 || ix >= this.routePoints.size()) {
            return v;
        }

        RoutePointViewHolder viewHolder;

        // reuse views
        if (v == null) {
            LayoutInflater inflater = act.getLayoutInflater();
            v = inflater.inflate(R.layout.routepointviewitem_layout, null);
            viewHolder = new RoutePointViewHolder();
            viewHolder.checkBox = (ImageButton) v.findViewById(R.id.routepointviewCheck);
            viewHolder.icon = (ImageView) v.findViewById(R.id.routepointviewIcon);
            viewHolder.title = (TextView) v.findViewById(R.id.routepointviewTitle);
            viewHolder.altitude = (TextView) v.findViewById(R.id.routepointviewAlt);
            viewHolder.distance = (TextView) v.findViewById(R.id.routepointviewDist);
            viewHolder.date = (TextView) v.findViewById(R.id.routepointviewDate);

            v.setTag(viewHolder);
        }
        else {
            viewHolder = (RoutePointViewHolder) v.getTag();
        }

        LinearLayout ll = (LinearLayout)v.findViewById(R.id.routepointviewRow);
        // Both branches set the background, because a recycled row may still carry another row's
        // highlight.
        if (this.highlightedIndex == ix) {
            ll.setBackgroundColor(this.context.getResources().getColor(R.color.superTextAmber2));
        }
        else {
            ll.setBackgroundColor(Color.TRANSPARENT);
        }

        // If checked is shorter than routePoints, a recycled row keeps whatever check icon it last
        // showed.
        if (ix >= 0 && ix < this.checked.size()) {
            BitmapDrawable checkBmpDrawable = null;
            if (this.checked.get(ix)) {
                checkBmpDrawable = new BitmapDrawable(this.context.getResources(),this.checkedIcon);
            }
            else {
                checkBmpDrawable = new BitmapDrawable(this.context.getResources(),this.uncheckedIcon);
            }
            viewHolder.checkBox.setBackground(checkBmpDrawable);
        }
        // The tag is rewritten on every bind, because a recycled button may now belong to a
        // different row.
        viewHolder.checkBox.setTag(ix);
        viewHolder.checkBox.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCheckClicked(v);
                    }
                }
        );
        viewHolder.icon.setImageBitmap(this.app.iconProvider.getIconBitmap(this.routePoints.get(ix).icon));
        viewHolder.title.setTypeface(Typeface.DEFAULT);
        viewHolder.altitude.setTypeface(Typeface.DEFAULT);
        viewHolder.date.setTypeface(Typeface.DEFAULT);

        viewHolder.title.setText(this.routePoints.get(ix).name);
        alt = 0.0;
        String altitudeText = "";
        // Altitudes at or below -9999.0 count as unknown and show as dashes.
        if (this.routePoints.get(ix).altitude > -9999.0) {
            alt = this.unitFormatter.convertAltitude(this.routePoints.get(ix).altitude, 1);
            altitudeText += String.format(Locale.US, "%.0f", alt);
            altitudeText += this.unitFormatter.altitudeUnit("m");
        }
        else {
            altitudeText += "----m";
        }
        viewHolder.altitude.setText(altitudeText);
        String distanceText = "";
        // Distances come in metres. Under 1000 they show as whole metres, and under 100000 as
        // kilometres with one decimal (1234 m gives 1.2). Beyond that they show as whole
        // kilometres, cut off by the int cast and padded to three places. UnitFormatter converts
        // the value and supplies the unit text.
        if (ix < this.cumulativeDistances.size()){
            if (this.cumulativeDistances.get(ix) < 1000.0) {
                distanceText += String.format(Locale.US, "%.0f", this.unitFormatter.convertDistance(this.cumulativeDistances.get(ix), 1));
                distanceText += this.unitFormatter.distanceUnit("m");
            }
            else if (this.cumulativeDistances.get(ix) < 100000.0) {
                distanceText += String.format(Locale.US,"%2.1f", this.unitFormatter.convertDistance(this.cumulativeDistances.get(ix)/1000.0,0));
                distanceText += this.unitFormatter.distanceUnit("km");
            }
            else {
                i = (int)(this.unitFormatter.convertDistance(this.cumulativeDistances.get(ix)/1000.0,0));
                distanceText += String.format(Locale.US,"%3d", i);
                distanceText += this.unitFormatter.distanceUnit("km");
            }
        }
        viewHolder.distance.setText(distanceText);
        String timeText = "";

        if (this.routePoints.size() > 0) {
            // The time shown is elapsed since point 0, not the point's own timestamp.
            timeText += FileNames.formatDuration(this.routePoints.get(ix).time - this.routePoints.get(0).time);
        }
        viewHolder.date.setText(timeText);

        return v;
    }
}
