/*
 * Keeps an editable altitude-to-color palette as rows of four integers (altitude, red, green,
 * blue) and switches the map screen between its normal view and a palette view that lists those
 * rows. The constructor takes the activity's widgets, restores rows and flags from a Bundle, then
 * initList binds the list to a PaletteAdapter. enterPaletteView hides the map widgets, stores the
 * map's style through loadMapState and pushes the rows to the palette tile provider. enterEditMode
 * restores the widgets and writes the stored style back through applyMapSettings. Row edits set
 * modified and call refresh so the adapter redraws, and setCallbacks must run before either mode
 * is entered because both use callbacks.
 */
package com.cyratix.superdem;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;

public class PaletteEditor {
	ViewCallbacks callbacks = null;
	MapsActivity activity = null;
	MapControl mapControl = null;
	View rootView = null;
	private MapStateHolder menuState = null;
	private WidgetAltView altView = null;
	private WidgetZoomUp zoomUpButton = null;
	private WidgetZoomDown zoomDownButton = null;
	private WidgetDesktopGPS desktopGpsButton = null;
	private WidgetDesktopTarget desktopTargetButton = null;
	private WidgetHistoryButton historyButton = null;
	private WidgetFullScreenButton fullScreenButton = null;
	private WidgetCross cross = null;
	private WidgetCrossPalette crossPalette = null;
	private WidgetScaleView scaleView = null;
	private WidgetPositionInfo positionInfo = null;
	private WidgetCompass compass = null;
	private WidgetMapMux mapMux = null;
	private WidgetMapGroup mapGroup = null;
	private WidgetFeatureInfo featureInfo = null;
	private WidgetPlusButton plusButton = null;
	private SuperDemApplication app = null;
	private MenuView menuView = null;
	private StatusBar statusBar = null;
	private MenuBottomBar bottomMenuBar = null;
	private MenuBar menuBar = null;
	private Handler handler = null;
	private ListView segmentList = null;
	PaletteAdapter adapter = null;
	
	/**
	 * Bottom-bar mode: toggleTwoPointMode sets it to 2 when exactly two rows are selected and sets
	 * it back to 0 when that no longer holds.
	 */
	public int toggleMode = 0;
	public boolean modified = false;
	public boolean returnToPaletteEdit = false;
	/**
	 * Index handed to getPaletteName by reenterPaletteView to rebuild the title.
	 */
	public int replaceIndex = -1;
	
