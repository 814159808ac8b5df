/*
 * Lets the user change the line width, the color with its opacity, and the rating of a set of
 * tracks at once. Each property has its own toggle. On OK, only the toggled properties are applied
 * to every index in replaceIndexes through the application's TrackStore, with the spinner values
 * gathered in the template Track props. Afterwards the host activity, if it is a
 * FolderActionListener, receives props and action, and the route overlay is redrawn. The template,
 * toggles and index list go through onSaveInstanceState and are read back in onCreateDialog. A
 * static flag stops a second show call from opening another copy while one is pending.
 */
package com.cyratix.superdem;

import android.annotation.SuppressLint;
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

public class RoutePropertiesDialog extends DialogFragment {
    /**
     * Shared by all instances. show sets it, and it is cleared once the dialog resumes or the show
     * call throws, so calls in between are ignored.
     */
    public static AtomicBoolean showing = new AtomicBoolean(false);
    /**
     * Template track holding the chosen width, color, alpha and rate; it is handed to the store as
     * the source of the new values.
     */
    Track props = null;
    /**
     * Indexes of the tracks to change. If there are none, OK changes no track but still notifies
     * the host and redraws.
     */
    ArrayList<Integer> replaceIndexes = new ArrayList<>();
    /**
     * Passed unchanged to the host listener on OK and saved under the key selected_count.
     */
    int action = 0;
    private TrackStore routeManager = null;
    private MapControl mapControl = null;

    /**
     * Toggle states: each one both shows its controls and decides whether OK applies that
     * property.
     */
    boolean changeWidth = false;
    boolean changeColor = false;
    boolean changeRate = false;

    /**
     * Width choices as text; the width spinner parses the chosen string back to an int.
     */
    String[] widthOptions = {"2", "4", "6", "8", "10", "12"};
    String[] rateOptions=null;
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

    public RoutePropertiesDialog() {
        super();
        this.props = new Track(false, false, 2, 1, true, "", true, "", (byte) 255, (byte) 0, (byte) 0, (byte) 128, 4, 0, 0, "", 0, 0, 0, new FileNames.DoublePair(-9999, -9999), new ArrayList<TrackPoint>());
        // Rate choices. The chosen position, 0 to 5, becomes the rate, matching the number of
        // filled stars.
        this.rateOptions = new String[] { "☆☆☆☆☆", "★☆☆☆☆", "★★☆☆☆", "★★★☆☆", "★★★★☆", "★★★★★" };
    }

    private void updateColorVisibility() {
        // 0 is View.VISIBLE, so the controls show unless the toggle is off; the rate and width
        // methods below follow the same pattern.
        int viewState = 0;
        if (!changeColor) {
            colorRadioImage.setImageResource(R.drawable.toggle_off);
            viewState = View.INVISIBLE;
        } else {
            colorRadioImage.setImageResource(R.drawable.toggle_on);
        }
        colorText.setVisibility(viewState);
        colorSpinner.setVisibility(viewState);
        alphaSpinner.setVisibility(viewState);
    }

    private void updateRateVisibility() {
        int viewState = 0;
        if (!changeRate) {
            rateRadioImage.setImageResource(R.drawable.toggle_off);
            viewState = View.INVISIBLE;
        } else {
            rateRadioImage.setImageResource(R.drawable.toggle_on);
        }
        rateText.setVisibility(viewState);
        rateSpinner.setVisibility(viewState);
    }

    private void updateWidthVisibility() {
        int viewState = 0;
        if (!changeWidth) {
            widthRadioImage.setImageResource(R.drawable.toggle_off);
            viewState = View.INVISIBLE;
        } else {
            widthRadioImage.setImageResource(R.drawable.toggle_on);
        }
        widthText.setVisibility(viewState);
        widthSpinner.setVisibility(viewState);
    }


