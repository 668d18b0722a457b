package com.mivorio.dev640835.app641925;

/**
 * Passes the result of a metadata fetch for one track back to its owner.
 */
final class Audio377397$LoadListener implements MetadataFetchTask.OnLoadListener {
	final Audio377397 owner;
	final AudioItem track;
	Audio377397$LoadListener(final Audio377397 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void onLoaded(final ShoutcastInfo info) {
		this.owner.showTrackInfo(this.track, info);
	}
	@Override
	public final void onError(final String uri, final int error) {
		// Only a bad page or a failed read keeps the returned text; other codes are ignored.
		switch (error) {
			case MetadataFetchTask.ERROR_BAD_HTML:
			case MetadataFetchTask.ERROR_READ:
				this.owner.lastBadHtml = uri;
			break;
		}
	}
}
