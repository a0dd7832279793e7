// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays several sources side by side (content plus side-loaded subtitles): the timeline is the
 * first source's, each period's track groups are those of all the sources' periods in order.
 */
public final class MergingMediaSource extends BaseMediaSource {

    private final MediaSource[] mediaSources;
    private final Timeline[] timelines;
    private final MediaSourceCaller[] childCallers;

    public MergingMediaSource(MediaSource... mediaSources) {
        if (mediaSources.length == 0) {
            throw new IllegalArgumentException("No sources to merge");
        }
        this.mediaSources = mediaSources;
        this.timelines = new Timeline[mediaSources.length];
        this.childCallers = new MediaSourceCaller[mediaSources.length];
    }

    @Override
    @Nullable
    public Object getTag() {
        return mediaSources[0].getTag();
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        for (int i = 0; i < mediaSources.length; i++) {
            final int index = i;
            childCallers[i] = (source, timeline) -> onChildSourceInfoRefreshed(index, timeline);
            mediaSources[i].prepareSource(childCallers[i], mediaTransferListener);
        }
    }

    private void onChildSourceInfoRefreshed(int index, Timeline timeline) {
        timelines[index] = timeline;
        for (Timeline t : timelines) {
            if (t == null) {
                return;
            }
        }
        refreshSourceInfo(timelines[0]);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        for (MediaSource source : mediaSources) {
            source.maybeThrowSourceInfoRefreshError();
        }
    }

    @Override
    public long getLiveEdge(boolean applyOffset) {
        return mediaSources[0].getLiveEdge(applyOffset);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        int periodIndex = timelines[0].getIndexOfPeriod(id.periodUid);
        MediaPeriod[] periods = new MediaPeriod[mediaSources.length];
        for (int i = 0; i < mediaSources.length; i++) {
            // A child with fewer periods is mapped to its last period here; ExoPlayer instead
            // stops the merge with an IllegalMergeException, thrown from
            // maybeThrowSourceInfoRefreshError, when the children's period counts differ.
            int childIndex = Math.max(0,
                    Math.min(periodIndex, timelines[i].getPeriodCount() - 1));
            MediaPeriodId childId = id.copyWithPeriodUid(timelines[i].getUidOfPeriod(childIndex));
            periods[i] = mediaSources[i].createPeriod(childId, allocator, startPositionUs);
        }
        return new MergingMediaPeriod(periods);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        MergingMediaPeriod merging = (MergingMediaPeriod) mediaPeriod;
        for (int i = 0; i < mediaSources.length; i++) {
            mediaSources[i].releasePeriod(merging.periods[i]);
        }
    }

    @Override
    protected void releaseSourceInternal() {
        for (int i = 0; i < mediaSources.length; i++) {
            if (childCallers[i] != null) {
                mediaSources[i].releaseSource(childCallers[i]);
                childCallers[i] = null;
            }
            timelines[i] = null;
        }
    }

    /** The periods of all merged sources, prepared together. */
    static final class MergingMediaPeriod implements MediaPeriod, MediaPeriod.Callback {

        final MediaPeriod[] periods;
        private final TrackGroupArray[] childGroups;
        @Nullable private Callback callback;
        private int pendingPreparations;
        private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;

        MergingMediaPeriod(MediaPeriod[] periods) {
            this.periods = periods;
            this.childGroups = new TrackGroupArray[periods.length];
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            this.callback = callback;
            pendingPreparations = periods.length;
            for (MediaPeriod period : periods) {
                period.prepare(this, positionUs);
            }
        }

        @Override
        public void onPrepared(MediaPeriod preparedPeriod) {
            if (--pendingPreparations > 0) {
                return;
            }
            List<TrackGroup> groups = new ArrayList<>();
            for (int i = 0; i < periods.length; i++) {
                childGroups[i] = periods[i].getTrackGroups();
                for (int j = 0; j < childGroups[i].length; j++) {
                    groups.add(childGroups[i].get(j));
                }
            }
            trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            if (callback != null) {
                callback.onPrepared(this);
            }
        }

        @Override
        public void onContinueLoadingRequested(MediaPeriod source) {
            if (callback != null) {
                callback.onContinueLoadingRequested(this);
            }
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            for (MediaPeriod period : periods) {
                period.maybeThrowPrepareError();
            }
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return trackGroups;
        }

