/*
 * Stand-in for the module's native-backed TextureRender (the GL capture and encoding library
 * cannot be had here). It counts the frames drawn while running; with loop recording on it keeps
 * the frames' times, and triggeringAwesomeMoment writes them as the clip file in the recording
 * folder and reports that file, as the native muxer would. Without loop recording (a live) it
 * calls back into WXGameLive as the native renderer does: the first frame asks for the encoder's
 * input surface at the picture size (shorter side the resolution, the screen's aspect), and each
 * frame then tells the encoder a frame is available.
 */
package com.tencent.wx.gamelive.render;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.tencent.wx.gamelive.WXGameLive;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextureRender {
    private static String sRenderer = "";

    private boolean running;
    private boolean paused;
    private int resolution;
    private int fps;
    private int bitrate;
    private int gop;
    private boolean keyframeRequested;
    private boolean loopRecording;
    private String loopDir;
    private boolean encoderReady;
    private final List<Long> recordedFrames = new ArrayList<>();
    public int framesDrawn;
    public int keyframes;

    public interface StopListener {
        void onStopEnd();
    }

    public interface AwesomeMomentListener {
        void onVideoGenerated(String videoPath);
    }

    public static void setRenderer(String renderer) {
        sRenderer = renderer;
    }

    public static String getRenderer() {
        return sRenderer;
    }

    public void start(int resolution, int fps, int bitrate, int gop, int readFbo, boolean srgb, String libPath, String dirPath) {
        this.resolution = resolution;
        this.fps = fps;
        this.bitrate = bitrate;
        this.gop = gop;
        running = true;
        paused = false;
        keyframeRequested = true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        keyframeRequested = true;
    }

    public void forceKeyframe() {
        keyframeRequested = true;
    }

    public void changeBitrate(int bitrateBps) {
        bitrate = bitrateBps / 1000;
    }

    public synchronized void onDraw() {
        if (!running || paused) {
            return;
        }
        framesDrawn++;
        if (keyframeRequested || framesDrawn % Math.max(1, gop * fps) == 1) {
            keyframes++;
        }
        keyframeRequested = false;
        if (loopRecording) {
            recordedFrames.add(System.currentTimeMillis());
        } else {
            if (!encoderReady) {
                DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
                int longSide = resolution * Math.max(screen.widthPixels, screen.heightPixels)
                        / Math.max(1, Math.min(screen.widthPixels, screen.heightPixels)) & ~1;
                boolean landscape = screen.widthPixels >= screen.heightPixels;
                encoderReady = WXGameLive.sharedInstance().prepareEncoderInputSurface(
                        landscape ? longSide : resolution, landscape ? resolution : longSide) != null;
            }
            WXGameLive.sharedInstance().onFrameAvailableSoon();
        }
    }

    public synchronized void enableLoopRecording(boolean enable, int isLoop, String dir) {
        loopRecording = enable;
        loopDir = dir;
        recordedFrames.clear();
    }

    public void triggeringAwesomeMoment(AwesomeMomentListener listener) {
        String path;
        synchronized (this) {
            path = loopDir + "/awesome_" + System.currentTimeMillis() + ".mp4";
            try (FileWriter out = new FileWriter(path)) {
                out.write("clip " + resolution + "p " + fps + "fps " + bitrate + "kbps gop " + gop + "\n");
                for (Long t : recordedFrames) {
                    out.write("frame " + t + "\n");
                }
            } catch (IOException e) {
                android.util.Log.e("TextureRender", "muxer failed: " + e);
                path = "";
            }
        }
        listener.onVideoGenerated(path);
    }

    public void stop(StopListener listener) {
        running = false;
        listener.onStopEnd();
    }

    public synchronized void release() {
        recordedFrames.clear();
        loopRecording = false;
        loopDir = null;
    }
}
