package com.branovex.android.player;
import android.graphics.Point;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.logutils.Log;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements a common api for controlling playing media.
 * These operations can relate to player capabilities but also decoder specific issues.
 */
public class PlayerController {

    @NonNull private final AdInterfaceImpl adInterfaceImpl;
    @NonNull private final BandwidthMeterWrapper bandwidthMeterWrapper;
    @NonNull private final TimelineManager timelineManager;
    @NonNull private final AtomicReference<ExoPlayer> player;
    @NonNull private AtomicReference<ExtendedTrackSelector> trackSelector;
    @NonNull protected AtomicReference<PlayerConfig> originalPlayerConfig;
    @NonNull private final AtomicReference<BranovexLoadControl> loadControl;
    @NonNull private final AtomicReference<AbrConfiguration> abrConfiguration;
    @NonNull private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
    @Nullable private VideoFilterConfiguration adsFilterConfiguration;
    @Nullable private List<PlayerModelFilter> pendingPlayerModelFilters;
    @Nullable private DefaultMediaCodecSelector mediaCodecSelector;
    @NonNull private AtomicReference<DashCallbackListener> dashCallbackListener;
    @NonNull private AtomicReference<EventMetadataListener> eventMetadataListener;
    /**
     * Decides whether a null selected track keeps the configured index or reports -1 in
     * getPlayerConfig.
     */
    private boolean firstTrackSelectionCompleted;
    @NonNull private PlayerModel playerModel;
    private int analyticsSessionType = 0;
    /**
     * Null means no play state has been set explicitly, and isPlayWhenReady then falls back to the
     * config's autoPlay.
     */
    private Boolean playWhenReady;
    private boolean trickplayMode;
    @Nullable private SubtitlesStyle subtitlesStyle;
    @Nullable private SubtitlesStyleObserver subtitlesStyleObserver;
    @Nullable private VideoTrack selectedVideoTrack;
    @Nullable private AudioTrack selectedAudioTrack;
    @Nullable private AudioTrack selectedAudioTrackBeforeSpeedChange;
    @Nullable private SubtitleTrack selectedSubtitleTrack;
    @NonNull private ControllerAPIDelegate apiDelegate;
    private float playbackSpeed = 1.0f;
    @NonNull private TrickplayConfiguration trickplayConfiguration = new TrickplayConfiguration();
    @NonNull private final CatchupManager catchupManager;
    /**
     * Non-null exactly while catching up, and it then takes precedence over
     * trickplayConfiguration.
     */
    @Nullable private TrickplayConfiguration catchupTrickplayConfiguration;
    @Nullable private HlsClearKeyCache hlsKeyCache;
    private boolean seeking;

    /**
     * Delegate interface for player controller API requests.
     */
    private interface ControllerAPIDelegate {
        void play();
        void pause();
        void setPosition(long positionUs);
        void applyTrickPlayConfig(@NonNull TrickplayConfiguration tpConfig);
        void attach(@NonNull PlayerController controller);
        void detach(@NonNull PlayerController controller, boolean resetTrickPlayModeToNormal);
        void saveState(Bundle state);
    }

    public void setHlsKeyCache(@Nullable HlsClearKeyCache hlsKeyCache) {
        this.hlsKeyCache = hlsKeyCache;
    }

    /**
     * A catch-up configuration, when present, overrides the user's trickplay configuration for
     * both the delegate and the track selector.
     */
    @NonNull
    private TrickplayConfiguration getCatchupOrTrickplayConfiguration() {
        if (catchupTrickplayConfiguration != null) {
            return catchupTrickplayConfiguration;
        } else {
            return trickplayConfiguration;
        }
    }

    /**
     * Check whether Player is in TrickplayMode.
     */
    public boolean isTrickplayMode() {
        return trickplayMode;
    }

    /**
     * Check whether Player is in Catch up mode.
     */
    public boolean isCatchingUp() {
        return catchupTrickplayConfiguration != null;
    }

