package com.tencent.wx.gamelive.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up other installed apps.
 */
public class PackageMgrHelper {
    /**
     * Returns the version name of the installed package, or null when it is not installed.
     */
    public static String getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
