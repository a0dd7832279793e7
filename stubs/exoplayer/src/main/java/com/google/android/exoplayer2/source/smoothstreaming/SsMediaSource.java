// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultPositionProvider;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ManifestLoader;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.PlainMediaPeriod;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.CmcdConfiguration;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/**
 * A Smooth Streaming source. It loads the manifest on a background thread, publishes a
 * single-period timeline with the {@link SsManifest} (reloading live manifests), and creates
 * periods with one track group per stream element, in manifest order. Chunks are not downloaded.
 */
public final class SsMediaSource extends BaseMediaSource {

    /** Creates {@link SsMediaSource}s. */
    public static final class Factory implements MediaSourceFactory {

        private final DefaultSsChunkSource.Factory chunkSourceFactory;
        @Nullable private final DataSource.Factory manifestDataSourceFactory;
        private SsManifestParser manifestParser = new SsManifestParser();
        @Nullable private CmcdConfiguration cmcdConfiguration;
        private long livePresentationDelayMs = DEFAULT_LIVE_PRESENTATION_DELAY_MS;
        @Nullable private RetryCounter manifestRetryCounter;
        @Nullable private RetryCounter segmentsRetryCounter;
        @Nullable private Object tag;
        private long windowStartPositionOverrideUs = C.TIME_UNSET;
        @Nullable private DefaultPositionProvider positionProvider;
        @Nullable private DrmSessionManager<?> drmSessionManager;

        public Factory(DefaultSsChunkSource.Factory chunkSourceFactory,
                @Nullable DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public Factory(DataSource.Factory dataSourceFactory) {
            this(new DefaultSsChunkSource.Factory(dataSourceFactory), dataSourceFactory);
        }

        public Factory setManifestParser(SsManifestParser manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        public Factory setCmcdConfiguration(@Nullable CmcdConfiguration cmcdConfiguration) {
            this.cmcdConfiguration = cmcdConfiguration;
            return this;
        }

        /** The distance to the live edge live playback starts at (negative: the default). */
        public Factory setLivePresentationDelayMs(long livePresentationDelayMs) {
            this.livePresentationDelayMs = livePresentationDelayMs >= 0
                    ? livePresentationDelayMs : DEFAULT_LIVE_PRESENTATION_DELAY_MS;
            return this;
        }

        /** Fork: the retries of manifest loads. */
        public Factory setManifestRetryCounter(@Nullable RetryCounter manifestRetryCounter) {
            this.manifestRetryCounter = manifestRetryCounter;
            return this;
        }

        /** Fork: the retries of chunk loads. */
        public Factory setSegmentsRetryCounter(@Nullable RetryCounter segmentsRetryCounter) {
            this.segmentsRetryCounter = segmentsRetryCounter;
            return this;
        }

        public Factory setTag(@Nullable Object tag) {
            this.tag = tag;
            return this;
        }

        /** Fork: the default position of the first window, in microseconds within the window. */
        public Factory setWindowStartPositionOverride(long positionUs) {
            this.windowStartPositionOverrideUs = positionUs;
            return this;
        }

        @Override
        public Factory setDrmSessionManager(@Nullable DrmSessionManager<?> drmSessionManager) {
            this.drmSessionManager = drmSessionManager;
            return this;
        }

        @Override
        public Factory setInitialPositionProvider(@Nullable DefaultPositionProvider provider) {
            this.positionProvider = provider;
            return this;
        }

        @Override
        public SsMediaSource createMediaSource(Uri uri) {
            return new SsMediaSource(uri, this);
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.TYPE_SS};
        }
    }

    public static final long DEFAULT_LIVE_PRESENTATION_DELAY_MS = 30_000;
    private static final long LIVE_MANIFEST_REFRESH_MS = 5_000;

    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;
    private final DefaultSsChunkSource.Factory chunkSourceFactory;
    private final SsManifestParser manifestParser;
    @Nullable private final CmcdConfiguration cmcdConfiguration;
    private final long livePresentationDelayMs;
    @Nullable private final RetryCounter manifestRetryCounter;
    @Nullable private final RetryCounter segmentsRetryCounter;
    @Nullable private final Object tag;
    private final long windowStartPositionOverrideUs;
    @Nullable private final DefaultPositionProvider positionProvider;
    @Nullable private final DrmSessionManager<?> drmSessionManager;

