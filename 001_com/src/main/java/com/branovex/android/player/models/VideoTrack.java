/*
 * Extends the index-based track identity with a duration in microseconds, a mime type, an id and a
 * list of bitrate qualities. Callers read the qualities only through a read-only view.
 * isOutputAllowed scans that list for a DRM key status that still permits output. Equality and
 * hashing add all of these fields, including the qualities in list order, to the indices that
 * Track compares.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.KeyStatus;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoTrack extends Track {
    /**
     * Microseconds; -1 means unknown.
     */
    private long
            durationUs;
    @Nullable
    private String mimeType;
    @Nullable
    private String id;

    @NonNull
    protected final List<VideoTrackQuality> qualities = new ArrayList<>();

    public VideoTrack() {
        this(-1L);
    }

    public VideoTrack(long duration) {
        this.setDurationUs(duration);
    }

    /**
     * Read-only view over the live list, so later changes to qualities show through it.
     */
    public List<VideoTrackQuality> getQualities() {
        return Collections.unmodifiableList(this.qualities);
    }

    public long getDurationUs() {
        return this.durationUs;
    }

    public void setDurationUs(long duration) {
        // Any negative input, e.g. -5, is stored as -1, so unknown has a single value.
        if (duration < 0L) {
            duration = -1L;
        }

        this.durationUs = duration;
    }

    @Nullable
    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    @Nullable
    public String getId() {
        return this.id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

    public boolean isOutputAllowed() {
        // True as soon as one quality's status differs from OutputNotAllowed, a null status
        // included; an empty quality list gives false.
        boolean hasPlayableQuality = false;

        for (VideoTrackQuality videoTrackQuality : this.qualities) {
            hasPlayableQuality = videoTrackQuality.getDrmKeyStatus() != KeyStatus.OutputNotAllowed;
            if (hasPlayableQuality) {
                break;
            }
        }

        return hasPlayableQuality;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Long.valueOf(durationUs).hashCode();
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + qualities.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(!super.equals(obj)) return false;
        // The cast cannot fail here because super.equals already required the same runtime class.
        VideoTrack other = (VideoTrack)obj;
        if(durationUs != other.durationUs) return false;
        if(!Util.areEqual(mimeType, other.mimeType)) return false;
        if(!Util.areEqual(id, other.id)) return false;
        // Qualities are compared element by element in order, so the same qualities in a different
        // order make the tracks unequal.
        VideoTrackQuality[] vq = qualities.toArray(new VideoTrackQuality[qualities.size()]);
        VideoTrackQuality[] ovq = other.qualities.toArray(new VideoTrackQuality[other.qualities.size()]);
        if(!Arrays.equals(vq, ovq)) return false;
        return true;
    }

}
