/*
 * Static helpers for reading configuration. They parse integer strings, read feature and entry
 * switches from AuthBean and TabConfigBean, extract version fields from JSON configs inside plugin
 * or skin zips, and build the list of enabled products by joining the tab config with product
 * names from InitData's appConfig. Version reads depend on FilePath.init having set DIR_TMP.
 */
package com.tencent.estv.livesdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.estv.http.gson.JsonArray;
import com.tencent.estv.http.gson.JsonObject;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.shadow.common.whitelist.AuthBean;
import com.tencent.estv.shadow.common.whitelist.TabConfigBean;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESTUtil {
    private static final String TAG = "livesdk_ESTUtil";

    /**
     * Sentinel returned by the version readers when no version can be read.
     */
    public static int VERSION_UNKNOWN = -1;


    /**
     * Null, empty and unparsable input all give 0; for example "12" gives 12 and "1a" gives 0, so
     * 0 cannot be told apart from a bad value.
     */
    public static int getIntVal(String str) {
        int iVal = 0;
        if (TextUtils.isEmpty(str)) {
            return 0;
        }

        try {
            iVal = Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iVal;
    }
    /**
     * 测试的时候用的 Debug 吐司消息
     */
    public static void debugToast(final Context context, final String message) {
        if (InitData.getInstance().localSwitch.Debug) {
            // Posting to the main looper lets this be called from any thread, including binder
            // threads.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 获取权限开关
     */
    public static boolean getSwitch(AuthBean authBean, String key) {
        // True only when the key is present and its value parses to exactly 1; "1" is on, while
        // "2", "true" or a missing key are off.
        boolean isShow = false;
        if (authBean != null && authBean.config_key != null) {
            Map<String, String> map = authBean.config_key;
            if (map.containsKey(key)) {
                isShow = (ESTUtil.getIntVal(map.get(key)) == 1);
            }
        }
        return isShow;
    }

    /**
     * 获取入口开关
     */
    public static boolean getSwitch(TabConfigBean tabConfigBean, String product_id) {
        boolean isOpen = false;
        if (tabConfigBean != null && tabConfigBean.product_tab_list != null
                && !TextUtils.isEmpty(product_id)) {
            // The first entry whose product_id matches decides the result, and later duplicates
            // are ignored.
            for (TabConfigBean.EntryTab data : tabConfigBean.product_tab_list) {
                if (product_id.equals(data.product_id)) {
                    isOpen = (data.product_switch == 1);
                    break;
                }
            }
        }
        return isOpen;
    }

    /**
     * 获取权限配置
     */
    public static String getCfg(AuthBean authBean, String key) {
        String value = null;
        if (authBean != null && authBean.config_key != null) {
            // Returns null when the bean or its map is null, or when the key is absent.
            value = authBean.config_key.get(key);
        }
        return value;
    }


    /**
     * 获取插件版本号
     */
    public static int getPluginVersion(File file) {
        int version = VERSION_UNKNOWN;
        try{
            // Extracts config.json from the zip into DIR_TMP, so an old extracted copy may be
            // replaced.
            FileUtils.copyFileFormZip(file,FilePath.PLUGIN_CONFIG,FilePath.DIR_TMP);
            File cfgFile = new File(FilePath.DIR_TMP,FilePath.PLUGIN_CONFIG);
            String content = FileUtils.readFile2String(cfgFile,"UTF-8");
            JSONObject object = new JSONObject(content);
            // A config without a "version" field gives VERSION_UNKNOWN, the same as a failed read.
            version = object.optInt("version",VERSION_UNKNOWN);
        }catch (Exception e){
            L.d(TAG,"getPluginVersion VERSION_UNKNOWN:"+e.getMessage());
        }
        return version;
    }


    /**
     * 获取皮肤插件版本号
     */
    public static long getSkinVersion(File file) {
        // The int sentinel widens to -1L, so callers compare against -1.
        long version = VERSION_UNKNOWN;
        try{
            FileUtils.copyFileFormZip(file,FilePath.PLUGIN_SKIN_CONFIG,FilePath.DIR_TMP);
            File cfgFile = new File(FilePath.DIR_TMP,FilePath.PLUGIN_SKIN_CONFIG);
            String content = FileUtils.readFile2String(cfgFile,"UTF-8");
            JSONObject object = new JSONObject(content);
            // The skin's version is its "build_time" value, not a "version" field.
            version = object.optLong("build_time",VERSION_UNKNOWN);
        }catch (Exception e){
            L.d(TAG,"getSkinVersion VERSION_UNKNOWN:"+e.getMessage());
        }
        return version;
    }


    public static JsonArray getAvailableProductList() {
        Map<String, String> productNameMap = new HashMap<>();
        try {
            //获取产品
            JSONArray productList = new JSONObject(InitData.getInstance()
                    .appConfig).getJSONArray("product_list");
            // If appConfig fails to parse partway, the map keeps the names read before the error
            // and the rest are missing.
            for (int i = 0; i < productList.length(); i++) {
                JSONObject item = productList.getJSONObject(i);
                // A repeated product_id keeps the name from its last occurrence.
                productNameMap.put(item.getString("product_id"),
                        item.getString("product_name"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // tabConfigBean is dereferenced without a null check, so it must be set before this is
        // called.
        TabConfigBean tabConfigBean = InitData.getInstance().tabConfigBean;
        JsonArray productList = new JsonArray();
        if (tabConfigBean.product_tab_list != null && tabConfigBean.product_tab_list.size() != 0) {
            for (TabConfigBean.EntryTab data : tabConfigBean.product_tab_list) {
                // Only entries with product_switch == 1 are listed, in tab-list order; a product
                // with no name in appConfig gets a null name.
                if (data.product_switch == 1) {
                    JsonObject product = new JsonObject();
                    product.addProperty("product_id", data.product_id);
                    product.addProperty("product_name", productNameMap
                            .get(data.product_id));
                    productList.add(product);
                }
            }
        }

        return productList;
    }
}
