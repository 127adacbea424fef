package com.jaltalio.mic;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Downloads the update apk with the system download service and offers to install it once it is
 * there. The update info is the apk's URL, optionally followed by a line break and a note for the
 * player.
 */
public class hlddzDownloader {
	static String tag = "hlddz";
	static final String APK_NAME = "hlddz.apk";
	static final String APK_MIME = "application/vnd.android.package-archive";

	private MicActivity mActivity;
	private String mNote;
	private long mDownloadId;
	private boolean mOffered = false;
	private boolean mListening = false;
	private BroadcastReceiver mCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			offerInstallIfDone();
		}
	};

	/** {url, note} of the update info. */
	static String[] parseInfo(String updateInfo){
		String[] parts = updateInfo.trim().split("\n", 2);
		return new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""};
	}

	/** The activity is resumed when the update info arrives, so the download is watched at once. */
	public hlddzDownloader(MicActivity activity, String updateInfo){
		mActivity = activity;
		String[] info = parseInfo(updateInfo);
		mNote = info[1];
		delLastApk();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info[0]));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_NAME);
		request.setMimeType(APK_MIME);
		request.setTitle(APK_NAME);
		request.setDescription(mNote);
		mDownloadId = manager(activity).enqueue(request);
		Log.i(tag, "download " + mDownloadId + ": " + info[0]);
		onResume();
	}

	private static DownloadManager manager(Context context){
		return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public void onResume(){
		if(!mListening){
			mActivity.registerReceiver(mCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			mListening = true;
		}
		offerInstallIfDone();
	}

	public void onPause(){
		if(mListening){
			mActivity.unregisterReceiver(mCompleteReceiver);
			mListening = false;
		}
	}

	private void offerInstallIfDone(){
		if(mOffered)
			return;
		Cursor cursor = manager(mActivity).query(new DownloadManager.Query().setFilterById(mDownloadId));
		try{
			if(!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL)
				return;
		}finally{
			cursor.close();
		}
		mOffered = true;
		final Uri apkUri = manager(mActivity).getUriForDownloadedFile(mDownloadId);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("欢乐斗地主");
		builder.setMessage("新版本已下载完成，是否安装?\n" + mNote);
		builder.setPositiveButton("安装", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(apkUri, APK_MIME);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mActivity.startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	/** Whether one of this app's downloads is still pending, running or paused. */
	public static boolean isExistDownloadTask(Context context){
		Cursor cursor = manager(context).query(new DownloadManager.Query());
		try{
			while(cursor.moveToNext()){
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if(status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED)
					return true;
			}
			return false;
		}finally{
			cursor.close();
		}
	}

	/** Deletes the apk an earlier update left in the downloads folder. */
	public static void delLastApk(){
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
		if(apk.exists() && !apk.delete())
			Log.i(tag, "cannot delete " + apk);
	}
}
