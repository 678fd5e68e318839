package com.brivario.nissasabyan;

final class Audioplayer_1585695323_65eb353769_TrackInfoLoadedCallback implements TrackInfoListener {
	final Audioplayer_1585695323_65eb353769 outer;
	final AudioItem item;

	Audioplayer_1585695323_65eb353769_TrackInfoLoadedCallback(Audioplayer_1585695323_65eb353769 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo tags) {
		// Dialog 3 is the loading dialog, dialog 2 shows the track information
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		if (tags != null) {
			// Tag values are used as given.
			outer.infoAlbum = tags.album;
			outer.infoArtist = tags.artist;
			outer.infoYear = tags.year;
		} else {
			// Without tags, the album, artist and year fields are cleared so values from an
			// earlier track do not show.
			outer.infoAlbum = outer.infoArtist = outer.infoYear = "";
		}
		// The comment stays empty even when tags are found.
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.fillTrackInfo();
		// Set before updateTrackInfoState and showDialog so both see the info as loaded.
		outer.trackInfoLoaded = true;
		outer.updateTrackInfoState();
		outer.showDialog(2);
	}
}
