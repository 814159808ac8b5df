/*
 * Backs a list with one row per track point, showing a checkbox, the point number with a
 * stop/resume label, altitude, cumulative distance, speed, and either an absolute or an elapsed
 * time. The lists tracks, checked, distances and segmentNumbers run in parallel by point index;
 * after tracks changes, the caller rebuilds them with computeDistances, clearChecks and
 * rebuildSegmentNumbers. Tapping a checkbox toggles its entry and pushes the checks to the map
 * markers and the select-menu label of the owning MapsActivity. It also implements fast-scroll
 * sections on a fixed 0–100 scale.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Flag bit 1 marks a resume point and bit 2 marks a stop point, both here and in the rows drawn by
 * getView.
 */
public class SegmentListAdapter extends BaseAdapter implements SectionIndexer {
	private Context context = null;
	private SuperDemApplication app = null;
	GeoCalculator geo = new GeoCalculator();
	private com.cyratix.superdem.UnitFormatter units = com.cyratix.superdem.UnitFormatter.getInstance();
	boolean enabled = false;
	int lastIndex = 0;
	/**
	 * Point data for the rows; getCount and every row lookup index into this list.
	 */
	ArrayList<TrackPoint> tracks = new ArrayList<TrackPoint>();
	int anchorIndex = -1;
	boolean absoluteTimes = true;
	ArrayList<Integer> segmentNumbers = new ArrayList<Integer>();

	/**
	 * Checkbox state per row; selectRange and countChecked read it, and getView draws an icon only
	 * for indexes it covers.
	 */
	ArrayList<Boolean> checked = new ArrayList<Boolean>();
	ArrayList<Double> distances = new ArrayList<Double>();
	/**
	 * Index of the highlighted row, or -1 for none.
	 */
	int selectedRow = -1;
	Bitmap checkedIcon = null;
	Bitmap uncheckedIcon = null;

