/*
 * Static facade over the WXGameLive singleton. Most methods pass their arguments unchanged to
 * WXGameLive.sharedInstance(), so all callers share that one instance's state. The calls cover
 * setup and support checks, host lifecycle and permission events, the live and activity webviews,
 * PCM audio input, recording and publishing, and media settings. Only postGameMessage and
 * setRuntimeValue choose a target themselves, and setMediaFormat reorders and derives its values
 * before passing them on.
 */
package com.tencent.wx.gamelive;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.tencent.mars.ilink.xlog.Log;
import com.tencent.wx.gamelive.awesome.WXGameDataCenter;

import java.nio.ByteBuffer;

public class WXGameLiveWrapper {

    /**
     * Sample format codes with FFmpeg's AVSampleFormat names; the planar variants keep each
     * channel in its own plane.
     */
    public static final int AV_SAMPLE_FMT_S16 = 1; ///< signed 16 bits
    public static final int AV_SAMPLE_FMT_FLT = 3; ///< float
    public static final int AV_SAMPLE_FMT_S16P = 6; ///< signed 16 bits, planar
    public static final int AV_SAMPLE_FMT_FLTP = 8; ///< float, planar

    // region SDK初始化
    /**
     * SDK 初始化
     */
    public static void init(final String gameName, final String gameAppId, final String ilinkAppId) {
        // Game name and both app ids go to the singleton with no checks here.
        WXGameLive.sharedInstance().init(gameName, gameAppId, ilinkAppId);
    }
    // endregion

    /**
     * 检测本机是否支持直播，通过回调返回支持级别
     *
     * @param testEnv    是否使用测试环境
     */
    public static void checkSupport(String userInfo, boolean testEnv, int target, final ICheckSupportCallback callback) {
        // This overload passes Unity as the game engine type.
        WXGameLive.sharedInstance().checkSupport(userInfo, WXGameLive.GMAE_ENGINE_TYPE_UNITY, testEnv, target, callback);
    }

    /**
     * 检测本机是否支持直播，通过回调返回支持级别
     *
     * @param callback
     * @param testEnv    是否使用测试环境
     */
    public static void checkSupport(String userInfo, int gameEngineType, boolean testEnv, int target, final ICheckSupportCallback callback) {
        // The engine type the caller gives is passed through instead of the Unity default.
        WXGameLive.sharedInstance().checkSupport(userInfo, gameEngineType, testEnv, target, callback);
    }

    /**
     * 检测本机是否支持直播，通过回调返回支持级别
     *
     * @param context          上下文环境
     * @param callback
     * @param testEnv    是否使用测试环境
     */
    public static void checkSupport(String userInfo, Context context, boolean testEnv, int target, final ICheckSupportCallback callback) {
        // This overload gives a Context in place of an engine type, and the singleton's Context
        // overload decides the rest.
        WXGameLive.sharedInstance().checkSupport(userInfo, context, testEnv, target, callback);
    }

    /**
     * Results arrive through ICheckAwesomeSupportCallback.onResult as a support level and a debug
     * string.
     */
    public static void checkAwesomeSupport(String userInfo, boolean testEnv, final ICheckAwesomeSupportCallback callback) {
        // This overload passes Unity as the game engine type, the same as the matching checkSupport overload.
        WXGameLive.sharedInstance().checkAwesomeSupport(userInfo, WXGameLive.GMAE_ENGINE_TYPE_UNITY, testEnv, callback);
    }

    public static void checkAwesomeSupport(String userInfo, int gameEngineType, boolean testEnv, final ICheckAwesomeSupportCallback callback) {
        WXGameLive.sharedInstance().checkAwesomeSupport(userInfo, gameEngineType, testEnv, callback);
    }

    public static void checkAwesomeSupport(String userInfo, Context context, boolean testEnv, final ICheckAwesomeSupportCallback callback) {
        WXGameLive.sharedInstance().checkAwesomeSupport(userInfo, context, testEnv, callback);
    }

    public static void onDraw() {
        // Forwards the draw callback to the singleton with no arguments.
        WXGameLive.sharedInstance().onDraw();
    }

    // region app生命周期回调
    public static void onResume() {
        // The three lifecycle calls below let the shared instance follow the host's resume, pause
        // and destroy events.
        WXGameLive.sharedInstance().onResume();
    }

    public static void onPause() {
        WXGameLive.sharedInstance().onPause();
    }

    public static void onDestroy() {
        WXGameLive.sharedInstance().onDestroy();
    }
    // endregion

    // region app事件回调

    /**
     * onActivityResult 中调用
     *
     * @param requestCode 请求回调code
     * @param resultCode  结果回调code
     * @param data        data
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three values go through as received, so a null Intent from the host reaches the
        // singleton as null.
        WXGameLive.sharedInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        WXGameLive.sharedInstance().onWindowFocusChanged(hasFocus);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission and grant arrays are passed on as given and not copied here.
        WXGameLive.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // endregion

    /**
     * 主持人入口加载webview
     *
     * @param userId 用户在视频号平台的标识
     */
    public static void loadLiveWebView(String userId) {
        WXGameLive.sharedInstance().loadLiveWebView(userId);
    }

