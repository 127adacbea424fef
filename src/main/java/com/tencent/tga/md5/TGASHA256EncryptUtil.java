/*
 * Builds a request token by hashing the method, path, params and httpKey, joined in that order
 * with no separator, through SHA256Util.getSHA256.
 */
package com.tencent.tga.md5;

import android.util.Log;

public class TGASHA256EncryptUtil {
    private static final String TAG = TGASHA256EncryptUtil.class.getSimpleName();

    /***
     * 拼接参数与 httpKey 后计算 SHA256 作为 token
     */
    public static String getToken(String method, String pathName, String params, String httpKey) {
        String ori = method + pathName + params + httpKey;
        // The logged input leaves out httpKey, while the hashed string includes it.
        Log.e(TAG, "getToken ori: " + method + pathName + params);
        String result = SHA256Util.getSHA256(ori);
        Log.e(TAG, "getToken result: " + result);
        return result;
    }
}
