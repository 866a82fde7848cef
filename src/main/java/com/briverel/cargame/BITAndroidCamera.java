/*
 * An activity that opens a system chooser for picking a local image as soon as it is created,
 * reports the outcome to the activity that started it, and then finishes. If the picker returns a
 * Bitmap in the "data" extra, the picker's own reply is passed back unchanged. Otherwise the
 * reply's URI is given to BITFileUtils.getPath and the result is returned under a "file" extra.
 * Two helpers work on files: one creates a temporary JPEG in the public pictures directory, the
 * other rewrites an image file in place as a square PNG avatar.
 */
package com.briverel.cargame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BITAndroidCamera extends Activity {

    // Members
    static final int PHOTO_PICK_REQUEST_CODE = 4212;
    static final String LogTag = "BITAndroidCamera";

    static final int AVATAR_SIZE = 512; // Side length in pixels of the square avatar

    // Activity lifecycle

    public BITAndroidCamera() {

        Log.d(LogTag, "BITAndroidCamera ctor");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(LogTag, "BITAndroidCamera.onCreate");
        // Picking starts at creation and no layout is set, so the activity only hosts the chooser
        // and its result.
        pickPhotoFromLibrary();
    }

    // IO & Result

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent replyIntent) {

        Log.d(LogTag, String.format("onActivityResult:%d, %d", requestCode, resultCode));
        // Replies with any other request code are ignored, which leaves the result unset and the
        // activity open.
        if (requestCode == PHOTO_PICK_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Some pickers return the image itself as a Bitmap; when this one does not, the
                // reply's data URI is used instead.
                Bitmap bmp = replyIntent.getParcelableExtra("data");
                if (bmp != null) {

                    Log.d(LogTag, "Got bitmap from picker activity.");

                    // Pass the picker's reply straight through
                    setResult(RESULT_OK, replyIntent);
                }
                else {
                    Log.d(LogTag, String.format("Got URI from picker activity: %s.", replyIntent.getData()));

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("file", BITFileUtils.getPath(this, replyIntent.getData()));
                    setResult(RESULT_OK, resultIntent);
                }
            }
            else {
                // Any result other than OK is reported as canceled, including the user backing out
                // of the chooser.
                setResult(RESULT_CANCELED);
            }

            finish();
        }
    }

    public void pickPhotoFromLibrary() {

        Intent pickIntent = photoPickIntent();
        Intent chooserIntent = Intent.createChooser(pickIntent, "");
        startActivityForResult(chooserIntent, PHOTO_PICK_REQUEST_CODE);
    }

    public Intent photoPickIntent() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("image/*");
        return intent;
    }

    public String createTemporaryFileForPhotoFromCamera() throws IOException {

        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        String imagePath = "";
        // mkdirs returns false when the directory already exists, so isDirectory is checked too;
        // if neither holds, an empty path is returned and the caller must check for it.
        if (directory.mkdirs() || directory.isDirectory()) {

            // createTempFile adds its own unique part between the prefix and ".jpg" and creates
            // the empty file on disk.
            File tempPhotoFile = File.createTempFile("tmp_raceday_avatar_" + System.currentTimeMillis(), ".jpg", directory);
            imagePath = tempPhotoFile.getAbsolutePath();
        }
        else {

            Log.e(LogTag, "No directory for pictures!");
        }

        return imagePath;
    }

    public void downscaleAndCropBitmap(String path) {

        Bitmap bm = BitmapFactory.decodeFile(path);
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Example: 2048x1536 gives min(4.0, 3.0) = 3.0, so the image is scaled to 682x512 (682.67
        // truncated). The top-left 512x512 is then kept and the right 170 columns are dropped. A
        // 256x256 image gets a factor of 0.5 and is scaled up to 512x512.
        float scaleFactor = Math.min(width/ (float) AVATAR_SIZE, height/ (float) AVATAR_SIZE);

        // We scale the bmp so that the smallest size is AVATAR_SIZE and crop from the top-left corner
        bm = Bitmap.createScaledBitmap(bm, (int)(width / scaleFactor), (int)(height / scaleFactor), false);
        bm = Bitmap.createBitmap(bm, 0, 0, AVATAR_SIZE, AVATAR_SIZE);

        // Clear the file and open stream
        FileOutputStream out = null;
        try {

            // Opening the stream truncates the source file; this works because the image is
            // already decoded in memory, and the PNG then replaces it under the same path.
            out = new FileOutputStream(path);

            // PNG is a lossless format, the compression factor (90) is ignored
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        catch(Exception e) {

            e.printStackTrace();
        }
        finally {

            try {

                // Catching Throwable also absorbs the NullPointerException raised when the stream
                // never opened.
                out.close();
            }
            catch(Throwable ignore) {
            }
        }
    }
}
