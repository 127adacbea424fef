/*
 * Carries JavaScript calls from a page to the shared WXGameLive instance and sends each answer
 * back. JsBridge.invokeHandler receives a handler name, a JSON param string and a callback id,
 * then posts the work to the main looper. There the params are parsed, handle dispatches by name,
 * and a JSON result holding err_code goes to the registered Callback with the same id.
 * getJsbridgeScript returns an asset's text as UTF-8, and getJsBridge hands out the object whose
 * one annotated method the page can call. Results produced while no Callback is set are dropped.
 */
package com.tencent.wx.gamelive.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.tencent.mars.xlog.Log;
import com.tencent.wx.gamelive.WXGameLive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game side of the page bridge that wxgame_bridge.js defines: each handler name the page
 * invokes runs the WXGameLive method of that name on the main thread, and its callback id is
 * answered with {"err_code":0} (plus the method's result), or with err_code -1 for an unknown
 * name or bad params.
 */
public class WxGameJsBridge {
    private static final String TAG = "WXGameLive.WxGameJsBridge";

    /**
     * Receives every answer: json is the result object's text and jscallbackid is the callbackId
     * the page passed, so the page can match each answer to its call.
     */
    public interface Callback {
        void onCallback(String json, long jscallbackid);
    }

    private final Context mContext;
    /**
     * JavascriptInterface methods are called off the main thread; posting through this handler
     * keeps every WXGameLive call and every Callback invocation on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final JsBridge mJsBridge = new JsBridge();
    /**
     * Read inside each posted task on the main thread; while it is null, answers are built and
     * then discarded.
     */
    private Callback mCallback;

    public WxGameJsBridge(Context context) {
        mContext = context;
    }

    public void setmCallback(Callback callback) {
        mCallback = callback;
    }

    public Object getJsBridge() {
        return mJsBridge;
    }

    /**
     * The text of the named asset script, or "" when it cannot be read.
     */
    public String getJsbridgeScript(String assetName) {
        // try-with-resources closes the asset stream whether reading succeeds or throws.
        try (InputStream in = mContext.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at end of stream, so assets of any length are copied in chunks, e.g.
            // 10000 bytes arrive as 4096, 4096 and 1808.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Bytes are decoded only after the whole asset is collected, so a UTF-8 character
            // split across two chunks still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "read " + assetName + " failed: " + e.getMessage());
            // Any IOException, including a missing asset, gives an empty string instead of null;
            // the cause appears only in the log.
            return "";
        }
    }

    /**
     * An inner class, so it reaches its bridge's handler, callback and handle; only the annotated
     * invokeHandler is visible to page script.
     */
    public class JsBridge {
        @JavascriptInterface
        public void invokeHandler(String name, String param, long callbackId) {
            // Logs the raw param before parsing, so malformed input still shows up in the log.
            Log.i(TAG, "invokeHandler: " + name + " param: " + param + " callbackId: " + callbackId);
            mMainHandler.post(() -> {
                JSONObject result = new JSONObject();
                try {
                    // A null or empty param becomes "{}" so handlers without arguments work; other
                    // non-JSON text throws JSONException and is answered as a bad param.
                    JSONObject params = new JSONObject(param == null || param.isEmpty() ? "{}" : param);
                    // handle may add keys to result before err_code is set, e.g.
                    // audioRecordGranted answers with both granted and err_code 0.
                    if (handle(name, param, params, result)) {
                        result.put("err_code", 0);
                    } else {
                        // handle returns false only for a name it has no case for.
                        result.put("err_code", -1);
                        result.put("err_msg", "Not supported this function yet:" + name);
                    }
                } catch (JSONException e) {
                    // Also reached when a known handler lacks a required key or the key has the
                    // wrong type, e.g. lockWebView without "left".
                    try {
                        result.put("err_code", -1);
                        result.put("err_msg", "bad param: " + e.getMessage());
                    } catch (JSONException ignored) {
                        // both keys are plain strings
                    }
                }
                // Success, unknown name and bad param all reach this point, so each call gets
                // exactly one answer while a callback is set.
                if (mCallback != null) {
                    mCallback.onCallback(result.toString(), callbackId);
                }
            });
        }
    }

    /**
     * getInt throws JSONException for a missing key or a value not convertible to int, which the
     * caller turns into err_code -1.
     */
    private static Rect rect(JSONObject params) throws JSONException {
        return new Rect(params.getInt("left"), params.getInt("top"), params.getInt("right"), params.getInt("bottom"));
    }

    /**
     * Returns true once the named WXGameLive call has been made and false for an unknown name.
     * invokeGame and setExtraSetting get the raw param string; the other handlers read typed
     * values from params.
     */
    private boolean handle(String name, String param, JSONObject params, JSONObject result) throws JSONException {
        WXGameLive live = WXGameLive.sharedInstance();
        switch (name) {
            case "invokeGame":
                live.invokeGame(param);
                return true;
            case "lockWebView":
                live.lockWebView(rect(params));
                return true;
            case "unlockWebView":
                live.unlockWebView();
                return true;
            case "setWebViewScrollRange":
                boolean enable = params.getBoolean("enable");
                // The rectangle is read only when enable is true, so a disabling call may omit the
                // edge keys and passes null.
                live.setWebViewScrollRange(enable, enable ? rect(params) : null);
                return true;
            case "setWebViewSize":
                live.setWebViewSize(params.getInt("width"), params.getInt("height"));
                return true;
            case "setWebViewFocusable":
                live.setWebViewFocusable(params.getBoolean("focusable"));
                return true;
            case "muteMic":
                live.muteMic(params.getBoolean("mute"));
                return true;
            case "setSEI":
                live.setSEI(params.getString("sei"));
                return true;
            case "setExtraSetting":
                live.setExtraSetting(param);
                return true;
            case "playVideoWithFilePath":
                live.playVideoWithFilePath(params.getString("path"));
                return true;
            case "audioRecordGranted":
                result.put("granted", live.audioRecordGranted());
                return true;
            case "setMediaFormat":
                // Six keys are required. audioProcessFlag and readFbo default to 0, srgb to true
                // and vocalEnhance to false, and gameMixFactor is read as a double and narrowed to
                // float.
                live.setMediaFormat(params.getInt("resolution"), params.getInt("bitrate"), params.getInt("fps"),
                        params.getInt("gop"), (float) params.getDouble("gameMixFactor"), params.getInt("sampleRate"),
                        params.optInt("audioProcessFlag", 0), params.optInt("readFbo", 0),
                        params.optBoolean("srgb", true), params.optBoolean("vocalEnhance", false));
                return true;
            default:
                return false;
        }
    }
}
