/*
 * Runs the highlight-recording module end to end through WXGameLiveWrapper's static calls, with
 * MainActivity running and a GameLiveServer that keeps every request and uploaded blob. setUp
 * resets the module's static singletons, starts the server, installs the package the support check
 * looks for and a proxy delegate. Each test sets the account config, plants rows with row() or
 * records rounds with record(), then triggers work by a support check, a broadcast or a manager
 * call. That work runs on the module's threads, so results are awaited with waitFor, which also
 * drives the main looper, and read back as requests filtered by cgi, OpId and round.
 */
package com.tencent.wx.gamelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.jaltalio.hlddz.MainActivity;
import com.tencent.wx.gamelive.awesome.AwesomeRecordManager;
import com.tencent.wx.gamelive.awesome.AwesomeSpManager;
import com.tencent.wx.gamelive.awesome.VideoUploadManager;
import com.tencent.wx.gamelive.awesome.WXGameDataCenter;
import com.tencent.wx.gamelive.awesome.db.GameRecordDbDao;
import com.tencent.wx.gamelive.awesome.db.GameRecordInfo;
import com.tencent.wx.gamelive.awesome.db.GameVideoInfoModel;
import com.tencent.wx.gamelive.awesome.db.WxGameDBHelper;
import com.tencent.wx.gamelive.log.UploadLogManager;
import com.tencent.wx.gamelive.log.db.GameLogDbDao;
import com.tencent.wx.gamelive.log.db.GameLogInfo;
import com.tencent.wx.gamelive.util.UploadUtil;
import com.tencent.wx.gamelive.util.Utils;


import gameliveserver.GameLiveServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;

