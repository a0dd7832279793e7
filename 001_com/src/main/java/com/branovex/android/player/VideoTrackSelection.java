/*
 * Chooses which video track ExoPlayer loads, using one of several pluggable algorithms plus
 * manual, keep-initial and trick-play overrides. ExoPlayer calls updateSelectedTrack before chunk
 * loads and evaluateQueueSize to decide whether buffered chunks should be dropped. Both filter out
 * blocklisted and disabled tracks by building a reduced copy of the selection, run the algorithm
 * on that copy, and map the chosen index back. Each decision is held in an immutable AbrSelection
 * that is replaced, not edited, and reported to player listeners. ConfigurationWrapper supplies
 * live settings from the player controller when one exists, or fixed defaults otherwise, and the
 * Factory shares one bandwidth meter across the selections it creates.
 */
package com.branovex.android.player;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.abr.gen.BitrateInfo;
import com.branovex.abr.gen.CommonAbr;
import com.branovex.abr.gen.Configuration;
import com.branovex.abr.gen.State;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.logutils.Log;
import com.branovex.utils.StringUtils;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Track indices follow BaseTrackSelection's ordering by decreasing bitrate, so index 0 is the
 * highest bitrate and length - 1 the lowest; the initial-selection and trick-play branches below
 * rely on this.
 */
class VideoTrackSelection extends BaseTrackSelection {

    private static final String TAG = "VideoTrackSelection";

    @NonNull
    private final ConfigurationWrapper configurationWrapper;
    @NonNull
    private final AbrAlgorithm algorithm;
    @NonNull
    private AbrSelection abrSelection = new AbrSelection(-1,0, "", -1L);
    /**
     * Set when evaluateQueueSize has just chosen a track, and cleared when it returns without
     * evaluating.
     */
    private boolean updatedInQueueSizeEvaluation = false;
    /**
     * True at a track index that was disabled through disableTrack; sized to the track count once
     * and never resized.
     */
    @NonNull
    private final boolean[] disabledTracksIndexArray;
    /**
     * Number of false entries in disabledTracksIndexArray; evaluateQueueSize compares it with
     * tracks.length to see whether some tracks are disabled.
     */
    private int enabledTracksCount;
    /**
     * One-shot request from blocklistAndTruncate that evaluateQueueSize clears once it cuts the
     * queue at a blocklisted chunk.
     */
    private boolean needBlocklistedTruncate;

    /**
     * The algorithm is chosen from the ABR method, then the initial selection is set. Trick play,
     * when the controller is in trick-play mode, decides alone. Otherwise a matching manually
     * selected format wins, else the algorithm's first pick, and keepInitialSelection then
     * relabels that result with reason 2 so updateSelectedTrack never changes it.
     */
    private VideoTrackSelection(TrackGroup group, int[] tracks, @NonNull ConfigurationWrapper configurationWrapper, @Nullable BandwidthMeter bandwidthMeter) {
        super(group, tracks);
        this.configurationWrapper = configurationWrapper;
        disabledTracksIndexArray = new boolean[tracks.length];
        this.enabledTracksCount = tracks.length;

        final AbrConfiguration abrCfg = configurationWrapper.getAbrConfiguration();
        final AbrAlgorithm algorithm;
        // Method 2 iterates, 3 flips, 4 uses the CommonAbr library, and every other value uses the
        // bandwidth-based algorithm; each algorithm reads this instance's configuration.
        switch (abrCfg.method) {
            case 2:
                algorithm = new IteratingAdaptation(this);
                break;
            case 3:
                algorithm = new FlipAdaptation(this);
                break;
            case 4:
                algorithm = new NetworkCommonAdaptation(this, bandwidthMeter);
                break;
            default:
                algorithm = new NetworkBasedAdaptation(this, bandwidthMeter);
                break;
        }

        final TrickplayConfiguration tpCfg = configurationWrapper.getTrickplayConfiguration();
        if (tpCfg != null) {
            this.algorithm = new TrickPlayAdaptation(this, tpCfg, algorithm);
            // Manual selection and keepInitialSelection are not applied on this path.
            this.abrSelection = ((TrickPlayAdaptation) this.algorithm).selectInitialTrack();
        } else {
            this.algorithm = algorithm;
            if (abrCfg.manualSelection != null) {
                // Special case of manual selection
                this.abrSelection = new AbrSelection(findManuallySelectedTrack(abrCfg), 2, "", -1);
            }
            if (this.abrSelection.index < 0) {
                // Runs while abrSelection.index is still -1, so the bandwidth algorithm applies no
                // hysteresis; nowMs is Long.MIN_VALUE and no chunk iterators are given.
                this.abrSelection = this.algorithm.updateSelectedTrack(0, 0, Long.MIN_VALUE, null);
            }
            if (abrCfg.keepInitialSelection) {
                this.abrSelection = this.abrSelection.copyWithReason(2, "Keep-Initial");
            }
        }
    }

    @Override
    public void onDiscontinuity() {

    }

    @Override
    public int getSelectedIndex() {
        return abrSelection.index;
    }

    @Override
    public int getSelectionReason() {
        return abrSelection.reason;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }

    /**
     * Skips evaluation entirely under a manual or keep-initial selection. Otherwise it evaluates
     * unless evaluateQueueSize already did, translates the result back to this selection's
     * indices, and logs and reports the outcome to listeners.
     */
    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
        final AbrConfiguration cfg = configurationWrapper.getAbrConfiguration();

        // Fixed selection mode
        // The user has manually selected this track, we don't change this selection at all
        if (abrSelection.reason == 2 && (cfg.manualSelection != null || cfg.keepInitialSelection)) {
            // Selection is frozen: nothing is evaluated, but the format is still logged and
            // listeners hear about the fixed track, with the controller's current bandwidth
            // estimate, on every call.
            logFormatChange(bufferedDurationUs);

            if(configurationWrapper.playerController != null){
                final long bitrateEstimate = configurationWrapper.playerController.getBitrateEstimate();
                configurationWrapper.playerController.getPlayerListeners().fireVideoQualityChanged(
                        configurationWrapper.playerController,
                        abrSelection.index,
                        2,
                        "Manual Selection",
                        bufferedDurationUs,
                        bitrateEstimate);
            }
            return;
        }

        long nowMs = SystemClock.elapsedRealtime();
        // Index before this evaluation; it stays the answer when filtering leaves no usable track
        // or when evaluateQueueSize already evaluated.
        int finalSelectedIndex = abrSelection.index;