    private final ManifestLoader loader = new ManifestLoader("SsManifestLoader",
            /* interruptEndsRetries= */ true);
    @Nullable private SsManifest manifest;
    @Nullable private TrackGroupArray trackGroups;
    private long windowStartUs;
    private long windowEndUs;
    private boolean firstTimelinePublished;

    private SsMediaSource(Uri manifestUri, Factory factory) {
        this.manifestUri = manifestUri;
        this.chunkSourceFactory = factory.chunkSourceFactory;
        this.manifestDataSourceFactory = factory.manifestDataSourceFactory != null
                ? factory.manifestDataSourceFactory : factory.chunkSourceFactory.getDataSourceFactory();
        this.manifestParser = factory.manifestParser;
        // The CMCD configuration and the DRM session manager are stored but never read in this
        // stub, while the library hands both on to the periods it creates.
        this.cmcdConfiguration = factory.cmcdConfiguration;
        this.livePresentationDelayMs = factory.livePresentationDelayMs;
        this.manifestRetryCounter = factory.manifestRetryCounter;
        this.segmentsRetryCounter = factory.segmentsRetryCounter;
        this.tag = factory.tag;
        this.windowStartPositionOverrideUs = factory.windowStartPositionOverrideUs;
        this.positionProvider = factory.positionProvider;
        this.drmSessionManager = factory.drmSessionManager;
    }

    @Override
    @Nullable
    public Object getTag() {
        return tag;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        loader.prepare(getPreparedLooper(), createEventDispatcher(null));
        scheduleLoad(0);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        loader.maybeThrowError();
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Unlike the library's SsMediaSource, whose periods load chunks through the chunk source
        // factory, this stub returns a period that only exposes the track groups and the duration,
        // so no media is ever loaded.
        SsManifest current = manifest;
        long durationUs = current != null && !current.isLive ? windowEndUs : C.TIME_UNSET;
        return new PlainMediaPeriod(trackGroups != null ? trackGroups : TrackGroupArray.EMPTY,
                durationUs, createEventDispatcher(id));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        if (mediaPeriod instanceof PlainMediaPeriod) {
            ((PlainMediaPeriod) mediaPeriod).release();
        }
    }

    @Override
    protected void releaseSourceInternal() {
        loader.release();
        manifest = null;
        trackGroups = null;
        firstTimelinePublished = false;
    }

    /** Fork: for live manifests the end of the window in period time, less the delay if asked. */
    @Override
    public long getLiveEdge(boolean applyOffset) {
        SsManifest current = manifest;
        if (current == null || !current.isLive) {
            return C.TIME_UNSET;
        }
        return applyOffset ? Math.max(windowStartUs, windowEndUs - livePresentationDelayMs * 1000)
                : windowEndUs;
    }

    // Loading (loader thread).

    private void loadManifest() {
        loader.run(() -> {
            SsManifest loaded = loader.load(manifestUri, manifestDataSourceFactory, manifestParser::parse,
                    manifestRetryCounter);
            return () -> onManifestLoaded(loaded);
        }, this::onLoadFailed, manifestUri);
    }

    // Results (playback thread).

    private void onManifestLoaded(SsManifest loaded) {
        if (loader.isReleased()) {
            return;
        }
        manifest = loaded;
        if (trackGroups == null) {
            trackGroups = buildTrackGroups(loaded);
        }
        refreshSourceInfo(buildTimeline(loaded));
        if (loaded.isLive) {
            // This stub waits 5 s after each completed load before refreshing a live manifest; the
            // library counts the 5 s from the start of the previous load, so a slow load leads to
            // an earlier refresh there.
            scheduleLoad(LIVE_MANIFEST_REFRESH_MS);
        }
    }

    private void onLoadFailed(IOException error) {
        if (loader.isReleased()) {
            return;
        }
        if (manifest == null || manifestRetryCounter != null) {
            loader.setError(error);
        } else if (manifest.isLive) {
            scheduleLoad(LIVE_MANIFEST_REFRESH_MS);
        }
    }

