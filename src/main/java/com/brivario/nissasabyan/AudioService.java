/*
 * Plays one audio Uri at a time with a MediaPlayer, started by ACTION_PLAY intents that carry
 * data. Each play request releases the previous player and prepares a new one asynchronously,
 * starting it from the prepared callback. onDestroy releases whatever player is left. The static
 * playlist is replaced whole by onPlaylistLoaded and onPlaylistExpanded, and is volatile so other
 * threads see the latest one.
 */
package com.brivario.nissasabyan;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the Uri of an ACTION_PLAY intent. The playlist managers tell it which playlist it plays
 * from.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.brivario.nissasabyan.AudioService.action.PLAY";

    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
            // Releasing first stops the current track, so a new request replaces it rather than
            // playing alongside it.
            if (player != null) {
                player.release();
            }

            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            try {
                player.setDataSource(this, intent.getData());
                // prepareAsync returns at once; playback begins in onPrepared once the source is
                // ready.
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // START_NOT_STICKY: once killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }

        super.onDestroy();
    }
}
