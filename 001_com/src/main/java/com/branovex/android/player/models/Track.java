/*
 * Holds the identity of a media track as three indices, plus optional trick mode ids and
 * descriptors, and offers a shared helper that turns a language code into a display name. Equality
 * and hashing use only the three indices, so tracks with different trick mode ids or descriptors
 * still compare equal. LABEL_LOCALE is process-wide state that getLocalizedLanguageName reads and
 * that any caller can change.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.DashDescriptor;
import com.branovex.utils.LanguageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stores some common information about a Track that hold reference to the bitrate qualities
 *
 * @see VideoTrack
 */
public class Track {

    /**
     * Marks an index that has not been assigned; all three index fields start at this value.
     */
    public static final int UNKNOWN_INDEX = -1;

    private int trackIndex = UNKNOWN_INDEX;
    private int originalTrackIndex = UNKNOWN_INDEX;
    private int originalGroupIndex = UNKNOWN_INDEX;

    /**
     * This list will contain all the trick mode ids that can define this track as a trick mode track
     */
    @Nullable
    private int[] trickModeIds;

    private List<DashDescriptor> descriptors;

    /**
     * Shared by every caller; when null, language names come out in the JVM's default locale,
     * otherwise in this one.
     */
    public static Locale LABEL_LOCALE = null;

    /**
     * @return The internal index of this track
     */
    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getOriginalTrackIndex() {
        return originalTrackIndex;
    }

    public void setOriginalTrackIndex(int originalTrackIndex) {
        this.originalTrackIndex = originalTrackIndex;
    }

    public int getOriginalGroupIndex() {
        return originalGroupIndex;
    }

    public void setOriginalGroupIndex(int originalGroupIndex) {
        this.originalGroupIndex = originalGroupIndex;
    }

    public void setTrickModeIds(@NonNull int[] trickModeIds) {
        this.trickModeIds = trickModeIds;
    }

    public boolean isTrickModeTrack() {
        // A null array and an empty array both mean the track is not a trick mode track.
        return trickModeIds != null && trickModeIds.length > 0;
    }

    public boolean hasTrickModeId(int trickModeId) {
        boolean found = false;
        if (trickModeIds != null) {
            // Linear scan that stops at the first matching id; it gives false when no ids were
            // ever set.
            for (int i = 0; i < trickModeIds.length && !found; i++) {
                found = trickModeId == trickModeIds[i];
            }
        }
        return found;
    }

    @Override
    public int hashCode() {
        // Hashes the same three indices that equals compares, which keeps the two consistent; e.g.
        // indices 2, 0, 1 give 31*(31*2+0)+1 = 1923.
        int result = 0;
        result = 31 * result + Integer.valueOf(trackIndex).hashCode();
        result = 31 * result + Integer.valueOf(originalTrackIndex).hashCode();
        result = 31 * result + Integer.valueOf(originalGroupIndex).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The getClass comparison means a plain Track never equals a subclass instance that has
        // the same indices.
        if (obj == null || getClass() != obj.getClass()) return false;
        Track other = (Track)obj;
        return trackIndex == other.trackIndex
                && originalTrackIndex == other.originalTrackIndex
                && originalGroupIndex == other.originalGroupIndex;
    }

    public void addDescriptor(@NonNull DashDescriptor dashDescriptor) {
        // The list is created lazily, so getDescriptors returns null until the first descriptor is
        // added or a list is set.
        if (descriptors == null) {
            descriptors = new ArrayList<>();
        }
        descriptors.add(dashDescriptor);
    }

    @Nullable
    public List<DashDescriptor> getDescriptors() {
        return descriptors;
    }

    /**
     * Set Descriptors
     *
     * @param descriptors can be null to clear
     */
    public void setDescriptors(@Nullable List<DashDescriptor> descriptors) {
        this.descriptors = descriptors;
    }

    @NonNull
    public static String getLocalizedLanguageName(@Nullable String language) {
        // A null code yields the literal "Unknown"; otherwise LanguageUtils turns the code into a
        // Locale, and its language name is rendered in LABEL_LOCALE, or in the default locale when
        // that is unset.
        if (language != null) {
            Locale locale = LanguageUtils.fromString(language);
            if (LABEL_LOCALE == null) {
                return locale.getDisplayLanguage();
            } else {
                return locale.getDisplayLanguage(LABEL_LOCALE);
            }
        } else {
            return "Unknown";
        }
    }
}
