/*
 * Builds a per-process holder that reads device identifiers lazily and caches each one in its own
 * PersonalDeviceInfo. The holder is created by initPrivateInfo and handed out by getInstance. Each
 * public getter returns the cached value once its flag is set; otherwise it queries the system,
 * stores any non-null result and returns the cache. A null result leaves the flag false, so the
 * next call queries again. Telephony lookups go through private helpers that check
 * READ_PHONE_STATE, choose an overload by slot and API level, and return null when the value is
 * unavailable.
 */
package com.jaltalio.hlddz.ad;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PrivateInfo {
    /**
     * Stays null until initPrivateInfo runs, so getInstance returns null before then.
     */
    private static PrivateInfo instance;
    public static PrivateInfo getInstance(){
        return instance;
    }

    public static void initPrivateInfo(Context context){
        // Each call replaces the instance, which discards every cached value.
        instance = new PrivateInfo(context);
    }

    /**
     * Used for permission checks, the telephony service and the content resolver.
     */
    private final Context context;
    private String TAG = "PrivateInfo";

    /**
     * Callback type with a public flag that starts false and one method to run after
     * initialisation.
     */
    public static abstract class InitCallback {
        public boolean isExecuted = false;
        public abstract void callBackAfterInitFinish();
    }

    private PrivateInfo(Context context) {
        this.context = context;
    }

    /**
     * oaid has no setter in this class, so its flag stays false and getOAID returns its initial
     * empty string.
     */
    private PersonalDeviceInfo oaid = new PersonalDeviceInfo();
    private PersonalDeviceInfo manufacturer = new PersonalDeviceInfo();
    private PersonalDeviceInfo model = new PersonalDeviceInfo();
    private PersonalDeviceInfo deviceID = new PersonalDeviceInfo();
    /**
     * The 0 and 1 suffixes pass slots 0 and 1 to the helpers, while the plain fields pass -1 for
     * the default overload.
     */
    private PersonalDeviceInfo deviceID0 = new PersonalDeviceInfo();
    private PersonalDeviceInfo deviceID1 = new PersonalDeviceInfo();
    private PersonalDeviceInfo imei = new PersonalDeviceInfo();
    private PersonalDeviceInfo imei0 = new PersonalDeviceInfo();
    private PersonalDeviceInfo imei1 = new PersonalDeviceInfo();
    private PersonalDeviceInfo meid = new PersonalDeviceInfo();
    private PersonalDeviceInfo meid0 = new PersonalDeviceInfo();
    private PersonalDeviceInfo meid1 = new PersonalDeviceInfo();
    private PersonalDeviceInfo imsi = new PersonalDeviceInfo();
    private PersonalDeviceInfo androidID = new PersonalDeviceInfo();
    private String mac = "";
    private String wifiMacAddress = "";
    private String wifiSSID = "";

    /**
     * Fills the manufacturer and model caches and discards the returned strings.
     */
    private void initNecessaryDeviceInfo(){
        getManufacturer();
        getModel();
    }
    
    public String getOAID() {
        if(oaid.isTryGetBefore){
            return oaid.getStrValue();
        }
        // Catches Throwable so a logging or formatting failure cannot escape the getter.
        try {
            Log.i(TAG,String.format("initOAID: oaid: %s",oaid.getStrValue()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return oaid.getStrValue();
    }

    public String getManufacturer() {
        if(manufacturer.isTryGetBefore){
            return manufacturer.getStrValue();
        }
        // Build fields do not change while the process runs, so the value is stored
        // unconditionally and is never read again.
        manufacturer.setStrValue(Build.MANUFACTURER);
        return manufacturer.getStrValue();
    }

    public String getModel() {
        if (model.isTryGetBefore) {
            return model.getStrValue();
        }
        this.model.setStrValue(Build.MODEL);
        return this.model.getStrValue();
    }


    /*********************直接获取数据********************/
    
    public String getDeviceID() {
        if (deviceID.isTryGetBefore) {
            return deviceID.getStrValue();
        }
        try {
            // -1 makes the helper call the no-argument getDeviceId.
            String ret =innergetDeviceID(-1);
            //还有一种可能,就是两个都是null,也就是虽然返回的是null，但是无法判断是没有尝试获取过。
            if (ret != null) {
                // Storing only non-null values is what allows a retry, for example after the
                // permission is granted later.
                deviceID.setStrValue(ret);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getDeviceID error!!!!");
            e.printStackTrace();
        }
        return deviceID.getStrValue();
    }

    public String getDeviceID0() {
        if (deviceID0.isTryGetBefore) {
            return deviceID0.getStrValue();
        }
        try {
            // Same flow as getDeviceID, using the slot-0 overload, which needs API 23 or higher.
            String ret = innergetDeviceID(0);
            if (ret != null) {
                deviceID0.setStrValue(ret);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getDeviceID0 error!!!!");
            e.printStackTrace();
        }
        return deviceID0.getStrValue();
    }

    public String getDeviceID1() {
        if (deviceID1.isTryGetBefore) {
            return deviceID1.getStrValue();
        }
        try {
            // Slot 1; below API 23 the helper returns null, so this getter keeps returning empty
            // and retries on each call.
            String ret= innergetDeviceID(1);
            if (ret != null) {
                deviceID1.setStrValue(ret);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getDeviceID1 error!!!!");
            e.printStackTrace();
        }
        return deviceID1.getStrValue();
    }

    public String getIMEI() {
        if (imei.isTryGetBefore) {
            return imei.getStrValue();
        }
        try {
            // The helper returns null below API 26 whatever the slot, so every IMEI getter stays
            // empty on older devices.
            String ret= innergetIMEI(-1);
            if (ret != null) {
                imei.setStrValue(ret);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getIMEI error!!!!");
            e.printStackTrace();
        }
        return imei.getStrValue();
    }

    public String getIMEI0() {
        if (imei0.isTryGetBefore) {
            return imei0.getStrValue();
        }
        try {
            // Reads the IMEI for slot 0 with the same caching and retry rules as getIMEI.
            String ret = innergetIMEI(0);
            if (ret != null) {
                imei0.setStrValue(ret);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getIMEI0 error!!!!");
            e.printStackTrace();
        }
        return imei0.getStrValue();
    }

    public String getIMEI1() {
        if (imei1.isTryGetBefore) {
            return imei1.getStrValue();
        }
        try {
            // Reads the IMEI for slot 1 with the same caching and retry rules as getIMEI.
            String ret = innergetIMEI(1);
            if (ret != null) {
                imei1.setStrValue(ret);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getIMEI1 error!!!!");
            e.printStackTrace();
        }
        return imei1.getStrValue();
    }

    public String getMEID() {
        if (meid.isTryGetBefore) {
            return meid.getStrValue();
        }
        try {
            // Like the IMEI getters, every MEID getter needs API 26 or higher to get a non-null
            // value.
            String ret= innergetMEID(-1);
            if (ret != null) {
                meid.setStrValue(ret);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getMEID error!!!!");
            e.printStackTrace();
        }
        return meid.getStrValue();
    }

    public String getMEID0() {
        if (meid0.isTryGetBefore) {
            return meid0.getStrValue();
        }
        try {
            // Reads the MEID for slot 0 with the same caching and retry rules as getMEID.
            String ret = innergetMEID(0);
            if (ret != null) {
                meid0.setStrValue(ret);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getMEID0 error!!!!");
            e.printStackTrace();
        }
        return meid0.getStrValue();
    }

    public String getMEID1() {
        if (meid1.isTryGetBefore) {
            return meid1.getStrValue();
        }
        try {
            // Reads the MEID for slot 1 with the same caching and retry rules as getMEID.
            String ret = innergetMEID(1);
            if (ret != null) {
                meid1.setStrValue(ret);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getMEID1 error!!!!");
            e.printStackTrace();
        }
        return meid1.getStrValue();
    }

    public String getIMSI() {
        if (imsi.isTryGetBefore) {
            return imsi.getStrValue();
        }
        // This local shadows the field, so the cache below must be reached through this.imsi.
        String imsi =null;
        try {
            // Unlike the other telephony getters, this method checks the permission inline instead
            // of using a helper.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    imsi = tm.getSubscriberId();
                }
            }
            if (imsi != null) {
                this.imsi.setStrValue(imsi);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getIMSI error!!!!");
            e.printStackTrace();
        }
        // Returns the field through this, not the local, so the result is never null.
        return this.imsi.getStrValue();
    }

    public String getAndroidID() {
        if (androidID.isTryGetBefore) {
            return androidID.getStrValue();
        }
        try {
            // The ANDROID_ID lookup needs no runtime permission, so there is no permission check
            // here.
            String strId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (strId != null) {
                this.androidID.setStrValue(strId);
            }
        } catch (Exception e) {
            Log.i(TAG,"PrivateInfo.getAndroidID error!!!!");
            e.printStackTrace();
        }
        return androidID.getStrValue();
    }

    /*****************************内部私有API************************************/

    @SuppressLint("HardwareIds")
    private String innergetDeviceID(int slotId) {
        String did= null;
        // Without READ_PHONE_STATE the method returns null without touching TelephonyManager.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null){
                // For example, slot 0 on API 22 matches neither branch and returns null, because
                // the slotted overload needs API 23.
                if (slotId == -1) {
                    did = tm.getDeviceId();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    did = tm.getDeviceId(slotId);
                }
            }
        }
        return did;
    }

    @SuppressLint("HardwareIds")
    private String innergetIMEI(int slotId) {
        String imei = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Both getImei overloads need API 26, so below that the method returns null even
                // with the permission granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (slotId == -1) {
                        imei = tm.getImei();
                    } else {
                        imei = tm.getImei(slotId);
                    }
                }
            }
        }
        return imei;
    }

    @SuppressLint("HardwareIds")
    private String innergetMEID(int slotId) {
        String meid = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Same API 26 gate as the IMEI helper; slot -1 uses the default getMeid overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (slotId == -1) {
                        meid = tm.getMeid();
                    } else {
                        meid = tm.getMeid(slotId);
                    }
                }
            }
        }
        return meid;
    }
}
