package com.jaltalio.hlddz;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Locale;

/**
 * Watches MediaStore's images between start() and stop() and reports each new image whose path
 * looks like a screenshot. The image the app saves itself, announced by onSaveImageToMedia, is
 * not reported.
 */
public class ScreenshotObserver {
	public interface IOnScreenshotTakenListener {
		void onScreenshotTaken(String path);

		void onScreenshotCheckPermission(boolean grant);
	}

	private static final String TAG = "ScreenshotObserver";
	private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
			"screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "截屏"};
	private static final String[] PROJECTION = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};

	private final Context mContext;
	private final IOnScreenshotTakenListener mListener;
	private ContentObserver mObserver = null;
	private long mStartTime = 0;
	private String mLastPath = null;
	private boolean mSavingOwnImage = false;
	private boolean mWatching = false;

	public ScreenshotObserver(Context context, IOnScreenshotTakenListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void init() {
		mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				handleMediaChange();
			}
		};
	}

	/**
	 * Tells the listener whether the images may be read, and watches them only when they may.
	 */
	public void start() {
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		boolean granted = ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
		mListener.onScreenshotCheckPermission(granted);
		if (!granted || mObserver == null) {
			return;
		}
		mStartTime = System.currentTimeMillis() / 1000;
		mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
		mWatching = true;
	}

	public void stop() {
		mWatching = false;
		if (mObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mObserver);
		}
	}

	/**
	 * Marks the next new image as the app's own, while watching: an image saved unwatched is never seen.
	 */
	public void onSaveImageToMedia() {
		mSavingOwnImage = mWatching;
	}

	private void handleMediaChange() {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		try (Cursor cursor = mContext.getContentResolver().query(uri, PROJECTION, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC")) {
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
			// One insert may notify several times; images from before start() are old.
			if (path == null || path.equals(mLastPath) || dateAdded < mStartTime) {
				return;
			}
			mLastPath = path;
			if (mSavingOwnImage) {
				mSavingOwnImage = false;
				return;
			}
			String lowerPath = path.toLowerCase(Locale.ROOT);
			for (String keyword : KEYWORDS) {
				if (lowerPath.contains(keyword)) {
					Log.i(TAG, "screenshot: " + path);
					mListener.onScreenshotTaken(path);
					return;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "query media failed", e);
		}
	}
}
