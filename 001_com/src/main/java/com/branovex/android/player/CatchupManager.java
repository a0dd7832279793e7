package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.List;
import java.util.Map;

/**
 * Monitors the live playback and triggers catch up if the state says so.
 */
class CatchupManager {

    private static final String TAG = "CatchupManager";

    /**
     * How often we poll for the new live edge
     */
    private static final long CATCHUP_POLLING_INTERVAL_MS = 500;

    // Extra time (in ms) added to the window in which download errors are handled by seeking
    private static final long SEEK_OFFSET_TIME = 15000;
    /// The time (in msec) at which we stop retrying the seeking logic.
    /// This is set as the largest segment timeout * the max attempts + SEEK_OFFSET_TIME
    private long downloadErrorStartTime = C.TIME_UNSET;
    /**
     * C.TIME_UNSET marks that no retry window is open. Being a large negative value, it makes the
     * first error fail the now < timeToStopRetries test, take the reset branch and then open the
     * window below.
     */
    private long timeToStopRetries = C.TIME_UNSET;
    private int seekAttempts = 0;

    private StreamingEventListener streamingEventListener = new AbstractStreamingEventListener() {

        @Override
        public void onLoadError(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders, @Nullable DownloadException exception) {
            if (controller != null) {
                CatchupConfiguration catchupConfiguration = controller.getLiveConfiguration().catchupConfiguration;
                // If we are setup for Seek on Download Error
                if (catchupConfiguration != null) {
                    if (catchupConfiguration.seekOnDownloadError) {

                        // Only handle download errors without HTTP status that are caused by an HttpDataSourceException
                        if (! downloadErrorNeedsHandling(exception)) {
                            return;
                        }

                        // Make sure we should be doing anything here.  If the duration is valid, there is a threshold, and this is a media load on track type 0
                        if (controller.getPlayer().getDuration() > 0 && catchupConfiguration.lowerTimeThresholdMs > 0 && dataType == C.DATA_TYPE_MEDIA && trackType == 0) {

                            // Keep up with how many failed segments we have seen here and the time that they started
                            long now = System.currentTimeMillis();
                            // Counted before the window check; the reset branch sets it back to 0,
                            // so the error that opens a window leaves the count at 0.
                            seekAttempts++;
                            if (now < timeToStopRetries) {
                                // Within an open window each further error seeks again until the
                                // count reaches the load's maxAttempts; then the player is
                                // released instead.
                                if (seekAttempts < maxAttempts) {
                                    long offsetFromLive = catchupConfiguration.lowerTimeThresholdMs;
                                    long segmentLength = controller.getPlayer().getDuration();
                                    // Seeks lowerTimeThresholdMs behind the player duration: with
                                    // a duration of 60000 and a lower threshold of 5000 the target
                                    // is 55000.
                                    controller.performSeekCatchup(segmentLength - offsetFromLive, CatchupConfiguration.Type.SEEK);
                                } else {
                                    controller.releaseWithException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DATA_DOWLOAD_ERROR, "Exceeded Maximum Segment Retry Attempts while Seek Catchup"));
                                }
                            } else {
                                // we are done, reset and do nothing
                                downloadErrorStartTime = timeToStopRetries = C.TIME_UNSET;
                                seekAttempts = 0;
                            }

                            // Setup the window if we need to
                            if (downloadErrorStartTime == C.TIME_UNSET) {
                                // Establish the window for how long we should be trying to fixup the segments
                                downloadErrorStartTime = now;
                                // The cast makes the multiplication long. Example: call, read and
                                // connect timeouts of 8000, 10000 and 5000 ms with maxAttempts 3
                                // give a window of 10000 * 3 + 15000 = 45000 ms.
                                timeToStopRetries = downloadErrorStartTime + ((long) Math.max(Math.max(controller.getNetworkConfiguration().segmentsCallTimeoutMs, controller.getNetworkConfiguration().segmentsReadTimeoutMs), controller.getNetworkConfiguration().segmentsConnectionTimeoutMs) * maxAttempts) + SEEK_OFFSET_TIME;
                                controller.performSeekCatchup(controller.getPlayer().getDuration() - catchupConfiguration.lowerTimeThresholdMs, CatchupConfiguration.Type.SEEK);
                            }

                        }
                    }
                }
            }
        }
    };

    @NonNull
    private final PlayerController controller;
    @NonNull
    private final Handler handler;

    private boolean started;
    private boolean speeding;

    CatchupManager(@NonNull PlayerController controller, @NonNull Handler handler) {
        this.controller = controller;
        this.handler = handler;
        this.started = false;
        this.speeding = false;

        // Registered for the lifetime of this object; release() removes it again.
        controller.addStreamingEventListener(streamingEventListener);
    }

    /**
     * The started flag keeps repeated manifest updates from posting the polling runnable more than
     * once.
     */
    synchronized void manifestUpdated() {
        if (controller.isLive() && !started) {
            Log.i(TAG, "Start watching for catchup");
            started = true;
            handler.postDelayed(catchupRunnable, CATCHUP_POLLING_INTERVAL_MS);
        }
    }

    @NonNull
    private final Runnable catchupRunnable = new Runnable() {
        @Override
        public void run() {
            maybeDoLiveCatchup();
        }
    };

    private boolean downloadErrorNeedsHandling(DownloadException e) {
        // Only errors with a message, no HTTP status (-1) and an HttpDataSourceException cause are
        // handled; null and HTTP status errors return false.
        if (e == null) { return false; }

        if (e.getMessage() != null && e.getStatusCode() == -1) {
            if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                return true;
            }
        }
        return false;
    }

    synchronized void release() {
        // Clearing started stops maybeDoLiveCatchup from reposting itself; removeCallbacks drops
        // an already queued run.
        started = false;
        handler.removeCallbacks(catchupRunnable);
        controller.removeStreamingEventListener(streamingEventListener);
    }

    /**
     * This gets called from the catchupRunnable every CATCHUP_POLLING_INTERVAL_MS and will trigger automatic
     * catchup to the live position
     */
    private void maybeDoLiveCatchup() {

        ExoPlayer player = controller.getPlayer();
        // Returns without rescheduling, so polling stops here while started stays true.
        if (player == null) {
            return;
        }

        CatchupConfiguration catchupConfiguration = controller.getLiveConfiguration().catchupConfiguration;
        if (catchupConfiguration == null || catchupConfiguration.type == CatchupConfiguration.Type.NONE) {
            stopSpeeding();
            return;
        } else {
            // Do not perform catchup in stopped and complete state (e.g. ads or skipping channels)
            PlayerController.State state = controller.getPlayerState();
            // Any other state ends a running speedup instead of catching up.
            if (state == PlayerController.State.Playing || state == PlayerController.State.Buffering || state == PlayerController.State.Pausing) {
                long referenceTime = 0;
                if (catchupConfiguration.timeReference == CatchupConfiguration.TimeReference.BUFFER_AHEAD) {
                    referenceTime = player.getBufferedPosition();
                } else if (catchupConfiguration.timeReference == CatchupConfiguration.TimeReference.MEDIA_END) {
                    referenceTime = player.getDuration();
                }

                // Do nothing if the position or the reference time is not valid
                long position = player.getCurrentPosition();
                // A position of exactly 0 is also treated as invalid.
                if (position <= 0 || referenceTime <= 0) {
                    Log.w(TAG, "Position is Negative in Catchup Manager -- Avoiding doing anything!! ");
                } else {
                    // Example: reference 30000 and position 20000 give a delta of 10000. With
                    // upper 6000 this starts catchup, and a speedup keeps running until the delta
                    // falls to lower or below.
                    long delta = referenceTime - position;
                    if (delta > 0) {
                        if (delta > catchupConfiguration.upperTimeThresholdMs) {
                            startSpeedingOrSeek(catchupConfiguration, referenceTime, position);
                        } else if (delta <= catchupConfiguration.lowerTimeThresholdMs && isSpeeding()) {
                            stopSpeeding();
                        }

                        // Uses the player duration even when the reference is BUFFER_AHEAD.
                        maybeFallbackSeek(catchupConfiguration, player.getDuration(), position);
                    } else {
                        // Not behind the reference time, stop any speedup
                        stopSpeeding();
                    }

                }
            } else {
                stopSpeeding();
            }
        }

        if (started) {
            handler.postDelayed(catchupRunnable, CATCHUP_POLLING_INTERVAL_MS);
        }
    }

    public boolean isSpeeding() {
        return speeding;
    }

    private void startSpeedingOrSeek(@NonNull CatchupConfiguration catchupConfiguration, long referenceTime, long mediaTime) {

        if (controller.isTrickplayMode()) {
            return; // We are already in trickplay mode, we do not want to enable catchup
        }

        long lowerThreshold = mediaTime + catchupConfiguration.lowerTimeThresholdMs;

        // The distance to the reference is below lowerTimeThresholdMs, so there is nothing to
        // catch up.
        if (referenceTime < lowerThreshold) {
            // we are not at the specific threshold
            return;
        }

        // The seek target mediaTime + seekDelta equals referenceTime - lower: reference 30000,
        // position 20000 and lower 3000 seek to 27000.
        long seekDelta = referenceTime - catchupConfiguration.lowerTimeThresholdMs - mediaTime;
        if (catchupConfiguration.type == CatchupConfiguration.Type.SEEK && seekDelta > 0) {
            // seek
            Log.i(TAG, "Performing live edge catchup: Seeking");
            controller.performSeekCatchup(mediaTime + seekDelta, CatchupConfiguration.Type.SEEK);
        } else if (catchupConfiguration.type == CatchupConfiguration.Type.SPEED && !isSpeeding()) {
            // speedup

            TrickplayConfiguration speedingCfg = new TrickplayConfiguration.Builder()
                    .keepAudioEnabled(true) // We always want to keep audio for live Catchup
                    .speed(catchupConfiguration.speedCoefficient)
                    .speedupMode(TrickplayConfiguration.SpeedupMode.DECODER)
                    .preferTrickPlayTracks(false)
                    .get();

            Log.i(TAG, "Performing live edge catchup: Speedup");
            // The flag makes later polls skip re-enabling and lets stopSpeeding undo it exactly
            // once.
            speeding = true;
            controller.enableCatchup(speedingCfg);
        }
    }

    private void maybeFallbackSeek(CatchupConfiguration cuCfg, long duration, long position) {
        if (cuCfg.type == CatchupConfiguration.Type.SPEED && cuCfg.fallbackTimeThresholdMs != 0) {
            // Example: duration 60000 and fallback 20000 seek to 40000 on every poll where the
            // position is still below it.
            long fallbackPosition = duration - cuCfg.fallbackTimeThresholdMs;
            if (position < fallbackPosition) {
                Log.i(TAG, "Performing live edge catchup: Speedup (fallback seek)");
                controller.performSeekCatchup(fallbackPosition, CatchupConfiguration.Type.SPEED);
            }
        }
    }

    public void stopSpeeding() {
        if ( isSpeeding() ) {
            Log.i(TAG, "Speedup completed. Disabling Trickplay");
            speeding = false;
            controller.disableCatchup();
        }
    }
}
