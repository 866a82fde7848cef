/*
 * Wraps the static AppsFlyer API for install attribution and event tracking. Each SDK call is run
 * on the Android main thread, and conversion data is reported back to the thread that created the
 * wrapper. The constructor registers a conversion listener on the main thread and waits for it.
 * When conversion data arrives, three fields are taken from it, with empty strings for missing
 * ones, and passed to a native method on the creating thread. Posted calls run in the order they
 * were made. getAppsFlyerUID stays empty until sendTracking has completed.
 */
package com.briverel.cargame;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class JavaAppsFlyer {
    private static final String TAG = "JavaAppsFlyer";

    // Members
    private Handler _androidMainThreadHandler;
    /**
     * Uses the constructing thread's Looper, which must exist; the native conversion callback runs
     * there.
     */
    private Handler _apportableMainThreadHandler;
    private Context _applicationContext;
    /**
     * Written on the main thread inside sendTracking. The latch wait makes it visible to the
     * thread that called sendTracking.
     */
    private String _appsFlyerUID;
    private Map<String, String> _receivedConversionData; // only set after onInstallConversionDataLoaded

    public JavaAppsFlyer(Context context) {

        _androidMainThreadHandler = new Handler(context.getMainLooper());
        _apportableMainThreadHandler = new Handler();
        // Only the application context is kept; the given context is used just for its main
        // Looper.
        _applicationContext = context.getApplicationContext();

        // Must be called off the main thread, or the wait for the posted registration would never
        // end.
        runOnAndroidMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                setupListener();
            }
        });
    }

    private void setupListener() {
        AppsFlyerLib.registerConversionListener(_applicationContext, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> data) {
                _receivedConversionData = data;

                final String af_status;
                final String media_source;
                final String campaign;

                // A key that is absent falls back to an empty string. For example, data holding
                // only "campaign" yields ("", "", its campaign value). A key present with a null
                // value still passes null on.
                if (data.containsKey("af_status")) {
                    af_status = data.get("af_status");
                } else {
                    af_status = "";
                }
                if (data.containsKey("media_source")) {
                    media_source = data.get("media_source");
                } else {
                    media_source = "";
                }
                if (data.containsKey("campaign")) {
                    campaign = data.get("campaign");
                } else {
                    campaign = "";
                }

                // The three values are final locals so the Runnable can capture them; the native
                // call then runs on the creating thread.
                runOnApportableMainThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnInstallConversionDataLoaded(af_status, media_source, campaign);
                    }
                });
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                // A failure is only logged; native code receives no callback for it.
                Log.e(TAG, "Failed to get install conversion: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> data) {

            }
        });
    }

    public void setAppsFlyerKey(final String key) {

        // Waits, so the key is set on the main thread before this method returns.
        runOnAndroidMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                AppsFlyerLib.setAppsFlyerKey(key);
            }
        });
    }

    public void setCurrencyCode(final String currencyCode) {

        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                AppsFlyerLib.setCurrencyCode(currencyCode);
            }
        });
    }

    public void sendTracking() {

        runOnAndroidMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                AppsFlyerLib.sendTracking(_applicationContext);
                // The UID is read in the same main-thread task, right after tracking is sent, and
                // cached for getAppsFlyerUID.
                _appsFlyerUID = AppsFlyerLib.getAppsFlyerUID(_applicationContext);
            }
        });
    }

    public void sendTrackingWithEvent(final String eventName, final String eventValue) {

        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                AppsFlyerLib.sendTrackingWithEvent(_applicationContext, eventName, eventValue);
            }
        });
    }

    public void setAppUserId(final String userId) {

        runOnAndroidMainThread(new Runnable() {
            @Override
            public void run() {
                AppsFlyerLib.setAppUserId(userId);
            }
        });
    }

    public String getAppsFlyerUID() {

        // Before sendTracking has completed this returns an empty string rather than null.
        return (_appsFlyerUID != null) ? _appsFlyerUID : "";
    }

    private void runOnAndroidMainThread(Runnable runnable) {
        _androidMainThreadHandler.post(runnable);
    }

    private void runOnAndroidMainThreadAndWait(Runnable runnable) {
        runOnHandlerAndWait(runnable, _androidMainThreadHandler);
    }

    private void runOnApportableMainThread(Runnable runnable) {
        _apportableMainThreadHandler.post(runnable);
    }

    private void runOnHandlerAndWait(final Runnable task, Handler handler) {
        final CountDownLatch doneSignal = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
                doneSignal.countDown();
            }
        });

        // Interrupts are logged and the wait retried, so return means the posted task has run.
        while(true) {
            try {
                doneSignal.await();
                break;
            }
            catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for runnable", e);
            }
        }
    }

    // Native methods

    private native void nativeOnInstallConversionDataLoaded(String af_status, String media_source, String campaign);
}
