/*
 * Drives UnityAvatarImageActivity and BITAndroidCamera under Robolectric by reading each intent
 * they launch from their shadows and answering it with receiveResult. A methodToRun extra selects
 * the flow: 1 for the camera and 2 for the gallery. Each test then checks the crop intent that is
 * started next, and the static ResultCode, ErrorMessage and AvatarImage fields the activity leaves
 * behind. Those fields are shared across tests, so startAvatar resets them before every launch.
 * PhotoProvider answers content URIs with the path of a real temporary PNG.
 */
package com.briverel.cargame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.soundcloud.android.crop.CropImageActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes Bitmap.compress and BitmapFactory.decodeFile work on real pixels,
 * which the width and 512-square checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarImageTest {
    /**
     * writePng takes its files from here, and JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Answers a content URI with the file in its _data column, as the media provider does. */
    public static class PhotoProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; set it before
         * setupContentProvider, and every query then answers with this one path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The single column is named _data, matching the column that
            // BITFileUtils.getDataColumn looks up by name with getColumnIndexOrThrow.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Exactly one row, whatever URI, projection or selection was asked for, so moveToFirst
            // succeeds.
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only query is exercised here; the write methods change nothing and report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Resets the static outcome fields, which outlive each activity and could otherwise pass a
     * test with an earlier test's values. A null methodToRun leaves the extra out entirely.
     * Because setup() runs create, start and resume, the activity has already launched the camera,
     * the chooser or the permission request when this returns.
     */
    private static UnityAvatarImageActivity startAvatar(Integer methodToRun) {
        UnityAvatarImageActivity.ResultCode = 0;
        UnityAvatarImageActivity.ErrorMessage = "";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnityAvatarImageActivity.class);
        if (methodToRun != null) {
            intent.putExtra("methodToRun", methodToRun);
        }
        return Robolectric.buildActivity(UnityAvatarImageActivity.class, intent).setup().get();
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a lossless PNG; only its size and the
     * fact that it decodes matter.
     */
    private File writePng(int width, int height) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The crop screen that the activity started. */
    private static Intent nextCrop(Activity activity) {
        // Pops the next launched-for-result intent, so a second call moves further through the
        // queue instead of rereading the same intent.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        return crop;
    }

    private static String output(Intent crop) {
        // The crop screen receives its destination as a Uri in the "output" extra, and the cropped
        // avatar is written to that path.
        return ((Uri) crop.getParcelableExtra("output")).getPath();
    }

    @Test
    public void cameraPhotoIsCroppedIntoTheAvatar() throws Exception {
        UnityAvatarImageActivity avatar = startAvatar(1);
        Intent camera = shadowOf(avatar).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The activity creates a .jpg file before launching the camera and passes it as
        // EXTRA_OUTPUT.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(photo.getName().endsWith(".jpg") && photo.exists());

        // The photo needs some bytes to count as taken; the empty case is covered in
        // cancelledCameraAndEmptyPhotoAreErrors.
        FileUtils.writeByteArrayToFile(photo, new byte[]{1, 2, 3});
        shadowOf(avatar).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = nextCrop(avatar);
        // A camera photo is cropped in place: the crop's source and destination are the same file.
        assertEquals(photo.getPath(), crop.getData().getPath());
        assertEquals(photo.getPath(), output(crop));

        // An OK result from the crop ends the flow and publishes the photo's absolute path in
        // AvatarImage.
        shadowOf(avatar).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(photo.getAbsolutePath(), UnityAvatarImageActivity.AvatarImage);
        assertEquals("", UnityAvatarImageActivity.ErrorMessage);
        assertEquals(Activity.RESULT_OK, UnityAvatarImageActivity.ResultCode);
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void cancelledCameraAndEmptyPhotoAreErrors() {
        UnityAvatarImageActivity avatar = startAvatar(1);
        Intent camera = shadowOf(avatar).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED is 0, which is why the expected message ends in "code from camera: 0".
        shadowOf(avatar).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("Error in UnityAvatarImageActivity: Error code from camera: 0", UnityAvatarImageActivity.ErrorMessage);
        assertEquals(Activity.RESULT_CANCELED, UnityAvatarImageActivity.ResultCode);
        assertTrue(avatar.isFinishing());

        avatar = startAvatar(1);
        camera = shadowOf(avatar).getNextStartedActivityForResult().intent;
        // Nothing was written to the camera file before this OK result, and the activity treats
        // that as an empty image with code 99.
        shadowOf(avatar).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Error in UnityAvatarImageActivity: Camera returned an empty image.", UnityAvatarImageActivity.ErrorMessage);
        assertEquals(99, UnityAvatarImageActivity.ResultCode);
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void galleryNeedsTheStoragePermission() {
        // Without the storage permission, method 2 requests READ_EXTERNAL_STORAGE instead of
        // opening the chooser.
        UnityAvatarImageActivity avatar = startAvatar(2);
        ShadowActivity.PermissionsRequest request = shadowOf(avatar).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Calls the callback directly with the request's own code, as the system would after a
        // refusal; code 5 marks the denial.
        avatar.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(5, UnityAvatarImageActivity.ResultCode);
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void galleryBitmapIsWrittenToAFileAndCropped() throws Exception {
        // Granted up front, so the chooser opens straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UnityAvatarImageActivity avatar = startAvatar(2);
        Intent chooser = shadowOf(avatar).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The reply carries a 40x30 Bitmap in the "data" extra instead of a Uri.
        Intent reply = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(avatar).receiveResult(chooser, Activity.RESULT_OK, reply);
        Intent crop = nextCrop(avatar);
        // The activity writes a Bitmap reply to a file first, and that file is both the crop's
        // source and its output.
        assertEquals(crop.getData().getPath(), output(crop));
        // Decoding the written file shows that the bitmap's 40-pixel width survived the trip
        // through the file.
        assertEquals(40, BitmapFactory.decodeFile(output(crop)).getWidth());
    }

    @Test
    public void galleryFileAndContentUrisAreResolvedAndCroppedIntoANewFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = writePng(40, 30);

        UnityAvatarImageActivity avatar = startAvatar(2);
        Intent chooser = shadowOf(avatar).getNextStartedActivityForResult().intent;
        shadowOf(avatar).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = nextCrop(avatar);
        assertEquals(picked.getPath(), crop.getData().getPath());
        // Unlike a camera photo, a picked gallery file is never the crop's output; the crop goes
        // to a separate file that already exists when the crop starts.
        assertNotEquals(picked.getPath(), output(crop));
        assertTrue(new File(output(crop)).exists());

        // Set before registering the provider, so every query on this authority returns the picked
        // file's path.
        PhotoProvider.path = picked.getPath();
        Robolectric.setupContentProvider(PhotoProvider.class, "com.briverel.cargame.test.photos");
        avatar = startAvatar(2);
        chooser = shadowOf(avatar).getNextStartedActivityForResult().intent;
        // This is not a document URI, so BITFileUtils takes the content-scheme branch and reads
        // _data from PhotoProvider, whose query ignores the "/images/7" part.
        Uri content = Uri.parse("content://com.briverel.cargame.test.photos/images/7");
        shadowOf(avatar).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(picked.getPath(), nextCrop(avatar).getData().getPath());

        // A URI that no provider resolves leaves nothing to crop.
        avatar = startAvatar(2);
        chooser = shadowOf(avatar).getNextStartedActivityForResult().intent;
        // getDataColumn yields null for this URI, and a null path ends the flow with code 99
        // instead of starting a crop.
        shadowOf(avatar).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/7")));
        assertEquals(99, UnityAvatarImageActivity.ResultCode);
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void missingMethodToRunIsAnError() {
        // Without the extra, intent handling fails, and the message names handleIntent as the
        // failing step.
        UnityAvatarImageActivity avatar = startAvatar(null);
        assertEquals(99, UnityAvatarImageActivity.ResultCode);
        assertTrue(UnityAvatarImageActivity.ErrorMessage.startsWith("Error in UnityAvatarImageActivity: Error in handleIntent()"));
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void permissionRationaleAndAppSettingsForTheGame() {
        // The two static helpers take no activity, and the settings intent is expected from the
        // running game activity, so the game is launched first with the services package
        // installed.
        GameLaunchTest.installPlayServices();
        Activity game = GameLaunchTest.launch(GameLaunchTest.launcherIntent()).get();
        // Method 2 is expected to show a rationale only while the package manager says so and the
        // permission is not yet granted; method 1 never shows one here.
        assertFalse(UnityAvatarImageActivity.shouldShowPermissionRationale(2));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        assertTrue(UnityAvatarImageActivity.shouldShowPermissionRationale(2));
        assertFalse(UnityAvatarImageActivity.shouldShowPermissionRationale(1));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(UnityAvatarImageActivity.shouldShowPermissionRationale(2));

        // The settings intent is started from the game activity, not from an avatar activity.
        UnityAvatarImageActivity.goToSettingsForCurrentApp();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.briverel.cargame", settings.getDataString());
    }

    @Test
    public void cameraActivityReturnsThePickedPhoto() throws Exception {
        File picked = writePng(40, 30);
        // BITAndroidCamera opens the image chooser as soon as it is set up.
        BITAndroidCamera camera = Robolectric.buildActivity(BITAndroidCamera.class).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        shadowOf(camera).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // A picked Uri comes back as a path in the "file" string extra.
        assertEquals(picked.getPath(), shadowOf(camera).getResultIntent().getStringExtra("file"));
        assertTrue(camera.isFinishing());

        camera = Robolectric.buildActivity(BITAndroidCamera.class).setup().get();
        Intent bitmapReply = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK, bitmapReply);
        // A Bitmap reply carries no Uri, so the same Intent object is handed back as the result.
        assertSame(bitmapReply, shadowOf(camera).getResultIntent());

        camera = Robolectric.buildActivity(BITAndroidCamera.class).setup().get();
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void downscaleAndCropMakesA512SquarePng() throws Exception {
        File photo = writePng(1024, 768);
        // Works on the file in place with no running activity: a 1024x768 PNG becomes a 512x512
        // PNG, so both the aspect ratio and the size change.
        new BITAndroidCamera().downscaleAndCropBitmap(photo.getPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Passing Options fills outMimeType, which shows that the rewritten file is a PNG.
        Bitmap avatar = BitmapFactory.decodeFile(photo.getPath(), options);
        assertEquals(512, avatar.getWidth());
        assertEquals(512, avatar.getHeight());
        assertEquals("image/png", options.outMimeType);
    }
}
