package com.branovex.android.player;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.BranovexMediaDrm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.logutils.Log;
import com.branovex.utils.TimeUtils;
import com.branovex.utils.Validate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashPeriodNotFoundException;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {

    public enum State {
        Idle,

        Preparing,

        Buffering,

        Pausing,

        Playing,

        Finished,
    }

    /**
     * Enabled on API level 21 or above, unless HDCP exceptions are forced.
     */
    private static final boolean ENABLED_HDCP_HANDLING = !PlayerSDK.FORCE_HDCP_EXCEPTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;



    @NonNull
    private final Handler mainHandler;

    @NonNull
    private final AtomicReference<ExoPlayer> player;

    @NonNull
    protected final List<DrmLicenseManager<FrameworkMediaCrypto>> drmLicenseManagers;

    @NonNull
    protected final PlayerListeners playerListeners;

    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    @NonNull
    private final AdInterfaceImpl adInterfaceImpl;

    @NonNull
    private final AdHelper adHelper;

    @NonNull
    private TrickplayConfiguration trickplayConfiguration = new TrickplayConfiguration();


    private boolean latencySeekPending;

    private Boolean playWhenReady;

    private boolean waitingForHdmiToConnect;

    private boolean recoveringHdmi;

    @NonNull
    private HdmiState hdmiState = HdmiState.Unknown;

    @Nullable
    private String lastHdcpLevel;

    @Nullable
    private Bundle openBundleOnHdmiConnected;

    @Nullable
    private AudioTrack selectedAudioTrack;

    @Nullable
    private AudioTrack selectedAudioTrackBeforeSpeedChange;

    private interface ControllerAPIDelegate {
        void pause();

        void play();

        void setPosition(long positionUs);

        void applyTrickPlayConfig(@NonNull TrickplayConfiguration configuration);

        void attach(@NonNull PlayerController playerController);

        void detach(@NonNull PlayerController playerController, boolean releasing);

        void saveState(Bundle targetBundle);
    }

    /**
     * Trick-play mode that emulates fast forward and rewind by keeping the player paused and
     * issuing a series of seeks, each sized by the elapsed time and the configured speed.
     */
    private final class SeekMode extends TrickplayMode {

        @NonNull
        private final Handler handler = new Handler();
        private StateChangedListener stateChangedListener;
        private VideoRendererListener videoRendererListener;

        private long lastTimeNs;

        private long playerPositionMs;

        private float seekSpeed;

        private long minSeekPeriodNs;

        private boolean resumePlayback;

        private boolean firstPause;

        private boolean pauseReceived;

        private boolean renderedFirstFrame;

        private long seekModeFrameRenderedTimeoutMs;


        @NonNull
        private final Runnable seekRunnable = new Runnable() {
            @Override
            public void run() {
                // Seeks only while the controller reports Pausing; in any other state this step
                // does nothing and reschedules nothing.
                ExoPlayer p = player.get();
                if (p != null && getPlayerState() == State.Pausing) {
                    long now = System.nanoTime();
                    long diff = now - lastTimeNs;

                    // Throttles seeks to at most one per minSeekPeriodNs by re-posting itself for
                    // the remaining time instead of seeking early.
                    if (diff < minSeekPeriodNs) {
                        handler.postDelayed(this, TimeUtils.ns2ms(minSeekPeriodNs - diff));
                        return;
                    }
                    lastTimeNs = now;

                    // The jump is the elapsed wall time scaled by the speed, for example 100 ms
                    // elapsed at speed 8 moves 800 ms, and at speed -4 moves back 400 ms.
                    long positionChange = (long) (TimeUtils.ns2ms(diff) * seekSpeed);
                    playerPositionMs = p.getCurrentPosition();

                    // Skips a zero jump and a backward jump while already at position 0, so
                    // rewinding stops at the start instead of seeking to 0 again and again.
                    if (positionChange != 0 && (playerPositionMs != 0 || positionChange > 0)) {
                        long currentWindowDuration = p.getDuration();
                        // Stops stepping once the position has reached a known window duration;
                        // with an unset duration there is no end check.
                        if (currentWindowDuration != C.TIME_UNSET && p.getCurrentPosition() >= currentWindowDuration) {
                            return;
                        }
                        playerPositionMs += positionChange;
                        // A backward jump past the start is clamped to 0.
                        if (playerPositionMs < 0) {
                            playerPositionMs = 0;
                        }
                        p.seekTo(playerPositionMs);
                    }
                }
            }
        };

        @NonNull
        private final Runnable forceRenderedFirstFrameRunnable = new Runnable() {
            @Override
            public void run() {
                renderedFirstFrame = true;
                maybeScheduleNextSeek();
            }
        };

        SeekMode(@Nullable ControllerAPIDelegate previousAPI) {
            super(previousAPI);
        }

        @Override
        public void pause() {
            resumePlayback = false;
            maybeRemoveListener();
        }

        @Override
        public void play() {
            // A registered listener means a seek cycle is already running, so seeking is only
            // kicked off when play starts it fresh.
            boolean running = stateChangedListener != null;
            resumePlayback = true;
            maybeAddListener();
            if (!running) {
                startSeeking();
            }
        }

        @Override
        public void setPosition(long positionUs) {
            ExoPlayer p = player.get();
            if (p != null) {
                // C.TIME_UNSET is passed through unconverted rather than run through the
                // microsecond conversion.
                if (positionUs == C.TIME_UNSET) {
                    playerPositionMs = C.TIME_UNSET;
                } else {
                    playerPositionMs = C.usToMs(positionUs);
                }
                p.seekTo(playerPositionMs);
                // Resets the step clock so the next step measures elapsed time from this explicit
                // seek, not from the previous step.
                lastTimeNs = System.nanoTime();
            }
        }

        @Override
        public void saveState(Bundle targetBundle) {
            super.saveState(targetBundle);
            // Saved state records whether trick play was meant to run, so playback restored from
            // the bundle resumes or stays paused accordingly.
            targetBundle.putBoolean("INTENT_START_PLAYING", resumePlayback);
        }

        @Override
        public void attach(@NonNull PlayerController playerController) {
            super.attach(playerController);
            // Remembers whether playback was running before trick play took over, so detach can
            // resume it; the real player is then paused because seeking steps only happen while
            // paused.
            resumePlayback = getPlayerState() == State.Playing || isPlayWhenReady();
            firstPause = true;
            maybeAddListener();
            defaultAPI.pause();
        }

        private void maybeAddListener() {
            ExoPlayer p = player.get();
            if (resumePlayback && stateChangedListener == null && p != null) {
                stateChangedListener = new StateChangedListener();
                videoRendererListener = new VideoRendererListener();
                addVideoRendererListener(videoRendererListener);
                addPlayerListener(stateChangedListener);

                // force frequent video renderer refreshes while seeking
                p.setRenderingInterval(10);

            }
        }

        /**
         * When releasing, the listeners are removed but playback is not resumed, since the player
         * is going away.
         */
        @Override
        public void detach(@NonNull PlayerController playerController, boolean releasing) {
            maybeRemoveListener();
            if (releasing) {
                return;
            }
            if (resumePlayback) {
                defaultAPI.play();
                resumePlayback = false;
            }
            firstPause = true;


        }

        private void maybeRemoveListener() {
            // Pending seek and timeout callbacks are removed first so no step fires after the mode
            // stops; the rendering interval then goes back from 10 to 1000.
            handler.removeCallbacks(seekRunnable);
            handler.removeCallbacks(forceRenderedFirstFrameRunnable);
            if (stateChangedListener != null) {
                removePlayerListener(stateChangedListener);
                stateChangedListener = null;
            }
            if (videoRendererListener != null) {
                removeVideoRendererListener(videoRendererListener);
                videoRendererListener = null;
            }
            ExoPlayer p = player.get();
            if (p != null) {
                p.setRenderingInterval(1000);
            }
        }


        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            // The current audio track is remembered before audio is disabled, and audio is
            // re-enabled only if it was disabled here, so a track the user turned off stays off.
            maybeAddListener();
            super.applyTrickPlayConfig(trickplayConfiguration);
            if (!trickplayConfiguration.keepAudioEnabled) {
                if (selectedAudioTrack != null) {
                    selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
                    setAudioEnabled(false);
                }
            } else {
                if (selectedAudioTrackBeforeSpeedChange != null) {
                    selectedAudioTrackBeforeSpeedChange = null;
                    setAudioEnabled(true);
                }
            }
            seekSpeed = trickplayConfiguration.speed;
            // Converts the maximum seek rate into a minimum gap between seeks, for example
            // maxSeekFps 10 gives 100,000,000 ns, which is 100 ms.
            minSeekPeriodNs = (long) (1E9 / trickplayConfiguration.maxSeekFps);

            seekModeFrameRenderedTimeoutMs = trickplayConfiguration.seekModeFrameRenderedTimeoutMs;

            PlayerController.this.setPlaybackSpeed(seekSpeed);
        }


        /**
         * The next seek waits until the player has paused after the last seek and a frame from it
         * has been rendered. If no frame arrives, the timeout runnable marks the frame as rendered
         * after seekModeFrameRenderedTimeoutMs, so stepping cannot stall.
         */
        void maybeScheduleNextSeek() {
            if (pauseReceived) {
                if (renderedFirstFrame) {
                    renderedFirstFrame = false;
                    pauseReceived = false;
                    // The pending timeout is dropped because a real frame has arrived.
                    handler.removeCallbacks(forceRenderedFirstFrameRunnable);
                    handler.post(seekRunnable);
                } else {
                    handler.postDelayed(forceRenderedFirstFrameRunnable, seekModeFrameRenderedTimeoutMs);
                }
            }
        }

        private final class VideoRendererListener extends AbstractVideoRendererListener {
            @Override
            public void onRenderedFirstFrame(Surface surface) {
                renderedFirstFrame = true;
                maybeScheduleNextSeek();
            }
        }

        private final class StateChangedListener extends AbstractPlayerListener {
            @Override
            public void onStateChanged(@NonNull State state) {
                if (state == State.Pausing) {
                    startSeeking();
                }
            }
        }

        private void startSeeking() {
            ExoPlayer p = player.get();
            if (p != null) {
                // Acts only when the player is ready and not set to play, which is the paused
                // state that seeking relies on.
                if (p.getPlaybackState() == Player.STATE_READY && !p.getPlayWhenReady()) {
                    // On the first pause the start position and clock are recorded and the player
                    // is nudged 100 ms forward. The pause that follows this seek then drives the
                    // regular step cycle.
                    if (firstPause) {
                        firstPause = false;
                        playerPositionMs = p.getCurrentPosition();
                        lastTimeNs = System.nanoTime();
                        p.seekTo(playerPositionMs + 100);
                    } else {
                        pauseReceived = true;
                        maybeScheduleNextSeek();
                    }
                }
            }
        }
    }




    /**
     * Pushes the current DRM configuration to the branovex session managers. Licenses for selected
     * audio or video formats that carry DRM init data are fetched when prefetch is forced. The
     * seek to improve latency runs here, unless a selected video track needs a license first.
     */
    protected void onPeriodPreparedInternal(@NonNull MediaPeriod mediaPeriod, @NonNull TrackSelectionArray selections) {
        PlayerConfig playerConfig = getPlayerConfigInternal(mediaPeriod);
        final DrmConfiguration drmConfiguration = playerConfig != null ? playerConfig.drmConfiguration : null;
        if (drmConfiguration != null) {
            // Setup DRM config
            for (DrmLicenseManager<FrameworkMediaCrypto> drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                    ((BranovexDrmSessionManager) drmLicenseManager).updateConfig(drmConfiguration);
                }
            }
        }
        if (PlayerSDK.FORCE_DRM_LICENSE_PREFETCH) {
            // If we should prefetch the license after we prepared we do it here
            for (int i = 0; i < selections.length; i++) {
                TrackSelection selection = selections.get(i);
                if (selection != null) {
                    Format selectedFormat = selection.getSelectedFormat();
                    if (selectedFormat != null && selectedFormat.drmInitData != null) {
                        TrackRendererPlugin.Type type = null;
                        if (MimeTypes.isAudio(selectedFormat.sampleMimeType)) {
                            type = TrackRendererPlugin.Type.Audio;
                        } else if (MimeTypes.isVideo(selectedFormat.sampleMimeType)) {
                            type = TrackRendererPlugin.Type.Video;
                        }
                        if (type != null) {
                            // Is there a drm manager for this type?
                            DrmLicenseManager<FrameworkMediaCrypto> drmLicenseManager = getDrmSessionManager(type);
                            if (drmLicenseManager != null && drmLicenseManager.canAcquireSession(selectedFormat.drmInitData)) {
                                // Yes.. lets prefetch here
                                drmLicenseManager.fetchLicence(Looper.myLooper(), selectedFormat, drmConfiguration, true);
                            }
                        }
                    }
                }
            }
        }


        if (getLiveConfiguration().preferLatencyOverBufferSafety && latencySeekPending) {
            boolean waitForLicenseFetch = false;
            for (int i = 0; i < selections.length; i++) {
                TrackSelection selection = selections.get(i);
                if (selection != null) {
                    Format selectedFormat = selection.getSelectedFormat();
                    boolean video = MimeTypes.isVideo(selectedFormat.sampleMimeType);
                    if (selectedFormat != null && selectedFormat.drmInitData != null && video) {
                        waitForLicenseFetch = true;
                        break;
                    }
                }
            }
            // With encrypted video selected, the latency seek stays pending and is not cleared
            // here.
            if (!waitForLicenseFetch) {
                latencySeekPending = false;
                seekToImproveLatency();
            }
        }
    }

    @Nullable
    protected PlayerConfig getPlayerConfigInternal(@NonNull MediaPeriod mediaPeriod) {
        return originalPlayerConfig.get();
    }

    /**
     * Falls back to C.TRACK_TYPE_UNKNOWN when the error has no renderer format or no sample MIME
     * type.
     */
    private int getTrackType(@NonNull ExoPlaybackException error) {
        if (error.rendererFormat == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        if (error.rendererFormat.sampleMimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        return MimeTypes.getTrackType(error.rendererFormat.sampleMimeType);
    }



    /**
     * Forwards player events to the controller's internal handlers; the empty callbacks are
     * ignored on purpose.
     */
    private final class ExoPlayerEventListener extends Player.DefaultEventListener {

        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        public void onLoadingChanged(boolean isLoading) {

        }

        public void onRepeatModeChanged(int repeatMode) {

        }

        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            onPlaybackParametersChangedInternal(playbackParameters);
        }

        public void onPeriodPrepared(MediaPeriod mediaPeriod, TrackSelectionArray trackSelections) {
            onPeriodPreparedInternal(mediaPeriod, trackSelections);
        }

        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            PlayerController.this.onPlayerStateChangedInternal(playWhenReady, playbackState);
        }

        public void onTimelineChanged(final Timeline newTimeline, int reason) {
            onTimelineChangedInternal(newTimeline, reason);
        }

        public void onPlayerError(ExoPlaybackException error) {
            onPlayerErrorInternal(error);
        }


        public void onPositionDiscontinuity(int reason) {
            onPositionDiscontinuityInternal(reason);
        }

        public void onSeekProcessed() {
            onSeekProcessedInternal();
        }

        public void onFullyBuffered() {
            onFullyBufferedInternal();
        }

        public void onIsPlayingChanged(boolean isPlaying) {
            onIsPlayingChangedInternal(isPlaying);
        }

    }

    private void onPlayerException(@NonNull ParserException error, @NonNull Throwable cause) {
        onFatalPlayerException(new BranovexPlayerException(2, 30, "An error occurred while parsing the Manifest", cause, null));
    }

    /**
     * Checks the cause in a fixed order: expired keys, provisioning failure, then a media DRM
     * error. Anything not handled by those ends as a generic license acquisition error.
     */
    private void onPlayerException(@NonNull DrmSession.DrmSessionException error, @NonNull Throwable cause) {
        KeysExpiredException keysExpiredException = Validate.instanceOf(error.getCause(), KeysExpiredException.class);
        if (keysExpiredException != null) {
            onPlayerException(keysExpiredException, keysExpiredException);
            return;
        }
        ProvisioningManager.ProvisionException provisionException = Validate.instanceOf(error.getCause(), ProvisioningManager.ProvisionException.class);
        if (provisionException != null) {
            onFatalPlayerException(new BranovexPlayerException(2, 32, "Error during provisioning: " + provisionException.getMessage(), provisionException, null));
            return;
        }
        BranovexMediaDrm.BranovexMediaDrmException mediaDrm = Validate.instanceOf(error.getCause(), BranovexMediaDrm.BranovexMediaDrmException.class);
        if (mediaDrm != null) {
            // A media DRM error that is handled stops here; otherwise it falls through to the
            // generic fatal error.
            if (onPlayerException(mediaDrm)) {
                return;
            }
        }
        onFatalPlayerException(new BranovexPlayerException(2, 25, "An error occurred during license acquisition", cause, null));
    }

    private void onPlayerException(@NonNull KeysExpiredException error, @NonNull Throwable cause) {
        onFatalPlayerException(new BranovexPlayerException(2, 18, "The current license key expired", cause, null));
    }

    private void onPlayerException(@NonNull BehindLiveWindowException error, @NonNull Throwable cause) {
        onFatalPlayerException(new BranovexPlayerException(2, 22, "Playback position behind live window", error.getCause(), null));
    }

    private void onPlayerException(@NonNull HttpDataSource.HttpDataSourceException error, @NonNull Throwable cause) {
        //check if we're playing an ad
        if (player.get().isPlayingAd()) {
            player.get().seekToDefaultPosition();

            BranovexPlayerException exception = BranovexPlayerException.createError(2, "An error happened during ads", error);
            playerListeners.fireError(exception);
            adInterfaceImpl.adError(adHelper.ad, exception);
        } else {
            // Unknown host and socket timeout causes get their own error codes; any other cause is
            // wrapped as a download error.
            if (error.getCause() instanceof UnknownHostException) {
                onFatalPlayerException(BranovexPlayerException.createFatal(error, 37));
                return;
            }

            if (error.getCause() instanceof SocketTimeoutException) {
                onFatalPlayerException(BranovexPlayerException.createFatal(error, 38));
            } else {
                onFatalPlayerException(BranovexPlayerException.createFatal(DownloadException.create(cause)));
            }
        }
    }

    private void onPlayerException(@NonNull DashPeriodNotFoundException error, @NonNull Throwable cause) {
        onFatalPlayerException(BranovexPlayerException.createFatal(error));
    }

    /**
     * Synchronized because it reads and updates the HDCP and HDMI recovery fields together.
     */
    private synchronized void onPlayerException(@NonNull MediaCodec.CryptoException error, @NonNull Throwable cause, int trackType) {
        if (ENABLED_HDCP_HANDLING) {
            Log.d("PlayerController", "Crypto exception error code = " + error.getErrorCode());
            String hdcpLevel = getHdcpLevel();
            Log.d("PlayerController", "HDCP level was " + lastHdcpLevel + " now " + hdcpLevel + ", HDMI state = " + hdmiState + ", recovering = " + recoveringHdmi);
            // A changed HDCP level, or a crypto error while already recovering, is treated as an
            // output restriction. The state is saved, an HDCP error is fired as non-fatal, and the
            // player is released to wait for HDMI to reconnect.
            if (!Util.areEqual(hdcpLevel, lastHdcpLevel) || recoveringHdmi) {
                // If the HDCP level changed or we are recovering HDMI when we received the exception
                // save the state and release the player
                openBundleOnHdmiConnected = new Bundle();
                if (saveState(openBundleOnHdmiConnected)) {
                    waitingForHdmiToConnect = true;
                    recoveringHdmi = true;
                    playerListeners.fireError(createOutputNotAllowedException(error));
                    PlayerConfig playerConfig = originalPlayerConfig.get();
                    releaseInternal(playerConfig != null && playerConfig.preservePlayerResources, playerConfig != null && playerConfig.preservePlayerViewSurface);
                    return;
                }
                // If the state could not be saved, the new HDCP level is recorded and the error
                // falls through to the fatal decrypt error below.
                openBundleOnHdmiConnected = null;
                updateHdcpLevel(hdcpLevel);
            }
        }
        int category = 2;
        int errorCode;
        String m;
        // Audio decrypt errors use code 4; every other track type, including unknown, is reported
        // as video with code 6.
        if (trackType == C.TRACK_TYPE_AUDIO) {
            errorCode = 4;
            m = "Error decrypting audio data";
        } else {
            errorCode = 6;
            m = "Error decrypting video data";
        }
        onFatalPlayerException(new BranovexPlayerException(category, errorCode, m, error, error.getMessage() + " " + error.getErrorCode()));
    }

    @NonNull
    private BranovexPlayerException createOutputNotAllowedException(@Nullable Throwable cause) {
        return new BranovexPlayerException(1, 35, "HDCP Connection Error", cause);
    }

    @Nullable
    private String getHdcpLevel() {
        if (drmLicenseManagers.size() > 0) {
            // Do we have any DRM plugin registered?
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                    return ((BranovexDrmSessionManager) drmLicenseManager).getHdcpLevel();
                }
            }
        }
        return null;
    }

    /**
     * The offset is applied to the position read when the runnable runs on the main handler, not
     * when it is posted.
     */
    private void callAsyncSetPosition(final long offset) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Seek relative to the current position on the main handler
                setPosition(getPosition() + offset, false, 0);
            }
        });
    }
}
