/*
 * Holds the parsed result of the config request, with fields filled by UpdateProxy.parsePbRspBuf
 * and read by callers once the request completes. toString renders the main fields for logging.
 */
package com.tencent.tga.livesdk.update.bean;

public class ConfigRsp {

    public int result;
    /**
     * Bytes of the text of the response's "config_key" object; null until the parser sets it.
     */
    public byte[] configInfo;

    public int tv_switch;
    public int popup_window_entry = 0;
    public int update_available;
    public long popup_cd;

    public String plugin_ver = "";
    public String plugin_url = "";
    public String plugin_md5 = "";
    public String pop_bk = "";

    @Override
    public String toString() {

        String str = "";
        // new String(null) throws NullPointerException, so while configInfo is unset the catch
        // below builds the same text with an empty configInfo part.
        try {

            str = "ConfigRsp{" +
                    "result=" + result +
                    ", tv_switch=" + tv_switch +
                    ", update_available=" + update_available +
                    ", plugin_ver='" + plugin_ver + '\'' +
                    ", plugin_url='" + plugin_url + '\'' +
                    ", plugin_md5='" + plugin_md5 + '\'' +
                    ", configInfo=" + new String(configInfo) +
                    '}';
        } catch (Throwable e) {
            str = "ConfigRsp{" +
                    "result=" + result +
                    ", tv_switch=" + tv_switch +
                    ", update_available=" + update_available +
                    ", plugin_ver='" + plugin_ver + '\'' +
                    ", plugin_url='" + plugin_url + '\'' +
                    ", plugin_md5='" + plugin_md5 + '\'' +
                    ", configInfo=" +
                    '}';
        }
        return str;
    }
}
