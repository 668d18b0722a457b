/*
 * A callback that copies a track's title and description, plus the artist, album and year from the
 * result, into the owner's fields. It then refreshes the adapter, marks the info as showing and
 * opens dialog 2.
 */
package com.mivorio.dev640835.app641925;

final class Audio377397$TrackInfoListener implements OnTrackInfoListener {
	final Audio377397 owner;
	final AudioItem track;
	Audio377397$TrackInfoListener(final Audio377397 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		this.owner.trackInfoTitle = this.track.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.refreshPlaylistAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
