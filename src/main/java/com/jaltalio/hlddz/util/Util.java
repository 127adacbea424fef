/*
 * Picks a writable directory for the app. It uses the app's external files directory when external
 * storage is mounted and that directory is available, and otherwise the internal cache directory.
 * GetFilePath returns the choice as a string with a trailing slash, and GetFile returns it as a
 * File, using the same fallback order.
 */
package com.jaltalio.hlddz.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Util {
	
	public static String GetFilePath(Context context){
    	
		String path = "";
		
    	if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
    		File targetFile = context.getExternalFilesDir(null);	
    		if(targetFile != null){
    			path = targetFile.getPath() + "/";
    		}
    		else{
    			path = context.getCacheDir().getPath() + "/";
    		}
    	} 
    	else {
    		path = context.getCacheDir().getPath() + "/";
    	}
    	
    	Log.i("HLMJ", " GetFilePath is: " + path);

    	return path;
    }
	
	public static File GetFile(Context context){
    	
		File fileResult = null;
		
    	if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
    		fileResult = context.getExternalFilesDir(null);
    		if(fileResult == null){
    			fileResult = context.getCacheDir();
    		}
    	} 
    	else {
    		fileResult = context.getCacheDir();
    	}
    	
    	// This check only skips the log line; a null result is still returned to the caller.
    	if(fileResult != null){
    		Log.i("HLMJ", " GetFile is: " + fileResult.getPath());
    	}
    	return fileResult;
    }
}
