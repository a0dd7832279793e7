package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.utils.Converter;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice dialog over the audio tracks. The first row (the null value, when allowed) turns
 * audio off.
 */
public class AudioTrackSelectionDialogFragment extends AbstractSelectionDialog<AudioTrack> {

  /**
   * @param supportedOnly true to list only the tracks whose codec this device plays
   *                      ({@link AudioTrack#isSupportedCodec()})
   * @throws MediaCodecUtil.DecoderQueryException if the decoders could not be queried
   */
  public static AudioTrackSelectionDialogFragment newInstance(IPlayerView playerView, String title, boolean allowDisable, boolean supportedOnly, Converter<AudioTrack, String> converter) throws MediaCodecUtil.DecoderQueryException {
    AudioTrackSelectionDialogFragment f = new AudioTrackSelectionDialogFragment();
    List<AudioTrack> all = f.getAll(playerView);
    if (supportedOnly) {
      final List<AudioTrack> supported = new ArrayList<>();
      for (AudioTrack track : all) {
        if (track.isSupportedCodec()) {
          supported.add(track);
        }
      }
      all = supported;
    }
    Items items = f.collectItems(f.getCurrent(playerView), all, converter, allowDisable);
    f.setPlayerView(playerView);
    f.setArguments(createArguments(title, allowDisable, items));
    return f;
  }

  @Override
  protected AudioTrack getCurrent(@NonNull IPlayerView playerView) {
    return playerView.getPlayerController().getAudioTrack();
  }

  @NonNull
  @Override
  protected List<AudioTrack> getAll(@NonNull IPlayerView playerView) {
    return playerView.getPlayerController().getAudioTracks();
  }

  @Override
  protected void applySelection(@NonNull IPlayerView playerView, @Nullable AudioTrack selectedValue) {
    playerView.getPlayerController().setAudioTrack(selectedValue);
  }
}
