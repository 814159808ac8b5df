/*
 * Builds a rename dialog whose state sits in three package fields. The caller sets these fields
 * before showing the dialog, and they survive recreation through onSaveInstanceState and the
 * restore branch of onCreateDialog. The OK button's default close is replaced after the first
 * layout pass, so an empty entry only raises an error alert. A non-empty entry is stored in
 * propName and sent to a RenameListener activity, and then the dialog is dismissed.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Asks for a name; OK passes it with replaceIndex and completionType to the activity if it
 * implements RenameListener.
 */
public class PaletteRenameDialog extends DialogFragment {
	/**
	 * Seeds the edit field and is reassigned only when OK is pressed, so the saved value is the
	 * caller's name or the last submitted one, not text still being typed.
	 */
	String propName = "";						// 属性名
	/**
	 * Passed through untouched to onRename; it stays -1 unless the caller sets it.
	 */
	int replaceIndex = -1;						// 置き換えインデックス
	int completionType = 0;						// 完了通知タイプ

	// ユーザインタフェース関連
	private MapControl mapControl = null;		// 地図コントローラ
	private TextView titleView = null; 			// タイトル用TextViewのインスタンスフィールド
	private EditText nameEdit = null;			// 名前用EditTextのインスタンスフィールド
	private Button clearButton = null;			// 消去用Buttonのインスタンスフィールド

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		new Dialog(getActivity());
		SuperDemApplication app = (SuperDemApplication)getActivity().getApplication();
		mapControl = app.mapControl;
		// 画面回転時復帰処理
		if(savedInstanceState != null) {
			// A key missing from the bundle yields null for the name and 0 for the two ints, which
			// would replace the -1 default.
			propName = savedInstanceState.getString("prop.name");
			completionType = savedInstanceState.getInt("completionType");
			replaceIndex = savedInstanceState.getInt("replace_index");
		}
		// アラートダイアログビルダのインスタンスを生成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
		// アラートダイアログにＯＫボタンを設定
		builder.setPositiveButton("OK", null)
		// アラートダイアログにキャンセルボタンを設定
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					// アラートダイアログのキャンセルボタンがクリックされた時に呼び出される
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.renameprop_layout, null);
		titleView = (TextView)layout.findViewById(R.id.renameprop_title);
		// 名前入力欄に現在の名前を設定
        nameEdit = (EditText)layout.findViewById(R.id.renameprop_name_edit);
 		nameEdit.setText(propName);		
        // アラートダイアログにレイアウトを設定
        builder.setView(layout);
        // An AlertDialog's buttons exist only after it is shown, which is why the OK handler is
        // installed from a layout listener rather than here.
        final AlertDialog dialog = builder.create();
        // ＯＫボタンは入力チェック後に閉じるため、レイアウト後にリスナを差し替える
        nameEdit.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                   // Setting a click listener on the button itself bypasses the AlertDialog's
                   // automatic dismissal, so the dialog closes only through the explicit dismiss
                   // call below.
                   Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
                   button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	// ユーザ設定を準備
                		    	SettingsStore.getInstance();
         						// 入力された名前
                               	propName = nameEdit.getText().toString();
                            	// 入力されていない場合
                		    	if(propName.equals("")) {
                		    		// エラーダイアログを表示
                		    		showEmptyNameError(getActivity());
                		    		// 何もせず抜ける
                		    		return;
                		    	}
                        		// 名前側の結果通知を発行するフラグメントリスナを取得
                        		FragmentActivity af = getActivity();
                        		// 取得できた場合
                        		if(af instanceof RenameListener) {
                        			// リスナーのメソッドを呼び出し
                        			RenameListener listener = (RenameListener)af;
                        			// If the activity does not implement RenameListener, the name
                        			// is dropped, yet the dialog still closes.
                        			listener.onRename(propName, replaceIndex, completionType);
                        		}
             			       // ダイアログを終了
                               dialog.dismiss();
                        }
                   });
                   // Removing the listener stops the handler from being installed again on every
                   // later layout pass.
                   nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
        });
		clearButton = (Button)layout.findViewById(R.id.renameprop_name_clear);
        // クリアボタンにクリックリスナを設定
        clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the field is emptied; propName keeps its old value until OK is pressed.
				nameEdit.setText("");
			}
		});
		    return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// メンバーの値を保存
		savedInstanceState.putString("prop.name", propName);
		savedInstanceState.putInt("completionType", completionType);
		savedInstanceState.putInt("replace_index", replaceIndex);
	}

	// 空欄の場合のエラー通知
	void showEmptyNameError(Context context) {
	    // The error alert opens on top of the rename dialog, and its OK closes just the alert, so
	    // the user can type the name again.
	    new AlertDialog.Builder(context, R.style.StandardAlertDialog)
	        .setTitle("名称の未入力")
	        .setMessage("名称を入力してください。")
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        })
	        .show();
	}
}
