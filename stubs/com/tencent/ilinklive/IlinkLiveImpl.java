/*
 * Stand-in for the live SDK's entry class IlinkLiveImpl (a binary library that cannot be had
 * here). initLive builds the IlinkLive instance that IlinkliveInstance holds; loadLiveWebView
 * drives the widget page and reports its page events; the On... calls and the authorization
 * reach the registered IlinkLiveCallback.
 */
package com.tencent.ilinklive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.ilinklive.interfaces.IlinkLive;
import com.tencent.ilinklive.interfaces.IlinkliveInstance;

import java.io.File;

public class IlinkLiveImpl {
    private static final String TAG = "IlinkLiveImpl";
    private static final IlinkLiveImpl instance = new IlinkLiveImpl();

    private Context context;
    private String sdkdir;
    private IlinkLiveCallback callback;
    private WebView liveWebView;
    private long nextTaskId = 1;
    private int pendingRequestCode = -1;

    public static IlinkLiveImpl getInstance() {
        return instance;
    }

    public void initLive(Context context, String path, String appId, int r, String userId) {
        init(context, path, appId, r, userId, false);
    }

    public void initLiveWithDebug(Context context, String path, String appId, int r, String userId) {
        init(context, path, appId, r, userId, true);
    }

    private void init(Context context, String path, String appId, int r, String userId, boolean debug) {
        this.context = context;
        this.sdkdir = path;
        new File(path).mkdirs();
        IlinkliveInstance.getInstance().InitIlinkLive(path, appId, r, debug, userId);
        Log.i(TAG, "initLive appId: " + appId + " debug: " + debug);
    }

    /**
     * Here the folder is only created and the call is logged. Xlog is not initialised, so no log
     * files are written to path.
     */
    public void initXlog(Context context, String path, boolean testEnv) {
        new File(path).mkdirs();
        Log.i(TAG, "initXlog " + path + " testEnv: " + testEnv);
    }

    public void uninitLive() {
        IlinkliveInstance.getInstance().UninitIlinkLive();
        liveWebView = null;
        callback = null;
    }

    public void setCallback(IlinkLiveCallback callback) {
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    public String getSdkdir() {
        return sdkdir;
    }

    /** Loads the widget page, reporting its page events; an unauthorized user is asked for authorization. */
    public void loadLiveWebView(WebView webView, String url) {
        liveWebView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                if (callback != null) callback.onWebViewPageStarted(view, pageUrl, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                if (callback != null) callback.onWebViewPageFinished();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (callback != null) callback.onShouldInterceptRequest(view, request);
                return null;
            }
        });
        // The page loads in the given WebView as it is, and shouldInterceptRequest returns null,
        // so every request goes out unchanged after the callback has seen it.
        webView.loadUrl(url);
        if (!isLoggedIn() && callback != null) {
            callback.requireAuthorize(nextTaskId++);
        }
    }

    private boolean isLoggedIn() {
        IlinkLive live = IlinkliveInstance.getInstance().ilinklive;
        return live != null && live.jsLoginState();
    }

    public void authorizeFinish(long taskId, int errCode, byte[] auth) {
        IlinkLive live = IlinkliveInstance.getInstance().ilinklive;
        if (live != null) {
            live.authorize(errCode, auth);
        }
        OnLoginComplete(errCode, 0, "task " + taskId);
    }

    /** The app is back from the authorizing app: the widget page runs again. */
    public void appWillEnterForeground() {
        final WebView webView = liveWebView;
        if (webView != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(webView::onResume);
        }
    }

    public void OnLoginComplete(int result, int code, String extInfo) {
        if (callback != null) callback.onLoginComplete(result, code, extInfo);
    }

    public void OnRequestCloseWebView() {
        if (callback != null) callback.onRequestCloseWebView();
    }

    public void OnRequestHideWebView() {
        if (callback != null) callback.onRequestHideWebView();
    }

    public void OnStartActivityForResult(Intent intent, int requestCode) {
        pendingRequestCode = requestCode;
        if (callback != null) callback.onStartActivityForResult(intent, requestCode);
    }

    /** Ends the SDK's own pending request; other request codes are not the SDK's. */
    public void onReceiveActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == pendingRequestCode) {
            pendingRequestCode = -1;
            Log.i(TAG, "onReceiveActivityResult " + requestCode + " result " + resultCode);
        }
    }

    public void onReceiveRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Log.i(TAG, "permission " + permissions[i] + " result " + grantResults[i] + " for " + requestCode);
        }
    }
}
