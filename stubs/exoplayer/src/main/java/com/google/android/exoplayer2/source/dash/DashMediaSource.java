// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultPositionProvider;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSourceEventListener.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.PlainMediaPeriod;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.CmcdConfiguration;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A DASH source. The manifest is loaded through the manifest data source and parsed on a
 * background thread (and reloaded while a dynamic manifest asks for updates); the timeline has one
 * window whose periods are the manifest's, and each media period holds one track group per
 * adaptation set and a metadata track of the manifest's events. Segments are not loaded.
 */
public final class DashMediaSource extends BaseMediaSource {

    /** The presentation delay of live streams when neither the app nor the manifest sets one. */
    public static final long DEFAULT_LIVE_PRESENTATION_DELAY_MS = 30_000;

    private static final int DEFAULT_MANIFEST_ATTEMPTS = 3;
    private static final long DEFAULT_RETRY_DELAY_MS = 1_000;
    private static final int MAX_SOURCE_SWITCHES = 5;
    private static final long MIN_UPDATE_INTERVAL_MS = 1_000;
    private static final String TRICK_MODE_SCHEME = "http://dashif.org/guidelines/trickmode";

    public static final class Factory implements MediaSourceFactory {

        private final DefaultDashChunkSource.Factory chunkSourceFactory;
        @Nullable private final DataSource.Factory manifestDataSourceFactory;
        private final boolean snapToSegmentStart;
        private final long timesyncSafetyMs;
        @Nullable private DashManifestParser manifestParser;
        @Nullable private Object tag;
        @Nullable private CmcdConfiguration cmcdConfiguration;
        @Nullable private RetryCounter manifestRetryCounter;
        @Nullable private RetryCounter segmentsRetryCounter;
        @Nullable private SourceErrorListener sourceErrorListener;
        @Nullable private InternalSourceSelector.Factory sourceSelectorFactory;
        @Nullable private UtcTimingElement customUtcTimingElement;
        private boolean forceCustomUtcTiming;
        private long livePresentationDelayMs = C.TIME_UNSET;
        private int notifyManifestIntervalMs;
        private boolean clipPeriods;
        private boolean forceInStreamDrmInitData;
        private boolean groupTrickPlayAdaptations;
        private boolean workaroundEveryVideoFrameIsSyncFrame;
        private long windowStartPositionOverrideUs = C.TIME_UNSET;
        @Nullable private DrmSessionManager<?> videoDrmSessionManager;
        @Nullable private DrmSessionManager<?> audioDrmSessionManager;
        @Nullable private DefaultPositionProvider positionProvider;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory);
        }

        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory,
                @Nullable DataSource.Factory manifestDataSourceFactory) {
            this(chunkSourceFactory, manifestDataSourceFactory, false, 0);
        }

        /**
         * @param snapToSegmentStart fork: align the live start position to a segment start.
         * @param timesyncSafetyMs fork: safety margin applied to the live clock, in ms.
         */
        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory,
                @Nullable DataSource.Factory manifestDataSourceFactory, boolean snapToSegmentStart,
                long timesyncSafetyMs) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
            this.snapToSegmentStart = snapToSegmentStart;
            this.timesyncSafetyMs = timesyncSafetyMs;
        }

        public Factory setTag(@Nullable Object tag) {
            this.tag = tag;
            return this;
        }

        public Factory setManifestParser(DashManifestParser manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        public Factory setCmcdConfiguration(@Nullable CmcdConfiguration cmcdConfiguration) {
            this.cmcdConfiguration = cmcdConfiguration;
            return this;
        }

        /** Fork: the retry policy of manifest loads. */
        public Factory setManifestRetryCounter(@Nullable RetryCounter retryCounter) {
            this.manifestRetryCounter = retryCounter;
            return this;
        }

        /** Fork: the retry policy of segment loads. */
        public Factory setSegmentsRetryCounter(@Nullable RetryCounter retryCounter) {
            this.segmentsRetryCounter = retryCounter;
            return this;
        }

        /** Fork: asked for replacement source data when a manifest load fails. */
        public Factory setSourceErrorListener(@Nullable SourceErrorListener sourceErrorListener) {
            this.sourceErrorListener = sourceErrorListener;
            return this;
        }

        /** Fork: picks among the alternative base URLs of representations. */
        public Factory setSourceSelectorFactory(
                @Nullable InternalSourceSelector.Factory sourceSelectorFactory) {
            this.sourceSelectorFactory = sourceSelectorFactory;
            return this;
        }

        /** Fork: the live presentation delay in ms; negative means "from the manifest". */
        public Factory setLivePresentationDelayMs(int livePresentationDelayMs) {
            this.livePresentationDelayMs = livePresentationDelayMs < 0
                    ? C.TIME_UNSET : livePresentationDelayMs;
            return this;
        }

        public Factory setLivePresentationDelayMs(long livePresentationDelayMs,
                boolean overridesManifest) {
            // When overridesManifest is false, this stub drops the given delay altogether. The
            // manifest's suggested delay is then used, or else DEFAULT_LIVE_PRESENTATION_DELAY_MS.
            // ExoPlayer instead keeps the value as a fallback for manifests that suggest no delay.
            this.livePresentationDelayMs = overridesManifest ? livePresentationDelayMs : C.TIME_UNSET;
            return this;
        }

        /** Fork: a UTCTiming element used when the manifest has none (or always when forced). */
        public Factory setCustomUTCTimingElement(@Nullable UtcTimingElement element, boolean force) {
            this.customUtcTimingElement = element;
            this.forceCustomUtcTiming = force;
            return this;
        }

        /** Fork: the interval at which a dynamic manifest is reloaded, in ms. */
        public Factory setNotifyManifestIntervalMs(int intervalMs) {
            this.notifyManifestIntervalMs = intervalMs;
            return this;
        }

        /** Fork. */
        public Factory setClipPeriods(boolean clipPeriods) {
            this.clipPeriods = clipPeriods;
            return this;
        }

        /** Fork. */
        public Factory setForceInStreamDrmInitData(boolean forceInStreamDrmInitData) {
            this.forceInStreamDrmInitData = forceInStreamDrmInitData;
            return this;
        }

        /** Fork: whether trick-play adaptation sets are grouped with their main sets. */
        public Factory setGroupTrickPlayAdaptations(boolean groupTrickPlayAdaptations) {
            this.groupTrickPlayAdaptations = groupTrickPlayAdaptations;
            return this;
        }

        /** Fork. */
        public Factory setEnableWorkaroundEveryVideoFrameIsSyncFrame(boolean enable) {
            this.workaroundEveryVideoFrameIsSyncFrame = enable;
            return this;
        }

        /** Fork: the default start position in the window, in microseconds. */
        public Factory setWindowStartPositionOverride(long positionUs) {
            this.windowStartPositionOverrideUs = positionUs;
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
        public DashMediaSource createMediaSource(Uri manifestUri) {
            return createMediaSource(manifestUri, 0);
        }

        /**
         * Fork: the second argument is the subtitle sub-sample offset also given to the manifest
         * parser; it is used for the default parser.
         */
        public DashMediaSource createMediaSource(Uri manifestUri, long subtitleSubSampleOffsetUs) {
            if (manifestDataSourceFactory == null) {
                throw new IllegalStateException("No manifest data source factory");
            }
            DashManifestParser parser = manifestParser != null
                    ? manifestParser : new DashManifestParser(subtitleSubSampleOffsetUs);
            return new DashMediaSource(this, manifestUri, parser);
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.TYPE_DASH};
        }
    }

    private final Uri initialManifestUri;
    private final DataSource.Factory manifestDataSourceFactory;
    private final DefaultDashChunkSource.Factory chunkSourceFactory;
    private final DashManifestParser manifestParser;
    @Nullable private final Object tag;
    @Nullable private final RetryCounter manifestRetryCounter;
    @Nullable private final SourceErrorListener sourceErrorListener;
    @Nullable private final UtcTimingElement customUtcTimingElement;
    private final long livePresentationDelayMs;
    private final int notifyManifestIntervalMs;
    private final boolean groupTrickPlayAdaptations;
    private final long windowStartPositionOverrideUs;
    private final long timesyncSafetyMs;
    @Nullable private final DrmSessionManager<?> videoDrmSessionManager;
    @Nullable private final DrmSessionManager<?> audioDrmSessionManager;
    @Nullable private final DefaultPositionProvider positionProvider;

    @Nullable private Handler handler;
    @Nullable private Thread loadThread;
    private volatile boolean released;
    private Uri manifestUri;
    @Nullable private DashManifest manifest;
    @Nullable private IOException manifestError;
    private long defaultPositionUs = C.TIME_UNSET;
    private boolean defaultPositionResolved;

    private DashMediaSource(Factory factory, Uri manifestUri, DashManifestParser manifestParser) {
        this.initialManifestUri = manifestUri;
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = factory.manifestDataSourceFactory;
        this.chunkSourceFactory = factory.chunkSourceFactory;
        this.manifestParser = manifestParser;
        this.tag = factory.tag;
        this.manifestRetryCounter = factory.manifestRetryCounter;
        this.sourceErrorListener = factory.sourceErrorListener;
        this.customUtcTimingElement = factory.customUtcTimingElement;
        this.livePresentationDelayMs = factory.livePresentationDelayMs;
        this.notifyManifestIntervalMs = factory.notifyManifestIntervalMs;
        this.groupTrickPlayAdaptations = factory.groupTrickPlayAdaptations;
        this.windowStartPositionOverrideUs = factory.windowStartPositionOverrideUs;
        this.timesyncSafetyMs = factory.timesyncSafetyMs;
        this.videoDrmSessionManager = factory.videoDrmSessionManager;
        this.audioDrmSessionManager = factory.audioDrmSessionManager;
        this.positionProvider = factory.positionProvider;
    }

    @Override
    @Nullable
    public Object getTag() {
        return tag;
    }

    /** The last loaded manifest, or null. */
    @Nullable
    public DashManifest getManifest() {
        return manifest;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        released = false;
        Looper looper = getPreparedLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        if (videoDrmSessionManager != null) {
            videoDrmSessionManager.prepare();
        }
        if (audioDrmSessionManager != null && audioDrmSessionManager != videoDrmSessionManager) {
            audioDrmSessionManager.prepare();
        }
        startLoadingManifest();
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        IOException error = manifestError;
        if (error != null) {
            throw error;
        }
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        DashManifest current = manifest;
        if (current == null) {
            throw new IllegalStateException("createPeriod before the manifest was loaded");
        }
        int periodIndex = id.periodUid instanceof Integer ? (Integer) id.periodUid : 0;
        periodIndex = Math.max(0, Math.min(periodIndex, current.getPeriodCount() - 1));
        Period period = current.getPeriod(periodIndex);
        MediaSourceEventListener.EventDispatcher dispatcher =
                createEventDispatcher(0, id, period.startMs);
        List<Pair<Long, EventMessage>> events = EventSampleStream.eventsFrom(current, periodIndex);
        return new PlainMediaPeriod(buildTrackGroups(period, !events.isEmpty()),
                current.getPeriodDurationUs(periodIndex), dispatcher) {
            @Nullable private EventSampleStream eventStream;

            @Override
            protected SampleStream createSampleStream(@Nullable Format format, long positionUs) {
                if (format == null || !MimeTypes.APPLICATION_EMSG.equals(format.sampleMimeType)) {
                    return super.createSampleStream(format, positionUs);
                }
                // A reselection of the track goes on with the stream where it stood.
                if (eventStream == null) {
                    eventStream = new EventSampleStream(format, events, positionUs);
                }
                return eventStream;
            }

            @Override
            public long seekToUs(long positionUs) {
                if (eventStream != null) {
                    eventStream.seekToUs(positionUs);
                }
                return super.seekToUs(positionUs);
            }
        };
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        if (mediaPeriod instanceof PlainMediaPeriod) {
            ((PlainMediaPeriod) mediaPeriod).release();
        }
    }

    @Override
    protected void releaseSourceInternal() {
        released = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        Thread thread = loadThread;
        if (thread != null) {
            thread.interrupt();
            loadThread = null;
        }
        manifest = null;
        manifestError = null;
        manifestUri = initialManifestUri;
        defaultPositionResolved = false;
        defaultPositionUs = C.TIME_UNSET;
        if (audioDrmSessionManager != null && audioDrmSessionManager != videoDrmSessionManager) {
            audioDrmSessionManager.release();
        }
        if (videoDrmSessionManager != null) {
            videoDrmSessionManager.release();
        }
    }

    @Override
    public long getLiveEdge(boolean applyOffset) {
        DashManifest current = manifest;
        if (current == null || !current.dynamic || current.availabilityStartTimeMs == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        Period lastPeriod = current.getPeriod(current.getPeriodCount() - 1);
        long edgeUs = (nowMs() - current.availabilityStartTimeMs - lastPeriod.startMs) * 1000;
        if (applyOffset) {
            edgeUs -= presentationDelayMs(current) * 1000;
        }
        return edgeUs;
    }

    // Manifest loading.

    private void startLoadingManifest() {
        if (released || manifestDataSourceFactory == null) {
            return;
        }
        final Uri uri = manifestUri;
        Thread thread = new Thread(() -> loadManifest(uri), "DashMediaSource:Manifest");
        loadThread = thread;
        thread.start();
    }

    /** Runs on the load thread: loads and parses, retrying, then hands the result over. */
    private void loadManifest(Uri uri) {
        int defaultAttempt = 1;
        int sourceSwitches = 0;
        IOException lastError;
        while (true) {
            int currentAttempt = manifestRetryCounter != null
                    ? manifestRetryCounter.getCurrentAttempt() : defaultAttempt;
            int maxAttempts = manifestRetryCounter != null
                    ? manifestRetryCounter.maxAttempts : DEFAULT_MANIFEST_ATTEMPTS;
            DataSpec dataSpec = new DataSpec(uri, DataSpec.FLAG_ALLOW_GZIP);
            MediaLoadData loadData = new MediaLoadData(C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_UNKNOWN,
                    null, C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET);
            MediaSourceEventListener.EventDispatcher dispatcher = createEventDispatcher(null);
            long startMs = SystemClock.elapsedRealtime();
            dispatcher.loadStarted(new LoadEventInfo(dataSpec, uri,
                    Collections.<String, List<String>>emptyMap(), startMs, 0, 0, currentAttempt,
                    maxAttempts), loadData);
            DataSource dataSource = manifestDataSourceFactory.createDataSource();
            DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
            long bytesRead = 0;
            Map<String, List<String>> headers = Collections.emptyMap();
            try {
                inputStream.open();
                Uri loadedUri = dataSource.getUri() != null ? dataSource.getUri() : uri;
                DashManifest loaded = manifestParser.parse(loadedUri, inputStream);
                bytesRead = inputStream.bytesRead();
                headers = responseHeaders(dataSource);
                long endMs = SystemClock.elapsedRealtime();
                dispatcher.loadCompleted(new LoadEventInfo(dataSpec, loadedUri, headers, endMs,
                        endMs - startMs, bytesRead, currentAttempt, maxAttempts), loadData);
                if (manifestRetryCounter != null) {
                    manifestRetryCounter.reset();
                }
                post(() -> onManifestLoaded(loaded));
                return;
            } catch (IOException e) {
                lastError = e;
                headers = responseHeaders(dataSource);
                long endMs = SystemClock.elapsedRealtime();
                dispatcher.loadError(new LoadEventInfo(dataSpec, uri, headers, endMs,
                        endMs - startMs, inputStream.bytesRead(), currentAttempt, maxAttempts),
                        loadData, e, false);
            } catch (RuntimeException e) {
                ParserException parserException =
                        new ParserException("Invalid manifest: " + e.getMessage());
                parserException.initCause(e);
                lastError = parserException;
            } finally {
                closeQuietly(inputStream);
            }
            if (released || Thread.currentThread().isInterrupted()) {
                return;
            }
            long delayMs = C.TIME_UNSET;
            if (!(lastError instanceof ParserException)) {
                if (manifestRetryCounter != null) {
                    delayMs = manifestRetryCounter.attempt();
                    if (delayMs < 0) {
                        delayMs = C.TIME_UNSET;
                    }
                } else if (defaultAttempt < DEFAULT_MANIFEST_ATTEMPTS) {
                    delayMs = DEFAULT_RETRY_DELAY_MS * defaultAttempt;
                    defaultAttempt++;
                }
            }
            if (delayMs == C.TIME_UNSET && sourceErrorListener != null
                    && sourceSwitches < MAX_SOURCE_SWITCHES) {
                RetryCounter counter = manifestRetryCounter != null
                        ? manifestRetryCounter : new RetryCounter(DEFAULT_MANIFEST_ATTEMPTS,
                        DEFAULT_RETRY_DELAY_MS, 1, 0, DEFAULT_RETRY_DELAY_MS);
                SourceErrorListener.SourceData replacement =
                        sourceErrorListener.onError(uri.toString(), lastError, counter);
                if (replacement != null && replacement.url != null) {
                    uri = Uri.parse(replacement.url);
                    final Uri switchedUri = uri;
                    post(() -> manifestUri = switchedUri);
                    sourceSwitches++;
                    defaultAttempt = 1;
                    if (manifestRetryCounter != null) {
                        manifestRetryCounter.reset();
                    }
                    delayMs = 0;
                }
            }
            if (delayMs == C.TIME_UNSET) {
                final IOException error = lastError;
                post(() -> onManifestLoadFailed(error));
                return;
            }
            if (delayMs > 0) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static Map<String, List<String>> responseHeaders(DataSource dataSource) {
        try {
            Map<String, List<String>> headers = dataSource.getResponseHeaders();
            return headers != null ? headers : Collections.<String, List<String>>emptyMap();
        } catch (RuntimeException e) {
            return Collections.emptyMap();
        }
    }

    private static void closeQuietly(DataSourceInputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException | RuntimeException e) {
            // Nothing left to do with the stream.
        }
    }

    private void post(Runnable runnable) {
        Handler h = handler;
        if (h != null && !released) {
            h.post(() -> {
                if (!released) {
                    runnable.run();
                }
            });
        }
    }

    private void onManifestLoadFailed(IOException error) {
        manifestError = error;
    }

    private void onManifestLoaded(DashManifest loaded) {
        manifest = loaded;
        manifestError = null;
        if (loaded.dynamic && loaded.location != null) {
            manifestUri = loaded.location;
        }
        refreshSourceInfo(buildTimeline(loaded));
        if (loaded.dynamic && handler != null) {
            long intervalMs = C.TIME_UNSET;
            if (notifyManifestIntervalMs > 0) {
                intervalMs = notifyManifestIntervalMs;
            } else if (loaded.minUpdatePeriodMs != C.TIME_UNSET) {
                intervalMs = loaded.minUpdatePeriodMs;
            }
            if (intervalMs != C.TIME_UNSET) {
                handler.postDelayed(this::startLoadingManifest,
                        Math.max(MIN_UPDATE_INTERVAL_MS, intervalMs));
            }
        }
    }

    // Timeline and track groups.

    private long nowMs() {
        // Live times here come only from the device clock minus timesyncSafetyMs. This stub never
        // reads the manifest's UTCTiming elements or customUtcTimingElement. ExoPlayer, by
        // contrast, resolves a manifest's UTCTiming element to correct its clock before it builds
        // a live timeline.
        return System.currentTimeMillis() - timesyncSafetyMs;
    }

    private long presentationDelayMs(DashManifest current) {
        if (livePresentationDelayMs != C.TIME_UNSET) {
            return livePresentationDelayMs;
        }
        if (current.suggestedPresentationDelayMs != C.TIME_UNSET) {
            return current.suggestedPresentationDelayMs;
        }
        return DEFAULT_LIVE_PRESENTATION_DELAY_MS;
    }

    private Timeline buildTimeline(DashManifest current) {
        int periodCount = current.getPeriodCount();
        long firstPeriodStartUs = current.getPeriod(0).startMs * 1000;
        long lastPeriodStartUs = current.getPeriod(periodCount - 1).startMs * 1000;
        long lastPeriodDurationUs = current.getPeriodDurationUs(periodCount - 1);
        long windowStartUs = firstPeriodStartUs;
        long windowDurationUs;
        long windowStartTimeMs = C.TIME_UNSET;
        long windowDefaultPositionUs = 0;
        boolean live = current.dynamic && current.availabilityStartTimeMs != C.TIME_UNSET;
        if (live) {
            long nowInPresentationUs = (nowMs() - current.availabilityStartTimeMs) * 1000;
            long availableEndUs = nowInPresentationUs;
            if (lastPeriodDurationUs != C.TIME_UNSET) {
                availableEndUs = Math.min(availableEndUs, lastPeriodStartUs + lastPeriodDurationUs);
            }
            if (current.timeShiftBufferDepthMs != C.TIME_UNSET) {
                windowStartUs = Math.max(firstPeriodStartUs,
                        availableEndUs - current.timeShiftBufferDepthMs * 1000);
            }
            windowDurationUs = Math.max(0, availableEndUs - windowStartUs);
            windowDefaultPositionUs =
                    Math.max(0, windowDurationUs - presentationDelayMs(current) * 1000);
            windowStartTimeMs = current.availabilityStartTimeMs + windowStartUs / 1000;
        } else if (lastPeriodDurationUs != C.TIME_UNSET) {
            windowDurationUs = lastPeriodStartUs + lastPeriodDurationUs - firstPeriodStartUs;
        } else {
            windowDurationUs = C.TIME_UNSET;
        }
        if (!live && current.availabilityStartTimeMs != C.TIME_UNSET) {
            windowStartTimeMs = current.availabilityStartTimeMs + firstPeriodStartUs / 1000;
        }
        if (windowStartPositionOverrideUs != C.TIME_UNSET) {
            windowDefaultPositionUs = windowStartPositionOverrideUs;
        }
        boolean isDynamic = current.dynamic && current.minUpdatePeriodMs != C.TIME_UNSET
                && current.durationMs == C.TIME_UNSET;
        boolean isSeekable = !current.dynamic || current.timeShiftBufferDepthMs != C.TIME_UNSET;
        long presentationStartTimeMs = current.availabilityStartTimeMs == C.TIME_UNSET
                ? C.TIME_UNSET : current.availabilityStartTimeMs + firstPeriodStartUs / 1000;
        DashTimeline timeline = new DashTimeline(presentationStartTimeMs, windowStartTimeMs,
                windowStartUs - firstPeriodStartUs, windowDurationUs, windowDefaultPositionUs,
                isSeekable, isDynamic, current.dynamic, current, tag);
        if (positionProvider != null && !defaultPositionResolved) {
            defaultPositionResolved = true;
            defaultPositionUs = positionProvider.getDefaultPosition(timeline);
        }
        if (defaultPositionUs != C.TIME_UNSET && !current.dynamic) {
            timeline = new DashTimeline(presentationStartTimeMs, windowStartTimeMs,
                    windowStartUs - firstPeriodStartUs, windowDurationUs, defaultPositionUs,
                    isSeekable, isDynamic, current.dynamic, current, tag);
        }
        return timeline;
    }

    /**
     * One track group per adaptation set, in manifest order, and last the metadata track of the
     * manifest's events if there are any. A trick-play group names the groups it is the trick-play
     * variant of by their indices in the array.
     */
    private TrackGroupArray buildTrackGroups(Period period, boolean withEvents) {
        List<AdaptationSet> sets = new ArrayList<>();
        for (AdaptationSet adaptationSet : period.adaptationSets) {
            if (!adaptationSet.representations.isEmpty()) {
                sets.add(adaptationSet);
            }
        }
        TrackGroup[] groups = new TrackGroup[sets.size() + (withEvents ? 1 : 0)];
        if (withEvents) {
            groups[sets.size()] = new TrackGroup(Format.createSampleFormat(
                    null, MimeTypes.APPLICATION_EMSG, null, Format.NO_VALUE, null));
        }
        for (int g = 0; g < sets.size(); g++) {
            AdaptationSet adaptationSet = sets.get(g);
            int count = adaptationSet.representations.size();
            Format[] formats = new Format[count];
            for (int i = 0; i < count; i++) {
                formats[i] = adaptationSet.representations.get(i).format;
            }
            String id = adaptationSet.id == AdaptationSet.ID_UNSET
                    ? null : Integer.toString(adaptationSet.id);
            List<Integer> referenced = new ArrayList<>();
            for (int trickModeId : trickModeIds(adaptationSet)) {
                for (int other = 0; other < sets.size(); other++) {
                    if (sets.get(other).id == trickModeId) {
                        referenced.add(other);
                    }
                }
            }
            int[] trickModeGroups = new int[referenced.size()];
            for (int i = 0; i < trickModeGroups.length; i++) {
                trickModeGroups[i] = referenced.get(i);
            }
            groups[g] = new TrackGroup(id, trickModeGroups, C.INDEX_UNSET, formats);
        }
        return new TrackGroupArray(groups);
    }

    /** For a trick-play adaptation set, the ids of the sets it is the trick-play variant of. */
    private static int[] trickModeIds(AdaptationSet adaptationSet) {
        List<Descriptor> properties = new ArrayList<>(adaptationSet.essentialProperties);
        properties.addAll(adaptationSet.supplementalProperties);
        for (Descriptor descriptor : properties) {
            if (TRICK_MODE_SCHEME.equalsIgnoreCase(descriptor.schemeIdUri)
                    && descriptor.value != null) {
                String[] values = descriptor.value.trim().split("[\\s,]+");
                List<Integer> ids = new ArrayList<>();
                for (String value : values) {
                    try {
                        ids.add(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        // Not a numeric adaptation set id.
                    }
                }
                int[] result = new int[ids.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = ids.get(i);
                }
                return result;
            }
        }
        return new int[0];
    }

    /** A window over all periods of a DASH manifest. Period uids are the period indices. */
    private static final class DashTimeline extends Timeline {

        private final long presentationStartTimeMs;
        private final long windowStartTimeMs;
        private final long offsetInFirstPeriodUs;
        private final long windowDurationUs;
        private final long windowDefaultStartPositionUs;
        private final boolean isSeekable;
        private final boolean isDynamic;
        private final boolean isLive;
        private final DashManifest manifest;
        @Nullable private final Object windowTag;

        DashTimeline(long presentationStartTimeMs, long windowStartTimeMs,
                long offsetInFirstPeriodUs, long windowDurationUs,
                long windowDefaultStartPositionUs, boolean isSeekable, boolean isDynamic,
                boolean isLive, DashManifest manifest, @Nullable Object windowTag) {
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.offsetInFirstPeriodUs = offsetInFirstPeriodUs;
            this.windowDurationUs = windowDurationUs;
            this.windowDefaultStartPositionUs = windowDefaultStartPositionUs;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.isLive = isLive;
            this.manifest = manifest;
            this.windowTag = windowTag;
        }

        @Override
        public int getWindowCount() {
            return 1;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            long defaultPositionUs = windowDefaultStartPositionUs;
            if (isDynamic && defaultPositionProjectionUs > 0) {
                defaultPositionUs += defaultPositionProjectionUs;
                if (windowDurationUs != C.TIME_UNSET && defaultPositionUs > windowDurationUs) {
                    defaultPositionUs = C.TIME_UNSET;
                }
            }
            window.uid = manifest;
            window.tag = windowTag;
            window.manifest = manifest;
            window.presentationStartTimeMs = presentationStartTimeMs;
            window.windowStartTimeMs = windowStartTimeMs;
            window.isSeekable = isSeekable;
            window.isDynamic = isDynamic;
            window.isLive = isLive;
            window.defaultPositionUs = defaultPositionUs;
            window.durationUs = windowDurationUs;
            window.firstPeriodIndex = 0;
            window.lastPeriodIndex = getPeriodCount() - 1;
            window.positionInFirstPeriodUs = offsetInFirstPeriodUs;
            return window;
        }

        @Override
        public int getPeriodCount() {
            return manifest.getPeriodCount();
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            com.google.android.exoplayer2.source.dash.manifest.Period manifestPeriod =
                    manifest.getPeriod(periodIndex);
            Object id = setIds ? manifestPeriod.id : null;
            Object uid = setIds ? Integer.valueOf(periodIndex) : null;
            long positionInWindowUs = (manifestPeriod.startMs - manifest.getPeriod(0).startMs) * 1000
                    - offsetInFirstPeriodUs;
            return period.set(id, uid, 0, manifest.getPeriodDurationUs(periodIndex),
                    positionInWindowUs);
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            if (!(uid instanceof Integer)) {
                return C.INDEX_UNSET;
            }
            int index = (Integer) uid;
            return index >= 0 && index < getPeriodCount() ? index : C.INDEX_UNSET;
        }

        /**
         * In this stub a period's uid is just its index. ExoPlayer adds a running first-period id
         * to the index, so a period keeps its uid when earlier periods drop out of a refreshed
         * live manifest. Here the same uid can name a different period after such a refresh.
         */
        @Override
        public Object getUidOfPeriod(int periodIndex) {
            return periodIndex;
        }
    }
}
