/*
 * Shows the stored profiles from app.profileStore in a searchable, sortable list backed by
 * ProfileDataListAdapter, and runs actions on one profile or on every checked one: open,
 * properties, convert to track, export and delete. A profile counts as checked when its dirty flag
 * is set. The search header fills adapter.allItems with the indices of matching profiles, and
 * refreshList re-sorts and redraws. Menu and bottom-bar taps are ignored while adapter.sorted is
 * false. Export runs on a private HandlerThread and hands the zip path back to the main looper for
 * sharing. On close, the caller gets a result intent carrying either "changeprofile" or
 * "movetoprofileview" plus "index".
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * onNameEntered is its StatusListener callback, which re-runs the current search for completion
 * type 2.
 */
public class ProfileDataViewActivity extends AppCompatActivity implements StatusListener {

	private ListView listView=null;
	private ProfileDataListAdapter adapter=null;
	private SettingsStore settings = SettingsStore.getInstance();
	private SuperDemApplication	app=null;
	public MenuBar menuBar=null;
	private MenuBottomBar bottomBar=null;
	private Handler uiHandler=null;

	private EditText searchEditText=null;
	private Button searchClearButton=null;
	/**
	 * History dropdown attached to the search field and keyed by this activity's name; choosing an
	 * entry runs searchProfiles with the popup's confirmed flag.
	 */
	private HistoryPopup searchHelper=null;
	/**
	 * True while the user is typing. It stops the history dropdown from reopening on focus, and
	 * every confirm, clear or keyboard-hide path resets it to false.
	 */
	private boolean searchActive=false;

	private ArrayList<HashMap<String , String>> itemList = new ArrayList<HashMap<String, String> >();

	/**
	 * Worker thread and handler for export jobs, started in onCreate and quit in onDestroy.
	 */
	private HandlerThread handlerThread;
	private Handler backgroundHandler;

	/**
	 * 0 means the next bottom-bar tap checks every visible profile, and 1 means it unchecks them.
	 * It survives recreation under the "toggleSelect" key.
	 */
	private int toggleSelect=0;

	void setResultOk(){
		setResult(RESULT_OK,new Intent());
	}

