package com.obvozo.obvozo;

import android.widget.Toast;

/**
 * Can't show track info so just tidy up
 *
 */
final class Audio509955_NoTrackInfoRunnable implements Runnable {
    private final Audio509955 owner;

    Audio509955_NoTrackInfoRunnable(Audio509955 audio) {
		owner = audio;
	}

    /**
     * Tidy up by dismissing getting track info dialog
     */
    @Override
    public final void run() {
		// Only dialog 3 is removed. The track info fields and showingTrackInfo keep their previous
		// values.
		owner.removeDialog(3);
		Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
