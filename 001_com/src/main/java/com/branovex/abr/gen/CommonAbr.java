package com.branovex.abr.gen;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;

/**
 * The common ABR decision. {@link #create(String, Configuration)} sets the algorithm up;
 * {@link #evaluate(State, DefaultBandwidthMeter)} picks the format index for the next segment and
 * {@link #abortDownload(State, DefaultBandwidthMeter, long, long, long)} decides whether a running
 * segment download should be given up for a lower quality. Indices count the formats of the
 * {@link State} in the order they were added (lowest bitrate first). Every decision names its
 * reason in {@link State#setTriggerReason(String)}.
 * <p>
 * The one algorithm, "NBA" (network and buffer adaptation), works as follows:
 * <ul>
 * <li>The usable bitrate is the meter's estimate times two penalty factors of at most 1. An
 * aborted download sets the abort factor to abortedDownloadPenalty; it recovers by
 * abortedDownloadRecovery for each new meter sample. A buffer that shrinks over the last
 * bufferDegradationSampleSize evaluations faster than bufferDegregationSlope (buffer ms per wall
 * clock ms) sets the buffer factor to bufferDegradationPenalty; it recovers by
 * bufferDegradationRecovery for each later evaluation without such a trend. While the buffer is
 * below minDurationQualityIncreaseMs the usable bitrate is also multiplied by
 * bandwidthFractionWhenBelowMinDuration.</li>
 * <li>The candidate is the highest format whose bitrate times the playback speed fits the usable
 * bitrate, or the lowest format.</li>
 * <li>Going up needs minDurationQualityIncreaseMs of buffer (less when the live edge or the
 * maximum buffer size leaves less room), and the last segment must have downloaded fast enough:
 * chunk length / download time * downloadTimeFactor must cover the bitrate step. Going down is
 * skipped while the buffer holds maxDurationQualityDecreaseMs or more.</li>
 * <li>Once the buffer had reached the safe buffer size, falling below it during playback selects
 * the lowest format.</li>
 * <li>The first evaluation, and every one after a seek, takes the candidate as it is.</li>
 * </ul>
 * The object keeps the last chosen index and the penalty factors between calls, since callers
 * may build a fresh State for each call.
 */
public class CommonAbr {

    /**
     * Name of the network and buffer adaptation algorithm.
     */
    public static final String ALGORITHM_NBA = "NBA";

    public static final String REASON_INITIAL = "Initial";
    public static final String REASON_DEFAULT_ESTIMATE = "Default Estimate";
    public static final String REASON_BANDWIDTH_INCREASE = "Bandwidth Increase";
    public static final String REASON_BANDWIDTH_DECREASE = "Bandwidth Decrease";
    public static final String REASON_BUFFER_DEGRADATION = "Buffer Degradation";
    public static final String REASON_ABORT_PENALTY = "Aborted Download Penalty";
    public static final String REASON_SAFE_BUFFER = "Safe Buffer";
    public static final String REASON_UNCHANGED = "Unchanged";
    public static final String REASON_BELOW_MIN_DURATION = "Unchanged because Buffer < Min-Duration-For-Quality-Increase";
    public static final String REASON_ABOVE_MAX_DURATION = "Unchanged because Buffer >= Max-Duration-For-Quality-Decrease";
    public static final String REASON_DOWNLOAD_TIME = "Unchanged because of Download Time";
    public static final String REASON_ABORTED_DOWNLOAD = "Aborted Download";
    public static final String REASON_NOT_CREATED = "Not created";

    private boolean created;

    private long minDurationQualityIncreaseMs = 10_000;
    private long maxDurationQualityDecreaseMs = 25_000;
    private double abortedDownloadPenalty = 0.2;
    private double abortedDownloadRecovery = 0.05;
    private double bufferDegradationPenalty = 0.2;
    private double bufferDegradationRecovery = 0.025;
    private int bufferDegradationSampleSize = 8;
    private double bufferDegradationSlope = -0.05;
    private double bandwidthFractionWhenBelowMinDuration = 1.0;
    private boolean permitMultipleAborts = false;

    /**
     * Index chosen by the last call, -1 before the first one and after a seek.
     */
    private int lastIndex = -1;
    private double abortFactor = 1;
    private double bufferFactor = 1;
    private DefaultBandwidthMeter lastMeter;
    private int lastSampleCount;
    private boolean safeBufferReached;
    /**
     * (nowMs, bufferMs) of the latest evaluations during playback.
     */
    private final ArrayDeque<long[]> bufferHistory = new ArrayDeque<>();

    public CommonAbr() {
    }

