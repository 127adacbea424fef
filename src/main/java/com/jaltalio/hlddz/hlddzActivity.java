package com.jaltalio.hlddz;

import android.app.ActivityManager;
import android.content.Context;

import com.jaltalio.mic.MicActivity;

import java.util.List;

/**
 * The game activity of the Cocos2d-x build, started by WebCallActivity.
 */
public class hlddzActivity extends MicActivity {

	/** The number of activities in this app's current task, 0 when there is none. */
	@SuppressWarnings("deprecation")
	public static int getActivityNum(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if(tasks == null || tasks.isEmpty() || tasks.get(0).baseActivity == null
				|| !context.getPackageName().equals(tasks.get(0).baseActivity.getPackageName()))
			return 0;
		return tasks.get(0).numActivities;
	}
}
