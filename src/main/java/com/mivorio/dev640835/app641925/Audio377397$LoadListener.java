package com.mivorio.dev640835.app641925;

/**
 * Passes the result of a metadata fetch for one track back to its owner.
 */
final class Audio377397$LoadListener implements MetadataFetchTask.OnLoadListener {
	final Audio377397 owner;
	final AudioItem track;
	Audio377397$LoadListener(final Audio377397 _self, final AudioItem inner) {
		this.owner = _self;
		this.track = inner;
	}
	@Override
	public final void onLoaded(final ShoutcastInfo s) {
		this.owner.showTrackInfo(this.track, s);
	}
	@Override
	public final void onError(final String s, final int e) {
		// Only codes -3 and -1 keep the returned text; other codes are ignored.
		switch (e) {
			case -3:
			case -1:
				this.owner.lastBadHtml = s;
			break;
		}
	}
}
