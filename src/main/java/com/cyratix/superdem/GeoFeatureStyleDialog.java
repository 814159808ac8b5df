/*
 * Shows an editing dialog for the style of one map feature and writes the user's choices straight
 * into a shared FeatureStyle. The host calls setProperties with the style, a feature type and a
 * FeatureIndex. onCreateDialog then picks one of four layouts from the feature type and marker
 * type, binds only that layout's widgets, and attaches listeners that rewrite colours, sizes and
 * opacity on the style as the user picks them. Line pattern and radius are applied only when OK is
 * pressed, and then a host activity that implements FeatureStyleListener receives the changed
 * flag, the index and the style. onSaveInstanceState and the start of onCreateDialog carry the
 * edited values across recreation under matching bundle keys.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

/**
 * Style editor for one map feature. It edits the FeatureStyle passed to setProperties in place and
 * reports the outcome to the host activity through FeatureStyleListener when OK or Cancel is pressed.
 */
public class GeoFeatureStyleDialog extends DialogFragment {

    /**
     * Shared formatter. The radius box shows the value from convertDistance(style.radius, 1), and
     * OK stores the typed value through distanceFromDisplay(..., 1), so style.radius holds what
     * that call returns, not the displayed number.
     */
    private UnitFormatter unitFormatter = UnitFormatter.getInstance();
    /**
     * Set by setProperties or restored from the bundle. onCreateDialog maps 1 or 4 to the point or
     * circle layout, 2 or 5 to the line layout, and 3 or 6 to the polygon layout.
     */
    private int featureType = 0;
    /**
     * Selected line pattern: 0 solid, 1 dash, 2 dot. lineStyleOf derives it and the three buttons
     * change it. It becomes style.dashArray only when OK is pressed.
     */
    private int lineStyle = 0;
    /**
     * Fallback style: opaque red with a translucent red fill (alpha 51 of 255) and radius 100. It
     * is the object being edited whenever setProperties has not supplied one before the dialog is
     * built. This includes a fragment rebuilt by the framework, whose saved values are then
     * written into this default object.
     */
    private FeatureStyle style =  new FeatureStyle(true, 0, Color.argb(255, 255, 0, 0), Color.argb(255, 255, 0, 0), Color.argb(255, 255, 0, 0), Color.argb(51, 255, 0, 0), 4.0f, 2.0f, 2.0f, 100.0, null);

    private final int pointKind = 0;
    /**
     * lineKind, polygonKind and fillKind are read only by the OK handler. Their values 1, 2 and 3
     * there select the circle, line and polygon layouts as numbered in layoutKind.
     */
    private final int lineKind = 1;
    private final int polygonKind = 2;
    private final int fillKind = 3;
    // 0: ポイント, 1: 円, 2: 線, 3: 多角形
    private int layoutKind = 0;

    /**
     * Position of the feature being edited. It goes back to the listener unchanged on OK or Cancel
     * and is saved as replace_collection and replace_feature. It holds -1, -1 until setProperties
     * supplies one.
     */
    FeatureIndex replaceOptions = new FeatureIndex(-1, -1);
    /**
     * Set true by any spinner pick, a radius key press or the radius clear button. OK forwards it
     * and Cancel always reports false. It is not saved in the bundle, so a recreated dialog starts
     * from false.
     */
    boolean changed = false;

    private SuperDemApplication application = null;

    /**
     * Parallel to lineSizeLabels: index i holds width i + 1, so indexOf(4, lineSizeChoices)
     * returns 3 and the spinner shows "4". The same pair also serves the polygon outline spinner.
     */
    private int[] lineSizeChoices = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    private String[] lineSizeLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30"};
    /**
     * Point sizes, parallel to pointSizeLabels in the same way. The size listener parses the label
     * text back into a number rather than reading this array, so the two arrays must stay in step.
     */
    private int[] pointSizeChoices = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    private String[] pointSizeLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30"};

    private String[] lineStyleLabels = {"実線", "破線", "点線"};

