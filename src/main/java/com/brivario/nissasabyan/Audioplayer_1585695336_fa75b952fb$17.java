package com.brivario.nissasabyan;

/**
 * Fills the activity's track fields from fetched info, swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1585695336_fa75b952fb$17 implements TrackInfoListener {
	final Audioplayer_1585695336_fa75b952fb this$0;
	final AudioItem val$item;

	Audioplayer_1585695336_fa75b952fb$17(Audioplayer_1585695336_fa75b952fb activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audioplayer_1585695336_fa75b952fb.access$5300(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		// Null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackYear = info.year;
		}
		else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.val$item.path;
		Audioplayer_1585695336_fa75b952fb.access$5100(this.this$0);
		// Set after all fields are filled so anything checking the flag sees complete data.
		this.this$0.trackInfoReady = true;
		Audioplayer_1585695336_fa75b952fb.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
