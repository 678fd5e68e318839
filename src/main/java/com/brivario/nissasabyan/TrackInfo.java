package com.brivario.nissasabyan;

/**
 * The tags of a track that the info dialog shows; a tag that is absent is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * Built only when at least one tag is present; otherwise the loader passes null.
     */
    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
