package com.branovex.android.player.filter;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.MutableVideoTrack;
import com.branovex.android.player.models.SubtitleTrack;

import java.util.Collection;

/**
 * Called once per media kind with that kind's track collection, so one filter can act on each
 * kind.
 */
public interface PlayerModelFilter {
    /**
     * Invoked with the video tracks.
     */
    void onVideoTracks(@NonNull Collection<MutableVideoTrack> videoTracks);

    /**
     * Invoked with the audio tracks.
     */
    void onAudioTracks(@NonNull Collection<AudioTrack> audioTracks);

    /**
     * Invoked with the subtitle tracks.
     */
    void onSubtitleTracks(@NonNull Collection<SubtitleTrack> subtitleTracks);
}
