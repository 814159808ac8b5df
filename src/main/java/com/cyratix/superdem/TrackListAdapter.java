package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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

/**
 * Adapter for the tracks of one category (parentId). Each row refers to a track by its index in
 * app.trackStore.tracks through IntWrapper, so after a sort a row position and a track index
 * differ. Sorts by update time and by distance run on sortThread. Until they finish, ready stays
 * false and the row buttons ignore taps.
 */
public class TrackListAdapter extends BaseAdapter implements SectionIndexer {
	Context context = null;
	SuperDemApplication app = null;
	private UnitFormatter formatter = UnitFormatter.getInstance();

	/**
	 * These values index sortLabels, so the label order must follow these numbers.
	 */
	int SORT_TIME = 0;
	int SORT_NAME = 1;
	int SORT_NOTE = 2;
	int SORT_COLOR = 3;
	int SORT_SIZE = 4;     // points
	int SORT_DISTANCE = 5; // length in meters
	int SORT_DURATION = 6;
	int SORT_RATING = 7;
	int SORT_CURRENT_POSITION = 8;
	int SORT_CENTER = 9;
	int SORT_UPDATE_TIME = 10;

	String[] sortLabels = new String [] {
			"時刻順", "名前順", "備考順", "カラー順", "サイズ順", "距離順", "タイム順", "レート順", "現在位置", "中心から", "更新日時" 		
	};

	String [] sortArrows = new String [] {
		"▼", "▲"	
	};
	
	
	int maxSortType = SORT_CENTER;
	
	boolean dirty = false;

	int defaultIndex = 0;
	int parentId = 3;                  /* category shown in the list */
	int selectedIndex = -1;            /* track index of the highlighted row */
	ArrayList<IntWrapper> items = new ArrayList<IntWrapper>(); /* list items */
	int sortType = 0;                  /* current sort order */
	boolean sortDescending = false;
	ArrayList<IntWrapper> filteredItems = new ArrayList<IntWrapper>();
	/**
	 * Track indexes in the order they were checked. The number shown on a row is its place here
	 * plus one.
	 */
	ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
	Bitmap checkedBitmap = null;
	Bitmap uncheckedBitmap = null;

	String [] ratingLabels = new String[] {
		"☆☆☆☆☆",
		"★☆☆☆☆",
		"★★☆☆☆",
		"★★★☆☆",
		"★★★★☆",
		"★★★★★",
	};

	GeoCalculator geoCalculator = new GeoCalculator();
	/**
	 * Cleared at the start of every sort. For background sorts it is set again when their sorted
	 * copy is swapped in on the main thread.
	 */
	public boolean ready = false;         /* true when itemList loaded */
	int sortGeneration = 0;               /* counts item list rebuilds */
    /**
     * -1 means no scroll is pending. A done task applies it once and then resets it.
     */
    public int pendingScrollIndex = -1;   /* scroll needed when sort completes */
    public boolean pendingScrollTop = false;

	// handler for off-UI sorting
	private HandlerThread sortThread;
	/**
	 * A single HandlerThread runs the posted sorts one at a time, in posting order.
	 */
	private Handler sortHandler;