    /**
     * Sets the algorithm up. Calling it again starts over with the new configuration.
     *
     * @param name          the algorithm; only {@link #ALGORITHM_NBA} exists
     * @param configuration its parameters; missing ones keep their defaults
     * @return false if the algorithm is unknown
     */
    public synchronized boolean create(String name, Configuration configuration) {
        if (!ALGORITHM_NBA.equals(name)) {
            created = false;
            return false;
        }
        Configuration cfg = configuration != null ? configuration : new Configuration();
        minDurationQualityIncreaseMs = Math.max(0, cfg.getLong("minDurationQualityIncreaseMs", minDurationQualityIncreaseMs));
        maxDurationQualityDecreaseMs = Math.max(0, cfg.getLong("maxDurationQualityDecreaseMs", maxDurationQualityDecreaseMs));
        abortedDownloadPenalty = fraction(cfg.getDouble("abortedDownloadPenalty", abortedDownloadPenalty));
        abortedDownloadRecovery = fraction(cfg.getDouble("abortedDownloadRecovery", abortedDownloadRecovery));
        bufferDegradationPenalty = fraction(cfg.getDouble("bufferDegradationPenalty", bufferDegradationPenalty));
        bufferDegradationRecovery = fraction(cfg.getDouble("bufferDegradationRecovery", bufferDegradationRecovery));
        bufferDegradationSampleSize = Math.max(2, cfg.getInt("bufferDegradationSampleSize", bufferDegradationSampleSize));
        // The key is spelled as the callers spell it; the corrected spelling is read as well.
        bufferDegradationSlope = cfg.getDouble("bufferDegregationSlope", cfg.getDouble("bufferDegradationSlope", bufferDegradationSlope));
        bandwidthFractionWhenBelowMinDuration = Math.max(0, cfg.getDouble("bandwidthFractionWhenBelowMinDuration", bandwidthFractionWhenBelowMinDuration));
        permitMultipleAborts = cfg.getBoolean("permitMultipleAborts", permitMultipleAborts);

        lastIndex = -1;
        abortFactor = 1;
        bufferFactor = 1;
        lastMeter = null;
        lastSampleCount = 0;
        safeBufferReached = false;
        bufferHistory.clear();
        created = true;
        return true;
    }

    /**
     * Picks the format for the next segment.
     *
     * @return the format index, lowest bitrate = 0
     */
    public synchronized long evaluate(State state, DefaultBandwidthMeter bandwidthMeter) {
        final List<Format> formats = state.getFormats();
        final int count = formats.size();
        if (count == 0) {
            state.setTriggerReason(REASON_UNCHANGED);
            return 0;
        }
        if (!created) {
            state.setTriggerReason(REASON_NOT_CREATED);
            return clampIndex(state.getCurrentBitrateIdx(), count);
        }
        state.setEvaluationCounter(state.getEvaluationCounter() + 1);

        if (state.getIsSeeking()) {
            // After a seek the buffer is rebuilt, so the choice starts afresh.
            lastIndex = -1;
            safeBufferReached = false;
        }
        final boolean firstChoice = lastIndex < 0 || lastIndex >= count;
        final int current = firstChoice ? clampIndex(state.getCurrentBitrateIdx(), count) : lastIndex;

        final BitrateInfo info = bandwidthMeter != null ? bandwidthMeter.getEstimateBitrateInfo() : null;
        final boolean defaultEstimate = info == null || info.getIsDefault();
        final long estimateBps = info != null ? info.getBitrateBps() : 0;

        recoverFromAborts(bandwidthMeter, info);
        updateBufferTrend(state);

        final long bufferMs = Math.max(0, state.getCurrentBufferSizeMs());
        final float speed = speedOf(state);
        final long minIncreaseMs = minDurationForIncrease(state);

        double usableBps = estimateBps * abortFactor * bufferFactor;
        if (bufferMs < minIncreaseMs) {
            usableBps *= bandwidthFractionWhenBelowMinDuration;
        }
        int candidate = highestFitting(formats, usableBps, speed);

        final boolean active = state.getIsPlaying() && !state.getIsSeeking();
        final long safeBufferMs = state.getSafeBufferSizeMs();
        if (active && safeBufferMs > 0) {
            if (bufferMs >= safeBufferMs) {
                safeBufferReached = true;
            } else if (safeBufferReached && !defaultEstimate) {
                return choose(state, 0, REASON_SAFE_BUFFER);
            }
        }

        if (firstChoice) {
            return choose(state, candidate, defaultEstimate ? REASON_DEFAULT_ESTIMATE : REASON_INITIAL);
        }

        if (candidate > current) {
            if (bufferMs < minIncreaseMs) {
                return choose(state, current, REASON_BELOW_MIN_DURATION);
            }
            candidate = limitByDownloadTime(state, formats, current, candidate, speed);
            if (candidate <= current) {
                return choose(state, current, REASON_DOWNLOAD_TIME);
            }
            return choose(state, candidate, defaultEstimate ? REASON_DEFAULT_ESTIMATE : REASON_BANDWIDTH_INCREASE);
        } else if (candidate < current) {
            if (bufferMs >= maxDurationQualityDecreaseMs) {
                return choose(state, current, REASON_ABOVE_MAX_DURATION);
            }
            final String reason;
            if (bufferFactor < 1) {
                reason = REASON_BUFFER_DEGRADATION;
            } else if (abortFactor < 1) {
                reason = REASON_ABORT_PENALTY;
            } else {
                reason = defaultEstimate ? REASON_DEFAULT_ESTIMATE : REASON_BANDWIDTH_DECREASE;
            }
            return choose(state, candidate, reason);
        }
        return choose(state, current, REASON_UNCHANGED);
    }

