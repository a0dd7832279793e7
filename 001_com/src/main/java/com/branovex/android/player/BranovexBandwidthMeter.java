package com.branovex.android.player;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.abr.gen.BitrateInfo;
import com.branovex.abr.gen.Configuration;
import com.branovex.abr.gen.DefaultBandwidthMeter;
import com.branovex.android.player.exceptions.DownloadException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.EventDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides bandwidth estimates from Branovex's ABR algorithm
 */
final class BranovexBandwidthMeter extends CMSDBandwidthMeter implements BandwidthMeter, TransferListener {
    /**
     * Listener side of the tracking. Loads are registered here and looked up again from the
     * TransferListener callbacks. Only registered loads ever produce bandwidth samples.
     */
    @NonNull
    private final StreamingEventListener streamingEventListener = new AbstractStreamingEventListener() {
        @Override
        public void onLoadStarted(@NonNull DataSpec dataSpec, int type, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
            // Only loads with type 1 and a default or unknown track type are registered. Transfers
            // of any other load find no entry and are never sampled.
            if ((trackType == C.TRACK_TYPE_DEFAULT || trackType == C.TRACK_TYPE_UNKNOWN) && type == 1) {
                // The same instance is both key and value. A fresh wrapper built from a later
                // callback's DataSpec therefore retrieves this one, along with its progress
                // counters.
                final DataSpecWrapper dataSpecWrapper = new DataSpecWrapper(dataSpec);
                // Provisional start time. onTransferStart overwrites it once the network transfer
                // actually begins.
                dataSpecWrapper.startTimeMs = clock.elapsedRealtime();
                dataSpecWrapper.lastSubmissionTimeMs = dataSpecWrapper.startTimeMs;
                transferObjects.put(dataSpecWrapper, dataSpecWrapper);
            }
        }

        @Override
        public void onLoadCompleted(@NonNull DataSpec dataSpec, int type, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
            // Completion, cancel and error each drop the entry that matches a fresh wrapper for
            // the same DataSpec.
            transferObjects.remove(new DataSpecWrapper(dataSpec));
        }

        @Override
        public void onLoadCanceled(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
            transferObjects.remove(new DataSpecWrapper(dataSpec));
        }

        @Override
        public void onLoadError(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders, @Nullable DownloadException downloadException) {
            transferObjects.remove(new DataSpecWrapper(dataSpec));

        }
    };

    /**
     * Provides an ability to track download progress for the current media segment
     */
    interface DownloadProgressListener {
        /**
         * Called whenever a bandwidth sample of the current segment is submitted
         *
         * @param elapsedTimeMs    the elapsed time of segment download (until the call of the callback)
         * @param bytesDownloaded  the number of downloaded bytes (up to the call of the callback)
         * @param segmentSizeBytes the total size of the current segment
         */
        void onDownloadProgress(long elapsedTimeMs, long bytesDownloaded, long segmentSizeBytes);
    }

    /**
     * Default lower threshold for submitting the bitrate sample to the Branovex's ABR
     */
    private static final int DEFAULT_THRESHOLD_BYTES = 0x300000;

    /**
     * Default lower threshold for submitting the bitrate sample to the Branovex's ABR
     */
    private static final int DEFAULT_THRESHOLD_TIME_MS = 1500;

    private final EventDispatcher<BandwidthMeter.EventListener> eventDispatcher;
    /**
     * Key and value are the same wrapper. The map lets a value-equal wrapper find the stored one
     * and its mutable progress fields.
     */
    private final Map<DataSpecWrapper, DataSpecWrapper> transferObjects = new HashMap<>();
    private final Configuration configuration;
    private final int bytesThreshold;
    private final int timeThresholdMs;
    @Nullable
    private final DownloadProgressListener downloadProgressListener;
    @Nullable
    private final PlayerController playerController;
    @NonNull
    private long lastSegmentDownloadMs;
    @NonNull
    private DefaultBandwidthMeter commonABRBandwidthMeter;
    @NonNull
    private final Clock clock;

    /**
     * Identifies a transfer by its original DataSpec and tracks its progress
     */
    private static class DataSpecWrapper {
        // From the DataSpec to wrapper
        private final Uri uri;
        private final long position;
        private final long length;

