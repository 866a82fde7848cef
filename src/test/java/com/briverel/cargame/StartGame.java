package com.briverel.cargame;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game: does Android's part (the manifest's launcher intent, here marked as opened from
 * a notification, on a device with Google Play services) and the engine's (the Unity stand-in),
 * then prints what the game sees.
 * Run with: mvn -B test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        GameLaunchTest.installPlayServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        BitNotification.markIntentAsBeingStartedFromNotification(launch, "daily_race");
        Robolectric.buildActivity(CarGameMainActivity.class, launch).setup();

        System.out.println("current activity: " + UnityPlayer.currentActivity);
        System.out.println("gameIsActive: " + CarGameMainActivity.gameIsActive());
        System.out.println("openedFromNotificationType: " + BitNotification.openedFromNotificationType);
        System.out.println("Play services answer: " + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app)
                + " (0: available)");
        System.out.println("push token: " + BitNotification.getToken());
    }
}
