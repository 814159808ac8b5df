/*
 * Backs the saved-profile list. It turns every profile, or only the subset in allItems, into
 * visibleItems of profile indices and orders them by name, time, point count or distance. Each row
 * is then bound to its profile. Name, time and size sorts finish at once on the calling thread.
 * Distance sorts copy visibleItems onto a background HandlerThread, and sorted is set only when a
 * finish runnable puts the result in place and saves preferences. A profile's dirty flag serves as
 * its checked mark for batch deletion.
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
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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
 * List adapter for saved profiles. Each row is a IntWrapper whose value is an index into
 * app.profileManager.profiles, so a row position and a profile index differ once the list is
 * sorted or filtered.
 */
public class ProfileDataListAdapter extends BaseAdapter implements SectionIndexer
{
	/**
	 * Must be a ProfileDataViewActivity, because the adapter casts it to that class throughout.
	 */
	Context context = null;
	SuperDemApplication app = null;

	/**
	 * Codes held in sortType; saveSortPreferences stores them, and sortItems branches on them.
	 */
	int sortByTime = 0;
	int sortByName = 1;
	int sortBySize = 2;
	int sortByLocation = 3;
	int sortByCenter = 4;

	String[] sortLabels = new String[] {"時刻順", "名前順", "サイズ順", "現在位置", "中心から"};
	String[] sortArrows = new String[] {"▼", "▲"};
	int sortTypeCount = 4;

	boolean selectionChanged = false;
	int anchorPosition = 0;

	/**
	 * Row order as shown; each value is a profile index. The finish runnables replace this list
	 * outright.
	 */
	ArrayList<IntWrapper> visibleItems = new ArrayList<IntWrapper>();


	int sortType = sortByTime;
	boolean sortAscending = false;

	/**
	 * When empty, sortItems lists every profile; otherwise it lists only these profile indices.
	 */
	ArrayList<IntWrapper> allItems = new ArrayList<IntWrapper>();

	/**
	 * Decoded once in the constructor, then wrapped in a new BitmapDrawable each time a row is
	 * bound or toggled.
	 */
	Bitmap checkedBitmap = null;
	Bitmap uncheckedBitmap = null;

	GeoCalculator geoCalculator = new GeoCalculator();

	/**
	 * Row buttons ignore taps while this is false, because a background sort may still be
	 * sorting a copy of visibleItems.
	 */
	public boolean sorted = false;
	/**
	 * -1 means no scroll is pending; a finish runnable consumes any other value after a background
	 * sort.
	 */
	public int pendingScrollPosition = -1;

	/**
	 * A HandlerThread handles posted runnables one at a time in post order, so two background
	 * sorts never run at once.
	 */
	private HandlerThread sortThread;
	private Handler sortHandler;

