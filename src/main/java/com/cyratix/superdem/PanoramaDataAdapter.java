/*
 * Lists saved panorama entries from the shared app.panoramas.items, with each row reached through
 * visibleItems, a list of indices into that shared list. loadPreferences restores the stored sort
 * type and direction, optionally clears the check marks, and calls sortItems. sortItems rebuilds
 * visibleItems from baseItems, or from every item when baseItems is empty. It sorts in place for
 * name, time, altitude and sky time, and posts a task to its own HandlerThread for the two
 * distance orders. getView tags the check and action buttons with the item index, so click
 * handlers and delete dialogs act on items, not rows. The ready flag, cleared by loadPreferences
 * and set after an in-place sort, gates those clicks.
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
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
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
 * List adapter over app.panoramas.items. Rows go through visibleItems, whose IntWrapper.index
 * points into panoramas.items, so a row position and an item index differ after filtering or
 * sorting.
 */
public class PanoramaDataAdapter extends BaseAdapter implements SectionIndexer {
    Context context = null;
    SuperDemApplication app = null;

	private UnitFormatter helper = UnitFormatter.getInstance();
    /**
     * Sort type codes; each value is also the position of its label in sortLabels.
     */
    int SORT_BY_TIME = 0;
	int SORT_BY_NAME = 1;
    int SORT_BY_ALTITUDE = 2;
	int SORT_BY_SKY_TIME = 3;
    int SORT_BY_CURRENT_POSITION = 4;
    int SORT_BY_CENTER = 5;
    String[] sortLabels = { "時刻順","名前順",  "標高順", "天体時刻順", "現在位置", "中心から"};
    String[] sortArrows = { "▼",  "▲"  };
    int sortTypeCount = 5;

    /**
     * Set by onCheckToggled whenever a check mark flips; nothing in this class clears it.
     */
    boolean changed = false;
    int selectedIndex = 0;

    /**
     * Current row order. sortItems rebuilds it, and the two distance sorts reorder a copy on
     * sortThread that their done tasks put in place.
     */
    ArrayList<IntWrapper> visibleItems = new ArrayList<>();
    /**
     * Starts as time order but is overwritten from shared preferences in loadPreferences.
     */
    int sortType = SORT_BY_TIME;
    boolean sortAscending = false;
    /**
     * When non-empty, sortItems draws its rows from these item indices instead of from every item,
     * so an empty list means no filter.
     */
    ArrayList<IntWrapper> baseItems = new ArrayList<>();

	static class ViewHolder {
		TextView titleView;
        TextView dateView;
        TextView altitudeView;
        TextView groundView;
        TextView distanceView;
        TextView astroView;
        ImageButton checkButton;
        Button button1;
        Button button2;
        Button button3;
        Button button4;
	}
	/**
	 * Decoded once in the constructor; each bind and toggle wraps one in a new BitmapDrawable.
	 */
	Bitmap checkedBitmap = null;
	Bitmap uncheckedBitmap = null;

	GeoCalculator distanceCalculator = new GeoCalculator();

    /**
     * Row clicks do nothing while this is false. pendingPosition is reset to -1 on each
     * loadPreferences.
     */
    public boolean ready = false;
	public int pendingPosition = -1;

    /**
     * Background looper that runs the distance sort tasks, so those sorts do not block the UI
     * thread.
     */
    private HandlerThread sortThread;
    private Handler sortHandler;

