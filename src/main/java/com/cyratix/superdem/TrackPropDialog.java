/*
 * Shows a dialog for editing one track's PDF settings: a name, date and arrow toggles, distances
 * to remove at the start and end, and a graph type. applyProperties copies the values into
 * trackProps, propIndex and propName, and must run before onCreateDialog for the widgets to show
 * them. onCreateDialog builds each widget from those fields, and every widget writes its choice
 * straight back into trackProps. Each of the three dialog buttons passes trackProps, the index and
 * the name to the host activity if it implements SearchCallback. onSaveInstanceState keeps the
 * five editable fields, the index and the name across recreation.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

public class TrackPropDialog extends DialogFragment {

    /**
     * Working copy that every widget edits and that is handed to SearchCallback on close. This
     * class only ever assigns graphType, removeStart, removeLast, showDate and showArrow, so every
     * other field keeps the value given to this constructor.
     */
    PdfSettings trackProps = new PdfSettings(new LatLng(0,0), 0,
            0, 0, true, true, 0.005, true,
            true, true, true, true,
            false, true, true,
            1, 0, -1.0, -1.0, true, true);
    /**
     * Passed back to the callback unchanged. It stays -1 until applyProperties or restored state
     * sets it.
     */
    private int propIndex = -1;
    /**
     * Reported on close. Only the two create buttons refresh it from nameEdit, so cancel reports
     * the name the dialog opened with.
     */
    private String propName = "";

    private SuperDemApplication app = null;

    /**
     * Parallel to removeDistanceValues: entry i labels the distance in metres at the same index,
     * and -1.0 is the none marker, as in the none buttons.
     */
    private String[] removeDistanceLabels = new String[]
            {"なし", "1km", "5km", "10km", "20km"};
    private double[] removeDistanceValues = new double[]
            {-1.0, 1000.0, 5000.0, 10000.0, 20000.0};

    /**
     * A chosen label's position is stored directly as trackProps.graphType, so reordering these
     * changes which graphType value each choice produces.
     */
    private String[] graphTypeLabels = new String[]
            {"距離 × 標高", "距離 × 速度", "時刻 × 標高", "時刻 × 速度", "経過時間 × 標高", "経過時間 × 速度"};

    private EditText nameEdit = null;
    private Button nameClearButton = null;
    private Button removeStartNoneButton = null;
    private Button removeStart1kmButton = null;
    private Button removeStart5kmButton = null;
    private Button removeStart10kmButton = null;
    private Button removeStart20kmButton = null;
    private Button removeLastNoneButton = null;
    private Button removeLast1kmButton = null;
    private Button removeLast5kmButton = null;
    private Button removeLast10kmButton = null;
    private Button removeLast20kmButton = null;

    private Spinner graphSpinner = null;

    private ImageButton dateCheckButton = null;
    private Button dateButton = null;
    private ImageButton arrowCheckButton = null;
    private Button arrowButton = null;

    /**
     * Decoded on each onCreateDialog and shared by every BitmapDrawable that the date and arrow
     * toggles create.
     */
    private Bitmap checkedIcon = null, uncheckedIcon = null;

    // Highlights the remove-last button matching the given distance; above 20km nothing changes
    void updateRemoveLastButtons(double removeLast) {
        // These four values are looked up on each call and shared by all five buttons. The buttons
        // must already be assigned by onCreateDialog, or any setBackground call throws
        // NullPointerException.
        Drawable brBlue = getResources().getDrawable(R.drawable.shape_rounded_corners_5dp);
        Drawable brWhite = getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp);
        int superWhite = getResources().getColor(R.color.superWhite);
        int superDarkBlue = getResources().getColor(R.color.superDarkBlue);

        // The tests run in ascending order with <=, so an in-between value lights the next larger
        // step. For example, 3000.0 fails <= -1.0 and <= 1000.0, then matches <= 5000.0, so the
        // 5km button turns blue. Any value below -1.0 counts as none.
        if (removeLast <= -1.0) {
            removeLastNoneButton.setBackground(brBlue);
            removeLastNoneButton.setTextColor(superWhite);
            removeLast1kmButton.setBackground(brWhite);
            removeLast1kmButton.setTextColor(superDarkBlue);
            removeLast5kmButton.setBackground(brWhite);
            removeLast5kmButton.setTextColor(superDarkBlue);
            removeLast10kmButton.setBackground(brWhite);
            removeLast10kmButton.setTextColor(superDarkBlue);
        } else if (removeLast <= 1000.0) {
            removeLastNoneButton.setBackground(brWhite);
            removeLastNoneButton.setTextColor(superDarkBlue);
            removeLast1kmButton.setBackground(brBlue);
            removeLast1kmButton.setTextColor(superWhite);
            removeLast5kmButton.setBackground(brWhite);
            removeLast5kmButton.setTextColor(superDarkBlue);
            removeLast10kmButton.setBackground(brWhite);
            removeLast10kmButton.setTextColor(superDarkBlue);
        } else if (removeLast <= 5000.0) {
            removeLastNoneButton.setBackground(brWhite);
            removeLastNoneButton.setTextColor(superDarkBlue);
            removeLast1kmButton.setBackground(brWhite);
            removeLast1kmButton.setTextColor(superDarkBlue);
            removeLast5kmButton.setBackground(brBlue);
            removeLast5kmButton.setTextColor(superWhite);
            removeLast10kmButton.setBackground(brWhite);
            removeLast10kmButton.setTextColor(superDarkBlue);
        } else if (removeLast <= 10000.0) {
            removeLastNoneButton.setBackground(brWhite);
            removeLastNoneButton.setTextColor(superDarkBlue);
            removeLast1kmButton.setBackground(brWhite);
            removeLast1kmButton.setTextColor(superDarkBlue);
            removeLast5kmButton.setBackground(brWhite);
            removeLast5kmButton.setTextColor(superDarkBlue);
            removeLast10kmButton.setBackground(brBlue);
            removeLast10kmButton.setTextColor(superWhite);
        } else {
            // The 20km case restyles all five buttons itself, and the return skips the reset below
            // so its blue highlight survives. For values above 20000.0, the same return leaves
            // every button as it was.
            if (removeLast <= 20000.0) {
                removeLastNoneButton.setBackground(brWhite);
                removeLastNoneButton.setTextColor(superDarkBlue);
                removeLast1kmButton.setBackground(brWhite);
                removeLast1kmButton.setTextColor(superDarkBlue);
                removeLast5kmButton.setBackground(brWhite);
                removeLast5kmButton.setTextColor(superDarkBlue);
                removeLast10kmButton.setBackground(brWhite);
                removeLast10kmButton.setTextColor(superDarkBlue);
                removeLast20kmButton.setBackground(brBlue);
                removeLast20kmButton.setTextColor(superWhite);
            }
            return;
        }

        // Only the first four branches reach this line. None of them touches the 20km button, so
        // it is set back to white here.
        removeLast20kmButton.setBackground(brWhite);
        removeLast20kmButton.setTextColor(superDarkBlue);
    }

    // Highlights the remove-start button matching the given distance; above 20km nothing changes
    void updateRemoveStartButtons(double removeStart) {
        Drawable brBlue = getResources().getDrawable(R.drawable.shape_rounded_corners_5dp);
        Drawable brWhite = getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp);
        int superWhite = getResources().getColor(R.color.superWhite);
        int superDarkBlue = getResources().getColor(R.color.superDarkBlue);

        // Same ladder as updateRemoveLastButtons, applied to the start row. For example, 12000.0
        // fails every test up to <= 10000.0, then matches <= 20000.0, so the 20km button is lit.
        if (removeStart <= -1.0) {
            removeStartNoneButton.setBackground(brBlue);
            removeStartNoneButton.setTextColor(superWhite);
            removeStart1kmButton.setBackground(brWhite);
            removeStart1kmButton.setTextColor(superDarkBlue);
            removeStart5kmButton.setBackground(brWhite);
            removeStart5kmButton.setTextColor(superDarkBlue);
            removeStart10kmButton.setBackground(brWhite);
            removeStart10kmButton.setTextColor(superDarkBlue);
        } else if (removeStart <= 1000.0) {
            removeStartNoneButton.setBackground(brWhite);
            removeStartNoneButton.setTextColor(superDarkBlue);
            removeStart1kmButton.setBackground(brBlue);
            removeStart1kmButton.setTextColor(superWhite);
            removeStart5kmButton.setBackground(brWhite);
            removeStart5kmButton.setTextColor(superDarkBlue);
            removeStart10kmButton.setBackground(brWhite);
            removeStart10kmButton.setTextColor(superDarkBlue);
        } else if (removeStart <= 5000.0) {
            removeStartNoneButton.setBackground(brWhite);
            removeStartNoneButton.setTextColor(superDarkBlue);
            removeStart1kmButton.setBackground(brWhite);
            removeStart1kmButton.setTextColor(superDarkBlue);
            removeStart5kmButton.setBackground(brBlue);
            removeStart5kmButton.setTextColor(superWhite);
            removeStart10kmButton.setBackground(brWhite);
            removeStart10kmButton.setTextColor(superDarkBlue);
        } else if (removeStart <= 10000.0) {
            removeStartNoneButton.setBackground(brWhite);
            removeStartNoneButton.setTextColor(superDarkBlue);
            removeStart1kmButton.setBackground(brWhite);
            removeStart1kmButton.setTextColor(superDarkBlue);
            removeStart5kmButton.setBackground(brWhite);
            removeStart5kmButton.setTextColor(superDarkBlue);
            removeStart10kmButton.setBackground(brBlue);
            removeStart10kmButton.setTextColor(superWhite);
        } else {
            // Here too, the 20km case styles all five buttons and returns before the reset below.
            // Values above 20000.0 change nothing.
            if (removeStart <= 20000.0) {
                removeStartNoneButton.setBackground(brWhite);
                removeStartNoneButton.setTextColor(superDarkBlue);
                removeStart1kmButton.setBackground(brWhite);
                removeStart1kmButton.setTextColor(superDarkBlue);
                removeStart5kmButton.setBackground(brWhite);
                removeStart5kmButton.setTextColor(superDarkBlue);
                removeStart10kmButton.setBackground(brWhite);
                removeStart10kmButton.setTextColor(superDarkBlue);
                removeStart20kmButton.setBackground(brBlue);
                removeStart20kmButton.setTextColor(superWhite);
            }
            return;
        }

        // Only the none, 1km, 5km and 10km branches reach this line, so it clears any earlier 20km
        // highlight.
        removeStart20kmButton.setBackground(brWhite);
        removeStart20kmButton.setTextColor(superDarkBlue);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        app = (SuperDemApplication) this.getActivity().getApplication();
        // Both icons are decoded before any toggle is built, because the first date and arrow
        // backgrounds use them.
        checkedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.check_icon);
        uncheckedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.uncheck_icon);

        // A recreated fragment starts from the field initialisers, so the saved values are put
        // back before any widget reads them, overriding anything applyProperties set. The keys
        // must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackProps.graphType = savedInstanceState.getInt("prop.graphtype");
            trackProps.removeStart = savedInstanceState.getDouble("prop.removestart");
            trackProps.removeLast = savedInstanceState.getDouble("prop.removelast");
            trackProps.showDate = savedInstanceState.getBoolean("prop.showDate");
            trackProps.showArrow = savedInstanceState.getBoolean("prop.showArrow");
            propIndex = savedInstanceState.getInt("propIndex");
            propName = savedInstanceState.getString("propName");
        }

        // The negative, positive and neutral slots carry create-on-map, create-with-photos and
        // cancel. The callback's first flag is true for both create buttons and false for cancel.
        // Its second flag is true only for the photo button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.MapMuxDialogStyle);
        builder .setNegativeButton("地図で作成", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // nameEdit is read at click time, after onCreateDialog has assigned it below, so
                // the callback receives the text as typed.
                propName = nameEdit.getText().toString();

                FragmentActivity activity = getActivity();
                // If the host activity does not implement SearchCallback, the click just closes
                // the dialog and nothing is reported.
                if (activity instanceof SearchCallback) {
                    SearchCallback cb = (SearchCallback) activity;
                    cb.onTrackPropDialogClosed(true,
                            false,
                            trackProps, propIndex, propName);
                }
            }
        }).setPositiveButton("写真で作成", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Same order as the map button: the name is taken from the edit box first, so the
                // callback sees the current text.
                propName = nameEdit.getText().toString();

                FragmentActivity activity = getActivity();
                if (activity instanceof SearchCallback) {
                    SearchCallback cb = (SearchCallback) activity;
                    cb.onTrackPropDialogClosed(true,
                            true,
                            trackProps, propIndex, propName);
                }
            }
        }).setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel does not read nameEdit, so typed text is dropped. trackProps is still
                // passed with whatever toggles, steps or graph type were changed before
                // cancelling.
                FragmentActivity activity = getActivity();
                if (activity instanceof SearchCallback) {
                    SearchCallback cb = (SearchCallback) activity;
                    cb.onTrackPropDialogClosed(false,
                            false,
                            trackProps, propIndex, propName);
                }
            }
        });

        LayoutInflater li = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent, because the builder takes the view below
        // rather than attaching it here.
        View trackPropView = li.inflate(R.layout.pdftrackprop_layout, null);

        nameEdit = (EditText) trackPropView.findViewById(R.id.pdftrackprop_name_edit);
        nameEdit.setText(propName);
        nameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                event.getAction();
                // Returning false consumes no key, so every key event still reaches the EditText's
                // own handling.
                return false;
            }
        });

        nameClearButton = trackPropView.findViewById(R.id.pdftrackprop_name_clear);
        nameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });

        dateCheckButton = trackPropView.findViewById(R.id.pdftrackprop_date_check);
        // The first icon mirrors showDate as set by applyProperties or restored state. Later
        // changes go through toggleDate.
        BitmapDrawable dateIcon = (trackProps.showDate)?
                new BitmapDrawable(getResources(), checkedIcon):
                new BitmapDrawable(getResources(), uncheckedIcon);
        dateCheckButton.setBackground(dateIcon);
        dateCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDate(v);
            }
        });

        dateButton = trackPropView.findViewById(R.id.pdftrackprop_date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label passes the ImageButton, not itself. toggleDate casts its argument to
                // ImageButton, and a plain Button would throw ClassCastException.
                toggleDate(dateCheckButton);
            }
        });

        arrowCheckButton = trackPropView.findViewById(R.id.pdftrackprop_arrow_check);
        // Same as the date toggle: the starting icon follows showArrow at build time.
        BitmapDrawable arrowIcon = (trackProps.showArrow)?
                new BitmapDrawable(getResources(), checkedIcon):
                new BitmapDrawable(getResources(), uncheckedIcon);
        arrowCheckButton.setBackground(arrowIcon);
        arrowCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleArrow(v);
            }
        });

        arrowButton = trackPropView.findViewById(R.id.pdftrackprop_arrow_button);
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the date label, the check ImageButton is forwarded so the cast in
                // toggleArrow succeeds and the icon it changes is the check image.
                toggleArrow(arrowCheckButton);
            }
        });

        removeStartNoneButton = trackPropView.findViewById(R.id.pdftrackprop_removestart_none);
        removeStart1kmButton = trackPropView.findViewById(R.id.pdftrackprop_removestart_1km);
        removeStart5kmButton = trackPropView.findViewById(R.id.pdftrackprop_removestart_5km);
        removeStart10kmButton = trackPropView.findViewById(R.id.pdftrackprop_removestart_10km);
        removeStart20kmButton = trackPropView.findViewById(R.id.pdftrackprop_removestart_20km);

        // This runs only after all five start buttons are found, because the update styles each of
        // them. It shows the current removeStart before any click.
        updateRemoveStartButtons(trackProps.removeStart);

        removeStartNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each step button stores its exact distance in metres, then restyles the whole
                // row. -1.0 lands in the ladder's first branch, so it reads as none.
                trackProps.removeStart = -1.0;
                updateRemoveStartButtons(trackProps.removeStart);
            }
        });
        removeStart1kmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackProps.removeStart = 1000.0;
                updateRemoveStartButtons(trackProps.removeStart);
            }
        });
        removeStart5kmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackProps.removeStart = 5000.0;
                updateRemoveStartButtons(trackProps.removeStart);
            }
        });
        removeStart10kmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackProps.removeStart = 10000.0;
                updateRemoveStartButtons(trackProps.removeStart);
            }
        });
        removeStart20kmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackProps.removeStart = 20000.0;
                updateRemoveStartButtons(trackProps.removeStart);
            }
        });

        removeLastNoneButton = trackPropView.findViewById(R.id.pdftrackprop_removelast_none);
        removeLast1kmButton = trackPropView.findViewById(R.id.pdftrackprop_removelast_1km);
        removeLast5kmButton = trackPropView.findViewById(R.id.pdftrackprop_removelast_5km);
        removeLast10kmButton = trackPropView.findViewById(R.id.pdftrackprop_removelast_10km);
        removeLast20kmButton = trackPropView.findViewById(R.id.pdftrackprop_removelast_20km);

        // Same order as the start row: all five last buttons are assigned before the first
        // restyle.
        updateRemoveLastButtons(trackProps.removeLast);

        removeLastNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the start row, each click writes one exact step value and then refreshes
                // the highlight through the same ladder.
                trackProps.removeLast = -1.0;
                updateRemoveLastButtons(trackProps.removeLast);
            }
        });
        removeLast1kmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackProps.removeLast = 1000.0;
                updateRemoveLastButtons(trackProps.removeLast);
            }
        });
        removeLast5kmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackProps.removeLast = 5000.0;
                updateRemoveLastButtons(trackProps.removeLast);
            }
        });
        removeLast10kmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackProps.removeLast = 10000.0;
                updateRemoveLastButtons(trackProps.removeLast);
            }
        });
        removeLast20kmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackProps.removeLast = 20000.0;
                updateRemoveLastButtons(trackProps.removeLast);
            }
        });

        graphSpinner = trackPropView.findViewById(R.id.pdftrackprop_graph_spinner);
        ArrayAdapter<String> graphTypeAdapter = new ArrayAdapter<String>(
                this.getActivity(),
                android.R.layout.simple_spinner_item, graphTypeLabels);
        graphTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        graphSpinner.setAdapter(graphTypeAdapter);
        // graphType is used as a position, so it must lie between 0 and 5 to match the six labels.
        // The listener is attached afterwards; if the spinner reports this initial selection, the
        // listener only writes the same value back.
        graphSpinner.setSelection(trackProps.graphType);
        graphSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The range check keeps graphType a valid label index; any other position is
                // ignored.
                if (position >= 0 && position < graphTypeLabels.length) {
                    trackProps.graphType = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The custom view sits above the three buttons. create() only builds the dialog, and
        // DialogFragment shows the returned Dialog.
        builder.setView(trackPropView);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super runs first so the fragment's own state is saved. Then the same keys that
        // onCreateDialog reads are written.
        super.onSaveInstanceState(outState);

        // Only the five editable fields are saved, so other PdfSettings fields come back with the
        // initialiser values. propName is saved as last assigned by applyProperties, restored
        // state or a create click, not as the live EditText text.
        outState.putInt("prop.graphtype", trackProps.graphType);
        outState.putDouble("prop.removestart", trackProps.removeStart);
        outState.putDouble("prop.removelast", trackProps.removeLast);
        outState.putBoolean("prop.showDate", trackProps.showDate);
        outState.putBoolean("prop.showArrow", trackProps.showArrow);
        outState.putInt("propIndex", propIndex);
        outState.putString("propName", propName);
    }

    /**
     * Flips showArrow and swaps v's background to match. v must be an ImageButton, or the cast
     * throws ClassCastException. Each call wraps the shared bitmap in a new BitmapDrawable.
     */
    void toggleArrow(View v) {
        if (trackProps.showArrow) {
            ((ImageButton) v).setBackground(new BitmapDrawable(getResources(), uncheckedIcon));
            trackProps.showArrow = false;
        } else {
            ((ImageButton) v).setBackground(new BitmapDrawable(getResources(), checkedIcon));
            trackProps.showArrow = true;
        }
    }

    /**
     * Same as toggleArrow, but for showDate. Both date widgets route through here, so the flag and
     * the check icon stay in step.
     */
    void toggleDate(View v) {
        if (trackProps.showDate) {
            ((ImageButton) v).setBackground(new BitmapDrawable(getResources(), uncheckedIcon));
            trackProps.showDate = false;
        } else {
            ((ImageButton) v).setBackground(new BitmapDrawable(getResources(), checkedIcon));
            trackProps.showDate = true;
        }
    }

    /**
     * Copies only the five editable fields from props; props itself is not kept, so later
     * changes to it are not seen. Calling this after the dialog is created changes the values
     * reported on close, but does not refresh the widgets.
     */
    void applyProperties(PdfSettings props, int index, String name) {
        trackProps.graphType = props.graphType;
        trackProps.removeStart = props.removeStart;
        trackProps.removeLast = props.removeLast;
        trackProps.showDate = props.showDate;
        trackProps.showArrow = props.showArrow;

        // The index and name are only stored and passed back to SearchCallback. The name also
        // fills nameEdit if onCreateDialog runs after this call.
        propIndex = index;
        propName = name;
    }

}
