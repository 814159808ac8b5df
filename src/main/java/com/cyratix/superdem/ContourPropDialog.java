/*
 * Shows a dialog for editing contour-line settings held in one ContourOptions object, settings.
 * onCreateDialog restores that object from the saved bundle if there is one, inflates the layout,
 * sets each check image and spinner position from it, and wires listeners that write user changes
 * straight back into it. The toggle methods flip a boolean option and swap its ImageButton between
 * the checked and unchecked bitmaps. Spinners map a position to a value through parallel arrays,
 * and the lookup helpers map a stored value back to a position. onSaveInstanceState keeps the same
 * fields across recreation, and OK hands settings to the host activity.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Each label array is parallel to its value array. Spinner position i shows distanceLabels[i] and
 * stores distanceValues[i], a distance in centimetres, so "1m" is 100 and "1000m" is 100000.
 * pointCountLabels and pointCounts pair the same way. settings is public so a caller can preset it
 * before the dialog is shown, and every control edits that one object.
 */
public class ContourPropDialog extends DialogFragment
{
	// 等高線間隔の表示名
	String[] distanceLabels = new String[]{ "10cm", "20cm", "50cm",
												"1m", "2m", "5m", "10m", "20m", "25m", "50m",
												"100m", "200m", "250m", "500m", "1000m" };
	// 等高線間隔
	int[] distanceValues = { 10, 20, 50, 100, 200, 500, 1000, 2000, 2500, 5000,
							10000, 20000, 25000, 50000, 100000 };
	// 補助等高線の表示名
	String[] pointCountLabels = new String[]{ "1本", "5本", "10本", "20本",
												"50本", "100本", "200本", "500本", "1000本" };
	// 補助等高線間隔
	int[] pointCounts = new int[]{ 1, 5, 10, 20, 50, 100, 200, 500, 1000 };
	
	// 等高線の設定値
	public ContourOptions settings = new ContourOptions(false, false, 5000, 10, false, true, 0, 0);
	
	/**
	 * Each boolean option has an ImageButton that shows its state as a bitmap and a text Button
	 * beside it. Both call the same toggle with the ImageButton as the view, because the toggles
	 * cast that view to ImageButton to change its background.
	 */
	private ImageButton enableCheck = null;
    private Button enableButton = null;
    private ImageButton autoCheck = null;
    private Button autoButton = null;
    private Spinner stepSpinner = null;
    private Spinner substepSpinner = null;
    private Spinner mainColorSpinner = null;
    private Spinner mainAlphaSpinner = null;
    private ImageButton mainThickCheck = null;
    private Button mainThickButton = null;
    private Spinner subColorSpinner = null;
    private Spinner subAlphaSpinner = null;
    private ImageButton subThickCheck = null;
    private Button subThickButton = null;
    
    /**
     * Decoded at the start of onCreateDialog and read by every toggle and initial image, so the
     * toggles rely on onCreateDialog having run first.
     */
    private Bitmap onBitmap = null, offBitmap = null;
    
    // 補助等高線の本数に対応する選択肢のリストにおける位置を求める
    int indexOfPointCount(int cnt)
    {
    	// Linear search. A count absent from pointCounts falls back to 0, the 1本 entry: 3 returns
    	// 0, and 50 returns 4.
    	for (int i = 0; i < pointCounts.length; i++) {
    		if (pointCounts[i] == cnt) {
    			return i;
    		}
    	}
    	// 該当なし
    	return 0;
    }
    
