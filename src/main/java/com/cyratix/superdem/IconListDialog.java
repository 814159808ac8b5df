/*
 * Lets the user pick an icon from an IconProvider shown in a ListView, with ten tab buttons that
 * scroll the list to fixed sections or icon groups. onCreateDialog builds the layout, hands this
 * dialog to an IconGridAdapter and wires the tabs. onIconChosen takes a chosen id, and the Cancel
 * button reports (false, -1) instead. A dialog made fresh must have iconSource assigned by its
 * caller before a choice or a tap on tabs 2 to 9, since both dereference it. The listener is
 * optional and null-checked on each report.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/**
 * Icon picker built on the framework DialogFragment. A recreated picker has no listener and takes
 * the application's icons as its source.
 */
public class IconListDialog extends DialogFragment
{
	private OnToggleListener listener = null;
	/**
	 * Package-visible so the creator can assign it; it supplies group starts for the tabs and
	 * records the chosen icon.
	 */
	IconProvider iconSource = null;
	private int columnCount = 5;
	private ListView iconList = null;
	private IconGridAdapter iconAdapter = null;
    private Button tab0Button = null;
    private Button tab1Button = null;
    private Button tab2Button = null;
    private Button tab3Button = null;
    private Button tab4Button = null;
    private Button tab5Button = null;
    private Button tab6Button = null;
    private Button tab7Button = null;
    private Button tab8Button = null;
    private Button tab9Button = null;
    
    /**
     * Order: the choice is recorded in iconSource first, then the dialog closes, then (true,
     * iconId) is reported.
     */
    void onIconChosen(int iconId)
    {
    	// Throws on a null iconSource, so a caller must have set it or the dialog must have been
    	// recreated.
    	iconSource.selectIcon(iconId);
    	dismiss();
    	if (listener != null)
    		listener.onToggled(true, iconId);
    }
    
    void setListener(OnToggleListener listener)
    {
    	this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        	Dialog dialog = new Dialog(getActivity());
        
			// Without a bundle the field is left as assigned, possibly null.
			if (savedInstanceState != null)
				iconSource = ((SuperDemApplication) getActivity().getApplication()).iconProvider;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
			// -1 stands for no icon in the cancel report, so a listener must check the flag before
			// using the id.
			builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				if (listener != null)
					listener.onToggled(false, -1);
			}
			});

			// レイアウトのパーシング
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.iconlist_layout, null);

			iconList = (ListView) layout.findViewById(R.id.iconlistview_list);
			// Both fast-scroll options are off; navigation is by the tab buttons instead.
			iconList.setFastScrollEnabled(false);
			iconList.setFastScrollAlwaysVisible(false);
			// The tab handlers below read the section start and column count from this adapter, so
			// it must be set before any tab is tapped.
			iconAdapter = new IconGridAdapter(getActivity(), this);
			iconList.setAdapter(iconAdapter);
			// ナビゲーション
			tab0Button = (Button) layout.findViewById(R.id.iconlistview_tab0);
			tab0Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Tab 0 scrolls to the very top, position 0, ahead of the second section.
					iconList.setSelection(0);
				}
			});
			tab1Button = (Button) layout.findViewById(R.id.iconlistview_tab1);
			tab1Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Tab 1 scrolls to where the second section begins, with no group offset.
					int position = iconAdapter.getSecondSectionStart();
					iconList.setSelection(position);
				}
			});
			tab2Button = (Button) layout.findViewById(R.id.iconlistview_tab2);
			tab2Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Group n begins at icon index groupStart inside the second section. Integer
					// division by the column count turns that index into a list position: with 5
					// columns, index 23 is 4 positions past the section start.
					int groupStart = iconSource.getGroupStart(2);
					int position = iconAdapter.getSecondSectionStart() + groupStart / iconAdapter.getColumns();
					iconList.setSelection(position);
				}
			});
			tab3Button = (Button) layout.findViewById(R.id.iconlistview_tab3);
			tab3Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Tabs 3 to 9 repeat this mapping with their own group number.
					int groupStart = iconSource.getGroupStart(3);
					int position = iconAdapter.getSecondSectionStart() + groupStart / iconAdapter.getColumns();
					iconList.setSelection(position);
				}
			});
			tab4Button = (Button) layout.findViewById(R.id.iconlistview_tab4);
			tab4Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					int groupStart = iconSource.getGroupStart(4);
					int position = iconAdapter.getSecondSectionStart() + groupStart / iconAdapter.getColumns();
					iconList.setSelection(position);
				}
			});
			tab5Button = (Button) layout.findViewById(R.id.iconlistview_tab5);
			tab5Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					int groupStart = iconSource.getGroupStart(5);
					int position = iconAdapter.getSecondSectionStart() + groupStart / iconAdapter.getColumns();
					iconList.setSelection(position);
				}
			});
			tab6Button = (Button) layout.findViewById(R.id.iconlistview_tab6);
			tab6Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					int groupStart = iconSource.getGroupStart(6);
					int position = iconAdapter.getSecondSectionStart() + groupStart / iconAdapter.getColumns();
					iconList.setSelection(position);
				}
			});
			tab7Button = (Button) layout.findViewById(R.id.iconlistview_tab7);
			tab7Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					int groupStart = iconSource.getGroupStart(7);
					int position = iconAdapter.getSecondSectionStart() + groupStart / iconAdapter.getColumns();
					iconList.setSelection(position);
				}
			});
			tab8Button = (Button) layout.findViewById(R.id.iconlistview_tab8);
			tab8Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					int groupStart = iconSource.getGroupStart(8);
					int position = iconAdapter.getSecondSectionStart() + groupStart / iconAdapter.getColumns();
					iconList.setSelection(position);
				}
			});
			tab9Button = (Button) layout.findViewById(R.id.iconlistview_tab9);
			tab9Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Tab 9 uses group 9, the highest group any tab reaches.
					int groupStart = iconSource.getGroupStart(9);
					int position = iconAdapter.getSecondSectionStart() + groupStart / iconAdapter.getColumns();
					iconList.setSelection(position);
				}
			});

			builder.setView(layout);

			dialog = builder.create();

			return dialog;
    }
}