    /**
     * 加载活动的webview
     *
     * @param x      x坐标
     * @param y      y坐标
     * @param width  宽度
     * @param height 高度
     */
    public static void loadActivityWebView(int x, int y, int width, int height) {
        // The position and size are passed in the same x, y, width, height order to the singleton.
        WXGameLive.sharedInstance().loadActivityWebView(x, y, width, height);
    }

    /**
     * 预加载activityWebview
     */
    public static void preloadActivityWebView() {
        // The wrapper name spells "preload" and forwards to preLoadActivityWebView.
        WXGameLive.sharedInstance().preLoadActivityWebView();
    }

    /**
     * 单独展示活动视图,参考接口：loadActivityWebView
     */
    public static void showActivityWebView(int x, int y, int width, int height) {
        // Takes the same rectangle as loadActivityWebView and always passes false as the fifth
        // argument, which callers of this method cannot change.
        WXGameLive.sharedInstance().showActivityWebView(x, y, width, height, false);
    }

    /**
     * 隐藏活动视图，参考接口：loadActivityWebView
     */
    public static void hideActivityWebView() {
        WXGameLive.sharedInstance().hideActivityWebView();
    }

    /**
     * 关闭活动视图，参考接口：loadActivityWebView
     */
    public static void closeActivityWebView() {
        WXGameLive.sharedInstance().closeActivityWebView();
    }

    /**
     * 设置直播事件回调
     */
    public static void setLiveEventDelegate(ILiveEventDelegate delegate) {
        WXGameLive.sharedInstance().setILiveEventDelegate(delegate);
    }

    public static void authorizeFinish(long requestId, int ret, byte[] rsp) {
        // requestId is a long, the same type that ILiveEventDelegate.onRequireAuthorize delivers;
        // the result code and response bytes go through unchanged.
        WXGameLive.sharedInstance().authorizeFinish(requestId, ret, rsp);
    }

    //region 游戏音频输入
    /**
     * 游戏音频输入
     */
    public static void sendGamePcm(ByteBuffer buf, int buf_len, int sample_rate,
                                   int channels) {
        // buf_len is passed separately from the buffer, along with the sample rate and channel
        // count that describe its samples.
        WXGameLive.sharedInstance().sendGamePcm(buf, buf_len, sample_rate, channels);
    }
    //endregion

    //region 游戏音频混音输入
    /**
     * 游戏音频混音输入
     */
    public static void sendRecordPcm(ByteBuffer buf, int buf_len, int sample_rate,
                                     int channels) {
        WXGameLive.sharedInstance().sendRecordPcm(buf, buf_len, sample_rate, channels);
    }
    //endregion

    //region 远端人声音频混音输入
    /**
     * 远端人声音频混音输入
     */
    public static void sendRemotePcm(ByteBuffer buf, int start, int end, int seq) {
        // The start and end positions and the sequence number go through unchanged with the
        // buffer.
        WXGameLive.sharedInstance().sendRemotePcm(buf, start, end, seq);
    }
    //endregion

    /**
     * 向webview发送游戏消息，id 为 1 时发送给活动webview
     *
     * @param content json格式，JSONObject.toString()
     */
    public static void postGameMessage(String content, int id) {
        // Any id other than GAME_WEBVIEW_TYPE_ACTIVITY, including 0 or a negative value, goes to
        // the main webview through invokeJs.
        if(id == WXGameLive.GAME_WEBVIEW_TYPE_ACTIVITY) {
            WXGameLive.sharedInstance().invokeActivityWebViewJs(content);
        } else {
            WXGameLive.sharedInstance().invokeJs(content);
        }
    }

    public static void postGameMessage(String content) {
        // Same as calling the two-argument form with any id that is not the activity type.
        WXGameLive.sharedInstance().invokeJs(content);
    }

    public static WebView getWebView() {
        // Returns the singleton's webview reference as it is, with no creation or check here.
        return WXGameLive.sharedInstance().getWebView();
    }

    public static WebView getActivityWebView() {
        return WXGameLive.sharedInstance().getActivityWebView();
    }

    public static void setActivityUrl(String url) {
        WXGameLive.sharedInstance().setActivityUrl(url);
    }

    public static void setLiveUrl(String url) {
        WXGameLive.sharedInstance().setLiveUrl(url);
    }

    /**
     * 是否支持主播连麦
     */
    public static void supportStartChannelLive(boolean support) {
        // The flag is passed on as given; this method does not start a channel live.
        WXGameLive.sharedInstance().supportStartChannelLive(support);
    }

    /**
     * 转发来自微信的消息
     */
    public static void onMessageFromWeChat(String content) {
        WXGameLive.sharedInstance().onMessageFromWeChat(content);
    }

