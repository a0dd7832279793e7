package com.branovex.android.player;
import android.content.Context;
import android.util.Pair;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.KeyStatus;
import com.branovex.android.player.exceptions.BlocklistException;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.FilterException;
import com.branovex.android.player.exceptions.TunnelingException;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.subtitles.ExoSubtitlesStyleObserver;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.logutils.Log;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.AudioFocusManagerProxy;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.Util;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {
  @NonNull
  private final Context context;
  @NonNull
  private final PendingResources pendingResources;
  @NonNull
  private final AtomicReference<ExoPlayer> player;
  @NonNull
  protected final PlayerListeners playerListeners;
  private float volume = 1.0f;

  @NonNull
  protected final List<DrmLicenseManager<FrameworkMediaCrypto>> drmLicenseManagers;
  @NonNull
  private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;
  @NonNull
  private final AtomicReference<BranovexLoadControl> loadControl;
  @NonNull
  private final ExoPlayerEventListener exoPlayerEventListener = new ExoPlayerEventListener();
  @NonNull
  private final Semaphore openReleaseLock;
  /**
   * Combined with the uid of a model selection to form the DRM key group id of the current source.
   */
  private int openCounter;
  private final List<PlayerControllerPlugin.Component> playerControllerComponents;
  @NonNull
  private final TimelineManager timelineManager;
  @NonNull
  private final BandwidthMeterWrapper bandwidthMeterWrapper;
  @Nullable
  protected MediaSource mediaSource;
  @Nullable
  private SubtitlesStyleObserver subtitlesStyleObserver;
  @NonNull
  private AtomicReference<AdLoader> adLoader;
  /**
   * The video track of the last activated track selection.
   */
  @Nullable
  private VideoTrack selectedVideoTrack;

  /**
   * The video track the listeners were last notified about.
   */
  @Nullable
  private VideoTrack activatedVideoTrack;

  @Nullable
  private AudioTrack selectedAudioTrack;

  @Nullable
  private AudioTrack activatedAudioTrack;

  @Nullable
  private SubtitleTrack selectedSubtitleTrack;

  @Nullable
  private SubtitleTrack activatedSubtitleTrack;
  /**
   * Manages audio focus while playing
   */
  private AudioFocusManagerProxy audioFocusManagerProxy;
  private boolean firstTrackSelectionCompleted;
  /**
   * the playerModel the player is aware of right now
   */
  @NonNull
  private PlayerModel playerModel;
  @Nullable
  private IPlayerView playerView;
  @NonNull
  private AtomicReference<ExtendedTrackSelector> trackSelector;
  private int videoChangeFrameRateStrategy = C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS;
  @Nullable
  private SubtitlesStyle subtitlesStyle;
  @NonNull
  protected AtomicReference<PlayerConfig> originalPlayerConfig;
  /**
   * Defaults to the video filter configuration of {@link PlayerSDK#VIDEO_FILTER}.
   */
  @NonNull
  private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
  @Nullable
  private VideoFilterConfiguration adsFilterConfiguration;
  @Nullable
  private List<PlayerModelFilter> pendingPlayerModelFilters;
  /**
   * A surface which is set once the {@link ExoPlayer} has been created.
   */
  @Nullable
  private Surface pendingSurface;

  /**
   * Only the first BranovexDrmSessionManager whose track type matches is asked. Null is returned
   * if there is no such manager or its key status is not available.
   */
  @Nullable
  public Map<String, String> queryKeyStatus(@NonNull TrackRendererPlugin.Type type) {
    if (!drmLicenseManagers.isEmpty()) {
      for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
        if (drmLicenseManager instanceof BranovexDrmSessionManager) {
          BranovexDrmSessionManager manager = (BranovexDrmSessionManager) drmLicenseManager;
          if (type.equals(manager.getTrackType())) {
            try {
              return manager.queryKeyStatus();
            } catch (IllegalStateException e) {
              // Key status is not available
              return null;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Managers are tried in the order Other, Video, Audio; the first non-null result wins.
   */
  public Map<String, String> queryKeyStatus() {
    Map<String, String> keyStatus = queryKeyStatus(TrackRendererPlugin.Type.Other);
    if (keyStatus == null) {
      keyStatus = queryKeyStatus(TrackRendererPlugin.Type.Video);
      if (keyStatus == null) {
        keyStatus = queryKeyStatus(TrackRendererPlugin.Type.Audio);
      }
    }
    return keyStatus;
  }

  /**
   * Returns the value of the first BranovexDrmSessionManager of the given type, or C.TIME_UNSET if
   * there is none.
   */
  public long getLicenseRemainingDurationSec(@NonNull TrackRendererPlugin.Type type) {
    if (!drmLicenseManagers.isEmpty()) {
      for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
        if (drmLicenseManager instanceof BranovexDrmSessionManager) {
          BranovexDrmSessionManager manager = (BranovexDrmSessionManager) drmLicenseManager;
          if (type.equals(manager.getTrackType())) {
            return manager.getRemainingDurationSec();
          }
        }
      }
    }
    return C.TIME_UNSET;
  }

  /**
   * Same fallback order as queryKeyStatus(). A manager that itself reports C.TIME_UNSET also falls
   * through to the next type.
   */
  public long getLicenseRemainingDurationSec() {
    long value = getLicenseRemainingDurationSec(TrackRendererPlugin.Type.Other);
    if (value == C.TIME_UNSET) {
      value = getLicenseRemainingDurationSec(TrackRendererPlugin.Type.Video);
      if (value == C.TIME_UNSET) {
        value = getLicenseRemainingDurationSec(TrackRendererPlugin.Type.Audio);
      }
    }
    return value;
  }

  /**
   * hdmiStateChanged marks an open triggered by an HDMI state change; it can suppress autoplay
   * when pauseOnHdmiDisconnected is configured.
   */
  protected static final class ExtraParameters {
    protected final boolean hdmiStateChanged;

    protected ExtraParameters(boolean hdmiStateChanged) {
      this.hdmiStateChanged = hdmiStateChanged;
    }
  }

  private void notifyVisualComponents() {
    for (PlayerControllerPlugin.Component component : playerControllerComponents) {
      if (component instanceof PlayerControllerPlugin.VisualComponent) {
        ((PlayerControllerPlugin.VisualComponent) component).onComponentViewsChanged(this);
      }
    }
  }

  /**
   * Adds the key ids of the video and audio tracks of the selection to the BranovexDrmSessionManagers.
   * The groupId is the pair of the openCounter and the uid of the track selection.
   */
  private void setKeyIdsToDrmSessionManagers(@NonNull ExtendedTrackSelector.ModelSelection selection) {
    for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
      if (drmLicenseManager instanceof BranovexDrmSessionManager) {
        BranovexDrmSessionManager manager = (BranovexDrmSessionManager) drmLicenseManager;
        // The group id pairs openCounter with the selection uid, so equal uids from different
        // opens map to different key groups.
        Pair<Integer, Object> groupId = new Pair<>(this.openCounter, selection.uid);
        // only add video KeyIds for Other or, if a single DRM session is forced, for Video
        if (manager.getTrackType() == TrackRendererPlugin.Type.Other
            || (manager.getTrackType() == TrackRendererPlugin.Type.Video && PlayerSDK.FORCE_SINGLE_DRM_SESSION)) {
          for (VideoTrack videoTrack : selection.playerModel.getVideoTracks()) {
            for (VideoTrackQuality videoTrackQuality : videoTrack.getQualities()) {
              if (videoTrackQuality.getDrmInitData() != null) {
                for (int i = 0; i < videoTrackQuality.getDrmInitData().schemeDataCount; i++) {
                  DrmInitData.SchemeData data = videoTrackQuality.getDrmInitData().get(i);
                  // Scheme data without key ids is skipped, so no group is added with an empty key
                  // list.
                  if (data.keyIds != null && data.keyIds.length != 0) {
                    manager.addGroupWithKeys(groupId, data.keyIds);
                  }
                }
              }
            }
          }
        }

        // only add audio KeyIds for Other or, if a single DRM session is forced, for Audio
        if (manager.getTrackType() == TrackRendererPlugin.Type.Other
            || (manager.getTrackType() == TrackRendererPlugin.Type.Audio && PlayerSDK.FORCE_SINGLE_DRM_SESSION)) {
          for (AudioTrack audioTrack : selection.playerModel.getAudioTracks()) {
            if (audioTrack.getDrmInitData() != null) {
              for (int i = 0; i < audioTrack.getDrmInitData().schemeDataCount; i++) {
                DrmInitData.SchemeData data = audioTrack.getDrmInitData().get(i);
                if (data.keyIds != null && data.keyIds.length != 0) {
                  manager.addGroupWithKeys(groupId, data.keyIds);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * True if the model has no video tracks, or if at least one track that is not a trick-mode track
   * allows output. Trick-mode tracks never count, so a model whose only permitted track is
   * trick-mode yields false.
   */
  private boolean isVideoOutputAllowed(@NonNull PlayerModel playerModel) {
    if (playerModel.getVideoTracks().isEmpty()) {
      // We only handle video tracks, so if we don't have them assume it is allowed
      return true;
    } else {
      boolean result = false;
      for (VideoTrack track : playerModel.getVideoTracks()) {
        result = !track.isTrickModeTrack() && track.isOutputAllowed();
        if (result) {
          break;
        }
      }
      return result;
    }
  }

  /**
   * Renderer containers are appended, not replaced. If several text or video renderers are given,
   * the last one sets the subtitles observer or video renderer.
   */
  private synchronized void onRenderers(@NonNull PlayerPlugin playerPlugin, @Nullable final ExtraParameters extraParameters, @NonNull List<TrackRendererPlugin.TrackRendererContainer> safeTrackRendererContainers) {
    Renderer videoRenderer = null;
    for (int i = 0; i < safeTrackRendererContainers.size(); i++) {
      this.trackRendererContainers.add(safeTrackRendererContainers.get(i));
      if (safeTrackRendererContainers.get(i).renderer.getTrackType() == C.TRACK_TYPE_TEXT) {
        // We got a text render so let's check if it is an observable text renderer
        TrackRendererPlugin.TrackRendererContainer trackRendererContainer = safeTrackRendererContainers.get(i);
        if (trackRendererContainer.renderer instanceof SubtitlesStyleObserver) {
          this.subtitlesStyleObserver = (SubtitlesStyleObserver) trackRendererContainer.renderer;
        } else if (trackRendererContainer.viewId != null) {
          // if none is provided by the renderer, look up the view by its id
          View view = getComponentView(trackRendererContainer.viewId);
          if (view instanceof SubtitleView) {
            this.subtitlesStyleObserver = new ExoSubtitlesStyleObserver(((SubtitleView) view));
          }
        }
      } else if (safeTrackRendererContainers.get(i).renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
        videoRenderer = safeTrackRendererContainers.get(i).renderer;
      }
    }

    // Re-applies the stored style so a newly found subtitles observer picks it up.
    this.setSubtitlesStyle(this.subtitlesStyle);
    final PlayerConfig config = originalPlayerConfig.get();
    // Without a player config nothing is set up: no track selector, no player and no media source.
    if (config != null) {
      final VideoTrackSelection.Factory adaptiveTrackSelectionFactory = new VideoTrackSelection.Factory(this, videoRenderer);
      // A pending track selector is consumed once; a new one is built only when none is pending.
      ExtendedTrackSelector playerTrackSelector = this.pendingResources.trackSelector.getAndSet(null);
      if (playerTrackSelector == null) {
        playerTrackSelector = new ExtendedTrackSelector(Util.getCurrentDisplayModeSize(this.context),
            adaptiveTrackSelectionFactory,
            new ExtendedTrackSelector.PlayerInfoProvider() {
              @Override
              public int getCurrentPeriodIndexInCurrentWindow() {
                final ExoPlayer player = PlayerController.this.player.get();
                // -1 while no player exists yet.
                return player == null ? -1 : PlayerController.getCurrentPeriodIndexInCurrentWindow(player);
              }

              @Override
              @NonNull
              public KeyStatus getDrmKeyStatus(@NonNull VideoTrackQuality videoTrackQuality,
                                               @Nullable Format videoInputFormat) {
                // The first BranovexDrmSessionManager of type Video or Other answers; any later
                // managers are not consulted.
                BranovexDrmSessionManager drmSessionManager = null;
                for (DrmLicenseManager<FrameworkMediaCrypto> manager : PlayerController.this.drmLicenseManagers) {
                  if (manager instanceof BranovexDrmSessionManager) {
                    drmSessionManager = (BranovexDrmSessionManager) manager;
                    if (drmSessionManager.getTrackType() == TrackRendererPlugin.Type.Video
                        || drmSessionManager.getTrackType() == TrackRendererPlugin.Type.Other) {
                      KeyStatus keyStatus = drmSessionManager.getDrmKeyStatus(videoTrackQuality);
                      // if the key status of the quality is unknown, fall back to the input format
                      if (keyStatus == KeyStatus.Unknown && videoInputFormat != null) {
                        keyStatus = drmSessionManager.getDrmKeyStatus(videoInputFormat);
                      }
                      return keyStatus;
                    }
                  }
                }
                return KeyStatus.Unknown;
              }
            },
            new ExtendedTrackSelector.EventListener() {
              @Override
              public void onTrackSelectionActivated(@NonNull ExtendedTrackSelector.ModelSelection modelSelection) {
                // Ad selections change neither the player model, the selected tracks nor the
                // listeners.
                if (!modelSelection.isAd) {
                  firstTrackSelectionCompleted = true;
                  // Computed before migrateFromPlayerModel runs, so the comparison is against the
                  // model in effect before this selection.
                  final boolean playerModelChanged = !PlayerController.this.playerModel.equals(modelSelection.playerModel);
                  PlayerController.this.migrateFromPlayerModel(modelSelection.playerModel);
                  PlayerController.this.selectedVideoTrack = modelSelection.selectedVideoTrack;
                  PlayerController.this.selectedAudioTrack = modelSelection.selectedAudioTrack;
                  PlayerController.this.selectedSubtitleTrack = modelSelection.selectedSubtitleTrack;

                  if (playerModelChanged) {
                    playerListeners.firePlayerModelChanged();
                  }

                  // Fire video stream changed listener if a different video track has been selected.
                  if (!Util.areEqual(activatedVideoTrack, modelSelection.selectedVideoTrack)) {
                    playerListeners.fireVideoTrackChanged(modelSelection.selectedVideoTrack);
                  }

                  // Fire audio stream changed listener if a different audio track has been selected.
                  if (!Util.areEqual(activatedAudioTrack, modelSelection.selectedAudioTrack)) {
                    playerListeners.fireAudioTrackChanged(modelSelection.selectedAudioTrack);
                  }

                  // Fire subtitle stream changed listener if a different subtitle track has been selected.
                  if (!Util.areEqual(activatedSubtitleTrack, modelSelection.selectedSubtitleTrack)) {
                    playerListeners.fireSubtitleTrackChanged(modelSelection.selectedSubtitleTrack);
                  }

                  // Fire error when no video track is selected and the output of the
                  // video tracks is not allowed
                  final boolean videoOutputNotAllowed = modelSelection.selectedVideoTrack == null
                      && !isVideoOutputAllowed(modelSelection.playerModel);
                  if (videoOutputNotAllowed) {
                    playerListeners.fireError(createOutputNotAllowedException(null));
                  }

                  // Update activated tracks after the listeners have been notified
                  activatedVideoTrack = modelSelection.selectedVideoTrack;
                  activatedAudioTrack = modelSelection.selectedAudioTrack;
                  activatedSubtitleTrack = modelSelection.selectedSubtitleTrack;

                  // Pausing comes after the activated tracks are updated, so a re-entrant
                  // selection during pause() compares against the new tracks.
                  if (videoOutputNotAllowed && isPauseOnHdmiDisconnected()) {
                    pause();
                  }
                }
              }

              @Override
              public void onTrackSelection(@NonNull ExtendedTrackSelector.ModelSelection modelSelection) {
                // Registers the DRM key groups for every selection, ads included.
                PlayerController.this.setKeyIdsToDrmSessionManagers(modelSelection);
              }

              @Override
              public void onVideoKeyStatusChanged(List<VideoTrackQuality> qualityList) {
                playerListeners.fireTrackKeyStatusChanged(qualityList);
              }

              @Override
              public void onUnsupportedContent(int contentType, int filterReason) {
                playerListeners.fireError(FilterException.create(contentType, filterReason,
                    SdkConsts.filterReasonToString(filterReason)));
              }

              @Override
              public void onNoRendererFound(int contentType) {
                Log.w("PlayerController", "No renderer found for content type: " + SdkConsts.mediaTypeToString(contentType));
              }

              @Override
              public void onTunnelingError(@NonNull TunnelingException exception) {
                // Tunneling failures are reported with code 40 and the exception's own reason
                // text.
                playerListeners.fireError(new BranovexPlayerException(1, 40,
                    exception.reasonString(), exception));
              }

              @Override
              public void onVideoBlocklistError(@NonNull BlocklistException exception) {
                // Blocklist failures are reported with code 41.
                playerListeners.fireError(new BranovexPlayerException(1, 41,
                    "Video blocklist error", exception));
              }
            }, config
        );
      }

      trackSelector.set(playerTrackSelector);
      // The pending load control is consumed here, and getLoadControl() below is what the builder
      // uses.
      loadControl.set(pendingResources.loadControl.getAndSet(null));

      setDownloaderPreselectedTracks(playerTrackSelector, config);
      setVideoHdEnabled(playerTrackSelector, isHdPlaybackEnabled());
      setInitialVideoTrack(playerTrackSelector, config);

      setVideoFilterConfiguration(videoFilterConfiguration, adsFilterConfiguration);
      setVideoCodec(playerTrackSelector, getMediaCodecSelector(), config);
      setAudioPreferredTrack(playerTrackSelector, config);
      setSubtitlePreferredTrack(playerTrackSelector, config);
      // Filters collected before the selector existed are handed over and cleared, so they are
      // never added twice.
      playerTrackSelector.addPlayerModelFilters(pendingPlayerModelFilters);
      pendingPlayerModelFilters = null;

      applyExoConfiguration();

      if (playerView != null) {
        playerView.prepareSurface();
      }

      // Create player
      final ExoPlayer exoPlayer;
      // A pending player is consumed once and reused; the renderer array and builder below are
      // used only when none is pending.
      if (this.pendingResources.player.get() != null) {
        exoPlayer = this.pendingResources.player.getAndSet(null);
      } else {
        // Renderer order follows trackRendererContainers, including containers appended by earlier
        // calls.
        Renderer[] renderers = new Renderer[trackRendererContainers.size()];
        int pos = 0;
        for (TrackRendererPlugin.TrackRendererContainer container : trackRendererContainers) {
          renderers[pos++] = container.renderer;
        }

        exoPlayer = new ExoPlayer.Builder(context, renderers).setTrackSelector(playerTrackSelector)
            .setLoadControl(getLoadControl())
            .setBandwidthMeter(bandwidthMeterWrapper)
            .setLooper(Util.getLooper())
            .useStandaloneMediaClock(config.useStandaloneMediaClock)
            .releaseTimeoutMs(PlayerSDK.PLAYER_RELEASE_TIMEOUT_MS)
            .build();
      }
      // Publishing the player, adding the listener and creating the audio focus proxy happen under
      // one lock on the player reference.
      synchronized (player) {
        this.player.set(exoPlayer);
        this.player.get().addListener(this.exoPlayerEventListener);
        createAudioFocusManagerProxy();
      }

      setTrickplayConfiguration(getTrickplayConfiguration());

      Log.d("PlayerController", "Setting FrameRate Strategy to " + videoChangeFrameRateStrategy);
      exoPlayer.setVideoChangeFrameRateStrategy(videoChangeFrameRateStrategy);

      exoPlayer.setSeekParameters(getSeekParameters(PlayerSDK.SEEK_MODE));

      // Hook up the track selector to the DRM and video renderer events
      addDrmEventListener(playerTrackSelector);
      addVideoRendererListener(playerTrackSelector);

      // Set surface if pending
      if (this.pendingSurface != null) {
        // A surface set before the player existed is applied now and then cleared.
        setSurface(pendingSurface);
        pendingSurface = null;
      }

      // The video metadata listener is enabled only if listeners were registered before the player
      // existed.
      if (!playerListeners.getVideoMetadataListeners().isEmpty()) {
        enableVideoMetadataListener(exoPlayer, true);
      }

      // Exo Player is ready: Allow operations on the player to be executed now.
      this.openReleaseLock.release();

      // Apply volume
      if (volume != 1.0f) {
        // We just re-apply the volume as it will be set on the new players
        setVolume(volume);
      }

      // Create media source and prepare
      final AdLoader adLoader = createAdLoader(config);
      // No ad loader while an ad request or schedule is configured is fatal, and the method
      // returns before any media source is prepared.
      if (adLoader != null) {
        setAdLoader(adLoader);
        adLoader.setPlayerController(this);
      } else if (config.adRequest != null || config.adSchedule != null) {
        onFatalPlayerException(new BranovexPlayerException(2, 31,
            "Ad request is not supported", null, null));
        return;
      }

      // With a media source hook the source is built asynchronously, and preparing, seeking and
      // playing happen in the callback.
      if (adLoader != null && adLoader.requiresMediaSourceHook()) {
        // Add the ad container to the player view
        final ViewGroup adContainer = adLoader.getAdContainer();
        // The ad container is added only when both a player view and a container exist.
        if (playerView != null && adContainer != null) {
          playerView.getRootView().addView(adContainer);
        }
        try {
          PlayerConfig playerConfig = config;
          adLoader.createMediaSource(playerConfig, playerPlugin, new AdLoader.Listener() {
            @Override
            public void onMediaSource(@NonNull MediaSource mediaSource) {
              // The player can be released before the callback runs, which is reported as fatal.
              ExoPlayer exoPlayer = player.get();
              if (exoPlayer != null) {
                audioFocusManagerProxy.updateAudioFocus(
                    exoPlayer.getPlayWhenReady(),
                    Player.STATE_BUFFERING);
                exoPlayer.prepare(mediaSource);

                // seekTo takes milliseconds, so 2500000 µs becomes 2500 ms. This path skips the
                // InitialPositionProvider and HDMI checks used below.
                if (playerConfig.positionUs > 0) {
                  exoPlayer.seekTo(TimeUtils.us2ms(playerConfig.positionUs));
                }

                if (isPlayWhenReady()) {
                  PlayerController.this.play();
                }
              } else {
                onFatalPlayerException(new BranovexPlayerException(2, 31,
                    "Error player is null", null, null));
              }
            }

            @Override
            public void onError(@NonNull Exception error) {
              onFatalPlayerException(new BranovexPlayerException(2, 31,
                  "Error creating media source", error, null));
            }
          });
        } catch (Exception e) {
          onFatalPlayerException(new BranovexPlayerException(2, 31,
              "Error creating media source", e, null));
        }
      } else {
        mediaSource = createMediaSource(playerPlugin);
        // Audio focus is updated as if buffering before prepare, using the current play-when-ready
        // flag.
        audioFocusManagerProxy.updateAudioFocus(
            exoPlayer.getPlayWhenReady(),
            Player.STATE_BUFFERING);
        exoPlayer.prepare(mediaSource);
        if (config.positionUs > 0) {
          // When an InitialPositionProvider is set, it takes precedence and positionUs is ignored.
          if (timelineManager.getProvider() != null) {
            Log.w("PlayerController", "Ignoring configuration positionUs since an InitialPositionProvider is set");
          } else {
            exoPlayer.seekTo(TimeUtils.us2ms(config.positionUs));
          }
        }
        // Autoplay is suppressed only when pauseOnHdmiDisconnected is configured and this open
        // came from an HDMI state change.
        boolean pauseOnHdmiDisconnected = config.pauseOnHdmiDisconnected && (extraParameters != null && extraParameters.hdmiStateChanged);
        if (isPlayWhenReady() && !pauseOnHdmiDisconnected) {
          this.play();
        }
      }
    }
  }
}
