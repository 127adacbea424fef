/*
 * Drives a game's live broadcast and highlight recording from one shared object. It checks device
 * and server support, hosts a live widget web view and an activity web view, captures game video
 * and audio, and pushes the encoded stream over RTMP. Both web views share one ilink SDK session,
 * which is created on the first view load and released only once neither view remains, with
 * mIsIlinkInited as the guard. A live session runs as SDK callbacks, then prepareRtmpPush,
 * RtmpPusher.startPublish, onConnectEvent(2) and startLive, after which encoded frames come back
 * through onSpsPpsData and onH264Data to the pusher. The mState field gates every path, and view
 * work is posted to the UI thread, so mContext must be an Activity before any view or live call.
 */
package com.tencent.wx.gamelive;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tencent.ilinklive.IlinkLiveCallback;
import com.tencent.ilinklive.IlinkLiveImpl;
import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;
import com.tencent.wx.gamelive.audio.AudioCapture;
import com.tencent.wx.gamelive.audio.AudioCollector;
import com.tencent.wx.gamelive.audio.HeadsetPlugObserver;
import com.tencent.wx.gamelive.audio.IPcmDataSink;
import com.tencent.wx.gamelive.awesome.AwesomeRecordManager;
import com.tencent.wx.gamelive.awesome.AwesomeReportUtil;
import com.tencent.wx.gamelive.awesome.NetWorkManager;
import com.tencent.wx.gamelive.awesome.WXGameDataCenter;
import com.tencent.wx.gamelive.awesome.bean.AwesomeConfigModel;
import com.tencent.wx.gamelive.awesome.bean.CgiDeviceInfo;
import com.tencent.wx.gamelive.awesome.cgi.CgiGetAwesomeConfig;
import com.tencent.wx.gamelive.codec.IH264DataSink;
import com.tencent.wx.gamelive.codec.TextureEncoder;
import com.tencent.wx.gamelive.codec.VideoEncoderCore;
import com.tencent.wx.gamelive.log.UploadLogManager;
import com.tencent.wx.gamelive.pusher.OnRtmpPushEvent;
import com.tencent.wx.gamelive.pusher.RtmpPusher;
import com.tencent.wx.gamelive.render.TextureRender;
import com.tencent.wx.gamelive.util.DeviceInfo;
import com.tencent.wx.gamelive.util.GameEngineUtils;
import com.tencent.wx.gamelive.util.NetworkUtil;
import com.tencent.wx.gamelive.util.PackageMgrHelper;
import com.tencent.wx.gamelive.util.Utils;
import com.tencent.wx.gamelive.view.ActivityControllerView;
import com.tencent.wx.gamelive.view.ActivityJsBridge;
import com.tencent.wx.gamelive.view.LiveControllerView;
import com.tencent.wx.gamelive.view.WxGameJsBridge;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives encoded H.264 from the VideoEncoderCore built in prepareEncoderInputSurface, mono PCM
 * from AudioCollector through setPcmDataSink, connection and bitrate events from RtmpPusher
 * through setOnRtmpPushEvent, and plug changes from HeadsetPlugObserver. Each of those
 * registrations passes this object, so these interface methods are called from the media and
 * network components rather than by the game.
 */
public class WXGameLive implements IH264DataSink, IPcmDataSink, OnRtmpPushEvent, HeadsetPlugObserver.HeadsetPlugListener {
    /**
     * Event string handed to the delegate's onExtraEvent once a highlight recording has fully
     * stopped and no restart is pending; stopRecording suppresses it when tryStartRecording is
     * set.
     */
    private static final String ON_AWESOME_STOPPED = "onAwesomeStopped";
    /**
     * Volatile so that the unsynchronized first check in sharedInstance never sees a reference to
     * a half-built object.
     */
    private static volatile WXGameLive mInstance = null;
    private static final int DEFAULT_VIDEO_FPS = 30;
    /**
     * Keyframe interval handed to TextureRender.start and VideoEncoderCore; setMediaFormat caps
     * caller values at MAX_GOP.
     */
    public static final int DEFAULT_GOP = 2;
    private static final int MAX_VIDEO_RESOLUTION = 1080;
    private static final int MAX_VIDEO_FPS = 60;
    /**
     * Bitrates in this class are held in kbps and multiplied by 1000 on the way to the render,
     * encoder and pusher, so this cap means 20,000,000 bit/s.
     */
    private static final int MAX_VIDEO_BITRATE = 20000;
    private static final int MAX_GOP = 20;
    private static final float MAX_GAME_MIX_FACTOR = 1.0f;
    /**
     * Length in milliseconds of the statistics window in onH264Data, and also the divisor for its
     * averages.
     */
    private static final int DATA_REPORT_INTERVAL = 5000;
    /**
     * These three statics accumulate per window in onH264Data and are reset each time the window
     * closes; mLastFpsTime is restarted by startLive.
     */
    private static int mFrameCount = 0;
    private static long mLastFpsTime = 0;
    private static int mByteSize = 0;
    /**
     * Raw H.264 dump, opened by startLive only when a file named debug exists in the external
     * files dir, written in onSpsPpsData and onH264Data, and closed by stopLive.
     */
    private OutputStream mH264File;
    /**
     * Created and registered in loadLiveWebView; unregistered and dropped when the widget is
     * closed through onRequestCloseWebView.
     */
    private HeadsetPlugObserver mHeadsetPlugObserver;

    /**
     * Live streaming moves STARTING → LIVING ↔ PAUSE → STOPPING → IDLE, and highlight recording
     * moves RECORDING → STOPPING → IDLE. LOGINED and LOGIN_FAILED are set only by onLoginComplete;
     * nothing in this class assigns INITED or STOPPED.
     */
    public enum LiveState {
        LIVE_STATE_IDLE,
        LIVE_STATE_INITED,
        LIVE_STATE_LOGINED,
        LIVE_STATE_LOGIN_FAILED,
        LIVE_STATE_STARTING,
        LIVE_STATE_LIVING,
        LIVE_STATE_RECORDING,
        LIVE_STATE_PAUSE,
        LIVE_STATE_STOPPING,
        LIVE_STATE_STOPPED,
    }

    /**
     * Double-checked locking: only the first callers contend for the class lock, and the inner
     * check stops two racing threads from each building an instance.
     */
    public static WXGameLive sharedInstance() {
        if (mInstance == null) {
            synchronized (WXGameLive.class) {
                if (mInstance == null) {
                    mInstance = new WXGameLive();
                }
                return mInstance;
            }
        }
        return mInstance;
    }

    /**
     * Replaces the shared state directly, skipping the teardown and timer resets that the other
     * transitions perform, so frame and capture gating follows whatever value is set here.
     */
    public void setmState(LiveState mState) {
        this.mState = mState;
    }

    static {
        // Runs once when the class is first loaded, before any instance exists; the xlog library
        // is loaded after the shared C++ runtime it is linked against.
        System.loadLibrary("c++_shared");
        System.loadLibrary("marsxlog");
    }

    /**
     * Engine type codes: GameEngineUtils.getActivity maps them to the host Activity, and
     * checkSupport also sends the value to the server.
     */
    public static final int GMAE_ENGINE_TYPE_UNITY = 0;
    public static final int GMAE_ENGINE_TYPE_COCOS = 1;
    public static final int GMAE_ENGINE_TYPE_UE = 2;

    /**
     * Sent as the content of applicationPause messages, as "0" from onResume and "1" from onPause.
     */
    private static final int GAME_STATE_FOREGROUD = 0;
    private static final int GAME_STATE_BACKGROUD = 1;


    /**
     * Results passed to ICheckSupportCallback: 0 means both features are allowed, 1 and 2 mean
     * only one of them, and negative values are failures.
     */
    public static final int LIVE_SUPPORT = 0;
    public static final int LIVE_UNSUPPORT_SDK_VERSION = -1;
    public static final int LIVE_UNSUPPORT_GL_VERSION = -2;
    public static final int LIVE_UNSUPPORT_WX_NOTFOUND = -3;
    public static final int LIVE_UNSUPPORT_WX_VERSION = -4;
    public static final int LIVE_UNSUPPORT_NOT_WHITELIST = -5;
    public static final int LIVE_UNSUPPORT_RESP_ERR = -6;
    public static final int LIVE_UNSUPPORT_JSON_INVALID = -7;
    public static final int LIVE_UNSUPPORT_NETWORK_ERR = -8;
    public static final int LIVE_ONLY_SUPPORT_LIVE = 1;
    public static final int LIVE_ONLY_SUPPORT_ACTIVITY = 2;


    /**
     * Results passed to ICheckAwesomeSupportCallback by checkAwesomeSupport; 0 means highlight
     * recording may be used.
     */
    public static final int WX_AWESOME_SUPPORT = 0;
    public static final int WX_AWESOME_UNSUPPORT_SDK_VERSION = -1;
    public static final int WX_AWESOME_UNSUPPORT_GL_VERSION = -2;
    public static final int WX_AWESOME_UNSUPPORT_WX_NOTFOUND = -3;
    public static final int WX_AWESOME_UNSUPPORT_WX_VERSION = -4;
    public static final int WX_AWESOME_UNSUPPORT_NOT_ENABLE = -5;
    public static final int WX_AWESOME_UNSUPPORT_RESP_ERR = -6;
    public static final int WX_AWESOME_UNSUPPORT_JSON_INVALID = -7;
    public static final int WX_AWESOME_UNSUPPORT_NETWORK_ERR = -8;

    public static final int GAME_WEBVIEW_TYPE_LIVE = 0;
    public static final int GAME_WEBVIEW_TYPE_ACTIVITY = 1;

    /**
     * Activity page address: taken from the server response or setActivityUrl, otherwise built
     * with the game app id when the activity view is first loaded.
     */
    private String mActivityUrl;
    /**
     * Raw text of the last support-check response, injected into the widget page as supportInfo
     * and returned by getServerConfigInfo; invokeActivityWebViewJs clears it when a message
     * mentions finishLive.
     */
    private String mCheckSupportInfo;
    private String mGameName;
    private String mGameAppId;
    private String mIlinkAppId;
    private String mLiveUrl;
    /**
     * True while the ilink SDK session exists; each load path creates it only when this is false,
     * and closing the last remaining view or onDestroy clears it.
     */
    private boolean mIsIlinkInited;
    /**
     * Set once the microphone permission is known granted; stop paths release AudioCollector focus
     * only when this is true, and muteMic does nothing without it.
     */
    private boolean mIsAudioRecordGranted;
    private boolean mIsMute;
    /**
     * Activity view geometry, filled from the server response and then overridden by any positive
     * argument to showActivityWebView.
     */
    private int activityX = 0;
    private int activityY = 0;
    private int activityWidth = 0;
    private int activityHeight = 0;
    /**
     * Set only by checkAwesomeSupport; every load path passes it to the ilink SDK's initXlog.
     */
    private boolean mTestEnv = false;

    /**
     * Null whenever no widget exists; most live-side methods and JS delivery return early on null.
     */
    private LiveControllerView mLiveControllerView;
    private ActivityControllerView mActivityWebView;

    private Context mContext;
    private LiveCallback mLiveCallback;
    private TextureRender mTextureRender;
    private AudioCapture mAudioCapture;
    private AudioCollector mAudioCollector;
    private RtmpPusher mRtmpPusher;
    private WxGameJsBridge mGameJsBridge;
    private WxGameJsBridge mActivityGameJsBridge;
    private ActivityJsBridge activityJsBridge;
    private ILiveEventDelegate mLiveEventDelegate;
    /**
     * Starts as null; every test here uses ==, so null simply matches no state and stopLive,
     * onDraw and the frame sinks treat it as not live.
     */
    private LiveState mState;
    /**
     * Size of the encoder input surface from prepareEncoderInputSurface, reported in data_report
     * messages.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Whether WxGameJsCoreEnv has been injected into the current widget page; page start and
     * widget close clear it.
     */
    private boolean mIsInjected;
    /**
     * Pending focus request from setWebViewFocusable, applied by onWindowFocusChanged once the
     * Activity regains window focus.
     */
    private boolean mWebViewRequestFocus;
    /* media params */
    private int mVideoResolution = 720;
    /**
     * Video bitrate in kbps; init resets it to 3000 and configGameVideoCaptureQuality or
     * setMediaFormat may change it before startLive.
     */
    private int mVideoBitrate = 2000;
    /**
     * Bitrate in kbps last requested by the pusher through onStreamPushEvent; 0 means none yet,
     * and startLive resets it so a previous session cannot trigger status 5.
     */
    private int mTargetVideoBitrate = 0;
    private int mVideoFps = DEFAULT_VIDEO_FPS;
    private int mGop = DEFAULT_GOP;
    private String mUserId;
    private float mGameMixFactor = 0.25f;
    /**
     * Software preprocessing mode for AudioCapture; 0 turns it off, stopLive and stopRecording
     * reset it to 0, and startLive applies it only when positive.
     */
    private int mAudioProcessFlag = 0;
    /**
     * Mode passed to AudioCollector.startAudio when the microphone is granted, whether in
     * startLive or in onRequestPermissionsResult.
     */
    private int mAudioProcessFlagHw = 7;
    private boolean mEnableInnerAudioRecord = false;
    private boolean mEnableInnerAudioAuth = false;
    private int mSampleRate = 16000;
    private TextureEncoder mVideoEncoder = null;
    private VideoEncoderCore mEncoderCore = null;
    /**
     * Read mode passed to TextureRender.start for live streaming; highlight recording passes -1
     * instead.
     */
    private int mReadFbo = 0;
    private boolean mSRGB = true;
    private boolean mVocalEnhance = false;
    /**
     * Stored so that a pusher created later by prepareRtmpPush receives the same setting; stopLive
     * clears it.
     */
    private String mExtraSettingParam;
    private boolean mSaveFrame;
    /**
     * Single slot for a message that arrived before any widget existed; a second early message
     * overwrites the first, and the slot is cleared once injected into the page.
     */
    private String mMsgFromWeChat;
    /**
     * Disconnects counted by onRtmpStateNotifyEvent. startLive sets it to -1 and each data report
     * sets it to 0, so the LiveCallback report shows 0 rather than a negative count.
     */
    private int mReconnectCount = -1;
    /**
     * Frame-gap statistics: the unsuffixed fields grow during a window in onH264Data, and the
     * Report copies hold the last closed window for data_report messages.
     */
    private long mMaxFrameInterval = 0L;
    private long mMaxFrameIntervalReport = 0L;
    private long mCurTimeStamp = 0L;
    private int mJitterCount;
    private int mJitterCountReport;
    private int mAvgFps;
    private int mAvgBitrate;
    /**
     * Set when a start request arrives while a recording is still stopping; onRecordStateChanged
     * then restarts with currentRoundId, and always clears this flag.
     */
    private boolean tryStartRecording = false;
    private String currentRoundId = "";
    /**
     * Makes initXLog run once; it stays false when no external files dir was available, so a later
     * call retries.
     */
    private boolean hasInitXlog = false;
    /**
     * 1 or 0, injected into the widget page as supportStartChannelLive the next time the
     * environment script is injected.
     */
    private int mSupportStartChannelLive = 0;

