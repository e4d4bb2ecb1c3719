/*
 * Plays audio from an open file stream on one shared MediaPlayer held by an eagerly created
 * singleton, and reports the end of playback to a PlaybackCallback. The callback lives in a field
 * that each play call replaces. It is cleared after onComplete or onStop fires, so a given
 * callback hears at most one of these events.
 */
package com.obdario.common.heartbeat;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * FileName: com.obdario.common.heartbeat.MediaUtil
 *
 */

public class MediaUtil {
    /**
     * Created when the class loads. Every caller shares this one player and the callback slot.
     */
    private static MediaUtil INSTANCE = new MediaUtil();
    private MediaPlayer player = null;
    private PlaybackCallback listener;

    private MediaUtil() {
        player = new MediaPlayer();
    }

    public static MediaUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The callback is stored before reset so the completion listener can reach it through the
     * field. If play is called during playback, the old callback is replaced without any onStop.
     * reset lets the player be reused whatever its state. prepare blocks until the source is
     * ready. On an IOException the error is only logged and the new callback stays stored.
     */
    public void play(FileInputStream fis, PlaybackCallback listener) {
        try {
            this.listener = listener;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (MediaUtil.this.listener != null) {
                        MediaUtil.this.listener.onComplete();
                        MediaUtil.this.listener = null;
                    }
                }
            });
            player.reset();
            player.setDataSource(fis.getFD());
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("MediaUtil", "play error:" + e);
        }
    }

    /**
     * Does nothing unless audio is playing, so a finished or never-started player does not trigger
     * onStop. The byUser flag is always true here.
     */
    public void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
            if (listener != null) {
                listener.onStop(true);
                listener = null;
            }
        }
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Exactly one of these two methods is called per play, and only when playback ends by
     * completion or by stop().
     */
    public interface PlaybackCallback {
        public void onComplete();

        public void onStop(boolean byUser);
    }
}
