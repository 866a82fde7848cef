/*
 * Checks local and push notifications against Robolectric's alarm and notification shadows.
 * BitNotification schedules the alarms, and a fired alarm or a BitMessagingService push decides
 * whether to post a notification. Tapping that notification relaunches the game with its type.
 * Posting depends on whether the game is in front, so each notification test launches the game
 * through GameLaunchTest first and pauses it where a notification is expected. For token
 * registration, a local HttpServer on a free loopback port records each request so that its
 * method, path, headers and body can be compared.
 */
package com.briverel.cargame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadows expose scheduled alarms and posted notifications without real system services.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private HttpServer server;
    /**
     * Filled on the server's handler threads and read on the test thread, so additions synchronize
     * on the list itself.
     */
    private final List<String> requests = new ArrayList<String>();

    @After
    public void stopServer() {
        // Stays null in tests that never start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    private ActivityController<CarGameMainActivity> launchGame() {
        GameLaunchTest.installPlayServices();
        return GameLaunchTest.launch(GameLaunchTest.launcherIntent());
    }

    private void fireNextAlarm() {
        // Fires the earliest alarm, then idles the main looper so any posted work has run before
        // the assertions.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receivePush(String payload) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("payload", payload);
        // Delivers one start command whose intent carries the raw JSON under "payload".
        Robolectric.buildService(BitMessagingService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void scheduledNotificationShowsAndOpensTheGameWithItsType() throws Exception {
        ActivityController<CarGameMainActivity> game = launchGame();
        long now = SystemClock.elapsedRealtime();
        // The delay is in seconds: 3600 becomes 3600000 ms added to elapsedRealtime.
        BitNotification.scheduleLocalNotification("fuel_full", "Your tank is full", 3600);

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // ELAPSED_REALTIME, not the wakeup variant, so the alarm does not wake the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(now + 3600000L, alarm.triggerAtTime);

        // Paused, so the game counts as inactive when the alarm fires.
        game.pause();
        fireNextAlarm();
        // The notification id is the type's hashCode, so a later notification of the same type
        // replaces this one.
        Notification notification = notifications.getNotification("fuel_full".hashCode());
        assertNotNull(notification);
        assertEquals("Race Day", shadowOf(notification).getContentTitle());
        assertEquals("Your tank is full", shadowOf(notification).getContentText());
        int icon = app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());

        // The saved Intent of the content intent is launched as a tap would launch it, so the type
        // can be seen reaching openedFromNotificationType.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CarGameMainActivity.class.getName(), tap.getComponent().getClassName());
        BitNotification.openedFromNotificationType = null;
        GameLaunchTest.launch(tap);
        assertEquals("fuel_full", BitNotification.openedFromNotificationType);
    }

    @Test
    public void noNotificationWhileTheGameIsInFrontOrNotificationsAreOff() throws Exception {
        ActivityController<CarGameMainActivity> game = launchGame();
        BitNotification.scheduleLocalNotification("fuel_full", "Your tank is full", 60);
        // The game is still resumed, so the fired alarm posts nothing.
        fireNextAlarm();
        assertEquals(0, notifications.size());

        game.pause();
        // With notifications switched off, neither the local alarm nor the push posts anything,
        // even while the game is paused.
        BitNotification.setRemoteNotificationsEnabled(false);
        BitNotification.scheduleLocalNotification("fuel_full", "Your tank is full", 60);
        fireNextAlarm();
        receivePush("{\"aps\":{\"alert\":\"Race now\"},\"type\":\"race\"}");
        assertEquals(0, notifications.size());

        BitNotification.setRemoteNotificationsEnabled(true);
        receivePush("{\"aps\":{\"alert\":\"Race now\"},\"type\":\"race\"}");
        // Switching them back on lets the same push through.
        assertEquals(1, notifications.size());
    }

    @Test
    public void cancelRemovesThePendingAlarmAndShownNotifications() throws Exception {
        launchGame().pause();
        receivePush("{\"aps\":{\"alert\":\"Race now\"},\"type\":\"race\"}");
        BitNotification.scheduleLocalNotification("fuel_full", "Your tank is full", 60);
        assertEquals(1, notifications.size());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // One call clears both the posted notification and the alarm still waiting.
        BitNotification.cancelAllPendingLocalNotificationsAndVisibleNotifications();
        assertEquals(0, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void pushMessageShowsItsAlertAndBadPayloadsAreDropped() throws Exception {
        launchGame().pause();
        receivePush("{\"aps\":{\"alert\":\"Race now\"},\"type\":\"race\"}");
        Notification notification = notifications.getNotification("race".hashCode());
        assertEquals("Race now", shadowOf(notification).getContentText());
        BitNotification.cancelAllPendingLocalNotificationsAndVisibleNotifications();

        // A payload without aps.alert, one without a type, and an intent without any payload are
        // each dropped without posting.
        receivePush("{\"type\":\"race\"}");
        receivePush("{\"aps\":{\"alert\":\"Race now\"}}");
        Robolectric.buildService(BitMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
        assertEquals(0, notifications.size());
    }

    private void startServer(final int status) throws Exception {
        // Port 0 binds a free port, which is read back from getAddress to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                // Flattens each request to "METHOD URI Authorization User-Agent body", so a whole
                // request can be compared as one string.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " " + exchange.getRequestHeaders().getFirst("Authorization")
                        + " " + exchange.getRequestHeaders().getFirst("User-Agent")
                        + " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
            }
            // The status is echoed in the JSON body, which lets the error log be matched on it.
            byte[] body = ("{\"status\":" + status + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private void refreshToken() {
        // Delivers a token refresh event, which is what triggers sending the token.
        Robolectric.buildService(BitInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
    }

    @Test
    public void tokenIsThisDevicesPushToken() {
        String token = BitNotification.getToken();
        assertFalse(token.isEmpty());
        // The token equals the Firebase instance's, and repeated calls return the same value.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertEquals(token, BitNotification.getToken());
    }

    @Test
    public void refreshedTokenIsPostedToTheGamesServer() throws Exception {
        startServer(201);
        launchGame();
        // The endpoint path is joined onto this base, giving /api/users/me/devices/.
        BitNotification.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        BitNotification.setHttpUserAgent("RaceDay/1.0");
        BitNotification.setAccessToken("secret");

        refreshToken();
        String token = BitNotification.getToken();
        assertEquals(1, requests.size());
        // The token is posted as JSON with type 2, and the access token goes in an Authorization
        // header with the "Token " prefix.
        assertEquals("POST /api/users/me/devices/ Token secret RaceDay/1.0 {\"registration_id\":\"" + token + "\",\"type\":2}",
                requests.get(0));

        // Once a token is marked as sent, a refresh with that same token makes no new request.
        BitNotification.setRegistrationIdSentToRestApi(token);
        refreshToken();
        assertEquals(1, requests.size());
    }

    @Test
    public void tokenIsNotSentWithoutABaseUrlAndServerErrorsAreLogged() throws Exception {
        startServer(500);
        launchGame();
        // No base URL is set yet in this test, so the refresh sends nothing.
        refreshToken();
        assertTrue(requests.isEmpty());

        BitNotification.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        refreshToken();
        assertEquals(1, requests.size());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BitNotification")) {
            logged |= item.msg.startsWith("Could not call URL") && item.msg.contains("{\"status\":500}");
        }
        assertTrue(logged);

        // With the server stopped, the connection is refused, and that failure is logged under the
        // same prefix.
        server.stop(0);
        refreshToken();
        boolean refusedLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BitNotification")) {
            refusedLogged |= item.msg.startsWith("Could not call URL") && item.msg.contains("ConnectException");
        }
        assertTrue(refusedLogged);
    }
}
