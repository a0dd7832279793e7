package com.branovex.android.player;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;
import com.branovex.utils.StringUtils;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.PriorityTaskManager;

import java.util.concurrent.TimeUnit;

/**
 * Branovex {@link LoadControl} implementation.
 * <p>
 * It tries to buffer a certain time ahead of the playhead. When the buffered time is below the
 * minimum threshold then the loading state is set to 'fill'.
 * <p>
 * After we get into the fill state, we have entered a hysteresis range between the low and high
 * watermark values. In this range we will keep loading until we hit the high watermark
 * (the maximum amount of buffer we want) or the buffer load size which is specified by the
 * targetBufferSize.
 * <p>
 * If the loading reaches the targetbuffer size, it will switch to the 'drain' state. In that
 * state we will consume the buffered samples and drain the buffer until the lower watermark has
 * been reached (+go into 'fill' state).
 */
class BranovexLoadControl implements LoadControl {
    private static final String TAG = "LoadControl";


    /**
     * Results of getBufferTimeState, comparing a duration against the low and high watermarks in
     * microseconds.
     */
    private static final int ABOVE_HIGH_WATERMARK = 0;
    private static final int BETWEEN_WATERMARKS = 1;
    private static final int BELOW_LOW_WATERMARK = 2;

    @NonNull
    private final DefaultAllocator allocator;
    @NonNull
    private final PriorityTaskManager priorityTaskManager;

    private long minBufferUs;
    private long maxBufferUs;
    private long bufferForPlaybackUs;
    private long bufferForPlaybackAfterRebufferUs;
    private int targetBufferSize;
    private boolean isBuffering;
    private boolean prioritizeTimeOverSizeThresholds;
    private boolean prioritizeInstreamOverManifestDuration;
    private boolean drainWhileCharging;
    private long backBufferDuration;
    private IntentFilter batteryChangedIntentFilter;
    @Nullable
    private final PlayerListeners playerListeners;

    BranovexLoadControl(@NonNull final BufferConfiguration bufferConfiguration) {
        this(bufferConfiguration, null);
    }

    BranovexLoadControl(@NonNull final BufferConfiguration bufferConfiguration, @Nullable PlayerListeners playerListeners) {
        // The allocator trims on reset and uses the configured segment size per allocation.
        // updateBufferConfiguration never changes this size later.
        this.allocator = new DefaultAllocator(true, bufferConfiguration.bufferSegmentSize);
        this.playerListeners = playerListeners;
        this.priorityTaskManager = new PriorityTaskManager();
        updateBufferConfiguration(bufferConfiguration);
    }

    /**
     * Milliseconds become microseconds. The 1000L keeps the product in long, since for example
     * 3,000,000 ms times 1000 would overflow an int.
     */
    public void updateBufferConfiguration(@NonNull final BufferConfiguration bufferConfiguration) {
        // A new byte target reaches the allocator only at the next onTracksSelected, while the
        // comparisons in this class use it at once.
        this.targetBufferSize = bufferConfiguration.bufferSizeBytes;
        this.minBufferUs = bufferConfiguration.lowMediaTimeMs * 1000L;
        this.maxBufferUs = bufferConfiguration.highMediaTimeMs * 1000L;
        this.bufferForPlaybackUs = bufferConfiguration.minPlaybackStartMs * 1000L;
        this.bufferForPlaybackAfterRebufferUs = bufferConfiguration.minRebufferStartMs * 1000L;
        this.prioritizeTimeOverSizeThresholds = bufferConfiguration.prioritizeTimeOverSizeThresholds;
        this.prioritizeInstreamOverManifestDuration = bufferConfiguration.prioritizeInstreamOverManifestDuration;
        this.drainWhileCharging = bufferConfiguration.drainWhileCharging;
        this.backBufferDuration = bufferConfiguration.backBufferDurationMs * 1000L;
    }

    @Override
    public void onPrepared() {
        // Preparing keeps allocated memory; stop and release also reset the allocator.
        reset(false);
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        allocator.setTargetBufferSize(targetBufferSize);
    }

