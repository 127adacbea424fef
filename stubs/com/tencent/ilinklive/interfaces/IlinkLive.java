/*
 * Stand-in for the live SDK's IlinkLive instance (a binary library that cannot be had here). It
 * keeps the login state that authorization gives it and answers each page request through the
 * registered Callback, from the request and that state: requests other than the login ones
 * answer base_resp.ret -1 while not logged in. Media sent for the live stream is counted.
 */
package com.tencent.ilinklive.interfaces;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class IlinkLive {
    private final String appid;
    private final String token;
    private String finderHost;
    private boolean debugMode;
    private boolean inited;
    private boolean gameLiveApi;
    private boolean loggedIn;
    private Callback callback;
    public long sentAudioBytes;
    public long sentVideoBytes;

    public interface Callback {
        void onAutoLoginComplete(long appRequestId, int errorCode);

        void onThirdAppLoginComplete(long appRequestId, int errorCode);

        void onFinderInitComplete(long roomId, String jsonInitInfo);

        void onFinderLivePrepareComplete(long roomId, String jsonLiveInfo);

        void onFinderCreateLiveComplete(long roomId, String jsonLiveInfo);

        void onFinderJoinLiveComplete(long roomId, String jsonLiveInfo);

        void onFinderCloseLiveComplete(long roomId, String jsonCloseInfo);

        void onFinderSetAnchorStatusComplete(long roomId, String jsonSetAnchorStatusInfo);

        void onSendTransferRequestComplete(long roomId, String jsonSendTransferRequestInfo);

        void onRtmpUrlUpdateEvent(String rtmpUrl);

        void onLiveStartEvent();

        void onLiveStopEvent();

        void onUploadMediaFileProgress(long session, long progress, long max);

        void onUploadMediaFileComplete(long session, String jsonUploadFileResult);

        void onRequestUploadLogfilesEvent(byte[] uploadType);

        void onRtmpStateNotifyEvent(int state);

        void onVideoBitrateAdjustEvent(int newBitRate);

        void onVideoEncodeAdjustEvent(byte[] adjustInfo);

        void onRtmpReportDataEvent(byte[] data);

        void onAuthorizationExpiredEvent();

        void onJsAutoLoginComplete(long appRequestId, String jsonLoginComplete);

        void onJsThirdAppLoginComplete(long appRequestId, String jsonThirdAppLoginComplete);

        void onJsLogoutComplete(long appRequestId, String jsonLogoutComplete);

        void onJsSendAppRequestComplete(long appRequestId, String jsonSendAppRequestComplete);
    }

    public IlinkLive(String appid, String token) {
        this.appid = appid;
        this.token = token;
    }

    /**
     * finderHost is only kept so finderInit can echo it back. This stub makes no connection and
     * sends no live stream.
     */
    public void init(String finderHost, int r, int flags, boolean isDebugMode) {
        this.finderHost = finderHost;
        this.debugMode = isDebugMode;
        inited = true;
    }

    public void unInit() {
        inited = false;
        loggedIn = false;
    }

    public void onDestroy() {
        callback = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void useGameLiveApi(boolean use) {
        gameLiveApi = use;
    }

    public boolean jsLoginState() {
        return loggedIn;
    }

    /** Called by IlinkLiveImpl when the game finishes an authorization: 0 logs the user in. */
    public void authorize(int errCode, byte[] auth) {
        loggedIn = inited && errCode == 0 && auth != null;
    }

    /**
     * In this stub, media is only counted, never encoded or sent. sentAudioBytes grows by the
     * buffer's remaining bytes without moving its position.
     */
    public void sendAACAudioData(ByteBuffer data) {
        sentAudioBytes += data.remaining();
    }

    public void sendAudioData(ByteBuffer data) {
        sentAudioBytes += data.remaining();
    }

    public void sendH264VideoData(ByteBuffer data, boolean isKeyFrame, long timeStamp) {
        sentVideoBytes += data.remaining();
    }

    /**
     * The count comes from the dimensions alone, whatever pixelData holds. For example, 1280 by
     * 720 adds 1280 * 720 * 4 = 3,686,400.
     */
    public void sendRGBAVideoData(ByteBuffer pixelData, int width, int height, boolean isFrontCamera, int cameraOrientation) {
        sentVideoBytes += (long) width * height * 4;
    }

    public void jsAutoLogin(long id) {
        if (callback != null) {
            callback.onJsAutoLoginComplete(id, answer(null, null).toString());
        }
    }

    public void jsLogout(long id) {
        boolean wasLoggedIn = loggedIn;
        loggedIn = false;
        if (callback != null) {
            callback.onJsLogoutComplete(id, result(wasLoggedIn ? 0 : -1, null, null).toString());
        }
    }

    public void finderInit(long id) {
        if (callback != null) {
            callback.onFinderInitComplete(id, answer("finder_host", finderHost).toString());
        }
    }

    public void sendTransferRequest(long id, String param) {
        if (callback != null) {
            callback.onSendTransferRequestComplete(id, answer("req", param).toString());
        }
    }

    public void jsSendAppRequest(long id, String param) {
        if (callback != null) {
            callback.onJsSendAppRequestComplete(id, answer("req", param).toString());
        }
    }

    public void finderSetAnchorStatus(long id, String param) {
        if (callback != null) {
            callback.onFinderSetAnchorStatusComplete(id, answer("req", param).toString());
        }
    }

    /**
     * Nothing is uploaded here. When the user is logged in and the path is an existing file, one
     * progress call reports full length out of full length, and then the file's own file: URI
     * comes back as mediaUrl with ret 0.
     */
    public void uploadMediaFile(long id, String filePath) {
        if (callback == null) {
            return;
        }
        File file = new File(filePath);
        if (!loggedIn || !file.isFile()) {
            callback.onUploadMediaFileComplete(id, result(-1, "mediaUrl", "").toString());
            return;
        }
        callback.onUploadMediaFileProgress(id, file.length(), file.length());
        callback.onUploadMediaFileComplete(id, result(0, "mediaUrl", file.toURI().toString()).toString());
    }

    /** The page side of the SDK's bridge: WeixinJSBridge over the IlinkJSCore interface. */
    public byte[] getJsBridgeData() {
        String script = "(function(){if(window.WeixinJSBridge)return;var cbs={},seq=1;"
                + "window.WeixinJSBridge={invoke:function(name,param,cb){var id=seq++;cbs[id]=cb;"
                + "IlinkJSCore.invokeHandler(name,JSON.stringify(param||{}),id);},"
                + "invokeCallbackHandler:function(id,res){var cb=cbs[id];delete cbs[id];if(cb)cb(res);}};"
                + "document.dispatchEvent(new Event('WeixinJSBridgeReady'));})();";
        return script.getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject answer(String key, String value) {
        JSONObject json = result(loggedIn ? 0 : -1, key, value);
        try {
            json.put("appid", appid);
            json.put("is_debug", debugMode);
            json.put("game_live_api", gameLiveApi);
            if (loggedIn) {
                json.put("token", token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static JSONObject result(int ret, String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("base_resp", new JSONObject().put("ret", ret));
            if (key != null) {
                json.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
