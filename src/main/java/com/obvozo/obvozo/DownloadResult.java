package com.obvozo.obvozo;

/**
 * A SHOUTcast server's status, the seven fields of its /7.html line in their order.
 */
public class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult("");

	public int currentListeners;
	/**
	 * Non-zero while the stream is online.
	 */
	public int status;
	public int peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String songTitle;

	DownloadResult(String songTitle) {
		this.songTitle = songTitle;
	}

	/**
	 * The song playing now, never null.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * One shared result standing for no status; callers compare it with ==.
	 */
	public static DownloadResult empty() {
		return EMPTY;
	}
}
