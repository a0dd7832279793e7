// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.video.ColorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The format of a track or stream. Immutable; unknown values are {@link #NO_VALUE}. The fork adds
 * {@link #maxPlayoutRate}, {@link #originalLanguage}, {@link #pictureWidthHeightRatio} and
 * {@link #caPrivateData}.
 */
public final class Format implements Parcelable {

    public static final int NO_VALUE = -1;
    /** A subsample offset meaning that sample times are relative to the stream, not absolute. */
    public static final long OFFSET_SAMPLE_RELATIVE = Long.MAX_VALUE;

    @Nullable
    public final String id;
    @Nullable
    public final String label;
    public final int selectionFlags;
    public final int roleFlags;
    public final int bitrate;
    @Nullable
    public final String codecs;
    @Nullable
    public final Metadata metadata;
    @Nullable
    public final String containerMimeType;
    @Nullable
    public final String sampleMimeType;
    public final int maxInputSize;
    public final List<byte[]> initializationData;
    @Nullable
    public final DrmInitData drmInitData;
    public final long subsampleOffsetUs;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int rotationDegrees;
    public final float pixelWidthHeightRatio;
    @Nullable
    public final byte[] projectionData;
    public final int stereoMode;
    @Nullable
    public final ColorInfo colorInfo;
    public final int channelCount;
    public final int sampleRate;
    public final int pcmEncoding;
    public final int encoderDelay;
    public final int encoderPadding;
    @Nullable
    public final String language;
    public final int accessibilityChannel;
    /** Fork: the highest playout rate (trick play) this format may be played at. */
    public final float maxPlayoutRate;
    /** Fork: the language as given in the manifest, before normalisation. */
    @Nullable
    public final String originalLanguage;
    /** Fork: the width to height ratio of the whole picture. */
    public final float pictureWidthHeightRatio;
    /** Fork: CA private data of a scrambled (CAS) stream. */
    @Nullable
    public final byte[] caPrivateData;

    private int hashCode;

    /** Mutable field set the factories and copy methods fill before building a format. */
    private static final class Fields {
        String id;
        String label;
        int selectionFlags;
        int roleFlags;
        int bitrate = NO_VALUE;
        String codecs;
        Metadata metadata;
        String containerMimeType;
        String sampleMimeType;
        int maxInputSize = NO_VALUE;
        List<byte[]> initializationData;
        DrmInitData drmInitData;
        long subsampleOffsetUs = OFFSET_SAMPLE_RELATIVE;
        int width = NO_VALUE;
        int height = NO_VALUE;
        float frameRate = NO_VALUE;
        int rotationDegrees = NO_VALUE;
        float pixelWidthHeightRatio = NO_VALUE;
        byte[] projectionData;
        int stereoMode = NO_VALUE;
        ColorInfo colorInfo;
        int channelCount = NO_VALUE;
        int sampleRate = NO_VALUE;
        int pcmEncoding = NO_VALUE;
        int encoderDelay = NO_VALUE;
        int encoderPadding = NO_VALUE;
        String language;
        int accessibilityChannel = NO_VALUE;
        float maxPlayoutRate = NO_VALUE;
        String originalLanguage;
        float pictureWidthHeightRatio = NO_VALUE;
        byte[] caPrivateData;

        Fields() {
        }

        Fields(Format f) {
            id = f.id;
            label = f.label;
            selectionFlags = f.selectionFlags;
            roleFlags = f.roleFlags;
            bitrate = f.bitrate;
            codecs = f.codecs;
            metadata = f.metadata;
            containerMimeType = f.containerMimeType;
            sampleMimeType = f.sampleMimeType;
            maxInputSize = f.maxInputSize;
            initializationData = f.initializationData;
            drmInitData = f.drmInitData;
            subsampleOffsetUs = f.subsampleOffsetUs;
            width = f.width;
            height = f.height;
            frameRate = f.frameRate;
            rotationDegrees = f.rotationDegrees;
            pixelWidthHeightRatio = f.pixelWidthHeightRatio;
            projectionData = f.projectionData;
            stereoMode = f.stereoMode;
            colorInfo = f.colorInfo;
            channelCount = f.channelCount;
            sampleRate = f.sampleRate;
            pcmEncoding = f.pcmEncoding;
            encoderDelay = f.encoderDelay;
            encoderPadding = f.encoderPadding;
            language = f.language;
            accessibilityChannel = f.accessibilityChannel;
            maxPlayoutRate = f.maxPlayoutRate;
            originalLanguage = f.originalLanguage;
            pictureWidthHeightRatio = f.pictureWidthHeightRatio;
            caPrivateData = f.caPrivateData;
        }

        Fields ids(@Nullable String id, @Nullable String label, @Nullable String containerMimeType,
                @Nullable String sampleMimeType, @Nullable String codecs, int bitrate) {
            this.id = id;
            this.label = label;
            this.containerMimeType = containerMimeType;
            this.sampleMimeType = sampleMimeType;
            this.codecs = codecs;
            this.bitrate = bitrate;
            return this;
        }

        Format build() {
            return new Format(this);
        }
    }

    private Format(Fields f) {
        id = f.id;
        label = f.label;
        selectionFlags = f.selectionFlags;
        roleFlags = f.roleFlags;
        bitrate = f.bitrate;
        codecs = f.codecs;
        metadata = f.metadata;
        containerMimeType = f.containerMimeType;
        sampleMimeType = f.sampleMimeType;
        maxInputSize = f.maxInputSize;
        initializationData = f.initializationData == null
                ? Collections.emptyList() : f.initializationData;
        drmInitData = f.drmInitData;
        subsampleOffsetUs = f.subsampleOffsetUs;
        width = f.width;
        height = f.height;
        frameRate = f.frameRate;
        rotationDegrees = f.rotationDegrees == NO_VALUE ? 0 : f.rotationDegrees;
        pixelWidthHeightRatio = f.pixelWidthHeightRatio == NO_VALUE ? 1 : f.pixelWidthHeightRatio;
        projectionData = f.projectionData;
        stereoMode = f.stereoMode;
        colorInfo = f.colorInfo;
        channelCount = f.channelCount;
        sampleRate = f.sampleRate;
        pcmEncoding = f.pcmEncoding;
        encoderDelay = f.encoderDelay == NO_VALUE ? 0 : f.encoderDelay;
        encoderPadding = f.encoderPadding == NO_VALUE ? 0 : f.encoderPadding;
        // The language is stored exactly as given. ExoPlayer's Format constructor first normalises
        // it to a standard language code, so formats built here can hold codes that ExoPlayer
        // would have rewritten.
        language = f.language;
        accessibilityChannel = f.accessibilityChannel;
        maxPlayoutRate = f.maxPlayoutRate;
        originalLanguage = f.originalLanguage;
        pictureWidthHeightRatio = f.pictureWidthHeightRatio;
        caPrivateData = f.caPrivateData;
    }

    // Video.

    public static Format createVideoContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            @Nullable Metadata metadata, int bitrate, int width, int height, float frameRate,
            @Nullable List<byte[]> initializationData, int selectionFlags, int roleFlags) {
        return createVideoContainerFormat(id, label, containerMimeType, sampleMimeType, codecs, metadata,
                bitrate, width, height, NO_VALUE, NO_VALUE, frameRate, NO_VALUE, initializationData,
                selectionFlags, roleFlags);
    }

    /** Fork: with the pixel and picture aspect ratios and the maximum playout rate. */
    public static Format createVideoContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            @Nullable Metadata metadata, int bitrate, int width, int height, float pixelWidthHeightRatio,
            float pictureWidthHeightRatio, float frameRate, float maxPlayoutRate,
            @Nullable List<byte[]> initializationData, int selectionFlags, int roleFlags) {
        Fields f = new Fields().ids(id, label, containerMimeType, sampleMimeType, codecs, bitrate);
        f.metadata = metadata;
        f.width = width;
        f.height = height;
        f.pixelWidthHeightRatio = pixelWidthHeightRatio;
        f.pictureWidthHeightRatio = pictureWidthHeightRatio;
        f.frameRate = frameRate;
        f.maxPlayoutRate = maxPlayoutRate;
        f.initializationData = initializationData;
        f.selectionFlags = selectionFlags;
        f.roleFlags = roleFlags;
        return f.build();
    }

    public static Format createVideoSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int width, int height, float frameRate,
            @Nullable List<byte[]> initializationData, @Nullable DrmInitData drmInitData) {
        return createVideoSampleFormat(id, sampleMimeType, codecs, bitrate, maxInputSize, width, height,
                frameRate, initializationData, NO_VALUE, NO_VALUE, drmInitData);
    }

    public static Format createVideoSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int width, int height, float frameRate,
            @Nullable List<byte[]> initializationData, int rotationDegrees, float pixelWidthHeightRatio,
            @Nullable DrmInitData drmInitData) {
        return createVideoSampleFormat(id, sampleMimeType, codecs, bitrate, maxInputSize, width, height,
                frameRate, initializationData, rotationDegrees, pixelWidthHeightRatio, null, NO_VALUE,
                null, drmInitData);
    }

    public static Format createVideoSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int width, int height, float frameRate,
            @Nullable List<byte[]> initializationData, int rotationDegrees, float pixelWidthHeightRatio,
            @Nullable byte[] projectionData, int stereoMode, @Nullable ColorInfo colorInfo,
            @Nullable DrmInitData drmInitData) {
        Fields f = new Fields().ids(id, null, null, sampleMimeType, codecs, bitrate);
        f.maxInputSize = maxInputSize;
        f.width = width;
        f.height = height;
        f.frameRate = frameRate;
        f.initializationData = initializationData;
        f.rotationDegrees = rotationDegrees;
        f.pixelWidthHeightRatio = pixelWidthHeightRatio;
        f.projectionData = projectionData;
        f.stereoMode = stereoMode;
        f.colorInfo = colorInfo;
        f.drmInitData = drmInitData;
        return f.build();
    }

    // Audio.

    public static Format createAudioContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            @Nullable Metadata metadata, int bitrate, int channelCount, int sampleRate,
            @Nullable List<byte[]> initializationData, int selectionFlags, int roleFlags,
            @Nullable String language) {
        Fields f = new Fields().ids(id, label, containerMimeType, sampleMimeType, codecs, bitrate);
        f.metadata = metadata;
        f.channelCount = channelCount;
        f.sampleRate = sampleRate;
        f.initializationData = initializationData;
        f.selectionFlags = selectionFlags;
        f.roleFlags = roleFlags;
        f.language = language;
        return f.build();
    }

    public static Format createAudioSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int channelCount, int sampleRate,
            @Nullable List<byte[]> initializationData, @Nullable DrmInitData drmInitData,
            int selectionFlags, @Nullable String language) {
        return createAudioSampleFormat(id, sampleMimeType, codecs, bitrate, maxInputSize, channelCount,
                sampleRate, NO_VALUE, initializationData, drmInitData, selectionFlags, language);
    }

    public static Format createAudioSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int channelCount, int sampleRate,
            int pcmEncoding, @Nullable List<byte[]> initializationData, @Nullable DrmInitData drmInitData,
            int selectionFlags, @Nullable String language) {
        return createAudioSampleFormat(id, sampleMimeType, codecs, bitrate, maxInputSize, channelCount,
                sampleRate, pcmEncoding, NO_VALUE, NO_VALUE, initializationData, drmInitData,
                selectionFlags, language, null);
    }

    public static Format createAudioSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int channelCount, int sampleRate,
            int pcmEncoding, int encoderDelay, int encoderPadding,
            @Nullable List<byte[]> initializationData, @Nullable DrmInitData drmInitData,
            int selectionFlags, @Nullable String language, @Nullable Metadata metadata) {
        Fields f = new Fields().ids(id, null, null, sampleMimeType, codecs, bitrate);
        f.maxInputSize = maxInputSize;
        f.channelCount = channelCount;
        f.sampleRate = sampleRate;
        f.pcmEncoding = pcmEncoding;
        f.encoderDelay = encoderDelay;
        f.encoderPadding = encoderPadding;
        f.initializationData = initializationData;
        f.drmInitData = drmInitData;
        f.selectionFlags = selectionFlags;
        f.language = language;
        f.metadata = metadata;
        return f.build();
    }

    // Text.

    public static Format createTextContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            int bitrate, int selectionFlags, int roleFlags, @Nullable String language) {
        return createTextContainerFormat(id, label, containerMimeType, sampleMimeType, codecs, bitrate,
                selectionFlags, roleFlags, language, NO_VALUE);
    }

    public static Format createTextContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            int bitrate, int selectionFlags, int roleFlags, @Nullable String language,
            int accessibilityChannel) {
        Fields f = new Fields().ids(id, label, containerMimeType, sampleMimeType, codecs, bitrate);
        f.selectionFlags = selectionFlags;
        f.roleFlags = roleFlags;
        f.language = language;
        f.accessibilityChannel = accessibilityChannel;
        return f.build();
    }

    public static Format createTextSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            int selectionFlags, @Nullable String language) {
        return createTextSampleFormat(id, sampleMimeType, selectionFlags, language, null);
    }

    public static Format createTextSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            int selectionFlags, @Nullable String language, @Nullable DrmInitData drmInitData) {
        return createTextSampleFormat(id, sampleMimeType, null, NO_VALUE, selectionFlags, language,
                NO_VALUE, drmInitData, OFFSET_SAMPLE_RELATIVE, Collections.emptyList());
    }

    public static Format createTextSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int selectionFlags, @Nullable String language,
            int accessibilityChannel, @Nullable DrmInitData drmInitData) {
        return createTextSampleFormat(id, sampleMimeType, codecs, bitrate, selectionFlags, language,
                accessibilityChannel, drmInitData, OFFSET_SAMPLE_RELATIVE, Collections.emptyList());
    }

    public static Format createTextSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int selectionFlags, @Nullable String language,
            @Nullable DrmInitData drmInitData, long subsampleOffsetUs) {
        return createTextSampleFormat(id, sampleMimeType, codecs, bitrate, selectionFlags, language,
                NO_VALUE, drmInitData, subsampleOffsetUs, Collections.emptyList());
    }

    public static Format createTextSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int selectionFlags, @Nullable String language,
            int accessibilityChannel, @Nullable DrmInitData drmInitData, long subsampleOffsetUs,
            @Nullable List<byte[]> initializationData) {
        Fields f = new Fields().ids(id, null, null, sampleMimeType, codecs, bitrate);
        f.selectionFlags = selectionFlags;
        f.language = language;
        f.accessibilityChannel = accessibilityChannel;
        f.drmInitData = drmInitData;
        f.subsampleOffsetUs = subsampleOffsetUs;
        f.initializationData = initializationData;
        return f.build();
    }

    // Image and generic.

    public static Format createImageSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int selectionFlags,
            @Nullable List<byte[]> initializationData, @Nullable String language,
            @Nullable DrmInitData drmInitData) {
        Fields f = new Fields().ids(id, null, null, sampleMimeType, codecs, bitrate);
        f.selectionFlags = selectionFlags;
        f.initializationData = initializationData;
        f.language = language;
        f.drmInitData = drmInitData;
        return f.build();
    }

    public static Format createContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            int bitrate, int selectionFlags, int roleFlags, @Nullable String language) {
        Fields f = new Fields().ids(id, label, containerMimeType, sampleMimeType, codecs, bitrate);
        f.selectionFlags = selectionFlags;
        f.roleFlags = roleFlags;
        f.language = language;
        return f.build();
    }

    public static Format createSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            long subsampleOffsetUs) {
        Fields f = new Fields().ids(id, null, null, sampleMimeType, null, NO_VALUE);
        f.subsampleOffsetUs = subsampleOffsetUs;
        return f.build();
    }

    public static Format createSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, @Nullable DrmInitData drmInitData) {
        Fields f = new Fields().ids(id, null, null, sampleMimeType, codecs, bitrate);
        f.drmInitData = drmInitData;
        return f.build();
    }

    // Copies.

    public Format copyWithMaxInputSize(int maxInputSize) {
        Fields f = new Fields(this);
        f.maxInputSize = maxInputSize;
        return f.build();
    }

    public Format copyWithSubsampleOffsetUs(long subsampleOffsetUs) {
        Fields f = new Fields(this);
        f.subsampleOffsetUs = subsampleOffsetUs;
        return f.build();
    }

    public Format copyWithLabel(@Nullable String label) {
        Fields f = new Fields(this);
        f.label = label;
        return f.build();
    }

    public Format copyWithContainerInfo(@Nullable String id, @Nullable String label,
            @Nullable String sampleMimeType, @Nullable String codecs, @Nullable Metadata metadata,
            int bitrate, int width, int height, int channelCount, int selectionFlags,
            @Nullable String language) {
        Fields f = new Fields(this);
        f.id = id;
        f.label = label;
        f.sampleMimeType = sampleMimeType;
        f.codecs = codecs;
        // The given metadata replaces this format's metadata outright. ExoPlayer instead appends
        // the given entries to any metadata this format already has.
        f.metadata = metadata;
        f.bitrate = bitrate;
        f.width = width;
        f.height = height;
        f.channelCount = channelCount;
        f.selectionFlags = selectionFlags;
        f.language = language;
        return f.build();
    }

    /** Fills in what the manifest knows and the stream format does not. */
    public Format copyWithManifestFormatInfo(Format manifestFormat) {
        if (this == manifestFormat) {
            return this;
        }
        // Metadata stays as this format's own. ExoPlayer appends the manifest format's metadata
        // entries to it.
        Fields f = new Fields(this);
        f.id = manifestFormat.id;
        f.label = manifestFormat.label != null ? manifestFormat.label : label;
        // This format's language is kept whenever it is non-null. ExoPlayer takes the manifest
        // language for audio and text tracks whenever the manifest gives one.
        f.language = language == null ? manifestFormat.language : language;
        f.bitrate = bitrate == NO_VALUE ? manifestFormat.bitrate : bitrate;
        // The manifest codecs string is copied whole. ExoPlayer takes only the codecs of this
        // track's type from it, and only when exactly one such codec remains.
        f.codecs = codecs == null ? manifestFormat.codecs : codecs;
        // The frame rate is filled in from the manifest for every track type. ExoPlayer fills it
        // only for video tracks.
        f.frameRate = frameRate == NO_VALUE ? manifestFormat.frameRate : frameRate;
        f.selectionFlags = selectionFlags | manifestFormat.selectionFlags;
        f.roleFlags = roleFlags | manifestFormat.roleFlags;
        // The manifest DRM data is taken outright when present. ExoPlayer merges the manifest's
        // and this format's scheme data into session creation data instead.
        f.drmInitData = manifestFormat.drmInitData != null ? manifestFormat.drmInitData : drmInitData;
        f.maxPlayoutRate = maxPlayoutRate == NO_VALUE ? manifestFormat.maxPlayoutRate : maxPlayoutRate;
        f.originalLanguage = originalLanguage == null ? manifestFormat.originalLanguage : originalLanguage;
        f.pictureWidthHeightRatio = pictureWidthHeightRatio == NO_VALUE
                ? manifestFormat.pictureWidthHeightRatio : pictureWidthHeightRatio;
        return f.build();
    }

    public Format copyWithGaplessInfo(int encoderDelay, int encoderPadding) {
        Fields f = new Fields(this);
        f.encoderDelay = encoderDelay;
        f.encoderPadding = encoderPadding;
        return f.build();
    }

    public Format copyWithFrameRate(float frameRate) {
        Fields f = new Fields(this);
        f.frameRate = frameRate;
        return f.build();
    }

    public Format copyWithDrmInitData(@Nullable DrmInitData drmInitData) {
        Fields f = new Fields(this);
        f.drmInitData = drmInitData;
        return f.build();
    }

    public Format copyWithMetadata(@Nullable Metadata metadata) {
        Fields f = new Fields(this);
        f.metadata = metadata;
        return f.build();
    }

    public Format copyWithRotationDegrees(int rotationDegrees) {
        Fields f = new Fields(this);
        f.rotationDegrees = rotationDegrees;
        return f.build();
    }

    public Format copyWithBitrate(int bitrate) {
        Fields f = new Fields(this);
        f.bitrate = bitrate;
        return f.build();
    }

    public Format copyWithVideoSize(int width, int height) {
        Fields f = new Fields(this);
        f.width = width;
        f.height = height;
        return f.build();
    }

    /** Fork: a copy carrying the language as the manifest gave it. */
    public Format copyWithOriginalLanguage(@Nullable String originalLanguage) {
        Fields f = new Fields(this);
        f.originalLanguage = originalLanguage;
        return f.build();
    }

    /** Fork: a copy carrying the CA private data of a scrambled stream. */
    public Format copyWithCaPrivateData(@Nullable byte[] caPrivateData) {
        Fields f = new Fields(this);
        f.caPrivateData = caPrivateData;
        return f.build();
    }

    /** Width times height, or {@link #NO_VALUE} if either is unknown. */
    public int getPixelCount() {
        return width == NO_VALUE || height == NO_VALUE ? NO_VALUE : width * height;
    }

    /** Whether the initialization data of both formats is the same, byte for byte. */
    public boolean initializationDataEquals(Format other) {
        if (initializationData.size() != other.initializationData.size()) {
            return false;
        }
        for (int i = 0; i < initializationData.size(); i++) {
            if (!Arrays.equals(initializationData.get(i), other.initializationData.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + containerMimeType + ", " + sampleMimeType + ", "
                + codecs + ", " + bitrate + ", " + language + ", [" + width + ", " + height + ", "
                + frameRate + "], [" + channelCount + ", " + sampleRate + "])";
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            int result = 17;
            result = 31 * result + Objects.hashCode(id);
            result = 31 * result + Objects.hashCode(label);
            result = 31 * result + Objects.hashCode(containerMimeType);
            result = 31 * result + Objects.hashCode(sampleMimeType);
            result = 31 * result + Objects.hashCode(codecs);
            result = 31 * result + bitrate;
            result = 31 * result + width;
            result = 31 * result + height;
            result = 31 * result + Float.floatToIntBits(frameRate);
            result = 31 * result + channelCount;
            result = 31 * result + sampleRate;
            result = 31 * result + Objects.hashCode(language);
            result = 31 * result + selectionFlags;
            result = 31 * result + roleFlags;
            result = 31 * result + Objects.hashCode(metadata);
            hashCode = result;
        }
        return hashCode;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Format other = (Format) obj;
        if (hashCode != 0 && other.hashCode != 0 && hashCode != other.hashCode) {
            return false;
        }
        return selectionFlags == other.selectionFlags && roleFlags == other.roleFlags
                && bitrate == other.bitrate && maxInputSize == other.maxInputSize
                && subsampleOffsetUs == other.subsampleOffsetUs && width == other.width
                && height == other.height && Float.compare(frameRate, other.frameRate) == 0
                && rotationDegrees == other.rotationDegrees
                && Float.compare(pixelWidthHeightRatio, other.pixelWidthHeightRatio) == 0
                && stereoMode == other.stereoMode && channelCount == other.channelCount
                && sampleRate == other.sampleRate && pcmEncoding == other.pcmEncoding
                && encoderDelay == other.encoderDelay && encoderPadding == other.encoderPadding
                && accessibilityChannel == other.accessibilityChannel
                && Float.compare(maxPlayoutRate, other.maxPlayoutRate) == 0
                && Float.compare(pictureWidthHeightRatio, other.pictureWidthHeightRatio) == 0
                && Objects.equals(id, other.id) && Objects.equals(label, other.label)
                && Objects.equals(codecs, other.codecs)
                && Objects.equals(containerMimeType, other.containerMimeType)
                && Objects.equals(sampleMimeType, other.sampleMimeType)
                && Objects.equals(language, other.language)
                && Objects.equals(originalLanguage, other.originalLanguage)
                && Objects.equals(metadata, other.metadata)
                && Objects.equals(drmInitData, other.drmInitData)
                && Objects.equals(colorInfo, other.colorInfo)
                && Arrays.equals(projectionData, other.projectionData)
                && Arrays.equals(caPrivateData, other.caPrivateData)
                && initializationDataEquals(other);
    }

    // Parcelable.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(label);
        dest.writeInt(selectionFlags);
        dest.writeInt(roleFlags);
        dest.writeInt(bitrate);
        dest.writeString(codecs);
        dest.writeValue(metadata);
        dest.writeString(containerMimeType);
        dest.writeString(sampleMimeType);
        dest.writeInt(maxInputSize);
        dest.writeInt(initializationData.size());
        for (byte[] data : initializationData) {
            dest.writeByteArray(data);
        }
        dest.writeValue(drmInitData);
        dest.writeLong(subsampleOffsetUs);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(frameRate);
        dest.writeInt(rotationDegrees);
        dest.writeFloat(pixelWidthHeightRatio);
        dest.writeByteArray(projectionData);
        dest.writeInt(stereoMode);
        dest.writeValue(colorInfo);
        dest.writeInt(channelCount);
        dest.writeInt(sampleRate);
        dest.writeInt(pcmEncoding);
        dest.writeInt(encoderDelay);
        dest.writeInt(encoderPadding);
        dest.writeString(language);
        dest.writeInt(accessibilityChannel);
        dest.writeFloat(maxPlayoutRate);
        dest.writeString(originalLanguage);
        dest.writeFloat(pictureWidthHeightRatio);
        dest.writeByteArray(caPrivateData);
    }

    public static final Parcelable.Creator<Format> CREATOR = new Parcelable.Creator<Format>() {
        @Override
        public Format createFromParcel(Parcel in) {
            ClassLoader loader = Format.class.getClassLoader();
            Fields f = new Fields();
            f.id = in.readString();
            f.label = in.readString();
            f.selectionFlags = in.readInt();
            f.roleFlags = in.readInt();
            f.bitrate = in.readInt();
            f.codecs = in.readString();
            f.metadata = (Metadata) in.readValue(loader);
            f.containerMimeType = in.readString();
            f.sampleMimeType = in.readString();
            f.maxInputSize = in.readInt();
            int count = in.readInt();
            List<byte[]> initializationData = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                initializationData.add(in.createByteArray());
            }
            f.initializationData = initializationData;
            f.drmInitData = (DrmInitData) in.readValue(loader);
            f.subsampleOffsetUs = in.readLong();
            f.width = in.readInt();
            f.height = in.readInt();
            f.frameRate = in.readFloat();
            f.rotationDegrees = in.readInt();
            f.pixelWidthHeightRatio = in.readFloat();
            f.projectionData = in.createByteArray();
            f.stereoMode = in.readInt();
            f.colorInfo = (ColorInfo) in.readValue(loader);
            f.channelCount = in.readInt();
            f.sampleRate = in.readInt();
            f.pcmEncoding = in.readInt();
            f.encoderDelay = in.readInt();
            f.encoderPadding = in.readInt();
            f.language = in.readString();
            f.accessibilityChannel = in.readInt();
            f.maxPlayoutRate = in.readFloat();
            f.originalLanguage = in.readString();
            f.pictureWidthHeightRatio = in.readFloat();
            f.caPrivateData = in.createByteArray();
            return f.build();
        }

        @Override
        public Format[] newArray(int size) {
            return new Format[size];
        }
    };
}