        // After an evaluation in evaluateQueueSize this block is skipped, finalSelectedIndex
        // equals abrSelection.index, and the blocklist rewrite below does nothing.
        if (!updatedInQueueSizeEvaluation) {
            // Filter blocklisted tracks
            final FilterInfo filterInfo = getFilterInfo(this);
            if (filterInfo.getFilteredTrackSelection() != null) {
                // The algorithm must see the reduced copy before evaluating, so that its indices
                // and current index refer only to usable tracks.
                algorithm.updateTrackSelection(filterInfo.getFilteredTrackSelection());
            }
            abrSelection = algorithm.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, nowMs, mediaChunkIterators);
            if (filterInfo.getFilterMap() != null) {
                // The algorithm ran on the reduced copy, so its index points into the filtered
                // list and filterMap translates it back. Example: tracks 0 to 3 with track 1
                // blocklisted give the map [0, 2, 3], and filtered index 1 becomes track 2. If no
                // track is usable the map is null, finalSelectedIndex keeps the earlier index, and
                // the block below restores it.
                finalSelectedIndex = filterInfo.getFilterMap().get(abrSelection.index);
            }
        }

        // Manage blocklisted
        if (abrSelection.index != finalSelectedIndex) {
            // Any difference between the algorithm's index and the mapped index is reported as a
            // blocklist switch; the reason comes from blacklistReason for the index the algorithm
            // chose, and the estimate is carried over.
            abrSelection = new AbrSelection(
                    finalSelectedIndex,
                    blacklistReason(abrSelection.index),
                    "Current selection blocklisted switch from " + abrSelection.index + " to " + finalSelectedIndex,
                    abrSelection.bitrateEstimate
            );
        }

        logFormatChange(bufferedDurationUs);

        PlayerController playerController = configurationWrapper.playerController;
        if(playerController != null){
            playerController.getPlayerListeners().fireVideoQualityChanged(
                    playerController,
                    abrSelection.index,
                    abrSelection.reason,
                    abrSelection.reasonDescription,
                    bufferedDurationUs,
                    abrSelection.bitrateEstimate < 0 ? cfg.maxInitialBitrate : abrSelection.bitrateEstimate);
        }
    }

    /**
     * Blocklist a representation and truncate the queue.
     *
     * @param format     to blocklist
     * @param durationMs time for which the representation should be blocklisted
     * @param reason     the blocklist reason
     * @return true if respective truncation should take place
     */
    boolean blocklistAndTruncate(@NonNull Format format, long durationMs, int reason) {
        // Returns false for a format that is not part of this selection. The truncate flag is
        // raised only when a new blacklist entry is made; it tells the next evaluateQueueSize to
        // cut the queue at the first pending chunk of a blocklisted track.
        final int index = indexOf(format);
        if (index == -1) {
            return false;
        }

        // If not blacklisted already -> update
        if (!isBlacklisted(index, SystemClock.elapsedRealtime())) {
            boolean result = blacklist(index, durationMs, reason);
            needBlocklistedTruncate = result;
            return result;
        }

        // Already blocklisted: report true but leave needBlocklistedTruncate as it is, so a
        // repeated request does not set the flag again.
        return true;

    }

    /**
     * Decides how many queued chunks to keep; returning i discards chunk i and every later one. An
     * empty queue or a reason 2 selection keeps everything. Otherwise a new selection is evaluated
     * here only if the buffer reaches minDurationToRetainAfterDiscardUs, if some but not all
     * tracks are disabled, or if a blocklist truncation is pending.
     */
    @Override
    public synchronized int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        if(!queue.isEmpty() && abrSelection.reason != 2) {
            final AbrConfiguration cfg = configurationWrapper.getAbrConfiguration();
            final float playbackSpeed = configurationWrapper.getPlaybackSpeed();
            final int queueSize = queue.size();

            final MediaChunk last = queue.get(queueSize - 1);
            // Buffer ahead is measured to the end of the last queued chunk and converted to
            // playout time; at speed 2.0, 20 s of media ahead counts as 10 s.
            long bufferedDurationUs = Util.getPlayoutDurationForMediaDuration(last.endTimeUs - playbackPositionUs, playbackSpeed);

            final boolean needSdHdCheck = bufferedDurationUs >= cfg.minDurationToRetainAfterDiscardUs;
            final boolean needDisabledTracksCheck = enabledTracksCount != 0 && enabledTracksCount != tracks.length;
            if (!needSdHdCheck && !needDisabledTracksCheck && !needBlocklistedTruncate) {
                updatedInQueueSizeEvaluation = false;
                return queueSize;
            }

            // Same filtering and back-mapping as in updateSelectedTrack; the null chunk iterators
            // let NetworkCommonAdaptation tell this call apart from a regular evaluation.
            final FilterInfo filterInfo = getFilterInfo(this);
            if (filterInfo.getFilteredTrackSelection() != null) {
                algorithm.updateTrackSelection(filterInfo.getFilteredTrackSelection());
            }
            abrSelection = algorithm.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, SystemClock.elapsedRealtime(), null);
            if (filterInfo.getFilterMap() != null) {
                abrSelection = abrSelection.copyWithIndex(filterInfo.getFilterMap().get(abrSelection.index), abrSelection.reasonDescription);
            }
            // The next updateSelectedTrack keeps this choice instead of evaluating again.
            updatedInQueueSizeEvaluation = true;
            Format idealFormat = getFormat(abrSelection.index);
            // A reason 2 result is a fixed selection, and the whole queue is kept.
            if (abrSelection.reason != 2) {
                for (int i = 0; i < queueSize; i++) {
                    final MediaChunk chunk = queue.get(i);
                    final Format format = chunk.trackFormat;
                    // This chunk already started. We can't start a new download from another bitrate
                    if (playbackPositionUs >= chunk.startTimeUs) {
                        continue;
                    }

                    int formatIndex = indexOf(format);

                    // A pending chunk from a disabled track is discarded from index i on, but only
                    // if some track is both enabled and not blocklisted right now, so the queue is
                    // not cut with nothing left to load.
                    if (needDisabledTracksCheck && formatIndex != -1 && isTrackDisabled(formatIndex)) {
                        final long nowMs = SystemClock.elapsedRealtime();
                        for (int j = 0; j < disabledTracksIndexArray.length; j++) {
                            if (!disabledTracksIndexArray[j] && !isBlacklisted(j, nowMs)) {
                                Log.d(TAG, "Disabled track: reduced queue size from " + queueSize + " to " + i);
                                return i;
                            }
                        }
                    }

                    // The first pending chunk from a blocklisted track uses up the one-shot
                    // truncate flag and cuts the queue there.
                    if (formatIndex != -1 && needBlocklistedTruncate && isBlacklisted(formatIndex, SystemClock.elapsedRealtime())) {
                        needBlocklistedTruncate = false;
                        return i;
                    }

                    // Example: playback at 0 s, minDurationToRetainAfterDiscardUs 10 s, speed 1.0,
                    // ideal 1920x1080 at 6 Mbit/s. A 960x540 chunk at 2 Mbit/s starting at 12 s
                    // passes every test and is dropped with all chunks after it, while the same
                    // chunk starting at 8 s is kept. Formats with unknown width or height are
                    // never dropped here, and the rule is skipped when only one track is enabled.
                    if (needSdHdCheck && enabledTracksCount > 1) {
                        long durationBeforeThisChunkUs = Util.getPlayoutDurationForMediaDuration(chunk.startTimeUs - playbackPositionUs, playbackSpeed);

                        // Only discard chunks that start after the minimum duration to retain
                        // and that have a lower quality than our ideal format
                        if (durationBeforeThisChunkUs >= cfg.minDurationToRetainAfterDiscardUs &&
                                // Ideal format is a higher bitrate quality
                                format.bitrate < idealFormat.bitrate &&
                                // A SD track
                                ((format.height != Format.NO_VALUE) && (format.height < 720)) &&
                                ((format.width != Format.NO_VALUE) && (format.width < 1280)) &&
                                // Ideal format is a HD track
                                format.height < idealFormat.height) {
                            Log.d(TAG, "SD track: reduced queue size from " + queueSize + " to " + i);
                            // Discard this chunk and all the next chunks
                            return i;
                        }
                    }
                }
            }
            return queueSize;
        }
        // Empty queue or reason 2: nothing was evaluated, so the next updateSelectedTrack must run
        // the algorithm itself.
        updatedInQueueSizeEvaluation = false;
        return queue.size();
    }

    @Override
    public void enable() {
        // The algorithm's hook lets network-based algorithms attach their meter as the
        // controller's bandwidth meter delegate, and disable detaches it.
        super.enable();
        this.algorithm.enable();
    }

    @Override
    public void disable() {
        super.disable();
        this.algorithm.disable();
    }

    /**
     * Toggles a track and keeps enabledTracksCount in step. Setting the same state twice or
     * passing an out-of-range index changes nothing, so the count stays between 0 and
     * tracks.length.
     */
    synchronized void disableTrack(int trackIndex, boolean disabled) {
        if (trackIndex >= 0 && trackIndex < disabledTracksIndexArray.length) {
            if (disabledTracksIndexArray[trackIndex] != disabled) {
                disabledTracksIndexArray[trackIndex] = disabled;
                if (disabled) {
                    enabledTracksCount--;
                } else {
                    enabledTracksCount++;
                }
            }
        }
    }

    /**
     * Out-of-range indices, including -1 from indexOf, are reported as disabled.
     */
    boolean isTrackDisabled(int i) {
        if (i >= 0 && i < disabledTracksIndexArray.length) {
            return disabledTracksIndexArray[i];
        }
        return true;
    }

    /**
     * Returns false unless the current reason is 2. Returns true when there is no earlier manual
     * format to compare with; otherwise returns true only when the selected format differs from
     * previousFormat.
     */
    boolean resetTrackOnManualSelection(@Nullable Format previousFormat, int previousSelectionReason) {
        if (getSelectionReason() == 2) {
            if (previousFormat != null && previousSelectionReason == 2) {
                Format newFormat = getSelectedFormat();
                return !Util.areEqual(previousFormat, newFormat);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the first track that matches the requested format, or -1 with a warning, in which
     * case the constructor lets the algorithm choose.
     */
    private int findManuallySelectedTrack(AbrConfiguration cfg) {
        if (cfg.manualSelection == null) {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            Format format = getFormat(i);
            if (matches(cfg.manualSelection, format)) {
                return i;
            }
        }
        Log.w(TAG, "No format matches manual format selection: " + formatToString(cfg.manualSelection));
        return -1;
    }

    /**
     * Writes one log line per call with the reason, the buffer and load-control fill, the
     * bandwidth estimate, both switch thresholds, the selected index out of the track count, and
     * the selected format.
     */
    private void logFormatChange(long bufferedDurationUs) {
        final AbrConfiguration cfg = configurationWrapper.getAbrConfiguration();
        final BranovexLoadControl loadControl = configurationWrapper.getLoadControl();

        Log.i(TAG, StringUtils.format(Locale.ENGLISH,"Track selection [T: %s (%s)] [BT: %s] [BM: %s] [BE: %s] [SB: %s/%s] [I: %d/%d] [F: %s]",
                SdkConsts.selectionReasonToString(abrSelection.reason),
                abrSelection.reasonDescription,
                bufferTimesToString(bufferedDurationUs, loadControl),
                loadControlToString(loadControl),
                bitrateToString(abrSelection.bitrateEstimate, cfg),
                StringUtils.stringForTime(cfg.minDurationForQualityIncreaseUs, TimeUnit.MICROSECONDS),
                StringUtils.stringForTime(cfg.maxDurationForQualityDecreaseUs, TimeUnit.MICROSECONDS),
                abrSelection.index, tracks.length,
                formatToString(getSelectedFormat())
        ));
    }

    /**
     * Builds a selection over only the tracks that are neither blocklisted nor disabled at this
     * moment, plus filterMap, where filterMap.get(k) is the index in this selection of the copy's
     * track k. The copy is seeded with the current index translated through filterMap; that gives
     * -1 when the current track is itself filtered out, and the bandwidth algorithm then skips its
     * hysteresis.
     */
    private FilterInfo getFilterInfo(@NonNull VideoTrackSelection videoTrackSelection) {
        final List<Integer> filterMap = new ArrayList<>();
        final List<Integer> availableTrackList = new ArrayList<>();
        final long nowMs = SystemClock.elapsedRealtime();
        for (int i = 0; i < videoTrackSelection.length; i++) {
            if(!isBlacklisted(i, nowMs) && !isTrackDisabled(i)){
                filterMap.add(i);
                availableTrackList.add(videoTrackSelection.tracks[i]);
            }
        }

        final int[] availableTracks = new int[availableTrackList.size()];
        for (int i = 0; i < availableTracks.length; i++) {
            availableTracks[i] = availableTrackList.get(i);
        }
        // With no usable track both parts are null; callers then leave the algorithm on the
        // selection it had and keep the earlier index.
        if (availableTrackList.isEmpty()) {
            return new FilterInfo(null, null);
        }
        // Building the copy runs the full constructor, including choosing an algorithm and an
        // initial pick for it; the copy shares this configuration and the meter of this
        // selection's algorithm.
        VideoTrackSelection filteredTrackSelection = new VideoTrackSelection(videoTrackSelection.group, availableTracks, videoTrackSelection.configurationWrapper, videoTrackSelection.getBandwidthMeter());
        filteredTrackSelection.abrSelection = filteredTrackSelection.abrSelection.copyWithIndex(filterMap.indexOf(videoTrackSelection.abrSelection.index), filteredTrackSelection.abrSelection.reasonDescription);
        return new FilterInfo(filteredTrackSelection, filterMap);
    }

    /**
     * Pairs the reduced selection with its index map; both are null together when no track is
     * usable.
     */
    private static class FilterInfo {

        @Nullable
        private final VideoTrackSelection filteredTrackSelection;
        @Nullable
        private final List<Integer> filterMap;

        FilterInfo(@Nullable VideoTrackSelection filteredTrackSelection, @Nullable List<Integer> filterMap) {
            this.filteredTrackSelection = filteredTrackSelection;
            this.filterMap = filterMap;
        }

        @Nullable
        public VideoTrackSelection getFilteredTrackSelection() {
            return filteredTrackSelection;
        }

        @Nullable
        public List<Integer> getFilterMap() {
            return filterMap;
        }
    }

    /**
     * Result of one evaluation: track index, selection reason, text for logs and listeners, and
     * the effective bitrate estimate, which is negative when no measurement was used.
     */
    private static class AbrSelection {
        final int index;
        final int reason;
        final String reasonDescription;
        final long bitrateEstimate;

        private AbrSelection(int index, int reason, String reasonDescription, long bitrateEstimate) {
            this.index = index;
            this.reason = reason;
            this.reasonDescription = reasonDescription;
            this.bitrateEstimate = bitrateEstimate;
        }

        AbrSelection copyWithReason(int reason, String description) {
            return new AbrSelection(this.index, reason, description, this.bitrateEstimate);
        }

        AbrSelection copyWithIndex(int index, String description) {
            return new AbrSelection(index, this.reason, description, this.bitrateEstimate);
        }

    }

    /**
     * Common base for the algorithms. videoTrackSelection is the selection whose formats and
     * current index the algorithm reads; updateTrackSelection swaps in the filtered copy before
     * each evaluation, while the instance that created the algorithm still supplies
     * configurationWrapper.
     */
    private abstract class AbrAlgorithm {

        @NonNull
        VideoTrackSelection videoTrackSelection;

        AbrAlgorithm(@NonNull VideoTrackSelection videoTrackSelection) {
            this.videoTrackSelection = videoTrackSelection;
        }

        void updateTrackSelection(@NonNull VideoTrackSelection videoTrackSelection) {
            this.videoTrackSelection = videoTrackSelection;
        }

        /**
         * nowMs is Long.MIN_VALUE for the constructor's initial pick, and mediaChunkIterators is
         * null both from the constructor and from evaluateQueueSize.
         */
        abstract AbrSelection updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long nowMs, MediaChunkIterator[] mediaChunkIterators);

        /**
         * Asked during a download whether to abandon it; of the algorithms here, only
         * NetworkCommonAdaptation can return true.
         */
        abstract boolean abortDownload(long totalBytes, long downloadedBytes, long elapsedDownloadTimeMs);

        /**
         * Called if ABR is enabled
         *
         */
        void enable() {

        }

        /**
         * Called if ABR is disabled
         *
         */
        void disable() {

        }

        /**
         * Algorithms without their own meter return null, which the Factory then stores as its
         * shared meter.
         */
        @Nullable
        BandwidthMeter getBandwidthMeter() {
            return null;
        }

    }

    /**
     * Picks the highest bitrate that fits a fraction of the measured bandwidth, with buffer-based
     * hysteresis against switching up on a thin buffer or down on a full one.
     */
    private class NetworkBasedAdaptation extends AbrAlgorithm {

        @NonNull
        private final BandwidthMeter bandwidthMeter;

        /**
         * Meter choice, in order: the delegate already installed in the controller's bandwidth
         * meter wrapper, a passed ExoDefaultBandwidthMeter, or a new one whose initial estimate is
         * maxInitialBitrate. updateSelectedTrack compares against that initial value to tell that
         * no sample has been taken.
         */
        NetworkBasedAdaptation(@NonNull VideoTrackSelection videoTrackSelection, @Nullable BandwidthMeter bandwidthMeter) {
            super(videoTrackSelection);
            if (configurationWrapper.playerController != null && configurationWrapper.playerController.getBandwidthMeterWrapper().getDelegate() != null) {
                this.bandwidthMeter = configurationWrapper.playerController.getBandwidthMeterWrapper().getDelegate();
            } else if (bandwidthMeter instanceof ExoDefaultBandwidthMeter) {
                this.bandwidthMeter = bandwidthMeter;
            } else {
                this.bandwidthMeter = new ExoDefaultBandwidthMeter(
                        new DefaultBandwidthMeter.Builder(PlayerSDK.getContext())
                                .setSlidingWindowMaxWeight(configurationWrapper.getAbrConfiguration().percentileWeight)
                                .setInitialBitrateEstimate(configurationWrapper.getAbrConfiguration().maxInitialBitrate)
                                .build(), configurationWrapper.playerController, configurationWrapper.getAbrConfiguration().useCMSD);
            }

        }

        @Override
        @NonNull
        BandwidthMeter getBandwidthMeter() {
            return bandwidthMeter;
        }

        @Override
        public AbrSelection updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long nowMs, MediaChunkIterator[] mediaChunkIterators) {
            final int currentSelectedIndex = videoTrackSelection.abrSelection.index;

            AbrConfiguration cfg = videoTrackSelection.configurationWrapper.getAbrConfiguration();
            long bitrateEstimate = bandwidthMeter.getBitrateEstimate();
            // An estimate equal to maxInitialBitrate is taken as no measurement, and the full
            // value is used without the fraction. Example: an estimate of 4 Mbit/s with
            // bandwidthFraction 0.75 gives an effective 3 Mbit/s.
            boolean noBitrateEstimate = bitrateEstimate == cfg.maxInitialBitrate;
            long effectiveBitrate;
            if (noBitrateEstimate) {
                effectiveBitrate = cfg.maxInitialBitrate;
            } else {
                effectiveBitrate = (long) (bitrateEstimate * cfg.bandwidthFraction);
            }

            // Manual selection of start index
            if (noBitrateEstimate || cfg.keepInitialSelection) {
                // -1000 and -2000 request the lowest and the highest track, and a non-negative
                // value below the track count is used as an index as given. Any other value falls
                // through to bandwidth selection. These rules apply only before a real estimate exists, or
                // always with keepInitialSelection.
                if (cfg.initialTrackSelection == -1000) {
                    return new AbrSelection(videoTrackSelection.tracks.length - 1, 1, "Manual initial Lowest Quality", -1);
                } else if (cfg.initialTrackSelection == -2000) {
                    return new AbrSelection(0, 1, "Manual initial Highest Quality", -1);
                } else if (cfg.initialTrackSelection >= 0 && cfg.initialTrackSelection < videoTrackSelection.length) {
                    return new AbrSelection(cfg.initialTrackSelection, 1, "Manual initial Index " + cfg.initialTrackSelection, -1);
                }
            }

            int selected = 0;

            // Take speed into account
            final float playbackSpeed = configurationWrapper.getPlaybackSpeed();

            // find highest quality below effectiveBitrate
            for (int i = 0; i < videoTrackSelection.length; i++) {
                Format format = videoTrackSelection.getFormat(i);
                selected = i;
                if (Math.round(format.bitrate * playbackSpeed) <= effectiveBitrate) {
                    break;
                }
            }

            // Hysteresis applies only when there is a current track. Example: with
            // minDurationForQualityIncreaseUs at 10 s and 6 s buffered, the current track stays
            // even if a higher one fits; with maxDurationForQualityDecreaseUs at 25 s and 30 s
            // buffered, it stays even though bandwidth dropped.
            if (currentSelectedIndex >= 0) {
                Format currentFormat = videoTrackSelection.getFormat(currentSelectedIndex);
                Format selectedFormat = videoTrackSelection.getFormat(selected);

                // new rendition has a higher bitrate than the current one
                if (selectedFormat.bitrate > currentFormat.bitrate) {
                    if (bufferedDurationUs < cfg.minDurationForQualityIncreaseUs) {
                        // don't increase quality since there is too little buffer
                        return new AbrSelection(currentSelectedIndex, 3, "Unchanged because Buffer < Min-Duration-For-Quality-Increase", effectiveBitrate);
                    }
                } else if (selectedFormat.bitrate < currentFormat.bitrate) {
                    if (bufferedDurationUs >= cfg.maxDurationForQualityDecreaseUs) {
                        // don't decrease quality since there is enough buffer
                        return new AbrSelection(currentSelectedIndex, 3, "Unchanged because Buffer >= Max-Duration-For-Quality-Decrease", effectiveBitrate);
                    }
                }
            }

            // Without a measurement the result carries reason 1 and estimate -1, which listeners
            // receive as maxInitialBitrate.
            return new AbrSelection(selected, noBitrateEstimate ? 1 : 3, "Bandwidth Based", noBitrateEstimate ? -1 : effectiveBitrate);
        }

        @Override
        public boolean abortDownload(long totalBytes, long downloadedBytes, long elapsedDownloadTimeMs) {
            return false;
        }

        /**
         * Installs this meter as the wrapper's delegate while enabled, and disable clears it; a
         * meter that is itself the wrapper is left alone.
         */
        @Override
        public void enable() {
            if (!(bandwidthMeter instanceof BandwidthMeterWrapper)) {
                if (configurationWrapper.playerController != null) {
                    configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(bandwidthMeter);
                }
            }
        }

        @Override
        public void disable() {
            if (!(bandwidthMeter instanceof BandwidthMeterWrapper)) {
                if (configurationWrapper.playerController != null) {
                    configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(null);
                }
            }
        }
    }

    /**
     * Hands the decision to the CommonAbr library. Each evaluation fills a State with formats,
     * buffer, playback and timing data, and the library returns an index in its own order, lowest
     * bitrate first. It can also ask to abort mid-download and switch; that target is held in
     * abortIndex and handed out by the next updateSelectedTrack.
     */
    private class NetworkCommonAdaptation extends AbrAlgorithm {

        @Nullable
        private CommonAbr commonAbr;
        @NonNull
        private State state;
        @NonNull
        private final BranovexBandwidthMeter bandwidthMeter;
        /**
         * Length of the latest chunk seen through the iterators, kept between calls because
         * evaluateQueueSize passes no iterators.
         */
        long chunkLengthMs = 0;
        /**
         * Library index of a switch requested by abortDownload, or -1 when none is pending.
         */
        private long abortIndex = -1;

        /**
         * Unless a BranovexBandwidthMeter is passed in, a new meter is built whose progress
         * callback can cancel the running load. When abortDownload asks for a switch, the
         * renderer's stream stops loading and the next updateSelectedTrack returns the switch
         * target.
         */
        NetworkCommonAdaptation(@NonNull VideoTrackSelection videoTrackSelection, @Nullable BandwidthMeter bandwidthMeter) {
            super(videoTrackSelection);
            if (bandwidthMeter instanceof BranovexBandwidthMeter) {
                this.bandwidthMeter = (BranovexBandwidthMeter) bandwidthMeter;
            } else {
                this.bandwidthMeter = new BranovexBandwidthMeter.Builder()
                        .setDefaultBitrateEstimate(configurationWrapper.getAbrConfiguration().maxInitialBitrate)
                        .setEstimateFraction(configurationWrapper.getAbrConfiguration().bandwidthFraction)
                        .setPercentileWeight(configurationWrapper.getAbrConfiguration().percentileWeight)
                        .setPercentile(configurationWrapper.getAbrConfiguration().percentile)
                        .setBytesThreshold(configurationWrapper.getAbrConfiguration().bytesThreshold)
                        .setTimeThresholdMs(configurationWrapper.getAbrConfiguration().timeThresholdMs)
                        .setMinSampledBytes(configurationWrapper.getAbrConfiguration().minSampledBytes)
                        .setPlayerController(configurationWrapper.playerController)
                        .setDownloadProgressListener(new BranovexBandwidthMeter.DownloadProgressListener() {
                            @Override
                            public void onDownloadProgress(long elapsedMs, long downloadedBytes, long totalBytes) {
                                // Reads the outer selection's fields, so downloads under a manual
                                // selection are never cancelled, and asks its algorithm field,
                                // which may be a trick-play wrapper around this one. When that
                                // algorithm asks to abort, the renderer's stream cancels its load.
                                final AbrConfiguration abrConfiguration = configurationWrapper.getAbrConfiguration();
                                if (abrSelection.reason == 2 && abrConfiguration != null && abrConfiguration.manualSelection != null) {
                                    return;
                                }
                                if (algorithm.abortDownload(totalBytes, downloadedBytes, elapsedMs)) {
                                    if (configurationWrapper.renderer != null) {
                                        final SampleStream stream = configurationWrapper.renderer.getStream();
                                        if (stream != null) {
                                            stream.cancelLoading();
                                        }
                                    }
                                }

                            }
                        })
                        .useCMSD(configurationWrapper.getAbrConfiguration().useCMSD)
                        .build();

            }

            commonAbr = new CommonAbr();
            // Settings go to the library as strings, with durations converted from microseconds to
            // milliseconds; some tuning values are fixed here and the others come from the ABR
            // configuration.
            Configuration config = new Configuration();
            config.put("minDurationQualityIncreaseMs", String.valueOf(TimeUtils.us2ms(configurationWrapper.getAbrConfiguration().minDurationForQualityIncreaseUs)));
            config.put("maxDurationQualityDecreaseMs", String.valueOf(TimeUtils.us2ms(configurationWrapper.getAbrConfiguration().maxDurationForQualityDecreaseUs)));
            config.put("abortedDownloadPenalty", "0.2");
            config.put("abortedDownloadRecovery", "0.05");
            config.put("bufferDegradationPenalty", String.valueOf(configurationWrapper.getAbrConfiguration().degradationPenalty));
            config.put("bufferDegradationRecovery", String.valueOf(configurationWrapper.getAbrConfiguration().degradationRecovery));
            config.put("bufferDegradationSampleSize", String.valueOf(configurationWrapper.getAbrConfiguration().minDegradationSamples));
            config.put("bufferDegregationSlope", "-0.05");
            config.put("bandwidthFractionWhenBelowMinDuration", "1.0");
            config.put("permitMultipleAborts", "false");
            // If creation fails, commonAbr stays null and every evaluation returns track 0 with
            // reason 0.
            boolean ok = commonAbr.create("NBA", config);
            if (!ok) {
                Log.e(TAG, "Can't create common NBA algorithm, the ABR will not work");
                commonAbr = null;
            }

        }

        @Override
        @NonNull
        BandwidthMeter getBandwidthMeter() {
            return bandwidthMeter;
        }

        @Override
        public AbrSelection updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long nowMs, MediaChunkIterator[] mediaChunkIterators) {
            // The state is rebuilt on every call with the current formats. The current index,
            // switch count and buffer size carry over, and the new state is published under this
            // object's lock, which abortDownload also holds.
            final State newState = new State();
            // Formats are added from the last track to the first, so library index k is track
            // length - 1 - k.
            for (int i = videoTrackSelection.length - 1; i >= 0; i--) {
                newState.addFormat(toCommonAbrFormat(videoTrackSelection.getFormat(i)));
            }
            synchronized (this) {
                if (state != null) {
                    newState.setCurrentBitrateIdx(state.getCurrentBitrateIdx());
                    newState.setQualitySwitchCount(state.getQualitySwitchCount());
                    newState.setCurrentBufferSizeMs(state.getCurrentBufferSizeMs());
                }
                state = newState;
            }

            if (commonAbr == null) {
                // Just select the first track
                return new AbrSelection(0, 0, "No C-ABR library loaded", -1);
            }

            final BitrateInfo estimateBitrateInfo = bandwidthMeter.getEstimateBitrateInfo();
            // Before the meter has a real sample, or with keepInitialSelection,
            // initialTrackSelection decides, and the library index is set to match so later
            // evaluations start from it. Example with 4 tracks: a value of 1 sets library index 2,
            // which fromCommonAbrIndex turns back into track 1; a value of 7 is out of range and
            // falls to library index 0, the lowest track. Other negative values fall through to a
            // normal evaluation.
            if (estimateBitrateInfo.getIsDefault() || configurationWrapper.getAbrConfiguration().keepInitialSelection) {
                synchronized (this) {
                    // Manual selection of start index
                    final int initialTrackSelection = configurationWrapper.getAbrConfiguration().initialTrackSelection;
                    if (initialTrackSelection == -1000) {
                        state.setCurrentBitrateIdx(0);
                        return new AbrSelection(videoTrackSelection.tracks.length - 1, 1, "Manual initial Lowest Quality", -1);
                    } else if (initialTrackSelection == -2000) {
                        state.setCurrentBitrateIdx(videoTrackSelection.tracks.length - 1);
                        return new AbrSelection(0, 1, "Manual initial Highest Quality", -1);
                    } else if (initialTrackSelection >= 0) {
                        if (initialTrackSelection < videoTrackSelection.tracks.length) {
                            // We have to convert the index
                            state.setCurrentBitrateIdx(videoTrackSelection.tracks.length - 1 - initialTrackSelection);
                        } else {
                            Log.w(TAG, "Can not translate initial track selection " + initialTrackSelection + " to valid format. Using index 0 for internal selection");
                            state.setCurrentBitrateIdx(0);
                        }
                        return new AbrSelection(fromCommonAbrIndex(state.getCurrentBitrateIdx()), 1, "Manual initial Index " + initialTrackSelection, -1);
                    }
                }
            }

            long bitrateEstimate = bandwidthMeter.getBitrateEstimate();
            // A switch requested by abortDownload takes precedence over a new evaluation. It is
            // consumed once and reported with reason SELECTION_REASON_ABORT.
            if (abortIndex >= 0) {
                synchronized (this) {
                    final long evaluatedIndex = abortIndex;
                    // A switch to a different index counts as a quality switch, and the old index
                    // is recorded as the previous one.
                    if (evaluatedIndex != state.getCurrentBitrateIdx()) {
                        state.setQualitySwitchCount(state.getQualitySwitchCount() + 1);
                    }
                    state.setPreviousBitrateIdx(state.getCurrentBitrateIdx());
                    state.setCurrentBitrateIdx((int) evaluatedIndex);
                    abortIndex = -1;
                    return new AbrSelection(fromCommonAbrIndex(evaluatedIndex), SdkConsts.SELECTION_REASON_ABORT, "C-ABR " + state.getTriggerReason(), bitrateEstimate);
                }
            }

            // The first iterator that has a next chunk with valid times sets chunkLengthMs.
            // Example: a chunk from 2,000,000 to 6,000,000 us gives 4000 ms.
            if (mediaChunkIterators != null) {
                for (MediaChunkIterator mediaChunkIterator : mediaChunkIterators) {
                    if (mediaChunkIterator != null && mediaChunkIterator.next()) {
                        final long startTimeUs = mediaChunkIterator.getChunkStartTimeUs();
                        final long endTimeUS = mediaChunkIterator.getChunkEndTimeUs();
                        if (startTimeUs >= 0 && endTimeUS >= 0) {
                            chunkLengthMs = (endTimeUS - startTimeUs) / 1000;
                            break;
                        }

                    }
                }
            }
            synchronized (this) {
                // set state data
                boolean isSeeking = false;
                long seekRangeEndMs = 0;
                boolean isBuffering = false;
                boolean isPlaying = true;
                // Without a controller the state assumes not seeking, not buffering and playing,
                // with a seek range end of 0.
                PlayerController pc = configurationWrapper.playerController;
                if (pc != null) {
                    isSeeking = pc.isSeeking();
                    seekRangeEndMs = TimeUtils.us2ms(pc.getSeekRangeEndUs());
                    isBuffering = pc.getPlayerState() == PlayerController.State.Buffering;
                    // Both Pausing and Playing count as playing here; other player states do not.
                    isPlaying = pc.getPlayerState() == PlayerController.State.Pausing || pc.getPlayerState() == PlayerController.State.Playing;
                }
                state.setIsSeeking(isSeeking);
                state.setPlaybackSpeed(configurationWrapper.getPlaybackSpeed());
                state.setMaxBufferSizeMs(configurationWrapper.getBufferConfiguration().highMediaTimeMs);
                state.setSeekRangeEndMs(seekRangeEndMs);
                state.setSafeBufferSizeMs(TimeUtils.us2ms(configurationWrapper.getAbrConfiguration().safeBufferSizeUs));
                state.setChunkLengthMs(chunkLengthMs);
                state.setDownloadTimeFactor(configurationWrapper.getAbrConfiguration().downloadTimeFactor);
                state.setNowMs(nowMs);
                // The buffer size from the previous evaluation becomes lastBufferSizeMs before the
                // new one is written below.
                state.setLastBufferSizeMs(state.getCurrentBufferSizeMs());
                state.setIsPlaying(isPlaying);
                if (pc != null) {
                    state.setPlayheadMs(TimeUtils.us2ms(pc.getPosition()));
                } else {
                    // No playerController, we use the last input
                    state.setPlayheadMs(TimeUtils.us2ms(playbackPositionUs));
                }
                if (isBuffering) {
                    // While buffering, report an empty buffer
                    state.setCurrentBufferSizeMs(0);
                } else {
                    state.setCurrentBufferSizeMs(TimeUtils.us2ms(bufferedDurationUs));
                }
                state.setLastSegmentDownloadMs(bandwidthMeter.getLastSegmentDownloadMs());
                // The library runs inside the lock, so abortDownload cannot change the state
                // during the evaluation.
                long evaluatedIndex = commonAbr.evaluate(state, bandwidthMeter.getCommonABRBandwidthMeter());
                // reset the aborted activity
                if (mediaChunkIterators == null) {
                    // No chunk iterators, e.g. when called from evaluateQueueSize
                    state.setEvaluationCounter(0);
                }
                // The aborted download count is cleared after every evaluation, and the evaluation
                // counter only on calls without iterators.
                state.setAbortedDownloadCount(0);

                if (evaluatedIndex != state.getCurrentBitrateIdx()) {
                    state.setQualitySwitchCount(state.getQualitySwitchCount() + 1);
                }
                state.setPreviousBitrateIdx(state.getCurrentBitrateIdx());
                state.setCurrentBitrateIdx((int) evaluatedIndex);

                // Reason 1 with estimate -1 while the meter still reports its default; otherwise
                // reason 3 with the measured estimate.
                return new AbrSelection(fromCommonAbrIndex(evaluatedIndex), estimateBitrateInfo.getIsDefault() ? 1 : 3, "C-ABR " + state.getTriggerReason(), estimateBitrateInfo.getIsDefault() ? -1 : bitrateEstimate);
            }


        }

        /**
         * Called from the meter's progress listener during a download. It refreshes the state with
         * the controller's buffer and position and asks the library whether to abort. A switch
         * with a trigger reason stores the target in abortIndex and returns true, and any other
         * outcome clears abortIndex. The current library index is not changed here; that happens
         * when updateSelectedTrack uses abortIndex.
         */
        @Override
        public boolean abortDownload(long totalBytes, long downloadedBytes, long elapsedDownloadTimeMs) {
            long bufferSizeUs = 0;
            if (configurationWrapper.playerController != null) {
                // Ask the player for the buffered duration
                bufferSizeUs = configurationWrapper.playerController.getBufferSizeTime();
                // A negative buffer size from the controller is not a usable figure, so no abort
                // is considered.
                if (bufferSizeUs < 0) {
                    return false;
                }
            }
            synchronized (this) {
                boolean isSeeking = false;
                long seekRangeEndMs = 0;
                if (configurationWrapper.playerController != null) {
                    isSeeking = configurationWrapper.playerController.isSeeking();
                    seekRangeEndMs = configurationWrapper.playerController.getSeekRangeEndUs() / 1000;
                }
                state.setIsSeeking(isSeeking);
                state.setPlaybackSpeed(configurationWrapper.getPlaybackSpeed());
                state.setMaxBufferSizeMs(configurationWrapper.getBufferConfiguration().highMediaTimeMs);
                state.setSeekRangeEndMs(seekRangeEndMs);
                state.setSafeBufferSizeMs(TimeUtils.us2ms(configurationWrapper.getAbrConfiguration().safeBufferSizeUs));
                state.setChunkLengthMs(chunkLengthMs);
                state.setDownloadTimeFactor(configurationWrapper.getAbrConfiguration().downloadTimeFactor);
                long nowMs = SystemClock.elapsedRealtime();
                state.setNowMs(nowMs);
                state.setLastBufferSizeMs(state.getCurrentBufferSizeMs());
                // Without a controller, the playhead and buffer size keep the values from the last
                // evaluation.
                if (configurationWrapper.playerController != null) {
                    state.setPlayheadMs(TimeUtils.us2ms(configurationWrapper.playerController.getPosition()));
                    state.setCurrentBufferSizeMs(TimeUtils.us2ms(bufferSizeUs));
                }
                state.setLastSegmentDownloadMs(bandwidthMeter.getLastSegmentDownloadMs());

                int currentBitrate = state.getCurrentBitrateIdx();
                long evaluatedIndex = currentBitrate;
                // With no library the index stays at the current one, so no abort is requested.
                if (commonAbr != null) {
                    evaluatedIndex = commonAbr.abortDownload(state, bandwidthMeter.getCommonABRBandwidthMeter(), totalBytes, downloadedBytes, elapsedDownloadTimeMs);
                }
                String reason = state.getTriggerReason();

                // Only abort if we got a trigger reason
                if (evaluatedIndex != currentBitrate && reason != null) {
                    Log.w(TAG, "Abort download with trigger " + reason + " buffer " + state.getCurrentBufferSizeMs() + " local " + bufferSizeUs + " Estimate: " + StringUtils.stringForBitrate(bandwidthMeter.getEstimateBps()));
                    abortIndex = evaluatedIndex;
                    return true;
                } else if (evaluatedIndex != currentBitrate && reason == null) {
                    Log.w(TAG, "Ignoring abort request without a trigger reason. The abort wanted to switch from " + currentBitrate + " to " + evaluatedIndex);
                }
                abortIndex = -1;
                return false;
            }

        }

        @Override
        public void enable() {
            if (configurationWrapper.playerController != null) {
                configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(bandwidthMeter);
            }
        }

        @Override
        public void disable() {
            if (configurationWrapper.playerController != null) {
                configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(null);
            }
        }

        /**
         * Only bitrate, width and height are passed to the library.
         */
        @NonNull
        private com.branovex.abr.gen.Format toCommonAbrFormat(@NonNull Format format) {
            com.branovex.abr.gen.Format commonAbrFormat = new com.branovex.abr.gen.Format();
            commonAbrFormat.setBitrate(format.bitrate);
            commonAbrFormat.setHeight(format.height);
            commonAbrFormat.setWidth(format.width);
            return commonAbrFormat;
        }

        /**
         * Converts a library index back to a track index. Example with 4 tracks: library 0 gives
         * track 3 and library 3 gives track 0. A negative index falls back to track length - 1,
         * and an index at or past length to track 0.
         */
        private int fromCommonAbrIndex(long index) {
            if (index < 0) {
                Log.w(TAG, "Can not translate index " + index + " to format. Using highest quality index " + (videoTrackSelection.length - 1));
                return videoTrackSelection.length - 1;
            }
            if (index >= videoTrackSelection.length) {
                Log.w(TAG, "Can not translate index " + index + " to format. Using lowest quality index 0");
                return 0;
            }
            return videoTrackSelection.length - 1 - (int) index;
        }
    }

    /**
     * Wraps the configured algorithm while the player is in trick-play mode. A target track, a
     * zero cap or an unlimited cap gives one fixed selection; any other cap chooses the initial
     * track from the cap and leaves later choices to the wrapped algorithm.
     */
    private class TrickPlayAdaptation extends AbrAlgorithm {
        private AbrAlgorithm delegate;
        private AbrSelection abrSelection;
        private final TrickplayConfiguration trickplayConfiguration;
        @NonNull
        private final BandwidthMeter delegateBandwidthMeter;

        TrickPlayAdaptation(@NonNull VideoTrackSelection videoTrackSelection, @NonNull TrickplayConfiguration trickplayConfiguration, @NonNull AbrAlgorithm delegate) {
            super(videoTrackSelection);
            this.trickplayConfiguration = trickplayConfiguration;
            if (trickplayConfiguration.maxTrackBitrate == 0 || trickplayConfiguration.maxTrackBitrate == Integer.MAX_VALUE || trickplayConfiguration.trickplayTrack != null) {
                // Use no adaptive algorithm
                this.delegate = null;
            } else {
                this.delegate = delegate;
            }
            // The meter comes from the wrapped algorithm even when that algorithm is not used for
            // selection, so the Factory keeps sharing the same meter.
            this.delegateBandwidthMeter = delegate.getBandwidthMeter();
        }

        /**
         * A requested trick-play track is looked up with matches; if none is given or found, the
         * cap decides. Example with 5, 3 and 1 Mbit/s tracks: a cap of 4 Mbit/s picks index 1, 2
         * Mbit/s picks index 2, and 500 kbit/s fits nothing and keeps the lowest, index 2. The
         * result is cached for later calls.
         */
        AbrSelection selectInitialTrack() {
            int i = -1;
            final int length = videoTrackSelection.length();
            if (trickplayConfiguration.trickplayTrack != null) {
                Format trackFmt = trickplayConfiguration.trickplayTrack.getFormat();
                // Find the requested track in our selection
                for (int j = 0; j < length; j++) {
                    Format fmt = videoTrackSelection.getFormat(j);
                    if (matches(trackFmt, fmt)) {
                        i = j;
                        break;
                    }
                }
            }
            // still -1 means no specific track request or the track has not been found in the selection
            if (i == -1) {
                // Select
                if (trickplayConfiguration.maxTrackBitrate == 0) {
                    // Use lowest quality
                    i = length - 1;
                } else if (trickplayConfiguration.maxTrackBitrate == Integer.MAX_VALUE) {
                    // Use highest quality
                    i = 0;
                } else {
                    // Use lowest quality
                    i = length - 1;
                    for (int j = 0; j < length; j++) {
                        Format fmt = videoTrackSelection.getFormat(j);
                        if (fmt.bitrate <= trickplayConfiguration.maxTrackBitrate) {
                            i = j;
                            break;
                        }
                    }
                }
            }

            abrSelection = new AbrSelection(i, 4, "Trickplay selection", -1);
            return abrSelection;
        }

        @Override
        AbrSelection updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long nowMs, MediaChunkIterator[] mediaChunkIterators) {
            // Without a wrapped algorithm the cached selection is returned unchanged; it is
            // computed only if it was never set.
            if (delegate == null) {
                if (abrSelection == null) {
                    abrSelection = selectInitialTrack();
                }
                return abrSelection;
            }
            return delegate.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, nowMs, mediaChunkIterators);
        }

        @Override
        boolean abortDownload(long totalBytes, long downloadedBytes, long elapsedDownloadTimeMs) {
            // Aborts, enable and disable reach the wrapped algorithm only when it is in use for
            // selection.
            if (delegate != null) {
                return delegate.abortDownload(totalBytes, downloadedBytes, elapsedDownloadTimeMs);
            }
            return false;
        }

        @Override
        void enable() {
            if (delegate != null) {
                delegate.enable();
            }
        }

        @Override
        void disable() {
            if (delegate != null) {
                delegate.disable();
            }
        }

        @NonNull
        @Override
        BandwidthMeter getBandwidthMeter() {
            return delegateBandwidthMeter;
        }
    }

    /**
     * Alternates between the lowest-bitrate track and track 0 on every call: length - 1, 0, length
     * - 1, 0, and so on.
     */
    private class FlipAdaptation extends AbrAlgorithm {
        int last = -1;

        FlipAdaptation(@NonNull VideoTrackSelection videoTrackSelection) {
            super(videoTrackSelection);
        }

        @Override
        public AbrSelection updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long nowMs, MediaChunkIterator[] mediaChunkIterators) {
            // A stored index out of range for the current selection also restarts at the lowest
            // track; with a single track both branches give 0.
            if (last == -1 || last == 0 || last >= videoTrackSelection.length) {
                last = videoTrackSelection.length - 1;
            } else {
                last = 0;
            }
            return new AbrSelection(last, 3, "Flip", 0L);
        }

        @Override
        public boolean abortDownload(long totalBytes, long downloadedBytes, long elapsedDownloadTimeMs) {
            return false;
        }
    }

    /**
     * Steps one track up in bitrate per call and wraps around: with 3 tracks the sequence is 2, 1,
     * 0, 2, 1, 0.
     */
    private class IteratingAdaptation extends AbrAlgorithm {
        int last = -1;

        IteratingAdaptation(@NonNull VideoTrackSelection videoTrackSelection) {
            super(videoTrackSelection);
        }

        @Override
        public AbrSelection updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long nowMs, MediaChunkIterator[] mediaChunkIterators) {
            // The first call goes from -1 to -2, which is below 0 and starts at the last track.
            last--;
            if (last < 0 || last >= videoTrackSelection.tracks.length) {
                last = videoTrackSelection.tracks.length - 1;
            }
            return new AbrSelection(last, 3, "Iterating", 0L);
        }

        @Override
        public boolean abortDownload(long totalBytes, long downloadedBytes, long elapsedDownloadTimeMs) {
            return false;
        }
    }

    /**
     * Two formats match when width, height, bitrate, codecs and frame rate are all equal; other
     * fields are ignored, and frame rates must be exactly equal floats.
     */
    static boolean matches(Format f1, Format f2) {
        return f1.width == f2.width
                && f1.height == f2.height
                && f1.bitrate == f2.bitrate
                && Util.areEqual(f1.codecs, f2.codecs)
                && f1.frameRate == f2.frameRate;
    }

    /**
     * Returns the active algorithm's meter, or null for algorithms without one.
     */
    @Nullable
    private BandwidthMeter getBandwidthMeter() {
        return algorithm.getBandwidthMeter();
    }

    /**
     * Current buffer and, when a load control is present, its minimum and maximum buffer, each as
     * a readable time.
     */
    @NonNull
    private static String bufferTimesToString(long bufferedDurationUs, @Nullable BranovexLoadControl loadControl) {
        if (loadControl != null) {
            return String.format("C:%s|Min:%s|Max:%s",
                    StringUtils.stringForTime(bufferedDurationUs, TimeUnit.MICROSECONDS),
                    StringUtils.stringForTime(loadControl.getMinBufferUs(), TimeUnit.MICROSECONDS),
                    StringUtils.stringForTime(loadControl.getMaxBufferUs(), TimeUnit.MICROSECONDS)
            );
        } else {
            return String.format("C:%s", StringUtils.stringForTime(bufferedDurationUs, TimeUnit.MICROSECONDS));
        }
    }

    @NonNull
    private static String loadControlToString(BranovexLoadControl loadControl) {
        String formattedString = null;
        if (loadControl != null && loadControl.getAllocator() != null) {
            int targetBufferSize = loadControl.getTargetBufferSize();
            // Share of the target buffer already allocated. Example: 5 MB allocated of a 10 MB
            // target gives 50.00%.
            double bufferPercent = (double) loadControl.getAllocator().getTotalBytesAllocated() / targetBufferSize * 100;
            formattedString = StringUtils.format(Locale.ENGLISH, "%.2f%% C:%s|T:%s",
                    bufferPercent,
                    StringUtils.stringForComputerSize(loadControl.getAllocator().getTotalBytesAllocated()),
                    StringUtils.stringForComputerSize(targetBufferSize)
            );

        }
        return formattedString != null ? formattedString : "";
    }

    /**
     * A null format prints Format{null}, and a null formatting result becomes an empty string.
     */
    private static String formatToString(Format format) {
        if (format == null) {
            return "Format{null}";
        }
        String formattedString = StringUtils.format(Locale.ENGLISH, "%dx%d @ %s %s %.2f fps",
                format.width,
                format.height,
                StringUtils.stringForBitrate(format.bitrate),
                format.codecs,
                format.frameRate
        );
        return formattedString != null ? formattedString : "";
    }

    /**
     * Negative estimates print maxInitialBitrate marked as Initial. Otherwise the first figure is
     * the estimate times (2 - bandwidthFraction), followed by the estimate itself as Effective.
     * Example: 3 Mbit/s with fraction 0.75 prints 3.75 Mbit/s first, then 3 Mbit/s.
     */
    private static String bitrateToString(long bitrateEstimate, AbrConfiguration cfg) {
        String lastBitrate = "UNKNOWN";
        if (bitrateEstimate < 0) {
            lastBitrate = StringUtils.stringForBitrate(cfg.maxInitialBitrate) + " (Initial)";
        } else {
            String formattedString = StringUtils.format(Locale.ENGLISH, "%s (Effective: %s Fraction: %.2f)",
                    StringUtils.stringForBitrate((long) (bitrateEstimate * (1 + (1 - cfg.bandwidthFraction)))),
                    StringUtils.stringForBitrate(bitrateEstimate),
                    cfg.bandwidthFraction
            );
            if (formattedString != null) {
                lastBitrate = formattedString;
            }
        }
        return lastBitrate;
    }

    /**
     * Single point of access to configuration. With a player controller every getter reads the
     * controller on each call, so changes take effect at the next evaluation, and the local fields
     * stay null. Without one, default load control, ABR and buffer configurations are built once,
     * speed is 1.0, and trick play is off.
     */
    private static class ConfigurationWrapper {
        @Nullable
        private final PlayerController playerController;
        @Nullable
        private final Renderer renderer;
        @Nullable
        private final BranovexLoadControl loadControl;
        @Nullable
        private final AbrConfiguration abrConfiguration;
        @Nullable
        private final BufferConfiguration bufferConfiguration;

        private ConfigurationWrapper(@Nullable PlayerController playerController, @Nullable Renderer renderer) {
            this.playerController = playerController;
            this.renderer = renderer;
            if (this.playerController == null) {
                loadControl = new BranovexLoadControl(new BufferConfiguration());
                abrConfiguration = new AbrConfiguration.Builder().get();
                bufferConfiguration = new BufferConfiguration.Builder().get();
            } else {
                loadControl = null;
                abrConfiguration = null;
                bufferConfiguration = null;
            }
        }

        BranovexLoadControl getLoadControl() {
            return playerController != null ? playerController.getLoadControl() : loadControl;
        }

        AbrConfiguration getAbrConfiguration() {
            return playerController != null ? playerController.getAbrConfiguration() : abrConfiguration;
        }

        BufferConfiguration getBufferConfiguration() {
            return playerController != null ? playerController.getBufferConfiguration() : bufferConfiguration;
        }

        /**
         * Trick play applies only while the controller reports trick-play mode, and it is read
         * only when a selection is constructed.
         */
        TrickplayConfiguration getTrickplayConfiguration() {
            if (playerController == null) {
                return null;
            } else {
                return playerController.isTrickplayMode() ? playerController.getTrickplayConfiguration() : null;
            }
        }

        float getPlaybackSpeed() {
            return playerController != null ? playerController.getSpeed() : 1.0f;
        }

    }

    /**
     * Creates VideoTrackSelection instances for ExoPlayer and keeps the meter used by the last
     * one, so each new selection reuses it.
     */
    public static final class Factory implements TrackSelection.Factory {

        @NonNull
        private final ConfigurationWrapper configurationWrapper;
        @Nullable
        private BandwidthMeter bandwidthMeter;

        Factory() {
            this(null, null);
        }

        Factory(@Nullable PlayerController playerController, @Nullable Renderer renderer) {
            this.configurationWrapper = new ConfigurationWrapper(playerController, renderer);
        }

        /**
         * Drops the shared meter and the controller's delegate, so the next selection receives or
         * builds a fresh one.
         */
        public void resetBandwidthMeter() {
            if (configurationWrapper.playerController != null) {
                configurationWrapper.playerController.getBandwidthMeterWrapper().setDelegate(null);
            }
            bandwidthMeter = null;
        }

        @Override
        public VideoTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return createTrackSelection(group, null, tracks);
        }

        /**
         * ExoPlayer's helper builds selections for the definitions, and the callback turns the
         * ones it treats as adaptive into VideoTrackSelection instances using the meter passed
         * here.
         */
        @Override
        public TrackSelection[] createTrackSelections(TrackSelection.Definition[] definitions, BandwidthMeter bandwidthMeter) {
            return TrackSelectionUtil.createTrackSelectionsForDefinitions(
                    definitions,
                    new TrackSelectionUtil.AdaptiveTrackSelectionFactory() {
                        @Override
                        public TrackSelection createAdaptiveTrackSelection(TrackSelection.Definition definition) {
                            return createTrackSelection(definition.group, bandwidthMeter, definition.tracks);
                        }
                    });
        }

        /**
         * A non-null meter replaces the stored one, and a null meter reuses it. Afterwards the
         * meter the new selection actually uses is stored; it can differ from the one passed in
         * when an algorithm builds its own.
         */
        private VideoTrackSelection createTrackSelection(TrackGroup group, BandwidthMeter bandwidthMeter, int... tracks) {
            if (bandwidthMeter != null) {
                this.bandwidthMeter = bandwidthMeter;
            }
            VideoTrackSelection videoTrackSelection = new VideoTrackSelection(group, tracks, configurationWrapper, this.bandwidthMeter);
            this.bandwidthMeter = videoTrackSelection.getBandwidthMeter();
            return videoTrackSelection;
        }
    }
}
