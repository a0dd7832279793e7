package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;

/**
 * Subtitle track model. A track comes either from the stream, built from its {@link Format}, or is
 * sideloaded from a URL, built empty and filled through the setters. A null string means not set.
 */
public class SubtitleTrack extends Track {
    // Note if you add new fields to this class, also update equals and hashCode!
    @Nullable
    private final Format format;
    @Nullable
    private final String label;
    private String id;
    private String mimeType;
    private String language;
    private String name;
    private String url;
    private boolean sideloaded;
    private int embeddedTrackGroupIndex = UNKNOWN_INDEX;

    /**
     * Creates an empty track, e.g. for a sideloaded subtitle. It has no format.
     */
    public SubtitleTrack() {
        this.format = null;
        this.label = null;
    }

    /**
     * Takes id, sample MIME type, language and label from the format. The label has no setter.
     */
    public SubtitleTrack(@NonNull Format format) {
        this.format = format;
        this.label = format.label;
        setId(format.id);
        setMimeType(format.sampleMimeType);
        setLanguage(format.language);
    }

    /**
     * @return the format the track was built from, or {@code null} if it was built empty
     */
    @Nullable
    public Format getFormat() {
        return format;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    public void setLanguage(@Nullable String language) {
        this.language = language;
    }

    /**
     * Returns the name of the track.
     */
    @Nullable
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the track.
     * If this value is set and no label exists, {@link #getLabel()} will resolve to the name.
     */
    public void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * @return the URL the subtitles are loaded from; for tracks of the stream it is known once
     * their selection has been activated
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    /**
     * @return {@code true} if the track was added from an external URL rather than found in the
     * stream
     */
    public boolean getSideloaded() {
        return sideloaded;
    }

    public void setSideloaded(boolean sideloaded) {
        this.sideloaded = sideloaded;
    }

    /**
     * @return the index of the track group the subtitles are embedded in (e.g. captions carried
     * in the video), or {@link #UNKNOWN_INDEX}
     */
    public int getEmbeddedTrackGroupIndex() {
        return embeddedTrackGroupIndex;
    }

    public void setEmbeddedTrackGroupIndex(int embeddedTrackGroupIndex) {
        this.embeddedTrackGroupIndex = embeddedTrackGroupIndex;
    }

    /**
     * Returns a string that can be shown to the user to identify the track
     * (e.g. in a settings menu).
     */
    @NonNull
    public String getLabel() {
        // Priorities:
        // 1. A label of the stream overrides everything else
        // 2. If no label is set use the name of the track
        // 3. Otherwise use the language to look up a label ("Unknown" without a language)
        if (label != null && !label.isEmpty()) {
            return label;
        }
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return getLocalizedLanguageName(language);
    }

    @Override
    public String toString() {
        return getLabel();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(sideloaded).hashCode();
        result = 31 * result + Integer.valueOf(embeddedTrackGroupIndex).hashCode();
        return result;
    }

    /**
     * The cast below assumes super.equals already returned false for null and for objects that are
     * not SubtitleTrack. Format and label take no part in equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }

        final SubtitleTrack other = (SubtitleTrack) obj;

        return sideloaded == other.sideloaded
                && embeddedTrackGroupIndex == other.embeddedTrackGroupIndex
                && Util.areEqual(id, other.id)
                && Util.areEqual(mimeType, other.mimeType)
                && Util.areEqual(language, other.language)
                && Util.areEqual(name, other.name)
                && Util.areEqual(url, other.url);
    }
}
