package com.obvozo.obvozo;

import java.util.Locale;

final class TimeFormatter {
	/**
	 * A playback time as "m:ss", or "h:mm:ss" from one hour on. Zero and negative times are "0:00".
	 */
	static String format(int ms) {
		int seconds = ms > 0 ? ms / 1000 : 0;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
