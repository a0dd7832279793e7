package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.SdkConsts;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.utils.Converter;

import java.util.List;

/**
 * Single-choice dialog over the qualities of the current video track. The first row (the null
 * value, when allowed) removes the manual selection and lets the ABR choose.
 */
public class VideoQualitySelectionDialogFragment extends AbstractSelectionDialog<VideoTrackQuality> {

  public static VideoQualitySelectionDialogFragment newInstance(IPlayerView playerView, String title, boolean allowDisable, Converter<VideoTrackQuality, String> converter) {
    VideoQualitySelectionDialogFragment f = new VideoQualitySelectionDialogFragment();
    Items items = f.collectItems(f.getCurrent(playerView), f.getAll(playerView), converter, allowDisable);
    f.setPlayerView(playerView);
    f.setArguments(createArguments(title, allowDisable, items));
    return f;
  }

  @Override
  protected VideoTrackQuality getCurrent(@NonNull IPlayerView playerView) {
    final PlayerController playerController = playerView.getPlayerController();
    // Without a manual selection (mode -1) the current row is the automatic one.
    return playerController.getVideoQualityMode() == SdkConsts.VIDEO_QUALITY_ADAPTIVE ? null : playerController.getVideoQuality();
  }

  @NonNull
  @Override
  protected List<VideoTrackQuality> getAll(@NonNull IPlayerView playerView) {
    return playerView.getPlayerController().getVideoQualities();
  }

  @Override
  protected void applySelection(@NonNull IPlayerView playerView, @Nullable VideoTrackQuality selectedValue) {
    playerView.getPlayerController().setVideoQuality(selectedValue);
  }
}
