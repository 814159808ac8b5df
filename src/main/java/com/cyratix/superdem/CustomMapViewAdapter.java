/*
 * Backs the custom-map list screen: each row shows one map's check mark, label, timestamp,
 * strength and visibility, and its buttons act on the map store kept on the application. The
 * constructor loads the saved sort order and calls applySort, which fills visibleItems with map
 * indices; getView then turns a row position into a map index and binds that map. Check marks live
 * in each map's pending flag, so toggleCheck, countChecked, uncheckAll and deleteChecked all work
 * on the same state. Deletions and visibility changes save the store, and deletions also refresh
 * the map layers.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists custom maps from app.mapStore.textRuns. Rows refer to maps by their index in textRuns,
 * so any change to that list must be followed by applySort.
 */
public class CustomMapViewAdapter extends BaseAdapter implements SectionIndexer {
	private Context context = null;
	/**
	 * Application whose mapStore holds the maps every row shows and whose mapControl redraws the
	 * layers after a deletion.
	 */
	private SuperDemApplication app = null;
	/**
	 * Sort codes saved in preferences and tested by applySort; any other saved value leaves
	 * visibleItems in index order.
	 */
	int sortByTime = 0;
	int sortByName = 1;
	int sortBySize = 2;
	String[] sortLabels = { "時刻順", "名前順", "サイズ順" };
	String[] sortArrows = { "▼", "▲" };
	int sortModeCount = 3;
	/**
	 * Set by toggleCheck and by taps on the show button; nothing in this class clears it.
	 */
	boolean changed = false;
	int filterMode = 0;
	/**
	 * Maps a row position to a textRuns index; rebuilt by applySort.
	 */
	ArrayList<IntWrapper> visibleItems = new ArrayList<IntWrapper>();
	int sortType = sortByTime;
	boolean sortDescending = false;
	/**
	 * When non-empty, holds the textRuns indices applySort lists; when empty, applySort lists
	 * every map.
	 */
	ArrayList<IntWrapper> items = new ArrayList<IntWrapper>();
	/**
	 * Decoded once in the constructor and wrapped in a new drawable for each row, so every row
	 * draws from the same two images.
	 */
	Bitmap checkedBitmap = null;
	Bitmap uncheckedBitmap = null;
	int selectedIndex = -1;

