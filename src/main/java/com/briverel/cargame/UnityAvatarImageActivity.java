/*
 * Gets an avatar image from the camera or from a gallery picker, writes it to a temporary file,
 * runs it through CropImageActivity and publishes the outcome in the public static fields
 * ResultCode, AvatarImage and ErrorMessage instead of an activity result. Control runs from
 * onCreate, through an optional storage permission request, to handleIntent, which launches the
 * camera or picker; onActivityResult then starts the crop and finishes once the crop returns.
 * tempAvatarFilePath carries the file path between these steps. It is saved in onSaveInstanceState
 * and restored in onCreate, so a recreated activity still knows where the image is. The static
 * helpers act on UnityPlayer.currentActivity, not on an instance of this class.
 */
package com.briverel.cargame;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.soundcloud.android.crop.CropImageActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An activity that gets an image from camera or camera roll, and saves it to a temporary file. The image is then
 * passed through a crop activity.
 */
public class UnityAvatarImageActivity extends Activity {

  /**
   * The activity will be started with an Intent with this key, and the value can be MethodToRunCamera,
   * MethodToRunPhotoGallery, or will throw an error.
   */
  private static final String MethodToRunKey = "methodToRun";
  /**
   * Allowed values of the methodToRun extra; any other value, including the -1 used when the extra
   * is missing, makes handleIntent end with the generic error.
   */
  private static final int MethodToRunCamera = 1;
  private static final int MethodToRunPhotoGallery = 2;

  /**
   * Static so the values outlive the activity; each run overwrites them. Holds the raw result code
   * of the last launched activity, 5 for a denied permission, or 99 for errors caught here.
   */
  public static int ResultCode;
  /**
   * Absolute path of the temp file, set after a successful camera shot and again after a
   * successful crop; failures do not clear it.
   */
  public static String AvatarImage = "";
  /**
   * Reset to empty whenever a step succeeds.
   */
  public static String ErrorMessage = "";

  private static final String LogTag = "UnityAvatarImageActivit";

  private static final int ActivityResultNoPermission = 5;

  private static final int GENERIC_ERROR_RESULT_CODE = 99;
  private static final String GENERIC_ERROR_PREFIX = "Error in UnityAvatarImageActivity: ";

  /**
   * Tell onActivityResult which launched activity is answering; the permission code is checked
   * separately in onRequestPermissionsResult.
   */
  private static final int CAMERA_REQUEST_CODE = 9913;
  private static final int CROP_REQUEST_CODE = 9914;
  private static final int IMAGE_PICKER_REQUEST_CODE = 9912;
  private static final int STORAGE_PERMISSION_REQUEST_CODE = 9915;

  private static final String TEMP_AVATAR_FILE_PATH_KEY = "tempAvatarFilePath";

  /**
   * Null until a temp file is created; then the camera output file or the crop output file.
   */
  private String tempAvatarFilePath;

  /**
   * Returns if should warn user on the next request for the permission.
   */
  public static boolean shouldShowPermissionRationale(int methodToRun) {
    // Static entry point with no instance, so it checks the permission against Unity's current
    // activity.
    Activity activity = UnityPlayer.currentActivity;

    // check if we need a permission, and if we do, return if the system wants to show a rationale
    return needPermissionRequest(methodToRun, activity)
        && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  /**
   * Runtime permissions only exist from API 23, and only the gallery path asks for
   * READ_EXTERNAL_STORAGE, so the camera path or an API 22 device always yields false.
   */
  private static boolean needPermissionRequest(int methodToRun, ContextWrapper activity) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && methodToRun == MethodToRunPhotoGallery
        && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED;
  }

