/*
 * Fills the activity's track-info fields, taking title and description from the item and artist,
 * album and genre from the loaded TrackInfo. It then marks the info ready and replaces dialog 3
 * with dialog 2.
 */
package com.brivario.nissasabyan;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audioplayer_1585695310_1b86b6680e activity;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audioplayer_1585695310_1b86b6680e activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audioplayer_1585695310_1b86b6680e.resetTrackInfo(this.activity);
		activity.infoTitle = this.item.title;
		// A null TrackInfo leaves those three fields as empty strings, the same result as
		// TrackInfoDefaultRunnable.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoExtra = "";

		activity.infoDescription = this.item.description;

		Audioplayer_1585695310_1b86b6680e.fillTrackInfo(this.activity);

		// Must be set before updateTrackInfoState, which reads the activity state.
		activity.trackInfoReady = true;

		Audioplayer_1585695310_1b86b6680e.updateTrackInfoState(this.activity);

		activity.showDialog(2);
	}
}