        // First transfer was initialized
        private long startTimeMs;
        // Last time the data was transferred
        private long lastSubmissionTimeMs;
        /**
         * Total bytes since the load was registered. Unlike sampleBytes, it is never reset after a
         * push.
         */
        private long transferedBytes;
        // Bytes transferred since the last submitted sample
        private long sampleBytes;

        /**
         * Prefers the original spec when there is one. A derived spec for the same request then
         * builds an equal wrapper and finds the same entry.
         */
        DataSpecWrapper(DataSpec dataSpec) {
            if (dataSpec.getOriginalDataSpec() != null) {
                dataSpec = dataSpec.getOriginalDataSpec();
            }
            this.uri = dataSpec.uri;
            this.position = dataSpec.position;
            this.length = dataSpec.length;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DataSpecWrapper that = (DataSpecWrapper) o;
            // Progress fields are left out, so a fresh wrapper matches a stored one whatever its
            // byte and time counters hold.
            return position == that.position && length == that.length && uri.equals(that.uri);
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + uri.hashCode();
            // The casts keep the low 32 bits of each long. Equal values still hash equally, which
            // is all equals requires.
            result = 31 * result + (int) (position);
            result = 31 * result + (int) (length);
            return result;
        }
    }

    private BranovexBandwidthMeter(@NonNull final Configuration configuration, int bytesThreshold, int timeThresholdMs, @Nullable DownloadProgressListener downloadProgressListener, @Nullable final PlayerController playerController, boolean useCMSD) {
        super(playerController, useCMSD);
        this.configuration = configuration;
        // The estimator is created from this configuration here and again on every reset.
        this.commonABRBandwidthMeter = new DefaultBandwidthMeter(configuration);
        this.downloadProgressListener = downloadProgressListener;
        this.playerController = playerController;
        this.eventDispatcher = new EventDispatcher<>();
        this.bytesThreshold = bytesThreshold;
        this.timeThresholdMs = timeThresholdMs;
        this.clock = Clock.DEFAULT;
    }

