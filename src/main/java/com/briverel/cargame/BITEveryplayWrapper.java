/*
 * Wraps the static Everyplay API for game screen recording and sharing, and serves as Everyplay's
 * event listener. The constructor configures Everyplay with client credentials and a redirect URL,
 * then initializes it with this object as listener. The game should call setMetaData before a
 * recording stops. When Everyplay reports the stop, the stored race details are packed into JSON
 * and merged into the session's developer data. Every other callback only logs, except upload
 * progress, which does nothing.
 */
package com.briverel.cargame;

import android.app.Activity;
import android.util.Log;

import com.everyplay.Everyplay.Everyplay;
import com.everyplay.Everyplay.IEveryplayListener;

import org.json.JSONException;
import org.json.JSONObject;

public class BITEveryplayWrapper implements IEveryplayListener {

    private static final String TAG = "BITEveryplayWrapper";

    // Members
    private Activity _activity;
    /**
     * The four race fields are written only by setMetaData and read only when recording stops;
     * until set they hold null and 0.
     */
    private String _levelName;
    private float _raceTime;
    private String _raceTimeString;
    private String _username;

    /**
     * This class simplifies the use of Everyplay in a Java environment.
     */
    public BITEveryplayWrapper(String everyplayClientId, String everyplayClientSecret, String everyplayRedirectUrl, Activity activity) {

        _activity = activity;
        // init hands _activity to Everyplay, so the activity must be assigned before this call.
        init(everyplayClientId, everyplayClientSecret, everyplayRedirectUrl);
    }

    public void init(String everyplayClientId, String everyplayClientSecret, String everyplayRedirectUrl) {

        // Configuration with the credentials comes before initialization, which registers this
        // object as the listener.
        Everyplay.configureEveryplay(everyplayClientId, everyplayClientSecret, everyplayRedirectUrl);
        Everyplay.initEveryplay(this, _activity);
    }

    public void setMetaData(String levelName, float raceTime, String raceTimeString, String username) {

        _levelName = levelName;
        _raceTime = raceTime;
        _raceTimeString = raceTimeString;
        _username = username;
    }

    public boolean isRecordingSupported() {

        return Everyplay.isRecordingSupported();
    }

    public void startRecording() {

        Everyplay.startRecording();
    }

    public void stopRecording() {

        Everyplay.stopRecording();
    }
    public void showEveryplaySharingModal() {

        Everyplay.showEveryplaySharingModal();
    }

    public boolean isRecording() {

        return Everyplay.isRecording();
    }

    public void onEveryplayShown() {
        Log.d(TAG, "onEveryplayShown");

    }

    public void onEveryplayHidden() {
        Log.d(TAG, "onEveryplayHidden");

    }

    public void onEveryplayReadyForRecording(int newStatus) {
        Log.d(TAG, "onEveryplayReadyForRecording: " + newStatus);

    }

    public void onEveryplayRecordingStarted() {
        Log.d(TAG, "onEveryplayRecordingStarted");

    }

    public void onEveryplayRecordingStopped() {

        Log.d(TAG, "onEveryplayRecordingStopped");

        // Attach the race metadata to the recorded session
        JSONObject metadataObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so any string field never set is
            // left out of the metadata rather than written as null.
            metadataObject.put("level_name", _levelName);
            // Seconds become whole milliseconds: a race time of 83.4567 gives 83456.7, which
            // rounds to 83457.
            metadataObject.put("race_time_millis", Math.round(_raceTime * 1000f));
            metadataObject.put("race_time_string", _raceTimeString);
            metadataObject.put("username", _username);
            Log.d(TAG, "Metadata: " + metadataObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }

        // The merge runs even if building the JSON failed part way, sending whatever keys were
        // added before the exception.
        Everyplay.mergeSessionDeveloperData(metadataObject);
    }

    public void onEveryplayFaceCamSessionStarted() {
        Log.d(TAG, "onEveryplayFaceCamSessionStarted");

    }

    public void onEveryplayFaceCamRecordingPermission(int newStatus) {
        Log.d(TAG, "onEveryplayFaceCamRecordingPermission: " + newStatus);

    }

    public void onEveryplayFaceCamSessionStopped() {
        Log.d(TAG, "onEveryplayFaceCamSessionStopped");

    }

    public void onEveryplayUploadDidStart(int videoId) {
        Log.d(TAG, "onEveryplayUploadDidStart: " + videoId);

    }

    public void onEveryplayUploadDidProgress(int videoId, double progress) {

    }

    public void onEveryplayUploadDidComplete(int videoId) {
        Log.d(TAG, "onEveryplayUploadDidComplete: " + videoId);
    }

    public void onEveryplayThumbnailReadyAtFilePath(String path) {
        Log.d(TAG, "onEveryplayThumbnailReadyAtFilePath: " + path);
    }

    public void onEveryplayThumbnailReadyAtTextureId(int textureId, int portraitMode) {
        Log.d(TAG, "onEveryplayThumbnailReadyAtTextureId: " + textureId + " portraitMode: " + portraitMode);
    }

    public void onEveryplayAccountDidChange() {
        Log.d(TAG, "onEveryplayAccountDidChange");

    }
}
