/*
 * Gives each player callback below an empty body, so a subclass overrides only the events it cares
 * about and silently ignores the rest. The class declares no abstract methods, but it is abstract,
 * so it still has to be subclassed before an instance can exist.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;

import java.util.List;

public abstract class AbstractPlayerListener implements PlayerListener {
    /**
     * Left empty, so a fatal error goes unnoticed unless a subclass overrides this.
     */
    @Override
    public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {

    }

    @Override
    public void onError(@NonNull BranovexPlayerException error) {

    }

    @Override
    public void onStateChanged(@NonNull PlayerController.State state) {

    }

    @Override
    public void onSeekTo(long pos) {

    }

    @Override
    public void onSeekCompleted() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {

    }

    @Override
    public void onSeekRangeChanged(long windowStartTime, long windowEndTimeMs) {

    }

    @Override
    public void onPlaybackPositionChanged(long position) {

    }

    @Override
    public void onDisplayChanged(DisplayInfo displayInfo, boolean canPlay) {

    }

    /**
     * The parameter is named in microseconds, while onSeekRangeChanged names its window end in
     * milliseconds, so check units before comparing them.
     */
    @Override
    public void onDurationChanged(long durationUs) {

    }

    @Override
    public void onSpeedChanged(float speed) {

    }

    @Override
    public void onPlayerModelChanged() {

    }

    @Override
    public void onVideoKeyStatusChanged(List<VideoTrackQuality> restrictedQualities) {

    }

    @Override
    public void onFullyBuffered() {

    }
}
