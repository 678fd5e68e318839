package com.brivario.nissasabyan;

import android.content.Intent;

/**
 * Player screen joined to Audioplayer_1585695323_65eb353769_PlaylistManager and the callbacks
 * Audioplayer_1585695323_65eb353769$16 to $19.
 */
public class Audioplayer_1585695323_65eb353769 extends PlayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoLoaded;
    /** The path of the last item that could not be resolved. */
    String resolveErrorMessage;

    public Audioplayer_1585695323_65eb353769() {
        super(Audioplayer_1585695323_65eb353769_PlaylistManager.class,
                Audioplayer_1585695323_65eb353769_PlaylistManager.getPackagePrefix());
    }

    void handleResolvedItem(AudioItem item, ResolvedItem resolvedItem) {
        play(resolvedItem);
    }

    /** Clears the info text and the loaded flag. */
    void setTagStrings() {
        infoText = "";
        trackInfoLoaded = false;
    }

    /** Composes the info text from the fields. */
    void setToastType() {
        infoText = infoTitle
                + line(R.string.info_artist, infoArtist)
                + line(R.string.info_album, infoAlbum)
                + line(R.string.info_year, infoYear)
                + line(R.string.info_plain, infoComment)
                + line(R.string.info_plain, infoDescription);
    }

    void displayTrackInformation() {
        showInfoState(trackInfoLoaded, infoTitle);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1585695323_65eb353769_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1585695323_65eb353769_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1585695323_65eb353769_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    void resolve(AudioItem item) {
        TrackResolver.resolve(item, new Audioplayer_1585695323_65eb353769$16(this, item));
    }

    @Override
    void loadTrackInfo(AudioItem item) {
        TrackInfoLoader.load(item, new Audioplayer_1585695323_65eb353769$17(this, item),
                new Audioplayer_1585695323_65eb353769$18(this, item), new Audioplayer_1585695323_65eb353769$19(this));
    }
}
