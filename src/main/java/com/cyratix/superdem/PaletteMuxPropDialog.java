/*
 * Lets the user pick a strength percentage from a fixed list. On OK it hands that value, together
 * with replaceIndex, to the hosting activity if the activity implements PairListener. replaceIndex
 * and propStrength are written to the saved state and read back in onCreateDialog, so a recreated
 * dialog keeps them. The spinner opens on the entry matching propStrength, and each selection
 * overwrites propStrength straight away. Cancel sends nothing.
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
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

public class PaletteMuxPropDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Parallel arrays: a spinner position indexes both, so they must keep the same length and
     * order.
     */
    String [] percentLabels = new String[]{ "0%", "10%", "25%", "50%", "75%", "100%"};
    int [] percentValues = new int []{0, 10, 25, 50, 75, 100};
    int replaceIndex = 0;
    int propStrength = 0;
    int pendingStrength = 0;
    private Spinner strengthSpinner = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a recreated dialog has saved state; on first creation the fields keep whatever
        // values they already hold.
        if (savedInstanceState != null) {
            replaceIndex = savedInstanceState.getInt("replace_index");
            propStrength = savedInstanceState.getInt("propStrength");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof PairListener) {
                            PairListener li = (PairListener) activity;
                            // Sends propStrength as it stands when OK is pressed, which is the
                            // last spinner selection.
                            li.onPointChanged(replaceIndex, propStrength);
                        }
                    }
                }
        )
        .setNegativeButton("キャンセル",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.palettemuxprop_layout, null);
        strengthSpinner = (Spinner) layout.findViewById(R.id.palettemuxprop_strength_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, percentLabels);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        strengthSpinner.setAdapter(adapter);
        // A strength missing from the list, such as 30, maps to position 0 and shows as 0%.
        strengthSpinner.setSelection(indexOfStrength(propStrength));
        strengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The bounds check stops a bad position from indexing past percentValues; for
                // example, position 3 stores 50.
                if (i>=0 && i<percentValues.length) propStrength = percentValues[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // These keys must match the ones read in onCreateDialog, or restoration silently yields 0.
        outstate.putInt("replace_index", replaceIndex);
        outstate.putInt("propStrength", propStrength);
    }

    /**
     * Linear search that returns the first matching position, or 0 when pct is not one of the
     * listed values.
     */
    int indexOfStrength(int pct) {
        for (int i=0;i<percentValues.length;i++) {
            if (percentValues[i] == pct) return i;
        }
        return 0;
    }
}