    /**
     * Enables and disables trickplay mode.
     * @param enable enable or disable TrickplayMode depending on this value
     */
    public void enableTrickplayMode(boolean enable) {
        // Any active speed-up is stopped before the delegate and track selector are updated for
        // the new mode.
        this.trickplayMode = enable;
        catchupManager.stopSpeeding();
        updateTrickplayMode();
    }

    /**
     * Chooses the API delegate for the current mode and swaps it only when the delegate's type
     * must change, so repeated calls in the same mode keep the existing delegate. The
     * configuration is still reapplied on every call. A speedup mode other than DECODER or SEEK
     * leaves the current delegate in place.
     */
    private void updateTrickplayMode() {
        final TrickplayConfiguration tpCfg = getCatchupOrTrickplayConfiguration();
        ControllerAPIDelegate apiDelegate = null;
        if (trickplayMode || isCatchingUp()) {
            switch (tpCfg.speedupMode) {
                case DECODER:
                    if (!(this.apiDelegate instanceof DecoderMode)) {
                        apiDelegate = new DecoderMode(this.apiDelegate);
                    }
                    break;
                case SEEK:
                    if (!(this.apiDelegate instanceof SeekMode)) {
                        apiDelegate = new SeekMode(this.apiDelegate);
                    }
                    break;
            }
        } else {
            if (!(this.apiDelegate instanceof DefaultAPI)) {
                apiDelegate = new DefaultAPI();
            }
        }
        if (apiDelegate != null) {
            // The old delegate is detached before the new one is attached, so two delegates are
            // never attached at once. Passing false keeps detach from resetting trick-play mode to
            // normal in the middle of a switch.
            this.apiDelegate.detach(this, false);
            this.apiDelegate = apiDelegate;
            this.apiDelegate.attach(this);
        }

        final ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            // The track selector receives the configuration only while trickplay mode is on.
            // Catch-up alone passes null here, even though the delegate still runs in a speed-up
            // mode.
            trackSelector.setTrickplayConfiguration(trickplayMode ? tpCfg : null);
        }

