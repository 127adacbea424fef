package com.tencent.qgame.apn;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Singleton holding the application context and whether device information may be read
 * (false until the player agrees to the privacy protocol).
 */
public class Global {
	private static final Global instance = new Global();
	private Context mAppContext;
	private volatile boolean mCanGetInfo = false;

	public static Global g() {
		return instance;
	}

	public void init(Activity activity, GLSurfaceView surfaceView) {
		mAppContext = activity.getApplicationContext();
	}

	public Context getAppContext() {
		return mAppContext;
	}

	public boolean CanGetInfo() {
		return mCanGetInfo;
	}

	public void SetCanGetInfoFlag(boolean canGetInfo) {
		mCanGetInfo = canGetInfo;
	}
}
