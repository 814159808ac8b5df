/*
 * Runs the cloud-backup settings screen: Google sign-in, starting a first full backup to Google
 * Drive, stopping and deleting a backup, and opening the restore list. Each action shows a
 * ProgressDialog and places it, with a completion callback, on the shared
 * application.driveBackupManager; the callbacks post their cleanup to the main looper, detach both
 * fields again, and then redraw through updateStatusText and updateButtons. Which buttons are
 * usable depends on isSignedIn and on driveBackupManager.isHasPendingChangesAccessor().
 * SettingsStore.profileName holds the name of the current backup session, and it is set back to ""
 * when a backup is cancelled, fails, or is deleted. Results from sign-in and from the list screen
 * come back through two launchers into handleActivityResult.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class BackupCloudViewActivity extends AppCompatActivity  {

    /**
     * Shared settings singleton. Its profileName is written by runFirstBackup and blanked on
     * cancel, failure or delete, and confirmDeleteBackup acts only when it is non-empty.
     */
    private SettingsStore preferences = SettingsStore.getInstance();

    private SuperDemApplication application = null;
    /**
     * Kept so that the anonymous listeners below can pass the activity to dialogs and driveHelper,
     * because inside them `this` means the listener.
     */
    private Activity activity = this;
    private MenuBar menuBar = null;
    private TextView statusText = null;
    private TextView signInDescText = null;
    private ImageButton signInButton = null;
    private Button initButton = null;
    private Button deleteButton = null;
    private Button restoreButton = null;

    /**
     * runFirstBackup, confirmDeleteBackup and checkDriveStatus all reuse this field, and each
     * replaces it. Posted callbacks read the field when they run, so they finish whichever dialog
     * is current at that moment.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Decoded once in onCreate and scaled to 200 dp wide; updateButtons swaps them on the sign-in
     * button.
     */
    Bitmap signInIcon = null;
    Bitmap signedInIcon = null;
    Bitmap idleIcon = null;

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. Results from the backup list screen come back here and are
     * routed as code 26.
     */
    private final ActivityResultLauncher<Intent> listLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onListResult(result));

    /**
     * Passed to driveHelper.startSignIn so that it can launch the sign-in intent; the result is
     * routed as code 25.
     */
    private final ActivityResultLauncher<Intent> signInLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onSignInResult(result));

    // requestCode 26: backup list screen, 25: Google sign-in
    private void handleActivityResult( int requestCode, int resultCode, ActivityResult result ) {

        // getData() is the Intent that the launched screen handed to setResult, or null if it set
        // none.
        Intent data = result.getData();

        switch( requestCode ) {
            case 26:
                // When the list screen asks to finish, the same "finish" flag is passed to this
                // screen's own caller and this screen closes too, so the whole chain of screens
                // unwinds at once.
                if( resultCode == RESULT_OK && data.getBooleanExtra("finish", false) ) {
                    Intent intent = new Intent();
                    intent.putExtra("finish", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case 25:
                // Only a successful result carrying data reaches driveHelper; a cancelled sign-in
                // changes nothing here.
                if( resultCode == RESULT_OK && data != null ) {
                    application.driveHelper.handleSignInResult(activity, data);
                }
                break;
        }
    }

    /**
     * Fixed code 26 tags the result as coming from the list screen launched by openBackupList.
     */
    private void onListResult( ActivityResult result ) {
        handleActivityResult( 26, result.getResultCode(), result );
    }

    /**
     * Fixed code 25 tags the result as coming from the sign-in flow.
     */
    private void onSignInResult(ActivityResult result) {
        handleActivityResult( 25, result.getResultCode(), result );
    }

    void updateStatusText() {

        // Callbacks can call this at any time, so the null check covers calls made before onCreate
        // has found the view.
        if( statusText != null ) {

            // The colour and text follow driveBackupManager.isHasPendingChangesAccessor() only, and are refreshed after
            // each backup, cancel or delete completes.
            if( application.driveBackupManager.isHasPendingChangesAccessor()  ) {
                statusText.setTextColor(getResources().getColor(R.color.superTextBlue));
                statusText.setText("現在の状態：バックアップ実行中");
            }
            else {
                statusText.setTextColor(getResources().getColor(R.color.superText));
                statusText.setText("現在の状態：バックアップ停止中");
            }
        }
    }

    /**
     * Called only from checkDriveStatus, after the backup list has been fetched. Going through
     * listLauncher brings the list screen's result back to onListResult.
     */
    void openBackupList() {
        Intent intent = new Intent(getApplicationContext(), BackupCloudListActivity.class);
        listLauncher.launch(intent);
    }

    boolean isSignedIn() {

        // Read fresh on each call with no caching, so updateButtons always reflects the current
        // account.
        GoogleSignInAccount userAccount = GoogleSignIn.getLastSignedInAccount(this);
        // Signed in means all three checks hold: a cached Google account, the drive.file scope
        // granted to it, and driveHelper reporting ready.
        return
                userAccount != null &&
                GoogleSignIn.hasPermissions(userAccount, new Scope("https://www.googleapis.com/auth/drive.file"))
                && application.driveHelper.isReady()
            ;
    }

    void setKeepScreenOn( boolean enable ) {

        // The flag belongs to this window, so it ends when the screen closes. onCreate turns it on
        // for the whole time the screen is shown.
        if( enable ) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backupcloudview);

        application = (SuperDemApplication) getApplication();

        signInIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cloud_signin), 200.0f);
        signedInIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cloud_signedin), 200.0f);
        idleIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cloud_idle), 200.0f);

        menuBar = (MenuBar) findViewById(R.id.menubarBackupcloudview);
        menuBar.setTitle("自動バックアップ");
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int menuType, int itemIndex) {
                // Only menu item 0 does anything: it closes the screen with RESULT_OK and no
                // "finish" extra, so the caller does not unwind further. Other indexes are
                // ignored.
                switch (itemIndex) {
                    case 0:
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
            }
        });

        statusText = findViewById(R.id.backupcloudviewStatus);
        signInDescText = findViewById(R.id.backupcloudviewSigninDesc);

        updateStatusText();

        signInButton = findViewById(R.id.backupcloudviewSignin);
        signInButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d("debug", "init button clicked.");

                        // The Boolean result is not inspected; whatever happens, the buttons are
                        // redrawn from isSignedIn.
                        application.driveHelper.startSignIn(activity, signInLauncher, new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean b) {
                                updateButtons();
                            }
                        });
                    }
                }
        );

        initButton = findViewById(R.id.backupcloudviewInit);
        initButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d("debug", "init button clicked.");

                        // When cloud backup is disabled, a service-discontinued notice is shown
                        // and no sign-in is tried. The empty OK handler just lets the dialog
                        // close.
                        if( !application.userActivity.enableCloudBackup ) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StandardAlertDialog);
                            builder.setTitle("サービスの中止");
                            builder.setMessage("バックアップ機能は、現在、提供を中止しています。\nご了承ください。");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }
                        else {
                            // Sign-in runs first, then confirmStartBackup runs whatever the
                            // Boolean is. confirmStartBackup checks the manager state itself.
                            application.driveHelper.startSignIn(activity, signInLauncher, new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean b) {
                                    confirmStartBackup();
                                }
                            });
                        }
                    }
                }
        );

        deleteButton = findViewById(R.id.backupcloudviewDelete);
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d("debug", "delete button clicked.");

                        // No sign-in step here: updateButtons enables this button only in the
                        // signed-in state while a backup is running.
                        confirmDeleteBackup();
                    }
                }
        );

        restoreButton = findViewById(R.id.backupcloudviewRestore);
        restoreButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d("debug", "restore button clicked.");

                        // Restore first makes sure of sign-in and then fetches the list of backups
                        // on Drive through checkDriveStatus.
                        application.driveHelper.startSignIn(activity, signInLauncher, new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean b) {
                                checkDriveStatus();
                            }
                        });
                    }
                }
        );
        // Sets the first enabled state and icons, which needs all four buttons found and the icons
        // decoded above.
        updateButtons();

        setKeepScreenOn(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    void updateButtons() {

        // There are three layouts. When signed out, only sign-in is enabled. When signed in with a
        // backup running, delete and restore are enabled. When signed in with no backup running,
        // start and restore are enabled. Disabled buttons get superAmber2 text and enabled ones
        // superWhite.
        if( !isSignedIn() ) {

            if( signInDescText != null ) {
                signInDescText.setText("Google にサインインしてください。");
            }
            if( signInButton != null ) {
                signInButton.setEnabled(true);
                signInButton.setImageBitmap(signInIcon);
            }
            if( initButton != null ) {
                initButton.setEnabled(false);
                initButton.setTextColor(getResources().getColor(R.color.superAmber2));
            }
            if( deleteButton != null ) {
                deleteButton.setEnabled(false);
                deleteButton.setTextColor(getResources().getColor(R.color.superAmber2));
            }
            if( restoreButton != null ) {
                restoreButton.setEnabled(false);
                restoreButton.setTextColor(getResources().getColor(R.color.superAmber2));
            }
        }
        else {
            // The same accessor drives updateStatusText, so the status line and the button layout
            // always agree.
            if( application.driveBackupManager.isHasPendingChangesAccessor() ) {

                if( signInDescText != null ) {
                    signInDescText.setText("Google にサインインしています。");
                }
                if( signInButton != null ) {
                    signInButton.setEnabled(false);
                    signInButton.setImageBitmap(signedInIcon);
                }
                if( initButton != null ) {
                    initButton.setEnabled(false);
                    initButton.setTextColor(getResources().getColor(R.color.superAmber2));
                }
                if( deleteButton != null ) {
                    deleteButton.setEnabled(true);
                    deleteButton.setTextColor(getResources().getColor(R.color.superWhite));
                }
                if( restoreButton != null ) {
                    restoreButton.setEnabled(true);
                    restoreButton.setTextColor(getResources().getColor(R.color.superWhite));
                }
            }
            else {
                if( signInDescText != null ) {
                    signInDescText.setText("Google にサインインしています。");
                }
                if( signInButton != null ) {
                    signInButton.setEnabled(false);
                    signInButton.setImageBitmap(signedInIcon);
                }
                if( initButton != null ) {
                    initButton.setEnabled(true);
                    initButton.setTextColor(getResources().getColor(R.color.superWhite));
                }
                if( deleteButton != null ) {
                    deleteButton.setEnabled(false);
                    deleteButton.setTextColor(getResources().getColor(R.color.superAmber2));
                }
                if( restoreButton != null ) {
                    // Restore stays enabled in both signed-in states, so a backup list can be
                    // opened even when no backup is running.
                    restoreButton.setEnabled(true);
                    restoreButton.setTextColor(getResources().getColor(R.color.superWhite));
                }
            }
        }
    }

    public Bitmap scaleBitmap( Bitmap src, float size ) {

        // Converts size from dp to pixels using the display density, so 200 at density 3.0 gives w
        // = 600.
        int w = (int) ( size * AppContext.getInstance().getContext().getResources().getDisplayMetrics().density);
        // Keeps the source aspect ratio, and multiplying before dividing keeps integer precision:
        // a 400×300 source with w = 600 gives h = 300*600/400 = 450.
        int h = src.getHeight() * w / src.getWidth();

        // filter=false scales without bilinear filtering.
        return Bitmap.createScaledBitmap(src, w, h, false);
    }

    void runFirstBackup() {

        FragmentManager fm = this.getFragmentManager();

        // The dialog can be cancelled but does not close on a tap, so only cancelTask or the
        // callbacks below dismiss it.
        progressDialog = new ProgressDialog();
        progressDialog.title = "Google Drive に最初の保存中..";
        progressDialog.showCancel = true;
        progressDialog.closeOnClick = false;
        progressDialog.show(fm, "LongProgressDialogView");
        // Returns true at once and posts the cleanup to the main looper, so the dialog, the
        // manager fields and the views are touched on the main thread whatever thread calls
        // cancelTask. Clearing the session and blanking profileName puts the screen back into the
        // not-backing-up state.
        progressDialog.cancelTask = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.finish();
                        application.driveBackupManager.progressView = null;
                        application.driveBackupManager.completionCallback = null;
                        application.driveBackupManager.clearSession();
                        preferences.profileName = "";
                        preferences.save();
                        updateStatusText();
                        updateButtons();
                    }
                });
                return true;
            }
        };

        // The progress view and completion callback go onto driveBackupManager before startNewSession is
        // called, so they are already set when its callback starts the full backup.
        application.driveBackupManager.progressView = progressDialog;
        // When the manager reports the outcome of the backup, failure drops the session and blanks
        // profileName, while success marks the manager dirty. Both paths then detach the dialog
        // and redraw.
        application.driveBackupManager.completionCallback = new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean success) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if( !success ) {
                            application.driveBackupManager.clearSession();
                            preferences.profileName = "";
                            preferences.save();
                        }
                        else {
                            application.driveBackupManager.markDirty();
                        }
                        progressDialog.finish();
                        application.driveBackupManager.progressView = null;
                        application.driveBackupManager.completionCallback = null;
                        updateStatusText();
                        updateButtons();
                    }
                });
            }
        };

        preferences.profileName = application.driveBackupManager.startNewSession(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (success) {
                    application.driveBackupManager.startFullBackup();
                } else {
                    // When the session fails to start, the dialog is closed and the manager's
                    // hooks are detached on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.finish();
                            application.driveBackupManager.progressView = null;
                            application.driveBackupManager.completionCallback = null;
                        }
                    });
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

        // Saves the profileName assigned above; the cancel and failure paths overwrite it with ""
        // and save again.
        preferences.save();
    }

    void confirmDeleteBackup() {

        // Runs only when the manager state is 0; in any other state the button click does nothing.
        if( application.driveBackupManager.getState() == 0 ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StandardAlertDialog);
            builder.setTitle("停止");
            builder.setMessage("バックアップを停止してバックアップデータを削除しますか？");
            builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty profileName means no backup session is recorded, so confirming does
                    // nothing and shows no progress.
                    if( !preferences.profileName.equals("") ) {

                        FragmentManager fm = getFragmentManager();

                        progressDialog = new ProgressDialog();
                        progressDialog.title = "バックアップを削除中..";
                        progressDialog.showCancel = true;
                        progressDialog.closeOnClick = false;
                        progressDialog.show(fm, "LongProgressDialogView");

                        // The dialog and callback are attached before runPendingBackup is called,
                        // so they are already in place when the manager reports progress and
                        // completion for this run.
                        application.driveBackupManager.progressView = progressDialog;
                        application.driveBackupManager.completionCallback = new ResultCallback<Boolean>() {
                            @Override
                            public void onResult( Boolean success ) {

                                // Sign-out happens on success and on failure alike, before the UI
                                // cleanup is posted to the main thread.
                                application.driveHelper.signOut(activity);

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        progressDialog.finish();
                                        application.driveBackupManager.progressView = null;
                                        application.driveBackupManager.completionCallback = null;

                                        // profileName is blanked only when deletion succeeded, so
                                        // after a failure the recorded session remains and a later
                                        // delete can act on it again.
                                        if( success ) {
                                            preferences.profileName = "";
                                            preferences.save();
                                        }

                                        updateStatusText();
                                        updateButtons();
                                    }
                                });
                            }
                        };
                        // Starts the manager's work; the callback above handles everything that
                        // follows.
                        application.driveBackupManager.runPendingBackup();
                    }
                }
            });
            builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }

    void confirmStartBackup() {

        // Like delete, starting is allowed only while the manager state is 0.
        if( application.driveBackupManager.getState() == 0 ) {

            // storageLow is reset as soon as the warning is shown, so each time driveHelper sets
            // it the warning appears once. The next click goes on to the confirmation dialogs
            // unless the flag has been set again.
            if (application.driveHelper.storageLow) {
                application.driveHelper.storageLow = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StandardAlertDialog);
                builder.setTitle("エラー");
                builder.setMessage("Google Driveの空き容量が少ないため、バックアップを開始できません\n容量を増やすか、不要なファイルを削除してください");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else {
                // The user confirms twice, once to start and once about the long first upload,
                // before runFirstBackup runs. Answering no at either step leaves everything
                // unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StandardAlertDialog);
                builder.setTitle("開始");
                builder.setMessage("バックアップを開始しますか？");
                builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StandardAlertDialog);
                        builder.setTitle("確認");
                        builder.setMessage("最初のバックアップはデータの量によっては大変時間がかかります。\nWiFi環境など高速なネットが使える場所での実施をおすすめします。\nいますぐ実行してよろしいですか？");
                        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runFirstBackup();
                            }
                        });
                        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                });
                builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }
    }

    void checkDriveStatus() {

        FragmentManager fm = getFragmentManager();

        progressDialog = new ProgressDialog();
        progressDialog.title = "Google Drive を確認しています..";
        // This dialog cannot be cancelled; it closes only when the list callback runs.
        progressDialog.showCancel = false;
        progressDialog.closeOnClick = false;
        progressDialog.show(fm, "LongProgressDialogView");
        application.driveBackupManager.progressView = progressDialog;
        // Setting completionCallback to null ensures that no callback left over from an earlier
        // operation stays attached while the list is fetched.
        application.driveBackupManager.completionCallback = null;

        ResultCallback<ArrayList<BackupEntry>> listCallback = new ResultCallback<ArrayList<BackupEntry>>() {
            @Override
            public void onResult( final ArrayList<BackupEntry> backupList ) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.finish();
                        application.driveBackupManager.progressView = null;
                        application.driveBackupManager.completionCallback = null;
                        openBackupList();
                    }
                });
            }
        };

        // The request is asynchronous, and the dialog stays up until listCallback posts its
        // cleanup.
        application.driveBackupManager.fetchBackupList(listCallback);

    }
}
