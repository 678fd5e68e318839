/*
 * Writes a registered cache map to app storage as a foreground IntentService and reports the
 * outcome. onHandleIntent looks up the map with AudioCacheService.findCache under the FILENAME
 * extra and writes it to the app file of that name. It broadcasts SAVED, or ERROR when no map is
 * registered or the write throws. buildNotification is shared with AudioCacheUpdater, which goes
 * foreground with the same notification id.
 */
package com.brivario.nissasabyan;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Started with startForegroundService, so it must go foreground at once.
        startForeground(R.id.audio_download_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // Starts as ERROR so that a missing map and a failed write both fall through to the same
        // broadcast.
        String result = "ERROR";

        if (cache != null) {
            try {
                cache.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
            }
        }

        // The outcome is part of the action name; FILENAME is echoed so a receiver can match the
        // broadcast to its request.
        Intent broadcastIntent = new Intent("com.brivario.nissasabyan.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FILENAME", fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The foreground notification of the cache file services, on the channel the cache service
     * uses.
     */
    static Notification buildNotification(Context context) {
        String channelName = context.getString(R.string.audio_manager_notification_channel);

        // Notification channels exist only from API 26; creating a channel whose id already exists
        // updates it rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // On older versions the builder ignores the channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(channelName)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }
}
