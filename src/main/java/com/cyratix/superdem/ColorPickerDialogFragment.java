/*
 * Edits one color through a hue strip, a saturation/brightness picker and six numeric fields: red,
 * green and blue, plus hue, saturation and brightness, each on a 0–255 scale. Every path writes
 * currentColor. applyColor then recomputes HSV from it, moves both pickers, repaints the preview
 * button and rewrites the other fields. fieldEditsEnabled is switched off during that rewrite, so
 * the text watchers do not feed the values back in. The fields go live, and the OK button is
 * wired, only after the first layout pass. OK passes paletteIndex and currentColor to the host
 * activity, and onSaveInstanceState carries the whole state across recreation.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

public class ColorPickerDialogFragment extends DialogFragment {
	int paletteIndex = -1;	//どのインデックスでの色の変更を行うか
	/**
	 * The color being edited; it is what OK hands back to the activity.
	 */
	int currentColor = Color.WHITE;
	/**
	 * Shown on the original-color button; it stays unchanged while the user edits.
	 */
	int originalColor = Color.WHITE;
	
	/**
	 * Hue is kept as a 0..1 fraction of the color wheel (degrees / 360), not in degrees;
	 * saturation and brightness are also 0..1.
	 */
	private float hue = 0.0f;
	private float saturation = 0.0f;
	private float brightness = 0.0f;
	
	/**
	 * These flags are saved and restored across recreation and cleared once a field edit is
	 * applied; applyEditFields takes a component from its field only when its flag is set.
	 */
	private boolean redChanged = false;
	private boolean greenChanged = false;
	private boolean blueChanged = false;
	private boolean hueChanged = false;
	private boolean saturationChanged = false;
	private boolean brightnessChanged = false;
	
	private EditText redEdit = null;
	private EditText greenEdit = null;
	private EditText blueEdit = null;
	private EditText hueEdit = null;
	private EditText saturationEdit = null;
	private EditText brightnessEdit = null;
	private Button colorButton = null;
	private Button originalButton = null;
	private HueColorPicker hueColorPicker = null;
	private SBColorPicker sbColorPicker = null;
	/**
	 * Gate for onFieldTextChanged: false until the first applyColor after layout, and false again
	 * while updateEditFields writes text programmatically.
	 */
	private boolean fieldEditsEnabled = false;
	
	/**
	 * Field ids passed to ColorFieldWatcher and used as changedField; -1 matches none of them, so
	 * every field gets rewritten.
	 */
	private int redField = 0;
	private int greenField = 1;
	private int blueField = 2;
	private int hueField = 3;
	private int saturationField = 4;
	private int brightnessField = 5;
	
	//----------------------------------------------------------
	//色成分を0～255の範囲にクリップする
	int clampColorValue(int value) {
		// Parsed field text such as 300 becomes 255 and -5 becomes 0 before Color.argb receives
		// it.
		if (value > 255) return 255;
		else if (value < 0) return 0;
		return value;
	}
	
	//----------------------------------------------------------
	//各コントロールに色を適用する
	void applyColor(int color, int changedField) {
		currentColor = color;
		
		float[] hsb = new float[3];
		Color.colorToHSV(color, hsb);
		// colorToHSV returns hue in degrees 0..360, while the pickers use 0..1; for example pure
		// green at 120° becomes 0.333.
		hue = hsb[0] / 360.0f;
		saturation = hsb[1];
		brightness = hsb[2];

		hueColorPicker.setPosition(hue);
		// The SB picker's hue is set before its position, so that setColorPosition works against
		// the new hue.
		sbColorPicker.hue = hue;
		sbColorPicker.setColorPosition(saturation, brightness);

		colorButton.setBackgroundColor(color);
		// The field the user is typing in is skipped, so its text is not replaced mid-edit; -1
		// rewrites all six.
		updateEditFields(changedField);
	}
	
	//----------------------------------------------------------
	//編集フィールドを更新する
	void updateEditFields(int changedField) {
		int r = Color.red(currentColor);
		int g = Color.green(currentColor);
		int b = Color.blue(currentColor);
		
		// setText fires the watchers; without this guard each rewritten value would re-enter
		// onFieldTextChanged and call applyColor again.
		fieldEditsEnabled = false;
		if (changedField != redField) {
			redEdit.setText(String.format(Locale.US, "%d", r));
		}
		if (changedField != greenField) {
			greenEdit.setText(String.format(Locale.US, "%d", g));
		}
		if (changedField != blueField) {
			blueEdit.setText(String.format(Locale.US, "%d", b));
		}
		if (changedField != hueField) {
			// Hue, saturation and brightness are shown scaled to 0..255 and truncated; for example
			// hue 0.5 shows as 127, and saturation 1.0 as 255.
			hueEdit.setText(String.format(Locale.US, "%d", (int)(hue * 255.0)));
		}
		if (changedField != saturationField) {
			saturationEdit.setText(String.format(Locale.US, "%d", (int)(saturation * 255.0)));
		}
		if (changedField != brightnessField) {
			brightnessEdit.setText(String.format(Locale.US, "%d", (int)(brightness * 255.0)));
		}
		fieldEditsEnabled = true;
	}
	
	//----------------------------------------------------------
	//0～1の範囲にクリップする
	float clampUnit(float value) {
		// For example, a typed 300 gives 300/255 ≈ 1.18, which is clamped to 1.0.
		if (value > 1.0) return 1.0f;
		else if (value < 0.0) return 0.0f;
		return value;
	}
	
	//----------------------------------------------------------
	class ColorFieldWatcher implements TextWatcher {
		/**
		 * Id of the field this watcher reports for, one of the *Field constants.
		 */
		public final int field;
		
		//------------------------------------------------------
		public ColorFieldWatcher(int field) {
			super();
			this.field = field;
		}
		
		//------------------------------------------------------
		public void afterTextChanged(Editable s) {
		}
		
		//------------------------------------------------------
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {
		}
		
		//------------------------------------------------------
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires on every keystroke and forwards the full current text with the field id.
			onFieldTextChanged(field, s.toString());
		}
	}

	//----------------------------------------------------------
	//編集フィールドが変更された
	void onFieldTextChanged(int field, String text) {
		// Ignores text set programmatically and any change made before the dialog has been laid
		// out.
		if (!fieldEditsEnabled) return;
		
		int r = Color.red(currentColor);
		int g = Color.green(currentColor);
		int b = Color.blue(currentColor);
		float newHue;
		float newSat;
		float newBri;
		int colorValue;
		float[] hsb = new float[3];
		
		if (field == redField) {
			try {
				// parseInt throws on empty or non-numeric text, for example while the user clears
				// the field; the empty catch then leaves the color as it was.
				r = clampColorValue(Integer.parseInt(text));
				applyColor(Color.argb(0xff, r, g, b), field);
				redChanged = false;
			}
			catch(Exception e) {
			}
		}
		else if (field == greenField) {
			try {
				g = clampColorValue(Integer.parseInt(text));
				applyColor(Color.argb(0xff, r, g, b), field);
				greenChanged = false;
			}
			catch(Exception e) {
			}
		}
		else if (field == blueField) {
			try {
				b = clampColorValue(Integer.parseInt(text));
				applyColor(Color.argb(0xff, r, g, b), field);
				blueChanged = false;
			}
			catch(Exception e) {
			}
		}
		else if (field == hueField) {
			try {
				// For example, typing 128 gives 128/255 ≈ 0.502, which becomes 180.7° for
				// HSVToColor, since that method takes degrees.
				newHue = clampUnit(Integer.parseInt(text) / 255.0f);
				hue = newHue;
				hsb[0] = newHue * 360.0f;
				hsb[1] = saturation;
				hsb[2] = brightness;
				colorValue = Color.HSVToColor(hsb);
				applyColor(colorValue, field);
				hueChanged = false;
			}
			catch(Exception e) {
			}
		}
		else if (field == saturationField) {
			try {
				// The new saturation is combined with the stored hue and brightness to build the
				// color.
				newSat = clampUnit(Integer.parseInt(text) / 255.0f);
				saturation = newSat;
				hsb[0] = hue * 360.0f;
				hsb[1] = newSat;
				hsb[2] = brightness;
				colorValue = Color.HSVToColor(hsb);
				applyColor(colorValue, field);
				saturationChanged = false;
			}
			catch(Exception e) {
			}
		}
		else if (field == brightnessField) {
			try {
				// The new brightness is combined with the stored hue and saturation to build the
				// color.
				newBri = clampUnit(Integer.parseInt(text) / 255.0f);
				brightness = newBri;
				hsb[0] = hue * 360.0f;
				hsb[1] = saturation;
				hsb[2] = newBri;
				colorValue = Color.HSVToColor(hsb);
				applyColor(colorValue, field);
				brightnessChanged = false;
			}
			catch(Exception e) {
			}
		}
	}
	
	//----------------------------------------------------------
	void applyEditFields() {
		// Runs when OK is pressed, before the color is handed back.
		int r = Color.red(currentColor);
		int g = Color.green(currentColor);
		int b = Color.blue(currentColor);
		boolean rgbUpdated = false;
		
		//RGB設定
		try {
			// All three fields are parsed even when their flag is clear, so one unparsable field
			// aborts the whole apply.
			int newRed = clampColorValue(Integer.parseInt(redEdit.getText().toString()));
			if (redChanged) {
				r = newRed;
				rgbUpdated = true;
			}
			
			int newGreen = clampColorValue(Integer.parseInt(greenEdit.getText().toString()));
			if (greenChanged) {
				g = newGreen;
				rgbUpdated = true;
			}
			
			int newBlue = clampColorValue(Integer.parseInt(blueEdit.getText().toString()));
			if (blueChanged) {
				b = newBlue;
				rgbUpdated = true;
			}
		}
		catch (Exception e) {
			// On a parse failure the flags are not cleared, and currentColor keeps its last live
			// value.
			return;
		}
		if (rgbUpdated) {
			applyColor(Color.argb(0xff, r, g, b), -1);
		}
		
		//HSB設定
		boolean hsbUpdated = false;
		try {
			// Float.parseFloat accepts decimals here, while the live path in onFieldTextChanged
			// uses Integer.parseInt.
			float newHue = clampUnit(Float.parseFloat(hueEdit.getText().toString()) / 255.0f);
			if (hueChanged) {
				hue = newHue;
				hsbUpdated = true;
			}
			float newSat = clampUnit(Float.parseFloat(saturationEdit.getText().toString()) / 255.0f);
			if (saturationChanged) {
				saturation = newSat;
				hsbUpdated = true;
			}
			float newBri = clampUnit(Float.parseFloat(brightnessEdit.getText().toString()) / 255.0f);
			if (brightnessChanged) {
				brightness = newBri;
				hsbUpdated = true;
			}
		}
		catch (Exception e) {
			return;
		}
		if (hsbUpdated) {
			applyColor(currentColor, -1);
		}
		
		// Reached only when every field parsed; all pending edits are then treated as applied.
		redChanged = false;
		greenChanged = false;
		blueChanged = false;
		hueChanged = false;
		saturationChanged = false;
		brightnessChanged = false;
	}
	
	//----------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog chosenDialog = new Dialog(getActivity());
		final SuperDemApplication application = (SuperDemApplication)getActivity().getApplication();
		
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			currentColor = savedInstanceState.getInt("color");
			originalColor = savedInstanceState.getInt("original");
			
			hue = savedInstanceState.getFloat("hue");
			saturation = savedInstanceState.getFloat("saturation");
			brightness = savedInstanceState.getFloat("brightness");

			redChanged = savedInstanceState.getBoolean("redChanged");
			greenChanged = savedInstanceState.getBoolean("greenChanged");
			blueChanged = savedInstanceState.getBoolean("blueChanged");
			hueChanged = savedInstanceState.getBoolean("hueChanged");
			saturationChanged = savedInstanceState.getBoolean("saturationChanged");
			brightnessChanged = savedInstanceState.getBoolean("brightnessChanged");
			// If the key is absent, the value already in the field is kept.
			paletteIndex = savedInstanceState.getInt("paletteIndex", paletteIndex);
		}
		else {
			// First creation: whatever currentColor holds at this point becomes the original color
			// shown for comparison.
			originalColor = currentColor;
		}
		
		// The positive button gets a null listener here; its real handler is attached after layout
		// and closes the dialog itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
		//ダイアログのボタンを設定
		builder.setPositiveButton("OK", null)
		       .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		           // No work is needed; the AlertDialog dismisses itself on a button click.
		           public void onClick(DialogInterface dialog, int id) {
			       }
			   });
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View editView = inflater.inflate(R.layout.hsbcolorpickerview_layout, null);
		// Kept so the SB listener can reach the fragment's fields, because its parameters
		// saturation and brightness shadow them.
		ColorPickerDialogFragment fragment = this;

		//Hue コントロール
		hueColorPicker = (HueColorPicker)editView.findViewById(R.id.hsbcolorview_hue);
		// Dragging the hue strip redraws the SB gradient for the new hue and rebuilds the color
		// from the stored saturation and brightness. applyColor is not called, so the pickers are
		// not repositioned from a round-trip conversion.
		hueColorPicker.setListener(new PointListener() {
			public void onPoint(float position, PointF pointf) {
				hue = position;
				sbColorPicker.hue = position;
				sbColorPicker.drawGradient();
				sbColorPicker.invalidate();
				
				float[] hsb = new float[3];
				hsb[0] = position * 360.0f;
				hsb[1] = saturation;
				hsb[2] = brightness;
				currentColor = Color.HSVToColor(hsb);
				colorButton.setBackgroundColor(currentColor);
				updateEditFields(-1);
			}
		});
		
		//SBコントロール
		sbColorPicker = (SBColorPicker)editView.findViewById(R.id.hsbcolorview_sb);
		// Builds the color from the current hue plus the picked saturation and brightness, then
		// rewrites all six fields.
		sbColorPicker.setListener(new SBChangeListener() {
			public void onSaturationBrightnessChanged(float saturation, float brightness, PointF pointf) {
				// The fields are assigned through fragment, because a bare saturation or
				// brightness would name the parameters.
				fragment.saturation = saturation;
				fragment.brightness = brightness;
				float[] hsb = new float[3];
				hsb[0] = hue * 360.0f;
				hsb[1] = saturation;
				hsb[2] = brightness;
				currentColor = Color.HSVToColor(hsb);
				colorButton.setBackgroundColor(currentColor);
				updateEditFields(-1);
			}
		});

		redEdit = (EditText)editView.findViewById(R.id.hsbcolorview_edit_r);
		// Each watcher is tagged with its field id, so onFieldTextChanged knows which component
		// changed.
		redEdit.addTextChangedListener(new ColorFieldWatcher(redField));
		greenEdit = (EditText)editView.findViewById(R.id.hsbcolorview_edit_g);
		greenEdit.addTextChangedListener(new ColorFieldWatcher(greenField));
		blueEdit = (EditText)editView.findViewById(R.id.hsbcolorview_edit_b);
		blueEdit.addTextChangedListener(new ColorFieldWatcher(blueField));
		
		hueEdit = (EditText)editView.findViewById(R.id.hsbcolorview_edit_hue);
		hueEdit.addTextChangedListener(new ColorFieldWatcher(hueField));
		saturationEdit = (EditText)editView.findViewById(R.id.hsbcolorview_edit_sat);
		saturationEdit.addTextChangedListener(new ColorFieldWatcher(saturationField));
		brightnessEdit = (EditText)editView.findViewById(R.id.hsbcolorview_edit_bri);
		brightnessEdit.addTextChangedListener(new ColorFieldWatcher(brightnessField));

		colorButton = (Button)editView.findViewById(R.id.hsbcolorview_color);
		originalButton = (Button)editView.findViewById(R.id.hsbcolorview_original);
		
		//現在のパレットの色を表す
		colorButton.setBackgroundColor(currentColor);
		
		//変更前の色を表す
		originalButton.setBackgroundColor(originalColor);

		builder.setView(editView);
		final AlertDialog alertDialog = builder.create();
		//レイアウト後にOKボタンのclickイベントを設定する
		redEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
		    	alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			//プロパティ値を設定
		    			applyEditFields();
		    			FragmentActivity activity = getActivity();
		    			// If the activity does not implement ValueChangeListener, the color is
		    			// dropped but the dialog still closes.
		    			if (activity instanceof ValueChangeListener) {
		    				((ValueChangeListener) activity).onValueChanged(paletteIndex, currentColor);
		    			}
		    			alertDialog.dismiss();
		    		}
		    	});
		    	
		    	// Fills all fields and sets fieldEditsEnabled, which enables user edits from here on.
		    	applyColor(currentColor, -1);
		    	
		        // Without this removal, every later layout pass would rerun applyColor and
		        // overwrite what the user has typed.
		        redEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    }
		});
		return alertDialog;
	}
	
	//----------------------------------------------------------
	//ダイアログの状態をバンドルに保存する
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here are read back in onCreateDialog.
		super.onSaveInstanceState(outState);
		
		outState.putInt("color", currentColor);
		outState.putInt("original", originalColor);
		
		outState.putFloat("hue", hue);
		outState.putFloat("saturation", saturation);
		outState.putFloat("brightness", brightness);

		outState.putBoolean("redChanged", redChanged);
		outState.putBoolean("greenChanged", greenChanged);
		outState.putBoolean("blueChanged", blueChanged);
		
		outState.putBoolean("hueChanged", hueChanged);
		outState.putBoolean("saturationChanged", saturationChanged);
		outState.putBoolean("brightnessChanged", brightnessChanged);
		outState.putInt("paletteIndex", paletteIndex);
	}
}
