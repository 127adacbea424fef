package com.jaltalio.hlddz;

import android.os.Build;
import android.util.Log;

public class CallNativeMethod
{
	public static native void setFileMask();
	public static native boolean OnNotifyAppCrash();
	
	/**
	 * Calls the native setFileMask only below API 21; from API 21 on this does nothing.
	 */
	public static void checkFileMask()
	{
		if(Build.VERSION.SDK_INT < 21)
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