	/**
	 * context must be a TrackViewActivity; it is cast to one here and throughout. The sort thread
	 * starts before loadPreferences because the sort that loadPreferences starts may be posted to
	 * it.
	 */
	public TrackListAdapter(Context context, boolean keepChecked) {
		this.context = context;
		app = (SuperDemApplication) ((TrackViewActivity)context).getApplication();
		checkedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkmark);
		uncheckedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.blankmark);

		// create thread for off-UI sorting
		sortThread = new HandlerThread("sortThread");
		sortThread.start();
		sortHandler = new Handler(sortThread.getLooper());

		loadPreferences(keepChecked);
	}

	// the owning activity ends sortThread from onDestroy
	void quitSortThread() {
		sortThread.quit();
	}

	@Override
	public int getCount() {
		// The count always matches the item list, so every row position is backed by an item.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public int getPositionForSection(int section) {
		// Sections are percentages 0..100 of the list. With 201 rows, section 50 maps to position
		// 200*50/100 = 100. Sections above 100 are clamped to 100, which is the last row.
		int count = getCount();
		if (count == 0)
			return section;
		if (section > 100)
			section = 100;
		int position = 0;
		if (section > 0) {
			position = (count-1) * section / 100;
			if (position < 0)
				position = 0;
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		int count = getCount();
		if (count == 0)
			return position;
		// Reverse mapping: with 200 rows, position 50 gives section 50*100/200 = 25. The result is
		// capped at 100.
		int section = (position * 100) / count;
		if (section > 100)
			return 100;
		return section;
	}

	@Override
	public Object[] getSections() {
		return SectionLabels.sections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Activity activity = (Activity) context;
		// Positions outside the item list, and tracks no longer in this category, get convertView
		// back unchanged, which may be null.
		if (position < 0 || position >= items.size())
			return convertView;
		final int index = items.get(position).value; // index into tracklist
		
		if (!app.trackStore.isTrackVisible(index, parentId, 0))
			return convertView;

		ViewHolder holder;
		View rowView = null;

		// ViewHolder caches the child views, so findViewById runs only when a row is inflated.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.trackviewitem_layout, null);
			holder = new ViewHolder();
			holder.checkBox = rowView.findViewById(R.id.trackviewCheck);
			holder.toggleButton = rowView.findViewById(R.id.trackviewButton);
			holder.numberText = rowView.findViewById(R.id.trackviewNumber);
			holder.titleText = rowView.findViewById(R.id.trackviewTitle);
			holder.colorView = rowView.findViewById(R.id.trackviewColor);
			holder.dateText = rowView.findViewById(R.id.trackviewDate);
			holder.rateText = rowView.findViewById(R.id.trackviewRate);
			holder.itemButton = rowView.findViewById(R.id.trackviewItemButton2);
			rowView.setTag(holder);
		}
		else {
			rowView = convertView;
			holder = (ViewHolder) rowView.getTag();
		}

		/* Highlight the row of the selected track */		
		LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.trackviewRow);
		if (selectedIndex == items.get(position).value)
			rowLayout.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
		else
			rowLayout.setBackgroundColor(Color.TRANSPARENT);
		
		/* Checkbox button with bitmap drawable for checked marker */
		BitmapDrawable bitmapDrawable;
		if (app.trackStore.tracks.get(index).selected)     // checked?
			bitmapDrawable = new BitmapDrawable(context.getResources(), checkedBitmap);
		else
			bitmapDrawable = new BitmapDrawable(context.getResources(), uncheckedBitmap);
		holder.checkBox.setBackground(bitmapDrawable);

		holder.checkBox.setTag(index); // this is the index into track list 
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ready)
					return; // user tapped while sorting...
				onCheckClick(v);
			}
		});

		/* Position-in-checked-list number marker */
		int posInChecked = indexOfChecked(index);
		// posInChecked is 0-based, so rows show 1, 2, 3 in check order. Recycled rows must be
		// blanked when their track is not in checkedPositions.
		if (posInChecked != -1) {
			holder.numberText.setText(String.format(Locale.US,"%d", posInChecked+1));
		}
		else {
			holder.numberText.setText("");
		}

		/* Toggle button to show/hide track.  The button face is the current state. */
		if (!app.trackStore.tracks.get(index).visible) { // if track is hidden, set hidden text
			holder.toggleButton.setText("非表示");
			holder.toggleButton.setTextColor(context.getResources().getColor(R.color.superBlue));
			holder.toggleButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
		}
		else { // track is visible
			holder.toggleButton.setText("表示中");
			holder.toggleButton.setTextColor(context.getResources().getColor(R.color.superWhite));
			holder.toggleButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
		}
		
		holder.toggleButton.setTag(index); // index into track list 
		holder.toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ready)
					return; // user tapped while sorting...
				onToggleDisplay(v);
			}
		});

		/* Track color box in the list */
		int argb = Color.argb(app.trackStore.tracks.get(index).alpha & 0xff, 
				app.trackStore.tracks.get(index).red & 0xff,
				app.trackStore.tracks.get(index).green & 0xff,
				app.trackStore.tracks.get(index).blue & 0xff);
		// Each channel is masked with 0xff, so a negative value in a channel field becomes 0..255;
		// for example, -1 becomes 255.
		holder.colorView.setBackgroundColor(argb);
		
		/* start time string */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		// With a fixed pattern and Locale.US the digits are ASCII. The time is shown in the device
		// time zone.
		sdf.setTimeZone(TimeZone.getDefault());
		final String dateString = sdf.format(new Date(app.trackStore.tracks.get(index).startTime));

		// Tracks highlighted in historyLog are shown in bold. The else branch resets recycled rows
		// to the normal typeface.
		if (app.trackStore.historyLog.containsType(index, 0)) {
			holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
			holder.dateText.setTypeface(Typeface.DEFAULT_BOLD);
		}
		else {
			holder.titleText.setTypeface(Typeface.DEFAULT);
			holder.dateText.setTypeface(Typeface.DEFAULT);
		}
		holder.titleText.setText(app.trackStore.tracks.get(index).name);
		String dateText;
		// parent category 23 shows the track's category name instead of point count and distance
		if (parentId != 23) {
			dateText = String.format(Locale.US, "%d", app.trackStore.tracks.get(index).pointCount) +"点";
			dateText += " ";
			// distance is in meters; dividing by 1000.0 gives km, e.g. 12345 m is 12.345 km before
			// rounding.
			double distance = formatter.convertDistance(
					app.trackStore.tracks.get(index).length / 1000.0, 0);
			dateText += String.format(Locale.US,"%.1f", distance) + formatter.distanceUnit("km");
			dateText += " ";
		}
		else {
			// category name
			dateText = "";
			dateText += "<";
			dateText += app.trackStore.categoryTable.getName(
					app.trackStore.tracks.get(index).category);
			dateText += "> ";
		}
		// start time
		dateText += dateString;
		if (!app.trackStore.tracks.get(index).memo.equals(""))
			dateText += " " + "[" + app.trackStore.tracks.get(index).memo + "]";
		holder.dateText.setText(dateText);
		
		// rating
		if (app.trackStore.tracks.get(index).rate >= 0 &&
				app.trackStore.tracks.get(index).rate < ratingLabels.length)
			holder.rateText.setText(ratingLabels[
					app.trackStore.tracks.get(index).rate]);

		/* Set up a button that launches a context menu */


		holder.itemButton.setTag(index);
		// The tag holds the track index, not the row position, so after sorting the menu still
		// acts on the tapped track.
		holder.itemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ready)
					return; // user tapped while sorting...
				// pass current track index in the tag
				int viewIndex = (Integer) v.getTag();
				((TrackViewActivity)activity).showTrackMenu(viewIndex);
			}
		});

		return rowView;
	}

	/** Returns index of track in the checkedPositions list */
	int indexOfChecked(int viewPosition) {
		// The argument is a track index. Returns its 0-based place in check order, or -1 when it
		// was not checked.
		for (int i=0; i < checkedPositions.size(); i++) {
			if (checkedPositions.get(i) == viewPosition)
				return i;
		}
		return -1;
	}

	/** Returns index of item in the adapter view */
	int indexOfItem(int s) {
		// Returns the row position that shows track s. When no row shows it, the result is 0 (the
		// first row), not -1.
		for (int i=0; i<items.size(); i++) {
			if (items.get(i).value == s)
				return i;
		}
		return 0;
	}
	
	/** returns number of checked items in the current parent category */
	int countChecked() {
		// Counts only the tracks in the current category.
		int count = 0;
		for (int i= 0; i<app.trackStore.tracks.size(); i++) {
			if (!app.trackStore.isTrackVisible(i, parentId, 0))
				continue;
			if (app.trackStore.tracks.get(i).selected)
				count++;	
		}
		return count;
	}

	/** Loads preferences before displaying the visible part of the database.
	 *  If keepChecked == false, clears the checked selections */
	void loadPreferences(boolean keepChecked) {
		// ready and the pending scroll are reset first, so neither a tap nor a scroll reaches the
		// list before the new sort completes.
		ready = false;
        pendingScrollIndex = -1;
        pendingScrollTop = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
				AppContext.getInstance().getContext());
		sortType = preferences.getInt("TrackViewController.sorttype", 0);
		sortDescending = preferences.getBoolean("TrackViewController.sortdirection", false);

		// A stored category that no longer exists falls back to category 3.
		parentId = preferences.getInt("TrackViewController.parent", 3);

		// ensure valid parent
		if (!app.trackStore.categoryTable.isAncestor(parentId, 3))
			parentId = 3; // default category
		
		// clearChecked runs only after parentId is final, because it deselects only the tracks of
		// that category.
		if (!keepChecked)
			clearChecked();
		sortItems();
	}
	
	void clearChecked() {
		// The whole check order is emptied, but selected flags are cleared only for tracks in the
		// current category; tracks elsewhere keep theirs.
		checkedPositions.clear();
		for (int index=0; index < app.trackStore.tracks.size(); index ++) {
			if (!app.trackStore.isTrackVisible(
					index, parentId, 0))
				continue;
			app.trackStore.tracks.get(index).selected = false;
		}
	}
	
	void removeChecked(int index) {
		// Removes only the first occurrence. addChecked keeps each index at most once.
		for (int i=0; i<checkedPositions.size(); i++) {
			if (checkedPositions.get(i) == index) {
				checkedPositions.remove(i);
				break;
			}
		}
	}

	/** Saves preferences after layout changes to parent or sort preferences */
	void savePreferences() {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
				AppContext.getInstance().getContext()).edit();
		ed.putInt("TrackViewController.sorttype", sortType);
		ed.putBoolean("TrackViewController.sortdirection", sortDescending);
		ed.putInt("TrackViewController.parent", parentId);
		ed.apply();
	}
	
	/** Resets the stored sort type to the default before a background sort */
	void resetSortPreference() {
		// While a background sort runs, the stored type is SORT_TIME, so a restart before it
		// finishes opens with the time sort. savePreferences in the done task writes the real type
		// back.
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
				AppContext.getInstance().getContext()).edit();
		ed.putInt("TrackViewController.sorttype", SORT_TIME);
		ed.apply();
	}

	int addChecked(int index) {
		// Checking a track again moves it to the end, so duplicates never occur. Example: [4, 7,
		// 9] after addChecked(7) becomes [4, 9, 7] and returns 2.
		removeChecked(index);
		checkedPositions.add(index);
		return checkedPositions.size()-1;
	}

	/* Handles tap on the checkbutton.
	 * Call notifyDataSetChanged() to display the new state. */
	void onCheckClick(View v) {
		// the checkbox button tag is the track index
		int index = (Integer)v.getTag();
		
		// only tracks of the current category are toggled
		if (app.trackStore.isTrackVisible(index, parentId, 0)) {
			((TrackViewActivity)context).hideKeyboard();

			BitmapDrawable bitmapDrawable;

			if (app.trackStore.tracks.get(index).selected) // use track index
			{
				// if it's selected, clear it
				bitmapDrawable = new BitmapDrawable(
						context.getResources(), uncheckedBitmap);
				((ImageButton)v).setBackground(bitmapDrawable);
				app.trackStore.tracks.get(index).selected = false;
				removeChecked(index);
			}
			else
			{
				// the button is unselected, so set the marker
				bitmapDrawable = new BitmapDrawable(
						context.getResources(), checkedBitmap);
				((ImageButton)v).setBackground(bitmapDrawable);
				app.trackStore.tracks.get(index).selected = true;
				addChecked(index);
			}
			((TrackViewActivity)context).refreshList();

			((TrackViewActivity)context).updateSelectLabel();
		}
		
		// dirty is set even when the tapped track is outside the current category and nothing
		// changed.
		dirty = true;
	}

    /* Walks down checked selections and fills the range */
	void checkRange() {
		// Only the first two selected rows, in display order, count; any later selections are
		// ignored. With fewer than two selected, nothing changes. Only the selected flags are set,
		// not checkedPositions, so filled rows show no order number.
		int fillStart = -1;
		int fillEnd = -1;
		for (int i=0; i<getCount(); i++) {
			int index =  items.get(i).value;

			if (app.trackStore.tracks.get(index).selected) {
				// got a selection
				if (fillStart == -1) {
					// first selected so mark it as the starting point 
					fillStart = i;
				} 
				else if (fillEnd == -1) {
					// second selected so mark its position as the end
					fillEnd = i;
				}
			}
		}


		// Example: with rows 2 and 6 selected, rows 2 through 6 become selected. Positions are
		// mapped back to track indexes through items.
		if (fillStart < fillEnd) {
			// mark the range from fillStart to fillEnd, both inclusive 
			// note: the markers are done in real index but iteration is by position!
			for (int i=fillStart; i<=fillEnd; i++) {
				int index = items.get(i).value;
				app.trackStore.tracks.get(index).selected = true;
			}
		}
	}

	/* Sorts items in the current parent group; the update time and distance sorts run on the sort thread */
	void sortItems() {
		// rebuild the item list
		items.clear();
		sortGeneration++;

		// Load index of tracks to sort
		if (filteredItems.size() == 0) {
			// no filtered list so use full layer list
			for (int i=0; i<app.trackStore.tracks.size(); i++) {
				// With no filter, every track visible in parentId is listed. A non-empty
				// filteredItems is used as is, without that check. An empty filter behaves the
				// same as no filter.
				if (app.trackStore.isTrackVisible(i,
						parentId, 0))
					items.add(new IntWrapper(i));
			}
		}
		else {
			// filtered list of display items
			for (int i=0; i<filteredItems.size(); i++) {
				items.add(new IntWrapper(filteredItems.get(i).value));
			}
		}

		// In every comparator in this method, sortDescending false puts the larger value first
		// (newest start time, names in reverse order) and true puts the smaller value first.
		// Synchronous sorts run on the calling thread with ready false, and savePreferences
		// follows each one.
		if (sortType == SORT_TIME)  {
			// sort by start time
			ready = false;
			Collections.sort(items, new Comparator<IntWrapper> () {
				public int compare(IntWrapper w1, IntWrapper w2) {
					if (sortDescending)
						return app.trackStore.tracks.get(w1.value).startTime ==
							    app.trackStore.tracks.get(w2.value).startTime ? 0 :
								app.trackStore.tracks.get(w1.value).startTime >
								app.trackStore.tracks.get(w2.value).startTime ? 1 : -1;
					else
						return app.trackStore.tracks.get(w1.value).startTime ==
							   app.trackStore.tracks.get(w2.value).startTime ? 0 :
							   app.trackStore.tracks.get(w1.value).startTime < 
							   app.trackStore.tracks.get(w2.value).startTime ? 1 : -1;
				}
			});
			ready = true;
			savePreferences();
		}
		else if (sortType == SORT_NAME)  {
			ready = false;
			Collections.sort(items, new Comparator<IntWrapper> () {
				public int compare(IntWrapper w1, IntWrapper w2) {
					// String.compareTo orders by UTF-16 code units, not by locale collation.
					return sortDescending ? 
						app.trackStore.tracks.get(w1.value).name.
							compareTo(app.trackStore.tracks.get(w2.value).name) :
						app.trackStore.tracks.get(w2.value).name.
							compareTo(app.trackStore.tracks.get(w1.value).name);
				}
			});
			ready = true;
			savePreferences();
		}
		else if (sortType == SORT_NOTE) {
			ready = false;
			Collections.sort(items, new Comparator<IntWrapper> () {
				public int compare(IntWrapper w1, IntWrapper w2) {
					return sortDescending ? 
						app.trackStore.tracks.get(w1.value).memo.
							compareTo(app.trackStore.tracks.get(w2.value).memo) :
						app.trackStore.tracks.get(w2.value).memo.
							compareTo(app.trackStore.tracks.get(w1.value).memo);
				}
			});
			ready = true;
			savePreferences();
		}
		else if (sortType == SORT_COLOR) {
			ready = false;
			Collections.sort(items, new Comparator<IntWrapper> () {
				public int compare(IntWrapper w1, IntWrapper w2) {
					int cv1 = FileNames.packRgb(
							app.trackStore.tracks.get(w1.value).red,
							app.trackStore.tracks.get(w1.value).green,
							app.trackStore.tracks.get(w1.value).blue);
					int cv2 = FileNames.packRgb(
							app.trackStore.tracks.get(w2.value).red,
							app.trackStore.tracks.get(w2.value).green,
							app.trackStore.tracks.get(w2.value).blue);
					if (sortDescending)
						return cv1 == cv2 ? 0 : cv1 > cv2 ? 1 : -1;
					else
						return cv1 == cv2 ? 0 : cv1 < cv2 ? 1 : -1;
				}
			});
			ready = true;
			savePreferences();
		}
		else if (sortType == SORT_SIZE) {
			ready = false;
			Collections.sort(items, new Comparator<IntWrapper> () {
				public int compare(IntWrapper w1, IntWrapper w2) {
					return app.trackStore.tracks.get(w1.value).pointCount == 
							app.trackStore.tracks.get(w2.value).pointCount ? 0 :
								sortDescending ?
								app.trackStore.tracks.get(w1.value).pointCount >
								app.trackStore.tracks.get(w2.value).pointCount ? 1 : -1 :
								app.trackStore.tracks.get(w1.value).pointCount <
								app.trackStore.tracks.get(w2.value).pointCount ? 1 : -1;
				}
			});
			ready = true;
			savePreferences();
		}
		else if (sortType == SORT_DISTANCE) {
			ready = false;
			Collections.sort(items, new Comparator<IntWrapper>() {
				public int compare(IntWrapper w1, IntWrapper w2) {
					return app.trackStore.tracks.get(w1.value).length ==
							app.trackStore.tracks.get(w2.value).length ? 0 :
								sortDescending ?
										!(app.trackStore.tracks.get(w1.value).length <
										app.trackStore.tracks.get(w2.value).length) ? 1 : -1 :
										!(app.trackStore.tracks.get(w1.value).length >
										app.trackStore.tracks.get(w2.value).length) ? 1 : -1;
				}
			});
			ready = true;
			savePreferences();
		}
		else if (sortType == SORT_DURATION) {
			ready = false;
			Collections.sort(items, new Comparator<IntWrapper>() {
				public int compare(IntWrapper w1, IntWrapper w2) {
					long duration1 = app.trackStore.tracks.get(w1.value).endTime -
							app.trackStore.tracks.get(w1.value).startTime;
					long duration2 = app.trackStore.tracks.get(w2.value).endTime -
							app.trackStore.tracks.get(w2.value).startTime;
					return duration1 == duration2 ? 0 : sortDescending ? 
						duration1 >  duration2 ? 1 : -1 :
						duration1 <  duration2 ? 1 : -1;
				}
			});
			ready = true;
			savePreferences();
		}
		else if (sortType == SORT_RATING) {
			ready = false;
			Collections.sort(items, new Comparator<IntWrapper>() {
				public int compare(IntWrapper w1, IntWrapper w2) {
					return app.trackStore.tracks.get(w1.value).rate ==
							app.trackStore.tracks.get(w2.value).rate ? 0 :
								sortDescending ?
										app.trackStore.tracks.get(w1.value).rate >
										app.trackStore.tracks.get(w2.value).rate ? 1 : -1 :
										app.trackStore.tracks.get(w1.value).rate <
										app.trackStore.tracks.get(w2.value).rate ? 1 : -1;
				}
			});
			ready = true;
			savePreferences();
		}
		else if (sortType == SORT_CURRENT_POSITION) {
			ready = false;
			
			// reference point: map center without GPS, otherwise the stats view position
			double refLat = 0;
			double refLon = 0;

			if (!app.settings.autoRotate) {
				refLat = app.mapControl.centerLat;
				refLon = app.mapControl.centerLng;
			}
			else { // use statsview position
				refLat = app.trackStore.locationTracker.lat;
				refLon = app.trackStore.locationTracker.lon;
			}
			
			((TrackViewActivity)context).menuBar.setBusy(true);
			// The busy indicator, the stored sort type and the orientation lock are all restored
			// by the done task on the main thread. Locking orientation keeps a rotation from
			// recreating the activity held in context while the sort thread still uses it.
			resetSortPreference();
			ChoiceDialog.lockOrientation((TrackViewActivity)context);
			// items was already rebuilt above on this thread; the task only fills in anchors and
			// reorders a copy of it.
			sortHandler.post(new TrackListDistanceSortTask(this, refLat, refLon));
		}
		else if (sortType == SORT_CENTER) {
			ready = false;

			double refLat = 0;
			double refLon = 0;

			// use map center
			refLat = app.mapControl.centerLat;
			refLon = app.mapControl.centerLng;

			((TrackViewActivity)context).menuBar.setBusy(true);
			resetSortPreference();
			ChoiceDialog.lockOrientation((TrackViewActivity)context);
			sortHandler.post(new TrackListCenterSortTask(this, refLat, refLon));
		}
		else if (sortType == SORT_UPDATE_TIME) {
			ready = false;

			((TrackViewActivity)context).menuBar.setBusy(true);
			resetSortPreference();
			ChoiceDialog.lockOrientation((TrackViewActivity)context);
			// This task follows TrackListDistanceSortTask and DistanceSortDoneTask, without the anchor
			// step. A copy is sorted there, so the main thread can keep reading or rebuilding items.
			final ArrayList<IntWrapper> sorted = new ArrayList<IntWrapper>(items);
			final int generation = sortGeneration;
			sortHandler.post(new Runnable() {
				public void run() {
					Collections.sort(sorted, new Comparator<IntWrapper>() {
						public int compare(IntWrapper w1, IntWrapper w2) {
							if (app.trackStore.trackLastModified(w1.value) ==
									app.trackStore.trackLastModified(w2.value))
								return 0;
							// Equal update times already returned 0, so the >= and <= below act as
							// strict comparisons.
							if (sortDescending)
								return app.trackStore.trackLastModified(w1.value) >=
										app.trackStore.trackLastModified(w2.value) ? 1 : -1;
							else
								return app.trackStore.trackLastModified(w1.value) <=
										app.trackStore.trackLastModified(w2.value) ? 1 : -1;
						}
					});

					// back on the UI thread once sorted
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							// The result is swapped in, and ready set, only when the list was not
							// rebuilt meanwhile.
							if (generation == sortGeneration) {
								items.clear();
								items.addAll(sorted);
								ready = true;
							}
							ChoiceDialog.unlockOrientation((TrackViewActivity)context);
							notifyDataSetChanged();
							((TrackViewActivity)context).menuBar.setBusy(false);
							savePreferences();

							// scroll to saved index if set
							if (pendingScrollIndex != -1) {
								((TrackViewActivity)context).
									selectTrack(pendingScrollIndex, pendingScrollTop);
								// Cleared after use, so the scroll applies to this sort only.
								pendingScrollIndex = -1;
								pendingScrollTop = false;
							}
						}
					});
				}
			});
		}
	}
	
	/* Handles tap on Hide/Show button 
	 * Call notifyDataSetChanged() to update views. */
	void onToggleDisplay(View v) {
		// the button tag is the track index
		int index = (Integer)v.getTag();
		Button button = (Button)v;

		((TrackViewActivity)context).hideKeyboard();

		// setTrackVisible changes the store. The tapped button is restyled directly to match the
		// new state.
		if (app.trackStore.tracks.get(index).visible) { // track is visible, so hide it
			app.trackStore.setTrackVisible(index, false);
			button.setText("非表示");
			button.setTextColor(context.getResources().getColor(R.color.superBlue));
			button.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
		}
		else { // track is hidden, so show it
			app.trackStore.setTrackVisible(index, true);
			button.setText("表示中");
			button.setTextColor(context.getResources().getColor(R.color.superWhite));
			button.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
		}
		dirty = true;
	}
	
	/** Deletes a track after confirmation */
	void confirmDeleteTrack(int index) {
		String detailsMessage = app.trackStore.tracks.get(index).name + "を完全に削除してよろしいですか?\nもとには戻せません";
		new AlertDialog.Builder(context, R.style.StandardAlertDialog)
	   	.setTitle("トラックの削除")
    	.setMessage(detailsMessage)
    	.setPositiveButton("はい", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// The selection range and the check order are cleared before removeTrack, while
    			// index still refers to this track. The view is rebuilt and the logger saved only
    			// after the removal.
    			app.mapControl.refreshTracks(-1,-1,index);
    			removeChecked(index);
    			// Later tracks move down one index, and so do their places in the check order.
    			for (int i=0; i<checkedPositions.size(); i++) {
    				if (checkedPositions.get(i) > index)
    					checkedPositions.set(i, checkedPositions.get(i) - 1);
    			}
    			app.trackStore.removeTrack(index, true);
    			((TrackViewActivity)context).refreshList();
    	    	app.mapControl.targetLockManager.save();
    	    	app.hotTrackController.stop();
    		}
        })
    	.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// user cancelled 
    			}
        })
    	.show();
		}
	
	/** Deletes the checked tracks after user confirmation */
	void confirmDeleteChecked() {
		int count = countChecked();
		// There is nothing to confirm when no track in this category is checked.
		if (count <= 0)
			return;
		String detailsMessage = String.format(Locale.US, "%d", count) + "個のトラックを完全に削除してよろしいですか?\nもとには戻せません";
		new AlertDialog.Builder(context, R.style.StandardAlertDialog)
	   	.setTitle("トラックの削除")
    	.setMessage(detailsMessage)
    	.setPositiveButton("はい", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
				// Walks from the last index down, so removing track i does not shift the indexes
				// still to be visited.
				for (int i=app.trackStore.tracks.size()-1; i>=0; i--) {
					if (!app.trackStore.isTrackVisible(
							i, parentId, 0))
						continue;
					if (app.trackStore.tracks.get(i).selected) {
						removeChecked(i);
						app.trackStore.removeTrack(i, false);
					}
				}
    			// The track table is saved once after all removals. Then the view, the map layer
    			// and pointNavigator are refreshed.
    			app.trackStore.saveTrackTable();
    			((TrackViewActivity)context).refreshList();
    			app.mapControl.redrawTrackOverlay();
    			app.pointNavigator.refreshState();
    	    	app.mapControl.targetLockManager.save();
    	    	app.hotTrackController.stop();
    		}
        })
    	.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// user cancelled 
    			}
        })
    	.show();
	}
	
	/**
	 * Child views of one row, kept in the row's tag.
	 */
	static class ViewHolder {
		ImageButton checkBox;
		Button toggleButton;
		TextView numberText;
		TextView titleText;
		View colorView;
		TextView dateText;
		TextView rateText;
		Button itemButton;
	}
}
