/*
 * Shows track information without tag data: title and description come from the item, album,
 * artist, year and comment are blanked, then the info is marked loaded and dialog 2 is opened.
 */
package com.brivario.nissasabyan;

final class Audioplayer_1585695323_65eb353769_TrackInfoDefaultRunnable implements Runnable {
	final Audioplayer_1585695323_65eb353769 outer;
	final AudioItem item;

	Audioplayer_1585695323_65eb353769_TrackInfoDefaultRunnable(Audioplayer_1585695323_65eb353769 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the loading dialog, dialog 2 shows the track information
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		outer.infoAlbum = outer.infoArtist = outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.fillTrackInfo();
		// Set before the next two calls so both see the info as loaded.
		outer.trackInfoLoaded = true;
		outer.updateTrackInfoState();
		outer.showDialog(2);
	}
}
