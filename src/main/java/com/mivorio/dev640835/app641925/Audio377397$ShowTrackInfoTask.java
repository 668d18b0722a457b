/*
 * A Runnable that shows a track's info using only its own title and description. It removes the
 * owner's dialog 3 and stops blinking, then clears artist, album, year and shoutcast, refreshes
 * the playlist adapter and shows dialog 2.
 */
package com.mivorio.dev640835.app641925;

final class Audio377397$ShowTrackInfoTask implements Runnable {
	final Audio377397 owner;
	final AudioItem track;
	Audio377397$ShowTrackInfoTask(final Audio377397 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.track.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.refreshPlaylistAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
