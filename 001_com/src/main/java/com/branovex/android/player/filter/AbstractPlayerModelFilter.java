/*
 * Gives PlayerModelFilter an empty body for each of the video, audio and subtitle track callbacks,
 * so a subclass overrides only the callbacks it needs and the rest do nothing.
 */
package com.branovex.android.player.filter;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.MutableVideoTrack;
import com.branovex.android.player.models.SubtitleTrack;

import java.util.Collection;

public abstract class AbstractPlayerModelFilter implements PlayerModelFilter {
    @Override
    public void onVideoTracks(@NonNull Collection<MutableVideoTrack> videoTracks) {
    }

    @Override
    public void onAudioTracks(@NonNull Collection<AudioTrack> audioTracks) {
    }

    @Override
    public void onSubtitleTracks(@NonNull Collection<SubtitleTrack> subtitleTracks) {
    }
}
