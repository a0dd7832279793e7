/*
 * Adapts a player controller to an analytics player-adapter base class so that the analytics
 * session can read playback metrics and receive lifecycle events. Inner listeners attached to the
 * controller cache bitrate, codec, throughput, dropped-frame and last-URI values in adapter
 * fields. The getters prefer those cached or live controller values and fall back to the base
 * class defaults. Player state changes and position updates are turned into start, join, buffer,
 * seek, pause, resume and stop events. A Finished state fires stop and then clears the cached
 * metrics for the next content.
 */
package com.branovex.sdk.youbora;

import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.AbstractVideoRendererListener;
import com.branovex.android.player.FormatChangeListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.branovex.utils.StringUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;
import com.npaw.analytics.video.VideoAdapter;
import com.npaw.analytics.video.VideoOptions;
import com.npaw.analytics.video.player.PlayerAdapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class BranovexAdapter extends PlayerAdapter<PlayerController> {
    private static final String TAG = "BranovexAdapter";

    /**
     * Selects which content field of the video options maybeSetContentValue writes, so the audio
     * and subtitle callbacks can share one compare-and-set path.
     */
    static private enum OptionsKey {
        ContentLanguage,
        ContentSubtitles,
    }

    /**
     * When false, warning-severity errors from onError are logged but never forwarded to the
     * analytics session.
     */
    private final boolean reportWarnings;
    /**
     * Each listener field doubles as a registered flag: non-null means it is attached to the
     * controller, and registerListeners and unregisterListeners test it to avoid double adds and
     * removes.
     */
    private PlayerListener playerListener;
    private TrackSelectionListener trackSelectionListener;
    private VideoRendererListener videoRendererListener;
    private StreamListener streamListener;

    /**
     * These caches are written by the listener callbacks and read by the getters; null or
     * non-positive values make the getters use the base class value instead.
     */
    private Long currentVideoBitrate;
    private Long currentAudioBitrate;
    private Long currentThroughputBps;
    /**
     * Summed across every onDroppedFrames callback until reset sets it back to zero.
     */
    private int droppedFrames;
    private String currentVideoCodec;
    private String currentAudioCodec;
    /**
     * URI of the most recent media or initialization segment load, handed to the analytics parser
     * instead of the manifest path once known.
     */
    private String lastMediaUri;

    public BranovexAdapter(@NonNull PlayerController player, boolean reportWarnings) {
        super(player);
        this.reportWarnings = reportWarnings;
        // reset seeds the cached fields before the listeners are attached, so no callback can run
        // against uninitialised state.
        reset();
        registerListeners();
    }

    @Override
    public void registerListeners() {
        super.registerListeners();
        PlayerController controller = getPlayer();
        if (controller != null) {
            // The same StreamListener instance is registered both for streaming events and for
            // format changes, so one object updates both throughput and bitrate/codec fields.
            if (streamListener == null) {
                streamListener = new StreamListener();
                controller.addStreamingEventListener(streamListener);
                controller.addFormatChangeListener(streamListener);
            }
            if (playerListener == null) {
                playerListener = new PlayerListener();
                controller.addPlayerListener(playerListener);
            }
            if (videoRendererListener == null) {
                videoRendererListener = new VideoRendererListener();
                controller.addVideoRendererListener(videoRendererListener);
            }
            if (trackSelectionListener == null) {
                trackSelectionListener = new TrackSelectionListener();
                controller.addTrackSelectionListener(trackSelectionListener);
            }
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        // Each listener is detached and its field is cleared, so a later registerListeners call
        // creates and attaches a fresh one.
        if (getPlayer() != null) {
            if (streamListener != null) {
                getPlayer().removeStreamingEventListener(streamListener);
                getPlayer().removeFormatChangeListener(streamListener);
                streamListener = null;
            }
            if (playerListener != null) {
                getPlayer().removePlayerListener(playerListener);
                playerListener = null;
            }
            if (videoRendererListener != null) {
                getPlayer().removeVideoRendererListener(videoRendererListener);
                videoRendererListener = null;
            }
            if (trackSelectionListener != null) {
                getPlayer().removeTrackSelectionListener(trackSelectionListener);
                trackSelectionListener = null;
            }
        }
    }

    @Override
    public Long getBitrate() {
        // First try to return the detected bitrate
        if (currentVideoBitrate != null && currentVideoBitrate > 0) {
            return currentVideoBitrate;
        } else if (currentAudioBitrate != null && currentAudioBitrate > 0) {
            return currentAudioBitrate;
        }
        // now return super
        return super.getBitrate();
    }

    @Override
    public Double getDuration() {
        if (getPlayer() != null) {
            Boolean live = isLive();
            // Live content reports a duration of -1 regardless of what the controller returns.
            if (live != null && live) {
                return -1d;
            }
            long positionUs = getPlayer().getDuration();
            if (positionUs >= 0) {
                // Microseconds are converted to whole seconds by truncation, e.g. 125,900,000 µs
                // gives 125.0; a negative controller duration skips this and uses the base value.
                return (double) TimeUnit.SECONDS.convert(positionUs, TimeUnit.MICROSECONDS);
            }
        }
        return super.getDuration();
    }

    @Override
    public String getResource() {
        if (getPlayer() != null) {
            // A null path from the controller leaves the resource to the base class.
            String resource = getPlayer().getPath();
            if (resource != null) {
                return resource;
            }
        }
        return super.getResource();
    }

    @Override
    public Double getPlayhead() {
        PlayerController player = getPlayer();
        if (player != null && !getPlayer().isLive()) {
            // The position is in microseconds and is truncated to whole seconds, e.g. 61,999,999
            // µs reports 61.0; live streams skip this and use the base playhead.
            return (double) TimeUnit.SECONDS.convert(player.getPosition(), TimeUnit.MICROSECONDS);
        }
        return super.getPlayhead();
    }

    @Nullable
    @Override
    /**
     * Whether the current content is live streaming or not
     * @return true if live, otherwise the player's or the default value
     */
    public Boolean isLive() {
        // Returns the controller's live flag whenever a player exists, so the base value is used
        // only without a player.
        if (getPlayer() != null) {
            return getPlayer().isLive();
        }
        return super.isLive();
    }

    public String getPlayerVersion() {
        // Fixed player version string, also embedded in getAdapterVersion.
        return "4.4.5";
    }

    @Override
    public Long getThroughput() {
        // First try to return the detected throughput
        if (currentThroughputBps != null && currentThroughputBps > 0) {
            return currentThroughputBps;
        }
        // now return super
        return super.getThroughput();
    }

    @Override
    public String getRendition() {
        if (getPlayer() != null) {
            VideoTrackQuality videoQuality = getPlayer().getVideoQuality();
            if (videoQuality != null) {
                // Uses the currently selected quality's width, height and bitrate; with no
                // selected quality the base rendition is reported.
                return YouboraPlugin.buildRenditionString(videoQuality.getWidth(), videoQuality.getHeight(), videoQuality.getBitrate());
            }
        }
        return super.getRendition();
    }

    @Override
    public Double getFramesPerSecond() {
        if (getPlayer() != null) {
            VideoTrackQuality videoQuality = getPlayer().getVideoQuality();
            if (videoQuality != null) {
                // Format.NO_VALUE marks an unknown frame rate, which falls through to the base
                // value rather than being reported as a number.
                if (videoQuality.getFrameRate() != Format.NO_VALUE) {
                    return (double) videoQuality.getFrameRate();
                }
            }
        }
        return super.getFramesPerSecond();
    }

    public Double getPlayRate() {
        if (getPlayer() != null) {
            // Forward speed
            if (getPlayer().getPlayerState() == PlayerController.State.Pausing) {
                return 0.0;
            }
            return (double) getPlayer().getSpeed();
        }
        return super.getPlayRate();
    }

    public Integer getDroppedFrames() {
        // Zero accumulated drops are not reported as 0; the base value is returned instead.
        if (droppedFrames > 0) {
            return droppedFrames;
        }
        return super.getDroppedFrames();
    }

    @Override
    public String getUrlToParse() {
        // Until a media load has recorded a URI, the base class chooses the URL to parse.
        if (lastMediaUri == null) {
            return super.getUrlToParse();
        }
        return lastMediaUri;
    }

    public Double getLatency() {
        if (getPlayer() != null) {
            // Normalize to ms
            long liveEdgeUs = getPlayer().getLiveEdgeUs(false);
            if (liveEdgeUs != C.TIME_UNSET) {
                long positionUs = getPlayer().getPositionInPeriod();
                // Latency is the gap to the live edge divided by 1000 into milliseconds, e.g. edge
                // 30,000,000 µs and position 27,500,000 µs gives 2500.0 ms.
                return ((liveEdgeUs - positionUs) / 1000d);
            }
        }
        return super.getLatency();
    }

    public String getVideoCodec() {
        // Null until the first video format change and again after reset.
        return currentVideoCodec;
    }

    public String getAudioCodec() {
        return currentAudioCodec;
    }

    @NonNull
    public String getPlayerName() {
        return "BranovexPlayer";
    }

    @Nullable
    public String getAdapterVersion() {
        // Combines the fixed prefix with the player version, e.g.
        // "7.3.6-android-sdk-4.4.5-branoVex".
        return "7.3.6-android-sdk-" + getPlayerVersion() + "-branoVex";
    }

    void reset() {
        // Bitrates and throughput are seeded with the base class defaults rather than null, so the
        // getters' positive-value checks decide whether the cached values are used.
        currentVideoBitrate = super.getBitrate();
        currentAudioBitrate = super.getBitrate();
        currentThroughputBps = super.getThroughput();
        droppedFrames = 0;
        currentAudioCodec = null;
        currentVideoCodec = null;
        lastMediaUri = null;
    }

    @Override
    public void fireStart(@Nullable Map<String, String> params) {
        // The options are filled only where still null, so values the app set beforehand are kept;
        // super.fireStart runs last so the start event carries them.
        VideoOptions vo = getVideoAdapter().getOptions();
        // Set drm type if not yet set
        if (vo.getContentDrm() == null) {
            String drmString = getDrm();
            if (drmString != null) {
                com.branovex.logutils.Log.d(TAG, "Setting drm: " + drmString);
                vo.setContentDrm(drmString);
            }
        }
        // Always set subtitles and language if not set yet
        if (vo.getContentSubtitles() == null) {
            // Subtitles and language start as the configured "disabled" labels; the track and
            // format callbacks later overwrite them through maybeSetContentValue.
            vo.setContentSubtitles(getDisabledSubtitleLabel());
        }
        if (vo.getContentLanguage() == null) {
            vo.setContentLanguage(getDisabledAudioLabel());
        }
        super.fireStart(params);
    }

    @Override
    public void fireJoin(@Nullable Map<String, String> params) {
        // Join is suppressed while an ad plays; onPlaybackPositionChanged calls fireJoin again on
        // later updates, so join is sent once the ad is over.
        if (!YouboraAnalyticsSession.isPlayingAd(getPlayer())) {
            super.fireJoin(params);
        }
    }

    private void maybeFireAdBreakEnd() {
        if (!YouboraAnalyticsSession.isPlayingAd(getPlayer())) {
            VideoAdapter videoAdapter = getVideoAdapter();
            if (videoAdapter != null) {
                // Expects the ad adapter to be a non-null BranovexAdAdapter; the ad break is
                // closed only once no ad is playing.
                BranovexAdAdapter adAdapter = (BranovexAdAdapter) videoAdapter.getAdAdapter();
                if (adAdapter.isInAdBreak()) {
                    adAdapter.fireAdBreakStop();
                }
            }
        }
    }

    @Nullable
    private String getDrm() {
        PlayerController player = getPlayer();
        if (player == null) {
            return null;
        }
        Drm drm = null;
        // track drm type
        VideoTrackQuality quality = player.getVideoQuality();
        if (quality == null) {
            List<VideoTrackQuality> qualities = player.getVideoQualities();
            if (!qualities.isEmpty()) {
                quality = qualities.get(0);
            }
        }
        if (quality != null) {
            drm = quality.getDrm();
        } else {
            final PlayerConfig config = player.getPlayerConfig();
            if (config == null) {
                return null;
            }
            final DrmConfiguration conf = config.drmConfiguration;
            if (conf != null) {
                drm = conf.resolvedDrm();
            }
        }
        if (drm != null) {
            // Only the three mapped DRM kinds yield a name; any other value, or no DRM, results in
            // null so fireStart leaves the option unset.
            switch (drm) {
                case Widevine:
                    return getWidevineDrmName();
                case Playready:
                    return getPlayreadyDrmName();
                case Clearkey:
                    return getClearkeyDrmName();
                default:
                    break;
            }
        }
        return null;
    }

    private void maybeSetContentValue(@NonNull OptionsKey key, @Nullable String value) {
        // Util.areEqual is null-safe, so setting the same value, or null over null, is skipped and
        // the options are written only on a real change.
        VideoOptions vo = getVideoAdapter().getOptions();
        if (key == OptionsKey.ContentLanguage) {
            if (Util.areEqual(vo.getContentLanguage(), value)) {
                return;
            }
            vo.setContentLanguage(value);
        } else if (key == OptionsKey.ContentSubtitles) {
            if (Util.areEqual(vo.getContentSubtitles(), value)) {
                return;
            }
            vo.setContentSubtitles(value);
        }
    }

    private static String getDisabledSubtitleLabel() {
        // Returns the label from the SDK analytics settings, or the literal "Disabled" as
        // fallback.
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.disabledSubtitleLabel, "Disabled");
    }

    private static String getDisabledAudioLabel() {
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.disabledAudioLabel, "Disabled");
    }

    private static String getWidevineDrmName() {
        // The DRM names below follow the same pattern, using a configured name or a literal
        // fallback.
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.drmNameWidevine, "Widevine");
    }

    private static String getPlayreadyDrmName() {
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.drmNamePlayready, "PlayReady");
    }

    private static String getClearkeyDrmName() {
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.drmNameClearkey, "ClearKey");
    }

    /**
     * Only dropped frames affect reported metrics; the first-frame callback just logs.
     */
    class VideoRendererListener extends AbstractVideoRendererListener {
        @Override
        public void onRenderedFirstFrame(Surface surface) {
            Log.d(TAG, "onRenderedFirstFrame");
        }

        @Override
        public void onDroppedFrames(int count, long elapsed) {
            Log.d(TAG, "onDroppedFrames: " + count);
            // Adds to the running total instead of replacing it, since each callback reports only
            // the frames dropped since the previous one.
            droppedFrames += count;
        }
    }

    class TrackSelectionListener implements com.branovex.android.player.TrackSelectionListener {
        @Override
        public void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality videoTrackQuality, int reason, @Nullable String switchDescription, long bufferedDurationUs, long bitrateEstimate) {
            // Intentionally empty, the bitrate is tracked in the onVideoFormatChange callback
        }

        @Override
        public void onVideoTrackChanged(@Nullable VideoTrack track) {

        }

        @Override
        public void onAudioTrackChanged(@Nullable AudioTrack track) {
            // Only a disabled audio track is handled here; the language of an enabled track is set
            // from onAudioFormatChange.
            if (track == null) {
                maybeSetContentValue(OptionsKey.ContentLanguage, getDisabledAudioLabel());
            }
        }

        @Override
        public void onSubtitleTrackChanged(@Nullable SubtitleTrack track) {
            String lang;
            if (track == null) {
                lang = getDisabledSubtitleLabel();
            } else {
                // The track's label, not its language code, becomes the subtitles value.
                lang = track.getLabel();
            }
            maybeSetContentValue(OptionsKey.ContentSubtitles, lang);
        }
    }

    class StreamListener extends AbstractStreamingEventListener implements FormatChangeListener {

        @Override
        public void onVideoFormatChange(@NonNull Format format, int reason, long positionUs, @Nullable VideoTrackQuality videoTrackQuality) {
            Log.d(TAG, "onVideoFormatChange");
            // A format with both dimensions zero carries no picture size, so the video bitrate
            // goes back to the base default instead of taking its bitrate.
            if (format.width == 0 && format.height == 0) {
                currentVideoBitrate = BranovexAdapter.super.getBitrate();
            } else {
                // A bitrate of Format.NO_VALUE is cached as -1, which getBitrate's positive check
                // skips in favour of the audio or base value.
                currentVideoBitrate = (long) format.bitrate;
            }
            currentVideoCodec = format.codecs;
        }

        @Override
        public void onAudioFormatChange(@NonNull Format format, int reason, long positionUs) {
            Log.d(TAG, "onAudioFormatChange");
            currentAudioBitrate = (long) format.bitrate;
            currentAudioCodec = format.codecs;
            // The AudioTrack with id -1 wraps the format only so that its getLanguage provides the
            // language value.
            AudioTrack t = new AudioTrack(-1L, format);
            maybeSetContentValue(OptionsKey.ContentLanguage, t.getLanguage());
        }

        @Override
        public void onSubtitleFormatChange(@NonNull Format format, int reason, long positionUs) {
            // UNUSED
        }

        @Override
        public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, @Nullable Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
            // Only media loads of the default track type with a non-zero duration count, which
            // also avoids dividing by zero.
            if (trackType == C.TRACK_TYPE_DEFAULT && dataType == C.DATA_TYPE_MEDIA && loadDurationMs > 0) {
                double seconds = ((double) loadDurationMs / 1000);
                // Throughput is bits over seconds, e.g. 500,000 bytes in 400 ms is 4,000,000 bits
                // / 0.4 s = 10,000,000 bps.
                currentThroughputBps = (long) ((bytesLoaded * 8) / seconds);
            }
            // Initialization segments also update the URI, so the first value is recorded before
            // any media segment finishes.
            if (dataType == C.DATA_TYPE_MEDIA || dataType == C.DATA_TYPE_MEDIA_INITIALIZATION) {
                if (dataSpec.uri != null) {
                    lastMediaUri = dataSpec.uri.toString();
                }
            }
        }
    }

    class PlayerListener extends AbstractPlayerListener {

        @Override
        public void onFatalErrorOccurred(@NonNull BranovexPlayerException e) {
            Log.d(TAG, "onFatalErrorOccurred: " + e);
            // Only error-severity exceptions become fatal errors; connectivity gained or lost
            // events are ignored even at that severity.
            if (e.getSeverity() != BranovexPlayerException.SEVERITY_ERROR) {
                return;
            }
            if (e.getType() == BranovexPlayerException.TYPE_CONNECTIVITY_GAINED_INFO || e.getType() == BranovexPlayerException.TYPE_CONNECTIVITY_LOST_ERROR) {
                // not fatal for us
                return;
            }
            // The numeric exception type is sent as the error code and its type name as the
            // message.
            final String number = Integer.toString(e.getType());
            String message = BranovexPlayerException.typeString(e.getType());
            fireFatalError(number, message, e.getCauseMessage(), e);
        }

        @Override
        public void onError(@NonNull BranovexPlayerException e) {
            Log.d(TAG, "onError: " + e);
            // Only warning-severity exceptions are forwarded here, and only when reportWarnings is
            // set; other severities are just logged.
            if (e.getSeverity() != BranovexPlayerException.SEVERITY_WARNING) {
                return;
            }
            if (reportWarnings) {
                final String number = Integer.toString(e.getType());
                String message = BranovexPlayerException.typeString(e.getType());
                fireError(number, message, e.getCauseMessage(), e);
            }
        }

        @Override
        public void onSeekTo(long pos) {
        }

        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            // The state mapping lives in reportPlayerState, so outside callers can send the same
            // events.
            reportPlayerState(state);
        }

        @Override
        public void onPlaybackPositionChanged(long playbackPositionMs) {
            PlayerController controller = getPlayer();
            if (controller == null) {
                return;
            }
            PlayerController.State state = controller.getPlayerState();
            // Repeated position updates while playing or paused retry start, ad-break end and
            // join, which covers a join suppressed during an ad.
            if (state == PlayerController.State.Playing || state == PlayerController.State.Pausing) {
                fireStartIfAutoplay();
                maybeFireAdBreakEnd();
                fireJoin();
            }
        }
    }

    public void reportPlayerState(PlayerController.State state) {
        Log.v(TAG, "onStateChanged: " + state);
        // Preparing and Buffering only send start if playback will begin by itself, while Playing
        // always sends start and then join, seek end, buffer end and resume in that order.
        switch (state) {
            case Preparing:
                fireStartIfAutoplay();
                break;
            case Buffering:
                fireStartIfAutoplay();
                fireBufferBegin();
                break;
            case Playing:
                fireStart();
                fireJoin();
                fireSeekEnd();
                fireBufferEnd();
                fireResume();
                break;
            case Pausing:
                fireStartIfAutoplay();
                fireSeekEnd();
                fireBufferEnd();
                firePause();
                break;
            // Stop is fired before reset, so the stop event can still read the cached metrics
            // before they are cleared for the next content.
            case Finished:
                fireStop();
                reset();
                break;
            default:
                break;
        }
    }

    private void fireStartIfAutoplay() {
        // A start is sent from preparing, buffering, paused or position updates only when the
        // player will begin playback on its own.
        if (getPlayer().isPlayWhenReady()) {
            fireStart();
        }
    }
}