  /** Go to settings for changing permission. */
  public static void goToSettingsForCurrentApp() {
    final Activity activity = UnityPlayer.currentActivity;
    // Opens this app's details screen in Settings; a missing settings activity is only logged.
    Intent intent = new Intent(
        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", activity.getPackageName(), null));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Log.e(LogTag, "Could not start settings activity. User will see no error message. Error is: " + e, e);
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A non-null bundle means the activity was recreated mid-flow, so only the path is restored
    // and nothing is relaunched; the pending result still arrives in onActivityResult.
    if (savedInstanceState != null) {
      String value = savedInstanceState.getString(TEMP_AVATAR_FILE_PATH_KEY);
      if (value != null) {
        Log.d(LogTag, "Restored tempAvatarFilePath: " + value);
        tempAvatarFilePath = value;
      }
    } else {
      Intent intent = getIntent();
      int methodToRun = intent.getIntExtra(MethodToRunKey, -1);
      // An unknown method value gives false here, so it reaches handleIntent and fails there.
      if (needPermissionRequest(methodToRun, this)) {
        // the result is handled in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
      } else {
        handleIntent();
      }
    }
  }

  private void handleIntent() {
    // Handle the intent that was passed to this activity.
    try {
      Intent intent = getIntent();
      Log.d(LogTag, "handleIntent() with intent " + intent);
      int methodToRun = intent.getIntExtra(MethodToRunKey, -1);
      switch (methodToRun) {
        case MethodToRunCamera:
          getImageFromCamera();
          break;
        case MethodToRunPhotoGallery:
          getImageFromCameraRoll();
          break;
        default:
          throw new IllegalArgumentException("Unknown intent: " + intent
              + ". Expected int " + MethodToRunKey + " to be "
              + MethodToRunCamera + " or " + MethodToRunPhotoGallery
              + ", but was " + methodToRun + ".");
      }
    } catch (final Throwable e) {
      ErrorMessage = GENERIC_ERROR_PREFIX + "Error in handleIntent(): "
          + convertExceptionToStringWithStackTrace(e);
      ResultCode = GENERIC_ERROR_RESULT_CODE;
      Log.e(LogTag, ErrorMessage, e);
      finish();
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Log.d(LogTag, "Permission was granted");
        // permission was granted, yay!
        handleIntent();
      } else {
        // permission denied
        ErrorMessage = "You cannot update avatar image if permission to access storage is not granted";
        ResultCode = ActivityResultNoPermission;
        Log.d(LogTag, ErrorMessage);
        finish();
      }
    } else {
      ErrorMessage = GENERIC_ERROR_PREFIX + "Unexpected request code for permission results: " + requestCode;
      ResultCode = GENERIC_ERROR_RESULT_CODE;
      Log.d(LogTag, ErrorMessage);
      finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // May store null if no file was created yet; onCreate then keeps the field null.
    outState.putString(TEMP_AVATAR_FILE_PATH_KEY, tempAvatarFilePath);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
        // Set first to the raw code, so a cancelled camera or crop leaves for example
        // RESULT_CANCELED (0) here; error branches below replace it with 99.
        ResultCode = resultCode;
      Log.d(LogTag, String.format("onActivityResult: %d, %d, %s avatarfilepath=%s",
          requestCode, resultCode, data, tempAvatarFilePath));
      if (requestCode == CAMERA_REQUEST_CODE) {
        if (resultCode == Activity.RESULT_OK) {
          ErrorMessage = "";
          // The uncropped camera file is published before cropping, so it stays in AvatarImage
          // even if the crop fails.
          AvatarImage = tempAvatarFilePath;
          // The camera may return before its file has content, so the size is polled up to 10
          // times with 500 ms sleeps on the main thread, about 5 seconds at most. It always sleeps
          // at least once; a file filled after 1.2 s is seen at the third check, at 1.5 s.
          int i = 0;
          File file;
          do {
            file = new File(tempAvatarFilePath);
            Log.w(LogTag,"The file size returned from camera activity is: " + file.length() + ". Readable: "
                    + file.canRead() + ". Writeable: " + file.canWrite() + ". i=" + i);
            Thread.sleep(500);
            i++;
          } while (file.length() == 0 && i < 10);
          if (file.length() > 0) {
            startCropActivity();
          } else {
            ErrorMessage = GENERIC_ERROR_PREFIX + "Camera returned an empty image.";
            ResultCode = GENERIC_ERROR_RESULT_CODE;
            finish();
          }
        } else {
          ErrorMessage = GENERIC_ERROR_PREFIX + "Error code from camera: " + resultCode;
          finish();
        }
      } else if (requestCode == CROP_REQUEST_CODE) {
        if (resultCode == Activity.RESULT_OK) {
          ErrorMessage = "";
          AvatarImage = tempAvatarFilePath;
        } else {
          ErrorMessage = GENERIC_ERROR_PREFIX + "Error code from crop: " + resultCode;
        }
        // The crop step is the last one, so success or failure both end the activity.
        finish();
      } else if (requestCode == IMAGE_PICKER_REQUEST_CODE) {
        if (resultCode == Activity.RESULT_OK) {
          ErrorMessage = "";
          // Some pickers return a Bitmap in the "data" extra and others return a content Uri; both
          // cases are handled below.
          Bitmap image = data.getParcelableExtra("data");
          if (image != null) {
            // Image picker returned an image. Store the file and start crop activity with new file path.
            Log.d(LogTag, "Got a bitmap (that we will write to file): " + image);
            String fileForImage = createTemporaryFileForPhotoFromCamera();
            FileOutputStream fos = null;
            try {
              fos = new FileOutputStream(fileForImage);
              // PNG is lossless, so the quality argument is ignored; the bytes go into a file
              // named with a .jpg suffix.
              image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
              if (fos != null) {
                try {
                  fos.close();
                } catch (IOException e) {
                  // Ignore exception on close
                  Log.w(LogTag, "Unexpected error when closing file stream: " + e);
                }
              }
            }
            tempAvatarFilePath = fileForImage;
            // Crops the written file in place, as in the camera path.
            startCropActivity();
          } else {
            // The picked image is the crop input and a fresh temp file the crop output, so the
            // cropped result ends up at tempAvatarFilePath.
            Uri inputImageUri = data.getData();
            if (inputImageUri == null) {
              throw new NullPointerException("Can not process image picker result to start crop activity: "
                  + "data.getData() returned null for data " + data);
            }
            String sourcePath = BITFileUtils.getPath(this, inputImageUri);
            tempAvatarFilePath = createTemporaryFileForPhotoFromCamera();
            startCropActivity(sourcePath, tempAvatarFilePath);
          }
        } else {
          ErrorMessage = GENERIC_ERROR_PREFIX + "Error code from crop: " + resultCode;
          finish();
        }
      } else {
        ErrorMessage = GENERIC_ERROR_PREFIX + "Unknown request code: " + requestCode;
        ResultCode = GENERIC_ERROR_RESULT_CODE;
        finish();
      }
    } catch (Throwable t) {
      ErrorMessage = GENERIC_ERROR_PREFIX
          + "Error in onActivityResult:\n"
          + "Error code is: " + requestCode + ", " + resultCode
          + ", " + data + "\n" + convertExceptionToStringWithStackTrace(t);
      ResultCode = GENERIC_ERROR_RESULT_CODE;
      Log.e(LogTag, ErrorMessage, t);
      finish();
    }
  }

