/*
 * Closes the track-info progress dialog and tells the user, in a long toast, that the track info
 * could not be got.
 */
package com.obvozo.obvozo;

import android.widget.Toast;

final class Audio509962_NoTrackInfoRunnable implements Runnable {
	final Audio509962 owner;

	Audio509962_NoTrackInfoRunnable(Audio509962 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio509962.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
