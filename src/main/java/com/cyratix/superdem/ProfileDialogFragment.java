/*
 * Dialog for entering or changing the name of a section or profile, which also shows its point
 * count and timestamp. Its state lives in package-visible fields that are written to the instance
 * bundle on save and read back when the dialog is recreated. Pressing OK reads the typed name and
 * rejects an empty or already-taken name with a separate alert. Otherwise it tells a host activity
 * that implements StatusListener and, when replaceIndex is set, renames the stored entry at that
 * index. The store that is checked and renamed is the profile store when profileType is true and
 * the section store otherwise.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ProfileDialogFragment extends DialogFragment {

    /**
     * True selects the profile store and the 見通し title; false selects the section store and the
     * 断面図 title.
     */
    boolean profileType = false;
    String name = "";
    long time = 0;
    int size = 0;
    /**
     * Index of the entry to rename; -1 means OK only reports the name and renames nothing.
     */
    int replaceIndex = -1;
    int completionType = 0;
    private SectionStore sectionStore = null;
    private ProfileStore profileStore = null;
    private MapControl mapControl = null;
    private TextView titleText = null;
    private EditText nameEdit = null;
    private TextView sizeText = null;
    private TextView dateText = null;
    private Button clearButton = null;

    /**
     * The alert's OK button only closes the alert, so the name dialog stays open for another
     * attempt.
     */
    void showDuplicateNameError(Context ctx){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,R.style.StandardAlertDialog);
        builder.setTitle("名称の重複")
                .setMessage("同じ名称があります")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                ;
        builder.show();
    }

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
        sectionStore = app.sectionStore;
        profileStore = app.profileStore;
        mapControl = app.mapControl;
        // Restores the fields from the bundle written by onSaveInstanceState, so the keys must
        // match the ones used there.
        if(savedInstanceState!=null){
            profileType = savedInstanceState.getBoolean("profileType");
            name = savedInstanceState.getString("prop.name");
            size = savedInstanceState.getInt("prop.size");
            time = savedInstanceState.getLong("prop.time");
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
        final View layout = inflater.inflate(R.layout.sectionprop_layout,null);

        titleText = (TextView) layout.findViewById(R.id.sectionprop_title);
        titleText.setText((profileType)?"見通し":"断面図");
        nameEdit = (EditText) layout.findViewById(R.id.sectionprop_name_edit);
        nameEdit.setText(name);
        sizeText = (TextView) layout.findViewById(R.id.sectionprop_size_content);
        // Size is formatted as a US-locale integer with the ポイント suffix, so 250 becomes 250ポイント.
        sizeText.setText(String.format(Locale.US,"%d",size)+"ポイント");
        dateText = (TextView) layout.findViewById(R.id.sectionprop_date_content);
        // time is read as milliseconds since the epoch and shown in the device's default time
        // zone, so the default 0 shows the epoch instant in that zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        String dateStr = dateFormat.format(new Date(time));
        dateText.setText(dateStr);

        builder.setView(layout);

        final AlertDialog dialog = builder.create();

        nameEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Setting the button's own click listener replaces the dialog's default
                // dismiss-on-click, so each early return below leaves the dialog showing and only
                // the final dismiss closes it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        SettingsStore.getInstance();
                        name = nameEdit.getText().toString();
                        // The empty check runs first, so an empty name never reaches a store's
                        // name lookup.
                        if(name.equals("")){
                            showEmptyNameError(getActivity());
                            return;
                        }
                        // Only the store that matches profileType is checked, so the same name may
                        // still exist in the other store.
                        if(profileType){
                            if(profileStore.isNameTaken(name,replaceIndex)){
                                showDuplicateNameError(getActivity());
                                return;
                            }
                        }else{
                            if(sectionStore.isNameTaken(name,replaceIndex)){
                                showDuplicateNameError(getActivity());
                                return;
                            }
                        }
                        // The host is notified before any rename, and a host that doesn't
                        // implement StatusListener is skipped while the dialog still proceeds.
                        Activity activity = getActivity();
                        if(activity instanceof StatusListener){
                            ((StatusListener) activity).onNameEntered(name,completionType);
                        }
                        if(replaceIndex!=-1){
                            if(profileType){
                                // The rename passes a new data object built from the name, with 0L
                                // and an empty list for its other values.
                                ProfileData data = new ProfileData(false,
                                        false,
                                        name,0L,new ArrayList<>());
                                profileStore.rename(replaceIndex, data);
                            }else{
                                SectionData data = new SectionData(false,
                                        false,
                                        name,0L,new ArrayList<>());
                                sectionStore.renameSection(replaceIndex, data);
                            }

                        }
                        dialog.dismiss();
                    }
                });
                // Removing the listener after the first layout installs the OK handler once rather
                // than on every relayout.
                nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        clearButton = (Button)layout.findViewById(R.id.sectionprop_name_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });

        return dialog;
    }

    /**
     * The name saved here is the last one read when OK was pressed, not unsubmitted text still in
     * the edit field.
     */
    public void onSaveInstanceState(Bundle outBundle){
        super.onSaveInstanceState(outBundle);
        outBundle.putBoolean("profileType",profileType);
        outBundle.putString("prop.name",name);
        outBundle.putInt("prop.size",size);
        outBundle.putLong("prop.time",time);
        outBundle.putInt("completionType",completionType);
        outBundle.putInt("replace_index",replaceIndex);
    }

}
