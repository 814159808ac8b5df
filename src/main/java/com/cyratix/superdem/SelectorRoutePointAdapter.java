/*
 * Supplies rows for a route-point list shown in SelectorRoutePointViewActivity. Each row shows a
 * point's icon, name, altitude, distance along the route from the first point, and time elapsed
 * since the first point. Nothing here fills routePoints; once it holds the points,
 * computeDistances must run so that getView has running totals to display. highlightIndex colours
 * one row amber, and tapping a row's button hands that row's position to the activity's
 * selectAndClose. Fast scroll uses 0–100 percentage sections.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class SelectorRoutePointAdapter extends BaseAdapter implements SectionIndexer {

    private Context context = null;
    private SuperDemApplication app = null;
    GeoCalculator distCalc = new GeoCalculator();
    private UnitFormatter unitFormat = UnitFormatter.getInstance();

    int mode = 0;

    ArrayList<TrackPoint> routePoints = new ArrayList<>();

    int cursor = -1;

    ArrayList<Double> cumulativeDistances = new ArrayList<>();

    int highlightIndex = -1;

    public SelectorRoutePointAdapter(Context context, boolean setup)
    {
        super();

        this.context = context;
        app = (SuperDemApplication) ((SelectorRoutePointViewActivity) context).getApplication();
        configure(setup);

    }

    /**
     * Builds running totals by summing the leg from each point to the next: legs of 300 and 500
     * give [0, 300, 800]. It appends without clearing, so it expects cumulativeDistances to be
     * empty. The leading 0 is added even when there are no points.
     */
    void computeDistances()
    {
        cumulativeDistances.add(0.0);
        if (routePoints.size() > 1)
        {
            double totalDist = 0.0;
            for (int i = 1; i < routePoints.size(); ++i)
            {
                totalDist += distCalc.distanceByMethod(routePoints.get( i - 1).latitude, routePoints.get( i - 1).longitude,  routePoints.get( i).latitude, routePoints.get( i).longitude, 2);
                cumulativeDistances.add(totalDist);
            }
        }
    }


    void configure(boolean setup)
    {
    }

    @Override
    public int getCount() {
        return routePoints.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Maps a section from 0 to 100 back to a row: with 11 rows, section 30 gives 30*10/100 = 3.
     * Sections above 100 are clamped, and zero or negative sections give row 0.
     */
    @Override
    public int getPositionForSection(int i) {
        int count = this.getCount();
        if (count == 0) {
            return i;
        }
        int scale = 100;
        if (i > scale) {
            i = scale;
        }

        int position = 0;
        if (i > 0) {
            position = i * (count - 1)/scale;
            if (position < 0) {
                position = 0;
            }
        }
        return position;
    }

    /**
     * Position to percentage, capped at 100; for example, with 200 rows position 150 gives
     * 75.
     */
    @Override
    public int getSectionForPosition(int i) {

        int count = this.getCount();
        // With no rows the position itself is returned, as in getPositionForSection.
        if (count == 0) {
            return i;
        }
        int scale = 100;
        int section = (i * scale) / count;
        if (section > scale) {
            section = scale;
        }

        return section;
    }

    @Override
    public Object[] getSections() {
        return SectionLabels.sections;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        Double distValue = 0.0;
        String title;
        String altText, distText, dateText;
        Activity activity = (Activity) context;
        String distUnit;

        if ((i >= 0) && (i < routePoints.size())) {
            // Inflates the row and caches its child views only for a new row; a recycled row
            // reuses the ViewHolder stored in its tag.
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.selectorroutepointviewitem_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) view.findViewById(R.id.routepointviewIcon);
                viewHolder.title = (TextView) view.findViewById(R.id.routepointviewTitle);
                viewHolder.altText = (TextView) view.findViewById(R.id.routepointviewAlt);
                viewHolder.distText = (TextView) view.findViewById(R.id.routepointviewDist);
                viewHolder.dateText = (TextView) view.findViewById(R.id.routepointviewDate);
                viewHolder.itemButton = (Button) view.findViewById(R.id.routepointviewItemButton2);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.routepointviewRow);
            // The background is set on every bind, including transparent for the other rows, so a
            // recycled row does not keep an earlier highlight.
            if ((highlightIndex == i))
                rowLayout.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
            else
                rowLayout.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.icon.setImageBitmap(app.iconProvider.getIconBitmap(routePoints.get(i).icon));
            viewHolder.title.setTypeface(Typeface.DEFAULT);
            viewHolder.altText.setTypeface(Typeface.DEFAULT);
            viewHolder.dateText.setTypeface(Typeface.DEFAULT);

            viewHolder.title.setText(routePoints.get(i).name);
            altText = "";
            // Altitudes at or below -9999 are shown as dashes instead of a number.
            if (routePoints.get(i).altitude > -9999) {
                altText += String.format(Locale.US, "%.0f", unitFormat.convertAltitude(routePoints.get(i).altitude, 1));
            } else {
                altText += "----";
            }
            altText += unitFormat.altitudeUnit("m");
            viewHolder.altText.setText(altText);

            distText = "";
            if (i < cumulativeDistances.size()) {
                // Distances are treated as metres. Below 1000 they are shown as whole metres, and
                // below 100000 as kilometres with one decimal (1234 gives 1.2). Beyond that they
                // are shown as whole kilometres (250000 gives 250), each after unitFormat's
                // conversion. A row past the end of cumulativeDistances shows no distance.
                if (cumulativeDistances.get(i) < 1000) {
                    distValue = unitFormat.convertDistance(cumulativeDistances.get(i), 1);
                    distText += String.format(Locale.US, "%.0f", distValue);
                    distUnit = unitFormat.distanceUnit("m");
                } else if (cumulativeDistances.get(i) < 100000) {
                    distValue = unitFormat.convertDistance(cumulativeDistances.get(i) / 1000.0, 0);
                    distText += String.format(Locale.US, "%2.1f", distValue);
                    distUnit = unitFormat.distanceUnit("km");
                } else {
                    distValue = unitFormat.convertDistance(cumulativeDistances.get(i) / 1000.0, 0);
                    distText += String.format(Locale.US, "%3d", (int)distValue.doubleValue());
                    distUnit = unitFormat.distanceUnit("km");
                }
                distText += distUnit;
            }
            viewHolder.distText.setText(distText);
            dateText = "";
            // Elapsed time is measured from the first point's time, so the first row formats a
            // duration of 0.
            if (routePoints.size() > 0)
                dateText = FileNames.formatDuration(routePoints.get(i).time - routePoints.get(0).time);
            viewHolder.dateText.setText(dateText);
            // The position is kept in the button's tag and read at click time, so a recycled row
            // reports its current position rather than the one it was created for.
            viewHolder.itemButton.setTag(i);

            viewHolder.itemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int index = ((Integer) view.getTag()).intValue();
                    ((SelectorRoutePointViewActivity) activity).selectAndClose(index);
                }
            });
        }

        return view;
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView altText;
        TextView distText;
        TextView dateText;
        Button itemButton;
    }
}
