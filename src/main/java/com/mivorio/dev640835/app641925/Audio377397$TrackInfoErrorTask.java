/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev640835.app641925;

import android.widget.Toast;

final class Audio377397$TrackInfoErrorTask implements Runnable {
	final Audio377397 owner;
	Audio377397$TrackInfoErrorTask(final Audio377397 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
