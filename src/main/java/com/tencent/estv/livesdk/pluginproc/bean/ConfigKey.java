/*
 * Holds the string keys used to look up config values and gathers eleven of them into one shared
 * JSON array, collection, which is built once when the class loads.
 */
package com.tencent.estv.livesdk.pluginproc.bean;

import org.json.JSONArray;

public class ConfigKey {

    public static final String ANTI_ADDICTION_SWITCH = "anti_addiction_switch";
    /**
     * Only a suffix, not a whole key, and the one constant here that is never put into collection.
     */
    public static final String SWITCH = "_switch";

    public static final String POPUP_WIN_SWITCH = "popup_win_switch";
    public static final String COMMUNITY_HIPPY_CONFIG = "community_hippy_config_android";

    public static final String PLUGIN_UPDATE_CFG = "android_plugin_update_cfg";
    public static final String POPUP_WIN_CD = "popup_win_cd";

    public static final String ANDROID_NOTCH_ADAPTER_SWITCH = "Android_notch_adapter_switch";

    /**
     * 安卓打孔屏机型列表
     */
    public static final String ANDROID_HOLE_PHONE = "android_hole_phone";

    /**
     * 皮肤更新配置
     */
    public static final String SKIN_UPDATE_CFG = "android_skin_update_cfg";

    /**
     * 退出时是否杀进程开关
     */
    public static final String ANDROID_KILL_PROC_WHEN_EXIT_SWITCH = "android_kill_proc_when_exit_switch";

    /**
     * 防沉迷提示间隔时间
     */
    public static final String ANTI_ADDICTION_WATCH_TIME = "anti_addiction_watch_time";

    /**
     * 主播订阅功能开关
     */
    public static final String ANCHOR_SUB_SWTICH = "anchor_sub_switch";
    /**
     * Static and not final, so any code can append to it or replace it. Its index order is set by
     * the put calls below, not by the order of the declarations above.
     */
    public static JSONArray collection = new JSONArray();

    static {
        // The static block runs once, on first use of the class. Each put appends, so
        // COMMUNITY_HIPPY_CONFIG sits at index 0 and ANCHOR_SUB_SWTICH at index 10.
        collection.put(COMMUNITY_HIPPY_CONFIG);
        collection.put(PLUGIN_UPDATE_CFG);
        collection.put(POPUP_WIN_SWITCH);
        collection.put(ANDROID_HOLE_PHONE);
        collection.put(ANDROID_NOTCH_ADAPTER_SWITCH);
        collection.put(SKIN_UPDATE_CFG);
        collection.put(ANDROID_KILL_PROC_WHEN_EXIT_SWITCH);
        collection.put(POPUP_WIN_CD);
        collection.put(ANTI_ADDICTION_SWITCH);
        collection.put(ANTI_ADDICTION_WATCH_TIME);
        collection.put(ANCHOR_SUB_SWTICH);
    }
}
