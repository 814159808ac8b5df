/*
 * Edits the icon and alarm of several waypoints at once. A template waypoint holds the chosen icon
 * and alarm state, and two radio rows decide which of the two is applied. The icon picker and the
 * alarm button both write into the template. OK writes the template to every index in
 * replaceIndexes through the track store, updates settings and the map, and notifies a
 * WaypointEditListener activity. The template, changeIcon, useDefaultIcon, defaultIcon,
 * completionType and the index list survive recreation through matching bundle keys.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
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

/**
 * The waypoint field is a template: only icon and marked are changed here, and the other fields
 * are carried unchanged through save, restore and onWaypointSaved; initially icon is 1 and marked
 * is false.
 */
public class WaypointMultiPropDialog extends DialogFragment {
	// データ関連
    Waypoint waypoint = new Waypoint(false, false, 1, "", "", "", -9999.0, -9999.0, -9999.0, -9999.0, 0L, -1.0, -1.0, -1, false, "", null);
    /**
     * On OK, every index here receives the template's icon or mark; an empty list changes no
     * waypoint.
     */
    ArrayList<Integer> replaceIndexes = new ArrayList<Integer>();// 置き換えインデックス
	int completionType = 0;						// 完了通知タイプ
	boolean defaultIconSet = false;				// 初期アイコン設定
	/**
	 * Passed with the template to onWaypointSaved; it is not among the saved keys.
	 */
	String sourceName = "";						// 保存名
	/**
	 * Restored from the bundle; OK applies the template icon only while this is true.
	 */
	boolean changeIcon = false;					// アイコン
	/**
	 * OK applies the template's marked state only while this is true; it is not saved, so it
	 * starts false after recreation.
	 */
	boolean changeAlarm = false;				// アラーム