    /**
     * Finds the option whose text equals the value written in decimal: width 6 gives index 2. A
     * value not in the list falls back to index 0, the first option.
     */
    int indexOfValue(int value, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (String.valueOf(value).equals(array[i])) {
                return i;
            }
        }
        return 0; // no match
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // set UI
        SuperDemApplication myApp = (SuperDemApplication)getActivity().getApplication();
        routeManager = myApp.trackStore;
        mapControl = myApp.mapControl;
        // A recreated dialog takes back its template, toggles, action and index list here, before
        // the spinners below read props for their first selection.
        if (savedInstanceState != null) {
            props.visible = savedInstanceState.getBoolean("prop.show");
            props.category = savedInstanceState.getInt("prop.parent");
            props.name =  savedInstanceState.getString("prop.name");
            props.memo =  savedInstanceState.getString("prop.memo");
            props.startTime = savedInstanceState.getLong("prop.starttime");
            props.endTime = savedInstanceState.getLong("prop.endtime");
            props.type = savedInstanceState.getInt("prop.type");
            props.rate = savedInstanceState.getInt("prop.rate");
            props.lineWidth = savedInstanceState.getInt("prop.width");
            props.length = savedInstanceState.getDouble("prop.dist");
            props.pointCount = savedInstanceState.getInt("prop.count");
            props.hasTimestamps = savedInstanceState.getBoolean("prop.recorded");
            props.alpha  = savedInstanceState.getByte("prop.color_a");
            props.red = savedInstanceState.getByte("prop.color_r");
            props.green = savedInstanceState.getByte("prop.color_g");
            props.blue = savedInstanceState.getByte("prop.color_b");
            changeWidth  = savedInstanceState.getBoolean("changeWidth");
            changeColor  = savedInstanceState.getBoolean("changeColor");
            changeRate  = savedInstanceState.getBoolean("changeRate");
            action = savedInstanceState.getInt("selected_count");

            replaceIndexes =  savedInstanceState.getIntegerArrayList("replace_indexes");
            // A bundle without the list yields null, which is replaced by an empty list so the
            // size checks on OK still work.
            if (replaceIndexes == null) {
                replaceIndexes = new ArrayList<>();
            }
        }

