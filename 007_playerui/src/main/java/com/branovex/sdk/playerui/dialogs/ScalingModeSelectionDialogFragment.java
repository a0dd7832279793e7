/*
 * Offers the three scaling modes of the player view as a single-choice list and applies the chosen
 * one to the view. newInstance reads the current mode and the fixed mode list, has them labelled
 * by the given converter, and stores the rows in the fragment's arguments. No disable row is
 * offered.
 */
package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerView;
import com.branovex.utils.Converter;

import java.util.Arrays;
import java.util.List;

/**
 * Single-choice dialog over the scaling modes of the player view: fit, crop and stretch.
 */
public class ScalingModeSelectionDialogFragment extends AbstractSelectionDialog<Integer> {

  /**
   * Labels a scaling mode with its name.
   */
  public static class ScalingModeConverter implements Converter<Integer, String> {
    @Nullable
    @Override
    public String convert(@Nullable Integer mode) {
      if (mode == null) {
        return null;
      }
      switch (mode) {
        case PlayerView.SCALING_MODE_FIT:
          return "Fit";
        case PlayerView.SCALING_MODE_CROP:
          return "Crop";
        case PlayerView.SCALING_MODE_STRETCH:
          return "Stretch";
        default:
          // Any other value is labelled with its decimal number, so mode 7 shows as "7".
          return String.valueOf(mode);
      }
    }
  }

  public static ScalingModeSelectionDialogFragment newInstance(IPlayerView playerView, String title, Converter<Integer, String> converter) {
    ScalingModeSelectionDialogFragment f = new ScalingModeSelectionDialogFragment();
    Items items = f.collectItems(f.getCurrent(playerView), f.getAll(playerView), converter, false);
    f.setPlayerView(playerView);
    f.setArguments(createArguments(title, false, items));
    return f;
  }

  @Override
  protected Integer getCurrent(@NonNull IPlayerView playerView) {
    return playerView.getScalingMode();
  }

  @NonNull
  @Override
  protected List<Integer> getAll(@NonNull IPlayerView playerView) {
    // The list is fixed rather than read from the view, and its order (fit, crop, stretch) is the
    // row order.
    return Arrays.asList(PlayerView.SCALING_MODE_FIT, PlayerView.SCALING_MODE_CROP, PlayerView.SCALING_MODE_STRETCH);
  }

  @Override
  protected void applySelection(@NonNull IPlayerView playerView, @Nullable Integer selectedValue) {
    // A null choice leaves the mode as it is.
    if (selectedValue != null) {
      playerView.setScalingMode(selectedValue);
    }
  }
}
