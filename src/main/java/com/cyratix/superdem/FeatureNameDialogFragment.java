/*
 * Shows a dialog with a text field and a clear button for entering a feature name, and reports the
 * outcome to the host activity. OK accepts only a non-empty name: it passes the name on with true
 * and dismisses the dialog. An empty name raises a separate alert and keeps the dialog open.
 * Cancel passes false with the stored name. The stored name survives recreation through the saved
 * instance state, and setName can change it before or after the view exists.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Asks for a feature name and reports it to the host activity, but only when that activity
 * implements FeatureNameListener.
 */
public class FeatureNameDialogFragment extends DialogFragment {
    /**
     * Last committed name. It is seeded by setName or saved state and overwritten only when OK is
     * pressed, so Cancel reports this value rather than the field's current text. After an OK with
     * an empty field it is the empty string.
     */
    String name = "";
    private EditText nameEdit = null;
    private Button clearButton = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        SuperDemApplication app = (SuperDemApplication) getActivity().getApplication();
        if (savedInstanceState != null) {
            // On recreation the saved value replaces anything setName stored beforehand.
            name = savedInstanceState.getString("prop");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
        // With only a null listener AlertDialog would dismiss on any click. The real handler is
        // put on the Button itself below, so an empty name can keep the dialog open.
        builder.setPositiveButton("OK", null)  // Override later
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof FeatureNameListener) {
                            ((FeatureNameListener) activity).onResult(false, name);
                        }
                    }
                });
        // Set up the input
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.geofeaturenameproperty_layout, null);
        nameEdit = (EditText) layout.findViewById(R.id.geofeaturenameprop_name_edit);
        nameEdit.setText(name);
        clearButton = (Button) layout.findViewById(R.id.geofeaturenameprop_name_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");   // テキストの消去
            }
        });

        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();
        // The positive Button is only reachable once the dialog is shown, so its handler is
        // attached on the first layout pass. The listener then removes itself so the handler is
        // attached once.
        nameEdit.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SettingsStore sets = SettingsStore.getInstance();
                                // name is updated in this event handler
                                name = nameEdit.getText().toString();
                                if (name.equals("")) {
                                    showEmptyNameAlert(getActivity());
                                } else {
                                    FragmentActivity activity = getActivity();
                                    if (activity instanceof FeatureNameListener) {
                                        ((FeatureNameListener) activity).onResult(true, name);
                                    }
                                    alertDialog.dismiss();
                                }
                            }
                        });
                        nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("prop", name);
    }

    /**
     * The alert's OK closes only the alert; the name dialog stays open behind it for another try.
     */
    void showEmptyNameAlert(Context context) {
        new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                .setTitle("未入力")
                .setMessage("入力してください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .show();
    }

    /**
     * Before onCreateDialog this only seeds the text the field gets at creation; afterwards it
     * also rewrites the visible field.
     */
    void setName(String nm) {
        name = nm;
        if (nameEdit != null) {
            nameEdit.setText(name);
        }
    }
}
