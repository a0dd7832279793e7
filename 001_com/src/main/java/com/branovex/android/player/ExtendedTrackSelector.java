/*
 * Chooses which audio, video, text and metadata tracks ExoPlayer plays, and builds a PlayerModel
 * that lists every usable track for the rest of the SDK. On each selectTracks call, every track
 * group is bound to its best renderer. Formats are then filtered by preselections, the HD option,
 * codec support, pluggable track filters and viewport size, turned into model tracks, and passed
 * through model filters. One selection per renderer is then picked from overrides, preferences and
 * defaults. Setters keep this state in fields; some call invalidate() to force re-selection. After
 * ExoPlayer activates a result, onSelectionActivated fills in subtitle URLs, DASH descriptors,
 * thumbnails and DRM key status, and DRM, format and dropped-frame callbacks keep that model
 * current.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStatus;
import com.branovex.android.player.exceptions.BlocklistException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.exceptions.TunnelingException;
import com.branovex.android.player.filter.FilterFormat;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.filter.TrackFilter;
import com.branovex.android.player.filter.VideoConfigurationTrackFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.MutableVideoTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.utils.TrackTypeUtils;
import com.branovex.logutils.Log;
import com.branovex.utils.StringUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ExtendedTrackSelector extends TrackSelector implements DrmEventListener, VideoRendererListener, RendererCapabilities.Listener {

    private static final String TAG = "ExtendedTrackSelector";

    /**
     * Divisor for the pixel part of a rendition score: a 3840x2160 format scores 1.0, and a
     * 1920x1080 format scores 2073600 / 8294400 = 0.25.
     */
    private static final int MAX_PIXEL_COUNT = 3840 * 2160;  // UHD

    /**
     * Offset added to the group index of a trick play track that shares its track group
     * with a main video track, so both can be told apart.
     */
    private static final int TRICKPLAY_TRACK_GROUP_OFFSET = 10000;

    /**
     * Holds the formats of one ExoPlayer track group that passed per-format filtering, plus what
     * filtering learned: the summed rendition score, the OR of every removal reason seen, and a
     * pixel cap taken from the viewport. Video groups are turned into model tracks by
     * addVideoGroupsAndSelect; the other types only carry their formats through to their add
     * methods.
     */
    private class FormatGroup {
        final @Nullable String id;
        final @NonNull List<FormatWrapper> formatWrapperList;
        final int trackGroupIndex;
        /**
         * Built for video by folding each kept format's type through
         * PlayerSDK.TRACK_TYPE_PROVIDER.getGroupType; audio and text groups pass 0, and metadata
         * groups pass C.TRACK_TYPE_METADATA.
         */
        final int typeSet;
        /**
         * Copied from the track group; a non-empty array makes isTrickMode() true.
         */
        final @NonNull int[] trickModeIds;

        /**
         * Integer.MAX_VALUE means no cap. Only getSupportedVideoGroup lowers it, to 0 when the
         * viewport has no size, which then drops every video format whose pixel count is known.
         */
        int maxVideoPixelsToRetain = Integer.MAX_VALUE;
        /**
         * For video this is the sum of the kept formats' rendition scores, and
         * addVideoGroupsAndSelect uses it to pick the default track; other group types always pass
         * 1.0.
         */
        float score;
        /**
         * Bits ORed from every format removed in this group. A non-zero value does not mean the
         * group is empty, because other formats may still have been kept.
         */
        int filterReason;

        FormatGroup(@Nullable String id, @NonNull List<FormatWrapper> formatWrapperList, int trackGroupIndex, @NonNull int[] trickModeIds,  int typeSet, float score) {
            this.id = id;
            this.formatWrapperList = formatWrapperList;
            this.trackGroupIndex = trackGroupIndex;
            this.trickModeIds = trickModeIds;
            this.typeSet = typeSet;
            this.score = score;
        }

        boolean isTrickMode() {
            return this.trickModeIds.length != 0;
        }
    }

    /**
     * Wraps one kept format with its index inside the original track group, which the track
     * selections later need, its track type and its own rendition score.
     */
    private class FormatWrapper {
        final @NonNull Format format;
        final int trackIndex;
        final int type;
        final float score;

        FormatWrapper(@NonNull Format format, int trackIndex, int type, float score) {
            this.format = format;
            this.trackIndex = trackIndex;
            this.type = type;
            this.score = score;
        }
    }


    /**
     * A video frame drop control that will dynamically remove video tracks whenever
     * dropped frames threshold is reached.
     *
     * We use the following conditions to determine if drop control is allowed:
     *
     * - A video format and a video track selection are set
     * - Video selection reason is not SELECTION_REASON_MANUAL
     * - DROPPED_VIDEO_FRAME_THRESHOLD_COUNT > 0
     */
    private static final class VideoFrameDropControl {

        /**
         * One (elapsedMs, droppedCount) pair per report, oldest first; frameDropTotalCount and
         * durationTotalMs are kept equal to the sums over these cues.
         */
        private final @NonNull ArrayList<Pair<Long, Integer>> cues = new ArrayList<>();
        private final @Nullable EventListener eventListener;
        private int frameDropTotalCount;
        private long durationTotalMs;
        private @Nullable Format videoSelectionFormat;
        private @Nullable VideoTrackSelection videoTrackSelection;
        /**
         * Makes sure onVideoBlocklistError fires once per run of failed blocklist attempts; it is
         * cleared by a successful blocklist or a new video format.
         */
        private boolean blocklistErrorFired;

        VideoFrameDropControl(@Nullable EventListener eventListener) {
            this.eventListener = eventListener;
        }

        /**
         * Adds a dropped-frame report to a sliding time window and, once the window's drop count
         * reaches PlayerSDK.DROPPED_VIDEO_FRAME_THRESHOLD_COUNT, blocklists the playing format for
         * DROPPED_VIDEO_FRAME_DISABLE_DURATION_MS. Reports that arrive while control is not
         * allowed are dropped entirely rather than buffered.
         */
        void onDroppedFrames(int count, long elapsedMs) {
            int threshold = PlayerSDK.DROPPED_VIDEO_FRAME_THRESHOLD_COUNT;

            boolean allowed = threshold > 0
                    && videoSelectionFormat != null
                    && videoTrackSelection != null
                    && videoTrackSelection.getSelectionReason() != C.SELECTION_REASON_MANUAL;

            if (allowed) {

                frameDropTotalCount += count;
                durationTotalMs += elapsedMs;

                cues.add(new Pair<>(elapsedMs, count));

                // Drop the oldest cues while the accumulated duration exceeds the threshold duration
                long thresholdDuration = PlayerSDK.DROPPED_VIDEO_FRAME_THRESHOLD_DURATION_MS;
                Pair<Long, Integer> oldest = cues.get(0);
                // Trimming keeps the window at least the threshold long. With a 1000 ms threshold
                // and four 400 ms cues (total 1600), the first cue goes because 1600 - 400 = 1200
                // is still at least 1000. The second stays because 1200 - 400 = 800 would fall
                // short. A lone cue is only removed when the threshold duration is zero or less.
                while (true) {

                    if (durationTotalMs - oldest.first >= thresholdDuration) {
                        // Trim the oldest one and check again
                        durationTotalMs -= oldest.first;
                        frameDropTotalCount -= oldest.second;
                        cues.remove(0);

                        if (cues.isEmpty()) {
                            break;
                        }
                        oldest = cues.get(0);
                    } else {
                        break;
                    }
                }

                // The counters are reset after every attempt, whether it succeeds or not, so the
                // next blocklist needs the full threshold of new drops.
                if (frameDropTotalCount >= threshold) {
                    // A false result is reported to the listener as there being no more tracks to
                    // play. The same numeric code goes into both the blocklist call and the
                    // exception.
                    boolean success = videoTrackSelection.blocklistAndTruncate(videoSelectionFormat, PlayerSDK.DROPPED_VIDEO_FRAME_DISABLE_DURATION_MS, 10101);

                    if (!success) {
                        if (!blocklistErrorFired && eventListener != null) {
                            eventListener.onVideoBlocklistError(BlocklistException.create(10101, "No more tracks to play", videoSelectionFormat, PlayerSDK.DROPPED_VIDEO_FRAME_DISABLE_DURATION_MS));
                            blocklistErrorFired = true;
                        }
                    } else {
                        blocklistErrorFired = false;
                    }

                    resetCounters();
                }
            }
        }

        /**
         * Called from onDownstreamVideoFormatChanged, so drops counted against the previous format
         * never count toward the new one.
         */
        void onVideoFormatChange(@Nullable Format videoFormat) {
            videoSelectionFormat = videoFormat;
            blocklistErrorFired = false;
            resetCounters();
        }

        /**
         * Called when a selection is activated. A null selection turns the control off, because
         * onDroppedFrames requires a non-null selection.
         */
        void onVideoSelectionChanged(@Nullable VideoTrackSelection videoTrackSelection) {
            this.videoTrackSelection = videoTrackSelection;
            resetCounters();
        }

        void resetCounters() {
            frameDropTotalCount = 0;
            durationTotalMs = 0;
            cues.clear();
        }
    }

    /**
     * Supplies player state that selectTracks arguments do not carry: the current period index,
     * used for DASH descriptors and subtitle URLs, and the DRM key status of a video quality.
     * Without a provider, key statuses stay null and those DASH lookups are skipped.
     */
    public interface PlayerInfoProvider {
        int getCurrentPeriodIndexInCurrentWindow();
        @NonNull
        KeyStatus getDrmKeyStatus(@NonNull VideoTrackQuality videoTrackQuality, @Nullable Format actualFormat);
    }

    /**
     * onTrackSelection fires for every computed selection, while onTrackSelectionActivated fires
     * only when ExoPlayer activates one. onUnsupportedContent and onNoRendererFound use media
     * types 0 for video, 1 for audio and 2 for text, with 3 for any other type in getMediaType.
     */
    public interface EventListener {
        void onTrackSelectionActivated(@NonNull ModelSelection trackSelection);
        void onTrackSelection(@NonNull ModelSelection trackSelection);
        void onVideoKeyStatusChanged(List<VideoTrackQuality> videoTrackQuality);
        void onVideoBlocklistError(@NonNull BlocklistException ex);
        void onUnsupportedContent(int mediaType, int filterReason);
        void onNoRendererFound(int mediaType);
        void onTunnelingError(@NonNull TunnelingException exception);
    }

    /**
     * The result of one selectTracks call. It travels to ExoPlayer as TrackSelectorResult.info and
     * comes back through onSelectionActivated, carrying the model of every usable track plus the
     * tracks chosen from it.
     */
    public class ModelSelection {

        @NonNull
        public PlayerModel playerModel;

        @Nullable
        public VideoTrack selectedVideoTrack;

        @Nullable
        public VideoTrack selectedTrickPlayTrack;

        @Nullable
        public AudioTrack selectedAudioTrack;

        @Nullable
        public SubtitleTrack selectedSubtitleTrack;

        /**
         * Kept so that activation can hand the adaptive video selection to VideoFrameDropControl.
         */
        @Nullable
        VideoTrackSelection videoSelection;

        int audioSelectionReason;
        int textSelectionReason;
        boolean isAd;
        /**
         * Set from MediaPeriodId.periodUid in selectTracks.
         */
        @NonNull
        Object uid;
        public Timeline timeline;

        /**
         * The manifest of the current media, if any.
         */
        @Nullable
        public Object manifest;

        public ModelSelection() {
            this.playerModel = new PlayerModel();
            audioSelectionReason = C.SELECTION_REASON_UNKNOWN;
            textSelectionReason = C.SELECTION_REASON_UNKNOWN;
        }
    }

    /**
     * Null keeps every index. Otherwise it is an allow-list of track indices applied to every
     * non-ad video group through isIndexBlacklisted.
     */
    @Nullable
    private Set<Integer> preselectedVideoQualityIndices;

    /**
     * Text formats whose TextTrackMetadata url is in this set pass the group-level preselection
     * check in getSupportedTextGroup.
     */
    @Nullable
    private Set<String> preselectedSideloadedTracksUrls;

    /**
     * Maps a track group index to its allowed track indices. Null means no restriction; when the
     * map is non-null, a group missing from it is dropped whole.
     */
    @Nullable
    private Map<Integer, Set<Integer>> preselectedAudioTracks;

    @Nullable
    private Map<Integer, Set<Integer>> preselectedSubtitleTracks;

    @Nullable
    private String preferredAudioLanguage;

    @Nullable
    private String preferredTextLanguage;

    @NonNull
    private final VideoTrackSelection.Factory videoTrackSelectionFactory;

    @Nullable
    private final PlayerInfoProvider playerInfoProvider;

    /**
     * Indices into the renderer capabilities array that findBestRendererCapabilities skips; null
     * enables every renderer.
     */
    @Nullable
    private Set<Integer> disabledRendererIndices;

    @Nullable
    private final EventListener eventListener;

    /**
     * Explicit override of a specific audio track if set.
     */
    @Nullable
    private AudioTrack audioTrackOverride;

    /**
     * Explicit override of a specific video track if set.
     */
    @Nullable
    private VideoTrack videoTrackOverride;

    /**
     * Explicit override of a specific subtitle track if set.
     */
    @Nullable
    private SubtitleTrack subtitleTrackOverride;

    /**
     * Selects by group and track index. The setters keep it and audioTrackOverride mutually
     * exclusive.
     */
    @Nullable
    private TrackIndexOverride audioTrackIndexOverride;

    @Nullable
    private TrackIndexOverride subtitleTrackIndexOverride;

    /**
     * Override of the initial selected video track group index.
     */
    private int initialVideoTrackGroupIndex = -2;

    /**
     * True if video should be entirely disabled.
     */
    private boolean disableVideo;

    /**
     * True if audio should be entirely disabled.
     */
    private boolean disableAudio;

    /**
     * True if subtitle should be entirely disabled.
     */
    private boolean disableSubtitle;

    /**
     * Whether selecting HD tracks is enabled.
     */
    private boolean isHdPlaybackEnabled = true;

    /** The maximum viewport width. */
    private final int maxViewportWidth;
    /** The maximum viewport height. */
    private final int maxViewportHeight;

    /**
     * A value of 1 keeps only formats the renderer fully handles; any other value also keeps
     * formats that exceed its capabilities (see removeByCodecSupport).
     */
    private int videoCodecFilter = PlayerSDK.VIDEO_CODEC_FILTER;
    private int audioCodecFilter = PlayerSDK.AUDIO_CODEC_FILTER;

    private final boolean orientationMayChange = true;

    @Nullable
    private final PlayerConfig playerConfig;

    /**
     * Last format reported by onDownstreamVideoFormatChanged. It is copied into the model on
     * activation and watched by the drop control.
     */
    @Nullable
    private Format downstreamVideoFormat;

    /**
     * Last decoder input format. The DRM key status lookup receives it only for the quality whose
     * id matches its id.
     */
    @Nullable
    private Format inputVideoFormat;

    /**
     * Model of the last activated selection. DRM updates modify it; the synchronized methods that
     * touch it share the selector's lock.
     */
    @Nullable
    private ModelSelection activatedModel;

    /**
     * List of {@link TrackFilter} objects.
     */
    @NonNull
    private final List<TrackFilter> trackFilters;

    /**
     * A generic exclusion filter applied to any samples in the track groups. This is defined in
     * the initial settings of the player.
     */
    @NonNull
    private final VideoConfigurationTrackFilter videoConfigurationTrackFilter;

    /**
     * List of {@link PlayerModelFilter}.
     */
    @NonNull
    private final List<PlayerModelFilter> playerModelFilters;

    /**
     * Null means no trick play preference, and audio stays selectable.
     */
    @Nullable
    private TrickplayConfiguration trickplayConfiguration;

    /**
     * Generated on the first tunneled selection and reused by later ones until reset().
     */
    private int tunnelingAudioSessionId;

    @NonNull
    private final VideoFrameDropControl videoFrameDropControl;

    /**
     * With no provider, listener or config, no DRM is resolved, tunneling stays off and no events
     * are fired.
     */
    public ExtendedTrackSelector(@NonNull Point displaySize) {
        this(displaySize, new VideoTrackSelection.Factory(), null, null, null);
    }

    /**
     * The display size fixes the viewport bounds for the selector's lifetime. The trailing reset()
     * also installs videoConfigurationTrackFilter as the first track filter.
     */
    public ExtendedTrackSelector(@NonNull Point displaySize,
                          @NonNull VideoTrackSelection.Factory videoTrackSelectionFactory,
                          @Nullable PlayerInfoProvider playerInfoProvider,
                          @Nullable EventListener eventListener,
                          @Nullable PlayerConfig playerConfig) {
        this.videoTrackSelectionFactory = videoTrackSelectionFactory;
        this.playerInfoProvider = playerInfoProvider;
        this.eventListener = eventListener;
        this.playerConfig = playerConfig;
        this.trackFilters = new LinkedList<>();
        // Starts with PlayerSDK.VIDEO_FILTER as content configuration and no ads configuration.
        // Being final, it keeps whatever configuration it holds across reset(), which only re-adds
        // it to the list.
        this.videoConfigurationTrackFilter = new VideoConfigurationTrackFilter(PlayerSDK.VIDEO_FILTER, null);
        this.playerModelFilters = new LinkedList<>();
        this.videoFrameDropControl = new VideoFrameDropControl(eventListener);
        maxViewportWidth = displaySize.x;
        maxViewportHeight = displaySize.y;
        reset();
    }

    /**
     * Restores the defaults and rebuilds the track filter list with the configuration filter
     * first, so it runs before any filter added later. It does not call invalidate(), so the next
     * selection ExoPlayer requests sees the cleared state.
     */
    public void reset() {
        preselectedVideoQualityIndices = null;
        preselectedSideloadedTracksUrls = null;
        preselectedAudioTracks = null;
        preselectedSubtitleTracks = null;
        preferredAudioLanguage = null;
        preferredTextLanguage = null;
        disabledRendererIndices = null;
        audioTrackOverride = null;
        videoTrackOverride = null;
        subtitleTrackOverride = null;
        audioTrackIndexOverride = null;
        subtitleTrackIndexOverride = null;
        initialVideoTrackGroupIndex = -2;
        disableVideo = false;
        disableAudio = false;
        disableSubtitle = false;
        isHdPlaybackEnabled = true;
        videoCodecFilter = PlayerSDK.VIDEO_CODEC_FILTER;
        audioCodecFilter = PlayerSDK.AUDIO_CODEC_FILTER;
        downstreamVideoFormat = null;
        inputVideoFormat = null;
        activatedModel = null;
        trackFilters.clear();
        addTrackFilter(videoConfigurationTrackFilter);
        playerModelFilters.clear();
        trickplayConfiguration = null;
        tunnelingAudioSessionId = C.AUDIO_SESSION_ID_UNSET;
        videoFrameDropControl.resetCounters();
    }

    /**
     * Null clears the restriction. There is no invalidate() call, so the change applies at the
     * next selection.
     */
    public void setPreselectedVideoQualities(@Nullable int[] preselectedVideoQualityIndices) {
        this.preselectedVideoQualityIndices = createSet(preselectedVideoQualityIndices);
    }

    public void setPreselectedAudio(@Nullable List<TrackIndexOverride> preselectedAudio) {
        preselectedAudioTracks = createMap(preselectedAudio);
    }

    public void setPreselectedSubtitle(@Nullable List<TrackIndexOverride> preselectedSubtitle) {
        preselectedSubtitleTracks = createMap(preselectedSubtitle);
    }

    /**
     * Unlike the other setters, a null list leaves the previous URL set in place.
     */
    public void setPreselectedSideloadedTracks(@Nullable List<SubtitleTrack> sideloadedTracks) {
        if (sideloadedTracks != null) {
            List<String> urls = new ArrayList<>();
            for (SubtitleTrack st : sideloadedTracks) {
                urls.add(st.getUrl());
            }
            preselectedSideloadedTracksUrls = createSet(urls);
        }
    }

    public void setDisabledRendererIndices(@Nullable List<Integer> disabledRendererIndices) {
        this.disabledRendererIndices = createSet(disabledRendererIndices);
        // Trigger selection recalculation.
        invalidate();
    }

    void setPreferredAudioLanguage(@Nullable String preferredAudioLanguage) {
        this.preferredAudioLanguage = preferredAudioLanguage;
    }

    void setPreferredSubtitleLanguage(@Nullable String preferredTextLanguage) {
        this.preferredTextLanguage = preferredTextLanguage;
    }

    public void setVideoHdEnabled(boolean isHdPlaybackEnabled) {
        this.isHdPlaybackEnabled = isHdPlaybackEnabled;
    }

    /**
     * The ads configuration is rebuilt only when one already exists. Both configurations then go
     * through setVideoFilter, which invalidates once.
     */
    public void setVideoMaxResolution(int maxVideoWidth, int maxVideoHeight) {
        if (videoConfigurationTrackFilter.getAdsConfiguration() != null) {
            videoConfigurationTrackFilter.setAdsConfiguration(new VideoFilterConfiguration.Builder(videoConfigurationTrackFilter.getAdsConfiguration())
                    .maxWidth(maxVideoWidth)
                    .maxHeight(maxVideoHeight)
                    .get());
        }
        setVideoFilter(new VideoFilterConfiguration.Builder(videoConfigurationTrackFilter.getContentConfiguration())
                .maxWidth(maxVideoWidth)
                .maxHeight(maxVideoHeight)
                .get(), videoConfigurationTrackFilter.getAdsConfiguration());
    }

    public void setVideoFilter(@NonNull VideoFilterConfiguration contentFilter, @Nullable VideoFilterConfiguration adsFilter) {
        videoConfigurationTrackFilter.setContentConfiguration(contentFilter);
        videoConfigurationTrackFilter.setAdsConfiguration(adsFilter);
        invalidate();
    }

    /**
     * New filters are appended. applyTrackFilters stops at the first filter that marks a format,
     * so order decides which reason gets reported.
     */
    void addTrackFilter(@NonNull TrackFilter trackFilter) {
        // Use singleton list
        addTrackFilters(Collections.singleton(trackFilter));
    }

    void addTrackFilters(@Nullable Collection<TrackFilter> trackFilters) {
        if (trackFilters != null) {
            this.trackFilters.addAll(trackFilters);
        }
    }

    void removeTrackFilter(TrackFilter trackFilter) {
        trackFilters.remove(trackFilter);
    }

    /**
     * Model filters run in insertion order on the candidate track lists of each selection and may
     * remove tracks or qualities.
     */
    void addPlayerModelFilter(@NonNull PlayerModelFilter playerModelFilter) {
        // Use singleton list
        addPlayerModelFilters(Collections.singleton(playerModelFilter));
    }

    void addPlayerModelFilters(@Nullable Collection<PlayerModelFilter> modelFilters) {
        if (modelFilters != null) {
            playerModelFilters.addAll(modelFilters);
        }
    }

    void removePlayerModelFilter(PlayerModelFilter filter) {
        playerModelFilters.remove(filter);
    }

    /**
     * Stored without invalidating; read by removeByCodecSupport at the next selection.
     */
    public void setVideoCodecFilter(int videoCodecFilter) {
        this.videoCodecFilter = videoCodecFilter;
    }

    public void setAudioCodecFilter(int audioCodecFilter) {
        this.audioCodecFilter = audioCodecFilter;
    }

    /**
     * A null track disables video entirely. A non-null track is matched against the new model
     * through TrackMatch at the re-selection this triggers.
     */
    public void setVideoTrackOverride(@Nullable VideoTrack videoTrack) {
        this.videoTrackOverride = videoTrack;
        this.disableVideo = videoTrack == null;
        invalidate();
    }

    /**
     * DRM API
     */

    @Override
    public void onLicenseKeysLoaded() {

    }

    /**
     * Refreshes the key statuses of the active model's qualities before re-selecting.
     * addVideoGroupsAndSelect queries key status again, so qualities whose keys changed are
     * re-evaluated.
     */
    @Override
    public synchronized void onLicenseKeysChanged() {
        if (activatedModel != null) {
            // First update the DRM key status of the active model's qualities
            List<VideoTrackQuality> track = maybeUpdateModelWithVideoDrmStatus(activatedModel.playerModel, inputVideoFormat);
            if (track != null) {
                Log.d(TAG, "Model is updated with DRM keys");
                if (eventListener != null) {
                    eventListener.onVideoKeyStatusChanged(track);
                }
            }
        }
        // Second call invalidate() to re-select tracks in ExoPlayer
        invalidate();
    }

    @Override
    public void onLicenseLoadError(int errorCount, int maxAttempts, @Nullable DownloadException exception) {
        // ignore
    }

    /**
     * VideoRendererListener API
     */

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
        // ignore
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        // ignore
    }

    @Override
    public void onVideoDecoderReleased(@NonNull String decoderName, long releasedTimestampMs, long releaseDurationMs) {
        // ignore
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        // ignore
    }

    /**
     * Forwards renderer drop reports into the sliding window that may blocklist the playing video
     * format.
     */
    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        videoFrameDropControl.onDroppedFrames(count, elapsedMs);
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        // ignore
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
        // ignore
    }

    /**
     * -2, the default, means no initial group; -1 disables video. A value of 0 or more prefers the
     * video track with that group index when no override matched. Any value other than -1
     * re-enables video, and nothing is invalidated here.
     */
    public void setInitialVideoTrackGroupIndex(int initialVideoTrackGroupIndex) {
        this.initialVideoTrackGroupIndex = initialVideoTrackGroupIndex;
        this.disableVideo = initialVideoTrackGroupIndex == -1;
    }

    /**
     * Triggers selection refresh.
     */
    void refresh() {
        invalidate();
    }

    /**
     * Clears any index override, so only one audio override is active at a time. A null track
     * disables audio.
     */
    public void setAudioTrackOverride(@Nullable AudioTrack audioTrack) {
        this.audioTrackOverride = audioTrack;
        this.audioTrackIndexOverride = null;
        this.disableAudio = audioTrack == null;
        invalidate();
    }

    /**
     * Clears the track override. A null index override disables audio.
     */
    public void setAudioTrackIndexOverride(@Nullable TrackIndexOverride trackIndexOverride) {
        this.audioTrackIndexOverride = trackIndexOverride;
        this.audioTrackOverride = null;
        this.disableAudio = trackIndexOverride == null;
        invalidate();
    }

    /**
     * Same scheme as audio: it clears the index override, and null disables subtitles.
     */
    public void setSubtitleTrackOverride(@Nullable SubtitleTrack subtitleTrack) {
        this.subtitleTrackOverride = subtitleTrack;
        this.subtitleTrackIndexOverride = null;
        this.disableSubtitle = subtitleTrack == null;
        invalidate();
    }

    public void setSubtitleTrackIndexOverride(@Nullable TrackIndexOverride trackIndexOverride) {
        this.subtitleTrackIndexOverride = trackIndexOverride;
        this.subtitleTrackOverride = null;
        this.disableSubtitle = trackIndexOverride == null;
        invalidate();
    }

    @Nullable
    public String getPreferredAudioLanguage() {
        return preferredAudioLanguage;
    }

    @Nullable
    public String getPreferredSubtitleLanguage() {
        return preferredTextLanguage;
    }

    /**
     * Finds best renderer for the given track group.
     */
    @Nullable
    private RendererCapabilities findBestRendererCapabilities(@NonNull RendererCapabilities[] rendererCapabilitiesArray, @NonNull TrackGroup trackGroup) {
        // Returns the enabled renderer with the highest support level for the group's first
        // format, and stops at the first renderer reporting level 4. For levels 2, 3, 4, 4 it
        // returns the third renderer. Ties keep the earlier renderer, and a renderer with level 0
        // is never returned because the comparison is strict.
        RendererCapabilities candidateRendererCaps = null;
        RendererCapabilities fullSupportRendererCaps = null;
        int betterFormatSupportLevel = 0;
        // Stop at the first renderer that fully handles the format
        for (int i = 0; i < rendererCapabilitiesArray.length && fullSupportRendererCaps == null; i++) {
            RendererCapabilities rendererCaps = rendererCapabilitiesArray[i];
            boolean enabled = disabledRendererIndices == null || !disabledRendererIndices.contains(i);
            if (!enabled) {
                continue;
            }
            try {
                // Lower 3 bits hold the format support level, 4 means the format is handled
                int formatSupportLevel = rendererCaps.supportsFormat(trackGroup.getFormat(0));
                if ((formatSupportLevel & 7) > betterFormatSupportLevel) {
                    betterFormatSupportLevel = formatSupportLevel & 7;
                    candidateRendererCaps = rendererCaps;
                }
                if ((formatSupportLevel & 7) == 4) {
                    fullSupportRendererCaps = rendererCaps;
                }
            } catch (ExoPlaybackException ex) {
                Log.e(TAG, "Cannot determine format support: " + ex.getMessage());
            }
        }
        return candidateRendererCaps;
    }

    @Nullable
    private FormatGroup getSupportedFormatGroup(@NonNull RendererCapabilities rendererCapabilities, @NonNull TrackGroup trackGroup, int trackGroupIndex, boolean isAd) {
        FormatGroup formatGroup = null;
        // Routes by the chosen renderer's track type. Thumbnail groups share the metadata path,
        // and any other type yields null, so bindSupportedGroupsToRenderers skips the group.
        switch (rendererCapabilities.getTrackType()) {
            case C.TRACK_TYPE_AUDIO:
                formatGroup = getSupportedAudioGroup(rendererCapabilities, trackGroup, trackGroupIndex, isAd);
                break;
            case C.TRACK_TYPE_VIDEO:
                formatGroup = getSupportedVideoGroup(rendererCapabilities, trackGroup, trackGroupIndex, isAd);
                break;
            case C.TRACK_TYPE_TEXT:
                formatGroup = getSupportedTextGroup(rendererCapabilities, trackGroup, trackGroupIndex, isAd);
                break;
            case C.TRACK_TYPE_METADATA:
            case SdkConsts.TRACK_TYPE_THUMBNAIL:
                formatGroup = getSupportedMetadataGroup(rendererCapabilities, trackGroup, trackGroupIndex, isAd);
                break;
            default:
                Log.w(TAG, "Not supported render type: " + rendererCapabilities.getTrackType() + ", track group index: " + trackGroupIndex + ", track type: " +  trackGroup.getFormat(0).sampleMimeType);
                break;
        }
        return formatGroup;
    }

    /**
     * Returns if the given Format should be filtered out based on the HD option.
     */
    private boolean removeByHdOption(@NonNull Format format) {
        // Check if we should retain HD tracks
        boolean remove = false;
        // A format counts as HD when either dimension reaches the limit: 1280x536 and 960x720 are
        // both removed when HD is off. A format without a size is always kept.
        if (format.width > 0 && format.height > 0) {
            if (!isHdPlaybackEnabled && (format.width >= 1280 || format.height >= 720)) {
                remove = true;
            }
        } else {
            // Without a resolution on the format the HD option cannot be applied
            Log.w(TAG, "Format resolution is unset, resolution filtering will not work, format = " + format.toString());
        }
        return remove;
    }

    /**
     * Returns whether the given Format should be filtered out based on codec support and the codec filter,
     * and whether the codec implementation is hardware accelerated.
     * @param type the track type
     */
    private Pair<Boolean, Boolean> removeByCodecSupport(@NonNull String type, @NonNull Format format, @NonNull RendererCapabilities rendererCapabilities) {
        // Defaults to hardware, so text formats, which match neither branch, return (false, true),
        // and an exception still reports hardware while removing the format.
        boolean remove = false;
        boolean codecImplHardware = true;
        if (type.equals(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_VIDEO))) {
            // if the track is a video and there is a codec filter set
            // reject all that aren't matching the required codec
            try {
                int support = rendererCapabilities.supportsFormat(format);
                // Filter 1 requires level 4 (ExoPlayer's FORMAT_HANDLED). Otherwise level 3
                // (FORMAT_EXCEEDS_CAPABILITIES) is also accepted, and every lower level is
                // removed.
                switch (videoCodecFilter) {
                    case 1:
                        remove = (support & 7) < 4;
                        break;
                    default:
                        remove = (support & 7) < 3;
                        break;
                }
                // Bit 0x8000 of the support flags is read as the hardware flag that feeds the
                // codec weights in getRenditionScore.
                codecImplHardware = (support & 0x8000) == 0x8000;
            } catch (ExoPlaybackException ex) {
                Log.w(TAG, getRemovalMessage(type, format, "Error: " + ex.getMessage()));
                remove = true;
            }

        } else if (type.equals(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_AUDIO))) {
            // if the track is an audio and there is a codec filter set
            // reject all that aren't matching the required codec
            try {
                int support = rendererCapabilities.supportsFormat(format);
                switch (audioCodecFilter) {
                    case 1:
                        remove = (support & 7) < 4;
                        break;
                    default:
                        remove = (support & 7) < 3;
                        break;
                }
                codecImplHardware = (support & 0x8000) == 0x8000;
            } catch (ExoPlaybackException ex) {
                Log.w(TAG, getRemovalMessage(type, format, "Error: " + ex.getMessage()));
                remove = true;
            }
        }
        return new Pair<>(remove, codecImplHardware);
    }

    /**
     * Returns if the given Format should be filtered out based on it exceeding the max resolution
     */
    private boolean removeByMaxResolution(@NonNull Format format, int maxVideoPixelsToRetain) {
        // A format whose pixel count is unknown is never removed by the cap.
        int pixelCount = format.getPixelCount();
        return pixelCount != Format.NO_VALUE && pixelCount > maxVideoPixelsToRetain;
    }

    /**
     * Runs each video format through ordered checks: preselection and HD (skipped for ads), then
     * codec support, then the track filters. For each format that passes, it derives the viewport
     * pixel cap and a rendition score. The first failing check ORs its bit into filterReason and
     * skips the format, so later checks never see it.
     */
    @NonNull
    private FormatGroup getSupportedVideoGroup(@NonNull RendererCapabilities rendererCapabilities, @NonNull TrackGroup trackGroup, int trackGroupIndex, boolean isAd) {
        List<FormatWrapper> formatWrapperList = new ArrayList<>();
        int typeSet = 0;
        int maxVideoPixelsToRetain = Integer.MAX_VALUE;
        float score = 0;
        int filterReason = 0;
        // The whole group is copied first so each FilterFormat can compare its format against all
        // formats of the group.
        Format[] formatArray = new Format[trackGroup.length];
        for (int i=0; i < trackGroup.length; i++) {
            formatArray[i] = trackGroup.getFormat(i);
        }

        for (int i = 0; i < trackGroup.length; i++) {
            Format format = formatArray[i];

            if (!isAd) {
                if (isIndexBlacklisted(preselectedVideoQualityIndices, i)) {
                    filterReason |= 2;
                    logRemovalMessage(2, C.TRACK_TYPE_VIDEO, format);
                    continue;
                }
                if (removeByHdOption(format)) {
                    filterReason |= 4;
                    logRemovalMessage(4, C.TRACK_TYPE_VIDEO, format);
                    continue;
                }
            }
            Pair<Boolean, Boolean> removeByCodecSupport = removeByCodecSupport(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_VIDEO), format, rendererCapabilities);
            if (removeByCodecSupport.first) {
                filterReason |= 0x10;
                logRemovalMessage(0x10, C.TRACK_TYPE_VIDEO, format);
                continue;
            }
            FilterFormat filterFormat = new FilterFormat(format, 0, formatArray, isAd);
            int trackFilterReason = applyTrackFilters(filterFormat);
            if (trackFilterReason != 0) {
                filterReason |= trackFilterReason;
                logRemovalMessage(trackFilterReason, C.TRACK_TYPE_VIDEO, format);
                continue;
            }

            // Uses the ads or content configuration according to isAd. Formats without a size do
            // not affect the cap.
            if (videoConfigurationTrackFilter.getConfiguration(isAd).enableViewportFilter && format.width > 0 && format.height > 0) {
                if (maxViewportWidth > 0 &&  maxViewportHeight > 0) {
                    // Example: viewport 1920x1080 and a 1280x720 format give a maximum of
                    // 1920x1080. Scaled by 0.98 with int truncation, that becomes 1881x1058.
                    Point maxSizePoints = DefaultTrackSelector.getMaxVideoSizeInViewport(true, maxViewportWidth, maxViewportHeight, format.width, format.height);
                    // Due to rounding to integers, the above isn't 100% accurate for the maximum video
                    // which can be shown in the viewport.
                    // The rounding would mean that a video of e.g. 1920x1080 would not be retained as its maximum size
                    // is calculated as being slightly larger. Readjust the maxSize down by a tiny factor.
                    maxSizePoints.x *= 0.98f;
                    maxSizePoints.y *= 0.98f;
                    // The cap becomes the smallest format that still fills the viewport. With
                    // 1881x1058 as the bound, 1920x1080 and 3840x2160 both qualify, so the cap is
                    // 2073600. addVideoGroupsAndSelect later drops 3840x2160 and ORs bit 8.
                    int pixelCount = format.width * format.height;
                    if (format.width >= maxSizePoints.x && format.height >= maxSizePoints.y && pixelCount < maxVideoPixelsToRetain) {
                        maxVideoPixelsToRetain = pixelCount;
                    }
                } else {
                    // if viewport width or height is 0, we can't display a video at all.
                    maxVideoPixelsToRetain = 0;
                }
            }

            // The provider's track type feeds the rendition score weight and the group's typeSet.
            int trackType = PlayerSDK.TRACK_TYPE_PROVIDER.getTrackType(format);
            float renditionScore = getRenditionScore(format, trackType, removeByCodecSupport.second);
            score += renditionScore;
            formatWrapperList.add(new FormatWrapper(format, i, trackType, renditionScore));

            typeSet = PlayerSDK.TRACK_TYPE_PROVIDER.getGroupType(typeSet, trackType);
        }

        FormatGroup formatGroup = new FormatGroup(trackGroup.id,
            formatWrapperList,
            trackGroupIndex,
            trackGroup.trickModeIds,
            typeSet,
            score
        );
        formatGroup.maxVideoPixelsToRetain = maxVideoPixelsToRetain;
        formatGroup.filterReason = filterReason;
        return formatGroup;
    }

    /**
     * Translates a reason bitmask into text through SdkConsts before logging the removed format.
     */
    private void logRemovalMessage(int trackFilterReason, int trackType, Format format) {
        String rendererTypeString = TrackTypeUtils.getExoTrackTypeString(trackType);
        String removeStr = SdkConsts.filterReasonToString(trackFilterReason);
        Log.i(TAG, getRemovalMessage(rendererTypeString, format, removeStr));
    }

    /**
     * Runs the filters in list order on one shared FilterFormat and returns the reason of the
     * first filter that marks it; later filters are not run. A return of 0 means every filter kept
     * the format.
     */
    private int applyTrackFilters(FilterFormat filterFormat) {
        for (TrackFilter trackFilter : trackFilters) {
            trackFilter.filterTrack(filterFormat);
            if (filterFormat.isFiltered()) {
                return filterFormat.getFilterReason();
            }
        }
        return 0;
    }

    /**
     * Keeps the audio formats allowed by preselectedAudioTracks that the renderer can decode. When
     * the map is non-null and lacks this group index, the whole group is skipped with bit 2 and
     * the result has no formats.
     */
    @NonNull
    private FormatGroup getSupportedAudioGroup(@NonNull RendererCapabilities rendererCapabilities, @NonNull TrackGroup trackGroup, int trackGroupIndex, boolean isAd) {
        List<FormatWrapper> formatWrapperList = new ArrayList<>();
        int filterReason = 0;
        // Ads bypass group and track preselection; only the codec check applies to them.
        if ((preselectedAudioTracks == null || preselectedAudioTracks.containsKey(trackGroupIndex)) || isAd) {
            for (int i = 0; i < trackGroup.length; i++) {
                Format format = trackGroup.getFormat(i);

                // A group present in the map restricts its tracks to the listed indices. For
                // example, {0: {1}} keeps only track 1 of group 0.
                Set<Integer> indices = !isAd && preselectedAudioTracks != null ? preselectedAudioTracks.get(trackGroupIndex) : null;
                if (indices != null && !indices.contains(i)) {
                    filterReason |= 2;
                    Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_AUDIO), format, "Track blacklisted"));
                } else if (removeByCodecSupport(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_AUDIO), format, rendererCapabilities).first) {
                    filterReason |= 0x10;
                    Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_AUDIO), format, "No codec support"));
                } else {
                    // Every audio format gets type 0 and score 1.0; the audio path does not use
                    // scores.
                    formatWrapperList.add(new FormatWrapper(format, i, 0, 1.0f));
                }
            }
        } else {
            filterReason |= 2;
            Log.i(TAG, "Audio track group blacklisted with index: " + trackGroupIndex);
        }
        FormatGroup formatGroup = new FormatGroup(trackGroup.id, formatWrapperList, trackGroupIndex, trackGroup.trickModeIds, 0, 1.0f);
        formatGroup.filterReason = filterReason;
        return formatGroup;
    }

    /**
     * Keeps text formats allowed by group preselection, by sideloaded URL, or by both. Ads skip
     * both checks.
     */
    @NonNull
    private FormatGroup getSupportedTextGroup(@NonNull RendererCapabilities rendererCapabilities, @NonNull TrackGroup trackGroup, int trackGroupIndex, boolean isAd) {
        List<FormatWrapper> formatWrapperList = new ArrayList<>();
        int filterReason = 0;
        boolean enabled = (preselectedSubtitleTracks == null || preselectedSubtitleTracks.containsKey(trackGroupIndex)) || isAd;
        // Even when the group is not preselected, sideloaded URLs force a per-format scan, so only
        // a track whose URL is listed gets through.
        if (enabled || preselectedSideloadedTracksUrls != null) {
            for (int i = 0; i < trackGroup.length; i++) {
                Format format = trackGroup.getFormat(i);

                if (!isAd) {
                    // Check whether the track is preloaded by the user
                    boolean sideloaded = false;
                    if (preselectedSideloadedTracksUrls != null && format.metadata != null) {
                        for (int j = 0; j < format.metadata.length(); j++) {
                            Metadata.Entry track = format.metadata.get(j);
                            if (track instanceof TextTrackMetadata) {
                                TextTrackMetadata textTrackMetadata = ((TextTrackMetadata) track);
                                if (preselectedSideloadedTracksUrls.contains(textTrackMetadata.url)) {
                                    // It is preloaded
                                    sideloaded = true;
                                    break;
                                }
                            }
                        }
                    }

                    Set<Integer> indices = preselectedSubtitleTracks != null ? preselectedSubtitleTracks.get(trackGroupIndex) : null;
                    // Example: group 4 missing from a non-null map is kept only for sideloaded
                    // tracks. A group present with indices {0} drops track 1 even when it is
                    // sideloaded.
                    if ((!sideloaded && !enabled) || (indices != null && !indices.contains(i))) {
                        filterReason |= 2;
                        Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_TEXT), format, "Track blacklisted"));
                        continue;
                    }
                }
                // removeByCodecSupport only inspects video and audio, so this check never removes
                // a text format.
                if (removeByCodecSupport(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_TEXT), format, rendererCapabilities).first) {
                    filterReason |= 0x10;
                    Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_TEXT), format, "No codec support"));
                } else {
                    formatWrapperList.add(new FormatWrapper(format, i, 0, 1.0f));
                }
            }
        } else {
            filterReason |= 2;
            Log.i(TAG, "Subtitle track group blacklisted with index: " + trackGroupIndex);
        }
        FormatGroup formatGroup = new FormatGroup(trackGroup.id, formatWrapperList, trackGroupIndex, trackGroup.trickModeIds, 0, 1.0f);
        formatGroup.filterReason = filterReason;
        return formatGroup;
    }

    /**
     * Metadata and thumbnail groups keep every format, unfiltered, with score 1.0.
     */
    @NonNull
    private FormatGroup getSupportedMetadataGroup(@NonNull RendererCapabilities rendererCapabilities, @NonNull TrackGroup trackGroup, int trackGroupIndex, boolean isAd) {
        List<FormatWrapper> formatWrapperList = new ArrayList<>();
        int filterReason = 0;

        for (int i = 0; i < trackGroup.length; i++) {
            Format format = trackGroup.getFormat(i);
            formatWrapperList.add(new FormatWrapper(format, i, C.TRACK_TYPE_METADATA, 1.0f));
        }

        FormatGroup formatGroup = new FormatGroup(trackGroup.id, formatWrapperList, trackGroupIndex, trackGroup.trickModeIds, C.TRACK_TYPE_METADATA, 1.0f);
        formatGroup.filterReason = filterReason;
        return formatGroup;
    }

    /**
     * Assigns each non-empty track group to its best renderer and builds that renderer's
     * FormatGroup. Within one renderer the result lists groups in track group order, and the
     * group's position in the TrackGroupArray becomes trackGroupIndex.
     */
    @NonNull
    private Map<RendererCapabilities, List<FormatGroup>> bindSupportedGroupsToRenderers(@NonNull RendererCapabilities[] rendererCapabilitiesArray, @NonNull TrackGroupArray trackGroupsArray, boolean isAd) {
        Map<RendererCapabilities, List<FormatGroup>> trackGroupsByRendererCaps = new HashMap<>();
        for (int trackGroupIndex = 0; trackGroupIndex < trackGroupsArray.length; trackGroupIndex++) {
            TrackGroup trackGroup = trackGroupsArray.get(trackGroupIndex);

            if (trackGroup.length > 0) {
                // Determine renderer to handle track group.
                RendererCapabilities rendererCapabilities = findBestRendererCapabilities(rendererCapabilitiesArray, trackGroup);

                if (rendererCapabilities != null) {
                    FormatGroup formatGroup = getSupportedFormatGroup(rendererCapabilities, trackGroup, trackGroupIndex, isAd);
                    if (formatGroup != null) {
                        if (!trackGroupsByRendererCaps.containsKey(rendererCapabilities)) {
                            trackGroupsByRendererCaps.put(rendererCapabilities, new ArrayList<FormatGroup>());
                        }

                        trackGroupsByRendererCaps.get(rendererCapabilities).add(formatGroup);
                    }
                } else {
                    // Only the first format's MIME type decides which media type is reported as
                    // lacking a renderer.
                    String type = trackGroup.getFormat(0).sampleMimeType;
                    Log.w(TAG, "Unsupported track group with index: " + trackGroupIndex + ", type: " + type);
                    // If there is no renderer capabilities fire event
                    if (eventListener != null)
                        eventListener.onNoRendererFound(getMediaType(MimeTypes.getTrackType(type)));
                }
            } else {
                Log.w(TAG, "Empty track group with index: " + trackGroupIndex);
            }
        }
        return trackGroupsByRendererCaps;
    }

    void setTrickplayConfiguration(TrickplayConfiguration trickplayConfiguration) {
        // Only these five fields decide whether to re-select. A change limited to other fields is
        // stored without invalidating.
        boolean equal = this.trickplayConfiguration == trickplayConfiguration
                || (this.trickplayConfiguration != null
                    && trickplayConfiguration != null
                    && this.trickplayConfiguration.maxTrackBitrate == trickplayConfiguration.maxTrackBitrate
                    && this.trickplayConfiguration.preferTrickPlayTracks == trickplayConfiguration.preferTrickPlayTracks
                    && this.trickplayConfiguration.trickplayTrack == trickplayConfiguration.trickplayTrack
                    && this.trickplayConfiguration.keepAudioEnabled == trickplayConfiguration.keepAudioEnabled
                    && this.trickplayConfiguration.forceUnreferencedTrickPlayTracks == trickplayConfiguration.forceUnreferencedTrickPlayTracks);
        this.trickplayConfiguration = trickplayConfiguration;
        if (!equal) {
            invalidate();
        }
    }

    /**
     * Turns the video groups into normal and trick play model tracks, with per-quality DRM status,
     * and runs the model filters. It then picks the default, preferred, override and trick play
     * tracks and builds an adaptive selection over the chosen track's DRM-enabled qualities. The
     * pair also carries the OR of every filter reason, for onUnsupportedContent.
     */
    @NonNull
    private Pair<VideoTrackSelection, Integer> addVideoGroupsAndSelect(@NonNull ModelSelection modelSelection, @NonNull List<FormatGroup> videoGroups, @NonNull TrackGroupArray trackGroups) {
        VideoTrackSelection trackSelection = null;
        int filterReason = 0;
        Set<VideoTrack> videoTracksWithDisabledQualities = new HashSet<>();
        Map<MutableVideoTrack, FormatGroup> videoTracks = new LinkedHashMap<>();
        for (FormatGroup formatGroup : videoGroups) {
            MutableVideoTrack videoTrack = null;
            MutableVideoTrack iframeTrackCache = null;
            boolean enabled = false;
            for (FormatWrapper formatWrapper : formatGroup.formatWrapperList) {
                // The viewport cap is applied here, not in getSupportedVideoGroup, because it is
                // known only after all formats were scanned.
                if (!removeByMaxResolution(formatWrapper.format, formatGroup.maxVideoPixelsToRetain)) {
                    VideoTrackQuality videoTrackQuality = new VideoTrackQuality(formatWrapper.format);
                    int trackGroupIndex = formatGroup.trackGroupIndex;
                    videoTrackQuality.setOriginalGroupIndex(trackGroupIndex);
                    videoTrackQuality.setOriginalTrackIndex(formatWrapper.trackIndex);
                    videoTrackQuality.setDrm(getDrm(formatWrapper.format, 0));
                    // The decoder input format is passed only when its id matches this quality's
                    // id; otherwise the provider gets null. Without DRM or a provider, the status
                    // is null.
                    KeyStatus keyStatus = videoTrackQuality.getDrm() != null && playerInfoProvider != null ? playerInfoProvider.getDrmKeyStatus(videoTrackQuality, inputVideoFormat != null && inputVideoFormat.id != null && inputVideoFormat.id.equals(videoTrackQuality.getId()) ? inputVideoFormat : null) : null;
                    videoTrackQuality.setDrmKeyStatus(keyStatus);
                    // One enabled quality is enough to mark the whole group, and with it both of
                    // its tracks, as selectable.
                    if (!enabled) {
                        enabled = !DrmUtils.isDisabled(videoTrackQuality.getDrmKeyStatus());
                    }
                    // Formats with the trick play role flag go into a separate track, so one group
                    // can produce a normal track and a trick play track.
                    if ((formatWrapper.format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) == 0) {
                        // Normal video stream
                        if (videoTrack == null) {
                            videoTrack = new MutableVideoTrack();
                            videoTrack.setOriginalGroupIndex(trackGroupIndex);
                            videoTrack.setTrickModeIds(formatGroup.trickModeIds);
                            videoTrack.setId(formatGroup.id);
                        }
                        videoTrack.addQuality(videoTrackQuality);
                    } else {
                        // Trick play stream
                        if (iframeTrackCache == null) {
                            // If there is already a video track with the same group index
                            // we use TRICKPLAY_TRACK_GROUP_OFFSET to offset internal group index
                            // and keep track of the original index for selection purpose
                            boolean offset = videoTrack != null && videoTrack.getOriginalGroupIndex() == trackGroupIndex;
                            // Example: group 3 holds normal formats followed by trick play
                            // formats, so the trick play track gets index 10003. The offset
                            // applies only when a normal format came first; a trick play format
                            // listed first keeps index 3.
                            int selectionGroupId = offset ? trackGroupIndex + TRICKPLAY_TRACK_GROUP_OFFSET : trackGroupIndex;
                            iframeTrackCache = new MutableVideoTrack();
                            iframeTrackCache.setOriginalGroupIndex(selectionGroupId);
                            iframeTrackCache.setTrickModeIds(formatGroup.trickModeIds);
                            iframeTrackCache.setId(formatGroup.id);
                        }
                        iframeTrackCache.addQuality(videoTrackQuality);
                    }
                } else {
                    filterReason |= 8;
                    Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_VIDEO),
                            formatWrapper.format,
                            "Larger than screen size. Video pixels > Max pixels: %d > %d. Max viewport size W x H: %d x %d",
                            formatWrapper.format.getPixelCount(), formatGroup.maxVideoPixelsToRetain, maxViewportWidth, maxViewportHeight));
                }
            }
            // Points the trick play track at the normal track of the same group, so
            // hasTrickModeId() finds it later.
            if (videoTrack != null && iframeTrackCache != null) {
                // Set the trick play track reference to this video track
                iframeTrackCache.setTrickModeIds(new int[]{videoTrack.getOriginalGroupIndex()});
            }
            // Tracks whose qualities were all capped away are not added. Tracks with only
            // DRM-disabled qualities are added but kept out of automatic selection.
            if (videoTrack != null && videoTrack.getQualities().size() > 0) {
                videoTracks.put(videoTrack, formatGroup);
                if (!enabled) {
                    Log.i(TAG, "Video track with no enabled qualities, id = " + videoTrack.getId());
                    videoTracksWithDisabledQualities.add(videoTrack);
                }
            }
            if (iframeTrackCache != null && iframeTrackCache.getQualities().size() > 0) {
                videoTracks.put(iframeTrackCache, formatGroup);
                if (!enabled) {
                    Log.i(TAG, "Video track with no enabled qualities, id = " + iframeTrackCache.getId());
                    videoTracksWithDisabledQualities.add(iframeTrackCache);
                }
            }
            filterReason |= formatGroup.filterReason;
        }
        // After each model filter, tracks it emptied are removed before the next filter runs. Any
        // net drop in track count sets bit 0x400.
        int nTracks = videoTracks.size();
        for (PlayerModelFilter filter : playerModelFilters) {
            filter.onVideoTracks(videoTracks.keySet());
            // Remove all tracks that have no qualities left
            Iterator<MutableVideoTrack> iterator = videoTracks.keySet().iterator();
            while (iterator.hasNext()) {
                VideoTrack videoTrack = iterator.next();
                if (videoTrack.getQualities().isEmpty()) {
                    iterator.remove();
                }
            }
        }
        if (nTracks != videoTracks.size()) {
            filterReason |= 0x400;
        }
        VideoTrack defaultVideoTrack = null;
        VideoTrack preferredVideoTrack = null;
        VideoTrack trickplayTrack = null;
        float defaultScore = 0;
        // The default is the highest-scoring non-trick track; ties keep the earlier group. Because
        // defaultScore starts at 0, a group scoring 0 or less never becomes the default. Tracks
        // with only DRM-disabled qualities are skipped for default and preferred but still added
        // to the model.
        for (Map.Entry<MutableVideoTrack, FormatGroup> entry : videoTracks.entrySet()) {
            VideoTrack videoTrack = entry.getKey();
            if (!videoTracksWithDisabledQualities.contains(videoTrack)) {
                FormatGroup formatGroup = entry.getValue();
                if (defaultScore < formatGroup.score) {
                    // The "default" video track is the non trick play track which has the highest score
                    if (!videoTrack.isTrickModeTrack()) {
                        defaultScore = formatGroup.score;
                        defaultVideoTrack = videoTrack;
                    }
                }
                if (initialVideoTrackGroupIndex >= 0) {
                    if (videoTrack.getOriginalGroupIndex() == initialVideoTrackGroupIndex) {
                        // Set the preferred video track to be this videoTrack
                        preferredVideoTrack = videoTrack;
                    }
                }
            }
            modelSelection.playerModel.addVideoTrack(videoTrack);
        }

        if (!disableVideo) {
            // For content, precedence is: an override match that is not fully DRM-disabled, then
            // the preferred initial group, then the default. Ads take the default.
            if (!modelSelection.isAd) {
                VideoTrack matchedOverrideTrack = videoTrackOverride != null ? TrackMatch.getBestVideoTrackMatch(modelSelection.playerModel.getVideoTracks(), videoTrackOverride) : null;

                // If no better match is found, use default logic to find correct video track
                VideoTrack tmpVideoTrack = defaultVideoTrack;

                if (matchedOverrideTrack != null && !videoTracksWithDisabledQualities.contains(matchedOverrideTrack)) {
                    // Apply overridden video track
                    tmpVideoTrack = matchedOverrideTrack;
                } else {
                    // Check if the initial video track group index is set
                    if (initialVideoTrackGroupIndex != -2) {
                        if (preferredVideoTrack != null) {
                            // Apply the preferred video track
                            tmpVideoTrack = preferredVideoTrack;
                        }
                    }
                }

                // A trick play track that references the chosen track is always exposed on the
                // model, but it replaces the selected video track only when the configuration
                // prefers trick play.
                boolean preferTrickplayTracks = trickplayConfiguration != null ? trickplayConfiguration.preferTrickPlayTracks : false;

                VideoTrack trickplayTrackNotReferencedByVideoTrack = null;
                for (Map.Entry<MutableVideoTrack, FormatGroup> entry : videoTracks.entrySet()) {
                    VideoTrack candidateTrickplayTrack = entry.getKey();
                    if (!candidateTrickplayTrack.isTrickModeTrack()) {
                        continue;
                    }
                    if (trickplayTrackNotReferencedByVideoTrack == null) {
                        // Store the first trickplay track in case we need it later
                        trickplayTrackNotReferencedByVideoTrack = candidateTrickplayTrack;
                    }
                    //
                    // If we can find a trick mode track that references the current video track
                    // we should make sure to let the user be aware of that
                    //
                    // We do so by setting it on the player model and not by selecting it
                    // as the tmpVideoTrack on which we do the selection.
                    //
                    // tmpVideoTrack can be set to trickplayTrack if the caller has explicitly asked
                    // for trick play tracks (through the trickplayConfiguration.preferTrickPlayTracks flag)
                    //
                    if (tmpVideoTrack != null && candidateTrickplayTrack.hasTrickModeId(tmpVideoTrack.getOriginalGroupIndex())) {
                        // Always add the first video track that is a trick track that matches the video
                        // track which is currently shown
                        if (preferTrickplayTracks) {
                            Log.d(TAG, "Selected trick play track referencing main video");
                            // If the user has specifically asked for trick play tracks set
                            // this as the selected video track
                            trickplayTrack = candidateTrickplayTrack;
                        }
                        modelSelection.selectedTrickPlayTrack = candidateTrickplayTrack;
                        break;
                    }
                }

                // With no referencing trick play track, forceUnreferencedTrickPlayTracks falls
                // back to the first trick play track in map order.
                if (preferTrickplayTracks && trickplayTrack == null) {
                    Log.d(TAG, "No trick play track referencing main video found");
                    if (trickplayConfiguration != null && trickplayConfiguration.forceUnreferencedTrickPlayTracks) {
                        if (trickplayTrackNotReferencedByVideoTrack != null) {
                            Log.d(TAG, "Force select trick play track");
                            trickplayTrack = trickplayTrackNotReferencedByVideoTrack;
                        }
                    }
                }

                // If we have no selected trick play track referencing the main video we fall back
                // to trickplayTrackNotReferencedByVideoTrack.
                if (modelSelection.selectedTrickPlayTrack == null && trickplayTrackNotReferencedByVideoTrack != null) {
                    modelSelection.selectedTrickPlayTrack = trickplayTrackNotReferencedByVideoTrack;
                }

                // If we have a forced trickplay track we should set that as the selected track above
                // all other tracks
                if (trickplayTrack != null) {
                    modelSelection.selectedVideoTrack = trickplayTrack;
                } else {
                    modelSelection.selectedVideoTrack = tmpVideoTrack;
                }
            } else {
                modelSelection.selectedVideoTrack = defaultVideoTrack;
            }

            // Only qualities that DRM does not disable go into the selection. If none remain, the
            // selection is null and selectTracks leaves the video renderer disabled.
            if (modelSelection.selectedVideoTrack != null && modelSelection.selectedVideoTrack.getQualities().size() > 0) {
                List<VideoTrackQuality> qualities = modelSelection.selectedVideoTrack.getQualities();
                ArrayList<Integer> supportedTracks = new ArrayList<>();
                for (VideoTrackQuality quality : qualities) {
                    boolean drmDisabled = DrmUtils.isDisabled(quality.getDrm(), quality.getDrmKeyStatus());
                    if (quality.getDrm() != null) {
                        Log.d(TAG, (drmDisabled ? "Disabled" : "Enabled") + " video track id = " + quality.getId() + ", key = " + quality.getDrmKeyStatus());
                    }
                    if (!drmDisabled) {
                        supportedTracks.add(quality.getOriginalTrackIndex());
                    }
                }
                if (!supportedTracks.isEmpty()) {
                    // Removes the trick play offset, so 10003 maps back to track group 3 in the
                    // TrackGroupArray.
                    int groupIndex = modelSelection.selectedVideoTrack.getOriginalGroupIndex();
                    if (groupIndex >= TRICKPLAY_TRACK_GROUP_OFFSET) {
                        groupIndex -= TRICKPLAY_TRACK_GROUP_OFFSET;
                    }
                    // Create video track selection with all supported qualities
                    trackSelection = videoTrackSelectionFactory.createTrackSelection(trackGroups.get(groupIndex), Util.toArray(supportedTracks));
                } else {
                    Log.d(TAG, "No video tracks are available for selection");
                }
            }
        }
        return new Pair<>(trackSelection, filterReason);
    }

    /**
     * Builds one AudioTrack per kept format, runs the model filters, then chooses one track. The
     * order is: track override, index override, preferred language, default flag, first track. The
     * choice becomes a fixed manual selection; the pair also carries the OR of filter reasons.
     */
    @NonNull
    private Pair<TrackSelection, Integer> addAudioGroupsAndSelect(@NonNull ModelSelection modelSelection, @NonNull List<FormatGroup> audioGroups, @NonNull TrackGroupArray trackGroups) {
        FixedTrackSelection selection = null;
        AudioTrack tmpAudioTrackIndexOverride = null;
        AudioTrack defaultAudioTrack = null;
        AudioTrack preferredAudioTrack = null;
        int filterReason = 0;

        List<AudioTrack> audioTracks = new LinkedList<>();
        for (FormatGroup formatGroup : audioGroups) {
            for (FormatWrapper formatWrapper : formatGroup.formatWrapperList) {
                AudioTrack audioTrack = new AudioTrack(-1L, formatWrapper.format);
                audioTrack.setOriginalGroupIndex(formatGroup.trackGroupIndex);
                audioTrack.setOriginalTrackIndex(formatWrapper.trackIndex);
                audioTrack.setDrm(getDrm(formatWrapper.format, 1));
                audioTracks.add(audioTrack);
            }
            filterReason |= formatGroup.filterReason;
        }

        int nTracks = audioTracks.size();
        // Model filters edit the list in place; a shorter list sets bit 0x400.
        for (PlayerModelFilter modelFilter : playerModelFilters) {
            modelFilter.onAudioTracks(audioTracks);
        }
        if (nTracks != audioTracks.size()) {
            filterReason |= 0x400;
        }

        for (AudioTrack audioTrack : audioTracks) {

            // When the index override names a track that was filtered out, the match stays null,
            // and the override branch below then selects no audio.
            if (audioTrackIndexOverride != null && audioTrackIndexOverride.trackGroupIndex == audioTrack.getOriginalGroupIndex() && audioTrackIndexOverride.trackIndex == audioTrack.getOriginalTrackIndex()) {
                // First check if there is any override set for the current track selection based on the track index
                tmpAudioTrackIndexOverride = audioTrack;
            }
            boolean defaultTrack = (audioTrack.getSelectionFlags() & C.SELECTION_FLAG_DEFAULT) != 0;
            // Example: preferred "EN" is normalized by Util.normalizeLanguageCode and compared to
            // the track language. If that fails, the plain lower-cased "en" is compared as a
            // second try.
            String formatLanguage = Util.normalizeLanguageCode(preferredAudioLanguage);
            boolean preferredTrack = formatLanguage != null && formatLanguage.equals(audioTrack.getLanguage());
            if (!preferredTrack) {
                // Compare with all lower case language
                if (preferredAudioLanguage != null) {
                    preferredTrack = preferredAudioLanguage.toLowerCase().equals(audioTrack.getLanguage());
                }
            }
            // Only the first default-flagged and the first preferred-language track are kept, in
            // model order.
            if (defaultAudioTrack == null && defaultTrack) {
                // First default track
                defaultAudioTrack = audioTrack;
            }
            if (preferredAudioTrack == null && preferredTrack) {
                // First preferred track
                preferredAudioTrack = audioTrack;
            }
            modelSelection.playerModel.addAudioTrack(audioTrack);
        }

        // Audio is selected unless it is disabled or a trickplay configuration is present with
        // keepAudioEnabled false.
        if (!(disableAudio || (trickplayConfiguration != null) && !trickplayConfiguration.keepAudioEnabled)) {
            if (!modelSelection.isAd) {
                if (audioTrackOverride != null) {
                    modelSelection.selectedAudioTrack = TrackMatch.getBestAudioTrackMatch(modelSelection.playerModel.getAudioTracks(), audioTrackOverride);
                } else if (audioTrackIndexOverride != null) {
                    modelSelection.selectedAudioTrack = tmpAudioTrackIndexOverride;
                } else if (preferredAudioTrack != null) {
                    modelSelection.selectedAudioTrack = preferredAudioTrack;
                } else if (defaultAudioTrack != null) {
                    modelSelection.selectedAudioTrack = defaultAudioTrack;
                } else if (modelSelection.playerModel.getAudioTracks().size() > 0) {
                    modelSelection.selectedAudioTrack = modelSelection.playerModel.getAudioTracks().get(0);
                }
            } else if (defaultAudioTrack != null) {
                modelSelection.selectedAudioTrack = defaultAudioTrack;
            } else {
                if (modelSelection.playerModel.getAudioTracks().size() > 0) {
                    modelSelection.selectedAudioTrack = modelSelection.playerModel.getAudioTracks().get(0);
                }
            }

            if (modelSelection.selectedAudioTrack != null) {
                // The selection uses the original group and track indices, which refer back into
                // trackGroups.
                selection = new FixedTrackSelection(trackGroups.get(modelSelection.selectedAudioTrack.getOriginalGroupIndex()), modelSelection.selectedAudioTrack.getOriginalTrackIndex(), C.SELECTION_REASON_MANUAL, null);
            }
        }

        return new Pair<>(selection, filterReason);
    }

    /**
     * Builds SubtitleTrack entries, filling URL and name from TextTrackMetadata. It runs the model
     * filters, then picks the track override, index override, preferred language, default or
     * forced track, or optionally the first track. The result is a fixed manual selection.
     */
    @NonNull
    private Pair<TrackSelection, Integer> addTextGroupsAndSelect(@NonNull ModelSelection modelSelection, @NonNull List<FormatGroup> textGroups, @NonNull TrackGroupArray trackGroups) {
        FixedTrackSelection selection = null;
        SubtitleTrack tmpTextTrackIndexOverride = null;
        SubtitleTrack defaultTextTrack = null;
        SubtitleTrack preferredTextTrack = null;
        int filterReason = 0;

        List<SubtitleTrack> textTracks = new ArrayList<>();
        for (FormatGroup formatGroup : textGroups) {
            for (FormatWrapper formatWrapper : formatGroup.formatWrapperList) {
                SubtitleTrack textTrack = new SubtitleTrack(formatWrapper.format);
                textTrack.setOriginalGroupIndex(formatGroup.trackGroupIndex);
                textTrack.setOriginalTrackIndex(formatWrapper.trackIndex);
                // Keeps the embedded track group index from the TrackGroup, alongside the original
                // indices.
                textTrack.setEmbeddedTrackGroupIndex(trackGroups.get(formatGroup.trackGroupIndex).embeddedTrackGroupIndex);

                // The first TextTrackMetadata entry marks the track as sideloaded, and
                // onSelectionActivated then leaves its URL alone.
                if (formatWrapper.format.metadata != null) {
                for (int i = 0; i < formatWrapper.format.metadata.length(); i++) {
                    Metadata.Entry track = formatWrapper.format.metadata.get(i);
                        if (track instanceof TextTrackMetadata) {
                            TextTrackMetadata textTrackMetadata = ((TextTrackMetadata) track);
                            if (textTrackMetadata.url != null) {
                                textTrack.setUrl(textTrackMetadata.url);
                            }
                            if (textTrackMetadata.name != null) {
                                textTrack.setName(textTrackMetadata.name);
                            }
                            textTrack.setSideloaded(true);
                            break;
                        }
                    }
                }
                textTracks.add(textTrack);
            }
            filterReason |= formatGroup.filterReason;
        }

        int nTracks = textTracks.size();
        for (PlayerModelFilter modelFilter : playerModelFilters) {
            modelFilter.onSubtitleTracks(textTracks);
        }
        if (nTracks != textTracks.size()) {
            filterReason |= 0x400;
        }

        for (SubtitleTrack textTrack : textTracks) {
            if (subtitleTrackIndexOverride != null && subtitleTrackIndexOverride.trackGroupIndex == textTrack.getOriginalGroupIndex() && subtitleTrackIndexOverride.trackIndex == textTrack.getOriginalTrackIndex()) {
                // First check if there is any override set for the current track selection based on the track index
                tmpTextTrackIndexOverride = textTrack;
            }
            Format format = textTrack.getFormat();
            boolean defaultTrack = (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
            String formatLanguage = Util.normalizeLanguageCode(preferredTextLanguage);
            boolean preferredTrack = formatLanguage != null && formatLanguage.equals(format.language);
            if (!preferredTrack) {
                // Compare with all lower case language
                if (preferredTextLanguage != null) {
                    preferredTrack = preferredTextLanguage.toLowerCase().equals(format.language);
                }
            }
            if (defaultTextTrack == null && defaultTrack) {
                // First default text
                defaultTextTrack = textTrack;
            }
            if (preferredTextTrack == null && preferredTrack) {
                // First preferred text
                preferredTextTrack = textTrack;
            }
            // The flags must equal SELECTION_FLAG_FORCED exactly. This also clears the
            // disableSubtitle field, which stays cleared for later selections until a subtitle
            // setter runs again.
            if (defaultTextTrack == null && format.selectionFlags == C.SELECTION_FLAG_FORCED) {
                // If there is a forced track and we don't have a default one we're selecting it
                // by default and re-enable subtitles
                disableSubtitle = false;
                defaultTextTrack = textTrack;
            }
            modelSelection.playerModel.addSubtitleTrack(textTrack);
        }

        if (!disableSubtitle) {
            if (!modelSelection.isAd) {
                if (subtitleTrackOverride != null) {
                    modelSelection.selectedSubtitleTrack = TrackMatch.getBestSubtitleTrackMatch(modelSelection.playerModel.getSubtitleTracks(), subtitleTrackOverride);
                } else if (subtitleTrackIndexOverride != null) {
                    modelSelection.selectedSubtitleTrack = tmpTextTrackIndexOverride;
                } else if (preferredTextTrack != null) {
                    modelSelection.selectedSubtitleTrack = preferredTextTrack;
                } else if (defaultTextTrack != null) {
                    modelSelection.selectedSubtitleTrack = defaultTextTrack;
                } else if (PlayerSDK.ENABLE_TEXT_WITH_NO_PREFERRED_LANGUAGE && modelSelection.playerModel.getSubtitleTracks().size() > 0) {
                    modelSelection.selectedSubtitleTrack = modelSelection.playerModel.getSubtitleTracks().get(0);
                }
            } else if (defaultTextTrack != null) {
                modelSelection.selectedSubtitleTrack = defaultTextTrack;
            } else if (modelSelection.playerModel.getSubtitleTracks().size() > 0) {
                modelSelection.selectedSubtitleTrack = modelSelection.playerModel.getSubtitleTracks().get(0);
            }

            if (modelSelection.selectedSubtitleTrack != null) {
                selection = new FixedTrackSelection(trackGroups.get(modelSelection.selectedSubtitleTrack.getOriginalGroupIndex()), modelSelection.selectedSubtitleTrack.getOriginalTrackIndex(), C.SELECTION_REASON_MANUAL, null);
            }
        }

        return new Pair<>(selection, filterReason);
    }

    /**
     * Selects only the first format of the first metadata or thumbnail group; other groups stay
     * unselected, and only the first group's filter reason is reported.
     */
    @NonNull
    private Pair<TrackSelection, Integer> addMetadataGroupsAndSelect(@NonNull ModelSelection modelSelection, @NonNull List<FormatGroup> metadataGroups, @NonNull TrackGroupArray trackGroups) {
        FixedTrackSelection selection = null;
        int filterReason = 0;
        if (metadataGroups.size() > 0) {
            FormatGroup selectedFormatGroup = metadataGroups.get(0);
            if (selectedFormatGroup.formatWrapperList.size() > 0) {
                FormatWrapper selectedFormatWrapper = selectedFormatGroup.formatWrapperList.get(0);
                selection = new FixedTrackSelection(trackGroups.get(selectedFormatGroup.trackGroupIndex), selectedFormatWrapper.trackIndex, C.SELECTION_REASON_MANUAL, null);
            }
            filterReason |= selectedFormatGroup.filterReason;
        }
        return new Pair<>(selection, filterReason);
    }

    /**
     * @param contentType 0 for video, 1 for audio
     */
    @Nullable
    private Drm getDrm(@NonNull Format format, int contentType) {
        // Without a DRM configuration no quality or track carries a Drm, so DRM never disables
        // anything.
        if (playerConfig == null || playerConfig.drmConfiguration == null) {
            return null;
        }

        // A format counts as protected when its DRM init data names a scheme type or holds any
        // scheme data.
        boolean protectedStream = format.drmInitData != null
                && (format.drmInitData.schemeType != null || format.drmInitData.schemeDataCount > 0);

        if (!protectedStream) {
            return null;
        }

        // contentType 1 resolves the audio DRM and 0 the main DRM; any other value yields null.
        if (contentType == 1) {
            return playerConfig.drmConfiguration.resolvedAudioDrm();
        }

        if (contentType == 0) {
            return playerConfig.drmConfiguration.resolvedDrm();
        }

        return null;
    }

    @Nullable
    @Override
    public RendererCapabilities.Listener getRendererCapabilitiesListener() {
        // Registers the selector itself, so ExoPlayer reports capability changes through
        // onRendererCapabilitiesChanged.
        return this;
    }

    @Override
    public void onRendererCapabilitiesChanged(@NonNull Renderer renderer) {
        maybeInvalidateForRendererCapabilitiesChange(renderer);
    }

    /**
     * Computes a selection for one media period. Track groups are bound to renderers, and each
     * renderer's groups go to the type-specific add method, which fills one shared ModelSelection.
     * Tunneling is decided across all renderers, per-renderer configurations are built, the
     * listener is told, and the ModelSelection rides along as the result's info.
     */
    @NonNull
    @Override
    public TrackSelectorResult selectTracks(RendererCapabilities[] rendererCapabilities, TrackGroupArray trackGroups, MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline, Object manifest) throws ExoPlaybackException {
        Log.d(TAG, "Select tracks");
        ModelSelection modelSelection = new ModelSelection();
        modelSelection.uid = mediaPeriodId.periodUid;
        modelSelection.isAd = mediaPeriodId.isAd();
        modelSelection.timeline = timeline;
        modelSelection.manifest = manifest;
        TrackSelection[] trackSelections = new TrackSelection[rendererCapabilities.length];

        Map<RendererCapabilities, List<FormatGroup>> trackGroupsByRendererCaps = bindSupportedGroupsToRenderers(rendererCapabilities, trackGroups, mediaPeriodId.isAd());
        int tunnelingAudioRendererIndex = -1;
        int tunnelingVideoRendererIndex = -1;
        // Tunneling starts as requested by PlayerConfig and is turned off by two tunnel-capable
        // renderers of one type, or by a missing audio renderer (unless video-only tunneling is
        // allowed). A missing video renderer or an API below 21 also turns it off.
        boolean tunnelingEnabled = playerConfig != null && playerConfig.enableTunneling;
        boolean tunnelingVideoOnly = playerConfig != null ? playerConfig.enableTunnelingWithoutAudio : false;

        for (int i = 0; i < rendererCapabilities.length; i++) {
            RendererCapabilities rendererCaps = rendererCapabilities[i];
            TrackSelection trackSelection = null;
            if (trackGroupsByRendererCaps.containsKey(rendererCaps)) {
                List<FormatGroup> formatGroups = trackGroupsByRendererCaps.get(rendererCaps);
                switch (rendererCaps.getTrackType()) {
                    case C.TRACK_TYPE_AUDIO:
                        Pair<TrackSelection, Integer> audioResult = addAudioGroupsAndSelect(modelSelection, formatGroups, trackGroups);
                        trackSelection = audioResult.first;
                        if (trackSelection != null)
                            modelSelection.audioSelectionReason = trackSelection.getSelectionReason();
                        // If more than one audio renderer supports tunneling, tunneling is disabled
                        if (playerConfig != null && playerConfig.enableTunneling && rendererSupportsTunneling(trackSelection, rendererCaps)) {
                            if (tunnelingAudioRendererIndex != -1) {
                                tunnelingEnabled = false;
                            } else {
                                tunnelingAudioRendererIndex = i;
                            }
                        }
                        // Fires only when the renderer had groups but the model ended with no
                        // audio tracks. It passes the accumulated bits, so the listener can tell
                        // why everything was removed.
                        if (eventListener != null && modelSelection.playerModel.getAudioTracks().size() == 0 && formatGroups.size() > 0) {
                            // There were tracks, but all were filtered out
                            eventListener.onUnsupportedContent(1, audioResult.second);
                        }
                        break;
                    case C.TRACK_TYPE_VIDEO:
                        Pair<VideoTrackSelection, Integer> videoResult = addVideoGroupsAndSelect(modelSelection, formatGroups, trackGroups);
                        modelSelection.videoSelection = videoResult.first;
                        trackSelection = videoResult.first;
                        // If more than one video renderer supports tunneling, tunneling is disabled
                        if (playerConfig != null && playerConfig.enableTunneling && rendererSupportsTunneling(trackSelection, rendererCaps)) {
                            if (tunnelingVideoRendererIndex != -1) {
                                tunnelingEnabled = false;
                            } else {
                                tunnelingVideoRendererIndex = i;
                            }
                        }
                        if (eventListener != null && modelSelection.playerModel.getVideoTracks().size() == 0 && formatGroups.size() > 0) {
                            // There were tracks, but all were filtered out
                            eventListener.onUnsupportedContent(0, videoResult.second);
                        }
                        break;
                    case C.TRACK_TYPE_TEXT:
                        Pair<TrackSelection, Integer> textResult = addTextGroupsAndSelect(modelSelection, formatGroups, trackGroups);
                        trackSelection = textResult.first;
                        if (trackSelection != null)
                            modelSelection.textSelectionReason = trackSelection.getSelectionReason();
                        if (eventListener != null && modelSelection.playerModel.getSubtitleTracks().size() == 0 && formatGroups.size() > 0) {
                            // There were tracks, but all were filtered out
                            eventListener.onUnsupportedContent(2, textResult.second);
                        }
                        break;
                    case C.TRACK_TYPE_METADATA:
                    case SdkConsts.TRACK_TYPE_THUMBNAIL:
                        Pair<TrackSelection, Integer> metadataResult = addMetadataGroupsAndSelect(modelSelection, formatGroups, trackGroups);
                        trackSelection = metadataResult.first;
                        break;
                }
            } else {
                Log.i(TAG, "No tracks found for renderer: " + TrackTypeUtils.getExoTrackTypeString(rendererCaps.getTrackType()));
            }
            // A null selection leaves the renderer disabled through enabledTrackSelectionMask
            // below.
            if (trackSelection == null)
                Log.d(TAG, "No track selection created for renderer: " + TrackTypeUtils.getExoTrackTypeString(rendererCaps.getTrackType()));
            else if (rendererCaps.getTrackType() == C.TRACK_TYPE_TEXT) {
                Log.w(TAG, "The playback will not be blocked whilst the subtitles are loading");
            }
            trackSelections[i] = trackSelection;
        }

        // Enable tunneling only if we have selected an audio AND a video codec (configurable on audio)
        tunnelingEnabled = tunnelingEnabled && (tunnelingAudioRendererIndex != -1 || tunnelingVideoOnly) && tunnelingVideoRendererIndex != -1;

        TrackSelectionArray trackSelectionArray = new TrackSelectionArray(trackSelections);
        RendererConfiguration[] rendererConfigurations = new RendererConfiguration[rendererCapabilities.length];
        boolean[] enabledTrackSelectionMask = new boolean[rendererCapabilities.length];

        // The session id is created once and reused, so later selections configure the tunneled
        // renderers with the same id.
        if (tunnelingEnabled && Build.VERSION.SDK_INT >= 21) {
            if (tunnelingAudioSessionId == C.AUDIO_SESSION_ID_UNSET) {
                tunnelingAudioSessionId = C.generateAudioSessionIdV21(PlayerSDK.getContext());
            }
        } else if (tunnelingEnabled) {
            Log.w(TAG, "Tunneling is only supported on API >= 21!");
            tunnelingEnabled = false;
        }

        //
        // Firing an event if tunneling is requested
        //
        if (playerConfig != null && playerConfig.enableTunneling) {
            Log.i(TAG, "Enabled tunneling support: " + tunnelingEnabled + ", video renderer " + (tunnelingVideoRendererIndex != C.INDEX_UNSET ? "found" : "not found") + ", audio renderer " + (tunnelingAudioRendererIndex != C.INDEX_UNSET ? "found" : "not found"));
            if (!tunnelingEnabled && eventListener != null) {
                // Example: with two tunnel-capable video renderers on API 21 or later, none of
                // these branches matches and the reason passed stays null.
                TunnelingException.Reason reason = null;
                if (Build.VERSION.SDK_INT < 21) {
                    reason = TunnelingException.Reason.API_MISMATCH;
                } else if (tunnelingVideoRendererIndex == C.INDEX_UNSET) {
                    reason = TunnelingException.Reason.NO_VIDEO_CODEC;
                } else if (tunnelingAudioRendererIndex == C.INDEX_UNSET && !tunnelingVideoOnly) {
                    reason = TunnelingException.Reason.NO_AUDIO_CODEC;
                }
                eventListener.onTunnelingError(TunnelingException.create(reason, "Tunneling is disabled"));
            }
        }

        // Only the two chosen tunneling renderers get the audio session id; every other enabled
        // renderer gets the default configuration.
        for (int i = 0; i < rendererCapabilities.length; i++) {
            enabledTrackSelectionMask[i] = trackSelections[i] != null;
            if (!enabledTrackSelectionMask[i]) {
                rendererConfigurations[i] = null;
            } else if (tunnelingEnabled && (i == tunnelingAudioRendererIndex || i == tunnelingVideoRendererIndex)) {
                Log.d(TAG, "Enable tunneling for renderer " + i);
                rendererConfigurations[i] = new RendererConfiguration(tunnelingAudioSessionId);
            } else {
                rendererConfigurations[i] = RendererConfiguration.DEFAULT;
            }
        }
        if (eventListener != null) {
            eventListener.onTrackSelection(modelSelection);
        }
        // The group array and mask are handed in, but only the configurations, selections and
        // model reach TrackSelectorResult.
        return new ForceSwitchTrackSelectorResult(trackGroups, enabledTrackSelectionMask, trackSelectionArray, modelSelection, rendererConfigurations);
    }

    /**
     * Tunneling counts as supported only when every format in the selection reports bit 0x20. A
     * null selection or any exception means no support.
     */
    private static boolean rendererSupportsTunneling(@Nullable TrackSelection selection, RendererCapabilities capabilities) {
        if (selection == null) {
            return false;
        }
        for (int i = 0; i < selection.length(); i++) {
            try {
                int trackFormatSupport = capabilities.supportsFormat(selection.getFormat(i));
                // 0x20: tunneling supported
                if ((trackFormatSupport & 0x20) != 0x20) {
                    return false;
                }
            } catch (ExoPlaybackException e) {
                Log.e(TAG, "Unable to determine tunneling support: " + e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs when ExoPlayer starts using a selection. It makes the selection's model the active one
     * and fills in subtitle URLs, DASH descriptors and thumbnails, the video format and DRM key
     * status. Then it notifies the listener, and only after activation reports changed key
     * statuses. Finally it hands the adaptive video selection to the drop control.
     */
    @Override
    public synchronized void onSelectionActivated(Object info) {
        if (info instanceof ModelSelection) {
            Log.d(TAG, "Selection is activated");
            ModelSelection activatedModelLocal = (ModelSelection) info;
            activatedModel = activatedModelLocal;

            // First we load all missing path url for subtitles track
            for (SubtitleTrack track : activatedModelLocal.playerModel.getSubtitleTracks()) {
                // Sideloaded tracks already carry their URL from metadata; the others are resolved
                // from the manifest.
                if (!track.getSideloaded()) {
                    track.setUrl(getSubtitlesUrl(
                            activatedModelLocal.manifest,
                            track.getFormat(),
                            track.getOriginalGroupIndex(),
                            track.getOriginalTrackIndex()));
                }
            }

            extractDashMetadata(activatedModelLocal);

            // The downstream format may belong to a previous selection; without a selected video
            // track the model gets no format.
            if (activatedModelLocal.selectedVideoTrack != null) {
                activatedModelLocal.playerModel.setVideoFormat(downstreamVideoFormat);
            } else {
                activatedModelLocal.playerModel.setVideoFormat(null);
            }

            List<VideoTrackQuality> updated = maybeUpdateModelWithVideoDrmStatus(activatedModelLocal.playerModel, inputVideoFormat);
            // Only in this method the model is active and we can start interacting with ExoPlayer
            if (eventListener != null)
                eventListener.onTrackSelectionActivated(activatedModelLocal);

            // We won't fire an update event before activation
            if (updated != null) {
                Log.d(TAG, "Model is updated with DRM keys");
                if (eventListener != null) {
                    eventListener.onVideoKeyStatusChanged(updated);
                }
            }
            videoFrameDropControl.onVideoSelectionChanged(activatedModelLocal.videoSelection);
        }
    }

    /**
     * Updates the format that the next activation copies into the model, and restarts drop
     * counting for that format.
     */
    synchronized void onDownstreamVideoFormatChanged(@Nullable Format format) {
        downstreamVideoFormat = format;
        videoFrameDropControl.onVideoFormatChange(downstreamVideoFormat);
    }

    /**
     * The key status lookup depends on the input format whose id matches a quality, so a new input
     * format can change statuses of the active model.
     */
    synchronized void onInputVideoFormatChanged(@Nullable Format format) {
        inputVideoFormat = format;
        if (activatedModel != null) {
            // Only update if activated
            List<VideoTrackQuality> updated = maybeUpdateModelWithVideoDrmStatus(activatedModel.playerModel, inputVideoFormat);

            // If key statuses changed notify the listener
            if (updated != null) {
                Log.d(TAG, "Model is updated with DRM keys");
                if (eventListener != null) {
                    eventListener.onVideoKeyStatusChanged(updated);
                }
            }
        }
    }

    /**
     * Returns null for results that were not produced by this selector's selectTracks.
     */
    @Nullable
    public ModelSelection createModel(@NonNull TrackSelectorResult result) {
        return result.info instanceof ModelSelection ? (ModelSelection) result.info : null;
    }

    /**
     * Re-queries every quality's key status and stores the new value. The return is the list of
     * changed qualities, or null when nothing changed, which callers use to skip the change event.
     * Statuses are compared by reference.
     */
    @Nullable
    private List<VideoTrackQuality> maybeUpdateModelWithVideoDrmStatus(@NonNull PlayerModel playerModel, @Nullable Format inputVideoFormat) {
        List<VideoTrackQuality> updateResult = null;
        for (VideoTrack track : playerModel.getVideoTracks()) {
            for (VideoTrackQuality quality : track.getQualities()) {
                KeyStatus current = quality.getDrmKeyStatus();
                KeyStatus newStatus = quality.getDrm() != null && playerInfoProvider != null ? playerInfoProvider.getDrmKeyStatus(quality, inputVideoFormat != null && inputVideoFormat.id != null && inputVideoFormat.id.equals(quality.getId()) ? inputVideoFormat : null) : null;
                if (current != newStatus) {
                    Log.d(TAG, "Video track with id = " + quality.getId() + ", key updated to " + newStatus);
                    quality.setDrmKeyStatus(newStatus);
                    if (updateResult == null) {
                        updateResult = new ArrayList<>();
                    }
                    updateResult.add(quality);
                }
            }
        }
        return updateResult;
    }

    /**
     * Invalidates only when PlayerSDK.ENABLE_INVALIDATE_SELECTION_ON_RENDERER_CAPS_CHANGED is set.
     */
    private void maybeInvalidateForRendererCapabilitiesChange(Renderer renderer) {
        if (PlayerSDK.ENABLE_INVALIDATE_SELECTION_ON_RENDERER_CAPS_CHANGED) {
            invalidateForRendererCapabilitiesChange(renderer);
        }
    }
    
    /**
     * For DASH manifests it refreshes thumbnail tracks from every period. When the provider
     * reports a period index inside the manifest, it copies that period's adaptation-set
     * descriptors onto the video, audio and subtitle tracks.
     */
    private void extractDashMetadata(ModelSelection modelSelection) {
        if (modelSelection.manifest instanceof DashManifest) {
            DashManifest dashManifest = ((DashManifest) modelSelection.manifest);
            extractDashThumbnails(dashManifest, modelSelection.timeline, modelSelection.playerModel);
            int periodIndex = playerInfoProvider != null ? playerInfoProvider.getCurrentPeriodIndexInCurrentWindow() : C.INDEX_UNSET;

            if (periodIndex != C.INDEX_UNSET && periodIndex >= 0 && periodIndex < dashManifest.getPeriodCount()) {
                Period period = dashManifest.getPeriod(periodIndex);
                setTrackDescriptors(period, modelSelection.playerModel.getVideoTracks());
                setTrackDescriptors(period,modelSelection.playerModel.getAudioTracks());
                setTrackDescriptors(period, modelSelection.playerModel.getSubtitleTracks());
            }
        }
    }

    /**
     * Builds a ThumbnailDataTrack from the first representation of each image adaptation set
     * across all periods. It fills in the period start relative to period 0, the period duration
     * (taken from the timeline when the manifest has none) and the starting segment number. Only
     * multi-segment representations with a parsable tile property are added.
     */
    public static void extractDashThumbnails(DashManifest dashManifest, Timeline timeline, PlayerModel playerModel) {
        List<ThumbnailDataTrack> thumbnailTracks = new LinkedList<>();
        int periodCount = dashManifest.getPeriodCount();
        // Period start times are made relative to the first period, so the first period starts at
        // 0.
        long firstPeriodStart = dashManifest.getPeriod(0).startMs;

        for (int pi = 0; pi < periodCount; pi++) {
            Period period = dashManifest.getPeriod(pi);

            for (AdaptationSet adaptationSet : period.adaptationSets) {
                if (adaptationSet.representations.isEmpty()) {
                    continue;
                }
                Representation representation = adaptationSet.representations.get(0); // there may be more than one but we don't use them
                if (MimeTypes.isImage(representation.format.containerMimeType)) {
                    // Image adaptation sets carry the thumbnails
                    ThumbnailDataTrack thumbnailDataTrack = new ThumbnailDataTrack(representation.format);
                    thumbnailDataTrack.setSideloaded(false);
                    thumbnailDataTrack.setPeriodStartMs(period.startMs - firstPeriodStart);
                    long periodDurationUs = dashManifest.getPeriodDurationUs(pi);
                    long windowOffsetToPeriodUs = C.TIME_UNSET;
                    Timeline.Window window = new Timeline.Window();
                    // Walks windows until both values are known. The window offset comes from the
                    // first window, while the duration comes from the first window that spans this
                    // period.
                    for (int wi = 0; wi < timeline.getWindowCount(); wi++) {
                        timeline.getWindow(wi, window);
                        if (periodDurationUs == C.TIME_UNSET) {
                            // Check if the current period belongs to the current window as well
                            if (pi >= window.firstPeriodIndex && pi <= window.lastPeriodIndex) {
                                periodDurationUs = window.durationUs;
                            }
                        }
                        if (windowOffsetToPeriodUs == C.TIME_UNSET) {
                            windowOffsetToPeriodUs = window.positionInFirstPeriodUs;
                        }
                        if (windowOffsetToPeriodUs != C.TIME_UNSET && periodDurationUs != C.TIME_UNSET) {
                            break;
                        }
                    }
                    thumbnailDataTrack.setPeriodDurationUs(periodDurationUs);
                    if (representation instanceof Representation.MultiSegmentRepresentation) {
                        Representation.MultiSegmentRepresentation msr = (Representation.MultiSegmentRepresentation) representation;
                        long firstSegmentNum = msr.getFirstSegmentNum();

                        // Number of segments between the period start and the window start
                        long index = 0;

                        // Example: the window starts 30 s into the period and segments last 10 s,
                        // so index is 3 and the thumbnails start at the first segment number plus
                        // 3, subject to the bounds check below.
                        if (windowOffsetToPeriodUs > 0) {
                            long segmentDuration = msr.getDurationUs(firstSegmentNum, periodDurationUs);
                            if (segmentDuration > 0) {
                                index = windowOffsetToPeriodUs / segmentDuration;
                            }
                        }

                        long min = msr.getMinSegmentIndex();
                        long max = msr.getMaxSegmentIndex();

                        // The offset is used only when it is positive and the segment number it
                        // gives lies within the min and max segment numbers, where -1 skips that
                        // bound. Otherwise thumbnails start at the first segment.
                        if (index > 0 && (min == -1L || firstSegmentNum + index >= min) && (max == -1L || firstSegmentNum + index < max)) {
                            thumbnailDataTrack.setStartSegmentNumber(firstSegmentNum + index);
                        } else {
                            // Out of range, start at the first segment
                            thumbnailDataTrack.setStartSegmentNumber(firstSegmentNum);
                        }

                        thumbnailDataTrack.setRepresentation(msr);
                        boolean parsedProperty = false;
                        boolean thumbnailPropFound = false;
                        // Only the first property whose scheme ends in "thumbnail_tile" is read,
                        // compared in lower case.
                        for (Descriptor pair : representation.essentialProperties) {
                            if (!pair.schemeIdUri.toLowerCase().endsWith("thumbnail_tile")) {
                                // This is not the attribute providing the information for the thumbnail files
                                continue;
                            }
                            thumbnailPropFound = true;
                            // A value such as "10x5" sets a 10 by 5 grid. Any other shape, or
                            // non-numeric parts, leaves parsedProperty false and drops the track.
                            String[] dims = pair.value.split("x");

                            if (dims.length == 2) {
                                try {
                                    thumbnailDataTrack.setGridWidth(Integer.parseInt(dims[0]));
                                    thumbnailDataTrack.setGridHeight(Integer.parseInt(dims[1]));
                                    parsedProperty = true;
                                } catch (NumberFormatException e) {
                                    // Nothing to do
                                }
                            }
                            break; // Only one thing is looked for
                        }

                        if (!thumbnailPropFound) {
                            Log.w(TAG, "Could not find a 'thumbnail_tile' EssentialProperty.");
                            continue;
                        }
                        if (!parsedProperty) {
                            Log.w(TAG, "Invalid number format in Thumbnails EssentialProperty.");
                            continue;
                        }

                        thumbnailTracks.add(thumbnailDataTrack);
                    }
                }
            }
        }
        // The model receives the full list on every call, empty when no thumbnails qualify.
        playerModel.updateEmbeddedThumbnailTracks(thumbnailTracks);
    }

    /**
     * Sets the specified Period descriptors to the underlying tracks.
     */
    static void setTrackDescriptors(Period period, List<? extends Track> tracks) {
        // Each track takes the descriptors of the adaptation set at its original group index,
        // tagged with type codes 0 to 6 by source list. Tracks whose index is outside the period's
        // sets, such as offset trick play indices like 10003, keep their previous descriptors.
        for (Track track : tracks) {
            int groupIndex = track.getOriginalGroupIndex();
            if (period.adaptationSets.size() > groupIndex) {
                AdaptationSet adaptationSet = period.adaptationSets.get(groupIndex);
                List<DashDescriptor> descriptors = new ArrayList<>();
                if (adaptationSet != null) {
                    mapDescriptors(descriptors, adaptationSet.roleDescriptors, 0);
                    mapDescriptors(descriptors, adaptationSet.accessibilityDescriptors, 3);

                    mapDescriptors(descriptors, adaptationSet.essentialProperties, 1);
                    mapDescriptors(descriptors, adaptationSet.supplementalProperties, 2);

                    mapDescriptors(descriptors, adaptationSet.viewpointDescriptors, 4);
                    mapDescriptors(descriptors, adaptationSet.ratingDescriptors, 5);

                    mapDescriptors(descriptors, adaptationSet.inbandEventStreams, 6);
                }
                track.setDescriptors(descriptors);
            }
        }
    }

    /**
     * Collects the asset identifier (type 7) and the period's essential (1) and supplemental (2)
     * properties. A null period yields an empty list.
     */
    static List<DashDescriptor> getPeriodDescriptors(Period period) {
        List<DashDescriptor> descriptors = new ArrayList<>();
        if (period != null) {
            if (period.assetIdentifier != null) {
                // Wraps the single asset identifier in a list so it can share mapDescriptors.
                mapDescriptors(descriptors, new ArrayList<Descriptor>() {{
                    add(period.assetIdentifier);
                }}, 7);
            }
            mapDescriptors(descriptors, period.essentialProperties, 1);
            mapDescriptors(descriptors, period.supplementalProperties, 2);
        }
        return descriptors;
    }

    /**
     * Appends, so one result list can hold descriptors from several sources in call order.
     */
    private static void mapDescriptors(@NonNull List<DashDescriptor> result, @NonNull List<Descriptor> list, int type) {
        for (Descriptor descriptor : list) {
            result.add(new DashDescriptor(type, descriptor.schemeIdUri, descriptor.value, descriptor.id));
        }
    }

    /**
     * Resolves a subtitle URL from the manifest type. DASH uses the first base URL of the matching
     * representation in the current period. HLS finds the subtitle rendition whose format equals
     * the track's. SmoothStreaming builds the request URI of the group's stream element. Any other
     * manifest yields null.
     */
    @Nullable
    private String getSubtitlesUrl(@Nullable Object manifest, @Nullable Format format, int groupIndex, int trackIndex) {
        String result = null;
        if (manifest instanceof DashManifest) {
            if (playerInfoProvider != null) {
                int periodIndex = playerInfoProvider.getCurrentPeriodIndexInCurrentWindow();
                if (periodIndex != C.INDEX_UNSET && groupIndex >= 0 && trackIndex >= 0) {
                    DashManifest dash = (DashManifest) manifest;
                    if (periodIndex >= 0 && periodIndex < dash.getPeriodCount()) {
                        List<AdaptationSet> adaptationSetList = dash.getPeriod(periodIndex).adaptationSets;
                        if (groupIndex < adaptationSetList.size()) {
                            AdaptationSet adaptationSet = adaptationSetList.get(groupIndex);
                            // The track index is used directly as the representation index, on the
                            // assumption that both follow the manifest order.
                            Representation representation = adaptationSet.representations.get(trackIndex);
                            result = representation.baseUrls.get(0);
                        }
                    }
                }
            }
        } else if (manifest instanceof HlsManifest) {
            HlsManifest hls = (HlsManifest) manifest;
            for (HlsMasterPlaylist.Rendition text : hls.masterPlaylist.subtitles) {
                if (text.format.equals(format)) {
                    if (text.url != null && text.url.isAbsolute()) {
                        // The subtitle has its own absolute url
                        result = text.url.toString();
                    } else {
                        // The subtitle url is a relative url and needs to be completed with the path
                        String baseUri = hls.masterPlaylist.baseUri;
                        // Example: base "a/b/master.m3u8" and relative "subs/en.m3u8" give
                        // "a/b/subs/en.m3u8", since everything after the last slash is cut off.
                        baseUri = baseUri.substring(0, baseUri.lastIndexOf("/"));
                        result = baseUri + "/" + text.url;
                    }
                    break;
                }
            }
        } else if (manifest instanceof SsManifest) {
            SsManifest ss = (SsManifest) manifest;
            if (ss.streamElements != null && groupIndex >= 0 && groupIndex < ss.streamElements.length) {
                SsManifest.StreamElement streamElement = ss.streamElements[groupIndex];
                // Uses the track index and chunk 0 of the stream element.
                result = streamElement.buildRequestUri(trackIndex, 0).toString();
            }
        }
        return result;
    }

    /**
     * Weighted sum of four parts: hardware versus software implementation, the provider's track
     * type weight, the codec family weight (H.264, H.265 or other, each split by hardware) and the
     * pixel count relative to UHD. Each part is scaled by its PlayerSDK preference weight.
     */
    private float getRenditionScore(@NonNull Format format, int trackType, boolean isHardware) {

        float trackTypeScore = PlayerSDK.TRACK_TYPE_PROVIDER.getTrackTypeWeight(trackType);
        // An unknown pixel count contributes 0 rather than failing.
        float nPixelScore = format.getPixelCount() != Format.NO_VALUE ? 1.0f * format.getPixelCount() / MAX_PIXEL_COUNT : 0;

        float codecMimeScore;
        // The codec family comes from the format's codecs string, not its sample MIME type.
        String mimeType = MimeTypes.getVideoMediaMimeType(format.codecs);
        if (MimeTypes.VIDEO_H264.equals(mimeType)) {
            codecMimeScore = isHardware ? PlayerSDK.CODEC_WEIGHT_MIME_H264_HW : PlayerSDK.CODEC_WEIGHT_MIME_H264_SW;
        } else if (MimeTypes.VIDEO_H265.equals(mimeType)) {
            codecMimeScore = isHardware ? PlayerSDK.CODEC_WEIGHT_MIME_H265_HW : PlayerSDK.CODEC_WEIGHT_MIME_H265_SW;
        } else {
            codecMimeScore = PlayerSDK.CODEC_WEIGHT_MIME_OTHER;
        }

        float codecImplScore = isHardware ? PlayerSDK.CODEC_WEIGHT_IMPL_HW : PlayerSDK.CODEC_WEIGHT_IMPL_SW;

        return codecImplScore * PlayerSDK.PREFERENCE_CODEC_IMPL
                + trackTypeScore * PlayerSDK.PREFERENCE_TRACK_TYPE
                + codecMimeScore * PlayerSDK.PREFERENCE_CODEC_MIME
                + nPixelScore * PlayerSDK.PREFERENCE_PIXEL_COUNT;
    }

    @Nullable
    private Set<Integer> createSet(@Nullable int[] set) {
        // Null input yields null, which callers treat as no restriction; duplicates collapse.
        Set<Integer> result = null;
        if (set != null) {
            result = new HashSet<>();
            for (int x : set) {
                result.add(x);
            }
        }
        return result;
    }

    @Nullable
    private <T> Set<T> createSet(@Nullable List<T> list) {
        Set<T> result = null;
        if (list != null) {
            result = new HashSet<>();
            for (T x : list) {
                result.add(x);
            }
        }
        return result;
    }

    @NonNull
    private int[] toIntArray(@NonNull List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Groups overrides by track group. For example, (0,1), (0,3) and (2,0) become {0: {1, 3}, 2:
     * {0}}. Null yields null, meaning no restriction.
     */
    @Nullable
    private Map<Integer, Set<Integer>> createMap(@Nullable List<TrackIndexOverride> overrides) {
        Map<Integer, Set<Integer>> result = null;
        if (overrides != null) {
            result = new HashMap<>();
            for (TrackIndexOverride o : overrides) {
                if (!result.containsKey(o.trackGroupIndex)) {
                    result.put(o.trackGroupIndex, new HashSet<>());
                }
                result.get(o.trackGroupIndex).add(o.trackIndex);
            }
        }
        return result;
    }

    /**
     * An index is blocked only when an allow-list exists and lacks it.
     */
    private boolean isIndexBlacklisted(@Nullable Set<Integer> preselected, int index) {
        return preselected != null && !preselected.contains(index);
    }

    /**
     * The reason is used as a format string for params before being embedded. Bitrate is shown in
     * kbps, so 2500000 prints as 2500.
     */
    @Nullable
    private static String getRemovalMessage(@NonNull String type, @NonNull Format format, String reason, Object... params) {
        String info = String.format(reason, params);
        return StringUtils.format(Locale.ENGLISH, "Removed %s representation: %dx%d@%d kbps Framerate: %.2f [%s]",
                type, format.width, format.height, format.bitrate / 1000, format.frameRate, info);
    }

    /**
     * Maps ExoPlayer track types to the media type codes passed to onNoRendererFound.
     */
    private static int getMediaType(int rendererType) {
        switch (rendererType) {
            case C.TRACK_TYPE_VIDEO :
                return 0;
            case C.TRACK_TYPE_AUDIO :
                return 1;
            case C.TRACK_TYPE_TEXT :
                return 2;
            default:
                return 3;
        }
    }

    /**
     * A TrackSelectorResult that can declare an otherwise equivalent video selection as changed,
     * so ExoPlayer re-applies it.
     */
    private static final class ForceSwitchTrackSelectorResult extends TrackSelectorResult {

        public ForceSwitchTrackSelectorResult(TrackGroupArray groups, boolean[] renderersEnabled, TrackSelectionArray selections, Object info, RendererConfiguration[] rendererConfigurations) {
            super(rendererConfigurations, selections.getAll(), info);
        }

        /**
         * When the base check finds the selections equivalent and the new one is a
         * VideoTrackSelection, that selection decides from the previous format and reason. When
         * resetTrackOnManualSelection returns true, the renderer is reported as changed.
         */
        @Override
        public boolean isEquivalent(TrackSelectorResult other, int rendererIndex) {
            boolean soFarSoGood = super.isEquivalent(other, rendererIndex);
            if (soFarSoGood && other != null) {
                TrackSelection newSelection = selections.get(rendererIndex);
                if (newSelection instanceof VideoTrackSelection) {
                    VideoTrackSelection vs = (VideoTrackSelection) newSelection;
                    TrackSelection previousSelection = other.selections.get(rendererIndex);
                    Format previousFormat = previousSelection == null ? null : previousSelection.getSelectedFormat();
                    int previouseSelectionReason = previousSelection == null ? C.SELECTION_REASON_UNKNOWN : previousSelection.getSelectionReason();
                    return !vs.resetTrackOnManualSelection(previousFormat, previouseSelectionReason);
                }
            }
            return soFarSoGood;
        }
    }
}
