/*
 * Sends the JSON form of each round, in list order, as round_list to the getroundstatus cgi, and
 * rebuilds a WxGameRoundInfo from each object in the reply's round_list. Nothing pairs reply
 * entries with the rounds that were sent, so the result may differ from the input in length or
 * order.
 */
package com.tencent.wx.gamelive.awesome.cgi;

import com.tencent.wx.gamelive.awesome.bean.WxGameRoundInfo;
import com.tencent.wx.gamelive.awesome.bean.WxGameUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for its verdict on rounds stored locally.
 */
public class CgiGetRoundStatus {
    public interface CgiGetRoundStatusCallback {
        void onFailed(String errMsg);

        void onSuccess(List<WxGameRoundInfo> roundInfoList);
    }

    public void getRoundStatus(WxGameUserInfo userInfo, List<WxGameRoundInfo> rounds, CgiGetRoundStatusCallback callback) {
        JSONObject body = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            for (WxGameRoundInfo round : rounds) {
                list.put(round.getJsonObj());
            }
            // An empty rounds list still sends a request, with an empty round_list.
            body.put("round_list", list);
        } catch (JSONException e) {
            callback.onFailed(e.getMessage());
            return;
        }
        CgiRequest.send("getroundstatus", userInfo, body, new CgiRequest.Reply() {
            @Override
            public void onFailed(String errMsg) {
                callback.onFailed(errMsg);
            }

            @Override
            public void onData(JSONObject data) throws JSONException {
                List<WxGameRoundInfo> result = new ArrayList<>();
                // A reply without round_list yields an empty list and still counts as success. An
                // entry that is not an object throws JSONException, which CgiRequest reports as a
                // bad reply.
                JSONArray replies = data.optJSONArray("round_list");
                for (int i = 0; replies != null && i < replies.length(); i++) {
                    result.add(new WxGameRoundInfo(replies.getJSONObject(i)));
                }
                callback.onSuccess(result);
            }
        });
    }
}
