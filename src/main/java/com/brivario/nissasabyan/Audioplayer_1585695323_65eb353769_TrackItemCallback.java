/*
 * Resolve listener bound to one audio item: a resolved result goes with that item to the outer
 * handler. Errors only store their message, for codes -3 and -1; all other errors are ignored.
 */
package com.brivario.nissasabyan;

final class Audioplayer_1585695323_65eb353769_TrackItemCallback implements TrackResolver.ResolveListener {
	final Audioplayer_1585695323_65eb353769 outer;
	final AudioItem item;

	Audioplayer_1585695323_65eb353769_TrackItemCallback(Audioplayer_1585695323_65eb353769 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedItem ri) {
		outer.handleResolvedItem(item,ri);
	}

	@Override
	public final void onError(String message, int error) {
		// Keep the message of these two resolve errors
		if (error == -3 || error == -1) {
			outer.resolveErrorMessage = message;
		}
	}
}