  private void getImageFromCamera() throws IOException {
    tempAvatarFilePath = createTemporaryFileForPhotoFromCamera();

    Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    imageCaptureIntent.putExtra("return-data", true);
    Uri file = Uri.fromFile(new File(tempAvatarFilePath));
    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, file);
    Log.d(LogTag, "getImageFromCamera: Intent is " + imageCaptureIntent + " and the file URI is: " + file);
    startActivityForResult(imageCaptureIntent, CAMERA_REQUEST_CODE);
  }

  /**
   * Start an intent for picking an image from photo gallery.
   */
  private void getImageFromCameraRoll() {
    // Limits the picker to local, openable image content and wraps it in a chooser with an empty
    // title.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");
    Intent chooser = Intent.createChooser(intent, "");
    startActivityForResult(chooser, IMAGE_PICKER_REQUEST_CODE);
  }

  private String createTemporaryFileForPhotoFromCamera() throws IOException {
    File storageDir;
    // On API 23 and up with mounted storage the app's external cache dir is used; otherwise the
    // public Pictures directory.
    if (shouldUseExternalCacheFolder(this)) {
      storageDir = getExternalCacheDir();
      Log.d(LogTag, "Using external cache dir: " + storageDir);
    } else {
      storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      Log.d(LogTag, "Using external storage public dir for pictures: " + storageDir);
    }
    // mkdirs returns false when the directory already exists, so isDirectory accepts an existing
    // one; a null dir or a failed creation throws.
    if (storageDir != null && (storageDir.mkdirs() || storageDir.isDirectory())) {
      // createTempFile adds its own unique part to the timestamped prefix, so two calls in the
      // same millisecond still get different files.
      File image = File.createTempFile("tmp_raceday_avatar_" + System.currentTimeMillis(), ".jpg",
          storageDir);
      return image.getAbsolutePath();
    } else {
      throw new IOException("No directory for pictures! storageDir was: " + storageDir);
    }
  }

  /**
   * Starts the crop activity with tempAvatarFilePath for both input and output.
   */
  private void startCropActivity() {
    // Uses the same file as input and output, so the crop overwrites the source image.
    startCropActivity(tempAvatarFilePath, tempAvatarFilePath);
  }

  /**
   * The input goes as the intent data Uri and the output as the "output" extra, both as file Uris.
   */
  private void startCropActivity(String sourcePath, String outputPath) {
    Intent intent = new Intent(this, CropImageActivity.class);
    intent.setData(Uri.fromFile(new File(sourcePath)));
    intent.putExtra("output", Uri.fromFile(new File(outputPath)));
    startActivityForResult(intent, CROP_REQUEST_CODE);
  }

  private static boolean shouldUseExternalCacheFolder(ContextWrapper context) {
    // Below API 23 this always returns false, which selects the public Pictures directory.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
          && context.getExternalCacheDir() != null;
    } else {
      return false;
    }
  }

  /**
   * Gives the class name and message on the first line, then the full printed stack trace, e.g.
   * "java.lang.IllegalArgumentException: Unknown intent..." followed by the trace lines.
   */
  private static String convertExceptionToStringWithStackTrace(Throwable throwable) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw, true);
    throwable.printStackTrace(pw);
    return throwable.getClass().getName() + ": " + throwable.getMessage() + "\n" + sw.getBuffer().toString();
  }
}
