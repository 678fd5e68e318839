/*
 * Fills the activity's track-info fields from the audio item alone, leaving artist, album, genre
 * and extra empty. It then marks the info ready and replaces dialog 3 with dialog 2.
 */
package com.brivario.nissasabyan;

final class TrackInfoDefaultRunnable implements Runnable {
	final Audioplayer_1585695310_1b86b6680e activity;
	final AudioItem item;

	TrackInfoDefaultRunnable(final Audioplayer_1585695310_1b86b6680e activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1585695310_1b86b6680e.resetTrackInfo(this.activity);
		activity.infoTitle = this.item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoExtra = "";
		activity.infoDescription = this.item.description;
		Audioplayer_1585695310_1b86b6680e.fillTrackInfo(this.activity);

		// Set before updateTrackInfoState so that the call sees the info as ready.
		activity.trackInfoReady = true;

		Audioplayer_1585695310_1b86b6680e.updateTrackInfoState(this.activity);

		activity.showDialog(2);
	}
}
