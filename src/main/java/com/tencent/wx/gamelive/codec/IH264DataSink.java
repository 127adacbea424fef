package com.tencent.wx.gamelive.codec;

import java.nio.ByteBuffer;

/**
 * Receives the encoder's output: the parameter sets once, then each encoded frame.
 */
public interface IH264DataSink {
    void onSpsPpsData(ByteBuffer sps, ByteBuffer pps);

    void onH264Data(ByteBuffer buffer, int length, long timestamp, boolean keyframe);
}
