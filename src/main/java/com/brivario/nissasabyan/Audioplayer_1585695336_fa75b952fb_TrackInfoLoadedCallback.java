/*
 * Fills the activity's track info from a loaded TrackInfo, in the same order as the default
 * runnable: close dialog 3, reset, set fields, rebuild the text, set ready, update the state, open
 * dialog 2.
 */
package com.brivario.nissasabyan;

final class Audioplayer_1585695336_fa75b952fb_TrackInfoLoadedCallback implements TrackInfoListener {
	final Audioplayer_1585695336_fa75b952fb activity;
	final AudioItem item;

	Audioplayer_1585695336_fa75b952fb_TrackInfoLoadedCallback(Audioplayer_1585695336_fa75b952fb activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.activity.removeDialog(3);
		Audioplayer_1585695336_fa75b952fb.resetTrackInfo(this.activity);
		this.activity.trackTitle = this.item.title;
		// A null info leaves artist, album and year empty, giving the same text as the default
		// runnable; the comment is always empty and the path always comes from the item.
		if (info != null) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		}
		else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackComment = "";
		this.activity.trackPath = this.item.path;
		Audioplayer_1585695336_fa75b952fb.fillTrackInfo(this.activity);
		this.activity.trackInfoReady = true;
		Audioplayer_1585695336_fa75b952fb.updateTrackInfoState(this.activity);
		this.activity.showDialog(2);
	}
}
