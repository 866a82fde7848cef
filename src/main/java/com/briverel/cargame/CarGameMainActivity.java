/*
 * Main Unity activity that, on creation and on each resume, passes a not-yet-seen launch intent to
 * BitNotification to record whether a notification opened the game. It also checks that Google
 * Play services is usable, offering a fix or closing the game if it is not. Application-wide
 * activity callbacks registered here keep a static flag up to date on resume and pause, and
 * BitNotification.showNotification reads that flag to hold back notifications while the game is in
 * the foreground.
 */
package com.briverel.cargame;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayerActivity;

public class CarGameMainActivity extends UnityPlayerActivity
{
    private static final String LOG_TAG = "Unity";

    /**
     * True from any app activity's resume until its pause; it is static so it can be read without
     * an activity instance.
     */
    private static boolean gameIsActive;
    private static String nameOfLastActiveActivity;

    /**
     * Last intent handed to processIntent, compared by identity so the same Intent object is
     * processed only once.
     */
    private static Intent lastIntent;

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate and onResume both run for a fresh launch with the same intent; the identity
        // check in processIntent makes the second call do nothing.
        processIntent(getIntent());

        // Monitor if the game is active by tracking activity changes
        getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                nameOfLastActiveActivity = activity.getLocalClassName();
                // Set by whichever app activity resumes, so any activity of the app in the
                // foreground counts as the game being active.
                gameIsActive = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared on every pause, so while switching activities the flag is briefly false
                // until the next one resumes.
                gameIsActive = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Each onCreate registers a new callback object, so unregistering here keeps old instances
        // from staying attached to the application.
        getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        super.onDestroy();
    }

    /**
     * Request code that ties the Play services error dialog to the result handled in
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onResume() {
        super.onResume();

        processIntent(getIntent());

        if (!checkPlayServices()) {
            Log.i(LOG_TAG, "Google Play Services is not installed/updated");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PLAY_SERVICES_RESOLUTION_REQUEST:
                // A cancelled resolution closes the game, matching the dialog's own cancel
                // handler.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed/updated.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    private static void processIntent(Intent intent)
    {
        if (lastIntent != intent)
        {
            BitNotification.checkIfStartedFromNotification(intent);
            lastIntent = intent;
        }
    }

    public static boolean gameIsActive() {
        if (gameIsActive) {
            Log.d(LOG_TAG, "Game is active, currently in activity '" + nameOfLastActiveActivity + "'.");
        } else
        {
            Log.d(LOG_TAG, "Game is inactive, last activity was '" + nameOfLastActiveActivity + "'.");
        }
        return gameIsActive;
    }

    /**
     * Returns true only when Play services reports SUCCESS. Otherwise it shows a resolution dialog
     * for errors the user can fix, or a toast followed by finish() for any other error.
     */
    private boolean checkPlayServices() {
        boolean isAvailable = false;
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                final Dialog errorDialog = apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(CarGameMainActivity.this, "Google Play Services must be installed/updated.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                // Cancelling with the back key still reaches the OnCancelListener, which closes
                // the game, while touches outside the dialog are ignored.
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.show();
            } else {
                Log.w(LOG_TAG, "This device is not supported: Google Play Services is required");
                Toast.makeText(this, "This device is not supported: Google Play Services is required", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            isAvailable = true;
        }
        return isAvailable;
    }
}