	/**
	 * The context must be a CustomMapViewActivity, because it is cast to one here and in the click
	 * handlers. loadState runs last, so visibleItems is already sorted when the list first asks
	 * for rows.
	 */
	public CustomMapViewAdapter(Context context, boolean keepSelection) {
		// コンストラクター
		this.context = context;
		app = (SuperDemApplication)((CustomMapViewActivity)context).getApplication();
		checkedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.checker);
		uncheckedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uncheck_icon);
		loadState(keepSelection);
	}

	/**
	 * index is a textRuns index taken from a row's tag. The dialog keeps it and uses it only if
	 * the user taps はい. The map is removed first, so the later steps see the store without it.
	 */
	void deleteItem(final int index) {
		String name = app.mapStore.textRuns.get(index).label;
		String msg = name + "を削除してよろしいですか?";
		new AlertDialog.Builder(context, R.style.StandardAlertDialog)
				.setTitle("カスタムマップの削除")
				.setMessage(msg)
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						app.mapStore.removeMap(index);
						((CustomMapViewActivity)context).applySearchText();
						app.mapStore.saveMapData();
						app.mapControl.refreshLayers();
					}
				})
				.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// nothing
					}
				})
				.show();
	}

	/**
	 * Asks once about every map whose pending flag is set. When no map is checked, no dialog
	 * appears.
	 */
	void deleteChecked() {
		int count = countChecked();
		if (count > 0) {
			String number = String.format(Locale.US, "%d", count);
			String msg = number + "個のカスタムマップを削除してよろしいですか?";
			new AlertDialog.Builder(context, R.style.StandardAlertDialog)
					.setTitle("カスタムマップの削除")
					.setMessage(msg)
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// チェックしたものを削除する
							ArrayList<IntWrapper> todelete = new ArrayList<>();
							// Walks from the last index down, so removing one map does not shift
							// the indices still to be checked.
							for (int k = app.mapStore.textRuns.size() - 1; k >= 0; k--) {
								if (app.mapStore.textRuns.get(k).pending) {
									app.mapStore.removeMap(k);
								}
							}
							app.mapStore.saveMapData();
							((CustomMapViewActivity)context).applySearchText();
							app.mapControl.refreshLayers();
						}
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// nothing
						}
					})
					.show();
		}
	}

	/**
	 * Finds the row that shows a given textRuns index by linear search. An index that is not in
	 * visibleItems yields 0, the first row.
	 */
	int positionOf(int itemIndex) {
		int rc = 0;
		for (int k = 0; k < visibleItems.size(); k++) {
			if (visibleItems.get(k).value == itemIndex) {
				rc = k;
				break;
			}
		}
		return rc;
	}

	int countChecked() {
		int rc = 0;
		for (int i = 0; i < app.mapStore.textRuns.size(); i++) {
			if (app.mapStore.textRuns.get(i).pending) {
				rc++;
			}
		}
		return rc;
	}

	/**
	 * Reads the keys written by saveSortSettings. The defaults are time order with sortDescending
	 * false. Unless keepSelection is set, every check mark is cleared before applySort rebuilds
	 * visibleItems.
	 */
	void loadState(boolean keepSelection) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		sortType = prefs.getInt("CustomMapViewController.sorttype", sortByTime);
		sortDescending = prefs.getBoolean("CustomMapViewController.sortdirection", false);
		if (! keepSelection)
			uncheckAll();
		applySort();
	}

	@Override
	public int getCount() {
		// With visibleItems empty, the count falls back to the size of textRuns, but getView then
		// only hands back convertView for those positions.
		return ((visibleItems.size() > 0) ? visibleItems : app.mapStore.textRuns).size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (非 Javadoc)
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int section) {
		// Maps a section from 0 to 100 onto the rows linearly. Example: with 201 rows, maxIndex is
		// 200, so section 25 gives 200*25/100 = 50. Sections above 100 act as 100, and sections at
		// or below 0 give row 0. With no rows, the section comes back unchanged.
		int count = getCount();
		if (count == 0)
			return section;
		int maxIndex = count - 1;
		int rc = 0;
		if (section > 100)
			section = 100;
		if (section > 0)
			rc = maxIndex * section / 100;
		if (rc < 0)
			rc = 0;
		return rc;
	}

	/* (非 Javadoc)
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int position) {
		int count = getCount();
		if (count == 0)
			return position;
		// Example: with 200 rows, position 50 gives 50*100/200 = 25. The result is capped at
		// 100.
		int rc = position * 100 / count;
		if (rc >= 100)
			rc = 100;
		return rc;
	}

	/* (非 Javadoc)
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections() {
		return SectionLabels.sections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Activity activity = (Activity)context;
		// Only positions inside visibleItems are bound; any other position returns convertView as
		// it is.
		if (position >= 0 && position < visibleItems.size()) {
			View view = convertView;
			int n = visibleItems.get(position).value;
			ViewHolder viewHolder;
			// A new row is inflated only when there is no recycled view. Its child views are
			// looked up once and kept in a ViewHolder tag for reuse.
			if (view == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(R.layout.custommapviewitem_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.checkBox = view.findViewById(R.id.custommapviewCheck);
				viewHolder.titleView = view.findViewById(R.id.custommapviewTitle);
				viewHolder.dateView = view.findViewById(R.id.custommapviewDate);
				viewHolder.deleteButton = view.findViewById(R.id.custommapviewButton);
				viewHolder.strengthButton = view.findViewById(R.id.custommapviewStrength);
				viewHolder.showButton = view.findViewById(R.id.custommapviewShow);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}

			LinearLayout layout = view.findViewById(R.id.custommapviewrow);
			// selectedIndex holds a textRuns index, like the tags.
			if (selectedIndex == n)
				layout.setBackgroundColor(this.context.getResources().getColor(R.color.superTextAmber2));
			else
				layout.setBackgroundColor(0);

			BitmapDrawable bitmapDrawable = null;
			if (app.mapStore.textRuns.get(n).pending)
				bitmapDrawable = new BitmapDrawable(this.context.getResources(), checkedBitmap);
			else
				bitmapDrawable = new BitmapDrawable(this.context.getResources(), uncheckedBitmap);
			viewHolder.checkBox.setBackground(bitmapDrawable);
			// Each button's tag holds the textRuns index n, not the row position, so the handlers
			// on a recycled row act on the map that row now shows.
			viewHolder.checkBox.setTag(n);

			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					toggleCheck(view);
				}
			});

			Locale locale = Locale.US;
			// Formats the map's millisecond timestamp in the device's default time zone, with US
			// locale digits.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
			TimeZone tz = TimeZone.getDefault();
			sdf.setTimeZone(tz);
			long timestamp = app.mapStore.textRuns.get(n).timestamp;
			String dateAndTime = sdf.format(new Date(timestamp));

			viewHolder.titleView.setTypeface(Typeface.DEFAULT);
			viewHolder.dateView.setTypeface(Typeface.DEFAULT);
			viewHolder.titleView.setText(app.mapStore.textRuns.get(n).label);
			viewHolder.dateView.setText("" + dateAndTime);
			viewHolder.deleteButton.setTag(n);
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					int position = (Integer)view.getTag();
					((CustomMapViewActivity)activity).showItemActions(
							position);
				}
			});
			viewHolder.strengthButton.setTag(n);
			// Example: count 80 on an unlocked map reads "80% +加算" in white on the filled shape; a
			// locked map reads "80% ×乗算" in blue on the white shape.
			String text = String.format(locale, "%d", app.mapStore.textRuns.get(n).count);
			text += "%";
			if (!app.mapStore.textRuns.get(n).locked) {
				// 加算モード
				text += " +加算";
				viewHolder.strengthButton.setTextColor(this.context.getResources().getColor(R.color.superWhite));
				viewHolder.strengthButton.setBackground(this.context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
			} else {
				// 乗算モード
				text += " ×乗算";
				viewHolder.strengthButton.setTextColor(this.context.getResources().getColor(R.color.superBlue));
				viewHolder.strengthButton.setBackground(this.context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
			}
			viewHolder.strengthButton.setText(text);

			viewHolder.strengthButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					((CustomMapViewActivity)context).hideKeyboard();
					int position = (Integer)view.getTag();
					((CustomMapViewActivity)activity).showEditDialog(position);
				}
			});

			viewHolder.showButton.setTag(n);
			if (!app.mapStore.textRuns.get(n).enabled) {
				// 非表示
				viewHolder.showButton.setText("非表示");
				viewHolder.showButton.setTextColor(this.context.getResources().getColor(R.color.superBlue));
				viewHolder.showButton.setBackground(
						this.context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
			} else {
				viewHolder.showButton.setText("表示中");
				viewHolder.showButton.setTextColor(this.context.getResources().getColor(R.color.superWhite));
				viewHolder.showButton.setBackground(
						this.context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
			}
			viewHolder.showButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					int position = (Integer)view.getTag();
					if (position >= 0 && position < app.mapStore.textRuns.size()) {
						((CustomMapViewActivity)context).hideKeyboard();
						// Flips the map's enabled flag through setVisible, redraws every row so
						// the button shows the new state, then saves the store.
						if (app.mapStore.textRuns.get(position).enabled) {
							app.mapStore.setVisible(position, false);
						} else {
							app.mapStore.setVisible(position, true);
						}
						notifyDataSetChanged();
						app.mapStore.saveMapData();
					}
					changed = true;
				}
			});

			return view;
		}
		return convertView;
	}


	/**
	 * Used by loadState when the selection is not kept.
	 */
	void uncheckAll() {
		for (int i = 0; i < app.mapStore.textRuns.size(); i++) {
			app.mapStore.textRuns.get(i).pending = false;
		}
	}

	/**
	 * Writes the keys that loadState reads. apply() stores them without blocking the caller.
	 */
	void saveSortSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("CustomMapViewController.sorttype", sortType);
		edit.putBoolean("CustomMapViewController.sortdirection", sortDescending);
		edit.apply();
	}

	/**
	 * Child views of one row, found once per inflated row and reused each time Android recycles
	 * that row.
	 */
	static class ViewHolder {
		ImageButton checkBox;
		TextView titleView;
		TextView dateView;
		Button deleteButton;
		Button strengthButton;
		Button showButton;
	}

	/**
	 * The tag holds the textRuns index. The tapped button's icon is swapped in place, so the list
	 * needs no full redraw.
	 */
	void toggleCheck(View ibutton) {
		int position = (Integer)ibutton.getTag();
		((CustomMapViewActivity)this.context).hideKeyboard();
		if (app.mapStore.textRuns.get(position).pending) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), uncheckedBitmap);
			ImageButton button = (ImageButton)ibutton;
			button.setBackground(bitmapDrawable);
			app.mapStore.textRuns.get(position).pending = false;
		} else {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), checkedBitmap);
			ImageButton button = (ImageButton)ibutton;
			button.setBackground(bitmapDrawable);
			app.mapStore.textRuns.get(position).pending = true;
		}
		changed = true;
	}

	/**
	 * Rebuilds visibleItems from items or, when items is empty, from every textRuns index, then
	 * orders it by sortType. An unknown sortType keeps index order.
	 */
	void applySort() {
		visibleItems.clear();
		if (items.size() == 0) {
			for (int k = 0; k < app.mapStore.textRuns.size(); k++) {
				IntWrapper wrapper = new IntWrapper(k);
				visibleItems.add(wrapper);
			}
		} else {
			for (int k = 0; k < items.size(); k++) {
				IntWrapper wrapper = new IntWrapper(items.get(k).value);
				visibleItems.add(wrapper);
			}
		}
		// With sortDescending true, labels sort in String.compareTo order; with false, that order
		// is reversed.
		if (sortType == sortByName) {
			Collections.sort(visibleItems, new Comparator<IntWrapper>() {
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs) {
					int cmp = 0;
					if (sortDescending) {
						cmp = app.mapStore.textRuns.get(lhs.value).label.compareTo(
								app.mapStore.textRuns.get(rhs.value).label);
					} else {
						cmp = app.mapStore.textRuns.get(rhs.value).label.compareTo(
								app.mapStore.textRuns.get(lhs.value).label);
					}
					return cmp;
				}
			});
		} else if (sortType == sortByTime) {
			// With sortDescending true, smaller timestamps come first; with false, larger ones
			// come first. Equal timestamps compare as 0.
			Collections.sort(visibleItems, new Comparator<IntWrapper>() {
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs) {
					int cmp = 0;
					long value1 = app.mapStore.textRuns.get(lhs.value).timestamp;
					long value2 = app.mapStore.textRuns.get(rhs.value).timestamp;
					if (value1 == value2)
						return 0;
					if (sortDescending) {
						cmp = (app.mapStore.textRuns.get(lhs.value).timestamp
								>= app.mapStore.textRuns.get(rhs.value).timestamp) ? 1 : -1;
					} else {
						cmp = (app.mapStore.textRuns.get(lhs.value).timestamp
								<= app.mapStore.textRuns.get(rhs.value).timestamp) ? 1 : -1;
					}
					return cmp;
				}
			});
		} else if (sortType == sortBySize) {
			// Orders maps by how many items each one holds, using the same direction rule as time
			// order: sortDescending true puts smaller maps first.
			Collections.sort(visibleItems, new Comparator<IntWrapper>() {
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs) {
					int cmp = 0;
					int size1 = app.mapStore.textRuns.get(lhs.value).items.size();
					int size2 = app.mapStore.textRuns.get(rhs.value).items.size();
					if (size1 == size2)
						return 0;
					if (sortDescending) {
						cmp = (size1 >= size2) ? 1 : -1;
					} else {
						cmp = (size1 <= size2) ? 1 : -1;
					}
					return cmp;
				}
			});
		}
	}
}
