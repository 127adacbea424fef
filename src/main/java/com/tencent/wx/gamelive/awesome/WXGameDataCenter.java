/*
 * Process-wide holder for the current user info, feature config, device info, game version and
 * auto-test flag, which the report and upload code read. Values are plain fields set through the
 * setters, so readers see whatever was last set, or null before that.
 */
package com.tencent.wx.gamelive.awesome;

import com.tencent.wx.gamelive.awesome.bean.AwesomeConfigModel;
import com.tencent.wx.gamelive.awesome.bean.CgiDeviceInfo;
import com.tencent.wx.gamelive.awesome.bean.WxGameUserInfo;

public class WXGameDataCenter {

    private volatile static WXGameDataCenter singleton;

    private WxGameUserInfo wxGameUserInfo;
    private AwesomeConfigModel configModel;

    // 上报设备数据
    private CgiDeviceInfo cgiDeviceInfo;

    /**
     * Null until setGameVersion runs; reports write it as AppVersion.
     */
    private String gameVersion;

    /**
     * Stays false until setAwesomeAutoTest is called.
     */
    private boolean isAwesomeAutoTest = false;



    private WXGameDataCenter() {
    }

    public static WXGameDataCenter getInstance() {
        if (singleton == null) {
            synchronized (WXGameDataCenter.class) {
                if (singleton == null) {
                    singleton = new WXGameDataCenter();
                }
            }
        }
        return singleton;
    }

    /**
     * Constant that getSdkVersion returns and reports write as SDKVersion.
     */
    private static final String SDK_VERSION ="1.3.1.202403111020";

    public void setUserInfo(String userInfo) {
        // Builds a new WxGameUserInfo from the given string, replacing any earlier one.
        this.wxGameUserInfo = new WxGameUserInfo(userInfo);
    }

    public WxGameUserInfo getWxGameUserInfo() {
        return wxGameUserInfo;
    }

    public String getAppId() {
        // Before setUserInfo runs, a fixed literal app id is returned instead of null.
        if (this.wxGameUserInfo != null) {
            return this.wxGameUserInfo.appid;
        }
        return "demo1234567";
    }

    public boolean isEnableAwesomeVideo() {
        // With no config set, the feature counts as off.
        if (configModel != null) {
            return this.configModel.isEnable();
        }
        return false;
    }


    public CgiDeviceInfo getCgiDeviceInfo() {
        return this.cgiDeviceInfo;
    }

    public void setCgiDeviceInfo(CgiDeviceInfo cgiDeviceInfo) {
        this.cgiDeviceInfo = cgiDeviceInfo;
    }


    public AwesomeConfigModel getConfigModel() {
        return configModel;
    }

    public void setConfigModel(AwesomeConfigModel configModel) {
        this.configModel = configModel;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public void setAwesomeAutoTest(boolean awesomeAutoTest) {
        isAwesomeAutoTest = awesomeAutoTest;
    }

    public boolean isAwesomeAutoTest() {
        return isAwesomeAutoTest;
    }


    public String getSdkVersion() {
        return SDK_VERSION;
    }

}
