/*
 * Stand-in for the module's native-backed VideoEncoderCore (the hardware H.264 encoder cannot be
 * had here). It gives an input Surface and, for each frame, hands the sink an Annex-B frame of the
 * size the bitrate and frame rate give, a keyframe every gop seconds or on request; the parameter
 * sets go first.
 */
package com.tencent.wx.gamelive.codec;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoEncoderCore {
    private final int width;
    private final int height;
    private int bitrateKbps;
    private final int fps;
    private final int gop;
    private final IH264DataSink sink;
    private Surface inputSurface;
    private long frameIndex;
    private boolean keyframeRequested = true;
    private boolean sentParameterSets;

    public VideoEncoderCore(int width, int height, int bitrateKbps, int fps, int gop, IH264DataSink sink) {
        this.width = width;
        this.height = height;
        this.bitrateKbps = bitrateKbps;
        this.fps = Math.max(1, fps);
        this.gop = Math.max(1, gop);
        this.sink = sink;
        inputSurface = new Surface(new SurfaceTexture(false));
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    void setBitrate(int bitrateBps) {
        bitrateKbps = bitrateBps / 1000;
    }

    void requestKeyframe() {
        keyframeRequested = true;
    }

    synchronized void encodeFrame() {
        if (inputSurface == null) {
            return;
        }
        if (!sentParameterSets) {
            sink.onSpsPpsData(nal(0x67, 8 + (width & 0xff)), nal(0x68, 5 + (height & 0x3)));
            sentParameterSets = true;
        }
        boolean keyframe = keyframeRequested || frameIndex % ((long) gop * fps) == 0;
        keyframeRequested = false;
        int size = Math.max(16, bitrateKbps * 125 / fps);
        ByteBuffer frame = nal(keyframe ? 0x65 : 0x41, size);
        sink.onH264Data(frame, size, frameIndex * 1000 / fps, keyframe);
        frameIndex++;
    }

    synchronized void release() {
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    private static ByteBuffer nal(int type, int size) {
        byte[] data = new byte[size];
        data[3] = 1;
        data[4] = (byte) type;
        return ByteBuffer.wrap(data);
    }
}
