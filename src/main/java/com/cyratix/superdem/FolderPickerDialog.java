/*
 * Builds the entry form from coordType and gridResult, adding each edit field to a shared list in
 * a fixed order, and readFields later reads that list back by position. The caller sets coordType,
 * gridResult and isLatitude before the dialog is shown. onSaveInstanceState writes them to the
 * bundle and onCreateDialog restores them after recreation. Only the part of gridResult that the
 * chosen format edits is replaced; the rest is copied into the result unchanged.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Entry of one coordinate in the format coordType: 0 degrees, minutes and seconds, 1 degrees and
 * decimal minutes, 2 decimal degrees (each for the latitude or, with isLatitude false, the
 * longitude), 3 UTM (zone, band, easting, northing) or 4 MGRS (zone, band, square, easting,
 * northing). It starts from gridResult and hands the edited value to the parent fragment's
 * CoordinateEntryListener.onSelection; input that is not a number closes the dialog with no change.
 */
public class FolderPickerDialog extends DialogFragment {

    /**
     * Any value other than 0, 1, 3 or 4 takes the decimal-degree branch, as the default 2 does.
     */
    int coordType = 2;
    FileNames.GridCoordinate gridResult = null;
    boolean isLatitude = true;

    /**
     * The order fields are added in onCreateDialog must match the indexes readFields uses, e.g.
     * MGRS: 0 zone, 1 band, 2 square, 3 easting, 4 northing.
     */
    private final ArrayList<EditText> fields = new ArrayList<EditText>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // gridResult is rebuilt only when letters were saved, because onSaveInstanceState writes
        // the grid values only for a non-null gridResult.
        if (savedInstanceState != null) {
            coordType = savedInstanceState.getInt("coordType", coordType);
            isLatitude = savedInstanceState.getBoolean("isLatitude", isLatitude);
            String[] savedLetters = savedInstanceState.getStringArray("gridLetters");
            if (gridResult == null && savedLetters != null) {
                gridResult = new FileNames.GridCoordinate(savedInstanceState.getDouble("gridValue"),
                        savedInstanceState.getInt("gridZone"), savedLetters,
                        savedInstanceState.getInt("gridEasting"), savedInstanceState.getInt("gridNorthing"));
            }
        }
        // The fallback has three letters, so the UTM and MGRS branches can always index letters[0]
        // to letters[2].
        if (gridResult == null) {
            gridResult = new FileNames.GridCoordinate(0.0, 0, new String[]{"A", "A", "A"}, 0, 0);
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Cleared so indexes start at 0 again if the dialog is built a second time for this
        // fragment.
        fields.clear();
        // The sign is kept apart as text so that a value between -1 and 0 still shows a minus. For
        // -0.5, d is 0 and the field shows "-0", which readFields reads back as negative.
        double v = Math.abs(gridResult.value);
        String sign = gridResult.value < 0 ? "-" : "";
        String title;
        switch (coordType) {
            case 0: {
                int d = (int) v;
                int m = (int) ((v - d) * 60.0);
                // For example, 35.6789 gives d 35, minutes 0.6789*60 = 40.734 so m 40, and seconds
                // 0.734*60 = 44.04.
                double s = ((v - d) * 60.0 - m) * 60.0;
                addField(layout, "度", sign + d, true);
                addField(layout, "分", String.valueOf(m), false);
                addField(layout, "秒", String.format(Locale.US, "%.2f", s), false);
                title = isLatitude ? "緯度" : "経度";
                break;
            }
            case 1: {
                int d = (int) v;
                addField(layout, "度", sign + d, true);
                addField(layout, "分", String.format(Locale.US, "%.4f", (v - d) * 60.0), false);
                title = isLatitude ? "緯度" : "経度";
                break;
            }
            case 3:
                addField(layout, "ゾーン", String.valueOf(gridResult.zone), false);
                addText(layout, "帯", gridResult.letters[0]);
                addField(layout, "東距", String.valueOf(gridResult.easting), false);
                addField(layout, "北距", String.valueOf(gridResult.northing), false);
                title = "UTM";
                break;
            case 4:
                addField(layout, "ゾーン", String.valueOf(gridResult.zone), false);
                addText(layout, "帯", gridResult.letters[0]);
                addText(layout, "方眼", gridResult.letters[1] + gridResult.letters[2]);
                // Zero-padded to five digits, so easting 1234 shows as "01234".
                addField(layout, "東距", String.format(Locale.US, "%05d", gridResult.easting), false);
                addField(layout, "北距", String.format(Locale.US, "%05d", gridResult.northing), false);
                title = "MGRS";
                break;
            default:
                addField(layout, "度", String.format(Locale.US, "%.7f", gridResult.value), true);
                title = isLatitude ? "緯度" : "経度";
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.StandardAlertDialog);
        builder.setTitle(title);
        builder.setView(layout);
        builder.setNegativeButton("キャンセル", null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A null result, from an unparseable field or a square that is not two letters,
                // lets the dialog close with no callback. The result is also dropped when the
                // parent fragment does not implement the listener.
                FileNames.GridCoordinate result = readFields();
                if (result != null && getParentFragment() instanceof CoordinateEntryListener) {
                    ((CoordinateEntryListener) getParentFragment()).onSelection(result, isLatitude);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("coordType", coordType);
        outState.putBoolean("isLatitude", isLatitude);
        if (gridResult != null) {
            outState.putDouble("gridValue", gridResult.value);
            outState.putInt("gridZone", gridResult.zone);
            outState.putStringArray("gridLetters", gridResult.letters);
            outState.putInt("gridEasting", gridResult.easting);
            outState.putInt("gridNorthing", gridResult.northing);
        }
    }

    private void addField(LinearLayout layout, String label, String value, boolean signed) {
        TextView labelView = new TextView(getActivity());
        labelView.setText(label);
        layout.addView(labelView);
        EditText edit = new EditText(getActivity());
        // Only degree fields accept a minus sign; minutes, seconds, zone and grid metres get an
        // unsigned number keyboard.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        edit.setText(value);
        layout.addView(edit);
        fields.add(edit);
    }

    private void addText(LinearLayout layout, String label, String value) {
        TextView labelView = new TextView(getActivity());
        labelView.setText(label);
        layout.addView(labelView);
        EditText edit = new EditText(getActivity());
        // Text input in capitals, for the band and square letters.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        edit.setText(value);
        layout.addView(edit);
        fields.add(edit);
    }

    private String text(int i) {
        // Trimmed so that surrounding spaces do not make the parse fail.
        return fields.get(i).getText().toString().trim();
    }

    /**
     * The edited coordinate, or null when a field does not parse.
     */
    private FileNames.GridCoordinate readFields() {
        // A copy, so letters edited before a later parse failure do not change gridResult's own
        // array.
        String[] letters = gridResult.letters.clone();
        try {
            switch (coordType) {
                case 0:
                case 1: {
                    String degText = text(0);
                    // The sign is read from the text, not the parsed number, so "-0" counts as
                    // negative. Minutes and seconds are then added to the magnitude: "-35", "30",
                    // "0" gives -(35 + 0.5) = -35.5.
                    boolean negative = degText.startsWith("-");
                    double deg = Math.abs(Double.parseDouble(degText));
                    double min = Double.parseDouble(text(1));
                    // The degrees-and-minutes form has no third field, so seconds count as zero.
                    double sec = coordType == 0 ? Double.parseDouble(text(2)) : 0.0;
                    double value = deg + min / 60.0 + sec / 3600.0;
                    return new FileNames.GridCoordinate(negative ? -value : value, gridResult.zone, letters,
                            gridResult.easting, gridResult.northing);
                }
                case 3:
                case 4: {
                    int zone = Integer.parseInt(text(0));
                    // The band is only upper-cased here, not checked against valid band letters.
                    letters[0] = text(1).toUpperCase(Locale.US);
                    int next = 2;
                    if (coordType == 4) {
                        String square = text(2).toUpperCase(Locale.US);
                        if (square.length() != 2) return null;
                        letters[1] = square.substring(0, 1);
                        letters[2] = square.substring(1, 2);
                        next = 3;
                    }
                    // next is the first field after the letters: 2 for UTM, 3 for MGRS. Decimals
                    // are rounded, so "500000.6" becomes 500001.
                    int easting = (int) Math.round(Double.parseDouble(text(next)));
                    int northing = (int) Math.round(Double.parseDouble(text(next + 1)));
                    // value is carried over from the start coordinate; it is not recomputed from
                    // the new grid values.
                    return new FileNames.GridCoordinate(gridResult.value, zone, letters, easting, northing);
                }
                default:
                    // Only value changes; zone, letters, easting and northing come from the start
                    // coordinate.
                    return new FileNames.GridCoordinate(Double.parseDouble(text(0)), gridResult.zone, letters,
                            gridResult.easting, gridResult.northing);
            }
        } catch (NumberFormatException e) {
            // Also reached when zone holds a decimal such as "54.0", since Integer.parseInt
            // rejects it.
            return null;
        }
    }
}
