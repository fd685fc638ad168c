package com.obvozo.obvozo;

/**
 * The tags of an audio file; a tag the file does not hold is null.
 */
public class TrackInfo {
	public String artist, album, year;
}
