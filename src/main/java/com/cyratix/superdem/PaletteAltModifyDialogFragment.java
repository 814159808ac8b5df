/*
 * Shows a dialog with one text field prefilled with propertyValue. OK refuses empty input: it
 * shows a separate error alert and leaves this dialog open. Otherwise OK passes the text,
 * replaceIndex and completionType to the activity's onMarkerEvent when the activity is a
 * MarkerEventListener, then closes. All three values are saved to the bundle and restored when the
 * dialog is recreated.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

//パレットの値を編集するダイアログ
public class PaletteAltModifyDialogFragment extends DialogFragment {
	/**
	 * Prefills the field, is saved on recreation, and is overwritten with the field text when OK
	 * is pressed.
	 */
	String propertyValue = "";
	/**
	 * Passed back to onMarkerEvent unchanged; it is also saved and restored.
	 */
	int replaceIndex = -1;
	int completionType = 0;
	private TextView titleView = null;
	private EditText editView = null;
	
	//----------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog chosenDialog = new Dialog(getActivity());
		final SuperDemApplication application = (SuperDemApplication)getActivity().getApplication();
		
		if (savedInstanceState != null) {
			// These keys match the ones written in onSaveInstanceState.
			propertyValue = savedInstanceState.getString("prop");
			completionType = savedInstanceState.getInt("completionType");
			replaceIndex = savedInstanceState.getInt("replace_index");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
		//ダイアログのボタンを設定
		builder.setPositiveButton("OK", null)
		       .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
			       }
			   });
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View content = inflater.inflate(R.layout.palettealtmodify_layout, null);

		titleView = (TextView)content.findViewById(R.id.palettealtmodify_title);
		this.editView = (EditText)content.findViewById(R.id.palettealtmodify_edit);

		this.editView.setText(propertyValue);
		builder.setView(content);
		// The OK handler is attached after layout, because getButton returns null until the dialog
		// is shown.
		final AlertDialog alertDialog = builder.create();
		//入力が空のときに閉じないよう、レイアウト後にOKボタンのclickイベントを設定する
		this.editView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
		    	alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			SettingsStore settingsStore = SettingsStore.getInstance();
		    			propertyValue = PaletteAltModifyDialogFragment.this.editView.getText().toString();
			    		// Only a completely empty string is rejected; whitespace or non-numeric
			    		// text passes through.
			    		if (propertyValue.equals("")) {
			    			showEmptyValueError(getActivity());
			    			// The dialog stays open here, because the button's default dismiss was
			    			// replaced by this handler.
			    			return;
			    		}
						//プロパティ値を設定
		    			FragmentActivity activity = getActivity();
		    			// If the activity is not a MarkerEventListener, the value is dropped but
		    			// the dialog still closes.
		    			if (activity instanceof MarkerEventListener) {
		    				((MarkerEventListener) activity).onMarkerEvent(propertyValue, replaceIndex, completionType);
		    			}
		    			alertDialog.dismiss();
		    		}
		    	});
		    	
		        // Removed after the first pass, so the handler is attached only once.
		        PaletteAltModifyDialogFragment.this.editView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    }
		});
		return alertDialog;
	}
	
	//----------------------------------------------------------
	//ダイアログの状態をバンドルに保存する
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("prop", propertyValue);
		outState.putInt("completionType", completionType);
		outState.putInt("replace_index", replaceIndex);
	}
	
	//----------------------------------------------------------
	void showEmptyValueError(Context context) {
		// Opens a separate alert on top of the edit dialog; its OK only closes the alert itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
		builder.setTitle("数値の未入力");
		builder.setMessage("数値を入力してください。");

		//OKボタンを設定
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog ,int which) {
			}
		});
		builder.show();
	}
}
