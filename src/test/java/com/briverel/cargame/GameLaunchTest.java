/*
 * Launches CarGameMainActivity through the launcher intent the manifest declares, then checks what
 * startup does. It checks that startup registers the activity with UnityPlayer, tracks whether any
 * activity of the app is in front, prompts when the Play services package is absent and consumes a
 * notification type from the launch intent. The other test classes reuse these static helpers, so
 * every game test starts the game the same way. Tests that need a normal start install the
 * services package first, because without it the game shows the install dialog.
 */
package com.briverel.cargame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {

    /**
     * Registers an enabled package under the services package name in the shadow package manager,
     * so the game finds it installed at startup.
     */
    static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Launches the game as Android does: the manifest's launcher intent. */
    static ActivityController<CarGameMainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(CarGameMainActivity.class, intent).setup();
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves through the merged manifest, so it stops finding the game if the launcher
        // filter moves.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherStartsTheGameWhichTracksTheForeground() {
        installPlayServices();
        Intent intent = launcherIntent();
        assertEquals(CarGameMainActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<CarGameMainActivity> game = launch(intent);
        // setup() has run onCreate and onResume, so the game must already have set itself as
        // UnityPlayer.currentActivity.
        assertSame(game.get(), UnityPlayer.currentActivity);
        assertTrue(CarGameMainActivity.gameIsActive());
        assertFalse(game.get().isFinishing());

        // Pausing with no other activity resumed makes gameIsActive false.
        game.pause();
        assertFalse(CarGameMainActivity.gameIsActive());

        // Another activity of the app in front counts as the game being active.
        Robolectric.buildActivity(BITAndroidCamera.class).setup();
        assertTrue(CarGameMainActivity.gameIsActive());
    }

    @Test
    public void missingPlayServicesShowsADialogThatEndsTheGameWhenCancelled() {
        CarGameMainActivity game = launch(launcherIntent()).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(game.isFinishing());

        dialog.cancel();
        // The work that follows the cancel is posted to the main looper, and idling runs it before
        // the toast and finishing are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Google Play Services must be installed/updated.", ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());
    }

    @Test
    public void cancelledPlayServicesInstallEndsTheGame() {
        CarGameMainActivity game = launch(launcherIntent()).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button starts the store page for the services package for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());
        // Coming back cancelled ends the game with the same toast as cancelling the dialog.
        shadowOf(game).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals("Google Play Services must be installed/updated.", ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());
    }

    @Test
    public void notificationTypeOfTheLaunchIntentIsTakenOnce() {
        installPlayServices();
        BitNotification.openedFromNotificationType = null;
        Intent intent = launcherIntent();
        // Adds the notification type to the intent's extras before launch.
        BitNotification.markIntentAsBeingStartedFromNotification(intent, "race_ready");

        ActivityController<CarGameMainActivity> game = launch(intent);
        assertEquals("race_ready", BitNotification.openedFromNotificationType);

        BitNotification.openedFromNotificationType = null;
        // After a pause and a resume the type must not be reported again, because the extra was
        // removed from the intent once it was read.
        game.pause().resume();
        assertNull(BitNotification.openedFromNotificationType);
        assertFalse(game.get().getIntent().hasExtra("com.briverel.cargame.OpenedFromNotificationType"));
    }
}
