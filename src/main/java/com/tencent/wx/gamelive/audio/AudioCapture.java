/*
 * Java front for a native audio capture engine. Nearly every method is native, and the caller uses
 * them to start, pause, resume and stop capture. It also pushes game, recorded and remote PCM
 * buffers with their sample rate and channel count, and sets mixing and voice processing.
 */
package com.tencent.wx.gamelive.audio;

import android.content.Context;

import com.tencent.wx.gamelive.util.AssetUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class AudioCapture {

	public AudioCapture() {
	}

	public native void startCapture(String tracePath);
	public native void pauseCapture();
	public native void resumeCapture();
	public native void stopCapture();
	public native void sendGamePcm(ByteBuffer buffer, int len, int sampleRate, int channel);
	public native void sendRecordPcm(ByteBuffer buffer, int len, int sampleRate, int channel);
	public native void sendRemotePcm(ByteBuffer buffer, int len, int sampleRate, int channel);
	public native void setGameMixFactor(float factor);
	public native int enableVoiceAudio();
	public native void disableVoiceAudio();
	public native void enableVocalEnhance(boolean enable);

	public native void enablePreproc(int setting, String modelDir);

	private static final String MODEL_DIR = "audioProc";
	/**
	 * Copies the asset model directory into the cache first, so the path handed to enablePreproc
	 * exists on disk before the native side is told to use it.
	 */
	public void enablePreprocess(Context context, int setting) {
		// 将 assets 中的模型目录拷贝到缓存目录，再交给 native 层加载
		String configDir = context.getCacheDir().getAbsolutePath() + File.separator + MODEL_DIR;
		AssetUtils.copyAssetDirToCache(context, MODEL_DIR);
		enablePreproc(setting, configDir);
	}

	public native void setSampleRate(int sampleRate);
	
}
