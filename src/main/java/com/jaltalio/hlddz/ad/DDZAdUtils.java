/*
 * Connects the Unity game to the GDT ad SDK through static methods. Callers pass JSON strings,
 * which are parsed into parameter objects and forwarded to one shared DDZAdGDTController. Results
 * travel back as DDZAdCallbackData serialized to JSON and posted to the main looper, where
 * UnitySendMessage delivers them to OnAdCallback on DDZAdComponent. All state is static: the
 * controller, the main-thread Handler, a sequence counter and the stored activity. The class also
 * sets up SDK debug logging, device info and DES encryption of user data.
 */
package com.jaltalio.hlddz.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qq.e.adnet.ProductConfig;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.managers.status.DeviceInfoSetting;
import com.qq.e.comm.pi.TangramAdLoggerV2;
import com.unity3d.player.UnityPlayer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DDZAdUtils
{
    private static Activity mainActivity;
    private static DDZAdGDTController gdtCtrl = new DDZAdGDTController();
    private static Handler handler = null;
    private static int seqId = 0;

    public static String UnityGameObjectName = "DDZAdComponent";
    public static String UnityCallbackName = "OnAdCallback";
    public static String UnityTestCallbackName = "OnAdTestLog";
    public static int GDT_CHANNEL_TYPE = 2;
    public static int KLEVIN_CHANNEL_TYPE = 3;
    public static int HUAWEI_CHANNEL_TYPE = 4;

    //UI线程中Handler使用的Runnable
    public static class SendMessageRunnable implements Runnable
    {
        private String messageJson;

        public SendMessageRunnable(String messageJson)
        {
            this.messageJson = messageJson;
        }

        /**
         * Runs on the main looper's thread because runOnUIThread posts it there, and passes the
         * JSON through unchanged as the message argument.
         */
        public void run()
        {
            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityCallbackName, messageJson);
        }
    }

    /**
     * Creating the Handler on the main looper makes every later sendMessage deliver on the main
     * thread, whichever thread raised the callback. getHandler also creates the Handler lazily if
     * a message is sent before init.
     */
    public static void init(Context context, Activity mainActivity)
    {
        sendTestMessage("DDZAdUtils init");
        gdtCtrl.init(context);

        DDZAdUtils.mainActivity = mainActivity;
        DDZAdUtils.handler = new Handler(Looper.getMainLooper());
    }

    public static Handler getHandler()
    {
        if (DDZAdUtils.handler == null)
        {
            DDZAdUtils.handler = new Handler(Looper.getMainLooper());
        }
        return DDZAdUtils.handler;
    }

    /**
     * Pre-increments a static counter, so the first call returns 1 and each later call returns one
     * more. After Integer.MAX_VALUE the counter wraps to negative values.
     */
    public static int getSeqId()
    {
        ++seqId;
        return seqId;
    }

    /**
     * Passing true installs a Tangram logger. Passing false does not remove a logger installed
     * earlier; it only turns the three ProductConfig test flags off.
     */
    public static void EnableAdSDKDebug(boolean isDebug)
    {
        sendTestMessage("EnableAdSDKDebug " + isDebug);
        if (isDebug)
        {
            // Info and error messages go to logcat under the SDK tag with "user_log" appended, and
            // debug messages are dropped.
            GlobalSetting.setTangramAdLogger(new TangramAdLoggerV2()
            {
                @Override
                public void logI(String tag, String msg)
                {
                    Log.i(tag + "user_log", msg);
                }

                @Override
                public void logD(String tag, String msg)
                {

                }

                @Override
                public void logE(String tag, String msg, Throwable tr)
                {
                    if (null == tr)
                    {
                        Log.e(tag + "user_log", msg);
                    } else
                    {
                        Log.e(tag + "user_log", msg, tr);
                    }
                }
            });
        }

        //com.qq.e.adnet.ProductConfig
        ProductConfig.testAdCgiOn = isDebug;
        ProductConfig.testHippyTemplateServerOn = isDebug;
        ProductConfig.testHippyJsBundleServerOn = isDebug;
    }

    /**
     * Returns null if any argument is empty or if any crypto step throws. For example, a key
     * shorter than the 8 bytes DESKeySpec needs, or an IV that isn't 8 bytes, both end in null. A
     * null argument throws before the try, because length is called on it first.
     */
    public static String encryptUserData(String message, String desKey, String desIv)
    {
        int len = message.length();
        if (len == 0 || desKey.length() == 0 || desIv.length() == 0) return null;

        byte[] data = null;
        try
        {
            DESKeySpec desKeySpec = new DESKeySpec(desKey.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(desKeySpec);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(desIv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            data = cipher.doFinal(message.getBytes());
        } catch (Throwable t)
        {
            t.printStackTrace();
        }

        String result = null;
        if (null != data)
        {
            // Puts one marker byte of value 1 in front of the ciphertext before encoding. Example:
            // an 11-byte message pads to 16 bytes under PKCS5 with the 8-byte DES block, so 17
            // bytes are encoded. Base64.DEFAULT wraps long lines and adds a trailing newline.
            int resultByteArrayLen = data.length + 1;
            byte[] resultByte = new byte[resultByteArrayLen];
            resultByte[0] = 1;
            System.arraycopy(data, 0, resultByte, 1, data.length);
            result = Base64.encodeToString(resultByte, 0, resultByteArrayLen, Base64.DEFAULT);
        }
        return result;
    }

    /**
     * If the JSON fails to parse, the error is logged and initSDK is skipped.
     */
    public static void InitGDTSDK(String json)
    {
        try
        {
            sendTestMessage("DDZAdUtils InitGDTSDK " + json);
            JSONObject obj = new JSONObject(json);
            DDZAdInitData initParam = new DDZAdInitData();
            initParam.fromJSON(obj);
            Log.i("AdWaterfall -> ", String.format("initParam initMode: %d, debugMode: %s, qimei36: %s", initParam.initMode, initParam.debugMode, initParam.qimei36));
            gdtCtrl.initSDK(initParam);
        } catch (JSONException e)
        {
            sendTestMessage(e.getMessage());
        }
    }

    /**
     * Because DDZAdLoadParam.fromJSON handles missing keys itself, a request that parses but is
     * incomplete still reaches loadAd, with the unread fields left at their defaults.
     */
    public static void LoadGDTAd(String json)
    {
        try
        {
            sendTestMessage(json);
            JSONObject obj = new JSONObject(json);
            DDZAdLoadParam ddzAdLoadParam = new DDZAdLoadParam();
            ddzAdLoadParam.fromJSON(obj);
            gdtCtrl.loadAd(ddzAdLoadParam);
        } catch (JSONException e)
        {
            sendTestMessage(e.getMessage());
        }
    }

    public static void PlayGDTAd(String json)
    {
        try
        {
            sendTestMessage(json);
            JSONObject obj = new JSONObject(json);
            DDZAdPlayParam ddzAdPlayParam = new DDZAdPlayParam();
            ddzAdPlayParam.fromJSON(obj);
            gdtCtrl.playAd(ddzAdPlayParam);
        } catch (JSONException e)
        {
            sendTestMessage(e.getMessage());
        }
    }

    public static void PauseGDTAd(String param)
    {
        sendTestMessage("PauseGDTAd " + param);
    }

    public static void OnGDTDestroy()
    {
        gdtCtrl.OnDestroy();
    }

    /**
     * Starts a success record (errorCode 0, GDT channel) and copies the player's identifying
     * fields, seqId included, so the JSON sent back carries the same identifiers as the request.
     */
    public static DDZAdCallbackData CreateCallbackData(DDZAdGDTLoaderAndPlayer player)
    {
        DDZAdCallbackData data = new DDZAdCallbackData();
        data.errorCode = 0;
        data.channel = GDT_CHANNEL_TYPE;
        data.featureName = player.featureName;
        data.appId = player.appId;
        data.posId = player.posId;
        data.indexInWaterfall = player.indexInWaterfall;
        data.waterfallIndex = player.waterfallIndex;
        data.seqId = player.seqId;

        return data;
    }

    public static void PauseKlevinAd(String param)
    {
        sendTestMessage("PauseKlevinAd " + param);
    }

    // Tools

    public static void sendTestMessage(String str)
    {
        Log.i("AdWaterfall -> ", str);
    }

    /**
     * Serializes the data on the calling thread, then hands the string to the main thread for
     * delivery.
     */
    public static void sendMessage(DDZAdCallbackData data)
    {
        runOnUIThread(data.ToJson());
    }

    private static void runOnUIThread(String messageJson)
    {
        DDZAdUtils.getHandler().post(new SendMessageRunnable(messageJson));
    }

    //设置广点通设备信息
    public static void setGDTDeviceInfo(Context context,DDZAdInitData initParam)
    {
        // Builds a fresh DeviceInfoSetting and installs it globally at the end, replacing any
        // earlier one. Each value is set only when it is non-empty. The IMSI is also read only
        // when READ_PHONE_STATE is granted, and a qimei36 of "0" counts as absent. The numeric
        // keys are passed to setDeviceInfoValue as given.
        DeviceInfoSetting deviceInfoSetting = new DeviceInfoSetting();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            String deviceInfo = PrivateInfo.getInstance().getIMSI();
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo))
            {
                deviceInfoSetting.setDeviceInfoValue(104, deviceInfo);
            }
            Log.i("hlddz", String.format("setGDTDeviceInfo imsi: %s", deviceInfo));
        }

        String androidID = PrivateInfo.getInstance().getAndroidID();
        if(!TextUtils.isEmpty(androidID))
        {
            deviceInfoSetting.setDeviceInfoValue(115, androidID);
        }

        String model = PrivateInfo.getInstance().getModel();
        if (!TextUtils.isEmpty(model))
        {
            deviceInfoSetting.setDeviceInfoValue(117, model);
        }

        String qimei = initParam.qimei36;
        if (!TextUtils.isEmpty(qimei) && !"0".equals(qimei))
        {
            deviceInfoSetting.setDeviceInfoValue(701, qimei);
        }

        Log.i("hlddz", String.format("androidID: %s, model: %s, qimei36: %s", androidID, model, qimei));

        GlobalSetting.setDeviceInfoSetting(deviceInfoSetting);
    }
}
