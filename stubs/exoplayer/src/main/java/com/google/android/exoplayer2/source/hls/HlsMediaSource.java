// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultPositionProvider;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ManifestLoader;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.PlainMediaPeriod;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.CmcdConfiguration;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HLS source. It loads the playlist (and, for a master playlist, the media playlist of the
 * first variant) on a background thread through the {@link HlsDataSourceFactory}, publishes a
 * single-period timeline with an {@link HlsManifest}, reloads live playlists, and creates periods
 * whose track groups come from the master playlist. Segments are not downloaded.
 */
public class HlsMediaSource extends BaseMediaSource {

    /** Creates {@link HlsMediaSource}s, keeping the settings the sources are created with. */
    public static class Factory implements MediaSourceFactory {

        final HlsDataSourceFactory hlsDataSourceFactory;
        HlsExtractorFactory extractorFactory = HlsExtractorFactory.DEFAULT;
        boolean allowChunklessPreparation;
        @Nullable CmcdConfiguration cmcdConfiguration;
        int liveEdgeLatencyMs = C.INDEX_UNSET;
        int liveTailSegmentIndex = 2;
        float playlistUpdateTargetDurationCoefficient = 0.5f;
        boolean forcePlaylistUpdateTargetDuration;
        @Nullable RetryCounter manifestRetryCounter;
        @Nullable RetryCounter segmentsRetryCounter;
        @Nullable Object tag;
        long windowStartPositionOverrideUs = C.TIME_UNSET;
        @Nullable Boolean snapToSegmentStart;
        @Nullable DefaultPositionProvider positionProvider;
        @Nullable DrmSessionManager<?> drmSessionManager;
        @Nullable DrmSessionManager<?> audioDrmSessionManager;
        @Nullable DrmSessionManager<?> videoDrmSessionManager;

        public Factory(HlsDataSourceFactory hlsDataSourceFactory) {
            this.hlsDataSourceFactory = hlsDataSourceFactory;
        }

        public Factory(DataSource.Factory dataSourceFactory) {
            this(new DefaultHlsDataSourceFactory(dataSourceFactory));
        }

        public Factory setExtractorFactory(@Nullable HlsExtractorFactory extractorFactory) {
            this.extractorFactory = extractorFactory != null ? extractorFactory : HlsExtractorFactory.DEFAULT;
            return this;
        }

        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            this.allowChunklessPreparation = allowChunklessPreparation;
            return this;
        }

        public Factory setCmcdConfiguration(@Nullable CmcdConfiguration cmcdConfiguration) {
            this.cmcdConfiguration = cmcdConfiguration;
            return this;
        }

        /** Fork: the wanted distance to the live edge in milliseconds (negative: the default). */
        public Factory setLiveEdgeLatency(int liveEdgeLatencyMs) {
            this.liveEdgeLatencyMs = liveEdgeLatencyMs;
            return this;
        }

        /** Fork: live playback starts at the segment this many segments before the last one. */
        public Factory setLiveTailSegmentIndex(int liveTailSegmentIndex) {
            this.liveTailSegmentIndex = liveTailSegmentIndex;
            return this;
        }

        /**
         * Fork: a live playlist is reloaded after coefficient x target duration when it did not
         * change (always, when force is set), else after the target duration.
         */
        public Factory setPlaylistUpdateTargetDurationCoefficient(float coefficient, boolean force) {
            this.playlistUpdateTargetDurationCoefficient = coefficient;
            this.forcePlaylistUpdateTargetDuration = force;
            return this;
        }

        /** Fork: the retries of playlist loads. */
        public Factory setManifestRetryCounter(@Nullable RetryCounter manifestRetryCounter) {
            this.manifestRetryCounter = manifestRetryCounter;
            return this;
        }

        /** Fork: the retries of segment (and key) loads. */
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

        /** Fork: whether default positions are moved back to the start of their segment. */
        public Factory snapToSegmentStart(boolean snapToSegmentStart) {
            this.snapToSegmentStart = snapToSegmentStart;
            return this;
        }

