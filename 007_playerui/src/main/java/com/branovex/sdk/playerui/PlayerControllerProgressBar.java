/*
 * Shows this progress bar while a bound player controller is loading and hides it otherwise. bind
 * registers a listener that maps errors, state changes and display changes onto
 * showLoadingProgress, and setVisible adds an override that keeps the bar gone whatever the player
 * reports. Call unbind before dropping the view so the listener is removed from the controller.
 */
package com.branovex.sdk.playerui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.lang.ref.WeakReference;

/**
 * A simple progress bar that listens to the PlayerController and shows/hides itself.
 */
public class PlayerControllerProgressBar extends ProgressBar {

  private WeakReference<PlayerController> controllerRef;
  /**
   * Errors of any other severity leave the bar as it is, so a warning during buffering does not
   * hide it.
   */
  private PlayerListener playerListener = new AbstractPlayerListener() {

    @Override
    public void onError(@NonNull BranovexPlayerException error) {
      if (error.getSeverity() == BranovexPlayerException.SEVERITY_ERROR) {
        showLoadingProgress(false);
      }
    }

    @Override
    public void onStateChanged(@NonNull PlayerController.State state) {
      updateState(state);
    }

    @Override
    public void onDisplayChanged(DisplayInfo displayInfo, boolean canPlay) {
      // The bar stays up while the display cannot play yet and goes away once it can.
      showLoadingProgress(!canPlay);
    }
  };

  // This flag takes care of when the progress bar should be shown/hidden
  private boolean visible = true;


  public PlayerControllerProgressBar(Context context) {
    super(context);
  }

  public PlayerControllerProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PlayerControllerProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(21)
  public PlayerControllerProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  private void updateState(@NonNull PlayerController.State state) {
    // Preparing, Buffering and Idle show the bar; Finished, Pausing and Playing hide it. A state
    // not listed here leaves the current visibility unchanged.
    switch (state) {
      case Preparing:
        showLoadingProgress(true);
        break;
      case Buffering:
        showLoadingProgress(true);
        break;
      case Finished:
        showLoadingProgress(false);
        break;
      case Idle:
        showLoadingProgress(true);
        break;
      case Pausing:
        showLoadingProgress(false);
        break;
      case Playing:
        showLoadingProgress(false);
        break;
    }
  }

  private void showLoadingProgress(boolean show) {
    // The visible flag gates every change: when false the bar is set GONE even for a loading
    // state.
    if (visible) {
      setVisibility(show ? VISIBLE : GONE);
    } else {
      setVisibility(GONE);
    }
  }

  /**
   * Sets the visible state of the progress bar, it will only be shown if
   * the flag is true.
   *
   * @param visible the visible state of the view
   */
  public void setVisible(boolean visible) {
    this.visible = visible;

    // Re-apply the visibility for the current player state.
    if (controllerRef != null) {
      PlayerController pc = controllerRef.get();
      if (pc != null) {
        updateState(pc.getPlayerState());
      }
    }
  }

  public void bind(@NonNull PlayerController playerController) {
    // Removing any earlier listener first keeps the bar from reacting to two controllers at once.
    unbind();
    controllerRef = new WeakReference<>(playerController);
    controllerRef.get().addPlayerListener(playerListener);
    // Applies the controller's present state at once, since the listener only hears later changes.
    updateState(playerController.getPlayerState());
  }

  public void unbind() {
    // The reference is cleared but not set to null, so repeated calls and a later setVisible stay
    // harmless.
    if (controllerRef != null) {
      if (controllerRef.get() != null) {
        controllerRef.get().removePlayerListener(playerListener);
      }
      controllerRef.clear();
    }
  }
}