        @Override
        public long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags,
                SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
            int[] owner = new int[selections.length];
            for (int i = 0; i < selections.length; i++) {
                // The owner is found by the selected format and falls back to the first child,
                // index 0; ExoPlayer matches the selection's track group against each child's
                // track groups instead.
                owner[i] = selections[i] != null ? ownerOf(selections[i]) : C.INDEX_UNSET;
            }
            long resultUs = positionUs;
            for (int p = 0; p < periods.length; p++) {
                TrackSelection[] childSelections = new TrackSelection[selections.length];
                SampleStream[] childStreams = new SampleStream[selections.length];
                boolean[] childReset = new boolean[selections.length];
                for (int i = 0; i < selections.length; i++) {
                    if (owner[i] == p) {
                        childSelections[i] = selections[i];
                        childStreams[i] = streams[i];
                    }
                }
                long childUs = periods[p].selectTracks(childSelections, mayRetainStreamFlags,
                        childStreams, childReset, positionUs);
                // Only the first child's position is kept and the others' results are ignored;
                // ExoPlayer throws an IllegalStateException when another child is enabled at a
                // different position.
                if (p == 0) {
                    resultUs = childUs;
                }
                for (int i = 0; i < selections.length; i++) {
                    if (owner[i] == p) {
                        streams[i] = childStreams[i];
                        streamResetFlags[i] = childReset[i];
                    }
                }
            }
            for (int i = 0; i < selections.length; i++) {
                if (owner[i] == C.INDEX_UNSET) {
                    streams[i] = null;
                }
            }
            return resultUs;
        }

        /** The index of the period whose track groups hold the selection's format. */
        private int ownerOf(TrackSelection selection) {
            Format format = selection.getSelectedFormat();
            for (int p = 0; p < childGroups.length; p++) {
                TrackGroupArray groups = childGroups[p];
                for (int g = 0; groups != null && g < groups.length; g++) {
                    if (groups.get(g).indexOf(format) != C.INDEX_UNSET) {
                        return p;
                    }
                }
            }
            for (int p = 0; p < childGroups.length; p++) {
                TrackGroupArray groups = childGroups[p];
                for (int g = 0; groups != null && g < groups.length; g++) {
                    TrackGroup group = groups.get(g);
                    for (int f = 0; f < group.length; f++) {
                        if (group.getFormat(f).equals(format)) {
                            return p;
                        }
                    }
                }
            }
            return 0;
        }

        @Override
        public void discardBuffer(long positionUs, boolean toKeyframe) {
            for (MediaPeriod period : periods) {
                period.discardBuffer(positionUs, toKeyframe);
            }
        }

        @Override
        public long readDiscontinuity() {
            long discontinuityUs = periods[0].readDiscontinuity();
            for (int i = 1; i < periods.length; i++) {
                // Discontinuities of the other children are dropped, and those children are not
                // moved to the first child's new position; ExoPlayer throws when another child
                // reports one, and seeks the enabled children to the new position.
                periods[i].readDiscontinuity();
            }
            return discontinuityUs;
        }

        @Override
        public long seekToUs(long positionUs) {
            long resultUs = periods[0].seekToUs(positionUs);
            for (int i = 1; i < periods.length; i++) {
                // Every child is sought, enabled or not, and a different result is ignored;
                // ExoPlayer seeks only the enabled periods and throws if one lands at another
                // position.
                periods[i].seekToUs(resultUs);
            }
            return resultUs;
        }

        @Override
        public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
            return periods[0].getAdjustedSeekPositionUs(positionUs, seekParameters);
        }

        @Override
        public long getBufferedPositionUs() {
            return minimumOf(period -> period.getBufferedPositionUs());
        }

        @Override
        public long getNextLoadPositionUs() {
            return minimumOf(period -> period.getNextLoadPositionUs());
        }

        @Override
        public boolean continueLoading(long positionUs) {
            boolean madeProgress = false;
            for (MediaPeriod period : periods) {
                // Each child is asked once; ExoPlayer's composite loader keeps going round while
                // some child makes progress.
                madeProgress |= period.continueLoading(positionUs);
            }
            return madeProgress;
        }

        @Override
        public boolean isLoading() {
            for (MediaPeriod period : periods) {
                if (period.isLoading()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void reevaluateBuffer(long positionUs) {
            for (MediaPeriod period : periods) {
                period.reevaluateBuffer(positionUs);
            }
        }

        private interface PositionGetter {
            long get(MediaPeriod period);
        }

        /** The smallest position of the periods, ignoring those at the end of their source. */
        private long minimumOf(PositionGetter getter) {
            long minUs = Long.MAX_VALUE;
            for (MediaPeriod period : periods) {
                long us = getter.get(period);
                if (us != Long.MIN_VALUE) {
                    minUs = Math.min(minUs, us);
                }
            }
            return minUs == Long.MAX_VALUE ? Long.MIN_VALUE : minUs;
        }

        @Override
        public String toString() {
            return "MergingMediaPeriod" + Arrays.toString(periods);
        }
    }
}
