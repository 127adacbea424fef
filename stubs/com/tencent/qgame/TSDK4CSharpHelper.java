/*
 * Stand-in for the TSDK helper that the engine's native side reads (the TSDK cannot be had
 * here): holds the application info MainActivity hands over.
 */
package com.tencent.qgame;

import android.content.pm.ApplicationInfo;

public class TSDK4CSharpHelper {
    public static ApplicationInfo mAppInfo;
}
