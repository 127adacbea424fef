/*
 * Pass-through activity: on creation it starts hlddzActivity, records in a static flag whether at
 * most one hlddzActivity instance was counted at that moment, and finishes itself at once. Other
 * code reads that flag through isCreateActiviy and resets it with SetCreateActiviy.
 */
package com.jaltalio.mic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jaltalio.hlddz.hlddzActivity;

public class WebCallActivity extends Activity {


	private static boolean bIsCreateActivity=false;
	private static final String TAG = "hlddz";

	@Override
	public void onCreate(Bundle bundle) {
		Log.i(TAG, "WebCallActivity.onCreate:" + StartupTimer.stamp());
		super.onCreate(bundle);  
		Intent intent=new Intent(); 
		intent.setClass(this, hlddzActivity.class);
		if(hlddzActivity.getActivityNum(getApplicationContext())>1){
			bIsCreateActivity = false;
		}else{
			bIsCreateActivity = true;
		}
		startActivity(intent);
		finish();
	}
	public static boolean isCreateActiviy(){
		return bIsCreateActivity;
		
	}
	public static void SetCreateActiviy(boolean bIsCreate){
		bIsCreateActivity = bIsCreate;
	}
}
