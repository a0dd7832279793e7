// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.trackselection;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;

import java.util.Arrays;
import java.util.List;

/**
 * Base for selections: keeps the selected tracks ordered by decreasing bitrate and the per-track
 * blacklist (until when, and for which reason, a track must not be selected).
 */
public abstract class BaseTrackSelection implements TrackSelection {

    protected final TrackGroup group;
    protected final int length;
    /** The selected tracks as indices into the group, by decreasing bitrate. */
    protected final int[] tracks;

    private final Format[] formats;
    private final long[] blacklistUntilTimes;
    private final int[] blacklistReasons;

    public BaseTrackSelection(TrackGroup group, int... tracks) {
        if (tracks.length == 0) {
            throw new IllegalArgumentException("No tracks selected");
        }
        this.group = group;
        this.length = tracks.length;
        Integer[] order = new Integer[length];
        for (int i = 0; i < length; i++) {
            order[i] = tracks[i];
        }
        // Stable sort: tracks with equal bitrates keep their given order.
        Arrays.sort(order, (a, b) -> Integer.compare(group.getFormat(b).bitrate, group.getFormat(a).bitrate));
        this.tracks = new int[length];
        this.formats = new Format[length];
        for (int i = 0; i < length; i++) {
            this.tracks[i] = order[i];
            this.formats[i] = group.getFormat(order[i]);
        }
        blacklistUntilTimes = new long[length];
        blacklistReasons = new int[length];
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }

    @Override
    public final TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public final int length() {
        return tracks.length;
    }

    @Override
    public final Format getFormat(int index) {
        return formats[index];
    }

    @Override
    public final int getIndexInTrackGroup(int index) {
        return tracks[index];
    }

    @Override
    public final int indexOf(Format format) {
        for (int i = 0; i < length; i++) {
            if (formats[i] == format) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public final int indexOf(int indexInTrackGroup) {
        for (int i = 0; i < length; i++) {
            if (tracks[i] == indexInTrackGroup) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public Format getSelectedFormat() {
        return formats[getSelectedIndex()];
    }

    @Override
    public int getSelectedIndexInTrackGroup() {
        return tracks[getSelectedIndex()];
    }

    @Override
    public void onPlaybackSpeed(float playbackSpeed) {
    }

    @Override
    public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        return queue.size();
    }

    @Override
    public final boolean blacklist(int index, long blacklistDurationMs) {
        return blacklist(index, blacklistDurationMs, C.SELECTION_REASON_UNKNOWN);
    }

    /**
     * Fork: blacklists the track at index for the given time and remembers why. Refused (false)
     * when no other track of the selection would be left.
     */
    public final synchronized boolean blacklist(int index, long blacklistDurationMs, int reason) {
        long nowMs = SystemClock.elapsedRealtime();
        boolean otherTrackLeft = false;
        for (int i = 0; i < length && !otherTrackLeft; i++) {
            otherTrackLeft = i != index && !isBlacklisted(i, nowMs);
        }
        if (!otherTrackLeft) {
            return false;
        }
        long until = blacklistDurationMs >= Long.MAX_VALUE - nowMs ? Long.MAX_VALUE : nowMs + blacklistDurationMs;
        blacklistUntilTimes[index] = Math.max(blacklistUntilTimes[index], until);
        blacklistReasons[index] = reason;
        return true;
    }

    /** Fork: the reason the track at index is blacklisted, or C.SELECTION_REASON_UNKNOWN if it is not. */
    public final synchronized int blacklistReason(int index) {
        if (index < 0 || index >= length || !isBlacklisted(index, SystemClock.elapsedRealtime())) {
            return C.SELECTION_REASON_UNKNOWN;
        }
        return blacklistReasons[index];
    }

    /** Whether the track at index is blacklisted at nowMs (elapsed realtime). */
    protected final synchronized boolean isBlacklisted(int index, long nowMs) {
        return blacklistUntilTimes[index] > nowMs;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BaseTrackSelection other = (BaseTrackSelection) obj;
        return group == other.group && Arrays.equals(tracks, other.tracks);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(group) + Arrays.hashCode(tracks);
    }
}
