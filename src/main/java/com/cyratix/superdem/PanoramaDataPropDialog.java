/*
 * Collects a name and a memo for a panorama entry in a dialog and returns them to the hosting
 * activity. onCreateDialog fills two text fields from the name and memo fields. When the fragment
 * is recreated, it first restores those fields and replaceIndex from the saved state, which
 * onSaveInstanceState writes under the same keys. The OK button gets its real click handler only
 * after the first layout pass. That handler checks the name against panoramaStore before calling
 * the activity back and dismissing.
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
import android.widget.EditText;

public class PanoramaDataPropDialog extends DialogFragment {

    String name = "";
    String memo = "";
    /**
     * Passed unchanged to the duplicate-name check and to the activity callback; -1 is the default
     * when nothing assigns it.
     */
    int replaceIndex = -1;                  // 置換対象のインデックス

    PanoramaStore panoramaStore = null;
    private EditText nameEdit = null;
    private EditText memoEdit = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        new Dialog(getActivity());
        SuperDemApplication app = (SuperDemApplication) getActivity().getApplication();
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("prop.name");
            memo = savedInstanceState.getString("prop.memo");
            replaceIndex = savedInstanceState.getInt("replace_index");
            // panoramaStore is taken from the application only on recreation; on a first creation
            // it keeps whatever was assigned to the field.
            panoramaStore = app.panoramas;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MapMuxDialogStyle);
        // Add action buttons
        builder.setPositiveButton("OK", null)
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Get the layout inflater

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.panoramadataprop_layout,null);

        nameEdit = (EditText) content.findViewById(R.id.panoramadataprop_name_edit);
        nameEdit.setText(name);
        memoEdit = (EditText) content.findViewById(R.id.panoramadataprop_memo_edit);
        memoEdit.setText(memo);

        builder.setView(content);

        final AlertDialog dialog = builder.create();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                // getButton only returns the button once the dialog is shown, hence the layout
                // listener. Setting the button's own View listener replaces the builder's
                // dismissing behaviour, so a failed check can return and leave the dialog open for
                // correction.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        SettingsStore settings = SettingsStore.getInstance();

                        PanoramaDataPropDialog.this.name = (PanoramaDataPropDialog.this.nameEdit.getText()).toString();
                        PanoramaDataPropDialog.this.memo = (PanoramaDataPropDialog.this.memoEdit.getText()).toString();
                        // By this point the name and memo fields already hold the typed text, even
                        // when a check below rejects it and the dialog stays open.
                        if (PanoramaDataPropDialog.this.name.equals("")) {
                            PanoramaDataPropDialog.this.showEmptyNameError(PanoramaDataPropDialog.this.getActivity());
                            return;
                        }
                        // panoramaStore must be set before OK is pressed; replaceIndex goes
                        // into the check along with the name.
                        if (PanoramaDataPropDialog.this.panoramaStore.isNameTaken(PanoramaDataPropDialog.this.name, PanoramaDataPropDialog.this.replaceIndex)) {
                            PanoramaDataPropDialog.this.showDuplicateNameError(PanoramaDataPropDialog.this.getActivity());
                            return;
                        }
                        Activity activity = PanoramaDataPropDialog.this.getActivity();
                        // Activities that don't implement PaperPropListener get no result, but the
                        // dialog still closes.
                        if (activity instanceof PaperPropListener) {   // ここでコールバックする
                            ((PaperPropListener)activity).onChoice(PanoramaDataPropDialog.this.replaceIndex,PanoramaDataPropDialog.this.name,PanoramaDataPropDialog.this.memo);
                        }
                        dialog.dismiss();
                    }
                });
                // Removes itself so the click handler is attached on the first layout only, not
                // again on every later relayout.
                PanoramaDataPropDialog.this.nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }};
        nameEdit.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return dialog;
    }

    /**
     * Both error alerts are separate dialogs shown over this one, each with an OK button that only
     * closes the alert.
     */
    void showDuplicateNameError(Context context) {
        new AlertDialog.Builder(context, R.style.StandardAlertDialog).
                setTitle("名称の重複").
                setMessage("同じ名称があります").
                setPositiveButton("OK",new AlertDialog.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    void showEmptyNameError(Context context) {
        new AlertDialog.Builder(context,R.style.StandardAlertDialog).
                setTitle("名称の未入力").
                setMessage("名称を入力してください。").
                setPositiveButton("OK",new AlertDialog.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Saves the fields, not the edit boxes, so the saved values are the ones passed in or last
     * read when OK was pressed.
     */
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString("prop.name",this.name);
        outState.putString("prop.memo",this.memo);
        outState.putInt("replace_index",this.replaceIndex);
    }

}
