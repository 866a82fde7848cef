// Stand-in for the AppsFlyer attribution SDK (the served versions lack these static calls;
// attribution services are not rebuilt here): the install's UID is made once and kept in the app's
// preferences, and the first tracked launch of an install hands the listener its conversion data.
// With no attribution server, every install is organic; nothing is sent.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final String PREFERENCES_NAME = "appsflyer-data";
    private static final String UID_KEY = "uid";
    private static final String INSTALL_TRACKED_KEY = "installTracked";

    private static String appsFlyerKey;
    private static String currencyCode;
    private static String appUserId;
    private static AppsFlyerConversionListener conversionListener;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public static void setAppUserId(String userId) {
        appUserId = userId;
    }

    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public static void sendTracking(Context context) {
        if (appsFlyerKey == null || appsFlyerKey.isEmpty()) {
            if (conversionListener != null) {
                conversionListener.onInstallConversionFailure("AppsFlyer key is not set");
            }
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        String uid = getAppsFlyerUID(context);
        Log.d(TAG, "Tracked launch of install " + uid + " for user " + appUserId);
        // Conversion data reaches the listener once per install, because the first-launch flag
        // persists in preferences. The real SDK gets that data from AppsFlyer's servers and can
        // name a non-organic source.
        if (!preferences.getBoolean(INSTALL_TRACKED_KEY, false)) {
            preferences.edit().putBoolean(INSTALL_TRACKED_KEY, true).apply();
            if (conversionListener != null) {
                Map<String, String> conversionData = new HashMap<String, String>();
                conversionData.put("af_status", "Organic");
                conversionListener.onInstallConversionDataLoaded(conversionData);
            }
        }
    }

    /**
     * This only logs, while the real SDK reports the in-app event to AppsFlyer.
     */
    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d(TAG, "Tracked event '" + eventName + "' with value '" + eventValue + "' (" + currencyCode
                + ") of install " + getAppsFlyerUID(context) + " for user " + appUserId);
    }

    public static String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String uid = preferences.getString(UID_KEY, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getLeastSignificantBits();
            preferences.edit().putString(UID_KEY, uid).apply();
        }
        return uid;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
