/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message instead of the
 * info dialog.
 */
package com.brivario.nissasabyan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1585695310_1b86b6680e activity;

	TrackInfoErrorRunnable(final Audioplayer_1585695310_1b86b6680e activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
