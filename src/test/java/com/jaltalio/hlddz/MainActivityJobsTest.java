/*
 * Robolectric tests of the static jobs MainActivity and its helpers expose to Unity: picture
 * picking, permissions, the agreement and key-value store, install detection, gallery saving, the
 * screenshot observer, the exit dialog, device and store helpers, and APK copying and comments.
 * Outcomes are checked through the JSON of the last UnityPlayer message (via
 * MainActivityTest.lastToCSharp), or through files, started intents and shadow state. setUp clears
 * the install flags and the recorded messages before building the activity, so each test starts as
 * a fresh install with no earlier messages.
 */
package com.jaltalio.hlddz;

import static com.jaltalio.hlddz.MainActivityTest.TO_CSHARP;
import static com.jaltalio.hlddz.MainActivityTest.lastToCSharp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.github.zenrono.HPatch;
import com.itop.gcloud.msdk.pixui.core.sensitive.MSDKSensitive;
import com.jaltalio.hlddz.util.MarketAppJumpUtil;
import com.jaltalio.hlddz.util.PermissionUtils;
import com.tencent.qgame.apn.Global;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The jobs MainActivity and its helpers offer Unity C#, with MainActivity started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    private Application app;
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared before setup so the install check in onCreate decides the flags for this test,
        // not an earlier one.
        MainActivity.resetAllNewOrReplaceInstallFlag();
        // The message list is static and outlives each test, so clearing it keeps lastToCSharp
        // limited to this test's messages.
        UnityPlayer.messages.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
    }

    @After
    public void tearDown() {
        // mInstance is null after a destroy, so a controller that a test already destroyed is not
        // destroyed twice.
        if (MainActivity.mInstance != null) {
            main.destroy();
        }
    }

    /**
     * A message is TO_CSHARP, a JSON object and ")"; removing the prefix and the final character
     * leaves the JSON, e.g. "…OnNativeMsg({"a":1})" gives {"a":1}.
     */
    private static JSONObject lastEvent() throws Exception {
        String m = lastToCSharp();
        // If no message was sent, m is null and startsWith fails with NullPointerException rather
        // than an assertion message.
        assertTrue(m, m.startsWith(TO_CSHARP));
        return new JSONObject(m.substring(TO_CSHARP.length(), m.length() - 1));
    }

    /**
     * A 6x4 single-colour PNG; galleryAndPhotoFiles later checks the width 6 after the image has
     * gone through the gallery.
     */
    private File picture(String name, int color) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void openSystemPicturesAnswersWithThePickedFile() throws Exception {
        MainActivity.OpenSystemPictures(true);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick is started for a result with request code 1, which receiveResult below answers
        // with a MediaStore row the test inserts.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "cat.jpg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        // The row's path comes from RELATIVE_PATH and DISPLAY_NAME; the FilePath check looks only
        // for "/DCIM/cat", not for the extension.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject event = lastEvent();
        assertEquals("OnInputPictureActivityResult", event.getString("NativeEventName"));
        assertTrue(event.getString("FilePath"), event.getString("FilePath").contains("/DCIM/cat"));
    }

    @Test
    public void permissionRequestCheckAndResult() throws Exception {
        PermissionUtils.requestPermission(5, Manifest.permission.RECORD_AUDIO);
        // The request is made through the main looper, so the looper must be idled before the
        // shadow records it.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(PermissionUtils.checkPermission(Manifest.permission.RECORD_AUDIO));

        // Granting through the shadow changes only what checkPermission reports and delivers no
        // result, so onRequestPermissionsResult is called by hand.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionUtils.checkPermission(Manifest.permission.RECORD_AUDIO));
        activity.onRequestPermissionsResult(5, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        JSONObject event = lastEvent();
        assertEquals("PermissionGrant", event.getString("NativeEventName"));
        // requestCode and result are sent as strings, with "1" for granted and "0" for refused.
        assertEquals("5", event.getString("requestCode"));
        assertEquals("1", event.getString("result"));
        // An empty (cancelled) answer is a refusal.
        activity.onRequestPermissionsResult(6, new String[0], new int[0]);
        assertEquals("0", lastEvent().getString("result"));
    }

    @Test
    public void aFreshInstallAgreesAndTheChoiceIsKept() {
        // onCreate of the fresh install stored the agreement.
        assertTrue(activity.hasAgreeProtocol());
        // The stored agreement also switches on MSDKSensitive collection and the Global info
        // check; setting it to false below switches both off.
        assertTrue(MSDKSensitive.couldCollectSensitiveInfo());
        assertTrue(MSDKSensitive.getSensitiveInfo().contains("\"Model\""));
        assertTrue(Global.g().CanGetInfo());

        MainActivity.setAgreeProtocol(false);
        assertFalse(activity.hasAgreeProtocol());
        assertFalse(MSDKSensitive.couldCollectSensitiveInfo());
        assertFalse(Global.g().CanGetInfo());

        // Values are kept in AndroidLocalKey.properties in the files dir; getLocalKeyValue returns
        // its second argument for an absent key.
        MainActivity.setLocalKeyValue("Lang", "zh");
        assertEquals("zh", MainActivity.getLocalKeyValue("Lang", "en"));
        assertEquals("en", MainActivity.getLocalKeyValue("Missing", "en"));
        assertTrue(new File(activity.getFilesDir(), "AndroidLocalKey.properties").exists());
    }

    @Test
    public void installDetectionTellsNewSameAndReplacedVersions() throws Exception {
        // First start: the new-install flag is set and the replace flag is not.
        assertTrue(MainActivity.getAllNewInstallFlag());
        assertFalse(MainActivity.getReplaceInstallFlag());
        main.destroy();

        // Second start of the same version: the stored version name matches, so neither flag is
        // set.
        MainActivity.resetAllNewOrReplaceInstallFlag();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MainActivity.getAllNewInstallFlag());
        assertFalse(MainActivity.getReplaceInstallFlag());
        main.destroy();

        // Raising the installed versionName makes it differ from the stored "1.0.0", so the third
        // start reports a replacement and rewrites FirstLaunchPkg.dat with "1.1.0".
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.1.0";
        MainActivity.resetAllNewOrReplaceInstallFlag();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MainActivity.getAllNewInstallFlag());
        assertTrue(MainActivity.getReplaceInstallFlag());
        assertEquals("1.1.0", MainActivity.getAppVersionName(app));
        assertEquals("1.1.0", new String(Files.readAllBytes(new File(app.getFilesDir(), "FirstLaunchPkg.dat").toPath())));
    }

    @Test
    public void galleryAndPhotoFiles() throws Exception {
        File shot = picture("shot.png", Color.BLUE);
        MainActivity.saveImageToGallery(shot.getPath());
        // The newest broadcast is the media-scanner request; opening its data URI shows the saved
        // copy decodes to the 6-pixel-wide picture.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(scan.getData())) {
            assertEquals(6, android.graphics.BitmapFactory.decodeStream(in).getWidth());
        }

        // Only the file-based way of devices below Android 10 keeps a path to delete.
        assertEquals("", MainActivity.GetCurrSavePhotoPath());
        // Called while the saved path is empty; the test only needs it to return without throwing.
        MainActivity.DeleteSaveShotPhoto();

        File jpeg = new File(activity.getCacheDir(), "out/copy.jpg");
        // The target directory out/ does not exist yet; success and the leading bytes FF D8 (the
        // JPEG start marker) show the PNG was re-encoded as JPEG.
        assertTrue(MainActivity.copySDCardImageToFile(shot.getPath(), jpeg.getPath()));
        byte[] head = Arrays.copyOf(Files.readAllBytes(jpeg.toPath()), 2);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
        // A null path gives a null bitmap instead of an exception.
        assertNull(MainActivity.getBitmapByPath(null));
    }

    /** Adds an image to MediaStore and tells its observers, as the media provider does. */
    private void insertAndNotify(ContentValues values) {
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Notifying the new row's URI is what reaches the registered screenshot observer.
        app.getContentResolver().notifyChange(uri, null);
    }

    @Test
    public void screenshotsReachUnityButTheAppsOwnImageDoesNot() throws Exception {
        // Without READ_MEDIA_IMAGES at start, the resume event reports "false"; granting it while
        // paused makes the next resume report "true".
        assertEquals("false", lastEvent().getString("PermissionGranted"));
        main.pause();
        // Saved while not watching: it marks nothing, so the next real screenshot is reported.
        activity.OnSaveImageToGallery();
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        main.resume();
        assertEquals("true", lastEvent().getString("PermissionGranted"));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/");
        // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        insertAndNotify(values);
        JSONObject event = lastEvent();
        assertEquals("OnScreenShot", event.getString("NativeEventName"));
        assertTrue(event.getString("FilePath"), event.getString("FilePath").contains("/Pictures/Screenshots/Screenshot_1"));

        UnityPlayer.messages.clear();
        // A save made while observing marks the next new image as the app's own, so Screenshot_2
        // sends nothing to Unity.
        activity.OnSaveImageToGallery();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_2.png");
        insertAndNotify(values);
        // null because the list was cleared before this save and nothing was sent afterwards.
        assertNull(lastToCSharp());
    }

    @Test
    public void exitDialogAsksAndItsSecondButtonOnlyCloses() {
        MainActivity.ShowExitGameDialog();
        // The dialog is shown from the main looper, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("确定要退出游戏？", shadowOf(dialog).getMessage().toString());
        // The first button ends the process (terminateProcess: Application.Quit to Unity, then
        // System.exit), so it is not pressed here.
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button dismisses the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceAndStoreHelpers() throws Exception {
        // The disk cache directory is the path of the app's external files dir.
        assertEquals(activity.getExternalFilesDir(null).getPath(), MainActivity.getDiskCacheDir());
        // Only has to complete without throwing under Robolectric.
        MainActivity.checkHasSoftKeys();

        MainActivity.openSettingActivity();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        MainActivity.TGPADebugLogFile();
        // Both the .log file and the file without an extension are created under TGPA/Log.
        assertTrue(new File(activity.getExternalFilesDir(null), "TGPA/Log/vmpdebug.log").isFile());
        assertTrue(new File(activity.getExternalFilesDir(null), "TGPA/Log/vmpdebug").isFile());

        // The activity is rebuilt after the manufacturer changes so the new instance sees it; two
        // store packages are then installed and sorted, and rating returns the manufacturer and
        // opens the store that matches it.
        ShadowBuild.setManufacturer("OPPO");
        main.destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        for (String pkg : new String[] {"com.huawei.appmarket", "com.heytap.market"}) {
            PackageInfo store = new PackageInfo();
            store.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(store);
        }
        // Sorting runs after the installs so the store list includes both packages.
        MarketAppJumpUtil.sortMarketApkListWhenMSDKInit();
        assertEquals("OPPO", MainActivity.goToMarkForRating());
        assertEquals("com.heytap.market", shadowOf(main.get()).getNextStartedActivity().getPackage());
    }

    @Test
    public void apkCopyChannelAndComment() throws Exception {
        File copy = new File(activity.getCacheDir(), "base.apk");
        // The copy must match the running APK byte for byte, as read from GetCurApkPackagePath.
        assertTrue(HPatch.CopyCurBaskApk(copy.getPath()));
        assertArrayEquals(Files.readAllBytes(new File(MainActivity.GetCurApkPackagePath()).toPath()),
                Files.readAllBytes(copy.toPath()));

        File apk = new File(activity.getCacheDir(), "new.apk");
        // A minimal one-entry archive stands in as the APK to stamp.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex".getBytes());
        }
        byte[] plain = Files.readAllBytes(apk.toPath());
        // Stamping the channel makes the file longer, and removing the archive comment restores
        // the original bytes exactly, so only the comment changed.
        MainActivity.resetApkChannel(apk.getPath());
        assertTrue(apk.length() > plain.length);
        assertTrue(HPatch.RemoveApkComment(apk.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(apk.toPath()));
        // The native patchers return 0 here, where their libraries are not loaded.
        assertEquals(0, HPatch.patch(copy.getPath(), apk.getPath(), copy.getPath()));
    }
}
