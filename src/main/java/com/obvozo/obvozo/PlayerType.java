/*
 * Player kinds the PLAYER_TYPE preference can name; STREAM, the only one, is the default.
 */
package com.obvozo.obvozo;

public enum PlayerType { STREAM }
