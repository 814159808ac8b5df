/*
 * Lists tracks from app.trackStore for SelectorRouteViewActivity to pick from, with fast-scroll
 * sections and a choice of sort orders. rebuildAndSort fills visibleRoutes with track indices,
 * taken from filteredRoutes or from every track visible under parentId, then sorts them. Most keys
 * sort on the calling thread, while last-modified, current-position and map-centre orders sort a
 * copy on sortThread and post it back to the main thread. sortGeneration lets applySorted drop a
 * result whose list was rebuilt meanwhile, and sortReady stays false until a sort is in place.
 * Sort type, direction and parentId persist in SharedPreferences.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SelectorRouteListAdapter extends BaseAdapter implements SectionIndexer {
    Context context = null;
    SuperDemApplication app = null;
    /**
     * Sort keys 0 to 10; each value is the index of its label in sortLabels.
     */
    int sortByTime = 0;
    int sortByName = 1;
    int sortByNote = 2;
    int sortByColor = 3;
    int sortByPoints = 4;
    int sortByDistance = 5;
    int sortByDuration = 6;
    int sortByRating = 7;
    int sortByCurrentPosition = 8;
    int sortByMapCenter = 9;
    int sortByUpdated = 10;

    String[] sortLabels={"時刻順", "名前順", "備考順", "カラー順", "サイズ順", "距離順", "タイム順", "レート順", "現在位置", "中心から", "更新日時"};
    String[] arrowLabels={"▼", "▲"};

    int sortFallback = sortByMapCenter;

    int filterAll = 0;

    /**
     * Category whose visible tracks are listed. loadSortSettings resets it to 2 when the stored
     * value fails the isAncestor check, and the value 22 makes getView show the category name
     * instead of size and length.
     */
    int parentId = 2;

    private UnitFormatter units = UnitFormatter.getInstance();

    /**
     * Holds a track index, compared against IntWrapper.value rather than a list position; -1
     * means no row is highlighted.
     */
    int selectedRoute = -1; //for selection

    /**
     * Track indices in display order. getCount, getView and indexOfRoute read it, and every
     * rebuild and applied background sort replaces its contents.
     */
    ArrayList<IntWrapper> visibleRoutes = new ArrayList<IntWrapper>();

    int sortType = sortByTime;
    boolean sortDescending = false;

    /**
     * When non-empty, rebuildAndSort lists exactly these track indices instead of testing
     * visibility.
     */
    ArrayList<IntWrapper> filteredRoutes = new ArrayList<IntWrapper>();

    /**
     * Indexed by a track's rate; getView shows a label only for rates 0 to 5.
     */
    String[] ratingLabels={"☆☆☆☆☆", "★☆☆☆☆", "★★☆☆☆", "★★★☆☆", "★★★★☆",  "★★★★★"};

    GeoCalculator geoDistance = new GeoCalculator();

    /**
     * False from the start of a sort until the sorted list is in visibleRoutes. pendingSelection
     * is the value passed to selectRoute once a background sort completes; -1 means none.
     */
    public boolean sortReady = false;
    public int pendingSelection = -1;


    /**
     * sortThread runs the background sorts one at a time, in the order they are posted. Each
     * rebuild increments sortGeneration, so a late result can be recognised.
     */
    private HandlerThread sortThread;
    private Handler sortHandler;
    private int sortGeneration = 0;

    /** Swaps in a list sorted on the sort thread, unless the list was rebuilt meanwhile. */
    private void applySorted(ArrayList<IntWrapper> sorted, int generation) {
        // A background sort captures sortGeneration when it starts. If rebuildAndSort has run
        // again since then, the numbers differ and the sorted copy is dropped, leaving sortReady
        // as the newer rebuild set it. The copy goes into the existing visibleRoutes object.
        if (generation == sortGeneration) {
            visibleRoutes.clear();
            visibleRoutes.addAll(sorted);
            sortReady = true;
        }
    }

    public SelectorRouteListAdapter(Context c, boolean pc) {
        context = c;
        app = (SuperDemApplication)((SelectorRouteViewActivity)c).getApplication();

        // The sort thread is started before loadSortSettings, because the first rebuild may
        // already post a background sort to sortHandler.
        sortThread = new HandlerThread("sortThread");
        sortThread.start();
        sortHandler = new Handler(sortThread.getLooper());

        loadSortSettings(pc);
    }

    // the owning activity ends sortThread from onDestroy
    void quitSortThread() {
        sortThread.quit();
    }

    /**
     * Linear search for the list position of a track index. A track that is not listed also gives
     * 0, the same as the first row.
     */
    int indexOfRoute(int index) {
        for(int i=0; i<visibleRoutes.size(); i++) {
            if (visibleRoutes.get(i).value == index) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Clears readiness and any pending selection, reads the stored sort type, direction and
     * category, then rebuilds the list.
     */
    void loadSortSettings(boolean pc) {
        sortReady = false;
        pendingSelection = -1;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        sortType = sharedPref.getInt("RouteViewController.sorttype", sortByTime);
        sortDescending = sharedPref.getBoolean("RouteViewController.sortdirection", false);
        parentId = sharedPref.getInt("RouteViewController.parent", 2);

        // A stored category that fails isAncestor(parentId, 2) falls back to 2.
        if (!app.trackStore.categoryTable.isAncestor(parentId, 2)) {
            parentId = 2;
        }

        rebuildAndSort();
    }

    void saveSortSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putInt("RouteViewController.sorttype", sortType);
        editor.putBoolean("RouteViewController.sortdirection", sortDescending);
        editor.putInt("RouteViewController.parent", parentId);
        editor.apply();
    }

    /**
     * Stores time order as the sort type before a background sort. saveSortSettings writes the
     * real type only when that sort's result is handled on the main thread, so a sort that never
     * gets there leaves time order stored for the next load.
     */
    void resetSortType() { //for mapcenter
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putInt("RouteViewController.sorttype", sortByTime);
        editor.apply();
    }

    @Override
    public Object [] getSections(){
        return SectionLabels.sections;
    }

    // Maps a section (0-100) to a proportional list position
    @Override
    public int getPositionForSection(int sectionIndex) {
        // An empty list returns the section unchanged. Sections above 100 are capped, and 0 or
        // below gives position 0.
        if (getCount() == 0) return sectionIndex; //NG
        if (sectionIndex > 100) sectionIndex = 100; 

        if (sectionIndex > 0) {
            // Example: with 201 rows, section 50 gives 200 * 50 / 100 = 100, the middle row, and
            // section 100 maps to the last row.
            int pos = (getCount() - 1) * sectionIndex / 100;
            if (pos < 0) pos = 0;
            return pos;
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // An empty list returns the position unchanged.
        if (getCount() == 0) return position; //NG
        // Example: with 200 rows, position 50 gives 50 * 100 / 200 = 25. The result is then capped
        // at 100.
        int idx = position * 100 / getCount();
        if (idx > 100) {
            idx = 100;
        }
        return idx;
    }

    @Override
    public int getCount() {
        // The count always matches visibleRoutes, so every row position is backed by an entry.
        return visibleRoutes.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are looked up through visibleRoutes, not through getItem, which always returns
        // null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        final Activity activity = (Activity)context;

        // A position outside visibleRoutes, or a track no longer visible under parentId, returns
        // convertView as given, without binding it.
        if (position < 0 || position >= visibleRoutes.size()) return vi;

        final int rt = visibleRoutes.get(position).value;

        if (!app.trackStore.isTrackVisible(rt, parentId, 1)) {
            return vi;
        }

        // A new row inflates the layout once and keeps its child views in a ViewHolder tag; a
        // recycled row reuses that holder.
        if (vi == null) {
            vi = activity.getLayoutInflater().inflate(R.layout.selectorrouteviewitem_layout, null);
            holder = new ViewHolder();
            holder.textTitle = (TextView) vi.findViewById(R.id.routeviewTitle);
            holder.colorBar = (View) vi.findViewById(R.id.routeviewColor);
            holder.textDate = (TextView) vi.findViewById(R.id.routeviewDate);
            holder.textRate = (TextView) vi.findViewById(R.id.routeviewRate);
            holder.buttonItem = (Button) vi.findViewById(R.id.routeviewItemButton2);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder)vi.getTag();
        }

        LinearLayout layout = (LinearLayout) vi.findViewById(R.id.routeviewRow);
        // The highlight compares track indices, so it follows the selected track wherever sorting
        // puts it.
        if (selectedRoute == visibleRoutes.get(position).value) {
            layout.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
        }
        else {
            layout.setBackgroundColor(Color.TRANSPARENT);
        }

        // Each colour component keeps only its low 8 bits, the 0-255 range Color.argb expects.
        int ca = android.graphics.Color.argb(0xff & app.trackStore.tracks.get(rt).alpha, 0xff & app.trackStore.tracks.get(rt).red, 0xff & app.trackStore.tracks.get(rt).green, 0xff & app.trackStore.tracks.get(rt).blue);
        holder.colorBar.setBackgroundColor(ca);

        // The start time is shown as local date and time in the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String sdft = sdf.format(new Date(app.trackStore.tracks.get(rt).startTime));

        holder.textTitle.setText(app.trackStore.tracks.get(rt).name);

        String detail;
        // Outside category 22 the detail starts with point count and length. The length is divided
        // by 1000 before unit conversion, so 12345 becomes 12.345 and prints as 12.3 when the unit
        // is km. Category 22 starts with the category name in angle brackets instead.
        if (parentId != 22) {
            detail = String.format(Locale.US, "%d", app.trackStore.tracks.get(rt).pointCount) + "点";
            detail += " ";
            detail += String.format(Locale.US, "%.1f", units.convertDistance(app.trackStore.tracks.get(rt).length / 1000.0, 0)) + units.distanceUnit("km");
            detail += " ";
        }
        else {
            detail = "<";
            detail += app.trackStore.categoryTable.getName(app.trackStore.tracks.get(rt).category);
            detail += "> ";
        }
        detail += sdft;
        // The memo is appended in square brackets only when it is non-empty.
        if (!app.trackStore.tracks.get(rt).memo.equals("")) {
            detail += (" [" + app.trackStore.tracks.get(rt).memo + "]");
        }

        holder.textDate.setText(detail);

        // A rate outside 0 to 5 sets no text.
        if (app.trackStore.tracks.get(rt).rate >= 0 && app.trackStore.tracks.get(rt).rate < ratingLabels.length) {
            holder.textRate.setText(ratingLabels[app.trackStore.tracks.get(rt).rate]);
        }

        // The track index travels in the button tag and is read back at click time, so the click
        // picks the row's current track even after the view is recycled.
        holder.buttonItem.setTag(rt);
        holder.buttonItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final int rt = (int)v.getTag();
                ((SelectorRouteViewActivity)activity).selectAndClose(rt);
            }
        });

        return vi;
    }

    static class ViewHolder {
        TextView textTitle;
        View colorBar;
        TextView textDate;
        TextView textRate;
        Button buttonItem;
    }

    /**
     * Rebuilds visibleRoutes and sorts it by sortType. Simple keys sort here and save settings at
     * once. The last-modified, current-position and map-centre sorts return early and finish on
     * the main thread after sortThread has sorted a copy.
     */
    void rebuildAndSort() {

        visibleRoutes.clear();
        // Incrementing the generation before refilling makes applySorted drop any background
        // result started for the previous list.
        sortGeneration++;

        // With no filter, every track visible under parentId is listed. A filter is copied into
        // new wrappers without a visibility test.
        if (filteredRoutes.size() == 0) {
            for(int i=0; i<app.trackStore.tracks.size(); i++) {
                if(app.trackStore.isTrackVisible(i, parentId, 1)) {
                    visibleRoutes.add(new IntWrapper(i));
                }
            }
        }
        else {
            for(int i=0; i<filteredRoutes.size(); i++) {
                visibleRoutes.add(new IntWrapper(filteredRoutes.get(i).value));
            }
        }

        Comparator<IntWrapper> comparator = null;

        // With sortDescending set, names sort in String.compareTo order, so "A" comes before "B";
        // without it the order is reversed.
        if (sortType == sortByName) {
            sortReady = false;
            comparator = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    if (sortDescending) return app.trackStore.tracks.get(one.value).name.compareTo(app.trackStore.tracks.get(two.value).name);
                    else return app.trackStore.tracks.get(two.value).name.compareTo(app.trackStore.tracks.get(one.value).name);
                }
            };
        }
        else if (sortType == sortByTime) {
            // Without sortDescending a later start time returns -1 and comes first, so the newest
            // track leads; with it the earliest leads. Equal times return 0.
            sortReady = false;
            comparator = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    if (app.trackStore.tracks.get(one.value).startTime == app.trackStore.tracks.get(two.value).startTime) return 0;
                    if (sortDescending) return app.trackStore.tracks.get(one.value).startTime >= app.trackStore.tracks.get(two.value).startTime ? 1 : -1;
                    return app.trackStore.tracks.get(one.value).startTime <= app.trackStore.tracks.get(two.value).startTime ? 1 : -1;
                }
            };
        }
        else if (sortType == sortByUpdated) {
            // Last-modified order shows the busy indicator, stores time order and locks
            // orientation, then compares trackLastModified on sortThread. It uses the same
            // direction rule as start time: latest first without sortDescending.
            sortReady = false;

            ((SelectorRouteViewActivity) context).menuBar.setBusy(true);

            resetSortType();

            ChoiceDialog.lockOrientation((SelectorRouteViewActivity) context);

            // A copy is sorted on the sort thread and swapped in on the main thread, unless the
            // list was rebuilt meanwhile.
            final ArrayList<IntWrapper> sorted = new ArrayList<IntWrapper>(visibleRoutes);
            final int generation = sortGeneration;
            sortHandler.post(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(sorted, new Comparator<IntWrapper>() {
                        @Override
                        public int compare(final IntWrapper one, final IntWrapper two) {
                            if (sortDescending) {
                                if (app.trackStore.trackLastModified(one.value) == app.trackStore.trackLastModified(two.value)) return 0;
                                return app.trackStore.trackLastModified(one.value) >= app.trackStore.trackLastModified(two.value) ? 1 : -1;
                            }
                            else {
                                if (app.trackStore.trackLastModified(one.value) == app.trackStore.trackLastModified(two.value)) return 0;
                                return app.trackStore.trackLastModified(one.value) <= app.trackStore.trackLastModified(two.value) ? 1 : -1;
                            }
                        }
                    });

                    // The result goes back to the main thread. There it is applied, orientation is
                    // unlocked, the list is refreshed, settings are saved and any selection
                    // requested meanwhile is made. These steps run even when applySorted drops a
                    // stale result.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            applySorted(sorted, generation);
                            ChoiceDialog.unlockOrientation((SelectorRouteViewActivity) context);

                            notifyDataSetChanged();
                            ((SelectorRouteViewActivity) context).menuBar.setBusy(false);

                            saveSortSettings();

                            if (pendingSelection != -1) {
                                ((SelectorRouteViewActivity) context).selectRoute(pendingSelection);
                                pendingSelection = -1;
                            }
                        }
                    });
                }
            });

            // Returning here skips the synchronous sort and save at the end; those happen in the
            // posted runnable.
            return;
        }
        else if (sortType == sortByNote) {
            sortReady = false;
            // Memo text follows the same direction rule as names.
            comparator = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    if (sortDescending) return app.trackStore.tracks.get(one.value).memo.compareTo(app.trackStore.tracks.get(two.value).memo);
                    else return app.trackStore.tracks.get(two.value).memo.compareTo(app.trackStore.tracks.get(one.value).memo);
                }
            };
        }
        else if (sortType == sortByColor) {
            sortReady = false;
            comparator = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    // Colours are compared as packed RGB ints from FileNames.packRgb; alpha is not
                    // part of the key. Without sortDescending the larger value comes first.
                    int rgb1 = FileNames. packRgb(app.trackStore.tracks.get(one.value).red, app.trackStore.tracks.get(one.value).green, app.trackStore.tracks.get(one.value).blue);
                    int rgb2 = FileNames. packRgb(app.trackStore.tracks.get(two.value).red, app.trackStore.tracks.get(two.value).green, app.trackStore.tracks.get(two.value).blue);
                    if (rgb1 == rgb2) return 0;
                    if (sortDescending) return rgb1 >= rgb2 ? 1 : -1;
                    return rgb1 <= rgb2  ? 1 : -1;
                }
            };
        }
        else if (sortType == sortByPoints) {
            sortReady = false;
            comparator = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    // Without sortDescending larger point counts come first; with it, smaller
                    // ones.
                    if (app.trackStore.tracks.get(one.value).pointCount == app.trackStore.tracks.get(two.value).pointCount) return 0;
                    if (sortDescending) return app.trackStore.tracks.get(one.value).pointCount >= app.trackStore.tracks.get(two.value).pointCount ? 1 : -1;
                    return app.trackStore.tracks.get(one.value).pointCount <= app.trackStore.tracks.get(two.value).pointCount ? 1 : -1;
                }
            };
        }
        else if (sortType == sortByDistance) {
            sortReady = false;
            comparator = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    // Equal lengths return 0. With sortDescending a longer track returns 1 and
                    // goes after, so the shortest leads; without it the longest leads.
                    if (app.trackStore.tracks.get(one.value).length == app.trackStore.tracks.get(two.value).length) return 0;

                    if (sortDescending) return !(app.trackStore.tracks.get(one.value).length < app.trackStore.tracks.get(two.value).length) ? 1 : -1;
                    else return !(app.trackStore.tracks.get(one.value).length > app.trackStore.tracks.get(two.value).length)  ? 1 : -1;
                }
            };
        }
        else if (sortType == sortByDuration) {
            sortReady = false;
            comparator = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    // Duration is endTime minus startTime; the longest comes first without
                    // sortDescending.
                    long oned = app.trackStore.tracks.get(one.value).endTime - app.trackStore.tracks.get(one.value).startTime;
                    long twod = app.trackStore.tracks.get(two.value).endTime - app.trackStore.tracks.get(two.value).startTime;
                    if (oned == twod) return 0;
                    if (sortDescending) return oned >= twod ? 1 : -1;
                    return oned <= twod ? 1 : -1;
                }
            };
        }
        else if (sortType == sortByRating) {
            sortReady = false;
            comparator = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    // The highest rating comes first without sortDescending.
                    if (app.trackStore.tracks.get(one.value).rate == app.trackStore.tracks.get(two.value).rate) return 0;
                    if (sortDescending) return app.trackStore.tracks.get(one.value).rate >= app.trackStore.tracks.get(two.value).rate ? 1 : -1;
                    return app.trackStore.tracks.get(one.value).rate <= app.trackStore.tracks.get(two.value).rate ? 1 : -1;
                }
            };
        }
        else if (sortType == sortByCurrentPosition) {
            sortReady = false;

            // The reference point is the map centre, or the tracked location when autoRotate is
            // on. Both are read once here on the main thread, before the sort is posted.
            final double centerLat = !app.settings.autoRotate ? app.mapControl.centerLat : app.trackStore.locationTracker.lat;
            final double centerLon = !app.settings.autoRotate ? app.mapControl.centerLng : app.trackStore.locationTracker.lon;

            final Comparator<IntWrapper> byDistance = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    double oned = geoDistance.distance(centerLat, centerLon, app.trackStore.tracks.get(one.value).origin.first, app.trackStore.tracks.get(one.value).origin.second);
                    double twod = geoDistance.distance(centerLat, centerLon, app.trackStore.tracks.get(two.value).origin.first, app.trackStore.tracks.get(two.value).origin.second);
                    // The direction rule here differs from the other keys. Without sortDescending
                    // a nearer track returns -1 and comes first; with it the farthest comes first.
                    if (oned == twod) return 0;
                    if (sortDescending) return !(oned > twod) ? 1 : -1;
                    return !(oned < twod) ? 1 : -1;
                }
            };

            ((SelectorRouteViewActivity) context).menuBar.setBusy(true);

            resetSortType();

            ChoiceDialog.lockOrientation((SelectorRouteViewActivity) context);

            // A copy is sorted on the sort thread and swapped in on the main thread, unless the
            // list was rebuilt meanwhile.
            final ArrayList<IntWrapper> sorted = new ArrayList<IntWrapper>(visibleRoutes);
            final int generation = sortGeneration;
            sortHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Fill in start points that are not known yet (latitude below -90) from the first track point
                    for (int i = 0; i < sorted.size(); i++) {
                        int rt = sorted.get(i).value;

                        // Indices beyond the current track list are skipped.
                        if (rt < app.trackStore.tracks.size()) {
                            // The start point is written back to the track, so later sorts skip
                            // the load. A track without points gets 0,0, which no longer counts as
                            // unknown.
                            if (app.trackStore.tracks.get(rt).origin.first < -90.0) {
                                // Points are loaded just for this and released again by
                                // unloadTrackPoints after use.
                                app.trackStore.ensureLoaded(rt);
                                if (app.trackStore.tracks.get(rt).points.size() > 0) {
                                    app.trackStore.tracks.get(rt).origin.first = app.trackStore.tracks.get(rt).points.get(0).latitude;
                                    app.trackStore.tracks.get(rt).origin.second = app.trackStore.tracks.get(rt).points.get(0).longitude;
                                } else {
                                    app.trackStore.tracks.get(rt).origin.first = 0;
                                    app.trackStore.tracks.get(rt).origin.second = 0;
                                }
                                app.trackStore.unloadTrackPoints(rt);
                            }
                        }
                    }

                    // Sorting starts only after every unknown start point is filled, since
                    // byDistance reads origin directly.
                    Collections.sort(sorted, byDistance);

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            applySorted(sorted, generation);
                            ChoiceDialog.unlockOrientation((SelectorRouteViewActivity) context);

                            notifyDataSetChanged();
                            ((SelectorRouteViewActivity) context).menuBar.setBusy(false);

                            saveSortSettings();

                            if (pendingSelection != -1) {
                                ((SelectorRouteViewActivity) context).selectRoute(pendingSelection);
                                pendingSelection = -1;
                            }
                        }
                    });
                }
            });

            return;
        }
        else if (sortType == sortByMapCenter) {
            sortReady = false;

            // Map-centre order always uses the map centre, read once on the main thread; the rest
            // matches the current-position path.
            final double centerLat = app.mapControl.centerLat;
            final double centerLon = app.mapControl.centerLng;

            final Comparator<IntWrapper> byDistance = new Comparator<IntWrapper>() {
                @Override
                public int compare(final IntWrapper one, final IntWrapper two) {
                    double oned = geoDistance.distance(centerLat, centerLon, app.trackStore.tracks.get(one.value).origin.first, app.trackStore.tracks.get(one.value).origin.second);
                    double twod = geoDistance.distance(centerLat, centerLon, app.trackStore.tracks.get(two.value).origin.first, app.trackStore.tracks.get(two.value).origin.second);
                    if (oned == twod) return 0;
                    if (sortDescending) return !(oned > twod) ? 1 : -1;
                    return !(oned < twod) ? 1 : -1;
                }
            };

            ((SelectorRouteViewActivity) context).menuBar.setBusy(true);

            resetSortType();

            ChoiceDialog.lockOrientation((SelectorRouteViewActivity) context);

            // A copy is sorted on the sort thread and swapped in on the main thread, unless the
            // list was rebuilt meanwhile.
            final ArrayList<IntWrapper> sorted = new ArrayList<IntWrapper>(visibleRoutes);
            final int generation = sortGeneration;
            sortHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Fill in start points that are not known yet (latitude below -90) from the first track point
                    for (int i = 0; i < sorted.size(); i++) {
                        int rt = sorted.get(i).value;

                        if (rt < app.trackStore.tracks.size()) {
                            if (app.trackStore.tracks.get(rt).origin.first < -90.0) {
                                app.trackStore.ensureLoaded(rt);
                                if (app.trackStore.tracks.get(rt).points.size() > 0) {
                                    app.trackStore.tracks.get(rt).origin.first = app.trackStore.tracks.get(rt).points.get(0).latitude;
                                    app.trackStore.tracks.get(rt).origin.second = app.trackStore.tracks.get(rt).points.get(0).longitude;
                                } else {
                                    app.trackStore.tracks.get(rt).origin.first = 0;
                                    app.trackStore.tracks.get(rt).origin.second = 0;
                                }
                                app.trackStore.unloadTrackPoints(rt);
                            }
                        }
                    }

                    Collections.sort(sorted, byDistance);

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            applySorted(sorted, generation);
                            ChoiceDialog.unlockOrientation((SelectorRouteViewActivity) context);

                            notifyDataSetChanged();
                            ((SelectorRouteViewActivity) context).menuBar.setBusy(false);

                            saveSortSettings();

                            if (pendingSelection != -1) {
                                ((SelectorRouteViewActivity) context).selectRoute(pendingSelection);
                                pendingSelection = -1;
                            }
                        }
                    });
                }
            });

            return;
        }
        else {
            // An unknown sortType leaves the list in build order, with sortReady and the stored
            // settings unchanged.
            return;
        }

        // The list is sorted in place on the calling thread, then marked ready and saved. Unlike
        // the background paths, this path does not call notifyDataSetChanged or handle
        // pendingSelection.
        Collections.sort(visibleRoutes, comparator);
        sortReady = true;

        saveSortSettings();
    }

}
