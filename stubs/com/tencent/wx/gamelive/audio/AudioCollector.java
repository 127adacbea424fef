/*
 * Stand-in for the module's native-backed AudioCollector (the microphone capture library cannot
 * be had here). It takes and gives back audio focus through AudioManager, and while started and
 * not paused it hands the sink one 20 ms buffer of 16 kHz mono PCM every 20 ms, as a microphone
 * in a quiet room would.
 */
package com.tencent.wx.gamelive.audio;

import android.content.Context;
import android.media.AudioManager;

import java.nio.ByteBuffer;

public class AudioCollector {
    private static final int SAMPLE_RATE = 16000;
    private static final int BUFFER_BYTES = SAMPLE_RATE / 50 * 2;
    private final AudioManager audioManager;
    private volatile IPcmDataSink sink;
    private volatile boolean paused;
    private Thread thread;
    public int processFlag;

    public AudioCollector(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setPcmDataSink(IPcmDataSink sink) {
        this.sink = sink;
    }

    public int requestAudioFocus() {
        return audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void releaseAudioFocus() {
        audioManager.abandonAudioFocus(null);
    }

    public synchronized void startAudio(int processFlag) {
        this.processFlag = processFlag;
        if (thread != null) {
            return;
        }
        paused = false;
        thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                IPcmDataSink current = sink;
                if (current != null && !paused) {
                    current.onPcmData(ByteBuffer.allocateDirect(BUFFER_BYTES), BUFFER_BYTES, SAMPLE_RATE);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "AudioCollector");
        thread.start();
    }

    public void pauseAudio() {
        paused = true;
    }

    public void resumeAudio() {
        paused = false;
    }

    public synchronized void stopAudio() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
