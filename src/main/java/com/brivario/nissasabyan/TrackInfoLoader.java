package com.brivario.nissasabyan;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Reads a track's tags on a background thread and reports on the UI thread: the tags of a local
 * item to the listener (null when it has none), a remote (http/https) item to the fallback, a
 * failure to read to the failure runnable.
 */
final class TrackInfoLoader {

    private TrackInfoLoader() {
    }

    static void load(final AudioItem item, final TrackInfoListener listener, final Runnable fallback,
            final Runnable failure) {
        // Created on the caller's thread but tied to the main looper, so it may be called from any
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        // A new thread per call; calls are neither queued nor cancelled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String scheme = Uri.parse(item.path).getScheme();
                // Remote items are never opened here; only the fallback runs.
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    main.post(fallback);
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(item.path);
                    final TrackInfo info = read(retriever);
                    retriever.release();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfoLoaded(info);
                        }
                    });
                } catch (RuntimeException | IOException e) {
                    main.post(failure);
                }
            }
        }).start();
    }

    private static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // All four absent gives null rather than a TrackInfo of nulls.
        if (artist == null && album == null && year == null && genre == null) {
            return null;
        }
        return new TrackInfo(artist, album, year, genre);
    }
}
