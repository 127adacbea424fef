package com.tencent.wx.gamelive.awesome.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tencent.wx.gamelive.awesome.bean.WxGameRoundInfo;
import com.tencent.wx.gamelive.awesome.bean.WxGameUserInfo;
import com.tencent.wx.gamelive.util.UploadUtil;

import gameliveserver.GameLiveServer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CgiRoundTripTest {
    private GameLiveServer server;
    private final WxGameUserInfo user = new WxGameUserInfo("{\"appid\":\"wxgame1\",\"openid\":\"o1\",\"game_user_id\":\"u1\"}");

    @Before
    public void setUp() throws Exception {
        server = GameLiveServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String upload(String content) throws Exception {
        CompletableFuture<String> path = new CompletableFuture<>();
        new UploadUtil().upload(RuntimeEnvironment.getApplication(), user.appid, "", 2, content, new UploadUtil.UploadListener() {
            @Override
            public void onSuccess(String cosPath) {
                path.complete(cosPath);
            }

            @Override
            public void onFailed(int errCode, String msg) {
                path.completeExceptionally(new AssertionError(errCode + " " + msg));
            }
        });
        return path.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void eventsThenVideoOfARound() throws Exception {
        String events = "{\"round_start_time\":1}\n{\"event_id\":3}\n{\"event_id\":4}\n";
        String eventPath = upload(events);
        assertArrayEquals(events.getBytes(StandardCharsets.UTF_8), server.stored(eventPath));

        CompletableFuture<WxGameRoundInfo> verdict = new CompletableFuture<>();
        new CgiReportEventUpload().reportEventUpload(user, new WxGameRoundInfo("R1", 1), eventPath, 5L,
                new CgiReportEventUpload.CgiReportEventUploadCallback() {
                    @Override
                    public void onFailed(String errMsg) {
                        verdict.completeExceptionally(new AssertionError(errMsg));
                    }

                    @Override
                    public void onSuccess(WxGameRoundInfo info, List<String> roundIdForVideoUpload) {
                        verdict.complete(info);
                    }
                });
        WxGameRoundInfo info = verdict.get(10, TimeUnit.SECONDS);
        assertEquals(3, info.round_status);
        assertEquals(2, info.score);

        String videoPath = upload("clip");
        CompletableFuture<Boolean> reported = new CompletableFuture<>();
        new CgiReportVideoUpload().reportVideoUpload(user, new WxGameRoundInfo("R1", 3), videoPath, "[]",
                new CgiReportVideoUpload.CgiReportVideoUploadCallback() {
                    @Override
                    public void onFailed(String errMsg) {
                        reported.completeExceptionally(new AssertionError(errMsg));
                    }

                    @Override
                    public void onSuccess() {
                        reported.complete(true);
                    }
                });
        reported.get(10, TimeUnit.SECONDS);

        CompletableFuture<List<WxGameRoundInfo>> status = new CompletableFuture<>();
        new CgiGetRoundStatus().getRoundStatus(user, Collections.singletonList(new WxGameRoundInfo("R1", 3, 2)),
                new CgiGetRoundStatus.CgiGetRoundStatusCallback() {
                    @Override
                    public void onFailed(String errMsg) {
                        status.completeExceptionally(new AssertionError(errMsg));
                    }

                    @Override
                    public void onSuccess(List<WxGameRoundInfo> roundInfoList) {
                        status.complete(roundInfoList);
                    }
                });
        assertEquals(2, status.get(10, TimeUnit.SECONDS).get(0).round_status);
    }
}
