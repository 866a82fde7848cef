// Stand-in for the Everyplay video recording SDK (not served; a video service that is not rebuilt
// here): keeps the listener, tracks whether a session is recording, tells the listener when
// recording starts and stops and when the sharing modal shows, and merges developer data into the
// current session's data. Nothing is captured or uploaded.
package com.everyplay.Everyplay;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Everyplay {
    private static final String TAG = "Everyplay";

    private static String clientId;
    private static IEveryplayListener listener;
    private static boolean recording;
    private static JSONObject sessionDeveloperData = new JSONObject();

    public static void configureEveryplay(String everyplayClientId, String everyplayClientSecret, String everyplayRedirectUrl) {
        clientId = everyplayClientId;
    }

    public static void initEveryplay(IEveryplayListener everyplayListener, Activity activity) {
        listener = everyplayListener;
        Log.d(TAG, "Initialized for client " + clientId + " in " + activity);
    }

    /** Screen recording needs the encoder surface input of API 18. */
    public static boolean isRecordingSupported() {
        return listener != null && Build.VERSION.SDK_INT >= 18;
    }

    public static void startRecording() {
        if (recording || !isRecordingSupported()) {
            return;
        }
        recording = true;
        sessionDeveloperData = new JSONObject();
        listener.onEveryplayRecordingStarted();
    }

    public static void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        listener.onEveryplayRecordingStopped();
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void showEveryplaySharingModal() {
        if (listener != null) {
            listener.onEveryplayShown();
        }
    }

    public static void mergeSessionDeveloperData(JSONObject data) {
        Iterator<String> keys = data.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                sessionDeveloperData.put(key, data.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not merge developer data " + data, e);
        }
    }
}
