/*
 * Loads, expands and saves playlists on the IntentService worker thread. Progress is kept as a
 * PlaylistStatus in a field and in private SharedPreferences, so other components can poll it
 * through readStatus. LOAD reads a file through a Playlist.PlaylistLoader and rejects it when it
 * is older than a maximum age. EXPAND builds a new playlist from the current one plus string-array
 * resources. SAVE writes the current playlist. Results go out as local broadcasts, and a loaded or
 * expanded playlist is kept in a static field and handed to AudioService. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag a running loader or expander before the queue
 * reaches it.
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

public class Audioplayer_1585695336_fa75b952fb_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb";
    private static final String PREFERENCES_NAME = "com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager";
    private static final String ACTION_LOAD = "com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.brivario.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.brivario.nissasabyan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.brivario.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brivario.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivario.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivario.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivario.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.brivario.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brivario.nissasabyan.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives a single service instance and is shared with callers of the static
     * getter and setter. It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrored into preferences by setStatus. Error and not-loaded broadcasts report this field's
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader used for reading and the one built for saving. onDestroy and
     * CANCEL act on whichever was created last.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1585695336_fa75b952fb_PlaylistManager() {
        super("Audioplayer_1585695336_fa75b952fb_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whose test requires
     * max_age_millisecs > 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585695336_fa75b952fb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the PlaylistManager in the middle of loading or expanding a playlist?
     *
     * @return true iff loading or expanding is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlistmanager in the middle of expanding a playlist?
     *
     * @return true iff expanding is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlistmanager in the middle of saving or expanding a playlist?
     *
     * @return true iff saving or expanding is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component
     * even when no service instance exists. It returns UNKNOWN when the key has never been
     * written. A stored string that is not a constant name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The result ends with a dot and matches the start of the action strings, for example
     * "...fa75b952fb.PlaylistManager.".
     */
    public static String getPrefix() {
        return PACKAGE + "." + "PlaylistManager" + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so destroying the service does not cancel a save in
        // progress. Cancelling only sets cancelMode, and the loader is expected to notice it.
        if ((status != PlaylistStatus.SAVING)
                && fileLoader != null
                && (fileLoader.isRunning() == true || fileLoader.isPending() == true)) {
            fileLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() == true || expander.isRunning() == true)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle action Loading, expanding, and saving of playlists.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // The status is persisted before any work begins, so isLoadingOrExpanding reports true
            // during the read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long max_age_millisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // A null or empty filename fails at once. With a null name the error broadcast carries
            // no filename extra.
            if (filename != null && "".equals(filename) == false) {
                playlist = loadPlaylist(filename, max_age_millisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Cancellation is checked after loading. It can come from the service flag, from the
            // loader itself, or from an expander still left over from an earlier EXPAND.
            if (cancelled == true
                    || (fileLoader != null && fileLoader.isCancelled() == true)
                    || (expander != null && expander.isCancelled() == true)) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist here means loadPlaylist has already set NOT_FOUND, STALE,
            // ERROR_LOADING or CANCELLED_LOADING. The not-loaded broadcast carries that status
            // name.
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast
                            .setAction("com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before AudioService is notified and
                    // receivers hear of it, so both see the new value through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast
                        .setAction("com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever the last load or expand produced. Without one, it
            // fails with ERROR_EXPANDING and no ids in the broadcast.
            Playlist playlist = currentPlaylist;
            String playlist_id = null;
            if (playlist != null) {
                playlist_id = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent
                    .getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID,
                    0);
            final int track_types_res_id = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID,
                    0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save_after_expanding = false;
            // The save request is read only when the filename is not empty. savePlaylist later
            // rejects a null name with ERROR_SAVING.
            if ("".equals(filename) == false) {
                save_after_expanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false);
            }
            Playlist new_playlist = null;
            if (cancelled == true) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The new playlist keeps the current id and name, copies author, description
                    // and artwork, and adds tracks from four parallel resource arrays.
                    expander = new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.name);
                    if (expander != null) {
                        final String[] files_array = resources
                                .getStringArray(files_res_id);
                        final String[] titles_array = resources
                                .getStringArray(titles_res_id);
                        final String[] descriptions_array = resources
                                .getStringArray(descriptions_res_id);
                        final String[] track_types_array = resources
                                .getStringArray(track_types_res_id);
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;

                        new_playlist = expander.addTracks(
                                files_array,
                                titles_array,
                                descriptions_array,
                                track_types_array).build();
                    }
                }
            }
            // A cancelled expander wins over a built playlist, so a result finished during
            // cancellation is discarded.
            if (expander != null && expander.isCancelled() == true) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
            } else if (new_playlist != null) {
                // EXPANDED is set before the save, which then moves the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(new_playlist);
                if (new_playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast
                            .setAction("com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = new_playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                if (save_after_expanding == true) {
                    savePlaylist(new_playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here, before savePlaylist sets it again, so an onDestroy arriving
            // first will not cancel the loader.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Set the current status
     */
    private void setStatus(PlaylistStatus status_value) {
        // commit() writes synchronously, so readStatus on another thread sees the new value as
        // soon as this returns.
        status = status_value;
        saveStatus("STATUS", status_value);
    }

    /**
     * Broadcast error to receivers
     */
    private void broadcastError(String filename, String playlist_id) {
        // The status extra comes from the field, so callers run setStatus first so that the
        // broadcast names the failure.
        Intent broadcast = new Intent();
        broadcast
                .setAction("com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcast successfuly saved playlist to receivers
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast
                .setAction("com.brivario.nissasabyan.Audioplayer_1585695336_fa75b952fb.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start_id) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, start_id);
    }

    /**
     * The clock is read before loading, and age is that time minus the file's stored timestamp.
     * For example, with a one-day maximum of 86,400,000 ms and a file saved two days earlier, the
     * age is 172,800,000, so the result is STALE and null is returned. A timestamp in the future
     * gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                final long now_millisecs = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (fileLoader.isCancelled() == true
                        || fileLoader.hasFailed() == true) {
                    setStatus(fileLoader.isCancelled() == true ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                final long age_millisecs = now_millisecs
                        - fileLoader.timestamp;
                if (max_age_millisecs > 0
                        && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only success returns early, after the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null
                && "".equals(filename) == false) {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces the field, so a later CANCEL targets it. onDestroy skips it while
            // the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the enum's name(), which readStatus turns back with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus status_value) {
        SharedPreferences settings = this.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status_value.name());
                editor.commit();
            }
        }
    }
}
