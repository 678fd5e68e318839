/*
 * Runs playlist work on a background worker thread. Each queued intent either loads a playlist
 * file, expands the last loaded playlist with track arrays from resources, or saves that playlist,
 * and the result goes out as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and also in private shared preferences, so other components can check progress through the
 * static helpers without a service instance. The most recent loaded or expanded playlist is kept
 * in a static field. Expand and save requests read that field, so a load or setLastPlaylist must
 * come first. Cancel requests skip the queue: onStartCommand flags the loader and expander that
 * the worker thread is using.
 */
package com.brivario.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585695323_65eb353769_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these actions, and ACTION_CANCEL is also checked in
     * onStartCommand; only ACTION_LOAD has a factory method here.
     */
    private static final String ACTION_EXPAND = "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.action.CANCEL";

    /**
     * Written by a cancel intent on the main thread and read by the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper dereferences it.
     */
    private LocalBroadcastManager broadcastManager;

    static final String EXTRA_FILENAME = "com.brivario.nissasabyan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.brivario.nissasabyan.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.brivario.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.brivario.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivario.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brivario.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivario.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivario.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.brivario.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives a service instance that stops between intents; the expand and save
     * paths read it as their input.
     */
    private static Playlist lastPlaylist;

    /**
     * broadcastError and the NOT_LOADED broadcast send its name, so receivers see whatever
     * setStatus last wrote.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread set cancel flags on these
     * while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Passing 0L as the max age means a loaded file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585695323_65eb353769_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when loading finished uncancelled and unfailed and the age test
     * passed (status FRESH); every other outcome sets a status and returns null. Example: with
     * maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now, the age exceeds the
     * limit, so the status is STALE; a timestamp in the future gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (this.loader != null) {
            try {
                // Captured before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMillis = now - this.loader.timestamp;
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the same preferences file and key that putStoredStatus writes, giving UNKNOWN if
     * nothing was stored; valueOf throws IllegalArgumentException for a string that is not a
     * constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String stored = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stored);
        }
        return result;
    }

    /**
     * Action and broadcast names and the preferences file name start with this prefix; the EXTRA_
     * keys use a different prefix.
     */
    public static String getPackagePrefix() {
        return "com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Keeps a successful save from falling through to the error status below.
                return;
            } catch (IOException ioe) {
                // After the trace prints, execution continues to the ERROR_SAVING path.
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and the stored one together; commit writes synchronously, so
     * the static query helpers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStoredStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStoredStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences("com.brivario.nissasabyan.Audioplayer_1585695323_65eb353769.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status name tells receivers which failure happened; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    public Audioplayer_1585695323_65eb353769_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1585695323_65eb353769_PlaylistManager");
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect the last value any instance wrote,
     * including one that stopped mid-step.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus storedStatus = getStoredStatus(ctx);
        if (storedStatus == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus storedStatus = getStoredStatus(ctx);
        if (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus storedStatus = getStoredStatus(ctx);
        if (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before handing any intent to onHandleIntent, so the
        // broadcast helpers can rely on this.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a running or pending loader is flagged cancelled; during a
        // save the loader is left alone.
        if (status != PlaylistStatus.SAVING && this.loader != null)
            if (this.loader.isRunning() || this.loader.isPending())
                this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;

        if (this.expander != null)
            if (this.expander.isRunning() || this.expander.isPending())
                this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so an empty filename moves the status from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading, so a cancel that arrives late discards even a good
                    // result and replaces FRESH with CANCELLED_LOADING.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before AudioService is notified and the broadcast goes
                                // out, so receivers calling getLastPlaylist get the new playlist.
                                lastPlaylist = loaded;
                                AudioService.onPlaylistLoaded(loaded);

                                bIntent.putExtra(EXTRA_FILENAME, filename);
                                bIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                                broadcastManager.sendBroadcast(bIntent);
                            }
                        }
                        else {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status loadPlaylist set, for example STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            bIntent.putExtra(EXTRA_STATUS, status.name());
                            bIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(bIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist; when there is none, the outer else reports
                // ERROR_EXPANDING with no id.
                final Playlist original = lastPlaylist;
                String unexpandedId = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                boolean doSave = false;
                String filenameToSave = null;

                Playlist playlist = null;
                if (original != null) {
                    unexpandedId = original.id;

                    // A missing extra gives 0, which is not a valid array resource for
                    // getStringArray below.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not, because
                    // "".equals(null) is false; savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    doSave = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {

                        Resources standardResources = getResources();
                        if (standardResources != null) {

                            this.expander = new Playlist.PlaylistExpander(original.id, original.name);

                            if (this.expander != null) {
                                String[] files = standardResources.getStringArray(filesResId);
                                String[] titles = standardResources.getStringArray(titlesResId);
                                String[] descriptions = standardResources.getStringArray(descriptionsResId);
                                String[] trackTypes = standardResources.getStringArray(trackTypesResId);

                                // Carries the original's metadata over to the expanded playlist;
                                // id and name go through the constructor.
                                this.expander.description = original.description;
                                this.expander.author = original.author;
                                this.expander.category = original.category;
                                this.expander.artwork = original.artwork;

                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during addTracks wins over a non-null
                    // result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // lastPlaylist is replaced only after the expanded playlist has been built
                        // successfully.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;

                            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(bIntent);
                        }

                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave)
                            savePlaylist(playlist, filenameToSave);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever lastPlaylist holds now, either a loaded playlist or an
                // expanded one.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, so it can flag work the
            // worker thread is already doing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null)
                    this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // Stopping the service also triggers onDestroy, which repeats the cancel flags on
                // the loader and expander.
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, cancel intents included; there
        // the cancel action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