    /**
     * Decides whether the running download of a segment of the current format (the state's
     * current index) should be given up. It is, when at the rate of this download the rest of the
     * segment would not arrive before the buffer above the safe buffer size has played out, and a
     * lower format exists whose whole segment would arrive sooner than that rest. Only one abort
     * is made per evaluation unless permitMultipleAborts is set.
     *
     * @param totalBytes            the size of the segment, or a negative value if unknown
     * @param downloadedBytes       the bytes of it received so far
     * @param elapsedDownloadTimeMs the time since the download started
     * @return the index to switch to; the current index, with a null trigger reason, for no abort
     */
    public synchronized long abortDownload(State state, DefaultBandwidthMeter bandwidthMeter,
                                           long totalBytes, long downloadedBytes, long elapsedDownloadTimeMs) {
        state.setTriggerReason(null);
        final List<Format> formats = state.getFormats();
        final int count = formats.size();
        if (count == 0) {
            return state.getCurrentBitrateIdx();
        }
        final int current = clampIndex(state.getCurrentBitrateIdx(), count);
        if (!created || current == 0) {
            return current;
        }
        if (!permitMultipleAborts && state.getAbortedDownloadCount() > 0) {
            return current;
        }
        if (state.getIsSeeking() || !state.getIsPlaying()) {
            return current;
        }
        if (elapsedDownloadTimeMs <= 0 || downloadedBytes <= 0) {
            return current;
        }
        final long chunkMs = state.getChunkLengthMs();
        long segmentBytes = totalBytes;
        if (segmentBytes <= 0 && chunkMs > 0) {
            segmentBytes = (long) formats.get(current).getBitrate() * chunkMs / 8000;
        }
        final long remainingBytes = segmentBytes - downloadedBytes;
        if (segmentBytes <= 0 || remainingBytes <= 0) {
            return current;
        }

        final double rateBps = downloadedBytes * 8000.0 / elapsedDownloadTimeMs;
        final double remainingMs = remainingBytes * 8000.0 / rateBps;
        final long spareBufferMs = Math.max(0, Math.max(0, state.getCurrentBufferSizeMs()) - Math.max(0, state.getSafeBufferSizeMs()));
        final double playableMs = spareBufferMs / speedOf(state);
        if (remainingMs <= playableMs) {
            return current;
        }

        int target = -1;
        if (chunkMs <= 0) {
            // Without a segment length nothing can be compared, the lowest format is the safest.
            target = 0;
        } else {
            for (int i = current - 1; i >= 0; i--) {
                final double segmentMs = (double) formats.get(i).getBitrate() * chunkMs / rateBps;
                if (segmentMs < remainingMs && segmentMs <= playableMs) {
                    target = i;
                    break;
                }
            }
            if (target < 0 && (double) formats.get(0).getBitrate() * chunkMs / rateBps < remainingMs) {
                target = 0;
            }
        }
        if (target < 0 || target >= current) {
            return current;
        }

        state.setAbortedDownloadCount(state.getAbortedDownloadCount() + 1);
        abortFactor = Math.min(abortFactor, abortedDownloadPenalty);
        lastIndex = target;
        state.setTriggerReason(REASON_ABORTED_DOWNLOAD);
        return target;
    }

    private long choose(State state, int index, String reason) {
        lastIndex = index;
        state.setTriggerReason(reason);
        return index;
    }

