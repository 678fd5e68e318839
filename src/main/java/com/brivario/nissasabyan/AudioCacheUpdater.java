package com.brivario.nissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Started with startForegroundService, so it must go foreground at once.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!"com.brivario.nissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        // This extra is AUDIO_CACHE_FILENAME, not the FILENAME extra the loader and saver use.
        String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brivario.nissasabyan.extra.KEY");
        String path = intent.getStringExtra("com.brivario.nissasabyan.extra.PATH");
        String result = "SAVED";

        try {
            File file = getFileStreamPath(fileName);

            // The registered map is the newest copy; otherwise the file, or a new map.
            AudioCacheMap cache = AudioCacheService.findCache(fileName);

            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }

            // Path and pin are set before the state, so the status listener sees a complete item,
            // and a pinned item is never evicted.
            cache.setFilePath(key, path);
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            // Written even when the map is the registered one, so the file matches it.
            cache.write(file);
        } catch (IOException e) {
            // A read or write failure gives ERROR; changes made to a registered map stay in
            // memory.
            result = "ERROR";
        }

        // The request's extras carry KEY, PATH and the autoplay extras back to the cache service.
        Intent broadcastIntent = new Intent("com.brivario.nissasabyan.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, not only the ones read above.
        broadcastIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