    private Timeline buildTimeline(SsManifest manifest) {
        long startUs = Long.MAX_VALUE;
        long endUs = 0;
        for (SsManifest.StreamElement element : manifest.streamElements) {
            if (element.chunkCount > 0) {
                startUs = Math.min(startUs, element.getStartTimeUs(0));
                endUs = Math.max(endUs, element.getStartTimeUs(element.chunkCount - 1)
                        + element.getChunkDurationUs(element.chunkCount - 1));
            }
        }
        if (startUs == Long.MAX_VALUE) {
            startUs = 0;
        }
        if (manifest.isLive) {
            if (manifest.dvrWindowLengthUs != C.TIME_UNSET && manifest.dvrWindowLengthUs > 0) {
                startUs = Math.max(startUs, endUs - manifest.dvrWindowLengthUs);
            }
        } else {
            // This stub places an on-demand window at period time 0; the library keeps the first
            // chunk's start time as the window's offset in the period.
            startUs = 0;
            if (manifest.durationUs != C.TIME_UNSET) {
                endUs = manifest.durationUs;
            }
        }
        windowStartUs = startUs;
        windowEndUs = Math.max(startUs, endUs);
        long windowDurationUs = windowEndUs - windowStartUs;
        // When the delay leaves less than 5 s of a live window, this stub starts at up to 0, while
        // the library uses the smaller of 5 s and half the window: a 6 s window with the 30 s
        // default delay gives 0 here but 3 s in the library.
        long defaultPositionUs = manifest.isLive
                ? Math.max(0, windowDurationUs - livePresentationDelayMs * 1000) : 0;
        if (!firstTimelinePublished && windowStartPositionOverrideUs != C.TIME_UNSET) {
            defaultPositionUs = clamp(windowStartPositionOverrideUs, windowDurationUs);
        } else if (positionProvider != null) {
            long provided = positionProvider.getDefaultPosition(
                    createTimeline(manifest, windowDurationUs, defaultPositionUs));
            if (provided != C.TIME_UNSET) {
                defaultPositionUs = clamp(provided, windowDurationUs);
            }
        }
        firstTimelinePublished = true;
        return createTimeline(manifest, windowDurationUs, defaultPositionUs);
    }

    private Timeline createTimeline(SsManifest manifest, long windowDurationUs, long defaultPositionUs) {
        if (manifest.isLive) {
            return new SinglePeriodTimeline(C.TIME_UNSET, windowDurationUs, windowStartUs,
                    defaultPositionUs, true, true, true, manifest, tag);
        }
        return new SinglePeriodTimeline(windowDurationUs, windowDurationUs, 0, defaultPositionUs,
                true, false, false, manifest, tag);
    }

    private static long clamp(long positionUs, long durationUs) {
        return Math.max(0, Math.min(positionUs, durationUs));
    }

    /** One group per stream element, in manifest order, with the protection's DrmInitData. */
    private static TrackGroupArray buildTrackGroups(SsManifest manifest) {
        TrackGroup[] groups = new TrackGroup[manifest.streamElements.length];
        for (int i = 0; i < groups.length; i++) {
            SsManifest.StreamElement element = manifest.streamElements[i];
            Format[] formats = element.formats.clone();
            if (manifest.protectionElement != null) {
                String mimeType = element.type == C.TRACK_TYPE_AUDIO ? "audio/mp4" : "video/mp4";
                DrmInitData drmInitData = new DrmInitData(new DrmInitData.SchemeData(
                        manifest.protectionElement.uuid, mimeType, manifest.protectionElement.data));
                if (element.type == C.TRACK_TYPE_VIDEO || element.type == C.TRACK_TYPE_AUDIO) {
                    for (int j = 0; j < formats.length; j++) {
                        formats[j] = formats[j].copyWithDrmInitData(drmInitData);
                    }
                }
            }
            groups[i] = new TrackGroup(Integer.toString(i), formats);
        }
        return new TrackGroupArray(groups);
    }

    // Helpers.

    private void scheduleLoad(long delayMs) {
        loader.schedule(this::loadManifest, delayMs);
    }
}
