/*
 * Passes a resolved track to the activity's handleResolvedItem for playback, and on a resolve
 * failure records the failing source in errorSource.
 */
package com.brivario.nissasabyan;

final class Audioplayer_1585695336_fa75b952fb_TrackItemCallback implements TrackResolver.ResolveListener {
	final Audioplayer_1585695336_fa75b952fb activity;
	final AudioItem item;

	Audioplayer_1585695336_fa75b952fb_TrackItemCallback(Audioplayer_1585695336_fa75b952fb activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedItem resolved) {
		Audioplayer_1585695336_fa75b952fb.handleResolvedItem(this.activity, this.item, resolved);
	}

	@Override
	public final void onError(String source, int code) {
		// Only codes -1 and -3 are recorded; any other code leaves errorSource unchanged.
		if ((-1 == code || -3 == code)) {
			this.activity.errorSource = source;
		}
	}
}