    /**
     * These view references stay null until onCreateDialog binds the ones the chosen layout
     * contains. setProperties and updateLineStyleButtons check for null, so they can run before
     * the view exists or for a layout that lacks a widget.
     */
    private EditText radiusEdit = null;
    private TextView radiusLabel = null;
    private Spinner pointColorSpinner = null;
    private Spinner pointAlphaSpinner = null;
    private Spinner pointSizeSpinner = null;
    private Spinner lineColorSpinner = null;
    private Spinner lineAlphaSpinner = null;
    private Spinner lineSizeSpinner = null;
    private Spinner polygonColorSpinner = null;
    private Spinner polygonAlphaSpinner = null;
    private Spinner polygonSizeSpinner = null;
    private Spinner fillColorSpinner = null;
    private Spinner fillAlphaSpinner = null;
    private Button radiusClearButton = null;
    private Button solidButton = null;
    private Button dashButton = null;
    private Button dotButton = null;

    /**
     * Takes the caller's style by reference, so every later spinner change lands in the caller's
     * object, and marks it styled. It derives lineStyle from the current dash array. If the
     * widgets already exist, it moves each spinner and the radius text to match. Before
     * onCreateDialog these checks fail, and the widgets are instead seeded from the fields set
     * here when the view is built.
     */
    void setProperties(FeatureStyle prop, int featureType, FeatureIndex replaceOptions) {

        style = prop;
        this.featureType = featureType;

        prop.styled = true;
        prop.pointColor = prop.pointColor;
        prop.pointSize = prop.pointSize;
        prop.lineColor = prop.lineColor;
        prop.lineWidth = prop.lineWidth;
        prop.polygonLineColor = prop.polygonLineColor;
        prop.polygonLineWidth = prop.polygonLineWidth;
        prop.fillColor = prop.fillColor;
        prop.radius = prop.radius;

        // Dash array to pattern: {12, 6} gives 1 and {1, 6} gives 2, as traced at lineStyleOf.
        lineStyle = lineStyleOf(prop);

        // The float size is truncated before the lookup, so 4.0 selects index 3 and 2.7 selects
        // the entry for 2. A size with no entry falls back to index 0.
        if (pointSizeSpinner != null) pointSizeSpinner.setSelection(indexOf((int)style.pointSize, pointSizeChoices));

        // ポイント色
        if (pointColorSpinner != null) {
            // The alpha spinner is bound in the same layout block as the colour spinner, so it is
            // set whenever this branch runs. An index of -1 means no table entry matched, and that
            // spinner keeps its current position.
            FileNames.IntPair indices = colorToIndices(style.pointColor);
            if (indices.first != -1) {
                pointColorSpinner.setSelection(indices.first);
            }
            if (indices.second != -1) {
                pointAlphaSpinner.setSelection(indices.second);
            }
        }

        if (lineSizeSpinner != null) lineSizeSpinner.setSelection(indexOf((int)style.lineWidth, lineSizeChoices));

        // 線色
        if (lineColorSpinner != null) {
            FileNames.IntPair indices = colorToIndices(style.lineColor);
            if (indices.first != -1) {
                lineColorSpinner.setSelection(indices.first);
            }
            if (indices.second != -1) {
                lineAlphaSpinner.setSelection(indices.second);
            }
        }

        if (polygonSizeSpinner != null) polygonSizeSpinner.setSelection(indexOf((int)style.polygonLineWidth, lineSizeChoices));

        // 多角形色
        if (polygonColorSpinner != null) {
            FileNames.IntPair indices = colorToIndices(style.polygonLineColor);
            if (indices.first != -1) {
                polygonColorSpinner.setSelection(indices.first);
            }
            if (indices.second != -1) {
                polygonAlphaSpinner.setSelection(indices.second);
            }
        }

        // Locale.US keeps the decimal separator a period, which Double.parseDouble in the OK
        // handler expects. Three decimals means a display value of 123.4567 shows as 123.457.
        if (radiusEdit != null) radiusEdit.setText(String.format(Locale.US, "%.3f", unitFormatter.convertDistance(style.radius, 1)));

        // Does nothing while the pattern buttons are still unbound.
        updateLineStyleButtons(lineStyle);
        this.replaceOptions = replaceOptions;
    }

