package com.obvozo.obvozo;

/**
 * What a playlist manager last did with its playlist. It is stored and broadcast by
 * {@link #name()} and read back with {@link #valueOf(String)}.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
