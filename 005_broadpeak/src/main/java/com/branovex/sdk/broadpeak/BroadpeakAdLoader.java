/*
 * Adapts Broadpeak ad state to the player's server ad loader contract by forwarding to the
 * BroadpeakComponent of the current player controller. One AdApiWrapper lives for the loader's
 * lifetime; setPlayerController re-points its delegate, so getAdApi callers keep one object while
 * the underlying AdApi changes. Clearing the controller or release() drops both component and
 * delegate.
 */
package com.branovex.sdk.broadpeak;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdApiWrapper;
import com.branovex.android.adverts.ServerAdLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;

final class BroadpeakAdLoader extends ServerAdLoader {

	private static final String TAG = "BroadpeakAdLoader";

	@NonNull
	private final AdApiWrapper adApiWrapper;

	@Nullable
	private BroadpeakComponent broadpeakComponent;

	BroadpeakAdLoader(@NonNull PlayerConfig config) {
		super();
		adApiWrapper = new AdApiWrapper();
	}

	@Override
	@Nullable
	public Ad getCurrentAd() {
		return broadpeakComponent != null ? broadpeakComponent.getCurrentAd() : null;
	}

	@Override
	public void setPlayerController(@Nullable PlayerController playerController) {
		super.setPlayerController(playerController);
		if (playerController == null) {
			this.broadpeakComponent = null;
			this.adApiWrapper.setDelegate(null);
			return;
		}
		// Yields null when no Broadpeak component was created for this controller, and the wrapper
		// is then cleared.
		this.broadpeakComponent = playerController.getComponent(BroadpeakComponent.class);
		if (broadpeakComponent != null) {
			this.adApiWrapper.setDelegate(broadpeakComponent.getAdApi());
		} else {
			this.adApiWrapper.setDelegate(null);
		}
	}

	@Override
	public void release() {
		super.release();
		this.adApiWrapper.setDelegate(null);
		this.broadpeakComponent = null;
	}

	@Override
	public long onSetPosition(long desiredUs) {
		// Seeks pass through unchanged; no position is adjusted around ads.
		return desiredUs;
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
	}

	@Override
	public void onPositionDiscontinuity(int reason) {

	}

	@Override
	@Nullable
	public AdApi getAdApi() {
		return adApiWrapper;
	}

	@Override
	public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) {
		final PlayerController pc = getPlayerController();
		if (pc == null) {
			// -1 signals that no controller is attached.
			return -1;
		}

		long positionMs = player.getCurrentPosition();
		if(ad.positionMs != C.TIME_UNSET) {
			// Example: player at 5000 ms, ad at 3000 ms gives 2000; a live start of 1,000,000 µs
			// then adds 1000, returning 3000.
			positionMs = positionMs - ad.positionMs;
		}
		final long liveStartUs = pc.getLiveStartTime();
		if (liveStartUs > 0) {
			positionMs += C.usToMs(liveStartUs);
		}
		return positionMs;
	}
}