	/**
	 * The sort thread is started before loadSortPreferences because a distance sort posts to
	 * sortHandler straight away.
	 */
	public ProfileDataListAdapter(Context context, boolean scrollToLocation)
	{
		this.context = context;
		this.app = (SuperDemApplication)((ProfileDataViewActivity)context).getApplication();

		checkedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkedicon_sq_black);
		uncheckedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uncheckedicon_sq_black);

		sortThread = new HandlerThread("sortThread");
		sortThread.start();
		// getLooper needs the thread already started, so this must follow start.
		sortHandler = new Handler(sortThread.getLooper());

		loadSortPreferences(scrollToLocation);
	}

	// the owning activity ends sortThread from onDestroy
	void quitSortThread()
	{
		sortThread.quit();
	}

	static class ProfileItemViewHolder
	{
		TextView titleView;
		TextView dateView;
		TextView sizeView;
		ImageButton checkButton;
		Button actionButton;
	}

	/**
	 * which is a profile index, not a row position.
	 */
	void confirmDeleteItem(int which)
	{
		String message = app.profileManager.profiles.get(which).name + "を削除してよろしいですか?";
		// Copied to a final local, because inside the listener the parameter named which is the
		// dialog button, not the profile.
		final int item = which;

		new AlertDialog.Builder(context, R.style.StandardAlertDialog)
				.setTitle("見通しの削除")
				.setMessage(message)
				.setPositiveButton("はい", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						app.profileManager.remove(item, true);
						((ProfileDataViewActivity) context).reapplySearch();
					}
				})
				.setNegativeButton("いいえ", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				}).show();
	}

	void confirmDeleteChecked()
	{
		String message;
		// No dialog appears when nothing is checked.
		int totalChecked = countChecked();

		if (totalChecked > 0)
		{
			message = String.format(Locale.US, "%d", totalChecked) + "個の見通しを削除してよろしいですか?";

			new AlertDialog.Builder(context, R.style.StandardAlertDialog)
					.setTitle("見通しの削除")
					.setMessage(message)
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								ArrayList<String> deletedIds = new ArrayList<String>();
								// Going from the end keeps the indices not yet visited valid: with
								// A and C of [A,B,C] checked, index 2 is removed, then index 0.
								for(int i = app.profileManager.profiles.size() - 1; i >= 0; --i)
								{
									if(app.profileManager.profiles.get(i).dirty)
									{
										app.profileManager.remove(i, false);
									}
								}
								// The list is saved once after the batch. Each deletion above
								// passes false, while a single deletion passes true.
								app.profileManager.save();
								((ProfileDataViewActivity)context).reapplySearch();
							}
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					}).show();
		}
	}

	/**
	 * Maps a profile index to its row position. A miss returns 0, the same as the first row.
	 */
	int indexOfItem(int which)
	{
		for(int i = 0; i < visibleItems.size(); ++i)
		{
			if(visibleItems.get(i).value == which)
			{
				return i;
			}
		}

		return 0;
	}

	/**
	 * Counts checked profiles across every profile, including ones hidden by a filter, which the
	 * batch delete also removes.
	 */
	int countChecked()
	{
		int result = 0;

		for(int i = 0; i < app.profileManager.profiles.size(); ++i)
		{
			if(app.profileManager.profiles.get(i).dirty) ++result;
		}

		return result;
	}

	@Override
	public int getCount()
	{
		// The count always matches visibleItems, so every row position is backed by an entry.
		return visibleItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Treats section as a percentage of the list: with 11 rows, section 50 gives 50 * 10 / 100 =
	 * 5. Sections above 100 are capped at 100, and an empty list returns section unchanged.
	 */
	@Override
	public int getPositionForSection(int section)
	{
		int result = 0;
		int maxValue = getCount();

		if(maxValue == 0) return section;

		if(section > 100) section = 100;

		if(section > 0)
		{
			result = section * (maxValue - 1) / 100;
		}

		if(result < 0) result = 0;

		return result;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		int result = 0;
		int maxValue = getCount();

		if(maxValue == 0) return position;

		// The inverse mapping: with 11 rows, position 5 gives 500 / 11 = 45.
		result = position * 100 / maxValue;

		if(result > 100)
		{
			result = 100;
		}

		return result;
	}

	@Override
	public Object[] getSections()
	{
		return SectionLabels.sections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		ProfileItemViewHolder holder;
		Activity act = (Activity)context;

		// A position outside visibleItems returns convertView as it was, without binding.
		if(position < 0 || position >= visibleItems.size())
		{
			return vi;
		}

		// Converts the row position to the profile index that all lookups below use.
		int profileIndex = visibleItems.get(position).value;

		if(vi == null)
		{
			LayoutInflater inflater = act.getLayoutInflater();
			vi = inflater.inflate(R.layout.profiledataviewitem_layout, null);

			holder = new ProfileItemViewHolder();
			holder.checkButton = (ImageButton) vi.findViewById(R.id.profiledataviewCheck);
			holder.titleView = (TextView) vi.findViewById(R.id.profiledataviewTitle);
			holder.dateView = (TextView) vi.findViewById(R.id.profiledataviewDate);
			holder.sizeView = (TextView) vi.findViewById(R.id.profiledataviewSize);
			holder.actionButton = (Button) vi.findViewById(R.id.profiledataviewButton);

			vi.setTag(holder);
		}
		else
		{
			holder = (ProfileItemViewHolder) vi.getTag();
		}

		BitmapDrawable drawable;

		if (app.profileManager.profiles.get(profileIndex).dirty)
		{
			drawable = new BitmapDrawable(context.getResources(), checkedBitmap);
		}
		else
		{
			drawable = new BitmapDrawable(context.getResources(), uncheckedBitmap);
		}

		holder.checkButton.setBackground(drawable);
		// The tag holds the profile index, so toggleChecked reaches the right profile whatever the
		// row's position.
		holder.checkButton.setTag(profileIndex);

		// The listener is set again on each bind because a recycled view may have shown another
		// profile.
		holder.checkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Ignores taps while a background sort is still running.
				if(!sorted) return;

				toggleChecked(view);
			}
		});

		// Formats the time in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());

		String timeStampString = sdf.format(new Date(app.profileManager.profiles.get(profileIndex).time));

		holder.titleView.setTypeface(Typeface.DEFAULT);
		holder.dateView.setTypeface(Typeface.DEFAULT);
		holder.sizeView.setTypeface(Typeface.DEFAULT);

		holder.titleView.setText(app.profileManager.profiles.get(profileIndex).name);

		holder.sizeView.setText(String.format(Locale.US, "%d", app.profileManager.profiles.get(profileIndex).points.size()) + "ポイント");

		holder.dateView.setText("" + timeStampString);

		holder.actionButton.setTag(profileIndex);

		holder.actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(!sorted) return;

				// This is a profile index, not a row position.
				int index = (Integer)view.getTag();
				((ProfileDataViewActivity)act).showItemMenu(index);
			}
		});

		return vi;
	}

	/**
	 * Clears sorted and any pending scroll, then reads the saved type and direction. With nothing
	 * stored, the list is sorted by time, newest first.
	 */
	void loadSortPreferences(boolean scrollToCurrentLocation)
	{
		sorted = false;
		pendingScrollPosition = -1;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		sortType = sp.getInt("ProfileViewController.sorttype", sortByTime);
		sortAscending = sp.getBoolean("ProfileViewController.sortdirection", false);

		if(!scrollToCurrentLocation)
		{
			// Checked marks are kept only when the list is opened to scroll to a location.
			uncheckAll();
		}

		sortItems();
	}

	void uncheckAll()
	{
		for(int i = 0; i < app.profileManager.profiles.size(); ++i)
		{
			app.profileManager.profiles.get(i).dirty = false;
		}
	}

	void saveSortPreferences()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		SharedPreferences.Editor editor = sp.edit();

		editor.putInt("ProfileViewController.sorttype", sortType);
		editor.putBoolean("ProfileViewController.sortdirection", sortAscending);
		editor.apply();
	}

	/**
	 * Changes only the stored type; the stored direction is left as it was.
	 */
	void resetSortType()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		SharedPreferences.Editor editor = sp.edit();

		editor.putInt("ProfileViewController.sorttype", sortByTime);
		editor.apply();
	}

	/**
	 * Swaps the button's image directly instead of rebinding the whole list.
	 */
	void toggleChecked(View checkButton)
	{
		int index = (Integer)checkButton.getTag();

		((ProfileDataViewActivity)context).hideKeyboardAndClearFocus();

		if(app.profileManager.profiles.get(index).dirty)
		{
			BitmapDrawable uncheckedDrawable = new BitmapDrawable(context.getResources(), uncheckedBitmap);
			((ImageButton)checkButton).setBackground(uncheckedDrawable);
			app.profileManager.profiles.get(index).dirty = false;
		}
		else
		{
			BitmapDrawable checkedDrawable = new BitmapDrawable(context.getResources(), checkedBitmap);
			((ImageButton)checkButton).setBackground(checkedDrawable);
			app.profileManager.profiles.get(index).dirty = true;
		}

		selectionChanged = true;
	}

	/**
	 * Rebuilds visibleItems and sorts it. Name, time and size sorts finish here, while location
	 * and center sorts hand a copy to sortThread and return early.
	 */
	void sortItems()
	{
		// For background sorts, the runnable's constructor copies this unsorted list, so rows keep
		// build order until the finish runnable swaps in the result.
		visibleItems.clear();

		if(allItems.size() == 0)
		{
			for(int i = 0; i < app.profileManager.profiles.size(); ++i)
			{
				visibleItems.add(new IntWrapper(i));
			}
		}
		else
		{
			for(int i = 0; i < allItems.size(); ++i)
			{
				// New wrappers are made, so visibleItems shares no IntWrapper objects with
				// allItems.
				visibleItems.add(new IntWrapper(allItems.get(i).value));
			}
		}

		if(sortType == sortByName)
		{
			Collections.sort(visibleItems, new Comparator<IntWrapper>()
			{
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs)
				{
					if(sortAscending)
					{
						// String.compareTo orders by UTF-16 code units, so the order is
						// case-sensitive.
						return app.profileManager.profiles.get(lhs.value).name.compareTo(app.profileManager.profiles.get(rhs.value).name);
					}
					else
					{
						return app.profileManager.profiles.get(rhs.value).name.compareTo(app.profileManager.profiles.get(lhs.value).name);
					}
				}
			});
		}
		else if(sortType == sortByTime)
		{
			Collections.sort(visibleItems, new Comparator<IntWrapper>()
			{
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs)
				{
					// Equal times give 0 first. After that, >= acts as >: ascending, compare(5, 3)
					// returns 1, putting 3 first; descending, 5 <= 3 is false, so it returns -1
					// and 5 comes first.
					if(app.profileManager.profiles.get(lhs.value).time == app.profileManager.profiles.get(rhs.value).time) return 0;

					if(sortAscending)
					{
						return (app.profileManager.profiles.get(lhs.value).time >= app.profileManager.profiles.get(rhs.value).time) ? 1 : -1;
					}
					else
					{
						return (app.profileManager.profiles.get(lhs.value).time <= app.profileManager.profiles.get(rhs.value).time) ? 1 : -1;
					}
				}
			});
		}
		else if(sortType == sortBySize)
		{
			Collections.sort(visibleItems, new Comparator<IntWrapper>()
			{
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs)
				{
					// Same scheme as the time sort, applied to point counts.
					if(app.profileManager.profiles.get(lhs.value).points.size() == app.profileManager.profiles.get(rhs.value).points.size()) return 0;

					if(sortAscending)
					{
						return (app.profileManager.profiles.get(lhs.value).points.size() >= app.profileManager.profiles.get(rhs.value).points.size()) ? 1 : -1;
					}
					else
					{
						return (app.profileManager.profiles.get(lhs.value).points.size() <= app.profileManager.profiles.get(rhs.value).points.size()) ? 1 : -1;
					}
				}
			});
		}
		else if(sortType == sortByLocation)
		{
			double originLat = 0.0;
			double originLon = 0.0;

			// The origin is the map center when autoRotate is off and the tracked position when it
			// is on.
			if(!app.settings.autoRotate)
			{
				originLat = app.mapControl.centerLat;
				originLon = app.mapControl.centerLng;
			}
			else
			{
				originLat = app.positionTracker.lat;
				originLon = app.positionTracker.lon;
			}

			((ProfileDataViewActivity) context).menuBar.setProgressVisible(true);

			// Time stays the stored sort type until the finish runnable saves the real one.
			resetSortType();
			// The finish runnable undoes this with unlockOrientation.
			ChoiceDialog.lockOrientation((ProfileDataViewActivity)context);

			// Distance sorting runs in the background; completion is handled by the runnable
			sortHandler.post(new DistanceSortRunnable(this, originLat, originLon));
			// Returning here skips setting sorted and saving; the finish runnable does both.
			return;
		}
		else if(sortType == sortByCenter)
		{
			double originLat = app.mapControl.centerLat;
			double originLon = app.mapControl.centerLng;

			((ProfileDataViewActivity) context).menuBar.setProgressVisible(true);

			resetSortType();
			ChoiceDialog.lockOrientation((ProfileDataViewActivity)context);

			sortHandler.post(new ProfileCenterSortRunnable(this, originLat, originLon));
			return;
		}
		else
		{
			// An unknown sortType leaves rows in build order, saves nothing and leaves sorted
			// unchanged.
			return;
		}

		// Reached only by the name, time and size sorts, which have already finished.
		sorted = true;
		saveSortPreferences();
	}
}
