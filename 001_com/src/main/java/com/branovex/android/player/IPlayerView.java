/*
 * Contract for a player view: it exposes the root and video containers, controls visibility,
 * surface setup and removal, scaling mode and the lifecycle delegate, and holds a player
 * controller.
 */
package com.branovex.android.player;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IPlayerView
{
	@NonNull
	ViewGroup getRootView();

	@NonNull
	ViewGroup getVideoView();

	void setVisible(boolean visible);

	void prepareSurface();

	void removeSurface();

	@NonNull
	PlayerController getPlayerController();

	/**
	 * Unlike getPlayerController, this may return null when no controller is set.
	 */
	@Nullable
	PlayerController tryPlayerController();

	void setPlayerController(@Nullable PlayerController controller);

	@NonNull
	PlayerViewLifecycleDelegate getLifecycleDelegate();

	int getScalingMode();

	void setScalingMode(int scalingMode);

}
