/*
 * Shows the routes of one folder as a list, with a search header, a folder strip, a top menu bar
 * for closing and sorting, and a bottom bar for bulk selection and operations. Track data lives in
 * the application's routeStore; point lists are loaded with ensureLoaded only around the code that
 * reads them and then released with unloadTrackPoints. Actions are built as ValueProvider
 * callbacks and shown in ChoiceDialog sheets. Selection is kept in two places at once: the
 * adapter's checkedIds and each track's selected flag. Results go back to the caller as OK intents
 * with extras, and the folder view's replies come back through handleActivityResult. Most entry
 * points do nothing until the adapter reports sortReady.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements FolderActionListener so that property dialogs can report back through onAction.
 */
public class RouteViewActivity extends androidx.appcompat.app.AppCompatActivity
		implements FolderActionListener {
	private ListView routeList = null;
	private RouteListAdapter routeAdapter = null;
	SettingsStore settings = SettingsStore.getInstance();
	private GeoConverter helper = new GeoConverter();

	SuperDemApplication app = null;

	public MenuBar onMenuAction = null;
	private MenuBottomBar bottomMenuBar = null;
	private Handler handler = null;

	private GPSFolderSmallView folderView = null;

	private GeoCalculator fragmentHelper = new GeoCalculator();

	private EditText searchEdit = null;
	private Button searchClearButton = null;
	private HistoryPopup searchController = null;
	/**
	 * True while the user is typing in the search box; the focus listener checks it so that typing
	 * does not reopen the history drop-down.
	 */
	private boolean searchActive = false;

	// 0: select all, 1: clear all, 2: fill range between two checked routes
	private int selectMode = 0;

	private ArrayList<HashMap<String, String>> routeRows = new ArrayList<>();

	/**
	 * Registered as a field initializer so the launcher exists before the activity starts, which
	 * registerForActivityResult requires. Every GPSFolderViewActivity launch in this class goes
	 * through it, and its results are handled as request code 5.
	 */
	private final androidx.activity.result.ActivityResultLauncher<Intent> folderMoveLauncher =
			registerForActivityResult(
					new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
					result -> onFolderMoveResult(result));

	/**
	 * Launched from outside this class; its results are handled as request code 12 by
	 * handleActivityResult.
	 */
	final androidx.activity.result.ActivityResultLauncher<Intent> editResultLauncher =
			registerForActivityResult(
					new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
					result -> onEditResult(result));

	/**
	 * Maps the launcher back to the internal request code that handleActivityResult switches on.
	 */
	private void onFolderMoveResult(androidx.activity.result.ActivityResult result) {
		handleActivityResult(result.getResultCode(), 5, result);
	}

	private void onEditResult(androidx.activity.result.ActivityResult result) {
		handleActivityResult(result.getResultCode(), 12, result);
	}

	// Request code 5 comes from the folder view, 12 from the edit screens.
	private void handleActivityResult(int resultCode, int requestCode,
									  androidx.activity.result.ActivityResult result) {
		// Cancelled results and OK results with no data intent are ignored, so the list is left as
		// it was.
		if (resultCode == android.app.Activity.RESULT_OK) {
			Intent intent = result.getData();
			if (intent == null) {
				return;
			}
			// The extras are checked in a fixed order and the first one present wins, followed by
			// a return. A reply that asks for a folder to be opened therefore never reaches the
			// markchanged or refresh handling below.
			if (requestCode == 5) {
				clearSearch();
				int selectedFolder = intent.getIntExtra("selectedfolder", -1);
				if (selectedFolder != -1) {
					openFolder(selectedFolder);
					return;
				}
				int moveFolder = intent.getIntExtra("foldermovefolder", -1);
				if (moveFolder != -1) {
					openMoveFolder(moveFolder);
					return;
				}
				// After a completed move the current folder is reloaded through switchFolder,
				// which also clears the checks and the search.
				int moveItem = intent.getIntExtra("completedmoveitem", -1);
				if (moveItem != -1) {
					switchFolder(routeAdapter.parentId);
					return;
				}
				// markchanged sets needsRefresh, so a later finishWithResult reports a change to
				// the caller.
				boolean markChanged = intent.getBooleanExtra("markchanged", false);
				if (markChanged) {
					routeAdapter.needsRefresh = markChanged;
					routeAdapter.notifyDataSetChanged();
				}
				// If the folder currently shown no longer exists in the category table, the list
				// falls back to folder 2 rather than showing an id that has no folder.
				if (!app.routeStore.categoryTable.items.containsKey(routeAdapter.parentId)) {
					routeAdapter.parentId = 2;
					switchFolder(2);
				} else {
					refreshList();
				}
			} else if (requestCode == 12) {
				boolean changePos = intent.getBooleanExtra("changepos", false);
				if (changePos) {
					// The -9999.0 defaults apply when an extra is missing; the camera moves only
					// if isValidLatLon accepts the pair.
					double lat = intent.getDoubleExtra("lat", -9999.0);
					double lon = intent.getDoubleExtra("lon", -9999.0);
					if (app.routeStore.isValidLatLon(lat, lon)) {
						app.mapControl.moveCamera(lat, lon, false, false);
						app.mapStateHolder.recordLocation(lat, lon);
						// finish() only asks the activity to close, so the edit-middle-point
						// checks and the refreshList call below still run after this.
						finishWithResult();
					}
				}
				boolean editMiddle = intent.getBooleanExtra("editmiddlepoint", false);
				if (editMiddle) {
					int returnType = intent.getIntExtra("returnType", -1);
					int index = intent.getIntExtra("index", -1);
					int point = intent.getIntExtra("point", -1);
					int direction = intent.getIntExtra("direction", -1);
					boolean returnToRouteView = intent.getBooleanExtra(
							"returnToRouteView", false);
					// Missing extras default to -1, so the result is forwarded only when all four
					// values are present and non-negative.
					if (returnType >= 0 && index >= 0 && point >= 0 && direction >= 0) {
						setEditMiddlePointResult(returnType, index, point, direction,
								returnToRouteView);
						finish();
					}
				}
				refreshList();
			}
		}
	}

	/**
	 * Rebuilds the adapter's filterList with the indices of tracks in the current folder whose
	 * name or memo contains the query, ignoring case. For example, the query "Mt" becomes "mt" and
	 * matches a track named "Mt. Fuji". An empty query clears the filter instead. fromSubmit is
	 * true for a confirmed search and also resets the checks and the select button. The method
	 * always returns false.
	 */
	boolean filterRoutes(String query, boolean fromSubmit) {
		if (query.equals("")) {
			routeAdapter.filterList.clear();
			refreshList();
			hideKeyboard();
			return false;
		}
		routeAdapter.filterList.clear();
		String lowerQuery = query.toLowerCase();
		for (int i = 0; i < app.routeStore.tracks.size(); i++) {
			// Only tracks visible in the current folder (parentId) are searched.
			if (!app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)) {
				continue;
			}
			if (app.routeStore.tracks.get(i).name.toLowerCase().contains(lowerQuery)) {
				routeAdapter.filterList.add(new IntWrapper(i));
				// continue stops a track that matches on both name and memo from being added
				// twice.
				continue;
			}
			if (app.routeStore.tracks.get(i).memo.toLowerCase().contains(lowerQuery)) {
				routeAdapter.filterList.add(new IntWrapper(i));
			}
		}
		// A confirmed search starts a fresh selection: the checks are cleared, selectMode goes
		// back to 0 and the select button shows its select-all label again.
		if (fromSubmit) {
			routeAdapter.clearChecked();
			selectMode = 0;
			TextView selectLabel = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem0);
			selectLabel.setText("全選択");
		}
		refreshList();
		hideKeyboard();
		if (fromSubmit && !query.equals("") && routeAdapter.filterList.size() == 0) {
			Toast toast = Toast.makeText(this, "該当するデータはありません", Toast.LENGTH_SHORT);
			// The y offset is the menu bar's height, so the toast appears just below the top bar
			// instead of covering it.
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, onMenuAction.getHeight());
			toast.show();
		}
		return false;
	}

	/**
	 * Hides the soft keyboard and also closes the search history drop-down and clears the search
	 * focus and typing state.
	 */
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view == null) {
			// hideSoftInputFromWindow needs a window token; when nothing has focus a throwaway
			// View is used in its place.
			view = new View(this);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		searchEdit.clearFocus();
		searchController.setDropDownVisible(false);
		searchActive = false;
	}

	/**
	 * Sums statistics over one route (index ≥ 0) or, for index -1, over every selected route
	 * visible in the current folder, and shows the totals in a TrackInfoDialog in route mode.
	 */
	void showSelectionInfo(int index) {
		// Starting accumulator, passed by position to TrackStats; each computeSegmentStats call
		// receives the running totals and returns the updated ones, which are then used for the
		// next track.
		TrackStats totalStats = new TrackStats(
				0L, 0.0, 99999.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				99999.0, 0.0, 0.0);
		ArrayList<TimedIndex> sortedIndices = new ArrayList<>();
		sortedIndices.clear();
		if (index == -1) {
			for (int i = 0; i < app.routeStore.tracks.size(); i++) {
				if (app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)
						&& app.routeStore.tracks.get(i).selected) {
					long time = app.routeStore.tracks.get(i).startTime;
					sortedIndices.add(new TimedIndex(i, time));
				}
			}
			// Sorts by start time in ascending order. Collections.sort is stable, so routes with
			// equal times stay in track-index order.
			Collections.sort(sortedIndices, new Comparator<TimedIndex>() {
				@Override
				public int compare(TimedIndex first, TimedIndex second) {
					if (first.time == second.time) {
						return 0;
					}
					return first.time < second.time ? -1 : 1;
				}
			});
		} else {
			sortedIndices.add(new TimedIndex(index, app.routeStore.tracks.get(index).startTime));
		}
		for (int i = 0; i < sortedIndices.size(); i++) {
			int trackIndex = sortedIndices.get(i).index;
			app.routeStore.ensureLoaded(trackIndex);
			// Index of the last point. A track with no points gives -1 and is skipped, but its
			// points are still unloaded below.
			int pointCount = app.routeStore.tracks.get(trackIndex).points.size() - 1;
			if (pointCount >= 0) {
				totalStats = app.routeStore.computeSegmentStats(
						app.routeStore.tracks.get(trackIndex).points, 0, pointCount, totalStats);
			}
			// Points are released right after use, so only one route's points are held at a time
			// even for a large selection.
			app.routeStore.unloadTrackPoints(trackIndex);
		}

		FragmentManager fm = getFragmentManager();
		TrackInfoDialog dialog = new TrackInfoDialog();
		dialog.routeMode = true;
		dialog.altitude = totalStats.altitude;
		dialog.maxAltitude = totalStats.maxAltitude;
		dialog.minAltitude = totalStats.minAltitude;
		dialog.distance = totalStats.distance;
		dialog.accumulatedDistance = totalStats.accumulatedDistance;
		dialog.duration = totalStats.duration;
		dialog.surfaceDistance = totalStats.surfaceDistance;
		dialog.accumulatedAscent = totalStats.accumulatedAscent;
		dialog.accumulatedDescent = totalStats.accumulatedDescent;
		dialog.averagePace = totalStats.averagePace;
		dialog.averageSpeed = totalStats.averageSpeed;
		dialog.maxSpeed = totalStats.maxSpeed;
		dialog.climbSpeedPlus = totalStats.climbSpeedPlus;
		dialog.climbSpeedMinus = totalStats.climbSpeedMinus;
		dialog.title = "選択範囲の情報";
		dialog.show(fm, "G");
	}

	/**
	 * Drives the select button through selectMode. In mode 2 it fills the range between the two
	 * checked routes and moves to mode 1. Otherwise it checks (mode 0) or unchecks (mode 1) every
	 * route in displayList, then switches between 0 and 1.
	 */
	void toggleSelectAll() {
		TextView label = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem0);
		label.setVisibility(View.VISIBLE);
		if (selectMode == 2) {
			routeAdapter.fillCheckedRange();
			refreshList();
			selectMode = 1;
			label.setText("全解除");
		} else {
			if (selectMode == 0) {
				label.setText("全解除");
			} else {
				label.setText("全選択");
				// When clearing, checkedIds is emptied in one step, while the loop below only
				// clears each track's selected flag.
				routeAdapter.checkedIds.clear();
			}
			// Only displayList is walked, so a filtered search selects or clears just the routes
			// currently shown.
			for (int i = 0; i < routeAdapter.displayList.size(); i++) {
				int routeIndex = routeAdapter.displayList.get(i).value;
				if (selectMode == 0) {
					app.routeStore.tracks.get(routeIndex).selected = true;
					if (!routeAdapter.checkedIds.contains(routeIndex)) {
						routeAdapter.checkedIds.add(routeIndex);
					}
				} else {
					app.routeStore.tracks.get(routeIndex).selected = false;
				}
			}
			// 1 - selectMode swaps 0 and 1: after a select-all, mode 0 becomes 1, so the next tap
			// clears.
			selectMode = 1 - selectMode;
			refreshList();
		}
	}

	/**
	 * Opens the bulk-operation sheet for the checked routes, or an alert when nothing is checked.
	 * The count comes from the adapter's checks, while most actions below walk every track visible
	 * in the current folder that has its selected flag set.
	 */
	void showRouteOperations() {
		final SettingsStore appSettings = SettingsStore.getInstance();
		final Activity activity = this;
		if (routeAdapter.countChecked() == 0) {
			new AlertDialog.Builder(this, R.style.StandardAlertDialog)
					.setTitle("ルート")
					.setMessage("１つも選択されていません。")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else {
			// Clears the single-route highlight and history entries of type 1 before any bulk
			// action runs.
			clearSelectionMarker();
			app.routeStore.historyLog.clearType(1);
			ChoiceDialog sheet = new ChoiceDialog(this, "選択ルートの操作");
			// Works only when exactly two routes are checked: it fills the range between them and
			// then lets updateSelectLabel recompute the select button's mode.
			ValueProvider selectRange = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					if (routeAdapter.countChecked() == 2) {
						routeAdapter.fillCheckedRange();
						refreshList();
						updateSelectLabel();
					} else {
						new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
								.setTitle("２点間を選択")
								.setMessage("範囲の最初と最後の２点のみを選択してから、やり直してください。")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
					}
					return true;
				}
			};
			// Sets every selected route in the folder to shown, saves the track table once after
			// the loop and sets needsRefresh so the caller is told of the change.
			ValueProvider show = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					for (int i = 0; i < app.routeStore.tracks.size(); i++) {
						if (app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)
								&& app.routeStore.tracks.get(i).selected) {
							// The same settings flag and preference save run once for each
							// matching route.
							appSettings.showSky = true;
							routeAdapter.savePreferences();
							app.routeStore.setTrackVisible(i, true);
						}
					}
					app.routeStore.saveTrackTable();
					refreshList();
					routeAdapter.needsRefresh = true;
					return true;
				}
			};
			ValueProvider notShow = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					for (int i = 0; i < app.routeStore.tracks.size(); i++) {
						if (app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)
								&& app.routeStore.tracks.get(i).selected) {
							appSettings.showSky = true;
							routeAdapter.savePreferences();
							app.routeStore.setTrackVisible(i, false);
						}
					}
					app.routeStore.saveTrackTable();
					refreshList();
					routeAdapter.needsRefresh = true;
					return true;
				}
			};
			// Opens a second sheet with one GPX and two KML formats. Each format gathers the
			// selected routes, shows a progress dialog that cannot be cancelled, and shares the
			// file the exporter returns.
			ValueProvider exportLocal = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					ChoiceDialog exportSheet = new ChoiceDialog(activity, "外部への出力");
					ValueProvider gpx = new ValueProvider<Boolean>() {
						@Override
						public Boolean get() {
							FragmentManager fm = getFragmentManager();
							final ProgressDialog pd = new ProgressDialog();
							pd.title = "GPXデータの出力中";
							pd.showCancel = false;
							pd.show(fm, "L");
							pd.setDeterminate();
							GpxExporter generator = new GpxExporter(activity);
							ArrayList<Integer> trackIndices = new ArrayList<>();
							String filename = "";
							int count = 0;
							// filename is overwritten on each match, so it ends up as the
							// sanitized name of the last selected route in index order.
							for (int i = 0; i < app.routeStore.tracks.size(); i++) {
								if (app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)
										&& app.routeStore.tracks.get(i).selected) {
									filename = FileNames.sanitizeFileName(
											app.routeStore.tracks.get(i).name);
									trackIndices.add(i);
									count++;
								}
							}
							// With more than one route a count suffix is appended. For example,
							// three routes where the last is named "B" give "B" + "ほか" + "3" +
							// "個のルートデータ.gpx".
							if (count > 1) {
								filename = filename + "ほか"
										+ String.format(Locale.US, "%d", count) + "個のルートデータ.gpx";
							} else {
								filename = filename + ".gpx";
							}
							generator.export(filename, "", "", trackIndices, 1, false, true,
									pd, new ResultCallback<Uri>() {
								@Override
								public void onResult(Uri uri) {
									// The progress dialog is closed whether or not export
									// succeeded; a null uri shares nothing.
									pd.finish();
									if (uri != null) {
										Intent shareIntent = new Intent(Intent.ACTION_SEND);
										shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										shareIntent.setType("application/gpx");
										shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
										Intent chooser = Intent.createChooser(shareIntent,
												"外部への出力");
										// The chooser is started only if some app can handle the
										// send intent, which avoids launching an intent with no
										// handler.
										if (shareIntent.resolveActivity(getPackageManager()) != null) {
											startActivity(chooser);
										}
									}
								}
							});
							return true;
						}
					};
					ValueProvider kmlTrack = new ValueProvider<Boolean>() {
						@Override
						public Boolean get() {
							FragmentManager fm = getFragmentManager();
							final ProgressDialog pd = new ProgressDialog();
							pd.title = "KMLデータの出力中";
							pd.showCancel = false;
							pd.show(fm, "L");
							pd.setDeterminate();
							KmlExporter generator = new KmlExporter(activity);
							ArrayList<Integer> trackIndices = new ArrayList<>();
							String filename = "";
							int count = 0;
							for (int i = 0; i < app.routeStore.tracks.size(); i++) {
								if (app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)
										&& app.routeStore.tracks.get(i).selected) {
									filename = FileNames.sanitizeFileName(
											app.routeStore.tracks.get(i).name);
									trackIndices.add(i);
									count++;
								}
							}
							if (count > 1) {
								filename = filename + "ほか"
										+ String.format(Locale.US, "%d", count) + "個のルートデータ.kml";
							} else {
								filename = filename + ".kml";
							}
							// The KML track and line variants differ only in the mode value passed
							// here, 3 or 4.
							generator.exportAsync(filename, trackIndices,
									3, pd, new ResultCallback<Uri>() {
										@Override
										public void onResult(Uri uri) {
											pd.finish();
											if (uri != null) {
												Intent shareIntent = new Intent(Intent.ACTION_SEND);
												shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												shareIntent.setType("application/kml");
												shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
												Intent chooser = Intent.createChooser(shareIntent,
														"外部への出力");
												if (shareIntent.resolveActivity(getPackageManager()) != null) {
													startActivity(chooser);
												}
											}
										}
									});
							return true;
						}
					};
					ValueProvider kmlLine = new ValueProvider<Boolean>() {
						@Override
						public Boolean get() {
							FragmentManager fm = getFragmentManager();
							final ProgressDialog pd = new ProgressDialog();
							pd.title = "KMLデータの出力中";
							pd.showCancel = false;
							pd.show(fm, "L");
							pd.setDeterminate();
							KmlExporter generator = new KmlExporter(activity);
							ArrayList<Integer> trackIndices = new ArrayList<>();
							String filename = "";
							int count = 0;
							for (int i = 0; i < app.routeStore.tracks.size(); i++) {
								if (app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)
										&& app.routeStore.tracks.get(i).selected) {
									filename = FileNames.sanitizeFileName(
											app.routeStore.tracks.get(i).name);
									trackIndices.add(i);
									count++;
								}
							}
							if (count > 1) {
								filename = filename + "ほか"
										+ String.format(Locale.US, "%d", count) + "個のルートデータ.kml";
							} else {
								filename = filename + ".kml";
							}
							generator.exportAsync(filename, trackIndices,
									4, pd, new ResultCallback<Uri>() {
										@Override
										public void onResult(Uri uri) {
											pd.finish();
											if (uri != null) {
												Intent shareIntent = new Intent(Intent.ACTION_SEND);
												shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												shareIntent.setType("application/kml");
												shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
												Intent chooser = Intent.createChooser(shareIntent,
														"外部への出力");
												if (shareIntent.resolveActivity(getPackageManager()) != null) {
													startActivity(chooser);
												}
											}
										}
									});
							return true;
						}
					};
					exportSheet.addItem("GPX形式 #推奨", gpx);
					exportSheet.addItem("KML(トラック)形式", kmlTrack);
					exportSheet.addItem("KML(ライン)形式", kmlLine);
					exportSheet.showLocked(activity);
					return true;
				}
			};
			// Collects the selected routes in the current folder and opens the folder view to move
			// them; the reply arrives as request code 5.
			ValueProvider saveRoute = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					ArrayList<Integer> trackIndices = new ArrayList<>();
					for (int i = 0; i < app.routeStore.tracks.size(); i++) {
						if (app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)
								&& app.routeStore.tracks.get(i).selected) {
							// Each route is unchecked before the move, so the adapter does not
							// keep checks for routes that are leaving this folder.
							routeAdapter.removeChecked(i);
							trackIndices.add(i);
						}
					}
					Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
					intent.putExtra("id", 2);
					intent.putExtra("idall", 22);
					intent.putExtra("initfolder", routeAdapter.parentId);
					intent.putExtra("type", 1);
					intent.putExtra("moveitems", trackIndices);
					intent.putExtra("enableshow", true);
					folderMoveLauncher.launch(intent);
					return true;
				}
			};
			// Deletion goes through the adapter's confirmation; needsRefresh is set at once so
			// closing the screen reports a change.
			ValueProvider delete = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					routeAdapter.confirmDeleteChecked();
					routeAdapter.needsRefresh = true;
					return true;
				}
			};
			// Builds a multi-route properties dialog in action 2 mode, with replaceIndexes listing
			// every selected route in the folder.
			ValueProvider properties = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					FragmentManager fm = getFragmentManager();
					RoutePropertiesDialog pe = new RoutePropertiesDialog();
					pe.action = 2;
					for (int i = 0; i < app.routeStore.tracks.size(); i++) {
						if (app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)
								&& app.routeStore.tracks.get(i).selected) {
							pe.replaceIndexes.add(i);
						}
					}
					pe.show(fm, "G");
					return true;
				}
			};
			ValueProvider replaceElevation = new ElevationOverwriteAction(this, this, appSettings);
			// Joining needs at least two checked routes; with fewer, only an alert is shown.
			ValueProvider connect = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					if (routeAdapter.countChecked() < 2) {
						new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
								.setTitle("ルートの接続")
								.setMessage("２つ以上のルートを選択してください。")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
						return true;
					}
					connectRoutes();
					routeAdapter.needsRefresh = true;
					return true;
				}
			};
			ValueProvider info = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					showSelectionInfo(-1);
					return true;
				}
			};
			// The sheet lists items in the order they are added here, which differs from the order
			// in which they are declared above.
			sheet.addItem("２点間を選択", selectRange);
			sheet.addItem("表示に設定", show);
			sheet.addItem("消すに設定", notShow);
			sheet.addItem("外部への出力", exportLocal);
			sheet.addItem("標高データで書き換える", replaceElevation);
			sheet.addItem("ルートの接続", connect);
			sheet.addItem("フォルダへ移動", saveRoute);
			sheet.addItem("削除", delete);
			sheet.addItem("複数プロパティ", properties);
			sheet.addItem("情報表示", info);
			sheet.showLocked(this);
		}
	}

	/**
	 * Opens the action sheet for one route. It is ignored until the adapter's sort is ready, and
	 * it first closes the keyboard, clears the highlight and clears history entries of type 1.
	 */
	void showRouteActions(final int routeIndex) {
		if (!routeAdapter.sortReady) {
			return;
		}
		hideKeyboard();
		clearSelectionMarker();
		app.routeStore.historyLog.clearType(1);
		final Activity activity = this;
		ChoiceDialog sheet = new ChoiceDialog(this, "ルートの操作");
		// Makes the route visible, selects it on the map, saves and redraws, then closes the
		// screen. When the route has points, the first point is returned as a changepos result so
		// the caller can centre on it.
		ValueProvider show = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				app.settings.showSky = true;
				routeAdapter.savePreferences();
				app.routeStore.setTrackVisible(routeIndex, true);
				app.mapControl.selectRouteIndex(routeIndex);
				app.routeStore.saveTrackTable();
				app.mapControl.redrawRouteOverlay();
				app.routeStore.ensureLoaded(routeIndex);
				// A route with no points skips setResultChangePos, so the screen closes without a
				// position result.
				if (app.routeStore.tracks.get(routeIndex).points.size() > 0) {
					setResultChangePos(app.routeStore.tracks.get(routeIndex).points.get(0).latitude,
							app.routeStore.tracks.get(routeIndex).points.get(0).longitude, routeIndex);
				}
				app.routeStore.unloadTrackPoints(routeIndex);
				finish();
				return true;
			}
		};
		ValueProvider notShow = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				// Only the shown/hidden state changes, so notifyDataSetChanged is enough and a
				// full refreshList is not run.
				app.routeStore.setTrackVisible(routeIndex, false);
				app.routeStore.saveTrackTable();
				app.mapControl.redrawRouteOverlay();
				routeAdapter.notifyDataSetChanged();
				return true;
			}
		};
		ValueProvider startNavi = new NaviStartAction(this, this, routeIndex);
		ValueProvider props = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				FragmentManager fm = getFragmentManager();
				TrackPropertyDialog pe = new TrackPropertyDialog();
				// The dialog edits a copy made by cloneTrackForSave, and replaceIndex tells it
				// which track to replace when saving.
				pe.props = app.routeStore.cloneTrackForSave(app.routeStore.tracks.get(routeIndex));
				pe.flags = 2;
				pe.replaceIndex = routeIndex;
				pe.show(fm, "G");
				return true;
			}
		};
		ValueProvider noAction = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				return true;
			}
		};
		ValueProvider export = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				ChoiceDialog exportSheet = new ChoiceDialog(activity, "外部への出力");
				// Unlike the bulk export, a single route's GPX is built synchronously in memory
				// and turned into a share uri, with no progress dialog.
				ValueProvider gpx = new ValueProvider<Boolean>() {
					@Override
					public Boolean get() {
						GpxExporter gpxHelper = new GpxExporter(activity);
						app.routeStore.ensureLoaded(routeIndex);
						// Points are loaded only for building the text; the name used for the file
						// is read after unloading.
						String xml = gpxHelper.buildGpx(
								app.routeStore.tracks.get(routeIndex), 1, false);
						app.routeStore.unloadTrackPoints(routeIndex);
						String filename = FileNames.sanitizeFileName(
								app.routeStore.tracks.get(routeIndex).name + ".gpx");
						Uri uri = gpxHelper.createShareUri(filename, xml);
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareIntent.setType("application/gpx");
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						Intent chooser = Intent.createChooser(shareIntent, "外部への出力");
						if (shareIntent.resolveActivity(getPackageManager()) != null) {
							startActivity(chooser);
						}
						return true;
					}
				};
				ValueProvider kmlTrack = new ValueProvider<Boolean>() {
					@Override
					public Boolean get() {
						KmlExporter kmlHelper = new KmlExporter(activity);
						app.routeStore.ensureLoaded(routeIndex);
						// The gx:Track form; the line variant below uses trackToPlacemark instead.
						// Both pass through trackToPointsFolder and wrapRoutes.
						String routes = kmlHelper.trackToGxTrack(
								app.routeStore.tracks.get(routeIndex));
						String xml = kmlHelper.trackToPointsFolder(
								app.routeStore.tracks.get(routeIndex), routes);
						app.routeStore.unloadTrackPoints(routeIndex);
						xml = kmlHelper.wrapRoutes(xml);
						String filename = FileNames.sanitizeFileName(
								app.routeStore.tracks.get(routeIndex).name + ".kml");
						Uri uri = kmlHelper.createShareUri(filename, xml);
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareIntent.setType("application/kml");
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						Intent chooser = Intent.createChooser(shareIntent, "外部への出力");
						if (shareIntent.resolveActivity(getPackageManager()) != null) {
							startActivity(chooser);
						}
						return true;
					}
				};
				ValueProvider kmlLine = new ValueProvider<Boolean>() {
					@Override
					public Boolean get() {
						KmlExporter kmlHelper = new KmlExporter(activity);
						app.routeStore.ensureLoaded(routeIndex);
						String routes = kmlHelper.trackToPlacemark(
								app.routeStore.tracks.get(routeIndex));
						String xml = kmlHelper.trackToPointsFolder(
								app.routeStore.tracks.get(routeIndex), routes);
						app.routeStore.unloadTrackPoints(routeIndex);
						xml = kmlHelper.wrapRoutes(xml);
						String filename = FileNames.sanitizeFileName(
								app.routeStore.tracks.get(routeIndex).name + ".kml");
						Uri uri = kmlHelper.createShareUri(filename, xml);
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareIntent.setType("application/kml");
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						Intent chooser = Intent.createChooser(shareIntent, "外部への出力");
						if (shareIntent.resolveActivity(getPackageManager()) != null) {
							startActivity(chooser);
						}
						return true;
					}
				};
				exportSheet.addItem("GPX形式 #推奨", gpx);
				exportSheet.addItem("KML(トラック)形式", kmlTrack);
				exportSheet.addItem("KML(ライン)形式", kmlLine);
				exportSheet.showLocked(activity);
				return true;
			}
		};
		// Moves one route: it is unchecked and sent under the single-item key "moveitem", while
		// the bulk version uses "moveitems".
		ValueProvider move = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.removeChecked(routeIndex);
				Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
				intent.putExtra("id", 2);
				intent.putExtra("idall", 22);
				intent.putExtra("initfolder", routeAdapter.parentId);
				intent.putExtra("type", 1);
				intent.putExtra("moveitem", routeIndex);
				intent.putExtra("enableshow", true);
				folderMoveLauncher.launch(intent);
				return true;
			}
		};
		ValueProvider delete = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.confirmDelete(routeIndex);
				return true;
			}
		};
		// These menu entries are separate ValueProvider classes that receive this activity twice
		// and the route index.
		ValueProvider convert = new RouteConvertMenuTask(this, this, routeIndex);
		ValueProvider copy = new CopyRouteTask(this, this, routeIndex);
		ValueProvider graph = new GraphEditMenuTask(this, this, routeIndex);
		ValueProvider reverse = new ReverseRouteTask(this, this, routeIndex);
		ValueProvider info = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				showSelectionInfo(routeIndex);
				return true;
			}
		};
		ValueProvider cancel = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				return true;
			}
		};
		sheet.addItem("表示", show);
		sheet.addItem("消す", notShow);
		sheet.addItem("プロパティ", props);
		sheet.addItem("ルートナビ", startNavi);
		sheet.addItem("グラフとデータ編集　＞", graph);
		sheet.addItem("外部への出力", export);
		sheet.addItem("変換　＞", convert);
		sheet.addItem("逆順のルート作成", reverse);
		sheet.addItem("コピー", copy);
		sheet.addItem("フォルダへ移動", move);
		sheet.addItem("情報表示", info);
		sheet.addItem("削除", delete);
		sheet.showLocked(this);
	}

	/**
	 * Flips between ascending and descending order, refreshes the list and the arrow label, and
	 * saves the choice through the adapter.
	 */
	void toggleDisplayMode() {
		routeAdapter.sortDescending = !routeAdapter.sortDescending;
		refreshList();
		updateMenuLabels();
		routeAdapter.savePreferences();
	}

	/**
	 * Each entry sets sortType to one of the adapter's sort constants, refreshes the list and
	 * updates the top-bar labels.
	 */
	void showSortMenu() {
		ChoiceDialog sheet = new ChoiceDialog(this, "並べ替え");
		ValueProvider sortByTime = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByTime;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortByUpdate = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByUpdateTime;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortByName = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByName;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortByMemo = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByMemo;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortByColor = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByColor;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortBySize = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortBySize;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortByDistance = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByDistance;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortByDuration = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByDuration;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortByRating = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByRating;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortByCurrent = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByCurrentPosition;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		ValueProvider sortByCenter = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				routeAdapter.sortType = routeAdapter.sortByCenter;
				refreshList();
				updateMenuLabels();
				return true;
			}
		};
		sheet.addItem("時刻", sortByTime);
		sheet.addItem("名前", sortByName);
		sheet.addItem("備考", sortByMemo);
		sheet.addItem("線色", sortByColor);
		sheet.addItem("サイズ", sortBySize);
		sheet.addItem("距離", sortByDistance);
		sheet.addItem("タイム", sortByDuration);
		sheet.addItem("レート", sortByRating);
		sheet.addItem("現在位置からの距離", sortByCurrent);
		sheet.addItem("中心からの距離", sortByCenter);
		sheet.addItem("更新日時", sortByUpdate);
		sheet.showLocked(this);
	}

	/**
	 * Shows a folder chosen from the folder view: it sets parentId, clears the checks, refreshes
	 * and saves. Unlike switchFolder it does not clear the search itself; its only caller here
	 * does that first.
	 */
	void openFolder(int folder) {
		routeAdapter.parentId = folder;
		routeAdapter.clearChecked();
		refreshList();
		folderView.clearItems();
		folderView.populate(folder, 1);
		routeAdapter.savePreferences();
	}

	/**
	 * Full folder change: it clears the checks and search text, reloads the list and folder strip,
	 * and saves parentId through savePreferences.
	 */
	void switchFolder(int folder) {
		routeAdapter.parentId = folder;
		routeAdapter.clearChecked();
		clearSearch();
		refreshList();
		folderView.clearItems();
		folderView.populate(routeAdapter.parentId, 1);
		folderView.invalidate();
		routeAdapter.savePreferences();
	}

	/**
	 * Passes a middle-point edit request on to the caller as an OK result; the caller here
	 * finishes right after.
	 */
	void setEditMiddlePointResult(int returnType, int index, int point,
								  int direction, boolean returnToRouteView) {
		Intent result = new Intent();
		result.putExtra("editmiddlepoint", true);
		result.putExtra("returnType", returnType);
		result.putExtra("index", index);
		result.putExtra("point", point);
		result.putExtra("direction", direction);
		result.putExtra("returnToRouteView", returnToRouteView);
		setResult(RESULT_OK, result);
	}

	/**
	 * Only sets the result and does not finish. The flag is stored under the all-lowercase key
	 * "returntorouteview", so a reader must match it exactly.
	 */
	void setMoveToGraphResult(int index, boolean returnToRouteView) {
		Intent result = new Intent();
		result.putExtra("movetograph", true);
		result.putExtra("returntorouteview", returnToRouteView);
		result.putExtra("index", index);
		setResult(RESULT_OK, result);
	}

	/**
	 * Sets the result and closes the screen at once.
	 */
	void setRoutePointManagerResult(int index) {
		Intent result = new Intent();
		result.putExtra("routepointmanager", true);
		result.putExtra("index", index);
		result.putExtra("returnToRouteView", true);
		setResult(RESULT_OK, result);
		finish();
	}

	void setStartNaviResult(int index) {
		Intent result = new Intent();
		result.putExtra("startnavi", true);
		result.putExtra("index", index);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Re-runs the current search text without treating it as a confirmed search, so the checks and
	 * select mode are kept.
	 */
	void applySearchText() {
		String query = searchEdit.getText().toString();
		filterRoutes(query, false);
	}

	void refreshAfterChange() {
		refreshList();
		app.mapControl.redrawRouteOverlay();
	}

	/**
	 * Rebuilds the adapter's rows and the folder strip. For the current-position, center and
	 * update-time sorts the list is not notified here; any redraw for them is left to the adapter.
	 */
	void refreshList() {
		routeAdapter.refreshList();
		int syncType = routeAdapter.sortType;
		if (syncType != routeAdapter.sortByCurrentPosition
				&& syncType != routeAdapter.sortByCenter
				&& syncType != routeAdapter.sortByUpdateTime) {
			routeAdapter.notifyDataSetChanged();
		}
		folderView.clearItems();
		folderView.populate(routeAdapter.parentId, 1);
		folderView.invalidate();
	}

	/**
	 * Asks routeStore to reverse a route; the callback shows a completion dialog and refreshes the
	 * list and map overlay. It uses a local app reference that shadows the field.
	 */
	void createReverseRoute(final int index) {
		final SuperDemApplication app = (SuperDemApplication) getApplication();
		final android.content.Context context = this;
		ValueProvider complete = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				new AlertDialog.Builder(context, R.style.StandardAlertDialog)
						.setTitle("作成完了")
						.setMessage("逆順を作成しました。")
						.setPositiveButton("OK", null)
						.show();
				app.mapControl.redrawRouteOverlay();
				refreshAfterChange();
				return true;
			}
		};
		app.routeStore.reverseTrack(index, complete);
	}

	/**
	 * Rewrites elevations for one route, or for index -1 for every selected route visible in the
	 * current folder. The index list is fixed before the asynchronous update starts.
	 */
	void overwriteAltitude(int index) {
		final ArrayList<Integer> trackIndices = new ArrayList<>();
		if (index != -1) {
			trackIndices.add(index);
		} else {
			for (int i = 0; i < app.routeStore.tracks.size(); i++) {
				if (app.routeStore.isTrackVisible(i, routeAdapter.parentId, 1)
						&& app.routeStore.tracks.get(i).selected) {
					trackIndices.add(i);
				}
			}
		}
		final android.content.Context context = this;
		ValueProvider complete = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				// For each rewritten track: speeds are recomputed from the new points, then stats
				// are updated, then the file is saved and the points unloaded, in that order.
				for (int i = 0; i < trackIndices.size(); i++) {
					app.routeStore.computeSpeeds(
							app.routeStore.tracks.get(trackIndices.get(i)).points);
					app.routeStore.updateTrackStats(
							app.routeStore.tracks.get(trackIndices.get(i)));
					app.routeStore.saveTrackFile(trackIndices.get(i));
					app.routeStore.unloadTrackPoints(trackIndices.get(i));
				}
				new AlertDialog.Builder(context, R.style.StandardAlertDialog)
						.setTitle("書き換え完了")
						.setMessage("標高値を書き換えました。")
						.setPositiveButton("OK", null)
						.show();
				return true;
			}
		};
		app.routeStore.updateElevations(trackIndices, complete);
	}

	/**
	 * Scrolls to and highlights a route. Before the sort is ready the request is stored in the
	 * adapter to be applied later. When readOnly is true, the delete confirmation for that route
	 * is opened 700 ms afterwards.
	 */
	void scrollToRoute(final int index, boolean readOnly) {
		if (!routeAdapter.sortReady) {
			// The list is not ready yet; the adapter applies this later.
			routeAdapter.pendingScrollIndex = index;
			routeAdapter.pendingScrollTop = readOnly;
			return;
		}
		// Routes not visible in the current folder are ignored, since they have no row to scroll
		// to.
		if (!app.routeStore.isTrackVisible(index, routeAdapter.parentId, 1)) {
			return;
		}
		// The search header counts as a list row, so the header count is added to turn the adapter
		// position into a ListView position.
		routeList.setSelection(routeAdapter.indexOfRoute(index) + routeList.getHeaderViewsCount());
		routeAdapter.highlightedRouteId = index;
		if (readOnly) {
			// Called on the UI thread, so this Handler posts to the main looper; the inner post
			// runs the confirmation on the main looper as well.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							routeAdapter.confirmDelete(index);
						}
					});
				}
			}, 700);
		}
	}

	void updateMenuLabels() {
		onMenuAction = (MenuBar) findViewById(R.id.menubarRoute);
		TextView primaryLabel = (TextView) onMenuAction.findViewById(R.id.menuBarItem1);
		primaryLabel.setVisibility(View.VISIBLE);
		TextView arrowLabel = (TextView) onMenuAction.findViewById(R.id.menuBarItem2);
		arrowLabel.setVisibility(View.VISIBLE);
		// sortType is used as an index into sortLabels, so it must be a valid position there; the
		// arrow at index 0 is shown for descending order.
		primaryLabel.setText(routeAdapter.sortLabels[routeAdapter.sortType]);
		arrowLabel.setText(routeAdapter.sortDescending
				? routeAdapter.sortArrows[0] : routeAdapter.sortArrows[1]);
	}

	/**
	 * Order matters here: selectMode is restored before the select label is set, the adapter is
	 * built before the listeners that use it, saved checks are put in place before setAdapter, and
	 * the search header needs routeList.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			selectMode = savedInstanceState.getInt("toggleSelect");
		}
		setContentView(R.layout.activity_route);
		// Resets the shared showing flags of both property dialogs when the screen is created.
		TrackPropertyDialog.showing.set(false);
		RoutePropertiesDialog.showing.set(false);
		handler = new Handler();
		app = (SuperDemApplication) getApplication();
		onMenuAction = (MenuBar) findViewById(R.id.menubarRoute);
		onMenuAction.setTitle("ルート一覧");
		onMenuAction.setListener(new MenuBarListener() {
			@Override
			public void onSelectionChanged(int section, int item) {
				if (!routeAdapter.sortReady) {
					return;
				}
				hideKeyboard();
				// Top bar items: 0 closes with a result, 1 opens the sort menu, 2 flips the order.
				if (item == 0) {
					finishWithResult();
				} else if (item == 1) {
					showSortMenu();
				} else if (item == 2) {
					toggleDisplayMode();
				}
			}
		});

		bottomMenuBar = (MenuBottomBar) findViewById(R.id.menubottombarRoute);
		TextView selectLabel = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem0);
		selectLabel.setVisibility(View.VISIBLE);
		// The label matches the restored selectMode: 1 shows clear-all, 2 shows the two-point
		// label, anything else shows select-all.
		selectLabel.setText(selectMode == 1 ? "全解除" : selectMode == 2 ? "２点間" : "全選択");
		TextView editLabel = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem1);
		editLabel.setVisibility(View.VISIBLE);
		editLabel.setText("選択メニュー");
		bottomMenuBar.setListener(new RangeChangeListener() {
			@Override
			public void onBarItemClick(int menuType, int itemIndex) {
				if (!routeAdapter.sortReady) {
					return;
				}
				hideKeyboard();
				// itemIndex carries which bottom item was tapped: 0 is the select button (item 0) and
				// 1 is the selection menu (item 1).
				if (itemIndex == 0) {
					toggleSelectAll();
				} else if (itemIndex == 1) {
					showRouteOperations();
				}
			}
		});

		folderView = (GPSFolderSmallView) findViewById(R.id.routeviewFolder);
		folderView.app = app;
		routeList = (ListView) findViewById(R.id.routeviewList);

		routeList.setFastScrollEnabled(true);
		routeList.setFastScrollAlwaysVisible(true);

		// The second argument tells the adapter whether the screen is being restored from saved
		// state.
		routeAdapter = new RouteListAdapter(this, savedInstanceState != null);
		routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long routeId) {
			}
		});

		if (savedInstanceState != null) {
			// A saved bundle without the "number" list gives null, which is replaced by an empty
			// list so later checks work.
			routeAdapter.checkedIds = savedInstanceState.getIntegerArrayList("number");
			if (routeAdapter.checkedIds == null) {
				routeAdapter.checkedIds = new ArrayList<>();
			}
		}
		routeList.setAdapter(routeAdapter);

		folderView.populate(routeAdapter.parentId, 1);
		folderView.setListener(new ProgressListener() {
			@Override
			public void onFolderButtonClick() {
				if (!routeAdapter.sortReady) {
					return;
				}
				hideKeyboard();
				// The folder button opens the full folder view with the current folder
				// preselected; its reply comes back as request code 5.
				Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
				intent.putExtra("id", 2);
				intent.putExtra("idall", 22);
				intent.putExtra("initfolder", routeAdapter.parentId);
				intent.putExtra("enableshow", true);
				intent.putExtra("type", 1);
				folderMoveLauncher.launch(intent);
			}

			@Override
			public void onFolderClick(int folderId) {
				if (!routeAdapter.sortReady) {
					return;
				}
				hideKeyboard();
				switchFolder(folderId);
			}
		});

		setupSearchHeader();
		updateMenuLabels();

		// The caller can pass "selected" to scroll to a route and "anddelete" to open its delete
		// confirmation as well.
		Intent intent = getIntent();
		int selected = intent.getIntExtra("selected", -1);
		boolean readOnly = intent.getBooleanExtra("anddelete", false);
		if (selected != -1) {
			scrollToRoute(selected, readOnly);
		}
	}

	/**
	 * Back goes through finishWithResult so the caller gets the changerte or empty result; while
	 * the sort is not ready, finishWithResult does nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Saves selectMode and checkedIds under the keys that onCreate reads back, and saves the
	 * adapter's preferences.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("toggleSelect", selectMode);
		outState.putIntegerArrayList("number", routeAdapter.checkedIds);
		routeAdapter.savePreferences();
	}

	/**
	 * The adapter's sort thread is stopped before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		routeAdapter.quitSortThread();
		super.onDestroy();
	}

	/**
	 * An OK result with no extras, for closing without changes.
	 */
	void setEmptyResult() {
		Intent result = new Intent();
		setResult(RESULT_OK, result);
	}

	/**
	 * smartviewindex is added only for a real route index, so -1 leaves the result with just the
	 * position.
	 */
	void setResultChangePos(double lat, double lon, int index) {
		Intent result = new Intent();
		result.putExtra("changepos", true);
		result.putExtra("lat", lat);
		result.putExtra("lon", lon);
		if (index != -1) {
			result.putExtra("smartviewindex", index);
		}
		setResult(RESULT_OK, result);
	}

	/**
	 * Moves the select button into two-point mode when exactly two routes are checked. Leaving
	 * mode 2 with any other count resets it to 0; for example, three checks while in mode 2 give
	 * mode 0 and the select-all label.
	 */
	void updateSelectLabel() {
		TextView label = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem0);
		if (routeAdapter.countChecked() == 2) {
			selectMode = 2;
			label.setText("２点間");
		} else if (selectMode == 2) {
			selectMode = 0;
			label.setText("全選択");
		}
	}

	/**
	 * Clears the filter and the text but does not refresh the list; callers refresh afterwards.
	 */
	void clearSearch() {
		routeAdapter.filterList.clear();
		searchEdit.setText("");
		searchActive = false;
	}

	/**
	 * -1 means no route is highlighted; notifying the adapter redraws the rows without the marker.
	 */
	void clearSelectionMarker() {
		routeAdapter.highlightedRouteId = -1;
		routeAdapter.notifyDataSetChanged();
	}

	/**
	 * Property dialogs report here; for action 2 the current search is re-applied so edited names
	 * or memos are filtered again.
	 */
	@Override
	public void onAction(Track props, int action) {
		SuperDemApplication app = (SuperDemApplication) getApplication();
		if (action == 2) {
			applySearchText();
		}
	}

	/**
	 * Closes the screen only once the sort is ready, reporting "changerte" when any action set
	 * needsRefresh. History entries of type 1 are cleared in both cases.
	 */
	void finishWithResult() {
		if (!routeAdapter.sortReady) {
			return;
		}
		if (routeAdapter.needsRefresh) {
			Intent intent = new Intent();
			intent.putExtra("changerte", true);
			setResult(RESULT_OK, intent);
		} else {
			setEmptyResult();
		}
		app.routeStore.historyLog.clearType(1);
		finish();
	}

	/**
	 * Asks for confirmation before joining the checked routes. joinTracks receives checkedIds in
	 * the order they were checked, and on success returns the new track's index for naming.
	 */
	void connectRoutes() {
		final Activity activity = this;
		int count = routeAdapter.countChecked();
		if (count > 0) {
			String message = String.format(Locale.US, "%d", count)
					+ "個のルートを接続します。\nもとのルートは残したまま新しいルートを作成します。";
			ChoiceDialog sheet = new ChoiceDialog(this, message);
			ValueProvider execute = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					int newIndex = app.routeStore.joinTracks(routeAdapter.checkedIds);
					if (newIndex >= 0) {
						FragmentManager fm = getFragmentManager();
						TrackPropertyDialog pe = new TrackPropertyDialog();
						pe.props = app.routeStore.cloneTrackForSave(
								app.routeStore.tracks.get(newIndex));
						pe.loadDefaultFolder(activity);
						pe.flags = 2;
						pe.replaceIndex = newIndex;
						// cancelShouldRemove is set so that cancelling the naming dialog removes
						// the newly joined route.
						pe.cancelShouldRemove = true;
						pe.title = "接続後のルート名を設定";
						pe.show(fm, "G");
					}
					return true;
				}
			};
			ValueProvider cancel = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					return true;
				}
			};
			sheet.addItem("選択した順に接続", execute);
			sheet.addItem("キャンセル", cancel);
			sheet.show();
		}
	}

	/**
	 * Copies a route and opens the naming dialog on the copy; a negative index from copyTrack
	 * means nothing was created and no dialog is shown.
	 */
	void copyRoute(int index) {
		int newIndex = app.routeStore.copyTrack(index);
		if (newIndex >= 0) {
			FragmentManager fm = getFragmentManager();
			TrackPropertyDialog pe = new TrackPropertyDialog();
			pe.props = app.routeStore.cloneTrackForSave(app.routeStore.tracks.get(newIndex));
			pe.loadDefaultFolder(this);
			pe.flags = 2;
			pe.replaceIndex = newIndex;
			pe.cancelShouldRemove = true;
			pe.title = "コピー後のルート名を設定";
			pe.show(fm, "G");
		}
	}

	/**
	 * Builds the search header as the list's first row and wires the text box, clear button and
	 * history popup to filterRoutes.
	 */
	void setupSearchHeader() {
		RelativeLayout header = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.searchtableheader_layout, null);
		searchEdit = (EditText) header.findViewById(R.id.searchheaderEditText);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setHint("名前や備考を検索");
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter on key-down submits the search as confirmed, stores the text in the
				// history and closes the drop-down; returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					filterRoutes(searchEdit.getText().toString(), true);
					searchController.addHistory(searchEdit.getText().toString());
					searchController.setDropDownVisible(false);
					searchEdit.clearFocus();
					searchActive = false;
					return true;
				}
				return false;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit marks the search as active and hides the history drop-down while the
				// user types.
				searchActive = true;
				searchController.setDropDownVisible(false);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchClearButton = (Button) header.findViewById(R.id.searchheaderClear);
		searchClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the search resets the filter and refreshes at once; the checks and
				// selectMode are left as they are.
				searchEdit.setText("");
				searchController.setDropDownVisible(false);
				routeAdapter.filterList.clear();
				refreshList();
				searchEdit.clearFocus();
				searchActive = false;
			}
		});
		searchController = new HistoryPopup(this, searchEdit, searchEdit, "RouteViewActivity");
		// A choice from the history popup runs filterRoutes, with the flag the popup passes
		// deciding whether it counts as a confirmed search.
		searchController.setListener(new FileListener() {
			@Override
			public void onFileResult(String path, boolean filtered) {
				filterRoutes(path, filtered);
				searchController.setDropDownVisible(false);
				searchEdit.clearFocus();
				searchActive = false;
			}
		});
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The history drop-down opens on focus only when the user is not already typing.
				if (hasFocus && !searchActive) {
					searchController.setDropDownVisible(true);
				}
			}
		});
		// Adding the header shifts every list position by one, which scrollToRoute allows for.
		routeList.addHeaderView(header);
	}

	/**
	 * Reopens the folder view to move a folder, sending its id under "movefolder"; the reply again
	 * arrives as request code 5.
	 */
	void openMoveFolder(int folder) {
		Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
		intent.putExtra("id", 2);
		intent.putExtra("idall", 22);
		intent.putExtra("initfolder", routeAdapter.parentId);
		intent.putExtra("type", 1);
		intent.putExtra("enableshow", true);
		intent.putExtra("movefolder", folder);
		folderMoveLauncher.launch(intent);
	}
}
