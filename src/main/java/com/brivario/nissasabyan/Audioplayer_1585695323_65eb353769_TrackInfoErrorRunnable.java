/*
 * Closes the loading dialog and shows a long toast with the unable-to-get-track-info message.
 */
package com.brivario.nissasabyan;

import android.widget.Toast;

final class Audioplayer_1585695323_65eb353769_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1585695323_65eb353769 outer;

	Audioplayer_1585695323_65eb353769_TrackInfoErrorRunnable(Audioplayer_1585695323_65eb353769 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is the loading dialog
		outer.removeDialog(3);
		// The outer activity serves as the toast's context.
		Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
