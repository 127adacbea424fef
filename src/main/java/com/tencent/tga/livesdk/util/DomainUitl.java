/*
 * Chooses the host string for connections, either a fixed default domain or an address with ":80"
 * appended. It keeps the chosen values in shared static fields. isInvalidUrl checks a string
 * against Android's web URL pattern.
 */
package com.tencent.tga.livesdk.util;

import android.text.TextUtils;
import android.util.Patterns;

public class DomainUitl {

    private static final String TAG = "DomainUitl";
    // 默认域名
    public static final String DOMAIN = "conn.example";
    // httpDNS 获取ip
    private static String httpDns = "-1";
    // 用户最终使用的域名ip
    public static String userIp = "";
    public static String ip = "";

    public static String getHttpip() {

        // Any other userIp, even "", gets ":80" appended; "" yields ":80".
        if (userIp != null && userIp.equals(DOMAIN)) {
            return getUserIP();
        } else {
            return userIp + ":80";
        }
    }

    public static String getUserIP() {

        String ret = DomainUitl.DOMAIN;
        // "-1" marks no HTTP DNS result. That case, and an empty value, both fall back to DOMAIN.
        if ("-1".equals(httpDns)) {
            ret = DomainUitl.DOMAIN;
        } else if (httpDns != null && !"".equals(httpDns)) {
            ret = httpDns + ":80";
        }
        return ret;
    }

    public static boolean isInvalidUrl(String url) {

        // Returns true for empty input and for text not matching the web URL pattern, and false
        // otherwise.
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            return true;
        } else {
            return false;
        }
    }
}
