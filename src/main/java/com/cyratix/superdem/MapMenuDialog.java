/*
 * Shows one level of a nested menu of map, GPS, tool, navigation and settings actions as a dialog,
 * and routes each tap to a map change, a sub-menu or a MapMenuController call. initialize must run
 * before show: it stores the shared collaborators and fills items. onCreateView then inflates one
 * row per non-separator item, marks the active row, and gives both row buttons the item id that
 * handleItemClick matches. Sub-menus are new instances given the same collaborators. Each instance
 * pushes itself on mapControl.dialogStack once its window is sized, and pops itself when its view
 * is destroyed.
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
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

//メインメニューのダイアログクラス
public class MapMenuDialog extends DialogFragment {
	/**
	 * show sets this when a dialog is requested, and onResume clears it once a dialog is on
	 * screen. A second show request in between, from any instance, is dropped; for example, a
	 * double tap cannot stack two menus. It is static, so one flag covers all instances.
	 */
	public static AtomicBoolean isShowing = new AtomicBoolean(false);
	 
    /**
     * Receives the chosen actions. It is set through setController after initialize and is passed
     * on to every sub-menu.
     */
    MapMenuController controller = null;
    ArrayList<MenuItem> items = new ArrayList<>();
    ArrayList<Button> itemButtons = new ArrayList<>();		// メニュー項目のボタンリスト
    
    private MapControl mapControl = null;
    /**
     * Package-private because CancelExportListener calls refresh() on it. The declined or finished
     * flows in this class call the same method.
     */
    MapStateHolder menuCallback = null;
    private UserActivity userActivity = null;
    /**
     * recorder, gpsHelper, navigator and controller stay package-private because
     * StartRecordingTask reaches them through ExportOptionsTask.dialog.
     */
    TrackStore recorder = null;
    LocationTracker gpsHelper = null;
    TrackNavigator navigator = null;
    private CustomLayerStore layerStore = null;
    
    private String title = "";
	/**
	 * For menuType 0 this is the view id of the top-level button (map, GPS or tool). For types 2
	 * and 5 it is a group or category index into mapInfoStore. The その他 and navigation sub-menus
	 * are opened with 0.
	 */
	private int menuId = 0;
	/**
	 * Selects both the list built in initialize and the branch taken in handleItemClick. The
	 * values are: 0 top level, 1 categories from index 50, 2 entries of one group, 3 navigation
	 * choices, 4 settings pages, 5 groups of one category.
	 */
	private int menuType = 0;
    /**
     * Filled by initialize and compared in onCreateView to mark the active row. selectedId is the
     * current mapId, selectedGroup is its group, and selectedIndex is its category.
     */
    private int selectedId = -1;
    private int selectedGroup = -1;
    private int selectedIndex = -1;
	private int scrollOffset = 0;
	/**
	 * Position of the active row in rows, minus 1.5. After layout it is multiplied by the row
	 * height to give scrollOffset in pixels.
	 */
	private float scrollRatio = 0.0f;
	private ScrollView scrollView = null;
	private Button focusButton = null;
	/**
	 * Cleared once the first active row has registered its scroll listener, so later active rows
	 * cannot move the initial scroll position.
	 */
	private boolean needsFocus = true;
	private ImageView rowIcon = null;
	private TableRow focusRow = null;
	private Button scrollToEndButton = null;	// 下スクロールボタン
	private Button scrollToTopButton = null;	// 上スクロールボタン
	/**
	 * Number of visible rows built in onCreateView, separators excluded.
	 */
	private int rowCount = 0;
	private TextView headerText = null;
	private View rootView = null;
	private Animation enterAnim = null;
	private Animation leftAnim = null;
	/**
	 * Last value passed to setWindowOffset. The transparent-then-restore step runs only when a new
	 * negative value differs from this one.
	 */
	private float lastAlpha = 0.0f;
	private View focusItemView = null;

	/**
	 * True only for a type 2 menu whose group title is "ug_custom_layer". Such rows use a layout
	 * with an extra button that leads to showLayerOptions, and their long labels are shortened by
	 * ellipsizeLabels.
	 */
	private boolean customLayerMode = false;
	
	
	/**
	 * Rows of the top-level map menu, placed by initialize at fixed positions. handleItemClick and
	 * onCreateView find labels 9 and 10 by index and the last three by their distance from the end
	 * of items, so any reordering needs matching changes there.
	 */
	private String[] menuLabels = new String[] {
		"スーパー地形データ",
		"スーパー＋地図",
		"地理院地図(標準)",
		"地理院地図(標準＋地形)",
		"地理院地図(淡色)",
		"地理院地図(淡色＋地形)",
		"空中写真(シームレス)",
		"空中写真(＋スーパー地形)",
		"空中写真(＋地形)",
		"空中写真(年代別)",
		"その他\u3000\u3000\u3000\u3000＞",
		"Google Map(地図)",
		"Google Map(衛星)",
		"重ねる地図作成",
		"地図履歴",
		"標高パレット"
	};
	
	// 地図メニュー項目に対応する地図番号
	private int[] menuLabelIds = new int[] {
			17, 18, 0, 1, 2, 3, 4, 19, 5, 6, -1, 14, 15, -1
	};
	
	/**
	 * Parallel to gpsLabelIds: an id of -1 turns that position into a separator, and its label is
	 * ignored. The other ids become the row's view id and are the case values in handleItemClick
	 * and the tests in onCreateView, so they must stay unique within this menu.
	 */
	private String[] gpsLabels = new String[] {
			"GPS使用", 									//0
			"現在位置を追跡",							//1
			"現在位置にジャンプ",						//2
			"",		//
			"トラック（軌跡）の記録",	//3
			"トラック記録の一時停止",		//4
			"記録中のグラフ",							//5
			"",		//
			"トラックの作成",							//6
			"トラック（軌跡）の一覧",					//7
			"",		//
			"ルートの作成",								//8
			"ルートの一覧",								//9
			"",		//
			"ポイントの記録",							//10
			"ポイントの一覧",							//11
			"",		//
			"ナビの開始",								//12
			"ナビの一時停止"							//13
	};
	private int[] gpsLabelIds = new int[] {
			0,
			1,
			2,
			-1,										// Separator
			3,
			4,
			5,
			-1,										// Separator
			6,
			7,
			-1,										// Separator
			8,
			9,
			-1,										// Separator
			10,
			11,
			-1,										// Separator
			12,
			13
	};
	/**
	 * As with the GPS tables, the shown order differs from id order; for example, the panorama
	 * rows carry ids 8 and 9 but appear after the sight rows. handleItemClick switches on the id,
	 * not on the position.
	 */
	private String[] toolLabels = new String[] {
			"測定",									//0
			"断面図の作成",							//1
			"断面図一覧",								//2
			"",		//
			"見通し判定",								//3
			"見通し一覧",								//4
			"",		//
			"パノラマ展望図",							//8
			"パノラマ一覧",								//9
			"等高線オーバーレイ",						//10
			"図形/地物オーバーレイ",					//11
			"",		//
			"共有フォルダ",								//6
			"",		//
			"地図の一括ダウンロード",					//7
			"カスタムマップ",							//5
			"",		//
			"印刷/PDF"	//12
	};
	private int[] toolLabelIds = new int[] {
			0,
			1,
			2,
			-1,										// Separator
			3,
			4,
			-1,										// Separator
			8,
			9,
			10,
			11,
			-1,										// Separator
			6,
			-1,										// Separator
			7,
			5,
			-1,										// Separator
			12
	};

	
	/**
	 * Choices of the menuType 3 menu opened from GPS item 12. Ids 0 to 2 select track, route or
	 * point navigation in handleItemClick.
	 */
	private String[] navLabels = new String[]{
		"トラックナビ",
		"ルートナビ",
		"ポイントナビ"
	};
	private int[] navLabelIds = new int[]{
		0,
		1,
		2
	};
	
	/**
	 * Rows of the settings menu (menuType 4). A separator sits before the manual row, whose id is
	 * 11. handleItemClick maps these ids to openSettings page numbers, and from id 6 onward those
	 * numbers differ from the ids.
	 */
	private String[] subLabels = new String[] {
		"全般",	//
		"地図",	//
		"GPSトラック",	//
		"GPSルート",	//
		"GPSポイント",	//
		"ナビ", //
		"音声案内",	//
		"断面図",	//
		"見通し",	//
		"図形/地物",	//
		"建物外形", //
		"",		//
		"マニュアル"	//
	};
	private int[] subLabelIds = new int[] {
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
		-1,		// Separator
		11
	};
	/**
	 * Gated by checkAccess. When checkAccess calls back, this switches the controller to mode 2.
	 * It is reached from GPS item 6.
	 */
	private void startGpsRecording() {
		getActivity();
		userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				controller.setMode(2);
				return true;
			}}
		);
		
	}

	/**
	 * Finds the non-separator item whose id equals the tapped view id and acts on it according to
	 * the menu kind. Paths that open another dialog or menu return early; every other path ends
	 * with the dismiss() after the branches. In the map menu most tests use the item's index into
	 * menuLabels. The create-overlay, history and palette rows are instead found by their position
	 * from the end of items, because the number of recent-map rows before them varies.
	 */
	private void handleItemClick(int id) {
    	
		SettingsStore settings = SettingsStore.getInstance();
		for (int i = 0; i < items.size(); i++) { 
			if (!items.get(i).separator) {
				if (items.get(i).id == id) { 
					
					int index = items.get(i).index;			// Menu entry index
			    	if (menuType == 0 && menuId == R.id.menuMapButton) {	// 地図メニューの場合
			    		// Aerial photos open a map-list sub-menu only when group 6 holds more than
			    		// one map. Otherwise nothing is applied and the shared dismiss() just
			    		// closes the menu.
			    		if (index == 9) {			// 空中写真の場合
					    	if (mapControl.mapInfoStore.getGroupSize(6) > 1) {
		    			    	// This menu is not dismissed before the sub-menu is shown, so both
		    			    	// end up on dialogStack until a later dismissAll.
		    			    	FragmentManager fm = getFragmentManager();
					    		MapMenuDialog mdialog = new MapMenuDialog();
								mdialog.initialize(mapControl, menuCallback, userActivity, recorder, gpsHelper, navigator, layerStore, "空中写真", 6, 2);
					    		mdialog.setController(controller);
				    			mdialog.show(fm,"G");
				    			return;
					    	}
			    		} else {
			    			if (index == 10) {	// その他ボタンの場合
				    			// サブメニューを開く
				    			FragmentManager fm = getFragmentManager();
					    		MapMenuDialog mdialog = new MapMenuDialog();
								mdialog.initialize(mapControl, menuCallback, userActivity, recorder, gpsHelper, navigator, layerStore, "その他", 0, 1);
					    		mdialog.setController(controller);
				    			mdialog.show(fm,"G");
				    			return;
			    			}
			    			// With n recent maps, items holds 22 + n entries. size - 4 is the
			    			// overlay creation row (menuLabels[13]), size - 3 is a separator, size
			    			// - 2 is the history row and size - 1 is the palette row. For example,
			    			// with n = 2 the overlay row sits at position 20 of 24.
			    			if (i == items.size() - 4) {		// 重ねる地図作成ボタンの場合
								userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
									@Override
									public Boolean get() {
										dismiss();
										controller.editCustomLayer("", null);
										return true;
									}}
								);
				    			return;
			    			}
			    			if (i == items.size() - 2) {		// 地図履歴ボタンの場合
								dismiss();
				    			controller.showMapHistory();
				    			return;
			    			}
			    			if (i == items.size() - 1) {		// 標高パレットボタンの場合
								dismiss();
				    			controller.showElevationPalette();
				    			return;
			    			}
			    			// A recent-map row carries a group index, not a menuLabels index. Rows
			    			// after その他 (position 13) up to the recent count are routed to the
			    			// layer menu here.
			    			if (i > 13 && i <= 13 + mapControl.mapInfoStore.getRecentCount()) {
							    // 最近の地図リストの場合
						    	openLayerMenu(index);
					    		return;
			    			}
							// menuLabelIds turns the label index into a map number; for example,
							// label 0 gives map 17 and label 2 gives map 0. A super-tile map is
							// applied only when checkAccess, called without a callback, returns
							// true. dismissAll then closes every stacked menu, and the shared
							// dismiss() below still runs.
							int mapEntryIndex = menuLabelIds[items.get(i).index];
							
							if (!mapControl.isSuperTile(mapEntryIndex) || userActivity.checkAccess(getActivity(), false, null)) {
								mapControl.applyMapType(mapEntryIndex, true);
							}
							mapControl.dialogStack.dismissAll();
			    		}
						
			    	} else if (menuType == 1 && menuId == 0) {		// 地図カテゴリーのボタンが押された場合
			    		// Here index is a category index, 50 or above, as initialize builds the
			    		// type 1 list.
			    		openGroupMenu(index);
			    		return;
			    	} else if (menuType == 5) {		// 地図グループのボタンがタップされた場合
		    			// Here index is a group index taken from the category's member list.
		    			openLayerMenu(index);
		    			return;
			    	} else if (menuType == 2) {		// 地図のボタンがタップされた場合
						
						// In a map list, index is an entry index. A custom layer entry that exists
						// but is not enabled only shows a notice and returns, so the menu stays
						// open.
						CustomLayer cl = layerStore.findLayer(mapControl.mapInfoStore.getEntryId(index));
						if (cl != null && !cl.enabled) {

				    		// 未登録地図ダイアログ
	    			    	new AlertDialog.Builder(getActivity(), R.style.StandardAlertDialog)
	    			        .setTitle("重ねる地図")
	    			        .setMessage("未登録の地図です")
	    			        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
	    			        .show();

				    		return;
						}

						// moveToLocation applies the map, marks it recent and may ask about moving
						// the camera; dismissAll then closes the whole menu stack.
						moveToLocation(index);
						mapControl.dialogStack.dismissAll();
			    		
			    	} else if (menuType == 0 && menuId == R.id.menuGPSButton) {		// GPSメニューの場合
			    		// GPS and tool ids are the fixed values from gpsLabelIds and toolLabelIds,
			    		// so these cases match those tables rather than row positions.
			    		switch (id) {
			    		case 0:			// GPS使用
			    			controller.enableGps();
			    			break;
			    		case 1:			// 現在位置を追跡
			    			controller.startTracking();
			    			break;
			    		case 2:			// 現在位置にジャンプ
			    			// The map center is updated only while settings.autoRotate is set, the
			    			// same flag that lights the GPS使用 row. Otherwise the tap only closes
			    			// the menu.
			    			if (settings.autoRotate) {
			    				gpsHelper.updateMapCenter();
			    			}
			    			break;
			    		case 3:		// トラックの記録
			    			// Stops recording when settings.lockView is set and starts the start
			    			// flow otherwise; see confirmStopRecording.
			    			confirmStopRecording();	//トラック記録の開始または終了確認
			    			break;
			    		case 4:		// 記録の一時停止
			    			showTrackPauseDialog();
			    			break;
			    		case 5:			// 記録中のグラフ
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
									controller.showRecordedGraph(-1, false);
			    					return true;
			    				}});
			    			break;
			    		case 6:		// トラックの作成
			    			startGpsRecording();
			    			break;
			    		case 7:	// トラックの一覧
			    			controller.showTrackList();
			    			break;
			    		case 8:		// ルートを作成する
							controller.createRoute();
			    			break;
			    		case 9:		// ルートの一覧
			    			controller.showRouteList();
			    			break;
			    		case 10:			// ポイントの記録
			    			controller.recordWaypoint();
			    			break;
			    		case 11:	// ポイントの一覧
			    			controller.showPointerList();
			    			break;
			    		// When verbose, traceOn or debugLog is set (the state onCreateView labels
			    		// ナビの終了), the start call for the first set flag runs, checked in that
			    		// order. With none set, this menu closes and the navigation chooser
			    		// (menuType 3) opens, returning before the shared dismiss. This is the
			    		// only sub-menu path that closes its parent first.
			    		case 12:		// ナビ開始
			    			if (settings.verbose) {
			    				controller.startNavigation();
			    				break;
			    			}
			    			if (settings.traceOn) {
			    				controller.startRouteNavigation();
			    				break;
			    			}
			    			if (settings.debugLog) {
			    				controller.startPointNavigation();
			    				break;
			    			}
			    			dismiss();
		    				FragmentManager fm = getFragmentManager();
			    			MapMenuDialog mdialog = new MapMenuDialog();
							mdialog.initialize(mapControl, menuCallback, userActivity, recorder, gpsHelper, navigator, layerStore,  "ナビ", 0, 3);
				    		mdialog.setController(controller);
			    			mdialog.show(fm,"G");
			    			return;
			    		case 13:		// ナビ一時停止
			    			controller.pauseNavigation();
			    			break;
			    		default:
			    			break;
			    		}
			    		
			    	} else if (menuType == 0 && menuId == R.id.menuToolButton) {		// ツールメニューの場合
			    		switch (id) {
			    		case 0:				// 測定
			    			controller.startMeasuring();
			    			break;
			    		case 1:			// 断面図の作成
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
			    					controller.createProfile();
			    					return true;
			    				}});
			    			break;
			    		case 2:	// 断面図の一覧
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
			    					controller.listProfiles();
			    					return true;
			    				}});
			    			break;
			    		case 3:		// 見通し判定
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
			    					controller.checkVisibility();
			    					return true;
			    				}});
			    			break;
			    		case 4:			// 見通し一覧
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
			    					controller.listVisibility();
			    					return true;
			    				}});
			    			break;
			    		case 5:				// カスタムマップ
			    			controller.createCustomMap();
			    			break;
			    		case 6:			// 共有フォルダ
			    			controller.showSharedFolder();
			    			break;
			    		case 7:			// 地図の一括ダウンロード
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
			    					controller.downloadAllMaps();
			    					return true;
			    				}});
			    			break;
			    		case 8:	// パノラマ展望図
			    			controller.createPanorama();
			    			break;
			    		case 9:	// パノラマ一覧
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
			    					controller.listPanoramas();
			    					return true;
			    				}});
			    			break;
			    		case 10:			// 等高線オーバーレイ
			    			controller.showContourOverlay();
			    			break;
			    		case 11:			// 図形/地物オーバーレイ
							controller.showShapeOverlay();
			    			break;
			    		case 12:				// 印刷/PDF
			    			controller.printPdf();
			    			break;
			    		default:
			    			break;
			    		} 

			    	} else if (menuType == 3) {
			    		// ナビゲーションメニュー
			    		switch(id) {
			    		case 0:
			    			// トラックナビ
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
			    					controller.startNavigation();
			    					return true;
			    				}});
			    			break;
			    		case 1:
			    			// ルートナビ
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
			    					controller.startRouteNavigation();
			    					return true;
			    				}});
			    			break;
			    		case 2:
			    			// ポイントナビ
			    			userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
			    					controller.startPointNavigation();
			    					return true;
			    				}});
			    			break;
			    		default:
			    			break;
			    		}
			    		
			    	} else if (menuType == 4 ) {
			    		// 設定(オプション)メニュー
					    switch(id) {
					    // Ids 0 to 5 open the settings page with the same number. From id 6 onward
					    // the page is id + 3; for example, 音声案内 (id 6) opens page 9 and マニュアル (id
					    // 11) opens page 14.
					    case 0:			// 全般
					    	controller.openSettings(0);
					    	break;
					    case 1:			// 地図
					    	controller.openSettings(1);
					    	break;
					    case 2:			// GPSトラック
					    	controller.openSettings(2);
					    	break;
					    case 3:			// GPSルート
					    	controller.openSettings(3);
					    	break;
					    case 4:			// GPSポイント
					    	controller.openSettings(4);
					    	break;
					    case 5:			// ナビ
					    	controller.openSettings(5);
					    	break;
					    case 6:			// 音声案内
					    	controller.openSettings(9);
					    	break;
					    case 7:	// 断面図
					    	controller.openSettings(10);
					    	break;
					    case 8:			// 見通し
					    	controller.openSettings(11);
					    	break;
					    case 9:			// 図形/地物
					    	controller.openSettings(12);
					    	break;
					    case 10:		// 建物外形
					    	controller.openSettings(13);
					    	break;
					    case 11:		// マニュアル
					    	controller.openSettings(14);
					    	break;
					    default:
					    	break;
					    }
						
			    	}
					// Closes this menu for every branch above that did not return early.
					dismiss();
				}
			}
		}
	}

	/**
	 * Acts only while recording, that is, while settings.lockView is set. When recording is
	 * already paused (lockViewAlt), it asks whether to resume. Otherwise it lists the resume
	 * options. The manual choice pauses the recorder and sets lockViewAlt, which onCreateView
	 * shows as 再開. Item 4 (cancel) matches no case and does nothing.
	 */
	private void showTrackPauseDialog() {
		// 記録の停止　一時停止ダイアログ
		final SettingsStore settings = SettingsStore.getInstance();
		final Activity activity = getActivity();
		if (settings.lockView) {
			if (settings.lockViewAlt) {
				new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
						.setCancelable(false).setTitle("トラック記録の再開")
						.setMessage("トラック(軌跡)の記録を再開しますか?")
						.setPositiveButton("はい",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Resume order: clear the pause flag, hide the track
										// layer, call pauseRecording(true, false), save the
										// settings, then resumeTrack, and finally refreshMenu so
										// the GPS rows show the recording state again.
										settings.lockViewAlt = false;
										controller
												.hideTrackLayer();
										recorder.pauseRecording(true, false);
										settings.save();
										controller.resumeTrack();
										controller.refreshMenu();
									}
								})
						.setNegativeButton("いいえ",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
			} else {

				final FragmentManager fm = getFragmentManager();
				new AlertDialog.Builder(getActivity())
						.setTitle("トラック記録の一時停止。再開の方法を選んでください。")
						.setItems(
								new String[] { "10分後に再開", "指定時間後に再開", "移動をはじめたら再開",
										"手動で再開", "キャンセル" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										switch (item) {
											case 0:
												// 600 seconds, matching the ten-minute option at
												// item 0.
												controller.pauseFor(600);
												break;
											case 1:
												// 時間間隔指定ダイアログを開く。
												TimeIntervalDialog intervalDialog = new TimeIntervalDialog();
												// Preset of 300 seconds offered when the interval
												// dialog opens.
												intervalDialog.intervalSeconds = 300;
												intervalDialog.show(fm, "G");
												break;
											case 2:
												new AlertDialog.Builder(activity,
														R.style.StandardAlertDialog)
														.setTitle("再開方法の設定")
														.setMessage(
																"移動をはじめたら再開します。よろしいですか？")
														.setPositiveButton(
																"はい",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		controller
																				.resumeOnMove();
																	}
																})
														.setNegativeButton(
																"いいえ",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																	}
																}).show();
												break;
											case 3:
												// The flag is saved after the recorder is paused, so
												// a menu rebuilt by refreshMenu shows the paused
												// state: end disabled and row 4 reading 再開.
												recorder.pauseRecording(false, false);
												settings.lockViewAlt = true;
												controller.hideTrackLayer();
												settings.save();
												controller.refreshMenu();
												break;
										}
									}
								}).show();
			}
		}
	}

	// 選択中の地図の位置までスクロールする
	private void scrollToSavedPosition(){
		// Posted so the scroll runs after the pending layout. scrollOffset is computed by the
		// global layout listener set in onCreateView.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollOffset);
			}});
	}
	
	private void smoothScrollToEnd() {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				// The target is the child's full height, which lies past the last scroll position;
				// smoothScrollTo clamps it, so the view ends at the bottom.
				scrollView.smoothScrollTo(0,
						scrollView.getChildAt(0).getHeight());
			}
		});
	}

	private void smoothScrollToTop() {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, 0);
			}
		});
	}

	//記録中なら終了確認と終了処理、記録していなければ記録開始の確認
	private void confirmStopRecording() {
		final SettingsStore settings = SettingsStore.getInstance();
		final Activity activity = getActivity();
		final FragmentManager fm = getFragmentManager();
		// lockView is the recording flag, and when it is set the user confirms stopping. Otherwise
		// recording starts after checkAccess through ExportOptionsTask, ConfirmExportListener and
		// checkRecordingInterval, and finally StartRecordingTask.
		if (settings.lockView) {
			new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
					.setTitle("トラックの記録終了")
					.setMessage("トラック(軌跡)の記録を終了してよろしいですか?")
					.setPositiveButton("はい",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface which, int whichButton) {
									// stopRecording may return -1. The end dialog is then
									// skipped, but the rest of the reset still runs.
									int trackIndex = recorder
											.stopRecording();
									// The recorder is stopped first so refreshTracksAt receives
									// the saved track's index. Both flags are cleared and saved
									// before refreshMenu, so the GPS rows show the not-recording
									// state.
									navigator.reset();
									settings.lockView = false;
									settings.lockViewAlt = false;
									settings.resetZoom();
									settings.save();
									controller.updateTrackUi();
									mapControl.clearTrackOverlay();
									mapControl.clearOverlayList();
									mapControl.refreshTracksAt(trackIndex);
									controller.refreshMenu();
									if (trackIndex != -1) {
										// トラック記録終了ダイアログ
										TrackEndDialog endDialog = new TrackEndDialog();
										endDialog.trackIndex = trackIndex;
										endDialog.show(fm, "G");
									}
								}
							})
					.setNegativeButton("いいえ",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									menuCallback.refresh();
								}
							}).show();
		} else {
			// 記録開始の確認
			userActivity.checkAccess(getActivity(), false , new ExportOptionsTask(
					this, settings, activity));
		}

	}

	//省電力かつバッテリ最適化の対象なら警告し、了承されたらコールバックする。
	private void checkBatteryOptimization(Activity activity, ValueProvider<Boolean> rcallback) {
		PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		boolean powerSaveMode = powerManager.isPowerSaveMode();
		boolean unrestrictedBattery = true; // API 23未満は制限なしとみなす
		String packageName = activity.getPackageName();
		
		// isIgnoringBatteryOptimizations exists from API 23. Below that level the app counts as
		// unrestricted, so no warning shows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			unrestrictedBattery = powerManager.isIgnoringBatteryOptimizations(packageName);
		}
		
		// Warns only when both conditions hold: power-save mode is on and the app is not exempt
		// from optimization. Answering "no" drops the callback without refreshing the menu.
		if (powerSaveMode && !unrestrictedBattery) {
			new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
					.setTitle("バッテリ設定の注意")
					.setMessage("スマートフォンの設定が「省電力」または「バッテリ最適化」に設定されているため、トラック記録が途中で途切れたり、設定通りに記録されない可能性があります。\nよろしいですか？")
					.setPositiveButton("はい",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(rcallback != null)rcallback.get();
								}
							})
					.setNegativeButton("いいえ",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
		} else {
			if (rcallback != null) rcallback.get();
		}
	}

	/**
	 * 記録間隔の設定を確認し、細かすぎる場合は警告する。
	 * @param activity
	 * @param callback The operation, when the user answers "yes", or simply if there is nothing to warn.
	 */
	final void checkRecordingInterval(final Activity activity ,final ValueProvider<Boolean> callback) {
		
		final SettingsStore settings = SettingsStore.getInstance();
		
		// Warning cases are gridStep 0, gridStep 2 with timeoutSec under 5, or gridStep 3 with
		// minRecordDistance of 2 or less. For example, gridStep 2 with timeoutSec 3 warns, while
		// with 10 it goes straight to the battery check. Accepting the warning also continues with
		// the battery check, so the one-time notice below is reached only for other gridStep
		// values, such as 1.
		if (settings.gridStep == 0 || (settings.gridStep == 2 && settings.timeoutSec < 5) || (settings.gridStep == 3 && settings.minRecordDistance <= 2)) {
			new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
			.setTitle("トラックの記録間隔のご注意")
			.setMessage("記録間隔の設定がかなり小さいか細かいので、データ量が多くなりバッテリの使用量も増大します。\nよろしいですか？")
			.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkBatteryOptimization(activity, callback);	// バッテリ設定チェック
				}
			})
			.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining ends the flow with menuCallback.refresh(), as the other
						// declined flows in this class do.
						menuCallback.refresh();
					}
			})
			.show();
		}else if(settings.gridStep == 2 || settings.gridStep == 3){
			checkBatteryOptimization(activity, callback);
		} else {
			showBugWarning(activity, callback);
		}
	}

	// 不具合警告ダイアログ（一度だけ表示）
	private void showBugWarning(final Activity activity, final ValueProvider<Boolean> callback){
		// Shows a notice about changed recording behavior at most once per answer. It appears only
		// when userActivity.appStartDate is earlier than a fixed Tokyo-time instant, and gridStep
		// is 1 with gridSpacing 0 or 3. Both buttons store the shown flag in default
		// SharedPreferences, so after either answer it is not shown again. Only "yes" runs the
		// callback. In every other case the callback runs at once.
		Calendar tokyoCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
		tokyoCalendar.set(2023, 3, 24, 0, 0, 0);
		if (tokyoCalendar.getTime().getTime() > userActivity.appStartDate) {
			SettingsStore settings = SettingsStore.getInstance();
			if (settings.gridStep == 1 && (settings.gridSpacing == 0 || settings.gridSpacing == 3)) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
				if (!prefs.getBoolean("MapMenu.WarningBug4510", false)) {
					new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
					.setTitle("重要なお知らせ")
					.setMessage("不具合修正のため、トラック記録が[細かく]または[高密]の動作が変わってます\n記録点数が少なくなります\n従来と同じにしたい場合は、記録方法[時間]で記録間隔[1秒か2秒]に設定し直してください\nこのまま進めてよろしいですか？")
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("MapMenu.WarningBug4510", true);
							editor.apply();
							
							if (callback != null) {
								callback.get();
							}
						}
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("MapMenu.WarningBug4510", true);
							editor.apply();

						}
					})
					.show();
					return;
				}
			}
		}

		if (callback != null) {
			callback.get();
		}

	}


	/**
	 * Must run before show, because onCreateView reads the items, title, menuId and menuType set
	 * here. items is cleared first, so a second call rebuilds the list instead of appending to it.
	 */
	void initialize(MapControl mapControl, MapStateHolder callback, UserActivity act, TrackStore recorder, LocationTracker gpsHelper, TrackNavigator navigator, CustomLayerStore layerStore, String title, int menuId, int menuType) {
		this.mapControl = mapControl;
		this.menuCallback = callback;
		this.userActivity = act;
		this.recorder = recorder;
		this.gpsHelper = gpsHelper;
		this.navigator = navigator;
		this.layerStore = layerStore;
		
		items.clear();
		this.title = title;
		// These snapshots are taken once per build. onCreateView compares row indexes against them
		// to mark the active row.
		selectedId = mapControl.mapId;		// Map menu
		selectedGroup = mapControl.mapInfoStore.groupIndexOfEntry(selectedId);	// Group menu
		selectedIndex = mapControl.mapInfoStore.categoryIndexOfEntry(mapControl.mapId);		// Elevation menu
		int nRecent = mapControl.mapInfoStore.getRecentCount();
		
		this.menuId = menuId;
		this.menuType = menuType;

		customLayerMode = false;
		// customLayerMode is reset first, so a reused instance does not keep it. It turns on only
		// for a valid group index whose title is "ug_custom_layer".
		if(menuType==2){
			if (menuId >= 0 && menuId < mapControl.mapInfoStore.groups.size()) {
				if (mapControl.mapInfoStore.groups.get(menuId).title.equals("ug_custom_layer")) {
					customLayerMode = true;
				} else {
					customLayerMode = false;
				}
			}
		}
		if (menuType == 0) {
			// Layout in order: labels 0–1, separator, labels 2–5, separator, labels 6–9,
			// separator, その他, one row per recent map, separator, labels 11–12, separator, label
			// 13, separator, labels 14–15. With n recent maps that makes 22 + n items, and the
			// map-menu position tests in handleItemClick and onCreateView depend on it.
			if(menuId==R.id.menuMapButton){
				for(int i=0; i<=1; i++){
					MenuItem item = new MenuItem("", false, false, 0, 0);
					item.label = menuLabels[i];
					item.separator = false;
					item.checked = false;
					item.id = View.generateViewId();
					item.index = i;
					items.add(item);
				}
				MenuItem item = new MenuItem("", true, false , View.generateViewId(), 0);
				items.add(item);
				for(int i=2; i<=5; i++){
					MenuItem item1 = new MenuItem("", false, false, 0, 0);
					item1.label = menuLabels[i];
					item1.separator = false;
					item1.checked = false;
					item1.id = View.generateViewId();
					item1.index = i;
					items.add(item1);
				}
				item = new MenuItem("", true, false , View.generateViewId(), 0);
				items.add(item);
				for(int i=6; i<10; i++){
					MenuItem item1 = new MenuItem("", false, false, 0, 0);
					item1.label = menuLabels[i];
					item1.separator = false;
					item1.checked = false;
					item1.id = View.generateViewId();
					item1.index = i;
					items.add(item1);
				}
				item = new MenuItem("", true, false , View.generateViewId(), 0);
				items.add(item);
				MenuItem item1 = new MenuItem("", false, false, 0, 0);
				item1.label = menuLabels[10];
				item1.separator = false;
				item1.checked = false;
				item1.id = View.generateViewId();
				item1.index = 10;
				items.add(item1);
				
				for(int i=0; i<nRecent; i++){
					MenuItem pItem = new MenuItem("", false, false, 0, 0);
					// A recent row stores a group index in index, not a menuLabels index. An
					// unknown group gives an empty label and keeps the out-of-range index.
					int index = mapControl.mapInfoStore.indexOfEntryId(mapControl.mapInfoStore.recentEntries.get(i).entryId);
					int groupIndex = mapControl.mapInfoStore.groupIndexOfEntry(index);
					if (groupIndex < 0 || groupIndex >= mapControl.mapInfoStore.groups.size()) {
						pItem.label = "";
					}else{
						pItem.label = mapControl.mapInfoStore.groups.get(groupIndex).path;
					}
					pItem.separator = false;
					pItem.checked = false;
					pItem.id = View.generateViewId();
					pItem.index = groupIndex;
					items.add(pItem);
				}
				item = new MenuItem("", true, false , View.generateViewId(), 0);
				items.add(item);
				// menuLabels.length - 3 is 13, so this loop adds labels 11 and 12. Label 13
				// follows alone after a separator, and labels 14 and 15 follow together after
				// another.
				for(int i=11; i<menuLabels.length-3; i++){
					MenuItem pItem = new MenuItem("", false, false, 0, 0);
					pItem.label = menuLabels[i];
					pItem.separator = false;
					pItem.checked = false;
					pItem.id = View.generateViewId();
					pItem.index = i;
					items.add(pItem);
				}
				item = new MenuItem("", true, false , View.generateViewId(), 0);
				items.add(item);
				MenuItem pItem1 = new MenuItem("", false, false, 0, 0);
				pItem1.label = menuLabels[menuLabels.length-3];
				pItem1.separator = false;
				pItem1.checked = false;
				pItem1.id = View.generateViewId();
				pItem1.index = menuLabels.length-3;
				items.add(pItem1);
				item = new MenuItem("", true, false , View.generateViewId(), 0);
				items.add(item);
				MenuItem pItem2 = new MenuItem("", false, false, 0, 0);
				pItem2.label = menuLabels[menuLabels.length-2];
				pItem2.separator = false;
				pItem2.checked = false;
				pItem2.id = View.generateViewId();
				pItem2.index = menuLabels.length-2;
				items.add(pItem2);
				MenuItem pItem3 = new MenuItem("", false, false, 0, 0);
				pItem3.label = menuLabels[menuLabels.length-1];
				pItem3.separator = false;
				pItem3.checked = false;
				pItem3.id = View.generateViewId();
				pItem3.index = menuLabels.length-1;
				items.add(pItem3);
			}else if(menuId==R.id.menuGPSButton){	// GPSメニュー
				for(int i=0; i<gpsLabels.length; i++){
					MenuItem pItem;
					// GPS, tool, navigation and settings rows use the fixed table id as the item
					// id. Separators get generated ids, but they never become views and
					// handleItemClick skips them.
					if(gpsLabelIds[i]==-1){		//セパレータの場合
						pItem = new MenuItem("", true, false , View.generateViewId(), 0);
					}else {
						pItem = new MenuItem("", false, false, 0, 0);
						pItem.label = gpsLabels[i];
						pItem.separator = false;
						pItem.checked = false;
						pItem.id = this.gpsLabelIds[i];
						pItem.index = i;
					}
					items.add(pItem);
				}
			}else if(menuId==R.id.menuToolButton){	// ツールメニュー
				for(int i=0; i<toolLabels.length; i++){
					MenuItem pItem;
					if(toolLabelIds[i]==-1){		//セパレータの場合
						pItem = new MenuItem("", true, false , View.generateViewId(), 0);
					}else {
						pItem = new MenuItem("", false, false, 0, 0);
						pItem.label = toolLabels[i];
						pItem.separator = false;
						pItem.checked = false;
						pItem.id = this.toolLabelIds[i];
						pItem.index = i;
					}
					items.add(pItem);
				}
			}
		} else if (menuType == 1) {		// 標高メニュー
			// The category list starts at index 50. A category whose own index field is non-zero
			// is followed by a separator; for example, categories 50 (index 0) and 51 (index 2)
			// give rows 50 and 51, then a separator.
			for (int index = 50; index < mapControl.mapInfoStore.categories.size(); index++) {
				MenuItem pItem;
				if (mapControl.mapInfoStore.categories.get(index).index != 0) {		// 区切りを付ける場合
					pItem = new MenuItem("", false, false, 0, 0);
					pItem.label = mapControl.mapInfoStore.categories.get(index).value;
					pItem.separator = false;
					pItem.checked = false;
					pItem.id = View.generateViewId();
					pItem.index = index;
					items.add(pItem);

					pItem = new MenuItem("", false, false, 0, 0);
					pItem.label = "";
					pItem.separator = true;		// セパレータとして使用
				} else {
					pItem = new MenuItem("", false, false, 0, 0);
					pItem.label = mapControl.mapInfoStore.categories.get(index).value;
					pItem.separator = false;
				}
				pItem.checked = false;
				pItem.id = View.generateViewId();
				pItem.index = index;
				items.add(pItem);
			}
		} else if (menuType == 2) {
			
		    // Rows are the entries of group menuId. index holds the entry index, which
		    // handleItemClick passes to moveToLocation and which becomes the view id of the custom
		    // layer button.
		    int n = mapControl.mapInfoStore.getGroupSize(menuId);
		    for (int i = 0; i < n; i++) {
				MenuItem pItem;
				pItem = new MenuItem("", false, false, 0, 0);
				int index = mapControl.mapInfoStore.indexOfEntryId(mapControl.mapInfoStore.groups.get(menuId).items.get(i));
				pItem.label = mapControl.mapInfoStore.getEntryName(index);
				pItem.separator = false;
				pItem.checked = false;
				pItem.id = View.generateViewId();
				pItem.index = index;
				items.add(pItem);
	    	}
		
			
		} else if (menuType == 5) {		// 地図のグループのメニュー
	
			int n = mapControl.mapInfoStore.getCategorySize(menuId);			// 地図群のメンバー数
			// lastData walks separatorFlags starting from the category's first entry index minus
			// 50. It advances once per member, even when the member's group id is not found and no
			// row is added. A non-zero flag adds a separator after that member's row.
			int lastData = mapControl.mapInfoStore.getCategoryEntryIndex(menuId, 0) - 50;
			for (int i = 0; i < n; i++) {
				MenuItem pItem;
				pItem = new MenuItem("", false, false, 0, 0);
				String id = mapControl.mapInfoStore.categories.get(menuId).items.get(i);
				int index = mapControl.mapInfoStore.indexOfGroupId(id);
				if (index >= 0 && index < mapControl.mapInfoStore.groups.size()) {
					pItem.label = mapControl.mapInfoStore.groups.get(index).path;
					if (lastData < mapControl.mapInfoStore.separatorFlags.size() 
							&& mapControl.mapInfoStore.separatorFlags.get(lastData) != 0) {		// セパレータがある場合
						pItem.separator = false;
						pItem.checked = false;
						pItem.id = View.generateViewId();
						pItem.index = index;
						items.add(pItem);
						
						pItem = new MenuItem("", false, false, 0, 0);
						pItem.label = "";
						pItem.separator = true;
					} else {
						pItem.separator = false;
					}
					pItem.checked = false;
					pItem.id = View.generateViewId();
					pItem.index = index;
					items.add(pItem);
				}
				lastData++;
			}
		} else if (menuType == 3) {
			// ナビ
			for(int i=0; i<navLabels.length; i++){
				MenuItem pItem;
				if(navLabelIds[i]==-1){		//セパレータの場合
					pItem = new MenuItem("", true, false , View.generateViewId(), 0);
				}else {
					pItem = new MenuItem("", false, false, 0, 0);
					pItem.label = navLabels[i];
					pItem.separator = false;
					pItem.checked = false;
					pItem.id = this.navLabelIds[i];
					pItem.index = i;
				}
				items.add(pItem);
			}
		} else if (menuType == 4) {
			// 設定メニュー
		    for (int i = 0; i < subLabels.length; i++) {
				MenuItem pItem;
				if(subLabelIds[i]==-1){		//セパレータの場合
					pItem = new MenuItem("", true, false , View.generateViewId(), 0);
				}else {
					pItem = new MenuItem("", false, false, 0, 0);
					pItem.label = subLabels[i];
					pItem.separator = false;
					pItem.checked = false;
					pItem.id = subLabelIds[i];
					pItem.index = i;
				}
				items.add(pItem);
		    }
		}
	}


	
	
	/**
	 * Offers register/edit, delete and cancel for one custom layer entry through ChoiceDialog.
	 * Delete appears only when the layer is enabled. Edit passes the entry id and this dialog to
	 * controller.editCustomLayer.
	 */
	void showLayerOptions(final String entryID) {
		final Activity activity = getActivity();
		final int index =  mapControl.mapInfoStore.indexOfEntryId(entryID);
		CustomLayer cl = layerStore.findLayer(entryID);
		String title;
		if (cl != null && cl.enabled) {	// 登録済
			title = mapControl.mapInfoStore.getEntryName(index);
		}else {
			title = "重ねる地図";
		}
		ChoiceDialog dlg = new ChoiceDialog(activity, title);
		final MapMenuDialog self = this;
		
		// 登録ボタンが押された場合
		ValueProvider<Boolean> editCommand = new ValueProvider<Boolean>(){
			@Override
			public Boolean get() {
				controller.editCustomLayer(entryID, self);
				return true;
			}};
        // 削除ボタンが押された場合
		ValueProvider<Boolean> deleteCommand = new ValueProvider<Boolean>(){
			@Override
			public Boolean get() {
				// 地図削除ダイアログ
				String msg = mapControl.mapInfoStore.getEntryName(index) + "を削除してよろしいですか？";
	    		new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
		        .setTitle("削除")
		        .setMessage(msg)
		        .setPositiveButton("はい",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// メニューの地図名表示変更
				    	int n = layerStore.indexOfLayer(entryID);
						if (n >= 0 && n < itemButtons.size()) {
							itemButtons.get(n).setText("");
						}
						// カスタムマップの削除
						layerStore.resetLayer(entryID);
						
						// mapInfo内の登録地図の書き換え
						CustomLayer cl = layerStore.findLayer(entryID);		// 削除後
						if(cl!=null){
							mapControl.mapInfoStore.applyCustomLayer(cl, null, true);		// カスタム地図リセット
						}
						
						// カスタム地図が現在表示中の場合、地図を戻す
						n = mapControl.mapInfoStore.indexOfEntryId(entryID);		// 削除後
						if(mapControl.mapId==n){
							mapControl.applyMapType(0, true);
						}
					}
				})
		        .setNegativeButton("いいえ",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
		        .show();
				return true;
			}};
			
		ValueProvider<Boolean> cancelCommand = new ValueProvider<Boolean>(){
			@Override
			public Boolean get() {
				return true;
			}};
			
		// ダイアログの設定
		dlg.addItem("登録／修正", editCommand);
        if (cl!= null && cl.enabled) {		// カスタム地図登録済の場合
        	dlg.addItem("削除", deleteCommand);
        }
        dlg.addItem("キャンセル", cancelCommand);
        dlg.show();
	}
	
	/**
	 * For a valid group index with more than one entry, opens a map list sub-menu (menuType 2)
	 * titled with the group path and returns true. Otherwise it applies the group's first entry
	 * through moveToLocation, closes the stack and returns false. An invalid index does nothing
	 * and returns false.
	 */
	boolean openLayerMenu(int index) {
		if (index >= 0 && index < mapControl.mapInfoStore.groups.size()) {
			int nEntry = mapControl.mapInfoStore.getGroupSize(index);
			if (nEntry > 1) {		// 複数の地図がある場合、地図選択メニューを開く
    			FragmentManager fm = getFragmentManager();
	    		MapMenuDialog mdialog = new MapMenuDialog();
				mdialog.initialize(mapControl, menuCallback, userActivity, recorder, gpsHelper, navigator, layerStore, mapControl.mapInfoStore.groups.get(index).path, index, 2);
	    		mdialog.setController(controller);
    			mdialog.show(fm,"G");
    			return true;
			}
			// 地図が1つの場合、直接地図を表示する。
			moveToLocation(mapControl.mapInfoStore.getGroupEntryIndex(index, 0));
			mapControl.dialogStack.dismissAll();
		}
		return false;
	}
	
	/**
	 * For a valid category with one member, goes through openLayerMenu with that member's group
	 * index, but only if that index is within groups. With several members it opens a group list
	 * sub-menu (menuType 5) and returns true. Zero members, an invalid index or an out-of-range
	 * member return false.
	 */
	boolean openGroupMenu(int index) {
		if (index >= 0 && index < mapControl.mapInfoStore.categories.size()) {
    		int n = mapControl.mapInfoStore.getCategorySize(index);
    		if (n == 1) {		// カテゴリーに一つの地図のみ含まれる場合、直接その地図を参照
    			int mapIndex = mapControl.mapInfoStore.getCategoryEntryIndex(index, 0);
    			if (mapIndex >= 0 && mapIndex < mapControl.mapInfoStore.groups.size()) {
    				return openLayerMenu(mapIndex);
    			}
    		} else if (n > 1) {	// カテゴリーに複数の地図が含まれる場合、地図選択するサブメニューを開く
    	    	FragmentManager fm = getFragmentManager();
        		MapMenuDialog mdialog = new MapMenuDialog();
    			mdialog.initialize(mapControl, menuCallback, userActivity, recorder, gpsHelper, navigator, layerStore,  mapControl.mapInfoStore.categories.get(index).value, index, 5);
        		mdialog.setController(controller);
    			mdialog.show(fm,"G");
    			return true;
    		}
		}
		return false;
	}

	
	// ウィンドウ位置設定
	public void setWindowOffset(float alpha) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
	        if (window != null) {
	            WindowManager.LayoutParams layoutParams = window.getAttributes();
	            
	            // Any non-zero alpha moves the window to the start edge; 0 centers it.
	            if (alpha == 0) {
	    	        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
	            } else {
	    	        layoutParams.gravity = Gravity.START;
	            }

	            // On a new negative value, the window is made fully transparent,
	            // WindowFadeRunnable restores opacity about 20 ms later, and leftAnim plays on the
	            // root view. Repeated equal values only reapply gravity; for example, -0.3 twice
	            // fades once. The Handler binds to the calling thread's Looper, so this must be
	            // called on a thread that has one.
	            if (alpha != 0 && lastAlpha != alpha && alpha < 0) {
		            layoutParams.alpha = 0;
		            window.setAttributes(layoutParams);
        			// 少し遅らせて表示を戻す
		            new Handler().postDelayed(new WindowFadeRunnable(this, layoutParams, window), 20);

        			if (leftAnim != null) {
        				rootView.setAnimation(leftAnim);
        				rootView.startAnimation(leftAnim);
        			}
	            } else {
		            window.setAttributes(layoutParams);
	            }
	            lastAlpha = alpha;
	        }
		}
	}

	// カスタムレイヤー名表示を変更
	public void updateItemLabel(CustomLayer cl) {
    	// Uses the layer's position in layerStore as the index into itemButtons, the same mapping
    	// as the delete path in showLayerOptions. Out-of-range positions are ignored.
    	int n = layerStore.indexOfLayer(cl.id);
		if (n >= 0 && n < itemButtons.size()) {
			itemButtons.get(n).setText(cl.title);
		}
	}
    
	void setController(MapMenuController controller) {
		this.controller = controller;
	}

	void updateScrollToEndButton() {
		// The scroll listener is only registered from API 23, so both updaters are limited to that
		// level too. Below it, the buttons keep the visibility set in the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {
			    @Override
			    public void run() {
			    	float scrollY = scrollView.getScrollY();
		    	    // The button shows while content extends below the viewport. For example, with
		    	    // content 1200 px, scrollY 300 and a viewport of 800, 900 > 800 so it is
		    	    // visible; at scrollY 400 it hides.
		    	    if (scrollView.getChildAt(0).getHeight() - scrollY > scrollView.getHeight()) {
		    			scrollToEndButton.setVisibility(View.VISIBLE);
		    	    } else {
		    			scrollToEndButton.setVisibility(View.INVISIBLE);
		    	    }
			    }
			});
		}
	}

	void updateScrollToTopButton() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {
			    @Override
			    public void run() {
			    	double scrollY = (float) scrollView.getScrollY();
		    	    // Visible as soon as the view has scrolled down at all.
		    	    if (scrollY > 0) {
		    			scrollToTopButton.setVisibility(View.VISIBLE);
		    	    } else {
		    			scrollToTopButton.setVisibility(View.INVISIBLE);
		    	    }
			    }
			});
		}
	}
	
	/**
	 * 項目が少ない場合、ダイアログの高さを内容に合わせる
	 */
	boolean adjustDialogHeight() {
		int textHeight = headerText.getHeight();
		int svHeight = scrollView.getHeight();
		int rowHeight = scrollView.getChildAt(0).getHeight();
		// Only shrinks. When the viewport is taller than the rows, the window height becomes rows
		// plus header and true is returned. Once shrunk the two heights match, so later calls
		// return false and drawing proceeds.
		if (svHeight > rowHeight) {
	        Dialog dialog = getDialog();
	        if (dialog != null) {
	            Window window = dialog.getWindow();
	            if (window != null) {
		            WindowManager.LayoutParams layoutParams = window.getAttributes();
		            if (layoutParams != null) {
		            	layoutParams.height = rowHeight + textHeight;
		            	dialog.getWindow().setAttributes(layoutParams);
		            	return true;
		            }
	            }
	        }
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////
	// Overrided methods of the parent class 
	@Override
	public void onActivityCreated(Bundle unused) {
		// Runs after onCreateView and sizes the window to 80% of the display width and 81% of its
		// height, centered horizontally; for example, a 1080 x 2400 display gives 864 x 1944. The
		// push onto dialogStack happens here, so the stack size onCreateView checks does not yet
		// count this dialog.
		super.onActivityCreated(unused);
		
		Dialog dialog = getDialog();
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
	    DisplayMetrics metrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    final float width = metrics.widthPixels * 0.8f;
	    final float height = metrics.heightPixels * 0.81f;
	    
        layoutParams.width = (int)width;
        layoutParams.height = (int)height;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        dialog.getWindow().setAttributes(layoutParams);
        
        mapControl.dialogStack.push(this);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle instanceState) {
		// requestFeature must come before any content is set, which is why it runs while the
		// dialog is created.
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		return dialog;
	}

	/**
	 * Builds one row per non-separator item by inflating a row layout into the table and fetching
	 * it back with getChildAt(count). count must therefore equal the number of rows already added,
	 * with the table starting empty. For each row it decides the active state, icon, enabled state
	 * and text, sets both buttons' ids to the item id for handleItemClick, and wires the scroll
	 * and ellipsis listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle unused) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.mapmenu_layout, container, false);
		rootView = root;
		ViewGroup table = (ViewGroup)root.findViewById(R.id.menuMapMenuTable);
		scrollView = (ScrollView)root.findViewById(R.id.menuMapMenuScrollView);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {		// スクロールボタンの表示非表示
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                	updateScrollToEndButton();
                	updateScrollToTopButton();
                }
            });
        }

		// The listener stays registered for the dialog's lifetime. Returning false cancels the
		// frame right after adjustDialogHeight resized the window, so the next frame draws at the
		// new height.
		scrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
	        @Override
	        public boolean onPreDraw() {
	        	return !adjustDialogHeight();	// 項目が少ない場合
	        }
	    });

	    headerText = (TextView)root.findViewById(R.id.menuMapMenuHeaderText);
        headerText.setText(title);

        final SettingsStore settings = SettingsStore.getInstance();
        
	    scrollToEndButton = (Button)root.findViewById(R.id.scrollToEnd);
		scrollToEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smoothScrollToEnd();
			}
		});
	    
	    scrollToTopButton = (Button)root.findViewById(R.id.scrollToTop);
		scrollToTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smoothScrollToTop();
			}
		});
 
		//　ダイアログの背景色透明化 
		Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
		enterAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.mapmenu_in_anim);
		leftAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.mapmenu_left_anim);
		// Category and group lists always animate in. Map lists animate only when another menu is
		// already on dialogStack.
		if (menuType == 1 || menuType == 5  || (menuType == 2 && mapControl.dialogStack.size() > 0)) {
			root.setAnimation(enterAnim);
			root.startAnimation(enterAnim);
		}

		itemButtons.clear();
		int count = 0;
		// Separators create no view. They only set lastItemSeparated, so the next real row gets a
		// 2 px top margin.
		boolean lastItemSeparated = false;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).separator) {
				lastItemSeparated = true;
				continue;
			}
			
			if(customLayerMode){
				inflater.inflate(R.layout.mapmenurowcustomlayer_layout, table);
			}else{
				inflater.inflate(R.layout.mapmenurow_layout, table);
			}
			
			TableRow row = (TableRow)table.getChildAt(count);
			int index = items.get(i).index;			// Menu entry index
			int id = items.get(i).id;
			boolean active = false;
	    	if (menuType == 0 && menuId == R.id.menuMapButton) {			// 地図メニューの場合
		    	// For the first ten rows count equals the label index, so menuLabelIds[count] can
		    	// be compared with the current map; for example, map 17 lights row 0. Row 9 lights
		    	// for maps 6 to 13 or 16, その他 (row 10) lights for any map id of 50 or more, and
		    	// the two Google rows are found from the end at size - 7 and size - 6.
		    	if (count == 9 && (selectedId >= 6 && selectedId <= 13 || selectedId == 16)) {			// 空中写真
	    			active = true;
	    		}else if (i == items.size() - 7 && selectedId == 14) {
	    			active = true;
	    		}else if (i == items.size() - 6 && selectedId == 15) {
	    			active = true;
	    		} else if ((selectedId >= 50 && count == 10) ||
	    				(count >= 0 && count < 10 && menuLabelIds[count]==selectedId)  ) {
	    			active = true;
	    		}
	    	} else if (menuType == 1) {		// 標高メニュー
	    		if (index == selectedIndex) {
	    			active = true;
	    		}
	    	} else if (menuType == 5) {
	    		if (index == selectedGroup) {
	    			active = true;
	    		}
	    	} else if (menuType == 2) {
	    		if (index == selectedId) {
	    			active = true;
	    		}
	    	} else if (menuId == R.id.menuGPSButton) {	// GPSメニュー
	    		// GPS rows reflect the settings. autoRotate lights row 0 and autoScale row 1.
	    		// Recording (lockView without lockViewAlt) lights row 3 and paused lights row 4.
	    		// Any navigation flag lights row 12, and also row 13 when navigator.isReady().
	    		if (settings.autoRotate && id == 0) {
	    			active=true;
	    		}
	    		if (settings.autoScale && id == 1) {
	    			active=true;
	    		}
	    		if (settings.lockView && !settings.lockViewAlt && id == 3) {
	    			active=true;
	    		}
	    		if (settings.lockView && settings.lockViewAlt && id == 4) {
	    			active=true;
	    		}
	    		// ナビ中の場合
				if (settings.verbose||settings.traceOn||settings.debugLog) {
					if (id == 12){
						active=true;
					}
					if (navigator.isReady() && id == 13) {
						active=true;
					}
				}
	    	}
	    	
	    	// アイコンの指定
			ImageView rootIcon = (ImageView)row.findViewById(R.id.mapmenurowIcon);
	    	if (menuType == 0) {
		    	if (menuId == R.id.menuMapButton) {		// 地図メニューの場合
		    		
		    		int n = mapControl.mapInfoStore.getRecentCount();
		    		
			    	// With n recent maps, visible rows 11 to 10 + n are the recent entries. They,
			    	// together with the overlay, history and palette rows, get no icon.
			    	if (n > 0 && count > 10 && (count <= 10 + n)) {		// 最近使った地図の場合
	    				rootIcon.setImageBitmap(null);
	    			} else if (i == items.size() - 1 || i == items.size() - 2 || i == items.size() - 4) {		// 標高パレット、地図履歴、重ねる地図作成ボタンの場合
	    				rootIcon.setImageBitmap(null);
	    			} else {
		    			rootIcon.setImageResource(active ? R.drawable.menurow_on : R.drawable.menurow_off);
	    			}
		    	} else if (menuId == R.id.menuGPSButton) {		// GPSメニューの場合
	    			if (id == 10) {						// ポイントの記録
						rootIcon.setImageResource(R.drawable.menu_point);
	    			} else if (id == 2) {		// 現在位置にジャンプ
	    				rootIcon.setImageResource(R.drawable.menu_gpsjump);
		    		} else if (id == 4) {					// 記録の一時停止
	    				rootIcon.setImageResource(R.drawable.menu_pause);
		    		} else if (id == 5) {		// 記録中のグラフ
	    				rootIcon.setImageResource(R.drawable.menu_gpsgraph);
			    	} else if (id == 6) {					// トラックの作成
	    				rootIcon.setImageResource(R.drawable.menu_track);
		    		} else if (id == 7 || id == 11) {					// トラック一覧、ポイント一覧
	    				rootIcon.setImageResource(R.drawable.menu_list);
		    		} else if (id == 8) {						// ルートの作成
	    				rootIcon.setImageResource(R.drawable.menu_route);
		    		} else if (id == 9) {					// ルート一覧
	    				rootIcon.setImageResource(R.drawable.menu_list);
		    		} else if (id == 13) {				// ナビ一時停止
						rootIcon.setImageResource(R.drawable.menu_pause);
					} else {
						rootIcon.setImageResource(active ? R.drawable.menurow_on : R.drawable.menurow_off);
					}
		    		
		    	} else if (menuId == R.id.menuToolButton) {			// ツールの場合
	    			if (id == 0) {			// 測定
	    				rootIcon.setImageResource(R.drawable.menu_measure);
	    			} else if (id == 1) {	// 断面図の作成
	    				rootIcon.setImageResource(R.drawable.menu_section);
	    			} else if (id == 2 || id == 4 || id == 9 || id == 6) {	// 一覧、共有フォルダ
	    				rootIcon.setImageResource(R.drawable.menu_list);
	    			} else if (id == 3) {	// 見通し判定
	    				rootIcon.setImageResource(R.drawable.menu_sight);
	    			} else if (id == 8) {	// パノラマ展望図
	    				rootIcon.setImageResource(R.drawable.menu_panorama);
	    			} else if (id == 5) {	// カスタムマップ
	    				rootIcon.setImageResource(R.drawable.menu_custommap);
	    			} else if (id == 7) {	// 地図の一括ダウンロード
	    				rootIcon.setImageResource(R.drawable.menu_download);
	    			} else if (id == 10) {	// 等高線オーバーレイ
	    				rootIcon.setImageResource(R.drawable.menu_contour);
	    			} else if (id == 11) {	// 図形/地物オーバーレイ
	    				rootIcon.setImageResource(R.drawable.menu_shapes);
	    			} else if (id == 12) {	// 印刷/PDF
	    				rootIcon.setImageResource(R.drawable.menu_print);
	    			}
		    	}
	    		
	    	} else if (menuType == 1) {		// 標高メニューの場合
	    		rootIcon.setImageResource(active ? R.drawable.menurow_on : R.drawable.menurow_off);
	    		
	    	} else if (menuType == 5) {		// 地図グループの場合
	    		rootIcon.setImageResource(active ? R.drawable.menurow_on : R.drawable.menurow_off);
	    		
	    	} else if (menuType == 2) {		// 地図リストの場合
    			rootIcon.setImageResource(active ? R.drawable.menurow_on : R.drawable.menurow_off);
    			
	    	} else if (menuType == 3) {		// ナビ
	    		if (id == 0) {
	    			rootIcon.setImageResource(R.drawable.menu_track);
	    		} else if (id == 1) {
	    			rootIcon.setImageResource(R.drawable.menu_route);
	    		} else if (id == 2) {
	    			rootIcon.setImageResource(R.drawable.menu_point);
	    		} else {
	    			rootIcon.setImageResource(active ? R.drawable.menurow_on : R.drawable.menurow_off);
	    		}
    			
	    	} else if (menuType == 4) {		// 設定
	    		// iconId stays -1 for an unknown id, which leaves the layout's default icon in
	    		// place.
	    		int iconId = -1;
			    if (id == 0) { 		// 全般
			    	iconId = R.drawable.menu_list;
				} else if (id == 1) { 	// 地図
			    	iconId = R.drawable.menu_mapsettings;
				} else if (id == 2) { 	// GPSトラック
			    	iconId = R.drawable.menu_track;
				} else if (id == 3) { 	// GPSルート
			    	iconId = R.drawable.menu_route;
				} else if (id == 4) { 	// GPSポイント
			    	iconId = R.drawable.menu_point;
				} else if (id == 5) { 	// ナビ
			    	iconId = R.drawable.menu_navisettings;
				} else if (id == 6) { 	// 音声案内
			    	iconId = R.drawable.menu_voice;
				} else if (id == 7) { 	// 断面図
				    iconId = R.drawable.menu_section;
				} else if (id == 8) { 	// 見通し
				    iconId = R.drawable.menu_sight;
				} else if (id == 9) { 		// 図形/地物
				    iconId = R.drawable.menu_shapes;
				} else if (id == 10) { 		// 建物外形
				    iconId = R.drawable.menu_building;
				} else if (id == 11) { 	// マニュアル
				    iconId = R.drawable.menu_manual;
				}
			    if (iconId != -1) {
			    	rootIcon.setImageResource(iconId);
			    }
	    	}
	    	
			Button pButton = (Button)row.findViewById(R.id.mapmenurowButton);
			Button pItem = (Button)row.findViewById(R.id.mapmenurowItem);

			// The index in itemButtons equals the visible row count. ellipsizeLabels walks this
			// list, and showLayerOptions and updateItemLabel index it with layer positions.
			itemButtons.add(pItem);						// Submenu item
			pItem.setText(items.get(i).label);
			// Both buttons carry the item id as their view id. The click listeners read it back
			// with getId() and pass it to handleItemClick.
			pButton.setId(items.get(i).id);
			pItem.setId(items.get(i).id);
			
			if (menuType == 0) {
				
		    	if (menuId == R.id.menuMapButton) {		// 地図メニューの場合
		    		
				    // The palette row is enabled only when mapControl.isCustomMap(); otherwise it
				    // is disabled and its text drawn at alpha 32.
				    if (i == items.size() - 1) {		// 標高パレット
						if (mapControl.isCustomMap()) {
						    pItem.setEnabled(true);
						    pButton.setEnabled(true);
						    pItem.setTextColor(Color.argb(255, 255, 255, 255));
						} else {
						    pItem.setEnabled(false);
				    		pButton.setEnabled(false);
						    pItem.setTextColor(Color.argb(32, 0, 0, 0));
						}
					}
		    		
		    	} else if(menuId==R.id.menuGPSButton){			// GPSメニューの場合
	    			// Three recording states drive these rows. Recording (lockView only) relabels
	    			// row 3 as end and row 4 as pause. Paused (lockViewAlt) shows end disabled and
	    			// row 4 as resume. Idle disables both pause and the graph row.
	    			if (settings.lockView && !settings.lockViewAlt) {	// 記録中の場合
	    	    		if (id == 3) {
				    		pItem.setText("トラック記録の終了");		// 記録停止行
		    				pItem.setEnabled(true);
				    		pButton.setEnabled(true);
				    		pItem.setTextColor(Color.argb(255, 255, 255, 255));
		    			}
	    	    		if (id == 4) {
				    		pItem.setText("トラック記録の一時停止");		// 記録一時停止行
				    	}
	    	    		if (id == 5) {
	    			    		pItem.setTextColor(Color.argb(255, 255, 255, 255));
	    	    		}
	    	    	} else if (settings.lockViewAlt) {	// 一時停止中の場合
	    	    		if (id == 3) {
				    		pItem.setText("トラック記録の終了");
		    				pItem.setEnabled(false);
				    		pButton.setEnabled(false);
				    		pItem.setTextColor(Color.argb(32, 0, 0, 0));
		    			}
	    	    		if (id == 4) {
				    		pItem.setText("トラック記録の再開");
				    	}
	    	    	} else {	// 記録していない場合
	    	    		if (id == 4) {
				    		pItem.setEnabled(false);
		    				pButton.setEnabled(false);
	    	    			pItem.setTextColor(Color.argb(32, 0, 0, 0));
	    	    		}
	    	    		if (id == 5) {
				    		pItem.setEnabled(false);
		    				pButton.setEnabled(false);
	    	    			pItem.setTextColor(Color.argb(32, 0, 0, 0));
	    	    		}
	    	    	}
	    			// Row 12 reads ナビの終了 while a navigation flag is set; otherwise it is disabled
	    			// when navigator.isReady(). With no flag set, row 13 is disabled unless the
	    			// navigator is ready, in which case it reads ナビの再開.
	    			if (id == 12) {
		    			if (settings.verbose||settings.traceOn||settings.debugLog) {
		    	    		pItem.setText("ナビの終了");		// ナビ中
		    			}else {
							if (navigator.isReady()) {
								pItem.setEnabled(false);
								pButton.setEnabled(false);
								pItem.setTextColor(Color.argb(32, 0, 0, 0));
							}
		    			}
	    			} else if (id == 13 && !settings.verbose && !settings.traceOn && !settings.debugLog) {
						if (!navigator.isReady()) {
							pItem.setEnabled(false);
							pButton.setEnabled(false);
							pItem.setTextColor(Color.argb(32, 0, 0, 0));
						} else {
				    		pItem.setText("ナビの再開");
						}
					}
		    	}
	    		
			} 

			if (customLayerMode) {
				ImageView pImage = (ImageView)row.findViewById(R.id.mapmenurowCustomLayerIcon);
				Button pLayerButton = (Button)row.findViewById(R.id.mapmenurowCustomLayerButton);
				pImage.setImageResource(R.drawable.ic_baseline_tune_24);	// カスタムマップ
				// The layer button's view id is the entry index, which the click handler reads
				// back to look up the entry id.
				pLayerButton.setId(items.get(i).index);
				pLayerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int index = v.getId();
						final String entryID = mapControl.mapInfoStore.getEntryId(index);
						userActivity.checkAccess(getActivity(), false , new ValueProvider<Boolean>(){
							@Override
							public Boolean get() {
								showLayerOptions(entryID);
								return true;
							}});
					}
				});
			}
			if (lastItemSeparated) {
		    	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)row.getLayoutParams();
		        lp.setMargins(lp.leftMargin, 2, lp.rightMargin, lp.bottomMargin);
		    	row.setLayoutParams(lp);
		        lastItemSeparated = false;
			}
	        if (active) {
	    		if (focusButton == null && needsFocus) {
	    			// 選択中の項目が見える位置までスクロールする
	    			focusRow = row;
	    			// The scroll target puts the active row 1.5 rows below the top. For example,
	    			// row 6 with rows 100 px high gives 4.5 x 100 = 450 px, while rows 0 and 1
	    			// clamp to 0.
	    			scrollRatio = count - 1.5f;
	    			if (scrollRatio < 0) scrollRatio = 0;

	    			focusItemView = pItem;
	    			pItem.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {	// リスト選択時のスクロール
		    	        @Override
		    	        public void onGlobalLayout() {
		    				if(focusRow != null) {
		    					scrollOffset = (int) (scrollRatio * focusRow.getHeight());
		    					scrollToSavedPosition();
		    				}
	    				if(focusItemView != null) {
	    					// Removed after the first layout that runs, so later layouts do not
	    					// reset the user's scrolling.
	    					focusItemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	    				}
		    	        }
			    	});
	    			needsFocus = false;
	            }
	        }
			
			// Runs on every global layout, but only custom layer menus shorten labels.
			// ellipsizeLabels skips text already ending in "...", so repeated calls do not cut
			// further.
			pItem.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {	// 長い地図名の省略
    	        @Override
    	        public void onGlobalLayout() {
    				if (customLayerMode) {
    					ellipsizeLabels();
    				}
    	        }
	    	});

			pButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					handleItemClick(id);
				}
			});
			pItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					handleItemClick(id);
				}
			});
			count++;
		}

		rowCount = count;
		// Sets the initial visibility of the scroll buttons before any scroll event arrives.
		updateScrollToEndButton();
		updateScrollToTopButton();
		return root;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the push in onActivityCreated.
		mapControl.dialogStack.pop();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reopens the gate set in show, now that this dialog is on screen.
		isShowing.set(false);
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void show(FragmentManager fm, String tag) {
		// getAndSet makes the test and the set one atomic step. If super.show throws, the flag is
		// cleared so later menus can still open.
		if (isShowing.getAndSet(true)) return;
		try {
			super.show(fm, tag);
		} catch (Exception e) {
			isShowing.set(false);
		}
	}
	
	// ボタン幅を超える項目名を省略表示にする
	void ellipsizeLabels() {
		Paint paint = new Paint();
		// Text is measured at 16 dp converted to pixels. A label reaching 65% of the window width
		// is cut in proportion and given "...". For example, with a 1000 px window, a 30-character
		// label measuring 900 px keeps 30 x 1000 x 65 / 100 / 900 = 21 characters in integer math.
		// The size.width > 0 test keeps the division defined.
		float textHeight = getResources().getDisplayMetrics().density * 16.0f;
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
        	if (window != null) {
		        WindowManager.LayoutParams layoutParams = window.getAttributes();
		        boolean updated = false;
		        if (layoutParams != null) {
					for (int i = 0; i < itemButtons.size(); i++) {
						if (itemButtons.get(i) == null) continue;
				    	String str = itemButtons.get(i).getText().toString();
						FileNames.Bounds size = FileNames.measureText(paint, str, textHeight);
						if (!str.endsWith("...")) {
							if (size.width >= layoutParams.width * 65 / 100 && size.width > 0) {
		    					str = str.substring(0, str.length() * layoutParams.width * 65 / 100 / size.width) + "...";
			    				itemButtons.get(i).setText(str);
			    				updated = true;
							}
						}
			    	}
		        }
				// The root is invalidated only when at least one label changed.
				if (updated) {
					RelativeLayout root = (RelativeLayout)rootView.findViewById(R.id.menuMapMenu);
					root.invalidate();
				}
        	}
		}
	}

	// 地図を選択（現在位置が範囲外ならダイアログ有り）
	void moveToLocation(final int n) {
		// An index of -1 returns at once. Otherwise the entry is always marked recent, and it is
		// applied unless it is a super tile and checkAccess, called without a callback, returns
		// false. Entries with originX below -90 skip the range check. For the rest, when
		// mapControl.isInBounds reports false for the entry's corners, the user may turn following
		// off and move the camera to the entry origin.
		if (n == -1) return;

		if (!mapControl.isSuperTile(n) || userActivity.checkAccess(getActivity(), false, null)) {
			mapControl.applyMapType(n, false);
		}
		mapControl.mapInfoStore.touchRecentEntry(mapControl.mapInfoStore.getEntryId(n));

		// 地図の現在位置によっては、ダイアログを表示
		if (mapControl.mapInfoStore.mapEntries.get(n).originX >= -90 && mapControl.isInBounds(mapControl.mapInfoStore.mapEntries.get(n).minCorner, mapControl.mapInfoStore.mapEntries.get(n).maxCorner) == false) {
			
			// 現在位置が地図の中にない場合、ダイアログを表示。
	    	new AlertDialog.Builder(getActivity(), R.style.StandardAlertDialog)
	        .setTitle("場所の移動")
	        .setMessage("現在の場所は地図の範囲外です。地図のあるところに移動しますか?")
	        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
	    		@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		controller.setFollowEnabled(false );
	        		mapControl.moveCamera(mapControl.mapInfoStore.mapEntries.get(n).originX, mapControl.mapInfoStore.mapEntries.get(n).originY, false, false);
	    		}
	        })
	        .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			menuCallback.refresh();		// メニューを再び開く
	    		}
	        	})
	        .show();
		} else {
			menuCallback.refresh();
		}
	}

}// End of DialogFragment class
