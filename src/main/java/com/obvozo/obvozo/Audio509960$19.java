package com.obvozo.obvozo;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that the track info was not available.
 */
final class Audio509960$19 implements Runnable {
	final Audio509960 this$0;
	
	Audio509960$19(Audio509960 audio) {
		this.this$0 = audio;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
