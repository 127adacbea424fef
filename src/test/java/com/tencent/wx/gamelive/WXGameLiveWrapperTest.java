/*
 * Robolectric tests that drive the game-live module only through WXGameLiveWrapper's static calls,
 * with a resumed MainActivity and a local GameLiveServer started for each test. setUp resets the
 * WXGameLive singleton, starts the server, builds the activity, registers the messenger package at
 * a given version, records every delegate callback as a text line in events, and then calls init.
 * Most tests first run allow so the module holds the account's whitelist reply, then open the
 * widget or the activity page. They then check the last JavaScript the shadow WebView evaluated.
 * Main-looper tasks run only when idle, await or idleFor drive them, so every check follows one of
 * these.
 */
package com.tencent.wx.gamelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.jaltalio.hlddz.MainActivity;
import com.tencent.ilinklive.IlinkLiveImpl;
import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.wx.gamelive.view.ActivityJsBridge;
import com.tencent.wx.gamelive.view.WxGameJsBridge;

import gameliveserver.GameLiveServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the game-live module, called from WXGameLiveWrapper as Unity C# does while MainActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class WXGameLiveWrapperTest {
    /**
     * The user JSON given to checkSupport. Its appid matches the account set on the server and the
     * appid passed to init, and its openid o1 reappears in the widget URL and as the token that
     * finderH5Init returns. Dropping appid makes the answer -6.
     */
    private static final String USER = "{\"appid\":\"wxgame1\",\"openid\":\"o1\",\"renderer\":\"Adreno 650\"}";
    private GameLiveServer server;
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    /**
     * Synchronized so that appends made from any thread and the test's reads through contains, get
     * and stream see a consistent list. Tests match the exact strings built in setUp.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Clears WXGameLive's static mInstance so that sharedInstance cannot hand back a module
        // from an earlier test with its pages, live or login still set.
        Field instance = WXGameLive.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = GameLiveServer.start();
        // Every shadow MediaPlayer created from here on emulates a device's reaction to calls in a
        // wrong state, instead of silently ignoring them or failing the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // setup() takes the activity through create, start and resume, so lifecycle tests can call
        // pause, stop and destroy on the controller.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // Runs after the activity exists because it uses the activity's package manager. With
        // 8.0.40 the support check passes; 7.0.15 gives -4.
        installWeChat("8.0.40");
        // Each callback becomes "name argument". For example, onRequireAuthorize(4) is recorded as
        // "onRequireAuthorize 4", which the tests parse back or match verbatim.
        WXGameLiveWrapper.setLiveEventDelegate(new ILiveEventDelegate() {
            public void onToast(String msg) { events.add("onToast " + msg); }
            public void onStartLive(boolean isLiveRoom) { events.add("onStartLive " + isLiveRoom); }
            public void onStopLive() { events.add("onStopLive"); }
            public void onExtraEvent(String json) { events.add("onExtraEvent " + json); }
            public void onWebViewLoaded() { events.add("onWebViewLoaded"); }
            public void onOpenUrl(String url, int screenOrientation, boolean hideTitleBar, boolean isBrowser) { events.add("onOpenUrl " + url); }
            public void onWebViewClosed() { events.add("onWebViewClosed"); }
            public void onRequireAuthorize(long requestId) { events.add("onRequireAuthorize " + requestId); }
            public void onStartChannelLive(String param) { events.add("onStartChannelLive " + param); }
        });
        // The first argument reappears as gameAppName in the page's environment script. The third
        // argument reappears as the appid in the finderH5Init answer.
        WXGameLiveWrapper.init("hlddz", "wxgame1", "ilink1");
    }

    @After
    public void tearDown() {
        // The lifecycle test already destroys the activity itself. Checking MainActivity.mInstance
        // keeps tearDown from driving the controller through destroy a second time when that
        // static is cleared.
        if (MainActivity.mInstance != null) {
            main.destroy();
        }
        // A live still on stops its parts (microphone included) once the renderer has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        server.stop();
    }

    /**
     * Adds or replaces the package com.tencent.mm with this version name. checkSupport compares
     * the version name, and removing the package gives -3.
     */
    private void installWeChat(String version) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.versionName = version;
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /**
     * Runs only the main-looper tasks that are due now. Delayed tasks need idleFor with a
     * duration.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 seconds. Each round runs the due main-looper tasks and then sleeps 5 ms,
     * so work that a background thread posts back to the main thread can finish. The assertion
     * fails with "timed out" once the deadline passes while the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
    }

    /** The level checkSupport answers, with " off main" if it answered off the main thread. */
    private String check(String user, boolean testEnv) throws InterruptedException {
        // A one-element array lets the callback lambda store the answer. Because " off main" is
        // appended when the callback runs off the main looper, an exact check such as "0" also
        // proves the thread.
        String[] answer = new String[1];
        WXGameLiveWrapper.checkSupport(user, testEnv, 0, (level, info) ->
                answer[0] = level + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
        await(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * Stores the whitelist flags for wxgame1 and runs the support check so the module holds them.
     * is_whitelist enables the widget and is_activity_whitelist enables the activity page. The
     * level itself is not asserted.
     */
    private void allow(boolean live, boolean activityPage) throws Exception {
        server.setAccount("wxgame1", new JSONObject().put("is_whitelist", live).put("is_activity_whitelist", activityPage));
        check(USER, false);
    }

    /**
     * The exact script the module evaluates to hand a message to a page. The typeof guard makes it
     * do nothing until the page defines WxGameJsCoreBridge.
     */
    private static String toPage(String message) {
        return "typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.messageHandler(" + message + ")";
    }

    /**
     * The closing parenthesis is left off so a caller can append ")" for an exact match, or use
     * startsWith when the result ends in variable text. For example, answer("WeixinJSBridge", 1,
     * "{\"version\":2}") + ")" is the full reply to getJsapiVersion.
     */
    private static String answer(String bridge, long id, String result) {
        return "typeof " + bridge + " !== 'undefined' && " + bridge + ".invokeCallbackHandler(" + id + ", " + result;
    }

    /**
     * Idles first so that posted evaluations run. Only the most recent script is returned, so each
     * check must come right after the step that should send it.
     */
    private static String last(WebView page) {
        idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /**
     * A minimal request carrying only a URL: GET, no headers, not the main frame. It is enough to
     * feed shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WindowManager.LayoutParams window(WebView page) {
        // The page's parent is the view added to the WindowManager, so its layout params give the
        // window's x, y, width, height and flags. The cast fails if the page is not inside such a
        // window.
        return (WindowManager.LayoutParams) ((View) page.getParent()).getLayoutParams();
    }

    private WebView openWidget() {
        // Opens the widget for openid o1. idle() lets the posted attach to the window run before
        // the wrapper's WebView is read.
        WXGameLiveWrapper.loadLiveWebView("o1");
        idle();
        return WXGameLiveWrapper.getWebView();
    }

    private WebView openActivityPage(int x, int y, int width, int height) {
        WXGameLiveWrapper.loadActivityWebView(x, y, width, height);
        idle();
        return WXGameLiveWrapper.getActivityWebView();
    }

    @Test
    public void supportCheckAnswersOnTheMainThreadAndKeepsTheReply() throws Exception {
        // comm_extra_info.is_upload_log asks the module to upload its log once the reply arrives.
        server.setAccount("wxgame1", new JSONObject().put("is_whitelist", true).put("is_activity_whitelist", true)
                .put("comm_extra_info", new JSONObject().put("is_upload_log", true)));
        // With testEnv true the level is "0", and later page addresses carry test=1.
        assertEquals("0", check(USER, true));
        JSONObject data = new JSONObject(WXGameLiveWrapper.getServerConfigInfo()).getJSONObject("data");
        assertTrue(data.getBoolean("is_whitelist"));
        // The test environment's page addresses are the ones used.
        assertEquals(server.host() + "/page/widget.html?appid=wxgame1&openid=o1&test=1", shadowOf(openWidget()).getLastLoadedUrl());
        // The reply asked for today's log: it reaches the server.
        await(() -> server.requests("upload").size() == 1);
        assertTrue(server.requests("upload").get(0).getString("query").contains("type=3"));
    }

    @Test
    public void supportLevelsFollowTheAccountTheWeChatAndTheServer() throws Exception {
        // Each reply is read fresh: whitelist only gives 1, activity whitelist only gives 2, and
        // neither gives -5.
        server.setAccount("wxgame1", new JSONObject().put("is_whitelist", true));
        assertEquals("1", check(USER, false));
        server.setAccount("wxgame1", new JSONObject().put("is_activity_whitelist", true));
        assertEquals("2", check(USER, false));
        server.setAccount("wxgame1", new JSONObject());
        assertEquals("-5", check(USER, false));
        assertEquals("-6", check("{\"openid\":\"o1\",\"renderer\":\"r\"}", false));
        // With the server stopped the level is -8. The next two checks also run without the server
        // yet expect -4 and -3, so the version and install answers take precedence over the
        // unreachable server.
        server.stop();
        assertEquals("-8", check(USER, false));
        installWeChat("7.0.15");
        assertEquals("-4", check(USER, false));
        shadowOf(activity.getPackageManager()).removePackage("com.tencent.mm");
        assertEquals("-3", check(USER, false));
    }

    @Test
    public void liveWidgetOpensOnThePageTakesGameMessagesAndClosesOnTheSdksRequest() throws Exception {
        allow(true, false);
        // Both values are set before the page exists. They must be kept until the page loads,
        // because the environment script reports them: the message as msgFromWeChat and
        // channel-live support as 1.
        WXGameLiveWrapper.supportStartChannelLive(true);
        WXGameLiveWrapper.onMessageFromWeChat("hello from WeChat");
        String url = server.host() + "/page/widget.html?appid=wxgame1&openid=o1&v=2";
        // setLiveUrl replaces the address openWidget would otherwise load, as the next assertion
        // on getLastLoadedUrl shows.
        WXGameLiveWrapper.setLiveUrl(url);
        WebView page = openWidget();
        assertTrue(WXGameLiveWrapper.isWidgetExisted());
        assertTrue(page.isAttachedToWindow());
        ShadowWebView shadow = shadowOf(page);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("WxGameJsBridge"));

        // The page starts loading its scripts: the environment goes first.
        WebViewClient client = shadow.getWebViewClient();
        // The page's start is simulated by hand. The first intercepted script request is what
        // makes the module evaluate the environment script, so last() returns it.
        client.onPageStarted(page, url, null);
        client.shouldInterceptRequest(page, request(server.host() + "/page/app.js"));
        String env = last(page);
        assertTrue(env, env.startsWith("const WxGameJsCoreEnv={};WxGameJsCoreEnv.gameAppID=\"wxgame1\";WxGameJsCoreEnv.gameAppName=\"hlddz\";WxGameJsCoreEnv.userId=\"o1\";"));
        assertTrue(env, env.contains("WxGameJsCoreEnv.msgFromWeChat=\"hello from WeChat\";") && env.endsWith("WxGameJsCoreEnv.supportStartChannelLive=1"));
        client.onPageFinished(page, url);
        // After onPageFinished the first message sent is the headset state, and the delegate then
        // hears onWebViewLoaded.
        assertEquals(toPage("{\"type\":\"headset_state\",\"state\":0}"), last(page));
        assertTrue(events.contains("onWebViewLoaded"));

        WXGameLiveWrapper.postGameMessage("{\"type\":\"score\",\"value\":3}");
        assertEquals(toPage("{\"type\":\"score\",\"value\":3}"), last(page));
        // Once the page is loaded, a new message is no longer kept for the environment script; it
        // is sent as a launchFromWeChat message instead.
        WXGameLiveWrapper.onMessageFromWeChat("again");
        assertEquals(toPage("{\"type\":\"launchFromWeChat\",\"msg\":\"again\"}"), last(page));

        // A close request coming from the SDK side removes the widget from its window and reports
        // onWebViewClosed. idle() lets the posted removal run.
        IlinkLiveImpl.getInstance().OnRequestCloseWebView();
        idle();
        assertFalse(WXGameLiveWrapper.isWidgetExisted());
        assertFalse(page.isAttachedToWindow());
        assertTrue(events.contains("onWebViewClosed"));
    }

    @Test
    public void activityPageOpensAtThePlaceWithBothBridgesAndServesLocalFiles() throws Exception {
        allow(false, true);
        String url = server.host() + "/page/activity.html?appid=wxgame1&v=2";
        WXGameLiveWrapper.setActivityUrl(url);
        // Preloading creates the page without attaching it. openActivityPage then attaches it at x
        // 10, y 20 with size 300 by 400.
        WXGameLiveWrapper.preloadActivityWebView();
        idle();
        assertFalse(WXGameLiveWrapper.getActivityWebView().isAttachedToWindow());
        WebView page = openActivityPage(10, 20, 300, 400);
        assertTrue(page.isAttachedToWindow());
        WindowManager.LayoutParams place = window(page);
        assertEquals("10 20 300 400", place.x + " " + place.y + " " + place.width + " " + place.height);
        ShadowWebView shadow = shadowOf(page);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("WxGameJsBridge"));
        assertNotNull(shadow.getJavascriptInterface("IlinkJSCore"));

        WebViewClient client = shadow.getWebViewClient();
        client.onPageFinished(page, url);
        // The bridge script evaluated after load is the asset wxgame_bridge.js, byte for byte.
        try (InputStream bridge = activity.getAssets().open("wxgame_bridge.js")) {
            assertEquals(new String(bridge.readAllBytes(), StandardCharsets.UTF_8), last(page));
        }
        // finishLoadActivity is reported on a delayed task, which one second of main-looper time
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(events.contains("onExtraEvent {\"type\":\"finishLoadActivity\"}"));

        // The images chooseImage keeps in tmppic are served; no other file is.
        File image = new File(IlinkLiveImpl.getInstance().getSdkdir(), "tmppic/a.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // A file under the SDK directory's tmppic is served with its three bytes. A file elsewhere
        // gets null, as does a path that starts inside tmppic but climbs out through .. segments.
        assertEquals(3, client.shouldInterceptRequest(page, request(ActivityJsBridge.m_local_file_prefix_ + image)).getData().available());
        File other = new File(activity.getExternalFilesDir(null), "other.jpg");
        Files.write(other.toPath(), new byte[]{4});
        assertNull(client.shouldInterceptRequest(page, request(ActivityJsBridge.m_local_file_prefix_ + other)));
        assertNull(client.shouldInterceptRequest(page, request(ActivityJsBridge.m_local_file_prefix_ + image.getParent() + "/../../../other.jpg")));
        // Scripts of a file page read no other file or origin.
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());

        // A link to another origin opens without the bridges; back on the page's own, they return.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/a.html"));
        assertEquals("https://elsewhere.example/a.html", shadow.getLastLoadedUrl());
        assertNull(shadow.getJavascriptInterface("WxGameJsBridge"));
        assertNull(shadow.getJavascriptInterface("IlinkJSCore"));
        client.shouldOverrideUrlLoading(page, server.host() + "/page/task.html");
        assertNotNull(shadow.getJavascriptInterface("WxGameJsBridge"));
        assertNotNull(shadow.getJavascriptInterface("IlinkJSCore"));

        // The second argument 1 sends the message to the activity page rather than the widget.
        WXGameLiveWrapper.postGameMessage("{\"type\":\"task\"}", 1);
        assertEquals(toPage("{\"type\":\"task\"}"), last(page));
        // Hiding sets the window's view to GONE. The show call that follows makes it VISIBLE again
        // after idling; only visibility is checked here.
        WXGameLiveWrapper.hideActivityWebView();
        assertEquals(View.GONE, ((View) page.getParent()).getVisibility());
        WXGameLiveWrapper.showActivityWebView(0, 0, 0, 0);
        idle();
        assertEquals(View.VISIBLE, ((View) page.getParent()).getVisibility());
        // Closing drops the wrapper's reference and detaches the page.
        WXGameLiveWrapper.closeActivityWebView();
        idle();
        assertNull(WXGameLiveWrapper.getActivityWebView());
        assertFalse(page.isAttachedToWindow());
    }

    /** Drags a floating page: down at (50, 50), then the finger 30 px right, the window having followed it. */
    private static boolean drag(WebView page) {
        // The listener installed on the page is called directly with two hand-made events.
        View.OnTouchListener listener = shadowOf(page).getOnTouchListener();
        listener.onTouch(page, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 50, 0);
        // offsetLocation shifts only the event's local coordinates. The local x stays 50, as it
        // would after the window moved with the finger, while the raw x is 80, so the listener
        // must follow raw coordinates to move the window 30 px.
        move.offsetLocation(-30, 0);
        return listener.onTouch(page, move);
    }

    @Test
    public void bothFloatingPagesFollowADragAndTakeItAsNoTap() throws Exception {
        allow(true, true);
        WebView widget = openWidget();
        int x = window(widget).x;
        // true means the move was consumed as a drag. The window x grows by the 30 px the finger
        // moved.
        assertTrue(drag(widget));
        assertEquals(x + 30, window(widget).x);

        WebView activityPage = openActivityPage(10, 20, 100, 100);
        // The five-argument show with true is called before dragging this page. The page placed at
        // x 10 is expected at x 40 afterwards.
        WXGameLive.sharedInstance().showActivityWebView(10, 20, 100, 100, true);
        idle();
        assertTrue(drag(activityPage));
        assertEquals(40, window(activityPage).x);
    }

    @Test
    public void theWidgetsVideoPlaysAgainInItsWindowAndClosesWithIt() throws Exception {
        allow(true, false);
        WebView page = openWidget();
        WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WxGameJsBridge.JsBridge bridge = (WxGameJsBridge.JsBridge) shadowOf(page).getJavascriptInterface("WxGameJsBridge");
        // Two plays in a row. The second answers err_code 0, and the topmost added window holds a
        // VideoView whose path is the second file.
        bridge.invokeHandler("playVideoWithFilePath", "{\"path\":\"/sdcard/a.mp4\"}", 1);
        bridge.invokeHandler("playVideoWithFilePath", "{\"path\":\"/sdcard/b.mp4\"}", 2);
        assertEquals(answer("WxGameJsCoreBridge", 2, "{\"err_code\":0}") + ")", last(page));
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        VideoView video = (VideoView) ((ViewGroup) shown.get(shown.size() - 1)).getChildAt(0);
        assertEquals("/sdcard/b.mp4", shadowOf(video).getVideoPath());

        // Closing the widget also detaches the video and leaves it in the STOP state.
        IlinkLiveImpl.getInstance().OnRequestCloseWebView();
        idle();
        assertFalse(video.isAttachedToWindow());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void aPickWithoutCropKeepsTheGalleryPhotoAndTakesAProviderWithoutAPath() throws Exception {
        allow(false, true);
        WebView page = openActivityPage(0, 0, 0, 0);
        // The storage permission is granted up front, so chooseImage goes straight to the picker
        // without first asking the game.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The provider tells no file path for its image: nothing is picked.
        Uri noPath = Uri.parse("content://com.example.photos/image/1");
        // The provider's only column is _id. With no column giving a file path, the pick answers
        // with an empty localIds list. BaseCursor is used because ShadowContentResolver.setCursor
        // takes one; it delegates to the MatrixCursor.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id"});
        shadowOf(activity.getContentResolver()).setCursor(noPath, new BaseCursor() {
            @Override public boolean moveToFirst() { return rows.moveToFirst(); }
            @Override public int getColumnIndex(String column) { return rows.getColumnIndex(column); }
            @Override public String getString(int column) { return rows.getString(column); }
            @Override public boolean isNull(int column) { return rows.isNull(column); }
            @Override public void close() { rows.close(); }
        });
        ask(page, "chooseImage", "{\"disable_crop\":true}", 1);
        // The result is delivered under request code 2002, the code these tests use for the
        // gallery pick.
        activity.onActivityResult(2002, Activity.RESULT_OK, new Intent().setData(noPath));
        assertEquals(answer("WeixinJSBridge", 1, "{\"localIds\":[]}") + ")", last(page));

        // Below API 29 the photo is copied from its file, which stays in the gallery.
        File photo = new File(activity.getExternalFilesDir(null), "photo.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        ask(page, "chooseImage", "{\"disable_crop\":true}", 2);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that the next tests also see, so it is restored in finally
        // even if the result handling throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            activity.onActivityResult(2002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        String chosen = last(page);
        assertTrue(chosen, chosen.startsWith(answer("WeixinJSBridge", 2, "{\"localIds\":[\"https:\\/\\/ilinklivelocal")));
        assertTrue(photo.exists());
    }

    /**
     * Calls the IlinkJSCore interface that the activity page exposes, then returns the script that
     * answered it.
     */
    private String ask(WebView page, String name, String param, long id) {
        ((ActivityJsBridge.IlinkJSBridge) shadowOf(page).getJavascriptInterface("IlinkJSCore")).invokeHandler(name, param, id);
        return last(page);
    }

    @Test
    public void activityBridgeAnswersEachCallbackId() throws Exception {
        allow(false, true);
        WebView page = openActivityPage(0, 0, 0, 0);
        assertEquals(answer("WeixinJSBridge", 1, "{\"version\":2}") + ")", ask(page, "getJsapiVersion", "{}", 1));
        // An unknown handler name still answers its own callback id, with err_code -1 and the name
        // in the message.
        assertEquals(answer("WeixinJSBridge", 2, "{\"err_code\":-1,\"err_msg\":\"Not supported this function yet:nope\"}") + ")", ask(page, "nope", "{}", 2));
        ask(page, "log", "{\"level\":\"info\",\"msg\":\"page up\"}", 3);
        // requireAuthorize hands its own callback id (4) to the game through onRequireAuthorize.
        // authorizeFinish with that id completes it, after which finderH5Init reports the token o1
        // and the appid ilink1.
        ask(page, "requireAuthorize", "{}", 4);
        assertTrue(events.contains("onRequireAuthorize 4"));
        WXGameLiveWrapper.authorizeFinish(4, 0, "tdi".getBytes(StandardCharsets.UTF_8));
        String init = ask(page, "finderH5Init", "{}", 5);
        assertTrue(init, init.startsWith(answer("WeixinJSBridge", 5, "{\"base_resp\":{\"ret\":0},")) && init.endsWith("\"appid\":\"ilink1\",\"is_debug\":false,\"game_live_api\":true,\"token\":\"o1\"})"));
        // sendAppRequest echoes the page's request back as a JSON string under req.
        assertTrue(ask(page, "sendAppRequest", "{\"cmd\":1}", 6).startsWith(answer("WeixinJSBridge", 6, "{\"base_resp\":{\"ret\":0},\"req\":\"{\\\"cmd\\\":1}\"")));

        // A picked image: the storage permission goes through the game, then the gallery.
        File picked = new File(activity.getExternalFilesDir(null), "picked.jpg");
        Files.write(picked.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, picked.getName());
        Uri gallery = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(activity.getContentResolver()).registerInputStream(gallery, new FileInputStream(picked));
        // Without the storage permission, chooseImage asks the game through an extra event
        // carrying request code 2007. The permission result under that code starts ACTION_PICK.
        ask(page, "chooseImage", "{\"disable_crop\":true}", 7);
        assertTrue(events.contains("onExtraEvent {\"type\":\"requestPermission\",\"permission\":\"android.permission.WRITE_EXTERNAL_STORAGE\",\"requestCode\":2007}"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2007, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onActivityResult(2002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String chosen = last(page);
        assertTrue(chosen, chosen.startsWith(answer("WeixinJSBridge", 7, "{\"localIds\":[\"https:\\/\\/ilinklivelocal")));
        // The reply JSON lies between the first '{' and the trailing ')'.
        String localId = new JSONObject(chosen.substring(chosen.indexOf('{'), chosen.length() - 1)).getJSONArray("localIds").getString(0);
        // A localId returned by chooseImage resolves to a file: mediaUrl. A raw local-file address
        // for the same file was never issued by chooseImage, so it fails with "get filepath err".
        String uploaded = ask(page, "uploadMediaFile", new JSONObject().put("localId", localId).toString(), 8);
        assertTrue(uploaded, uploaded.contains("\"mediaUrl\":\"file:") && uploaded.contains("\"ret\":0"));
        assertEquals(answer("WeixinJSBridge", 9, "{\"err_msg\":\"get filepath err\",\"mediaUrl\":\"\"}") + ")",
                ask(page, "uploadMediaFile", new JSONObject().put("localId", ActivityJsBridge.m_local_file_prefix_ + picked).toString(), 9));

        // A photo: the camera writes through the SDK's file provider, the cropper reads through the game's.
        activity.onRequestPermissionsResult(2006, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Uri photo = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.jaltalio.hlddz.ilink.fileprovider", photo.getAuthority());
        activity.onActivityResult(2001, Activity.RESULT_OK, null);
        assertEquals("com.jaltalio.hlddz.fileprovider", shadowOf(activity).getNextStartedActivityForResult().intent.getData().getAuthority());

        assertEquals(answer("WeixinJSBridge", 10, "{\"base_resp\":{\"ret\":0}}") + ")", ask(page, "logout", "{}", 10));
        // finderH5CloseWebView closes the page and is reported to the game as onWebViewClosed.
        ask(page, "finderH5CloseWebView", "{}", 11);
        assertTrue(events.contains("onWebViewClosed"));
    }

    @Test
    public void gameBridgeRunsTheNamedMethods() throws Exception {
        allow(true, false);
        WebView page = openWidget();
        WxGameJsBridge.JsBridge bridge = (WxGameJsBridge.JsBridge) shadowOf(page).getJavascriptInterface("WxGameJsBridge");
        // openUrl is passed on to the game's delegate, and the page is answered err_code 0.
        bridge.invokeHandler("invokeGame", "{\"type\":\"openUrl\",\"url\":\"https://example.com/a\",\"isBrowser\":true}", 1);
        assertEquals(answer("WxGameJsCoreBridge", 1, "{\"err_code\":0}") + ")", last(page));
        assertTrue(events.contains("onOpenUrl https://example.com/a"));
        // RECORD_AUDIO is not granted in this test, so the answer is granted false.
        bridge.invokeHandler("audioRecordGranted", "{}", 2);
        assertEquals(answer("WxGameJsCoreBridge", 2, "{\"granted\":false,\"err_code\":0}") + ")", last(page));
        int width = window(page).width;
        // Asking for width 200 and height 100 is expected to halve the window's width. The request
        // is applied on the main thread, hence idle().
        bridge.invokeHandler("setWebViewSize", "{\"width\":200,\"height\":100}", 3);
        idle();
        assertEquals(width / 2, window(page).width);
        // Without a height, the request fails with err_code -1.
        bridge.invokeHandler("setWebViewSize", "{\"width\":200}", 4);
        assertTrue(last(page).startsWith(answer("WxGameJsCoreBridge", 4, "{\"err_code\":-1,")));
        bridge.invokeHandler("nope", "{}", 5);
        assertEquals(answer("WxGameJsCoreBridge", 5, "{\"err_code\":-1,\"err_msg\":\"Not supported this function yet:nope\"}") + ")", last(page));
    }

    @Test
    public void authorizationFromTheSdkCompletesTheLoginOnBothPages() throws Exception {
        allow(true, true);
        // The activity page opens first. Opening the widget then requests authorization, so the
        // last event holds the request id after "onRequireAuthorize ", which is 19 characters.
        WebView activityPage = openActivityPage(0, 0, 0, 0);
        WebView widget = openWidget();
        String asked = events.get(events.size() - 1);
        assertTrue(asked, asked.startsWith("onRequireAuthorize "));
        WXGameLiveWrapper.authorizeFinish(Long.parseLong(asked.substring(19)), 0, "tdi".getBytes(StandardCharsets.UTF_8));
        // Completing the login is announced to both pages, each told that both pages exist, and
        // the SDK's login state becomes true.
        String login = toPage("{\"type\":\"loginComplete\",\"isActivityWebViewExisted\":true,\"isWidgetExisted\":true}");
        assertEquals(login, last(widget));
        assertEquals(login, last(activityPage));
        assertTrue(IlinkliveInstance.getInstance().ilinklive.jsLoginState());
    }

    /** Goes live, draws 30 frames and gives the pusher's report: frames, target bitrate, bytes (to 1000). */
    private String push30Frames(WebView page) throws Exception {
        // Cleared so that the onStartLive awaited below belongs to this start and not an earlier
        // one.
        events.clear();
        WXGameLiveWrapper.startPublish("rtmp://127.0.0.1/live/room1");
        // The pusher connects on another thread, so the start is awaited. The widget is then told
        // push_status 2.
        await(() -> events.contains("onStartLive true"));
        assertEquals(toPage("{\"type\":\"push_status\",\"status\":2}"), last(page));
        // After 30 frames the last message to the page is the pusher's data_report. Bytes are
        // rounded down to thousands so the check needs no exact encoder size.
        for (int i = 0; i < 30; i++) {
            WXGameLiveWrapper.onDraw();
        }
        String shown = last(page);
        JSONObject report = new JSONObject(shown.substring(shown.indexOf('{'), shown.length() - 1));
        assertEquals("data_report", report.getString("type"));
        return report.getInt("frames") + " " + report.getInt("target_bitrate") + " " + report.getLong("bytes") / 1000 * 1000;
    }

    @Test
    public void livePushStartsOnceConnectedAndStopsItAll() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        allow(true, false);
        WebView page = openWidget();
        WXGameLiveWrapper.enableInnerAudioRecord(true);
        // 2500 kbps at 25 fps is 312,500 bytes a second, 12,500 bytes a frame, and 375,000 bytes
        // for 30 frames, which is 30 * 2500 * 125 / 25.
        WXGameLiveWrapper.setMediaFormat(2500, 1280, 720, 25, 2, 0.5f);
        // The frames reach the pusher at the bitrate and frame rate set: 2500 kbps at 25 fps.
        assertEquals("30 2500000 " + 30 * 2500 * 125 / 25, push30Frames(page));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Going live with inner audio enabled requests full audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // 640 bytes of zeroed PCM go through each of the three audio inputs. Only that none of
        // them fails is checked.
        ByteBuffer pcm = ByteBuffer.allocateDirect(640);
        WXGameLiveWrapper.sendGamePcm(pcm, 640, 16000, 1);
        WXGameLiveWrapper.sendRecordPcm(pcm, 640, 16000, 1);
        WXGameLiveWrapper.sendRemotePcm(pcm, 0, 640, 1);

        // The stop finishes on a short delayed task; after it, onDraw returns false.
        WXGameLiveWrapper.stopPublish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(events.contains("onStopLive"));
        assertFalse(WXGameLive.sharedInstance().onDraw());
        // The lowest capture quality: 500 kbps at 15 fps.
        WXGameLiveWrapper.configGameVideoCaptureQuality(0);
        // 500 kbps at 15 fps gives 30 * 500 * 125 / 15 = 125,000 bytes for 30 frames.
        assertEquals("30 500000 " + 30 * 500 * 125 / 15, push30Frames(page));
    }

    @Test
    public void aLiveClosedBeforeItConnectsStartsNothingWhenThePusherConnects() throws Exception {
        allow(true, false);
        openWidget();
        // The live starts and the widget closes before the pusher has connected. The test waits
        // until no thread named RtmpPusher is left, then expects no onStartLive at all.
        WXGameLiveWrapper.startPublish("rtmp://127.0.0.1/live/room1");
        IlinkLiveImpl.getInstance().OnRequestCloseWebView();
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("RtmpPusher")));
        idle();
        assertTrue(events.contains("onWebViewClosed"));
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("onStartLive")));
    }

    @Test
    public void lifecycleReachesTheLivePartsAndBothPages() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        allow(true, true);
        WebView activityPage = openActivityPage(0, 0, 0, 0);
        WebView widget = openWidget();
        WXGameLiveWrapper.startPublish("rtmp://127.0.0.1/live/room1");
        await(() -> events.contains("onStartLive true"));

        // Pausing tells both pages applicationPause "1". The widget becomes not focusable and
        // passes touches through, and onDraw returns false. Resuming sends "0" and onDraw returns
        // true again.
        main.pause();
        String background = toPage("{\"type\":\"applicationPause\",\"content\":\"1\"}");
        assertEquals(background, last(widget));
        assertEquals(background, last(activityPage));
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, window(widget).flags);
        assertFalse(WXGameLive.sharedInstance().onDraw());
        main.resume();
        String foreground = toPage("{\"type\":\"applicationPause\",\"content\":\"0\"}");
        assertEquals(foreground, last(widget));
        assertEquals(foreground, last(activityPage));
        assertTrue(WXGameLive.sharedInstance().onDraw());

        // The page asks for input while the game's window has no focus: granted once it has.
        assertFalse(activity.hasWindowFocus());
        ((WxGameJsBridge.JsBridge) shadowOf(widget).getJavascriptInterface("WxGameJsBridge")).invokeHandler("setWebViewFocusable", "{\"focusable\":true}", 1);
        idle();
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, window(widget).flags);
        activity.onWindowFocusChanged(true);
        idle();
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, window(widget).flags);

        // Destroying the activity stops the live, reported as onStopLive, and clears the SDK
        // instance's ilinklive.
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(events.contains("onStopLive"));
        assertNull(IlinkliveInstance.getInstance().ilinklive);
    }
}
