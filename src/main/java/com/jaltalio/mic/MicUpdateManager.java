package com.jaltalio.mic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The updater for platform levels without the system download service: it shows the update info
 * and opens the apk's URL in the browser, which downloads it. Back in the game without having
 * updated, the player is asked again.
 */
public class MicUpdateManager {
	private MicActivity mActivity;
	private String mUrl;
	private String mNote;
	private boolean mOpenedDownload = false;

	public MicUpdateManager(MicActivity activity, String updateInfo){
		mActivity = activity;
		String[] info = hlddzDownloader.parseInfo(updateInfo);
		mUrl = info[0];
		mNote = info[1];
	}

	public void ShowUpdateInfo(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("欢乐斗地主");
		builder.setMessage("发现新版本，是否更新?\n" + mNote);
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mOpenedDownload = true;
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	public void onResume(){
		if(mOpenedDownload){
			mOpenedDownload = false;
			ShowUpdateInfo();
		}
	}
}
