/*
 * List adapter that flattens the map menu sections into one list of rows, with each section header
 * followed by its items, in a sorted section order. updateItemCount totals the items and rebuilds
 * the sorted order through refreshRows. It must be called again after the menu sections change,
 * because getCount and rowAt rely on both results. getView maps a row to a section and item with
 * rowAt, inflates a header or item layout, and marks the current map's item or an enabled layer in
 * bold with a prefix.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyratix.superdem.FileNames.IntPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SectionListAdapter extends BaseAdapter{

    private Context context = null;
    private SuperDemApplication app = null;
    private int itemCount = 0;
    int selectedIndex = -1;
    /**
     * Section indexes in display order, filled by refreshRows.
     */
    ArrayList<IntWrapper> rows = new ArrayList<>();

    public SectionListAdapter(Context context_, SuperDemApplication app_){
        context = context_;
        app = app_;
        updateItemCount();
    }

    /**
     * An out-of-range section index counts as having no items.
     */
    private int sectionItemCount(int s){
        if(s>=0&&s<app.mapControl.mapInfoStore.menuSections.size()){
            return app.mapControl.mapInfoStore.menuSections.get(s).items.size();
        }
        return 0;
    }

    /**
     * Walks the sorted sections, counting one header row plus one row per item. Example: order
     * [2,0] with 3 and 1 items gives row 0 → (2,-1), row 3 → (2,2), row 4 → (0,-1) and row 5 →
     * (0,0); any row past the end gives (-1,-1).
     */
    public IntPair rowAt(int row){
        int pos = 0;
        for(int i=0; i<rows.size(); i++){
            if(pos==row){
                return new IntPair(rows.get(i).value,-1);
            }
            pos++;
            int itemCount = sectionItemCount(rows.get(i).value);
            for(int j=0; j<itemCount; j++){
                if(pos==row){
                    return new IntPair(rows.get(i).value,j);
                }
                pos++;
            }
        }
        return new IntPair(-1,-1);
    }

    void updateItemCount(){
        itemCount = 0;
        for(int i=0; i<app.mapControl.mapInfoStore.menuSections.size(); i++){
            itemCount += app.mapControl.mapInfoStore.menuSections.get(i).items.size();
        }
        refreshRows();
    }

    void refreshRows(){
        // Both positions are looked up for the current mapId and used inside the comparator to
        // move that map's section forward.
        final IntPair position = app.mapControl.mapInfoStore.findGroupPositionOfEntry(app.mapControl.mapId);
        final IntPair groupPos = app.mapControl.mapInfoStore.getGroupPosition(app.mapControl.mapId);
        rows.clear();
        for(int i=0; i<app.mapControl.mapInfoStore.menuSections.size(); i++){
            rows.add(new IntWrapper(i));
        }
        Collections.sort(rows, new Comparator<IntWrapper>() {
            @Override
            public int compare(IntWrapper a, IntWrapper b) {
                final boolean aIsRegion = app.mapControl.mapInfoStore.menuSections.get(a.value).limited;
                final boolean bIsRegion = app.mapControl.mapInfoStore.menuSections.get(b.value).limited;
                int aCode = app.mapControl.mapInfoStore.menuSections.get(a.value).groupId;
                int bCode = app.mapControl.mapInfoStore.menuSections.get(b.value).groupId;
                int aOrder = app.mapControl.mapInfoStore.menuSections.get(a.value).categoryIndex;
                int bOrder = app.mapControl.mapInfoStore.menuSections.get(b.value).categoryIndex;
                // A value of 32766 in groupId or categoryIndex becomes -3, the smallest key, and
                // such a section also skips the 16384 shift below.
                if(aCode==32766) aCode = -3;
                if(bCode==32766) bCode = -3;
                if(aOrder==32766) aOrder = -3;
                if(bOrder==32766) bOrder = -3;
                // A value that equals the current map's position becomes -2, so it sorts right
                // after the 32766 values.
                if(aCode==position.first) aCode = -2;
                if(bCode==position.first) bCode = -2;
                if(aOrder==groupPos.first) aOrder = -2;
                if(bOrder==groupPos.first) bOrder = -2;
                // Sections not marked limited are shifted by 16384, which places them after every
                // limited section with ordinary values.
                if(!aIsRegion&&(aCode!=-3)){
                    aCode += 16384;
                    aOrder += 16384;
                }
                if(!bIsRegion&&(bCode!=-3)){
                    bCode += 16384;
                    bOrder += 16384;
                }
                aCode += 3;
                aOrder += 3;
                bCode += 3;
                bOrder += 3;
                // The order is weighted by 32768, so categoryIndex decides first and groupId
                // breaks ties. Example: a limited section with order 5 and group 7 gives
                // 10+8*32768 = 262154; the same section unlimited gives 16394+16392*32768.
                return aCode+aOrder*32768-(bCode+bOrder*32768);
            }
        });
    }

    @Override
    public int getCount() {
        // One row for each section header plus the item total cached by updateItemCount.
        return itemCount+app.mapControl.mapInfoStore.menuSections.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){

        Activity activity = (Activity)context;
        IntPair pos = rowAt(position);
        if(pos.second==-1){
            // An invalid position returns the passed view unchanged, and that view may be null.
            if(pos.first<0||pos.first>=app.mapControl.mapInfoStore.menuSections.size()) return view;
            // Limited sections and 32766 sections use the region header layout.
            if(app.mapControl.mapInfoStore.menuSections.get(pos.first).limited||
                    app.mapControl.mapInfoStore.menuSections.get(pos.first).groupId==32766){
                view = activity.getLayoutInflater().inflate(R.layout.dropdownmaplistselectoritem_region,null);
            }else {
                view = activity.getLayoutInflater().inflate(R.layout.dropdownmaplistselectoritem_section,null);
            }
            TextView sectionTitleView = (TextView) view.findViewById(R.id.dropdownmaplistselectorSectionTitle);
            String sectionTitle = app.mapControl.mapInfoStore.menuSections.get(pos.first).label;
            sectionTitleView.setText(sectionTitle);
        }else{
            if(pos.first<0||pos.first>=app.mapControl.mapInfoStore.menuSections.size()) return view;
            if(pos.second<0||pos.second>=app.mapControl.mapInfoStore.menuSections.get(pos.first).items.size()) return view;
            // A new view is inflated on every call; the passed view is not reused.
            view = activity.getLayoutInflater().inflate(R.layout.dropdownmaplistselectoritem_blank,null);
            TextView itemTitleView = (TextView)view.findViewById(R.id.dropdownmaplistselectorItemTitle);
            String itemTitle = "";
            // In 32766 sections an item is bold and prefixed with ● when the map store's layer at
            // its layerIndex is enabled. A layerIndex beyond the map store returns the blank item
            // with no title.
            if(app.mapControl.mapInfoStore.menuSections.get(pos.first).groupId==32766){
                final int layerIndex = app.mapControl.mapInfoStore.menuSections.get(pos.first).items.get(pos.second).layerIndex;
                if(layerIndex>=app.mapStore.maps.size()) return view;
                if(!app.mapStore.maps.get(layerIndex).enabled){
                    itemTitle = app.mapControl.mapInfoStore.menuSections.get(pos.first).items.get(pos.second).label;
                    itemTitleView.setText(itemTitle);
                    return view;
                }
                itemTitleView.setTypeface(Typeface.DEFAULT_BOLD);
                itemTitle="●"+app.mapControl.mapInfoStore.menuSections.get(pos.first).items.get(pos.second).label;
            }else{
                // In other sections, only the item whose layerIndex equals the current mapId is
                // shown bold with a triangle prefix.
                if(app.mapControl.mapInfoStore.menuSections.get(pos.first).items.get(pos.second).layerIndex != app.mapControl.mapId){
                    itemTitle = app.mapControl.mapInfoStore.menuSections.get(pos.first).items.get(pos.second).label;
                    itemTitleView.setText(itemTitle);
                    return view;
                }

                itemTitleView.setTypeface(Typeface.DEFAULT_BOLD);
                itemTitle="\u25b6\ufe0e"+app.mapControl.mapInfoStore.menuSections.get(pos.first).items.get(pos.second).label;
            }
            itemTitleView.setText(itemTitle);
        }

        return view;

    }
}
