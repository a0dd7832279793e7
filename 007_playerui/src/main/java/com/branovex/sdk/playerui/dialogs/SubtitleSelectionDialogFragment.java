/*
 * Lists the subtitle tracks of the bound player controller as a single-choice dialog and hands the
 * chosen track back to the controller. newInstance builds the rows from the controller's current
 * and available tracks, labels them with the converter, and keeps them in the fragment's
 * arguments.
 */
package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.utils.Converter;

import java.util.List;

/**
 * Single-choice dialog over the subtitle tracks. The first row (the null value, when allowed)
 * turns subtitles off.
 */
public class SubtitleSelectionDialogFragment extends AbstractSelectionDialog<SubtitleTrack> {

  public static SubtitleSelectionDialogFragment newInstance(IPlayerView playerView, String title, boolean allowDisable, Converter<SubtitleTrack, String> converter) {
    SubtitleSelectionDialogFragment f = new SubtitleSelectionDialogFragment();
    // With allowDisable the rows start with the disable row, so two tracks give three rows.
    Items items = f.collectItems(f.getCurrent(playerView), f.getAll(playerView), converter, allowDisable);
    f.setPlayerView(playerView);
    f.setArguments(createArguments(title, allowDisable, items));
    return f;
  }

  @Override
  protected SubtitleTrack getCurrent(@NonNull IPlayerView playerView) {
    return playerView.getPlayerController().getSubtitleTrack();
  }

  @NonNull
  @Override
  protected List<SubtitleTrack> getAll(@NonNull IPlayerView playerView) {
    return playerView.getPlayerController().getSubtitleTracks();
  }

  @Override
  protected void applySelection(@NonNull IPlayerView playerView, @Nullable SubtitleTrack selectedValue) {
    // The null value of the disable row is passed on as it is.
    playerView.getPlayerController().setSubtitleTrack(selectedValue);
  }
}
