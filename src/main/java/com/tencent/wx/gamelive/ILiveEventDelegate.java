package com.tencent.wx.gamelive;

/**
 * Registered through WXGameLiveWrapper.setLiveEventDelegate. The requestId given to
 * onRequireAuthorize matches the parameter of WXGameLiveWrapper.authorizeFinish.
 */
public interface ILiveEventDelegate {
    /**
     * 提示toast信息
     *
     * @param msg 提示信息
     */
    void onToast(String msg);

    /**
     * 直播开始
     */
    void onStartLive(boolean is_live_room);

    //直播结束
    void onStopLive();

    //额外的动作回调
    void onExtraEvent(String json);
    /**
     * web页面加载完毕
     */
    void onWebViewLoaded();

    /**
     * 打开url
     */
    void onOpenUrl(String url, int screenOrientation, boolean hideTitleBar, boolean isBrowser);

    void onWebViewClosed();

    /**
     * 请求鉴权
     * @param requestId 请求id
     */
    void onRequireAuthorize(long requestId);

    /**
     * 开始连麦直播
     */
    void onStartChannelLive(String param);

}
