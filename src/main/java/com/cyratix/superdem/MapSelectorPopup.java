/*
 * Shows a drop-down list of map menu sections from the app's map info store in a popup placed
 * above an anchor view, and reports the tapped row to a PropListener. The constructor inflates the
 * layout and attaches a SectionListAdapter built from the application. setPopupVisible(true) shows
 * the popup at half the screen height and, if selectedId was set, scrolls once to the matching
 * row. A tap in a section whose group id is 32766 reports that row's layerIndex through
 * onStrengthChosen. Any other valid tap reports the row's entryId through onMuxChosen, and every
 * tap then closes the popup.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

public class MapSelectorPopup extends PopupWindow  
{  
    private Context context;  
    private View anchor;  
    private ListView listView;  
    private SectionListAdapter adapter; // custom adapter to handle sections and rows 
    
    private PropListener listener = null;  
    private SuperDemApplication app = null;
    private View contentView = null;
    
    /**
     * Layer index to scroll to the next time the popup is shown, or -1 for none. scrollToSelected
     * resets it to -1 once it finds a match, so each value set scrolls only once.
     */
    int selectedId = -1;
  
    public MapSelectorPopup(Context context_, View anchor_, SuperDemApplication application)   
    {
        super(context_);
        context = context_;
        anchor = anchor_;
        adapter = null;
        app = application;
        // initView builds the adapter from app and inflates through context, so both must be
        // assigned before this call.
        initView();  
    }  
  
    private void dismissIfShowing()  
    {  
        if (this.isShowing())   
        {  
            this.dismiss();  
        }  
    }  
  
    private void initView()  
    {  
        LayoutInflater inflator = (LayoutInflater) context  
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        contentView = inflator.inflate(R.layout.dropdownmaplistselector_layout, null);  
  
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_popup));  
  
        listView = (ListView) contentView.findViewById(R.id.centerMapListView);  
        adapter = new SectionListAdapter(context, app);  
        listView.setAdapter(adapter);  
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()   
        {  
            @Override  
            public void onItemClick(AdapterView<?> adapterView, View view,  
                    int position, long id)   
            {
            	// rowAt gives a section index in x and a row index in y. Both are bounds-checked
            	// against the map info store sections before use.
            	FileNames.IntPair item = adapter.rowAt(position);
                int sectionIndex = item.first, rowIndex = item.second;

            	if(sectionIndex >= 0 && rowIndex >= 0 && sectionIndex < app.mapControl.mapInfoStore.menuSections.size() && rowIndex < app.mapControl.mapInfoStore.menuSections.get(sectionIndex).items.size())
            	{
            		if(app.mapControl.mapInfoStore.menuSections.get(sectionIndex).groupId == 32766)
            		{
            			// listener is called without a null check, so setListener must run before
            			// the user can tap a row.
            			listener.onStrengthChosen(app.mapControl.mapInfoStore.menuSections.get(sectionIndex).items.get(rowIndex).layerIndex);
            		}
            		else
            		{
            			listener.onMuxChosen(app.mapControl.mapInfoStore.menuSections.get(sectionIndex).items.get(rowIndex).entryId);
            		}
            	}
            	// Taps on positions that fail the range check report nothing but still close the
            	// popup.
            	dismissIfShowing();  
            }  
        });  
        setContentView(contentView);        
        // WRAP_CONTENT is only the starting size; showPopup replaces the height each time the
        // popup is shown.
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);  
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);  
  
        setOutsideTouchable(true);  
  
        // The listener removes itself on the first global layout pass, so its body runs at most
        // once.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(  
                new ViewTreeObserver.OnGlobalLayoutListener()   
                {  
                    @Override  
                    public void onGlobalLayout()   
                    {  
                        listView.getViewTreeObserver()  
                                .removeOnGlobalLayoutListener(this);  
                    }
                });  
    }
    
    private void showPopup()
    {  
        if(!this.isShowing())
        {
            Resources resources = context.getResources();  
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();  
  
            // Example: a display 1920 pixels tall gives a popup 960 pixels high.
            this.setHeight(displayMetrics.heightPixels/2);             

            int[] location = new int[2];  
            anchor.getLocationOnScreen(location);  
            // The popup keeps the anchor's left edge, and its top is the anchor's top minus the
            // popup height, so it ends at the anchor's top. Example: an anchor at y 1500 with a
            // 960-pixel popup gives y 540.
            int xPos = location[0];  

            // place the popup above the anchor
            int yPos = location[1] - this.getHeight();  

	        showAtLocation(anchor, Gravity.NO_GRAVITY, xPos,yPos);    	
        }
    }  
    
    void setListener(PropListener listener)
    {
    	this.listener = listener;
    }
    
    void scrollToSelected()
    {
        if(adapter != null)
        {
        	for(int ii=0; ii<adapter.getCount(); ii++)
        	{
        		FileNames.IntPair item = adapter.rowAt(ii);
                // Rows whose second index is -1 are skipped, as are rows in the group 32766
                // section, so only rows of other sections are compared by layerIndex.
                if(item.second != -1 && app.mapControl.mapInfoStore.menuSections.get(item.first).groupId != 32766)
                {
			        if(selectedId == app.mapControl.mapInfoStore.menuSections.get(item.first).items.get(item.second).layerIndex)
			        {
			            listView.setSelection(ii);
			            selectedId = -1;
			            break;
			        }
                }
        	}
        }
    }
    
    public void setPopupVisible(boolean value)
    {
    	if(value)
    	{
    		showPopup();
            // The scroll runs after showPopup so that the list is already attached to a showing
            // window.
            if(selectedId != -1)
            {
                scrollToSelected();
            }    		
    	}
    	else
    	{
    		dismissIfShowing();
    	}
    }
}