    /**
     * Without a player controller no load is ever registered. The transfer callbacks then find
     * nothing, and no sample reaches the estimator.
     */
    @Override
    public void keep() {
        super.keep();
        if (playerController != null) {
            playerController.addStreamingEventListener(streamingEventListener);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (playerController != null) {
            playerController.removeStreamingEventListener(streamingEventListener);
            transferObjects.clear();
        }
    }

    /**
     * @return a best estimate of the current bitrate
     */
    public long getEstimateBps() {
        return commonABRBandwidthMeter.getEstimateBps();
    }

    /**
     * @return a best estimate of the current bitrate including the sample count and variance estimations
     */
    public BitrateInfo getEstimateBitrateInfo() {
        return commonABRBandwidthMeter.getEstimateBitrateInfo();
    }

    public long getLastSegmentDownloadMs() {
        return lastSegmentDownloadMs;
    }

    @Override
    public synchronized long getBitrateEstimateInternal() {
        return getEstimateBps();
    }

    @Override
    public void resetEstimation() {
        super.resetEstimation();
        // Replacing the estimator discards every earlier sample. A caller that obtained the
        // previous instance from getCommonABRBandwidthMeter still holds that previous instance.
        commonABRBandwidthMeter = new DefaultBandwidthMeter(configuration);
    }

    @Nullable
    @Override
    public TransferListener getTransferListener() {
        // Data sources report their transfers to this meter through this listener.
        return this;
    }

    public DefaultBandwidthMeter getCommonABRBandwidthMeter() {
        return commonABRBandwidthMeter;
    }

    @Override
    public void addEventListener(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
        eventDispatcher.addListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(BandwidthMeter.EventListener eventListener) {
        eventDispatcher.removeListener(eventListener);
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // Non-network transfers are ignored, so local reads do not count toward the bandwidth
        // estimate.
        if (!isNetwork) {
            return;
        }

        final DataSpecWrapper dataSpecWrapper = transferObjects.get(new DataSpecWrapper(dataSpec));
        if (dataSpecWrapper != null) {
            // Restarting the clock here keeps the gap between load start and transfer start out of
            // the first sample.
            dataSpecWrapper.startTimeMs = clock.elapsedRealtime();
            dataSpecWrapper.lastSubmissionTimeMs = dataSpecWrapper.startTimeMs;
        }
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (!isNetwork) {
            return;
        }

        final DataSpecWrapper dataSpecWrapper = transferObjects.get(new DataSpecWrapper(dataSpec));
        if (dataSpecWrapper != null) {
            // Add this bytes to the total bytes and real sample size
            dataSpecWrapper.transferedBytes += bytesTransferred;
            dataSpecWrapper.sampleBytes += bytesTransferred;

            final long nowMs = clock.elapsedRealtime();
            final long sampleTimeMs = nowMs - dataSpecWrapper.lastSubmissionTimeMs;
            // Whichever threshold is hit first closes the sample. With the defaults (1500 ms,
            // 0x300000 = 3,145,728 bytes), a 2 Mbit/s link delivers about 375,000 bytes in 1500
            // ms, so time closes the sample. Bytes close it first only above roughly 16.8 Mbit/s.
            if (sampleTimeMs >= timeThresholdMs || dataSpecWrapper.sampleBytes >= bytesThreshold) {
                pushSample(sampleTimeMs, dataSpecWrapper.sampleBytes, false);
                // sample was pushed successfully, create a new one
                dataSpecWrapper.sampleBytes = 0;
                // The next sample is timed from this push, not from the transfer start.
                dataSpecWrapper.lastSubmissionTimeMs = nowMs;
                if (downloadProgressListener != null) {
                    // Notify the time since the transfer started
                    final long timeSinceFirstByte = nowMs - dataSpecWrapper.startTimeMs;
                    // The segment size is the DataSpec length, which is C.LENGTH_UNSET when the
                    // request is unbounded.
                    downloadProgressListener.onDownloadProgress(timeSinceFirstByte, dataSpecWrapper.transferedBytes, dataSpecWrapper.length);
                }
            }
        }
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork) {
            return;
        }

        final DataSpecWrapper dataSpecWrapper = transferObjects.get(new DataSpecWrapper(dataSpec));
        if (dataSpecWrapper != null) {
            // we only push the bytes not pushed to the ABR algo already
            long nowMs = clock.elapsedRealtime();
            long sampleTimeMs = nowMs - dataSpecWrapper.lastSubmissionTimeMs;
            // Don't push empty samples
            if (sampleTimeMs > 0 && dataSpecWrapper.sampleBytes > 0) {
                pushSample(sampleTimeMs, dataSpecWrapper.sampleBytes, false);
                dataSpecWrapper.sampleBytes = 0;
                dataSpecWrapper.lastSubmissionTimeMs = nowMs;
            }
            // remember how long the segment took to download
            lastSegmentDownloadMs = nowMs - dataSpecWrapper.startTimeMs;
        }
    }

    /**
     * Every caller here passes false for isFinal.
     */
    private void pushSample(long sampleElapsedTimeMs, long sampleBytesTransferred, boolean isFinal) {
        // The push comes before the notification, so listeners receive an estimate that already
        // includes this sample.
        commonABRBandwidthMeter.push(sampleBytesTransferred, sampleElapsedTimeMs, isFinal);
        notifyEventListeners(sampleElapsedTimeMs, sampleBytesTransferred);
    }

    private void notifyEventListeners(final long elapsedMs, final long bytes) {
        // The estimate is read now, on the calling thread, not when the event is delivered.
        final long bitrateEstimate = getEstimateBps();
        eventDispatcher.dispatch(new EventDispatcher.Event<BandwidthMeter.EventListener>() {
            @Override
            public void sendTo(BandwidthMeter.EventListener listener) {
                // Narrowed to int as the listener signature requires. Millisecond values up to
                // about 24.8 days fit.
                listener.onBandwidthSample((int) elapsedMs, bytes, bitrateEstimate);
            }
        });
    }

    public final static class Builder {
        private static final int DEFAULT_PERCENTILE_WEIGHT = 2000;
        private static final float DEFAULT_PERCENTILE = 0.5f;
        private static final float DEFAULT_ALPHA = 0.4f;
        private static final long DEFAULT_MIN_SAMPLED_BYTES = 1024 * 256; // 256K
        private static final long DEFAULT_BITRATE_ESTIMATE = 500000;
        private static final float DEFAULT_ESTIMATE_FRACTION = 1.0f;
        private int bytesThreshold = DEFAULT_THRESHOLD_BYTES;
        private int timeThresholdMs = DEFAULT_THRESHOLD_TIME_MS;
        private int percentileWeight = DEFAULT_PERCENTILE_WEIGHT;
        private float percentile = DEFAULT_PERCENTILE;
        private float alpha = DEFAULT_ALPHA;
        private long minSampledBytes = DEFAULT_MIN_SAMPLED_BYTES;
        private long defaultBitrateEstimate = DEFAULT_BITRATE_ESTIMATE;
        private float estimateFraction = DEFAULT_ESTIMATE_FRACTION;
        private boolean useCMSD = false;

        @Nullable
        private PlayerController playerController;

        @Nullable
        private DownloadProgressListener downloadProgressListener;

        /**
         * Sets the byte threshold for submitting the bitrate sample to the Branovex's ABR
         */
        public Builder setBytesThreshold(int value) {
            this.bytesThreshold = value;
            return this;
        }

        /**
         * Sets the time threshold for submitting the bitrate sample to the Branovex's ABR
         */
        public Builder setTimeThresholdMs(int value) {
            this.timeThresholdMs = value;
            return this;
        }

        /**
         * Sets the percentile weight passed to the ABR configuration
         */
        public Builder setPercentileWeight(int value) {
            this.percentileWeight = value;
            return this;
        }

        /**
         * Sets the percentile passed to the ABR configuration
         */
        public Builder setPercentile(float value) {
            this.percentile = value;
            return this;
        }

        /**
         * Tweaks the internal alpha param used by the Branovex ABR algorithms.
         */
        public Builder setAlpha(float value) {
            this.alpha = value;
            return this;
        }

        /**
         * Sets the minimum network throughput (in bytes) that the ABR calculation will be
         * performed upon.
         */
        public Builder setMinSampledBytes(long value) {
            this.minSampledBytes = value;
            return this;
        }

        /**
         * Sets the default bitrate estimation that will be used when there is no historical data
         * that ABR can rely on.
         */
        public Builder setDefaultBitrateEstimate(long value) {
            this.defaultBitrateEstimate = value;
            return this;
        }

        /**
         * Sets the fraction of the estimated network bandwidth that will be actually selected by a
         * player.
         */
        public Builder setEstimateFraction(float value) {
            this.estimateFraction = value;
            return this;
        }

        /**
         * @param playerController optional playerController used for accessing some player related information
         */
        public Builder setPlayerController(PlayerController playerController) {
            this.playerController = playerController;
            return this;
        }

        /**
         * Attaches a download progress listener to the bandwidth meter. This is used to get
         * notifications about partial segment downloads.
         *
         * @param downloadProgressListener the download progress listener to attach
         */
        public Builder setDownloadProgressListener(@Nullable DownloadProgressListener downloadProgressListener) {
            this.downloadProgressListener = downloadProgressListener;
            return this;
        }

        /**
         * @param useCMSD use CMSD for network estimation
         */
        public Builder useCMSD(boolean useCMSD) {
            this.useCMSD = useCMSD;
            return this;
        }

        /**
         * Estimator parameters are passed as strings under fixed keys. The sampling thresholds,
         * progress listener, controller and CMSD flag go to the constructor instead.
         */
        public BranovexBandwidthMeter build() {
            Configuration config = new Configuration();
            config.put("percentileWeight", String.valueOf(percentileWeight));
            config.put("percentile", String.valueOf(percentile));
            config.put("alpha", String.valueOf(alpha));
            config.put("minSampledBytes", String.valueOf(minSampledBytes));
            config.put("defaultBitrateEstimate", String.valueOf(defaultBitrateEstimate));
            config.put("estimateFraction", String.valueOf(estimateFraction));
            return new BranovexBandwidthMeter(config, bytesThreshold, timeThresholdMs, downloadProgressListener, playerController, useCMSD);
        }

    }
}
