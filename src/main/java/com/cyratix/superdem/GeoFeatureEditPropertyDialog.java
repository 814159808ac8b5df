/*
 * Edits one property as a key and value, carrying a type and FeatureIndex through unchanged, and
 * reports the outcome to the host activity via ImportCallback.onPropertyEditResult when it
 * implements that interface. setProperty seeds the fields, onCreateDialog builds the view from
 * them, and onSaveInstanceState and onCreateDialog pass the same five fields through a Bundle
 * under matching keys. OK is accepted only when both boxes are non-empty; otherwise a warning
 * appears and the editor stays open.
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

public class GeoFeatureEditPropertyDialog extends DialogFragment {

	String key = "";
	String value = "";
	int type = 0;
	/**
	 * Stays (-1, -1) until setProperty or a restored Bundle supplies real positions.
	 */
	FeatureIndex index = new FeatureIndex(-1, -1);

	/**
	 * These stay null until onCreateDialog runs, which is why setProperty checks them before
	 * writing text.
	 */
	private EditText keyEdit = null;
	private Button keyClearButton = null;
	private EditText valueEdit = null;
	private Button valueClearButton = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        new Dialog(getActivity());
        final SuperDemApplication app = (SuperDemApplication)getActivity().getApplication();

		// Restored values replace anything setProperty stored earlier.
		if (savedInstanceState != null)
		{
			key = savedInstanceState.getString("propKey");
			value = savedInstanceState.getString("propValue");
			type = savedInstanceState.getInt("propType");
			index.x = savedInstanceState.getInt("propIndex_collection");
			index.y = savedInstanceState.getInt("propIndex_feature");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);

		// Cancel reports the key and value fields, not the boxes' text; an OK press rejected for
		// an empty value has already copied the key box into key.
		builder.setPositiveButton("OK", null)
			   .setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						FragmentActivity activity = getActivity();
						if (activity instanceof ImportCallback)
						{
							((ImportCallback)activity).onPropertyEditResult(false, index, key, value, type);
						}
					}
				}
			);
	 
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.geofeatureeditproperty_layout, null);
		keyEdit = view.findViewById(R.id.geofeatureeditprop_key_edit);
		keyEdit.setText(key);
		keyClearButton = view.findViewById(R.id.geofeatureeditprop_key_clear);
		keyClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyEdit.setText("");
			}
		});
		valueEdit = view.findViewById(R.id.geofeatureeditprop_value_edit);
		valueEdit.setText(value);
		valueClearButton = view.findViewById(R.id.geofeatureeditprop_value_clear);
		valueClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				valueEdit.setText("");
			}
		});
		builder.setView(view);

		final AlertDialog alertDialog = builder.create();

		// The positive button is replaced after layout so the dialog stays open on empty input
		keyEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			// getButton is read here rather than right after create so the positive button exists;
			// removing the listener keeps the replacement to the first layout pass.
			public void onGlobalLayout()
			{
				Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						SettingsStore.getInstance();

						// Key is checked first and value is read only when key is non-empty, so
						// one press shows at most one warning.
						key = keyEdit.getText().toString();
						if (key.equals(""))
						{
							showEmptyWarning(getActivity());
						}
						else
						{
							value = valueEdit.getText().toString();
							if (value.equals(""))
							{
								showEmptyWarning(getActivity());
							}
							else
							{

								// The result goes out before dismiss; a host without
								// ImportCallback still sees the dialog close, with nothing
								// reported.
								FragmentActivity activity = getActivity();
								if (activity instanceof ImportCallback)
								{
									((ImportCallback)activity).onPropertyEditResult(true, index, key, value, type);
								}

								alertDialog.dismiss();
							}
						}
					}
				});

				keyEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
 
		return alertDialog;
	}

	public void onSaveInstanceState(Bundle bundle)
	{
	    super.onSaveInstanceState(bundle);

		bundle.putString("propKey", key);
		bundle.putString("propValue", value);
		bundle.putInt("propType", type);
		bundle.putInt("propIndex_collection", index.x);
		bundle.putInt("propIndex_feature", index.y);
	}

	/**
	 * Its OK listener does nothing, so the press only closes the warning and the editor keeps its
	 * text.
	 */
	void showEmptyWarning(Context context)
	{
		new AlertDialog.Builder(context, R.style.StandardAlertDialog)
			.setTitle("未入力")
			.setMessage("入力してください。")
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						;
					}
				}
			)
			.show();
	}

	/**
	 * Works before or after creation: fields are always set, the boxes only once they exist, and
	 * the FeatureIndex reference is stored as passed.
	 */
	void setProperty(FeatureIndex _index, String _key, String _value, int _type)
	{
		key = _key;
		value = _value;
		type = _type;
		index = _index;
		if (keyEdit != null)
		{
			keyEdit.setText(key);
		}
		if (valueEdit != null)
		{
			valueEdit.setText(value);
		}
	}
}
