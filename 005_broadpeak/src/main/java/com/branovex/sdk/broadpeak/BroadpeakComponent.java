package com.branovex.sdk.broadpeak;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

import java.util.List;

import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdManager;

/**
 * Per-player component. Every call is forwarded to the BroadpeakControllerExtension created for
 * that controller, so this class keeps no state of its own.
 */
public final class BroadpeakComponent implements PlayerControllerPlugin.Component {

	@NonNull
	private final BroadpeakControllerExtension broadpeakControllerExtension;

	BroadpeakComponent(PlayerController playerController) {
		this.broadpeakControllerExtension = new BroadpeakControllerExtension(playerController);
	}

	@NonNull
	@Override
	public Class<? extends PlayerControllerPlugin.Component> id() {
		// This class is the lookup key, matching the getComponent(BroadpeakComponent.class) call
		// in BroadpeakAdLoader.
		return BroadpeakComponent.class;
	}

	@Override
	public void onDestroy(@NonNull PlayerController player) {
		// Player teardown is passed on to the extension created for this controller.
		broadpeakControllerExtension.onDestroy(player);
	}

	@Override
	public void onOpenBundle(@NonNull PlayerController player, @NonNull Bundle data) {
		// Bundle-based opens are forwarded as they are.
		broadpeakControllerExtension.onOpenBundle(player, data);
	}

	@Override
	public void onOpenState(PlayerController player, PlayerConfig config) {
		// Config-based opens are forwarded as they are.
		broadpeakControllerExtension.onOpenState(player, config);
	}

	/**
	 * Returns the current Broadpeak {@link AdApi}.
	 * <p>
	 * Since the AdApi is can change between ads, the AdApi you retrieve here cannot be cached by accessor object.
	 * </p>
	 */
	@Nullable
	public AdApi getAdApi() {
		return broadpeakControllerExtension.getAdApi();
	}

	/**
	 * Returns the current {@link Ad} if there is any. Returns null otherwise.
	 * <p>
	 * You can get the state of the ad by requesting the information from the {@link AdApi} retrieved by {@link #getAdApi()}
	 * </p>
	 */
	@Nullable
	public Ad getCurrentAd() {
		return broadpeakControllerExtension.getCurrentAd();
	}

	/**
	 * Access to AdBreaks of the manifest.
	 *
	 * @return List of {@link AdBreakData} objects
	 */
	@NonNull
	public List<AdBreakData> getAdBreaks() {
		return broadpeakControllerExtension.getAdBreaks();
	}

	/**
	 * Sets a custom ad parameter
	 */
	public void setAdParameter(@NonNull String key, @NonNull String value) {
		broadpeakControllerExtension.setAdParameter(key, value);
	}

	/**
	 * Informs the Broadpeak plugin about User interaction with the ad (f.e. skip)
	 */
	public void adUserInteraction(@NonNull String type) {
		broadpeakControllerExtension.adUserInteraction(type);
	}

	/**
	 * Translates a position (ms) in playback (player) coordinate system to position (ms) in bookmark coordinate system.
	 */
	public long getPositionForBookmark() {
		// Takes no argument, unlike getPositionForPlayback. The translated position comes from the
		// extension itself.
		return broadpeakControllerExtension.getPositionForBookmark();
	}

	/**
	 * Translates a position (ms) in bookmark coordinate system to position (ms) in playback (player) coordinate system.
	 */
	public long getPositionForPlayback(long positionMs) {
		return broadpeakControllerExtension.getPositionForPlayback(positionMs);
	}

	/**
	 * Adds listener for ad break events
	 */
	public void addAdEventsListener(@NonNull AdManager.AdEventsListener listener) {
		// Listeners are held by the extension, so remove them with the same instance that was
		// added.
		broadpeakControllerExtension.addAdEventsListener(listener);
	}

	/**
	 * Removes listener for ad break events
	 */
	public void removeAdEventsListener(@NonNull AdManager.AdEventsListener listener) {
		broadpeakControllerExtension.removeAdEventsListener(listener);
	}

	/**
	 * Adds listener for ad break data events
	 */
	public void addAdDataListener(@NonNull AdManager.AdDataListener listener) {
		broadpeakControllerExtension.addAdDataListener(listener);
	}

	/**
	 * Removes listener for ad break data events
	 */
	public void removeAdDataListener(@NonNull AdManager.AdDataListener listener) {
		broadpeakControllerExtension.removeAdDataListener(listener);
	}
}
