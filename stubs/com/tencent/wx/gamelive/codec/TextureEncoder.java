/*
 * Stand-in for the module's native-backed TextureEncoder (the GL-to-encoder bridge cannot be had
 * here). It drives its VideoEncoderCore: one frame per frameAvailableSoon, bitrate and keyframe
 * requests passed on, and the core released on stop.
 */
package com.tencent.wx.gamelive.codec;

public class TextureEncoder {
    private final VideoEncoderCore core;
    private boolean stopped;

    public TextureEncoder(VideoEncoderCore core) {
        this.core = core;
    }

    public void frameAvailableSoon() {
        if (!stopped) {
            core.encodeFrame();
        }
    }

    public void changeBitrate(int bitrateBps) {
        core.setBitrate(bitrateBps);
    }

    public void requestKeyframe(boolean immediately) {
        core.requestKeyframe();
    }

    public void stopRecording() {
        stopped = true;
        core.release();
    }
}
