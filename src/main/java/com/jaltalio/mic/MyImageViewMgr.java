/*
 * Native code gets ids from this class's own counter, which is separate from the edit boxes'
 * counter, so id 1 can name both an edit box and an image view. The distinct message numbers keep
 * the two apart in the shared handler. Views are added to MicActivity.relativelayout, placed with
 * MyEditTextMgr.rectParams, and kept in a map that only ProcessMsg touches.
 */
package com.jaltalio.mic;

import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Image views over the game for native code. The static entry points post messages 21 to 26 to
 * MicActivity's handler, which hands them to ProcessMsg on the UI thread.
 */
public class MyImageViewMgr {
	private static final int HANDLER_CREATE_IMAGE = 21;
	private static final int HANDLER_ADJUST_IMAGE = 22;
	private static final int HANDLER_SHOW_IMAGE = 23;
	private static final int HANDLER_HIDE_IMAGE = 24;
	private static final int HANDLER_DESTROY_IMAGE = 25;
	private static final int HANDLER_SET_IMAGE = 26;

	public static final String TAG = "MyImageViewMgr";

	private static int s_ImageView_ID = 0;
	private static HashMap<Integer, ImageView> s_mImageViewMap = new HashMap<Integer, ImageView>();

	/** Returns the id of the new image view. */
	public static int CreateImageView(int x, int y, int width, int height){
		// Pre-incremented, so the first view gets id 1.
		int imageViewId = ++s_ImageView_ID;
		MyEditTextMgr.post(HANDLER_CREATE_IMAGE, imageViewId, new int[]{x, y, width, height});
		return imageViewId;
	}

	public static void AdjustImageView(int imageViewId, int x, int y, int width, int height){
		MyEditTextMgr.post(HANDLER_ADJUST_IMAGE, imageViewId, new int[]{x, y, width, height});
	}

	public static void ShowImageView(int imageViewId){
		MyEditTextMgr.post(HANDLER_SHOW_IMAGE, imageViewId, null);
	}

	public static void HideImageView(int imageViewId){
		MyEditTextMgr.post(HANDLER_HIDE_IMAGE, imageViewId, null);
	}

	public static void DestroyImageView(int imageViewId){
		MyEditTextMgr.post(HANDLER_DESTROY_IMAGE, imageViewId, null);
	}

	/** Shows the image file at strPath; a file that cannot be decoded clears the view. */
	public static void SetImage(int imageViewId, String strPath){
		MyEditTextMgr.post(HANDLER_SET_IMAGE, imageViewId, strPath);
	}

	public void ProcessMsg(Message msg){
		int imageViewId = msg.arg1;
		ImageView imageView = s_mImageViewMap.get(imageViewId);
		if(msg.what == HANDLER_CREATE_IMAGE){
			imageView = new ImageView(MicActivity.s_CurrActivity);
			// FIT_XY stretches the image to fill the whole rect, whatever its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			s_mImageViewMap.put(imageViewId, imageView);
			MicActivity.relativelayout.addView(imageView, MyEditTextMgr.rectParams((int[])msg.obj));
		}else if(imageView == null){
			Log.i(TAG, "no image view " + imageViewId + " for message " + msg.what);
		}else if(msg.what == HANDLER_ADJUST_IMAGE){
			imageView.setLayoutParams(MyEditTextMgr.rectParams((int[])msg.obj));
		}else if(msg.what == HANDLER_SHOW_IMAGE){
			imageView.setVisibility(View.VISIBLE);
		}else if(msg.what == HANDLER_HIDE_IMAGE){
			imageView.setVisibility(View.INVISIBLE);
		}else if(msg.what == HANDLER_DESTROY_IMAGE){
			MicActivity.relativelayout.removeView(imageView);
			// Removed from the map too, so any later message for this id falls into the branch
			// above.
			s_mImageViewMap.remove(imageViewId);
		}else if(msg.what == HANDLER_SET_IMAGE){
			// The file is decoded at full size on the UI thread each time a path is set.
			imageView.setImageBitmap(BitmapFactory.decodeFile((String)msg.obj));
		}
	}
}
