/*
 * Packs the device info object, the game version and the SDK version into a body for the
 * getawesomeconfig cgi, and turns the reply's data object into an AwesomeConfigModel for the
 * callback. CgiRequest adds the user info and turns network, errcode and parse failures into
 * onFailed.
 */
package com.tencent.wx.gamelive.awesome.cgi;

import com.tencent.wx.gamelive.awesome.bean.AwesomeConfigModel;
import com.tencent.wx.gamelive.awesome.bean.WxGameUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the highlight-recording config and limits for this user and device.
 */
public class CgiGetAwesomeConfig {
    public interface CgiGetAwesomeConfigCallback {
        void onFailed(String errMsg);

        void onSuccess(AwesomeConfigModel config);
    }

    public void getConfig(WxGameUserInfo userInfo, JSONObject deviceInfo, String gameVersion, String sdkVersion, CgiGetAwesomeConfigCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("device_info", deviceInfo);
            body.put("game_version", gameVersion);
            body.put("sdk_version", sdkVersion);
        } catch (JSONException e) {
            callback.onFailed(e.getMessage());
            return;
        }
        CgiRequest.send("getawesomeconfig", userInfo, body, new CgiRequest.Reply() {
            @Override
            public void onFailed(String errMsg) {
                callback.onFailed(errMsg);
            }

            @Override
            public void onData(JSONObject data) {
                // When the reply has no data object, CgiRequest passes an empty one, so the model
                // is built from an empty object rather than from null.
                callback.onSuccess(new AwesomeConfigModel(data));
            }
        });
    }
}
