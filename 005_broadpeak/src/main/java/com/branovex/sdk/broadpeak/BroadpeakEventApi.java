/*
 * Notifications of player events (quality switches, stalls, first image, pause, resume, seeks) for
 * Broadpeak.
 */
package com.branovex.sdk.broadpeak;

interface BroadpeakEventApi {
	void notifyLayerSwitch(int representationIndex);

	void notifyStallStart();

	void notifyFirstImage();

	void notifyResume();

	void notifyPause();

	void notifySeek(long newPositionMS, long targetPositionMs);

	void notifyStallEnd(boolean isMediaStart);
}
