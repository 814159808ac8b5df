/*
 * Shows the map info store's menu groups as one flat list: each group is a section header row
 * followed by one row per entry. A list position resolves to a group and child pair, with child -1
 * for a header. getCount adds the cached entry total to the group count, so updateItemCount must
 * run after the groups change. The section indexer maps positions onto a 0–100 percentage scale,
 * and the row at selectedPosition is highlighted.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

public class MapSourceAdapter extends BaseAdapter implements SectionIndexer {

	private Context context=null;
	private SuperDemApplication app=null;
	private int itemCount=0;
	int selectedPosition=-1;
	public MapSourceAdapter(Context context_){
		context=context_;
		// The context must be a MapSourceSelectorViewActivity, or this cast throws.
		app=(SuperDemApplication)((MapSourceSelectorViewActivity)context).getApplication();
		updateItemCount();
	}
	private int getGroupChildCount(int groupPosition){
		if (groupPosition<0 || groupPosition>=app.mapControl.mapInfoStore.menuGroups.size()) return 0;
		return app.mapControl.mapInfoStore.menuGroups.get(groupPosition).entries.size();
	}
	/**
	 * Counts a header and then its children for each group in turn. With groups of 2 and 3
	 * entries: 0→(0,-1), 1→(0,0), 3→(1,-1), 5→(1,1). A position past the end gives (-1,-1).
	 */
	public FileNames.IntPair resolvePosition(int position) {
		int i=0;
		for (int groupIndex=0;groupIndex<app.mapControl.mapInfoStore.menuGroups.size();groupIndex++){
			if (i==position) return (new FileNames.IntPair(groupIndex,-1));
			i++;
			for (int childIndex=0,cnt=getGroupChildCount(groupIndex);childIndex<cnt;childIndex++) {
				if (i==position)return new FileNames.IntPair(groupIndex,childIndex);
				i++;
			}
		}
		return new FileNames.IntPair(-1,-1);	
	}
	void updateItemCount(){
		itemCount=0;
		for (int pos=0;pos<app.mapControl.mapInfoStore.menuGroups.size();pos++) {
			itemCount+=app.mapControl.mapInfoStore.menuGroups.get(pos).entries.size();
		}	
	}
	@Override
	public int getCount() {
		return itemCount+app.mapControl.mapInfoStore.menuGroups.size();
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
	 * The section is clamped to 100, and the result is (count−1)*section/100, with section 0
	 * giving 0. For example, count 51 and section 50 give 25.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		int count=getCount();
		if (count==0)return sectionIndex;
		if (sectionIndex>100)sectionIndex=100;
		int ret=(sectionIndex>0?count-1:0)*sectionIndex/100;
		if (ret<0) return 0;
		return ret;
	}

	/**
	 * position*100/count, capped at 100; for example, count 51 and position 25 give 49.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int count=getCount();
		if (count==0)return position;
		int ret=position*100/count;
		return ret>100?100:ret;
	}

	@Override
	public Object[] getSections() {
		return SectionLabels.sections;
	}

	/**
	 * A new row is inflated on each call. A position that does not resolve to a valid group or
	 * entry returns convertView as passed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Activity activity=(Activity)context;
		FileNames.IntPair resolved=resolvePosition(position);
		if (resolved.second==-1) {
			// это заголовок секции
			if (resolved.first>=0 && resolved.first<app.mapControl.mapInfoStore.menuGroups.size()) {
				convertView=activity.getLayoutInflater().inflate(R.layout.mapsourceselectorviewitem_section,null);
				TextView sectionTitle=(TextView)convertView.findViewById(R.id.mapsourceselectorItemSectionTitle);
				sectionTitle.setText(app.mapControl.mapInfoStore.menuGroups.get(resolved.first).name);	
			}
		} else {
			if (resolved.first>=0 && resolved.first<app.mapControl.mapInfoStore.menuGroups.size()) {
				if (resolved.second>=0 && resolved.second<app.mapControl.mapInfoStore.menuGroups.get(resolved.first).entries.size()) {
					convertView=activity.getLayoutInflater().inflate(R.layout.mapsourceselectorviewitem_blank,null);
					TextView cityTitle=(TextView)convertView.findViewById(R.id.mapsourceselectorItemTitle);
					cityTitle.setText(app.mapControl.mapInfoStore.menuGroups.get(resolved.first).entries.get(resolved.second).second);
					RelativeLayout cityRow=(RelativeLayout)convertView.findViewById(R.id.mapsourceselectorItemRow);
					if (selectedPosition==position)
						cityRow.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
					else
						cityRow.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		return convertView;
	}
}
