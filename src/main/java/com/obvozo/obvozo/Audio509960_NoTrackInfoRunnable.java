/*
 * Closes the track-info progress dialog and tells the user, in a long toast, that the track info
 * could not be got.
 */
package com.obvozo.obvozo;

import android.widget.Toast;

final class Audio509960_NoTrackInfoRunnable implements Runnable {
	final Audio509960 owner;
	
	Audio509960_NoTrackInfoRunnable(Audio509960 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio509960.ID_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
