// Stand-in for the Everyplay video recording SDK's listener (not served): the callbacks that
// BITEveryplayWrapper implements.
package com.everyplay.Everyplay;

public interface IEveryplayListener {
    void onEveryplayShown();
    void onEveryplayHidden();
    void onEveryplayReadyForRecording(int newStatus);
    void onEveryplayRecordingStarted();
    void onEveryplayRecordingStopped();
    void onEveryplayFaceCamSessionStarted();
    void onEveryplayFaceCamRecordingPermission(int newStatus);
    void onEveryplayFaceCamSessionStopped();
    void onEveryplayUploadDidStart(int videoId);
    void onEveryplayUploadDidProgress(int videoId, double progress);
    void onEveryplayUploadDidComplete(int videoId);
    void onEveryplayThumbnailReadyAtFilePath(String path);
    void onEveryplayThumbnailReadyAtTextureId(int textureId, int portraitMode);
    void onEveryplayAccountDidChange();
}
