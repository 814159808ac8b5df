/*
 * Supplies list rows, one per TrackPoint in points, each showing a flag label, altitude, distance
 * from the first point, speed, and either clock time or time since the first point. checked,
 * cumulativeDistances and sectionStarts are parallel lists indexed by point position. After points
 * changes, callers must run clearChecks and computeCumulativeDistances before the list redraws,
 * because getView reads checked.get(position) without its own range check. Row check buttons call
 * onCheckClicked, which flips the entry and tells the owning TrackSegViewActivity to refresh its
 * label. The SectionIndexer methods map positions onto 101 percentage buckets for fast scrolling.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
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

public class TrackSegAdapter extends BaseAdapter implements SectionIndexer {

	private Context context=null;
	private SuperDemApplication app = null;
    GeoCalculator distanceCalc = new GeoCalculator();
	private UnitFormatter units = UnitFormatter.getInstance();

	boolean checkable=false;
	int checkedCount = 0;

	ArrayList<TrackPoint> points=new ArrayList<TrackPoint>();

	int lastSelected = -1;

    /**
     * True shows each point's formatted date and time; false shows the time elapsed since point 0.
     */
    boolean showTime = true;
    
    static class ViewHolder {
    	ImageButton checkBox;
		TextView numberText,altitudeText,distanceText,speedText,dateText;
	}

    /**
     * Entry i counts the points before i that carry flag bit 2; buildSectionIndex fills it.
     */
    ArrayList<Integer> sectionStarts=new ArrayList<>();
    /**
     * One entry per point, same index as points; getView and onCheckClicked index it directly.
     */
    ArrayList<Boolean> checked=new ArrayList<>();

	ArrayList<Double> cumulativeDistances=new ArrayList<>();
    
    /**
     * Entry i is the distance in metres from point 0 to point i. A leg that starts at a point with
     * flag bit 2 adds nothing. Example: legs of 100 and 50 with point 1 flagged gives [0, 100,
     * 100]. The list is rebuilt, so it can run again after the points change.
     */
    void computeCumulativeDistances(){
    	cumulativeDistances.clear();
    	cumulativeDistances.add(0d);
    	if(points.size()>1) {
			double acc=0;
			for (int i = 1; i< points.size(); i++) {

				if((points.get(i-1).flags & 2) != 2)
				acc += distanceCalc.distanceByMethod(points.get(i - 1).latitude, points.get(i - 1).longitude, points.get(i).latitude, points.get(i).longitude, 2);

				cumulativeDistances.add(acc);
			}
		}
	}

	/**
	 * context is cast to TrackSegViewActivity here and in onCheckClicked, so it must be that
	 * activity. Both icon bitmaps are decoded once and reused for every row.
	 */
	public TrackSegAdapter(Context context, boolean checkable) {

		this.context = context;
        app = (SuperDemApplication)(((TrackSegViewActivity)context).getApplication());



        checkedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.superdem_check);
        uncheckedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.superdem_uncheck);

        initChecks(checkable);

    }

	/**
	 * Counts the true entries in checked with one full pass.
	 */
	int countChecked(){
	    int cnt=0;
        for(int i=0;i<checked.size();i++){
            if(checked.get(i)) cnt++;
        }
        return cnt;
    }
    void initChecks(boolean checkable){

        if(!checkable)
			clearChecks();

    }
    /**
     * Example: flags [0, 2, 0, 2, 0] give [0, 0, 1, 1, 2]. Each point's entry is added before the
     * point's own bit 2 is tested, so a flagged point keeps the count from before it.
     */
    void buildSectionIndex(){
        sectionStarts.clear();
        int j=0;
        for(int i=0;i<points.size();i++){

            sectionStarts.add(j);
			if((points.get(i).flags & 2) == 2) j++;
        }
    }


    /**
     * Resizes checked to exactly points.size(), all false. This keeps getView from indexing past
     * the end after points grows.
     */
    void clearChecks(){
        checked.clear();
        for(int i=0;i<points.size();i++){
            checked.add(false);
        }
    }
    void commitPreferences() {
        AppContext ctx = AppContext.getInstance();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getContext());
        settings.edit().apply();
    }
    Bitmap checkedIcon=null;
    Bitmap uncheckedIcon=null;
    void onCheckClicked(View v) {
        // The tag is the row position that getView stores on the button; out-of-range tags are
        // ignored.
        int ci=(Integer)v.getTag();
        if(ci<0 || ci>=points.size()) return;
        if(checked.get(ci)) {
            BitmapDrawable chkd = new BitmapDrawable(context.getResources(), uncheckedIcon);
            ((ImageButton) v).setBackground(chkd);
            checked.set(ci, false);
        }else{
            BitmapDrawable chkd = new BitmapDrawable(context.getResources(), checkedIcon);
            ((ImageButton) v).setBackground(chkd);
            checked.set(ci,true);
        }

        ((TrackSegViewActivity)context).updateToggleLabel();
    }
    // Checks every row between the first two checked rows.
    void fillCheckRange(){
        int c1=-1,c2=-1;
        for(int i=0;i<checked.size();i++){
            if(checked.get(i).booleanValue()){

                if(c1==-1) c1=i;
                else if(c2==-1) c2=i;
            }
        }
        // With fewer than two checked rows, c2 stays -1, so nothing changes. Example: checks at 3
        // and 7 make rows 3 to 7 checked, and any checks after row 7 remain as they were.
        if(c1<c2) {
            for (int i = c1; i <= c2; i++) {

                checked.set(i, true);
            }
        }
    }


	@Override
	public int getCount() {
        return points.size();

	}

	@Override
	public Object getItem(int position) {
		// Returns no item, so callers read points directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

        Activity a = (Activity)context;

        // An out-of-range position returns convertView as given, which may be null.
        if(position<0||position>=points.size()) return rowView;

		// New rows get a ViewHolder stored as the row tag, so recycled rows skip the view lookups.
		if (rowView == null) {
			LayoutInflater inflater = ((Activity) a).getLayoutInflater();
			rowView = inflater.inflate(R.layout.tracksegviewitem_layout, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
            viewHolder.checkBox = (ImageButton)rowView.findViewById(R.id.tracksegviewCheck);
			viewHolder.numberText = (TextView) rowView.findViewById(R.id.tracksegviewNum);
			viewHolder.altitudeText = (TextView) rowView.findViewById(R.id.tracksegviewAlt);
			viewHolder.distanceText = (TextView) rowView.findViewById(R.id.tracksegviewDist);
			viewHolder.speedText = (TextView) rowView.findViewById(R.id.tracksegviewSpeed);
			viewHolder.dateText = (TextView) rowView.findViewById(R.id.tracksegviewDate);
			rowView.setTag(viewHolder);
		}
			ViewHolder holder = (ViewHolder) rowView.getTag();

            if (checked.get(position).booleanValue()){

                BitmapDrawable chkd = new BitmapDrawable(context.getResources(), checkedIcon);
                holder.checkBox.setBackground(chkd);

            }else {

                BitmapDrawable chkd = new BitmapDrawable(context.getResources(), uncheckedIcon);
                holder.checkBox.setBackground(chkd);

            }
        // The tag and listener are reset on every bind because a recycled button would otherwise
        // report its old position.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckClicked(v);
                }
           });

        Locale l=Locale.US;

        // The US locale keeps digits ASCII; the time is shown in the device's default zone.
        SimpleDateFormat sd0 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",l);
			
			sd0.setTimeZone(TimeZone.getDefault());
        String dateStr = sd0.format(new Date(points.get(position).time));
        holder.dateText.setTypeface(Typeface.DEFAULT);

        // The branch order matters: a value with both bits set must be caught before the
        // single-bit tests. Numbers are 1-based and padded to four digits, e.g. position 41 shows
        // "0042".
        if((points.get(position).flags & 3) == 3){
            holder.numberText.setText(""+String.format(l,"%04d",1+position)+"\n(再開・停止)");
        }else if((points.get(position).flags & 2) == 2){
            holder.numberText.setText(""+String.format(l,"%04d",1+position)+"\n(停止)");
        }else if((points.get(position).flags & 1) == 1){
            holder.numberText.setText(""+String.format(l,"%04d",1+position)+"\n(再開)");
        }else{
            holder.numberText.setText(""+String.format(l,"%04d",1+position));
        }

			LinearLayout row = (LinearLayout) rowView.findViewById(R.id.tracksegviewrow);
			// Only the row at highlightIndex gets the amber background; every other row is reset
			// to 0, so a recycled row does not keep a stale highlight.
			if(highlightIndex==position){
				row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));

			}else{
				row.setBackgroundColor(0);
			}


			String altStr="";
				// Altitudes of -9999 or below count as missing and show dashes.
				if(points.get(position).altitude>-9999)
					altStr = String.format(l,"%.0f",units.convertAltitude(points.get(position).altitude,1))+units.altitudeUnit("m");
				else
					altStr = "----"+units.altitudeUnit("m");
		
			holder.altitudeText.setText(altStr);
			
			String distStr="";
			// The guard leaves the text empty when cumulativeDistances is shorter than points.
			// There are three tiers: under 1000 m in whole metres; under 100000 m in km with one
			// decimal (12345 becomes "12.3"); otherwise whole km (123456 becomes "123").
			if(position<cumulativeDistances.size()) {
				if(cumulativeDistances.get(position)<1000) {
					distStr = String.format(l,"%.0f",units.convertDistance(cumulativeDistances.get(position),1)) + units.distanceUnit("m");
				}else if(cumulativeDistances.get(position)<100000){
					distStr = "" + String.format(l,"%2.1f",units.convertDistance(cumulativeDistances.get(position)/1000.0,0)) + units.distanceUnit("km");
				}else{
					distStr = "" + String.format(l,"%3d",(int)units.convertDistance(cumulativeDistances.get(position)/1000.0, 0)) + units.distanceUnit("km");
				}
			}
			holder.distanceText.setText(distStr);
			
			
			String speedStr ="";
			// Speed is multiplied by 3600/1000 before the km/h unit, so 10 becomes 36; values of
			// -999 or below show dashes.
			if(points.get(position).speed>-999){
				speedStr = String.format(l,"%.0f",units.convertDistance(points.get(position).speed*3600d/1000d,0))+units.distanceUnit("km/h");
			}else{
				speedStr = "----"+units.distanceUnit("km/h");
			}
			
			holder.speedText.setText(speedStr);

			if (showTime ) {
				(holder.dateText).setText(dateStr);
			} else {
				// Elapsed time is this point's time minus point 0's time.
				if(points.size()>0){
					(holder.dateText).setText(FileNames.formatDuration(points.get(position).time-points.get(0).time));
				}
			}

		
		return rowView;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// With no items, the section index is returned unchanged.
		if (getCount() == 0) return sectionIndex;
        if (sectionIndex > 100) sectionIndex = 100;

        int position = 0;

        // Negative sections fall through to position 0. Example: 1000 items and section 50 give
        // 999*50/100 = 499.
        if (sectionIndex > 0) {
            int nItems = getCount();

            // Map the section (0-100) to an item position
            position = (nItems-1) * sectionIndex / 100;

            if (position < 0) position = 0;
        }
        return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		// With no items, the position is returned unchanged.
		if (getCount() == 0) return position;
		int nItems = getCount();
		int nSections = 100;

        // Integer scaling to 0 to 100, capped at 100. For example, position 500 of 1000 items
        // gives section 50.
        int sectionIndex = 100 * position / nItems;
        if (sectionIndex > nSections) sectionIndex = nSections;

        return sectionIndex;
	}

	@Override
	public Object[] getSections() {

		return SectionLabels.sections;

	}
    /**
     * -1 matches no row, so no row is highlighted.
     */
    int highlightIndex=-1;

}