	/**
	 * Each row is [altitude, red, green, blue]. sortPalette, normalizeRows and selectAll all leave
	 * row 0 out of their work.
	 */
	public ArrayList<ArrayList<Integer> >palette = new ArrayList<ArrayList<Integer> >();
	public String title = "";
	public int selectedIndex = -1;
	/**
	 * Per-row 0/1 flags indexed like palette. shiftSelected and removeSelected index palette with
	 * these positions, so the two lists must stay the same length.
	 */
	public ArrayList<Integer> selection = new ArrayList<Integer>();
	private int status = 0; // 0=editMode,  1=paletteEditMode
	private int saveMapIndex = 0;
	private float saveMapZoom = 0;
	private double saveLat = 0;
	private double saveLon = 0;
	private int saveCompassMode;
	/**
	 * savedColor, savedGamma and savedPalName hold the map style captured by loadMapState and are
	 * written back by applyMapSettings.
	 */
	private int savedColor = 0;
	private int savedGamma = 0;
	/**
	 * Color.argb with alpha 255 is never 0, so 0 here means nothing has been copied yet.
	 */
	private	int copyColor = 0;
	private String savedPalName = "";
	@SuppressWarnings("unused")
	private Timer timer = null;
	
	
	public PaletteEditor(Bundle state, MapsActivity a, MapControl cntrl, MapStateHolder stateHolder)
	{
		activity = a;
		mapControl = cntrl;
		altView = activity.altView;
		zoomUpButton = activity.zoomUpButton;
		zoomDownButton = activity.zoomDownButton;
		desktopGpsButton = activity.desktopGpsButton;
		desktopTargetButton = activity.desktopTargetButton;
		historyButton = activity.historyButton;
		fullScreenButton = activity.fullScreenButton;
		cross = activity.cross;
		crossPalette = activity.crossPalette;
		scaleView = activity.scaleView;
		positionInfo = activity.positionInfo;
		compass = activity.compass;
		mapMux = activity.mapMux;
		mapGroup = activity.mapGroup;
		featureInfo = activity.featureInfo;
		plusButton = activity.plusButton;
		menuView = activity.menuView;
		statusBar = activity.statusBar;
		bottomMenuBar = activity.menuBottomBar;
		menuBar = activity.menuBar;
		menuState = stateHolder;
		handler = new Handler();
		app = (SuperDemApplication) activity.getApplication();
		// Cleared before the restore, so a Bundle without the key leaves the editor unmodified.
		modified = false;
		if (state != null)
		{
			toggleMode = state.getInt("toggleSelect", toggleMode);
			modified = state.getBoolean("changePalEdit", modified);
			returnToPaletteEdit = state.getBoolean("returnToPaletteEditView", returnToPaletteEdit);
			replaceIndex = state.getInt("replace_index", replaceIndex);
			// Rows are flattened to four ints each. Integer division drops a trailing partial
			// group, so 10 ints give 2 rows and the last 2 ints are ignored.
			ArrayList<Integer> prop = state.getIntegerArrayList("prop");
			if (prop != null)
			{
				palette.clear();
				int index = 0;
				for(int i=0; i < prop.size() / 4; i++)
				{
					ArrayList<Integer> rec = new ArrayList<Integer>();
					for(int j=0; j < 4; j++)
					{
						rec.add(prop.get(index++));
					}
					palette.add(rec);
				}
			}
			// The stored flag list replaces the whole selection list rather than being copied into
			// it.
			selection = state.getIntegerArrayList("selected");
			selectedIndex = state.getInt("lastSelect", selectedIndex);
			status = state.getInt("status", status);
			saveMapIndex = state.getInt("saveMapIndex", saveMapIndex);
			saveMapZoom  = state.getFloat("saveMapZoom", saveMapZoom);
			saveLat = state.getDouble("saveLat", saveLat);
			saveLon = state.getDouble("saveLon", saveLon);
			saveCompassMode = state.getInt("saveCompassMode", saveCompassMode);
			savedColor = state.getInt("savedColor2", savedColor);
			savedGamma = state.getInt("savedGamma2", savedGamma);
			copyColor = state.getInt("copyColor", copyColor);
			savedPalName = state.getString("savedPalName", savedPalName);
		}
		// A non-null state makes initList skip resetSelection, so the restored flags survive.
		initList(state);
	}
	
	/**
	 * Writes the same keys the constructor reads, and the two must stay in step. Rows are
	 * flattened back to four ints each.
	 */
	void saveState(Bundle b)
	{
		b.putInt("toggleSelect", toggleMode);
		b.putBoolean("changePalEdit", modified);
		b.putBoolean("returnToPaletteEditView", returnToPaletteEdit);
		b.putInt("replace_index", replaceIndex);
		ArrayList<Integer> prop = new ArrayList<Integer>();
		// For example, rows [0,255,255,255] and [100,0,128,0] become eight ints in that order.
		for(int i=0; i < palette.size(); i++)
		{
			for(int j=0; j < 4; j++)
				prop.add(palette.get(i).get(j));
		}
		b.putIntegerArrayList("prop", prop);
		b.putIntegerArrayList("selected", selection);
		b.putInt("lastSelect", selectedIndex);
		b.putInt("status", status);
		b.putInt("saveMapIndex", saveMapIndex);
		b.putFloat("saveMapZoom", saveMapZoom);
		b.putDouble("saveLat", saveLat);
		b.putDouble("saveLon", saveLon);
		b.putInt("saveCompassMode",  saveCompassMode);
		b.putInt("savedColor2", savedColor);
		b.putInt("savedGamma2", savedGamma);
		b.putInt("copyColor", copyColor);
		b.putString("savedPalName", savedPalName);
	}
	
