package com.tencent.wx.gamelive.awesome.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user info JSON the game hands to the support checks; sent with every cgi request.
 */
public class WxGameUserInfo {
    public final String appid;
    public final String openid;
    public final String game_user_id;
    private final JSONObject json;

    /**
     * Text that is not a JSON object gives empty fields.
     */
    public WxGameUserInfo(String userInfo) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(userInfo);
        } catch (JSONException | NullPointerException e) {
            parsed = new JSONObject();
        }
        json = parsed;
        appid = json.optString("appid");
        openid = json.optString("openid");
        game_user_id = json.optString("game_user_id");
    }

    public JSONObject getJsonObj() {
        return json;
    }
}