        // Both buttons close the dialog; cancel applies nothing, so the template and the tracks
        // stay untouched.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
        dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                SettingsStore.getInstance();
                // Each property goes through its own TrackStore call, and only when its toggle is
                // on and there are tracks to change.
                if (changeWidth  && replaceIndexes.size() != 0) {
                    routeManager.setTrackLineWidths(replaceIndexes, props);
                }
                if (changeColor && replaceIndexes.size() != 0) {
                    routeManager.setTrackColors(replaceIndexes, props);
                }
                if (changeRate && replaceIndexes.size() != 0) {
                    routeManager.setTrackRates(replaceIndexes, props);
                }
                Activity activity = RoutePropertiesDialog.this.getActivity();
                // Only hosts that implement FolderActionListener are notified.
                if (activity instanceof FolderActionListener) {
                    FolderActionListener listener = (FolderActionListener) activity;
                    listener.onAction(props, action);
                }
                // Redraws after the store calls so the map shows the new values.
                mapControl.redrawRouteOverlay();
            }
        }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the AlertDialog receives it through setView.
        @SuppressLint("InflateParams")  View view = inflater.inflate(R.layout.routemultiprop_layout, null);

        widthText = (TextView)view.findViewById(R.id.routemultiprop_width_text);
        widthSpinner = (Spinner)view.findViewById(R.id.routemultiprop_width_content);
        ArrayAdapter<String> widthAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, widthOptions);
        widthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widthSpinner.setAdapter(widthAdapter);
        // Starts on the entry matching the template width, or on the first entry if none matches.
        widthSpinner.setSelection(indexOfValue(props.lineWidth, widthOptions));
        widthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the selected text and parses it; a parse failure is logged and leaves the
                // width as it was.
                String item = (String)((Spinner)parent).getSelectedItem();
                try {
                    props.lineWidth = Integer.parseInt(item);
                } catch (Exception ignored) {
                    Log.d("debug", "Invalid Integer");
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rateText = (TextView)view.findViewById(R.id.routemultiprop_rate_text);
        rateSpinner = (Spinner)view.findViewById(R.id.routemultiprop_rate_content);
        ArrayAdapter<String> rateAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, rateOptions);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rateSpinner.setAdapter(rateAdapter);
        // The rate doubles as the spinner position.
        rateSpinner.setSelection(props.rate);
        rateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the options are ignored, so the previous rate stays.
                if (0 <= position && position < rateOptions.length) {
                    props.rate = position;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        colorText  = (TextView)view.findViewById(R.id.routemultiprop_color_text);
        colorSpinner = (Spinner)view.findViewById(R.id.routemultiprop_color_content);
        // Palette rows come from LookupTables, with names and RGB rows paired by position.
        ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.paletteNames, LookupTables.colorTable);
        colorSpinner.setAdapter(colorAdapter);
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (0 <= position && position < LookupTables.colorTable.length) {
                    // Components are stored as bytes, so values above 127 wrap to negatives: 200
                    // becomes -56. Only red, green and blue change here.
                    props.red = (byte)LookupTables.colorTable[position][0];
                    props.green = (byte)LookupTables.colorTable[position][1];
                    props.blue = (byte)LookupTables.colorTable[position][2];
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        alphaSpinner = (Spinner)view.findViewById(R.id.routemultiprop_alpha_content);
        // The opacity spinner lists the density labels paired with the levelThresholds values.
        ColorSwatchAdapter alphaAdapter = new ColorSwatchAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.densityLabels, LookupTables.levelThresholds);
        alphaSpinner.setAdapter(alphaAdapter);
        alphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (0 <= position && position < LookupTables.levelThresholds.length) {
                    // Opacity comes from the selected levelThresholds entry, narrowed to a byte in
                    // the same way.
                    props.alpha = (byte)LookupTables.levelThresholds[position];
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Everything starts hidden, and the update calls below then reveal any group whose toggle
        // came back on from saved state.
        widthText.setVisibility(View.INVISIBLE);
        widthSpinner.setVisibility(View.INVISIBLE);
        colorText.setVisibility(View.INVISIBLE);
        colorSpinner.setVisibility(View.INVISIBLE);
        alphaSpinner.setVisibility(View.INVISIBLE);
        rateText.setVisibility(View.INVISIBLE);
        rateSpinner.setVisibility(View.INVISIBLE);


        widthRadioImage = view.findViewById(R.id.routemultipropWidthRadioImage);
        widthRadioImage.setImageResource(R.drawable.toggle_off);
        widthRadioButton = view.findViewById(R.id.routemultipropWidthRadioButton);
        widthRadioButton.setBackgroundColor(Color.TRANSPARENT);
        // Each toggle button flips its own flag and refreshes only its own group.
        widthRadioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeWidth = !changeWidth;
                updateWidthVisibility();
            }
        });
        colorRadioImage = view.findViewById(R.id.routemultipropColorRadioImage);
        colorRadioImage.setImageResource(R.drawable.toggle_off);
        colorRadioButton = view.findViewById(R.id.routemultipropColorRadioButton);
        colorRadioButton.setBackgroundColor(Color.TRANSPARENT);
        colorRadioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeColor = !changeColor;
                updateColorVisibility();
            }
        });
        rateRadioImage = view.findViewById(R.id.routemultipropRateRadioImage);
        rateRadioImage.setImageResource(R.drawable.toggle_off);
        rateRadioButton = view.findViewById(R.id.routemultipropRateRadioButton);
        rateRadioButton.setBackgroundColor(Color.TRANSPARENT);
        rateRadioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeRate = !changeRate;
                updateRateVisibility();
            }
        });

        updateWidthVisibility();
        updateColorVisibility();
        updateRateVisibility();

        dlgBuilder.setView(view);
        // The Dialog made at the top is replaced by the built AlertDialog, which is what the
        // fragment shows.
        dialog = dlgBuilder.create();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the dialog has resumed the flag is cleared, so a further show call is no longer
        // blocked.
        showing.set(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the template fields, toggles, index list and action under the same keys
        // onCreateDialog reads.
        super.onSaveInstanceState(outState);

        outState.putBoolean("prop.show",props.visible);
        outState.putInt("prop.parent", props.category);
        outState.putString("prop.name",props.name);
        outState.putString("prop.memo",props.memo);
        outState.putLong("prop.starttime",props.startTime);
        outState.putLong("prop.endtime",props.endTime);
        outState.putInt("prop.type",props.type);
        outState.putInt("prop.rate",props.rate);
        outState.putInt("prop.width",props.lineWidth);
        outState.putInt("prop.count",props.pointCount);
        outState.putDouble("prop.dist",props.length);
        outState.putBoolean("prop.recorded",props.hasTimestamps);
        outState.putByte("prop.color_a",props.alpha);
        outState.putByte("prop.color_r",props.red);
        outState.putByte("prop.color_g",props.green);
        outState.putByte("prop.color_b",props.blue);
        outState.putBoolean("changeWidth", changeWidth);
        outState.putBoolean("changeColor", changeColor);
        outState.putBoolean("changeRate", changeRate);
        outState.putIntegerArrayList("replace_indexes", replaceIndexes);
        outState.putInt("selected_count", action);
    }

    public void show(FragmentManager fragmentManager, String tag) {
        // getAndSet checks and claims the flag in one step, so only the first of two quick calls
        // reaches super.show.
        if (showing.getAndSet(true)) {return;}
        try {
            super.show(fragmentManager, tag);
        } catch (Exception e) {
            showing.set(false);
        }
    }
}