	/**
	 * Starts at 1, so row 0 is never marked. selection must already have one flag per row.
	 */
	void selectAll(boolean val)
	{
		int num = palette.size();
		int index = 1;
		for(int i=index; i < num; i++)
		{
			selection.set(i, val? 1 : 0);
		}
		refresh();
	}
	
	void setCallbacks(ViewCallbacks call)
	{
		callbacks = call;
	}
	
	int getStatus()
	{
		return status;
	}
	
	/**
	 * Rebuilds one 0 flag per row. Callers run it after inserts and removals because every later
	 * index shifts.
	 */
	void resetSelection()
	{
		if (selection != null)
		{
			selection.clear();
			if (palette != null)
			{
				for(int i=0; i < palette.size(); i++) selection.add(0);
			}
		}
	}
	
	/**
	 * Relabels the first bottom-bar item. A count other than two only resets the mode when it was
	 * 2, so any other mode value is left alone.
	 */
	void toggleTwoPointMode()
	{
		TextView tv = (TextView)bottomMenuBar.findViewById(R.id.menuBottomBarItem0);
		if (countSelected() == 2)
		{
			tv.setText("２点間");
			toggleMode = 2;
		}
		else if (toggleMode == 2)
		{
			toggleMode = 0;
			tv.setText("地図に反映");
		}
	}
	
	int countSelected()
	{
		int count = 0;
		for(int i=0; i < selection.size(); i++)
		{
			if (selection.get(i) == 1) count++;
		}
		return count;
	}
	
	/**
	 * An out-of-range index keeps whatever color was copied before.
	 */
	void copyColorFrom(int index)
	{
		if (index >= 0 && index < palette.size())
			copyColor = Color.argb(255, palette.get(index).get(1), palette.get(index).get(2), palette.get(index).get(3));
	}
	
	boolean hasCopyColor()
	{
		return copyColor != 0;
	}
	
	/**
	 * Inserts a white row with the same altitude right after index, then clears the flags and
	 * moves the list selection back into range.
	 */
	void duplicateRow(int index)
	{
		if (index >= 0 && index < palette.size())
		{
			ArrayList<Integer> record = new ArrayList<Integer>();
			record.add(palette.get(index).get(0));
			record.add(255);
			record.add(255);
			record.add(255);
			palette.add(index+1, record);
			resetSelection();
			refresh();
			modified = true;
			selectValidItem();
		}
	}
	
	/**
	 * Removes one row, then clears the flags, because they would otherwise point at shifted rows.
	 */
	void removeRow(int index)
	{
		if (index >= 0 && index < palette.size())
		{
			palette.remove(index);
			resetSelection();
			refresh();
			modified = true;
			selectValidItem();
		}
	}
	
	/**
	 * Leaves the palette view: it sets status to 0, lets settings flags decide which map widgets
	 * show, and passes back the compass mode captured in enterPaletteView.
	 */
	void enterEditMode()
	{
		SettingsStore sstore = SettingsStore.getInstance();
		status = 0;
		callbacks.onClose();
		segmentList.setVisibility(View.INVISIBLE);
		bottomMenuBar.setVisibility(View.INVISIBLE);
		menuBar.setVisibility(View.INVISIBLE);
		menuView.setVisibility(View.VISIBLE);
		
		altView.setEnableInfo(false);
		altView.invalidate();
		altView.forceLayout();
		
		if (sstore.debugLog || sstore.verbose || sstore.traceOn)
			activity.infoPanel.setPanelVisible(true);
		cross.setVisible(sstore.useHighRes);
		crossPalette.setVisible(false);
		altView.setVisible(sstore.useTextures);
		positionInfo.setVisible(sstore.useShadows);
		zoomDownButton.setButtonsVisible(sstore.warnOnLow);
		zoomUpButton.setButtonsVisible(sstore.warnOnLow);
		desktopGpsButton.setButtonVisible(sstore.unitSystem != 2);
		desktopTargetButton.applyVisibility(sstore.unitSystem != 2);
		historyButton.applyVisibility(sstore.dynamicLoad);
		fullScreenButton.applyVisibility(true);
		plusButton.applyVisibility(sstore.showStatus);
		callbacks.onReset();
		mapControl.setDistanceEnabled(true);
		callbacks.onSelect(saveCompassMode);
		mapControl.setRotateGesturesEnabled(true);
		mapControl.setZoomControlsEnabled(sstore.showHints);

		statusBar.setVisibility(View.VISIBLE);
		// Runs last so the map style saved on entry replaces the one applied for editing.
		applyMapSettings();
	}
	