	public SegmentListAdapter(Context context, boolean defaultChecked) {
		this.context = context;

		// The context must be a MapsActivity, since the cast here and the calls in onCheckClicked
		// depend on it.
		app = (SuperDemApplication)((MapsActivity) context).getApplication();

		checkedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.aaa);
		uncheckedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.path4);

		// At construction tracks is still empty, so both choices leave checked empty.
		initChecks(defaultChecked);
	}
	/**
	 * Rebuilds cumulative distance from point 0, so it can be called again after an edit. Empty
	 * tracks still get a single 0.0. Example: legs of 100 m and 150 m give 0, 100, 250, but if
	 * point 1 is a stop they give 0, 100, 100.
	 */
	void computeDistances(){
		distances.clear();
		distances.add(0.0);
		double distance = 0;
		if(tracks.size() > 1) {
			for (int index = 1; index < tracks.size(); ++index) {
				// flag bit 2 marks a stop point; no distance is added from it to the next point
				if((tracks.get(index - 1).flags & 2) != 2) {
					distance += geo.distanceByMethod(tracks.get(index - 1).latitude, tracks.get(index - 1).longitude, tracks.get(index).latitude, tracks.get(index).longitude, 2);
				}
				distances.add(distance);
			}
		}
	}

	/**
	 * Number of true entries; for example, checks of true, false, true give 2.
	 */
	int countChecked(){
		int res = 0;
		for(int index = 0; index < checked.size(); ++index){
			if(checked.get(index)){
				++res;
			}
		}

		return res;
	}
	void initChecks(boolean defaultChecked){
		if(!defaultChecked){
			clearChecks();
		}
	}

	/**
	 * A stop point stays in its own segment, and the next point starts a new one. For example,
	 * flags 0, 2, 0, 2, 0 give segments 0, 0, 1, 1, 2.
	 */
	void rebuildSegmentNumbers(){
		segmentNumbers.clear();
		int segmentNumber = 0;
		for(int index = 0; index < tracks.size(); ++index){
			segmentNumbers.add(segmentNumber);
			if((tracks.get(index).flags & 2) == 2){
				++segmentNumber;
			}
		}
	}

	void clearChecks(){
		checked.clear();
		for(int count  = 0; count < tracks.size(); ++count){
			checked.add(false);
		}
	}

	void savePreferences(){
		PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit().apply();
	}

	void onCheckClicked(View v){
		// The tag holds the row index that getView set on this button, so the same view works
		// after recycling.
		int pos = ((Integer) v.getTag());

		if(uncheckedIcon != null && checkedIcon != null){
			if(pos >= 0 && pos < tracks.size()) {
				if (checked.get(pos) == true) {
					BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), uncheckedIcon);
					((ImageButton) v).setBackground(bitmapDrawable);
					checked.set(pos, false);
				} else {
					BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), checkedIcon);
					((ImageButton) v).setBackground(bitmapDrawable);
					checked.set(pos, true);
				}
				// The full parallel lists go to the map so its markers match the new check state.
				app.mapControl.updateMarkers(tracks, checked);
				((MapsActivity) context).trackEditor.updateSelectMenuLabel();
			}
		}
	}

	public int getCount() {
		return tracks.size();
	}

	public Object getItem(int index) {
		return null; 
	}

	public long getItemId(int index) {
		return index; 
	}

	@Override 
	public int getPositionForSection(int sectionIndex) { 
		// Maps a section on the 0–100 scale to a row by (count−1)·section/100. For example, 501
		// rows and section 50 give row 250; sections above 100 clamp to the last row, and negative
		// ones give 0. An empty list returns the section unchanged.
		int maxSections = 100; 
		int itemCount = getCount(); 
		if(itemCount == 0){
			return sectionIndex;
		}
		if(sectionIndex > maxSections){
			sectionIndex = maxSections;
		}
		int res = 0; 
		if(sectionIndex > 0) { 
			res = (itemCount-1) * sectionIndex/maxSections; 
			if(res < 0) { 
				res = 0; 
			} 
		} 
		return res; 
	}

	/**
	 * The reverse scale is 100*row/count, capped at 100. Example: 500 rows and row 250 give
	 * 50. With 10 rows, row 9 gives 90.
	 */
	@Override 
	public int getSectionForPosition(int itemIndex) { 
		int maxSections = 100; 
		int res = 0; 
		int itemCount = getCount(); 
		if(itemCount == 0){
			return itemIndex;
		}
		res = maxSections * itemIndex/itemCount; 
		if(res > maxSections) { 
			res = maxSections; 
		} 
		return res; 
	}

	@Override 
	public Object[] getSections() { 
		return SectionLabels.sections; 
	}

	public View getView(int index, View itemView, ViewGroup parent) {
		final Activity activity = (Activity)context; 
		if(index < 0 || index >= tracks.size()) {
			return itemView;
		}
		TrackSegAdapter.ViewHolder holder = null;

		if(itemView == null) {
			// there is no recycled view available so inflate a new one 
			itemView = activity.getLayoutInflater().inflate(R.layout.tracksegviewitem_layout, null);
			holder = new TrackSegAdapter.ViewHolder();
			holder.checkBox = (ImageButton)itemView.findViewById(R.id.tracksegviewCheck);
			holder.numberText = (TextView)itemView.findViewById(R.id.tracksegviewNum);
			holder.altitudeText = (TextView)itemView.findViewById(R.id.tracksegviewAlt);
			holder.distanceText = (TextView)itemView.findViewById(R.id.tracksegviewDist);
			holder.speedText = (TextView)itemView.findViewById(R.id.tracksegviewSpeed);
			holder.dateText = (TextView)itemView.findViewById(R.id.tracksegviewDate);
			itemView.setTag(holder);
		} 
		else { 
			// view was recycled, retrieve the records 
			holder = (TrackSegAdapter.ViewHolder)itemView.getTag();
		}

		if(index >= 0 && index < checked.size()){
			BitmapDrawable bitmapDrawable;
			if(checked.get(index) == true){
				bitmapDrawable = new BitmapDrawable(context.getResources(), checkedIcon);
			}
			else{
				bitmapDrawable = new BitmapDrawable(context.getResources(), uncheckedIcon);
			}
			holder.checkBox.setBackground(bitmapDrawable);
		}

		// The tag and listener are reset on every bind, so a recycled button always acts on its
		// current row.
		holder.checkBox.setTag(index);

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckClicked(v);
			}
		});

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		// Times are shown in the device's time zone, while Locale.US keeps the digits and
		// separators fixed.
		dateFormat.setTimeZone(TimeZone.getDefault());
		String dateString = dateFormat.format(new Date(tracks.get(index).time));

		holder.dateText.setTypeface(Typeface.DEFAULT);
		String segmentNumName = "";

		// Both bits set is tested first, so that combined label wins over the single stop or
		// resume labels.
		if((tracks.get(index).flags & 3) == 3){
			segmentNumName = "" + String.format(Locale.US, "%04d", index + 1)
					+ "\n" + "(" + "\u518d\u958b\u30fb\u505c\u6b62" + ")";
		}
		else if((tracks.get(index).flags & 2) == 2){
			segmentNumName = "" + String.format(Locale.US, "%04d", index + 1)
					+ "\n" + "(" + "\u505c\u6b62" + ")";
		}
		else if((tracks.get(index).flags & 1) == 1){
			segmentNumName = "" + String.format(Locale.US, "%04d", index + 1)
					+ "\n" + "(" + "\u518d\u958b" + ")";
		}
		else{
			segmentNumName = "" + String.format(Locale.US, "%04d", index + 1);
		}
		holder.numberText.setText(segmentNumName);

		final LinearLayout row = (LinearLayout)itemView.findViewById(R.id.tracksegviewrow);

		if(selectedRow == index) {
			row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
		}
		else{
			row.setBackgroundColor(Color.TRANSPARENT);
		}

		String altitude = "";
		// Altitudes at or below -9999 count as missing and are shown as dashes.
		if(tracks.get(index).altitude > -9999) {
			altitude =  "" + String.format(Locale.US,"%.0f", units.convertAltitude(tracks.get(index).altitude, 1)) + units.altitudeUnit("m");
		}
		else{
			altitude = altitude + "----m";
		}
		holder.altitudeText.setText(altitude);

		String distance = "";
		if(index < distances.size()){
			// Under 1000 m the value is shown as whole metres; under 100 km as km with one
			// decimal; otherwise as whole km. For example, 1234 m shows as 1.2 and 250000 m as
			// 250, before unit conversion.
			if(distances.get(index) < 1000) {
				distance += String.format(Locale.US, "%.0f", units.convertDistance(distances.get(index), 1)) + units.distanceUnit("m");
			}
			else if(distances.get(index) < 100000){
				distance += String.format(Locale.US, "%2.1f",units.convertDistance(distances.get(index) /1000.0, 0)) + units.distanceUnit("km");
			}
			else{
				distance += String.format(Locale.US, "%3d", (int)units.convertDistance(distances.get(index) / 1000.0, 0)) + units.distanceUnit("km");
			}
		}
		holder.distanceText.setText(distance);
		String speed = "";
		if(tracks.get(index).speed > -999){
			// Speed in m/s is multiplied by 3.6; for example, 10 m/s shows as 36km/h. Values at or
			// below -999 show dashes.
			speed += String.format(Locale.US, "%.0f",  tracks.get(index).speed * 3600.0 / 1000.0);
			speed += "km/h";
		}
		else{
			speed += "----km/h";
		}
		holder.speedText.setText(speed);
		if(absoluteTimes) {
			holder.dateText.setText(dateString);
		}
		else if(tracks.size() > 0) {
			// Elapsed time is measured from the first point, so row 0 always shows a zero
			// duration.
			String elapsedTime = FileNames.formatDuration(tracks.get(index).time - tracks.get(0).time);
			holder.dateText.setText(elapsedTime);
		}

		return itemView;
	} 

	/**
	 * Only the first two checked rows count. Everything between them becomes checked, and later
	 * checks are left as they are. For example, checks at 3, 7 and 9 check rows 3 through 7. With
	 * fewer than two checks, last stays -1 and nothing changes.
	 */
	void selectRange(){
		int first = -1;
		int last = -1;

		for(int index = 0; index < checked.size(); ++index) {
			if (checked.get(index) == true) {
				if (first == -1) {
					first = index;
				} else {
					if (last == -1) {
						last = index;
					}
				}
			}
		}
		// check everything between the first two checked rows
		if(first < last){
			for(int index = first; index <= last; ++index){
				checked.set(index, true);
			}
		}
	}
}
