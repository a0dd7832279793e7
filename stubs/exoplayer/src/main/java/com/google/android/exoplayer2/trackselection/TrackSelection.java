// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.List;

/**
 * The tracks of one {@link TrackGroup} selected for a renderer, and which of them is played at
 * present. Indices are into the selection unless the name says "in track group".
 */
public interface TrackSelection {

    /** What is to be selected: a group, the tracks of it, and why. */
    final class Definition {

        public final TrackGroup group;
        public final int[] tracks;
        public final int reason;
        @Nullable public final Object data;

        public Definition(TrackGroup group, int... tracks) {
            this(group, tracks, 0, null);
        }

        public Definition(TrackGroup group, int[] tracks, int reason, @Nullable Object data) {
            this.group = group;
            this.tracks = tracks;
            this.reason = reason;
            this.data = data;
        }
    }

    /** Creates track selections. */
    interface Factory {

        /** Creates one selection per definition (null definitions give null selections). */
        TrackSelection[] createTrackSelections(Definition[] definitions, BandwidthMeter bandwidthMeter);

        /** Creates a selection of the given tracks of group. */
        BaseTrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    void enable();

    void disable();

    TrackGroup getTrackGroup();

    int length();

    Format getFormat(int index);

    int getIndexInTrackGroup(int index);

    /** The index in this selection of format (compared by identity), or -1. */
    int indexOf(Format format);

    /** The index in this selection of the track with the given index in the group, or -1. */
    int indexOf(int indexInTrackGroup);

    Format getSelectedFormat();

    int getSelectedIndexInTrackGroup();

    int getSelectedIndex();

    int getSelectionReason();

    @Nullable
    Object getSelectionData();

    void onPlaybackSpeed(float playbackSpeed);

    default void onDiscontinuity() {
    }

    void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
            List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators);

    /** The number of queued chunks to keep; later ones are discarded. */
    int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue);

    boolean blacklist(int index, long blacklistDurationMs);
}
