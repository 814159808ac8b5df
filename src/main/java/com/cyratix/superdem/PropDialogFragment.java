/*
 * Shows a dialog with two spinners, one for a strength percentage and one for the combination
 * mode. The chosen values live in the fields propStrength and propMux. Those fields are restored
 * from the saved Bundle before the spinners are built, so each spinner opens on the stored choice,
 * and they are written back in onSaveInstanceState. Pressing OK passes replaceIndex, propStrength
 * and propMux to the hosting activity, but only when that activity implements
 * CustomMapMuxListener.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

//強度と合成方法を選ぶダイアログ
public class PropDialogFragment extends DialogFragment {
    /**
     * Display labels, kept parallel to strengthValues: the label at index i stands for
     * strengthValues[i] percent.
     */
    String strengthLabels[] = {"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};
    /**
     * The spinner position is stored directly in propMux, so 0 selects the additive entry and 1
     * the multiplicative one.
     */
    String muxLabels[] = {"+加算", "×乗算"};
    int strengthValues[] = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    /**
     * Never changed inside this class; it is restored, saved and handed back to the host on OK.
     */
    int replaceIndex = 0;
    int propStrength = 0;
    int propMux = 0;

    private Spinner strengthSpinner = null;
    private Spinner muxSpinner = null;

    /**
     * Maps a stored percentage back to a spinner position by linear search. For example, 30 gives
     * 3, while 25 is not in the list and falls back to 0, the 0% entry.
     */
    int indexOfStrength(int n) {
        for (int i = 0; i < strengthValues.length; i++) {
            if (strengthValues[i] == n) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        new Dialog(getActivity());

        // The restore must run before the spinners are built, because the setSelection calls below
        // read these fields.
        if (savedInstanceState != null) {
            replaceIndex = savedInstanceState.getInt("replace_index");
            propStrength = savedInstanceState.getInt("propStrength");
            propMux = savedInstanceState.getInt("propMux");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Activity parentActivity = getActivity();
                // The result is delivered only if the hosting activity implements
                // CustomMapMuxListener; otherwise OK just closes the dialog.
                if (parentActivity instanceof CustomMapMuxListener) {
                    CustomMapMuxListener parent = (CustomMapMuxListener) parentActivity;
                    parent.onSelected(replaceIndex, propStrength, propMux);
                }
            }
        }).setNegativeButton("キャンセル",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel does nothing, so the dialog closes and the host is not notified.
                        ;
                    }
                });

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View customTitleView = inflater.inflate(R.layout.custommapmuxprop_layout, null);

        strengthSpinner = (Spinner) customTitleView.findViewById(R.id.custommapmuxprop_strength_spinner);
        ArrayAdapter<String> strengthAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, strengthLabels);
        strengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        strengthSpinner.setAdapter(strengthAdapter);
        // The stored percentage is converted to a position here, whereas the mux spinner below
        // takes propMux directly as its position.
        strengthSpinner.setSelection(indexOfStrength(propStrength));
        strengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check keeps a position outside strengthValues from throwing; such a
                // position leaves propStrength unchanged.
                if(0 <= position && position < strengthValues.length) {
                    propStrength = strengthValues[position];
                    return;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        muxSpinner = (Spinner) customTitleView.findViewById(R.id.custommapmuxprop_mux_spinner);
        ArrayAdapter<String> muxAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, muxLabels);
        muxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        muxSpinner.setAdapter(muxAdapter);
        // propMux must be a valid index into muxLabels, which means 0 or 1.
        muxSpinner.setSelection(propMux);
        muxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                propMux = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        builder.setView(customTitleView);

        return builder.create();
    }


    //状態を保存する
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreateDialog, or the values fall back to 0
        // after a restore.
        outState.putInt("replace_index", this.replaceIndex);
        outState.putInt("propStrength", this.propStrength);
        outState.putInt("propMux", this.propMux);
    }
}
