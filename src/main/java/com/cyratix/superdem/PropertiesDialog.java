package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Properties of one feature collection in GeoFeatureViewActivity: its name and whether its own
 * colours and widths are used. OK writes them back through RouteEditor.updateCollectionStyle and
 * reports resultId to the activity.
 */
public class PropertiesDialog extends DialogFragment {
    /**
     * Passed to the activity's onItemSelected after OK, so it can pick its refresh.
     */
    int resultId = 0;

    private GeoDataset dataset = null;
    private int index = -1;
    private String name = "";
    private boolean styled = false;
    private EditText nameEdit = null;
    private CheckBox styledCheck = null;

    /**
     * Keeps the collection and its index; the name and flag start from its current values.
     */
    void setFeature(GeoDataset dataset, int index) {
        this.dataset = dataset;
        this.index = index;
        this.name = dataset.name;
        this.styled = dataset.styled;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SuperDemApplication app = (SuperDemApplication) getActivity().getApplication();
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("propName");
            styled = savedInstanceState.getBoolean("propStyled");
            index = savedInstanceState.getInt("propIndex");
            resultId = savedInstanceState.getInt("resultId");
        }

        nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine(true);
        nameEdit.setText(name);
        styledCheck = new CheckBox(getActivity());
        styledCheck.setText("コレクションのスタイルを使う");
        styledCheck.setChecked(styled);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameEdit);
        layout.addView(styledCheck);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
        builder.setTitle("プロパティ");
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                name = nameEdit.getText().toString();
                styled = styledCheck.isChecked();
                // After a recreation the collection is looked up again by its index.
                GeoDataset target = dataset;
                if (target == null && index >= 0 && index < app.featureStore.collections.size()) {
                    target = app.featureStore.collections.get(index);
                }
                if (target == null) return;
                // An empty name keeps the old one.
                if (!name.equals("")) target.name = name;
                target.styled = styled;
                app.featureStore.updateCollectionStyle(index, target);
                Activity activity = getActivity();
                if (activity instanceof OnItemSelectListener) {
                    ((OnItemSelectListener) activity).onItemSelected(null, resultId);
                }
            }
        });
        builder.setNegativeButton("キャンセル", null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("propName", nameEdit != null ? nameEdit.getText().toString() : name);
        outState.putBoolean("propStyled", styledCheck != null ? styledCheck.isChecked() : styled);
        outState.putInt("propIndex", index);
        outState.putInt("resultId", resultId);
    }
}
