/*
 * Callback contract through which the player reports events to its observers: fatal and
 * recoverable errors, state changes, seeking, position, seek range and duration updates, video
 * geometry, speed and display changes, DRM key status per video quality, and full buffering. Every
 * method is a plain notification with no return value, so a listener can only observe playback and
 * cannot veto it.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;

import java.util.List;

public interface PlayerListener {
    void onFatalErrorOccurred(@NonNull BranovexPlayerException e);

    void onError(@NonNull BranovexPlayerException e);

    void onStateChanged(@NonNull PlayerController.State state);

    void onSeekTo(long position);

    void onSeekCompleted();

    /**
     * The display aspect ratio is width times pixelWidthHeightRatio divided by height;
     * PlayerView's size listener computes exactly that.
     */
    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

    void onSeekRangeChanged(long start, long end);

    void onPlaybackPositionChanged(long position);

    void onDisplayChanged(DisplayInfo info, boolean isLive);

    void onDurationChanged(long duration);

    void onSpeedChanged(float newSpeed);

    void onPlayerModelChanged();

    void onVideoKeyStatusChanged(@NonNull List<VideoTrackQuality> qualities);

    /**
     * Called when the content was fully buffered.
     */
    void onFullyBuffered();
}
