/*
 * Wraps native methods; checkFileMask calls the native setFileMask only below API 21 and logs the
 * message of any exception.
 */
package com.jaltalio.hlddz;

import android.os.Build;
import android.util.Log;

public class CallNativeMethod
{
	public static native void setFileMask();
	public static native boolean OnNotifyAppCrash();
	
	public static void checkFileMask()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				setFileMask();
			}
			catch(Exception e)
			{
				Log.e("HLMJ", e.getMessage());
			}
		}
	}
}
