/*
 * Name-entry dialog that keeps its text, target index and completion code across recreation
 * through the saved instance bundle. It checks only for an empty name and makes no duplicate
 * lookup. The OK handler is attached after the first layout, which lets a failed check keep the
 * dialog open.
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Name-entry dialog. OK with a non-empty name passes name, replaceIndex and completionType to a
 * host activity implementing RenameListener.
 */
public class RenamePropDialog extends DialogFragment {

    /**
     * Restored from and saved to the bundle; it is updated from the edit field only when OK is
     * pressed.
     */
    String name = "";
    /**
     * Passed unchanged to onRename and not otherwise used here.
     */
    int replaceIndex = -1;
    int completionType = 0;
    private MapControl mapControl = null;
    private TextView titleText = null;
    private EditText nameEdit = null;
    private Button clearButton = null;

    /**
     * The alert's OK only closes the alert, and the rename dialog remains open.
     */
    void showEmptyNameError(Context ctx){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,R.style.StandardAlertDialog);
        builder.setTitle("名称の未入力")
                .setMessage("名称を入力してください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                ;
        builder.show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        new Dialog(getActivity());
        SuperDemApplication app = (SuperDemApplication)getActivity().getApplication();
        mapControl = app.mapControl;
        // The keys must match the ones written in onSaveInstanceState.
        if(savedInstanceState!=null){
            name = savedInstanceState.getString("prop.name");
            completionType = savedInstanceState.getInt("completionType");
            replaceIndex = savedInstanceState.getInt("replace_index");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MapMuxDialogStyle);
        builder.setPositiveButton("OK",null)
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){

                    }
                });

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.renameprop_layout,null);

        titleText = (TextView) layout.findViewById(R.id.renameprop_title);
        nameEdit = (EditText) layout.findViewById(R.id.renameprop_name_edit);
        nameEdit.setText(name);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();

        nameEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Replacing the positive button's listener stops the automatic dismiss, so
                // returning after the empty-name alert leaves the dialog up.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SettingsStore.getInstance();
                        name = nameEdit.getText().toString();
                        if(name.equals("")){
                            showEmptyNameError(getActivity());
                            return;
                        }
                        Activity activity = getActivity();
                        // A host that doesn't implement RenameListener receives nothing, but the
                        // dialog still closes.
                        if(activity instanceof RenameListener){
                            ((RenameListener) activity).onRename(name,replaceIndex,completionType);
                        }
                        dialog.dismiss();
                    }
                });
                // Removed after its first call, so the handler is installed only once.
                nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        clearButton = (Button)layout.findViewById(R.id.renameprop_name_clear);
        // Clear only empties the edit field; name keeps its earlier value until OK is pressed.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });

        return dialog;
    }

    public void onSaveInstanceState(Bundle outBundle){
        super.onSaveInstanceState(outBundle);
        outBundle.putString("prop.name",name);
        outBundle.putInt("completionType",completionType);
        outBundle.putInt("replace_index",replaceIndex);
    }

}