    /**
     * Highlights the button for the given pattern with the filled drawable and white text, and
     * gives the other two the white drawable and dark blue text. Values other than 0, 1 or 2 leave
     * all three unchanged, and nothing happens until all three buttons are bound.
     */
    void updateLineStyleButtons(int lineStyle) {
        if (solidButton != null && dashButton != null && dotButton != null) {
            if (lineStyle == 0) {
                solidButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                solidButton.setTextColor(getResources().getColor(R.color.superWhite));
                dashButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                dashButton.setTextColor(getResources().getColor(R.color.superDarkBlue));
                dotButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                dotButton.setTextColor(getResources().getColor(R.color.superDarkBlue));
            } else if (lineStyle == 1) {
                dashButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                dashButton.setTextColor(getResources().getColor(R.color.superWhite));
                solidButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                solidButton.setTextColor(getResources().getColor(R.color.superDarkBlue));
                dotButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                dotButton.setTextColor(getResources().getColor(R.color.superDarkBlue));
            } else if (lineStyle == 2) {
                dotButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                dotButton.setTextColor(getResources().getColor(R.color.superWhite));
                solidButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                solidButton.setTextColor(getResources().getColor(R.color.superDarkBlue));
                dashButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                dashButton.setTextColor(getResources().getColor(R.color.superDarkBlue));
            }
        }
    }


