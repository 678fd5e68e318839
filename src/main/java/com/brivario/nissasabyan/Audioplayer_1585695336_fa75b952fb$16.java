package com.brivario.nissasabyan;

/**
 * Forwards a resolved item to the activity; only errors with code -1 or -3 record their source.
 */
final class Audioplayer_1585695336_fa75b952fb$16 implements TrackResolver.ResolveListener {
	final Audioplayer_1585695336_fa75b952fb this$0;
	final AudioItem val$item;

	Audioplayer_1585695336_fa75b952fb$16(Audioplayer_1585695336_fa75b952fb activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResolved(ResolvedItem resolved) {
		Audioplayer_1585695336_fa75b952fb.access$3300(this.this$0, this.val$item, resolved);
	}

	@Override
	public final void onError(String source, int code) {
		// Other error codes are ignored and leave errorSource unchanged.
		if ((-1 == code || -3 == code)) {
			this.this$0.errorSource = source;
		}
	}
}
