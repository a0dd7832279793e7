// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultPositionProvider;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Locale;

/**
 * A single file or stream played from start to end. The stand-in does not demux: its one period
 * holds one track group with a format guessed from the URI's file extension, and the duration
 * stays unknown.
 */
public final class ProgressiveMediaSource extends BaseMediaSource {

    public static final class Factory implements MediaSourceFactory {

        private final DataSource.Factory dataSourceFactory;
        private final ExtractorsFactory extractorsFactory;
        @Nullable private Object tag;
        @Nullable private String customCacheKey;
        @Nullable private RetryCounter retryCounter;
        @Nullable private DrmSessionManager<?> videoDrmSessionManager;
        @Nullable private DrmSessionManager<?> audioDrmSessionManager;
        @Nullable private DefaultPositionProvider positionProvider;
        private long windowStartPositionOverrideUs = C.TIME_UNSET;

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        public Factory setTag(@Nullable Object tag) {
            this.tag = tag;
            return this;
        }

        public Factory setCustomCacheKey(@Nullable String customCacheKey) {
            this.customCacheKey = customCacheKey;
            return this;
        }

        /** Fork: the retry policy of the media loads. */
        public Factory setRetryCounter(@Nullable RetryCounter retryCounter) {
            this.retryCounter = retryCounter;
            return this;
        }

        /** Fork. */
        public Factory setVideoDrmSessionManager(@Nullable DrmSessionManager<?> drmSessionManager) {
            this.videoDrmSessionManager = drmSessionManager;
            return this;
        }

        /** Fork. */
        public Factory setAudioDrmSessionManager(@Nullable DrmSessionManager<?> drmSessionManager) {
            this.audioDrmSessionManager = drmSessionManager;
            return this;
        }

        /** Fork: the default start position of the window, in microseconds. */
        public Factory setWindowStartPositionOverride(long positionUs) {
            this.windowStartPositionOverrideUs = positionUs;
            return this;
        }

        @Override
        public Factory setDrmSessionManager(@Nullable DrmSessionManager<?> drmSessionManager) {
            return setVideoDrmSessionManager(drmSessionManager)
                    .setAudioDrmSessionManager(drmSessionManager);
        }

        @Override
        public Factory setInitialPositionProvider(@Nullable DefaultPositionProvider provider) {
            this.positionProvider = provider;
            return this;
        }

        @Override
        public ProgressiveMediaSource createMediaSource(Uri uri) {
            // The extractors factory, retry counter and both DRM managers go no further than this
            // factory, so the source never demuxes; ExoPlayer's factory hands its extractors
            // factory and DRM manager to each source it creates.
            return new ProgressiveMediaSource(uri, dataSourceFactory, tag, customCacheKey,
                    windowStartPositionOverrideUs, positionProvider);
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.TYPE_OTHER};
        }
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    @Nullable private final Object tag;
    @Nullable private final String customCacheKey;
    private final long windowStartPositionOverrideUs;
    @Nullable private final DefaultPositionProvider positionProvider;
    private final TrackGroupArray trackGroups;

    private ProgressiveMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            @Nullable Object tag, @Nullable String customCacheKey, long windowStartPositionOverrideUs,
            @Nullable DefaultPositionProvider positionProvider) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.tag = tag;
        this.customCacheKey = customCacheKey;
        this.windowStartPositionOverrideUs = windowStartPositionOverrideUs;
        this.positionProvider = positionProvider;
        this.trackGroups = new TrackGroupArray(new TrackGroup("0", formatFromUri(uri)));
    }

    @Override
    @Nullable
    public Object getTag() {
        return tag;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        long defaultPositionUs = windowStartPositionOverrideUs != C.TIME_UNSET
                ? windowStartPositionOverrideUs : 0;
        // The timeline keeps an unknown duration, is not seekable and is never refreshed again;
        // ExoPlayer publishes a new timeline once extraction finds the duration and whether
        // seeking works.
        SinglePeriodTimeline timeline = new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, 0,
                defaultPositionUs, false, false, false, null, tag);
        if (positionProvider != null) {
            long providedUs = positionProvider.getDefaultPosition(timeline);
            if (providedUs != C.TIME_UNSET) {
                timeline = new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, 0, providedUs, false,
                        false, false, null, tag);
            }
        }
        refreshSourceInfo(timeline);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Nothing is read through the data source factory or the cache key; ExoPlayer's period
        // loads the URI with them.
        return new PlainMediaPeriod(trackGroups, C.TIME_UNSET, createEventDispatcher(id));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((PlainMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void releaseSourceInternal() {
    }

    /** A format for the file, from its extension only. */
    static Format formatFromUri(Uri uri) {
        String path = uri.getLastPathSegment();
        String extension = "";
        if (path != null && path.lastIndexOf('.') >= 0) {
            extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        }
        String container;
        String sample;
        switch (extension) {
            case "m4a":
            case "aac":
                container = extension.equals("aac") ? "audio/aac" : "audio/mp4";
                sample = "audio/mp4a-latm";
                break;
            case "mp3":
                container = "audio/mpeg";
                sample = "audio/mpeg";
                break;
            case "ogg":
            case "oga":
            case "opus":
                container = "audio/ogg";
                sample = "audio/opus";
                break;
            case "flac":
                container = "audio/flac";
                sample = "audio/flac";
                break;
            case "wav":
                container = "audio/wav";
                sample = "audio/raw";
                break;
            case "webm":
                container = "video/webm";
                sample = "video/x-vnd.on2.vp9";
                break;
            case "mkv":
                container = "video/x-matroska";
                sample = "video/avc";
                break;
            case "ts":
            case "m2ts":
                container = "video/mp2t";
                sample = "video/avc";
                break;
            case "vtt":
                container = "text/vtt";
                sample = "text/vtt";
                break;
            case "srt":
                container = "application/x-subrip";
                sample = "application/x-subrip";
                break;
            default:
                container = "video/mp4";
                sample = "video/avc";
                break;
        }
        return Format.createContainerFormat("0", null, container, sample, null, Format.NO_VALUE,
                0, 0, null);
    }
}
