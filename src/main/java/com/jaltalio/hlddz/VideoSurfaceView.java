/*
 * Plays a movie bundled in the app's assets on this surface and tells a callback when it is over.
 * surfaceCreated builds a MediaPlayer and calls mediaStart, which resets it, points it at the
 * asset, binds the surface and starts asynchronous preparation; the prepared listener then mutes
 * if the ringer is not normal and starts playback. Completion, playback errors, a failed
 * prepareAsync and exceptions in surfaceCreated go through sendPlayOver, which releases the
 * player, clears the shared mediaPlayer field and notifies the callback. surfaceDestroyed stops
 * and releases whatever player is still held.
 */
package com.jaltalio.hlddz;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays the bundled movie asset on this surface. The player exists only while the surface does: it
 * is created in surfaceCreated and released when the movie ends or in surfaceDestroyed.
 */
public class VideoSurfaceView extends SurfaceView implements Callback {
	private String TAG;

	/**
	 * Path relative to the assets root, opened with AssetManager.openFd in mediaStart.
	 */
	private String VideoPath = "Movie/tencent-hgame.mp4";
	
	private SurfaceHolder mediaSurfaceHolder = null;//视频播放
	/**
	 * Null whenever no player exists, which is why surfaceCreated re-checks it after mediaStart.
	 */
	public MediaPlayer mediaPlayer = null;	//媒体播放
	Handler handler;
	
	private IMoviePlayOverCallback mCallback;
	
	Context context;
	
	private OnErrorListener mOnErrorListener;
	
	/**
	 * 该方法返回false代表要同时调用onCompletionListener()方法
	 * 返回true代表除了你上面的操作外，你还向捕获底层错误 ,不会调用onCompletionListener()
	 */
	
	private OnErrorListener mErrorListener = new OnErrorListener() {
		// Logs, then offers the error to mOnErrorListener when one is set; it returns true
		// whatever that listener answers.
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "Error: " + what + "," + extra);
			if (mOnErrorListener != null) {
				if (mOnErrorListener.onError(mediaPlayer, what, extra)) {
					return true;
				}
			}
			return true;
		}
	};

	public VideoSurfaceView(Context context, int width, int height, IMoviePlayOverCallback callback) {
		super(context);
		
		this.context = context;
		mCallback = callback;
		
		mediaSurfaceHolder = this.getHolder(); //得到SurfaceHolder对象
		mediaSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); //设置类型
		// Registering here lets the surface's creation and destruction drive the player's whole
		// lifecycle.
		mediaSurfaceHolder.addCallback(this); //添加playerSurface变化事件回调(触发时机:被创建,结构发生变化,销毁)
	}
	public void setTag(String tag)
	{
		TAG = tag;
	}
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Clears the field after releasing, so a second call does nothing.
	 */
	public void release() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	native static void nativeOnMoviePlayCompletion();

	public void surfaceCreated(SurfaceHolder holder) {

		//视频播放必须在屏幕UI建立了才能播放
		try{
			Log.i(TAG, " surfaceCreated");
			Log.i(TAG, "new MediaPlayer ");
			mediaPlayer = new MediaPlayer();
			mediaStart();
			// A start that failed has already ended the movie and released the player.
			if (mediaPlayer == null) return;
			// Normal end of playback reports through sendPlayOver, the same path used for errors.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					sendPlayOver();
				}
			});
		} catch(Exception e)
		{
			Log.e(TAG, "surfaceCreated failed", e);
			// Any failure still ends the movie, so the callback is notified instead of waiting
			// forever.
			sendPlayOver();
		}
		
		Log.i(TAG, "surfaceCreated end ");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	/**
	 * Releases the player and clears the reference before notifying, so later release() or
	 * surfaceDestroyed() calls find no player.
	 */
	public void sendPlayOver()
	{
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
		if(mCallback != null) {
			mCallback.OnMoviePlayOver();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		mediaStop();
		if (null != mediaPlayer) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void mediaStart() {
		Log.i(TAG, " aa  TestVideoActivity:::mediaStart ");
		// A freshly created player is not playing, so this branch only matters when mediaStart
		// runs on a player already in use.
		if (mediaPlayer.isPlaying()) {
			Log.i(TAG, "mediaPlayer.stop ");
			mediaStop();
		}
		// Returns the player to the idle state, where setDataSource is accepted.
		mediaPlayer.reset();

		try {
			AssetManager assetManager =	context.getAssets();
			AssetFileDescriptor fd = assetManager.openFd(VideoPath);
			// The asset is a slice of the packaged file, so the descriptor alone is not enough;
			// the start offset and length select the movie's bytes.
			mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, " setDisplay");
		mediaPlayer.setDisplay(mediaSurfaceHolder);
		
		Log.i(TAG, " setLooping");
		mediaPlayer.setLooping(false);
        
        Log.i(TAG, " setOnError");
		// Returning true marks the error handled, so onCompletion does not fire a second
		// sendPlayOver.
		mediaPlayer.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i(TAG, "video Error: " + what + "," + extra);
				sendPlayOver();
				return true;
			}
		});

		Log.i(TAG, " prepare");
		
		try {
			// If setDataSource failed above, the player cannot be prepared and this throws, which
			// ends the movie and returns with mediaPlayer already null.
			mediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.i(TAG, " IllegalStateException");
			sendPlayOver();
			return;
		}
		Log.i(TAG, " prepare return");
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				AudioManager audioManager=(AudioManager)(VideoSurfaceView.this.context.getSystemService(Context.AUDIO_SERVICE));
				int ringerMode=audioManager.getRingerMode();
				Log.d(TAG, "ringerMode value="+ringerMode);  
				// Silent or vibrate mode mutes both the left and right channels.
				if(ringerMode != AudioManager.RINGER_MODE_NORMAL){
					mediaPlayer.setVolume(0, 0);
				}
			
				// Fills the surface while keeping the aspect ratio, cropping whatever overflows.
				mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
				//play
				  mediaPlayer.start();
			
			}
		});
	}


	/**
	 * Only stops; the player is still held until it is released.
	 */
	public void mediaStop() {
		if (null != mediaPlayer) {
			mediaPlayer.stop();
		}
	}
}