    /**
     * Flips mainThick and shows offBitmap when it turns false and onBitmap when it turns true,
     * keeping the image in step with the stored value.
     */
    void toggleMainThick(View view)
    {
    	if (settings.mainThick) {
    		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), offBitmap);
    		((android.widget.ImageButton) view).setBackground(bgDrawable);
    		settings.mainThick = false;
    	}
    	else {
    		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), onBitmap);
    		((android.widget.ImageButton) view).setBackground(bgDrawable);
    		settings.mainThick = true;
    	}
    }
    
    /**
     * Same flip-and-swap as toggleMainThick, applied to subThick.
     */
    void toggleSubThick(View view)
    {
    	if (settings.subThick) {
    		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), offBitmap);
    		((android.widget.ImageButton) view).setBackground(bgDrawable);
    		settings.subThick = false;
    	}
    	else {
    		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), onBitmap);
    		((android.widget.ImageButton) view).setBackground(bgDrawable);
    		settings.subThick = true;
    	}
    }

    /**
     * Order matters here: bitmaps are decoded and settings restored before any control is built,
     * since each control reads both when it is set up.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
    	SuperDemApplication globals = (SuperDemApplication) getActivity().getApplication();
		
		// Both bitmaps come from drawable resources once per dialog creation and are reused for
		// every image swap.
		onBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.done_white_24);
		offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_white_24);

		// Only a recreated dialog has a bundle. The keys must match those written in
		// onSaveInstanceState, and a key missing from the bundle reads as false or 0.
		if (savedInstanceState != null) {
			settings.enabled = savedInstanceState.getBoolean("enable");
			settings.auto = savedInstanceState.getBoolean("auto");
			settings.step = savedInstanceState.getInt("step");
			settings.substep = savedInstanceState.getInt("substep");
			settings.mainColor = savedInstanceState.getInt("maincolor");
			settings.mainThick = savedInstanceState.getBoolean("mainthick");
			settings.subColor = savedInstanceState.getInt("subcolor");
			settings.subThick = savedInstanceState.getBoolean("subthick");
		}
	
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
			// OK is the only button. It passes the live settings object to the activity only if
			// that activity implements ResultListener; otherwise the edits go nowhere.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// getActivity() is read at click time, so the result goes to whichever activity
				// hosts the fragment at that moment.
				FragmentActivity callback = getActivity();
				if (callback instanceof ResultListener) {
					((ResultListener) callback).onResult(settings);
				}
			}
			});

			// レイアウトのパーシング
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.contourprop_layout, null);
			enableCheck = (ImageButton) layout.findViewById(R.id.contourprop_enable_check);
			if (settings.enabled) {
				BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), onBitmap);
				enableCheck.setBackground(bgDrawable);
			}
			else {
				BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), offBitmap);
				enableCheck.setBackground(bgDrawable);
			}
			enableCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)
				{
		        	toggleEnable(view);
				}
			});
			enableButton = (Button) layout.findViewById(R.id.contourprop_enable_button);
			enableButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Clicking the label toggles through enableCheck so the image changes too.
					toggleEnable(enableCheck);
				}
			});
			autoCheck = (ImageButton) layout.findViewById(R.id.contourprop_auto_check);
			if (settings.auto) {
				BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), onBitmap);
				autoCheck.setBackground(bgDrawable);
			}
			else {
				BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), offBitmap);
				autoCheck.setBackground(bgDrawable);
			}
			autoCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)
				{
		        	toggleAuto(view);
				}
			});
			autoButton = (Button) layout.findViewById(R.id.contourprop_auto_button);
			autoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					toggleAuto(autoCheck);
				}
			});
			stepSpinner = (Spinner) layout.findViewById(R.id.contourprop_step_content);
			ArrayAdapter<String> stepAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, distanceLabels);
			stepAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			stepSpinner.setAdapter(stepAdapter);
			// A step not in distanceValues selects index 0, so the spinner shows 10cm, and a
			// selection event at that position would store 10 into settings.step.
			stepSpinner.setSelection(indexOfStep(settings.step));
			stepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
		        	if (pos >= 0 && pos < distanceValues.length) {
		        		settings.step = distanceValues[pos];
		        	}
		        }
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
			});
			// Fixed step choices are locked while auto is on; toggleAuto re-applies this for both
			// spinners on every flip.
			stepSpinner.setEnabled(!settings.auto);
			
			substepSpinner = (Spinner) layout.findViewById(R.id.contourprop_substep_content);
			ArrayAdapter<String> substepAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, pointCountLabels);
			substepAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			substepSpinner.setAdapter(substepAdapter);
			// Same fallback as the step spinner: an unknown substep shows 1本.
			substepSpinner.setSelection(indexOfPointCount(settings.substep));
			substepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
		        	if (pos >= 0 && pos < pointCounts.length) {
		        		settings.substep = pointCounts[pos];
		        	}
		        }
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
			});
			// The substep choice is locked under auto along with the step.
			substepSpinner.setEnabled(!settings.auto);
			
			mainColorSpinner = (Spinner) layout.findViewById(R.id.contourprop_maincolor_content);
			ColorSpinnerAdapter mainColorAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.paletteNames, LookupTables.colorTable);
			mainColorSpinner.setAdapter(mainColorAdapter);
			mainColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
		        	if (pos >= 0 && pos < LookupTables.colorTable.length) {
		        		// Replaces only the red, green and blue channels with the palette row and
		        		// keeps the current alpha. This spinner and the density spinner therefore
		        		// each edit their own part of one packed ARGB int.
		        		settings.mainColor = Color.argb(Color.alpha(settings.mainColor), LookupTables.colorTable[pos][0], LookupTables.colorTable[pos][1], LookupTables.colorTable[pos][2]);
		        	}
		        }
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
			});
			FileNames.IntPair colorPos;
			// Looked up once for both spinners: first picks the palette row and second the
			// density. A -1 in either skips setSelection, leaving that spinner at its default
			// position.
			colorPos = findColorEntry(Color.red(settings.mainColor), Color.green(settings.mainColor), Color.blue(settings.mainColor), Color.alpha(settings.mainColor));
			if (colorPos.first != -1) {
				mainColorSpinner.setSelection(colorPos.first);
			}
			mainAlphaSpinner = (Spinner) layout.findViewById(R.id.contourprop_mainalpha_content);
			ColorSwatchAdapter mainAlphaAdapter = new ColorSwatchAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.densityLabels, LookupTables.levelThresholds);
			mainAlphaSpinner.setAdapter(mainAlphaAdapter);
			mainAlphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
		        	if (pos >= 0 && pos < LookupTables.levelThresholds.length) {
		        		// Sets alpha to the chosen threshold and keeps the RGB channels, the
		        		// counterpart of the colour listener above.
		        		settings.mainColor = Color.argb(LookupTables.levelThresholds[pos], Color.red(settings.mainColor), Color.green(settings.mainColor), Color.blue(settings.mainColor));
		        	}
		        }
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
			});
			if (colorPos.second != -1) {
				mainAlphaSpinner.setSelection(colorPos.second);
			}
			mainThickCheck = (ImageButton) layout.findViewById(R.id.contourprop_mainthick_check);
			if (settings.mainThick) {
				BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), onBitmap);
				mainThickCheck.setBackground(bgDrawable);
			}
			else {
				BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), offBitmap);
				mainThickCheck.setBackground(bgDrawable);
			}
			mainThickCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)
				{
		        	toggleMainThick(view);
				}
			});
			mainThickButton = (Button) layout.findViewById(R.id.contourprop_mainthick_button);
			mainThickButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					toggleMainThick(mainThickCheck);
				}
			});
			subColorSpinner = (Spinner) layout.findViewById(R.id.contourprop_subcolor_content);
			ColorSpinnerAdapter subColorAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.paletteNames, LookupTables.colorTable);
			subColorSpinner.setAdapter(subColorAdapter);
			subColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
		        	if (pos >= 0 && pos < LookupTables.colorTable.length) {
		        		// Sub lines use the same RGB-only update as the main colour.
		        		settings.subColor = Color.argb(Color.alpha(settings.subColor), LookupTables.colorTable[pos][0], LookupTables.colorTable[pos][1], LookupTables.colorTable[pos][2]);
		        	}
		        }
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
			});
			// Computed for subColor the same way colorPos is for mainColor.
			FileNames.IntPair subColorPos = findColorEntry(Color.red(settings.subColor), Color.green(settings.subColor), Color.blue(settings.subColor), Color.alpha(settings.subColor));
			if (subColorPos.first != -1) {
				subColorSpinner.setSelection(subColorPos.first);
			}
			subAlphaSpinner = (Spinner) layout.findViewById(R.id.contourprop_subalpha_content);
			ColorSwatchAdapter subAlphaAdapter = new ColorSwatchAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.densityLabels, LookupTables.levelThresholds);
			subAlphaSpinner.setAdapter(subAlphaAdapter);
			subAlphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
		        	if (pos >= 0 && pos < LookupTables.levelThresholds.length) {
		        		settings.subColor = Color.argb(LookupTables.levelThresholds[pos], Color.red(settings.subColor), Color.green(settings.subColor), Color.blue(settings.subColor));
		        	}
		        }
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
			});
			if (subColorPos.second != -1) {
				subAlphaSpinner.setSelection(subColorPos.second);
			}
			// Sub thickness uses the same image-plus-label pair as main thickness.
			subThickCheck = (ImageButton) layout.findViewById(R.id.contourprop_subthick_check);
			if (settings.subThick) {
				BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), onBitmap);
				subThickCheck.setBackground(bgDrawable);
			}
			else {
				BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), offBitmap);
				subThickCheck.setBackground(bgDrawable);
			}
			subThickCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)
				{
		        	toggleSubThick(view);
				}
			});
			subThickButton = (Button) layout.findViewById(R.id.contourprop_subthick_button);
			subThickButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Passes subThickCheck so the image changes along with the value.
					toggleSubThick(subThickCheck);
				}
			});
			
			builder.setView(layout);
		
			//アラートのインスタンスを取得
			return builder.create();
		}
	
	    @Override
	    public void onSaveInstanceState(Bundle savedInstanceState) {
			// Stores the same eight fields under the keys onCreateDialog reads, so edits made
			// before a configuration change survive it.
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putBoolean("enable", settings.enabled);
			savedInstanceState.putBoolean("auto", settings.auto);
			savedInstanceState.putInt("step", settings.step);
			savedInstanceState.putInt("substep", settings.substep);
			savedInstanceState.putInt("maincolor", settings.mainColor);
			savedInstanceState.putBoolean("mainthick", settings.mainThick);
			savedInstanceState.putInt("subcolor", settings.subColor);
			savedInstanceState.putBoolean("subthick", settings.subThick);
	    }

    /**
     * Flips auto and its image. The step spinners follow, and stay disabled while auto is on.
     */
    void toggleAuto(View view)
    {
    	if (settings.auto) {
    		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), offBitmap);
    		((android.widget.ImageButton) view).setBackground(bgDrawable);
    		settings.auto = false;
    	}
    	else {
    		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), onBitmap);
    		((android.widget.ImageButton) view).setBackground(bgDrawable);
    		settings.auto = true;
    	}
    	// Uses the spinners assigned in onCreateDialog, so this method relies on that having run.
    	stepSpinner.setEnabled(!settings.auto);
    	substepSpinner.setEnabled(!settings.auto);
    }
    
    void toggleEnable(View view)
    {
    	// Flips enabled with the same bitmap swap as the other toggles.
    	if (settings.enabled) {
    		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), offBitmap);
    		((android.widget.ImageButton) view).setBackground(bgDrawable);
    		settings.enabled = false;
    	}
    	else {
    		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), onBitmap);
    		((android.widget.ImageButton) view).setBackground(bgDrawable);
    		settings.enabled = true;
    	}
    }
    
    // 等高線間隔(cm)に対応する等高線間隔の選択肢のリストにおける位置を求める
    int indexOfStep(int step)
    {
    	// For example, 2500 (25m) returns 8, and a step absent from the table returns 0, the 10cm
    	// entry.
    	for (int i = 0; i < distanceValues.length; i++) {
    		if (distanceValues[i] == step) {
    			return i;
    		}
    	}
    	// 該当なし
    	return 0;
    }
    
    // 等高線の色と濃度に対応する選択肢のリストにおける位置のペアを求める
    // 該当なしの場合、それぞれ -1 となる
    FileNames.IntPair findColorEntry(int r, int g, int b, int alpha)
    {
    	int colPos = -1, alphaPos = -1;
    	// RGB must equal a colorTable row exactly, and the first such row wins; alpha plays no
    	// part in this match.
    	for (int i = 0; i < LookupTables.colorTable.length; i++) {
    		if (r == LookupTables.colorTable[i][0] &&
    			g == LookupTables.colorTable[i][1] &&
    			b == LookupTables.colorTable[i][2]) {
    			colPos = i;
    			break;
    		}
    	}
    	// Without a break, alphaPos ends as the last index whose threshold is at or below alpha,
    	// or -1 if alpha is below every threshold. For a table such as {0, 64, 128}, alpha 100
    	// passes 0 and 64 but not 128, giving 1.
    	for (int i = 0; i < LookupTables.levelThresholds.length; i++) {
    		if (alpha >= LookupTables.levelThresholds[i]) {
    			alphaPos = i;
    		}
    	}
    	// Returns a new pair with the colour index first and the density index second.
    	return new FileNames.IntPair(colPos, alphaPos);
    }
}
