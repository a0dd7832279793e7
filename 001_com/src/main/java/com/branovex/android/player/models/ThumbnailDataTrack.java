/*
 * Holds the mutable settings of one thumbnail track: sizes, grid, bitrate, period timing, URL,
 * format type and cache flags, filled through setters or partly from an ExoPlayer Format. Once a
 * DASH MultiSegmentRepresentation is set, the segment queries pass through to it and use the
 * stored periodDurationUs; called before setRepresentation they throw NullPointerException. The
 * representation is not parcelled, so a copy rebuilt from a parcel has none. Relative thumbnail
 * URLs are resolved against the directory of a manifest URL.
 */
package com.branovex.android.player.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import com.branovex.logutils.Log;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds information about a thumbnail track.
 */
public class ThumbnailDataTrack implements Parcelable {
    /**
     * These four values are the ones listed in ThumbnailFormat and are stored in type.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_JPEG_TEMPLATE = 1;
    public static final int TYPE_WEBVTT_INDEX = 2;
    public static final int TYPE_BIF = 3;
    private static final String TAG = "ThumbnailDataTrack";

    /**
     * Source of every segment query below; it is not written to the parcel.
     */
    private Representation.MultiSegmentRepresentation representation;
    private long periodStartMs;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private long startSegmentNumber;
    private int bitrate;
    private long periodDurationUs;
    private String url;
    private long timeMs;
    private int maxIndex;
    private int gridWidth;
    private int gridHeight;

    /**
     * Type of the thumbnails. This is a {@link ThumbnailFormat}.
     *
     * @see ThumbnailFormat
     */
    private int type;
    /**
     * Cache flags default to enabled and not preserved; the parcel carries them as single bytes.
     */
    private boolean enableCache = true;
    private boolean preserveCache = false;
    private boolean sideloaded;


    public ThumbnailDataTrack() {

    }

