/*
 * Fills the activity's track info from the item alone. It closes dialog 3 and clears the info,
 * takes title and path from the item with the other fields empty, and rebuilds the text. It then
 * marks the info ready, updates the shown state and opens dialog 2.
 */
package com.brivario.nissasabyan;

final class Audioplayer_1585695336_fa75b952fb_TrackInfoDefaultRunnable implements Runnable {
	final Audioplayer_1585695336_fa75b952fb activity;
	final AudioItem item;

	Audioplayer_1585695336_fa75b952fb_TrackInfoDefaultRunnable(Audioplayer_1585695336_fa75b952fb activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1585695336_fa75b952fb.resetTrackInfo(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackComment = "";
		this.activity.trackPath = this.item.path;
		Audioplayer_1585695336_fa75b952fb.fillTrackInfo(this.activity);
		// Set after fillTrackInfo, since resetTrackInfo above cleared it, and before
		// updateTrackInfoState reads it.
		this.activity.trackInfoReady = true;
		Audioplayer_1585695336_fa75b952fb.updateTrackInfoState(this.activity);
		this.activity.showDialog(2);
	}
}
