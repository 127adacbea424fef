/*
 * Picks the app's storage directory: the app-specific external files directory when external
 * storage is mounted and that directory is available, otherwise the internal cache directory.
 * GetFilePath returns it as a path ending in "/", ready for appending file names; GetFile returns
 * the File itself.
 */
package com.jaltalio.hlddz;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Util
{
	public static String GetFilePath(Context context)
	{
        String path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File file = context.getExternalFilesDir(null);
            if (file != null) {
            	path = file.getPath()+"/";
            } else {
                path = context.getCacheDir().getPath()+"/";
            }
        } else {
        	path = context.getCacheDir().getPath()+"/";
        }
        Log.i("HLMJ", " GetFilePath is: "+path);
        
        return path;
	}
	
	public static File GetFile(Context context)
	{
		File ret = null;
		
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            ret = context.getExternalFilesDir(null);
            // getExternalFilesDir can return null even when storage is mounted, so the cache
            // directory stands in.
            if (ret == null) {
          	  ret = context.getCacheDir();
            }
        } else {
        	ret = context.getCacheDir();
        }
        if( ret != null ){
        	Log.i("HLMJ", " GetFile is: "+ ret.getPath());
        }
        
        return ret;
	}
}