	/**
	 * Only background color, background gamma and palette name are replaced. The other style
	 * fields are passed through as read.
	 */
	void applyMapSettings()
	{
		MapStyle style = mapControl.mapInfoStore.getStyleOrDefault(mapControl.mapId);
		style.bgColor = savedColor;
		style.bgGamma = savedGamma;
		style.paletteName = savedPalName;
		mapControl.mapInfoStore.setEntryStyle(mapControl.mapId, style.bgGamma, style.mapGamma, style.mapColor, style.bgColor, style.paletteName);
	}
	
	/**
	 * Captures the current background color, gamma and palette name for a later restore, then
	 * forces bgColor to 2. If the tile provider finds a palette, its index and name are also set
	 * as gamma and palette name.
	 */
	void loadMapState()
	{
		int savedThemeIndex = mapControl.paletteTileProvider.findPaletteIndex();
		int savedEmpIndex = -1;
		// -1 means no palette was found. In that case the gamma and name already on the style are
		// written back as they are.
		if (savedThemeIndex != -1)  savedEmpIndex = mapControl.paletteTileProvider.palettes.palettes.get(savedThemeIndex).index;
		MapStyle style = mapControl.mapInfoStore.getStyleOrDefault(mapControl.mapId);
		savedColor = style.bgColor;
		savedGamma = style.bgGamma;
		savedPalName = style.paletteName;
		style.bgColor = 2;
		if (savedEmpIndex != -1)
		{
			style.bgGamma = savedEmpIndex;
			style.paletteName = mapControl.paletteTileProvider.palettes.palettes.get(savedThemeIndex).name;
		}
		mapControl.mapInfoStore.setEntryStyle(mapControl.mapId, style.bgGamma, style.mapGamma, style.mapColor, style.bgColor, style.paletteName);
	}
	
	/**
	 * Adds a white row at altitude 0 when the palette is empty, sorts the rows after the first,
	 * and clamps their altitudes into [-500, 1000000]. For example, 1200000 becomes 1000000. It
	 * returns true only for the added row or a clamp, not for a reorder.
	 */
	boolean normalizeRows()
	{
		boolean retval = false;
		if (palette.size() > 0)
		{
			// nothing to do
		}
        else
        {
        	ArrayList<Integer> rec = new ArrayList<Integer>();
        	rec.add(0);
        	rec.add(255);
        	rec.add(255);
        	rec.add(255);
        	palette.add(rec);
        	retval = true;
        }
		
		sortPalette();
		for(int i=1; i < palette.size(); i++)
		{
			if (palette.get(i).get(0) < -500 || palette.get(i).get(0) > 1000000)
			{
				palette.get(i).set(0, palette.get(i).get(0) < -500? -500 : 1000000);
				retval = true;
			}
		}
		return retval;
	}
	
	/**
	 * Returns null when no part of the list is on screen.
	 */
	public Rect getVisibleRect()
	{
		Rect rect = new Rect();
		Point offset = new Point();
		
		if (segmentList.getGlobalVisibleRect(rect, offset))
		{
			return rect;
		}
		return null;
	}
	
