/*
 * Supplies list rows for the map-history entries held in the application's mapStateHolder, newest
 * first, plus a percentage-based fast-scroll index over them. Each call reads
 * mapStateHolder.entries directly, so the adapter keeps no copy of the history. getView turns the
 * row position into an entry index, picks one of two layouts based on
 * mapStateHolder.selectedIndex, and fills in the row number, description, map labels and time.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryAdapter extends BaseAdapter implements SectionIndexer {

    private Context context = null;
    private SuperDemApplication app = null;

    public HistoryAdapter(Context context, boolean setup)
    {
        super();

        this.context = context;
        // The context must be a MapHistoryViewActivity; the cast is how the adapter reaches the
        // shared application object.
        app = (SuperDemApplication) ((MapHistoryViewActivity) context).getApplication();
    }

    @Override
    public int getCount() {
        return app.mapStateHolder.entries.size();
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
     * Maps a section from 0 to 100 back to a row. With 51 rows, section 50 gives 50*50/100 = 25.
     * Sections above 100 are clamped, and section 100 reaches the last row because count-1 is
     * used.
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

    @Override
    public int getSectionForPosition(int i) {

        int count = this.getCount();
        if (count == 0) {
            return i;
        }
        int scale = 100;
        // Turns a row into a percentage of the count: with 40 rows, position 10 gives 25.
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

        Activity activity = (Activity) this.context;
        FileNames.StringPair mapName;
        SimpleDateFormat dateFormatter;

        // Newest entry first
        int index = app.mapStateHolder.entries.size() - 1 - i;
        // An out-of-range position returns the passed view untouched, which may be null.
        if ((index >= 0)&&(index < app.mapStateHolder.entries.size())) {
            // Entries newer than the selected one, meaning those with a larger index, get the
            // amber layout; -1 means nothing is selected. With 5 entries and selectedIndex 2,
            // entries 3 and 4 (rows 1 and 2) are amber. A fresh view is inflated on every call.
            if ((app.mapStateHolder.selectedIndex != -1)&&(app.mapStateHolder.selectedIndex < index))
                view = activity.getLayoutInflater().inflate(R.layout.maphistoryitemamber_layout, null);
            else
                view = activity.getLayoutInflater().inflate(R.layout.maphistoryitem_layout, null);

            ((TextView) view.findViewById(R.id.historyitemnum)).setText(String.format(Locale.US, "%3d", i + 1) + ".");
            ((TextView) view.findViewById(R.id.historyitemtitle)).setText(app.mapStateHolder.describeEntry(index));
            mapName = app.mapStateHolder.getLabels(index);
            ((TextView) view.findViewById(R.id.historyitemmap)).setText(mapName.first + mapName.second);
            // 86400000 ms is 24 hours. Entries younger than that show only the time of day; older
            // ones also show month and day.
            if (new Date().getTime() - app.mapStateHolder.entries.get(index).timestamp < 86400000) {
                dateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
            }
            else
                dateFormatter = new SimpleDateFormat("MM/dd HH:mm", Locale.US);

            dateFormatter.setTimeZone(TimeZone.getDefault());
            ((TextView) view.findViewById(R.id.historyitemtime)).setText(dateFormatter.format(new Date(app.mapStateHolder.entries.get(index).timestamp)));
        }
        return view;
    }
}
