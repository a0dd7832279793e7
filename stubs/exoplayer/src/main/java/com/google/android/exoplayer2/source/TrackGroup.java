// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import java.util.Arrays;

/** Formats of the same content that a player may switch between (e.g. one per bitrate). */
public final class TrackGroup {

    private static final int[] NO_IDS = new int[0];

    public final int length;
    /** Fork: the id of the group (for DASH the adaptation set id), or null. */
    @Nullable public final String id;
    /**
     * Fork: for a trick-play group, the indices (in its TrackGroupArray) of the groups it is the
     * trick-play variant of; empty otherwise.
     */
    public final int[] trickModeIds;
    /** Fork: index of the group a stream embedded in another one belongs to, or INDEX_UNSET. */
    public final int embeddedTrackGroupIndex;

    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this(null, NO_IDS, C.INDEX_UNSET, formats);
    }

    public TrackGroup(@Nullable String id, Format... formats) {
        this(id, NO_IDS, C.INDEX_UNSET, formats);
    }

    public TrackGroup(@Nullable String id, @Nullable int[] trickModeIds, int embeddedTrackGroupIndex,
            Format... formats) {
        if (formats.length == 0) {
            throw new IllegalArgumentException("A track group needs at least one format");
        }
        this.id = id;
        this.trickModeIds = trickModeIds != null ? trickModeIds : NO_IDS;
        this.embeddedTrackGroupIndex = embeddedTrackGroupIndex;
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    /** Returns the index of the format in this group, or C.INDEX_UNSET. */
    public int indexOf(Format format) {
        for (int i = 0; i < formats.length; i++) {
            if (format == formats[i]) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TrackGroup other = (TrackGroup) obj;
        return length == other.length && Arrays.equals(formats, other.formats)
                && (id == null ? other.id == null : id.equals(other.id))
                && Arrays.equals(trickModeIds, other.trickModeIds)
                && embeddedTrackGroupIndex == other.embeddedTrackGroupIndex;
    }

    @Override
    public int hashCode() {
        int result = 17 + Arrays.hashCode(formats);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