	/**
	 * Builds a new adapter on every call. The boolean tells the adapter whether a saved state
	 * exists.
	 */
	void initList(Bundle savedInstanceState)
	{
		segmentList = ((ListView)activity.findViewById(R.id.trackSegManagerList));
		
		segmentList.setFastScrollEnabled(true);
		segmentList.setFastScrollAlwaysVisible(true);

		adapter = new PaletteAdapter(this.activity, 
									          this, savedInstanceState != null);
		segmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap only moves the highlighted row and redraws. It does not change the 0/1
				// flags.
				selectedIndex = position;
				adapter.notifyDataSetChanged();
			}});
		
    	segmentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				Log.d("debug", "long");
				callbacks.onScroll(pos);
				// Returning false leaves the long press unconsumed after it is forwarded to
				// callbacks.onScroll.
				return false;
			}});

    	segmentList.setAdapter(adapter);
    	if (selectedIndex != -1) segmentList.setSelection(selectedIndex);
    	// A fresh start needs one flag per row. A restore keeps the flags read from the Bundle.
    	if (savedInstanceState == null) resetSelection();
    	refresh();
	}
	
	void selectItem(int pos)
	{
		segmentList.setSelection(pos);
		selectedIndex = pos;
	}
	
	/**
	 * Adds val to the altitude of each flagged row, so val -10 turns 100 into 90. Rows are not
	 * re-sorted or clamped here.
	 */
	void shiftSelected(int val)
	{
		for(int i=selection.size() - 1; i >= 0; i--)
	   	{
	   		if (selection.get(i) == 1)
	   		{
	   			int index = palette.get(i).get(0);
	   			index += val;
	   			palette.get(i).set(0, index);
	   		}
	    }
		refresh();
		modified = true;
	}
	
	void removeSelected()
	{
		// Walks backwards so each removal only shifts rows already checked. For example, flags
		// [0,1,1] remove index 2 and then index 1.
		for(int i=selection.size() - 1; i >= 0; i--)
	   	{
	   		if (selection.get(i) == 1)
	   		{
	   			palette.remove(i);
	   		}
	    }
		resetSelection();
		refresh();
		modified = true;
		selectValidItem();
	}
	
	void applyCopyColor(int srcIndex)
	{
		setColor(srcIndex, copyColor);
		refresh();
	}
	
	void refresh()
	{
		// The adapter is null until initList has run, so early calls do nothing.
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	
	/**
	 * initList(null) rebuilds the list and clears every flag. The compass mode is read before
	 * callbacks.onSelect(0) so that enterEditMode can restore it.
	 */
	void enterPaletteView()
	{
		SettingsStore sstore = SettingsStore.getInstance();
		initList(null);
		status = 1;
		callbacks.onClose();
		saveCompassMode = sstore.getMode();
		menuBar.setTitle(title);
		menuBar.setType(14);
		menuBar.setButtonText(0, true, "もどる");
		menuBar.setButtonText(1, true, "▼");
		menuBar.setButtonText(2, true, "▲");
		menuBar.setButtonText(3, false, "");
		menuBar.setButtonText(4, false, "");
		bottomMenuBar.enableAllItems();
		bottomMenuBar.setType(44);
		bottomMenuBar.setMenuInfoText("");
		menuState.setActive(true);
		cross.setVisible(false);
		crossPalette.setVisible(true);
		altView.setVisible(false);
		positionInfo.setVisible(false);
		featureInfo.setInfoVisible(false);
		zoomUpButton.setButtonsVisible(false);
		zoomDownButton.setButtonsVisible(false);
		desktopGpsButton.setButtonVisible(false);
		desktopTargetButton.applyVisibility(false);
		historyButton.applyVisibility(false);
		fullScreenButton.applyVisibility(false);
		callbacks.onReset();
		plusButton.applyVisibility(false);
		mapControl.setDistanceEnabled(false);
		bottomMenuBar.setVisibility(View.VISIBLE);
		menuBar.setVisibility(View.VISIBLE);
		segmentList.setVisibility(View.VISIBLE);
		menuView.setVisibility(View.INVISIBLE);
		statusBar.setVisibility(View.INVISIBLE);
		altView.setEnableInfo(false);
		activity.infoPanel.setPanelVisible(false);
		callbacks.onSelect(0);
		mapControl.setBearing(0.0);
		if (mapControl.map != null) mapControl.map.getUiSettings().setTiltGesturesEnabled(false);
		mapControl.setRotateGesturesEnabled(false);
		mapControl.setZoomControlsEnabled(true);
		// The map style must be captured before the palette colors are applied and applyMapType
		// redraws the map with them.
		loadMapState();
		MapLayer pal = app.mapControl.paletteTileProvider;
		pal.setColorRanges(pal.findPaletteIndex(), palette);
		app.mapControl.applyMapType(app.mapControl.mapId, false);
	}
	
	
	/**
	 * Shows the editor again over a recreated map screen; the map style and heading mode saved on
	 * entry are kept for leaving it.
	 */
	void reenterPaletteView()
	{
		// enterPaletteView overwrites these fields through loadMapState and getMode, reading the
		// style now on the map. Keeping them in locals and restoring them afterwards preserves the
		// values from the first entry.
		int color = savedColor, gamma = savedGamma, mode = saveCompassMode;
		String name = savedPalName;
		title = app.mapControl.paletteTileProvider.palettes.getPaletteName(replaceIndex);
		enterPaletteView();
		savedColor = color; savedGamma = gamma; saveCompassMode = mode; savedPalName = name;
	}

	/**
	 * Finds the first two flagged rows and flags every row between them, so flags at 2 and 5 mark
	 * rows 2 through 5. With fewer than two flagged rows, second stays -1 and nothing changes.
	 */
	void fillSelectionRange()
	{
		int first = -1;
		int second = -1;
		for(int i=0; i < selection.size(); i++)
		{
			if (selection.get(i) == 1)
			{
				if (first == -1)
					first = i;
				else if (second == -1)
					second = i;
			}
		}
		if (first < second)
		{
			for(int i=first; i <= second; i++)
				selection.set(i, 1);
		}
	}
	
	/**
	 * Changes the altitude only, without re-sorting. An out-of-range row is ignored.
	 */
	void setPosition(int row, int altitude)
	{
		if (row >= 0 && row < palette.size())
		{
			palette.get(row).set(0, altitude);
			modified = true;
		}
	}
	
	/**
	 * Keeps only the RGB channels of color, and the alpha is dropped.
	 */
	void setColor(int row, int color)
	{
		if (row >= 0 && row < palette.size())
		{
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			palette.get(row).set(1, r);
			palette.get(row).set(2, g);
			palette.get(row).set(3, b);
			modified = true;
		}
	}
	
	/**
	 * Removes row 0, sorts the rest by ascending altitude, and puts row 0 back at the front, so it
	 * keeps its place whatever its altitude.
	 */
	void sortPalette()
	{
		if (palette.size() > 0)
		{
			ArrayList<Integer> rec = new ArrayList<Integer>();
        	rec.add(palette.get(0).get(0));
        	rec.add(palette.get(0).get(1));
        	rec.add(palette.get(0).get(2));
        	rec.add(palette.get(0).get(3));
        	palette.remove(0);
        	Collections.sort(palette, new Comparator<ArrayList<Integer> >() {

				@Override
				public int compare(ArrayList<Integer> lhs,
						ArrayList<Integer> rhs) {
					return lhs.get(0) - rhs.get(0);
				}
			});
        	palette.add(0, rec);
		}
	}
	
	/**
	 * Falls back to row 0 when selectedIndex is -1 or past the end, for example after the last row
	 * is removed. An empty palette also resolves to 0.
	 */
	void selectValidItem()
	{
		int index = 0;
		if (selectedIndex >= 0 && selectedIndex <= palette.size() - 1)
		{
			index = selectedIndex;
		}
		else
			selectedIndex = 0;
		selectItem(index);
		
	}
}