    /**
     * Builds the dialog in a fixed order. First it restores saved values into style, then
     * registers OK and Cancel, then inflates the layout chosen from featureType and markerType.
     * Last it binds and seeds only the widgets that layout has, so restoration must come first for
     * the widgets to show the saved values.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Placeholder only; the AlertDialog built at the end is what gets returned.
        Dialog dialog = new Dialog(getActivity());
        View view;

        application = (SuperDemApplication) getActivity().getApplication();

        // The keys match onSaveInstanceState one for one. dashArray is not among them, but
        // lineStyle is, and OK rebuilds the dash array from it.
        if (savedInstanceState != null) {
            style.pointColor = savedInstanceState.getInt("prop.pointColor");
            style.lineColor = savedInstanceState.getInt("prop.lineColor");
            style.polygonLineColor = savedInstanceState.getInt("prop.polygonLineColor");
            style.fillColor = savedInstanceState.getInt("prop.fillColor");
            style.pointSize = savedInstanceState.getFloat("prop.pointSize");
            style.lineWidth = savedInstanceState.getFloat("prop.lineSize");
            style.polygonLineWidth = savedInstanceState.getFloat("prop.polygonLineSize");
            style.radius = savedInstanceState.getDouble("prop.radius");
            style.markerType = savedInstanceState.getInt("prop.markerType");
            this.featureType = savedInstanceState.getInt("propType");
            this.lineStyle = savedInstanceState.getInt("propLineStyle");

            // Writes into the existing FeatureIndex instead of creating a new one.
            this.replaceOptions.x = savedInstanceState.getInt("replace_collection");
            this.replaceOptions.y = savedInstanceState.getInt("replace_feature");
        }

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Only the circle layout reads the radius field. Unparseable text, including the empty
                // string left by the clear button, is caught here and keeps the previous radius.
                if (layoutKind == 1) {

                    try {
                        String s = radiusEdit.getText().toString();
                        double displayRadius = Double.parseDouble(s);
                        // Uses the same unit argument 1 as convertDistance used when the box was
                        // filled.
                        style.radius = unitFormatter.distanceFromDisplay(displayRadius, 1);
                    } catch (Exception ex) {
                        Log.d("debug", "parse Error");
                    }

                    if (style.radius <= 0.0) {
                        style.radius = 100.0;
                        return;
                    }
                }

                // lineKind, polygonKind and fillKind are 1, 2 and 3, so this covers the circle,
                // line and polygon layouts, the ones that show the pattern buttons. Solid clears
                // dashArray, dash writes {12, 6} and dot writes {1, 6}. lineStyleOf maps these
                // back to 1 and 2 because 12 > 6 and 1 < 6.
                if (layoutKind == lineKind || layoutKind == polygonKind || layoutKind == fillKind) {
                    if (lineStyle == 0) {
                        style.dashArray = null;
                    } else if (lineStyle == 1) {
                        style.dashArray = new float[2];
                        style.dashArray[0] = 12.0f;
                        style.dashArray[1] = 6.0f;
                    } else if (lineStyle == 2) {
                        style.dashArray = new float[2];
                        style.dashArray[0] = 1.0f;
                        style.dashArray[1] = 6.0f;
                    }
                }

                // A host that does not implement FeatureStyleListener gets no callback. The
                // listener edits are still present in the style object.
                FragmentActivity mainActivity = getActivity();
                if (mainActivity instanceof FeatureStyleListener) {
                    FeatureStyleListener listener = (FeatureStyleListener) mainActivity;
                    listener.onResult(changed, replaceOptions, style);
                }
            }
        });

        // Cancel reports changed as false but hands back the same style, which the spinner
        // listeners have already edited in place. The flag is the only sign that those edits
        // should be dropped. Radius and dash array are not written on this path.
        alertDlg.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                FragmentActivity mainActivity = getActivity();
                if (mainActivity instanceof FeatureStyleListener) {
                    FeatureStyleListener listener = (FeatureStyleListener) mainActivity;
                    listener.onResult(false, replaceOptions, style);
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Point-type features with markerType 3 get the circle layout and all other point-type
        // features get the point layout. For example, featureType 4 with markerType 3 gives
        // layoutKind 1. A featureType outside 1 to 6 leaves view null and layoutKind at its
        // earlier value.
        if ((featureType == 1 || featureType == 4) && style.markerType != 3) {

            view = inflater.inflate(R.layout.geofeaturestylepointprop_layout, null);
            layoutKind = 0;

        } else if ((featureType == 1 || featureType == 4) && style.markerType == 3) {

            view = inflater.inflate(R.layout.geofeaturestylecircleprop_layout, null);
            layoutKind = 1;
        } else if (featureType == 2 || featureType == 5) {

            view = inflater.inflate(R.layout.geofeaturestylelineprop_layout, null);
            layoutKind = 2;
        } else if (featureType == 3 || featureType == 6) {

            view = inflater.inflate(R.layout.geofeaturestylepolygonprop_layout, null);
            layoutKind = 3;
        }
        else
        {
            view = null;
        }

        // Circle layout only: a radius box, a label naming the current distance unit, and a clear
        // button.
        if (layoutKind == 1) {

            radiusLabel = (TextView)view.findViewById(R.id.geofeatureprop_radius_text);
            radiusLabel.setText("半径（" + unitFormatter.distanceUnit("m") + "）");

            radiusEdit = (EditText)view.findViewById(R.id.geofeatureprop_radius_edit);
            radiusEdit.setText(String.format(Locale.US, "%.3f", unitFormatter.convertDistance(style.radius, 1)));

            radiusEdit.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Only ACTION_DOWN counts, so each key press sets the flag once. Returning
                        // false leaves the key for the EditText to handle as usual.
                        changed = true;
                    }
                    return false;
                }
            });

            radiusClearButton = (Button)view.findViewById(R.id.geofeatureprop_radius_clear);
            radiusClearButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    radiusEdit.setText("");
                    changed = true;
                }
            });
        }

        // ポイントサイズ
        if (layoutKind == 0) {

            // Point layout only. The spinner is seeded from style.pointSize through indexOf, the
            // same mapping setProperties uses.
            pointSizeSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_pointsize_content);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, pointSizeLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            pointSizeSpinner.setAdapter(adapter);
            pointSizeSpinner.setSelection(indexOf((int)style.pointSize, pointSizeChoices));
            pointSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    Spinner spinner = (Spinner)parent;
                    String item = (String)spinner.getSelectedItem();
                    try {
                        // The label is parsed back to a number, so picking "7" stores 7.0 in
                        // pointSize.
                        style.pointSize = Integer.parseInt(item);
                        changed = true;
                    } catch (Exception ex) {
                        Log.d("debug", "Invalid Integer");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // 線サイズ
        if (layoutKind == 2 || layoutKind == 1) {

            // Both the line and circle layouts carry this spinner, and both write style.lineWidth,
            // so a circle's outline width lives in the same field as a line's width.
            lineSizeSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_linesize_content);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lineSizeLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lineSizeSpinner.setAdapter(adapter);
            lineSizeSpinner.setSelection(indexOf((int)style.lineWidth, lineSizeChoices));
            lineSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    Spinner spinner = (Spinner)parent;
                    String item = (String)spinner.getSelectedItem();
                    try {
                        style.lineWidth = Integer.parseInt(item);
                        changed = true;
                    } catch (Exception ex) {
                        Log.d("debug", "Invalid Integer");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // 多角形の枠線サイズ
        if (layoutKind == 3) {

            // Polygon layout only. It reuses the line size labels and choices but reads and writes
            // polygonLineWidth.
            polygonSizeSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_polygonsize_content);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lineSizeLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            polygonSizeSpinner.setAdapter(adapter);
            polygonSizeSpinner.setSelection(indexOf((int)style.polygonLineWidth, lineSizeChoices));
            polygonSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    Spinner spinner = (Spinner)parent;
                    String item = (String)spinner.getSelectedItem();
                    try {
                        style.polygonLineWidth = Integer.parseInt(item);
                        changed = true;
                    } catch (Exception ex) {
                        Log.d("debug", "Invalid Integer");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // ポイント色
        if (layoutKind == 0) {

            pointColorSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_pointcolor_content);
            // The palette rows come from LookupTables.colorTable. setSelection(0, false) sets a
            // start position without animation before the listener is attached, and the matched
            // colour is selected after it.
            ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.paletteNames, LookupTables.colorTable);
            pointColorSpinner.setAdapter(colorAdapter);
            pointColorSpinner.setSelection(0, false);
            pointColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (position >= 0 && position < LookupTables.colorTable.length) {

                        // Replaces only red, green and blue from the chosen table row and keeps
                        // the current alpha, so colour and opacity can be picked independently.
                        style.pointColor = Color.argb(Color.alpha(style.pointColor), LookupTables.colorTable[position][0], LookupTables.colorTable[position][1], LookupTables.colorTable[position][2]);
                        changed = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Matches the exact RGB. A colour not in the table gives -1, and the spinner stays at
            // row 0.
            FileNames.IntPair indices = colorToIndices(style.pointColor);
            if (indices.first != -1) {
                pointColorSpinner.setSelection(indices.first);
            }

            pointAlphaSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_pointalpha_content);
            // Opacity entries come from levelThresholds, whose values the listener below uses
            // directly as alpha.
            ColorSwatchAdapter alphaAdapter = new ColorSwatchAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.densityLabels, LookupTables.levelThresholds);
            pointAlphaSpinner.setAdapter(alphaAdapter);
            pointAlphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (position >= 0 && position < LookupTables.levelThresholds.length) {
                        // Keeps RGB and sets alpha to the chosen threshold, so opacity always
                        // snaps to a table value.
                        style.pointColor = Color.argb(LookupTables.levelThresholds[position], Color.red(style.pointColor), Color.green(style.pointColor), Color.blue(style.pointColor));
                        changed = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // An index of -1 means the alpha is below every threshold, and the spinner keeps its
            // first entry.
            if (indices.second != -1) {
                pointAlphaSpinner.setSelection(indices.second);
            }
        }

        // 線／枠線色
        if (layoutKind == 2 || layoutKind == 1) {

            // Same colour and opacity pair as for points, writing style.lineColor. It appears in
            // the line and circle layouts.
            ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.paletteNames, LookupTables.colorTable);
            lineColorSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_linecolor_content);
            lineColorSpinner.setAdapter(colorAdapter);
            lineColorSpinner.setSelection(0, false);
            lineColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (position >= 0 && position < LookupTables.colorTable.length) {

                        style.lineColor = Color.argb(Color.alpha(style.lineColor), LookupTables.colorTable[position][0], LookupTables.colorTable[position][1], LookupTables.colorTable[position][2]);
                        changed = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            FileNames.IntPair indices = colorToIndices(style.lineColor);
            if (indices.first != -1) {
                lineColorSpinner.setSelection(indices.first);
            }

            ColorSwatchAdapter alphaAdapter = new ColorSwatchAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.densityLabels, LookupTables.levelThresholds);
            lineAlphaSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_linealpha_content);
            lineAlphaSpinner.setAdapter(alphaAdapter);
            lineAlphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (position >= 0 && position < LookupTables.levelThresholds.length) {
                        style.lineColor = Color.argb(LookupTables.levelThresholds[position], Color.red(style.lineColor), Color.green(style.lineColor), Color.blue(style.lineColor));
                        changed = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            if (indices.second != -1) {
                lineAlphaSpinner.setSelection(indices.second);
            }
        }

        // 多角形の枠線色
        if (layoutKind == 3) {

            // The polygon layout keeps its outline colour in polygonLineColor, separate from
            // lineColor.
            ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.paletteNames, LookupTables.colorTable);
            polygonColorSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_polygoncolor_content);
            polygonColorSpinner.setAdapter(colorAdapter);
            polygonColorSpinner.setSelection(0, false);
            polygonColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (position >= 0 && position < LookupTables.colorTable.length) {

                        style.polygonLineColor = Color.argb(Color.alpha(style.polygonLineColor), LookupTables.colorTable[position][0], LookupTables.colorTable[position][1], LookupTables.colorTable[position][2]);
                        changed = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            FileNames.IntPair indices = colorToIndices(style.polygonLineColor);
            if (indices.first != -1) {
                polygonColorSpinner.setSelection(indices.first);
            }

            ColorSwatchAdapter alphaAdapter = new ColorSwatchAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.densityLabels, LookupTables.levelThresholds);
            polygonAlphaSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_polygonalpha_content);
            polygonAlphaSpinner.setAdapter(alphaAdapter);
            polygonAlphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (position >= 0 && position < LookupTables.levelThresholds.length) {
                        style.polygonLineColor = Color.argb(LookupTables.levelThresholds[position], Color.red(style.polygonLineColor), Color.green(style.polygonLineColor), Color.blue(style.polygonLineColor));
                        changed = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            if (indices.second != -1) {
                polygonAlphaSpinner.setSelection(indices.second);
            }
        }

        // フィル色
        if (layoutKind == 1 || layoutKind == 3) {

            // Fill colour and opacity appear in the circle and polygon layouts and write
            // style.fillColor, using the same split of RGB and alpha as the other pairs.
            ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.paletteNames, LookupTables.colorTable);
            fillColorSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_fillcolor_content);
            fillColorSpinner.setAdapter(colorAdapter);
            fillColorSpinner.setSelection(0, false);
            fillColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (position >= 0 && position < LookupTables.colorTable.length) {

                        style.fillColor = Color.argb(Color.alpha(style.fillColor), LookupTables.colorTable[position][0], LookupTables.colorTable[position][1], LookupTables.colorTable[position][2]);
                        changed = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            FileNames.IntPair indices = colorToIndices(style.fillColor);
            if (indices.first != -1) {
                fillColorSpinner.setSelection(indices.first);
            }

            ColorSwatchAdapter alphaAdapter = new ColorSwatchAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.densityLabels, LookupTables.levelThresholds);
            fillAlphaSpinner = (Spinner)view.findViewById(R.id.geofeatureprop_fillalpha_content);
            fillAlphaSpinner.setAdapter(alphaAdapter);
            fillAlphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (position >= 0 && position < LookupTables.levelThresholds.length) {
                        style.fillColor = Color.argb(LookupTables.levelThresholds[position], Color.red(style.fillColor), Color.green(style.fillColor), Color.blue(style.fillColor));
                        changed = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            if (indices.second != -1) {
                fillAlphaSpinner.setSelection(indices.second);
            }
        }

        // Every layout except the point one has the three pattern buttons. The current pattern is
        // highlighted before the click listeners are attached. A click changes only lineStyle and
        // the highlight, and the dash array is written on OK.
        if (layoutKind == 1 || layoutKind == 2 || layoutKind == 3) {
            solidButton = (Button) view.findViewById(R.id.geofeatureprop_linestyle_solid);
            dashButton = (Button) view.findViewById(R.id.geofeatureprop_linestyle_dash);
            dotButton = (Button) view.findViewById(R.id.geofeatureprop_linestyle_dot);

            updateLineStyleButtons(lineStyle);

            solidButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    lineStyle = 0;
                    updateLineStyleButtons(lineStyle);
                }
            });

            dashButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    lineStyle = 1;
                    updateLineStyleButtons(lineStyle);
                }
            });

            dotButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    lineStyle = 2;
                    updateLineStyleButtons(lineStyle);
                }
            });

        }

        // The inflated view becomes the dialog content, and the built AlertDialog replaces the
        // plain Dialog created at the top.
        alertDlg.setView(view);
        dialog = alertDlg.create();
        return dialog;
    }

    /**
     * Saves the edited style fields, the feature type, the current pattern and the feature index
     * under the keys onCreateDialog reads. Widths go under prop.lineSize and prop.polygonLineSize,
     * which must stay in step with the restore code. layoutKind is not saved because it is derived
     * again from featureType and markerType.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt("prop.pointColor", style.pointColor);
        outState.putInt("prop.lineColor", style.lineColor);
        outState.putInt("prop.polygonLineColor", style.polygonLineColor);
        outState.putInt("prop.fillColor", style.fillColor);
        outState.putFloat("prop.pointSize", style.pointSize);
        outState.putFloat("prop.lineSize", style.lineWidth);
        outState.putFloat("prop.polygonLineSize", style.polygonLineWidth);
        outState.putDouble("prop.radius", style.radius);
        outState.putInt("prop.markerType", style.markerType);
        outState.putInt("propType", this.featureType);
        outState.putInt("propLineStyle", this.lineStyle);
        outState.putInt("replace_collection", this.replaceOptions.x);
        outState.putInt("replace_feature", this.replaceOptions.y);
    }

    /**
     * Classifies a dash array by its first two entries. A dash longer than the gap means dash (1),
     * otherwise dot (2), and a null array or one with fewer than two entries means solid (0). For
     * example, {12, 6} gives 1, {1, 6} gives 2, and {6, 6} also gives 2 because equal values fall
     * into the else branch.
     */
    int lineStyleOf(FeatureStyle prop) {

        int ret = 0;
        if (prop.dashArray != null && prop.dashArray.length >= 2) {
            if (prop.dashArray[0] > prop.dashArray[1]) {
                ret = 1;
            } else {
                ret = 2;
            }
        }

        return ret;
    }

