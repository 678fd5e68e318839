/*
 * Binds PlayerActivity to Audioplayer_1585695336_fa75b952fb_PlaylistManager and the four callback
 * classes of the same prefix. The constructor passes the manager class and its prefix, and the
 * overrides build load intents and store the playlist through that manager. The static helpers
 * take the activity as an argument and are driven by the callbacks. The info runnables reset,
 * refill all six track fields, rebuild infoText, then set trackInfoReady before
 * updateTrackInfoState. The resolve callback either plays the result or records errorSource.
 */
package com.brivario.nissasabyan;

import android.content.Intent;

/**
 * Player screen joined to Audioplayer_1585695336_fa75b952fb_PlaylistManager and the callbacks
 * Audioplayer_1585695336_fa75b952fb_TrackItemCallback, _TrackInfoLoadedCallback,
 * _TrackInfoDefaultRunnable and _TrackInfoErrorRunnable.
 */
public class Audioplayer_1585695336_fa75b952fb extends PlayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    /**
     * False after resetTrackInfo; the info callbacks set it true only after fillTrackInfo has
     * rebuilt infoText.
     */
    boolean trackInfoReady;
    /** The path of the last item that could not be resolved. */
    String errorSource;

    public Audioplayer_1585695336_fa75b952fb() {
        super(Audioplayer_1585695336_fa75b952fb_PlaylistManager.class,
                Audioplayer_1585695336_fa75b952fb_PlaylistManager.getPrefix());
    }

    /** Plays the resolved item. */
    static void handleResolvedItem(Audioplayer_1585695336_fa75b952fb activity, AudioItem item, ResolvedItem resolvedItem) {
        activity.play(resolvedItem);
    }

    /** Clears the info text and the ready flag. */
    static void resetTrackInfo(Audioplayer_1585695336_fa75b952fb activity) {
        activity.infoText = "";
        // The track fields keep their old values; each info callback overwrites all six before
        // calling fillTrackInfo.
        activity.trackInfoReady = false;
    }

    /** Composes the info text from the fields. */
    static void fillTrackInfo(Audioplayer_1585695336_fa75b952fb activity) {
        // trackPath, which the info callbacks set to the item's path, comes last through
        // info_plain like trackComment.
        activity.infoText = activity.trackTitle
                + activity.line(R.string.info_artist, activity.trackArtist)
                + activity.line(R.string.info_album, activity.trackAlbum)
                + activity.line(R.string.info_year, activity.trackYear)
                + activity.line(R.string.info_plain, activity.trackComment)
                + activity.line(R.string.info_plain, activity.trackPath);
    }

    /** Shows the info state in the title bar. */
    static void updateTrackInfoState(Audioplayer_1585695336_fa75b952fb activity) {
        activity.showInfoState(activity.trackInfoReady, activity.trackTitle);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1585695336_fa75b952fb_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        // Playlist storage goes through the manager's static accessors; setPlaylist below writes
        // through the matching setter.
        return Audioplayer_1585695336_fa75b952fb_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1585695336_fa75b952fb_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void resolve(AudioItem item) {
        // The callback plays through handleResolvedItem on success, or stores errorSource for
        // codes -1 and -3.
        TrackResolver.resolve(item, new Audioplayer_1585695336_fa75b952fb_TrackItemCallback(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        // Three separate objects cover the outcomes: loaded info, a default built from the item
        // alone, or an error toast.
        TrackInfoLoader.load(item, new Audioplayer_1585695336_fa75b952fb_TrackInfoLoadedCallback(this, item),
                new Audioplayer_1585695336_fa75b952fb_TrackInfoDefaultRunnable(this, item),
                new Audioplayer_1585695336_fa75b952fb_TrackInfoErrorRunnable(this));
    }
}
