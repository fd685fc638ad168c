package com.obvozo.obvozo;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The player type named by the default preferences' PLAYER_TYPE, STREAM when none is stored.
	 */
	static PlayerType getPlayerType(Context c) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(c)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