	/**
	 * Needs adapter to exist. The first label shows the name of the current sortType, and the
	 * second shows sortArrows[0] when ascending, otherwise sortArrows[1].
	 */
	void updateMenuTitles() {
		menuBar = (MenuBar) findViewById(R.id.menubarProfile);
		TextView titleItem= menuBar.findViewById(R.id.menuBarItem1);
		titleItem.setVisibility(View.VISIBLE);
		TextView detailItem= menuBar.findViewById(R.id.menuBarItem2);
		detailItem.setVisibility(View.VISIBLE);
		titleItem.setText(adapter.sortLabels[adapter.sortType]);
		detailItem.setText(adapter.sortAscending?adapter.sortArrows[0]:adapter.sortArrows[1]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing while the adapter is still sorting, so close and Back have no effect until
	 * sorting finishes. selectionChanged is set after a checked-item delete, and it makes the
	 * caller receive "changeprofile" true.
	 */
	void closeWithResult(){
		if(!adapter.sorted)return;
		if(adapter.selectionChanged) {
			Intent intent = new Intent();
			intent.putExtra("changeprofile", true);
			setResult(RESULT_OK, intent);
		}
		else{
			setResultOk();
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The worker thread starts before the layout exists, so backgroundHandler is ready before
		// any export can be requested.
		handlerThread = new HandlerThread("profileThread");
		handlerThread.start();
		backgroundHandler = new Handler(handlerThread.getLooper());

		// toggleSelect is restored here, before the bottom-bar label below is built from it.
		if (savedInstanceState != null) {
			toggleSelect = savedInstanceState.getInt("toggleSelect");
		}

		setContentView(R.layout.activity_profile);
		uiHandler = new Handler();

		app = (SuperDemApplication) getApplication();

		menuBar = (MenuBar) findViewById(R.id.menubarProfile);
		menuBar.setTitle("見通し一覧");
		// Item 0 closes with a result, item 1 opens the sort choices, and item 2 flips the sort
		// direction.
		menuBar.setListener(new MenuBarListener() {
			@Override
			public void onSelectionChanged(int menuType, int itemIndex) {
				if(!adapter.sorted)return;
				hideKeyboardAndClearFocus();
				if (itemIndex == 0) {
					closeWithResult();
				} else if (itemIndex == 1) {
					showSortMenu();
				} else if (itemIndex == 2) {
					toggleDetailsMode();
				}
			}
		});

		bottomBar = (MenuBottomBar) findViewById(R.id.menubottombarProfile);
		TextView bb0=(TextView)bottomBar.findViewById(R.id.menuBottomBarItem0);
		bb0.setVisibility(View.VISIBLE);
		// The label shows the action the next tap will perform, so a restored state of 1 shows the
		// clear-all text.
		bb0.setText(toggleSelect == 0 ? "全選択" : "全解除");
		TextView bb1=(TextView)bottomBar.findViewById(R.id.menuBottomBarItem1);
		bb1.setVisibility(View.VISIBLE);
		bb1.setText("選択メニュー");
		bottomBar.setListener(new RangeChangeListener() {
			@Override
			public void onBarItemClick(int menuType, int itemIndex) {
				if(!adapter.sorted)return;
				hideKeyboardAndClearFocus();
				if(itemIndex==0)toggleSelectAll();
				else if(itemIndex==1)showSelectionMenu();
			}
		});

		listView = (ListView) findViewById(R.id.profiledataviewList);
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);

		// The second argument tells the adapter whether the activity is being recreated from saved
		// state.
		adapter = new ProfileDataListAdapter(this, savedInstanceState != null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			}
		});

		listView.setAdapter(adapter);
		// Must run after listView is found, because it adds the search header to it.
		// updateMenuTitles then reads the adapter's sort state.
		setupSearchHeader();
		updateMenuTitles();

		Intent intent = getIntent();
		// An optional profile index to scroll to. The default of -1 means no scrolling.
		int selectedIndex = intent.getIntExtra("selected", -1);
		if (selectedIndex != -1) {
			scrollToItem(selectedIndex);
		}
	}

	void setupSearchHeader() {
		RelativeLayout headerView = (RelativeLayout) LayoutInflater.from(this)
				 .inflate(R.layout.searchtableheader_layout, null);
		 searchEditText = headerView.findViewById(R.id.searchheaderEditText);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		 searchEditText.setHint("名前を検索");

		 searchEditText.setOnKeyListener(new View.OnKeyListener() {
			 @Override
			 public boolean onKey(View v, int keyCode, KeyEvent event) {
				 // Enter key-down runs a confirmed search, records the text in the history and
				 // hides the dropdown. Returning true consumes the key.
				 if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					 searchProfiles(searchEditText.getText().toString(),true);
					 searchHelper.addHistory(searchEditText.getText().toString());
					 searchHelper.setDropDownVisible(false);
					 searchEditText.clearFocus();
					 searchActive = false;
					 return true;
				 }
				 return false;
			 }
		 });

