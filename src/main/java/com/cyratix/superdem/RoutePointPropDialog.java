/*
 * Lets the user decide whether to set an icon for route points and pick that icon, then reports
 * the choice to the hosting activity. The icon state lives in point, changeIcon and the related
 * fields, which are saved to and restored from the instance-state bundle so a recreated dialog
 * shows the same choice. OK does nothing unless the icon toggle is on. When it is on, OK passes
 * point, replaceIndexes and completionType to an activity implementing SelectionListener,
 * optionally stores the icon as the default preference and redraws the route overlay.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;

public class RoutePointPropDialog extends DialogFragment {
	// プロパティ
	TrackPoint point = new TrackPoint(-9999, -9999, -9999, -9999, -9999, new Date().getTime(), -1, "", "", "", -1, (byte)0, "");
	int selectedIndex = -1;
	/**
	 * Indexes handed unchanged to onItemsSelected; this dialog only carries them and keeps them
	 * across recreation.
	 */
	ArrayList<Integer> replaceIndexes = new ArrayList<>();
	/**
	 * Passed through to onItemsSelected and saved with the state; this dialog never changes it.
	 */
	int completionType = 0;
	boolean flagT = false;
	String textU = "";
	/**
	 * Decides both whether the icon rows are visible and whether OK reports anything at all.
	 */
	boolean changeIcon = false;
	boolean flagW = false;
	
	// ストア
	private IconProvider iconProvider = null;
	private TrackStore routeStore = null;
	private MapControl mapControl = null;

	// 各要素
	// アイコン
	boolean useDefaultIcon = false;
	/**
	 * Saved and restored with the state; the OK handler stores point.icon, not this value, under
	 * the default-icon key.
	 */
	int defaultIcon = 901001;
	int countC = 0;
	String[] unitNames = {"度分秒", "度分", "度", "UTM", "MGRS"};
	private ImageView iconRadioImage = null; // アイコンラジオボタン
	private Button iconRadioButton = null;
	private ImageView iconImage = null; // アイコン
	private Button iconButton = null; // アイコンボタン
	private TextView iconTitle = null; // アイコンタイトル

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// ダイアログの生成
		Dialog currentDialog = new Dialog(getActivity());

	    // アプリ設定・ルートの取得
	    SuperDemApplication app = (SuperDemApplication)getActivity().getApplication();
	    // Taken from the application object each time the dialog is built, including after
	    // recreation.
	    iconProvider = app.iconProvider;
	    routeStore = app.routeStore;
	    mapControl = app.mapControl;
		
		// プロパティの復元
		if (savedInstanceState != null) {
			// Only the fields written in onSaveInstanceState are restored; the other fields of
			// point keep the values set at construction.
			point.name = savedInstanceState.getString("prop.name");
			point.reading = savedInstanceState.getString("prop.yomi");
			point.memo = savedInstanceState.getString("prop.memo");
			point.latitude = savedInstanceState.getDouble("prop.lat");
			point.longitude = savedInstanceState.getDouble("prop.lon");
			point.altitude = savedInstanceState.getDouble("prop.alt");
			point.heading = savedInstanceState.getDouble("prop.heading");
			point.time = savedInstanceState.getLong("prop.time");
			point.icon = savedInstanceState.getInt("prop.icon");
			point.comment = savedInstanceState.getString("prop.speech");
			useDefaultIcon = savedInstanceState.getBoolean("useDefaultIcon");
			defaultIcon = savedInstanceState.getInt("defaultIcon");
			completionType = savedInstanceState.getInt("completionType");
			changeIcon = savedInstanceState.getBoolean("changeIcon");
			// A bundle without this key yields null, which is replaced by an empty list so the OK
			// handler never passes null.
			replaceIndexes = savedInstanceState.getIntegerArrayList("replace_indexes");
			if(replaceIndexes == null) {
				replaceIndexes = new ArrayList<>();
			}
		}
		
		
		// ボタンダイアログの生成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
		// The AlertDialog closes on its own after this handler returns, whether or not changeIcon
		// is set.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK
			    if (changeIcon) {
                    SettingsStore.getInstance();
                    Activity caller = getActivity();
                    // When the activity does not implement SelectionListener, the preference write
                    // and the redraw below still happen.
                    if(caller instanceof SelectionListener) {
                        ((SelectionListener)caller).onItemsSelected(point, replaceIndexes, completionType);
                    }
                    // デフォルトアイコンを保存
                    if(useDefaultIcon) {
                        // Stores the chosen icon under this key in the default shared preferences;
                        // apply writes it in the background.
                        SharedPreferences.Editor sp_editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
                        sp_editor.putInt("RoutePointProperty.defaulticon", point.icon);
                        sp_editor.apply();
                    }

                    // 再描画
					mapControl.redrawRouteOverlay();

				}
			}
		}).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// キャンセル
			}
		});

		// レイアウトの設定
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.routepointmultiprop_layout, null);

		// 1.アイコンラジオボタン
		iconRadioImage = (ImageView)layout.findViewById(R.id.routepointmultipropIconRadioImage);
		// The initial image reflects the restored toggle, so a recreated dialog shows the same
		// state.
		iconRadioImage.setImageResource(changeIcon ? R.drawable.checked_on : R.drawable.toggle_off);
		iconRadioButton = (Button)layout.findViewById(R.id.routepointmultipropIconRadioButton);
		iconRadioButton.setBackgroundColor(Color.TRANSPARENT);
		// Flips changeIcon and shows or hides the three icon views together. Those views are
		// looked up further down, but clicks only arrive after onCreateDialog has returned, so the
		// fields are set by then.
		iconRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (changeIcon) {
					changeIcon = false;
					iconRadioImage.setImageResource(R.drawable.toggle_off);
					iconImage.setVisibility(View.INVISIBLE);
					iconButton.setVisibility(View.INVISIBLE);
					iconTitle.setVisibility(View.INVISIBLE);
				} else {
					changeIcon = true;
					iconRadioImage.setImageResource(R.drawable.checked_on);
					iconImage.setVisibility(View.VISIBLE);
					iconButton.setVisibility(View.VISIBLE);
					iconTitle.setVisibility(View.VISIBLE);
				}
			}
		});

		// 2.アイコン
		iconImage = (ImageView)layout.findViewById(R.id.routepointmultipropIconImage);
		// Shows the current icon of point, which after recreation is the one restored from the
		// bundle.
		iconImage.setImageBitmap(iconProvider.getIconBitmap(point.icon));
		iconTitle = (TextView)layout.findViewById(R.id.routepointmultipropIconTitle);

		// 3.アイコンボタン
		iconButton = (Button)layout.findViewById(R.id.routepointmultipropIconButton);

		iconButton.setBackground(getResources().getDrawable(R.drawable.transparent_button));
		iconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = getFragmentManager();
				IconListDialog dialog = new IconListDialog();
				dialog.iconSource = iconProvider;
				// Only a true value changes the icon; the new bitmap is shown at once, while
				// point.icon is reported only on OK.
				dialog.setListener(new OnToggleListener() {
                    @Override
                    public void onToggled(boolean value, int newIcon) {
                        if (value) {
                            point.icon = newIcon;
                            iconImage.setImageBitmap(iconProvider.getIconBitmap(point.icon));
                        }
                    }
                });
				dialog.show(manager, "G");
			}
		});

		// Only the visible case is set here; with the toggle off, the views keep the visibility
		// they were inflated with.
		if (changeIcon) {
			iconImage.setVisibility(View.VISIBLE);
			iconButton.setVisibility(View.VISIBLE);
			iconTitle.setVisibility(View.VISIBLE);
		}

		// ダイアログの設定
		builder.setView(layout);
		return builder.create();
	}

	// アクティビティが破棄されるときの処理
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Keys must match those read in onCreateDialog; prop.speech carries the comment and
		// prop.yomi the reading.
		super.onSaveInstanceState(state);

		// プロパティの保存
		state.putString("prop.name", point.name);
		state.putString("prop.yomi", point.reading);
		state.putString("prop.memo", point.memo);
		state.putDouble("prop.lat", point.latitude);
		state.putDouble("prop.lon", point.longitude);
		state.putDouble("prop.alt", point.altitude);
		state.putDouble("prop.heading", point.heading);
		state.putLong("prop.time", point.time);
		state.putInt("prop.icon", point.icon);
		state.putString("prop.speech", point.comment);
		state.putBoolean("useDefaultIcon", useDefaultIcon);
		state.putInt("defaultIcon", defaultIcon);
		state.putInt("completionType", completionType);
		state.putBoolean("changeIcon", changeIcon);
		state.putIntegerArrayList("replace_indexes", replaceIndexes);

	}
}
