/*
 * Binds PlayerActivity to Audioplayer_1585695323_65eb353769_PlaylistManager. The constructor
 * passes the manager class and its package prefix, and the overrides build load intents and get
 * and set the playlist through that manager's statics. Resolving and info loading hand
 * TrackResolver and TrackInfoLoader new callback objects built with this activity and the item.
 * Unlike its sibling screens, the info helpers here are instance methods rather than statics
 * taking the activity.
 */
package com.brivario.nissasabyan;

import android.content.Intent;

/**
 * Player screen joined to Audioplayer_1585695323_65eb353769_PlaylistManager and the callbacks
 * Audioplayer_1585695323_65eb353769_TrackItemCallback, _TrackInfoLoadedCallback,
 * _TrackInfoDefaultRunnable and _TrackInfoErrorRunnable.
 */
public class Audioplayer_1585695323_65eb353769 extends PlayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Cleared by resetTrackInfo and passed with infoTitle to showInfoState.
     */
    boolean trackInfoLoaded;
    /** The path of the last item that could not be resolved. */
    String resolveErrorMessage;

    public Audioplayer_1585695323_65eb353769() {
        super(Audioplayer_1585695323_65eb353769_PlaylistManager.class,
                Audioplayer_1585695323_65eb353769_PlaylistManager.getPackagePrefix());
    }

    void handleResolvedItem(AudioItem item, ResolvedItem resolvedItem) {
        // Plays the resolved form of the track through PlayerActivity.play.
        play(resolvedItem);
    }

    /** Clears the info text and the loaded flag. */
    void resetTrackInfo() {
        infoText = "";
        // The info fields keep their old values until set again.
        trackInfoLoaded = false;
    }

    /** Composes the info text from the fields. */
    void fillTrackInfo() {
        // infoTitle leads with no label; artist, album and year get their own label resources,
        // while comment and description share info_plain.
        infoText = infoTitle
                + line(R.string.info_artist, infoArtist)
                + line(R.string.info_album, infoAlbum)
                + line(R.string.info_year, infoYear)
                + line(R.string.info_plain, infoComment)
                + line(R.string.info_plain, infoDescription);
    }

    void updateTrackInfoState() {
        showInfoState(trackInfoLoaded, infoTitle);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1585695323_65eb353769_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        // Playlist storage goes through the manager's static accessors; setPlaylist below writes
        // through the matching setter.
        return Audioplayer_1585695323_65eb353769_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1585695323_65eb353769_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    void resolve(AudioItem item) {
        // A new callback for each request carries the item that was asked for.
        TrackResolver.resolve(item, new Audioplayer_1585695323_65eb353769_TrackItemCallback(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        TrackInfoLoader.load(item, new Audioplayer_1585695323_65eb353769_TrackInfoLoadedCallback(this, item),
                new Audioplayer_1585695323_65eb353769_TrackInfoDefaultRunnable(this, item),
                new Audioplayer_1585695323_65eb353769_TrackInfoErrorRunnable(this));
    }
}