        this.apiDelegate.applyTrickPlayConfig(tpCfg);
    }

    /**
     * @return number of required {@link ExoPlayer}s for the implementation.
     */
    int requiredConcurrentSessions() {
        // by default we only need one
        return 1;
    }

    /**
     * Gets the current playback speed.
     *
     * @return the current playback speed
     */
    public float getSpeed() {
        return playbackSpeed;
    }

    /**
     * Configure a {@link android.graphics.Point} for video track filtering.
     * Prefer using {@link #setVideoFilterConfiguration(VideoFilterConfiguration, VideoFilterConfiguration)}
     * as it allows more fine grained video filtering.
     *
     * @param maxVideoSize the maximum video width and height in pixel that will be accepted or null for no filtering
     * @see VideoFilterConfiguration for details on which video tracks get filtered out
     */
    public void setMaxVideoSizeFilter(@Nullable Point maxVideoSize) {
        // A null size resets both filters: the main filter falls back to the SDK default and the
        // ads filter is cleared. A non-null size copies each existing filter with new maximums and
        // the viewport filter turned off. An ads filter is updated only if one already exists.
        if (maxVideoSize == null) {
            setVideoFilterConfiguration(null, null);
        } else {
            if (adsFilterConfiguration != null) {
                adsFilterConfiguration = new VideoFilterConfiguration.Builder(adsFilterConfiguration).maxWidth(maxVideoSize.x).maxHeight(maxVideoSize.y).enableViewportFilter(false).get();
            }
            videoFilterConfiguration = new VideoFilterConfiguration.Builder(videoFilterConfiguration).maxWidth(maxVideoSize.x).maxHeight(maxVideoSize.y).enableViewportFilter(false).get();
            setVideoFilterConfiguration(videoFilterConfiguration, adsFilterConfiguration);
        }
    }

    /**
     * Configure a {@link VideoFilterConfiguration} for video track filtering.
     * @param videoFilterConfiguration the video filter to apply to the main program (if null the SDK default filter is used)
     * @param adsFilterConfiguration the video filter to apply to Ad playback (can be null)
     */
    public void setVideoFilterConfiguration(@Nullable VideoFilterConfiguration videoFilterConfiguration, @Nullable VideoFilterConfiguration adsFilterConfiguration) {
        // A null main filter means the SDK default, so this field is never null. The ads filter
        // may stay null.
        if (videoFilterConfiguration == null) {
            videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
        }
        this.videoFilterConfiguration = videoFilterConfiguration;
        this.adsFilterConfiguration = adsFilterConfiguration;
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            // Without a track selector, the filters are only stored on this controller.
            trackSelector.setVideoFilter(this.videoFilterConfiguration, adsFilterConfiguration);
        }
    }

    /**
     * Adds the given {@link PlayerModelFilter} to filter out unwanted tracks.
     */
    public void addPlayerModelFilter(@NonNull PlayerModelFilter filter) {
        // Without a track selector the filter is queued in a list that is created on first use.
        // The same filter can be queued more than once.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            trackSelector.addPlayerModelFilter(filter);
        } else {
            if (pendingPlayerModelFilters == null) {
                pendingPlayerModelFilters = new LinkedList<>();
            }
            pendingPlayerModelFilters.add(filter);
        }
    }

    /**
     * Removes the given {@link PlayerModelFilter}.
     */
    public void removePlayerModelFilter(@NonNull PlayerModelFilter filter) {
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            trackSelector.removePlayerModelFilter(filter);
        } else {
            if (pendingPlayerModelFilters != null) {
                // LinkedList.remove drops only the first matching entry, so a filter queued twice
                // stays queued once.
                pendingPlayerModelFilters.remove(filter);
            }
        }
    }

    /**
     * Sets the playback speed.
     * Calling this method with a playback speed != 1, will enable trickplay mode.
     *
     * @param speed the speed to set
     * @see TrickplayConfiguration
     */
    public void setSpeed(float speed) {
        // The new config starts as a copy of the current trickplay config with only the speed
        // changed. If it is rejected, trickplay mode and the dash callback state stay as they
        // were.
        final TrickplayConfiguration newConfig = new TrickplayConfiguration.Builder(trickplayConfiguration).speed(speed).get();
        if (!setTrickplayConfiguration(newConfig)) {
            return;
        }
        // Exact float comparison: only 1.0 leaves trickplay mode, and any other value, including
        // 0.999, enables it.
        enableTrickplayMode(speed != 1.0f);
        final DashCallbackListener dashCallbackListener = this.dashCallbackListener.get();
        if (dashCallbackListener != null) {
            if (getSpeed() == 1) {
                // When switching to normal speed we always enable the dash callback
                dashCallbackListener.setEnabled(true);
            } else {
                // At any speed other than normal, the dash callback follows the configuration's
                // keepDashEventCallbackEnabled flag.
                dashCallbackListener.setEnabled(trickplayConfiguration.keepDashEventCallbackEnabled);
            }
        }
    }

    /**
     * Adds a subtitles track (side load).
     *
     * @param uri      the uri to stream the side loaded subtitle from
     * @param mimeType the mime type of the track
     * @param language the language to indicate
     * @param label    (optional) label of the track, can be null
     */
    public void addSubtitleTrack(@NonNull String uri, @NonNull String mimeType, @Nullable String language, @Nullable
            String label) {
        final SubtitleTrack subtitleTrack = new SubtitleTrack();
        subtitleTrack.setUrl(uri);
        subtitleTrack.setMimeType(mimeType);
        subtitleTrack.setLanguage(language);
        subtitleTrack.setName(label);
        addSubtitleTrack(subtitleTrack);
    }

    /**
     * Add a {@link SubtitleTrack} that should be side loaded
     *
     * @param subtitleTrack subtitle track
     */
    private void addSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {
        subtitleTrack.setSideloaded(true);
        playerModel.addSubtitleTrack(subtitleTrack);
    }

    /**
     * Adds a thumbnail track to the player model.
     */
    public void addThumbnailTrack(ThumbnailDataTrack thumbnailDataTrack) {
        playerModel.addThumbnailTrack(thumbnailDataTrack);
    }

    /**
     * @return list of all subtitle tracks (main + sideloaded)
     */
    @NonNull
    public List<SubtitleTrack> getSubtitleTracks() {
        return playerModel.getSubtitleTracks();
    }

    /**
     * Gets the current subtitle track.
     *
     * @return null if no subtitles track is set.
     */
    @Nullable
    public SubtitleTrack getSubtitleTrack() {
        return selectedSubtitleTrack;
    }

    /**
     * Set the current subtitle track.
     * <p>
     * Pass null to disable subtitles.
     * </p>
     */
    public void setSubtitleTrack(@Nullable SubtitleTrack track) {
        // The override is ignored while an ad plays or before a track selector exists, and the
        // selected track only changes when the override is applied. The log line may therefore
        // report the previous track.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            trackSelector.setSubtitleTrackOverride(track);
            this.selectedSubtitleTrack = track;
        }
        if (selectedSubtitleTrack != null) {
            Log.i("PlayerController", "Subtitle :  Mime Type:" + selectedSubtitleTrack.getMimeType() + " Language:" + selectedSubtitleTrack.getLanguage() + " Label:" + selectedSubtitleTrack.getLabel());
        }
    }

    /**
     * Sets the {@link SubtitlesStyle} to be used for rendering subtitles
     */
    public void setSubtitlesStyle(@Nullable SubtitlesStyle style) {
        this.subtitlesStyle = style;
        if (subtitlesStyleObserver != null) {
            subtitlesStyleObserver.onStyleChange(subtitlesStyle);
        }
    }

    /**
     * Gets the current {@link SubtitlesStyle} for rendering subtitles.
     */
    @Nullable
    public SubtitlesStyle getSubtitlesStyle() {
        return subtitlesStyle;
    }

    /**
     * Gets the current audio track.
     *
     * @return null if no audio track is set.
     */
    @Nullable
    public AudioTrack getAudioTrack() {
        return selectedAudioTrack;
    }

    /**
     * Sets the audio track.
     * <p>
     * Please check if there are multiple {@link AudioTrack}s available before calling this method.
     *
     * @param audioTrack the audio track
     */
    public void setAudioTrack(@Nullable AudioTrack audioTrack) {
        // Same rule as for subtitles: no change while an ad plays or without a track selector.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            trackSelector.setAudioTrackOverride(audioTrack);
            this.selectedAudioTrack = audioTrack;
        }
    }

    /**
     * @return list of all supported {@link com.branovex.android.player.models.AudioTrack}s
     */
    @NonNull
    public List<AudioTrack> getAudioTracks() {
        return playerModel.getAudioTracks();
    }

    /**
     * Gets the list of available thumbnail tracks.
     */
    @NonNull
    public List<ThumbnailDataTrack> getThumbnailTracks() {
        return playerModel.getThumbnailDataTracks();
    }

    /**
     * Get current video track.
     *
     * @return the current video track or null if no video track is set.
     * @see com.branovex.android.player.models.VideoTrackQuality for more fine grained selection
     */
    @Nullable
    public VideoTrack getVideoTrack() {
        return selectedVideoTrack;
    }

    /**
     * Set video track.
     * <p>
     * Please use {@link VideoTrack#getQualities()} to check which qualities are available for this
     * {@link VideoTrack}.
     * </p>
     *
     * @param videoTrack video track to set or null
     * @see #setVideoTrack(VideoTrack, VideoTrackQuality) to restrict the set of video track renditions for adaptive playbacks
     */
    public void setVideoTrack(@Nullable VideoTrack videoTrack) {
        // Selects the track without touching the ABR quality settings, unlike the overload that
        // takes a quality.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            trackSelector.setVideoTrackOverride(videoTrack);
            this.selectedVideoTrack = videoTrack;
        }
    }

    /**
     * Set the video track with a manually selected quality.
     *
     * @param videoTrack video track to select
     * @param maxQuality quality to be used, or null to remove the manual selection.
     * @see #setVideoTrack(VideoTrack)
     */
    public void setVideoTrack(@Nullable VideoTrack videoTrack, @Nullable VideoTrackQuality maxQuality) {
        // Uses the manual-selection path: the quality is stored as a manual format and initial
        // selection is left alone.
        setVideoTrack(videoTrack, maxQuality, false);
    }

    private void setupDashCallback(@NonNull PlayerConfig playerConfig) {
        // At most one dash callback listener exists. It is created once and reused while the
        // callback is enabled for content type 0, and is removed and cleared in every other case,
        // so repeated calls are idempotent.
        if (playerConfig.enableDashEventCallback && playerConfig.contentType == 0) {
            DashCallbackListener dcl = dashCallbackListener.get();
            if (dcl == null) {
                dcl = new DashCallbackListener(playerConfig.networkConfiguration.dashCallbackConnectionTimeoutMs, playerConfig.networkConfiguration.dashCallbackReadTimeoutMs, this);
                addMetadataListener(dcl);
                dashCallbackListener.set(dcl);
            }
        } else {
            DashCallbackListener dcl = dashCallbackListener.get();
            if (dcl != null) {
                removeMetadataListener(dcl);
                dashCallbackListener.set(null);
            }
        }
    }

    private void enableEventMetadataListener() {
        EventMetadataListener eventMetadataListener = this.eventMetadataListener.get();
        // Idempotent: a second call keeps the existing listener instead of registering another
        // one.
        if (eventMetadataListener == null) {
            eventMetadataListener = new EventMetadataListener(this);
            addMetadataListener(eventMetadataListener);
            this.eventMetadataListener.set(eventMetadataListener);
        }
    }

    private void disableEventMetadataListener() {
        EventMetadataListener eventMetadataListener = this.eventMetadataListener.get();
        if (eventMetadataListener != null) {
            removeMetadataListener(eventMetadataListener);
            this.eventMetadataListener.set(null);
        }
    }

    /**
     * With clearPreviousQuality set, videoTrack must be non-null because its qualities are read. A
     * maxQuality that is null or not in the list gives index -1, which means no initial selection.
     * Without the flag the quality is applied as a manual format selection, and null clears it.
     */
    private void setVideoTrack(@Nullable VideoTrack videoTrack, @Nullable VideoTrackQuality maxQuality, boolean clearPreviousQuality) {
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            final AbrConfiguration.Builder cfg = getAbrConfiguration().update();
            if (clearPreviousQuality) {
                int initialSelection = videoTrack.getQualities().indexOf(maxQuality);
                cfg.initialTrackSelection(initialSelection != -1 ? initialSelection : -1, false);
            } else {
                cfg.manualSelection(maxQuality == null ? null : maxQuality.getFormat());
            }
            // The ABR config is stored before the override is set, so the selection that the
            // override triggers already sees the new quality.
            setAbrConfiguration(cfg.get());
            trackSelector.setVideoTrackOverride(videoTrack);
            this.selectedVideoTrack = videoTrack;
        }
    }


    /**
     * Gets the current timeline.
     *
     * @return the current playback timeline
     */
    @NonNull
    public com.branovex.android.player.models.Timeline getTimeline() {
        return timelineManager.getPrestoTimeline();
    }

    @NonNull
    TimelineManager getTimelineManager() {
        return timelineManager;
    }


    /**
     * @return the video track set for this presentation.
     */
    @NonNull
    public List<VideoTrack> getVideoTracks() {
        return playerModel.getVideoTracks();
    }

    /**
     * @return list of all {@link VideoTrackQuality}s available for the active video track
     * or an empty list if there is no active video track.
     */
    @NonNull
    public List<VideoTrackQuality> getVideoQualities() {
        VideoTrack vt = getVideoTrack();
        if (vt == null) {
            return Collections.emptyList();
        }
        return vt.getQualities();
    }

    /**
     * @return the {@link com.branovex.android.player.models.VideoTrackQuality} of the currently played back video track.
     */
    @Nullable
    public VideoTrackQuality getVideoQuality() {
        return playerModel.getCurrentVideoQuality();
    }

    /**
     * Selects the desired {@link VideoTrackQuality} of the currently selected {@link VideoTrack}.
     *
     * @param videoQuality the quality to use.
     *                     Pass null to remove any manual video quality selection.
     */
    public void setVideoQuality(@Nullable VideoTrackQuality videoQuality) {
        final ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            // Clearing the initial selection (-1) lets the manual format take over. refresh()
            // re-runs selection so the change applies without a track switch.
            final AbrConfiguration cfg = getAbrConfiguration().update().initialTrackSelection(-1, false).manualSelection(videoQuality == null ? null : videoQuality.getFormat()).get();
            setAbrConfiguration(cfg);
            trackSelector.refresh();
        }
    }

    /**
     * @return the current video quality mode: -2 if a quality is selected manually, else -1.
     */
    public int getVideoQualityMode() {
        // Returns -2 (manual) when a kept initial selection exists, or when the manual format
        // matches one of the active track's qualities. A manual format that matches none of them
        // counts as automatic (-1). For example, a manual format left over from another video
        // track reports -1.
        final AbrConfiguration abrCfg = getAbrConfiguration();
        if (abrCfg.keepInitialSelection && abrCfg.initialTrackSelection != -1) {
            return -2;
        }
        final Format manualFormat = abrCfg.manualSelection;
        if (manualFormat != null) {
            final List<VideoTrackQuality> videoQualities = getVideoQualities();
            for (VideoTrackQuality vtq : videoQualities) {
                if (VideoTrackSelection.matches(manualFormat, vtq.getFormat())) {
                    return -2;
                }
            }
        }
        return -1;
    }

    /**
     * @return the {@link AbrConfiguration} the algorithms and configurations the SDK uses to choose ABR renditions.
     */
    @NonNull
    public AbrConfiguration getAbrConfiguration() {
        // Creates and stores a default configuration on first use. After setAbrConfiguration(null)
        // the next call creates a fresh default, so this method never returns null.
        AbrConfiguration abrCfg = abrConfiguration.get();
        if (abrCfg == null) {
            abrCfg = new AbrConfiguration.Builder().get();
            abrConfiguration.set(abrCfg);
        }
        return abrCfg;
    }

    /**
     * Returns the current video size filter in pixels.
     * See {@link #setVideoFilterConfiguration(VideoFilterConfiguration, VideoFilterConfiguration)}
     *
     * @return the current video size filter
     */
    @NonNull
    public Point getVideoSizeFilter() {
        // A new Point is returned on each call, so changing it does not alter the stored filter.
        return new Point(videoFilterConfiguration.maxWidth, videoFilterConfiguration.maxHeight);
    }

    /**
     * Gets the {@link VideoFilterConfiguration} that is used for filtering video tracks.
     * @return current video filter configuration
     */
    @NonNull
    public VideoFilterConfiguration getVideoFilterConfiguration() {
        return videoFilterConfiguration;
    }

    /**
     * Configures various ABR properties of the SDK.
     *
     * @param abrConfiguration the new ABR configuration to use.
     */
    public void setAbrConfiguration(@Nullable AbrConfiguration abrConfiguration) {
        this.abrConfiguration.set(abrConfiguration);
    }

    /**
     * Forces a reset of the bandwidth estimate.
     */
    void resetBandwidthEstimation() {
        bandwidthMeterWrapper.resetEstimation();
    }

    /**
     * Override this method if you're encountering problems with the default media codec selector.
     *
     * @return a media codec selector used to instantiate media codecs.
     */
    @NonNull
    public MediaCodecSelector getMediaCodecSelector() {
        // The selector is created on first use and then reused for every later call.
        DefaultMediaCodecSelector mediaCodecSelector = this.mediaCodecSelector;
        if (mediaCodecSelector == null) {
            mediaCodecSelector = new DefaultMediaCodecSelector();
            this.mediaCodecSelector = mediaCodecSelector;
        }
        return mediaCodecSelector;
    }

    /**
     * Returns the original group index of the selected track, -1 if no track is selected after the
     * first track selection, or the given original value before it.
     */
    private int getSelectedGroupIndex(Track track, int originalVal) {
        // A null track means two different things. Before the first track selection completes it
        // means nothing has been chosen yet, so the configured value is kept. After that it means
        // the track was deliberately turned off, so -1 is returned.
        if (track != null) {
            return track.getOriginalGroupIndex();
        } else {
            if (firstTrackSelectionCompleted) {
                return -1;
            } else {
                return originalVal;
            }
        }
    }

    /**
     * Returns the original track index of the selected track, -1 if no track is selected after the
     * first track selection, or the given original value before it.
     */
    private int getSelectedTrackIndex(Track track, int originalVal) {
        if (track != null) {
            return track.getOriginalTrackIndex();
        } else {
            if (firstTrackSelectionCompleted) {
                return -1;
            } else {
                return originalVal;
            }
        }
    }

    /**
     * @return The {@link PlayerConfig} for this {@link PlayerController} or null if no presentation
     * is loaded.
     */
    @Nullable
    public PlayerConfig getPlayerConfig() {
        // Rebuilds a config that can restore the current session: position, selected tracks, play
        // state, volume and the current ABR, buffer, live, network, filter and trickplay settings
        // all override the values originally loaded.
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        if (originalPlayerConfig == null) {
            return null;
        } else {
            AudioTrack audio = selectedAudioTrack;
            // The audio track chosen before a speed change takes precedence over the current one,
            // so a restored session gets back the track that was active at normal speed.
            if (selectedAudioTrackBeforeSpeedChange != null) {
                audio = selectedAudioTrackBeforeSpeedChange;
            }
            final VideoTrack video = selectedVideoTrack;
            // The selected video group is used only when video output is allowed for the model.
            // Otherwise the originally configured group index is kept unchanged.
            final int videoGroupIndex = isVideoOutputAllowed(playerModel) ? getSelectedGroupIndex(video, originalPlayerConfig.videoTrackGroupIndex) : originalPlayerConfig.videoTrackGroupIndex;
            final PlayerConfig.Builder builder = originalPlayerConfig.buildUpon().positionUs(getPosition()).audioTrackGroupIndex(getSelectedGroupIndex(audio, originalPlayerConfig.audioTrackGroupIndex)).audioTrackIndex(getSelectedTrackIndex(audio, originalPlayerConfig.audioTrackIndex)).subtitlesTrackGroupIndex(getSelectedGroupIndex(selectedSubtitleTrack, originalPlayerConfig.subtitlesTrackGroupIndex)).subtitlesTrackIndex(getSelectedTrackIndex(selectedSubtitleTrack, originalPlayerConfig.subtitlesTrackIndex)).autoPlay(isPlaying()).volume(getVolume()).videoTrackGroupIndex(videoGroupIndex).analyticsSessionType(analyticsSessionType).abrConfiguration(getAbrConfiguration()).bufferConfiguration(getBufferConfiguration()).liveConfiguration(getLiveConfiguration()).networkConfiguration(getNetworkConfiguration()).videoFilterConfiguration(getVideoFilterConfiguration()).enableTrickplayMode(isTrickplayMode()).trickplayConfiguration(getTrickplayConfiguration());
            // An explicit size filter is written back only when the original config was not set to
            // auto sizing, so auto sizing survives a save and restore.
            if (!SdkConsts.VIDEO_SIZE_FILTER_AUTO.equals(originalPlayerConfig.videoSizeFilter)) {
                builder.videoSizeFilter(getVideoSizeFilter());
            }
            return builder.get();
        }
    }

    /**
     * Gets the offline path of the {@link PlayerConfig}.
     * <p>
     * The offline path is only defined if the download folder property and the content url property are used
     *
     * @return offline path of the PlayerConfig contentUrl.
     */
    @Nullable
    public String getOfflinePath() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        if (originalPlayerConfig != null && originalPlayerConfig.downloadFolder != null && originalPlayerConfig.contentUrl != null) {
            String downloadFolderUri = originalPlayerConfig.downloadFolder.startsWith("file://") ? originalPlayerConfig.downloadFolder : "file://" + originalPlayerConfig.downloadFolder;
            return originalPlayerConfig.contentUrl.startsWith(downloadFolderUri) ? downloadFolderUri : null;
        }
        return null;
    }

    /**
     * Gets the forward buffer position in microseconds.
     *
     * @return current forward buffer position in [us]
     */
    public long getPreBufferTime() {
        final ExoPlayer player = this.player.get();
        // ExoPlayer reports the buffered position in milliseconds, so it is multiplied by 1000:
        // 2500 ms becomes 2,500,000 µs.
        return player == null ? 0 : player.getBufferedPosition() * 1000;
    }

    /**
     * Gets the size of the current buffer in bytes.
     * <p>
     * Please note the buffer size is not equivalent to the forward buffer position
     *
     * @return size of the current buffer in bytes or -1 if there is no buffer set up yet
     */
    public int getBufferSizeBytes() {
        final BranovexLoadControl loadControl = this.loadControl.get();
        // -1 when either the load control or its allocator is missing.
        return loadControl != null && loadControl.getAllocator() != null ? loadControl.getAllocator().getTotalBytesAllocated() : -1;
    }

    /**
     * Gets the forward buffer time in microseconds.
     *
     * @return current forward buffer time in [us]
     */
    public long getBufferSizeTime() {
        final ExoPlayer player = this.player.get();
        // Forward buffer equals the buffered position in microseconds minus the current position,
        // which is also in microseconds. For example, 12,000 ms buffered at position 10,000,000 µs
        // gives 2,000,000 µs.
        return player == null ? 0 : player.getBufferedPosition() * 1000 - getPosition();
    }

    /**
     * @return the current buffered position in microseconds or 0 if no player is available.
     */
    public long getBufferedPosition() {
        final ExoPlayer player = this.player.get();
        return player == null ? 0 : TimeUtils.ms2us(player.getBufferedPosition());
    }

    /**
     * @return the current buffered position in percent, i.e. an integer within [0, 100]
     */
    public int getBufferedPercentage() {
        final ExoPlayer player = this.player.get();
        return player == null ? 0 : player.getBufferedPercentage();
    }

    /**
     * Get the configured maximum size of the buffer in bytes.
     * <p>
     * @return maximum size of the buffer or -1 if there is no buffer set up yet.
     * @see #getBufferSizeBytes() to get the current size of the buffer
     */
    public int getMaxBufferSizeBytes() {
        final BranovexLoadControl loadControl = this.loadControl.get();
        // Requires an allocator even though only the target size is read, so this returns -1 under
        // the same conditions as getBufferSizeBytes.
        return loadControl != null && loadControl.getAllocator() != null ? loadControl.getTargetBufferSize() : -1;
    }

    /**
     * @return the current {@link com.google.android.exoplayer2.audio.AudioAttributes}.
     */
    @NonNull
    public com.google.android.exoplayer2.audio.AudioAttributes getAudioAttributes() {
        final ExoPlayer player = this.player.get();
        // Falls back to the default attributes when there is no player or the player has no audio
        // component.
        return player == null ?
                com.google.android.exoplayer2.audio.AudioAttributes.DEFAULT :
                player.getAudioComponent() == null ?
                        com.google.android.exoplayer2.audio.AudioAttributes.DEFAULT :
                        player.getAudioComponent().getAudioAttributes();
    }

    /**
     * @return the back buffer time i.e. how much data has been played back already in microseconds.
     */
    public long getBackBufferTime() {
        final ExoPlayer player = this.player.get();
        // Back-buffered position is in milliseconds, so it is converted to microseconds here.
        return player == null ? 0 : player.getBackBufferedPosition() * 1000;
    }

    /**
     * Checks whether the player is actively playing back a presentation or not.
     *
     * @return true if the player should play and has not reached the end, else false
     * @see #isPlayWhenReady() to check the player play state
     */
    public boolean isPlaying() {
        final ExoPlayer player = this.player.get();
        // 4 is the ended playback state
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() != 4;
    }

    /**
     * @return true if player is seeking, false else.
     */
    public boolean isSeeking() {
        return seeking;
    }

    /**
     * @return true if the player's play state is set to playing else false
     * @see #isPlaying() to check if the player is playing back media
     */
    public boolean isPlayWhenReady() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        // An explicit play state wins. Otherwise the loaded config's autoPlay is used, and false
        // is returned when no config is loaded.
        return playWhenReady != null ? playWhenReady : originalPlayerConfig != null && originalPlayerConfig.autoPlay;
    }
}
