/*
 * Stand-in for the live SDK's callback interface (the SDK ships as a binary that cannot be had
 * here): the events IlinkLiveImpl delivers to the game.
 */
package com.tencent.ilinklive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public interface IlinkLiveCallback {
    void onLoginComplete(int result, int code, String extInfo);

    void onLiveRtmpUrlUpdate(String rtmpUrl);

    void onLiveStart();

    void onPublishStop();

    void onLiveStop();

    void onRequestHideWebView();

    void onRequestCloseWebView();

    void onStartActivityForResult(Intent intent, int requestCode);

    void onRequestPermission(String[] permissions, int reqCode);

    void onWebViewPageStarted(WebView webView, String url, Bitmap favicon);

    void onWebViewPageFinished();

    void onShouldInterceptRequest(WebView webView, WebResourceRequest request);

    void onAuthorizationExpiredEvent();

    void requireAuthorize(long taskId);

    void onVideoBitrateAdjustEvent(int bitRate);

    void onRtmpStateNotifyEvent(int state);

    void onVideoEncodeAdjustEvent(String str);

    void onRtmpReportDataEvent(String str);

    void onUploadLogComplete(int result);
}
