/*
 * Lets the user change line width, color with opacity, or rating on several tracks in one step.
 * Each property has a toggle button that flips its change flag and shows or hides its spinners.
 * The spinner listeners write the picked values into the scratch Track props whether or not the
 * toggle is on. OK passes props and replaceIndexes to trackStore once per toggled property, tells
 * a TrackListener host, then redraws the map. replaceIndexes and count are only read here, apart
 * from being restored from saved state, and the bundle keeps choices and toggles across
 * recreation.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiSelectDialog extends DialogFragment {

    //////////////
    // インスタンス変数
    // 複数トラックのプロパティ一括変更ダイアログ
    //////////////
    public static AtomicBoolean showing = new AtomicBoolean(false);
    /**
     * Scratch Track whose width, rate, color and alpha fields collect the picks. It is handed
     * whole to trackStore and to the listener, so its other fields are only carried through.
     */
    Track props = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte) 0, (byte) 0, (byte) -128, 4, 0L, 0L, "", 0,
            0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
    ArrayList<Integer> replaceIndexes = new ArrayList<Integer>(); // 置換え対象のトラック群
    int count = 0;  // 対象のトラック数
    private TrackStore trackStore = null;
    private MapControl mapControl = null;

    /**
     * Each toggle starts off, so a property is applied only after its button has been pressed an
     * odd number of times.
     */
    boolean changeWidth = false;
    boolean changeColor = false;
    boolean changeRate = false;

    // スピナーまわり
    String[] widthOptions = {"2", "4", "6", "8", "10", "12"};
    /**
     * The spinner position is the rate value itself: position 0, with no filled stars, is rate 0,
     * and position 5 is rate 5.
     */
    String[] rateOptions = {"☆☆☆☆☆", "★☆☆☆☆", "★★☆☆☆", "★★★☆☆", "★★★★☆", "★★★★★"};

    private Spinner colorSpinner = null;
    private Spinner alphaSpinner = null;
    private Spinner widthSpinner = null;
    private Spinner rateSpinner = null;

    private ImageView widthRadioImage = null;
    private ImageView colorRadioImage = null;
    private ImageView rateRadioImage = null;

    private Button widthRadioButton = null;
    private Button colorRadioButton = null;
    private Button rateRadioButton = null;

    private TextView widthText = null;
    private TextView colorText = null;
    private TextView rateText = null;

    /**
     * Shows the color and alpha spinners only while changeColor is on. INVISIBLE keeps their
     * layout space, and the views must already be assigned in onCreateDialog before this is
     * called.
     */
    private void updateColorVisibility()
    {
    	if(changeColor == false) {
    		colorRadioImage.setImageResource(R.drawable.uncheck_graylight);
    		colorText.setVisibility(View.INVISIBLE);
    		colorSpinner.setVisibility(View.INVISIBLE);
    		alphaSpinner.setVisibility(View.INVISIBLE);
    	} else {
    		colorRadioImage.setImageResource(R.drawable.check_blue);
    		colorText.setVisibility(View.VISIBLE);
    		colorSpinner.setVisibility(View.VISIBLE);
    		alphaSpinner.setVisibility(View.VISIBLE);
    	}
    }
    
    private void updateRateVisibility()
    {
    	if(changeRate == false) {
    		rateRadioImage.setImageResource(R.drawable.uncheck_graylight);
    		rateText.setVisibility(View.INVISIBLE);
    		rateSpinner.setVisibility(View.INVISIBLE);
    	} else {
    		rateRadioImage.setImageResource(R.drawable.check_blue);
    		rateText.setVisibility(View.VISIBLE);
    		rateSpinner.setVisibility(View.VISIBLE);
    	}
    }
    
    private void updateWidthVisibility()
    {
    	if(changeWidth == false) {
    		widthRadioImage.setImageResource(R.drawable.uncheck_graylight);
    		widthText.setVisibility(View.INVISIBLE);
    		widthSpinner.setVisibility(View.INVISIBLE);
    	} else {
    		widthRadioImage.setImageResource(R.drawable.check_blue);
    		widthText.setVisibility(View.VISIBLE);
    		widthSpinner.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Matches the value's decimal text against the options and returns its index, or 0 when there
     * is no match. Example: 6 gives index 2, while 5 matches nothing and gives 0, the "2" entry.
     */
    int indexOfValue(int value, String[] array)
    {
    	for(int i = 0; i < array.length; i++) {
    		if(String.valueOf(value).equals(array[i])) {
    			return i;
    		}
    	}
    	return 0;
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // Use the Builder class for convenient dialog construction
        Dialog dialog = new Dialog(getActivity());
        // The stores and map control come from the application each time the dialog is built, so
        // they are set before any button handler runs.
        SuperDemApplication application = (SuperDemApplication)getActivity().getApplication();
        trackStore = application.trackStore;
        mapControl = application.mapControl;
        // Reads back the keys that onSaveInstanceState writes; renaming a key means changing it in
        // both places.
        if(savedInstanceState != null) {
        	// 保存されていた値を復元
        	props.visible = savedInstanceState.getBoolean("prop.show");
        	props.category = savedInstanceState.getInt("prop.parent");
        	props.name = savedInstanceState.getString("prop.name");
        	props.memo = savedInstanceState.getString("prop.memo");
        	props.startTime = savedInstanceState.getLong("prop.starttime");
        	props.endTime = savedInstanceState.getLong("prop.endtime");
        	props.type = savedInstanceState.getInt("prop.type");
        	props.rate = savedInstanceState.getInt("prop.rate");
        	props.lineWidth = savedInstanceState.getInt("prop.width");
        	props.length = savedInstanceState.getDouble("prop.dist");
        	props.pointCount = savedInstanceState.getInt("prop.count");
        	props.hasTimestamps = savedInstanceState.getBoolean("prop.recorded");
        	props.alpha = savedInstanceState.getByte("prop.color_a");
        	props.red = savedInstanceState.getByte("prop.color_r");
        	props.green = savedInstanceState.getByte("prop.color_g");
        	props.blue = savedInstanceState.getByte("prop.color_b");
        	changeWidth = savedInstanceState.getBoolean("changeWidth");
        	changeColor = savedInstanceState.getBoolean("changeColor");
        	changeRate = savedInstanceState.getBoolean("changeRate");
        	count = savedInstanceState.getInt("count");
        	replaceIndexes = savedInstanceState.getIntegerArrayList("replace_indexes");
        	// A missing list key yields null, and an empty list keeps the size checks in the OK
        	// handler from failing.
        	if(replaceIndexes == null) {
        		replaceIndexes = new ArrayList<Integer>();
        	}
        }
        // ダイアログのメイン表示部分
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
		// Each property is applied by its own store call, only when its toggle is on and at least
		// one index is listed. The listener and the redraw run even if nothing was applied.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				SettingsStore.getInstance();

				// 幅・評価・色に変更がある場合、対象トラックにまとめて適用
				if(changeWidth == true && replaceIndexes.size() != 0) {
					// 幅の変更をトラックに適用
					trackStore.setTrackLineWidths(replaceIndexes, props);					
				}

				if (changeColor == true && replaceIndexes.size() != 0) {
					// 透明度や表示色を適用する場合
					trackStore.setTrackColors(replaceIndexes, props);
				}
				
				if(changeRate == true && replaceIndexes.size() != 0) {
					// 評価をまとめて変更する場合
					trackStore.setTrackRates(replaceIndexes, props); 
				}
            	
				// 呼び出し元へ変更を通知する
				Activity activity = getActivity();
				// Only a host activity implementing TrackListener is told; any other host
				// is skipped.
				if(activity instanceof TrackListener) {
					// count is passed to the listener as stored, separately from
					// replaceIndexes.size().
					TrackListener listener = (TrackListener)activity;
					listener.onTrackChanged(props, count);
				}
				mapControl.redraw();
				
			}
		});
		// Cancel only closes the dialog, so props and the tracks stay as they were.
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
			}
		});
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.trackmultiprop_layout, null);
        //　ダイアログコンテントの選択項目生成
        // 幅(widthText, widthSpinner)
        widthText = (TextView)view.findViewById(R.id.trackmultiprop_width_text);
        widthSpinner = (Spinner)view.findViewById(R.id.trackmultiprop_width_content);
        ArrayAdapter<String> widthAdapter;
        widthAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, widthOptions);
        widthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widthSpinner.setAdapter(widthAdapter);
        // Preselects the width that matches props.lineWidth, falling back to the first option.
        widthSpinner.setSelection(indexOfValue(props.lineWidth, widthOptions));
		widthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				String selectedValue = (String)((Spinner)parent).getSelectedItem();
       	     	// Every option is numeric, so parsing succeeds; a failure would keep the previous
       	     	// width.
       	     	try {
       	     		props.lineWidth = Integer.parseInt(selectedValue);
       	     	} catch(Exception e) {
       	     		Log.d("debug","Invalid Integer");
       	     	}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// 評価score(rateText, rateSpinner)
        rateText = (TextView) view.findViewById(R.id.trackmultiprop_rate_text);
        rateSpinner = (Spinner) view.findViewById(R.id.trackmultiprop_rate_content);
        ArrayAdapter<String> rateAdapter;
        rateAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, rateOptions);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rateSpinner.setAdapter(rateAdapter);
        // The rate is used directly as the spinner index, so it must lie between 0 and 5.
        rateSpinner.setSelection(props.rate);
		rateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// This bounds check keeps props.rate within the six options.
				if(position >= 0 && position < rateOptions.length) {
       	     		props.rate = position;
       	     	}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// 色(colorText, colorSpinner)
        colorText = (TextView)view.findViewById(R.id.trackmultiprop_color_text);
        colorSpinner = (Spinner)view.findViewById(R.id.trackmultiprop_color_content);
        ColorSpinnerAdapter colorAdapter = 
        		new ColorSpinnerAdapter(getActivity(), R.layout.colorspinneritem_layout,
        				LookupTables.paletteNames, LookupTables.colorTable);
        // When restored, the entry matching props is selected; otherwise the first entry shows at start.
        colorSpinner.setAdapter(colorAdapter);
        // Only a restored dialog searches for the saved color. A fresh dialog keeps the first
        // entry, and so does a restored one when nothing matches.
        if(savedInstanceState != null) {
        	for(int i = 0; i < LookupTables.colorTable.length; i++) {
        		// Table entries are cast to byte before the comparison because props holds signed
        		// bytes. For example, an entry of 200 becomes -56 and matches a stored -56.
        		if((byte)LookupTables.colorTable[i][0] == props.red && (byte)LookupTables.colorTable[i][1] == props.green
        				&& (byte)LookupTables.colorTable[i][2] == props.blue) {
        			colorSpinner.setSelection(i);
        			break;
        		}
        	}
        }
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Spinners also report their initial selection to this listener, so props takes
				// the color shown even if the user never touches the spinner.
				if(position >= 0 && position < LookupTables.colorTable.length) {
					props.red = (byte)LookupTables.colorTable[position][0];
					props.green = (byte)LookupTables.colorTable[position][1];
					props.blue = (byte)LookupTables.colorTable[position][2];
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
		});
		// Alphaスピナー
        alphaSpinner = (Spinner)view.findViewById(R.id.trackmultiprop_alpha_content);
        ColorSwatchAdapter alphaAdapter;
        alphaAdapter = new ColorSwatchAdapter(getActivity(), R.layout.colorspinneritem_layout,
        		LookupTables.densityLabels, LookupTables.levelThresholds);
        alphaSpinner.setAdapter(alphaAdapter);
        // Same restore as for color: the saved alpha byte is matched against each level threshold
        // cast to byte.
        if(savedInstanceState != null) {
        	for(int i = 0; i < LookupTables.levelThresholds.length; i++) {
        		if((byte)LookupTables.levelThresholds[i] == props.alpha) {
        			alphaSpinner.setSelection(i);
        			break;
        		}
        	}
        }
        alphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the threshold as a signed byte, the form that the restore loop above
				// compares against.
				if(position >= 0 && position < LookupTables.levelThresholds.length) {
					props.alpha = (byte)LookupTables.levelThresholds[position];
				}				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        // Everything starts hidden; the refresh calls at the end then show the groups whose
        // toggles were restored as on.
        widthText.setVisibility(View.INVISIBLE);
        widthSpinner.setVisibility(View.INVISIBLE);
        colorText.setVisibility(View.INVISIBLE);
        colorSpinner.setVisibility(View.INVISIBLE);
        alphaSpinner.setVisibility(View.INVISIBLE);
        rateText.setVisibility(View.INVISIBLE);
        rateSpinner.setVisibility(View.INVISIBLE);
        
		// Each press flips the flag, so the button acts as a checkbox, and the refresh swaps the
		// check image and the spinners' visibility.
		View.OnClickListener widthRadioClick = new View.OnClickListener() {
			public void onClick(View v) {
				changeWidth = !changeWidth;
				updateWidthVisibility();
			}
		};
        // 幅ラジオ
        widthRadioImage = (ImageView)view.findViewById(R.id.trackmultipropWidthRadioImage);
        widthRadioImage.setImageResource(R.drawable.uncheck_graylight);      
        widthRadioButton = (Button)view.findViewById(R.id.trackmultipropWidthRadioButton);
        widthRadioButton.setBackgroundColor(Color.TRANSPARENT);
        widthRadioButton.setOnClickListener(widthRadioClick);
        
		View.OnClickListener colorRadioClick = new View.OnClickListener() {
			public void onClick(View v) {
				changeColor = !changeColor;
				updateColorVisibility();
			}
		};
        // カラーラジオ
        colorRadioImage = (ImageView)view.findViewById(R.id.trackmultipropColorRadioImage);
        colorRadioImage.setImageResource(R.drawable.uncheck_graylight);      
        colorRadioButton = (Button)view.findViewById(R.id.trackmultipropColorRadioButton);
        colorRadioButton.setBackgroundColor(Color.TRANSPARENT);
        colorRadioButton.setOnClickListener(colorRadioClick);
        
		View.OnClickListener rateRadioClick = new View.OnClickListener() {
			public void onClick(View v) {
				changeRate = !changeRate;
				updateRateVisibility();
			}
		};

        // スコアラジオ
        rateRadioImage = (ImageView)view.findViewById(R.id.trackmultipropRateRadioImage);
        rateRadioImage.setImageResource(R.drawable.uncheck_graylight);      
        rateRadioButton = (Button)view.findViewById(R.id.trackmultipropRateRadioButton);
        rateRadioButton.setBackgroundColor(Color.TRANSPARENT);
        rateRadioButton.setOnClickListener(rateRadioClick);
		
		// ラジオボタンの表示状態を最終更新
		updateWidthVisibility();
		// These refreshes need every image, text and spinner assigned above, so they must stay
		// after all the lookups.
		updateColorVisibility();
		updateRateVisibility();
        
        builder.setView(view);
        // The AlertDialog from the builder is what the fragment returns and shows.
        dialog =  builder.create();
		return dialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the shared showing flag once the dialog has resumed on screen, so a later show
		// call can open a dialog again.
		showing.set(false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		
		// Saves the framework's state first, then every pick and toggle. prop.count holds the
		// point count, while count holds the number of target tracks.
		super.onSaveInstanceState(bundle);
    	// インスタンス変数値をバンドルに保存する
		bundle.putBoolean("prop.show", props.visible);
		bundle.putInt("prop.parent", props.category);
		bundle.putString("prop.name", props.name);
		bundle.putString("prop.memo", props.memo);
		bundle.putLong("prop.starttime", props.startTime);
		bundle.putLong("prop.endtime", props.endTime);
		bundle.putInt("prop.type", props.type);
		bundle.putInt("prop.rate", props.rate);
		bundle.putInt("prop.width", props.lineWidth);
		bundle.putInt("prop.count", props.pointCount);
		bundle.putDouble("prop.dist", props.length);
		bundle.putBoolean("prop.recorded", props.hasTimestamps);
		bundle.putByte("prop.color_a", props.alpha);
		bundle.putByte("prop.color_r", props.red);
		bundle.putByte("prop.color_g", props.green);
		bundle.putByte("prop.color_b", props.blue);
		bundle.putBoolean("changeWidth", changeWidth);
		bundle.putBoolean("changeColor", changeColor);
		bundle.putBoolean("changeRate", changeRate);
		bundle.putInt("count", count);
		// replaceIndexes is saved as it is; on restore, a missing list becomes an empty one.
		bundle.putIntegerArrayList("replace_indexes", replaceIndexes);
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		// getAndSet checks and sets the static flag in one atomic step, so of two overlapping
		// calls only the first goes on. Every instance shares this flag.
		if(showing.getAndSet(true))
		{
			return;
		}
		try {
			super.show(manager, tag);
		} catch (Exception e) {
			// If showing fails, the flag is cleared so a later call can try again, and the
			// exception is not passed on.
			showing.set(false);
		}
	}

}