		 searchEditText.addTextChangedListener(new TextWatcher() {
			 @Override
			 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			 }
			 @Override
			 public void onTextChanged(CharSequence s, int start, int before, int count) {
				 // Any edit, including the setText("") done by the clear button, marks typing as
				 // active and hides the history.
				 searchActive = true;
				 searchHelper.setDropDownVisible(false);
			 }

			 @Override
			 public void afterTextChanged(Editable s) {
			 }
		 });

		 searchClearButton = headerView.findViewById(R.id.searchheaderClear);
		 searchClearButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // Emptying allItems and refreshing is the same reset that searchProfiles performs
				 // for an empty query. searchActive is set false last, because setText has just
				 // set it true.
				 searchEditText.setText("");
				 searchHelper.setDropDownVisible(false);
				 adapter.allItems.clear();
				 refreshList();
				 searchEditText.clearFocus();
				 searchActive = false;
			 }
		 });

		searchHelper = new HistoryPopup(this , searchEditText , searchEditText , "ProfileDataViewActivity");
		searchHelper.setListener(new FileListener() {
			@Override
			public void onFileResult(String fileName, boolean confirmed) {
				searchProfiles(fileName,confirmed);
				searchHelper.setDropDownVisible(false);
				searchEditText.clearFocus();
				searchActive = false;
			}
		});
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus shows the history only when the user is not mid-edit.
				if (hasFocus && !searchActive) {
					searchHelper.setDropDownVisible(true);
				}
			}
		});

		listView.addHeaderView(headerView);
	 }

	/**
	 * Matching is a case-insensitive substring test on profile names. For example, "ri" matches
	 * "Ridge" at index 0 and "Lake Rim" at index 3, so allItems holds 0 and 3. A confirmed search
	 * also unchecks everything and resets the select-all toggle. An unconfirmed one, as in
	 * reapplySearch, keeps the checks. The method always returns false.
	 */
	boolean searchProfiles(String s,boolean confirmed){
		if(s.equals("")){
			adapter.allItems.clear();
			refreshList();
			hideKeyboardAndClearFocus();
			return false;
		}
		adapter.allItems.clear();
		String l=s.toLowerCase();
		for(int i=0;i<app.profileStore.profiles.size();i++){
			String ln = app.profileStore.profiles.get(i).name.toLowerCase();
			if(ln.contains(l)){
				adapter.allItems.add(new IntWrapper(i));
			}
		}
		if(confirmed) {
			adapter.uncheckAll();
			toggleSelect=0;
			TextView bb=(TextView)bottomBar.findViewById(R.id.menuBottomBarItem0);
			bb.setText("全選択");
		}
		refreshList();
		hideKeyboardAndClearFocus();
		if(confirmed) {
			// The no-match toast appears only for confirmed searches, placed under the menu bar by
			// offsetting it by the bar's height.
			if (!s.equals("") && adapter.allItems.size() == 0) {
				Toast toast = Toast.makeText(this,
						"該当するデータはありません",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, menuBar.getHeight());
				toast.show();
			}
		}
		return false;
	}

	/**
	 * Takes the window token from the focused view, or from a new unattached view when nothing has
	 * focus. It also closes the history and resets searchActive, so every menu action starts from
	 * a settled search field.
	 */
	void hideKeyboardAndClearFocus() {
		 InputMethodManager inputManager= (InputMethodManager)
				 getSystemService(Context.INPUT_METHOD_SERVICE);
		 View currentFocus = getCurrentFocus();
		 if (currentFocus==null) currentFocus=new View(this);
		 inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
				 0);
		 searchEditText.clearFocus();
		 searchHelper.setDropDownVisible(false);
		 searchActive = false;
	 }

	/**
	 * item is a profile index, or -1 to export every checked profile. The progress dialog is shown
	 * on the UI thread. The file work is posted to backgroundHandler, and only the share step
	 * returns to the main looper.
	 */
	void exportAndShare(int item) {

		FragmentManager fm = getFragmentManager();
		ProgressDialog longProgress = new ProgressDialog();
		longProgress.title = "出力中";
		longProgress.showCancel = false;
		longProgress.show(fm, "L");

		ProfileDataViewActivity activity = this;
		ResultCallback<String> shareCallback = new ResultCallback<String>() {
			@Override
			public void onResult(String exportPath) {
				longProgress.finish();
				Uri uri = FileProvider.getUriForFile(activity,
						"com.cyratix.superdem.fileprovider", new File(exportPath));
				Intent share = new Intent(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.setType("application/zip");
				share.putExtra(Intent.EXTRA_STREAM, uri);
				Intent chooser = Intent.createChooser(share, "外部への出力");
				// The chooser opens only if some app can handle ACTION_SEND for a zip. Otherwise
				// the progress dialog closes with no further feedback.
				if (share.resolveActivity(getPackageManager()) != null) {
					startActivity(chooser);
				}
			}
		};

		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				String prefix = "";
				FileNames.StringResult exportResult = new FileNames.StringResult(false, "");
				// The cache "zip" folder is wiped before each export, with failures ignored, and
				// then recreated, so it holds only the latest export.
				File cacheDir = new File(AppContext.getInstance().getContext().getCacheDir(), "zip");
				try {
					File zipDir = cacheDir;
					FileNames.deletePath(zipDir.getAbsolutePath());
				} catch (Exception e) {
				}
				cacheDir.mkdirs();
				ArrayList<Integer> chosenItems = new ArrayList<Integer>();
				ArrayList<String> exported = new ArrayList<String>();
				// In the -1 case, the file-name prefix comes from the last checked profile in list
				// order, because the loop overwrites it on each match.
				if (item != -1) {
					prefix = FileNames.sanitizeFileName(app.profileStore.profiles.get(item).name);
					chosenItems.add(item);
				} else {
					for (int i = 0; i < app.profileStore.profiles.size(); i++) {
						if (app.profileStore.profiles.get(i).dirty) {
							prefix = FileNames.sanitizeFileName(app.profileStore.profiles.get(i).name);
							chosenItems.add(i);
						}
					}
				}
				String path = prefix;
				// Strips a ".json" suffix in any letter case, so a profile named "Peak.JSON"
				// yields "Peak.json" rather than "Peak.JSON.json".
				if (path.toLowerCase().endsWith(".json")) {
					path = path.substring(0, path.length() - 5);
				}
				File jsonFile = new File(cacheDir, path + ".json");
				exportResult = app.profileStore.exportToJson(jsonFile.getAbsolutePath(), chosenItems);
				exported.add(exportResult.value);
				int count = chosenItems.size();
				// For prefix "Peak" and 3 chosen profiles this gives "Peakほか3個の見通し". Locale.US
				// keeps the digits ASCII.
				String zipName = count > 0 ? path + "ほか" + String.format(Locale.US, "%d", count) + "個の見通し" : path;
				File zipFile = new File(cacheDir, zipName + ".zip");
				boolean ok = KmlLoader.zipFiles(exported, zipFile.getAbsolutePath());
				// The intermediate JSON is removed after zipping. Only the zip remains for the
				// share intent to read.
				if (jsonFile.exists()) {
					jsonFile.delete();
				}

				// The callback dismisses the dialog and starts an activity, so it has to run on
				// the main looper rather than on the worker thread.
				if (ok) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							shareCallback.onResult(zipFile.getAbsolutePath());
						}
					});
				} else {
					longProgress.postExportFailure(activity);
				}
			}
		});
	}

	/**
	 * Acts only on adapter.visibleItems, so a filtered search checks or unchecks just the shown
	 * profiles. It sets each profile's dirty flag from the current toggleSelect and then flips it
	 * between 0 and 1. The label is updated first to name the next action.
	 */
	void toggleSelectAll() {
		TextView bb = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);
		bb.setVisibility(View.VISIBLE);
		bb.setText((toggleSelect == 0) ? "全解除" : "全選択");
		for (int i = 0; i < adapter.visibleItems.size(); i++) {
			int k = adapter.visibleItems.get(i).value;
			if(toggleSelect==0) app.profileStore.profiles.get(k).dirty = true;
			else app.profileStore.profiles.get(k).dirty = false;
		}
		toggleSelect = 1 - toggleSelect;
		refreshList();
	}

	void showSelectionMenu() {
		SettingsStore.getInstance();
		// With nothing checked, only an alert is shown and no action menu opens.
		int n = adapter.countChecked();
		if (n == 0) {
			AlertDialog dialog = new AlertDialog.Builder(this,R.style.StandardAlertDialog)
					.setTitle("ポイント")
					.setMessage("１つも選択されていません。")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			return;
		}
		ProfileDataViewActivity activity = this;
		ChoiceDialog choiceDialog = new ChoiceDialog(activity, "選択見通しの操作");

		ValueProvider<Boolean> doExport = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				exportAndShare(-1);
				return true;
			}
		};
		// Deleting checked items sets selectionChanged, which makes closeWithResult report
		// "changeprofile" to the caller.
		ValueProvider<Boolean> doDelete = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				adapter.confirmDeleteChecked();
				adapter.selectionChanged = true;
				return true;
			}
		};

		choiceDialog.addItem("外部への出力", doExport);
		choiceDialog.addItem("削除", doDelete);
		choiceDialog.showLocked(activity);
	}

	/**
	 * adapterIndex is used directly as an index into profileStore.profiles, and each action below
	 * captures it as position.
	 */
	void showItemMenu(int adapterIndex) {
		if (!adapter.sorted) return;
		hideKeyboardAndClearFocus();
		int position = adapterIndex;
		ProfileDataViewActivity activity = this;

		ChoiceDialog choiceDialog = new ChoiceDialog(activity, "見通しの操作");

		// Saves the sort settings and returns "movetoprofileview" with the index, then finishes
		// without going through closeWithResult. The "changeprofile" flag is therefore not sent on
		// this path.
		ValueProvider<Boolean> openVisible = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				adapter.saveSortPreferences();
				returnMoveToProfile(position);
				finish();
				return true;
			}
		};

		ValueProvider<Boolean> showProperties = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				FragmentManager fm = getFragmentManager();
				ProfileDialogFragment sectionPropDialog = new ProfileDialogFragment();
				sectionPropDialog.profileType = true;
				sectionPropDialog.name = app.profileStore.profiles.get(position).name;
				sectionPropDialog.time = app.profileStore.profiles.get(position).time;
				sectionPropDialog.size = app.profileStore.profiles.get(position).points.size();
				// Completion type 2 is the value that onNameEntered answers by re-running the
				// current search, so an edited name is filtered again.
				sectionPropDialog.completionType = 2;
				sectionPropDialog.replaceIndex = position;
				sectionPropDialog.show(fm, "G");
				return true;
			}
		};

		ValueProvider<Boolean> convertToTrack = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				AlertDialog dialog =
						new AlertDialog.Builder(activity,R.style.StandardAlertDialog)
								.setTitle("トラックへの変換")
								.setMessage("トラック(軌跡)へ変換しますか？")
								.setPositiveButton("はい", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The menu-bar progress stays visible until
										// fetchElevations calls back with the new track's index.
										// That index is then used to open the property dialog on a
										// clone of the track.
										menuBar.setProgressVisible(true);
										ResultCallback<Integer> c = new ResultCallback<Integer>() {
											@Override
											public void onResult(Integer newindex) {
												menuBar.setProgressVisible(false);
												FragmentManager fm = getFragmentManager();
												TrackPropertyDialog trackPropertyDialog = new TrackPropertyDialog();
												trackPropertyDialog.props = app.trackManager.cloneTrackForSave(app.trackManager.tracks.get(newindex));
												trackPropertyDialog.flags = 0;
												trackPropertyDialog.replaceIndex = newindex;
												trackPropertyDialog.cancelShouldRemove = true;
												trackPropertyDialog.loadDefaultFolder(activity);
												trackPropertyDialog.title = "トラック名を設定";
												trackPropertyDialog.show(fm, "G");
											}
										};
										boolean result = app.profileStore.fetchElevations(position, c);
										// A false return means no callback will come. The error
										// dialog is the only feedback, and its OK button redraws
										// the map.
										if (!result) {
											AlertDialog errorDialog =
													new AlertDialog.Builder(activity,R.style.StandardAlertDialog)
															.setTitle("トラックへ変換")
															.setMessage("エラーのため変換できませんでした。")
															.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	app.mapControl.redraw();
																}
															})
															.show();
										}
									}
								})
								.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.show();
				return true;
			}
		};

		ValueProvider<Boolean> doExport = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				exportAndShare(position);
				return true;
			}
		};

		ValueProvider<Boolean> doDelete = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				adapter.confirmDeleteItem(position);
				return true;
			}
		};

		ValueProvider<Boolean> close = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				return true;
			}
		};

		choiceDialog.addItem("表示", openVisible);
		choiceDialog.addItem("プロパティ", showProperties);
		choiceDialog.addItem("トラックへ変換", convertToTrack);
		choiceDialog.addItem("外部への出力", doExport);
		choiceDialog.addItem("削除", doDelete);

		choiceDialog.showLocked(activity);
	}

	/**
	 * Flips the sort direction, re-sorts, refreshes the arrow label and saves the sort settings at
	 * once.
	 */
	void toggleDetailsMode(){
		adapter.sortAscending = !adapter.sortAscending;
		refreshList();
		updateMenuTitles();
		adapter.saveSortPreferences();
	}

	/**
	 * Each choice sets sortType, re-sorts and updates the title. The type is persisted later by
	 * saveSortPreferences, either on state save, on a direction flip or when a profile is opened.
	 */
	void showSortMenu() {
		ProfileDataViewActivity activity=this;
		ChoiceDialog choiceDialog = new ChoiceDialog(activity,"並べ替え");

		ValueProvider<Boolean> sortTime = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				adapter.sortType =adapter.sortByTime;
				refreshList();
				updateMenuTitles();
				return true;
			}
		};
		ValueProvider<Boolean> sortName = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				adapter.sortType =adapter.sortByName;
				refreshList();
				updateMenuTitles();
				return true;
			}
		};
		ValueProvider<Boolean> sortSize = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				adapter.sortType =adapter.sortBySize;
				refreshList();
				updateMenuTitles();
				return true;
			}
		};
		ValueProvider<Boolean> sortLocation = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				adapter.sortType =adapter.sortByLocation;
				refreshList();
				updateMenuTitles();
				return true;
			}
		};
		ValueProvider<Boolean> sortCenter = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				adapter.sortType =adapter.sortByCenter;
				refreshList();
				updateMenuTitles();
				return true;
			}
		};

		choiceDialog.addItem("時刻", sortTime);
		choiceDialog.addItem("名前", sortName);
		choiceDialog.addItem("サイズ", sortSize);
		choiceDialog.addItem("現在位置からの距離", sortLocation);
		choiceDialog.addItem("中心からの距離", sortCenter);
		choiceDialog.showLocked(activity);
	}

	/**
	 * Only sets the result. The caller must still call finish.
	 */
	void returnMoveToProfile(int index) {
		Intent intent = new Intent();
		intent.putExtra("movetoprofileview", true);
		intent.putExtra("index", index);
		setResult(RESULT_OK, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is routed to closeWithResult and never to the default handling. While a sort is
		// pending, Back is therefore ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			closeWithResult();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNameEntered(String name, int completionType) {
		// Completion type 2 re-runs the current search text unconfirmed, so checked items and the
		// select-all state are kept.
		if(completionType== 2){
			reapplySearch();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Together with the sort preferences, the toggle state is what a recreated activity
		// restores.
		outState.putInt("toggleSelect", toggleSelect);
		adapter.saveSortPreferences();
	}

	@Override
	protected void onDestroy() {
		// Quitting the looper discards any export still queued. The adapter's own sort thread is
		// stopped as well.
		handlerThread.quit();
		adapter.quitSortThread();
		super.onDestroy();
	}

	/**
	 * Unconfirmed, so checked profiles and the select-all label are left as they are.
	 */
	void reapplySearch() {
		String s = searchEditText.getText().toString();
		searchProfiles(s, false);
	}

	void refreshList(){
		// sortItems orders the adapter's items. For the non-distance sort types, the list is
		// redrawn here.
		adapter.sortItems();
		// distance sorts notify the adapter themselves
		if(adapter.sortType!= adapter.sortByLocation && adapter.sortType!= adapter.sortByCenter) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The index is a profile index. Once sorted, it is mapped to a list position through
	 * indexOfItem. Before that, it is parked in pendingScrollPosition for the adapter.
	 */
	void scrollToItem(int index) {
		if (adapter.sorted) {
			int position = adapter.indexOfItem(index);
			listView.setSelection(position);
		} else {
			adapter.pendingScrollPosition = index;
		}
	}
}
