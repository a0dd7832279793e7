/*
 * Describes one bitrate variant of a video track: size, aspect ratios, frame rates, codecs, mime
 * types, indices and optional DRM data with its key status. It can be built from an ExoPlayer
 * Format, checked against one with matchesFormat, and turned back into a Format by getFormat.
 * Qualities sort by descending bitrate and can be sent through a Parcel. The constructor that
 * reads a Parcel must read the fields in exactly the order writeToParcel writes them. Equality and
 * hashing cover all fields except the label and the three indices.
 */
package com.branovex.android.player.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStatus;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.util.Util;

public class VideoTrackQuality implements Comparable<VideoTrackQuality>, Parcelable {

    /**
     * -1 marks an unset value for bitrate, size and both frame rates, while the two ratios default
     * to 1.
     */
    private int bitrate = -1;
    private int width = -1;
    private int height = -1;
    private float pixelWidthHeightRatio = 1.0F;
    private float pictureWidthHeightRatio = 1.0F;
    private float frameRate = -1.0F;
    private float maxPlayoutRate = -1.0F;
    @Nullable
    private String codecs;
    @Nullable
    private String containerMimeType;
    @Nullable
    private String sampleMimeType;
    @Nullable
    private String label;

    /**
     * Copied from the Format; it is compared, hashed and parcelled, but getFormat does not pass it
     * on.
     */
    @Nullable
    private DrmInitData drmInitData;
    /**
     * Not filled by the Format constructor; they are set only through the setters or from a
     * Parcel.
     */
    private int trackIndex = -1;
    private int originalTrackIndex = -1;
    private int originalGroupIndex = -1;

    @Nullable
    private String id;

    @Nullable
    private Drm drm;
    /**
     * Null until a key status has been checked and set; isDisabled and VideoTrack.isOutputAllowed
     * read it.
     */
    @Nullable
    private KeyStatus drmKeyStatus;

