/*
 * Shows the panorama held in the application's shared panoramaRenderer and lets the user pan it,
 * change the viewing angle, shift the view left or right, step the observation time, save it,
 * share it as a PNG, or leave for another screen. A regeneration always goes through
 * startPanoramaGeneration. That method opens a progress dialog and installs a progress listener.
 * The listener's callbacks close the dialog and centre panoramaView once the renderer reports that
 * it is done. When renderState is 2, actions here either show the wait dialog about creation in
 * progress, or cancel the render and continue from the cancel callback. Each exit path in this
 * class builds a result Intent with a flag such as startpanorama, startprofile, startedit or
 * normalend, then calls closeWithResult.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * パノラマ展望図の表示画面
 */
public class PanoramaViewActivity extends AppCompatActivity
        implements LocationObserver, TripleIntCallback, TripleListener, PaperPropListener, PositionListener,
	DateListener, DateTimeListener, PickerListener	{
	private SettingsStore preferences = SettingsStore.getInstance();
	/**
	 * Application object, assigned in onCreate. The renderer, the place lists and the name
	 * database are all reached through it, so every method here relies on onCreate having run
	 * first.
	 */
	private SuperDemApplication app = null;
	private MenuBar topMenuBar = null;
	private MenuBottomBar bottomMenuBar = null;
	/**
	 * Drawing surface for the panorama. Its scrollX is the left edge in panorama pixels, and
	 * several methods below set it when a render finishes or the azimuth is reset.
	 */
	private com.cyratix.superdem.PanoramaView panoramaView = null;
	private PanoramaWidgetCompass compassWidget = null;
	private PanoramaWidgetAngleBar angleBarWidget = null;
	private PanoramaWidgetInfo infoWidget = null;
	private PanoramaWidgetShift shiftLeftWidget = null;
	private PanoramaWidgetShift shiftRightWidget = null;
	private PanoramaWidgetAstro astroWidget = null;
	private PanoramaWidgetTime timeWidget = null;
	/**
	 * Date and time dialog opened from the time widget; onDateChanged sets it back to null once
	 * the chosen date has been applied.
	 */
	private DateTimeDialog dateTimeDialog = null;
	private PanoramaWidgetMoveTimeOnOff moveUpWidget = null;
	private PanoramaWidgetMoveTimeOnOff moveDownWidget = null;
	private TextView logoText = null;
	/**
	 * Progress dialog for the current generation. It is set to null whenever it is closed or
	 * cancelled. Every callback checks it for null first, so progress or completion calls that
	 * arrive after closing are skipped.
	 */
	private ProgressDialog progressDialog = null;
	private UnitFormatter unitFormatter = UnitFormatter.getInstance();
	/**
	 * Heading source. onCreate resumes listening, onResume starts it with this activity and
	 * onPause stops it, so updates only arrive while the screen is in front.
	 */
	HeadingSensor sensors;
	/**
	 * Bottom menu layout id. It becomes 40 once a generation starts; otherwise it is 39 when the
	 * renderer phase is 1 and 37 for any other phase. It is saved with the instance state, and
	 * only the value 40 is kept across a recreation.
	 */
	private int menuType = 37;
	@Override
	public void onDateTimeSet(Fragment fmt, int year, int month, int day) {
		// A null fragment is ignored. A non-null one must be a DateTimeDialog, or the cast below
		// throws.
		if (fmt != null) {
			Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
			DateTimeDialog dlg = (DateTimeDialog) fmt;
			cal.setTime(dlg.date);
			// The month goes straight into Calendar.set, which counts January as 0.
			cal.set(year, month, day, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			dlg.date = cal.getTime();
			dlg.updateDateTimeText();
		}
	}
	/**
	 * Reached from the save slot of menu 37. While renderState is 2 it only shows the wait dialog;
	 * otherwise it goes on to the save confirmation.
	 */
	void confirmExit() {
		if ((app.panoramaRenderer != null) && (app.panoramaRenderer.renderState == 2)) {
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, R.style.StandardAlertDialog);
			alertDlg.setTitle("パノラマ展望図の作成中");
			alertDlg.setMessage("パノラマ展望図を作成中です。作成が終了するまでお待ちください。");
			alertDlg.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			alertDlg.show();
		} else {
			confirmSavePanorama();
		}
	}
	/**
	 * Builds the check that the renderer obtains through the progress listener's getState. When
	 * renderState is 1 it closes the progress dialog, then starts runRenderAsync and centres the
	 * view unless the render was cancelled. The provider returns true in every branch.
	 */
	ValueProvider<Boolean> buildReadyCheck() {
		SuperDemApplication innerApp = (SuperDemApplication) getApplication();
		return new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				if ((innerApp.panoramaRenderer != null) && (innerApp.panoramaRenderer.renderState == 1)) {
					if (progressDialog != null) {
						progressDialog.finish();
						progressDialog = null;
					}
					if (innerApp.panoramaRenderer != null && innerApp.panoramaRenderer.cancelled) {
						return true;
					} else {
						if (innerApp.panoramaRenderer != null) {
							ValueProvider<Boolean> contextAction = new ValueProvider<Boolean>() {
								@Override
								public Boolean get() {
									return true;
								}
							};
							innerApp.panoramaRenderer.runRenderAsync(contextAction);
							// Centres the view on the middle of the panorama. With panoWidth 3600
							// and a view 1000 wide, scrollX becomes 1800 - 500 = 1300, so pixel
							// 1800 sits at the view centre.
							panoramaView.scrollX = innerApp.panoramaRenderer.panoWidth / 2.0 - panoramaView.getWidth() / 2.0;
							panoramaView.clearSelection();
							panoramaView.syncWithScene();
						}
					}
					return true;
				} else {								// 計算中
					return true;
				}
			}
		};
	}
	/**
	 * Used by the angle button when sourceMode is not 0. If renderState is 2, the render is
	 * cancelled first and resetAzimuth runs from the cancel callback, not while the renderer is
	 * still busy.
	 */
	@Override
	public void stop() {
		if (app.panoramaRenderer.renderState == 2) {
			ValueProvider<Boolean> contextAction = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					resetAzimuth();
					return true;
				}
			};
			app.panoramaRenderer.cancelRender(contextAction);
		} else {
			resetAzimuth();
		}
	}
	/**
	 * type 0 picks from nameDatabase landmarks (kind 0) or waypointStore waypoints (kind 1); any
	 * other type picks from panoramas landmarks or celestials. An out-of-range index returns
	 * nothing and the screen stays open.
	 */
	void returnSelectedPlace(int type, int kind, int index) {
		// 選択した地点でパノラマ作成を始めるよう呼び出し元へ返す
		if (type == 0) {
			if (kind == 0) {
				if ((index >= 0) && (index < app.nameDatabase.landmarks.size())) {
					// The caller reads startpanorama plus the place's name, latitude, longitude
					// and altitude; the other three branches send the same five extras from their
					// own list.
					Intent returnIntent = new Intent();
					returnIntent.putExtra("startpanorama", true);
					returnIntent.putExtra("name", app.nameDatabase.landmarks.get(index).name);
					returnIntent.putExtra("lat", app.nameDatabase.landmarks.get(index).latitude);
					returnIntent.putExtra("lon", app.nameDatabase.landmarks.get(index).longitude);
					returnIntent.putExtra("alt", app.nameDatabase.landmarks.get(index).altitude);
					setResult(RESULT_OK, returnIntent);
					closeWithResult();
				}
			} else if (kind == 1) {
				if ((index >= 0) && (index < app.waypointStore.waypoints.size())) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("startpanorama", true);
					returnIntent.putExtra("name", app.waypointStore.waypoints.get(index).name);
					returnIntent.putExtra("lat", app.waypointStore.waypoints.get(index).latitude);
					returnIntent.putExtra("lon", app.waypointStore.waypoints.get(index).longitude);
					returnIntent.putExtra("alt", app.waypointStore.waypoints.get(index).altitude);
					setResult(RESULT_OK, returnIntent);
					closeWithResult();
				}
			}
		} else {
			if (kind == 0) {
				if ((index >= 0) && (index < app.panoramas.landmarks.size())) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("startpanorama", true);
					returnIntent.putExtra("name", app.panoramas.landmarks.get(index).name);
					returnIntent.putExtra("lat", app.panoramas.landmarks.get(index).latitude);
					returnIntent.putExtra("lon", app.panoramas.landmarks.get(index).longitude);
					returnIntent.putExtra("alt", app.panoramas.landmarks.get(index).altitude);
					setResult(RESULT_OK, returnIntent);
					closeWithResult();
				}
			} else if (kind == 1) {
				if ((index >= 0) && (index < app.panoramas.celestials.size())) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("startpanorama", true);
					returnIntent.putExtra("name", app.panoramas.celestials.get(index).name);
					returnIntent.putExtra("lat", app.panoramas.celestials.get(index).latitude);
					returnIntent.putExtra("lon", app.panoramas.celestials.get(index).longitude);
					returnIntent.putExtra("alt", app.panoramas.celestials.get(index).altitude);
					setResult(RESULT_OK, returnIntent);
					closeWithResult();
				}
			}
		}
	}
	/**
	 * Asks whether to save the current panorama. Answering no just closes the dialog. The comment
	 * inside the yes handler covers the case with no saved slot.
	 */
	void confirmSavePanorama() {
		// Kept so the nested success dialog can use the activity as its context from inside the
		// listener.
		final PanoramaViewActivity innerActivity = this;
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, R.style.StandardAlertDialog);
		alertDlg.setTitle("パノラマ展望図の保存");
		alertDlg.setMessage("このパノラマ展望図を保存しますか？");
		alertDlg.setPositiveButton(
			"はい",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A savedIndex of -1 means this panorama has no saved slot yet. The name and
					// memo dialog is shown, and onChoice then saves it as new data.
					if (app.panoramaRenderer.selectedIndex == -1) {
						FragmentManager fm = getFragmentManager();
						PanoramaDataPropDialog dlg = new PanoramaDataPropDialog();
						dlg.panoramaStore = app.panoramas;
						dlg.name = app.panoramaRenderer.viewSettings.name;
						dlg.memo = app.panoramaRenderer.viewSettings.memo;
						dlg.show(fm, "PanoramaDataPropertyView");
					} else {
						// Overwrite path. It copies the astro switch, trail flag, trail duration,
						// trail gap and observation time into viewSettings first, the same steps
						// onChoice performs, so the stored data matches what is on screen.
						app.panoramaRenderer.viewSettings.astro = app.panoramaRenderer.astroEnabled;
						app.panoramaRenderer.viewSettings.trail = app.panoramaRenderer.astroTrail;
						app.panoramaRenderer.viewSettings.trailDuration = app.panoramaRenderer.trailDuration;
						app.panoramaRenderer.viewSettings.trailGap = app.panoramaRenderer.trailGap;
						app.panoramaRenderer.viewSettings.astroTime = app.panoramaRenderer.observationTime.getTime();
						// savePanorama overwrites slot selectedIndex. saveIndex and the done
						// dialog follow only on success; a failed save shows no message.
						if (app.panoramas.savePanorama(
								app.panoramaRenderer.viewSettings, app.panoramaRenderer.getPanoramaBitmap(),
								app.panoramaRenderer.markers,
								app.panoramaRenderer.panoWidth, app.panoramaRenderer.panoHeight, app.panoramaRenderer.selectedIndex)) {
							app.panoramas.saveIndex();
							AlertDialog.Builder alertDlg = new AlertDialog.Builder(innerActivity, R.style.StandardAlertDialog);
							alertDlg.setTitle("保存完了");
							alertDlg.setMessage("パノラマ展望図を保存しました");
							alertDlg.setPositiveButton(
									"OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
							alertDlg.show();
						}
					}
				}
			});
		alertDlg.setNegativeButton(
			"いいえ",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		alertDlg.show();
	}
	/**
	 * Restores the renderer state that startPanoramaGeneration saved for a mode 0 regeneration. It
	 * then scrolls using the heading that panoramaView showed before the restore, and picks the
	 * bottom menu again.
	 */
	public void resetAzimuth() {
		double heading = panoramaView.heading;
		app.panoramaRenderer.restoreState();
		//---------------------------------------------------
		// (1) 起点（左端）を明示的に設定
		//---------------------------------------------------
		panoramaView.scrollX = app.panoramaRenderer.panoWidth * (heading - (panoramaView.getWidth() / 2.0 * 360.0) / app.panoramaRenderer.panoWidth) / 360.0 - app.panoramaRenderer.panoWidth / 2.0;
		//---------------------------------------------------
		// (2) 範囲外なら一周分ずらす
		//---------------------------------------------------
		if (panoramaView.scrollX < 0) {
			// The formula above reduces to panoWidth*heading/360 - viewWidth/2 - panoWidth/2. With
			// panoWidth 3600, a view 1000 wide and heading 90, it gives 900 - 500 - 1800 = -1400,
			// and this step adds one width to give 2200.
			panoramaView.scrollX = panoramaView.scrollX + app.panoramaRenderer.panoWidth;
		} else if (app.panoramaRenderer.panoWidth <= panoramaView.scrollX) {
			// A value at or past one full width is pulled back by one width, so 3700 with
			// panoWidth 3600 becomes 100.
			panoramaView.scrollX = panoramaView.scrollX - app.panoramaRenderer.panoWidth;
		}
		// Clears any picked marker, then resyncs and redraws the view for the restored scene.
		panoramaView.clearSelection();
		panoramaView.syncWithScene();
		panoramaView.refreshPanorama();
		panoramaView.setNeedsDraw(true);
		// Replaces the 40 layout that generation set with the layout for the restored phase.
		menuType = app.panoramaRenderer.phase == 1 ? 39 : 37;
		bottomMenuBar.setType(menuType);
		panoramaView.setNeedsDraw(true);
	}
	/**
	 * Moves the observation time by min * 1000 milliseconds, so the step is counted in seconds: 60
	 * moves it one minute. lastBackgroundDate follows it, and astro times are recomputed before
	 * the redraw. Nothing happens when no renderer exists.
	 */
	void shiftTime(int min) {
		if (app.panoramaRenderer != null) {
			app.panoramaRenderer.observationTime = new Date(app.panoramaRenderer.observationTime.getTime() + min * 1000L);
			app.lastBackgroundDate = app.panoramaRenderer.observationTime;
			app.panoramaRenderer.updateAstroTimes();
			timeWidget.refreshTime();
			panoramaView.setNeedsDraw(true);
		}
	}
	@Override
	public void onUpdate(int type, int kind, double distance) {
		if (type == 0) {
			if ((kind >= 0) && (kind < app.waypointStore.waypoints.size())) {
				FragmentManager fm = getFragmentManager();
				PanoramaWptPropDialog dlg = new PanoramaWptPropDialog();
				dlg.app = this.app;
				dlg.propIndex = kind;
				dlg.hideEditButton = false;
				dlg.propText =	"名称\t\t\t" + app.waypointStore.waypoints.get(kind).name + "\n" +
								"よみ\t\t\t" + app.waypointStore.waypoints.get(kind).reading + "\n" +
								"備考\t\t\t" + app.waypointStore.waypoints.get(kind).memo + "\n" +
								"標高\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertAltitude(app.waypointStore.waypoints.get(kind).altitude, 1)) + unitFormatter.altitudeUnit("m") + "\n";
					// Below 10000 the distance is shown in metres. From 10000 up it is divided by
					// 1000 first, so 25300 becomes 25.3 and is printed with no decimals as 25 in
					// the km unit.
					if (distance < 10000) {
						dlg.propText += "距離\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertDistance(distance, 1)) + unitFormatter.distanceUnit("m") + "\n";
					} else {
						dlg.propText += "距離\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertDistance(distance / 1000, 0)) + unitFormatter.distanceUnit("km") + "\n";
					}
					// Bearing from astroCalc, using the item's latitude and longitude and the
					// viewpoint's position x and y; it is printed to one decimal in degrees.
					double d = app.panoramaRenderer.astroCalc.bearing(app.waypointStore.waypoints.get(kind).latitude, app.waypointStore.waypoints.get(kind).longitude, app.panoramaRenderer.viewSettings.position.x, app.panoramaRenderer.viewSettings.position.y);
				dlg.propText += "方位\t\t\t" + String.format(Locale.US, "%.1f", d) + "度";
				dlg.propIcon = app.waypointStore.waypoints.get(kind).icon;
				dlg.type = type;
				dlg.show(fm, "PanoramaWPTPropertyView");
			}
		} else {
			// Same text layout as the waypoint branch, read from the celestial list; propIndex and
			// type let the dialog's actions come back to onTripleChanged with the right list.
			if ((kind >= 0) && (kind < app.panoramas.celestials.size())) {
				FragmentManager fm = getFragmentManager();
				PanoramaWptPropDialog dlg = new PanoramaWptPropDialog();
				dlg.app = this.app;
				dlg.propIndex = kind;
				dlg.hideEditButton = true;
				dlg.propText =	"名称\t\t\t" + app.panoramas.celestials.get(kind).name + "\n" +
								"よみ\t\t\t" + app.panoramas.celestials.get(kind).reading + "\n" +
								"備考\t\t\t" + app.panoramas.celestials.get(kind).memo + "\n" +
								"標高\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertAltitude(app.panoramas.celestials.get(kind).altitude, 1)) + unitFormatter.altitudeUnit("m") + "\n";
					if (distance < 10000) {
						dlg.propText += "距離\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertDistance(distance, 1)) + unitFormatter.distanceUnit("m") + "\n";
					} else {
						dlg.propText += "距離\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertDistance(distance / 1000, 0)) + unitFormatter.distanceUnit("km") + "\n";
					}
					double d = app.panoramaRenderer.astroCalc.bearing(app.panoramas.celestials.get(kind).latitude, app.panoramas.celestials.get(kind).longitude, app.panoramaRenderer.viewSettings.position.x, app.panoramaRenderer.viewSettings.position.y);
				dlg.propText += "方位\t\t\t" + String.format(Locale.US, "%.1f", d) + "度";
				dlg.propIcon = app.panoramas.celestials.get(kind).icon;
				dlg.type = type;
				dlg.show(fm, "PanoramaWPTPropertyView");
			}
		}
	}
	/**
	 * Hides both shift panels and regenerates, passing mode as the generation mode. If renderState
	 * is 2 the render is cancelled first, and generation starts from the cancel callback instead
	 * of alongside the running render.
	 */
	void shiftView(int mode) {
		shiftLeftWidget.setPanelVisible(false);
		shiftRightWidget.setPanelVisible(false);
		final int direction = mode;
		if (app.panoramaRenderer.renderState == 2) {
			ValueProvider<Boolean> contextAction = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					startPanoramaGeneration(direction);
					return true;
				}
			};
			app.panoramaRenderer.cancelRender(contextAction);
		} else {
			startPanoramaGeneration(direction);
		}
	}
	@Override
	public void onPicked(Fragment fmt, int hour, int min, int sec) {
		if (fmt != null) {
			Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
			DateTimeDialog dlg = (DateTimeDialog) fmt;
			cal.setTime(dlg.date);
			int year = cal.get(Calendar.YEAR);			// 年
			int month = cal.get(Calendar.MONTH);			// 月
			int day = cal.get(Calendar.DATE);			// 日
			cal.set(year, month, day, hour, min, sec);
			dlg.date = cal.getTime();
			dlg.updateDateTimeText();
		}
	}
	@Override
	public void onTripleChanged(int type, int kind, int index) {
		if (type == 2) {
			final int innerType = kind;
			final int innerIndex = index;
			ResultCallback<Boolean> contextAction = new ResultCallback<Boolean>() {
				@Override
				public void onResult(Boolean result) {
					// When innerIndex is out of range, the result is still sent with startprofile,
					// type, dtype and index, but without lat, lon and alt.
					Intent returnIntent = new Intent();
					returnIntent.putExtra("startprofile", true);
					returnIntent.putExtra("type", innerType);
					returnIntent.putExtra("dtype", 1);
					returnIntent.putExtra("index", innerIndex);
					// innerType 0 reads from waypointStore, anything else from panoramas
					// celestials.
					if (innerType == 0) {
						if ((innerIndex >= 0) && (innerIndex < app.waypointStore.waypoints.size())) {
							returnIntent.putExtra("lat", app.waypointStore.waypoints.get(innerIndex).latitude);
							returnIntent.putExtra("lon", app.waypointStore.waypoints.get(innerIndex).longitude);
							returnIntent.putExtra("alt", app.waypointStore.waypoints.get(innerIndex).altitude);
						}
					} else {
						if ((innerIndex >= 0) && (innerIndex < app.panoramas.celestials.size())) {
							returnIntent.putExtra("lat", app.panoramas.celestials.get(innerIndex).latitude);
							returnIntent.putExtra("lon", app.panoramas.celestials.get(innerIndex).longitude);
							returnIntent.putExtra("alt", app.panoramas.celestials.get(innerIndex).altitude);
						}
					}
					setResult(RESULT_OK, returnIntent);
					closeWithResult();
				}
			};
			confirmMove("表示しているパノラマ展望図を消して見通しを表示してよろしいですか?", contextAction);
		} else if (type == 3) {
			final int innerIndex = index;
			ResultCallback<Boolean> contextAction = new ResultCallback<Boolean>() {
				@Override
				public void onResult(Boolean result) {
					// The editor result is sent only for an index inside the waypoint list;
					// otherwise the dialog closes and the screen stays open.
					if ((innerIndex >= 0) && (innerIndex < app.waypointStore.waypoints.size())) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("startedit", true);
						returnIntent.putExtra("index", index);
						setResult(RESULT_OK, returnIntent);
						closeWithResult();
					}
				}
			};
			confirmMove("表示しているパノラマ展望図を消して編集画面を表示してよろしいですか?", contextAction);
		} else if (type == 0) {
			final int innerType = kind;
			final int innerIndex = index;
			ResultCallback<Boolean> contextAction = new ResultCallback<Boolean>() {
				@Override
				public void onResult(Boolean result) {
					// Passes kind 1, so returnSelectedPlace reads waypoints when innerType is 0
					// and the panorama celestial list otherwise.
					returnSelectedPlace(innerType, 1, innerIndex);
				}
			};
			confirmMove("表示しているパノラマ展望図を消して移動してよろしいですか?", contextAction);
		}
	}
	@Override
	public boolean isActive() {
		if (app.panoramaRenderer.sourceMode == 0) {
			if (app.panoramaRenderer.renderState == 2) {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, R.style.StandardAlertDialog);
				alertDlg.setTitle("パノラマ展望図の作成中");
				alertDlg.setMessage("パノラマ展望図を作成中です。作成が終了するまでお待ちください。");
				alertDlg.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				alertDlg.show();
				return false;
			}
		}
		// Clearing ready stops the orientation listener in onCreate from turning the view until
		// the new panorama is built.
		if (app.panoramaRenderer.ready) {
			app.panoramaRenderer.ready = false;
			compassWidget.setCompassImage(false);
		}
		// Reached with renderState 2 only when sourceMode is not 0, because the sourceMode 0 case
		// has already returned above.
		if (app.panoramaRenderer.renderState == 2) {
			ValueProvider<Boolean> contextAction = new ValueProvider<Boolean>() {
				@Override
				public Boolean get() {
					startPanoramaGeneration(0);
					return true;
				}
			};
			app.panoramaRenderer.cancelRender(contextAction);
		} else {
			startPanoramaGeneration(0);
		}
		return true;
	}
	@Override
	public void onPoint(int type, int kind, double distance) {
		if (type == 0) {
			if ((kind >= 0) && (kind < app.nameDatabase.landmarks.size())) {
				FragmentManager fm = getFragmentManager();
				PanoramaPropDialog dlg = new PanoramaPropDialog();
				dlg.propIndex = kind;
				dlg.propText =	"地名\t\t\t" + app.nameDatabase.landmarks.get(kind).name + "\n" +
								"よみ\t\t\t" + app.nameDatabase.landmarks.get(kind).kana + "\n" +
								"備考\t\t\t" + app.nameDatabase.landmarks.get(kind).note + "\n" +
								"標高\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertAltitude(app.nameDatabase.landmarks.get(kind).altitude, 1)) + unitFormatter.altitudeUnit("m") + "\n";
					if (distance < 10000) {
						dlg.propText += "距離\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertDistance(distance, 1)) + unitFormatter.distanceUnit("m") + "\n";
					} else {
						dlg.propText += "距離\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertDistance(distance / 1000,0)) + unitFormatter.distanceUnit("km") + "\n";
					}
					double d = app.panoramaRenderer.astroCalc.bearing(app.nameDatabase.landmarks.get(kind).latitude, app.nameDatabase.landmarks.get(kind).longitude, app.panoramaRenderer.viewSettings.position.x, app.panoramaRenderer.viewSettings.position.y);
				dlg.propText += "方位\t\t\t" + String.format(Locale.US, "%.1f", d) + "度";
				dlg.type = type;
				dlg.show(fm, "PanoramaNamePropertyView");
			}
		} else {
			if ((kind >= 0) && (kind < app.panoramas.landmarks.size())) {
				FragmentManager fm = getFragmentManager();
				PanoramaPropDialog dlg = new PanoramaPropDialog();
				dlg.propIndex = kind;
				dlg.propText =	"地名\t\t\t" + app.panoramas.landmarks.get(kind).name + "\n" +
								"よみ\t\t\t" + app.panoramas.landmarks.get(kind).kana + "\n" +
								"備考\t\t\t" + app.panoramas.landmarks.get(kind).note + "\n" +
								"標高\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertAltitude(app.panoramas.landmarks.get(kind).altitude, 1)) + unitFormatter.altitudeUnit("m") + "\n";
					if (distance < 10000) {
						dlg.propText += "距離\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertDistance(distance, 1)) + unitFormatter.distanceUnit("m") + "\n";
					} else {
						dlg.propText += "距離\t\t\t" + String.format(Locale.US, "%.0f", unitFormatter.convertDistance(distance / 1000,0)) + unitFormatter.distanceUnit("km") + "\n";
					}
					double d = app.panoramaRenderer.astroCalc.bearing(app.panoramas.landmarks.get(kind).latitude, app.panoramas.landmarks.get(kind).longitude, app.panoramaRenderer.viewSettings.position.x, app.panoramaRenderer.viewSettings.position.y);
				dlg.propText += "方位\t\t\t" + String.format(Locale.US, "%.1f", d) + "度";
				dlg.type = type;
				dlg.show(fm, "PanoramaNamePropertyView");
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SuperDemApplication app = (SuperDemApplication) getApplication();
		app.screenOrientation = newConfig.orientation;
	}

	@Override
	public void onDateChanged(Date date) {
		dateTimeDialog = null;
		app.panoramaRenderer.observationTime = date;
		app.lastBackgroundDate = date;
		app.panoramaRenderer.updateAstroTimes();
		app.panoramaRenderer.savePreferences();
		panoramaView.setNeedsDraw(true);
		timeWidget.refreshTime();
	}
	@Override
	public void onChoice(int type, String name, String memo) {
		// Stores name and memo, then copies the same astro fields as the overwrite path, so both
		// kinds of save hold the same data.
		app.panoramaRenderer.viewSettings.name = name;
		app.panoramaRenderer.viewSettings.memo = memo;
		app.panoramaRenderer.viewSettings.astro = app.panoramaRenderer.astroEnabled;
		app.panoramaRenderer.viewSettings.trail = app.panoramaRenderer.astroTrail;
		app.panoramaRenderer.viewSettings.trailDuration = app.panoramaRenderer.trailDuration;
		app.panoramaRenderer.viewSettings.trailGap = app.panoramaRenderer.trailGap;
		app.panoramaRenderer.viewSettings.astroTime = app.panoramaRenderer.observationTime.getTime();
		// 新規データとして保存
		if (app.panoramas.savePanorama(
				app.panoramaRenderer.viewSettings, app.panoramaRenderer.getPanoramaBitmap(),
				app.panoramaRenderer.markers,
				app.panoramaRenderer.panoWidth, app.panoramaRenderer.panoHeight, -1)) {
			// Index -1 asks savePanorama for a new slot. The index file is written only when that
			// save succeeds, and no message is shown either way.
			app.panoramas.saveIndex();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("menuBottomType", menuType);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the saved value 40 is kept; any other value is recomputed from the renderer phase
		// further down.
		if (savedInstanceState != null) {
			menuType = savedInstanceState.getInt("menuBottomType");
		}
		setContentView(R.layout.activity_panorama);
		app = (SuperDemApplication) getApplication();
		sensors = new HeadingSensor(getApplicationContext(), (SuperDemApplication) getApplication());
		sensors.declination = app.declinationTable;
		sensors.tileDownloadManager = app.tileDownloadManager;
		// Heading updates turn the view only while the renderer is ready and renderState is 0, 2
		// or 3, so state 1 is skipped.
		sensors.setOrientationListener(new FloatListener2() {
			@Override
			public void onValueChanged(float newAngle) {
				if ((app.panoramaRenderer != null) &&
					((app.panoramaRenderer.renderState == 3) || (app.panoramaRenderer.renderState == 2) || (app.panoramaRenderer.renderState == 0)) &&
					app.panoramaRenderer.ready) {
					if (panoramaView != null) {
						panoramaView.setTargetHeading(newAngle);
					}
				}
			}
		});
		sensors.resumeListening();
		this.topMenuBar = (MenuBar)findViewById(R.id.menubarPanorama);
		this.topMenuBar.setTitle("パノラマ展望図");
		// Button 0 of the top bar leaves the screen with the normalend result.
		this.topMenuBar.setListener(new MenuBarListener() {
			@Override
			public void onSelectionChanged(int type1, int type2) {
				if (type2 == 0) {				// 前の画面へ
					finishNormally();
				}
			}
		});
		this.bottomMenuBar = (MenuBottomBar)findViewById(R.id.menubottombarPanorama);
		if (menuType != 40) {
			menuType = app.panoramaRenderer.phase == 1 ? 39 : 37;
		}
		bottomMenuBar.setType(menuType);
		// What a slot does depends on the menu id. With 37 the slots are recreate, save, share and
		// angle. With 39 or 40 they are recreate, share and angle, and slot 3 does nothing.
		this.bottomMenuBar.setListener(new RangeChangeListener() {
			@Override
			public void onBarItemClick(int type1, int type2) {
				if (type2 == 0) {											// 再作成
					showRecreateDialog();
				} else if (type2 == 1) {
					if (bottomMenuBar.getMenuType() == 37) {		// 保存
						confirmExit();
					} else if ((bottomMenuBar.getMenuType() == 39) || (bottomMenuBar.getMenuType() == 40)) {		// 共有
						shareImage();
					}
				} else if (type2 == 2) {
					if (bottomMenuBar.getMenuType() == 37) {		// 共有
						shareImage();
					} else if ((bottomMenuBar.getMenuType() == 39) || (bottomMenuBar.getMenuType() == 40)) {		// 画角
						showAngleDialog();
					}
				} else if (type2 == 3) {										// 画角
					if (bottomMenuBar.getMenuType() == 37) {
						showAngleDialog();
					}
				}
			}
		});
		angleBarWidget = (PanoramaWidgetAngleBar)findViewById(R.id.panoramawidgetanglebar);
		compassWidget = (PanoramaWidgetCompass)findViewById(R.id.panoramawidgetcompass);
		compassWidget.app = app;
		// The compass toggle switches the view's animation on or off.
		compassWidget.setListener(new CompassToggleListener() {
			@Override
			public void onChanged(boolean flag) {
				if (panoramaView != null) {
					panoramaView.setAnimating(flag);
				}
			}
		});
		// The compass image starts out matching the renderer's ready flag.
		compassWidget.setCompassImage(app.panoramaRenderer.ready);
		infoWidget = (PanoramaWidgetInfo)findViewById(R.id.panoramawidgetinfo);
		infoWidget.setText(app.panoramaRenderer.infoLines);
		shiftLeftWidget = (PanoramaWidgetShift)findViewById(R.id.panoramawidgetshiftleft);
		shiftLeftWidget.app = app;
		// Directions 1 and 2 set the two shift widgets apart. The value each widget hands to
		// onModeChanged goes to shiftView as the generation mode.
		shiftLeftWidget.setDirection(1);
		shiftLeftWidget.setListener(new RectListener() {
			@Override
			public void onModeChanged(int type) {
				shiftView(type);
			}
			@Override
			public void onReset() {
			}
			@Override
			public void onRectChanged(Rect rect) {
			}
			@Override
			public void onRectSet(Rect rect) {
			}
			@Override
			public void onDismiss() {
			}
		});

		shiftRightWidget = (PanoramaWidgetShift)findViewById(R.id.panoramawidgetshiftright);
		shiftRightWidget.app = app;
		shiftRightWidget.setDirection(2);
		// Only the right widget's listener handles overlap. It marks the move-time widgets when
		// its rectangle intersects either of them, and it passes its rectangle to the time widget.
		shiftRightWidget.setListener(new RectListener() {
			@Override
			public void onModeChanged(int type) {
				shiftView(type);
			}
			@Override
			public void onReset() {
				// Both widgets are given moveUpWidget.visible, so they are shown or hidden
				// together.
				if ((moveUpWidget != null) && (moveDownWidget != null)) {
					moveUpWidget.rectVisible = false;
					moveDownWidget.rectVisible = false;
					moveUpWidget.applyVisibility(moveUpWidget.visible);
					moveDownWidget.applyVisibility(moveUpWidget.visible);
				}
			}
			@Override
			public void onRectChanged(Rect rect) {
				if ((moveUpWidget != null) && (moveDownWidget != null)) {
					boolean exclude1 = moveUpWidget.checkIntersect(rect);
					boolean exclude2 = moveDownWidget.checkIntersect(rect);
					// rectVisible is set on both widgets when either one intersects, so the pair
					// stays in step.
					if (exclude1 || exclude2) {
						moveUpWidget.rectVisible = true;
						moveDownWidget.rectVisible = true;
						moveUpWidget.applyVisibility(moveUpWidget.visible);
						moveDownWidget.applyVisibility(moveUpWidget.visible);
					}
				}
			}
			@Override
			public void onRectSet(Rect rect) {
				if (timeWidget != null) {
					timeWidget.checkVisibility(rect);
				}
			}
			@Override
			public void onDismiss() {
				if (timeWidget != null) {
					timeWidget.inView = false;
					timeWidget.updateVisibility(timeWidget.visible);
				}
			}
		});

		astroWidget = (PanoramaWidgetAstro)findViewById(R.id.panoramawidgetastro);
		astroWidget.app = app;
		astroWidget.updateIcon();
		final PanoramaViewActivity activity = this;
		// The astro button opens a two-item choice: switch the celestial display, or open the
		// trail dialog preloaded with the current duration and trail flag.
		astroWidget.setListener(new OnCompleteListener() {
			@Override
			public void onComplete() {
				ChoiceDialog choiceDlg = new ChoiceDialog(activity, "天体の操作");
				ValueProvider<Boolean> contextAction = new ValueProvider<Boolean>() {
					@Override
					public Boolean get() {
						// Flips astroEnabled, shows or hides the time and move-time widgets to
						// match, saves the choice to preferences and updates the button icon.
						if (app.panoramaRenderer.astroEnabled) {
							app.panoramaRenderer.astroEnabled = false;
						} else {
							app.panoramaRenderer.astroEnabled = true;
						}
						timeWidget.updateVisibility(app.panoramaRenderer.astroEnabled);
						moveDownWidget.applyVisibility(app.panoramaRenderer.astroEnabled);
						moveUpWidget.applyVisibility(app.panoramaRenderer.astroEnabled);
						app.panoramaRenderer.savePreferences();
						panoramaView.setNeedsDraw(true);
						astroWidget.updateIcon();
						return true;
					}
				};
				ValueProvider<Boolean> contextAction2 = new ValueProvider<Boolean>() {
					@Override
					public Boolean get() {
						FragmentManager fm = getFragmentManager();
						TrailPropDialog dlg = new TrailPropDialog();
						dlg.duration = app.panoramaRenderer.trailDuration;
						dlg.trail = app.panoramaRenderer.astroTrail;
						dlg.show(fm, "PanoramaAstroPropertyView");
						return true;
					}
				};
				// The first label follows the current state, so it offers hiding when celestials
				// are shown and showing when they are not.
				choiceDlg.addItem(
					(app.panoramaRenderer.astroEnabled) ? "天体を消す" : "天体を表示する", contextAction);
				choiceDlg.addItem(
					"天体の軌跡設定", contextAction2);
				choiceDlg.showLocked(activity);
			}
		});

		timeWidget = (PanoramaWidgetTime)findViewById(R.id.panoramawidgettime);
		timeWidget.app = app;
		// Tapping the time widget opens the date and time dialog, starting from the renderer's
		// observation time, and keeps it in dateTimeDialog.
		timeWidget.setListener(new FinishListener() {				// 時刻表示から日時設定を開く
			@Override
			public void onFinished() {
				FragmentManager fm = getFragmentManager();
				dateTimeDialog = new DateTimeDialog();
				dateTimeDialog.date = app.panoramaRenderer.observationTime;
				dateTimeDialog.show(fm, "PanoramaDateTimePropertyView");
			}
		});
		timeWidget.refreshTime();

		moveUpWidget = (PanoramaWidgetMoveTimeOnOff)findViewById(R.id.panoramawidgetmoveup);
		moveUpWidget.app = app;
		// Modes 0 and 1 tell the up and down buttons apart; both send their step through onSelect
		// into shiftTime.
		moveUpWidget.mode = 0;
		moveUpWidget.setListener(new TimeStepListener() {
			@Override
			public void onSelect(int mode) {
				shiftTime(mode);
			}
		});
		moveUpWidget.updateImage();

		moveDownWidget = (PanoramaWidgetMoveTimeOnOff)findViewById(R.id.panoramawidgetmovedown);
		moveDownWidget.app = app;
		moveDownWidget.mode = 1;
		moveDownWidget.updateImage();
		moveDownWidget.setListener(new TimeStepListener() {
			@Override
			public void onSelect(int mode) {
				shiftTime(mode);
			}
		});

		// The time controls start out visible only when the celestial display is on.
		timeWidget.updateVisibility(app.panoramaRenderer.astroEnabled);
		moveDownWidget.applyVisibility(app.panoramaRenderer.astroEnabled);
		moveUpWidget.applyVisibility(app.panoramaRenderer.astroEnabled);

		// The view receives the widgets it drives, then this activity as its listener, so its
		// callbacks reach the methods here.
		panoramaView = (com.cyratix.superdem.PanoramaView)findViewById(R.id.panoramaview);
		panoramaView.app = (SuperDemApplication) getApplication();
		panoramaView.angleBar = angleBarWidget;
		panoramaView.compass = compassWidget;
		panoramaView.info = infoWidget;
		panoramaView.leftShift = shiftLeftWidget;
		panoramaView.rightShift = shiftRightWidget;
		panoramaView.setListener(this);

		// First sync, selection clear and redraw for the scene the renderer already holds.
		panoramaView.syncWithScene();
		panoramaView.clearSelection();
		panoramaView.refreshPanorama();
		panoramaView.setNeedsDraw(true);
		logoText = (TextView)findViewById(R.id.panoramalogotext);
		// The logo text is shown only while the name database is active.
		logoText.setVisibility((app.nameDatabase.active) ? View.VISIBLE : View.INVISIBLE);

		// onDone posts its work to the main looper, so the view is touched only on the UI thread
		// whatever thread reports completion.
		app.panoramaRenderer.setCompletionListener(new Task() {
			@Override
			public void onDone() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (panoramaView != null) {
							panoramaView.clearSelection();
							panoramaView.refreshPanorama();
							panoramaView.setNeedsDraw(true);
						}
					}
				});
			}
		});

		// Runs once after the first layout pass, when the view and the top bar have their sizes,
		// then removes itself.
		panoramaView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					panoramaView.syncWithScene();
					Rect rect = topMenuBar.getRect();
					// If the up widget overlaps the top bar's rectangle, the down widget is marked
					// topVisible and its visibility is applied again.
					if (moveUpWidget.checkTopVisible(rect)) {
						moveDownWidget.topVisible = true;
						moveDownWidget.applyVisibility(app.panoramaRenderer.astroEnabled);
					}
					panoramaView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
		});
	}
	@Override
	protected void onPause(){
		super.onPause();
		// Stops heading updates while the screen is not in front; onResume starts them again with
		// this activity passed in.
		sensors.stopListening();
	}
	@Override
	protected void onResume(){
		super.onResume();
		sensors.startListening(this);
	}
	@Override
	public void onPropAction(int type, int kind, int index) {
		if (type == 0) {
			final int innerType = kind;
			final int innerIndex = index;
			ResultCallback<Boolean> contextAction = new ResultCallback<Boolean>() {
				@Override
				public void onResult(Boolean result) {
					returnSelectedPlace(innerType, 0, innerIndex);
				}
			};
			confirmMove("表示しているパノラマ展望図を消して移動してよろしいですか?", contextAction);
		} else if (type == 2) {
			final int innerType = kind;
			final int innerIndex = index;
			ResultCallback<Boolean> contextAction = new ResultCallback<Boolean>() {
				@Override
				public void onResult(Boolean result) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("startprofile", true);
					returnIntent.putExtra("type", innerType);
					returnIntent.putExtra("dtype", 0);
					// innerType 0 reads from nameDatabase landmarks, anything else from
					// panoramas landmarks.
					if (innerType == 0) {
						if ((innerIndex >= 0) && (innerIndex < app.nameDatabase.landmarks.size())) {
							returnIntent.putExtra("lat", app.nameDatabase.landmarks.get(innerIndex).latitude);
							returnIntent.putExtra("lon", app.nameDatabase.landmarks.get(innerIndex).longitude);
							returnIntent.putExtra("alt", app.nameDatabase.landmarks.get(innerIndex).altitude);
						}
					} else {
						if ((innerIndex >= 0) && (innerIndex < app.panoramas.landmarks.size())) {
							returnIntent.putExtra("lat", app.panoramas.landmarks.get(innerIndex).latitude);
							returnIntent.putExtra("lon", app.panoramas.landmarks.get(innerIndex).longitude);
							returnIntent.putExtra("alt", app.panoramas.landmarks.get(innerIndex).altitude);
						}
					}
					// As in onTripleChanged, an out-of-range index still sends the result, without
					// coordinates.
					setResult(RESULT_OK, returnIntent);
					closeWithResult();
				}
			};
			confirmMove("表示しているパノラマ展望図を消して見通しを表示してよろしいですか?", contextAction);
		}
	}
	void finishNormally() {
		// 正常終了を呼び出し元へ通知する
		Intent returnIntent = new Intent();
		returnIntent.putExtra("normalend", true);
		setResult(RESULT_OK, returnIntent);
		closeWithResult();
	}
	/**
	 * Shows msg with yes and no buttons. Only yes runs the callback, with true, and a null
	 * callback is allowed; no just dismisses.
	 */
	void confirmMove(String msg, ResultCallback<Boolean> contextAction) {
		final ResultCallback<Boolean> innerAction = contextAction;
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, R.style.StandardAlertDialog);
		alertDlg.setTitle("パノラマ展望図からの移動");
		alertDlg.setMessage(msg);
		alertDlg.setPositiveButton(
				"はい",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (innerAction != null) {
							innerAction.onResult(true);
						}
					}
		});
		alertDlg.setNegativeButton(
				"いいえ",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		});
		alertDlg.show();
	}
	/**
	 * Starts a render. Mode 0 keeps the current heading, and modes 1 and 2 move it by two thirds
	 * of stepDegrees down or up. It switches the menu to 40, shows a cancellable progress dialog
	 * and installs the progress listener before starting, so that progress and completion have a
	 * dialog to update.
	 */
	void startPanoramaGeneration(int mode) {
		// The renderer is snapshotted only for a mode 0 regeneration with sourceMode 0;
		// resetAzimuth restores that snapshot later.
		if ((app.panoramaRenderer.sourceMode == 0) && (mode == 0)) {
			app.panoramaRenderer.saveState();
		}
		menuType = 40;
		bottomMenuBar.setType(40);
		android.app.FragmentManager fm = getFragmentManager();
		progressDialog = new ProgressDialog();
		progressDialog.title = "標高データの取得中";
		progressDialog.showCancel = true;
		progressDialog.show(fm, "L");
		progressDialog.setDeterminate();
		// Cancel in the dialog cancels the render with no follow-up action and drops the dialog
		// reference.
		progressDialog.cancelTask = new ValueProvider<Boolean>() {
			@Override
			public Boolean get() {
				app.panoramaRenderer.cancelRender(null);
				progressDialog = null;
				return true;
			}
		};
		app.panoramaRenderer.setProgressListener(new OverlayControl() {
			@Override
			public ValueProvider<Boolean> getState() {
				// Each call returns a new check built by buildReadyCheck.
				return buildReadyCheck();
			}
			@Override
			public void setVolume(final float volume) {
				if (progressDialog != null) {
					// volume is a fraction, so 0.25 shows as 25 percent; the cast truncates, so
					// 0.999 shows as 99.
					progressDialog.setProgress((int)(100.0 * volume));
				}
			}
			@Override
			public void setMuted(final boolean flag) {
				// The work is posted to the main looper, so the dialog and the view are changed on
				// the UI thread whichever thread calls this.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A true flag closes the dialog and centres the view the same way
						// buildReadyCheck does; a false flag changes nothing.
						if (flag) {
							if (progressDialog != null) {
								progressDialog.finish();
								progressDialog = null;
							}
							panoramaView.scrollX = app.panoramaRenderer.panoWidth / 2.0 - panoramaView.getWidth() / 2.0;
							panoramaView.clearSelection();
							panoramaView.syncWithScene();
							panoramaView.refreshPanorama();
						}
					}
				});
			}
			@Override
			public void reset() {
			}
		});
		String name;
		double lat, lat2, lat3, ground;
		double fov;
		double pitch;
		double h, h2;
		boolean scaled;
		PanoramaRenderer notifier;
		if (mode == 0) {
			//---------------------------------------------------
			// (1) 現在の中心方位のまま作り直す
			//---------------------------------------------------
			notifier = app.panoramaRenderer;
			// The values are passed by position to startPanoramaFromActivity, so fov carries
			// viewSettings.distance and pitch carries viewSettings.magnitude; all three modes read
			// the same fields apart from the heading.
			name = app.panoramaRenderer.viewSettings.name;
			lat =  app.panoramaRenderer.viewSettings.position.x;
			lat2 = app.panoramaRenderer.viewSettings.position.y;
			lat3 = app.panoramaRenderer.viewSettings.position.z;
			ground = app.panoramaRenderer.viewSettings.ground;
			fov = app.panoramaRenderer.viewSettings.distance;
			pitch = app.panoramaRenderer.viewSettings.magnitude;
			// Mode 0 takes the heading the view shows now, not viewSettings.heading, so a
			// regeneration keeps the user's panning.
			h = panoramaView.heading;
			scaled = app.panoramaRenderer.viewSettings.waypoint;
		} else if (mode == 1) {
			notifier = app.panoramaRenderer;
			name = app.panoramaRenderer.viewSettings.name;
			lat =  app.panoramaRenderer.viewSettings.position.x;
			lat2 = app.panoramaRenderer.viewSettings.position.y;
			lat3 = app.panoramaRenderer.viewSettings.position.z;
			ground = app.panoramaRenderer.viewSettings.ground;
			fov = app.panoramaRenderer.viewSettings.distance;
			pitch = app.panoramaRenderer.viewSettings.magnitude;
			// Two thirds of a step to the left: heading 10 with stepDegrees 30 gives 10 - 30 + 10
			// = -10, which wraps to 350.
			h = app.panoramaRenderer.viewSettings.heading - app.panoramaRenderer.stepDegrees + app.panoramaRenderer.stepDegrees / 3.0;
			if (h < 0) {
				h = h + 360;
			}
			scaled = app.panoramaRenderer.viewSettings.waypoint;
		} else if (mode == 2) {
			notifier = app.panoramaRenderer;
			name = app.panoramaRenderer.viewSettings.name;
			lat =  app.panoramaRenderer.viewSettings.position.x;
			lat2 = app.panoramaRenderer.viewSettings.position.y;
			lat3 = app.panoramaRenderer.viewSettings.position.z;
			ground = app.panoramaRenderer.viewSettings.ground;
			fov = app.panoramaRenderer.viewSettings.distance;
			pitch = app.panoramaRenderer.viewSettings.magnitude;
			// Two thirds of a step to the right: heading 350 with stepDegrees 30 gives 370, which
			// wraps to 10.
			h = app.panoramaRenderer.viewSettings.heading + app.panoramaRenderer.stepDegrees - app.panoramaRenderer.stepDegrees / 3.0;
			if (h >= 360.0) {
				h = h - 360.0;
			}
			scaled = app.panoramaRenderer.viewSettings.waypoint;
		} else {
			return;
		}
		// The renderer also receives this activity; progress and completion come back through the
		// listener installed above.
		notifier.startPanoramaFromActivity(this, name, lat, lat2, lat3, ground, fov, pitch, h, scaled);
	}
	/**
	 * Turns a chosen on-screen angle into stepDegrees and regenerates through isActive, which
	 * rebuilds at the current heading.
	 */
	void applyZoomAngle(double angle) {
		if (app.panoramaRenderer.ready) {
			app.panoramaRenderer.ready = false;
			panoramaView.setCompassImage(false);
		}
		//---------------------------------------------------
		// (1) 画面の角度から縮尺を作って展望図の再計算を行う
		//---------------------------------------------------
		double t = angle * app.panoramaRenderer.getScreenSpan(1) / panoramaView.getWidth();
		// t is angle * getScreenSpan(1) / view width. With angle 39, a span of 2000 and a view
		// 1300 wide, stepDegrees becomes 60.
		app.panoramaRenderer.stepDegrees = t;
		isActive();
	}
	/**
	 * Every exit in this class that sets a result ends here: the activity finishes and then the
	 * name database is disabled.
	 */
	void closeWithResult(){
		finish();
		app.nameDatabase.setEnabled(false);
	}
	/**
	 * With sourceMode 0 it offers the focal-length presets that fit the screen, plus maximum zoom,
	 * and blocks with the wait dialog while renderState is 2. With any other sourceMode the button
	 * calls stop instead, which restores the saved view.
	 */
	void showAngleDialog() {
		if (app.panoramaRenderer.sourceMode == 0) {
			if (app.panoramaRenderer.renderState == 2) {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, R.style.StandardAlertDialog);
				alertDlg.setTitle("パノラマ展望図の作成中");
				alertDlg.setMessage("パノラマ展望図を作成中です。作成が終了するまでお待ちください。");
				alertDlg.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				alertDlg.show();
				return;
			}
			// angles and lens are paired by index; for example, entry 2 is 39 degrees for 50 mm.
			final  double angles[] = new double[] {66.0, 55.0, 39.0, 27.0, 20.0, 15.0, 10.0};
			final double lens[] = new double[] {28.0, 35.0, 50.0, 75.0, 100.0, 150.0, 200.0};
			// The offered presets are limited by two focal lengths: minFocal from the aspect
			// ratio and maxFocal from a 30 degree span, which is the value "最大に拡大" sets. A
			// preset is listed only if its focal length lies between them, inclusive.
			double minFocal = panoramaView.getWidth() * app.panoramaRenderer.getAspectRatio() / app.panoramaRenderer.getScreenSpan(1);
			double maxFocal = panoramaView.getWidth() * 30.0 / app.panoramaRenderer.getScreenSpan(1);
			minFocal = PanoramaWidgetAngleBar.focalLength(minFocal);
			maxFocal = PanoramaWidgetAngleBar.focalLength(maxFocal);
			ArrayList<String> items = new ArrayList<String>();
			// choices maps each listed row back to its preset index, because rows are skipped for
			// presets that do not fit.
			final ArrayList<Integer> choices = new ArrayList<Integer>();
			// For example, if minFocal is 40 and maxFocal is 120, the 50, 75 and 100 mm presets
			// are listed and 28, 35, 150 and 200 mm are not.
			if ((maxFocal >= lens[0]) && (minFocal <= lens[0])) {
				items.add("66°[28mm]");
				choices.add(0);
			}
			if ((maxFocal >= lens[1]) && (minFocal <= lens[1])) {
				items.add("55°[35mm]");
				choices.add(1);
			}
			if ((maxFocal >= lens[2]) && (minFocal <= lens[2])) {
				items.add("39°[50mm]");
				choices.add(2);
			}
			if ((maxFocal >= lens[3]) && (minFocal <= lens[3])) {
				items.add("27°[75mm]");
				choices.add(3);
			}
			if ((maxFocal >= lens[4]) && (minFocal <= lens[4])) {
				items.add("20°[100mm]");
				choices.add(4);
			}
			if ((maxFocal >= lens[5]) && (minFocal <= lens[5])) {
				items.add("15°[150mm]");
				choices.add(5);
			}
			if ((maxFocal >= lens[6]) && (minFocal <= lens[6])) {
				items.add("10°[200mm]");
				choices.add(6);
			}
			// The maximum zoom row is always offered, as choice 7.
			items.add("最大に拡大");
			choices.add(7);
			AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.StandardAlertDialog);
			alert.setTitle("画角を選んでください");
			alert.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the row position; choices turns it into the preset index before the
					// angle is chosen.
					switch (choices.get(which).intValue()) {
						case	0:							// 66°
							applyZoomAngle(angles[0]);
							break;
						case	1:							// 55°
							applyZoomAngle(angles[1]);
							break;
						case	2:							// 39°
							applyZoomAngle(angles[2]);
							break;
						case	3:							// 27°
							applyZoomAngle(angles[3]);
							break;
						case	4:							// 20°
							applyZoomAngle(angles[4]);
							break;
						case	5:							// 15°（150mm）
							applyZoomAngle(angles[5]);
							break;
						case	6:							// 10°（200mm）
							applyZoomAngle(angles[6]);
							break;
						case	7:							// もっとも拡大
							if (app.panoramaRenderer.ready) {
								app.panoramaRenderer.ready = false;
								panoramaView.setCompassImage(false);
							}
							// Sets stepDegrees to 30 directly rather than through applyZoomAngle,
							// matching the 30 used for maxFocal above.
							app.panoramaRenderer.stepDegrees = 30.0;
							isActive();
							break;
					}
				}
			});
			alert.show();
		} else {
			stop();
		}
	}
	@Override
	public void onPositionChanged(boolean trail, double every, double range) {
		if (app.panoramaRenderer != null) {
			app.panoramaRenderer.astroTrail = trail;
			app.panoramaRenderer.trailDuration = every;
			app.panoramaRenderer.trailGap = range;
			app.panoramaRenderer.updateAstroTimes();
			app.panoramaRenderer.savePreferences();
			panoramaView.setNeedsDraw(true);
		}
	}
	/**
	 * Renders a snapshot of the view and writes it as a PNG to temp/image/share.png, replacing any
	 * earlier file. The file is offered to other apps through a FileProvider URI. A failure while
	 * opening or writing the file returns without showing the chooser.
	 */
	public void shareImage() {
		Bitmap bitmap = app.panoramaRenderer.renderSnapshot(panoramaView);
		FileNames.ensureNestedFilesDir("temp", "image");
		File outputFile = FileNames.getNestedFilesFile("temp", "image", "share.png");
		if (outputFile.exists()) {
			outputFile.delete();
		}
		{
			BufferedOutputStream tempfileStream = null;
			FileOutputStream fileStream = null;
			try {
				// ファイルの書き出し
				fileStream = new FileOutputStream(outputFile);
				tempfileStream = new BufferedOutputStream(fileStream);
			} catch(Exception e){
				return;
			}

			// DataOutputStreamの取得
			DataOutputStream responseOutput = null;
			try {
				responseOutput = new DataOutputStream(tempfileStream);
				// The bitmap is compressed into memory first and written in one call; the quality
				// value 100 has no effect on the lossless PNG format.
				ByteArrayOutputStream outPNG = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outPNG);
				byte[] tempBuffer = outPNG.toByteArray();
				responseOutput.write(tempBuffer, 0, tempBuffer.length);
				responseOutput.flush();
				responseOutput.close();
				responseOutput = null;
			} catch(Exception e){
				try {
					if (responseOutput != null) {
						responseOutput.flush();
						responseOutput.close();
						responseOutput = null;
					}
				} catch(Exception ex){
					return;
				}
				return;
			} finally {
				try {
					if (responseOutput != null) {
						responseOutput.flush();
						responseOutput.close();
						responseOutput = null;
					}
				}	catch(Exception e){
				try {
					responseOutput.close();
				} catch(Exception ex){
				}
				return;
				}
			}
		}
		// The authority string has to match the FileProvider declared for the app, and the read
		// grant lets the receiving app open the URI.
		Uri fileUri = FileProvider.getUriForFile(this, "com.cyratix.superdem.fileprovider", outputFile);
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/png");
		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
		sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String titleSharing = "外部への出力";
		Intent chooserIntent = Intent.createChooser(sharingIntent, titleSharing);
		// The chooser is started only when some app can handle an image/png send; otherwise
		// nothing happens.
		if (sharingIntent.resolveActivity(getPackageManager()) != null) {
			this.startActivity(chooserIntent);
		}
	}

	/**
	 * On yes, returns to the caller with startpanorama and the current viewpoint, so that settings
	 * can be chosen again for the same spot.
	 */
	void showRecreateDialog() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(PanoramaViewActivity.this, R.style.StandardAlertDialog);
		alertDlg.setTitle("パノラマ展望図の再作成");
		alertDlg.setMessage("設定を変更してパノラマ展望図を作成しますか？");
		alertDlg.setPositiveButton(
				"はい",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 同じ地点で設定からやり直すよう呼び出し元へ返す
						Intent returnIntent = new Intent();
						returnIntent.putExtra("startpanorama", true);
						returnIntent.putExtra("name", app.panoramaRenderer.viewSettings.name);
						returnIntent.putExtra("lat", app.panoramaRenderer.viewSettings.position.x);
						returnIntent.putExtra("lon", app.panoramaRenderer.viewSettings.position.y);
						// alt is position z minus ground, so z 1250 with ground 1200 sends 50.
						returnIntent.putExtra("alt", app.panoramaRenderer.viewSettings.position.z - app.panoramaRenderer.viewSettings.ground);
						setResult(RESULT_OK, returnIntent);
						closeWithResult();
					}
				});
		alertDlg.setNegativeButton(
				"いいえ",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDlg.show();
	}
}
