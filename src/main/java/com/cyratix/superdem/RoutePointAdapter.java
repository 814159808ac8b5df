/*
 * Feeds a route-point list view, one row per entry of routePoints, with two parallel lists:
 * checked holds each row's selection flag and cumulativeDistances its distance from the start.
 * After routePoints is filled, resetChecks and computeCumulativeDistances must run before rows are
 * drawn, because getView indexes checked by position and the constructor runs while routePoints is
 * still empty. Tapping a row's check button flips its flag and asks the hosting
 * RoutePointViewActivity to refresh its selection button, and checkBetween widens a two-point
 * selection to the range between them. The section index treats 0 to 100 as percentages of the
 * list for fast scrolling.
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

public class RoutePointAdapter extends BaseAdapter implements SectionIndexer {

    private Context context;
    private SuperDemApplication app = null;

    GeoCalculator geo = new GeoCalculator();
    private UnitFormatter units = UnitFormatter.getInstance();

    boolean flagUnused = false;
    int countUnused = 0;

    ArrayList<TrackPoint> routePoints = new ArrayList<TrackPoint>();
    int selectedUnused = -1;
    boolean enabledUnused = true;
    /**
     * One flag per route point at the same index as routePoints; resetChecks rebuilds it all
     * false.
     */
    ArrayList<Boolean> checked = new ArrayList<Boolean>();
    ArrayList<Double> cumulativeDistances = new ArrayList<Double>();
    /**
     * Row drawn with the amber background; -1 highlights none.
     */
    int highlightedPosition = -1;

    Bitmap checkedIcon = null;
    Bitmap uncheckedIcon = null;

    /**
     * The context must be a RoutePointViewActivity, since it is cast here and again after each
     * toggle. Both circle bitmaps are decoded once and wrapped in a new drawable per row.
     */
    public RoutePointAdapter(Context c, boolean sel) {

        context = c;
        app = (SuperDemApplication) ((RoutePointViewActivity)context).getApplication();

        checkedIcon = BitmapFactory.decodeResource(c.getResources(),
                R.drawable.redcircle);
        uncheckedIcon = BitmapFactory.decodeResource(c.getResources(),
                R.drawable.lightgraycircle);

        setupSelection(sel);
    }

    /**
     * Rebuilds the list, one entry per point, and the first entry is always 0. For example, legs of
     * 400 m and 700 m give 0, 400, 1100. Even an empty route adds a single 0.
     */
    void computeCumulativeDistances() {

        double cumDist = 0.0;

        cumulativeDistances.clear();
        cumulativeDistances.add(cumDist);

        if (routePoints.size()>1) {
            for (int i = 1; i < routePoints.size(); i++) {
                // Each leg between consecutive points is measured by distanceByMethod with 2 as
                // its last argument and added to the running total.
                cumDist += geo.distanceByMethod(routePoints.get(i - 1).latitude, routePoints.get(i - 1).longitude,
                        routePoints.get(i).latitude, routePoints.get(i).longitude, 2);
                cumulativeDistances.add(cumDist);
            }
        }
    }

    int countChecked() {
        int cn = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i)) cn++;
        }
        return cn;
    }

    /**
     * True keeps the current flags so a selection in progress survives; false clears them.
     */
    void setupSelection(boolean inProgress) {
        if (!inProgress) {
            resetChecks();
        }
    }

    void resetChecks() {
        checked.clear();
        for (int i = 0; i < routePoints.size(); i++) {
            checked.add(false);
        }
    }

    void onSelectionChanged() {
    }

    void onCheckToggled(View view) {

        // The tag is the row position set in getView; positions outside routePoints are ignored.
        int i = (Integer) view.getTag();

        if (i < 0 || i >= routePoints.size()) return;

        // Icon and flag are flipped together, so the row shows the new state without a redraw.
        if (checked.get(i)) {
            BitmapDrawable bitmap = new BitmapDrawable(context.getResources(),
                    uncheckedIcon);
            ((ImageButton) view).setBackground(bitmap);
            checked.set(i, false);
        } else {
            BitmapDrawable bitmap = new BitmapDrawable(context.getResources(),
                    checkedIcon);
            ((ImageButton) view).setBackground(bitmap);
            checked.set(i, true);
        }

        ((RoutePointViewActivity) context).updateSelectionButton();
    }

    /**
     * Uses only the first two checked indices and sets every flag between them inclusive: checks
     * at 2 and 5 give 2, 3, 4 and 5. With fewer than two checks secondChecked stays -1, the test
     * fails and nothing changes. Views are not refreshed here.
     */
    void checkBetween() {

        int i;

        int firstChecked = -1;
        int secondChecked = -1;

        for (i = 0; i < checked.size(); i++) {
            if (checked.get(i)) {
                if (firstChecked == -1) firstChecked = i;
                else if (secondChecked == -1) secondChecked = i;
            }
        }

        if (firstChecked < secondChecked) {
            for (i = firstChecked; i <= secondChecked; i++) {
                checked.set(i, true);
            }
        }
    }

    @Override
    public int getCount() {
        return routePoints.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class RoutePointViewHolder {
        ImageButton check = null;
        ImageView icon = null;
        TextView title = null;
        TextView altitude = null;
        TextView distance = null;
        TextView date = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        RoutePointViewHolder holder = null;
        String s = "";

        Activity act = (Activity) context;

        // An out-of-range position returns the recycled view as it is, which may be null.
        if (position < 0 || position >= routePoints.size()) return row;

        if (row == null) {
            LayoutInflater inflater = act.getLayoutInflater();
            row = inflater.inflate(R.layout.routepointviewitem_layout, null);

            holder = new RoutePointViewHolder();

            holder.check = (ImageButton) row.findViewById(R.id.routepointviewCheck);
            holder.icon = (ImageView) row.findViewById(R.id.routepointviewIcon);
            holder.title = (TextView) row.findViewById(R.id.routepointviewTitle);
            holder.altitude = (TextView) row.findViewById(R.id.routepointviewAlt);
            holder.distance = (TextView) row.findViewById(R.id.routepointviewDist);
            holder.date = (TextView) row.findViewById(R.id.routepointviewDate);

            row.setTag(holder);
        }
        else {
            holder = (RoutePointViewHolder) row.getTag();
        }

        LinearLayout lrow = (LinearLayout)row.findViewById(R.id.routepointviewRow);

        if (highlightedPosition==position)
            lrow.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
        else
            lrow.setBackgroundColor(Color.TRANSPARENT);

        // selection or not
        if (checked.get(position))
            holder.check.setBackground(new BitmapDrawable((context.getResources()),
                    checkedIcon));
        else
            holder.check.setBackground(new BitmapDrawable((context.getResources()),
                    uncheckedIcon));

        // Tag and listener are set on every bind because a recycled row may have shown another
        // position.
        holder.check.setTag(position);
        holder.check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCheckToggled(v);
            }
        });

        // icon
        holder.icon.setImageBitmap(app.iconProvider.getIconBitmap(routePoints.get(position).icon));

        // title
        holder.title.setTypeface(Typeface.DEFAULT);
        holder.altitude.setTypeface(Typeface.DEFAULT);
        holder.date.setTypeface(Typeface.DEFAULT);

        holder.title.setText(routePoints.get(position).name);

        // altitude
        if (routePoints.get(position).altitude>-9999.0)
            s = String.format(Locale.US, "%.0f",units.convertAltitude(routePoints.get(position).altitude, 1));
        else
            s = "----";
        s += units.altitudeUnit("m");
        holder.altitude.setText(s);

        // distance
        s = "";
        // Bands compare raw metres before unit conversion: under 1000 whole metres, under 100000
        // one decimal of km, beyond that whole km. With legs of 400 and 700 m the third row's 1100
        // m falls in the one-decimal band.
        if (position<cumulativeDistances.size()) {
            if (cumulativeDistances.get(position)<1000.0) {
                s += String.format(Locale.US, "%.0f", units.convertDistance(cumulativeDistances.get(position), 1));
                s += units.distanceUnit("m");
            }
            else {
                if (cumulativeDistances.get(position)<100000.0)
                    s += String.format(Locale.US, "%2.1f", units.convertDistance(cumulativeDistances.get(position)/1000.0, 0));
                else
                    s += String.format(Locale.US, "%3d", (int) units.convertDistance(cumulativeDistances.get(position)/1000.0, 0));
                s += units.distanceUnit("km");
            }
        }
        holder.distance.setText(s);

        // date
        if (routePoints.size()>0)
            holder.date.setText(FileNames.formatDuration(routePoints.get(position).time-routePoints.get(0).time));

        return row;
    }

    /**
     * Maps a percentage section linearly onto positions 0..count-1: with 40 points, section 50
     * gives 50*39/100 = 19. Sections above 100 are capped, and an empty list returns the section
     * index itself.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {

        int position = 0;
        int numContacts = getCount();

        if (numContacts==0) return sectionIndex;

        if (sectionIndex>100) sectionIndex = 100;

        if (sectionIndex > 0) {
            numContacts--;
            position = sectionIndex*numContacts/100;
            if (position<0) position = 0;
        }

        return position;
    }

    /**
     * For example, position 10 of 40 gives 10*100/40 = 25, and the result is capped at 100.
     */
    @Override
    public int getSectionForPosition(int position) {

        int sectionIndex = 0;
        int numContacts = getCount();

        // An empty list returns the position as is, which avoids dividing by zero below.
        if (numContacts==0) return position;

        sectionIndex = position * 100 / numContacts;

        if (sectionIndex > 100) sectionIndex = 100;

        return sectionIndex;
    }

    @Override
    public Object[] getSections() {
        return SectionLabels.sections;
    }

}
