/*
 * Closes dialog 3 and shows a long toast that the track info could not be had; the info fields and
 * ready flag are left as they were.
 */
package com.brivario.nissasabyan;

import android.widget.Toast;

final class Audioplayer_1585695336_fa75b952fb_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1585695336_fa75b952fb activity;

	Audioplayer_1585695336_fa75b952fb_TrackInfoErrorRunnable(Audioplayer_1585695336_fa75b952fb activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
