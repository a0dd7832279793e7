/*
 * Holds the description of one audio track, built either from an ExoPlayer Format or from a
 * bitrate alone, then filled through setters. Beyond storage, it derives a user-facing label
 * through a chain of fallbacks. It also maps the codecs string to a mime type to decide whether
 * the device can play the track, and whether it counts as a DTS or a plain audio track for
 * renderer plugins. equals and hashCode let tracks be compared by value.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.android.player.AudioCapabilitiesManager;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.utils.Codecs;
import com.branovex.utils.LanguageUtils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

public class AudioTrack extends Track {
    private final int bitrate;
    // Note if you add new fields to this class, also update equals and hashCode!
    private float audioSamplingRate = -1;
    private int audioChannels = -1;
    private long durationUs = -1;
    private int selectionFlags = 0;
    private String codecs;
    private String language;
    private String originalLanguage;
    private String label;
    private String containerMimeType;
    private String sampleMimeType;
    private String name;
    private String id;
    private Drm drm;
    private @Nullable DrmInitData drmInitData;

    public AudioTrack(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Copies the Format's values, passing the duration through setDurationUs so that a negative
     * value is stored as -1. The Format's label goes straight into the label field, which getLabel
     * prefers over everything else.
     */
    public AudioTrack(long durationUs, @NonNull Format format) {
        this(format.bitrate);
        label = format.label;
        drmInitData = format.drmInitData;
        setDurationUs(durationUs);
        setAudioSamplingRate(format.sampleRate);
        setCodecs(format.codecs);
        setLanguage(format.language);
        setOriginalLanguage(format.originalLanguage);
        setAudioChannels(format.channelCount);
        setMimeType(format.sampleMimeType);
        setMediaMimeType(format.containerMimeType);
        setId(format.id);
        setSelectionFlags(format.selectionFlags);
    }

    @Nullable
    public DrmInitData getDrmInitData() {
        return drmInitData;
    }

    @Nullable
    public Drm getDrm() {
        return drm;
    }

    public void setDrm(@Nullable  Drm drm) {
        this.drm = drm;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * @return The audio track duration in microseconds.
     */
    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Any negative input, such as -5, is stored as -1, so -1 is the single marker for an unknown
     * duration.
     */
    public void setDurationUs(long durationUs) {
        if (durationUs < 0) {
            // Negative values are not valid
            durationUs = -1L;
        }
        this.durationUs = durationUs;
    }

    @Nullable
    public String getMediaMimeType() {
        return containerMimeType;
    }

    public void setMediaMimeType(@Nullable String mimeType) {
        this.containerMimeType = mimeType;
    }

    @Nullable
    public String getMimeType() {
        return sampleMimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.sampleMimeType = mimeType;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

    /**
     * Sets the selection flags for the track.
     *
     * @param selectionFlags The flags.
     */
    public void setSelectionFlags(int selectionFlags) {
        this.selectionFlags = selectionFlags;
    }

    /**
     * Gets the selection flags for the track.
     *
     * @return The flags, or 0 if not set
     */
    public int getSelectionFlags() {
        return selectionFlags;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    public void setLanguage(@Nullable String language) {
        this.language = language;
    }

    @Nullable
    public String getOriginalLanguage() {
        return originalLanguage;
    }

    public void setOriginalLanguage(@Nullable String language) {
        this.originalLanguage = language;
    }

    public float getAudioSamplingRate() {
        return audioSamplingRate;
    }

    public void setAudioSamplingRate(float audioSamplingRate) {
        this.audioSamplingRate = audioSamplingRate;
    }

    @Nullable
    public String getCodecs() {
        return codecs;
    }

    public void setCodecs(@Nullable String codecs) {
        this.codecs = codecs;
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
     * Returns a string that can be shown to the user to identify the track
     * (e.g. in a settings menu).
     */
    public String getLabel() {
        // Priorities:
        // 1. A set label overrides everything else
        // 2. If no label is set use the name of the track
        // 3. If no name is set use the language to look up a label
        // 4. Otherwise use the codec name

        if (label != null && !label.isEmpty()) {
            return label;
        }

        // An empty name is skipped just as an empty label is, but a language is used whenever it
        // is non-null, even when empty.
        if (name != null && !name.isEmpty()) {
            return name;
        } else if (language != null) {
            Locale locale = LanguageUtils.fromString(language);
            // Without a set LABEL_LOCALE, the language name comes out in the device's default
            // locale; otherwise it comes out in LABEL_LOCALE.
            if (LABEL_LOCALE == null) {
                return locale.getDisplayLanguage();
            } else {
                return locale.getDisplayLanguage(LABEL_LOCALE);
            }
        }
        // Reached only when there is no non-empty label, no non-empty name and no language.
        return Codecs.getCodecName(codecs);
    }

    /**
     * Checks if this audio track is supported, either as valid audio, through passthrough
     * or by a local decoder.
     * @return {@code true} if the audio track is supported.
     */
    public boolean isSupportedCodec() throws MediaCodecUtil.DecoderQueryException {
        // The checks run in order and stop at the first true one. So the decoder query in
        // isLocalDecoder, which can throw DecoderQueryException to the caller, runs only when the
        // first two checks fail.
        return isValidAudio() || isPassthroughSupported() || isLocalDecoder();
    }

    /**
     * Maps the codecs to a mime type and reports DtsAudio for any of four DTS mime spellings,
     * compared without regard to case. Every other mime type, including the unknown fallback,
     * gives Audio. PlayerModel counts tracks per this type when numbering them.
     */
    public TrackRendererPlugin.Type getType() {
        final String mimeType = codecToMimeType(codecs);
        final boolean isDtsTrack = MimeTypes.AUDIO_DTS.equalsIgnoreCase(mimeType)
                || MimeTypes.AUDIO_DTS_HD.equalsIgnoreCase(mimeType)
                || "audio/vnd.dts.hd;profile=lbr".equalsIgnoreCase(mimeType)
                || "audio/dts".equalsIgnoreCase(mimeType);
        if (isDtsTrack) {
            return TrackRendererPlugin.Type.DtsAudio;
        }
        return TrackRendererPlugin.Type.Audio;
    }

    private boolean isPassthroughSupported() {
        // A null capabilities object makes passthrough count as unsupported rather than causing a
        // failure.
        AudioCapabilities audioCapabilities = AudioCapabilitiesManager.getInstance(null).getAudioCapabilities();
        final String mimeType = codecToMimeType(codecs);

        return audioCapabilities != null && audioCapabilities.supportsEncoding(Codecs.getEncodingForMimeType(mimeType));
    }

    private boolean isValidAudio() {
        final String mimeType = codecToMimeType(codecs);
        return MimeTypes.isAudio(mimeType) && MimeTypes.AUDIO_UNKNOWN.equals(mimeType);
    }

    private boolean isLocalDecoder() throws MediaCodecUtil.DecoderQueryException {
        final String mimeType = codecToMimeType(codecs);
        // Queries for a non-secure, non-tunneling decoder; a plugin decoder listed for the mime
        // type counts as well.
        final boolean mediaCodecSupport = MediaCodecUtil.getDecoderInfo(mimeType, false, false) != null;
        final boolean pluginCodecSupport = Codecs.PLUGIN_DECODER_SUPPORT.contains(mimeType);

        return mediaCodecSupport || pluginCodecSupport;
    }

    /**
     * Turns a codecs string into a mime type through the DASH codec table. A mapping that is null
     * or empty becomes the unknown audio mime type, so callers always get a non-empty string.
     */
    private String codecToMimeType(String codecs) {
        String mimeType = Codecs.DASH_CODEC_TO_EXOPLAYER_MIMETYPE.get(codecs);
        // Must not be null or empty
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = MimeTypes.AUDIO_UNKNOWN;
        }
        return mimeType;
    }

    @Override
    public String toString() {
        // Falls back to Default when getLabel yields null.
        final String label = getLabel();
        return label == null ? "Default" : label;
    }

    @Override
    public int hashCode() {
    	// Mixes the superclass hash with the track fields using the multiplier 31. A null field
    	// adds 0, and duration, label and selection flags are not mixed in.
    	int result = super.hashCode();
        result = 31 * result + Integer.valueOf(bitrate).hashCode();
        result = 31 * result + Float.valueOf(audioSamplingRate).hashCode();
        result = 31 * result + Integer.valueOf(audioChannels).hashCode();
        result = 31 * result + Integer.valueOf(audioChannels).hashCode();
        result = 31 * result + (codecs != null ? codecs.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (originalLanguage != null ? originalLanguage.hashCode() : 0);
        result = 31 * result + (sampleMimeType != null ? sampleMimeType.hashCode() : 0);
        result = 31 * result + (containerMimeType != null ? containerMimeType.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (drm != null ? drm.hashCode() : 0);
        result = 31 * result + (drmInitData != null ? drmInitData.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The cast below relies on super.equals having returned false for any object that is not
        // an AudioTrack.
        if (!super.equals(obj)) {
            return false;
        }

        final AudioTrack other = (AudioTrack) obj;

        // Compares bitrate, sampling rate, channels and duration as primitives and the rest with
        // null-safe equality. Label and selection flags take no part, so two tracks that differ
        // only there are equal.
        return bitrate == other.bitrate
                && audioSamplingRate == other.audioSamplingRate
                && audioChannels == other.audioChannels
                && durationUs == other.durationUs
                && Util.areEqual(codecs, other.codecs)
                && Util.areEqual(language, other.language)
                && Util.areEqual(originalLanguage, other.originalLanguage)
                && Util.areEqual(sampleMimeType, other.sampleMimeType)
                && Util.areEqual(containerMimeType, other.containerMimeType)
                && Util.areEqual(name, other.name)
                && Util.areEqual(id, other.id)
                && Util.areEqual(drm, other.drm)
                && Util.areEqual(drmInitData, other.drmInitData);
    }
}
