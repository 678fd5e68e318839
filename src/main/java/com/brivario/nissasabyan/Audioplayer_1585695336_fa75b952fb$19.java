package com.brivario.nissasabyan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audioplayer_1585695336_fa75b952fb$19 implements Runnable {
	final Audioplayer_1585695336_fa75b952fb this$0;

	Audioplayer_1585695336_fa75b952fb$19(Audioplayer_1585695336_fa75b952fb activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