    /**
     * Only width, height and bitrate come from the Format; all other fields keep their defaults.
     */
    public ThumbnailDataTrack(Format thumbnailFormat) {
        this();
        this.setThumbnailWidth(thumbnailFormat.width);
        this.setThumbnailHeight(thumbnailFormat.height);
        this.setBitrate(thumbnailFormat.bitrate);
    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    protected ThumbnailDataTrack(Parcel in) {
        this.periodStartMs = in.readLong();
        this.thumbnailWidth = in.readInt();
        this.thumbnailHeight = in.readInt();
        this.startSegmentNumber = in.readLong();
        this.bitrate = in.readInt();
        this.periodDurationUs = in.readLong();
        this.url = in.readString();
        this.timeMs = in.readLong();
        this.maxIndex = in.readInt();
        this.gridWidth = in.readInt();
        this.gridHeight = in.readInt();
        this.type = in.readInt();
        // Any nonzero byte reads as true.
        this.enableCache = in.readByte() != 0;
        this.preserveCache = in.readByte() != 0;
        this.sideloaded = in.readByte() != 0;
    }

    public long getPeriodStartMs() {
        return periodStartMs;
    }

    public void setPeriodStartMs(long periodStartMs) {
        this.periodStartMs = periodStartMs;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public void setThumbnailWidth(int width) {
        this.thumbnailWidth = width;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public void setThumbnailHeight(int height) {
        this.thumbnailHeight = height;
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public void setGridWidth(int gridWidth) {
        this.gridWidth = gridWidth;
    }

    public int getGridHeight() {
        return gridHeight;
    }

    public void setGridHeight(int gridHeight) {
        this.gridHeight = gridHeight;
    }

    public long getStartSegmentNumber() {
        return startSegmentNumber;
    }

    public void setStartSegmentNumber(long startSegmentNumber) {
        this.startSegmentNumber = startSegmentNumber;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setRepresentation(Representation.MultiSegmentRepresentation representation) {
        this.representation = representation;
    }

    /**
     * Resolves the segment's ranged URI against the first base URL, so the representation needs at
     * least one base URL.
     */
    public Uri getSegmentUrl(int segment) {
        RangedUri rangedUri = representation.getSegmentUrl(segment);
        return rangedUri.resolveUri(representation.baseUrls.get(0));
    }

    public long getTimeUs(int segment) {
        return representation.getTimeUs(segment);
    }

    /**
     * periodDurationUs is passed along so the representation can size the last segment;
     * setPeriodDurationUs should come first.
     */
    public long getDurationUs(long segmentIndex) {
        return representation.getDurationUs(segmentIndex, periodDurationUs);
    }

    /**
     * The count also depends on periodDurationUs, so it reflects whatever value was set before the
     * call.
     */
    public int getSegmentCount() {
        return representation.getSegmentCount(periodDurationUs);
    }

    public long getMinSegment() {
        return representation.getMinSegmentIndex();
    }

    public long getMaxSegment() {
        return representation.getMaxSegmentIndex();
    }

    public long getPeriodDurationUs() {
        return periodDurationUs;
    }

    public void setPeriodDurationUs(long periodDurationUs) {
        this.periodDurationUs = periodDurationUs;
    }

    public boolean isSideloaded() {
        return sideloaded;
    }

    public void setSideloaded(boolean sideloaded) {
        this.sideloaded = sideloaded;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTimeMs() {
        return timeMs;
    }

    public void setTimeMs(long timeMs) {
        this.timeMs = timeMs;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public void setMaxIndex(int maxIndex) {
        this.maxIndex = maxIndex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnableCache() {
        return enableCache;
    }

    public void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    public boolean isPreserveCache() {
        return preserveCache;
    }

    public void setPreserveCache(boolean preserveCache) {
        this.preserveCache = preserveCache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The representation is skipped, and the order here is the one the parcel constructor
        // reads back.
        dest.writeLong(this.periodStartMs);
        dest.writeInt(this.thumbnailWidth);
        dest.writeInt(this.thumbnailHeight);
        dest.writeLong(this.startSegmentNumber);
        dest.writeInt(this.bitrate);
        dest.writeLong(this.periodDurationUs);
        dest.writeString(this.url);
        dest.writeLong(this.timeMs);
        dest.writeInt(this.maxIndex);
        dest.writeInt(this.gridWidth);
        dest.writeInt(this.gridHeight);
        dest.writeInt(this.type);
        dest.writeByte((byte) (this.enableCache ? 1 : 0));
        dest.writeByte((byte) (this.preserveCache ? 1 : 0));
        dest.writeByte((byte) (this.sideloaded ? 1 : 0));
    }

    public static final Parcelable.Creator<ThumbnailDataTrack> CREATOR = new Parcelable.Creator<ThumbnailDataTrack>() {
        @Override
        public ThumbnailDataTrack createFromParcel(Parcel source) {
            return new ThumbnailDataTrack(source);
        }

        @Override
        public ThumbnailDataTrack[] newArray(int size) {
            return new ThumbnailDataTrack[size];
        }
    };

    /**
     * Resolves this track's own URL; see the private overload for the rules.
     */
    public String getAbsoluteUrl(String manifest) {
        return getAbsoluteUrl(getUrl(), manifest);
    }

    /**
     * Uses the same relative test as getAbsoluteUrl, so a true result means a manifest is needed
     * to resolve the URL.
     */
    public boolean isRelativeUrl() {
        final Uri parsedUrl = Uri.parse(getUrl());
        return parsedUrl.getScheme() == null || parsedUrl.isRelative();
    }

    private String getAbsoluteUrl(String url, String manifest) {
        // Create Uri from Url and check if it's relative
        Uri parsedUrl = Uri.parse(url);
        // Absolute URLs fall through and come back unchanged.
        if (parsedUrl.getScheme() == null || parsedUrl.isRelative()) {
            // With a null manifest the relative URL is logged and returned as is.
            if (manifest != null) {
                // construct baseUrl from manifest
                String baseUrl = manifest.substring(0, manifest.lastIndexOf("/"));
                // The base is everything before the manifest's last slash: manifest
                // "dir/a/stream.mpd" and url "thumbs/t.vtt" give "dir/a/thumbs/t.vtt". A manifest
                // with no slash makes lastIndexOf return -1 and substring throw.
                url = baseUrl + "/" + url;
            } else {
                Log.w(TAG, "Provided URL '" + url + "' seems to be relative, but no manifest was specified, so no absolute URL could be generated!");
            }
        }
        return url;
    }


    /**
     * Source retention means this check exists only for lint and the compiler, not at runtime.
     */
    @IntDef({TYPE_UNKNOWN, TYPE_JPEG_TEMPLATE, TYPE_WEBVTT_INDEX, TYPE_BIF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ThumbnailFormat {
    }

}