    /**
     * Linear search that returns the position of size in sizes, or 0 when absent, so an
     * out-of-range size selects the first entry instead of failing. With the size tables here, 30
     * gives 29 and 31 gives 0.
     */
    int indexOf(int size, int[] sizes) {

        for (int i = 0; i < sizes.length; i++) {
            if (size == sizes[i]) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Maps an ARGB colour to a pair of spinner positions. first is the first colorTable row whose
     * RGB matches exactly. second is the last levelThresholds index whose threshold is at or below
     * the alpha. Either one is -1 when nothing qualifies, and callers then leave that spinner
     * where it is.
     */
    FileNames.IntPair colorToIndices(int color) {

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        int rgbIndex = -1;
        for (int i = 0;i < LookupTables.colorTable.length;i++) {
            if (r == LookupTables.colorTable[i][0] && g == LookupTables.colorTable[i][1] && b == LookupTables.colorTable[i][2]) {
                rgbIndex = i;
                break;
            }
        }

        int alphaIndex = -1;
        // There is no break here, so a later qualifying threshold overrides an earlier one. With
        // thresholds in ascending order, this yields the highest level not above the alpha.
        for (int i = 0;i < LookupTables.levelThresholds.length;i++) {
            if (a >= LookupTables.levelThresholds[i]) {
                alphaIndex = i;
            }
        }

        return new FileNames.IntPair(rgbIndex, alphaIndex);
    }
}
