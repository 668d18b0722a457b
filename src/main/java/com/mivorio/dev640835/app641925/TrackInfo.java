package com.mivorio.dev640835.app641925;

/**
 * Artist, album and year of one track, as the track info helper callbacks show them.
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
