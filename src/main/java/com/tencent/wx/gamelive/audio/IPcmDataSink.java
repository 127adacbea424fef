package com.tencent.wx.gamelive.audio;

import java.nio.ByteBuffer;

/**
 * Receives the PCM buffers the audio collector records (length in bytes, sample rate in Hz).
 */
public interface IPcmDataSink {
    void onPcmData(ByteBuffer buffer, int length, int sampleRate);
}
