/*
 * Every cgi wrapper in this package builds its body and then calls send. send adds user_info,
 * posts through NetworkUtil, unwraps the errcode, errmsg and data fields of the reply and then
 * calls the wrapper's Reply. Each failure message starts with the cgi name.
 */
package com.tencent.wx.gamelive.awesome.cgi;

import com.tencent.wx.gamelive.awesome.bean.WxGameUserInfo;
import com.tencent.wx.gamelive.util.NetworkUtil;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one cgi request with the user's info and hands on the reply's data object; a network
 * failure, an errcode other than 0 or a reply that does not parse is a failure with its reason.
 */
class CgiRequest {
    interface Reply {
        void onFailed(String errMsg);

        void onData(JSONObject data) throws JSONException;
    }

    static void send(String cgi, WxGameUserInfo userInfo, JSONObject body, Reply reply) {
        // Missing user info fails at once on the caller's thread; in every other case the answer
        // comes on NetworkUtil's request thread.
        if (userInfo == null) {
            reply.onFailed(cgi + ": no user info");
            return;
        }
        try {
            // user_info is added to the caller's own body object.
            body.put("user_info", userInfo.getJsonObj());
        } catch (JSONException e) {
            reply.onFailed(cgi + ": " + e.getMessage());
            return;
        }
        NetworkUtil.post(cgi, "", body.toString().getBytes(StandardCharsets.UTF_8), new NetworkUtil.NetworkCallback() {
            @Override
            public void onFailure() {
                reply.onFailed(cgi + ": network error");
            }

            @Override
            public void onResponse(String resp) {
                JSONObject data;
                try {
                    JSONObject json = new JSONObject(resp);
                    // getInt throws when errcode is absent, which lands in the bad-reply branch
                    // below.
                    int errcode = json.getInt("errcode");
                    if (errcode != 0) {
                        reply.onFailed(cgi + ": errcode " + errcode + " " + json.optString("errmsg"));
                        return;
                    }
                    data = json.optJSONObject("data");
                    reply.onData(data == null ? new JSONObject() : data);
                } catch (JSONException e) {
                    reply.onFailed(cgi + ": bad reply " + e.getMessage());
                }
            }
        });
    }
}
