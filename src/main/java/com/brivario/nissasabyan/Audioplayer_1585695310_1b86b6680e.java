/*
 * Binds the shared PlayerActivity flow to one playlist manager and one set of resolve and
 * track-info callbacks. The constructor hands PlayerActivity the manager class and its action
 * prefix. The overrides route load intents and playlist storage through that manager's static
 * methods. resolve() and loadTrackInfo() build new callback objects holding this activity and the
 * item. The static helpers take the activity as an argument so code outside the instance can drive
 * them.
 */
package com.brivario.nissasabyan;

import android.content.Intent;

/**
 * Player screen joined to Audioplayer_1585695310_1b86b6680e_PlaylistManager and the TrackItemCallback,
 * TrackInfoLoadedCallback, TrackInfoDefaultRunnable and TrackInfoErrorRunnable callbacks.
 */
public class Audioplayer_1585695310_1b86b6680e extends PlayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoDescription;
    /**
     * Set false by resetTrackInfo and passed with infoTitle to showInfoState.
     */
    boolean trackInfoReady;
    /** The path of the last item that could not be resolved. */
    String unavailableAudioId;

    public Audioplayer_1585695310_1b86b6680e() {
        super(Audioplayer_1585695310_1b86b6680e_PlaylistManager.class,
                Audioplayer_1585695310_1b86b6680e_PlaylistManager.getActionPrefix());
    }

    static void handleResolvedItem(Audioplayer_1585695310_1b86b6680e activity, AudioItem item, ResolvedItem resolvedItem) {
        activity.play(resolvedItem);
    }

    static void resetTrackInfo(Audioplayer_1585695310_1b86b6680e activity) {
        // Only infoText and the flag are cleared; the info fields keep their old values until
        // overwritten.
        activity.infoText = "";
        activity.trackInfoReady = false;
    }

    static void fillTrackInfo(Audioplayer_1585695310_1b86b6680e activity) {
        // infoTitle leads with no label; artist, album and genre each get their own label
        // resource, while extra and description share info_plain.
        activity.infoText = activity.infoTitle
                + activity.line(R.string.info_artist, activity.infoArtist)
                + activity.line(R.string.info_album, activity.infoAlbum)
                + activity.line(R.string.info_genre, activity.infoGenre)
                + activity.line(R.string.info_plain, activity.infoExtra)
                + activity.line(R.string.info_plain, activity.infoDescription);
    }

    static void updateTrackInfoState(Audioplayer_1585695310_1b86b6680e activity) {
        // Passes the ready flag and the title to PlayerActivity.showInfoState.
        activity.showInfoState(activity.trackInfoReady, activity.infoTitle);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1585695310_1b86b6680e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1585695310_1b86b6680e_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1585695310_1b86b6680e_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void resolve(AudioItem item) {
        // A new callback for each request carries the item that was asked for.
        TrackResolver.resolve(item, new TrackItemCallback(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        // Three objects cover the outcomes: info loaded, a default from the item, or an error.
        TrackInfoLoader.load(item, new TrackInfoLoadedCallback(this, item), new TrackInfoDefaultRunnable(this, item),
                new TrackInfoErrorRunnable(this));
    }
}
