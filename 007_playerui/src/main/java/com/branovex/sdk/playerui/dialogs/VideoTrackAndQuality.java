package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;

/**
 * A video track, alone (adaptive within the track) or with one of its qualities. A row of the
 * {@link VideoTrackSelectionDialogFragment}.
 */
public class VideoTrackAndQuality {

  @NonNull
  private final VideoTrack track;
  @Nullable
  private final VideoTrackQuality quality;

  public VideoTrackAndQuality(@NonNull VideoTrack track, @Nullable VideoTrackQuality quality) {
    this.track = track;
    this.quality = quality;
  }

  @NonNull
  public VideoTrack getTrack() {
    return track;
  }

  /**
   * @return the quality, or null for the track alone
   */
  @Nullable
  public VideoTrackQuality getQuality() {
    return quality;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    VideoTrackAndQuality other = (VideoTrackAndQuality) obj;
    return track.equals(other.track) && (quality == null ? other.quality == null : quality.equals(other.quality));
  }

  @Override
  public int hashCode() {
    return 31 * track.hashCode() + (quality != null ? quality.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "Track " + track.getTrackIndex() + (quality != null ? " " + quality.getLabel() : " Auto");
  }
}