    @Override
    public void onStopped() {
        reset(true);
    }

    @Override
    public void onReleased() {
        reset(true);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    int getTargetBufferSize() {
        return targetBufferSize;
    }

    public long getMinBufferUs() {
        return minBufferUs;
    }

    public long getMaxBufferUs() {
        return maxBufferUs;
    }

    @Override
    public long getBackBufferDurationUs() {
        return backBufferDuration;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        // The back buffer is kept from its start time, not from the preceding keyframe.
        return false;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
        // A non-positive threshold starts playback at once. Otherwise reaching the time threshold
        // is enough, or, when size is not prioritized, reaching the byte target. With 2,500 ms to
        // start and a 16 MB target, 1,000 ms buffered still starts playback if 16 MB are already
        // allocated.
        long minBufferDurationUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        return minBufferDurationUs <= 0
                || bufferedDurationUs >= minBufferDurationUs
                || (!prioritizeTimeOverSizeThresholds && allocator.getTotalBytesAllocated() >= targetBufferSize);
    }

    /**
     * With in-stream priority, the shortest known per-track duration caps the result. C.TIME_UNSET
     * entries are skipped, and if both are unset Long.MAX_VALUE leaves bufferedDurationUs. For
     * example, 10 s overall with audio 8 s and video 6 s gives 6 s. The result is never above
     * bufferedDurationUs.
     */
    long selectDurationUs(long bufferedDurationUs, long audioBufferedDurationUs, long videoBufferedDurationUs) {
        long audioVideoDurationUs = Long.MAX_VALUE;

        if (prioritizeInstreamOverManifestDuration) {
            if (audioBufferedDurationUs != C.TIME_UNSET && videoBufferedDurationUs != C.TIME_UNSET) {
                audioVideoDurationUs = Math.min(audioBufferedDurationUs, videoBufferedDurationUs);
            } else if (audioBufferedDurationUs != C.TIME_UNSET) {
                audioVideoDurationUs = audioBufferedDurationUs;
            } else if (videoBufferedDurationUs != C.TIME_UNSET) {
                audioVideoDurationUs = videoBufferedDurationUs;
            }
        }

        return Math.min(bufferedDurationUs, audioVideoDurationUs);
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs, long audioBufferedDurationUs, long videoBufferedDurationUs, int playbackState, float playbackSpeed) {
        // On each buffer update, calculate the buffered duration and init the logic which
        // will check if we have reached a desired buffer level or not.

        // Check watermark levels
        final long selectedDurationUs = selectDurationUs(bufferedDurationUs, audioBufferedDurationUs, videoBufferedDurationUs);
        // The watermark state uses the selected duration, while the log below still reports the
        // raw values.
        final int bufferTimeState = getBufferTimeState(selectedDurationUs);

        // Check if other thresholds (memory load) have reached their limits
        final boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferSize;

        // Keep track of the state that we had last time, since we will compare any state change
        // at the end of the logic
        boolean wasBuffering = isBuffering;


        // While charging, keep filling between the watermarks unless draining is allowed
        if (bufferTimeState == BETWEEN_WATERMARKS && !drainWhileCharging && isCharging()) {
            // The && order calls isCharging only between watermarks with draining disallowed. This
            // assignment only feeds the isBuffering terms below, so charging keeps filling between
            // watermarks but still stops at the byte target. wasBuffering was captured earlier, so
            // a transition is still detected.
            isBuffering = true;
        }
        // Time priority: below the low watermark loading continues past the byte target, above the
        // high watermark it always stops, and in between it only continues an ongoing fill. In the
        // size branch, the last term keeps loading while less than bufferForPlaybackUs is
        // selected, even past the byte target or above the high watermark.
        if (prioritizeTimeOverSizeThresholds) {
            // Time has the higher priority, check if we should start/stop loading based  on both values
            isBuffering = bufferTimeState == BELOW_LOW_WATERMARK
                    || (bufferTimeState == BETWEEN_WATERMARKS && isBuffering && !targetBufferSizeReached);
        } else {
            // Size threshold has higher priority
            // Keep buffering while the size target is not reached and we are below the low watermark
            // or between the watermarks while already filling, or while below the playback start threshold.
            isBuffering = (!targetBufferSizeReached && (bufferTimeState == BELOW_LOW_WATERMARK || (bufferTimeState == BETWEEN_WATERMARKS && isBuffering)))
                    || selectedDurationUs < bufferForPlaybackUs;
        }

        // Execute state changes if they are necessary
        if (isBuffering != wasBuffering) {
            // Priority is added and removed only on transitions, so each add has exactly one
            // matching remove. reset relies on this.
            if (isBuffering) {
                priorityTaskManager.add(C.PRIORITY_PLAYBACK);
            } else {
                priorityTaskManager.remove(C.PRIORITY_PLAYBACK);
            }
        }


        // Log any state change and notify our listeners
        if (isBuffering != wasBuffering) {
            // A zero target yields 0 instead of a division by zero. The ratio can exceed 1: 20 MB
            // allocated against a 16 MB target gives 1.25.
            float bufferLoad = targetBufferSize != 0 ? (float) allocator.getTotalBytesAllocated() / targetBufferSize : 0;
            Log.d(TAG, String.format("Loading state changed to '%s'. C:%s A:%s V:%s Low:%s High:%s Playback:%s Speed:%s Load:%s",
                    isBuffering ? "fill" : "drain",
                    StringUtils.stringForTimeMs(TimeUtils.us2ms(bufferedDurationUs), false, true),
                    StringUtils.stringForTimeMs(audioBufferedDurationUs != C.TIME_UNSET ? TimeUtils.us2ms(audioBufferedDurationUs) : 0L, false, true),
                    StringUtils.stringForTimeMs(videoBufferedDurationUs != C.TIME_UNSET ? TimeUtils.us2ms(videoBufferedDurationUs) : 0L, false, true),
                    StringUtils.stringForTime(minBufferUs, TimeUnit.MICROSECONDS),
                    StringUtils.stringForTime(maxBufferUs, TimeUnit.MICROSECONDS),
                    EventLogger.getStateString(playbackState),
                    playbackSpeed,
                    bufferLoad));

            if (playerListeners != null) {
                // The fifth argument reports whether the selected duration is below the low
                // watermark.
                playerListeners.fireLoadingChanged(isBuffering, bufferedDurationUs, audioBufferedDurationUs, videoBufferedDurationUs,
                        bufferTimeState == BELOW_LOW_WATERMARK, bufferLoad);
            }
        }

        return isBuffering;
    }

    /**
     * Tries to determine if the device is currently charging
     */
    boolean isCharging() {
        if (batteryChangedIntentFilter == null) {
            batteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        }

        // Are we charging / charged?
        Intent batteryStatus = PlayerSDK.getContext().registerReceiver(null, batteryChangedIntentFilter);
        // registerReceiver with a null receiver returns the last sticky battery intent without
        // registering anything. A null result is treated as not charging.
        if (batteryStatus != null) {
            // it is a desktop if it has no battery
            boolean isDesktop = !batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
            if (isDesktop) {
                return true;
            }

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, as does a device with no battery.
            return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }

        return false;
    }

    /**
     * Strict comparisons put both boundaries in BETWEEN_WATERMARKS. The high check comes first, so
     * it wins if the low watermark exceeds the high one.
     */
    private int getBufferTimeState(long bufferedDurationUs) {
        return (bufferedDurationUs > maxBufferUs) ? ABOVE_HIGH_WATERMARK : (bufferedDurationUs < minBufferUs) ? BELOW_LOW_WATERMARK : BETWEEN_WATERMARKS;
    }

    private void reset(boolean resetAllocator) {
        // Removes the playback priority only if it was added, keeping the task manager balanced.
        if (isBuffering) {
            priorityTaskManager.remove(C.PRIORITY_PLAYBACK);
        }
        isBuffering = false;
        if (resetAllocator) {
            allocator.reset();
        }
    }

}