    /**
     * A value of -1 means the caller does not know the state, so it is read from the observer; if
     * no observer exists, -1 is sent as it is. The result reaches only the widget page, and
     * invokeJs drops it when there is no widget.
     */
    public void onNotifyHeadsetState(int value) {
        int state = value;
        if (state == -1) {
            if (mHeadsetPlugObserver != null) {
                state = mHeadsetPlugObserver.getHeadsetState();
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "headset_state");
            jsonObject.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("WXGameLive", "onHeadsetPlug: " + jsonObject.toString());
        invokeJs(jsonObject.toString());
    }


    @Override
    public void onHeadsetPlug(int headsetState) {
        // Called by HeadsetPlugObserver on each plug change.
        onNotifyHeadsetState(headsetState);
    }


    /**
     * Receives ilink SDK events for both web views. Handlers that touch views or the pusher post
     * to the UI thread through the host Activity, so mContext must be an Activity by the time the
     * SDK calls back.
     */
    private class LiveCallback implements IlinkLiveCallback {

        @Override
        public void onLoginComplete(int result, int code, String extInfo) {
            Log.d("WXGameLive", "onLoginComplete: " + result);
            // Result 0 means success; anything else sets the failure state and shows the code in
            // the toast. The toasts are shown on whichever thread the SDK calls from.
            if (result == 0) {
                Toast.makeText(mContext, "视频号登录成功！", Toast.LENGTH_LONG).show();
                mState = LiveState.LIVE_STATE_LOGINED;
            } else {
                Toast.makeText(mContext, "视频号登录失败" + result, Toast.LENGTH_LONG).show();
                mState = LiveState.LIVE_STATE_LOGIN_FAILED;
            }
        }

        @Override
        public void onLiveRtmpUrlUpdate(String rtmpUrl) {
            Log.d("WXGameLive", "IlinkLiveCallback: onLiveRtmpUrlUpdate: rtmpurl: " + rtmpUrl);
            // A new address is ignored while a push is starting or running, so an active pusher is
            // not replaced mid-stream.
            if (mState == LiveState.LIVE_STATE_STARTING || mState == LiveState.LIVE_STATE_LIVING) {
                return;
            }
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Builds a fresh pusher for the new address; publishing starts only later, in
                    // onLiveStart.
                    prepareRtmpPush(rtmpUrl);
                }
            });
        }

        @Override
        public void onLiveStart() {
            Log.d("WXGameLive", "IlinkLiveCallback: onLiveStart");
            // Publishing needs the pusher built by an earlier onLiveRtmpUrlUpdate; without one
            // nothing happens and the state stays as it was. STARTING then waits for
            // onConnectEvent(2), which calls startLive.
            if (mState == LiveState.LIVE_STATE_STARTING || mState == LiveState.LIVE_STATE_LIVING) {
                return;
            }
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRtmpPusher != null) {
                        mRtmpPusher.startPublish();
                        mState = LiveState.LIVE_STATE_STARTING;
                    }
                }
            });
        }

        @Override
        public void onPublishStop() {
            Log.d("WXGameLive", "IlinkLiveCallback: onPublishStop");
            // PAUSE makes onH264Data, onSpsPpsData and onDraw drop work; render and capture are
            // only paused, while the pusher is released outright, so resuming the push needs a new
            // address and pusher.
            mState = LiveState.LIVE_STATE_PAUSE;
            if (mAudioCapture != null) {
                mAudioCapture.pauseCapture();
            }
            if (mTextureRender != null) {
                mTextureRender.pause();
            }
            if (mRtmpPusher != null) {
                mRtmpPusher.uninit();
                mRtmpPusher = null;
            }
        }

        @Override
        public void onLiveStop() {
            Log.d("WXGameLive", "IlinkLiveCallback: onLiveStop");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hopped to the UI thread like the other view-affecting callbacks.
                    stopLive();

                }
            });
        }

        @Override
        public void onRequestHideWebView() {
            Log.d("WXGameLive", "IlinkLiveCallback: onRequestHideWebView");
            if (mLiveControllerView != null) {
                mLiveControllerView.hide(true);
            }

        }

        @Override
        public void onRequestCloseWebView() {
            Log.d("WXGameLive", "IlinkLiveCallback: onRequestCloseWebView");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A STARTING session has no render or capture yet, so only the pusher is
                    // released and the state goes straight to IDLE instead of through stopLive.
                    if (mState == LiveState.LIVE_STATE_LIVING) {
                        stopLive();
                    } else if (mState == LiveState.LIVE_STATE_STARTING) {
                        if (mRtmpPusher != null) {
                            mRtmpPusher.uninit();
                            mRtmpPusher = null;
                        }
                        mState = LiveState.LIVE_STATE_IDLE;
                    }

                    // The SDK session is shared with the activity view, so it is released only
                    // when that view is gone as well.
                    if (mActivityWebView == null) {
                        Log.i("WXGameLive", "IlinkLiveCallback: uninitLive");
                        IlinkLiveImpl.getInstance().uninitLive();
                        Log.i("WXGameLive", "IlinkLiveCallback: uninitLive ok");

                        mIsIlinkInited = false;
                        Log.appenderFlush(true);
                        mLiveCallback = null;
                    }
                    // The observer was registered only by loadLiveWebView, so closing the widget
                    // is where its receiver is removed.
                    if (mHeadsetPlugObserver != null) mHeadsetPlugObserver.unregisterHeadsetPlugReceiver();
                    mHeadsetPlugObserver = null;
                    if (mLiveEventDelegate != null) {
                        mLiveEventDelegate.onWebViewClosed();
                    }
                }
            });
            // Runs on the SDK's calling thread before the posted runnable above, so by the time
            // that runnable runs, mLiveControllerView is already null.
            if (mLiveControllerView != null) {
                mLiveControllerView.dismiss();
                mLiveControllerView = null;
            }
            // A later widget page must receive the environment script again.
            mIsInjected = false;

        }

        @Override
        public void onStartActivityForResult(Intent intent, int requestCode) {
            Log.i("WXGameLive", "IlinkLiveCallback: onStartActivityForResult");
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        }

        @Override
        public void onRequestPermission(String[] permissions, int reqCode) {
            Log.d("WXGameLive", "IlinkLiveCallback: onRequestPermission");
            // Only the first requested permission is passed on, and an empty array raises
            // ArrayIndexOutOfBoundsException; the request becomes a requestPermission message to
            // the game.
            requestPermissions(permissions[0], reqCode);
        }

        @Override
        public void onWebViewPageStarted(WebView webView, String url, Bitmap favicon) {
            // Each new page gets the environment script again on its first script request.
            mIsInjected = false;
        }

        @Override
        public void onWebViewPageFinished() {
            if (mLiveControllerView == null) {
                return;
            }
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bridge script is evaluated after load so that WxGameJsCoreBridge exists
                    // for later invokeJs and callbackToJs calls, which check for it with typeof.
                    String js_bridge = mGameJsBridge.getJsbridgeScript("wxgame_bridge.js");
                    if (mLiveControllerView.getWebView() != null) {
                        //通过js引入js文件
                        Log.i("WXGameLive", "onWebViewPageFinished");
                        mLiveControllerView.getWebView().evaluateJavascript(js_bridge, null);
                    }
                    if (mLiveEventDelegate != null) {
                        mLiveEventDelegate.onWebViewLoaded();
                    }

                    // The page gets the current headset state right away instead of waiting for
                    // the next plug change.
                    int headsetState = mHeadsetPlugObserver.getHeadsetState();
                    onNotifyHeadsetState(headsetState);
                }
            });
        }

        @Override
        public void onShouldInterceptRequest(final WebView webView, WebResourceRequest request) {
            // The first request for a URL ending in js triggers the injection, so WxGameJsCoreEnv
            // is defined early in page loading; the requesting thread only posts the work.
            if (webView != null && !mIsInjected && request.getUrl().toString().endsWith("js")) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Real metrics include system bar areas, so windowWidth and windowHeight
                        // give the full display size.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        WindowManager wm = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
                        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
                        // Without this, String.valueOf would turn a null message into the literal
                        // text null in the page.
                        if (mMsgFromWeChat == null) mMsgFromWeChat = "";

                        // 字符串值以转义后的JS字面量注入，避免引号等字符破坏脚本
                        final String script = String.format("const WxGameJsCoreEnv={};" +
                                "WxGameJsCoreEnv.gameAppID=%s;" +
                                "WxGameJsCoreEnv.gameAppName=%s;" +
                                "WxGameJsCoreEnv.userId=%s;" +
                                "WxGameJsCoreEnv.windowWidth=%d;" +
                                "WxGameJsCoreEnv.windowHeight=%d;" +
                                "WxGameJsCoreEnv.supportInfo=%s;" +
                                "WxGameJsCoreEnv.msgFromWeChat=%s;" +
                                "WxGameJsCoreEnv.sdkVersion='%s';"+
                                "WxGameJsCoreEnv.supportStartChannelLive=%d",
                                JSONObject.quote(String.valueOf(mGameAppId)),
                                JSONObject.quote(String.valueOf(mGameName)),
                                JSONObject.quote(String.valueOf(mUserId)),
                                displayMetrics.widthPixels, displayMetrics.heightPixels,
                                JSONObject.quote(String.valueOf(mCheckSupportInfo)),
                                JSONObject.quote(String.valueOf(mMsgFromWeChat)),
                                getVersion(), mSupportStartChannelLive);
                        // Each string field goes through JSONObject.quote, for example a name
                        // containing a quote becomes a properly escaped literal; the two numbers
                        // and the version are inserted as they are.
                        Log.i("WXGameLive", "evaluateJavascript:" + script);
                        webView.evaluateJavascript(script, null);
                        // The buffered message is delivered once only: it is cleared after
                        // injection, and a reload before a new message sends an empty string.
                        mIsInjected = true;
                        mMsgFromWeChat = null;
                    }
                });
            }
        }

        @Override
        public void onAuthorizationExpiredEvent() {
            // Stops on the SDK's calling thread, unlike onLiveStop, which hops to the UI thread
            // first.
            WXGameLive.this.stopLive();
        }

        @Override
        public void requireAuthorize(long taskId) {
            // The host is expected to answer by calling authorizeFinish with the same taskId.
            if (mLiveEventDelegate != null) {
                mLiveEventDelegate.onRequireAuthorize(taskId);
            }
        }

        @Override
        public void onVideoBitrateAdjustEvent(int bitRate) {
            if (mVideoEncoder != null) {
                // Only the texture encoder is changed here; the value is passed on unchanged,
                // whereas onStreamPushEvent also updates TextureRender.
                mVideoEncoder.changeBitrate(bitRate);
            }
        }

        @Override
        public void onRtmpStateNotifyEvent(int state) {
            // Without an encoder there is nothing to refresh, and the disconnect is then not
            // counted either.
            if (mVideoEncoder == null) {
                return;
            }
            if (state == 0) //disconnected
            {
                if (mVideoEncoder != null) {
                    mVideoEncoder.requestKeyframe(true);
                }
                mReconnectCount++;
            }
        }

        @Override
        public void onVideoEncodeAdjustEvent(String str) {
            Log.d("WXGameLive", "==onVideoEncodeAdjustEvent: " + str);
            try {
                JSONObject parser = new JSONObject(str);
                // getBoolean throws when force_keyframe is missing; the catch then ends the event
                // with no keyframe request.
                boolean requestKeyframe = parser.getBoolean("force_keyframe");
                if (requestKeyframe && mVideoEncoder != null) {
                    mVideoEncoder.requestKeyframe(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRtmpReportDataEvent(String str) {
            // Reports reach the widget only while LIVING, so paused or stopping sessions send
            // nothing.
            if (mState != LiveState.LIVE_STATE_LIVING) {
                return;
            }
            try {
                JSONObject parser = new JSONObject(str);
                parser.put("type", "data_report");
                parser.put("avg_bitrate", mAvgBitrate);
                parser.put("avg_fps", mAvgFps);
                parser.put("jitter_count", mJitterCountReport);
                parser.put("max_frame_interval", mMaxFrameIntervalReport);
                // The -1 set by startLive reads as 0 here.
                parser.put("reconnect_count", mReconnectCount < 0 ? 0 : mReconnectCount);
                parser.put("gop", mGop);
                parser.put("video_width", mVideoWidth);
                parser.put("video_height", mVideoHeight);
                Log.d("WXGameLive", "onRtmpReportDataEvent: " + parser.toString());
                invokeJs(parser.toString());

                // Counting restarts so that each report covers only disconnects since the previous
                // one.
                mReconnectCount = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUploadLogComplete(int result) {

        }
    }

    public void setILiveEventDelegate(ILiveEventDelegate delegate) {
        // The delegate receives UI-level events (toasts, live start and stop, web view load and
        // close, authorization, URLs, extra events); every call site checks it for null first.
        mLiveEventDelegate = delegate;
    }

    public ILiveEventDelegate getILiveEventDelegate() {
        Log.i("WXGameLive", "getILiveEventDelegate : " + mLiveEventDelegate);
        return mLiveEventDelegate;
    }

    /* 录音权限请求码 */
    private static final int REQUEST_AUDIO_RECORD = 1001;

    private void registerBuglySdk() {

        // Without a context nothing can be stored, so the call is skipped.
        if (this.mContext == null) {
            return;
        }

        SharedPreferences sp = this.mContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        // The SDK version is stored under a fixed key in a private preferences file and written
        // only when it differs, so a repeat call with the same version does only a read; the
        // "----" default matches no real version, so a first run always writes.
        if (sp.getString("02d4257c3a", "----").equals(getVersion())) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("02d4257c3a", getVersion());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /*
     * gameName: 游戏名称
     * gameAppId: 游戏具体的appId
     * ilinkAppId: 接入视频号平台后，平台为开发者的游戏申请的ilink appId
     */
    public void init(String gameName, String gameAppId, String ilinkAppId) {
        Log.d("WXGameLive", "gameName: " + gameName + "  gameAppId: " + gameAppId + " sdk Version: " + getVersion());
        mGameName = gameName;
        mGameAppId = gameAppId;
        mIlinkAppId = ilinkAppId;

        // Resets media settings to 720, 3000 kbps, 30 fps and the default GOP, overriding the 2000
        // kbps field default and any earlier setMediaFormat or quality preset.
        mVideoResolution = 720;
        mVideoBitrate = 3000;
        mVideoFps = DEFAULT_VIDEO_FPS;
        mGop = DEFAULT_GOP;

    }


    /*
     * userInfo: 测试环境和线上环境视频号提供的一系列信息
     * context: 游戏界面的Context
     * testEnv: 是否使用测试环境
     * gameEngineType: 游戏的引擎类型
     *
     */
    public void checkSupport(String userInfo, Context context, boolean testEnv, int gameEngineType, ICheckSupportCallback callback) {
        // The context must be set before initXLog, which reads its external files dir; it is also
        // the context later used for views and threads.
        mContext = context;
        registerBuglySdk();

        initXLog(testEnv);

        WXGameDataCenter.getInstance().setUserInfo(userInfo);
        Log.d("WXGameLive", "userInfo: " + userInfo);

        // Starts as the pessimistic result; only the companion app check below can turn it into
        // LIVE_SUPPORT.
        int support = LIVE_UNSUPPORT_SDK_VERSION;
        String msg = "System Version does not support!";

        // Live support needs Android 7.0 (API 24) or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            support = LIVE_UNSUPPORT_SDK_VERSION;
        } else {
            String versionName = PackageMgrHelper.getAppVersion(mContext, "com.tencent.mm");
            if (versionName != null) {
                /* 微信版本大于7.0.15 才支持 */
                String[] version_nums = versionName.split("\\.");
                int version_bit1 = Integer.parseInt(version_nums[0]);
                int version_bit2 = Integer.parseInt(version_nums[1]);
                int version_bit3 = Integer.parseInt(version_nums[2]);
                if (version_bit1 < 7 || (version_bit1 == 7 && version_bit2 == 0 && version_bit3 <= 15)) {
                    support = LIVE_UNSUPPORT_WX_VERSION;
                    msg = "WeChat Version does not support!";
                } else {
                    support = LIVE_SUPPORT;
                    msg = "";
                }
            } else {
                support = LIVE_UNSUPPORT_WX_NOTFOUND;
                msg = "WeChat is not installed!";
            }
        }

        //SDK and WX version check.
        if (support != LIVE_SUPPORT) {
            // These early failures call back synchronously on the calling thread, while network
            // results are posted to the main thread.
            callback.onResult(support, msg);
            return;
        }


        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Shifting by 20 turns bytes into MiB, for example 4,294,967,296 bytes → 4096.
        long memSize = memoryInfo.totalMem >> 20;
        try {
            // Both renderer and openid are required. If openid is missing, getString throws after
            // renderer was read, so renderer stays in the userInfo that is sent and setRenderer is
            // skipped; on any parse failure the original userInfo is sent as it is.
            JSONObject json = new JSONObject(userInfo);
            String renderer = json.getString("renderer");
            mUserId = json.getString("openid");
            json.remove("renderer");
            userInfo = json.toString();

            TextureRender.setRenderer(renderer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String usrGameAppInfo = String.format("{\"device_name\":\"%s\",\"os_version\":\"Android%s\",\"hardware\":\"%s\",\"mem\":%d,\"renderer\":\"%s\",\"brand\":\"%s\"}",
                DeviceInfo.getDeviceModel(), Build.VERSION.RELEASE, Build.HARDWARE, memSize, TextureRender.getRenderer(), DeviceInfo.getDeviceBrand());

        Log.d("WXGameLive", "deviceInfo: " + usrGameAppInfo);

        // Asynchronous: both outcomes are posted to the main thread, so the callback never runs
        // before this method returns.
        NetworkUtil.checkUserLiveStatus(new NetworkUtil.NetworkCallback() {
            @Override
            public void onFailure() {
                Log.d("WXGameLive", "onFailure");
                WXGameLive.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(LIVE_UNSUPPORT_NETWORK_ERR, "Network/Server error!");
                    }
                });
            }

            @Override
            public void onResponse(String resp) {
                Log.d("WXGameLive", "onResponse resp: " + resp);
                int check = LIVE_SUPPORT;
                String msg = "";
                // The response is stored before parsing, so getServerConfigInfo returns it even
                // for error codes or malformed JSON.
                mCheckSupportInfo = resp;
                try {

                    JSONObject json = new JSONObject(resp);
                    int errcode = json.getInt("errcode");
                    if (errcode == 0) {
                        boolean isWhiteList = json.getJSONObject("data").optBoolean("is_whitelist", false);
                        JSONObject infoObj = json.getJSONObject("data").optJSONObject("comm_extra_info");
                        UploadLogManager checker = UploadLogManager.getInstance(WXGameLive.this.mContext);
                        // is_upload_log wins over is_allow_log_check; without log_time, today's
                        // date in yyyyMMdd form is uploaded.
                        if (infoObj != null) {
                            boolean is_upload_log = infoObj.optBoolean("is_upload_log", false);
                            if (is_upload_log) {
                                String log_time = infoObj.optString("log_time", new SimpleDateFormat("yyyyMMdd").format(new Date().getTime()));
                                checker.uploadLog(log_time);
                            } else {
                                boolean is_check = infoObj.optBoolean("is_allow_log_check", false);
                                if (is_check) {
                                    checker.checkLogUploadStatus();
                                }
                            }
                        }
                        boolean isActivityWhiteList = json.getJSONObject("data").optBoolean("is_activity_whitelist", false);

                        Log.i("WXGameLive", "testEnv: " + testEnv);
                        String widgetUrl = "", activityUrl = "";

                        // The test environment reads the keys with the test_version infix and the
                        // release environment reads the plain keys; missing keys give "" for URLs
                        // and 0 for geometry.
                        if (testEnv) {
                            widgetUrl = json.getJSONObject("data").optString("widget_test_version_url");
                            activityUrl = json.getJSONObject("data").optString("activity_test_version_url");
                            activityX = json.getJSONObject("data").optInt("activity_test_version_x", 0);
                            activityY = json.getJSONObject("data").optInt("activity_test_version_y", 0);
                            activityWidth = json.getJSONObject("data").optInt("activity_test_version_width", 0);
                            activityHeight = json.getJSONObject("data").optInt("activity_test_version_height", 0);
                        } else {
                            widgetUrl = json.getJSONObject("data").optString("widget_url");
                            activityUrl = json.getJSONObject("data").optString("activity_url");
                            activityX = json.getJSONObject("data").optInt("activity_x", 0);
                            activityY = json.getJSONObject("data").optInt("activity_y", 0);
                            activityWidth = json.getJSONObject("data").optInt("activity_width", 0);
                            activityHeight = json.getJSONObject("data").optInt("activity_height", 0);
                        }

                        if (widgetUrl.length() > 8) {
                            mLiveUrl = widgetUrl;
                        }

                        if (activityUrl.length() > 8) {
                            mActivityUrl = activityUrl;
                        }


                        // Widget whitelist and activity whitelist: both give 0, only the widget
                        // gives 1, only the activity gives 2, neither gives -5.
                        if (isWhiteList) {
                            if (isActivityWhiteList) {
                                check = LIVE_SUPPORT;
                            } else {
                                check = LIVE_ONLY_SUPPORT_LIVE;
                            }
                        } else {
                            if (isActivityWhiteList) {
                                check = LIVE_ONLY_SUPPORT_ACTIVITY;
                            } else {
                                check = LIVE_UNSUPPORT_NOT_WHITELIST;
                                msg = "Not in whitelist!";
                            }
                        }
                    } else {
                        check = LIVE_UNSUPPORT_RESP_ERR;
                        msg = "Respond is invalid!";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    check = LIVE_UNSUPPORT_JSON_INVALID;
                    msg = "Json format is invalid!";
                }
                // Copied into locals that are not reassigned so that the anonymous Runnable can
                // capture them.
                int resultCheck = check;
                String resultMsg = msg;
                WXGameLive.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(resultCheck, resultMsg);
                    }
                });
            }
        }, userInfo, usrGameAppInfo, testEnv, gameEngineType);
    }

    public void checkSupport(String userInfo, int gameEngineType, boolean testEnv, int displayType, ICheckSupportCallback callback) {
        // The fourth argument goes into the slot that the main overload forwards to the server as
        // the engine type.
        Context context = GameEngineUtils.getActivity(gameEngineType);
        checkSupport(userInfo, context, testEnv, displayType, callback);
    }

    public void checkSupport(String userInfo, boolean testEnv, int displayType, ICheckSupportCallback callback) {
        // Uses the GMAE_ENGINE_TYPE_UNITY Activity.
        checkSupport(userInfo, GMAE_ENGINE_TYPE_UNITY, testEnv, displayType, callback);
    }


    /*
     * 精彩时刻录制支持校验接口
     */
    public void checkAwesomeSupport(String userInfo, int gameEngineType, boolean testEnv, ICheckAwesomeSupportCallback callback) {
        // Resolves the host Activity from the engine type, then runs the main check.
        Context context = GameEngineUtils.getActivity(gameEngineType);
        checkAwesomeSupport(userInfo, context, testEnv, callback);
    }

    public void checkAwesomeSupport(String userInfo, Context context, boolean testEnv, ICheckAwesomeSupportCallback callback) {
        // Sets the shared context and test flag before logging starts, as checkSupport does.
        mContext = context;
        registerBuglySdk();
        mTestEnv = testEnv;

        initXLog(testEnv);

        Log.d("WXGameLive", "checkAwesomeSupport userInfo: " + userInfo);

        // Highlight recording needs Android 8.0 (API 26), one level higher than live support.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.e("WXGameLive", "Android Version does not support! Current version is = %d", Build.VERSION.SDK_INT);
            callback.onResult(WX_AWESOME_UNSUPPORT_SDK_VERSION, "Android Version does not support!");
            return;
        }

        String versionName = PackageMgrHelper.getAppVersion(mContext, "com.tencent.mm");
        // Only the companion app's presence is checked here; unlike checkSupport, its version is
        // not compared.
        if (TextUtils.isEmpty(versionName)) {
            Log.e("WXGameLive", "WeChat is not installed!");
            callback.onResult(WX_AWESOME_UNSUPPORT_WX_NOTFOUND, "WeChat is not installed!");
            return;
        }

        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        long memSize = memoryInfo.totalMem >> 20;
        String gameVersion = "";

        // renderer and game_version are removed before userInfo is stored; game_version defaults
        // to "1". If renderer is missing, the throw happens before either removal, so the stored
        // userInfo is unchanged and the version stays "".
        try {
            JSONObject json = new JSONObject(userInfo);
            String renderer = json.getString("renderer");
            json.remove("renderer");
            gameVersion = json.optString("game_version", "1");
            json.remove("game_version");
            userInfo = json.toString();


            TextureRender.setRenderer(renderer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WXGameDataCenter.getInstance().setUserInfo(userInfo);
        WXGameDataCenter.getInstance().setGameVersion(gameVersion);

        CgiDeviceInfo cgiDeviceInfo = new CgiDeviceInfo(memSize, "unKnow", TextureRender.getRenderer());
        WXGameDataCenter.getInstance().setCgiDeviceInfo(cgiDeviceInfo);
        CgiGetAwesomeConfig cgiGetAwesomeConfig = new CgiGetAwesomeConfig();
        // Asynchronous; each result is posted to the main thread, and clearExpiredVideo below runs
        // without waiting for it.
        cgiGetAwesomeConfig.getConfig(WXGameDataCenter.getInstance().getWxGameUserInfo(), cgiDeviceInfo.getJsonObj(), gameVersion, getVersion(), new CgiGetAwesomeConfig.CgiGetAwesomeConfigCallback() {
            @Override
            public void onFailed(String resp) {
                Log.e("WXGameLive", "CgiGetAwesomeConfig onFailed errMsg = %s", resp);
                WXGameLive.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(WX_AWESOME_UNSUPPORT_NETWORK_ERR, "Network/Server error!");
                    }
                });
            }

            @Override
            public void onSuccess(AwesomeConfigModel resp) {

                Log.i("WXGameLive", "configModel = %s ", resp.toString());

                WXGameDataCenter.getInstance().setConfigModel(resp);

                //服务端支持录制  本地空间又可以
                if (WXGameDataCenter.getInstance().isEnableAwesomeVideo()) {
                    // A free-space value of 0 is treated as unknown and passes. Otherwise a limit
                    // above free space turns recording off, for example 300 MB free against a 500
                    // MB limit → NOT_ENABLE, and the stored model's enable flag is cleared.
                    long freeSpace = Utils.getAvailableSpaceInMB();
                    if (freeSpace != 0 && freeSpace < resp.getTotalStorageLimit()) {
                        WXGameDataCenter.getInstance().getConfigModel().setEnable(false);
                        WXGameLive.this.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(WX_AWESOME_UNSUPPORT_NOT_ENABLE, "availableSpaceInMB not enough");
                            }
                        });
                        AwesomeReportUtil.report(AwesomeReportUtil.OP_ID_AWESOME_OFF_BY_STORAGE_LIMIT, AwesomeReportUtil.COMMON_SUCCESS_CODE, null, null);

                    } else {
                        WXGameLive.this.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(WX_AWESOME_SUPPORT, "awesome video support");
                            }
                        });
                        AwesomeReportUtil.report(AwesomeReportUtil.OP_ID_ENABLE_AWESOME, AwesomeReportUtil.COMMON_SUCCESS_CODE, null, null);

                        // Local video status checks and network listening start only when
                        // recording is actually enabled.
                        if (WXGameLive.this.mContext != null) {
                            AwesomeRecordManager.getInstance(WXGameLive.this.mContext).checkLocalVideoStatus();
                            NetWorkManager.startListen(WXGameLive.this.mContext);
                        }
                    }
                } else {
                    WXGameLive.this.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(WX_AWESOME_UNSUPPORT_NOT_ENABLE, "awesome video not support close by server config");
                        }
                    });

                }
            }
        });

        // Runs on every check, whatever the server answers.
        if (mContext != null) AwesomeRecordManager.getInstance(mContext).clearExpiredVideo();
    }

    public void initXLog(boolean testEnv) {
        if (hasInitXlog) {
            return;
        }
        // Logs go to wxgamelive/log, and the cache to wxgamelive/xlog, under the app's external
        // files dir; without that dir the method returns and leaves the flag unset.
        File filePathdir = mContext.getExternalFilesDir(null);
        if (filePathdir == null) return;
        String logPath = filePathdir.getAbsolutePath() + "/wxgamelive/log";
        String cachePath = filePathdir.getAbsolutePath() + "/wxgamelive/xlog";
        Xlog xlog = new Xlog();
        xlog.setConsoleLogOpen(true);
        xlog.setLogLevel(1);
        xlog.appenderOpen(1, 0, cachePath, logPath, "WXGameLive", 3, "");
        Log.setLogImp(xlog);
        hasInitXlog = true;
    }

    /* 开发者可通过此接口指定直播webview加载的地址. 要在checkSupport判断完成后,loadLiveWebView接口之前调用*/
    public void setLiveUrl(String liveUrl) {
        // Addresses of 8 characters or fewer are ignored and the previous one is kept; a null
        // argument throws.
        if (liveUrl.length() > 8) {
            mLiveUrl = liveUrl;
        }
        Log.d("WXGameLive", "setLiveUrl: " + mLiveUrl);
    }

    /* 开发者可通过此接口指定活动webview加载的地址. 要在checkSupport判断完成后,loadActivityWebView接口之前调用*/
    public void setActivityUrl(String activityUrl) {
        // Same length filter as setLiveUrl.
        if (activityUrl.length() > 8) {
            mActivityUrl = activityUrl;
        }
        Log.d("WXGameLive", "setActivityUrl: " + mActivityUrl);
    }

    public void supportStartChannelLive(boolean support) {
        // Stored as 1 or 0 because it is formatted with %d into the injected environment.
        mSupportStartChannelLive = (support) ? 1 : 0;
    }

    private void runOnMainThread(Runnable r) {
        // Without a context the runnable is silently dropped; when one exists the runnable is
        // always queued, even if the caller is already on the main thread.
        if (mContext == null) return;
        Handler mainHandler = new Handler(mContext.getMainLooper());
        mainHandler.post(r);
    }

    /*
     * msg: 当开发者处理了视频号传递给游戏的消息时，该接口用于通知sdk
     */
    public void onMessageFromWeChat(String msg) {


        // 在页面注册加载完成之前，所有消息暂存
        if (mLiveControllerView == null) {
            // Held in the single slot until the widget's environment script is injected; only the
            // widget path reads it.
            mMsgFromWeChat = msg;
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", "launchFromWeChat");
            jsonObject.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With a widget present, the message goes to the widget and also to the activity view,
        // which ignores it when absent.
        invokeJs(jsonObject.toString());
        invokeActivityWebViewJs(jsonObject.toString());

    }

    public boolean isWidgetExisted() {
        return mLiveControllerView != null;
    }

    public boolean isActivityWebViewExisted() {
        return mActivityWebView != null;
    }

    /*
     * userId: 用户在视频号平台的标识
     * 校验成功后，load带有前端UI的直播webview
     */

    public void loadLiveWebView(String userid) {
        // A second load is refused only when the widget and the SDK session both exist; in that
        // case the delegate gets a toast text and nothing else happens.
        if (mLiveControllerView != null && mIsIlinkInited) {
            if (mLiveEventDelegate != null) {
                mLiveEventDelegate.onToast("直播挂件已经存在！");
            }
            return;
        }

        File filePathdir = mContext.getExternalFilesDir(null);
        if (filePathdir == null) {
            Log.e("WXGameLive", "loadLiveWebView failed: mContext.getExternalFilesDir(null): null");
            return;
        }

        mUserId = userid;
        String ilinkPath = filePathdir.getAbsolutePath() + "/wxgamelive/ilink";

        Log.d("WXGameLive", "loadLiveWebView  mUserId: " + mUserId);


        // Registered synchronously before the UI work is posted, so plug events can arrive before
        // the widget exists; they are dropped by invokeJs until it does.
        mHeadsetPlugObserver = new HeadsetPlugObserver(this, mContext);
        mHeadsetPlugObserver.registerHeadsetPlugReceiver();

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mIsIlinkInited) {
                    String env_file = filePathdir.getAbsolutePath() + "/testEnv";
                    File flag = new File(env_file);
                    // A file named testEnv in the external files dir selects the debug SDK
                    // initialisation and shows a toast; otherwise the release initialisation is
                    // used.
                    if (flag.exists()) {
                        Log.w("WXGameLive", "Enter Test Env");
                        IlinkLiveImpl.getInstance().initLiveWithDebug(mContext, ilinkPath, mIlinkAppId, 1, mUserId);
                        Toast.makeText(mContext, "Test Env", Toast.LENGTH_LONG).show();
                    } else {
                        Log.w("WXGameLive", "Enter Release Env");
                        IlinkLiveImpl.getInstance().initLive(mContext, ilinkPath, mIlinkAppId, 1, mUserId);
                    }
                    String xlogPath = getSdkDir(mContext) + "/ilink";
                    IlinkLiveImpl.getInstance().initXlog(mContext, xlogPath, mTestEnv);

                    // The callback object is created only together with the session; later loads
                    // reuse it.
                    mLiveCallback = new LiveCallback();
                    mIsIlinkInited = true;
                }
                // Runs on every load, so the SDK always points at the current callback, including
                // one created earlier by an activity view load.
                IlinkLiveImpl.getInstance().setCallback(mLiveCallback);

                mGameJsBridge = new WxGameJsBridge(mContext.getApplicationContext());
                // JS bridge replies are routed back to the widget page through callbackToJs.
                mGameJsBridge.setmCallback(new WxGameJsBridge.Callback() {
                    @Override
                    public void onCallback(String json, long jscallbackid) {
                        callbackToJs(json, jscallbackid);
                    }
                });

                mLiveControllerView = new LiveControllerView(mContext);
                // When neither the server nor setLiveUrl gave an address, a built-in widget page
                // is used.
                if (mLiveUrl == null)
                    mLiveUrl = "https://game.weixin.qq.com/cgi-bin/h5/static/ilink_live_widget/web/shipinhao/index.html";

                Log.d("WXGameLive", "LiveUrl: " + mLiveUrl);
                IlinkLiveImpl.getInstance().loadLiveWebView(mLiveControllerView.getWebView(), mLiveUrl);
                // Registered under the name WxGameJsBridge, the object the injected bridge script
                // expects.
                mLiveControllerView.getWebView().addJavascriptInterface(mGameJsBridge.getJsBridge(), "WxGameJsBridge");
                mLiveControllerView.show();
            }
        });
    }

    private String getSdkDir(Context context) {
        // Reads mContext rather than its parameter; null when no external files dir exists.
        File filePathdir = mContext.getExternalFilesDir(null);
        if (filePathdir == null) return null;
        return filePathdir.getAbsolutePath() + "/wxgamelive/";
    }

    /*
     * 活动web界面显示在游戏界面的哪个位置，参数不大于0时沿用之前的值
     * x：左边坐标
     * y：上边坐标
     * width：窗口宽度
     * height：窗口高度
     * canDrag：是否可拖动
     */
    public void showActivityWebView(int x, int y, int width, int height, boolean canDrag) {
        // Only positive arguments replace stored values, for example (0, 200, -1, 600) keeps x and
        // width and sets y to 200 and height to 600.
        if (x > 0) {
            activityX = x;
        }
        if (y > 0) {
            activityY = y;
        }
        if (width > 0) {
            activityWidth = width;
        }
        if (height > 0) {
            activityHeight = height;
        }
        Log.i("WXGameLive", "showActivityWebView，x:%d,y:%d,width:%d,height:%d", activityX, activityY, activityWidth, activityHeight);
        // With no activity view the geometry is still stored, for use by a later load.
        if (mActivityWebView != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view is positioned first and then unhidden.
                    mActivityWebView.show(activityX, activityY, activityWidth, activityHeight, canDrag);
                    mActivityWebView.hide(false);
                }
            });
        }
    }

    public void preLoadActivityWebView() {
        Log.i("WXGameLive", "preLoadActivityWebView");
        // Nothing to do when the view and session already exist; a view without a session goes on
        // to create the session.
        if (mActivityWebView != null && mIsIlinkInited) return;

        // Unlike loadLiveWebView, the session is created on the calling thread rather than on the
        // UI thread.
        if (!mIsIlinkInited) {
            File filePathdir = mContext.getExternalFilesDir(null);
            if (filePathdir == null) {
                Log.e("WXGameLive", "preLoadActivityWebView failed: mContext.getExternalFilesDir(null): null");
                return;
            }
            String ilinkPath = filePathdir.getAbsolutePath() + "/wxgamelive/ilink";
            Log.i("WXGameLive", "preloadActivityWebView  mUserId: " + mUserId);

            String env_file = filePathdir.getAbsolutePath() + "/testEnv";
            File flag = new File(env_file);
            if (flag.exists()) {
                Log.w("WXGameLive", "Enter Test Env");
                IlinkLiveImpl.getInstance().initLiveWithDebug(mContext, ilinkPath, mIlinkAppId, 1, mUserId);
                Toast.makeText(mContext, "Test Env", Toast.LENGTH_LONG).show();
            } else {
                Log.w("WXGameLive", "Enter Release Env");
                IlinkLiveImpl.getInstance().initLive(mContext, ilinkPath, mIlinkAppId, 1, mUserId);
            }
            String xlogPath = getSdkDir(mContext) + "/ilink";
            IlinkLiveImpl.getInstance().initXlog(mContext, xlogPath, mTestEnv);

            mLiveCallback = new LiveCallback();
            IlinkLiveImpl.getInstance().setCallback(mLiveCallback);
            mIsIlinkInited = true;
        }

        // Built before the view is created on the UI thread, because initActivityView registers
        // this bridge.
        mActivityGameJsBridge = new WxGameJsBridge(mContext.getApplicationContext());
        mActivityGameJsBridge.setmCallback(new WxGameJsBridge.Callback() {
            @Override
            public void onCallback(String json, long jscallbackid) {
                callbackToActivityWebViewJs(json, jscallbackid);
            }
        });

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivityUrl == null) {
                    mActivityUrl = "https://game.weixin.qq.com/cgi-bin/h5/static/gamelivetask/livetask.html?appid=" + mGameAppId;

                }
                mActivityWebView = new ActivityControllerView(mContext);
                initActivityView();
                Log.d("WXGameLive", "ActivityUrl: " + mActivityUrl);
                // Loaded but not shown; showActivityWebView or loadActivityWebView makes it
                // visible.
                mActivityWebView.getActivityWebView().loadUrl(mActivityUrl);
            }
        });
    }

    public void loadActivityWebView(int x, int y, int width, int height) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A view that was already preloaded is only positioned and shown, with dragging
                // off.
                if (mActivityWebView != null && mIsIlinkInited) {
                    Log.i("WXGameLive", "loadActivityWebView completed");
                    showActivityWebView(x, y, width, height, false);
                    return;
                }
                if (!mIsIlinkInited) {
                    File filePathdir = mContext.getExternalFilesDir(null);
                    if (filePathdir == null) {
                        Log.e("WXGameLive", "preLoadActivityWebView failed: mContext.getExternalFilesDir(null): null");
                        return;
                    }
                    String ilinkPath = filePathdir.getAbsolutePath() + "/wxgamelive/ilink";
                    Log.i("WXGameLive", "loadActivityWebView  mUserId: " + mUserId);

                    String env_file = filePathdir.getAbsolutePath() + "/testEnv";
                    File flag = new File(env_file);
                    if (flag.exists()) {
                        Log.w("WXGameLive", "Enter Test Env");
                        IlinkLiveImpl.getInstance().initLiveWithDebug(mContext, ilinkPath, mIlinkAppId, 1, mUserId);
                        Toast.makeText(mContext, "Test Env", Toast.LENGTH_LONG).show();
                    } else {
                        Log.w("WXGameLive", "Enter Release Env");
                        IlinkLiveImpl.getInstance().initLive(mContext, ilinkPath, mIlinkAppId, 1, mUserId);
                    }
                    mLiveCallback = new LiveCallback();
                    IlinkLiveImpl.getInstance().setCallback(mLiveCallback);
                    String xlogPath = getSdkDir(mContext) + "/ilink";
                    IlinkLiveImpl.getInstance().initXlog(mContext, xlogPath, mTestEnv);

                    mIsIlinkInited = true;
                }

                // Must exist before initActivityView, which registers it with the page.
                mActivityGameJsBridge = new WxGameJsBridge(mContext.getApplicationContext());
                mActivityGameJsBridge.setmCallback(new WxGameJsBridge.Callback() {
                    @Override
                    public void onCallback(String json, long jscallbackid) {
                        callbackToActivityWebViewJs(json, jscallbackid);
                    }
                });


                mActivityWebView = new ActivityControllerView(mContext);
                initActivityView();
                if (mActivityUrl == null) {
                    mActivityUrl = "https://game.weixin.qq.com/cgi-bin/h5/static/gamelivetask/livetask.html?appid=" + mGameAppId;
                }
                Log.d("WXGameLive", "ActivityUrl: " + mActivityUrl);
                mActivityWebView.getActivityWebView().loadUrl(mActivityUrl);
                // The view is shown with dragging disabled, using the geometry rules of
                // showActivityWebView.
                showActivityWebView(x, y, width, height, false);
            }
        });
    }


    public void closeActivityWebView() {
        Log.i("WXGameLive", "onRequestCloseActivityWebView");


        // Nothing to close when no activity view exists.
        if (mActivityWebView == null) return;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The session is released only when no widget remains; this check runs later on
                // the UI thread, after the view below has been dismissed.
                if (mLiveControllerView == null) {
                    Log.d("WXGameLive", "IlinkLiveCallback: uninitIlink");
                    IlinkLiveImpl.getInstance().uninitLive();
                    Log.d("WXGameLive", "IlinkLiveCallback: uninitIlink ok");

                    mIsIlinkInited = false;
                    mLiveCallback = null;
                    Log.appenderFlush(true);
                }
            }
        });

        // The bridge is unregistered from the SDK and dropped, so onActivityResult and permission
        // results stop reaching it.
        IlinkliveInstance.getInstance().RemoveCallback(activityJsBridge);
        activityJsBridge = null;
        mActivityWebView.dismiss();
        mActivityWebView = null;
    }

    public void hideActivityWebView() {
        Log.i("WXGameLive", "hideActivityWebView");
        if (mActivityWebView != null) {
            // Hidden but kept, so showActivityWebView can bring it back without reloading.
            mActivityWebView.hide(true);
        }
    }

    public WebView getWebView() {
        if (mLiveControllerView != null) {
            return mLiveControllerView.getWebView();
        }
        return null;
    }

    public WebView getActivityWebView() {
        if (mActivityWebView != null) {
            return mActivityWebView.getActivityWebView();
        }
        return null;
    }

    public void playVideoWithFilePath(String aPath) {
        if (mLiveControllerView != null) {
            mLiveControllerView.playVideoWithPath(aPath);
        }
    }

    public void authorizeFinish(final long taskId, final int errCode, final byte[] auth) {
        // auth must not be null, since its length is logged before anything else.
        Log.d("WXGameLive", "authorizeFinish  taskId: " + taskId + "  errcode: " + errCode + "  tdi_auth_buffer len: " + auth.length);
        // The SDK is told the app is in the foreground before the result is handed over.
        IlinkLiveImpl.getInstance().appWillEnterForeground();
        IlinkLiveImpl.getInstance().authorizeFinish(taskId, errCode, auth);
        // Only a successful result tells the pages about login, including which of the two views
        // currently exist.
        if (errCode == 0) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("type", "loginComplete");
                jsonObject.put("isActivityWebViewExisted", isActivityWebViewExisted());
                jsonObject.put("isWidgetExisted", isWidgetExisted());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            invokeActivityWebViewJs(jsonObject.toString());
            invokeJs(jsonObject.toString());
        }
    }

    public void sendGamePcm(ByteBuffer data, int size, int sampleRate, int channels) {
        // Frames are dropped while no capture exists, that is before startLive or before a
        // recording starts.
        if (mAudioCapture != null) {
            mAudioCapture.sendGamePcm(data, size, sampleRate, channels);
        }
    }

    public void sendRecordPcm(ByteBuffer data, int size, int sampleRate, int channels) {
        if (mAudioCapture != null) {
            mAudioCapture.sendRecordPcm(data, size, sampleRate, channels);
        }
    }

    public void sendRemotePcm(ByteBuffer data, int size, int track_count, int sample_bit) {
        if (mAudioCapture != null) {
            mAudioCapture.sendRemotePcm(data, size, track_count, sample_bit);
        }
    }

    /* rtmpUrl: 游戏主播获取到的RTMP推流地址 */
    public void startPublish(final String rtmpUrl) {
        // Always uses the GMAE_ENGINE_TYPE_UNITY Activity, replacing any stored context.
        mContext = GameEngineUtils.getActivity(GMAE_ENGINE_TYPE_UNITY);
        File filePathdir = mContext.getExternalFilesDir(null);
        if (filePathdir == null) return;
        String logPath = filePathdir.getAbsolutePath() + "/wxgamelive/log";
        String cachePath = filePathdir.getAbsolutePath() + "/wxgamelive/xlog";
        // Opens its own log appender on every call, with console output off, separately from
        // initXLog.
        Xlog xlog = new Xlog();
        xlog.setConsoleLogOpen(false);
        xlog.appenderOpen(1, 0, cachePath, logPath, "WXGameLive", 3, "");
        Log.setLogImp(xlog);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An address that is null or 8 characters or fewer only shows a toast, and the
                // state is left unchanged.
                if (rtmpUrl == null || rtmpUrl.length() <= 8) {
                    Toast.makeText(mContext, "请先设置正确的推流地址", Toast.LENGTH_SHORT).show();
                } else {
                    prepareRtmpPush(rtmpUrl);
                    mRtmpPusher.startPublish();
                    // startLive runs later, when the pusher reports connection event 2.
                    mState = LiveState.LIVE_STATE_STARTING;
                }
            }
        });
    }

    /* 停止推流 */
    public void stopPublish() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopLive();
                // Logs are flushed and the appender closed after the stop request; stopLive may
                // still be finishing its teardown asynchronously.
                Log.appenderFlush(true);
                Log.appenderClose();
            }
        });
    }

    public void recordAwesomeGameEvent(int eventType, String eventInfo) {
        if (mContext != null) {
            // Events count only during a highlight recording; in any other state they are logged
            // and dropped.
            if (mState == LiveState.LIVE_STATE_RECORDING) {
                AwesomeRecordManager.getInstance(mContext).recordAwesomeGameEvent(eventType, eventInfo);
            } else {
                Log.e("WXGameLive", "recordAwesomeGameEvent but mState =  " + mState);
            }
        } else {
            Log.e("WXGameLive", "recordAwesomeGameEvent but mContext = null ");
        }
    }

    private int startLive() {
        // Only an already running session is refused; STARTING, PAUSE and even STOPPING fall
        // through to a new setup.
        if (mState == LiveState.LIVE_STATE_LIVING) {
            Log.e("WXGameLive", "startLive failed: invalid state. mState: " + mState);
            return -1;
        }

        if (mLiveControllerView != null) {
            // The widget becomes non-focusable and non-modal so touches and keys keep going to the
            // game once streaming starts.
            mLiveControllerView.updateViewLayoutFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        if (mContext == null) {
            mContext = GameEngineUtils.getActivity(GMAE_ENGINE_TYPE_UNITY);
        }

        // 仅在调试保存音视频帧时传入数据目录
        String dirPath = null;
        File filePathdir = mContext.getExternalFilesDir(null);
        if (filePathdir == null) {
            Log.e("WXGameLive", "startLive failed: mContext.getExternalFilesDir(null): null");
            return -1;
        }

        try {
            String absolutePath = filePathdir.getAbsolutePath();
            String debugFlag = absolutePath + "/debug";
            File flag = new File(debugFlag);
            // A file named debug in the external files dir turns on frame dumps: TextureRender and
            // AudioCapture then get a directory, and raw H.264 goes to debug.h264.
            if (flag.exists()) {
                mSaveFrame = true;
                Log.w("WXGameLive", "save A/V frames to files");
            } else {
                mSaveFrame = false;
                Log.w("WXGameLive", "do not save A/V frames to files");
            }

            if (mSaveFrame) {   /* video debug */
                String h264FilePath = absolutePath + "/debug.h264";
                dirPath = absolutePath;
                mH264File = new FileOutputStream(h264FilePath);
                Log.d("WXGameLive", "create video debug file path: " + h264FilePath);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        mTargetVideoBitrate = 0;
        // Devices reporting hi3650 as Build.HARDWARE stream at 540 instead of the configured
        // resolution.
        if (Build.HARDWARE.contentEquals("hi3650")) {
            mVideoResolution = 540;
        }

        // The path of the mediaCore library, or null, is handed to the renderer.
        String registLibPath = findLibrary("mediaCore");
        mTextureRender = new TextureRender();
        mTextureRender.start(mVideoResolution, mVideoFps, mVideoBitrate, mGop, mReadFbo, mSRGB, registLibPath, dirPath);

        Log.d("WXGameLive", "startAudioCapture");

        mAudioCapture = new AudioCapture();
        // The microphone collector exists only when inner audio recording was enabled beforehand.
        if (mEnableInnerAudioRecord) {
            mAudioCollector = new AudioCollector(mContext);
        }

        int permission = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.RECORD_AUDIO);

        // With permission already granted, the collector starts, takes audio focus and feeds PCM
        // back through onPcmData, and voice is enabled in the mix.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            Log.d("WXGameLive", Manifest.permission.RECORD_AUDIO + " is granted");
            mIsAudioRecordGranted = true;
            if (mLiveEventDelegate != null) {
                mLiveEventDelegate.onStartLive(true);
            }
            if (mAudioCollector != null) {
                mAudioCollector.startAudio(mAudioProcessFlagHw);
                mAudioCollector.requestAudioFocus();
                mAudioCollector.setPcmDataSink(this);
            }
            mAudioCapture.enableVoiceAudio();
        } else {
            // If the user has denied before, the live session starts without voice and the
            // delegate is told so, with no new prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
                    Manifest.permission.RECORD_AUDIO)) {
                Log.d("WXGameLive", Manifest.permission.RECORD_AUDIO + " has denied");
                if (mLiveEventDelegate != null) {
                    mLiveEventDelegate.onStartLive(false);
                }
            } else {
                // A first-time request is made only when inner audio authorization is enabled; the
                // answer arrives in onRequestPermissionsResult under REQUEST_AUDIO_RECORD.
                if (mEnableInnerAudioAuth) {
                    Log.d("WXGameLive", "requestPermissions : " + Manifest.permission.RECORD_AUDIO + " ");
                    ActivityCompat.requestPermissions((Activity) mContext,
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_RECORD);
                } else {
                    if (mLiveEventDelegate != null) {
                        mLiveEventDelegate.onStartLive(false);
                    }
                }
            }
        }

        // The mix factor and sample rate are applied whatever the permission outcome, because game
        // audio is captured either way.
        mAudioCapture.setGameMixFactor(mGameMixFactor);
        mAudioCapture.setSampleRate(mSampleRate);
        Log.i("WXGameLive", "mAudioProcessFlag: " + mAudioProcessFlag);
        if (mAudioProcessFlag > 0) {
            Log.i("WXGameLive", "enablePreprocess: " + mAudioProcessFlag);
            mAudioCapture.enablePreprocess(mContext, mAudioProcessFlag);
        }

        mAudioCapture.enableVocalEnhance(mVocalEnhance);
        mAudioCapture.startCapture(dirPath);

        // LIVING opens the gates in onDraw and the frame sinks; the fps timer and reconnect count
        // restart for this session.
        mState = LiveState.LIVE_STATE_LIVING;
        mLastFpsTime = System.currentTimeMillis();
        mReconnectCount = -1;
        return 0;
    }

    @Override
    public void onPcmData(ByteBuffer buffer, int length, int sampleRate) {
        if (mAudioCapture != null) {
            // Collector PCM is mono, so it is passed on with one channel.
            mAudioCapture.sendRecordPcm(buffer, length, sampleRate, 1);
        }
    }

    @Override
    public void onConnectEvent(int event) {
        Log.d("WXGameLive", "onConnectEvent  event: " + event);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "push_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (event) {
            case 1: {
                try {
                    jsonObject.put("status", 1);
                    Log.d("WXGameLive", "onConnectEvent: " + jsonObject.toString());
                    invokeJs(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 2: {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A highlight recording holds the render and capture, so it is interrupted
                        // first and startLive waits 1000 ms for stopRecording's teardown; only
                        // STARTING starts immediately.
                        if (mState == LiveState.LIVE_STATE_STARTING) {
                            startLive();
                        } else if (mState == LiveState.LIVE_STATE_RECORDING) {

                            onAwesomeRecordingInterrupt("prepare start living");
                            Handler mainHandler = new Handler(mContext.getMainLooper());
                            mainHandler.postDelayed(() -> {
                                WXGameLive.this.startLive();
                            }, 1000);
                        }
                    }
                });
                try {
                    // For example, with 3000 kbps configured the threshold is 2400: a target of
                    // 2000 gives status 5, while 0, meaning no request yet, gives 2.
                    if (mTargetVideoBitrate > 0 && mTargetVideoBitrate < mVideoBitrate * 0.8) {
                        jsonObject.put("status", 5);
                    } else {
                        jsonObject.put("status", 2);
                    }

                    Log.d("WXGameLive", "onConnectEvent: " + jsonObject.toString());
                    invokeJs(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 3: {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pusher is released on the UI thread; the JSON status is sent from
                        // the calling thread without waiting.
                        if (mRtmpPusher != null) {
                            mRtmpPusher.uninit();
                            mRtmpPusher = null;
                        }
                    }
                });
                try {
                    jsonObject.put("status", 3);
                    Log.d("WXGameLive", "onConnectEvent: " + jsonObject.toString());
                    invokeJs(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 4: {
                // Both the render and the texture encoder are asked for a keyframe, since either
                // may be producing the stream.
                if (mTextureRender != null) {
                    mTextureRender.forceKeyframe();
                }
                if (mVideoEncoder != null) {
                    mVideoEncoder.requestKeyframe(true);
                }
                try {
                    if (mTargetVideoBitrate > 0 && mTargetVideoBitrate < mVideoBitrate * 0.8) {
                        jsonObject.put("status", 5);
                    } else {
                        jsonObject.put("status", 4);
                    }
                    Log.d("WXGameLive", "onConnectEvent: " + jsonObject.toString());
                    invokeJs(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    @Override
    public void onStreamPushEvent(int event, int value) {

        Log.d("WXGameLive", "onStreamPushEvent  event: " + event + " value: " + value);

        // Only event 1, a bitrate request in bit/s, is handled; every other event is ignored
        // without a message.
        if (event == 1) {
            // The value is stored in kbps, for example 1,500,000 → 1500, while the render and
            // encoder get the bit/s value unchanged.
            mTargetVideoBitrate = value / 1000;
            if (mTextureRender != null) {
                mTextureRender.changeBitrate(value);
            }
            if (mVideoEncoder != null) {
                mVideoEncoder.changeBitrate(value);
            }
        } else {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "push_status");
            // Unlike onConnectEvent, there is no check for 0: a request below 1000 bit/s rounds to
            // 0 kbps and also reports status 5.
            if (mTargetVideoBitrate < mVideoBitrate * 0.8) {
                jsonObject.put("status", 5);
            } else {
                jsonObject.put("status", 2);
            }
            Log.d("WXGameLive", "onStreamPushEvent: " + jsonObject.toString());
            invokeJs(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRtmpDataReportEvent(String str) {
        // Pusher reports reach the widget only while LIVING.
        if (mState != LiveState.LIVE_STATE_LIVING) {
            return;
        }

        try {
            JSONObject data = new JSONObject(str);
            data.put("type", "data_report");

            // Local statistics are added only after a closed window averaged at least 1 fps, that
            // is 5 or more frames in the 5000 ms window.
            if (mAvgFps > 0) {
                data.put("avg_bitrate", mAvgBitrate);
                data.put("avg_fps", mAvgFps);
                data.put("jitter_count", mJitterCountReport);
                data.put("max_frame_interval", mMaxFrameIntervalReport);
                data.put("reconnect_count", mReconnectCount);
            }

            Log.d("WXGameLive", "onRtmpDataReportEvent: " + data.toString());

            invokeJs(data.toString());
            // Each report covers only the disconnects since the previous one.
            mReconnectCount = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSpsPpsData(ByteBuffer sps, ByteBuffer pps) {
        // Parameter sets outside LIVING are dropped, so nothing reaches a released pusher or a
        // closed dump file.
        if (mState != LiveState.LIVE_STATE_LIVING) {
            return;
        }
        try {
            if (mH264File != null) {
                mH264File.write(sps.array());
                mH264File.write(pps.array());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mRtmpPusher != null) {
            mRtmpPusher.sendSpsPps(sps, pps);
        }
    }

    @Override
    public void onH264Data(ByteBuffer buffer, int length, long timestamp, boolean keyframe) {
        // Frames outside LIVING are dropped: during PAUSE, STOPPING and highlight recording
        // nothing is dumped, counted or pushed.
        if (mState != LiveState.LIVE_STATE_LIVING) {
            return;
        }
        try {
            if (mH264File != null) {
                mH264File.write(buffer.array(), 0, length);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        mFrameCount++;
        mByteSize += length;

        long curTime = System.currentTimeMillis();
        long deltaTime = curTime - mCurTimeStamp;
        // A gap of more than 100 ms counts as jitter; mCurTimeStamp is 0 for the first frame and
        // after onResume, so that gap is never counted.
        if (deltaTime > 100 && mCurTimeStamp > 0) {
            mJitterCount++;
        }
        if (deltaTime > mMaxFrameInterval && mCurTimeStamp > 0) {
            mMaxFrameInterval = deltaTime;
        }
        mCurTimeStamp = curTime;

        // The window closes on the first frame after 5000 ms, and the averages use the nominal
        // 5000 ms. For example, 1,875,000 bytes give 15,000,000 / 5000 = 3000 kbps, and 150 frames
        // give 150,000 / 5000 = 30 fps.
        if (curTime - mLastFpsTime > DATA_REPORT_INTERVAL) {
            mAvgBitrate = (mByteSize * 8) / (DATA_REPORT_INTERVAL);   /* kbps */
            mAvgFps = (mFrameCount * 1000) / (DATA_REPORT_INTERVAL);

            // The closed window's values are kept for reports, and the running counters start
            // over.
            mJitterCountReport = mJitterCount;
            mMaxFrameIntervalReport = mMaxFrameInterval;

            mLastFpsTime = curTime;
            mFrameCount = 0;
            mByteSize = 0;
            mJitterCount = 0;
            mMaxFrameInterval = 0L;
        }

        if (mRtmpPusher != null) {
            // Frames are forwarded after the statistics are updated; with no pusher they are only
            // counted.
            mRtmpPusher.sendH264VideoData(buffer, length, timestamp, keyframe);
        }
    }

    private void stopLive() {
        // Only LIVING, PAUSE and STARTING can be stopped; anything else, including a highlight
        // recording, is logged and ignored.
        if (mState != LiveState.LIVE_STATE_LIVING && mState != LiveState.LIVE_STATE_PAUSE && mState != LiveState.LIVE_STATE_STARTING) {
            Log.e("WXGameLive", "stopLive failed: invalid state. mState: " + mState);
            return;
        }

        // STOPPING at once closes the frame gates, so the dump file can be closed below while the
        // render is still stopping.
        mState = LiveState.LIVE_STATE_STOPPING;
        if (mTextureRender != null) {
            // Teardown waits for the render's stop callback and then another 10 ms on the main
            // thread before releasing anything, so render first, then audio, delegate, encoder and
            // pusher, and only then IDLE.
            mTextureRender.stop(new TextureRender.StopListener() {
                @Override
                public void onStopEnd() {

                    Handler mainHandler = new Handler(mContext.getMainLooper());
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTextureRender.release();
                            mTextureRender = null;

                            if (mAudioCapture != null) {
                                mAudioCapture.disableVoiceAudio();
                                mAudioCapture.stopCapture();
                            }

                            if (mAudioCollector != null) {
                                if (mIsAudioRecordGranted) {
                                    mAudioCollector.stopAudio();
                                    mAudioCollector.releaseAudioFocus();
                                }
                                mAudioCollector = null;
                            }
                            mMsgFromWeChat = null;
                            if (mLiveEventDelegate != null) {
                                mLiveEventDelegate.onStopLive();
                            }
                            if (mVideoEncoder != null) {
                                mVideoEncoder.stopRecording();
                                mVideoEncoder = null;
                                mEncoderCore = null;
                            }

                            if (mRtmpPusher != null) {
                                mRtmpPusher.uninit();
                                mRtmpPusher = null;
                            }
                            mExtraSettingParam = null;
                            mEncoderCore = null;
                            mAudioProcessFlag = 0;


                            // IDLE is reached only after every component above has been released,
                            // so a new session cannot overlap this teardown.
                            mState = LiveState.LIVE_STATE_IDLE;

                            Log.appenderFlush(true);
                        }
                    }, 10);
                }
            });
        } else {
            // Stopped before the pusher connected: the pusher is all that was started.
            if (mRtmpPusher != null) {
                // Without a render, the session never reached startLive, so releasing the pusher
                // is enough.
                mRtmpPusher.uninit();
                mRtmpPusher = null;
            }
            mState = LiveState.LIVE_STATE_IDLE;
        }

        // Closed synchronously, before the asynchronous teardown ends; the STOPPING state already
        // stops further writes.
        if (mH264File != null) {
            try {
                Log.d("WXGameLive", "Finish video record ");
                mH264File.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mH264File = null;
        }
    }

    private int prepareRtmpPush(String rtmpUrl) {
        File filePathdir = mContext.getExternalFilesDir(null);
        if (filePathdir == null) {
            Log.e("WXGameLive", "prepareRtmpPush failed: mContext.getExternalFilesDir(null): null");
            return -1;
        }
        String dirPath = filePathdir.getAbsolutePath();

        // A new pusher is created on every call, and the configured kbps become bit/s, for example
        // 3000 → 3,000,000.
        mRtmpPusher = new RtmpPusher();
        mRtmpPusher.init(rtmpUrl, dirPath, mVideoBitrate * 1000);
        mRtmpPusher.setOnRtmpPushEvent(this);
        // An extra setting stored before the pusher existed is applied now.
        if (mExtraSettingParam != null) {
            mRtmpPusher.setExtraSetting(mExtraSettingParam);
        }
        return 0;
    }

    public void muteMic(boolean flag) {
        // The flag is kept even when nothing can be changed yet, so a later microphone grant
        // leaves voice off if muted.
        mIsMute = flag;
        if (mAudioCapture == null || !mIsAudioRecordGranted) {
            return;
        }

        if (flag) {
            mAudioCapture.disableVoiceAudio();
        } else {
            mAudioCapture.enableVoiceAudio();
        }
    }

    /*
     * 游戏直播音视频参数
     * gameMixFactor:游戏声音混流占比
     * sampleRate 音频采样率
     * fps 帧率
     * keyframeInterval 关键帧间隔
     * audioProcessFlag: 音频处理标记, 0:关闭
     * readFbo: 读帧方式
     * srgb: 是否开启srgb默认打开
     */

    public void setMediaFormat(int resolution, int bitrate, int fps, int keyframeInterval, float gameMixFactor, int sampleRate, int audioProcessFlag, int readFbo, boolean srgb, boolean vocalEnhance) {
        // Each value is only capped from above, for example a bitrate of 25,000 → 20,000 kbps →
        // 20,000,000 bit/s. Resolution, fps, GOP, read mode and sRGB take effect at the next
        // startLive, while bitrate and audio settings below apply to a running session.
        mVideoResolution = Math.min(resolution, MAX_VIDEO_RESOLUTION);
        mVideoBitrate = Math.min(bitrate, MAX_VIDEO_BITRATE);
        mVideoFps = Math.min(fps, MAX_VIDEO_FPS);
        mGop = Math.min(keyframeInterval, MAX_GOP);
        mGameMixFactor = Math.min(gameMixFactor, MAX_GAME_MIX_FACTOR);
        mAudioProcessFlag = audioProcessFlag;
        mSampleRate = sampleRate;
        mReadFbo = readFbo;
        mSRGB = srgb;
        mVocalEnhance = vocalEnhance;

        if (mTextureRender != null) {
            mTextureRender.changeBitrate(mVideoBitrate * 1000);
        }

        if (mVideoEncoder != null) {
            mVideoEncoder.changeBitrate(mVideoBitrate * 1000);
        }

        if (mAudioCapture != null) {
            mAudioCapture.setGameMixFactor(mGameMixFactor);
            // The raw flag is passed even when it is 0, whereas startLive calls enablePreprocess
            // only for positive values.
            mAudioCapture.enablePreprocess(mContext, audioProcessFlag);
            mAudioCapture.enableVocalEnhance(mVocalEnhance);
        }
    }

    /**
     * Same caps as setMediaFormat, but audio processing, read mode and sRGB are left unchanged and
     * a running capture is not updated.
     */
    public void setMediaFormatDebug(int resolution, int bitrate, int fps, int keyframeInterval, int sampleRate, float gameMixFactor) {
        Log.i("WXGameLive", "setMediaFormatDebug resolution: " + resolution + " bitrate: " + bitrate +
                "  fps: " + fps + "  sampleRate: " + sampleRate + "  gameMixFactor: " + gameMixFactor);
        mVideoResolution = Math.min(resolution, MAX_VIDEO_RESOLUTION);
        mVideoBitrate = Math.min(bitrate, MAX_VIDEO_BITRATE);
        mVideoFps = Math.min(fps, MAX_VIDEO_FPS);
        mGop = Math.min(keyframeInterval, MAX_GOP);
        mGameMixFactor = Math.min(gameMixFactor, MAX_GAME_MIX_FACTOR);
        mSampleRate = sampleRate;

        if (mTextureRender != null) {
            mTextureRender.changeBitrate(mVideoBitrate * 1000);
        }

        if (mVideoEncoder != null) {
            mVideoEncoder.changeBitrate(mVideoBitrate * 1000);
        }
    }

    public void setExtraSetting(String str) {
        // Stored for pushers created later, and applied at once to a current one.
        mExtraSettingParam = str;

        if (mRtmpPusher != null) {
            mRtmpPusher.setExtraSetting(str);
        }
    }

    public void setSEI(final String seiJson) {
        byte[] decoded;

        try {
            // Input that is not valid Base64 is logged and dropped.
            decoded = Base64.decode(seiJson, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.i("WXGameLive", "invalid sei");
            return;
        }

        if (mRtmpPusher != null) {
            // The decoded bytes become a string in the platform default charset; without a pusher
            // the data is discarded.
            mRtmpPusher.sendSEI(new String(decoded));
        }
    }


    public void setWebViewFocusable(boolean flag) {
        if (mLiveControllerView == null) {
            return;
        }
        // The request is recorded only while a widget exists.
        mWebViewRequestFocus = flag;
        if (flag) {
            Log.d("WXGameLive", "setWebViewFocusable: " + flag + "  hasWindowFocus: " + ((Activity) mContext).hasWindowFocus());
            // With window focus available now, the widget becomes focusable at once and the
            // pending request is cleared; otherwise it stays non-focusable until
            // onWindowFocusChanged applies the request.
            if (((Activity) mContext).hasWindowFocus()) {
                mLiveControllerView.updateViewLayoutFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                mWebViewRequestFocus = false;
            } else {
                mLiveControllerView.updateViewLayoutFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        } else {
            mLiveControllerView.updateViewLayoutFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public void setWebViewSize(int width, int height) {
        if (mLiveControllerView != null) {
            mLiveControllerView.setSize(width, height);
        }
    }

    public void lockWebView(Rect layout) {
        if (mLiveControllerView != null) {
            mLiveControllerView.lock(layout);
        }
    }

    public void unlockWebView() {
        if (mLiveControllerView != null) {
            mLiveControllerView.unlock();
        }
    }

    public void setWebViewScrollRange(boolean flag, Rect rect) {
        if (mLiveControllerView != null) {
            if (flag) {
                // true pushes the given rectangle and false pops the last one, ignoring the
                // rectangle passed.
                mLiveControllerView.pushScrollRect(rect);
            } else {
                mLiveControllerView.popScrollRect();
            }
        }
    }

    public void onResume() {
        Log.i("WXGameLive", "onResume");
        // An attached activity view has its layout refreshed even when no widget exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mActivityWebView != null) {
                if (mActivityWebView.getActivityWebView().isAttachedToWindow()) {
                    mActivityWebView.updateViewLayout();
                }
            }
        }

        // The live-session steps below apply only while a widget exists.
        if (mLiveControllerView == null) {
            return;
        }

        // Only a session paused by onPause goes back to LIVING; a PAUSE set by onPublishStop has
        // released its pusher, so frames then go nowhere.
        if (mState == LiveState.LIVE_STATE_PAUSE) {
            mCurTimeStamp = 0L;//设置onResume后重新计算帧抖动
            mState = LiveState.LIVE_STATE_LIVING;
        }

        if (mAudioCollector != null) {
            mAudioCollector.resumeAudio();
        }

        if (mAudioCapture != null) {
            mAudioCapture.resumeCapture();
        }
        if (mTextureRender != null) {
            mTextureRender.resume();
        }

        // The widget and activity pages both learn that the game is in the foreground.
        sendGameStatusToH5(GAME_STATE_FOREGROUD);
        if (mVideoEncoder != null) {
            // A keyframe after the pause lets the stream be decoded again without waiting for the
            // next scheduled one.
            mVideoEncoder.requestKeyframe(true);
        }

    }

    public void onPause() {
        Log.i("WXGameLive", "onPause");

        // Without a widget nothing is paused, even a running highlight recording.
        if (mLiveControllerView == null) {
            return;
        }

        mLiveControllerView.updateViewLayoutFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Only LIVING becomes PAUSE, which stops frames, draws and statistics until onResume.
        if (mState == LiveState.LIVE_STATE_LIVING) {
            mState = LiveState.LIVE_STATE_PAUSE;
        }
        if (mAudioCollector != null) {
            mAudioCollector.pauseAudio();
        }

        if (mAudioCapture != null) {
            mAudioCapture.pauseCapture();
        }

        if (mTextureRender != null) {
            mTextureRender.pause();
        }
        sendGameStatusToH5(GAME_STATE_BACKGROUD);

    }


    public boolean audioRecordGranted() {
        return mIsAudioRecordGranted;
    }

    private void sendGameStatusToH5(int status) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", "applicationPause");
            // The status is sent as text: "0" for foreground and "1" for background.
            jsonObject.put("content", String.format(Locale.getDefault(), "%d", status));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        invokeJs(jsonObject.toString());
        invokeActivityWebViewJs(jsonObject.toString());
    }

    public void callbackToJs(final String json, final long callbackid) {
        if (mLiveControllerView == null) {
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // json is inserted as a raw JavaScript expression, so it must be a valid literal;
                // the typeof guard makes the call do nothing when the bridge script has not been
                // evaluated yet.
                final String script = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.invokeCallbackHandler(%d, %s)", callbackid, json);
                // Checked again because the widget may have been dismissed between posting and
                // running.
                if (mLiveControllerView != null && mLiveControllerView.getWebView() != null) {
                    mLiveControllerView.getWebView().evaluateJavascript(script, null);
                }
            }
        });
    }

    public void callbackToActivityWebViewJs(final String json, final long callbackid) {
        if (mActivityWebView == null) {
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same call as callbackToJs, aimed at the activity page.
                final String script = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.invokeCallbackHandler(%d, %s)", callbackid, json);

                if (mActivityWebView != null && mActivityWebView.getActivityWebView() != null) {
                    mActivityWebView.getActivityWebView().evaluateJavascript(script, null);
                }
            }
        });
    }

    public void invokeJs(final String param) {
        if (mLiveControllerView == null) {
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // param must be a JSON text, since it becomes the argument expression of
                // messageHandler.
                final String script = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.messageHandler(%s)", param);
                Log.i("WXGameLive", "invokeJs: " + param);
                if (mLiveControllerView != null && mLiveControllerView.getWebView() != null) {
                    mLiveControllerView.getWebView().evaluateJavascript(script, null);
                }
            }
        });
    }

    public void invokeActivityWebViewJs(final String param) {
        // The check runs before the view check, so a finishLive message clears the stored server
        // response even when there is no activity view.
        if (param.contains("finishLive")) {
            mCheckSupportInfo = null;
        }
        if (mActivityWebView == null) {
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String script = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.messageHandler(%s)", param);
                Log.i("WXGameLive", "invokeJs: " + param);
                if (mActivityWebView != null && mActivityWebView.getActivityWebView() != null) {
                    mActivityWebView.getActivityWebView().evaluateJavascript(script, null);
                }
            }
        });
    }

    public void invokeGame(final String param) {
        Log.i("WXGameLive", "invokeGame  param: " + param + "  mLiveEventDelegate: " + mLiveEventDelegate);

        // Without a delegate every message to the game is dropped.
        if (mLiveEventDelegate == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject(param);
            // type picks the delegate method: startChannelLive and openUrl have their own,
            // everything else goes to onExtraEvent. A missing type or a missing url or isBrowser
            // in openUrl throws and nothing is delivered.
            String type = json.getString("type");
            if (type.equals("startChannelLive")) {
                mLiveEventDelegate.onStartChannelLive(param);
            } else if (type.equals("openUrl")) {
                String url = json.getString("url");
                boolean isBrowser = json.getBoolean("isBrowser");
                // Without screenType the orientation is 1, and without isFullScreen the title bar
                // is hidden.
                int screenOrientation = json.optInt("screenType", 1);
                boolean hideTitleBar = json.optBoolean("isFullScreen", true);
                mLiveEventDelegate.onOpenUrl(url, screenOrientation, hideTitleBar, isBrowser);
            } else {
                mLiveEventDelegate.onExtraEvent(param);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        // The stop is a no-op unless a live session is running; the SDK session is then released
        // whether or not any view still exists.
        stopLive();
        IlinkLiveImpl.getInstance().uninitLive();
        Log.appenderFlush(true);
        Log.appenderClose();
        mIsIlinkInited = false;
        mLiveCallback = null;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes matter only while an SDK session exists.
        if (!mIsIlinkInited) {
            return;
        }
        Log.d("WXGameLive", "onWindowFocusChanged: " + hasFocus);
        if (hasFocus) {
            if (mLiveControllerView != null) {
                Log.d("WXGameLive", "onWindowFocusChanged: " + hasFocus + "  hasWindowFocus: " + ((Activity) mContext).hasWindowFocus());
                // A focus request deferred by setWebViewFocusable is applied here, once the
                // Activity has focus again.
                if (mWebViewRequestFocus) {
                    mLiveControllerView.updateViewLayoutFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    mWebViewRequestFocus = false;
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("WXGameLive", "===onActivityResult requestCode: " + requestCode);
        // Results reach the SDK only while a session exists, and the activity bridge only while
        // its view exists.
        if (mIsIlinkInited) {
            IlinkLiveImpl.getInstance().onReceiveActivityResult(requestCode, resultCode, data);
        }
        if (activityJsBridge != null) {
            activityJsBridge.onReceiveActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without an SDK session nothing is handled, including the microphone result.
        if (!mIsIlinkInited) {
            return;
        }
        IlinkLiveImpl.getInstance().onReceiveRequestPermissionsResult(requestCode, permissions, grantResults);
        if (activityJsBridge != null) {
            activityJsBridge.onReceiveRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Without a capture object only the SDK and bridge are told; the live microphone handling
        // below is skipped.
        if (mAudioCapture == null) {
            return;
        }
        int index = 0;
        // index walks grantResults in step with permissions.
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                // A grant starts the collector, and voice is enabled unless muted. A successful
                // start is reported only for REQUEST_AUDIO_RECORD, while a denial is reported for
                // any request code.
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    mIsAudioRecordGranted = true;
                    if (mAudioCollector != null) {
                        mAudioCollector.startAudio(mAudioProcessFlagHw);
                        mAudioCollector.requestAudioFocus();
                        mAudioCollector.setPcmDataSink(this);
                    }
                    if (!mIsMute) {
                        mAudioCapture.enableVoiceAudio();
                    }
                    if (requestCode == REQUEST_AUDIO_RECORD) {
                        if (mLiveEventDelegate != null) {
                            mLiveEventDelegate.onStartLive(true);
                        }
                    }
                } else {
                    if (mLiveEventDelegate != null) {
                        mLiveEventDelegate.onStartLive(false);
                    }
                }
            } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only code 7 gives the storage-denied toast; other codes are ignored.
                if (requestCode == 7) {
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        if (mLiveEventDelegate != null) {
                            mLiveEventDelegate.onToast("没有获得存储权限哦～\n请到系统设置修改游戏的存储权限吧～");
                        }
                    }
                }
            }
            index++;
        }
    }

    public boolean onDraw() {
        // The false result tells the caller nothing was drawn because no live session is running.
        if (mState != LiveState.LIVE_STATE_LIVING) return false;
        if (mTextureRender != null) mTextureRender.onDraw();
        return true;
    }

    public Surface prepareEncoderInputSurface(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // The first surface is reused: later calls return it even for a new size, although the
        // reported width and height are updated.
        if (mEncoderCore != null) {
            return mEncoderCore.getInputSurface();
        }
        try {
            // The configured kbps are passed here without the ×1000 used elsewhere; this object is
            // the sink for encoded output.
            mEncoderCore = new VideoEncoderCore(width, height, mVideoBitrate, mVideoFps, mGop, this);
            mVideoEncoder = new TextureEncoder(mEncoderCore);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure building the encoder returns null and leaves both fields unset, so a
            // later call tries again.
            return null;
        }
        return mEncoderCore.getInputSurface();
    }


    public void onFrameAvailableSoon() {
        // Encoder work is signalled only while LIVING.
        if (mState != LiveState.LIVE_STATE_LIVING) return;
        if (mVideoEncoder != null) {
            mVideoEncoder.frameAvailableSoon();
        }
    }

    public void requestPermissions(String permission, int requestCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "requestPermission");
            jsonObject.put("permission", permission);
            jsonObject.put("requestCode", requestCode);
            Log.d("WXGameLive", "onRequestPermission: " + jsonObject.toString());
            // The request is sent to the game rather than to the system: its type matches neither
            // named case in invokeGame, so the delegate receives it through onExtraEvent.
            invokeGame(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onActivityWebViewPageFinished() {
        if (mActivityWebView == null) {
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The game bridge script is evaluated after each page finishes loading.
                String js_bridge = mActivityGameJsBridge.getJsbridgeScript("wxgame_bridge.js");
                if (mActivityWebView.getActivityWebView() != null) {
                    //通过js引入js文件
                    Log.i("WXGameLive", "onWebViewPageFinished");
                    mActivityWebView.getActivityWebView().evaluateJavascript(js_bridge, null);
                }
                Handler handler = new Handler(mContext.getMainLooper());
                // The delegate is told the activity page finished loading one second later.
                handler.postDelayed(() -> {
                    if (mLiveEventDelegate != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("type", "finishLoadActivity");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mLiveEventDelegate.onExtraEvent(jsonObject.toString());
                    }
                }, 1000);
            }
        });
    }

    void initActivityView() {
        // mActivityGameJsBridge must already exist; both load paths create it before calling here.
        WebSettings webSettings = mActivityWebView.getActivityWebView().getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);


        mActivityWebView.getActivityWebView().setBackgroundColor(Color.TRANSPARENT);
        // Two interfaces are registered: the game bridge as WxGameJsBridge, and the SDK bridge as
        // IlinkJSCore, which is also added to the SDK's callbacks so it receives its events.
        mActivityWebView.getActivityWebView().addJavascriptInterface(mActivityGameJsBridge.getJsBridge(), "WxGameJsBridge");
        activityJsBridge = new ActivityJsBridge(mContext);
        mActivityWebView.getActivityWebView().addJavascriptInterface(activityJsBridge.GetJsBridge(), "IlinkJSCore");
        IlinkliveInstance.getInstance().AddIlinkLiveCallback(activityJsBridge);
        mActivityWebView.getActivityWebView().setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The bridges go only with pages of the activity page's own origin.
                Uri to = Uri.parse(url), own = Uri.parse(mActivityUrl);
                // Scheme and authority are compared with mActivityUrl, for example https on the
                // same host keeps both interfaces while any other host loses them. Changes made
                // here apply to the page loaded next.
                if (TextUtils.equals(to.getScheme(), own.getScheme()) && TextUtils.equals(to.getAuthority(), own.getAuthority())) {
                    view.addJavascriptInterface(mActivityGameJsBridge.getJsBridge(), "WxGameJsBridge");
                    view.addJavascriptInterface(activityJsBridge.GetJsBridge(), "IlinkJSCore");
                } else {
                    view.removeJavascriptInterface("WxGameJsBridge");
                    view.removeJavascriptInterface("IlinkJSCore");
                }
                // The URL is loaded here and true is returned, so the WebView does not load it a
                // second time.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mActivityWebView != null && mActivityWebView.getActivityWebView() != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // The SDK bridge script is evaluated before the shared game bridge
                                // handling runs.
                                mActivityWebView.getActivityWebView().evaluateJavascript(activityJsBridge.GetJsbridgeScript(), null);
                            }
                        }
                    });
                }
                onActivityWebViewPageFinished();
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Before API 21 the URL is taken as "", which never matches the local prefix.
                String url = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? "" : request.getUrl().toString();
                Log.i("IlinkLiveImpl", "shouldInterceptRequest:" + url);
                // Only files inside the bridge's tmppic folder, where chosen images are kept, are served.
                if (url.contains("https://ilinklivelocal") && ActivityJsBridge.isInTmpPicFolder(url.replace("https://ilinklivelocal", "").trim())) {
                    String real_file_path = url.replace("https://ilinklivelocal", "");
                    try {
                        FileInputStream fileInputStream = new FileInputStream(new File(real_file_path.trim()));
                        return new WebResourceResponse("image/jpg", "UTF-8", fileInputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        // 使能webview debug
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This setting applies to every WebView in the process, not only this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        IlinkliveInstance.getInstance().ilinklive.useGameLiveApi(true);
    }

    /**
     * start 为 true 时开始循环录制，为 false 时停止录制并生成精彩时刻视频
     */
    public void toggleAwesomeMomentLoopRecording(boolean start, int isLoop, String roundId) {
        // Both start and stop require that the server enabled highlight recording, and neither may
        // run during a live session.
        if (!WXGameDataCenter.getInstance().isEnableAwesomeVideo()) {
            Log.e("WXGameLive", "toggleAwesomeMomentLoopRecording not support AwesomeVideo now ");
            return;
        }
        if (mState == LiveState.LIVE_STATE_LIVING) {
            Log.i("WXGameLive", "toggleAwesomeMomentLoopRecording not support when living ");
            return;
        }

        if (mContext == null) mContext = GameEngineUtils.getActivity(GMAE_ENGINE_TYPE_UNITY);
        if (start) {
            if (mContext == null) {
                Log.e("WXGameLive", "toggleAwesomeMomentLoopRecording can not get mContext ");
                return;
            }
            long currentSystemTime = System.currentTimeMillis();
            // Starts are throttled: within 2000 ms of the last start, or 800 ms of the last
            // interrupt, a request is dropped. For example, a start at 10,000 ms and another at
            // 11,500 ms → 1500 < 2000 → rejected.
            if (currentSystemTime - startRecordTimeStamp < 2000) {
                Log.e("WXGameLive", "toggleAwesomeMomentLoopRecording can not record, because the fun call interval is less than 2 second ");
                return;
            }
            if (currentSystemTime - interruptTimeStamp < 800) {
                Log.e("WXGameLive", "toggleAwesomeMomentLoopRecording can not record, because the fun call interval is less than 800 ms");
                return;
            }
            if (TextUtils.isEmpty(roundId)) {
                Log.e("WXGameLive", "toggleAwesomeMomentLoopRecording start record roundId is null");
                return;
            }

            // A start during STOPPING is remembered rather than refused; onRecordStateChanged
            // retries it once the stop completes.
            if (mState == LiveState.LIVE_STATE_STOPPING) {
                currentRoundId = roundId;
                tryStartRecording = true;
                dropStartTimeMs = System.currentTimeMillis();
                return;
            } else if (mState == LiveState.LIVE_STATE_RECORDING) {
                Log.e("WXGameLive", "startLive failed: invalid state. mState: " + mState);
                return;
            } else if (mState != LiveState.LIVE_STATE_LIVING) {
                File filePathdir = mContext.getExternalFilesDir(null);
                if (filePathdir == null) {
                    Log.e("WXGameLive", "toggleAwesomeMomentLoopRecording failed: mContext.getExternalFilesDir(null): null");
                    return;
                }
                String temPath = filePathdir.getAbsolutePath();
                // Each round records into its own awesomeMoment/<roundId> folder under the
                // external files dir.
                String parentDir = temPath + "/awesomeMoment/" + roundId;
                File folder = new File(parentDir);
                if (!folder.exists()) {
                    folder.mkdirs();
                    Log.i("WXGameLive", "toggleAwesomeMomentLoopRecording parentDir:" + parentDir);
                }

                mTargetVideoBitrate = 0;
                if (Build.HARDWARE.contentEquals("hi3650")) {
                    mVideoResolution = 540;
                }
                String registLibPath = findLibrary("mediaCore");


                // Recording uses the server configuration rather than the live media settings;
                // only the game mix factor is shared with live.
                int resolution = WXGameDataCenter.getInstance().getConfigModel().getResolution();
                int fps = WXGameDataCenter.getInstance().getConfigModel().getFps();
                int videoBitrate = WXGameDataCenter.getInstance().getConfigModel().getBitrate();
                int gop = WXGameDataCenter.getInstance().getConfigModel().getGop();
                boolean srgb = WXGameDataCenter.getInstance().getConfigModel().issRGB();
                int sampleRate = WXGameDataCenter.getInstance().getConfigModel().getAudioSampleRate();

                Log.i("WXGameLive", "toggleAwesomeMomentLoopRecording resolution: %d, fps: %d, videoBitrate : %d , gop : %d, srgb = %b audioSampleRate : %d",
                        resolution, fps, videoBitrate, gop, srgb, sampleRate);

                mTextureRender = new TextureRender();
                mTextureRender.start(resolution, fps, videoBitrate, gop, -1, srgb, registLibPath, temPath);
                // Loop recording writes into the round folder; isLoop is passed on unchanged.
                mTextureRender.enableLoopRecording(true, isLoop, parentDir);


                Log.d("WXGameLive", "startAudioCapture");
                mAudioCapture = new AudioCapture();
                mAudioCapture.setGameMixFactor(mGameMixFactor);
                mAudioCapture.setSampleRate(sampleRate);
                mAudioCapture.startCapture(temPath);

                AwesomeRecordManager.getInstance(mContext).onRecordStart(roundId, parentDir);

                startRecordTimeStamp = System.currentTimeMillis();
                // The start time drives the 2000 ms start throttle, the 1000 ms minimum length and
                // the 500 ms interrupt delay.
                mState = LiveState.LIVE_STATE_RECORDING;
            }
        } else {
            if (mState != LiveState.LIVE_STATE_RECORDING) {
                Log.e("WXGameLive", "stopRecording failed: invalid state. mState: " + mState);
                return;
            }
            // A stop within 1000 ms of the start yields no mp4 and becomes an interrupt.
            if (System.currentTimeMillis() - startRecordTimeStamp < 1000) {
                Log.e("WXGameLive", "stopRecording call in 1s will not muxer mp4");
                onAwesomeRecordingInterrupt("stopRecording call in 1s");
                return;
            }

            if (TextUtils.isEmpty(roundId)) {
                onAwesomeRecordingInterrupt("toggleAwesomeMomentLoopRecording roundId is null");
                return;
            }
            // STOPPING blocks new starts until stopRecording's teardown reaches IDLE, or queues
            // them as described above.
            mState = LiveState.LIVE_STATE_STOPPING;


            if (mTextureRender != null) {
                final long muxerStartTime = System.currentTimeMillis();
                mTextureRender.triggeringAwesomeMoment(new TextureRender.AwesomeMomentListener() {
                    @Override
                    public void onVideoGenerated(String videoPath) {
                        Log.i("WXGameLive", "onVideoGenerated callback videoPath = " + videoPath);
                        // The result is handled on the main thread, where the manager records the
                        // end and the render and audio are torn down.
                        new Handler(mContext.getMainLooper()).post(() -> {
                            AwesomeRecordManager.getInstance(mContext).onRecordEnd(roundId, videoPath, muxerStartTime);
                            WXGameLive.this.stopRecording();
                        });
                    }
                });
            }
        }
    }

    /**
     * Time of the start request queued during STOPPING; it is honoured only within 1000 ms.
     */
    private long dropStartTimeMs;
    private long startRecordTimeStamp = 0L;
    private long interruptTimeStamp = 0L;
    /**
     * End of the last recording teardown; a queued restart needs more than 300 ms since then.
     */
    private long onStopEndTimeStamp = 0L;


    private void onRecordStateChanged(LiveState newState) {
        mState = newState;
        // For example, a request at 0 ms and a teardown ending at 400 ms, checked at 710 ms: 710 <
        // 1000 and 310 > 300, so the round restarts.
        if (mState == LiveState.LIVE_STATE_IDLE
                && tryStartRecording
                && System.currentTimeMillis() - dropStartTimeMs < 1000
                && System.currentTimeMillis() - onStopEndTimeStamp > 300
                && !TextUtils.isEmpty(currentRoundId)) {

            toggleAwesomeMomentLoopRecording(true, 0, currentRoundId);
        }

        // Cleared in every case, so a queued request gets a single chance.
        tryStartRecording = false;
    }

    private void stopRecording() {
        if (mTextureRender != null) {
            // Loop recording is turned off before the render stops.
            mTextureRender.enableLoopRecording(false, 0, null);
            mTextureRender.stop(new TextureRender.StopListener() {
                @Override
                public void onStopEnd() {
                    Log.i("WXGameLive", "mTextureRender onStopEnd");
                    // Release waits for the stop callback plus 10 ms, as in stopLive.
                    Handler mainHandler = new Handler(mContext.getMainLooper());
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("WXGameLive", "try to mTextureRender.release()");
                            mTextureRender.release();
                            mTextureRender = null;

                            onStopEndTimeStamp = System.currentTimeMillis();

                            if (mLiveEventDelegate != null && !tryStartRecording) {
                                mLiveEventDelegate.onExtraEvent(ON_AWESOME_STOPPED);
                            }

                            // A pending restart delays IDLE by 300 ms so it passes the 300 ms gap
                            // check in onRecordStateChanged, and the stopped event is not sent.
                            if (tryStartRecording) {
                                //300ms后状态至idle,触发重新录制
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRecordStateChanged(LiveState.LIVE_STATE_IDLE);
                                    }
                                }, 300);
                            } else {
                                onRecordStateChanged(LiveState.LIVE_STATE_IDLE);
                            }

                            Log.appenderFlush(true);
                        }
                    }, 10);
                }
            });

            // Audio stops at once, without waiting for the render; unlike stopLive, the capture
            // object is also dropped.
            if (mAudioCapture != null) {
                mAudioCapture.disableVoiceAudio();
                mAudioCapture.stopCapture();
                mAudioCapture = null;
            }

            if (mAudioCollector != null) {
                if (mIsAudioRecordGranted) {
                    mAudioCollector.stopAudio();
                    mAudioCollector.releaseAudioFocus();
                }
                mAudioCollector = null;
            }

            mEncoderCore = null;
            mAudioProcessFlag = 0;
        }
    }

    public void configGameVideoCaptureQuality(int preset) {
        // Every call resets fps to 30, and only preset 0 lowers it to 15. Presets 0 to 4 give
        // 480/500, 480/1000, 720/1000, 720/2000 and 720/3000 (resolution/kbps); other values
        // change only fps. The values apply at the next startLive.
        mVideoFps = DEFAULT_VIDEO_FPS;
        switch (preset) {
            case 0:
                mVideoResolution = 480;
                mVideoFps = 15;
                mVideoBitrate = 500;
                break;
            case 1:
                mVideoResolution = 480;
                mVideoBitrate = 1000;
                break;
            case 2:
                mVideoResolution = 720;
                mVideoBitrate = 1000;
                break;
            case 3:
                mVideoResolution = 720;
                mVideoBitrate = 2000;
                break;
            case 4:
                mVideoResolution = 720;
                mVideoBitrate = 3000;
                break;
        }
        Log.i("WXGameLive", "configGameVideoCaptureQuality  quality = %d,  mVideoResolution= %d,  mVideoFps = %d, mVideoBitrate = %d", preset, mVideoResolution, mVideoFps, mVideoBitrate);
    }

    private final AtomicInteger recordCount = new AtomicInteger();

    /*
     * 中断当前的精彩时刻录制, reason 为中断原因
     */
    public void onAwesomeRecordingInterrupt(String reason) {
        Log.i("WXGameLive", "onAwesomeRecordingInterrupt reason %s", reason);
        // Only a running recording can be interrupted.
        if (mState != LiveState.LIVE_STATE_RECORDING) {
            Log.e("WXGameLive", "onAwesomeRecordingInterrupt failed: invalid state. mState: " + mState);
            return;
        }
        // Within 500 ms of the start, the interrupt retries itself after 500 ms; for example, a
        // call at 200 ms runs again at about 700 ms.
        if (System.currentTimeMillis() - startRecordTimeStamp < 500) {
            Log.e("WXGameLive","onAwesomeRecordingInterrupt failed because fun call too close interrupt will execute delay 500 ms");
            Handler mainHandler = new Handler(mContext.getMainLooper());
            mainHandler.postDelayed(() -> {
                WXGameLive.this.onAwesomeRecordingInterrupt(reason);
            }, 500);
            return;
        }

        mState = LiveState.LIVE_STATE_STOPPING;
        AwesomeRecordManager.getInstance(mContext).onRecordInterrupted(reason);


        stopRecording();

        // The interrupt time feeds the 800 ms start throttle in toggleAwesomeMomentLoopRecording.
        interruptTimeStamp = System.currentTimeMillis();
    }


    public void setAudioProcessFlag(int mode) {
        Log.i("WXGameLive", "setAudioProcessFlag: " + mode);
        // Used at the next startLive; stop paths reset it to 0.
        mAudioProcessFlag = mode;
    }

    public void setAudioProcessFlagHw(int mode) {
        Log.i("WXGameLive", "setAudioProcessFlagHw: " + mode);
        // Used whenever the collector starts, in startLive or in onRequestPermissionsResult.
        mAudioProcessFlagHw = mode;
    }

    public void enableInnerAudioRecord(boolean enable) {
        Log.i("WXGameLive", "enableInnerAudioRecord: " + enable);
        // Read by startLive to decide whether an AudioCollector is created.
        mEnableInnerAudioRecord = enable;
    }

    public void enableInnerAudioAuth(boolean enable) {
        // Lets startLive show the system microphone prompt when no decision exists yet.
        mEnableInnerAudioAuth = enable;
    }

    /* The library's path, or null where the host's class loader is no BaseDexClassLoader. */
    private String findLibrary(String name) {
        ClassLoader loader = mContext.getClassLoader();
        return loader instanceof BaseDexClassLoader ? ((BaseDexClassLoader) loader).findLibrary(name) : null;
    }

    public String getNativeCaptureLibPath() {
        // Uses the same class loader lookup as the mediaCore path in startLive.
        return findLibrary("nativeCapture");
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public String getServerConfigInfo() {
        // Null until a support check answers, and again after a finishLive message to the activity
        // page.
        return mCheckSupportInfo;
    }

    public String getVersion() {
        // The same value is written to preferences, injected into the widget as sdkVersion and
        // sent with the highlight config request.
        return "1.3.1.202403111020";
    }

}
