/*
 * Checks utilities from the hlddz util package against Robolectric's framework. It covers which
 * store MarketAppJumpUtil opens for rating, saving a bitmap through CommonUtil into the content
 * resolver, and recursive deletion that removes files but leaves directories. It also checks the
 * file paths of both Util classes with and without mounted external storage, and
 * AndroidLogcatCatch's output. Each test builds its own activity; the store test sets the
 * manufacturer, initialises PrivateInfo and sorts the store list before asking for the rating
 * page.
 */
package com.jaltalio.hlddz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.jaltalio.hlddz.ad.PrivateInfo;
import com.jaltalio.hlddz.shellhelper.AndroidLogcatCatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MarketAndFilesTest {
    @Test
    public void goToMarkForRatingOpensTheManufacturersInstalledStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set first, so the init and sort calls that follow run with OPPO as the manufacturer.
        ShadowBuild.setManufacturer("OPPO");
        PrivateInfo.initPrivateInfo(activity);
        // Installs only these two stores; the Xiaomi store stays uninstalled, as the last
        // assertion checks.
        for (String pkg : new String[] {"com.huawei.appmarket", "com.heytap.market"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        MarketAppJumpUtil.sortMarketApkListWhenMSDKInit();

        // goToMarkForRating returns the manufacturer it matched. It starts an intent aimed at the
        // chosen store's package, with a market details link for this app's package.
        assertEquals("OPPO", MarketAppJumpUtil.goToMarkForRating(activity, activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // OPPO's own store comes before the first store in the default order.
        assertEquals("com.heytap.market", started.getPackage());
        assertEquals(Uri.parse("market://details?id=com.jaltalio.hlddz"), started.getData());
        assertFalse(CommonUtil.checkAppInstalled(activity, "com.xiaomi.market"));
    }

    @Test
    public void saveImageStoresTheBitmapInMediaStore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The returned Uri is opened again through the same content resolver and decoded, to
        // confirm that a 4x3 image was stored.
        Uri uri = CommonUtil.saveImage(activity, bitmap, "shot.png");
        assertNotNull(uri);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Bitmap read = BitmapFactory.decodeStream(in);
            assertEquals(4, read.getWidth());
            assertEquals(3, read.getHeight());
        }
    }

    @Test
    public void deleteDirOrNormalFileDeletesFilesAndKeepsFolders() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(activity.getCacheDir(), "shots/old");
        assertTrue(dir.mkdirs());
        File file = new File(dir, "a.jpg");
        assertTrue(file.createNewFile());
        // Deleting from "shots" removes a.jpg inside shots/old, yet "old" is still a directory
        // afterwards.
        CommonUtil.deleteDirOrNormalFile(dir.getParentFile());
        assertFalse(file.exists());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void filePathsAndLogcat() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String cache = activity.getCacheDir().getPath();
        // Without mounted external storage both Util classes use the cache directory; GetFilePath
        // adds a trailing slash and GetFile does not.
        assertEquals(cache + "/", Util.GetFilePath(activity));
        assertEquals(cache, com.jaltalio.hlddz.Util.GetFile(activity).getPath());
        // Once storage reports mounted, both classes switch to the external files directory, with
        // the same slash rule.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String external = activity.getExternalFilesDir(null).getPath();
        assertEquals(external + "/", Util.GetFilePath(activity));
        assertEquals(external, Util.GetFile(activity).getPath());
        assertEquals(external + "/", com.jaltalio.hlddz.Util.GetFilePath(activity));
        assertEquals(external, com.jaltalio.hlddz.Util.GetFile(activity).getPath());

        // A custom command such as this one gives an empty result.
        assertEquals("", AndroidLogcatCatch.catchCustomLog("rm -rf /", "Bad"));
        // Where the machine has a logcat, its dump comes back line by line; where it has none,
        // the error path gives "".
        String log = AndroidLogcatCatch.catchEntireLog();
        assertTrue(log.isEmpty() || log.endsWith("\n"));
    }
}
