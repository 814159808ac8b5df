/*
 * Shows a dialog where the user picks paper size, orientation and map scale, all written into the
 * single PdfSettings object paperProps. onCreateDialog restores those three fields from saved
 * state, builds the view, and wires each paper and orientation button to set a field and then
 * restyle its group through updatePaperButtons or updateOrientationButtons. The scale spinner maps
 * positions to scaleValues and, for any scale but 1:25000, stores the choice only through the
 * application's userActivity.checkAccess. OK and Cancel both hand paperProps to the host activity
 * as a PaperSetupListener, with true or false. copyPaperProps seeds the three fields from another
 * PdfSettings, and onSaveInstanceState keeps them across recreation.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

public class PaperPropDialogFragment extends DialogFragment {
    /**
     * Only the paper, orientation and scale fields of this object are read or changed here; every
     * other constructor value reaches the listener exactly as given here.
     */
    PdfSettings paperProps = new PdfSettings(new LatLng(0, 0),
                0,0,0,true,true,0.005,
                true,true, true, true, true, false,
                true, true,1, 0, -1, -1, true, true);
    /**
     * Assigned at the start of onCreateDialog; the scale listener reads its userActivity, so it
     * must be set before any spinner selection is handled.
     */
    private SuperDemApplication app = null;

    private String[] paperSizeNames = {"A4", "A3", "B4", "B5", "A2"};
    private String[] orientationNames = {"縦", "横"};
    /**
     * Parallel to scaleLabels: spinner position i shows scaleLabels[i] and stores scaleValues[i],
     * so both arrays must keep the same length and order.
     */
    private int[] scaleValues = {1000, 5000, 10000, 12500, 25000, 40000, 50000};
    private String[] scaleLabels = {"1:1000", "1:5000", "1:10000", "1:12500", "1:25000", "1:40000", "1:50000"};

    /**
     * The button fields stay null until onCreateDialog finds them in the inflated layout;
     * updatePaperButtons and updateOrientationButtons dereference them, so neither may run
     * earlier.
     */
    private Button paperA4Button = null;
    private Button paperA3Button = null;
    private Button paperB4Button = null;
    private Button paperB5Button = null;
    private Button paperA2Button = null;

    private Button portraitButton = null;
    private Button landscapeButton = null;

    private Spinner scaleSpinner = null;

    @Override
    public Dialog onCreateDialog(Bundle state) {
        // The cast requires the hosting Application to be a SuperDemApplication; otherwise a
        // ClassCastException ends dialog creation.
        app = (SuperDemApplication)(super.getActivity().getApplication());
        // On recreation the saved paper, orientation and scale replace the defaults or values from
        // copyPaperProps, and this happens before the views are built so the buttons and spinner
        // show the restored choice.
        if (state != null) {
            paperProps.paper = state.getInt("prop.paper");
            paperProps.orientation = state.getInt("prop.orientation");
            paperProps.scale = state.getInt("prop.scale");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.MapMuxDialogStyle);
        // Passes the same paperProps instance the dialog edits, not a copy, so the listener sees
        // every choice made so far.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,  int which) {
                FragmentActivity activity = getActivity();
                // If the host activity does not implement PaperSetupListener, the result is dropped
                // without notice.
                if (activity instanceof PaperSetupListener) {
                    ((PaperSetupListener) activity).onStateChanged(true, paperProps);
                }
            }
        }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel still passes paperProps with the user's edits; the false flag is what
                // tells the listener to disregard them.
                FragmentActivity activity = getActivity();
                if (activity instanceof PaperSetupListener) {
                    ((PaperSetupListener) activity).onStateChanged(false, paperProps);
                }
            }
        });
        LayoutInflater inflater = (LayoutInflater)(getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflated with a null root because the builder attaches the view later through setView;
        // layout params on the layout's root element are therefore not applied.
        View dialogView = inflater.inflate(R.layout.pdfpaperprop_layout, null);

        paperA4Button = (Button)dialogView.findViewById(R.id.pdfpaperprop_paper_A4);
        paperA3Button = (Button)dialogView.findViewById(R.id.pdfpaperprop_paper_A3);
        paperB4Button = (Button)dialogView.findViewById(R.id.pdfpaperprop_paper_B4);
        paperB5Button = (Button)dialogView.findViewById(R.id.pdfpaperprop_paper_B5);
        paperA2Button = (Button)dialogView.findViewById(R.id.pdfpaperprop_paper_A2);
        // Highlights the button for the starting paper index before any listener is attached; an
        // index outside 0 to 4 leaves all five in their layout style.
        updatePaperButtons(paperProps.paper);
        paperA4Button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Paper indexes used by the five listeners are 0 A4, 1 A3, 2 B4, 3 B5, 4 A2,
                // matching the order of paperSizeNames and the cases in updatePaperButtons.
                paperProps.paper = 0;
                updatePaperButtons(0);
            }
        });
        paperA3Button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paperProps.paper = 1;
                updatePaperButtons(1);
            }
        });
        paperB4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paperProps.paper = 2;
                updatePaperButtons(2);
            }
        });
        paperB5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paperProps.paper = 3;
                updatePaperButtons(3);
            }
        });
        paperA2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paperProps.paper = 4;
                updatePaperButtons(4);
            }
        });

        portraitButton = (Button)dialogView.findViewById( R.id.pdfpaperprop_orientaion_portrait);
        landscapeButton = (Button)dialogView.findViewById(R.id.pdfpaperprop_orientaion_landscape);
        // Orientation 0 is portrait and 1 is landscape, as in orientationNames and
        // updateOrientationButtons.
        updateOrientationButtons(paperProps.orientation);
        portraitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paperProps.orientation = 0;
                updateOrientationButtons(0);
            }
        });
        landscapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paperProps.orientation = 1;
                updateOrientationButtons(1);
            }
        });

        scaleSpinner = (Spinner)dialogView.findViewById(R.id.pdfpaperprop_scale_spinner);
        // Built from scaleLabels, so adapter positions line up one to one with scaleValues.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, scaleLabels);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scaleSpinner.setAdapter(spinnerAdapter);
        // indexOfScale falls back to 0, so a stored scale not in scaleValues, such as 20000, shows
        // 1:1000 while paperProps.scale still holds 20000 until a new pick is stored.
        scaleSpinner.setSelection(indexOfScale(paperProps.scale, scaleValues));
        scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards the scaleValues[position] reads; positions come from an adapter of the
                // same length, so this only filters values outside the seven entries.
                if ((position >= 0) && (position < scaleValues.length)) {
                    // 1:25000 is always allowed; other scales must pass the check first
                    if (!(scaleValues[position] == 25000)) {
                        // The action stores the new scale only when checkAccess runs it. On a
                        // false result the spinner moves back to the last accepted scale.
                        if (! app.userActivity.checkAccess(getActivity(), false,
                                new ValueProvider<Boolean>() {
                                    @Override
                                    public Boolean get() {
                                        // Stores the picked scale using the position captured from
                                        // onItemSelected; whether this runs is decided by
                                        // checkAccess.
                                        paperProps.scale = scaleValues[position];
                                        return true;
                                    }
                                }))
                            scaleSpinner.setSelection( indexOfScale(paperProps.scale, scaleValues) );
                    } else {
                        paperProps.scale = scaleValues[position];
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The builder gets the view only after every listener is wired; create() returns the
        // dialog that the DialogFragment then shows.
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog; only paper, orientation and scale
        // are saved, so the rest of paperProps returns to its field initializer values after
        // recreation.
        outState.putInt("prop.paper", paperProps.paper);
        outState.putInt("prop.orientation", paperProps.orientation);
        outState.putInt("prop.scale", paperProps.scale);
    }

    /**
     * Linear search for the first exact match, returning 0 when nothing matches: scale 12500 gives
     * 3, but 15000 gives 0, the 1:1000 entry. The parameter shadows the field of the same name.
     */
    int indexOfScale(int scale, int[] scaleValues) {
        for (int i = 0; i < scaleValues.length; i++) {
            if (scale == scaleValues[i])
                return i;
        }
        return 0;
    }
    /**
     * Copies only paper, orientation and scale and touches no views, so when called after
     * onCreateDialog the buttons and spinner keep showing the old choice; saved state read in
     * onCreateDialog overrides what it sets.
     */
    void copyPaperProps(PdfSettings source) {
        paperProps.paper = source.paper;
        paperProps.orientation = source.orientation;
        paperProps.scale = source.scale;
    }

    /**
     * The selected button gets shape_rounded_corners_5dp with superWhite text and the other gets
     * the white shape with superDarkBlue text; values other than 0 and 1 change nothing.
     */
    void updateOrientationButtons(int orientation) {
        switch(orientation) {
            case 0 : // Portrait が選択された
                portraitButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                portraitButton.setTextColor(getResources().getColor(R.color.superWhite));
                landscapeButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                landscapeButton.setTextColor(getResources().getColor(R.color.superDarkBlue));
                break;
            case 1 : // Landscape が選択された
                landscapeButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                landscapeButton.setTextColor(getResources().getColor(R.color.superWhite));
                portraitButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                portraitButton.setTextColor(getResources().getColor(R.color.superDarkBlue));
                break;
        }
    }
    /**
     * Same styling as updateOrientationButtons across five buttons: the chosen one is filled and
     * the other four are reset. Each case sets all five, so the previous selection never needs to
     * be known; an unknown index changes no button.
     */
    void updatePaperButtons(int paper) {
        // Adding a paper size needs a new button field, a new case here, and a reset of the new
        // button in every existing case.
        switch (paper) {
            case 0: // A4 が選択された
                paperA4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                paperA4Button.setTextColor(getResources().getColor(R.color.superWhite));
                paperA3Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA3Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperB4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperB4Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperB5Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperB5Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperA2Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA2Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                break;
            case 1: // A3 が選択された
                paperA3Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                paperA3Button.setTextColor(getResources().getColor(R.color.superWhite));
                paperA4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA4Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperB4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperB4Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperB5Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperB5Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperA2Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA2Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                break;
            case 2: // B4 が選択された
                paperB4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                paperB4Button.setTextColor(getResources().getColor(R.color.superWhite));
                paperA3Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA3Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperA4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA4Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperB5Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperB5Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperA2Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA2Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                break;
            case 3: // B5 が選択された
                paperB5Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                paperB5Button.setTextColor(getResources().getColor(R.color.superWhite));
                paperA3Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA3Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperB4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperB4Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperA4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA4Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperA2Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA2Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                break;
            case 4: // A2 選択された
                paperA2Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
                paperA2Button.setTextColor(getResources().getColor(R.color.superWhite));
                paperA3Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA3Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperB4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperB4Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperA4Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperA4Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                paperB5Button.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp));
                paperB5Button.setTextColor(getResources().getColor(R.color.superDarkBlue));
                break;
        }
    }
}
