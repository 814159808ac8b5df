/*
 * A navigation panel that inflates one of ten layouts, chosen by mode (1, 2 or 3), orientation,
 * text size and minimized state, and then looks up its child views. Callers push figures through
 * updateRoute, updateTrack or updateWaypoint. Those methods format the figures into text, cache
 * the raw times, write the value buttons and then recolor them through applyColors. Tapping a
 * value toggles between clock time and remaining time, and the two toggle states persist in
 * default SharedPreferences. Any layout change goes through setMode, which re-inflates, rebinds
 * the views and resets the titles, so views held from an earlier layout are replaced only when
 * bindViews reaches them.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NaviView extends RelativeLayout {
    /**
     * Receives the tap on the next-point button; onPassClick calls it without a null check, so
     * setListener must run before that button can be pressed.
     */
    private ActionListener listener = null;
    private SuperDemApplication app = null;
    private SettingsStore settings = SettingsStore.getInstance();
    private Context context = null;
    private View layoutView = null;
    /**
     * Selects both the layout family in inflateLayout and which fields the update and color
     * methods write; values other than 1 to 3 inflate nothing new and bind only the switch button.
     */
    private int mode = 1; // 1:point 2:track 3:route
    /**
     * True picks the large layouts and joins a value with its sub text on one line with a space;
     * false picks the small layouts and puts the sub text on a second line.
     */
    private boolean inlineText = true;
    /**
     * Passed as the ntime argument of formatTime for the time value: 0 shows a clock time, 1 shows
     * a remaining duration. Restored by loadPrefs and saved on every toggle.
     */
    private int destTimeMode = 0;
    private int finalTimeMode = 0;
    /**
     * Raw millisecond offsets from the last update, kept so the toggles can reformat without new
     * input; eta comes from updateRoute, while destEta and finalEta come from updateWaypoint.
     */
    private long eta = 0;
    private long destEta = 0;
    private long finalEta = 0;
    /**
     * The flags below are written by the update methods and read only by applyColors or by layout
     * selection.
     */
    boolean minimized = false;
    boolean horizontal = false;
    float heading = 0f;
    float bearing = 0f;
    double distanceMeters = 0;
    boolean deviated = false;
    boolean isLate = true;
    boolean tooFar = false;
    boolean lowAccuracy = false;
    private UnitFormatter formatter = UnitFormatter.getInstance();
    private ImageButton swButton = null;
    // route
    private TextView passTitle = null;
    private Button passValue = null;
    private ImageButton passImage = null;
    private String nextPointName = "次の点";
    /**
     * -1 means no pass icon has been loaded into the current passImage; inflateLayout resets it so
     * that a freshly inflated layout gets its icon on the next updateWaypoint.
     */
    private int pointId = -1;
    // time
    private TextView timeTitle = null;
    private Button timeValue = null;
    private String timeText = "";
    private String timeSubText = "";
    private String pendingText = "";
    // dist
    private TextView distTitle = null;
    private Button distValue = null;
    private String distText = "";
    // alt
    private TextView altTitle = null;
    private Button altValue = null;
    private String altText = "";
    // infodist
    private TextView infoDistTitle = null;
    private Button infoDistValue = null;
    private String infoDistText = "";
    private String infoDistSubText = "";
    // delay
    private TextView delayTitle = null;
    private Button delayValue = null;
    private String delayText = "";
    // acc
    private TextView accTitle = null;
    private Button accValue = null;
    private String accText = "";
    // icon
    private Bitmap normalIcon = null;
    private Bitmap minimizedIcon = null;

    /**
     * The constructor goes through initView into attach, so the view is inflated and bound as soon
     * as it is built, except in the layout editor.
     */
    public NaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    void updateCompact() {
        // When one of debugLog, verbose or traceOn is set, inlineText follows autoScale and
        // allowCache together, and a change triggers a full rebuild through setMode. When none of
        // the three is set, nothing changes.
        if (settings.autoScale && settings.allowCache) {
            if (settings.debugLog || settings.verbose || settings.traceOn) {
                if (!inlineText) {
                    inlineText = true; // 大きい
                    setMode(mode); // 全面更新
                }
            }
        } else {
            if (settings.debugLog || settings.verbose || settings.traceOn) {
                if (inlineText) {
                    inlineText = false; // 小さい
                    setMode(mode); // 全面更新
                }
            }
        }
    }

    void toggleFinalTime() {
        // final time はrouteのみ
        if (mode == 3) {
            finalTimeMode = finalTimeMode == 0 ? 1 : 0;
            if (finalTimeMode == 0) {
                infoDistTitle.setText("目的地時刻");
            } else {
                infoDistTitle.setText("目的地まで");
            }
            // A finalEta of 0 means no estimate, so a dash is shown instead of formatting a zero
            // offset.
            if (finalEta == 0) {
                infoDistText = "-";
                infoDistSubText = "";
            } else {
                FileNames.StringPair t = formatTime(finalEta, finalTimeMode);
                infoDistText = t.first;
                infoDistSubText = t.second;
            }
            // Rendering must match the inflated layout: small layouts take a line break, and large
            // ones join with a space or show the main text alone when the sub text is empty.
            if (!inlineText) {
                infoDistValue.setText(infoDistText + "\n" + infoDistSubText);
            } else {
                if (infoDistSubText.equals("")) {
                    infoDistValue.setText(infoDistText);
                } else {
                    infoDistValue.setText(infoDistText + " " + infoDistSubText);
                }
            }
            savePrefs();
        }
    }

    public Bitmap scaleBitmap(Bitmap source, float h) {
        // アイコンサイズを画面密度から割り出す
        Context context = AppContext.getInstance().getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int iconSizePx = (int) (h * density);
        return Bitmap.createScaledBitmap(source, iconSizePx, iconSizePx, false);
    }

    // 時刻
    static FileNames.StringPair formatTime(long t, int ntime) {
        String text = "", subText = "";
        if (ntime == 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            String today = sdf.format(new Date()); // 現在
            String arrivalDay = sdf.format(new Date(t + new Date().getTime())); // 到着
            sdf = new SimpleDateFormat("HH:mm", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            String etaTime = sdf.format(new Date(t + new Date().getTime())); // 到着
            if (today.equals(arrivalDay)) {
                // 今日
                text = sdf.format(new Date(t + new Date().getTime()));
            } else {
                // 日付と時刻
                text = arrivalDay;
                subText = etaTime;
            }
        } else {
            // 経過時間
            if (t < 60000) {
                // 秒
                SimpleDateFormat df = new SimpleDateFormat("s'秒'", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                text = df.format(new Date(t));
            } else if (t < 3600000) {
                // 分
                SimpleDateFormat df = new SimpleDateFormat("m'分'", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                text = df.format(new Date(t));
            } else if (t < 86400000) {
                // 時
                SimpleDateFormat hourFormat = new SimpleDateFormat("H'時間'", Locale.US);
                hourFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                text = hourFormat.format(new Date(t));
                SimpleDateFormat minuteFormat = new SimpleDateFormat("mm'分'", Locale.US);
                minuteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                subText = minuteFormat.format(new Date(t));
            } else {
                // 日
                SimpleDateFormat hourFormat = new SimpleDateFormat("H'時間'", Locale.US);
                hourFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // From one day up, H only shows the hour of the day, so whole days come from the
                // division. 90000000 gives 1日 with sub text 1時間00分.
                int d = (int) (t / 86400000);
                text = String.format(Locale.US, "%d日", d);
                String hours = hourFormat.format(new Date(t)); // 時
                SimpleDateFormat minuteFormat = new SimpleDateFormat("mm'分'", Locale.US);
                minuteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                subText = hours + minuteFormat.format(new Date(t));
            }
        }
        return new FileNames.StringPair(text, subText);
    }

    void toggleTime() {
        // The flip happens first, so the title, the text and the saved preference all reflect the
        // new state.
        destTimeMode = destTimeMode == 0 ? 1 : 0;
        if (destTimeMode == 0) {
            timeTitle.setText("予想時刻");
        } else {
            timeTitle.setText("あと");
        }
        // routeは次の点までの時間
        long time = eta;
        // In mode 3 the time field shows arrival at the next point (destEta) rather than the
        // overall eta.
        if (mode == 3) {
            time = destEta;
        }
        if (time == 0) {
            timeText = "-";
            timeSubText = "";
        } else {
            FileNames.StringPair t = formatTime(time, destTimeMode);
            timeText = t.first;
            timeSubText = t.second;
        }
        if (inlineText) {
            if (timeSubText.equals("")) {
                timeValue.setText(timeText);
            } else {
                timeValue.setText(timeText + " " + timeSubText);
            }
        } else {
            timeValue.setText(timeText + "\n" + timeSubText);
        }
        savePrefs();
    }

    void onPassClick() {
        listener.onAction();
    }

    /**
     * The stored values default to the current fields, so a first run keeps 0 (clock time) for
     * both toggles. attach calls this before inflating so that setMode titles match the restored
     * state.
     */
    void loadPrefs() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        destTimeMode = pref.getInt("NaviView.destTimeSw", destTimeMode);
        finalTimeMode = pref.getInt("NaviView.finalTimeSw", finalTimeMode);
    }

    /**
     * context must be a MapsActivity, since its application is cast to SuperDemApplication. Icons
     * are decoded before bindViews, which wraps them as button backgrounds.
     */
    void attach(Context context) {
        this.context = context;
        // レイアウトエディタでは何もしない
        if (isInEditMode()) return;
        app = (SuperDemApplication) ((MapsActivity) context).getApplication();
        // set icon
        this.normalIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.navi_normal);
        this.minimizedIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.navi_minimized);
        loadPrefs();
        inflateLayout();
        bindViews();
    }

    void initView(Context context) {
        attach(context);
    }

    /**
     * setMode is called even when the state is unchanged, so this always re-inflates. On restore,
     * pointId is cleared and the storage's drag marker is dismissed.
     */
    void setMinimized(boolean minimized) {
        this.minimized = minimized;
        setMode(mode);
        if (minimized == false) {
            pointId = -1;
            app.storage.dismissDragMarker();
        }
    }

    void savePrefs() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("NaviView.destTimeSw", destTimeMode);
        edit.putInt("NaviView.finalTimeSw", finalTimeMode);
        // apply writes asynchronously; loadPrefs is the only reader of these keys in this class.
        edit.apply();
    }

    /**
     * Returns at once while minimized, because the value fields then still point at views from the
     * previous full layout. heading below 0 leaves the info field untouched, so a caller can keep
     * its own text there.
     */
    void updateRoute(double totalDistance, double totalAltitude, long totalTime, double distanceFromPath, boolean deviated, double heading) {
        if (minimized) return;
        // Distances in metres go into three bands: 850 shows as whole metres, 2500 as 2.5 in the
        // km unit, and 25000 as 25 in the km unit. Each band passes the formatter a different
        // second argument.
        if (totalDistance < 1000) {
            this.distText = String.format(Locale.US, "%.0f", formatter.convertDistance(totalDistance, 1)) + formatter.distanceUnit("m");
        } else if (totalDistance < 10000) {
            this.distText = String.format(Locale.US, "%.1f", formatter.convertDistance(totalDistance / 1000, 0)) + formatter.distanceUnit("km");
        } else {
            this.distText = String.format(Locale.US, "%.0f", formatter.convertDistance(totalDistance / 1000, 0)) + formatter.distanceUnit("km");
        }
        this.altText = String.format(Locale.US, "%.0f", formatter.convertAltitude(totalAltitude, 1)) + formatter.altitudeUnit("m");

        // headingが負の場合は方位を表示しない
        if (heading >= 0) {
            this.infoDistText = String.format(Locale.US, "%d", (int) heading) + "°";
            this.infoDistSubText = "";
            this.infoDistValue.setText(this.infoDistText);
        }
        if (totalTime == 0) {
            this.timeText = "-";
            this.timeSubText = "";
        } else {
            FileNames.StringPair t = formatTime(totalTime, destTimeMode);
            this.timeText = t.first;
            this.timeSubText = t.second;
        }
        // Cached so toggleTime can reformat later without waiting for another update.
        this.eta = totalTime;
        this.accText = String.format(Locale.US, "%.0f", formatter.convertDistance(distanceFromPath, 1)) + formatter.distanceUnit("m");
        this.distanceMeters = distanceFromPath;
        this.deviated = deviated;

        this.distValue.setText(this.distText);
        this.altValue.setText(this.altText);
        this.accValue.setText(this.accText);
        if (inlineText) {
            if (timeSubText.equals("")) {
                this.timeValue.setText(this.timeText);
            } else {
                this.timeValue.setText(this.timeText + " " + this.timeSubText);
            }
        } else {
            this.timeValue.setText(this.timeText + "\n" + this.timeSubText);
        }

        // Colors are applied after the text, because applyColors reads distanceMeters and deviated
        // as they were just set.
        applyColors();

    }

    /**
     * Track update: the info text is computed here before updateRoute runs, and updateRoute is
     * passed heading -9999 so it keeps that text. The accuracy argument fills updateRoute's
     * distance-from-path slot, so the accuracy field and its color follow accuracy.
     */
    void updateTrack(double pl, double appAlt, long t, long lateTime, double distanceFromPath, double accuracy, boolean deviated, boolean useCurrent) {
        if (minimized) return;
        // When useCurrent is set the delay shows a dash. Otherwise it shows the absolute lateTime,
        // and the sign goes only into isLate, which applyColors turns into the 遅れ or 進み title in
        // mode 2.
        this.delayText = useCurrent ? "-" : FileNames.formatDurationClock(Math.abs(lateTime), true);
        this.isLate = lateTime >= 0 ? true : false;
        if (distanceFromPath < 1000) {
            this.infoDistText = String.format(Locale.US, "%.0f", formatter.convertDistance(distanceFromPath, 1)) + formatter.distanceUnit("m");
        } else if (distanceFromPath < 10000) {
            this.infoDistText = String.format(Locale.US, "%.1f", formatter.convertDistance(distanceFromPath / 1000, 0)) + formatter.distanceUnit("km");
        } else {
            this.infoDistText = String.format(Locale.US, "%.0f", formatter.convertDistance(distanceFromPath / 1000, 0)) + formatter.distanceUnit("km");
        }
        this.infoDistSubText = "";
        this.tooFar = false;
        // tooFar turns the info value red in mode 2 once the distance exceeds settings.planeCount.
        if (distanceFromPath > settings.planeCount) {
            this.tooFar = true;
        }
        // 基本更新
        updateRoute(pl, appAlt, t, accuracy, deviated, -9999);
        // delay
        this.delayValue.setText(this.delayText);

        // 逸脱距離を表示
        if (mode == 3 && !inlineText) this.infoDistValue.setText(this.infoDistText + "\n" + this.infoDistSubText);
        else if (mode == 3) {
            if (infoDistSubText.equals("")) {
                this.infoDistValue.setText(this.infoDistText);
            } else {
                this.infoDistValue.setText(this.infoDistText + " " + this.infoDistSubText);
            }
        } else this.infoDistValue.setText(this.infoDistText + this.infoDistSubText);
    }

    void inflateLayout() {
        // Orientation is decided from the default display size each time, so a rotation takes
        // effect on the next setMode. For example, 1920 by 1080 gives the horizontal layout.
        Display display = ((WindowManager) AppContext.getInstance().getContext().getSystemService(AppContext.getInstance().getContext().WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Old children are removed before the new layout is inflated into this view; otherwise the
        // layouts would stack.
        removeAllViews();
        horizontal = size.x > size.y ? true : false;
        pointId = -1;
        // The minimized layout ignores mode and orientation, and bindViews only looks up its
        // switch button.
        if (minimized) {
            this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_minimize_layout, this); // minimize
            return;
        }
        switch (this.mode) {
            case 1:
                if (horizontal) {
                    this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_point_horz_layout, this); // 横
                } else if (inlineText) {
                    this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_point_layout, this); // big
                } else {
                    this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_point_small_layout, this); // small
                }
                break;
            case 2:
                if (horizontal) {
                    this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_track_horz_layout, this); // 横
                } else if (inlineText) {
                    this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_track_layout, this);
                } else {
                    this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_track_small_layout, this);
                }
                break;
            case 3:
                if (horizontal) {
                    this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_route_horz_layout, this); // 横
                } else if (inlineText) {
                    this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_route_layout, this);
                } else {
                    this.layoutView = LayoutInflater.from(context).inflate(R.layout.naviview_route_small_layout, this);
                }
                break;
        }
    }

    void updateWaypoint(String route, int pointId, double limitDist, double dpl, long arriveDate, double lateTime, long destTime, double distanceFromPath, boolean deviated) {
        if (minimized) return;
        this.tooFar = false;
        this.nextPointName = route;
        // The icon is reloaded only when the id changes, so repeated updates for the same point
        // skip decoding and scaling.
        if (this.pointId != pointId) {
            this.pointId = pointId;
            // -1 is replaced by 901001 before the icon lookup.
            if (pointId == -1) this.pointId = 901001;
            this.passImage.setImageBitmap(scaleBitmap(app.iconProvider.getIconBitmap(this.pointId), 24.0f));
        }
        // The deviated argument drives lowAccuracy, which turns the distance title and next-point
        // name red in mode 3. The deviated field is cleared, so the time value stays in the normal
        // color.
        this.lowAccuracy = deviated;
        if (limitDist < 1000) {
            this.distText = String.format(Locale.US, "%.0f", formatter.convertDistance(limitDist, 1)) + formatter.distanceUnit("m");
        } else if (limitDist < 10000) {
            this.distText = String.format(Locale.US, "%.1f", formatter.convertDistance(limitDist / 1000, 0)) + formatter.distanceUnit("km");
        } else {
            this.distText = String.format(Locale.US, "%.0f", formatter.convertDistance(limitDist / 1000, 0)) + formatter.distanceUnit("km");
        }
        this.altText = String.format(Locale.US, "%.0f", formatter.convertAltitude(dpl, 1)) + formatter.altitudeUnit("m");
        if (arriveDate == 0) {
            this.timeText = "-";
            this.timeSubText = "";
        } else {
            FileNames.StringPair t = formatTime(arriveDate, destTimeMode);
            this.timeText = t.first;
            this.timeSubText = t.second;
        }
        this.destEta = arriveDate;
        // lateTime goes through the same three metre and km bands as limitDist before it reaches
        // the delay field.
        if (lateTime < 1000) {
            this.delayText = String.format(Locale.US, "%.0f", formatter.convertDistance(lateTime, 1)) + formatter.distanceUnit("m");
        } else if (lateTime < 10000) {
            this.delayText = String.format(Locale.US, "%.1f", formatter.convertDistance(lateTime / 1000, 0)) + formatter.distanceUnit("km");
        } else {
            this.delayText = String.format(Locale.US, "%.0f", formatter.convertDistance(lateTime / 1000, 0)) + formatter.distanceUnit("km");
        }
        // destTime of 0 shows a dash; any other value is formatted with the final-time toggle
        // state and cached in finalEta for toggleFinalTime.
        if (destTime == 0) {
            this.infoDistText = "-";
            this.infoDistSubText = "";
        } else {
            FileNames.StringPair t = formatTime(destTime, finalTimeMode);
            this.infoDistText = t.first;
            this.infoDistSubText = t.second;
        }
        this.finalEta = destTime;
        this.accText = String.format(Locale.US, "%.0f", formatter.convertDistance(distanceFromPath, 1)) + formatter.distanceUnit("m");
        this.distanceMeters = distanceFromPath;
        this.deviated = false;

        this.passValue.setText(this.nextPointName);
        this.distValue.setText(this.distText);
        this.altValue.setText(this.altText);
        this.delayValue.setText(this.delayText);
        this.accValue.setText(this.accText);
        if (inlineText) {
            if (timeSubText.equals("")) {
                this.timeValue.setText(this.timeText);
            } else {
                this.timeValue.setText(this.timeText + " " + this.timeSubText);
            }
        } else {
            this.timeValue.setText(this.timeText + "\n" + this.timeSubText);
        }
        // route
        if (mode == 3 && !inlineText) this.infoDistValue.setText(this.infoDistText + "\n" + this.infoDistSubText);
        else if (mode == 3) {
            if (infoDistSubText.equals("")) {
                this.infoDistValue.setText(this.infoDistText);
            } else {
                this.infoDistValue.setText(this.infoDistText + " " + this.infoDistSubText);
            }
        } else this.infoDistValue.setText(this.infoDistText + this.infoDistSubText);

        applyColors();
    }

    /**
     * Reads ids from layoutView, so it must follow inflateLayout. While minimized it binds only
     * the switch button, and the other view fields keep their earlier references, which the update
     * methods never touch because they return early when minimized.
     */
    void bindViews() {
        if (layoutView == null) return;
        ImageButton icon;
        if (minimized) {
            icon = (ImageButton) layoutView.findViewById(R.id.sw_button);
            BitmapDrawable b = new BitmapDrawable(getResources(), this.minimizedIcon);
            icon.setBackground(b);
            this.swButton = icon;
        } else {
            BitmapDrawable b = new BitmapDrawable(getResources(), this.normalIcon);
            switch (this.mode) {
                case 1:
                case 2:
                    icon = (ImageButton) layoutView.findViewById(R.id.sw_button);
                    icon.setBackground(b);
                    this.swButton = icon;
                    break;
                case 3:
                    icon = (ImageButton) layoutView.findViewById(R.id.sw_button);
                    icon.setBackground(b);
                    this.swButton = icon;
                    // The pass views exist only in mode 3 layouts. In modes 1 and 2 these fields
                    // keep whatever they last held.
                    this.passTitle = (TextView) layoutView.findViewById(R.id.pass_title);
                    this.passImage = (ImageButton) layoutView.findViewById(R.id.pass_image);
                    this.passValue = (Button) layoutView.findViewById(R.id.pass_value);
                    break;
            }
            // 未知のモードではビューを取得しない
            if (this.mode == 1 || this.mode == 2 || this.mode == 3) {
                this.timeTitle = (TextView) layoutView.findViewById(R.id.time_title);
                this.timeValue = (Button) layoutView.findViewById(R.id.time_value);
                this.distTitle = (TextView) layoutView.findViewById(R.id.dist_title);
                this.distValue = (Button) layoutView.findViewById(R.id.dist_value);
                this.infoDistTitle = (TextView) layoutView.findViewById(R.id.infodist_title);
                this.infoDistValue = (Button) layoutView.findViewById(R.id.infodist_value);
                this.altTitle = (TextView) layoutView.findViewById(R.id.infoalt_title);
                this.altValue = (Button) layoutView.findViewById(R.id.infoalt_value);
                this.delayTitle = (TextView) layoutView.findViewById(R.id.infodelay_title);
                this.delayValue = (Button) layoutView.findViewById(R.id.infodelay_value);
                this.accTitle = (TextView) layoutView.findViewById(R.id.infoacc_title);
                this.accValue = (Button) layoutView.findViewById(R.id.infoacc_value);
            }
            // The null checks cover layouts that lack an id, since findViewById then returns null.
            // Each listener is set again on every rebind because the views are new.
            if (this.timeValue != null) this.timeValue.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleTime();
                }
            });
            if (this.infoDistValue != null) this.infoDistValue.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleFinalTime();
                }
            });
            if (this.passValue != null) this.passValue.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onPassClick();
                }
            });
        }
        // Bound in every state, so the same button both minimizes and restores.
        if (this.swButton != null) this.swButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleMinimized();
            }
        });
    }

    /**
     * Recomputed from cached state after each update. It uses timeValue and accValue in every
     * mode, delayTitle, delayValue and infoDistValue in mode 2, and distTitle and passValue in
     * mode 3, so those views must be bound first.
     */
    void applyColors() {
        // アプリの濃紺色
        int c = getResources().getColor(R.color.superTextDarkBlue);
        // 不透明
        int normalColor = Color.argb(255, Color.red(c), Color.green(c), Color.blue(c));
        int warningColor = Color.argb(255, 0xee, 0xaa, 0x00); // orange
        int negativeColor = Color.argb(255, 0xff, 0x00, 0x00); // red
        // Accuracy thresholds in metres: up to 20 uses the normal color, up to 50 orange, and
        // anything larger red. For example, 35 shows orange.
        if (this.distanceMeters <= 20) {
            this.accValue.setTextColor(normalColor);
        } else if (this.distanceMeters <= 50) {
            this.accValue.setTextColor(warningColor);
        } else {
            this.accValue.setTextColor(negativeColor);
        }
        // track
        if (this.mode == 2) {
            if (this.isLate) this.delayTitle.setText("遅れ");
            else this.delayTitle.setText("進み");
            this.delayValue.setText(this.delayText);
        }
        // track
        if (this.mode == 2) {
            if (this.tooFar) this.infoDistValue.setTextColor(negativeColor);
            else this.infoDistValue.setTextColor(normalColor);
        }
        if (this.deviated) this.timeValue.setTextColor(negativeColor);
        else this.timeValue.setTextColor(normalColor);
        // route
        if (this.mode == 3) {
            if (this.lowAccuracy) {
                this.distTitle.setTextColor(negativeColor);
                this.passValue.setTextColor(negativeColor);
            } else {
                this.distTitle.setTextColor(normalColor);
                this.passValue.setTextColor(normalColor);
            }
        }
    }

    void setPanelVisible(boolean b) {
        // INVISIBLE keeps the panel's space in the parent layout while hiding it.
        setVisibility(b ? VISIBLE : INVISIBLE);
    }

    void toggleMinimized() {
        minimized = !minimized;
        setMinimized(minimized);
    }

    void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * The single entry point for any layout change. Titles are reset on every call, but values are
     * not re-rendered, so fields show layout defaults until the next update call.
     */
    void setMode(int mode) {
        this.mode = mode;
        inflateLayout();
        bindViews(); // ボタンを復元
        if (this.minimized == false) {
            // The generic titles are written first and then overridden per mode. The time title is
            // finally set from destTimeMode, which supersedes the earlier time labels.
            timeTitle.setText("到着時刻");
            distTitle.setText("距離");
            altTitle.setText("標高差");
            delayTitle.setText("遅れ");
            infoDistTitle.setText("逸脱距離");
            accTitle.setText("GPS精度");
            switch (this.mode) {
                case 1:
                    infoDistTitle.setText("方位");
                    break;
                case 3:
                    timeTitle.setText("予想時刻");
                    distTitle.setText("距離");
                    altTitle.setText("標高差");
                    delayTitle.setText("目的地距離");
                    infoDistTitle.setText("目的地時刻");
                    accTitle.setText("GPS精度");
                    // The final label comes from the persisted finalTimeMode, matching what
                    // toggleFinalTime shows.
                    if (finalTimeMode == 0) {
                        infoDistTitle.setText("目的地時刻");
                    } else {
                        infoDistTitle.setText("目的地まで");
                    }
                    break;
            }
            // タイトルに依存
            if (destTimeMode == 0) {
                timeTitle.setText("予想時刻");
            } else {
                timeTitle.setText("あと");
            }
        }
    }

}
