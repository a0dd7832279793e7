package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;

/**
 * A listener to get informed about track changes.
 */
public interface TrackSelectionListener {
    /**
     * Called when the current video track changes.
     *
     * @param newTrack The new track
     */
    void onVideoTrackChanged(@Nullable VideoTrack newTrack);

    /**
     * Called when the current quality of the video track selection changes.
     *
     * @param newQuality    The new quality
     * @param bitrate       The new bitrate
     * @param initializationData The initialisation data if available
     * @param startPositionsUs The start position in us
     * @param endPositionsUs The end position in us
     */
    void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality newQuality, int bitrate,
                                        @Nullable String initializationData,
                                        long startPositionsUs, long endPositionsUs);

    /**
     * Called when the current audio track changes.
     *
     * @param newTrack The new track
     */
    void onAudioTrackChanged(@Nullable AudioTrack newTrack);

    /**
     * Called when the current subtitle track changes.
     *
     * @param newTrack The new track
     */
    void onSubtitleTrackChanged(@Nullable SubtitleTrack newTrack);
}
