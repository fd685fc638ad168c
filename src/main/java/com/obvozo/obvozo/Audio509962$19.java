package com.obvozo.obvozo;

import android.widget.Toast;

final class Audio509962$19 implements Runnable {
	final /* synthetic */ Audio509962 owner;

	Audio509962$19(Audio509962 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first, so the toast is not hidden behind it.
		owner.removeDialog(3);
	    Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
	    toast.show();	
	}
}
