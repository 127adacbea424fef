/*
 * Init settings read from JSON; fromJSON stops at the first missing or mistyped key and prints its
 * stack trace, so that field and any later ones keep their previous values.
 */
package com.jaltalio.hlddz.ad;

import org.json.JSONException;
import org.json.JSONObject;

public class DDZAdInitData {
    public String debugMode;
    public String qimei36;
    public Integer initMode;
    public void fromJSON(JSONObject json) {
        try{
            this.debugMode = json.getString("debugMode");
            this.qimei36 = json.getString("qimei36");
            this.initMode = json.getInt("initMode");
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
