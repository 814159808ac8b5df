/*
 * Backs a sortable, checkable list of palette entries stored in
 * app.mapControl.paletteTileProvider.palettes.paletteEntries. visibleItems holds entry indices in
 * display order; sortItems builds it from sourceItems, or from every entry when sourceItems is
 * empty. getView maps each list position to an entry index and binds one row with a check toggle,
 * title, timestamp, percentage button and type toggle. Check marks live in each entry's visited
 * flag, which countSelected and confirmDeleteSelected read. Sort type and direction persist in
 * SharedPreferences through loadPreferences and savePreferences. The context must be a
 * PaletteViewActivity, because the constructor and handlers cast it.
 */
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class PaletteViewAdapter extends BaseAdapter implements SectionIndexer {
	
	/**
	 * Cast to PaletteViewActivity throughout, so passing any other Context fails in the
	 * constructor.
	 */
	private Context context = null;
	private SuperDemApplication app = null;

	/**
	 * These values are written to preferences as the sort type, and sortItems compares against
	 * them; any other stored value leaves the list in index order.
	 */
	int SORT_BY_TIME = 0;
	int SORT_BY_NAME = 1;
	String[] sortLabels = { "時刻順", "名前順" };
	String[] sortArrows = { "▼", "▲" };
	int unusedCode = 4;

	/**
	 * Set when a check mark or type flag changes, or when the highlighted entry is deleted;
	 * nothing in this class resets it.
	 */
	boolean dataChanged = false;
	int unusedIndex = 0;

	/**
	 * Each element is an index into paletteEntries, not an entry itself, so it must be rebuilt
	 * whenever entries are added or removed.
	 */
	ArrayList<IntWrapper> visibleItems = new ArrayList<IntWrapper>();
	int sortType = SORT_BY_TIME;
	boolean sortAscending = false;

	/**
	 * Optional subset of entry indices to show; empty means every entry is listed.
	 */
	ArrayList<IntWrapper> sourceItems = new ArrayList<IntWrapper>();

	/**
	 * Decoded once per adapter; each bind wraps them in a fresh BitmapDrawable rather than
	 * decoding again.
	 */
	Bitmap checkedBitmap = null;
	Bitmap uncheckedBitmap = null;

	public PaletteViewAdapter(Context c, boolean keepSelection) {
		context = c;
		app = (SuperDemApplication)(((PaletteViewActivity)context).getApplication());
		checkedBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.btn_check_green_2x);
		uncheckedBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.btn_check_gray_2x);
		// Runs last because sortItems needs app to be set, and clearing the selection must happen
		// before the rows are built.
		loadPreferences(keepSelection);
	}

	/**
	 * position is used directly as a paletteEntries index, so callers must pass an entry index,
	 * not a list row.
	 */
	void confirmDeleteItem(final int position) {
		String msg = app.mapControl.paletteTileProvider.palettes.paletteEntries.get(position).name + "を削除してよろしいですか?";
		new AlertDialog.Builder(context, R.style.StandardAlertDialog)
				.setTitle("データの削除")
				.setMessage(msg)
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Read before deletePalette, so the comparison uses the highlighted index
						// as it stood while the deleted entry still existed.
						int currentIndex = app.mapControl.paletteTileProvider.findPaletteIndex();
						app.mapControl.paletteTileProvider.palettes.deletePalette(position);
						if (currentIndex == position) {
							// 消えたものは選択中だった
							app.mapControl.paletteTileProvider.applyPalette("");
							((PaletteViewActivity) context).selectedIndex = -1;
							((PaletteViewActivity) context).resetPaletteSize();
							dataChanged = true;
						}
						((PaletteViewActivity) context).searchWithCurrentText();
					}
				})
				.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 何もしない
					}
				}).show();
	}

	/**
	 * With no checked entries this does nothing and no dialog appears.
	 */
	void confirmDeleteSelected() {
		int n = countSelected();
		if (n > 0) {
			String msg = String.format(Locale.US, "%d", n) + "個のデータを削除してよろしいですか?";
			new AlertDialog.Builder(context, R.style.StandardAlertDialog)
					.setTitle("データの削除")
					.setMessage(msg)
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int currentIndex = app.mapControl.paletteTileProvider.findPaletteIndex();
							// 後ろから順にチェック済みの項目を処理する
							for (int i = app.mapControl.paletteTileProvider.palettes.paletteEntries.size() - 1; i >= 0; i--) {
								if (app.mapControl.paletteTileProvider.palettes.paletteEntries.get(i).visited) {
									app.mapControl.paletteTileProvider.palettes.removePalette(i, false);
									if (currentIndex == i) {
										// 消えたものは選択中だった
										app.mapControl.paletteTileProvider.applyPalette("");
										((PaletteViewActivity) context).selectedIndex = -1;
										((PaletteViewActivity) context).resetPaletteSize();
										dataChanged = true;
									}
								}
							}
							// The list is saved once after all removals.
							app.mapControl.paletteTileProvider.palettes.savePalettes();
							((PaletteViewActivity) context).searchWithCurrentText();
						}
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 何もしない
						}
					}).show();
		}
	}

	/**
	 * Counts checked entries across all of paletteEntries, including ones hidden by the current
	 * filter.
	 */
	int countSelected() {
		int c = 0;
		for (int idx = 0; idx < app.mapControl.paletteTileProvider.palettes.paletteEntries.size(); idx++) {
			if (app.mapControl.paletteTileProvider.palettes.paletteEntries.get(idx).visited) {
				c++;
			}
		}
		return c;
	}

	void loadPreferences(boolean keepSelection) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		sortType = prefs.getInt("PaletteViewController.sorttype", SORT_BY_TIME);
		// The stored direction defaults to ascending, which overrides the field's initial false.
		sortAscending = prefs.getBoolean("PaletteViewController.sortdirection", true);
		if (!keepSelection) clearSelection();
		sortItems();
	}

	void clearSelection() {
		for (int idx = 0; idx < app.mapControl.paletteTileProvider.palettes.paletteEntries.size(); idx++) {
			app.mapControl.paletteTileProvider.palettes.paletteEntries.get(idx).visited = false;
		}
	}

	@Override
	public int getCount() {
		// When visibleItems is empty the count falls back to the full entry count, while getView
		// binds only positions that fall within visibleItems.
		return visibleItems.size() > 0 ? visibleItems.size() : app.mapControl.paletteTileProvider.palettes.paletteEntries.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Cached in each row's tag, so recycled rows skip the findViewById calls.
	 */
	static class ViewHolder {
		ImageButton checkButton;
		TextView titleView;
		TextView dateView;
		Button openButton;
		Button muxButton;
		Button typeButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Activity activity = (Activity)context;

		// Positions outside visibleItems get convertView back unchanged.
		if ((position >= 0) && (position < visibleItems.size())) {
			// Every tag set below, and the selectedIndex comparison, use this entry index rather
			// than the row position.
			int entryIndex = visibleItems.get(position).value;
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				convertView = inflater.inflate(R.layout.paletteviewitem_layout, null);
				holder = new ViewHolder();
				holder.checkButton = convertView.findViewById(R.id.paletteviewCheck);
				holder.titleView = convertView.findViewById(R.id.paletteviewTitle);
				holder.dateView = convertView.findViewById(R.id.paletteviewDate);
				holder.openButton = convertView.findViewById(R.id.paletteviewButton);
				holder.muxButton = convertView.findViewById(R.id.paletteviewMux);
				holder.typeButton = convertView.findViewById(R.id.paletteviewType);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Looked up on every bind because the holder does not cache it.
			LinearLayout rowLayout = convertView.findViewById(R.id.paletteviewrow);
			if (((PaletteViewActivity) activity).selectedIndex == entryIndex) {
				rowLayout.setBackgroundColor(context.getResources().getColor(R.color.superAmber2));
			} else {
				rowLayout.setBackgroundColor(Color.TRANSPARENT);
			}

			BitmapDrawable bd = null;
			if (app.mapControl.paletteTileProvider.palettes.paletteEntries.get(entryIndex).visited) {
				bd = new BitmapDrawable(context.getResources(), checkedBitmap);
			} else {
				bd = new BitmapDrawable(context.getResources(), uncheckedBitmap);
			}
			holder.checkButton.setBackground(bd);

			// The tag and listener are set on every bind because a recycled row may now show a
			// different entry.
			holder.checkButton.setTag(entryIndex);
			holder.checkButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onCheckClicked(v);
				}
			});

			// Date reads the timestamp as epoch milliseconds, and the result is shown in the
			// device's default time zone with US digits.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			fmt.setTimeZone( TimeZone.getDefault() );
			String ds = fmt.format(new Date(app.mapControl.paletteTileProvider.palettes.paletteEntries.get(entryIndex).timestamp));

			if (((PaletteViewActivity) activity).selectedIndex == entryIndex) {
				holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
				holder.dateView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				holder.titleView.setTypeface(Typeface.DEFAULT);
				holder.dateView.setTypeface(Typeface.DEFAULT);
			}

			holder.titleView.setText(app.mapControl.paletteTileProvider.palettes.paletteEntries.get(entryIndex).name);
			holder.dateView.setText("" + ds);

			holder.openButton.setTag(entryIndex);
			holder.openButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int k = (Integer) v.getTag();
					((PaletteViewActivity) activity).showItemActions(k);
				}
			});

			holder.muxButton.setTag(entryIndex);
			// An index of -1 shows "  0%"; otherwise the value is padded to width 3, so 7 becomes
			// "  7%" and 100 becomes "100%".
			String txt = "  0%";
			if (app.mapControl.paletteTileProvider.palettes.paletteEntries.get(entryIndex).index != -1) {
				txt = String.format(Locale.US, "%3d", app.mapControl.paletteTileProvider.palettes.paletteEntries.get(entryIndex).index) + "%";
			} 
			holder.muxButton.setText(txt);
			holder.muxButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int k = (Integer) v.getTag();
					((PaletteViewActivity) context).hideKeyboard();
					((PaletteViewActivity) activity).showMuxProperty(k);
					((PaletteViewActivity) context).refreshList();
				}
			});

			holder.typeButton.setTag(entryIndex);
			// Shows 連続 (blue text on white) when important is set, and 階段 (white text) otherwise.
			if (app.mapControl.paletteTileProvider.palettes.paletteEntries.get(entryIndex).important) {
				holder.typeButton.setText("連続");
				holder.typeButton.setTextColor(context.getResources().getColor(R.color.superBlue));
				holder.typeButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
			} else {
				holder.typeButton.setText("階段");
				holder.typeButton.setTextColor(context.getResources().getColor(R.color.superWhite));
				holder.typeButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
			}
			holder.typeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int k = (Integer) v.getTag();
					// An index held in a tag can outlast a deletion, so taps whose index is out of
					// range are ignored.
					if ((k >= 0) && (k < app.mapControl.paletteTileProvider.palettes.paletteEntries.size())) {
						((PaletteViewActivity) context).hideKeyboard();
						if (!app.mapControl.paletteTileProvider.palettes.paletteEntries.get(k).important) {
							app.mapControl.paletteTileProvider.palettes.paletteEntries.get(k).important = true;
						} else {
							app.mapControl.paletteTileProvider.palettes.paletteEntries.get(k).important = false;
						}
						dataChanged = true;
						((PaletteViewActivity) context).refreshList();
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Writes the same keys that loadPreferences reads; apply() commits in the background.
	 */
	void savePreferences() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
		editor.putInt("PaletteViewController.sorttype", sortType);
		editor.putBoolean("PaletteViewController.sortdirection", sortAscending);
		editor.apply();
	}

	/**
	 * Flips the entry's visited flag and swaps the button image in place, without rebuilding the
	 * list.
	 */
	void onCheckClicked(View v) {
		int k = (Integer) v.getTag();
		((PaletteViewActivity) context).hideKeyboard();
		BitmapDrawable bd = null;
		if (app.mapControl.paletteTileProvider.palettes.paletteEntries.get(k).visited) {
			bd = new BitmapDrawable(context.getResources(), uncheckedBitmap);
			((ImageButton) v).setBackground(bd);
			app.mapControl.paletteTileProvider.palettes.paletteEntries.get(k).visited = false;
		} else {
			bd = new BitmapDrawable(context.getResources(), checkedBitmap);
			((ImageButton) v).setBackground(bd);
			app.mapControl.paletteTileProvider.palettes.paletteEntries.get(k).visited = true;
		}
		dataChanged = true;
	}

	@Override
	public int getPositionForSection(int section) {
		// Sections are numbered 0 to 100. For 51 rows, section 50 gives (50*50)/100 = 25; section
		// 0 and any negative section give 0, and sections above 100 are clamped.
		int maxSections = 100;
		int cnt = getCount();
		// On an empty list the section number is returned as the position.
		if (cnt == 0) {
			return section;
		}
		if (section > maxSections) section = maxSections;
		int retv = 0;
		if (section > 0) {
			retv = (cnt - 1) * section / maxSections;
			if (retv < 0) retv = 0;
		}
		return retv;
	}

	@Override
	public int getSectionForPosition(int position) {
		int cnt = getCount();
		if (cnt == 0) {
			return position;
		}
		int maxSections = 100;
		// Integer division scales position into 0..100. For 51 rows, position 25 gives 2500/51 =
		// 49.
		int retv = maxSections * position / cnt;
		// The result is capped at maxSections, the top of the section range.
		if (retv > maxSections) {
			retv = maxSections;
		}
		return retv;
	}

	@Override
	public Object[] getSections() {
		return SectionLabels.sections;
	}

	/**
	 * Fresh IntWrapper copies are made so sorting reorders only visibleItems.
	 */
	void sortItems() {
		visibleItems.clear();
		// Indices are copied into fresh IntWrapper objects, so sorting never reorders
		// sourceItems.
		if (sourceItems.size() == 0) {
			for (int i = 0; i < app.mapControl.paletteTileProvider.palettes.paletteEntries.size(); i++) {
				visibleItems.add(new IntWrapper(i));
			}
		} else {
			for (int i = 0; i < sourceItems.size(); i++) {
				visibleItems.add(new IntWrapper(sourceItems.get(i).value));
			}
		}
		// Names are compared with String.compareTo, which is case-sensitive and follows UTF-16
		// code units; descending order swaps the operands.
		if (sortType == SORT_BY_NAME) {
			Collections.sort(visibleItems, new Comparator<IntWrapper>() {
				@Override
				public int compare(IntWrapper g1, IntWrapper g2) {
					if (sortAscending) {
						return app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g1.value).name.compareTo(app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g2.value).name);
					} else {
						return app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g2.value).name.compareTo(app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g1.value).name);
					}
				}
			});
		} else if (sortType == SORT_BY_TIME) {
			Collections.sort(visibleItems, new Comparator<IntWrapper>() {
				@Override
				public int compare(IntWrapper g1, IntWrapper g2) {
					// Equal timestamps return 0 in either direction, and Collections.sort is
					// stable, so ties keep their source order.
					if (app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g1.value).timestamp == app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g2.value).timestamp) {
						return 0;
					} else {
						if (sortAscending) {
							return (app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g1.value).timestamp < app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g2.value).timestamp) ? -1 : 1;
						} else {
							return (app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g1.value).timestamp > app.mapControl.paletteTileProvider.palettes.paletteEntries.get(g2.value).timestamp) ? -1 : 1;
						}
					}
				}
			});
		}
	}

}
