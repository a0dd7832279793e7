package com.branovex.android.player;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.downloader.DownloadInfo;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.network.HttpListener;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.AudioFocusCallback;
import com.google.android.exoplayer2.AudioFocusManagerProxy;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoConfiguration;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {
    private static final String TAG = "PlayerController";
    @NonNull
    protected final PlayerListeners playerListeners;
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @NonNull
    private final Context context;
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;
    @NonNull
    private PlayerModel playerModel;
    @NonNull
    protected final List<DrmLicenseManager<FrameworkMediaCrypto>> drmLicenseManagers;
    @NonNull
    private AtomicReference<AdLoader> adLoader;
    @Nullable
    private IPlayerView playerView;
    @Nullable
    private AudioFocusCallback audioFocusCallback;
    /**
     * Saved player state, restored once the display allows playback again.
     */
    @Nullable
    private Bundle secondaryDisplayPlayerConfig;
    /**
     * Boxed, so it is null until first assigned.
     */
    private Boolean playWhenReady;
    @Nullable
    private String lastHdcpLevel;
    final private class VolumeListener implements AudioFocusManagerProxy.VolumeMultiplayerListener {
        /**
         * The multiplier argument is not passed on; setVolume is called again with the stored
         * volume.
         */
        @Override
        public void onVolumeMultiplier(float volumeMultiplier) {
            // updates the multiplied volume
            setVolume(volume);
        }
    }

    @NonNull
    private SeekParameters getSeekParameters(int seekMode) {
        // Unknown modes, including 0 and negative values, fall back to exact seeking.
        switch (seekMode) {
            case 1:
                return SeekParameters.PREVIOUS_SYNC;
            case 2:
                return SeekParameters.NEXT_SYNC;
            case 3:
                return SeekParameters.CLOSEST_SYNC;
            default:
                return SeekParameters.EXACT;
        }
    }

    /**
     * Inverse of getSeekParameters: 1, 2 and 3 round-trip, and everything else maps to 0, which
     * becomes EXACT again. The check uses reference identity, so an equal but separately built
     * SeekParameters also gives 0.
     */
    private int getSeekMode(@NonNull SeekParameters parameters) {
        if (parameters == SeekParameters.PREVIOUS_SYNC) {
            return 1;
        } else if (parameters == SeekParameters.NEXT_SYNC) {
            return 2;
        } else if (parameters == SeekParameters.CLOSEST_SYNC) {
            return 3;
        }

        return 0;
    }

    /**
     * These are static fields, so copying the SDK flags here affects every player in the process,
     * not just this controller.
     */
    private void applyExoConfiguration() {
        ExoConfiguration.ENABLE_FATAL_RETRY_MIME_APPLICATION = PlayerSDK.ENABLE_FATAL_RETRY_MIME_APPLICATION;
        ExoConfiguration.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = PlayerSDK.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION;
    }

    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;
    private AudioFocusManagerProxy audioFocusManagerProxy;
    private boolean isAudioFocusDisabled = false;

    /**
     * Creates a new audio focus manager proxy, releasing the previous one.
     */
    private void createAudioFocusManagerProxy() {
        final PlayerConfig playerConfig = getPlayerConfig();
        com.google.android.exoplayer2.audio.AudioAttributes exoAudioAttributes = null;
        // check if they're not set -> will use default AOSP/Exo audio attributes
        // They can be disabled ( AUDIO_ATTRIBUTES_FOCUS_DISABLED )
        if (playerConfig != null &&
            playerConfig.audioAttributes != null &&
            !playerConfig.audioAttributes.equals(SdkConsts.AUDIO_ATTRIBUTES_FOCUS_DISABLED) &&
            !isAudioFocusDisabled
        ) {
            exoAudioAttributes = new com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                .setFlags(playerConfig.audioAttributes.getFlags())
                .setContentType(playerConfig.audioAttributes.getContentType())
                .setUsage(playerConfig.audioAttributes.getUsage())
                .build();
        }

        // The previous proxy is released before being replaced, so only one proxy is active at a
        // time.
        if (audioFocusManagerProxy != null) {
            audioFocusManagerProxy.release();
        }
        audioFocusManagerProxy = new AudioFocusManagerProxy(player.get(), context, new VolumeListener(), exoAudioAttributes, audioFocusCallback);
    }

    /**
     * Disables audio focus - runtime override
     */
    public void disableAudioFocus() {
        // The flag is set first so that any later proxy rebuild is created without audio
        // attributes; the current proxy is kept but gives up focus.
        isAudioFocusDisabled = true;
        if (audioFocusManagerProxy != null) {
            audioFocusManagerProxy.abandonAudioFocus();
        }
    }

    /**
     * Resets to the original audio focus
     */
    public void resetAudioFocus() {
        // Nothing happens unless focus was disabled at runtime.
        if (!isAudioFocusDisabled){
            return;
        }
        // The flag is cleared before rebuilding so the new proxy gets the configured attributes.
        // It stays cleared even if the rebuild below fails, since failures are ignored.
        isAudioFocusDisabled = false;
        try {
            createAudioFocusManagerProxy();
            audioFocusManagerProxy.updateAudioFocus(playWhenReady, getPlayerState().ordinal());
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Creates the content media source for the original player configuration.
     * <p>
     * Could be overriden by subclasses to provide custom content media sources.
     *
     * @param playerPlugin The player plugin should be used for the data source factory.
     * @return Returns the new media source.
     */
    protected MediaSource createMediaSource(@NonNull PlayerPlugin playerPlugin) {
        // Built from the original config, with the initial position provider always attached.
        return createContentMediaSource(originalPlayerConfig.get(), true, playerPlugin);
    }

    private void migrateFromPlayerModel(@NonNull PlayerModel newPlayerModel) {
        // Only sideloaded thumbnail tracks carry over to the new model; all other tracks come from
        // the new model. This reads the old model, so it must run before the field is replaced.
        for (ThumbnailDataTrack tt : playerModel.getThumbnailDataTracks()) {
            if (tt.isSideloaded()) {
                newPlayerModel.addThumbnailTrack(tt);
            }
        }
        playerModel = newPlayerModel;
    }

    private boolean isPauseOnHdmiDisconnected() {
        // Returns false when no config has been set.
        final PlayerConfig playerConfig = originalPlayerConfig.get();
        return (playerConfig != null && playerConfig.pauseOnHdmiDisconnected);
    }

    private void setDownloaderPreselectedTracks(@NonNull ExtendedTrackSelector trackSelector, @NonNull PlayerConfig playerConfig) {

        DownloadInfo info = DownloadInfo.load(playerConfig.contentUrl);
        int[] videoTracks = info.videoTracks;
        List<TrackIndexOverride> audioTracks = info.getAudioTracks();

        // For downloaded content, empty track lists are handled the same way as null.
        if (playerConfig.contentType == 3) {
            // Other content types pass empty lists through unchanged.
            if (videoTracks != null && videoTracks.length == 0) {
                videoTracks = null;
            }
            if (audioTracks != null && audioTracks.size() == 0) {
                audioTracks = null;
            }
        }

        trackSelector.setPreselectedVideoQualities(videoTracks);
        trackSelector.setPreselectedAudio(audioTracks);
        trackSelector.setPreselectedSubtitle(info.getSubtitleTracks());
        // Sideloaded subtitles come from the current player model, so it must be populated before
        // this runs.
        trackSelector.setPreselectedSideloadedTracks(playerModel.getSideloadedSubtitleTracks());
    }

    private void setVideoHdEnabled(@NonNull ExtendedTrackSelector trackSelector, boolean isHdPlaybackEnabled) {
        trackSelector.setVideoHdEnabled(isHdPlaybackEnabled);
    }

    private void setInitialVideoTrack(@NonNull ExtendedTrackSelector trackSelector, @NonNull PlayerConfig playerConfig) {
        trackSelector.setInitialVideoTrackGroupIndex(playerConfig.videoTrackGroupIndex);
    }

    private void setVideoCodec(@NonNull ExtendedTrackSelector trackSelector, @NonNull MediaCodecSelector mediaCodecSelector, @NonNull PlayerConfig playerConfig) {
        // Only the default codec selector gets the codec filter and preferred codec infos. Custom
        // selectors are filtered at track level only, by the line below.
        if (mediaCodecSelector instanceof DefaultMediaCodecSelector) {
            final DefaultMediaCodecSelector defaultMediaCodecSelector = (DefaultMediaCodecSelector) mediaCodecSelector;
            defaultMediaCodecSelector.setVideoCodecFilter(playerConfig.videoCodecFilter);
            defaultMediaCodecSelector.setPreferredCodecInfos(playerConfig.preferredCodecInfos);

        }
        trackSelector.setVideoCodecFilter(playerConfig.videoCodecFilter);
    }

    private void setAudioPreferredTrack(@NonNull ExtendedTrackSelector trackSelector, @NonNull PlayerConfig playerConfig) {
        // A group index of -2 switches to language preference. A positive index sets an explicit
        // override, and -1 clears it.
        if (playerConfig.audioTrackGroupIndex != -2) {
            if (playerConfig.audioTrackGroupIndex > 0) {
                trackSelector.setAudioTrackIndexOverride(new TrackIndexOverride(playerConfig.audioTrackGroupIndex, playerConfig.audioTrackIndex));
            } else if (playerConfig.audioTrackGroupIndex == -1) {
                trackSelector.setAudioTrackIndexOverride(null);
            }
        } else {
            trackSelector.setPreferredAudioLanguage(playerConfig.preferredAudioLanguage);
        }
        // The codec filter is applied whichever branch was taken.
        trackSelector.setAudioCodecFilter(playerConfig.audioCodecFilter);
    }

    private void setSubtitlePreferredTrack(@NonNull ExtendedTrackSelector trackSelector, @NonNull PlayerConfig playerConfig) {
        // With an explicit index, any negative value other than -2 clears the override. With -2
        // and no preferred language, the override is cleared as well.
        if (playerConfig.subtitlesTrackGroupIndex != -2) {
            if (playerConfig.subtitlesTrackGroupIndex >= 0) {
                trackSelector.setSubtitleTrackIndexOverride(new TrackIndexOverride(playerConfig.subtitlesTrackGroupIndex, playerConfig.subtitlesTrackIndex));
            } else {
                trackSelector.setSubtitleTrackIndexOverride(null);
            }
        } else {
            if (playerConfig.preferredTextLanguage != null) {
                trackSelector.setPreferredSubtitleLanguage(playerConfig.preferredTextLanguage);
            } else {
                trackSelector.setSubtitleTrackIndexOverride(null);
            }
        }
    }

    /**
     * Indices are positions in customTrackRenderers, so they must match the order in which the
     * renderers were built. For example, renderers [video, audio, text] with audio disabled give
     * [1].
     */
    private void setRenderersEnabled(@NonNull ExtendedTrackSelector trackSelector, @NonNull List<TrackRendererPlugin.TrackRendererContainer> customTrackRenderers, int trackType, boolean enabled) {
        List<Integer> disabledIndices = null;
        // When enabled, null is passed instead of an empty list.
        if (!enabled) {
            disabledIndices = new ArrayList<>();
            for (int i = 0; i < customTrackRenderers.size(); ++i) {
                final Renderer renderer = customTrackRenderers.get(i).renderer;
                if (renderer.getTrackType() == trackType) {
                    disabledIndices.add(i);
                }
            }

        }
        trackSelector.setDisabledRendererIndices(disabledIndices);
    }

    public void setPlayerView(@Nullable IPlayerView playerView) {
        if (adLoader.get() != null) {
            ViewGroup adContainer = adLoader.get().getAdContainer();
            // The ad container is added only when it has no parent, so a container still attached
            // elsewhere is not moved to the new view.
            if (playerView != null && adContainer != null) {
                // attach the ad container to the new player view if it is not attached yet
                if (adContainer.getParent() == null) {
                    playerView.getRootView().addView(adContainer);
                }
            } else {
                // player view is null, attempt to remove the old one
                if (this.playerView != null) {
                    this.playerView.getRootView().removeView(adContainer);
                }
            }
        }
        // The field is updated last because the removal branch above needs the previous view's
        // root.
        this.playerView = playerView;
    }

    @Nullable
    public IPlayerView getPlayerView() {
        return playerView;
    }

    public void setAudioFocusCallback(@Nullable AudioFocusCallback audioFocusCallback) {
        this.audioFocusCallback = audioFocusCallback;
    }

    /**
     * Moves any listeners registered to this instance to a new player.
     *
     * @param newPlayer The player to move all listeners to.
     */
    public void movePlayerListeners(@Nullable PlayerController newPlayer) {
        // A null target leaves all listeners registered here.
        if (newPlayer != null) {
            final PlayerListeners oldPlayerListeners = getPlayerListeners();
            final PlayerListeners newPlayerListeners = newPlayer.getPlayerListeners();
            for (PlayerListener listener : oldPlayerListeners.getPlayerListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (StreamingEventListener listener : oldPlayerListeners.getStreamingEventListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }


            for (DrmEventListener listener : oldPlayerListeners.getDrmEventListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (MetadataListener listener : oldPlayerListeners.getMetadataListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (PlayerControllerListener listener : oldPlayerListeners.getPlayerControllerListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (AdInterface.Listener listener : oldPlayerListeners.getAdsListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (TrackSelectionListener listener : oldPlayerListeners.getTrackSelectionListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (FormatChangeListener listener : oldPlayerListeners.getFormatChangeListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (LoadControlListener listener : oldPlayerListeners.getLoadControlListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (TransferListener listener : oldPlayerListeners.getTransferListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (com.branovex.android.player.VideoRendererListener listener : oldPlayerListeners.getVideoRendererListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (CatchupListener listener : oldPlayerListeners.getCatchupListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (HttpListener listener : oldPlayerListeners.getHttpListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (RequestModifier.Listener listener : oldPlayerListeners.getModifierListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            // Listener kinds not moved above are dropped by this clear.
            oldPlayerListeners.clear();
        }
    }

    /**
     * @param format           The {@link Format} of the video data being loaded.
     * @param trackSelection   The reason for the selection.
     * @param mediaTimeMs      The current playback position in milliseconds.
     */
    void videoFormatChange(@NonNull Format format, int trackSelection, long mediaTimeMs) {
        Log.d(TAG, "Video format change triggered: " + SdkConsts.selectionReasonToString(trackSelection) +
            ". New format:" +
            format.codecs + " " +
            format.width + "x" + format.height + " " +
            format.bitrate +
            ", at mediaTimeMs = " + mediaTimeMs);
        // The selector is told about the new format before the model updates, and the quality
        // computed by the model is what listeners receive.
        final ExtendedTrackSelector selector = trackSelector.get();
        if (selector != null) {
            selector.onDownstreamVideoFormatChanged(format);
        }

        VideoTrackQuality currentVideoTrackQuality = playerModel.setVideoFormat(format);
        playerListeners.fireVideoFormatChanged(format, trackSelection, mediaTimeMs, currentVideoTrackQuality);
    }

    /**
     * @param format           The {@link Format} of the audio data being loaded.
     * @param trackSelection   The reason for the selection.
     * @param mediaTimeMs      The current playback position in milliseconds.
     */
    void audioFormatChange(@NonNull Format format, int trackSelection, long mediaTimeMs) {
        Log.i(TAG, "Audio format changed triggered: " + SdkConsts.selectionReasonToString(trackSelection) +
            " New format:" +
            format.codecs +
            " Language: " + format.language +
            " Bitrate:" + format.bitrate);
        playerListeners.fireAudioFormatChanged(format, trackSelection, mediaTimeMs);
    }

    /**
     * @param format           The {@link Format} of the subtitle data being loaded.
     * @param trackSelection   The reason for the selection.
     * @param mediaTimeMs      The current playback position in milliseconds.
     */
    void subtitleFormatChange(@NonNull Format format, int trackSelection, long mediaTimeMs) {
        Log.i(TAG, "Subtitle format changed triggered: " + SdkConsts.selectionReasonToString(trackSelection) + " Language: " + format.language);
        playerListeners.fireSubtitleFormatChanged(format, trackSelection, mediaTimeMs);
    }

    /**
     * @param displayInfo Display information of the display the player is mostly on.
     */
    void onDisplayInfoChanged(@NonNull DisplayInfo displayInfo) {
        Log.i(TAG, "Display information changed: " + displayInfo.toString());
        PlayerConfig playerConfig = originalPlayerConfig.get();
        // The DRM configuration is passed as null when there is no original config.
        boolean secondaryDisplayAllowed = DisplayHelper.secondaryDisplayAllowed(displayInfo, getSecondaryDisplay(), playerConfig != null ? playerConfig.drmConfiguration : null);

        // State is saved only on the first disallowed event, so repeated events after pause()
        // cannot overwrite it with the paused state. pause() runs after saving so the bundle still
        // holds the playing state.
        if (!secondaryDisplayAllowed) {
            Log.w(TAG, "Secondary display not permitted");
            if (secondaryDisplayPlayerConfig == null) {
                Log.d(TAG, "Saving secondary display state");
                secondaryDisplayPlayerConfig = new Bundle();
                // Save player
                saveState(secondaryDisplayPlayerConfig);
            }

            if (playerView != null) {
                playerView.setVisible(false);
            }
            pause();

            playerListeners.fireDisplayChanged(displayInfo, false);
            final String msg = "Secondary display not permitted";

            // The SDK-wide flag decides whether a disallowed display is fatal or only reported as
            // an error; playback is paused and the view hidden either way.
            if (PlayerSDK.FATAL_ERROR_ON_SECONDARY_DISPLAY_NOT_ALLOWED) {
                onFatalPlayerException(new BranovexPlayerException(2, 17, msg));
            } else {
                playerListeners.fireError(new BranovexPlayerException(1, 17, msg));
            }
        } else {
            playerListeners.fireDisplayChanged(displayInfo, true);

            if (playerView != null) {
                playerView.setVisible(true);
            }

            if (secondaryDisplayPlayerConfig != null) {
                // Reload player
                try {
                    Log.i(TAG, "Display state changed, resuming playback");
                    // The saved bundle is cleared only after open() succeeds, so a failed reopen
                    // keeps it and the next allowed display event tries again.
                    open(secondaryDisplayPlayerConfig);
                    secondaryDisplayPlayerConfig = null;
                } catch (Exception e) {
                    Log.e(TAG, "Error while resuming playback: " + e.getMessage(), e);
                }
            }
        }
    }

    void fetchLicenses(@Nullable DrmInitData videoInitData, @Nullable DrmInitData audioInitData) throws BranovexPlayerException {
        // At least one of video or audio init data is required; an empty manager list is also an
        // error, not a no-op.
        if (videoInitData == null && audioInitData == null) {
            throw new BranovexPlayerException(2, 19, "No DRM init data found!", null);
        }

        if (drmLicenseManagers.isEmpty()) {
            throw new BranovexPlayerException(2, 19, "No DRM license managers found!", null);
        } else {
            // Managers are loaded in list order and the first failure stops the loop, so later
            // managers are not asked for licenses.
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                try {
                    //noinspection unchecked
                    drmLicenseManager.load(videoInitData, audioInitData);
                } catch (ProvisioningManager.ProvisionException provisionException) {
                    // This exception is used to separate provisioning errors from other DRM errors.
                    throw new BranovexPlayerException(2, 32, "Error during provisioning: " + provisionException.getMessage(), provisionException);
                } catch (Exception exception) {
                    throw new BranovexPlayerException(2, 19, "Error while fetching licenses: " + exception.getMessage(), exception);
                }
            }
        }
    }

    void removeLicense() throws BranovexPlayerException {
        if (drmLicenseManagers.isEmpty()) {
            throw new BranovexPlayerException(2, 19, "No DRM license managers found!", null);
        } else {
            // Removal also stops at the first failing manager, leaving later managers untouched.
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                try {
                    drmLicenseManager.remove();
                } catch (Exception exception) {
                    throw new BranovexPlayerException(2, 19, "Error while removing licenses: " + exception.getMessage(), exception);
                }
            }
        }
    }

    /**
     * @param hdcpLevel The HDCP level to which the current signal is restricted, or
     *                  {@code null} if can not be determined.
     */
    void updateHdcpLevel(@Nullable String hdcpLevel) {
        // A null level is logged as "Undefined"; the value is only stored, with no effect on
        // playback here.
        Log.d(TAG, "HDCP updated from "
            + ((lastHdcpLevel != null) ? lastHdcpLevel : "Undefined")
            + " to "
            + ((hdcpLevel != null) ? hdcpLevel : "Undefined"));

        lastHdcpLevel = hdcpLevel;
    }
    //region Sideloaded tracks
    private void loadSideloadedSubtitles(@NonNull PlayerConfig playerConfig) {

        //Add retained previously added sideloaded subtitle tracks
        for (SideloadedTrack track : playerConfig.sideloadedTracks) {
            if (track.trackType == SideloadedTrack.Type.SUBTITLE) {
                addSubtitleTrack(track.url, track.mimeType, track.language, track.label);
            }
        }

        final DownloadInfo info = DownloadInfo.load(playerConfig.contentUrl);

        final List<Track> downloadedSideloadedTracks = info.getSideloadedTracks();
        if (downloadedSideloadedTracks != null) {
            for (Track track : downloadedSideloadedTracks) {
                if (track instanceof SubtitleTrack) {
                    addSubtitleTrack((SubtitleTrack) track);
                }
            }
        }


    }

    @NonNull
    private List<MediaSource> getSideloadedSubtitleMediaSources(@NonNull List<SubtitleTrack> subtitleTracks) {
        final List<MediaSource> mediaSources = new ArrayList<>();
        // One source per track, in the same order as the input list.
        for (SubtitleTrack subtitleTrack : subtitleTracks) {
            Format format = Format.createTextSampleFormat(
                subtitleTrack.getId(),
                subtitleTrack.getMimeType(),
                null, // codecs
                Format.NO_VALUE, // bitrate
                0, // selectionFlags
                subtitleTrack.getLanguage(), //language
                Format.NO_VALUE, // accessibilityChannel
                null); // drmInitData
            // The URL and name are attached as metadata so they travel with the format.
            format = format.copyWithMetadata(new Metadata(new TextTrackMetadata(subtitleTrack.getUrl(), subtitleTrack.getName())));

            SingleSampleMediaSource subtitleMediaSource = new SingleSampleMediaSource(
                Uri.parse(subtitleTrack.getUrl()),
                getModifierDataSourceFactory(1),
                format,
                C.TIME_UNSET);
            mediaSources.add(subtitleMediaSource);
        }
        return mediaSources;
    }


    private void saveSideloadedSubtitleTracks(@NonNull Bundle bundle, @NonNull List<SubtitleTrack> sideloadedSubtitleTracks) {
        // An empty list leaves the bundle untouched, so subtitle entries already in it survive.
        if (sideloadedSubtitleTracks.size() > 0) {
            // replace old sideloaded subtitle tracks with the new ones
            ArrayList<SideloadedTrack> sideloadedTracks = bundle.getParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST");
            if (sideloadedTracks == null) {
                sideloadedTracks = new ArrayList<>();
            } else {
                // Only subtitle entries are replaced; other sideloaded track types in the bundle
                // are kept.
                Iterator<SideloadedTrack> iterator = sideloadedTracks.iterator();
                while (iterator.hasNext()) {
                    final SideloadedTrack sideloadedTrack = iterator.next();
                    if (sideloadedTrack.trackType == SideloadedTrack.Type.SUBTITLE) {
                        iterator.remove();
                    }
                }
            }

            for (SubtitleTrack subtitleTrack : sideloadedSubtitleTracks) {
                sideloadedTracks.add(new SideloadedTrack.SubtitleBuilder()
                    .url(subtitleTrack.getUrl())
                    .mimeType(subtitleTrack.getMimeType())
                    .language(subtitleTrack.getLanguage())
                    .label(subtitleTrack.getName())
                    .get()
                );

            }
            // The key must match the one read back when the bundle is opened.
            bundle.putParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST", sideloadedTracks);
        }
    }

    //endregion
    //region Updating configuration

    /**
     * This method creates a new media source from the resolved player configuration.
     * <p>
     * Could be overridden by subclasses to provide custom content media sources.
     *
     * @param playerConfig                 The player configuration.
     * @param attachInitialPositionProvider Whether an initial position provider should be attached.
     * @param playerPlugin                 The player plugin.
     * @return Returns the new media source.
     */
    @NonNull
    public MediaSource createContentMediaSource(@NonNull PlayerConfig playerConfig, boolean attachInitialPositionProvider,
                                                @NonNull PlayerPlugin playerPlugin) {
        // The config is resolved first, so the live configuration is always applied before the
        // source is built.
        playerConfig = resolvePlayerConfig(playerConfig).get();
        return createContentMediaSourceInternal(playerConfig, attachInitialPositionProvider, playerPlugin);
    }

    @NonNull
    protected PlayerConfig.Builder resolvePlayerConfig(@NonNull PlayerConfig playerConfig) {
        // The controller's live configuration overrides the one in the given config; subclasses
        // overriding this should keep that.
        return new PlayerConfig.Builder(playerConfig)
            .liveConfiguration(getLiveConfiguration());
    }
    //endregion
}
