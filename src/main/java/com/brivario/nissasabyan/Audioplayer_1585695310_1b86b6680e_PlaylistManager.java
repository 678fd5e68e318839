package com.brivario.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brivario.nissasabyan.Playlist.PlaylistExpander;
import com.brivario.nissasabyan.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * {@link IntentService} operation class for background loading, expanding and saving of playlists.
 */
public class Audioplayer_1585695310_1b86b6680e_PlaylistManager extends IntentService {

	// Class name parts used in action names and in the preferences file name
	private static final String PRODUCT_ACTION_BINDER = "Audioplayer_1585695310_1b86b6680e.";

	private static final String ABSTRACT_SERVICE_NAME = "PlaylistManager";
	private static final String PACKAGE_CLASS_NAME = "com.brivario.nissasabyan." + PRODUCT_ACTION_BINDER + ABSTRACT_SERVICE_NAME;
	// Prefix of the actions handled and broadcast by this service
	private static final String ACTION_PACKAGE_CLASS = PACKAGE_CLASS_NAME + ".";

	// Actions handled by this service
	private static final String ACTION_LOAD = ACTION_PACKAGE_CLASS + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PACKAGE_CLASS + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PACKAGE_CLASS + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PACKAGE_CLASS + "action.CANCEL";

	// Broadcasts are sent through the local broadcast manager
	private static final String BCAST_PREFIX = ACTION_PACKAGE_CLASS + "broadcast.";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

	// Package name used as prefix of the intent extra keys
	private static final String PACKAGE_NAME = "com.brivario.nissasabyan";
	// Convenient broadcasting
	private LocalBroadcastManager localBroadcaster;

	private static final String prefFileName = PACKAGE_CLASS_NAME;
	private static final String PREF_STATUS = "STATUS";
	private static final String INTENT_EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_PLAYLIST_ID =  PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_KEY_FILES = "com.brivario.nissasabyan.PlaylistManager.extra.FILES";
	private static final String INTENT_EXTRA_FILES_RES_ID =  EXTRA_KEY_FILES + "_RES_ID";
	private static final String EXTRA_KEY_TITLES = "com.brivario.nissasabyan.PlaylistManager.extra.TITLES";
	private static final String INTENT_EXTRA_TITLES_RES_ID =  EXTRA_KEY_TITLES + "_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS = "com.brivario.nissasabyan.PlaylistManager.extra.DESCRIPTIONS";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_KEY_DESCRIPTIONS + "_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES = "com.brivario.nissasabyan.PlaylistManager.extra.TRACK_TYPES";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =  EXTRA_KEY_TRACK_TYPES + "_RES_ID";

	// Default maximum age of playlist file in milliseconds.
	// 86400000 = one day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS =  PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =  PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_STATUS =  PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	// Flag indicating a request to cancel any operation in progress.
	private volatile boolean cancelRequested = false;

	// Tracking of current operational state for service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist outlives the service instance and other
	 * classes read it directly.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix() {
		return ACTION_PACKAGE_CLASS;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585695310_1b86b6680e_PlaylistManager.class);
		loadIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a load started here never reports STALE.
		loadIntent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled; the status preference
	 * records which.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before opening, so time spent opening is not counted against
				// the playlist's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// A negative age means the file timestamp is in the future; that counts as
					// stale too, when a limit applies.
					long ageMillis = nowMillis - loader.timestamp;
					// If the playlist age is greater than specified, it will be stale
					if (maxPlaylistAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxPlaylistAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else {
					updateStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Convenience method for getting the current running state of this service.
	 * @param context Context object.
	 * @return PlaylistStatus entry indicating most recent known state of this service.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = context.getSharedPreferences(prefFileName, android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws if the stored name is not a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audioplayer_1585695310_1b86b6680e_PlaylistManager() {
		super("Audioplayer_1585695310_1b86b6680e_PlaylistManager");
	}

	/**
	 *
	 * Get the last loaded playlist.
	 *
	 * @return {@link Playlist} object represented by last loaded or expanded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Convenience method for determining whether this service is expanding a playlist or not.
	 *
	 * @param context Context object.
	 * @return (boolean) true if this service is currently expanding a playlist, otherwise false.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience method for determining whether this service is currently loading or expanding a
	 * playlist, or if not.
	 *
	 * @param context Context object.
	 * @return (boolean) true if this service is currently loading or expanding a playlist, otherwise
	 * false.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * Convenience method for determining whether this service is saving or expanding a playlist, or if not.
	 *
	 * @param context Context object.
	 * @return (boolean) true if this service is saving or expanding a playlist, otherwise false.
	 */
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, a running loader is left alone so the save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancel outstanding loading threads.
				loader.cancelMode = PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel outstanding expanding work.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Indicate in preferences that loading is started
				updateStatus(PlaylistStatus.LOADING);
				// Get data needed to process work from intent
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A missing age extra falls back to one day; the intent built by createLoadIntent
				// always carries 0.
				long maxPlaylistAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					// Perform any playlist loading
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
					// Determine if loading has been cancelled
					if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						// Indicate in preferences that loading is cancelled
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast cancellation
						broadcastError(filename, null);
					} else if (playlist != null) {
						// The audio service is told only after a fresh load that is not cancelled;
						// stale, missing or failed files never reach it.
						AudioService.onPlaylistLoaded(playlist);
						// Notify that a playlist has been loaded
						broadcastPlaylistLoad(playlist, filename);
					} else {
						// Notify unable to load playlist
						Intent bcastIntent =  new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, so receivers can tell STALE from
						// NOT_FOUND or ERROR_LOADING.
						bcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						bcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(bcastIntent);
					}
				} else {
					// A null or empty filename is reported as a loading error without touching the
					// loader.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Retrieve data needed to process work from intent
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					// Nothing has been loaded that could be expanded
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist result = null;
				// Resource ids default to 0 when the extra is missing, and getStringArray throws
				// for id 0.
				int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel delivered earlier to onStartCommand stops expansion before any
				// resources are read.
				if (cancelRequested) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					// Retrieve resources
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							// Retrieve items from resources
							String filenames[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.source = playlist.source;
							result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Determine if expanding has been cancelled
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast cancellation
					broadcastError(null, playlistId);
				} else if (result == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast unable to expand
					broadcastError(null, playlistId);
				} else {
					updateStatus(PlaylistStatus.EXPANDED);
					// Pass the loaded playlist to the audio service
					AudioService.onPlaylistExpanded(result);
					// Broadcast that the playlist has been expanded
					broadcastPlaylistExpansion(result);
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded or expanded; a null playlist or filename becomes
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests right away instead of queueing them behind running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				// Cancel outstanding loading threads.
				loader.cancelMode = PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
			if (expander != null) {
				// Cancel outstanding expanding work.
				expander.cancel();
			}
			// Stops the service after queued work completes; cancelRequested stays set for the
			// rest of this instance.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistExpansion(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent =  new Intent();
		intent.setAction(BCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Expanded playlist replaces the shared copy before listeners are told.
		loadedPlaylist = playlist;
		intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcaster.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving, so onDestroy's check on SAVING guards it from
		// cancellation.
		loader = new PlaylistLoader(playlist);
		try {
			if (loader != null) {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status and the persisted preference in step; every change goes through
	 * here.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent =  new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoad(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		Intent intent =  new Intent();
		intent.setAction(BCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers are expected to fetch the playlist through getLoadedPlaylist, as only its id
		// is sent.
		loadedPlaylist = playlist;
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent =  new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation failed or was cancelled.
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null)  {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null)  {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefFileName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value at once.
				editor.commit();
			}
		}
	}

}