        public Factory setAudioDrmSessionManager(@Nullable DrmSessionManager<?> drmSessionManager) {
            this.audioDrmSessionManager = drmSessionManager;
            return this;
        }

        public Factory setVideoDrmSessionManager(@Nullable DrmSessionManager<?> drmSessionManager) {
            this.videoDrmSessionManager = drmSessionManager;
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
        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, this);
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.TYPE_HLS};
        }
    }

    private static final String TAG = "HlsMediaSource";
    /** C.DATA_TYPE_DRM. */
    private static final int DATA_TYPE_DRM = 3;
    private static final int MAX_KEYS_PER_PLAYLIST = 4;
    private static final long DEFAULT_REFRESH_MS = 2000;

    protected final Uri manifestUri;
    protected final HlsDataSourceFactory dataSourceFactory;
    @Nullable protected final Object tag;
    private final HlsExtractorFactory extractorFactory;
    /**
     * Kept from the factory but never read in this stub. The track groups here always come from
     * the master playlist, whereas in ExoPlayer this flag only allows a period to build them from
     * it without loading segments.
     */
    private final boolean allowChunklessPreparation;
    /**
     * Kept but never read in this stub, so no CMCD data is added to any request. ExoPlayer sends
     * that data with its loads when a configuration is set.
     */
    @Nullable private final CmcdConfiguration cmcdConfiguration;
    private final int liveEdgeLatencyMs;
    private final int liveTailSegmentIndex;
    private final float playlistUpdateTargetDurationCoefficient;
    private final boolean forcePlaylistUpdateTargetDuration;
    @Nullable private final RetryCounter manifestRetryCounter;
    @Nullable private final RetryCounter segmentsRetryCounter;
    private final long windowStartPositionOverrideUs;
    @Nullable private final Boolean snapToSegmentStart;
    @Nullable private final DefaultPositionProvider positionProvider;
    /**
     * These three DRM session managers are kept but never used by this stub. In ExoPlayer the
     * session manager is given to the periods' sample streams, which acquire sessions through it
     * for encrypted tracks.
     */
    @Nullable private final DrmSessionManager<?> drmSessionManager;
    @Nullable private final DrmSessionManager<?> audioDrmSessionManager;
    @Nullable private final DrmSessionManager<?> videoDrmSessionManager;

    @Nullable private volatile EncryptionKeyCache keyCache;
    private final ManifestLoader loader = new ManifestLoader("HlsPlaylistLoader",
            /* interruptEndsRetries= */ false);
    @Nullable private volatile HlsMasterPlaylist masterPlaylist;
    @Nullable private volatile HlsMediaPlaylist mediaPlaylist;
    @Nullable private volatile Uri mediaPlaylistUri;
    @Nullable private TrackGroupArray trackGroups;
    private long playlistStartInPeriodUs;
    private boolean firstTimelinePublished;
    private final List<PlainMediaPeriod> periods = new ArrayList<>();

    protected HlsMediaSource(Uri manifestUri, Factory factory) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = factory.hlsDataSourceFactory;
        this.tag = factory.tag;
        this.extractorFactory = factory.extractorFactory;
        this.allowChunklessPreparation = factory.allowChunklessPreparation;
        this.cmcdConfiguration = factory.cmcdConfiguration;
        this.liveEdgeLatencyMs = factory.liveEdgeLatencyMs;
        this.liveTailSegmentIndex = factory.liveTailSegmentIndex;
        this.playlistUpdateTargetDurationCoefficient = factory.playlistUpdateTargetDurationCoefficient;
        this.forcePlaylistUpdateTargetDuration = factory.forcePlaylistUpdateTargetDuration;
        this.manifestRetryCounter = factory.manifestRetryCounter;
        this.segmentsRetryCounter = factory.segmentsRetryCounter;
        this.windowStartPositionOverrideUs = factory.windowStartPositionOverrideUs;
        this.snapToSegmentStart = factory.snapToSegmentStart;
        this.positionProvider = factory.positionProvider;
        this.drmSessionManager = factory.drmSessionManager;
        this.audioDrmSessionManager = factory.audioDrmSessionManager;
        this.videoDrmSessionManager = factory.videoDrmSessionManager;
    }

    /** Fork: the cache AES-128 keys are looked up in and stored to. */
    public void setKeyCache(@Nullable EncryptionKeyCache keyCache) {
        this.keyCache = keyCache;
    }

    @Nullable
    public EncryptionKeyCache getKeyCache() {
        return keyCache;
    }

    @Override
    @Nullable
    public Object getTag() {
        return tag;
    }

    // Source lifecycle (playback thread).

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        // This stub ignores the transfer listener. ExoPlayer hands it to the data sources it
        // creates so that their transfers are reported, for example for bandwidth estimation.
        loader.prepare(getPreparedLooper(), createEventDispatcher(null));
        schedule(this::loadPlaylists, 0);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        loader.maybeThrowError();
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        TrackGroupArray groups = trackGroups != null ? trackGroups : TrackGroupArray.EMPTY;
        HlsMediaPlaylist playlist = mediaPlaylist;
        long durationUs = playlist != null && playlist.hasEndTag ? playlist.durationUs : C.TIME_UNSET;
        // The allocator and start position are ignored here because this period loads nothing. An
        // ExoPlayer HLS period uses both to buffer media from that position.
        PlainMediaPeriod period = new PlainMediaPeriod(groups, durationUs, createEventDispatcher(id));
        periods.add(period);
        return period;
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        if (mediaPeriod instanceof PlainMediaPeriod) {
            ((PlainMediaPeriod) mediaPeriod).release();
        }
        periods.remove(mediaPeriod);
    }

    @Override
    protected void releaseSourceInternal() {
        loader.release();
        masterPlaylist = null;
        mediaPlaylist = null;
        mediaPlaylistUri = null;
        trackGroups = null;
        playlistStartInPeriodUs = 0;
        firstTimelinePublished = false;
        periods.clear();
    }

    /**
     * Fork: for live playlists the end of the playlist in period time, less the live edge latency
     * (or, without one, the tail segments) when applyOffset is set.
     */
    @Override
    public long getLiveEdge(boolean applyOffset) {
        HlsMediaPlaylist playlist = mediaPlaylist;
        if (playlist == null || playlist.hasEndTag) {
            return C.TIME_UNSET;
        }
        if (!applyOffset) {
            return playlistStartInPeriodUs + playlist.durationUs;
        }
        return playlistStartInPeriodUs + getLiveDefaultPositionUs(playlist);
    }

    /** The master playlist, once loaded (playback thread). */
    @Nullable
    public HlsMasterPlaylist getMasterPlaylist() {
        return masterPlaylist;
    }

    /** The latest media playlist of the primary variant, once loaded (playback thread). */
    @Nullable
    public HlsMediaPlaylist getMediaPlaylist() {
        return mediaPlaylist;
    }

    /**
     * Called on the playback thread after each new media playlist was published in a timeline.
     * Subclasses look at it here.
     */
    protected void onMediaPlaylistRefreshed(HlsMasterPlaylist master, HlsMediaPlaylist playlist,
            long playlistStartInPeriodUs) {
    }

    // Loading (loader thread).

    private void loadPlaylists() {
        loader.run(this::loadPlaylistsNow, this::onLoadFailed, manifestUri);
    }

    private Runnable loadPlaylistsNow() throws IOException {
        HlsMasterPlaylist master = masterPlaylist;
        Uri playlistUri = mediaPlaylistUri;
        HlsMediaPlaylist playlist;
        if (master == null) {
            HlsPlaylist loaded = loadPlaylist(manifestUri);
            if (loaded instanceof HlsMasterPlaylist) {
                master = (HlsMasterPlaylist) loaded;
                playlistUri = selectPrimaryPlaylistUri(master);
                if (playlistUri == null) {
                    throw new ParserException("Master playlist without variants: " + manifestUri);
                }
                HlsPlaylist media = loadPlaylist(playlistUri);
                if (!(media instanceof HlsMediaPlaylist)) {
                    throw new ParserException("Variant is not a media playlist: " + playlistUri);
                }
                playlist = (HlsMediaPlaylist) media;
            } else {
                playlist = (HlsMediaPlaylist) loaded;
                playlistUri = manifestUri;
                master = HlsMasterPlaylist.createSingleVariantMasterPlaylist(playlist.baseUri);
            }
        } else {
            HlsPlaylist media = loadPlaylist(playlistUri);
            if (!(media instanceof HlsMediaPlaylist)) {
                throw new ParserException("Variant is not a media playlist: " + playlistUri);
            }
            playlist = (HlsMediaPlaylist) media;
        }
        loadKeys(playlist);
        final HlsMasterPlaylist loadedMaster = master;
        final Uri loadedPlaylistUri = playlistUri;
        final HlsMediaPlaylist loadedPlaylist = playlist;
        return () -> onPlaylistsLoaded(loadedMaster, loadedPlaylistUri, loadedPlaylist);
    }

    @Nullable
    private static Uri selectPrimaryPlaylistUri(HlsMasterPlaylist master) {
        if (!master.variants.isEmpty()) {
            return master.variants.get(0).url;
        }
        for (HlsMasterPlaylist.Rendition rendition : master.videos) {
            if (rendition.url != null) {
                return rendition.url;
            }
        }
        for (HlsMasterPlaylist.Rendition rendition : master.audios) {
            if (rendition.url != null) {
                return rendition.url;
            }
        }
        return null;
    }

    /** Loads and parses one playlist, retrying as the manifest retry counter allows. */
    protected final HlsPlaylist loadPlaylist(Uri uri) throws IOException {
        return loader.load(uri, () -> dataSourceFactory.createDataSource(C.DATA_TYPE_MANIFEST),
                (loadedUri, inputStream) -> new HlsPlaylistParser().parse(loadedUri, inputStream),
                manifestRetryCounter);
    }

    /** Loads the AES-128 keys the playlist names into the key cache, when there is one. */
    private void loadKeys(HlsMediaPlaylist playlist) {
        EncryptionKeyCache cache = keyCache;
        if (cache == null) {
            return;
        }
        List<String> keyUris = new ArrayList<>();
        for (HlsMediaPlaylist.Segment segment : playlist.segments) {
            String keyUri = segment.fullSegmentEncryptionKeyUri;
            if (keyUri != null && !keyUris.contains(keyUri)) {
                keyUris.add(keyUri);
                if (keyUris.size() == MAX_KEYS_PER_PLAYLIST) {
                    break;
                }
            }
        }
        for (String keyUriString : keyUris) {
            Uri keyUri = Uri.parse(keyUriString);
            if (loader.isReleased() || cache.containsUri(keyUri)) {
                continue;
            }
            DataSpec dataSpec = new DataSpec(keyUri);
            DataSource dataSource = dataSourceFactory.createDataSource(DATA_TYPE_DRM);
            try {
                DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
                try {
                    inputStream.open();
                    byte[] key = readFully(inputStream);
                    if (key.length == 16) {
                        cache.put(keyUri, key);
                    } else {
                        Log.w(TAG, "Ignoring key of " + key.length + " bytes from " + keyUri);
                    }
                } finally {
                    inputStream.close();
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Failed to load key " + keyUri, e);
            }
        }
    }

    // Results (playback thread).

    private void onPlaylistsLoaded(HlsMasterPlaylist master, Uri playlistUri, HlsMediaPlaylist playlist) {
        if (loader.isReleased()) {
            return;
        }
        HlsMediaPlaylist previous = mediaPlaylist;
        if (previous != null && !playlist.isNewerThan(previous)) {
            scheduleRefresh(playlist, false);
            return;
        }
        if (previous != null) {
            playlistStartInPeriodUs += getStartShiftUs(previous, playlist);
        }
        masterPlaylist = master;
        mediaPlaylistUri = playlistUri;
        mediaPlaylist = playlist;
        if (trackGroups == null) {
            trackGroups = buildTrackGroups(master);
        }
        refreshSourceInfo(buildTimeline(master, playlist));
        onMediaPlaylistRefreshed(master, playlist, playlistStartInPeriodUs);
        scheduleRefresh(playlist, true);
    }

    private void onLoadFailed(IOException error) {
        if (loader.isReleased()) {
            return;
        }
        if (mediaPlaylist == null) {
            loader.setError(error);
        } else if (!mediaPlaylist.hasEndTag) {
            // A live playlist that could not be reloaded: keep the last one, try again later,
            // and report the error only once the retries are used up.
            if (manifestRetryCounter != null) {
                loader.setError(error);
            } else {
                scheduleRefresh(mediaPlaylist, false);
            }
        }
    }

    private void scheduleRefresh(HlsMediaPlaylist playlist, boolean changed) {
        if (playlist.hasEndTag) {
            return;
        }
        long targetMs = playlist.targetDurationUs != C.TIME_UNSET
                ? playlist.targetDurationUs / 1000 : DEFAULT_REFRESH_MS;
        long delayMs = forcePlaylistUpdateTargetDuration || !changed
                ? (long) (targetMs * playlistUpdateTargetDurationCoefficient) : targetMs;
        schedule(this::loadPlaylists, Math.max(100, delayMs));
    }

    private static long getStartShiftUs(HlsMediaPlaylist previous, HlsMediaPlaylist playlist) {
        if (previous.hasProgramDateTime && playlist.hasProgramDateTime) {
            return playlist.startTimeUs - previous.startTimeUs;
        }
        long sequenceDelta = playlist.mediaSequence - previous.mediaSequence;
        if (sequenceDelta <= 0) {
            return 0;
        }
        if (sequenceDelta < previous.segments.size()) {
            return previous.segments.get((int) sequenceDelta).relativeStartTimeUs;
        }
        return previous.durationUs;
    }

    // Timeline.

    private Timeline buildTimeline(HlsMasterPlaylist master, HlsMediaPlaylist playlist) {
        HlsManifest manifest = new HlsManifest(master, playlist);
        long defaultPositionUs = getDefaultPositionUs(playlist);
        if (!firstTimelinePublished && windowStartPositionOverrideUs != C.TIME_UNSET) {
            defaultPositionUs = clamp(windowStartPositionOverrideUs, playlist.durationUs);
        } else if (positionProvider != null) {
            long provided = positionProvider.getDefaultPosition(
                    createTimeline(manifest, playlist, defaultPositionUs));
            if (provided != C.TIME_UNSET) {
                defaultPositionUs = clamp(provided, playlist.durationUs);
            }
        }
        firstTimelinePublished = true;
        return createTimeline(manifest, playlist, defaultPositionUs);
    }

    private Timeline createTimeline(HlsManifest manifest, HlsMediaPlaylist playlist,
            long defaultPositionUs) {
        long windowStartTimeMs = playlist.hasProgramDateTime ? playlist.startTimeUs / 1000 : C.TIME_UNSET;
        if (playlist.hasEndTag) {
            return new SinglePeriodTimeline(windowStartTimeMs, windowStartTimeMs, playlist.durationUs,
                    playlist.durationUs, 0, defaultPositionUs, true, false, false, manifest, tag);
        }
        return new SinglePeriodTimeline(windowStartTimeMs, windowStartTimeMs, C.TIME_UNSET,
                playlist.durationUs, playlistStartInPeriodUs, defaultPositionUs, true, true, true,
                manifest, tag);
    }

    private long getDefaultPositionUs(HlsMediaPlaylist playlist) {
        long positionUs;
        if (playlist.startOffsetUs != C.TIME_UNSET) {
            positionUs = clamp(playlist.startOffsetUs, playlist.durationUs);
        } else if (playlist.hasEndTag) {
            positionUs = 0;
        } else {
            positionUs = getLiveDefaultPositionUs(playlist);
        }
        return shouldSnapToSegmentStart() ? snapToSegment(playlist, positionUs) : positionUs;
    }

    private long getLiveDefaultPositionUs(HlsMediaPlaylist playlist) {
        List<HlsMediaPlaylist.Segment> segments = playlist.segments;
        if (segments.isEmpty()) {
            return 0;
        }
        if (liveEdgeLatencyMs >= 0) {
            return clamp(playlist.durationUs - liveEdgeLatencyMs * 1000L, playlist.durationUs);
        }
        if (liveTailSegmentIndex >= 0) {
            int index = Math.max(0, segments.size() - 1 - liveTailSegmentIndex);
            return segments.get(index).relativeStartTimeUs;
        }
        long targetUs = playlist.targetDurationUs != C.TIME_UNSET ? playlist.targetDurationUs : 0;
        return snapToSegment(playlist, clamp(playlist.durationUs - 3 * targetUs, playlist.durationUs));
    }

    private boolean shouldSnapToSegmentStart() {
        if (snapToSegmentStart != null) {
            return snapToSegmentStart;
        }
        return positionProvider != null && positionProvider.snapToSegmentStart();
    }

    private static long snapToSegment(HlsMediaPlaylist playlist, long positionUs) {
        long snapped = 0;
        for (HlsMediaPlaylist.Segment segment : playlist.segments) {
            if (segment.relativeStartTimeUs > positionUs) {
                break;
            }
            snapped = segment.relativeStartTimeUs;
        }
        return snapped;
    }

    private static long clamp(long positionUs, long durationUs) {
        return Math.max(0, Math.min(positionUs, durationUs));
    }

    // Track groups.

    /**
     * One video group of the variants, one group per audio language (or name), one per subtitle
     * and one per closed-caption rendition; for a media playlist loaded directly, one group with
     * the single variant's format.
     */
    private static TrackGroupArray buildTrackGroups(HlsMasterPlaylist master) {
        List<TrackGroup> groups = new ArrayList<>();
        List<Format> variantFormats = new ArrayList<>();
        for (HlsMasterPlaylist.Variant variant : master.variants) {
            variantFormats.add(variant.format);
        }
        List<Format> videoFormats = new ArrayList<>();
        List<Format> audioOnlyFormats = new ArrayList<>();
        for (Format format : variantFormats) {
            if (format.height > 0 || HlsPlaylistParser.getCodecsOfType(format.codecs, C.TRACK_TYPE_VIDEO) != null) {
                videoFormats.add(format);
            } else if (HlsPlaylistParser.getCodecsOfType(format.codecs, C.TRACK_TYPE_AUDIO) != null) {
                audioOnlyFormats.add(format);
            }
        }
        if (!videoFormats.isEmpty()) {
            groups.add(new TrackGroup("main", videoFormats.toArray(new Format[0])));
        } else if (!audioOnlyFormats.isEmpty()) {
            groups.add(new TrackGroup("main", audioOnlyFormats.toArray(new Format[0])));
        } else if (!variantFormats.isEmpty()) {
            groups.add(new TrackGroup("main", variantFormats.toArray(new Format[0])));
        }
        Map<String, List<Format>> audioGroups = new LinkedHashMap<>();
        for (HlsMasterPlaylist.Rendition audio : master.audios) {
            String key = audio.format.language != null ? audio.format.language : audio.name;
            List<Format> formats = audioGroups.get(key);
            if (formats == null) {
                formats = new ArrayList<>();
                audioGroups.put(key, formats);
            }
            formats.add(audio.format);
        }
        for (Map.Entry<String, List<Format>> entry : audioGroups.entrySet()) {
            groups.add(new TrackGroup("audio:" + entry.getKey(),
                    entry.getValue().toArray(new Format[0])));
        }
        for (HlsMasterPlaylist.Rendition subtitle : master.subtitles) {
            groups.add(new TrackGroup("subtitle:" + subtitle.format.id, subtitle.format));
        }
        for (HlsMasterPlaylist.Rendition caption : master.closedCaptions) {
            groups.add(new TrackGroup("cc:" + caption.format.id, caption.format));
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    // Helpers.

    /** Runs the task on the loader thread after the delay. */
    protected final void schedule(Runnable task, long delayMs) {
        loader.schedule(task, delayMs);
    }

    /** Runs the task on the playback thread. */
    protected final void post(Runnable task) {
        loader.post(task);
    }

    protected final boolean isReleased() {
        return loader.isReleased();
    }

    static byte[] readFully(java.io.InputStream inputStream) throws IOException {
        return ManifestLoader.readFully(inputStream);
    }
}