	private IconProvider iconStore = null;		// アイコン格納所
	private TrackStore waypointStore = null;		// 軌跡格納所
	private MapControl mapControl = null;		// 地図コントローラ
	// プロパティ
    boolean useDefaultIcon = false;	
	/**
	 * When useDefaultIcon, just above, is true, OK also stores the template icon under
	 * "WaypointProperty.defaulticon"; defaultIcon itself is only saved and restored.
	 */
	int defaultIcon = 901001;
	int extraCount = 0;
	String[] unitNames = {"度分秒", "度分", "度", "UTM", "MGRS"};// 座標タイトル
	// ユーザインタフェース関連
    private ImageView iconRadioImage = null;
    private ImageView alarmRadioImage = null;
	private Button iconRadioButton = null;
	private Button alarmRadioButton = null;
	private Button alarmButton = null;
    private ImageView iconImage = null;
    private ImageView alarmImage = null;	
	private Button iconButton = null;
	private TextView iconTitle = null;
    private TextView alarmTitle = null; 

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		new Dialog(getActivity());
		// app is captured by the button listeners below, which reach pointNavigator through it.
		SuperDemApplication app = (SuperDemApplication)getActivity().getApplication();
		iconStore = app.iconProvider;
		waypointStore = app.trackStore;
		mapControl = app.mapControl;
		// 画面回転時復帰処理
		if(savedInstanceState != null) {
			// Keys mirror onSaveInstanceState; each entry is read unconditionally, so a missing
			// key leaves a null string or a zero value.
			waypoint.visible = savedInstanceState.getBoolean("prop.show");
			waypoint.category = savedInstanceState.getInt("prop.parent");
	    	waypoint.name = savedInstanceState.getString("prop.name");
	    	waypoint.reading = savedInstanceState.getString("prop.yomi");
	    	waypoint.memo = savedInstanceState.getString("prop.memo");
	    	waypoint.latitude = savedInstanceState.getDouble("prop.lat");
	    	waypoint.longitude = savedInstanceState.getDouble("prop.lon");
	    	waypoint.altitude = savedInstanceState.getDouble("prop.alt");
	    	waypoint.heading = savedInstanceState.getDouble("prop.heading");
	    	waypoint.time = savedInstanceState.getLong("prop.time");
	    	waypoint.horizontalAccuracy = savedInstanceState.getDouble("prop.horizontalAccuracy");
	    	waypoint.verticalAccuracy = savedInstanceState.getDouble("prop.verticalAccuracy");
	    	waypoint.icon = savedInstanceState.getInt("prop.icon");
			waypoint.marked = savedInstanceState.getBoolean("prop.alarm");
			waypoint.comment = savedInstanceState.getString("prop.speech");
			useDefaultIcon = savedInstanceState.getBoolean("useDefaultIcon");
			defaultIcon = savedInstanceState.getInt("defaultIcon");
			completionType = savedInstanceState.getInt("completionType");
			changeIcon = savedInstanceState.getBoolean("changeIcon");
			// getIntegerArrayList returns null when the key is absent, which is handled just
			// below.
			replaceIndexes = savedInstanceState.getIntegerArrayList("replace_indexes");
			// 置き換えインデックスが無い場合
			if(replaceIndexes == null) {
				// 新しい配列を生成
				replaceIndexes = new ArrayList<Integer>();
			}
		}
		// アラートダイアログビルダのインスタンスを生成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MapMuxDialogStyle);
		// アラートダイアログにＯＫボタンを設定
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// アラートダイアログのＯＫボタンがクリックされた時に呼び出される
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// With neither toggle on, OK changes nothing, skips the listener, and the
						// dialog simply closes.
						if(changeIcon || changeAlarm) {
    				    	// ユーザ設定を取得
    				    	SettingsStore settings = SettingsStore.getInstance();
            				// 初期アイコンが変更された場合
       				    	if(useDefaultIcon == true) {
       				    		// 初期値保存用のプリファレンスエディタを取得
       				    		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
       				    		// Because this runs whenever either toggle is on, the current
       				    		// template icon is stored even when only the alarm toggle is on.
       				    		editor.putInt("WaypointProperty.defaulticon", waypoint.icon);
       				    		// プリファレンスエディタに保存を指示
       				    		editor.apply();
       				    	}
       				    	// 置き換え対象がある場合
       				    	if(replaceIndexes.size() != 0) {
       				    		// 対象の点をまとめて上書き
               				    if(changeIcon) {
                		    		// One icon goes to every listed waypoint; showAxes is forced
                		    		// on, and settings are saved after the icons change.
                		    		waypointStore.setWaypointIcons(replaceIndexes, waypoint);
    	                		    settings.showAxes = true;
    	                		    settings.save();
            				    }
            				    if(changeAlarm) {
            				    	// Marks are written for both states, so this call can also
            				    	// turn the alarm off for every listed waypoint.
            				    	waypointStore.setWaypointMarks(replaceIndexes, waypoint);
            				    	// アラームが設定された場合
            				    	if(waypoint.marked) {
                				    	// Only turning the alarm on restarts pointNavigator and
                				    	// saves settings; clearing it changes neither.
                				    	settings.showLatLon = true;
                    					app.pointNavigator.refreshState();
        	                		    settings.save();
            				    	}
            				    }
   				    		}
    		   				// 地図を更新
    		   				mapControl.updateIconPlacement();
    		   				mapControl.redraw();
            				// 名前側の結果通知を発行するフラグメントリスナを取得
            				Activity af = getActivity();
            				// 取得できた場合
            				if(af instanceof WaypointEditListener) {
            					// リスナーのメソッドを呼び出し
            					WaypointEditListener listener = (WaypointEditListener)af;
            					// The listener receives the template itself, not the updated
            					// waypoints, together with sourceName and completionType.
            					listener.onWaypointSaved(waypoint, sourceName, completionType);
            				}
						}
				}
		})
		// アラートダイアログにキャンセルボタンを設定
		.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					// アラートダイアログのキャンセルボタンがクリックされた時に呼び出される
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
	   	        		 // Cancel restarts pointNavigator whatever was selected.
	   	        		 app.pointNavigator.refreshState();
					}
				});
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.waypointmultiprop_layout, null);
        // The radio handlers below refer to iconImage and other views that are looked up later;
        // this works because clicks can only arrive after onCreateDialog has returned.
        iconRadioImage = (ImageView)layout.findViewById(R.id.waypointmultipropIconRadioImage);
        // Reflects changeIcon, which may already be true after recreation.
        iconRadioImage.setImageResource(changeIcon ? R.drawable.radio_on : R.drawable.radio_off);
        iconRadioButton = (Button)layout.findViewById(R.id.waypointmultipropIconRadioButton);
        iconRadioButton.setBackgroundColor(Color.TRANSPARENT);
		// Flips changeIcon and shows or hides the icon image, button and title together; INVISIBLE
		// keeps their layout space, so the dialog does not resize.
		iconRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// アイコンへの変更が有効の場合
				if(changeIcon == true) {
					// アイコンへの変更を無効に
					changeIcon = false;
			        iconRadioImage.setImageResource(R.drawable.radio_off);
					iconImage.setVisibility(ImageView.INVISIBLE);
					iconButton.setVisibility(ImageView.INVISIBLE);
			        iconTitle.setVisibility(TextView.INVISIBLE);
				} else {
					// アイコンへの変更を有効に
					changeIcon = true;
			        iconRadioImage.setImageResource(R.drawable.radio_on);
					iconImage.setVisibility(ImageView.VISIBLE);
					iconButton.setVisibility(ImageView.VISIBLE);
			        iconTitle.setVisibility(TextView.VISIBLE);
				}
			}
		});
        alarmRadioImage = (ImageView)layout.findViewById(R.id.waypointmultipropAlarmRadioImage);
        // Always starts off because changeAlarm is false in every new instance.
        alarmRadioImage.setImageResource(R.drawable.radio_off);
        alarmRadioButton = (Button)layout.findViewById(R.id.waypointmultipropAlarmRadioButton);
        alarmRadioButton.setBackgroundColor(Color.TRANSPARENT);
		// Same toggling as the icon row, applied to changeAlarm and to the alarm image, button and
		// title.
		alarmRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// アラームへの変更が有効の場合
				if(changeAlarm == true) {
					// アラームへの変更を無効に
					changeAlarm = false;
					alarmRadioImage.setImageResource(R.drawable.radio_off);
					alarmImage.setVisibility(ImageView.INVISIBLE);
					alarmButton.setVisibility(ImageView.INVISIBLE);
					alarmTitle.setVisibility(TextView.INVISIBLE);
				} else {
					// アラームへの変更を有効に
					changeAlarm = true;
					alarmRadioImage.setImageResource(R.drawable.radio_on);
					alarmImage.setVisibility(ImageView.VISIBLE);
					alarmButton.setVisibility(ImageView.VISIBLE);
					alarmTitle.setVisibility(TextView.VISIBLE);
				}
			}
		});
        iconImage = (ImageView)layout.findViewById(R.id.waypointmultipropIconImage);
        // Shows the template's current icon, whether initial or restored.
        iconImage.setImageBitmap(iconStore.getIconBitmap(waypoint.icon));
        iconTitle = (TextView)layout.findViewById(R.id.waypointmultipropIconTitle);
        iconButton = (Button)layout.findViewById(R.id.waypointmultipropIconButton);
        iconButton.setBackground(getResources().getDrawable(R.drawable.transparent_button));
        // Opens IconListDialog with the icon store; a selection reported with on true replaces the
        // template icon and its preview, while on false is ignored.
        iconButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
 				// アイコンリストのダイアログマネージャ
				FragmentManager dm = getFragmentManager();
 				// アイコンリストのダイアログフラグメント
				IconListDialog dialog = new IconListDialog();
				// ダイアログにアイコンを渡す
				dialog.iconSource = iconStore;
				// ダイアログに選択通知のリスナを渡す
				dialog.setListener(new OnToggleListener() {
                	// アイコンリストの選択通知で呼び出し
                	@Override
                	public void onToggled(boolean on, int which) {
                		// 有効な場合
                		if(on) {
                			// 該当IDを格納
                			waypoint.icon = which;
                			// 選択されたアイコンを設定
                			iconImage.setImageBitmap(iconStore.getIconBitmap(waypoint.icon));
                		}
                	}
                });
				// 名前をつけてダイアログを表示する
				dialog.show(dm, "G");
			}
		});
        alarmImage = (ImageView)layout.findViewById(R.id.waypointmultipropAlarmImage);
        // The alarm image starts unticked even when a restored template has marked true, since it
        // is not derived from marked here.
        alarmImage.setImageResource(R.drawable.radio_off);
        alarmButton = (Button)layout.findViewById(R.id.waypointmultipropAlarmButton);
        alarmButton.setBackground(getResources().getDrawable(R.drawable.transparent_button));
        alarmButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			 // Flipping marked only edits the template; it reaches the waypoints only if
    			 // changeAlarm is on when OK is pressed.
    			 waypoint.marked = !waypoint.marked;
    			 if(waypoint.marked) {
    				 alarmImage.setImageResource(R.drawable.check_on);
    			 } else {
    				 alarmImage.setImageResource(R.drawable.radio_off);
    			 }
			}
		});
        alarmTitle = (TextView)layout.findViewById(R.id.waypointmultipropAlarmTitle);
		// アラートダイアログにレイアウトを設定
        builder.setView(layout);
        // アラートダイアログのインスタンスを生成
		AlertDialog dialog = builder.create();
		// 結果を返す
        return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Calls super first so the base fragment's state is stored as well.
		super.onSaveInstanceState(savedInstanceState);
		// メンバーの値を保存
		savedInstanceState.putBoolean("prop.show", waypoint.visible);
		savedInstanceState.putInt("prop.parent", waypoint.category);
		savedInstanceState.putString("prop.name", waypoint.name);
		savedInstanceState.putString("prop.yomi", waypoint.reading);
		savedInstanceState.putString("prop.memo", waypoint.memo);
		savedInstanceState.putDouble("prop.lat", waypoint.latitude);
		savedInstanceState.putDouble("prop.lon", waypoint.longitude);
		savedInstanceState.putDouble("prop.alt", waypoint.altitude);
		savedInstanceState.putDouble("prop.heading", waypoint.heading);
		savedInstanceState.putLong("prop.time", waypoint.time);
		savedInstanceState.putDouble("prop.horizontalAccuracy", waypoint.horizontalAccuracy);
		savedInstanceState.putDouble("prop.verticalAccuracy", waypoint.verticalAccuracy);
		savedInstanceState.putInt("prop.icon", waypoint.icon);
		savedInstanceState.putBoolean("prop.alarm", waypoint.marked);
		savedInstanceState.putString("prop.speech", waypoint.comment);
		savedInstanceState.putBoolean("useDefaultIcon", useDefaultIcon);
		savedInstanceState.putInt("defaultIcon", defaultIcon);
		savedInstanceState.putInt("completionType", completionType);
		savedInstanceState.putBoolean("changeIcon", changeIcon);
		// The list is stored as given and may be empty; the restore path replaces a missing list
		// with a new empty one.
		savedInstanceState.putIntegerArrayList("replace_indexes", replaceIndexes);
	}
}