    /**
     * Create a new VideoQuality track
     *
     * @param bitrate The bitrate of this quality
     */
    public VideoTrackQuality(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Creates a new VideoTrackQuality
     *
     * @param f ExoPlayer Format
     */
    public VideoTrackQuality(@NonNull Format f) {
        // Maps the Format's sampleMimeType to setMimeType and its containerMimeType to
        // setMediaMimeType; drm and key status stay null until they are set.
        this(f.bitrate);
        this.label = f.label;

        this.drmInitData = f.drmInitData;
        setId(f.id);
        setWidth(f.width);
        setHeight(f.height);
        setCodecs(f.codecs);
        setFrameRate(f.frameRate);
        setMaxPlayoutRate(f.maxPlayoutRate);
        setMimeType(f.sampleMimeType);
        setMediaMimeType(f.containerMimeType);
        setPixelWidthHeightRatio(f.pixelWidthHeightRatio);
        setPictureWidthHeightRatio(f.pictureWidthHeightRatio);
    }

    //----------------------------------------------------
    // Parcellable code
    //----------------------------------------------------

    public static final Parcelable.Creator<VideoTrackQuality> CREATOR =
            new Parcelable.Creator<VideoTrackQuality>() {
                public VideoTrackQuality createFromParcel(Parcel in) {
                    return new VideoTrackQuality(in);
                }

                public VideoTrackQuality[] newArray(int size) {
                    return new VideoTrackQuality[size];
                }
            };

    /**
     * Reads each field in the same order writeToParcel writes it; a field added to only one of the
     * two methods shifts every later read to the wrong position.
     */
    protected VideoTrackQuality(Parcel p) {
        bitrate = p.readInt();
        width = p.readInt();
        height = p.readInt();
        pixelWidthHeightRatio = p.readFloat();
        pictureWidthHeightRatio = p.readFloat();
        frameRate = p.readFloat();
        maxPlayoutRate = p.readFloat();
        codecs = p.readString();
        sampleMimeType = p.readString();
        containerMimeType = p.readString();
        label = p.readString();
        // Passes the DrmInitData class loader so the nested parcelable can be rebuilt.
        drmInitData = p.readParcelable(DrmInitData.class.getClassLoader());
        trackIndex = p.readInt();
        originalTrackIndex = p.readInt();
        originalGroupIndex = p.readInt();
        id = p.readString();
        // The DRM type and the key status travel as enum names, with null standing for an unset
        // value.
        drm = readDrm(p);
        drmKeyStatus = readKeyStatus(p);
    }

    public boolean isDisabled() {
        // The decision is left to DrmUtils, which gets both the DRM type and the key status.
        return DrmUtils.isDisabled(drm, drmKeyStatus);
    }

    /**
     * Returns the id of this quality
     *
     * @return the id of this quality or null, if it was not set
     */
    @Nullable
    public String getId() {
        return id;
    }

    /**
     * Sets the id for this track quality.
     *
     * @param id The ID of this quality, can be null to unset the id
     */
    public void setId(@Nullable String id) {
        this.id = id;
    }

    /**
     * Returns the drm type that this quality is using
     *
     * @return The Drm type
     */
    @Nullable
    public Drm getDrm() {
        return drm;
    }

    public void setDrm(@Nullable Drm drm) {
        this.drm = drm;
    }

    /**
     * Returns the keystatus that was set on this quality, can be null if the key
     * status has not been checked before this method was called.
     *
     * @return The KeyStatus or null if it was not set
     */
    @Nullable
    public KeyStatus getDrmKeyStatus() {
        return drmKeyStatus;
    }

    public void setDrmKeyStatus(@Nullable KeyStatus drmKeyStatus) {
        this.drmKeyStatus = drmKeyStatus;
    }

    /**
     * Returns the bitrate in bits per seconds
     *
     * @return The bitrate of this quality
     */
    public int getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setPixelWidthHeightRatio(float pixelWidthHeightRatio) {
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }

    public float getPixelWidthHeightRatio() {
        return pixelWidthHeightRatio;
    }

    public float getPictureWidthHeightRatio() {
        return pictureWidthHeightRatio;
    }

    public void setPictureWidthHeightRatio(float pictureWidthHeightRatio) {
        this.pictureWidthHeightRatio = pictureWidthHeightRatio;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getFrameRate() {
        return this.frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public float getMaxPlayoutRate() {
        return maxPlayoutRate;
    }

    public void setMaxPlayoutRate(float maxPlayoutRate) {
        this.maxPlayoutRate = maxPlayoutRate;
    }

    @Nullable
    public String getCodecs() {
        return this.codecs;
    }

    public void setCodecs(@Nullable String codecs) {
        this.codecs = codecs;
    }

    @Nullable
    public String getMediaMimeType() {
        // Returns the container mime type, whereas getMimeType returns the sample mime type.
        return this.containerMimeType;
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

    /**
     * Numeric fields are compared exactly, floats included, so a ratio of 1.0 does not match
     * 0.9999. Label, id, container mime type and DRM fields are ignored. The sample mime types may
     * differ only when the Format's container type is the HLS playlist type application/x-mpegURL;
     * e.g. a quality with a set sample type matches such a Format with a null sample type as long
     * as every numeric field and the codecs agree.
     */
    public boolean matchesFormat(@NonNull Format format) {
        return bitrate == format.bitrate
                && width == format.width
                && height == format.height
                && pixelWidthHeightRatio == format.pixelWidthHeightRatio
                && pictureWidthHeightRatio == format.pictureWidthHeightRatio
                && frameRate == format.frameRate
                && maxPlayoutRate == format.maxPlayoutRate
                && Util.areEqual(codecs, format.codecs)
                && (Util.areEqual(sampleMimeType, format.sampleMimeType)
                || "application/x-mpegURL".equals(format.containerMimeType));
    }

    /**
     * Returns the corresponding ExoPlayer Format.
     * Note that some properties in the Format will not be set.
     *
     * @return Equivalent ExoPlayer Format
     */
    @NonNull
    public Format getFormat() {
        // Built from the stored fields only: drmInitData, the three indices, drm and key status
        // are not passed, so a quality rebuilt from this Format lacks them.
        return Format.createVideoContainerFormat(
                id,
                label,
                containerMimeType,
                sampleMimeType,
                codecs,
                null,
                bitrate,
                width,
                height,
                pixelWidthHeightRatio,
                pictureWidthHeightRatio,
                frameRate,
                maxPlayoutRate,
                null,
                0,
                0);
    }

    public String getLabel() {
        // A null or empty label falls back to the size, e.g. "1920 x 1080", or "-1 x -1" when the
        // size was never set.
        if (label == null || label.isEmpty()) {
            return width + " x " + height;
        }

        return label;
    }

    @Nullable
    public DrmInitData getDrmInitData() {
        return drmInitData;
    }

    @Override
    public int compareTo(@NonNull VideoTrackQuality another) {
        // Subtracts in reverse so that higher bitrates sort first: this at 3000 and another at
        // 5000 gives 2000, which places this after the 5000 quality.
        return another.bitrate - this.bitrate;
    }

    @Override
    public int hashCode() {
        // Folds each field with multiplier 31, in the same field set that equals checks; a null
        // object counts as 0.
        int result = 0;
        result = 31 * result + Integer.valueOf(bitrate).hashCode();
        result = 31 * result + Integer.valueOf(width).hashCode();
        result = 31 * result + Integer.valueOf(height).hashCode();
        result = 31 * result + Float.valueOf(pixelWidthHeightRatio).hashCode();
        result = 31 * result + Float.valueOf(pictureWidthHeightRatio).hashCode();
        result = 31 * result + Float.valueOf(frameRate).hashCode();
        result = 31 * result + Float.valueOf(maxPlayoutRate).hashCode();
        result = 31 * result + (codecs != null ? codecs.hashCode() : 0);
        result = 31 * result + (sampleMimeType != null ? sampleMimeType.hashCode() : 0);
        result = 31 * result + (containerMimeType != null ? containerMimeType.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (drm != null ? drm.hashCode() : 0);
        result = 31 * result + (drmKeyStatus != null ? drmKeyStatus.hashCode() : 0);
        result = 31 * result + (drmInitData != null ? drmInitData.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        VideoTrackQuality other = (VideoTrackQuality) obj;
        // E.g. two 3000 bps 1280 x 720 qualities that differ only in trackIndex, 0 against 4, are
        // equal and share a hash.
        return bitrate == other.bitrate
                && width == other.width
                && height == other.height
                && pixelWidthHeightRatio == other.pixelWidthHeightRatio
                && pictureWidthHeightRatio == other.pictureWidthHeightRatio
                && frameRate == other.frameRate
                && maxPlayoutRate == other.maxPlayoutRate
                && Util.areEqual(codecs, other.codecs)
                && Util.areEqual(sampleMimeType, other.sampleMimeType)
                && Util.areEqual(containerMimeType, other.containerMimeType)
                && Util.areEqual(id, other.id)
                && Util.areEqual(drm, other.drm)
                && Util.areEqual(drmKeyStatus, other.drmKeyStatus)
                && Util.areEqual(drmInitData, other.drmInitData);
    }

    @Override
    public String toString() {
        return "VideoTrackQuality {"
                + "bitrate = " + bitrate
                + ", width = " + width
                + ", height = " + height
                + ", pixel ratio = " + pixelWidthHeightRatio
                + ", picture ratio = " + pictureWidthHeightRatio
                + ", frameRate = " + frameRate
                + ", frameRate = " + maxPlayoutRate
                + ", codecs = " + codecs
                + ", mimeType = " + sampleMimeType
                + ", mediaMimeType = " + containerMimeType
                + ", id = " + id
                + ", keyStatus = " + drmKeyStatus
                + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(pixelWidthHeightRatio);
        dest.writeFloat(pictureWidthHeightRatio);
        dest.writeFloat(frameRate);
        dest.writeFloat(maxPlayoutRate);
        dest.writeString(codecs);
        dest.writeString(sampleMimeType);
        dest.writeString(containerMimeType);
        dest.writeString(label);
        // drmInitData is written with flag 0 and may be null; the Parcel constructor then reads it
        // back as null.
        dest.writeParcelable(drmInitData, 0);
        dest.writeInt(trackIndex);
        dest.writeInt(originalTrackIndex);
        dest.writeInt(originalGroupIndex);
        dest.writeString(id);
        // Written last, after the id, which matches readDrm and readKeyStatus at the end of the
        // Parcel constructor.
        writeDrm(dest);
        writeKeyStatus(dest);
    }

    @Nullable
    private Drm readDrm(Parcel p) {
        String enumName = p.readString();
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no Drm constant.
        return enumName != null ? Drm.valueOf(enumName) : null;
    }

    @Nullable
    private KeyStatus readKeyStatus(Parcel p) {
        String enumName = p.readString();
        return enumName != null ? KeyStatus.valueOf(enumName) : null;
    }

    private void writeDrm(Parcel p) {
        // Storing the enum by name rather than by ordinal means that reordering the Drm constants
        // does not change what is read back.
        p.writeString((drm != null) ? drm.name() : null);
    }

    private void writeKeyStatus(Parcel p) {
        p.writeString((drmKeyStatus != null) ? drmKeyStatus.name() : null);
    }
}
