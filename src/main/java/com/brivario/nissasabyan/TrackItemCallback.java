/*
 * Hands a resolved item, together with the item that was requested, to the activity's
 * handleResolvedItem. On error it records the audio id only for certain status codes.
 */
package com.brivario.nissasabyan;

final class TrackItemCallback implements TrackResolver.ResolveListener {
	final Audioplayer_1585695310_1b86b6680e activity;
	final AudioItem item;

	TrackItemCallback(final Audioplayer_1585695310_1b86b6680e activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(final ResolvedItem resolvedItem) {
		Audioplayer_1585695310_1b86b6680e.handleResolvedItem(this.activity, this.item, resolvedItem);
	}

	@Override
	public final void onError(final String audioId, final int statusCode) {
		// Only -3 and -1 store the id; any other code leaves unavailableAudioId unchanged.
		if (statusCode == -3 || statusCode == -1) {
			activity.unavailableAudioId = audioId;
		}
	}
}
