/*
 * Builds a round from plain values or from server JSON, and writes it back under the same three
 * keys, so a round survives a round trip.
 */
package com.tencent.wx.gamelive.awesome.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One round as the server knows it: its id, status and score.
 */
public class WxGameRoundInfo {
    public String round_id;
    public int round_status;
    public int score;

    public WxGameRoundInfo(String roundId, int roundStatus) {
        // Score defaults to 0.
        this(roundId, roundStatus, 0);
    }

    public WxGameRoundInfo(String roundId, int roundStatus, int score) {
        this.round_id = roundId;
        this.round_status = roundStatus;
        this.score = score;
    }

    public WxGameRoundInfo(JSONObject json) throws JSONException {
        // round_id and round_status must be present or a JSONException is thrown, while a missing
        // score gives 0.
        this(json.getString("round_id"), json.getInt("round_status"), json.optInt("score"));
    }

    public JSONObject getJsonObj() throws JSONException {
        return new JSONObject().put("round_id", round_id).put("round_status", round_status).put("score", score);
    }
}
