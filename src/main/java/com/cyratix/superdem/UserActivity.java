/*
 * Gates app features behind a stored activation or a trial window, counts time in use, and turns
 * the server's line-based settings reply into map overlay, layer, group and preset definitions.
 * The constructor runs init, which reads persisted state from the default SharedPreferences, loads
 * the encrypted activation record and starts two timers. The fields mapControl, cityGmlManager,
 * geoNamesLoader, historicMapLoader, weatherLoader, dataLoader, app and licenseManager start null
 * and must be assigned before fetchServerInfo, applyServerInfo or a non-silent checkAccess reaches
 * them. fetchServerInfo posts usage figures and hands the reply to applyServerInfo, which rebuilds
 * mapSettings and restores the map that was active. saveActivation and loadActivation round-trip
 * the activation flag and time through the native encryptdes and decryptdes, and the save methods,
 * resetMapInfoVersion and checkAccess hold the one-permit semaphore lock while they touch
 * preferences.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;

public class UserActivity {

    /**
     * 5 days in milliseconds (5 × 86,400,000 = 432,000,000); after trialStart has passed,
     * checkAccess allows use only while less than this has elapsed since appStartDate.
     */
    final long trialPeriod = 5 * 24 * 60 * 60 * 1000L;             // 試用期間
    /**
     * 600 minutes, that is 10 hours or 36,000,000 ms; a trial reminder is shown again only when
     * strictly more than this has passed since the time stored under UserActivity.timewhentrial.
     */
    final long reminderInterval = 600 * 60 * 1000L;                 // 試用期間の案内を再表示する間隔
    /**
     * First byte of a decrypted activation record that loadActivation accepts as activated;
     * saveActivation writes it only when activate is true.
     */
    final byte activationMarker = (byte)'Q';
    /**
     * First byte saveActivation writes for a deactivated record, followed by eight zero bytes, so
     * that loadActivation finds no marker and reports not activated.
     */
    final byte paddingByte = (byte)0x3a;
    /**
     * 30 days (2,592,000,000 ms) between review prompts; showReviewDialog doubles it to 60 days
     * once the user has tapped the rate button.
     */
    final long reviewInterval = 30 * 24 * 60*60*1000L;         // レビュー依頼の間隔

    /**
     * Collaborators assigned from outside after construction; applyServerInfo and fetchServerInfo
     * dereference them directly, so they must be set before a server reply can arrive.
     */
    MapControl mapControl = null;
    RoofCache cityGmlManager = null;
    GeoNamesLoader geoNamesLoader = null;
    PlaceSearchClient historicMapLoader = null;
    ForecastRepository weatherLoader = null;
    CustomLayerStore dataLoader = null;
    SuperDemApplication app = null;

    /**
     * Epoch milliseconds of the first launch, persisted under UserActivity.appStartDate; init sets
     * it to the current time when none is stored, and the trial window after trialStart is
     * measured from it.
     */
    long appStartDate = 0;
    /**
     * Time of the last AppDurationTask tick; it starts at construction, so the first tick counts
     * from then.
     */
    Date lastTickDate = new Date();
    /**
     * Total milliseconds counted by AppDurationTask across launches, persisted by savePreferences
     * and sent as ddate by fetchServerInfo.
     */
    long appDuration = 0;

    /**
     * Bound to the constructing thread's Looper, so the timer tasks post their work back to that
     * thread instead of changing fields on the Timer threads; the constructing thread therefore
     * needs a Looper.
     */
    private Handler handler = new Handler();
    long timeWhenInit = 0;
    /**
     * dailyTimer runs dailyTask every 24 hours and durationTimer runs durationTask every 10
     * minutes; each task only posts to handler. cancelTimer is the timer that CancelTimerTask
     * cancels and clears when it is set.
     */
    Timer dailyTimer = null;
    private CancelTimerTask dailyTask = null;
    Timer durationTimer = null;
    private AppDurationTask durationTask = null;
    Timer cancelTimer = null;
    private   CancelTimerTask cancelTask = null;
    /**
     * Receives the trial-day counts and the expiry calls from checkAccess and the message column
     * from applyServerInfo; set through setLicenseManager.
     */
    private ProfileDataManager licenseManager = null;
    boolean serverInfoRequested = false;
    /**
     * True only during the run in which init found no stored appStartDate; it is not persisted, so
     * the next launch sees false.
     */
    boolean firstLaunch = false;
    /**
     * Read from the float preference UserActivity.version, so it stays 0 until saveVersion has run
     * once on this device.
     */
    double version = 0;
    /**
     * Map info revision last received in an infoversion line; fetchServerInfo sends it back as
     * mapinfo and savePreferences persists it.
     */
    int mapInfoVersion = 0;
    /**
     * Switches set by the enabledirection and enablecloudbackup lines of a server reply; a stored
     * preference overrides these defaults in init, and savePreferences persists the new values
     * after each reply.
     */
    boolean enableDirection = false;
    boolean enableCloudBackup = true;    // クラウドへのバックアップ機能



    /**
     * One permit guarding the SharedPreferences reads and edits in checkAccess, loadActivation and
     * the save methods. A Semaphore is not reentrant, so code holding it must not call another
     * method that acquires it, such as savePreferences. An interrupted acquire makes the caller
     * return without writing anything.
     */
    private final Semaphore lock = new Semaphore(1);

    /**
     * Runs init at once, which needs AppContext to already hold a context, and starts both timers.
     */
    public UserActivity() {
        init();
    }

    /**
     * Wraps the HTTP reply so that applyServerInfo runs with the response body when the task
     * reports back.
     */
    private HttpPostTask.ResponseListener createServerInfoCallback() {
        return new HttpPostTask.ResponseListener() {
            @Override public void onResponse(String response) {
                applyServerInfo(response);
            }
        };
    }

    /**
     * In-memory activation flag, set from the stored record by loadActivation and directly by
     * saveActivation; isActivated, isUnlocked, isUnlimited and isActive all return just this
     * field.
     */
    private boolean activated = false;
    /**
     * Activation time decoded from bytes 1 to 8 of the decrypted record; loadActivation resets it
     * to 0 before reading, and it stays 0 for a short or unmarked record.
     */
    private long activationDate = 0;
    /**
     * 7 days (604,800,000 ms). While trialStart lies between now and this far ahead, checkAccess
     * allows use and may show the countdown through saveProfile.
     */
    private long warningWindow = 7 * 24 * 60 * 60 * 1000L;  // 7 日前から期間直前警告を出す

    /**
     * Fixed instants built by init; checkAccess compares trialStart with the current time and with
     * appStartDate.
     */
    private Date trialStart = new Date();
    private Date trialEnd = new Date();

    /**
     * Decides whether use is allowed now, in four stages. Activated: true. Before trialStart:
     * true, with a countdown via saveProfile inside warningWindow. After trialStart but within
     * trialPeriod of appStartDate: true, with showProfile. Otherwise false, and refreshProfiles or
     * clearProfiles when not silent. listener runs here only when true is returned without a
     * reminder; when a reminder is shown it is handed to licenseManager instead, and on false it
     * never runs.
     */
    boolean checkAccess(Context context, boolean silent, ValueProvider<Boolean> listener) {
        Date curDate = new Date();
        // アクティベーションされている場合
        if (activated) {
            if (listener != null) listener.get();
            return true;
        }
        // アクティベーションされていない場合
        // 試用期間の算出
        long diff = trialStart.getTime() - curDate.getTime();
        if (diff >= 0 && diff < warningWindow) {
            // 試用期間の直前の場合
            if (!silent) {
                // The lock covers only the preference read and is released before licenseManager
                // is called, so a dialog never runs while it is held.
                try {
                    lock.acquire();
                } catch (InterruptedException e) {
                    return false;
                }
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
                SharedPreferences.Editor editor = settings.edit();
                // init removes this key on every construction, so the first non-silent check after
                // a launch reads 0 and the reminder is due at once.
                long timeWhenTrial = settings.getLong("UserActivity.timewhentrial", 0);
                lock.release();
                // 前回見せたあと 10 時間以上経過している場合
                long timeNow = new Date().getTime();
                // Example: last shown 11 hours ago gives 39,600,000 > 36,000,000, so the reminder
                // appears; 9 hours ago gives 32,400,000, so the call falls through to the
                // listener.
                if (timeNow - timeWhenTrial > reminderInterval) {
                    // Whole days until trialStart, truncated: 6.9 days gives 6 and 0.5 days gives
                    // 0. The listener goes along with the call, and true is returned without
                    // calling it here.
                    licenseManager.saveProfile(context, (int)(diff / (24 * 60 * 60 * 1000L)), listener);
                    try {
                        lock.acquire();
                    } catch (InterruptedException e) {
                        return false;
                    }
                    // The time is stored after the reminder call, through the editor obtained
                    // before the lock was released; apply queues the write asynchronously.
                    editor.putLong("UserActivity.timewhentrial", new Date().getTime());
                    editor.apply();
                    lock.release();
                    return true;
                }
            }
            // Silent calls and reminders that are not yet due pass straight through to the
            // listener.
            if (listener != null) listener.get();
            return true;
        }
        // 試用開始日まで警告期間より長い場合
        if (diff >= warningWindow) {
            if (listener != null) listener.get();
            return true;
        }

        ////// アクティベーションされていないが最初から5日以内の場合
        diff = curDate.getTime() - appStartDate;
        // appStartDate から5日経過していないことを確認
        if (diff < trialPeriod) {
            // 試用期間中
            if (!silent) {
                // From here diff is the time since first launch. Example: first launched 2 days
                // ago gives diff 172,800,000, under trialPeriod, so use is allowed. The reminder
                // below shares the UserActivity.timewhentrial key with the pre-trial branch.
                try {
                    lock.acquire();
                } catch (InterruptedException e) {
                    return false;
                }
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
                SharedPreferences.Editor editor = settings.edit();
                long timeWhenTrial = settings.getLong("UserActivity.timewhentrial", 0);
                lock.release();
                // 前回見せたあと 10 時間以上経過している場合
                long timeNow = new Date().getTime();
                if (timeNow - timeWhenTrial > reminderInterval) {
                    // Remaining trial days, truncated: 2 days elapsed gives (432,000,000 −
                    // 172,800,000) / 86,400,000 = 3; at 4.5 days elapsed the count is 0 although
                    // use is still allowed.
                    licenseManager.showProfile(context, (int)((trialPeriod - diff) / (24 * 60 * 60 * 1000L)), listener);
                    try {
                        lock.acquire();
                    } catch (InterruptedException e) {
                        return false;
                    }
                    editor.putLong("UserActivity.timewhentrial", new Date().getTime());
                    editor.apply();
                    lock.release();
                    return true;
                }
            }
            if (listener != null) listener.get();
            return true;
        }
        // Trial over and not activated: the caller gets false and the listener never runs.
        if (!silent) {
            // refreshProfiles when the first launch was on or before trialStart, clearProfiles
            // when it came after; silent calls skip both.
            diff = trialStart.getTime() - appStartDate;
            if (diff >= 0) {
                licenseManager.refreshProfiles(context);
            } else {
                licenseManager.clearProfiles(context);
            }
        }
        return false;
    }

    /**
     * JNI entry, usable only once its native library has been loaded; decrypt passes zero for both
     * byte arguments and the full array length.
     */
    public native void decryptdes(byte[] out, byte[] in, byte a, byte b, int len);

    /**
     * Reads the first eight bytes as a big-endian long: {0,0,0,0,0,0,1,2} gives 258. Masking with
     * 0xff stops a negative byte from sign-extending into the higher bits. The array must hold at
     * least 8 elements.
     */
    long bytesToLong(byte[] bytes) {
        long ret = 0;
        ret |= ((long)(bytes[0] & 0xff)) << 56;
        ret |= ((long)(bytes[1] & 0xff)) << 48;
        ret |= ((long)(bytes[2] & 0xff)) << 40;
        ret |= ((long)(bytes[3] & 0xff)) << 32;
        ret |= ((long)(bytes[4] & 0xff)) << 24;
        ret |= ((long)(bytes[5] & 0xff)) << 16;
        ret |= ((long)(bytes[6] & 0xff)) << 8;
        ret |= ((long)(bytes[7] & 0xff));
        return ret;
    }


    /**
     * The output array has the input's length and is filled by the native call; loadActivation
     * passes the whole stored record.
     */
    byte[] decrypt(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        decryptdes(out, bytes, (byte)0, (byte)0, bytes.length);
        return out;
    }

    /**
     * JNI entry used by encrypt, with the same argument layout as decryptdes.
     */
    public native void encryptdes(byte[] out, byte[] in, byte a, byte b, int len);

    /**
     * Inverse of bytesToLong: 258 gives {0,0,0,0,0,0,1,2}, and bytesToLong(longToBytes(x)) returns
     * x for any long, negative values included.
     */
    byte[] longToBytes(long in) {
        byte[] ret = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        ret[0] = (byte)((in >> 56) & 0xff);
        ret[1] = (byte)((in >> 48) & 0xff);
        ret[2] = (byte)((in >> 40) & 0xff);
        ret[3] = (byte)((in >> 32) & 0xff);
        ret[4] = (byte)((in >> 24) & 0xff);
        ret[5] = (byte)((in >> 16) & 0xff);
        ret[6] = (byte)((in >> 8) & 0xff);
        ret[7] = (byte)((in) & 0xff);
        return ret;
    }

    /**
     * Same-length output filled by encryptdes; saveActivation always passes exactly 9 bytes.
     */
    byte[] encrypt(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        encryptdes(out, bytes, (byte)0, (byte)0, bytes.length);
        return out;
    }

    double getVersion() {
        return version;
    }

    /**
     * Runs once per instance from the constructor. Order matters: persisted values are read before
     * appStartDate is defaulted, the reminder timestamp is cleared, then the activation record is
     * loaded and only then are the timers started, so the first AppDurationTask tick adds to the
     * already loaded appDuration.
     */
    void init() {
        // Calendar.set leaves the millisecond field from getInstance, so each instant is midnight
        // Tokyo time plus the current millisecond fraction; the month argument is zero-based.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
        calendar.set(2019, 3, 22, 0, 0, 0);
        trialStart = calendar.getTime();
        calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
        calendar.set(2020, 0, 4, 0, 0, 0);
        trialEnd = calendar.getTime();

        serverInfoRequested = false;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = settings.edit();

        // Stored as a float by saveVersion and widened to double here.
        version = settings.getFloat("UserActivity.version", 0);
        timeWhenInit = settings.getInt("UserActivity.timewheninit", 0);
        // 0 means no first launch recorded yet, which the block below handles.
        appStartDate = settings.getLong("UserActivity.appStartDate", 0);
        appDuration = settings.getLong("UserActivity.appDuration", 0);
        mapInfoVersion = settings.getInt("UserActivity.mapinfoversion", 0);
        enableDirection = settings.getBoolean("UserActivity.enableDirection", enableDirection);
        enableCloudBackup = settings.getBoolean("UserActivity.enableCloudBackup", enableCloudBackup);

        // First launch: record the current time and persist it at once, so a restart during the
        // trial keeps the same start.
        if (appStartDate == 0) {
            appStartDate = new Date().getTime();
            savePreferences();
            firstLaunch = true;
        }

        // 試用期間の警告時間を初期化
        editor.remove("UserActivity.timewhentrial");
        // This editor was taken before savePreferences ran, and apply commits only the removal, so
        // the values savePreferences just wrote are kept.
        editor.apply();

        // アクティベーションのチェック
        loadActivation();
        if (activated == false) {
            new Date().getTime();
        }

        // タイマーのキャンセル
        dailyTimer = new Timer();
        dailyTask = new CancelTimerTask();
        // First run immediately, then every 86,400,000 ms; the int product 24 × 60 × 60 × 1000
        // fits within the int range.
        dailyTimer.schedule(dailyTask, 0, 24 * 60 * 60 * 1000);

        // アプリの利用時間を記録するタイマーのセット
        durationTimer = new Timer();
        durationTask = new AppDurationTask();
        // First run immediately, then every 600,000 ms; each run adds elapsed time and persists
        // it.
        durationTimer.schedule(durationTask, 0, 10 * 60 * 1000);

    }

    /**
     * Sends the request once per init. serverInfoRequested is not cleared here, so later calls do
     * nothing. cityGmlManager must be set, and the response goes to applyServerInfo. The address is
     * the preference UserActivity.serverinfo when one is stored, else the built-in one.
     */
    void fetchServerInfo(boolean mapInfoRefresh) {
        if (serverInfoRequested) return;
        serverInfoRequested = true;
        // Formats appStartDate as year/month/day in Tokyo time, with Locale.US so the digits come
        // out as ASCII.
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        sdformat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // The same version constant that saveVersion stores, printed with four decimals in
        // Locale.US.
        String versionStr = String.format(Locale.US, "%.4f", 4.6171);
        String firstdate = sdformat.format(new Date(appStartDate));
        String duration = String.format(Locale.US, "%d", appDuration);
        String sended_mapInfoVersion = String.format(Locale.US, "%d", mapInfoVersion);
        // A forced refresh or an empty city directory sends mapinfo=0 in place of the stored
        // revision.
        if (mapInfoRefresh) sended_mapInfoVersion = "0";
        if (cityGmlManager.isDirectoryEmpty()) {
            sended_mapInfoVersion = String.format(Locale.US, "%d", 0);
        }

        HttpPostTask task = new HttpPostTask();
        task.setListener(createServerInfoCallback());
        // Body of the form version=<v>&sdate=<yyyy/MM/dd>&ddate=<ms>&act=0&mapinfo=<n>; act is
        // always 0 in this request.
        String postData = "version=" + versionStr + "&sdate=" + firstdate + "&ddate=" + duration + "&act=0&mapinfo=" + sended_mapInfoVersion;
        task.execute(PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).getString("UserActivity.serverinfo", "https://www.terrain-app.example/app/android/serverinfo1026.php"), postData);
    }

    /**
     * No context, no dialog and no listener: only the boolean outcome of checkAccess.
     */
    boolean checkAccessSilently() {
        return checkAccess(null, true, null);
    }

    boolean isFirstLaunch() {
        return firstLaunch;
    }

    boolean isActivated() {
        return activated;
    }

    /**
     * The feature limits (more than 3 GeoJSON collections, cloud backup, 5 place results) are
     * lifted only by a stored activation, never by the trial window.
     */
    boolean isUnlocked() {
        return activated;
    }

    /**
     * Same field as isActivated, so the trial window never counts here either.
     */
    boolean isUnlimited() {
        return activated;
    }

    boolean isActive() {
        return activated;
    }

    /**
     * Not activated, but still inside the trial window that checkAccess allows.
     */
    boolean isIdle() {
        // True when not activated but checkAccess would still allow use; once the trial has ended
        // both parts give false.
        return !activated && checkAccessSilently();
    }

    /**
     * Same gate as checkAccess: listener runs only while activated or inside the trial window.
     */
    boolean confirmAction(Context context, boolean silent, ValueProvider<Boolean> listener) {
        return checkAccess(context, silent, listener);
    }

    /**
     * Identical to confirmAction: the same checkAccess gate with the same arguments.
     */
    boolean runWhenIdle(Context context, boolean silent, ValueProvider<Boolean> listener) {
        return checkAccess(context, silent, listener);
    }

    /**
     * After a finished map session, and after the 50th stored track: the review prompt, which
     * showReviewDialog offers to activated users only.
     */
    void record(Activity activity) {
        showReviewDialog(activity);
    }

    /**
     * Same review prompt as record, with the same once-per-interval limit.
     */
    void appendPoint(Activity activity) {
        showReviewDialog(activity);
    }

    /**
     * Rebuilds activated and activationDate from UserActivity.activation, a JSON array of unsigned
     * byte values. Both are reset first, so a missing, empty, malformed or unmarked record leaves
     * the instance not activated. Returns (true, activationDate) only when the decrypted first
     * byte equals activationMarker; an interrupted lock returns (false, 0) without touching the
     * fields.
     */
    FileNames.LongResult loadActivation() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return new FileNames.LongResult(false, 0);
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        activated = false;
        activationDate = 0;
        ArrayList<Byte> bytes = new ArrayList<>();
        try {
            // The default "[]" yields no bytes, which takes the not-activated branch below.
            JSONArray jArray = new JSONArray(settings.getString("UserActivity.activation", "[]"));
            for (int i = 0; i < jArray.length(); i++) {
                // saveActivation stored each byte as 0 to 255; the cast turns values above 127
                // back into the original negative bytes.
                bytes.add((byte)(jArray.getInt(i) & 0xff));
            }
        } catch (Exception e) {
            // A parse failure must release the lock before returning, as every exit from this
            // method does.
            e.printStackTrace();
            lock.release();
            return new FileNames.LongResult(false, 0);
        }
        if (bytes.size() > 0) {
            // The lock is released before the native decrypt, since nothing below reads or writes
            // preferences.
            lock.release();
            byte[] baBytes = new byte[bytes.size()];
            int baLen = bytes.size();
            for (int i = 0; i < baLen; i++) baBytes[i] = bytes.get(i);
            baBytes = decrypt(baBytes);
            if (baLen > 0 && (byte)(baBytes[0] & 0xff) == activationMarker) {
                activated = true;
                int padIndex = 0;
                byte[] activationTimeBytes = {0, 0, 0, 0, 0, 0, 0, 0};
                // A record shorter than 9 bytes still counts as activated but leaves
                // activationDate at 0.
                if (baLen >= 9) {
                    // Copies decrypted bytes 1 through 8 into the big-endian buffer read by
                    // bytesToLong.
                    for (int i = 1; i <= 9 - 1; i++) {
                        activationTimeBytes[padIndex++] = baBytes[i];
                    }
                    activationDate = bytesToLong(activationTimeBytes);
                }
                return new FileNames.LongResult(true, activationDate);
            }
        } else {
            lock.release();
        }
        return new FileNames.LongResult(false, 0);
    }

    /**
     * Parses a reply of lines, each split on '=' into columns. The first non-empty column of the
     * reply must be SERVERINFO or SERVERNOCHANGE, else the reply is dropped. Lines starting with
     * '@' define macros for later lines. Column 0 picks a field kind, held in fieldIndex, column 1
     * sets its main value, and later columns fill attributes by position. Afterwards sources are
     * saved, settings rebuilt and the previously active map restored by its entry id.
     */
    void applyServerInfo(String strdata) {
        HashMap<String, String> macroMap = new HashMap<String, String>();
        // An empty reply changes nothing, not even the groups or presets.
        if (strdata.equals("")) return;

        boolean oldxylandNotfound = false;
        // Recorded before parsing so the end of the method can tell whether this reply newly added
        // that overlay.
        if (mapControl.mapSettings.overlays.indexOfKey("us_super_xem") == -1) oldxylandNotfound = true;

        // アクティブレイヤーを覚えておこう
        String activeLayerName = mapControl.mapSettings.getEntryId(mapControl.mapId);
        // Groups, categories and presets are rebuilt from scratch by each reply, while overlays
        // and layer infos are updated in place.
        mapControl.mapSettings.clearGroupsAndCategories();
        mapControl.mapSettings.clearPresets();
        // Lets trimSources run only on the first us_ line of a reply, before any us_ value is
        // applied.
        boolean setdefaultflag = true;

        // Set when any overlay or layer-info value differs from what was stored; it decides
        // whether applyMapType always reruns at the end.
        boolean needRefresh = false;
        // Key of the current line, kept so the columns after it know which entry to update.
        String field = "";
        final String[] rows = strdata.split("\\r?\\n");
        // True until the first non-empty column of the reply has been checked as the header.
        boolean serverinfo_exp = true;
        // ums_idnew is false between a ums_ line and the next ume_ line, and umsid is the category
        // opened by that ums_ line, so ug_ groups first seen inside the block join its items.
        boolean ums_idnew = true;
        int umsid = -1;
        for (int i = 0; i < rows.length; ++i) {
            String row = rows[i];
            // マクロを設定していく
            int p = row.indexOf("@");
            if (p != -1) {
                if (p == 0) {
                    int q = row.indexOf("=");
                    if (q != -1) {
                        macroMap.put(row.substring(0, q), row.substring(q + 1));
                        continue;
                    }
                } else { // 含まれる場合には行全体を置き換え
                    for (String key : macroMap.keySet()) {
                        row = row.replace(key, macroMap.get(key));
                    }
                }
            }

            Log.d("debug", row);
            // String.split drops trailing empty strings, so "a=b==" gives two columns, while
            // "a==b" keeps an empty middle element that the loop skips.
            String[] values = row.split("=");
            if (values.length > 0) {
                // fieldIndex は行の種類、fmode は空でない列の番号
                int fieldIndex = -1;
                int fmode = 0;
                String value;
                for (int j = 0; j < values.length; ++j) {
                    value = values[j];
                    // Empty columns are skipped before fmode advances, so in "key==v" the value v
                    // is handled as column 1, not column 2.
                    if (value.equals("")) continue;
                    switch (fmode) {
                        case 0:		// Field
                            // The header check runs once per reply, on its first non-empty column.
                            // SERVERNOCHANGE returns before anything is saved or rebuilt, and any
                            // other word except SERVERINFO aborts the same way; SERVERINFO then
                            // matches no key below, so its line is ignored.
                            if (serverinfo_exp == true) {
                                if (values[j].equals("SERVERNOCHANGE")) {
                                    // サーバー情報を保存する必要なし！
                                    return;
                                } else if (!values[j].equals("SERVERINFO")) {
                                    Log.d("debug", "error serverinfo");
                                    return;
                                }
                                serverinfo_exp = false;
                            }
                            // Scalar settings take negative codes and leave the switch at once,
                            // skipping the name tests below.
                            if (values[j].equals("infoversion")) {
                                fieldIndex = -8;
                                field = values[j];
                                break;
                            }
                            if (values[j].equals("enabledirection")) {
                                fieldIndex = -10;
                                field = values[j];
                                break;
                            }
                            if (values[j].equals("enablecloudbackup")) {
                                fieldIndex = -11;
                                field = values[j];
                                break;
                            }

                            // Fixed overlay names map to positions in overlays.items; column 1
                            // checks that position against the list size before using it.
                            if (values[j].equals("super")) {
                                fieldIndex = 17;
                                field = values[j];
                            } else if (values[j].equals("gsinormal")) {
                                field = values[j];
                                fieldIndex = 1;
                            } else if (values[j].equals("gsipale")) {
                                fieldIndex = 2;
                                field = values[j];
                            } else if (values[j].equals("gsirelief")) {
                                fieldIndex = 3;
                                field = values[j];
                            } else if (values[j].equals("gsiseamless")) {
                                field = values[j];
                                fieldIndex = 4;
                            } else if (values[j].equals("gsiortho")) {
                                field = values[j];
                                fieldIndex = 5;
                            } else if (values[j].equals("gsiort1974")) {
                                fieldIndex = 6;
                                field = values[j];
                            } else if (values[j].equals("gsiort1979")) {
                                fieldIndex = 7;
                                field = values[j];
                            } else if (values[j].equals("gsiort1984")) {
                                fieldIndex = 8;
                                field = values[j];
                            } else if (values[j].equals("gsiort1988")) {
                                fieldIndex = 9;
                                field = values[j];
                            } else if (values[j].equals("gsiort1961")) {
                                fieldIndex = 10;
                                field = values[j];
                            } else if (values[j].equals("gsiort1945")) {
                                fieldIndex = 11;
                                field = values[j];
                            } else if (values[j].equals("gsiort1936")) {
                                fieldIndex = 16;
                                field = values[j];
                            } else if (values[j].equals("gsiort2004")) {
                                value = values[j];
                                fieldIndex = 12;
                                field = value;
                                break;
                            } else if (values[j].equals("gsi10m")) {
                                field = values[j];
                                fieldIndex = 14;
                            } else if (values[j].equals("citygml")) {
                                if (values.length > 1) {
                                    cityGmlManager.setDirectory(values[1]);
                                }
                                field = "";
                                fieldIndex = -1;
                                break;
                            } else if (values[j].equals("geonames")) {
                                if (values.length > 1) {
                                    String param = values[1];
                                    // '^' in a value stands for '=', which cannot appear in a
                                    // value because every line is split on '='.
                                    if (param.contains("^")) param = param.replace("^", "=");
                                    geoNamesLoader.setUrlTemplate(param);
                                }
                                field = "";
                                fieldIndex = -1;
                                break;
                            } else if (values[j].equals("georekishi")) {
                                if (values.length > 1) {
                                    String param = values[1];
                                    if (param.contains("^")) param = param.replace("^", "=");
                                    historicMapLoader.setBaseUrl(param);
                                }
                                field = "";
                                fieldIndex = -1;
                                break;
                            } else if (values[j].equals("weatherrest")) {
                                if (values.length > 1) {
                                    String param = values[1];
                                    if (param.contains("^")) param = param.replace("^", "=");
                                    weatherLoader.setUrlTemplate(param);
                                }
                                field = "";
                                fieldIndex = -1;
                                break;

                            } else if (values[j].equals("worldname")) {
                                if (values.length > 1) {
                                    String param = values[1];
                                    if (param.contains("^")) param = param.replace("^", "=");
                                    app.nameDatabase.setWorldUrl(param);
                                }
                                field = "";
                                fieldIndex = -1;
                                break;
                            } else if (values[j].equals("message")) {
                                field = "";
                                fieldIndex = -2;
                            } else if (values[j].equals("accept")) {
                                field = "";
                                fieldIndex = -3;
                            } else if (values[j].toLowerCase().contains("us_")) {
                                field = values[j];
                                if (setdefaultflag) {
                                    setdefaultflag = false;
                                    mapControl.mapSettings.overlays.trimSources();
                                    fieldIndex = -4;
                                } else {
                                    fieldIndex = -4;
                                }
                            } else if (values[j].toLowerCase().contains("ui_")) {
                                field = values[j];
                                fieldIndex = -5;
                            } else if (values[j].toLowerCase().contains("ug_")) {
                                field = values[j];
                                fieldIndex = -7;
                            } else if (values[j].toLowerCase().contains("uf_")) {
                                field = values[j];
                                fieldIndex = -9;
                            } else if (values[j].toLowerCase().contains("ums_")) {
                                if (values.length > 1) {
                                    field = values[j];
                                    umsid = mapControl.mapSettings.addCategory(field, values[1]);
                                    if (umsid != -1) {
                                        if (umsid < mapControl.mapSettings.categoryDefs.size())
                                            mapControl.mapSettings.categoryDefs.get(umsid).items.clear();
                                    }
                                    ums_idnew = false;
                                    fieldIndex = -1;
                                } else {
                                    field = "";
                                }
                            } else if (values[j].toLowerCase().contains("ume_")) {
                                ums_idnew = true;
                                field = "";
                                fieldIndex = -1;
                                umsid = -1;
                            } else if (values[j].toLowerCase().contains("ugs_separator")) {
                                fieldIndex = -6;
                                field = values[j];
                                mapControl.mapSettings.addGroup(field);
                                if (ums_idnew) {
                                    mapControl.mapSettings.addCategory(field, "");
                                }

                            } else {
                                // Unknown keys make the whole line ignored, since fieldIndex -1
                                // stops every later column.
                                field = "";
                                fieldIndex = -1;
                                break;
                            }

                            break;
                        // Column 1 holds the main value for the field kind chosen in column 0.
                        case 1:
                            if (fieldIndex == -1) break;
                            switch (fieldIndex) {
                                case -1:
                                    break;
                                case -2:
                                    licenseManager.renameProfile(value);
                                    break;
                                case -3:
                                    // accept changes mapControl.accepted only when the value
                                    // parses: 1 gives true, any other integer false, and text
                                    // leaves it as it was.
                                    int v = 0;
                                    try {
                                        v = Integer.parseInt(value);
                                        if (v == 1) {
                                            mapControl.accepted = true;
                                        } else {
                                            mapControl.accepted = false;
                                        }
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                    break;
                                case -4:
                                    // The us_ value is the overlay's URL template; a key not yet
                                    // in overlays first gets a new source.
                                    if (value.equals("")) break;
                                    int fixId = mapControl.mapSettings.overlays.indexOfKey(field);
                                    if (fixId == -1) {
                                        fixId = mapControl.mapSettings.overlays.addSource(field);
                                    }
                                    if (mapControl.mapSettings.overlays.items.get(fixId).urlTemplate.equals(value) == false)
                                        needRefresh = true;
                                    if (value.contains("^")) value = value.replace("^", "=");
                                    mapControl.mapSettings.overlays.items.get(fixId).urlTemplate = value;
                                    mapControl.mapSettings.overlays.items.get(fixId).key = field;
                                    break;
                                case -5:
                                    if (value.equals("")) break;
                                    // A ui_ key not seen before is added and always counts as a
                                    // change.
                                    int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                    if (iLayerId == -1) {
                                        iLayerId = mapControl.mapSettings.addLayerInfo(field);
                                        needRefresh = true;
                                    }
                                    if (mapControl.mapSettings.layerInfos.get(iLayerId).url.equals(value) == false)
                                        needRefresh = true;
                                    mapControl.mapSettings.layerInfos.get(iLayerId).url = value;
                                    mapControl.mapSettings.layerInfos.get(iLayerId).title = field;
                                    break;
                                case -6:
                                    break;
                                case -7:
                                    if (value.equals("")) break;
                                    int ugID = mapControl.mapSettings.indexOfGroup(field);
                                    // A group first seen in this reply is filed under the open
                                    // ums_ category, or outside a block gets a category named
                                    // after itself with the path as its value.
                                    if (ugID == -1) {
                                        ugID = mapControl.mapSettings.addGroup(field);
                                        if (ums_idnew == false) {
                                            if (umsid != -1) {
                                                if (umsid < mapControl.mapSettings.categoryDefs.size()) {
                                                    mapControl.mapSettings.categoryDefs.get(umsid).items.add(field);
                                                }
                                            }
                                        } else {
                                            mapControl.mapSettings.addCategory(field, value);
                                        }
                                    }
                                    // Column 1 is the group path, and the key becomes its title.
                                    mapControl.mapSettings.groupDefs.get(ugID).path = value;
                                    mapControl.mapSettings.groupDefs.get(ugID).title = field;
                                    break;
                                case -8:
                                    try {
                                        // Held in memory now and persisted by savePreferences at
                                        // the end; a value that is not a number keeps the old
                                        // revision.
                                        mapInfoVersion = Integer.parseInt(value);
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                    break;
                                case -9:
                                    if (value.equals("")) break;
                                    // The uf_ value in column 1 becomes the preset's name, and the
                                    // key is kept as its key.
                                    int ufId = mapControl.mapSettings.indexOfPreset(field);
                                    if (ufId == -1) {
                                        ufId = mapControl.mapSettings.addPreset(field);
                                    }
                                    mapControl.mapSettings.presetTemplates.get(ufId).name = value;
                                    mapControl.mapSettings.presetTemplates.get(ufId).key = field;
                                    break;
                                default:
                                    // Fixed-name overlays use fieldIndex as the list position, and
                                    // positions past the end of overlays.items are ignored.
                                    if (fieldIndex < 0 || fieldIndex >= mapControl.mapSettings.overlays.items.size()) break;
                                    if (value.equals("")) break;
                                    if (mapControl.mapSettings.overlays.items.get(fieldIndex).urlTemplate.equals(value) == false)
                                        needRefresh = true;
                                    mapControl.mapSettings.overlays.items.get(fieldIndex).urlTemplate = value;
                                    mapControl.mapSettings.overlays.items.get(fieldIndex).key = field;
                                    break;
                                case -10:
                                    // Unlike accept, a value that is not a number leaves v2 at 0
                                    // and so turns the switch off; cases -11 below follows the
                                    // same rule.
                                    int v2 = 0;
                                    try {
                                        v2 = Integer.parseInt(value);
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                    if (v2 == 1) {
                                        enableDirection = true;
                                    } else {
                                        enableDirection = false;
                                    }
                                    break;
                                case -11:
                                    int v3 = 0;
                                    try {
                                        v3 = Integer.parseInt(value);
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                    if (v3 == 1) {
                                        enableCloudBackup = true;
                                    } else {
                                        enableCloudBackup = false;
                                    }
                                    break;
                            }
                            break;

                        // From column 2 on, the meaning depends on the field kind. ui_ layers use:
                        // 2 enabled (the overlay is used), 3 base source, 4 overlay source, 5 max
                        // zoom (pixelWidth), 6 min zoom (pixelHeight), 7 and 8 origin x and y, 9
                        // and 10 start x and y, 11 and 12 end x and y, 13 type, 14 to 19 the style
                        // (baseAlpha, alpha, mono, monoLimit, brightness, contrast), 20
                        // description. Overlays use: 2 minZoom, 3 maxZoom, 4
                        // transparent, 5 cacheable, 6 format, 7 attribution. uf_ links use 2 for
                        // query. ug_ groups append every column from 2 on to entries.
                        case 2:
                            // For ui_ layers, 1 enables the layer and any other integer disables
                            // it; text leaves it unchanged.
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int p1 = Integer.parseInt(value);
                                        if (p1 == 1) {
                                            mapControl.mapSettings.layerInfos.get(iLayerId).enabled = true;
                                        } else {
                                            mapControl.mapSettings.layerInfos.get(iLayerId).enabled = false;
                                        }
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            } else if (fieldIndex == -9) {
                                if (value.equals("")) break;
                                int ufId = mapControl.mapSettings.indexOfPreset(field);
                                if (ufId >= 0 && ufId < mapControl.mapSettings.presetTemplates.size()) {
                                    if (value.contains("^")) value = value.replace("^", "=");
                                    mapControl.mapSettings.presetTemplates.get(ufId).urlTemplate = value;
                                }
                            } else {
                                // Overlay branch: -4 looks the entry up by key and fixed names use
                                // fieldIndex; the remaining negative codes fail the range check,
                                // so their extra columns do nothing.
                                int index = -1;
                                if (fieldIndex == -4) {
                                    index = mapControl.mapSettings.overlays.indexOfKey(field);
                                } else {
                                    index = fieldIndex;
                                }
                                if (index < 0 || index >= mapControl.mapSettings.overlays.items.size()) break;
                                if (value.equals("")) break;
                                try {
                                    int intcol = Integer.parseInt(value);
                                    if (mapControl.mapSettings.overlays.items.get(index).minZoom != intcol) {
                                        needRefresh = true;
                                    }
                                    mapControl.mapSettings.overlays.items.get(index).minZoom = intcol;
                                } catch (Exception e) {
                                    Log.d("debug", "Invalid Integer");
                                }
                            }
                            break;
                        // Column 3: base source id for ui_ layers, another entry for ug_ groups,
                        // maxZoom for overlays.
                        case 3:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    mapControl.mapSettings.layerInfos.get(iLayerId).baseSourceId = value;
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            } else {
                                int index = -1;
                                if (fieldIndex == -4) {
                                    index = mapControl.mapSettings.overlays.indexOfKey(field);
                                } else {
                                    index = fieldIndex;
                                }
                                if (index < 0 || index >= mapControl.mapSettings.overlays.items.size()) break;
                                if (value.equals("")) break;
                                try {
                                    int intcol = Integer.parseInt(value);
                                    if (mapControl.mapSettings.overlays.items.get(index).maxZoom != intcol) {
                                        needRefresh = true;
                                    }
                                    mapControl.mapSettings.overlays.items.get(index).maxZoom = intcol;
                                } catch (Exception e) {
                                    Log.d("debug", "Invalid Integer");
                                }
                            }
                            break;
                        // Column 4 for overlays: 1 sets restricted, any other integer clears it,
                        // and a change marks needRefresh.
                        case 4:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    mapControl.mapSettings.layerInfos.get(iLayerId).overlaySourceId = value;
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            } else {
                                int index = -1;
                                if (fieldIndex == -4) {
                                    index = mapControl.mapSettings.overlays.indexOfKey(field);
                                } else {
                                    index = fieldIndex;
                                }
                                if (index < 0 || index >= mapControl.mapSettings.overlays.items.size()) break;
                                if (value.equals("")) break;
                                try {
                                    boolean ddd = false;
                                    if (Integer.parseInt(value) == 1) {
                                        ddd = true;
                                    }
                                    if (mapControl.mapSettings.overlays.items.get(index).restricted != ddd) {
                                        needRefresh = true;
                                    }
                                    mapControl.mapSettings.overlays.items.get(index).restricted = ddd;
                                } catch (Exception e) {
                                    Log.d("debug", "Invalid Integer");
                                }
                            }
                            break;
                        // Column 5: pixelWidth for ui_ layers; for overlays 1 sets photo and any
                        // other integer clears it.
                        case 5:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;

                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int intvalue = Integer.parseInt(value);
                                        mapControl.mapSettings.layerInfos.get(iLayerId).pixelWidth = intvalue;
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            } else {
                                int index = -1;
                                if (fieldIndex == -4) {
                                    index = mapControl.mapSettings.overlays.indexOfKey(field);
                                } else {
                                    index = fieldIndex;
                                }
                                if (index < 0 || index >= mapControl.mapSettings.overlays.items.size()) break;
                                if (value.equals("")) break;

                                try {
                                    boolean ddd = false;
                                    if (Integer.parseInt(value) == 1) {
                                        ddd = true;
                                    }
                                    if (mapControl.mapSettings.overlays.items.get(index).photo != ddd) {
                                        needRefresh = true;
                                    }
                                    mapControl.mapSettings.overlays.items.get(index).photo = ddd;
                                } catch (Exception e) {
                                    Log.d("debug", "Invalid Integer");
                                }

                            }
                            break;
                        // Column 6: pixelHeight for ui_ layers; for overlays it replaces the title
                        // and counts a change when it differs.
                        case 6:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int p1 = Integer.parseInt(value);
                                        mapControl.mapSettings.layerInfos.get(iLayerId).pixelHeight = p1;
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }

                            } else {
                                int index = -1;
                                if (fieldIndex == -4) {
                                    index = mapControl.mapSettings.overlays.indexOfKey(field);
                                } else {
                                    index = fieldIndex;
                                }
                                if (index < 0 || index >= mapControl.mapSettings.overlays.items.size()) break;
                                if (value.equals("")) break;
                                if (mapControl.mapSettings.overlays.items.get(index).title.equals(value) == false)
                                    needRefresh = true;
                                mapControl.mapSettings.overlays.items.get(index).title = value;
                            }
                            break;
                        // Column 7: originX as a double for ui_ layers; overlays take sourceName,
                        // the last column overlays use.
                        case 7:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        double p1 = Double.parseDouble(value);
                                        mapControl.mapSettings.layerInfos.get(iLayerId).originX = p1;
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            } else {
                                int index = -1;
                                if (fieldIndex == -4) {
                                    index = mapControl.mapSettings.overlays.indexOfKey(field);
                                } else {
                                    index = fieldIndex;
                                }
                                if (index < 0 || index >= mapControl.mapSettings.overlays.items.size()) break;
                                if (value.equals("")) break;
                                if (mapControl.mapSettings.overlays.items.get(index).sourceName.equals(value) == false)
                                    needRefresh = true;
                                mapControl.mapSettings.overlays.items.get(index).sourceName = value;
                            }
                            break;
                        // From column 8 on, overlays take nothing; only ui_ layers and ug_ groups
                        // use these columns.
                        case 8:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;

                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        double p1 = Double.parseDouble(value);
                                        mapControl.mapSettings.layerInfos.get(iLayerId).originY = p1;
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        // Columns 9 to 12 fill minCorner first and second, then maxCorner first
                        // and second, each parsed as a double.
                        case 9:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        double p1 = Double.parseDouble(value);
                                        mapControl.mapSettings.layerInfos.get(iLayerId).minCorner.first = p1;
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        case 10:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        double p1 = Double.parseDouble(value);
                                        mapControl.mapSettings.layerInfos.get(iLayerId).minCorner.second = p1;
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        case 11:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        double p1 = Double.parseDouble(value);
                                        mapControl.mapSettings.layerInfos.get(iLayerId).maxCorner.first = p1;
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        case 12:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        double p1 = Double.parseDouble(value);
                                        mapControl.mapSettings.layerInfos.get(iLayerId).maxCorner.second = p1;
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        // Column 13 sets maxZoom only for 0 or 1; other integers are dropped.
                        case 13:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int p1 = Integer.parseInt(value);
                                        if (p1 >= 0 && p1 <= 1) {
                                            mapControl.mapSettings.layerInfos.get(iLayerId).maxZoom = p1;
                                        }
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        // Columns 14 and 15 accept any non-negative integer for baseAlpha and
                        // alpha.
                        case 14:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int p1 = Integer.parseInt(value);
                                        if (p1 >= 0) {
                                            mapControl.mapSettings.layerInfos.get(iLayerId).baseAlpha = p1;
                                        }
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        case 15:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int p1 = Integer.parseInt(value);
                                        if (p1 >= 0) {
                                            mapControl.mapSettings.layerInfos.get(iLayerId).alpha = p1;
                                        }
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        // Columns 16 and 17 accept 0 to 255 for mono and monoLimit; anything
                        // outside is dropped.
                        case 16:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int p1 = Integer.parseInt(value);
                                        if (p1 >= 0 && p1 <= 255) {
                                            mapControl.mapSettings.layerInfos.get(iLayerId).mono = p1;
                                        }
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        case 17:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int p1 = Integer.parseInt(value);
                                        if (p1 >= 0 && p1 <= 255) {
                                            mapControl.mapSettings.layerInfos.get(iLayerId).monoLimit = p1;
                                        }
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        // Column 18 accepts 0 to 5 for brightness and column 19 accepts 0 to 4 for
                        // contrast; values out of range are dropped.
                        case 18:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int p1 = Integer.parseInt(value);
                                        if (p1 >= 0 && p1 <= 5) {
                                            mapControl.mapSettings.layerInfos.get(iLayerId).brightness = p1;
                                        }
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        case 19:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    try {
                                        int p1 = Integer.parseInt(value);
                                        if (p1 >= 0 && p1 <= 4) {
                                            mapControl.mapSettings.layerInfos.get(iLayerId).contrast = p1;
                                        }
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        // Column 20 is the ui_ description, stored as given.
                        case 20:
                            if (fieldIndex == -5) {
                                if (value.equals("")) break;
                                int iLayerId = mapControl.mapSettings.indexOfLayerInfo(field);
                                if (iLayerId >= 0 && iLayerId < mapControl.mapSettings.layerInfos.size()) {
                                    mapControl.mapSettings.layerInfos.get(iLayerId).description = value;
                                }
                            } else if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        // Columns 21 and beyond feed only ug_ group entries.
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                            if (fieldIndex == -7) {
                                if (value.equals("")) break;
                                int ugID = mapControl.mapSettings.indexOfGroup(field);
                                if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                    mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                }
                            }
                            break;
                        default:
                            // Covers columns past 52 with the same group rule, so a ug_ line has
                            // no column limit.
                            if (fmode > 52) {
                                if (fieldIndex == -7) {
                                    if (value.equals("")) break;
                                    int ugID = mapControl.mapSettings.indexOfGroup(field);
                                    if (ugID >= 0 && ugID < mapControl.mapSettings.groupDefs.size()) {
                                        mapControl.mapSettings.groupDefs.get(ugID).items.add(value);
                                    }
                                }
                            }
                            break;
                    }
                    // Advances only after a non-empty column, keeping fmode a count of the values
                    // seen so far.
                    ++fmode;
                }
            }
        }
        // Sources are saved after every accepted reply, whether or not an overlay changed.
        mapControl.mapSettings.overlays.saveSources();
        // When us_super_xem was absent before this response and is present now, the zoom-14
        // elevation tiles already cached are dropped, so that they are fetched again from it.
        if (oldxylandNotfound) {
            int index = mapControl.mapSettings.overlays.indexOfKey("us_super_xem");
            if (index != -1) {
                mapControl.demMap.removeByType(14);
            }
        }

        // Rebuild order: pending entries, groups, presets, dataLoader layers, then the menu tree,
        // before the map state is refreshed.
        mapControl.mapSettings.loadPendingEntries();
        mapControl.mapSettings.rebuildGroups();
        mapControl.mapSettings.applyPresets();

        dataLoader.normalizeLayers();

        mapControl.mapSettings.buildMenuTree();

        mapControl.mapStateHolder.refresh();

        // With changes, applyMapType always reruns so the map uses the new settings, falling back
        // to entry 1 when the old entry id is gone. Without changes it reruns only when the index
        // moved or the entry was lost.
        if (needRefresh == true) {
            // マップインデックスを名前から戻す
            int storedIndex = mapControl.mapSettings.indexOfEntryId(activeLayerName);
            if (storedIndex >= 0 && storedIndex < mapControl.mapSettings.mapEntries.size()) {
                mapControl.mapId = storedIndex;
            } else {
                mapControl.mapId = 1;
            }
            mapControl.applyMapType(mapControl.mapId, false);
        } else {
            int storedIndex = mapControl.mapSettings.indexOfEntryId(activeLayerName);
            if (storedIndex >= 0 && storedIndex < mapControl.mapSettings.mapEntries.size()) {
                if (mapControl.mapId != storedIndex) {
                    // マップインデックスを名前から戻す
                    mapControl.mapId = storedIndex;
                    mapControl.applyMapType(mapControl.mapId, false);
                }
            } else {
                mapControl.mapId = 1;
                mapControl.applyMapType(mapControl.mapId, false);
            }
        }
        // 情報を保存する
        savePreferences();
    }


    /**
     * Zeroes the revision in memory and in storage, so the next request built by fetchServerInfo
     * sends mapinfo=0.
     */
    void resetMapInfoVersion() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("UserActivity.mapinfoversion", 0);
        editor.apply();
        mapInfoVersion = 0;
        lock.release();
    }

    /**
     * Builds a 9-byte record: activationMarker then the time big-endian when activate, else
     * paddingByte and eight zeros. Example: activating with time 258 gives
     * {marker,0,0,0,0,0,0,1,2} before encryption. The record is encrypted before the lock is taken
     * and stored as a JSON array of 0 to 255 values, the form loadActivation reads; activated
     * changes only after the write is queued.
     */
    void saveActivation(boolean activate, long time) {
        byte[] bytes = new byte[]{paddingByte, 0, 0, 0, 0, 0, 0, 0, 0};
        int padIndex = 0;
        if (activate) {
            byte[] activationTimeBytes = longToBytes(time);
            bytes[padIndex++] = activationMarker;
            for (int i = 0; i < 8; i++) {
                bytes[padIndex++] = activationTimeBytes[i];
            }
            activationDate = time;
        }
        byte[] nbytes = encrypt(bytes);
        bytes = nbytes;
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        JSONArray array = new JSONArray();
        // & 0xff stores each signed byte as 0 to 255, so -1 becomes 255.
        for (int i = 0; i < bytes.length; i++) array.put(bytes[i] & 0xff);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("UserActivity.activation", array.toString());
        editor.apply();
        lock.release();
        activated = activate;
    }

    /**
     * Writes the five fields that can change during a run; version and the activation record have
     * their own savers. Called at first launch, by every AppDurationTask tick and after each
     * accepted server reply.
     */
    void savePreferences() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("UserActivity.appStartDate", appStartDate);
        editor.putLong("UserActivity.appDuration", appDuration);
        editor.putInt("UserActivity.mapinfoversion", mapInfoVersion);
        editor.putBoolean("UserActivity.enableDirection", enableDirection);
        editor.putBoolean("UserActivity.enableCloudBackup", enableCloudBackup);
        editor.apply();
        lock.release();
    }

    /**
     * Records the current build's version constant, read back into version by the next init.
     */
    void saveVersion() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("UserActivity.version", 4.6171F);
        editor.apply();
        version = 4.6171F;
        lock.release();
    }

    /**
     * Posts to handler so cancelTimer is read and cleared on the handler's thread; when no
     * cancelTimer is set the run does nothing.
     */
    class CancelTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    if (cancelTimer != null) {
                        cancelTimer.cancel();
                        cancelTimer = null;
                    }
                }
            });
        }
    }

    /**
     * Adds the wall-clock time since the previous tick and saves it. Example: ticks 10 minutes
     * apart add 600,000 ms to appDuration.
     */
    class AppDurationTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    Date curTick = new Date();
                    // lastTickDate starts at construction, so the first tick, posted at delay 0,
                    // adds only the short time since then.
                    appDuration += curTick.getTime() - lastTickDate.getTime();
                    lastTickDate = new Date();
                    savePreferences();
                }
            });
        }
    }

    /**
     * Must be called before a non-silent checkAccess or a server reply containing a message line.
     */
    void setLicenseManager(ProfileDataManager manager) {
        licenseManager = manager;
    }

    /**
     * Prompts activated users at most once per reviewInterval, or twice that after they chose to
     * rate. The time is stored before the dialog appears, so dismissing it still starts the wait.
     * Liking the app leads to a rating dialog that opens the store page; the other answer shows a
     * thank-you note.
     */
    void showReviewDialog(final Activity activity) {
        // アクティベーションされていない場合
        if (activated == false) {
            return;
        }

        // レビューを促すタイミングを考える

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = settings.edit();
        long timeWhenReview = settings.getLong("UserActivity.timewhenreview", 0);
        boolean selectreview = settings.getBoolean("UserActivity.selectreview", false);

        long interval = reviewInterval;
        // Example: after a rate tap the gap becomes 5,184,000,000 ms, that is 60 days.
        if (selectreview == true) interval *= 2;
        // 前回見せたあと間隔以上経過している場合
        long timeNow = new Date().getTime();
        // On the first call the stored default of 0 makes the elapsed time huge, so an activated
        // user is prompted then.
        if (timeNow - timeWhenReview <= interval) return;
        editor.putLong("UserActivity.timewhenreview", new Date().getTime());
        editor.apply();

        new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
            .setTitle("スーパー地形はいかがですか？")
            .setMessage("ご感想をいただければと思います。")
            .setPositiveButton("気に入った", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                        .setTitle("アプリの評価")
                        .setMessage("よろしければ評価をいただければと思います。")
                        .setPositiveButton("評価する", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reuses the outer editor; marking selectreview doubles every
                                // later interval.
                                editor.putBoolean("UserActivity.selectreview", true);
                                editor.apply();
                                // Opens the app's store listing, with resolution limited by
                                // setPackage to the store app named there.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cyratix.superdem"));
                                intent.setPackage("com.android.vending");
                                activity.startActivity(intent);
                            }
                        }).setNegativeButton("あとで", null).show();
                }
            }).setNegativeButton("まだまだ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a thank-you: selectreview stays unchanged, so the 30-day interval
                // continues.
                new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                .setTitle("ありがとうございます")
                .setMessage("良い評価をいただけるように改善していきます。")
                .setPositiveButton("OK", null).show();
            }
        }).show();
    }


}