    /**
     * The abort factor recovers by one step for each sample the meter took since the last call.
     */
    private void recoverFromAborts(DefaultBandwidthMeter meter, BitrateInfo info) {
        final int samples = info != null ? info.getSampleCount() : 0;
        if (meter != lastMeter || samples < lastSampleCount) {
            // A replaced or reset meter starts counting again.
            lastMeter = meter;
            lastSampleCount = 0;
        }
        final int newSamples = samples - lastSampleCount;
        lastSampleCount = samples;
        if (newSamples > 0) {
            abortFactor = Math.min(1, abortFactor + newSamples * abortedDownloadRecovery);
        }
    }

    /**
     * Fits a line through the buffer sizes of the latest evaluations during playback. A slope
     * below bufferDegradationSlope lowers the buffer factor and starts a new series.
     */
    private void updateBufferTrend(State state) {
        if (!state.getIsPlaying() || state.getIsSeeking()) {
            bufferHistory.clear();
            return;
        }
        final long nowMs = state.getNowMs();
        final long[] last = bufferHistory.peekLast();
        if (last != null && nowMs <= last[0]) {
            // Clock did not move: replace the point instead of adding a duplicate time.
            bufferHistory.pollLast();
        }
        bufferHistory.addLast(new long[]{nowMs, Math.max(0, state.getCurrentBufferSizeMs())});
        while (bufferHistory.size() > bufferDegradationSampleSize) {
            bufferHistory.pollFirst();
        }
        if (bufferHistory.size() < bufferDegradationSampleSize) {
            return;
        }
        final double slope = slope(bufferHistory);
        if (slope < bufferDegradationSlope) {
            bufferFactor = Math.min(bufferFactor, bufferDegradationPenalty);
            bufferHistory.clear();
        } else {
            bufferFactor = Math.min(1, bufferFactor + bufferDegradationRecovery);
        }
    }

    private static double slope(ArrayDeque<long[]> points) {
        final long t0 = points.peekFirst()[0];
        double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
        final int n = points.size();
        for (Iterator<long[]> it = points.iterator(); it.hasNext(); ) {
            final long[] p = it.next();
            final double x = p[0] - t0;
            final double y = p[1];
            sumX += x;
            sumY += y;
            sumXX += x * x;
            sumXY += x * y;
        }
        final double denominator = n * sumXX - sumX * sumX;
        return denominator == 0 ? 0 : (n * sumXY - sumX * sumY) / denominator;
    }

    /**
     * The buffer needed before going up, lowered when the buffer can not grow that far: the
     * maximum buffer size, or on live streams the distance from the playhead to the seek range
     * end.
     */
    private long minDurationForIncrease(State state) {
        long minMs = minDurationQualityIncreaseMs;
        if (state.getMaxBufferSizeMs() > 0) {
            minMs = Math.min(minMs, state.getMaxBufferSizeMs());
        }
        final long seekRangeEndMs = state.getSeekRangeEndMs();
        if (seekRangeEndMs > 0 && state.getPlayheadMs() >= 0 && state.getPlayheadMs() <= seekRangeEndMs) {
            minMs = Math.min(minMs, seekRangeEndMs - state.getPlayheadMs());
        }
        return minMs;
    }

    /**
     * Going up must also be backed by the last segment's download: it took lastSegmentDownloadMs
     * for chunkLengthMs of media at the current bitrate, so a bitrate up to
     * current * chunk / download * downloadTimeFactor can be kept up with.
     */
    private static int limitByDownloadTime(State state, List<Format> formats, int current, int candidate, float speed) {
        final long downloadMs = state.getLastSegmentDownloadMs();
        final long chunkMs = state.getChunkLengthMs();
        final int currentBitrate = formats.get(current).getBitrate();
        if (downloadMs <= 0 || chunkMs <= 0 || currentBitrate <= 0) {
            return candidate;
        }
        final float factor = state.getDownloadTimeFactor() > 0 ? state.getDownloadTimeFactor() : 1f;
        final double sustainableBps = (double) currentBitrate * chunkMs / downloadMs * factor;
        int limited = candidate;
        while (limited > current && (double) formats.get(limited).getBitrate() * speed > sustainableBps) {
            limited--;
        }
        return limited;
    }

    private static int highestFitting(List<Format> formats, double usableBps, float speed) {
        int selected = 0;
        for (int i = 0; i < formats.size(); i++) {
            if ((double) formats.get(i).getBitrate() * speed <= usableBps) {
                selected = i;
            }
        }
        return selected;
    }

    private static float speedOf(State state) {
        return state.getPlaybackSpeed() > 0 ? state.getPlaybackSpeed() : 1f;
    }

    private static int clampIndex(int index, int count) {
        return Math.max(0, Math.min(count - 1, index));
    }

    private static double fraction(double value) {
        return Math.max(0, Math.min(1, value));
    }
}
