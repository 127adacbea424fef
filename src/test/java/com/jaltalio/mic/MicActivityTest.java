/*
 * Exercises the game activity hlddzActivity and the static MicActivity entry points that native
 * code calls, under Robolectric. Each test starts a fresh activity with MicActivity.myJNIInterface
 * reset and the recorded GL view events cleared. Afterwards it tears the activity down with pause,
 * stop and destroy. Many static calls post their work to the main thread, so tests call idle()
 * before checking the layout, dialogs or events. Results are read from Robolectric shadows and
 * from the lists that record what reached Cocos2dxGLSurfaceView, AccessCollector and e.
 */
package com.jaltalio.mic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;

import com.jaltalio.hlddz.CommonKey;
import com.jaltalio.hlddz.VideoSurfaceView;
import com.jaltalio.hlddz.hlddzActivity;
import com.tencent.wns.access.AccessCollector;
import com.tq.tencent.android.sdk.e;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MicActivityTest {
    /**
     * Replaced in theHallStartsTheGameWithItsLogin, so endGame always tears down whichever
     * activity is current.
     */
    private ActivityController<hlddzActivity> controller;
    private hlddzActivity activity;

    @Before
    public void startGame() {
        // Cleared before each activity is built, so no value from an earlier test carries over.
        MicActivity.myJNIInterface = null;
        controller = Robolectric.buildActivity(hlddzActivity.class).setup();
        activity = controller.get();
        // The event record starts empty once setup has finished.
        Cocos2dxGLSurfaceView.events.clear();
    }

    @After
    public void endGame() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // The static MicActivity calls post their work to the main looper; the work takes effect
        // only when this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View lastChild() {
        // The view most recently added to the shared layout, which is where the Create* managers
        // place new views.
        return MicActivity.relativelayout.getChildAt(MicActivity.relativelayout.getChildCount() - 1);
    }

    /**
     * Makes the connectivity manager report an active network of the given type; the DetailedState
     * stays CONNECTED and only State switches between connected and disconnected.
     */
    private void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void webCallActivityStartsTheGameActivity() {
        WebCallActivity web = Robolectric.buildActivity(WebCallActivity.class).setup().get();
        Intent next = shadowOf(web).getNextStartedActivity();
        // WebCallActivity starts hlddzActivity and then finishes itself.
        assertEquals(hlddzActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void gameScreenHasTheGlViewWithTheMovieOnTopAndBackStopsTheMovie() throws Exception {
        RelativeLayout layout = MicActivity.relativelayout;
        // The activity's content root holds MicActivity.relativelayout, with the GL view at index
        // 0 and the movie view at index 1.
        assertSame(layout, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(layout.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        VideoSurfaceView movie = (VideoSurfaceView) layout.getChildAt(1);
        // Registers 5-second media info for movie.mp4, so the player below can be prepared and
        // started, then given to the movie view as its playing player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("movie.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("movie.mp4");
        player.prepare();
        player.start();
        movie.mediaPlayer = player;

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed while the movie plays: the player is released to the END state, the
        // movie view is removed, and nothing reaches the GL view.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(1, layout.getChildCount());
        assertTrue(Cocos2dxGLSurfaceView.events.isEmpty());
        // Without a playing movie back goes to the game.
        activity.dispatchKeyEvent(back);
        // The back key's code, 4, is passed to the GL view.
        assertEquals(Arrays.asList("onKeyDown(4)"), Cocos2dxGLSurfaceView.events);

        // A movie the player cannot decode ends at once: the end reaches the activity, which drops the view.
        layout.addView(movie);
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The error fires 1 ms into the movie; idling 10 ms lets it fire and the view be removed
        // again, leaving only the GL view.
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        // Called directly, because no real surface is ever created here.
        movie.surfaceCreated(movie.getHolder());
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void timerTicksReachTheGlViewUntilKilled() throws Exception {
        // Timer id 7 with interval 20; after 150 ms of real time and an idle, at least two ticks
        // must have reached the GL view.
        MicActivity.setTimer(7, 20);
        Thread.sleep(150);
        idle();
        assertTrue(Collections.frequency(Cocos2dxGLSurfaceView.events, "onTimer(7)") >= 2);
        // After killTimer, one idle flushes ticks already posted, and the count must then stay the
        // same over another 100 ms.
        MicActivity.killTimer(7);
        idle();
        int ticks = Cocos2dxGLSurfaceView.events.size();
        Thread.sleep(100);
        idle();
        assertEquals(ticks, Cocos2dxGLSurfaceView.events.size());
    }

    @Test
    public void menuMaskEnablesItemsAndAChoiceReachesTheGlView() {
        // Mask 5 is binary 101: the first and third items are enabled and the second is not, as
        // checked below.
        MicActivity.updateOptionsMenu(5);
        idle();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(Menu.FIRST).isEnabled());
        assertFalse(menu.findItem(Menu.FIRST + 1).isEnabled());
        assertTrue(menu.findItem(Menu.FIRST + 2).isEnabled());
        // Choosing Menu.FIRST + 2, item id 3, reports 3 to the GL view.
        activity.onOptionsItemSelected(menu.findItem(Menu.FIRST + 2));
        assertTrue(Cocos2dxGLSurfaceView.events.contains("onOptionsItemSelected(3)"));
    }

    @Test
    public void exitAsksThenClosesTheDialogAndTheExitButtonEndsTheProcess() {
        // exitGame(1) shows the confirmation dialog and exitGame(2) dismisses it; each takes
        // effect only after idle.
        MicActivity.exitGame(1);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确定要退出程序吗?", shadowOf(dialog).getMessage());
        MicActivity.exitGame(2);
        idle();
        assertFalse(dialog.isShowing());

        // Robolectric records killProcess instead of ending the test JVM.
        MicActivity.exitGame(1);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void deviceChannelAndApnInfo() throws Exception {
        // The channel file lands in Robolectric's own external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, getSDPath points into Robolectric's external storage. getChannel
        // reads the first line of this file and getChannelNeedPfkey the second.
        File channelFile = new File(MicActivity.getSDPath() + "/Tencent/JaltaLio/hlddz/Channelid");
        channelFile.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(channelFile);
        writer.write("10023\n1\n");
        writer.close();
        // Zeroed so both getters start from no stored value.
        MicActivity.Channel = 0;
        MicActivity.ChannelNeedPfkey = 0;
        assertEquals(10023, MicActivity.getChannel());
        assertEquals(1, MicActivity.getChannelNeedPfkey());
        assertEquals(Build.VERSION.SDK_INT, MicActivity.getSystemVersion());
        assertEquals(Build.MODEL, MicActivity.getDeviceName());

        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // Wi-Fi gives network type 1 and APN type 1.
        assertEquals(1, MicActivity.getNetworkType());
        assertEquals(1, MicActivity.getApnType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // On a mobile network with the http proxy properties set, getApnProxy returns host:port
        // and the APN type becomes 3. The finally block clears them so later checks and tests see
        // no proxy.
        System.setProperty("http.proxyHost", "proxy.local");
        System.setProperty("http.proxyPort", "8080");
        try {
            assertEquals("proxy.local:8080", MicActivity.getApnProxy());
            assertEquals(3, MicActivity.getApnType());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Mobile without a proxy is APN type 2; a disconnected network gives network type 0.
        assertEquals(2, MicActivity.getApnType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(0, MicActivity.getNetworkType());

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSubscriberId("460000000000002");
        // Without the phone state permission the IMEI is returned as an empty string, not the
        // device id.
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertEquals("", MicActivity.getDeviceIMEI());
        shadowOf(tm).setReadPhoneStatePermission(true);
        assertEquals("860000000000001", MicActivity.getDeviceIMEI());
        assertEquals("460000000000002", MicActivity.getDeviceIMSI());
    }

    @Test
    public void theHallStartsTheGameWithItsLogin() throws Exception {
        // The hall is another app: it starts the game activity itself, its login as extras.
        assertTrue(activity.getPackageManager().getActivityInfo(new ComponentName(activity, hlddzActivity.class), 0).exported);
        // A game started earlier in this process, without a login (no A2), has ended.
        assertEquals(0, MicActivity.getA2Len());
        // The first activity ends before the hall-started one is built, so only one game activity
        // is live.
        controller.pause().stop().destroy();
        // Includes bytes above 0x7f; reading getMd5Pwd back as ISO-8859-1 maps each char to one
        // byte, so the array must come back unchanged.
        byte[] md5 = {(byte) 0xe1, 0x0a, (byte) 0xdc, 0x39};
        controller = Robolectric.buildActivity(hlddzActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClassName("com.jaltalio.hlddz", hlddzActivity.class.getName())
                .putExtra(CommonKey.KEY_CUR_ACCOUNT, 123456789L)
                .putExtra(CommonKey.KEY_CUR_PWD, md5)
                .putExtra(CommonKey.KEY_INTENT_MSF_ENCRYPT_AUTH, "a2-ticket".getBytes())
                .putExtra(CommonKey.KEY_INTENT_MSF_A8, "a8-ticket".getBytes())
                .putExtra(CommonKey.KEY_START_FROM_HALL, true)).setup();
        activity = controller.get();
        assertEquals("123456789", MicActivity.getAccount());
        // The A2 length is that of the "a2-ticket" bytes, 9.
        assertEquals(9, MicActivity.getA2Len());
        assertArrayEquals(md5, MicActivity.getMd5Pwd().getBytes("ISO-8859-1"));
        // Key string 0 holds the A8 ticket; index 1 is empty, and byte-array index 99 gives null.
        assertEquals("a8-ticket", MicActivity.getKeyString(0));
        assertEquals("", MicActivity.getKeyString(1));
        assertNull(MicActivity.getByteArray(99));
        assertTrue(MicActivity.isStartedFromHall());
        // Reporting hall login success sets the activity result to RESULT_OK.
        MicActivity.notifyHallLoginSuc();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void textConversionVibrationAndDataCleanup() throws Exception {
        // The two GBK bytes and the UTF-8 bytes of 中 must convert into each other in both
        // directions.
        byte[] gbk = {(byte) 0xd6, (byte) 0xd0};
        assertArrayEquals("中".getBytes("UTF-8"), MicActivity.GBKTOUTF8(gbk));
        assertArrayEquals(gbk, MicActivity.UTF8TOGBK("中".getBytes("UTF-8")));

        // playVibrate asks for 400 ms of vibration; once the device reports no vibrator,
        // isSupportVibrate is false.
        MicActivity.playVibrate();
        Vibrator vibrator = (Vibrator) activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        shadowOf(vibrator).setHasVibrator(false);
        assertFalse(MicActivity.isSupportVibrate());

        // One file each in the files directory, the cache and shared_prefs under the package path;
        // cleanApplicationData must remove all three.
        File[] files = {new File(activity.getFilesDir(), "save.dat"), new File(activity.getCacheDir(), "c.tmp"),
                new File(MicActivity.getPackagePath() + "shared_prefs", "p.xml")};
        for (File file : files) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        MicActivity.cleanApplicationData();
        for (File file : files) {
            assertFalse(file.getPath(), file.exists());
        }
    }

    @Test
    public void networkChangeIsPushedToNativeCode() {
        // With Wi-Fi active, a connectivity broadcast makes the activity push the new network
        // info, which shows as the log "ChangeNetworkInfo 1" under tag hlddz.
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        boolean pushed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("hlddz")) {
            pushed |= item.msg.equals("ChangeNetworkInfo 1");
        }
        assertTrue(pushed);
    }

    @Test
    public void updateInfoStartsTheDownloadAndOffersToInstall() {
        // The argument is the download URL, a newline, then the version text; the URL becomes a
        // single DownloadManager request.
        MicActivity.showUpdateInfo("http://localhost/hlddz.apk\nVersion 2.0");
        idle();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        android.database.Cursor downloads = dm.query(new DownloadManager.Query());
        assertTrue(downloads.moveToFirst());
        DownloadManager.Request request = shadowOf(dm).getRequest(downloads.getLong(downloads.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals("http://localhost/hlddz.apk", shadowOf(request).getUri().toString());
        // A running request counts as an existing download task.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(hlddzDownloader.isExistDownloadTask(activity));

        // Marking the request successful and broadcasting completion brings up an offer quoting
        // the version text. Accepting it starts an APK install intent whose data is a content Uri.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("Version 2.0"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void webViewsForNativeCodeAndTheSidOnGameSiteLinks() throws Exception {
        // CreateWebView returns an id; x 10 and y 20 become the left and top margins, and 300x200
        // the width and height of the new view's layout params.
        int id = MyWebViewMgr.CreateWebView(10, 20, 300, 200, 0);
        idle();
        MyWebView web = (MyWebView) lastChild();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        // Adjust and hide are both applied by the one idle that follows, and both are also stored
        // in the view's property record.
        MyWebViewMgr.AdjustLayout(id, 0, 5, 100, 50);
        MyWebViewMgr.HideWebView(id);
        idle();
        assertArrayEquals(new int[]{0, 5, 100, 50}, web.property.rect);
        assertEquals(100, web.getLayoutParams().width);
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertFalse(web.property.visible);
        MyWebViewMgr.ShowWebView(id);
        // Show, load and SetSid all take effect after the next idle.
        MyWebViewMgr.LoadUrl(id, "https://agame.qq.com/index.html");
        MyWebViewMgr.SetSid(id, "S1");
        idle();
        assertTrue(web.property.visible);
        assertEquals("https://agame.qq.com/index.html", shadowOf(web).getLastLoadedUrl());

        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // A link on an agame.qq.com subdomain is intercepted and reloaded with sid S1 and fixed
        // tracking parameters appended after its own query.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://act.agame.qq.com/p?a=1"));
        assertEquals("https://act.agame.qq.com/p?a=1&sid=S1&accounttype=0&gqq_from=happy&ADTAG=app.happy", shadowOf(web).getLastLoadedUrl());
        // A host that only begins with agame.qq.com is not intercepted.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://agame.qq.com.example.org/p"));

        // The page bridge: both methods pages call are open to JavaScript.
        MyWebViewMgr bridge = (MyWebViewMgr) shadowOf(web).getJavascriptInterface("hlddz");
        for (String method : new String[]{"hasJaltaLioHall", "startJaltaLioHall"}) {
            assertTrue(method, MyWebViewMgr.class.getMethod(method).isAnnotationPresent(android.webkit.JavascriptInterface.class));
        }
        // hasJaltaLioHall reports false in this environment.
        assertFalse(bridge.hasJaltaLioHall());

        MyWebViewMgr.DestroyWebView(id);
        idle();
        // After an idle, DestroyWebView has removed the view from the shared layout.
        assertEquals(-1, MicActivity.relativelayout.indexOfChild(web));
    }

    @Test
    public void editBoxesAndImageViewsForNativeCode() throws Exception {
        // CreateEditText returns an id. Text set through the manager appears in the box after an
        // idle, while GetEditText reads whatever the box holds without an idle.
        int edit = MyEditTextMgr.CreateEditText(0, 0, 200, 40);
        MyEditTextMgr.SetEditText(edit, "hello");
        idle();
        android.widget.EditText box = (android.widget.EditText) lastChild();
        assertEquals("hello", box.getText().toString());
        box.setText("typed by the player");
        assertEquals("typed by the player", MyEditTextMgr.GetEditText(edit));
        MyEditTextMgr.AdjustEditText(edit, 5, 6, 120, 30);
        MyEditTextMgr.HideEditText(edit);
        idle();
        assertEquals(120, box.getLayoutParams().width);
        assertEquals(View.INVISIBLE, box.getVisibility());
        MyEditTextMgr.ShowEditText(edit);
        idle();
        assertEquals(View.VISIBLE, box.getVisibility());
        MyEditTextMgr.DestroyEditText(edit);
        idle();
        assertEquals(-1, MicActivity.relativelayout.indexOfChild(box));
        // Once destroyed, the id yields an empty string instead of the old text.
        assertEquals("", MyEditTextMgr.GetEditText(edit));

        // A PNG written to the cache gives SetImage a real file to decode into the view's
        // drawable.
        File png = new File(activity.getCacheDir(), "card.png");
        java.io.FileOutputStream out = new java.io.FileOutputStream(png);
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        int image = MyImageViewMgr.CreateImageView(10, 10, 64, 64);
        MyImageViewMgr.SetImage(image, png.getPath());
        idle();
        android.widget.ImageView view = (android.widget.ImageView) lastChild();
        assertTrue(view.getDrawable() != null);
        MyImageViewMgr.AdjustImageView(image, 0, 0, 32, 32);
        MyImageViewMgr.HideImageView(image);
        idle();
        assertEquals(32, view.getLayoutParams().height);
        assertEquals(View.INVISIBLE, view.getVisibility());
        // Show and destroy are queued together; after one idle the view is visible but no longer
        // in the layout.
        MyImageViewMgr.ShowImageView(image);
        MyImageViewMgr.DestroyImageView(image);
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(-1, MicActivity.relativelayout.indexOfChild(view));
    }

    @Test
    public void statisticsSettingsAndReportRows() {
        // The idle lets the posted creation run before any settings are applied.
        MicActivity.CreateReportInstance();
        idle();
        MicActivity.SetAppID(1000123);
        MicActivity.SetQUA("V1_AND_HLDDZ");
        MicActivity.SetReleaseVersion("3.1");
        MicActivity.SetBuildVersion("3.1.0.5");
        assertEquals(Arrays.asList(1000123, "V1_AND_HLDDZ", "3.1", "3.1.0.5"), Arrays.asList(MicActivity.GetAppID(),
                MicActivity.GetQUA(), MicActivity.GetReleaseVersion(), MicActivity.GetBuildVersion()));
        MicActivity.SetReportInterval(60000);
        MicActivity.SetSampleRate(20);
        MicActivity.SetCountLimited(5);
        assertEquals(60000, MicActivity.GetReportInterval());
        assertEquals(20, MicActivity.GetSampleRate());
        assertEquals(5, MicActivity.GetCountLimited());

        // rows records each statistic AccessCollector receives; counting from its current size
        // ignores rows left by earlier tests.
        java.util.List<com.tencent.wns.access.Statistic> rows = AccessCollector.getInstance().rows;
        int before = rows.size();
        // Two ReportData calls that differ in result, costs and counts each add one row.
        MicActivity.ReportData("svr.local", 7, 0, "m1", 15, 1, 2, "", "login", 0, "me.local", 3, 4567L);
        MicActivity.ReportData("svr.local", 7, 1, "m1", 16, 2, 3, "", "login", -1, "me.local", 1, 12L);
        assertEquals(before + 2, rows.size());
        String first = rows.get(before).toString();
        // The first row has the app settings under keys 0 to 3, the last argument 4567 under key 9
        // and the server host under 10, and ends with keys 18 and 20 as shown.
        assertTrue(first, first.startsWith("{0=1000123, 1=V1_AND_HLDDZ, 2=3.1, 3=3.1.0.5, 4=") && first.contains("9=4567, 10=svr.local")
                && first.endsWith("18=7, 20=20}"));
        // The second row carries the -1 argument and me.local under keys 16 and 17.
        assertTrue(rows.get(before + 1).toString().endsWith("16=-1, 17=me.local, 18=7, 20=1}"));
    }

    @Test
    public void hallSdkIsCalledOncePer1200Ms() throws Exception {
        // Two back-to-back starts add exactly two entries to e.calls, the second matching the
        // string built from e.b().
        int before = e.calls.size();
        MicActivity.startJaltaLioHall();
        MicActivity.startJaltaLioHall();
        assertEquals(before + 2, e.calls.size());
        assertEquals("b(" + e.b() + ")", e.calls.get(before + 1));
        // After 1.4 s, longer than 1200 ms, a further start again adds two entries, and no
        // onTimer(10000) has reached the GL view.
        Thread.sleep(1400);
        idle();
        MicActivity.startJaltaLioHall();
        assertEquals(before + 4, e.calls.size());
        assertFalse(Cocos2dxGLSurfaceView.events.contains("onTimer(10000)"));
        // Killing this timer keeps any tick from it out of later tests.
        MicActivity.killTimer(MicActivity.TIMERID_START_QQGAMEHALL);
    }
}
