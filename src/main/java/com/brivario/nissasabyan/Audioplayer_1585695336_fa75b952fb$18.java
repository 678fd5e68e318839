package com.brivario.nissasabyan;

/**
 * Fallback that opens dialog 2 with only title and path known and other fields empty.
 */
final class Audioplayer_1585695336_fa75b952fb$18 implements Runnable {
	final Audioplayer_1585695336_fa75b952fb this$0;
	final AudioItem val$item;

	Audioplayer_1585695336_fa75b952fb$18(Audioplayer_1585695336_fa75b952fb activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1585695336_fa75b952fb.access$5300(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.val$item.path;
		Audioplayer_1585695336_fa75b952fb.access$5100(this.this$0);
		// Marked ready even though only title and path are filled.
		this.this$0.trackInfoReady = true;
		Audioplayer_1585695336_fa75b952fb.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
