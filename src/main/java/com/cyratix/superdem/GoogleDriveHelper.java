package com.cyratix.superdem;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import java.util.Collections;

public class GoogleDriveHelper {

    private SuperDemApplication app = null; ///< Reference to the app.
    private String logTag = "Debug"; ///< Tag for writing to the log.

    private ResultCallback<Boolean> signInCallback = null; ///< Function called on sign in.

    public Drive driveService = null; ///< The drive service for operating the file, etc.
    public GoogleSignInClient signInClient = null; ///< The sign-in client.
    public DriveFileHelper driveFileManager = null; ///< A wrapper for the drive file manager.

    public boolean storageLow = false; ///< Set when less than 500000 bytes of Drive storage remain.

    private HandlerThread driveThread = new HandlerThread("driveThread");
    private Handler driveHandler;


    /**
     * Constructor.
     */

    public GoogleDriveHelper() {
        // The thread must be started before getLooper below. The handler is bound to this looper,
        // so work posted to it runs on driveThread.
        driveThread.start();
        driveHandler = new Handler(driveThread.getLooper());
    }


    /**
     * Returns whether the drive service is ready for use.
     * @return Whether the drive service is ready for use.
     */

    public boolean isReady() {
        // All three are needed. signInClient is set in startSignIn, while driveService and
        // driveFileManager are only set in onSignedIn.
        return
            (driveService != null) &&
            (driveFileManager != null) &&
            (signInClient != null);
    }


    /**
     * Sets up the drive service once the user has signed in.
     * @param activity The calling activity.
     * @param account The signed in Google account.
     */

    public void onSignedIn(Activity activity, GoogleSignInAccount account) {
        Log.d(logTag, "Signed in as " + account.getEmail());

        app = (SuperDemApplication)activity.getApplication();

        // Builds the credential limited to the Drive file scope.

        GoogleAccountCredential cred = GoogleAccountCredential.usingOAuth2(activity,
                Collections.singleton("https://www.googleapis.com/auth/drive.file"));

        cred.setSelectedAccount(account.getAccount());

        driveService =
            new Drive.Builder(
                    com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                    new com.google.api.client.json.gson.GsonFactory(),
                    cred)
                .setApplicationName("スーパー地形")
            .build();

        // The quota query runs on driveThread because execute() is a blocking network call. Any
        // failure leaves storageLow unchanged.
        driveHandler.post(new Runnable(){
            @Override
            public void run(){
                try {
                    About about =
                        driveService.about()
                            .get()
                            .setFields("user, storageQuota")
                            .execute();

                    long usage = about.getStorageQuota().getUsage();
                    long limit = about.getStorageQuota().getLimit();

                    // Example: limit 15,000,000,000 and usage 14,999,600,000 leave 400,000 bytes,
                    // which is under 500,000, so storageLow is set.
                    if ((limit - usage) < 500000) {
                        storageLow = true;
                    }
                }
                catch(Exception e) {
                }
            }
        });

        driveFileManager = new DriveFileHelper(driveService);
        // signOut sets this back to null.
        app.driveBackupManager.cloudService = driveFileManager;

        // Only a successful sign-in reaches this call. A failed one is only logged, so the
        // callback is not called from there.
        if (signInCallback != null) signInCallback.onResult(true);
    }


    /**
     * Handles the sign in callback.
     * @param activity The calling activity.
     * @param result The result of the sign in.
     */

    public void handleSignInResult(Activity activity, Intent result) {

        // Handles the result returned to the launcher started in startSignIn. Success goes on to
        // onSignedIn.
        GoogleSignIn.getSignedInAccountFromIntent(result)
            .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                @Override
                public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                    onSignedIn(activity, googleSignInAccount);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(logTag, "Unable to sign in.", e);
                }
            });
    }


    /**
     * Begins the sign in process.
     * @param activity The calling activity.
     * @param launcher Used to launch the sign in activity to select the account
     * @param callback Callback handler to handle the result of sign in.
     */

    public void startSignIn(Activity activity, ActivityResultLauncher<Intent> launcher, ResultCallback<Boolean> callback) {
        Log.d(logTag, "Requesting sign-in");

        // Replaces any earlier callback; onSignedIn reports to whichever was set last.
        signInCallback = callback;

        app = (SuperDemApplication)activity.getApplication();

        GoogleSignInOptions signInOptions =
            new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();

        signInClient =
            GoogleSignIn.getClient(activity, signInOptions);

        launcher.launch(
            signInClient.getSignInIntent());
    }


    /**
     * Signs out.
     * @param activity The calling activity.
     */

    public void signOut(Activity activity) {
        // Does nothing if sign-in was never started. cloudService is cleared right away,
        // without waiting for the sign-out result.
        if (signInClient != null) {
            app = (SuperDemApplication)activity.getApplication();

            app.driveBackupManager.cloudService = null;
            driveService = null;
            driveFileManager = null;

            signInClient
                    .signOut()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(logTag, "Signed out");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(logTag, "Unable to sign out.", e);
                        }
                    });
        }
    }
}
