/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences under "STATUS", so other components can query it through readStatus and the
 * isX helpers. A loaded or expanded playlist is kept in a static field shared across the process,
 * and each outcome goes out as a local broadcast with filename, playlist id or status extras.
 * Cancel requests are caught in onStartCommand, which runs on the main thread as each start
 * request arrives, so it can flag the loader or expander while an earlier request is still being
 * handled. Expanding needs a current playlist, so a load must succeed first.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1585695183_46cb2b9f23_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use this longer prefix, while extras use INTENT_PREFIX, so receivers
	 * must match the right one.
	 */
	private static final String FULL_INTENT_PREFIX = "com.brivario.nissasabyan.Audioplayer_1585695183_46cb2b9f23.PlaylistManager.";
	private static final String INTENT_PREFIX = "com.brivario.nissasabyan.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.brivario.nissasabyan.Audioplayer_1585695183_46cb2b9f23.PlaylistManager";

	/**
	 * Set only after a load or expand that was not cancelled, and read as the source for save and
	 * expand; being static, it outlives the service instance.
	 */
	private static Playlist sCurrentPlaylist;

    private static final String ACTION_LOAD = FULL_INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = FULL_INTENT_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = FULL_INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = FULL_INTENT_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = INTENT_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = FULL_INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = FULL_INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = FULL_INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = FULL_INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = FULL_INTENT_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared here, so every later load or expand handled by
	 * this service instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585695183_46cb2b9f23_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

	public static String getIntentPrefix() {
		return FULL_INTENT_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxw) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctxw.getSharedPreferences(Audioplayer_1585695183_46cb2b9f23_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return currentStatus;
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in any component sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", status);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(Audioplayer_1585695183_46cb2b9f23_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		sCurrentPlaylist = currentPlaylist;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on every path except a fresh, successful load, with the reason left in status.
	 * The loader is kept in a field so that a cancel can reach it. For example, with a max age of
	 * 3,600,000 and loader.timestamp two hours before now, the age is 7,200,000, which exceeds the
	 * limit, so the status becomes STALE and the result is null. A timestamp in the future gives a
	 * negative age and is also STALE. A max age of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(final String resId, final long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load, so the time spent reading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, resId);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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

    public Audioplayer_1585695183_46cb2b9f23_PlaylistManager() {
        super("Audioplayer_1585695183_46cb2b9f23_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; other running or pending loads are
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// a playlist that is being saved is left to finish
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
		}

		// Unlike the loader, the expander is cancelled even while a save is running.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

    /**
     * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
     * error broadcast. The field loader is replaced by a saving loader, so a later cancel acts on
     * this one.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent ii = new Intent();
        ii.setAction(Audioplayer_1585695183_46cb2b9f23_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        ii.addCategory(Intent.CATEGORY_DEFAULT);
        ii.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(ii);
    }

	/**
	 * The status extra comes from the current field, so each caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent ii = new Intent();
		ii.setAction(Audioplayer_1585695183_46cb2b9f23_PlaylistManager.BROADCAST_ERROR);
		ii.addCategory(Intent.CATEGORY_DEFAULT);
		ii.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			ii.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			ii.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(ii);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day; createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load returns, so a cancel that arrives during loading still
				// wins over a playlist that was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart by the
				// status extra.
				if (playlist == null) {
					final Intent ii = new Intent();
					ii.setAction(Audioplayer_1585695183_46cb2b9f23_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					ii.addCategory(Intent.CATEGORY_DEFAULT);
					ii.putExtra(EXTRA_STATUS, status.name());
					ii.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(ii);
				} else {
					// Stored before broadcasting so receivers reading getCurrentPlaylist see the
					// new playlist. The audio service is told only now, once the load is not cancelled.
					setCurrentPlaylist(playlist);
					AudioService.onPlaylistLoaded(playlist);

					if (playlist != null) {
						final Intent ii = new Intent();
						ii.setAction(Audioplayer_1585695183_46cb2b9f23_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						ii.addCategory(Intent.CATEGORY_DEFAULT);
						ii.putExtra(EXTRA_FILENAME, filename);
						ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(ii);
					}
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is currently held, not one carried by the intent.
				Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				final Playlist seedPlaylist = getCurrentPlaylist();

				if (seedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String seedPlaylistId = seedPlaylist.id;
				// Missing extras give 0, which is not a resource id, so getStringArray below
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = false;

				// A null filename still passes this test, so the save flag can be true;
				// savePlaylist then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedPlaylistId);
					return;
				} else if (seedPlaylist != null) {
					final Resources res = getResources();

					if (res != null) {
						// The expander starts from the seed's id and name, and the lines below
						// copy the seed's other metadata before the resource tracks are added.
						expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = seedPlaylist.description;
							expander.artwork = seedPlaylist.artwork;
							expander.category = seedPlaylist.category;
							expander.source = seedPlaylist.source;

							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after build, so a cancel during building discards the result, and the
				// current playlist keeps the seed.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						final Intent ii = new Intent();
						ii.setAction(Audioplayer_1585695183_46cb2b9f23_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						ii.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers that
						// read getCurrentPlaylist get the expanded one.
						setCurrentPlaylist(playlist);
						ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(ii);
					}

					// Runs after the expand broadcast, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, seedPlaylistId);
				}
            } else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * stopSelf ends the service, leading to onDestroy. The cancel intent is still passed to super,
	 * which queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