    /**
     * 查看直播悬浮控件是否已经创建。
     * 已创建返回true，反之亦然。
     */
    public static boolean isWidgetExisted() {
        // The answer comes from the singleton each call and is not cached here.
        return WXGameLive.sharedInstance().isWidgetExisted();
    }

    /**
     * checkout activity webview实例是否已经创建。
     * 已创建返回true，反之亦然。
     */
    public static boolean isActivityWebViewExisted() {
        return WXGameLive.sharedInstance().isActivityWebViewExisted();
    }

    /**
     * 获取本地绘制库的路径
     */
    public static String getNativeCaptureLibraryPath() {
        return WXGameLive.sharedInstance().getNativeCaptureLibPath();
    }

    /**
     * 设置音频处理标志位
     *
     * @param bitmask flag组合的bitmask
     */
    public static void setAudioProcessFlag(int bitmask) {
        // The hardware variant below takes its own bitmask through a separate singleton method.
        WXGameLive.sharedInstance().setAudioProcessFlag(bitmask);
    }

    public static void setAudioProcessFlagHw(int bitmask) {
        WXGameLive.sharedInstance().setAudioProcessFlagHw(bitmask);
    }

    /**
     * 是否开启内录
     * enable true:开启内录  false:不开启
     */
    public static void enableInnerAudioRecord(boolean enable) {
        WXGameLive.sharedInstance().enableInnerAudioRecord(enable);
    }

    /**
     * 是否请求内录权限
     * enable true:获取  false:不获取
     */
    public static void enableInnerAudioPermissionAuth(boolean enable) {
        WXGameLive.sharedInstance().enableInnerAudioAuth(enable);
    }

    /**
     * 获取当前版本号
     */
    public static String getSdkVersion() {
        // Forwards to getVersion, so the SDK version comes from the singleton.
        return WXGameLive.sharedInstance().getVersion();
    }

    public static String getServerConfigInfo() {
        return WXGameLive.sharedInstance().getServerConfigInfo();
    }

    /**
     * 记录精彩时刻游戏事件
     * @param type 事件类型
     * @param data 事件数据（json）
     */
    public static void recordAwesomeGameEvent(int type, String data) {
        WXGameLive.sharedInstance().recordAwesomeGameEvent(type, data);
    }

    /**
     * 切换精彩时刻循环录制
     * @param start true=开始录制，false=关闭录制
     * @param qualityConfig 录制参数
     */
    public static void toggleAwesomeMomentLoopRecording(boolean start, int qualityConfig, String roundId){
        // The start flag, quality config and round id go to the singleton in that order.
        WXGameLive.sharedInstance().toggleAwesomeMomentLoopRecording(start, qualityConfig, roundId);
    }

    /**
     * 开始推流
     */
    public static void startPublish(String urlString) {
        // Publishing is started and stopped only by this pair; the URL goes through as given.
        WXGameLive.sharedInstance().startPublish(urlString);
    }

    public static void stopPublish() {
        WXGameLive.sharedInstance().stopPublish();
    }

    public static void setMediaFormat( int bps, int width,int height,int fps,int gop,float ratio) {
        // Hands each value to setMediaFormatDebug's parameter of its meaning: the picture's shorter
        // side as the resolution, bps as the bitrate, gop as the keyframe interval and ratio as the
        // game mix factor; the sample rate, not taken here, stays as set.
        WXGameLive live = WXGameLive.sharedInstance();
        // Width 1280 and height 720 give 720 as the first argument, and a portrait 720 by 1280
        // gives 720 too, so orientation does not change it.
        live.setMediaFormatDebug(Math.min(width, height), bps, fps, gop, live.getSampleRate(), ratio);
    }

    /**
     * 配置游戏采集画质.
     * @param level
     */
    public static void configGameVideoCaptureQuality(int level) {
        // The level is forwarded as given, with no range check here.
        WXGameLive.sharedInstance().configGameVideoCaptureQuality(level);
    }

    /**
     * 打断精彩时刻录屏
     * @param interruptType 打断类型
     */
    public static void onAwesomeRecordingInterrupt(String interruptType){
        WXGameLive.sharedInstance().onAwesomeRecordingInterrupt(interruptType);
    }



    /**
     * 按 key 设置运行时参数
     * @param value
     * @param key
     */
    public static void setRuntimeValue(String value, String key) {
        // Keys are matched exactly and case-sensitively through TextUtils.equals, so a null key
        // matches neither branch and is only logged.
        if (TextUtils.equals("setLiveUrl", key)){
            WXGameLive.sharedInstance().setLiveUrl(value);
        } else if (TextUtils.equals("enableAwesomeAutoTest", key)){
                // Only the exact value "1" turns auto test on; any other value, including "true"
                // or null, turns it off.
                WXGameDataCenter.getInstance().setAwesomeAutoTest(TextUtils.equals(value, "1"));
        } else {
            // Unknown keys are only logged; nothing is thrown and no state changes.
            Log.e("WXGameLive", "setRuntimeValue unSupport key : %s", key);
        }

    }

}
