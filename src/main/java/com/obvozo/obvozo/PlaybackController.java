package com.obvozo.obvozo;

/**
 * What a prepared player lets its users do besides play and pause.
 */
public interface PlaybackController {
	enum Command { SEEK_TO }

	boolean supports(Command c);

	void seekTo(int ms);
}