/**
 * Highlight recording and its uploads, driven through WXGameLiveWrapper as Unity calls it, with
 * MainActivity running, against the stand-in server and recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class AwesomeMomentTest {
    /**
     * Matches the appid inside USER, so the account set on the server under this id is the one the
     * checks see.
     */
    private static final String APPID = "wxgame1";
    /**
     * User info passed to every check; its openid and game_version come back as OpenId and
     * AppVersion in the reports, and its game_user_id as GameUserId in the log report's ExtInfo.
     */
    private static final String USER = "{\"appid\":\"wxgame1\",\"openid\":\"o1\",\"game_user_id\":\"u1\",\"renderer\":\"Adreno\",\"game_version\":\"2.0\"}";
    /**
     * A day in milliseconds, for backdating rows against now().
     */
    private static final long DAY = 86400000L;
    private static final long MB = 1048576L;
    private GameLiveServer server;
    private Application app;
    private Context game;
    /**
     * Names of the onExtraEvent calls made on the delegate; tests expect one onAwesomeStopped per
     * finished or interrupted round.
     */
    private final List<String> extraEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The module's singletons live on from earlier tests, holding those tests' applications.
        for (Class<?> c : new Class<?>[] {WXGameLive.class, WXGameDataCenter.class, AwesomeRecordManager.class, AwesomeSpManager.class,
                VideoUploadManager.class, UploadLogManager.class, GameLogDbDao.class, GameRecordDbDao.class, WxGameDBHelper.class}) {
            // For each static field, a field typed as the class itself is cleared so the next
            // getInstance builds a fresh instance on this test's application, AtomicBoolean flags
            // go back to false and collections are emptied; any other static field keeps its
            // value.
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object value = f.get(null);
                if (f.getType() == c) f.set(null, null);
                if (value instanceof AtomicBoolean) ((AtomicBoolean) value).set(false);
                if (value instanceof Collection) ((Collection<?>) value).clear();
            }
        }
        // The module reads the clock Robolectric keeps; it starts at today's date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Started before the activity and the checks so every request of the test reaches it;
        // tearDown stops it.
        server = GameLiveServer.start();
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The support check looks for this package: once it is deleted the check answers
        // WX_AWESOME_UNSUPPORT_WX_NOTFOUND, as the refusal test shows.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.versionName = "8.0.40";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // The proxy answers every delegate call with null and keeps only the onExtraEvent names.
        WXGameLiveWrapper.setLiveEventDelegate((ILiveEventDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ILiveEventDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onExtraEvent")) extraEvents.add((String) args[0]);
                    return null;
                }));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 500 rounds, each idling the main looper so callbacks posted from background
     * threads run, then sleeping 20 ms: about 10 s of sleep in all before the test fails with the
     * given description.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Time on the clock Robolectric keeps, which setUp set to the wall clock; row ages are
     * computed from it because the module reads the same clock.
     */
    private static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /**
     * An enabled config whose limits the tests read as megabytes: 500 total is the free space the
     * refusal test falls short of with 100 MB, and a single-video limit of 1 rejects a 2 MB row.
     */
    private static JSONObject limits() throws JSONException {
        return new JSONObject().put("enable", true)
                .put("wifi_single_video_upload_limit", 50).put("non_wifi_single_video_upload_limit", 50)
                .put("wifi_daily_upload_limit", 500).put("non_wifi_daily_upload_limit", 500)
                .put("daily_storage_limit", 100).put("total_storage_limit", 500);
    }

    /**
     * Without this call the account has no awesome_config and the awesome check answers
     * WX_AWESOME_UNSUPPORT_NOT_ENABLE.
     */
    private void account(JSONObject awesomeConfig) throws JSONException {
        server.setAccount(APPID, new JSONObject().put("awesome_config", awesomeConfig));
    }

    private int checkAwesomeSupport() throws Exception {
        // Integer.MIN_VALUE marks that the callback has not answered yet; the one-element array
        // lets the lambda store the level.
        int[] level = {Integer.MIN_VALUE};
        WXGameLiveWrapper.checkAwesomeSupport(USER, game, false, (l, msg) -> level[0] = l);
        waitFor("awesome support check", () -> level[0] != Integer.MIN_VALUE);
        return level[0];
    }

    private int checkSupport() throws Exception {
        int[] level = {Integer.MIN_VALUE};
        // Same pattern as checkAwesomeSupport, for the live support check, with 0 passed as the
        // extra argument.
        WXGameLiveWrapper.checkSupport(USER, game, false, 0, (l, msg) -> level[0] = l);
        waitFor("support check", () -> level[0] != Integer.MIN_VALUE);
        return level[0];
    }

    /** Waits until the recording pool has nothing left to do. */
    private void settle() throws Exception {
        // The pool is fetched once; the 100 ms sleep first gives work just handed over by the
        // check time to reach the pool, since an idle, empty pool before that proves nothing.
        ThreadPoolExecutor pool = AwesomeRecordManager.getInstance(app).getIoThreadPoolExecutor();
        Thread.sleep(100);
        waitFor("recording pool", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Records one round through the wrapper, with the given events, as the game does. */
    private void record(String roundId, int... eventIds) throws Exception {
        // Advances the looper clock 2 s before starting, as the tests that record by hand do; the
        // 1 s before stopping makes the round last that long on the looper clock, and the last 100
        // ms lets the stop's posted work run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        WXGameLiveWrapper.toggleAwesomeMomentLoopRecording(true, 0, roundId);
        roundStored(roundId);
        for (int id : eventIds) {
            WXGameLiveWrapper.recordAwesomeGameEvent(id, "{\"event\":" + id + "}");
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        WXGameLiveWrapper.toggleAwesomeMomentLoopRecording(false, 0, roundId);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Waits until the round's first row is stored, as the game's real time between start and stop allows. */
    private void roundStored(String roundId) throws Exception {
        waitFor("round " + roundId + " stored", () -> dao().selectByRoundId(roundId) != null);
    }

    private GameRecordDbDao dao() {
        return GameRecordDbDao.getInstance(app);
    }

    private File dir(String roundId) {
        // Rounds live in awesomeMoment/<roundId> under the app's external files folder; tests
        // check its creation and deletion.
        return new File(app.getExternalFilesDir(null), "awesomeMoment/" + roundId);
    }

    /** A round stored by an earlier run: its folder with a clip, and its row. */
    private GameRecordInfo row(String roundId, int status, long startMs, long size, int score) throws Exception {
        // The clip's text, "clip of" plus the round id, lets a test recognise the bytes the server
        // stored for that round.
        File clip = new File(dir(roundId), "clip.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), ("clip of " + roundId).getBytes(StandardCharsets.UTF_8));
        GameRecordInfo info = new GameRecordInfo();
        info.setRoundId(roundId);
        info.setPathDir(dir(roundId).getPath());
        info.setFlowStatus(status);
        info.setStartRecordTimeMs(startMs);
        // The row's size is taken as given and not from the small clip file, so limit tests can
        // claim 2 MB or 600 KB.
        info.setAllVideoSize(size);
        info.setScore(score);
        GameVideoInfoModel video = new GameVideoInfoModel();
        video.setLocalFilePath(clip.getPath());
        List<GameVideoInfoModel> videos = new ArrayList<>();
        videos.add(video);
        info.setGameVideoInfoList(videos);
        dao().insertOrUpdate(info);
        return info;
    }

    /** The custom data of the reports with this op id (and round, when given) the server got. */
    private List<JSONObject> reports(int opId, String roundId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : server.requests("datareport")) {
            // Each datareport request carries its fields in body.report.custom_data; a null
            // roundId matches every GameId.
            JSONObject data = request.optJSONObject("body").optJSONObject("report").optJSONObject("custom_data");
            if (data.optInt("OpId") == opId && (roundId == null || roundId.equals(data.optString("GameId")))) list.add(data);
        }
        return list;
    }

    private List<JSONObject> bodies(String cgi, String roundId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : server.requests(cgi)) {
            JSONObject body = request.optJSONObject("body");
            // Matched on body.round_info.round_id; roundId must not be null here.
            if (roundId.equals(body.optJSONObject("round_info").optString("round_id"))) list.add(body);
        }
        return list;
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of this type; the module picks its
        // Wi-Fi or non-Wi-Fi limits from it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void awesomeSupportCheckReconcilesStoredRoundsWithTheServer() throws Exception {
        account(limits());
        // Rows with flow status 5, 1 and 4: the asserted round_list shows the check sends status 5
        // as round_status 4 and status 4 as round_status 3, keeps each score, and leaves the
        // status-1 round out.
        row("KEPT", 5, now(), 100, 40);
        row("OPEN", 1, now(), 100, 0);
        row("SENT", 4, now(), 100, 0);
        server.setVerdict("KEPT", 3, 80);

        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        // Each report goes out after the work it tells of.
        waitFor("stored rounds handled", () -> dao().queryAll().isEmpty() && reports(8, "KEPT").size() == 1
                && reports(10, null).size() == 1 && reports(9, "SENT").size() == 1);
        // The unfinished round is dropped at once; the others are asked about with their states.
        JSONObject asked = server.requests("getroundstatus").get(0).getJSONObject("body");
        assertEquals("[{\"round_id\":\"KEPT\",\"round_status\":4,\"score\":40},{\"round_id\":\"SENT\",\"round_status\":3,\"score\":0}]",
                asked.getJSONArray("round_list").toString());
        assertFalse(dir("OPEN").exists());
        // The server wants KEPT's video and knows nothing of SENT, which is deleted.
        assertEquals("clip of KEPT", new String(server.stored(bodies("reportvideoupload", "KEPT").get(0).getString("video_cos_path")), StandardCharsets.UTF_8));
        // The check also registers a connectivity receiver, which the Wi-Fi switch test relies on
        // to send waiting videos.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void awesomeSupportIsRefusedWithoutConfigSpaceOrWeChat() throws Exception {
        // No account config yet, so recording is not enabled.
        assertEquals(WXGameLive.WX_AWESOME_UNSUPPORT_NOT_ENABLE, checkAwesomeSupport());

        account(limits());
        // 100 MB free, below the 500 MB the server wants kept free for recording.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 25600, 25600);
        assertEquals(WXGameLive.WX_AWESOME_UNSUPPORT_NOT_ENABLE, checkAwesomeSupport());
        waitFor("storage report", () -> reports(18, null).size() == 1);
        // After a refused check, starting a round creates no folder.
        WXGameLiveWrapper.toggleAwesomeMomentLoopRecording(true, 0, "NONE");
        assertFalse(dir("NONE").exists());

        shadowOf(app.getPackageManager()).deletePackage("com.tencent.mm");
        // Storage is still short here, yet the missing package is what the check reports.
        assertEquals(WXGameLive.WX_AWESOME_UNSUPPORT_WX_NOTFOUND, checkAwesomeSupport());
    }

    @Test
    public void aRoundRecordedThroughTheWrapperGoesUpWithItsEvents() throws Exception {
        account(limits());
        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        settle();

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        WXGameLiveWrapper.toggleAwesomeMomentLoopRecording(true, 0, "R1");
        // The folder exists as soon as the start call returns; the row may come later, so it is
        // waited for.
        assertTrue(dir("R1").isDirectory());
        roundStored("R1");
        assertEquals(1, dao().selectByRoundId("R1").getFlowStatus());
        // The 1500 ms of looper time between this event and the next is what the uploads report as
        // an event_time and as the second event's relative_time.
        WXGameLiveWrapper.recordAwesomeGameEvent(3, "{\"cards\":4}");
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        WXGameLiveWrapper.recordAwesomeGameEvent(5, "{\"bomb\":1}");
        WXGameLiveWrapper.toggleAwesomeMomentLoopRecording(false, 0, "R1");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("onAwesomeStopped"), extraEvents);

        waitFor("video reported", () -> reports(8, "R1").size() == 1 && dao().selectByRoundId("R1") == null);
        String events = new String(server.stored(bodies("reporteventupload", "R1").get(0).getString("event_cos_path")), StandardCharsets.UTF_8);
        // The event detail is stored as an escaped JSON string next to game_id and event_id.
        assertTrue(events, events.contains("\"event_detail\":\"{\\\"cards\\\":4}\",\"game_id\":\"R1\",\"event_id\":3"));
        assertTrue(events, events.contains("\"event_time\":1500,"));
        JSONObject video = bodies("reportvideoupload", "R1").get(0);
        assertEquals(1500, video.getJSONArray("event_info").getJSONObject(1).getLong("relative_time"));
        byte[] clip = server.stored(video.getString("video_cos_path"));
        // The stored bytes come from the recording, not from a clip planted by row().
        assertTrue(new String(clip, StandardCharsets.UTF_8).startsWith("clip 720p 30fps 2000kbps"));
        // Today's upload counter grows by the uploaded clip's byte length.
        assertEquals(clip.length, AwesomeSpManager.getInstance(app).getTodayUploadSize());
        assertFalse(dir("R1").exists());
    }

    @Test
    public void aLiveStoppedBeforeItConnectsLeavesRecordingFree() throws Exception {
        account(limits());
        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        settle();
        // Start and stop come back to back, before the pusher can connect.
        WXGameLiveWrapper.startPublish("rtmp://127.0.0.1/live/room1");
        WXGameLiveWrapper.stopPublish();
        // The pusher's word that it connected comes after the stop, and starts nothing.
        waitFor("pusher done", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("RtmpPusher")));
        shadowOf(Looper.getMainLooper()).idle();

        // Recording must still work here, so the late callback must not leave recording held by
        // the live.
        record("AFTER", 1);
        waitFor("round in", () -> reports(8, "AFTER").size() == 1);
    }

    @Test
    public void anInterruptedRoundIsDroppedAndReported() throws Exception {
        account(limits());
        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        settle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        WXGameLiveWrapper.toggleAwesomeMomentLoopRecording(true, 0, "R2");
        roundStored("R2");
        WXGameLiveWrapper.recordAwesomeGameEvent(1, "{}");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Interrupts the open round with a reason string, about 1 s in and after one event.
        WXGameLiveWrapper.onAwesomeRecordingInterrupt("phone call");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor("round dropped", () -> reports(7, "R2").size() == 1 && !dir("R2").exists() && dao().selectByRoundId("R2") == null);
        assertEquals(List.of("onAwesomeStopped"), extraEvents);
        // Nothing is uploaded for an interrupted round.
        assertTrue(server.requests("upload").isEmpty());
        JSONObject report = null;
        // Keeps the last OpId 7 report the server got.
        for (JSONObject request : server.requests("datareport")) {
            JSONObject r = request.getJSONObject("body").getJSONObject("report");
            if (r.getJSONObject("custom_data").getInt("OpId") == 7) report = r;
        }
        // The comparison is on the JSON string, so it also fixes the key order; ErrorMsg carries
        // the interrupt reason, and OpenId and AppVersion come from USER.
        assertEquals(29143, report.getInt("log_id"));
        assertEquals("{\"GameAppId\":\"wxgame1\",\"OpenId\":\"o1\",\"DeviceName\":\"robolectric_robolectric\",\"Platform\":1,"
                + "\"OSVersion\":\"15\",\"SDKVersion\":\"" + WXGameDataCenter.getInstance().getSdkVersion() + "\",\"OpId\":7,\"ErrorCode\":0,"
                + "\"GameId\":\"R2\",\"AppVersion\":\"2.0\",\"ReportSource\":0,\"ErrorMsg\":\"phone call\"}", report.getJSONObject("custom_data").toString());
    }

    @Test
    public void theVerdictKeepsDropsOrAsksAgainAndOtherWantedRoundsGoUp() throws Exception {
        account(limits());
        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        settle();

        // Verdict 4 keeps the round: the row stays with flow status 5 and takes the verdict's
        // score of 30.
        server.setVerdict("KEEP", 4, 30);
        record("KEEP", 1);
        // Today's record total is counted after the status is stored.
        waitFor("round kept", () -> dao().selectByRoundId("KEEP") != null && dao().selectByRoundId("KEEP").getFlowStatus() == 5
                && AwesomeSpManager.getInstance(app).getTodayRecordSize() == dao().selectByRoundId("KEEP").getAllVideoSize());
        assertEquals(30, dao().selectByRoundId("KEEP").getScore());

        // Verdict 2 drops the round: an OpId 9 report goes out, and row and folder are removed.
        server.setVerdict("DROP", 2, 0);
        record("DROP", 1);
        waitFor("round dropped", () -> reports(9, "DROP").size() == 1 && dao().selectByRoundId("DROP") == null && !dir("DROP").exists());

        // With no events the round is dropped with an OpId 1 report whose ErrorCode is -1, and no
        // event file is sent.
        record("EMPTY");
        waitFor("eventless round dropped", () -> reports(1, "EMPTY").size() == 1 && dao().selectByRoundId("EMPTY") == null);
        assertEquals(-1, reports(1, "EMPTY").get(0).getInt("ErrorCode"));
        assertTrue(bodies("reporteventupload", "EMPTY").isEmpty());

        // Asked again five times, then kept.
        server.setVerdict("ASK", 5, 0);
        record("ASK", 1);
        // The retries end with an OpId 3 report with ErrorCode 4; six event reports reach the
        // server, the first and five more, and the row ends with flow status 5.
        waitFor("retries spent", () -> reports(3, "ASK").size() == 1);
        assertEquals(4, reports(3, "ASK").get(0).getInt("ErrorCode"));
        assertEquals(6, bodies("reporteventupload", "ASK").size());
        assertEquals(5, dao().selectByRoundId("ASK").getFlowStatus());

        // The next round's reply wants the kept round's video too.
        server.setVerdict("KEEP", 3, 90);
        // The reply for LATE carries KEEP's new verdict 3, so KEEP's video goes up along with
        // LATE's.
        record("LATE", 2);
        // The kept round's row and folder go after its report is sent.
        waitFor("both videos in", () -> reports(8, "LATE").size() == 1 && reports(8, "KEEP").size() == 1
                && dao().selectByRoundId("KEEP") == null && !dir("KEEP").exists());
    }

    @Test
    public void tryUploadVideoRefusesWithItsCodes() throws Exception {
        // 1 MB per video and 2 MB per day, on either network type.
        account(limits().put("wifi_single_video_upload_limit", 1).put("non_wifi_single_video_upload_limit", 1)
                .put("wifi_daily_upload_limit", 2).put("non_wifi_daily_upload_limit", 2));
        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        settle();
        row("BIG", 4, now(), 2 * MB, 0);
        // GONE's clip is deleted below; BUSY and DONE carry flow status 8 and 9.
        row("GONE", 4, now(), 100, 0);
        new File(dir("GONE"), "clip.mp4").delete();
        row("BUSY", 8, now(), 100, 0);
        row("DONE", 9, now(), 100, 0);
        GameRecordInfo novideo = row("NOVIDEO", 4, now(), 100, 0);
        // Stored again under the same round id, now with an empty video list.
        novideo.setGameVideoInfoList(new ArrayList<>());
        dao().insertOrUpdate(novideo);
        row("SMALL", 4, now(), 100, 0);
        AwesomeRecordManager manager = AwesomeRecordManager.getInstance(app);
        List<Integer> codes = new ArrayList<>();
        // Records 0 or the error code in call order; refusals come back before tryUploadVideo
        // returns, since the list is checked right after the calls.
        UploadUtil.UploadListener listener = new UploadUtil.UploadListener() {
            @Override
            public void onSuccess(String cosPath) {
                codes.add(0);
            }

            @Override
            public void onFailed(int errCode, String msg) {
                codes.add(errCode);
            }
        };

        network(ConnectivityManager.TYPE_MOBILE);
        for (String id : new String[] {"NONE", "BIG", "GONE", "BUSY", "DONE", "NOVIDEO"}) {
            manager.tryUploadVideo(id, listener);
        }
        // In order: NONE has no row (-2), BIG exceeds 1 MB (-4), GONE's clip is missing (-5), BUSY
        // gets -6, DONE gets -7, NOVIDEO has no video (-3).
        assertEquals(List.of(-2, -4, -5, -6, -7, -3), codes);
        // Too big for mobile data it waits; too big for Wi-Fi it is deleted.
        assertEquals(4, dao().selectByRoundId("BIG").getFlowStatus());
        assertNull(dao().selectByRoundId("GONE"));
        assertNull(dao().selectByRoundId("NOVIDEO"));
        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the 2 MB row is still over the 1 MB limit: it is refused with -4 again and its
        // row deleted.
        manager.tryUploadVideo("BIG", listener);
        assertNull(dao().selectByRoundId("BIG"));
        // Past today's upload cap.
        AwesomeSpManager.getInstance(app).saveTodayUploadSize(3 * MB);
        // 3 MB uploaded today is over the 2 MB daily limit, so SMALL is refused with -4 on Wi-Fi
        // and on mobile data and keeps flow status 4.
        manager.tryUploadVideo("SMALL", listener);
        network(ConnectivityManager.TYPE_MOBILE);
        manager.tryUploadVideo("SMALL", listener);
        assertEquals(List.of(-2, -4, -5, -6, -7, -3, -4, -4, -4), codes);
        // Each refusal is also reported: OpId 13 and 16 for BIG, 12 and 13 for SMALL, 4 for NONE
        // and GONE.
        waitFor("refusals reported", () -> reports(13, "BIG").size() == 1 && reports(16, "BIG").size() == 1
                && reports(12, "SMALL").size() == 1 && reports(13, "SMALL").size() == 1 && reports(4, "NONE").size() == 1
                && reports(4, "GONE").size() == 1);
        assertEquals(5, reports(16, "BIG").get(0).getInt("ErrorCode"));
        assertEquals(6, reports(12, "SMALL").get(0).getInt("ErrorCode"));
        assertEquals(-1, reports(4, "GONE").get(0).getInt("ErrorCode"));
        assertEquals(4, dao().selectByRoundId("SMALL").getFlowStatus());
    }

    @Test
    public void storageCapsDeleteTheLowestScoredKeptRoundsFirst() throws Exception {
        // Both storage caps at 1 MB.
        account(limits().put("daily_storage_limit", 1).put("total_storage_limit", 1));
        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        settle();
        // Three kept rows of 600 KB each, scored 10, 50 and 90.
        row("LOW", 5, now(), 600 * 1024, 10);
        row("MID", 5, now(), 600 * 1024, 50);
        row("HIGH", 5, now(), 600 * 1024, 90);
        AwesomeSpManager counters = AwesomeSpManager.getInstance(app);
        counters.getTodayRecordSize();
        // Today's recorded total set to 1536 KB, above the 1 MB daily cap.
        counters.saveTodayRecordSize(1536 * 1024);

        record("NEW", 1);
        waitFor("new round in", () -> reports(8, "NEW").size() == 1);
        // Today's 1.5 MB is over its 1 MB cap: the lowest score goes. All kept rounds together are
        // over their 1 MB cap: the next lowest goes.
        assertNull(dao().selectByRoundId("LOW"));
        // Once LOW is gone, MID and HIGH make 1200 KB, still over 1024 KB, so MID goes; HIGH's 600
        // KB alone fits.
        assertNull(dao().selectByRoundId("MID"));
        assertFalse(dir("MID").exists());
        assertEquals(5, dao().selectByRoundId("HIGH").getFlowStatus());
        // 936 KB is 1536 KB less LOW's 600 KB.
        assertEquals(936 * 1024, counters.getTodayRecordSize());
    }

    @Test
    public void roundsExpireAfterSevenDaysWaitingForUploadAndThreeOtherwise() throws Exception {
        // Status 4 at 8 days and status 5 at 4 days expire; status 8 at 6 days survives, so it
        // falls under the seven-day rule, and status 5 at 2 days is inside three days.
        row("WAIT8", 4, now() - 8 * DAY, 100, 0);
        row("WAIT6", 8, now() - 6 * DAY, 100, 0);
        row("KEPT4", 5, now() - 4 * DAY, 100, 0);
        row("KEPT2", 5, now() - 2 * DAY, 100, 0);
        // Recording is off for this account, so only the expiry runs.
        assertEquals(WXGameLive.WX_AWESOME_UNSUPPORT_NOT_ENABLE, checkAwesomeSupport());
        assertNull(dao().selectByRoundId("WAIT8"));
        assertFalse(dir("WAIT8").exists());
        assertNull(dao().selectByRoundId("KEPT4"));
        assertEquals(2, dao().queryAll().size());
        // Only the expired waiting round is reported with OpId 14; the expired kept round is
        // removed without a report.
        waitFor("expiry reported", () -> reports(14, "WAIT8").size() == 1);
        assertTrue(reports(14, "KEPT4").isEmpty());
    }

    @Test
    public void switchingToWifiSendsTheWaitingVideos() throws Exception {
        account(limits());
        // Mobile data is active from the start, so the first broadcast does not send the waiting
        // row.
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        // The OpId 10 report shows the check's own work is done before the row is added.
        waitFor("support report", () -> reports(10, null).size() == 1);
        settle();
        row("WAIT", 4, now(), 100, 0);
        // A broadcast while still on mobile data leaves the row at status 4.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals(4, dao().selectByRoundId("WAIT").getFlowStatus());

        network(ConnectivityManager.TYPE_WIFI);
        // Now on Wi-Fi, the same broadcast sends the row's video and removes the row.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("waiting video in", () -> reports(8, "WAIT").size() == 1 && dao().selectByRoundId("WAIT") == null);
    }

    @Test
    public void yesterdaysUploadTotalDoesNotCountAgainstTodaysCap() throws Exception {
        account(limits().put("wifi_daily_upload_limit", 1).put("non_wifi_daily_upload_limit", 1));
        // Counters written as if left yesterday: the date key one day back, 100 MB uploaded and
        // recorded; commit writes them before the check reads them.
        app.getSharedPreferences("wx_game", Context.MODE_PRIVATE).edit()
                .putString(AwesomeSpManager.TODAY_DATE_KEY, Utils.getDateStr(now() - DAY))
                .putLong(AwesomeSpManager.TODAY_UPLOAD_SIZE_KEY, 100 * MB)
                .putLong(AwesomeSpManager.TODAY_RECORD_SIZE_KEY, 100 * MB).commit();
        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        settle();

        record("TODAY", 1);
        waitFor("video in", () -> reports(8, "TODAY").size() == 1);
        // No OpId 13 refusal, and today's upload counter holds only this clip: yesterday's 100 MB
        // was not carried over.
        assertTrue(reports(13, "TODAY").isEmpty());
        byte[] clip = server.stored(bodies("reportvideoupload", "TODAY").get(0).getString("video_cos_path"));
        assertEquals(clip.length, AwesomeSpManager.getInstance(app).getTodayUploadSize());
    }

    @Test
    public void aReportResentAfterTheStatusQueryCarriesTheStoredEventAddress() throws Exception {
        account(limits());
        CompletableFuture<String> uploaded = new CompletableFuture<>();
        // Uploads an event file first to get a real stored address for the row.
        new UploadUtil().upload(app, APPID, "", 2, "{\"round_start_time\":1}\n{\"event_id\":3}\n", new UploadUtil.UploadListener() {
            @Override
            public void onSuccess(String cosPath) {
                uploaded.complete(cosPath);
            }

            @Override
            public void onFailed(int errCode, String msg) {
                uploaded.completeExceptionally(new AssertionError(msg));
            }
        });
        String events = uploaded.get(10, TimeUnit.SECONDS);
        // A row at flow status 3 that already has the event address.
        GameRecordInfo info = row("AGAIN", 3, now(), 100, 0);
        info.setEventCosPath(events);
        dao().insertOrUpdate(info);
        server.setVerdict("AGAIN", 5, 0);

        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        waitFor("retries spent", () -> reports(3, "AGAIN").size() == 1);
        List<JSONObject> resent = bodies("reporteventupload", "AGAIN");
        // Five reports, each carrying the address uploaded above.
        assertEquals(5, resent.size());
        for (JSONObject body : resent) {
            assertEquals(events, body.optString("event_cos_path"));
        }
        assertEquals(5, dao().selectByRoundId("AGAIN").getFlowStatus());
    }

    private static long pendingUploadTimers() {
        // Counts upload threads in a timed wait, taken as a sign that a task is waiting on the
        // interval timer.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Upload_Awesome_Video") && t.getState() == Thread.State.TIMED_WAITING).count();
    }

    @Test
    public void theUploadQueueKeepsGoingAfterItsFirstChainDrains() throws Exception {
        account(limits());
        assertEquals(WXGameLive.WX_AWESOME_SUPPORT, checkAwesomeSupport());
        settle();
        row("FIRST", 4, now(), 100, 0);
        row("SECOND", 4, now(), 100, 0);
        row("THIRD", 4, now(), 100, 0);
        VideoUploadManager uploads = VideoUploadManager.getInstance(app);
        // A one-item chain, left to finish completely before more tasks arrive.
        uploads.addTasks(new ArrayList<>(List.of("FIRST")));
        waitFor("first chain drained", () -> dao().selectByRoundId("FIRST") == null);

        // Baseline, so only timers started by the next calls count.
        long before = pendingUploadTimers();
        uploads.addTasks(new ArrayList<>(List.of("SECOND")));
        uploads.addTasks(new ArrayList<>(List.of("THIRD")));
        // SECOND goes up at once; THIRD waits its interval on a timer.
        waitFor("third scheduled", () -> pendingUploadTimers() > before);
        waitFor("second in", () -> dao().selectByRoundId("SECOND") == null);
        // THIRD is still waiting at status 4 when SECOND is done.
        assertEquals(4, dao().selectByRoundId("THIRD").getFlowStatus());
    }

    private static String today() {
        // Wall-clock date as yyyyMMdd, the form of log_time and of the day in the log file names.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    @Test
    public void theSupportReplyAsksForTheDaysLogAndItGoesUp() throws Exception {
        // A whitelisted account asking for today's log, with no awesome_config.
        server.setAccount(APPID, new JSONObject().put("is_whitelist", true)
                .put("comm_extra_info", new JSONObject().put("is_upload_log", true).put("log_time", today())));
        assertEquals(WXGameLive.LIVE_ONLY_SUPPORT_LIVE, checkSupport());
        GameLogDbDao logs = GameLogDbDao.getInstance(app);
        waitFor("log uploaded", () -> logs.selectByLogTime(today()) != null && logs.selectByLogTime(today()).getUploadStatus() == 2);
        String log = new String(server.stored(logs.selectByLogTime(today()).getLogCosPath()), StandardCharsets.UTF_8);
        // The stored log holds the userInfo line written during the check, with USER in full.
        assertTrue(log, log.contains("D/WXGameLive: userInfo: " + USER));
        waitFor("log report", () -> reports(100, null).size() == 1);
        // ExtInfo carries USER's game_user_id.
        assertEquals("{\"GameUserId\":\"u1\"}", reports(100, null).get(0).getString("ExtInfo"));
    }

    private static GameLogInfo log(String day, int status, int retries) {
        GameLogInfo info = new GameLogInfo();
        info.setLogTime(day);
        info.setUploadStatus(status);
        info.setRetryTimes(retries);
        return info;
    }

    @Test
    public void theLogCheckRetriesUnfinishedUploadsAndDropsSpentOrDoneOnes() throws Exception {
        // Day logs live under wxgamelive/xlog as WXGameLive_<yyyyMMdd>.xlog.
        File dir = new File(app.getExternalFilesDir(null), "wxgamelive/xlog");
        dir.mkdirs();
        Files.write(new File(dir, "WXGameLive_20261201.xlog").toPath(), "first day\n".getBytes(StandardCharsets.UTF_8));
        // A folder where the day's file should be: its upload fails.
        new File(dir, "WXGameLive_20261202.xlog").mkdirs();
        GameLogDbDao logs = GameLogDbDao.getInstance(app);
        // Day rows as status and retries: 01 at 3 and 1 with a file, 02 at 1 and 2 with a folder,
        // 03 at 3 and 4, 04 at 2 and 0, 05 at 3 and 0 with no file.
        logs.insertOrUpdate(log("20261201", 3, 1));
        logs.insertOrUpdate(log("20261202", 1, 2));
        logs.insertOrUpdate(log("20261203", 3, 4));
        logs.insertOrUpdate(log("20261204", 2, 0));
        logs.insertOrUpdate(log("20261205", 3, 0));
        server.setAccount(APPID, new JSONObject().put("is_whitelist", true)
                .put("comm_extra_info", new JSONObject().put("is_allow_log_check", true)));

        assertEquals(WXGameLive.LIVE_ONLY_SUPPORT_LIVE, checkSupport());
        // 01 uploads and reaches status 2 with 2 retries; 02 fails into status 3 with 3; 03, with
        // 4 retries spent, and 04, already at status 2, are removed.
        waitFor("retries done", () -> logs.selectByLogTime("20261201").getUploadStatus() == 2
                && logs.selectByLogTime("20261202").getUploadStatus() == 3 && reports(100, null).size() == 3);
        assertEquals(2, logs.selectByLogTime("20261201").getRetryTimes());
        assertEquals("first day\n", new String(server.stored(logs.selectByLogTime("20261201").getLogCosPath()), StandardCharsets.UTF_8));
        assertEquals(3, logs.selectByLogTime("20261202").getRetryTimes());
        assertNull(logs.selectByLogTime("20261203"));
        assertNull(logs.selectByLogTime("20261204"));
        // Its file is gone: reported, the attempt counted.
        assertEquals(1, logs.selectByLogTime("20261205").getRetryTimes());
        List<Integer> codes = new ArrayList<>();
        for (JSONObject report : reports(100, null)) {
            codes.add(report.getInt("ErrorCode"));
        }
        // Sorted because the three reports can arrive in any order.
        codes.sort(null);
        assertEquals(List.of(-100, 0, 1), codes);
    }
}
