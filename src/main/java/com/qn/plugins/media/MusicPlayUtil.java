package com.qn.plugins.media;

import android.content.Context;
import android.media.MediaPlayer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Plays one file or URL at a time. The start callback answers true when playback ends and false
 * on a playback error. With no player, the calls that answer give 0 or false.
 */
public class MusicPlayUtil {

    private MediaPlayer mediaPlayer;

    public void startPlayMusic(Context context, String path, final UniJSCallback callback) {
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                callback.invoke(true);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                callback.invoke(false);
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            callback.invoke(false);
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resume() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /** Stopping also releases the player; a later startPlayMusic makes a new one. */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void duration(UniJSCallback callback) {
        callback.invoke(mediaPlayer != null ? mediaPlayer.getDuration() : 0);
    }

    public void playingProcess(UniJSCallback callback) {
        callback.invoke(mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
    }

    public void isPlaying(UniJSCallback callback) {
        callback.invoke(mediaPlayer != null && mediaPlayer.isPlaying());
    }
}