    /**
     * context must be a PanoramaDataActivity, because it is cast to one here and throughout. The
     * sort thread is started before loadPreferences because sortItems may post to sortHandler
     * right away.
     */
    public PanoramaDataAdapter(Context context, boolean keepChecked) {
    	super();
    	this.context = context;
        this.app = (SuperDemApplication)((PanoramaDataActivity)context).getApplication();

		checkedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkbox16);
        uncheckedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.emptycheckbox16);

        sortThread = new HandlerThread("sortThread");
        sortThread.start();
        sortHandler = new Handler(sortThread.getLooper());

        loadPreferences(keepChecked);
    }

    // the owning activity ends sortThread from onDestroy
    void quitSortThread() {
        sortThread.quit();
    }

    /**
     * position is an index into panoramas.items, as carried in the row button tags, not a list
     * position.
     */
    void showDeleteDialog(final int position) {
        String file = app.panoramas.items.get(position).name;
        String msg = file + "を削除してよろしいですか?";
        new AlertDialog.Builder(context, R.style.StandardAlertDialog).setTitle("パノラマ展望図の削除").
                setMessage(msg).
                setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is removed and the index saved before reapplySearch, so the
                        // rebuilt rows never hold the removed index.
                        app.panoramas.removeEntry(position);
                        app.panoramas.saveIndex();
                        ((PanoramaDataActivity)context).reapplySearch();
                    }
                }).
                setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    void showDeleteCheckedDialog() {
        int count = countChecked();
        if(count > 0) {
            // Locale.US keeps the count in ASCII digits whatever the device locale is.
            String filesFmt = String.format(Locale.US, "%d", count);
            String msg = filesFmt + "個のパノラマ展望図を削除してよろしいですか?";
            new AlertDialog.Builder(context, R.style.StandardAlertDialog).setTitle("パノラマ展望図の削除").
                    setMessage(msg).
                    setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<Integer> positions = new ArrayList<>();
                            // Walks backwards so that removing entry i does not shift the
                            // unvisited lower entries. With 2 and 5 checked, 5 goes first and 2
                            // still refers to the same item.
                            for (int i = app.panoramas.items.size() - 1; i >= 0; i--) {
                                if ((app.panoramas.items.get(i)).checked) {
                                    app.panoramas.removeEntry(i);
                                }
                            }
                            app.panoramas.saveIndex();
                            ((PanoramaDataActivity)context).reapplySearch();
                        }
                    }).
                    setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * Finds the row whose item index equals id. When no row matches it returns 0, so a missing id
     * lands on the first row.
     */
    int findPositionById(int id) {
    	for(int i = 0; i < visibleItems.size(); i++) {
    		IntWrapper testRef = visibleItems.get(i);
    		if(testRef.value == id) {
    			return i;
    		}
    	}
    	return 0;
    }

    int countChecked() {
    	int count = 0;
    	for(int i = 0; i < app.panoramas.items.size(); i++) {
    		if((app.panoramas.items.get(i)).checked) {
    			count++;
    		}
    	}
    	return count;
    }

    @Override
    public int getCount() {
        // When visibleItems is empty the count falls back to the full item list. getView, however,
        // only builds rows for positions inside visibleItems.
        ArrayList list = (visibleItems.size() > 0)? visibleItems : app.panoramas.items;
    	return list.size();
    }

    @Override
    public long getItemId(int position) {
    	// The id is just the row position. getItem returns null, so row data is reached only
    	// through visibleItems.
    	return position;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
	public Object[ ] getSections() {
		return SectionLabels.sections;
	}

    @Override
	public int getPositionForSection(int sectionIndex) {
		// Treats sections as percentages of the list: the section is capped at 100 and mapped
		// linearly onto positions 0..count-1. With 51 rows, section 50 gives 50*50/100 = 25. An
		// empty list returns the section unchanged.
		int section = sectionIndex;
		int count = getCount();
		if(count == 0) {
			return section;
		}
		if(section > 100) {
			section = 100;
		}
		int position = 0;
		if(section > 0) {
			position = (section * (count - 1)) / 100;
			if(position < 0) {
				position = 0;
			}
		}
		return position;
	}

    @Override
	public int getSectionForPosition(int position) {
		int count = getCount();
		if(count == 0) {
			return position;
		}
		// Inverse of getPositionForSection, capped at the last section label. With 200 rows,
		// position 150 gives 150*100/200 = 75.
		int section = (position * 100) / count;
	    if(section >= getSections().length - 1) {
	    	section = getSections().length - 1;
	    }
	    return section;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Activity activity = (Activity) context;
        // Positions outside visibleItems get convertView back unchanged and unbound.
        if (position < 0 || position >= visibleItems.size()) {
            return convertView;
        }
        // From here on, index is a position in app.panoramas.items, not a row position.
        final int index = visibleItems.get(position).value;
        ViewHolder viewHolder;
    	// A new row is inflated and its views are cached in a ViewHolder tag. Recycled rows reuse
    	// the cached views, so every field below must be rebound each time.
    	if(convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.panoramadataviewitem_layout, null);
            // set up the ViewHolder
            viewHolder = new ViewHolder();

            viewHolder.checkButton = (ImageButton) convertView.findViewById(R.id.panoramadataCheck);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.panoramadataTitle);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.panoramadataDate);
            viewHolder.altitudeView = (TextView) convertView.findViewById(R.id.panoramadataAlt);
            viewHolder.groundView  = (TextView) convertView.findViewById(R.id.panoramadataGround);
            viewHolder.distanceView = (TextView) convertView.findViewById(R.id.panoramadataDist);
            viewHolder.astroView = (TextView) convertView.findViewById(R.id.panoramadataAstro);
            viewHolder.button1 = (Button) convertView.findViewById(R.id.panoramadataButton);
            viewHolder.button2 = (Button) convertView.findViewById(R.id.panoramadataButton2);
            viewHolder.button3 = (Button) convertView.findViewById(R.id.panoramadataButton3);
            viewHolder.button4 = (Button) convertView.findViewById(R.id.panoramadataButton4);
        	
            convertView.setTag(viewHolder);
    	} else {
    		// recover the ViewHolder
        	viewHolder = (ViewHolder)convertView.getTag();
    	}

        Drawable d;
        if (app.panoramas.items.get(index).checked) {
        	d = new BitmapDrawable(context.getResources(), checkedBitmap);
        } else {
        	d = new BitmapDrawable(context.getResources(), uncheckedBitmap);
        }
        viewHolder.checkButton.setBackground(d);
        // The item index rides on the button itself, so the toggle still hits the right item after
        // the row is recycled. The listener is replaced on every bind.
        viewHolder.checkButton.setTag(index);
        viewHolder.checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ready) {
					return;
				}
				onCheckToggled(v);
			}

		});
        

        // set time strings
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        // Times appear in the device's default time zone.
        sdf.setTimeZone(TimeZone.getDefault());
        String timeString = sdf.format(new Date(app.panoramas.items.get(index).time));
        viewHolder.titleView.setTypeface(Typeface.DEFAULT);
        viewHolder.dateView.setTypeface(Typeface.DEFAULT);
        viewHolder.altitudeView.setTypeface(Typeface.DEFAULT);
        viewHolder.groundView.setTypeface(Typeface.DEFAULT);
        viewHolder.distanceView.setTypeface(Typeface.DEFAULT);
        viewHolder.astroView.setTypeface(Typeface.DEFAULT);
        viewHolder.titleView.setText(app.panoramas.items.get(index).name);
        // Height above ground is position.z minus the stored ground height, run through the unit
        // helper and rounded to a whole number.
        String aboveGroundString = String.format(Locale.US, "%.0f", helper.convertAltitude((app.panoramas.items.get(index).position.z - app.panoramas.items.get(index).ground), 1)) + helper.altitudeUnit("m");
        viewHolder.altitudeView.setText(aboveGroundString);
        String altitudeString = String.format(Locale.US, "%.0f", helper.convertAltitude(app.panoramas.items.get(index).ground, 1)) + helper.altitudeUnit("m");
        viewHolder.groundView.setText(altitudeString);
        // The stored distance is divided by 1000 before conversion, so 12345 becomes 12.345 and
        // prints as "12" with the km-based unit.
        String distanceString = String.format(Locale.US, "%.0f", helper.convertDistance(app.panoramas.items.get(index).distance / 1000.0, 0)) + helper.distanceUnit("km");
        viewHolder.distanceView.setText(distanceString);
        // Defaults to empty so that a recycled row shows no sky time for entries without the astro
        // flag.
        String astroTimeString = "";
        if (app.panoramas.items.get(index).astro) {
            // This pattern splits the date and the time onto two lines, with a space before the
            // time.
            sdf = new SimpleDateFormat("yyyy/MM/dd'\n 'HH:mm:ss", Locale.US);
            astroTimeString = "天体時刻\n " + sdf.format(new Date(app.panoramas.items.get(index).astroTime));

        }
        viewHolder.astroView.setText(astroTimeString);
        viewHolder.dateView.setText(""+ timeString);
        // All four buttons carry the same item index and open the same showItemActions call.
        viewHolder.button1.setTag(index);
        viewHolder.button2.setTag(index);
        viewHolder.button3.setTag(index);
        viewHolder.button4.setTag(index);
        viewHolder.button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ready) {
                    return;
                }
                int pos = (int) v.getTag();
                ((PanoramaDataActivity) activity).showItemActions(pos);
            }
        });
        viewHolder.button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ready) {
                    return;
                }
                int pos = (int) v.getTag();
                ((PanoramaDataActivity) activity).showItemActions(pos);
            }
        });
        viewHolder.button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ready) {
                    return;
                }
                int pos = (int) v.getTag();
                ((PanoramaDataActivity) activity).showItemActions(pos);
            }
        });
        viewHolder.button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ready) {
                    return;
                }
                int pos = (int) v.getTag();
                ((PanoramaDataActivity) activity).showItemActions(pos);
            }
        });

		return convertView;
    }

	void loadPreferences(boolean keepChecked) {
    	// Rows stay inert until a sort completes; for the distance sorts that happens only after
    	// the background task.
    	ready = false;
    	pendingPosition = -1;
        // Preferences are read through AppContext rather than through the adapter's context.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        sortType = preferences.getInt("PanoramaDataController.sorttype", SORT_BY_TIME);
        sortAscending = preferences.getBoolean("PanoramaDataController.sortdirection", false);

        // Without keepChecked, every check mark on the shared items is reset before sorting.
        if(!keepChecked) {
            clearChecked();
        }
		sortItems();
	}

	void clearChecked() {
        for (int i = 0; i < app.panoramas.items.size(); i++) {
            (app.panoramas.items.get(i)).checked = false;
        }
	}

	void saveSortPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PanoramaDataController.sorttype", sortType);
        editor.putBoolean("PanoramaDataController.sortdirection", sortAscending);
        // Called only after an in-place sort, so the stored sort type is always one of the four
        // synchronous orders.
        editor.apply();
	}

	/**
	 * Stores time order but leaves the direction alone. The distance sorts call it, so a later
	 * loadPreferences falls back to time order instead of restarting a distance sort.
	 */
	void resetSortPreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("PanoramaDataController.sorttype", SORT_BY_TIME);
		editor.apply();
	}

	void onCheckToggled(View v) {
		// The tag is the item index set in getView.
		Integer index = (Integer)v.getTag();
		((PanoramaDataActivity)context).hideKeyboard();
        // The background image and the item's checked field are flipped together, so the row
        // matches the data without a rebind.
        if((app.panoramas.items.get(index)).checked) {
            Drawable d = new BitmapDrawable(context.getResources(), uncheckedBitmap);
            ((ImageButton)v).setBackground(d);
            (app.panoramas.items.get(index)).checked = false;
        }
        else {
            Drawable d = new BitmapDrawable(context.getResources(), checkedBitmap);
            ((ImageButton)v).setBackground(d);
            (app.panoramas.items.get(index)).checked = true;
        }
        changed = true;
	}

	void sortItems() {
		// Fresh IntWrapper copies are used so that sorting visibleItems never reorders baseItems.
		visibleItems.clear();
		if (baseItems.size() == 0) {
			for(int i = 0; i < app.panoramas.items.size(); i++) {
				visibleItems.add(new IntWrapper(i));
			}
		} else {
            for(int i = 0; i < baseItems.size(); i++) {
                IntWrapper eg = baseItems.get(i);
                visibleItems.add(new IntWrapper(eg.value));
            }
		}

		// Name order uses String.compareTo; descending order just swaps the operands.
		if(sortType == SORT_BY_NAME) {
			Collections.sort(visibleItems, new Comparator<IntWrapper>() {
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs) {
					if(sortAscending) {
						return app.panoramas.items.get(lhs.value).name.compareTo(
								app.panoramas.items.get(rhs.value).name);
					}
					return app.panoramas.items.get(rhs.value).name.compareTo(
							app.panoramas.items.get(lhs.value).name);
				}
			});
		} else if(sortType == SORT_BY_TIME) {
			// Equal times compare as 0; otherwise ascending returns 1 when lhs is later, and
			// descending returns 1 when lhs is earlier.
			Collections.sort(visibleItems, new Comparator<IntWrapper>() {
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs) {
					if(app.panoramas.items.get(lhs.value).time ==
							app.panoramas.items.get(rhs.value).time) {
						return 0;
					}
					if(sortAscending) {
						return (app.panoramas.items.get(lhs.value).time >=
								app.panoramas.items.get(rhs.value).time)? 1 : -1;
					}
					return (app.panoramas.items.get(lhs.value).time <=
							app.panoramas.items.get(rhs.value).time)? 1 : -1;
				}
			});
		} else if(sortType == SORT_BY_ALTITUDE) {
			// Altitude order uses the absolute position.z, not the height above ground shown in
			// the row.
			Collections.sort(visibleItems, new Comparator<IntWrapper>() {
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs) {
					if(app.panoramas.items.get(lhs.value).position.z ==
							app.panoramas.items.get(rhs.value).position.z) {
						return 0;
					}
					if(sortAscending) {
						return !(app.panoramas.items.get(lhs.value).position.z <
								app.panoramas.items.get(rhs.value).position.z)? 1 : -1;
					}
					return !(app.panoramas.items.get(lhs.value).position.z >
							app.panoramas.items.get(rhs.value).position.z)? 1 : -1;
				}
			});
		} else if(sortType == SORT_BY_SKY_TIME) {
			// Same scheme as time order, applied to astroTime.
			Collections.sort(visibleItems, new Comparator<IntWrapper>() {
				@Override
				public int compare(IntWrapper lhs, IntWrapper rhs) {
					if(app.panoramas.items.get(lhs.value).astroTime ==
							app.panoramas.items.get(rhs.value).astroTime) {
						return 0;
					}
					if(sortAscending) {
						return (app.panoramas.items.get(lhs.value).astroTime >=
								app.panoramas.items.get(rhs.value).astroTime)? 1 : -1;
					}
					return (app.panoramas.items.get(lhs.value).astroTime <=
							app.panoramas.items.get(rhs.value).astroTime)? 1 : -1;
				}
			});
		} else if(sortType == SORT_BY_CURRENT_POSITION) {
            double gpxLat;
            double gpxLon;
            // The reference point is the map center when autoRotate is off, and the tracked
            // position otherwise.
            if(!app.settings.autoRotate) {
                // location feature is off: use map center as position
                gpxLat = app.mapControl.centerLat;
                gpxLon = app.mapControl.centerLng;
            } else {
                gpxLat = app.positionTracker.lat;
                gpxLon = app.positionTracker.lon;
            }

            ((PanoramaDataActivity)context).menuBar.setBusy(true);
						resetSortPreference();
						ChoiceDialog.lockOrientation((PanoramaDataActivity)context);
						sortHandler.post(new PanoramaDistanceSortTask(this, gpxLat, gpxLon));
			return;
		} else if(sortType == SORT_BY_CENTER) {
			// Always measured from the map center, whatever autoRotate is set to.
			double gpxLat = app.mapControl.centerLat;
			double gpxLon = app.mapControl.centerLng;
			((PanoramaDataActivity) context).menuBar.setBusy(true);
			resetSortPreference();
			ChoiceDialog.lockOrientation((PanoramaDataActivity) context);
			sortHandler.post(new PanoramaCenterSortTask(this, gpxLat, gpxLon));
			return;
		} else {
			// Any other sort type leaves ready false and saves nothing.
			return;
		}

        // Only the four synchronous orders reach here, with visibleItems already in final order.
        ready = true;
        saveSortPreferences();
	}
}
