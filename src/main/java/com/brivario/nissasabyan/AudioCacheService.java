/*
 * Keeps one current cache map of audio items keyed by source URI, plus a process-wide registry of
 * maps by cache file name, and hands the real work to other services. Downloads go to
 * FileDownloader, saves to AudioCacheSaver, loads to AudioCacheLoader, and records for other cache
 * files to AudioCacheUpdater. Their results return as local broadcasts to four inner receivers,
 * which update item states and re-announce results as AudioCache broadcasts. pendingDownloads and
 * activeDownloadCount keep a foreground notification alive while downloads run. When the count
 * reaches zero, the map is saved if a status change is newer than the last save. savingFilename
 * and loadingFilename drop duplicate requests and results for other names.
 */
package com.brivario.nissasabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Commands arrive either as start intents handled in onStartCommand or as direct calls on the
 * public methods through the binder. All of them act on currentCache and currentFilename, which
 * the receivers below also read and replace.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager must be set before the receivers are registered below and before any
        // broadcast helper runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On older releases the channel id given to
        // NotificationCompat.Builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one passed to NotificationCompat.Builder in
            // getNotificationBuilder, or the download notification would post to a channel that
            // does not exist.
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);

            // Low importance with no lights, vibration or badge, and hidden on the lock screen, so
            // the frequent progress updates stay quiet.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map by this point, so a new one is made only
        // when the field is null or still holds the shared EMPTY_CACHE instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }

        // statusListener is declared after currentCache, so the initializer could not attach it.
        // Wiring it here makes every state change stamp lastActivityTime, which needsSave compares
        // against lastSaveTime.
        currentCache.statusListener = statusListener;

        // Register our broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivario.nissasabyan.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.brivario.nissasabyan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brivario.nissasabyan.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brivario.nissasabyan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brivario.nissasabyan.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        } // downloaderReceiver == null

        // Register our broadcast receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivario.nissasabyan.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.brivario.nissasabyan.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brivario.nissasabyan.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Starts with no save in flight, so startSaver's duplicate-name check does not
                // match a stale name.
                savingFilename = "";
            }
        } // saverReceiver == null

        // Register our broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivario.nissasabyan.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.brivario.nissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brivario.nissasabyan.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brivario.nissasabyan.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                // Starts with no load in flight, so startLoader's duplicate check and the loader
                // receiver's name match begin clean.
                loadingFilename = "";
            }
        } // loaderReceiver == null

        // Register our broadcast receiver
        if (updaterReceiver == null) {
            // These results come from AudioCacheUpdater, which the downloader receiver starts when
            // a finished download belongs to a cache file other than the current one.
            IntentFilter intentFilter = new IntentFilter("com.brivario.nissasabyan.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.brivario.nissasabyan.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brivario.nissasabyan.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        } // updaterReceiver == null
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each command is picked by its action string. An unknown action falls through and only
        // the return value applies.
        String action = intent.getAction();
        String fileName;
        String fromUri;

        if (action.equals("com.brivario.nissasabyan.AudioCache.action.START")) {
            // This doesn't actually do anything
        }
        else if (action.equals("com.brivario.nissasabyan.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // startSaver receives an empty or null name and ignores it.
            fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save is attempted every time. With it, the save happens
            // only when lastActivityTime is later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.brivario.nissasabyan.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || needsSave()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.brivario.nissasabyan.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }

            // startLoader ignores a null or empty name, and also a name that is already loading.
            startLoader(fileName);
        }
        else if (action.equals("com.brivario.nissasabyan.AudioCache.action.SET_ITEM")) {
            // This doesn't actually do anything
        }
        else if (action.equals("com.brivario.nissasabyan.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing AUTOPLAY_INTENT is null. These
            // map one to one onto startDownload's parameters.
            fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.brivario.nissasabyan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brivario.nissasabyan.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivario.nissasabyan.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.brivario.nissasabyan.AudioCache.action.DELETE")) {
            fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.FROM_URI");

            // The FROM_URI extra is used as the cache key of the item whose file is deleted.
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast receivers

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before currentCache is cleared. startSaver needs the map and registers it
        // in the static cacheRegistry under currentFilename, because the saver intent carries only
        // the name.
        saveIfChanged();

        // The map may outlive this instance in cacheRegistry, so both listeners are detached to
        // stop it calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the five FileDownloader result actions. Each branch acts on an item only when
     * FROM_URI is non-empty and the download either names the current cache file or has a key that
     * currentCache tracks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.brivario.nissasabyan.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME holds the value currentFilename had when startDownload sent the
            // request. A download started before a switchFile therefore no longer counts as
            // current, and only the isTracked test can claim it.
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFilename);

            if ("com.brivario.nissasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.brivario.nissasabyan.extra.TO_PATH");

                    // The item enters DOWNLOADING and is added to pendingDownloads. The set
                    // ignores a repeated key, so a second DOWNLOADING broadcast for the same URI
                    // is harmless.
                    currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);

                    addPendingDownload(fromUri);

                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.brivario.nissasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.brivario.nissasabyan.extra.TO_PATH");

                        // The item is pinned and then set to DOWNLOADED. The state change reaches
                        // statusListener, which stamps lastActivityTime so the next saveIfChanged
                        // writes the map.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.brivario.nissasabyan.extra.AUTOPLAY", false);

                        // The autoplay PendingIntent travels through the downloader's extras. If
                        // its sender has cancelled it, send throws CanceledException, which is
                        // ignored so the rest of the bookkeeping still runs.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivario.nissasabyan.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                // Broadcast the intent to start playing, if requested
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cee) {
                                }
                            }
                        }

                        // The count is lowered only for downloads that raised it through this
                        // service. That means downloads naming the current file, or keys still in
                        // pendingDownloads.
                        boolean stopService = isCurrentCache;

                        if (!stopService) {
                            stopService = isPending(fromUri);
                        }

                        // Here the key is removed from pendingDownloads whether or not stopService
                        // is set. The set is dropped to null when empty, and isPending treats null
                        // as "nothing pending".
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (stopService) {
                            // Example: two startDownload calls raise the count to 2. The first
                            // DOWNLOADED brings it to 1 and the notification stays. The second
                            // brings it to 0, starts a save if anything changed, and removes the
                            // notification with stopForeground(true).
                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                // Clamping to zero means the next startForegroundNotification call
                                // always starts the count again from one.
                                activeDownloadCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    } // if (isCurrentCache || currentCache.isTracked(fromUri))

                    // This block also runs after the one above when currentCache tracks the key
                    // but the download named another cache file. Both then act on the same
                    // broadcast.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file;
                        // let the updater record it there

                        String toPath = intent.getStringExtra("com.brivario.nissasabyan.extra.TO_PATH");

                        // All three values must be non-empty before the updater is started;
                        // otherwise the result for the other file is dropped.
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {

                            Intent updateIntent = new Intent("com.brivario.nissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // Copying every incoming extra first and then putting the three fields
                            // below means the explicit values replace any copies. The autoplay
                            // flag and intent reach the updater unchanged.
                            if (intent != null) {
                                // Pass along any extras we've already been given (including our autoplay intent)
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.brivario.nissasabyan.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.brivario.nissasabyan.extra.KEY", fromUri);
                            updateIntent.putExtra("com.brivario.nissasabyan.extra.PATH", toPath);

                            // ContextCompat uses startForegroundService from API 26 and
                            // startService below it. On API 26 and later, the started service must
                            // call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        } // if passed
                    } // if (!isCurrentCache)
                } // if (fromUri.length() > 0)
            } // if DOWNLOADED

            if ("com.brivario.nissasabyan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isTracked(fromUri))) {
                    // Missing PROGRESS_BYTES or TOTAL_BYTES extras read as zero. Both values are
                    // narrowed to int for the notification's progress bar.
                    long progress = intent.getLongExtra("com.brivario.nissasabyan.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brivario.nissasabyan.extra.TOTAL_BYTES", 0);
                    String fileName = "";

                    String toPath = intent.getStringExtra("com.brivario.nissasabyan.extra.TO_PATH");

                    if (toPath != null) {
                        // Only the last path segment is shown as the text. For example, a TO_PATH
                        // of "cache/audio/song.mp3" becomes "song.mp3".
                        fileName = extractFileName(toPath);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progress, false)
                            .build();

                    // This uses the same id as startForeground, so the foreground notification is
                    // updated in place, not posted as a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Unlike DOWNLOADED, a cancelled download leaves pendingDownloads untouched unless
            // stopService is set. In every case its state becomes CANCELLED.
            if ("com.brivario.nissasabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isTracked(fromUri))) {
                    // Set cancelled state on item
                    currentCache.setState(fromUri, CacheItem.State.CANCELLED);

                    boolean stopService = isCurrentCache;

                    if (!stopService) {
                        stopService = isPending(fromUri);
                    }

                    if (stopService) {
                        // Cancel notification

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } // if CANCELLED

            // Failed downloads set the ERROR state and send one AudioCache ERROR broadcast. The
            // count and pending-set cleanup follow the same stopService rule as CANCELLED.
            if ("com.brivario.nissasabyan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isTracked(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.State.ERROR);

                    String errorMessage = intent.getStringExtra("com.brivario.nissasabyan.extra.ERROR_MESSAGE");
                    boolean stopService = isCurrentCache;

                    if (!stopService) {
                        stopService = isPending(fromUri);
                    }

                    // A non-empty ERROR_MESSAGE is forwarded in the FILE extra. Without one,
                    // broadcastError sends the same action with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FILE", errorMessage);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if (stopService) {
                        // Cancel notification
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } // if ERROR
        } // onReceive
    } // FileDownloaderReceiver

    /**
     * Saver results are matched against savingFilename, and a result for any other name is
     * ignored. Each of the three outcomes clears the guard and then starts a load that is waiting
     * in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivario.nissasabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime. After a cancel or error,
                    // needsSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFilename = "";

                    // When pendingFilename holds a name, its load starts only after the save
                    // finishes. It is cleared here even when startLoader skipped it because that
                    // name was already loading.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.brivario.nissasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.brivario.nissasabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        } // onReceive
    } // AudioCacheSaverReceiver

    /**
     * The LOADED branch covers three cases: a preload that merges into the current map and deletes
     * its file, a load of the current file, and a load of another file requested through
     * startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivario.nissasabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean cacheLoaded = false;
                    // In this class, only preload sets MERGE_AND_DELETE. Such loads bypass
                    // startLoader, so loadingFilename does not name them.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brivario.nissasabyan.extra.MERGE_AND_DELETE", false);

                    boolean loadingCurrent = fileName.equals(currentFilename);

                    if (mergeAndDelete) {
                        if (fileName.length() > 0 && !loadingCurrent) {
                            // Get the cache map we just loaded
                            AudioCacheMap newCache = AudioCacheService.findCache(fileName);

                            if (newCache != null) {
                                if (newCache != null) {
                                    // The loaded map takes over both listeners and absorbs the
                                    // entries of the current map before it replaces it.
                                    newCache.deleteListener = cacheDeleteListener;
                                    newCache.statusListener = statusListener;

                                    if (newCache != currentCache && currentCache != null) {
                                        newCache.mergeFrom(currentCache);
                                    }

                                    // Worked case: with currentFilename "a", preload("b") produces
                                    // a map for "b" that absorbs "a"'s items. That map becomes
                                    // current and is registered under "a", not "b".
                                    currentCache = newCache;

                                    // We need to register the updated item
                                    AudioCacheService.registerCache(currentFilename, currentCache);
                                }

                                // Don't need this one anymore
                                // delete the file

                                File deleteFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The existence check avoids starting a delete
                                // task for a file that is already gone.
                                String deleteFilePath = deleteFile.getAbsolutePath();

                                if (deleteFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing to do once the merged file is gone
                                        }
                                    });

                                    // The delete runs in the background, and its callback ignores
                                    // the result.
                                    deleteTask.execute(deleteFilePath);
                                }

                                // Mark the file so that it won't be loaded again
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove the item from the registry now that we know it's no longer valid
                                if (fileName.length() > 0 && cacheRegistry != null) {
                                    // After this, the merged map is reachable only under the
                                    // current file name, as registered above.
                                    cacheRegistry.remove(fileName);
                                }

                                // Stamping lastActivityTime makes needsSave true, so the next
                                // saveIfChanged writes the merged map under the current name.
                                cacheLoaded = true;
                            } // requested loaded cache map successfully
                        } // filename is different from the current filename
                    } // mergeAndDelete
                    else if (loadingCurrent) {
                        // Merging is requested, so items gathered in an interim map while the load
                        // ran are folded into the loaded one. loadingFilename is cleared only
                        // afterwards, so if switchToFile finds no map, its own startLoader call
                        // sees the same name and does not queue a second load of a file started
                        // through startLoader.
                        switchToFile(fileName, true);

                        if (fileName.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Marks the loaded state as newer than the last save, so the merged map is
                        // saved on the next saveIfChanged.
                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFilename = "";
                    } // filename is the current filename
                    else if (fileName.equals(loadingFilename)) {
                        // Another file, loaded on request: its map stays registered for a later switch.
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }

                    if (cacheLoaded) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } // filename is not null
            } // if LOADED
            else if ("com.brivario.nissasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");

                // Only a cancel for the load in flight is reported. Cancels for other names leave
                // loadingFilename unchanged.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            else if ("com.brivario.nissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brivario.nissasabyan.extra.MERGE_AND_DELETE", false);

                // A preload that finds no file is only remembered, with no error broadcast.
                // markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    // Remember that we didn't find the file
                    // so that we won't load it again
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } // if FILE_NOT_FOUND
            else if ("com.brivario.nissasabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brivario.nissasabyan.extra.MERGE_AND_DELETE", false);

                // A preload error is dropped silently and the name is not marked, so a later
                // preload tries that file again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } // if ERROR
        } // onReceive
    } // AudioCacheLoaderReceiver

    /**
     * Handles results from AudioCacheUpdater for downloads recorded into a cache file other than
     * the current one. Items are identified by the KEY extra, not FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivario.nissasabyan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.KEY");

                // Without a key there is nothing to match, so no autoplay, broadcast or count
                // change happens.
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.brivario.nissasabyan.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.brivario.nissasabyan.extra.AUTOPLAY", false);

                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivario.nissasabyan.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        // Broadcast the intent to start playing, if requested
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException cee) {
                        }
                    }
                }

                // Only keys still pending lower the count, because only those raised it through
                // startDownload or a DOWNLOADING broadcast. A key that is not pending is still
                // announced as downloaded.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    activeDownloadCount--;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } // SAVED
            else if ("com.brivario.nissasabyan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.KEY");

                // Cancelled and failed updates send no broadcast. Their only effect is releasing a
                // pending key and its share of the count.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } // CANCELLED
            else if ("com.brivario.nissasabyan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } // ERROR
        } // onReceive
    } // AudioCacheUpdaterReceiver

    /**
     * Each receiver field is null while that receiver is not registered.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each holds the name of the file whose load or save is in flight, or "" when none is.
     */
    private String loadingFilename;
    private String savingFilename;

    /**
     * Ignores an empty name, a null map, and a second save of the name already being saved. A save
     * of a different name replaces savingFilename, so the saver receiver then ignores results for
     * the earlier name.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFilename)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // The map is placed in cacheRegistry under the name before the saver starts, and the
            // intent itself carries only that name.
            AudioCacheService.registerCache(fileName, cache);

            saveIntent.putExtra("com.brivario.nissasabyan.extra.FILENAME", fileName);

            savingFilename = fileName;

            // Started as a foreground service, so on API 26 and later the saver must call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * A load of one name while another is loading replaces loadingFilename. The loader receiver
     * then reports cancel and error results only for the newer name.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            loadIntent.putExtra("com.brivario.nissasabyan.extra.FILENAME", fileName);

            loadingFilename = fileName;

            startService(loadIntent);

            // If this is the load that was waiting in pendingFilename, it is no longer waiting.
            if (fileName.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * On a registry miss, a new empty map becomes current at once and a load is queued. When that
     * load reports LOADED for this name, switchToFile(name, true) runs again, and a map then found
     * in the registry absorbs the interim one.
     */
    private void switchToFile(String fileName, boolean mergeOldCache) {
        AudioCacheMap cache = AudioCacheService.findCache(fileName);

        if (cache == null) {
            // Create a new empty cache
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            currentCache.statusListener = statusListener;

            // Save the cache to the registry
            AudioCacheService.registerCache(fileName, currentCache);

            // enqueue a load operation for this file
            startLoader(fileName);
        }
        else {
            // A map taken from the registry may still carry listeners set elsewhere, so both are
            // replaced before it becomes current.
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = statusListener;

            // The merge is skipped when the found map is already the current one, so a map never
            // merges into itself.
            if (mergeOldCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }

        // Set in both branches, after currentCache has been replaced.
        currentFilename = fileName;
    }

    /**
     * "" means no cache file has been chosen yet. switchFile then keeps the items gathered so far
     * by merging them into the first file's map.
     */
    private String currentFilename = "";
    private String pendingFilename = "";

    /**
     * Turns the map's delete results into local broadcasts. A failure sends an ERROR broadcast
     * whose message names the path through R.string.unable_to_delete_file.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(uri,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, and this one comes after cacheDeleteListener, so
     * the map receives a non-null listener. statusListener is declared below and is therefore
     * attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
    /**
     * Both are millisecond timestamps starting at zero, so needsSave is false until the first
     * status change.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * null whenever no download is pending. Each place that removes a key drops the set back to
     * null once it is empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Every item state change stamps lastActivityTime, sends a STATUS_CHANGE broadcast, and then
     * notifies listener when it is set.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String cacheItemKey, CacheItem.State newState) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(cacheItemKey, newState);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(cacheItemKey, newState);
            }
        }
    };

    /**
     * Saves the current map under currentFilename. If no file name has been chosen yet, startSaver
     * ignores the call.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private NotificationManager notificationManager;
    /**
     * Foreground downloads in flight. It is raised once per startForegroundNotification call and
     * clamped to zero wherever it is lowered.
     */
    private int activeDownloadCount;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * ArraySet keeps each key once, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    private void startForegroundNotification(Notification notification) {
        // The count rises here, before the cache and network checks in startDownload, so every
        // call that gets past the pending check adds one. It falls in stopForegroundNotification
        // when startDownload queues nothing, and in the receivers for keys that were pending or
        // belong to the current cache file. When it reaches zero the foreground notification is
        // dropped.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes the increment made at the start of a startDownload call that ended up queuing
     * nothing. It uses the same clamp, save and stopForeground sequence as the receivers.
     */
    private void stopForegroundNotification() {
        activeDownloadCount--;

        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Built once and reused, so each caller's setContentText or setProgress call modifies the
     * shared builder. startDownload therefore resets the text to "" before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private boolean needsSave() {
        // Example: a status change at 5000 ms after a save recorded at 4000 ms gives true; a save
        // completing at 6000 ms makes it false again.
        return lastActivityTime > lastSaveTime;
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private AudioCacheListener.StatusListener listener;

    /**
     * A null map removes the entry, and an empty or null name is ignored. The registry is created
     * on first use and is static, so it outlives individual service instances within the process.
     */
    public static void registerCache(String fileName, AudioCacheMap newCache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (newCache != null) {
                    // Cache the cache map we just loaded
                    cacheRegistry.put(fileName, newCache);
                }
                else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name or before anything has been registered. Callers treat
     * null as "not loaded", which makes switchToFile create a map and load it.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }

        return null;
    }

    /**
     * Cuts at the last forward slash, and looks for a backslash only when there is no forward
     * slash. For example, "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", and "song.mp3" is
     * returned unchanged.
     */
    private static String extractFileName(String path) {
        if (path == null) {
            return "";
        }

        int ix = path.lastIndexOf('/');

        if (ix < 0) {
            ix = path.lastIndexOf('\\');
        }

        String filename = path;

        if (ix >= 0) {
            filename = path.substring(ix + 1);
        }

        return filename;
    }

    /**
     * Writes "notfound_" plus the name as true in the private "AudioCacheService" preferences, and
     * apply stores it asynchronously. preload reads the same key. Nothing in this class removes
     * it, so a marked name stays skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Always saves currentCache under the given name, whatever map is registered under that name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * fileName must not be null. When currentCache is null, the method goes straight to a switch
     * without merging.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                // Switching to the file that is already current does nothing, so it neither saves
                // nor reloads.
                if (fileName.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No file yet, so keep what has been cached so far
                    switchToFile(fileName, true);
                    return;
                }

                // The old map is registered and saved under the old name before the switch. For
                // example, going from "a" to "b" writes "a" and then takes "b" from the registry,
                // or starts "b" empty and loads it.
                AudioCacheService.registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }

            // Switch to the file without merging the old cache
            switchToFile(fileName, false);
        }
    }

    /**
     * fileName must not be null. The load is sent straight to AudioCacheLoader with
     * MERGE_AND_DELETE rather than through startLoader, so loadingFilename is left as it is.
     */
    public final void preload(String fileName) {
        boolean requiresLoad = true;

        if (fileName.length() > 0) {
            // First check to see if we've tried this one before and
            // been unable to find the file
            if (fileName.length() > 0) {
                SharedPreferences sp = AudioCacheService.this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (sp != null) {
                    String notFoundKey = "notfound_" + fileName;

                    // Defaults to false, so a name that has never been marked is loaded.
                    boolean notFound = sp.getBoolean(notFoundKey, false);

                    // If it's not marked as missing, we'll load it now
                    // otherwise, we'll skip it
                    requiresLoad = !notFound;
                } // sp != null
            } // fileName.length() > 0

            // Preloading the current file is skipped, because merging a map into itself and then
            // deleting its own file would serve no purpose.
            if (requiresLoad && !fileName.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra("com.brivario.nissasabyan.extra.FILENAME", fileName);
                loadIntent.putExtra("com.brivario.nissasabyan.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }

    /**
     * This setter and the three that follow do nothing when no current map exists. Otherwise they
     * apply the change to the current map only, not to maps held in the registry under other
     * names.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemState(String key, CacheItem.State newState) {
        if (currentCache != null) {
            currentCache.setState(key, newState);
        }
    }

    public final void setItemProgressAndState(String key, int progress, CacheItem.State newState) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, progress, newState);
        }
    }

    public final void setItemPinned(String key, boolean isPinned) {
        if (currentCache != null) {
            currentCache.setPinned(key, isPinned);
        }
    }

    final boolean isPending(String fromUri) {
        // Null-safe on both the set and the key, since pendingDownloads is null whenever nothing
        // is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public final boolean download(String fromUri) {
        // Shorthand for a download that keeps any existing cached file and does not autoplay.
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already queued returns true before the count is raised, so the count is
        // not raised twice for the same key.
        if (isPending(fromUri)) {
            // This item is already queued
            return true;
        }

        // Create the service notification
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // Set the notification as foreground
        startForegroundNotification(notification);

        // A null map or an empty URI skips straight to stopForegroundNotification and returns
        // false.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // If we are not overwriting the item and the item already exists,
            // just return success
            if (!overwrite && currentCache.isCached(fromUri)) {
                // If the recorded file has vanished from disk, the method falls through and
                // downloads it again, even with overwrite false.
                String path = currentCache.getFilePath(fromUri);

                // Determine if the file still exists
                File existingFile = new File(path);

                if (existingFile.exists()) {
                    currentCache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    // The count raised above is undone at once, because no download broadcast will
                    // arrive to lower it.
                    stopForegroundNotification();

                    return true;
                }
            }

            // When offline, nothing is queued, the notification started above is dropped again
            // and false is returned.
            if (NetworkUtils.isConnected()) {
                // Set the state to QUEUED

                currentCache.setState(fromUri, CacheItem.State.QUEUED);

                // The temporary path is recorded in the map before the intent is built, so
                // TO_PATH, read back through getFilePath, is that temporary path.
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                String filePath = currentCache.getTempPath(fromUri);
                currentCache.setFilePath(fromUri, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.brivario.nissasabyan.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.brivario.nissasabyan.extra.TO_PATH", currentCache.getFilePath(fromUri));
                downloadIntent.putExtra("com.brivario.nissasabyan.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brivario.nissasabyan.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether a result still belongs to the current
                // file, and pick the updater path if the file was switched meanwhile.
                downloadIntent.putExtra("com.brivario.nissasabyan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.brivario.nissasabyan.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.brivario.nissasabyan.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached-file check above is made.
                downloadIntent.putExtra("com.brivario.nissasabyan.extra.OVERWRITE", false);

                // Bad mime types
                ArrayList<String> badMTs = new ArrayList<>();

                // Reject HTML responses
                badMTs.add("text/html");

                // Passed as a list so the downloader can reject a response whose type is in it;
                // here that is only HTML.
                downloadIntent.putStringArrayListExtra("com.brivario.nissasabyan.extra.UNACCEPTABLE_MIME_TYPES", badMTs);

                startService(downloadIntent);

                // The key is added right after the request, so a repeated startDownload call
                // returns early at the pending check until a result removes the key.
                addPendingDownload(fromUri);

                return true;
            } // NetworkUtils.isConnected()
        } // currentCache != null && fromUri != null && fromUri.length() > 0

        stopForegroundNotification();

        return false;
    }

    /**
     * Sends a cancel request only for items in QUEUED or DOWNLOADING state. The count and state
     * are updated later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            // Can't find source URI; bail
            return;
        }

        CacheItem.State currentItemState = currentCache.getState(fromUri);

        if (currentItemState == CacheItem.State.QUEUED || currentItemState == CacheItem.State.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.brivario.nissasabyan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            cancelIntent.putExtra("com.brivario.nissasabyan.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.brivario.nissasabyan.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.brivario.nissasabyan.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(cancelIntent);
        }
    }

    /**
     * Returns true once the delete has been attempted, which needs a network connection and a
     * cached item, even when the path is empty or the background delete later fails. The outcome
     * is reported through DELETED or ERROR broadcasts.
     */
    public final boolean deleteCache(String key) {
        if (currentCache == null || key == null || key.length() <= 0) {
            return false;
        }

        if (NetworkUtils.isConnected() && currentCache.isCached(key)) {
            String path = currentCache.getFilePath(key);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // Delete the file in the background
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // On success the item is unpinned and returned to READY before DELETED
                            // is broadcast. Listeners therefore see the state change before the
                            // delete notice.
                            if (success) {
                                currentCache.setPinned(key, false);
                                currentCache.setState(key, CacheItem.State.READY);

                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);
                } // file.exists()
                else {
                    // make sure we mark the item as not cached
                    currentCache.setPinned(key, false);
                    currentCache.setState(key, CacheItem.State.READY);
                }
            } // path != null

            return true;
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        // With no current map, the caller gets an empty item, not null.
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (currentCache != null) {
            return currentCache.isTracked(key);
        }

        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }

        return false;
    }

    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }

        // The getters that return strings give "" rather than null when no current map exists.
        return "";
    }

    public final String getSourceUrl(String path) {
        if (currentCache != null) {
            return currentCache.getSourceUrl(path);
        }

        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }

        return "";
    }

    static int getDefaultCacheSize() {
        // Used as the size for every map this service creates.
        return 1024;
    }

    /**
     * Package-private, and set in onCreate. Every broadcast helper below uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * All helpers send through LocalBroadcastManager, so these broadcasts reach only receivers
     * registered in this process. They share the DEFAULT category and the same extra names the
     * receivers above read.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the ERROR action with an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage sends
     * the same action with both extras set.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FILE", file);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastStatusChange(String cacheItemKey, CacheItem.State newState) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name. A receiver has to map the string back to a
        // CacheItem.State.
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.STATUS", newState.name());
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FILE", cacheItemKey);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivario.nissasabyan.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by all instances and created lazily by registerCache. ConcurrentHashMap rejects null
     * keys and values, which registerCache and findCache guard against.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
}
