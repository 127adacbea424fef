/*
 * Stand-in for the ad SDK's LoadAdParams (the ad SDK cannot be had here). Only the members that
 * com.jaltalio.hlddz.ad calls.
 */
package com.qq.e.comm.constants;

import java.util.Map;

/**
 * Stores the login, experiment and pass-through values handed to its setters; nothing here reads
 * them back.
 */
public class LoadAdParams {
    private String loginAppId;
    private LoginType loginType;
    private String loginOpenid;
    private int experimentType;
    private String[] experimentId;
    private Map<String, Object> passThroughInfo;

    public void setLoginAppId(String loginAppId) {
        this.loginAppId = loginAppId;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public void setLoginOpenid(String loginOpenid) {
        this.loginOpenid = loginOpenid;
    }

    public void setExperimentType(int experimentType) {
        this.experimentType = experimentType;
    }

    public void setExperimentId(String[] experimentId) {
        this.experimentId = experimentId;
    }

    public void setPassThroughInfo(Map<String, ?> info) {
        this.passThroughInfo = (Map<String, Object>) info;
    }
}
