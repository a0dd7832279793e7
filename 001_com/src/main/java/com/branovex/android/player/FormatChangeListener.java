package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer2.Format;

/**
 * Receives format switches per track type. Only video callbacks carry a track quality, and that
 * quality may be null.
 */
public interface FormatChangeListener {
    /**
     * Callback when the video format changes.
     */
    void onVideoFormatChange(@NonNull Format format, int transitionReason, long indexPositionUs, @Nullable VideoTrackQuality videoTrackQuality);

    /**
     * Callback when the audio format changes.
     */
    void onAudioFormatChange(@NonNull Format format, int transitionReason, long indexPositionUs);

    /**
     * Callback when the subtitle format changes.
     */
    void onSubtitleFormatChange(@NonNull Format format, int transitionReason, long indexPositionUs);
}
