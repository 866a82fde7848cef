/*
 * Tests the Java wrappers that the game engine calls into. Robolectric shadows replace their
 * native methods and append each callback, with the name of the thread it arrived on, to
 * nativeCalls. Calls are made from a HandlerThread named "game" through onGame while the test
 * thread keeps idling the main looper, so each recorded thread name shows where a callback
 * arrived. The Everyplay shadow captures the merged session data instead of recording a call.
 * instrumentedPackages lets the shadows replace methods in the app's own classes and in that
 * library.
 */
package com.briverel.cargame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.everyplay.Everyplay.Everyplay;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** The engine's side: native callbacks are recorded with the thread they arrive on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.briverel.cargame", "com.everyplay"},
        shadows = {SdkWrappersTest.NativeBridge.class, SdkWrappersTest.NativeAppsFlyer.class,
                SdkWrappersTest.NativeSwrve.class, SdkWrappersTest.RecordedSession.class})
public class SdkWrappersTest {
    // Synchronized because callbacks are appended on other threads while the test thread reads the
    // list.
    static final List<String> nativeCalls = Collections.synchronizedList(new ArrayList<String>());
    // Holds only the last merged object, since each call replaces it.
    static JSONObject mergedSessionData;

    static void record(String call) {
        // Produces entries such as "loaded on game", which the tests compare exactly.
        nativeCalls.add(call + " on " + Thread.currentThread().getName());
    }

    @Implements(BITMoPubInterstitialBridge.class)
    public static class NativeBridge {
        @Implementation
        protected void nativeOnInterstitialLoaded() {
            record("loaded");
        }

        @Implementation
        protected void nativeOnInterstitialFailed() {
            record("failed");
        }

        @Implementation
        protected void nativeOnInterstitialShown() {
            record("shown");
        }
    }

    @Implements(JavaAppsFlyer.class)
    public static class NativeAppsFlyer {
        @Implementation
        protected void nativeOnInstallConversionDataLoaded(String status, String mediaSource, String campaign) {
            record("conversion " + status + "/" + mediaSource + "/" + campaign);
        }
    }

    @Implements(JavaSwrve.class)
    public static class NativeSwrve {
        @Implementation
        protected void nativeOnResourcesUpdated() {
            record("resources updated");
        }
    }

    @Implements(Everyplay.class)
    public static class RecordedSession {
        @Implementation
        protected static void mergeSessionDeveloperData(JSONObject data) {
            mergedSessionData = data;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HandlerThread gameThread;

    @Before
    public void startGameThread() {
        // The static list outlives each test, so it is cleared before every test.
        nativeCalls.clear();
        gameThread = new HandlerThread("game");
        gameThread.start();
    }

    @After
    public void stopGameThread() {
        gameThread.quit();
    }

    /** Runs work on the game's thread while this test drives the main looper. */
    private <T> T onGame(Callable<T> work) throws Exception {
        // The FutureTask keeps the work's return value or exception, and get rethrows an exception
        // wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<T>(work);
        new Handler(gameThread.getLooper()).post(task);
        // Work posted to the main thread runs only when the main looper is idled, so waiting
        // without idling would never see results that depend on it.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return task.get();
    }

    private void awaitNativeCalls(int count) throws Exception {
        // Callbacks get up to 5 seconds, then the exact count is asserted, so an extra callback
        // fails the test too.
        long end = System.currentTimeMillis() + 5000;
        while (nativeCalls.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertEquals(count, nativeCalls.size());
    }

    @Test
    public void everyplayRecordsAndMergesRaceMetadataIntoTheSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BITEveryplayWrapper everyplay = new BITEveryplayWrapper("client", "secret", "https://example.invalid/", activity);
        assertTrue(everyplay.isRecordingSupported());
        everyplay.startRecording();
        assertTrue(everyplay.isRecording());

        // 83.4567 seconds is expected as 83457 ms, which is 83456.7 rounded, not truncated.
        everyplay.setMetaData("Monaco", 83.4567f, "1:23.457", "max");
        everyplay.stopRecording();
        assertFalse(everyplay.isRecording());
        assertEquals("Monaco", mergedSessionData.getString("level_name"));
        assertEquals(83457, mergedSessionData.getInt("race_time_millis"));
        assertEquals("1:23.457", mergedSessionData.getString("race_time_string"));
        assertEquals("max", mergedSessionData.getString("username"));
    }

    @Test
    public void interstitialEventsReachNativeCodeOnTheGameThread() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Constructed on the game thread, and the test expects its callbacks to be recorded on
        // that thread.
        final BITMoPubInterstitialBridge ad = onGame(() -> new BITMoPubInterstitialBridge(activity, "unit-1"));
        onGame(() -> { ad.load(); return null; });
        awaitNativeCalls(1);
        assertEquals("loaded on game", nativeCalls.get(0));
        // A loaded ad stays ready until it is shown, and showing it uses it up.
        assertTrue(onGame(ad::isReady));

        onGame(() -> { ad.show(); return null; });
        awaitNativeCalls(2);
        assertEquals("shown on game", nativeCalls.get(1));
        assertFalse(onGame(ad::isReady));

        // An empty unit id leads to a failure callback on load rather than an exception.
        final BITMoPubInterstitialBridge noUnit = onGame(() -> new BITMoPubInterstitialBridge(activity, ""));
        onGame(() -> { noUnit.load(); return null; });
        awaitNativeCalls(3);
        assertEquals("failed on game", nativeCalls.get(2));
    }

