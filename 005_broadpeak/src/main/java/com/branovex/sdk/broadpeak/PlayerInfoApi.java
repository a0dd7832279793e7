package com.branovex.sdk.broadpeak;

/**
 * Player state queried for Broadpeak: positions in milliseconds, bitrate in bits per second.
 */
interface PlayerInfoApi {
	/**
	 * Returns the current playback position in milliseconds of the stream from beginning
	 */
	long getCurrentPosition();

	/**
	 * Returns the duration of the stream in milliseconds
	 */
	long getTotalDuration();

	/**
	 * Returns the current bitrate in bits per second
	 */
	int getCurrentBitrate();
}
