package com.qn.plugins.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

/**
 * Records from the microphone on a background thread and reports the sound level of each buffer
 * read, in dB, on the main thread until stopRecord.
 */
public class AudioRecorderNewUtil {

    private static final int SAMPLE_RATE = 8000;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean isRecording = false;

    public interface AudioCallback {
        void onDbResult(double db);
    }

    public void startRecording(final AudioCallback callback) {
        if (isRecording) {
            return;
        }
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        isRecording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                short[] buffer = new short[bufferSize / 2];
                while (isRecording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                        continue;
                    }
                    double sum = 0;
                    for (int i = 0; i < read; i++) {
                        sum += buffer[i] * buffer[i];
                    }
                    // 10·log10 of the mean square; silence counts as 0 dB rather than -Infinity.
                    final double db = 10 * Math.log10(Math.max(sum / read, 1));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording) {
                                callback.onDbResult(db);
                            }
                        }
                    });
                }
                // The recorder is stopped and released by its own thread, never during a read.
                audioRecord.stop();
                audioRecord.release();
            }
        }).start();
    }

    public void stopRecord() {
        isRecording = false;
    }
}