    @Test
    public void trackingFillsTheUidAndHandsConversionDataToNativeCode() throws Exception {
        final JavaAppsFlyer appsFlyer = onGame(() -> new JavaAppsFlyer(app));
        onGame(() -> { appsFlyer.setAppsFlyerKey("dev-key"); return null; });
        // The UID stays empty until sendTracking runs.
        assertEquals("", appsFlyer.getAppsFlyerUID());

        onGame(() -> { appsFlyer.sendTracking(); return null; });
        assertFalse(appsFlyer.getAppsFlyerUID().isEmpty());
        assertEquals(AppsFlyerLib.getAppsFlyerUID(app), appsFlyer.getAppsFlyerUID());
        awaitNativeCalls(1);
        // The expected status is Organic with an empty media source and campaign, giving
        // "Organic//".
        assertEquals("conversion Organic// on game", nativeCalls.get(0));
    }

    @Test
    public void swrveResourcesAndQueuedEvents() throws Exception {
        // The resources file is written before construction because the test expects the
        // constructor to report a resources update.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "swrve_resources.json"),
                "{\"garage\":{\"name\":\"Red\",\"slots\":\"3\",\"speed\":1.5,\"unlocked\":true}}", "UTF-8");
        final JavaSwrve swrve = onGame(() -> new JavaSwrve(app, 42, "api-key"));
        awaitNativeCalls(1);
        assertEquals("resources updated on game", nativeCalls.get(0));

        assertEquals("Red", onGame(() -> swrve.getAttributeAsString("garage", "name", "none")));
        // A value stored as the string "3" still reads as an int, and a missing resource or
        // attribute returns the given default.
        assertEquals(3, (int) onGame(() -> swrve.getAttributeAsInt("garage", "slots", 0)));
        assertEquals(1.5f, onGame(() -> swrve.getAttributeAsFloat("garage", "speed", 0f)), 0f);
        assertTrue(onGame(() -> swrve.getAttributeAsBoolean("garage", "unlocked", false)));
        assertEquals("none", onGame(() -> swrve.getAttributeAsString("shop", "name", "none")));
        assertEquals(7, (int) onGame(() -> swrve.getAttributeAsInt("garage", "doors", 7)));

        final HashMap<String, String> values = new HashMap<String, String>();
        values.put("place", "1");
        onGame(() -> {
            swrve.event("race_start");
            swrve.event("race_end", values);
            swrve.iapPlay("coins_100", 0.99, "USD", "{}", "sig");
            swrve.userUpdate(values);
            return null;
        });
        // Idles the main looper, so any queue write posted there is done before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> queue = FileUtils.readLines(new File(app.getFilesDir(), "swrve_event_queue.jsonl"), "UTF-8");
        // The file holds one JSON line per call, in call order: the plain event, the event with
        // its payload, the purchase and the user update.
        assertEquals(4, queue.size());
        assertEquals("race_start", new JSONObject(queue.get(0)).getString("name"));
        assertEquals("1", new JSONObject(queue.get(1)).getJSONObject("payload").getString("place"));
        assertEquals("coins_100", new JSONObject(queue.get(2)).getString("product_id"));
        assertEquals("1", new JSONObject(queue.get(3)).getJSONObject("attributes").getString("place"));
    }
}
