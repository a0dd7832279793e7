package com.branovex.android.player;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdApiWrapper;
import com.branovex.android.adverts.AdClientInterface;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.logutils.Log;
import com.branovex.utils.Validate;
import com.google.android.exoplayer2.AudioFocusManagerProxy;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ManifestFallbackException;
import com.google.android.exoplayer2.source.dash.DashPeriodNotFoundException;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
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
     * The ExoPlayer instance
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;

    /**
     * The track selector instance
     */
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;

    /**
     * The set of available TrackRenderers
     */
    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

    @NonNull
    protected final PlayerListeners playerListeners;

    /**
     * The current state of the player
     */
    @NonNull
    private State playerState = State.Idle;

    @NonNull
    private PlayerModel playerModel;

    @NonNull
    private final TimelineManager timelineManager;

    @NonNull
    private AtomicReference<AdLoader> adLoader;

    @NonNull
    private final AdHelper adHelper;

    /**
     * The current volume of the player (user set)
     */
    private float volume = 1.0f;

    /**
     * The original player config
     */
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    /**
     * Asynchronous player loader
     */
    @Nullable
    AsyncPlayerLoader loader;

    private int analyticsSessionType = 0;

    @NonNull
    protected final List<DrmLicenseManager<FrameworkMediaCrypto>> drmLicenseManagers;

    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;

    /**
     * Stays -1 until a non-empty timeline arrives with reason 0 or 2.
     */
    private int currentPeriodIndex = -1;

    /**
     * Set when an ad ends, and cleared on play, pause, an API 23 speed change, or when the content
     * ends or the player goes idle.
     */
    private boolean waitingForContentFinished;

    private boolean seekToEndRequested;

    private Boolean playWhenReady;

    @Nullable
    private AudioTrack selectedAudioTrack;

    @Nullable
    private AudioTrack selectedAudioTrackBeforeSpeedChange;

    @NonNull
    private TrickplayConfiguration trickplayConfiguration = new TrickplayConfiguration();

    @NonNull
    private final CatchupManager catchupManager;

    private AudioFocusManagerProxy audioFocusManagerProxy;

    /**
     * Delegate that wraps default and special behaviour, like trickplay.
     */
    private interface ControllerAPIDelegate {
        /**
         * Pause the playback.
         */
        void pause();

        /**
         * Start playback.
         */
        void play();

        /**
         * Set the video position (in 'us').
         *
         * @param us position in 'us'. {@link com.google.android.exoplayer2.C#TIME_UNSET} indicates an unset position
         */
        void setPosition(long us);

        /**
         * Called when trick play config changed.
         *
         * @param trickplayConfiguration configuration to apply.
         */
        void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration);

        /**
         * Called on attach the controller.
         *
         * @param playerController controller instance.
         */
        void attach(@NonNull PlayerController playerController);

        /**
         * Called on detach the controller.
         *
         * @param playerController controller instance.
         * @param isReleasing      whether the detach happens because of a release.
         */
        void detach(@NonNull PlayerController playerController, boolean isReleasing);

        /**
         * Store required state information to the provided bundle.
         *
         * @param targetBundle bundle to receive the information
         */
        void saveState(Bundle targetBundle);
    }

    /**
     * Default delegate
     */
    private class DefaultAPI implements ControllerAPIDelegate {

        @Override
        public void pause() {
            // The requested state is recorded even when no player exists yet. Waiting for the
            // content to finish is cancelled before the null check.
            playWhenReady = false;

            //stop waiting for content finished if we stop the playback
            waitingForContentFinished = false;

            // The player reference is read and used under its own lock, so the null check, the
            // audio focus update and setPlayWhenReady all act on the same instance. Audio focus is
            // updated first, with the current playback state.
            synchronized (player) {
                final ExoPlayer p = player.get();
                if (p == null) {
                    return;
                }
                Log.i("PlayerController", "Pause");
                audioFocusManagerProxy.updateAudioFocus(playWhenReady, p.getPlaybackState());
                p.setPlayWhenReady(playWhenReady);
            }
        }

        @Override
        public void play() {
            playWhenReady = true;

            //stop waiting for content finished if we start the playback again
            waitingForContentFinished = false;

            // A value of 1 is used up here. It is reset to 0 before the sessions start, so later
            // play calls do not start them again.
            if (analyticsSessionType == 1) {
                analyticsSessionType = 0;
                maybeStartAnalyticsSessions();
            }

            synchronized (player) {
                final ExoPlayer p = player.get();
                if (p == null) {
                    return;
                }
                Log.i("PlayerController", "Play");
                audioFocusManagerProxy.updateAudioFocus(playWhenReady, p.getPlaybackState());
                p.setPlayWhenReady(playWhenReady);
            }
        }

        @Override
        public void setPosition(long us) {
            final ExoPlayer p = player.get();
            if (p != null) {
                // TIME_UNSET is passed to seekTo unchanged rather than being converted. Any other
                // value is converted from µs to the ms that seekTo expects. For example, 2500000
                // µs becomes 2500 ms.
                if (us == C.TIME_UNSET) {
                    p.seekTo(C.TIME_UNSET);
                } else {
                    p.seekTo(C.usToMs(us));
                }
            }
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            // Leaving trickplay for the default behaviour always resets the speed to 1, both on
            // the player and in the controller.
            final ExoPlayer p = player.get();
            if (p != null) {
                p.setPlaybackParameters(getPlaybackParameters(1f));
            }
            setPlaybackSpeed(1f);
        }

        @Override
        public void attach(@NonNull PlayerController playerController) {
            restoreTracksBeforeSpeedChange();
        }

        @Override
        public void detach(@NonNull PlayerController playerController, boolean isReleasing) {
            // The current audio selection is kept, so that the next attach re-enables the audio
            // renderers through restoreTracksBeforeSpeedChange.
            selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
        }

        @Override
        public void saveState(Bundle targetBundle) {
            // nothing to store
        }
    }

    /**
     * Base for trickplay delegates. It captures the track group indices at attach time and saves
     * them in state bundles. Subclasses forward plain operations to a fresh DefaultAPI.
     */
    private abstract class TrickplayMode implements ControllerAPIDelegate {

        @NonNull
        protected final DefaultAPI defaultAPI;

        /**
         * Track group indices in use when trickplay was attached.
         */
        private int previousVideoTrackGroupIndex;
        private int previousAudioTrackGroupIndex;

        TrickplayMode(@Nullable final ControllerAPIDelegate previousAPI) {
            defaultAPI = new DefaultAPI();
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            // nothing to apply
        }

        protected void setAudioEnabled(boolean enabled) {
            final ExtendedTrackSelector ts = trackSelector.get();
            if (ts != null) {
                setRenderersEnabled(ts, trackRendererContainers, C.TRACK_TYPE_AUDIO, enabled);
            }
        }

        @Override
        @CallSuper
        public void attach(@NonNull PlayerController playerController) {

            // store the current tracks
            previousVideoTrackGroupIndex = PlayerController.this.originalPlayerConfig.get().videoTrackGroupIndex;
            VideoTrack currentVideoTrack = getVideoTrack();
            if (currentVideoTrack != null) {
                previousVideoTrackGroupIndex = currentVideoTrack.getOriginalGroupIndex();
            }

            previousAudioTrackGroupIndex = PlayerController.this.originalPlayerConfig.get().audioTrackGroupIndex;
            AudioTrack currentAudioTrack = getAudioTrack();
            if (currentAudioTrack != null) {
                previousAudioTrackGroupIndex = currentAudioTrack.getOriginalGroupIndex();
            }
        }

        @Override
        @CallSuper
        public void saveState(Bundle targetBundle) {
            // Saves the group indices captured at attach, not the tracks in use during trickplay.
            targetBundle.putInt("INTENT_VIDEO_TRACK_GROUP_IDX", previousVideoTrackGroupIndex);
            targetBundle.putInt("INTENT_AUDIO_TRACK_GROUP_IDX", previousAudioTrackGroupIndex);
        }
    }

    private void restoreTracksBeforeSpeedChange() {
        final ExtendedTrackSelector ts = trackSelector.get();
        if (ts == null) {
            return;
        }

        // restore audio track selection
        if (selectedAudioTrackBeforeSpeedChange != null) {
            // The marker is cleared after re-enabling, so a second call does nothing. Without a
            // track selector the marker is left in place.
            setRenderersEnabled(ts, trackRendererContainers, C.TRACK_TYPE_AUDIO, true);
            selectedAudioTrackBeforeSpeedChange = null;
        }
    }

    /**
     * Trickplay by changing the playback speed. Audio can optionally be disabled while the speed
     * is changed.
     */
    private final class DecoderMode extends TrickplayMode {

        private float appliedSpeed = 0;

        DecoderMode(@Nullable final ControllerAPIDelegate previousAPI) {
            super(previousAPI);
        }

        @Override
        public void pause() {
            defaultAPI.pause();
        }

        @Override
        public void play() {
            defaultAPI.play();
        }

        @Override
        public void setPosition(long us) {
            defaultAPI.setPosition(us);
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            super.applyTrickPlayConfig(trickplayConfiguration);
            final float speed = trickplayConfiguration.speed;
            // Zero or negative speeds are rejected before anything is changed.
            if (speed <= 0) {
                Log.w("PlayerController", "Cannot set a speed to " + speed);
                return;
            }
            // Repeating the applied speed does nothing. appliedSpeed starts at 0, so the first
            // valid speed is always applied.
            if (speed == appliedSpeed) {
                return;
            }
            final ExoPlayer ep = player.get();
            ExtendedTrackSelector ets = trackSelector.get();
            if (ep == null || ets == null) {
                return;
            }

            // When audio is dropped, the selected track is remembered so it can be restored later.
            // Audio is re-enabled only if it was previously disabled here, and the marker is
            // cleared so this happens once.
            if (!trickplayConfiguration.keepAudioEnabled) {
                // disable audio
                if (selectedAudioTrack != null) {
                    selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
                    setAudioEnabled(false);
                }
            } else {
                // restore audio
                if (selectedAudioTrackBeforeSpeedChange != null) {
                    selectedAudioTrackBeforeSpeedChange = null;
                    setAudioEnabled(true);
                }
            }

            Log.d("PlayerController", "Playback-Speed set to " + speed);
            ep.setPlaybackParameters(getPlaybackParameters(speed));
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                waitingForContentFinished = false;
                // On API 23 only, the new speed is followed by a one millisecond forward seek from
                // the current content position. waitingForContentFinished is cleared first so that
                // onPlayerStateChangedInternal does not mistake the state changes from this seek
                // for the end of an ad and seek to the content end.
                ep.seekTo(ep.getContentPosition() + 1);
            }
            // The speed is recorded only after the player has accepted the new parameters, and
            // appliedSpeed last of all.
            setPlaybackSpeed(speed);
            appliedSpeed = speed;
        }

        @Override
        public void detach(@NonNull PlayerController playerController, boolean isReleasing) {
            // nothing to detach
        }
    }

    protected void onTimelineChangedInternal(Timeline newTimeline, int reason) {
        final ExoPlayer ep = player.get();
        timelineManager.onExoTimelineChanged(newTimeline);
        // Empty timelines are ignored entirely. Only reasons 0 and 2 refresh the period index, the
        // thumbnails and the timeline and period listeners. Duration, seek range and catchup are
        // updated for every non-empty timeline.
        if (ep != null && !newTimeline.isEmpty()) {
            if (reason == 0 || reason == 2) {
                this.currentPeriodIndex = ep.getCurrentPeriodIndex();
                Object manifest = ep.getCurrentManifest();
                if (manifest instanceof DashManifest) {
                    DashManifest dashManifest = (DashManifest) manifest;
                    ExtendedTrackSelector.extractDashThumbnails(dashManifest, newTimeline, playerModel);
                }
                if (!playerListeners.getTimelineListeners().isEmpty()) {
                    playerListeners.fireTimelineChanged(newTimeline, manifest);
                    Timeline.Period period = new Timeline.Period();
                    // The period is fetched with its ids set, so listeners receive the period's
                    // identifiers.
                    playerListeners.firePeriodChanged(newTimeline.getPeriod(this.currentPeriodIndex, period, true));
                }
                if (!playerListeners.getTimelineChangedListeners().isEmpty()) {
                    playerListeners.fireTimelineChanged(getTimeline());
                }
                if (!playerListeners.getPeriodChangedListeners().isEmpty()) {
                    playerListeners.firePeriodChanged(getTimeline().getPeriod(this.currentPeriodIndex));
                }
            }

            Timeline.Window w = new Timeline.Window();
            final long dur = newTimeline.getWindow(ep.getCurrentWindowIndex(), w).getDurationUs();
            // A negative duration, such as TIME_UNSET, is not reported as a duration change.
            if (dur >= 0) {
                playerListeners.fireDurationChanged(dur);
            }
            playerListeners.fireSeekRangeChanged(0, w.getDurationMs());
            this.catchupManager.manifestUpdated();
        }
    }

    protected void onPlayerErrorInternal(ExoPlaybackException error) {
        Throwable cause = error.getCause();
        // An error held by a branovex DRM session manager replaces the cause reported by the
        // player. The first manager that has an error wins.
        for (final DrmLicenseManager<?> drmLicenseManager : this.drmLicenseManagers) {
            if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                DrmSession.DrmSessionException drmError = ((BranovexDrmSessionManager) drmLicenseManager).getError();
                if (drmError != null) {
                    cause = drmError;
                    break;
                }
            }
        }
        if (cause != null) {
            // The cause types are tested in this order, and the first match decides which report
            // is raised. Reordering them changes which type wins when a cause matches more than
            // one.
            ParserException pe = Validate.instanceOf(cause, ParserException.class);
            if (pe != null) {
                onPlayerException(pe, cause);
                return;
            }
            DrmTodayException dte = Validate.instanceOf(cause, DrmTodayException.class);
            if (dte != null) {
                onPlayerException(dte, cause);
                return;
            }
            DrmSession.DrmSessionException dse = Validate.instanceOf(cause, DrmSession.DrmSessionException.class);
            if (dse != null) {
                onPlayerException(dse, cause);
                return;
            }
            KeysExpiredException ke = Validate.instanceOf(cause, KeysExpiredException.class);
            if (ke != null) {
                onPlayerException(ke, cause);
                return;
            }
            ManifestFallbackException mfe = Validate.instanceOf(cause, ManifestFallbackException.class);
            if (mfe != null) {
                onPlayerException(mfe, cause);
                return;
            }
            BehindLiveWindowException be = Validate.instanceOf(cause, BehindLiveWindowException.class);
            if (be != null) {
                onPlayerException(be, cause);
                return;
            }
            HttpDataSource.HttpDataSourceException httpE = Validate.instanceOf(cause, HttpDataSource.HttpDataSourceException.class);
            if (httpE != null) {
                onPlayerException(httpE, cause);
                return;
            }
            MediaCodec.CryptoException ce = Validate.instanceOf(cause, MediaCodec.CryptoException.class);
            if (ce != null) {
                // A crypto exception is the only one reported together with the track type of the
                // failing renderer.
                onPlayerException(ce, cause, getTrackType(error));
                return;
            }
            DashPeriodNotFoundException de = Validate.instanceOf(cause, DashPeriodNotFoundException.class);
            if (de != null) {
                onPlayerException(de, cause);
                return;
            }

            // This is an exact, case-sensitive match on the message text. A null message does not
            // match.
            if ("License Expired".equals(cause.getMessage())) {
                onFatalPlayerException(new BranovexPlayerException(
                        2,
                        18,
                        "The current license key expired",
                        cause));
                return;
            }
        }
        // This is reached when there is no cause or no check above matched. The original playback
        // error, not its cause, is attached.
        onFatalPlayerException(new BranovexPlayerException(
                2,
                11,
                "An error occurred during playback",
                error));
    }

    private void onPlayerException(@NonNull DrmTodayException pe, @NonNull Throwable cause) {
        onFatalPlayerException(new BranovexPlayerException(
                2,
                15,
                "An error occurred during license acquisition",
                cause,
                null));
    }

    protected void onPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        AnalyticsSession as = this.analyticsSession.get();
        if (as != null) {
            as.onExoPlayerStateChanged(playWhenReady, playbackState);
        }
        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            adLoader.onPlayerStateChanged(playWhenReady, playbackState);
        }
        final ExoPlayer ep = this.player.get();
        if (ep != null) {
            // When an ad reaches STATE_ENDED, the controller starts waiting for the content to
            // finish. seekToEndRequested is reset so that exactly one seek to the end is issued
            // below.
            if (ep.isPlayingAd() && playbackState == ExoPlayer.STATE_ENDED) {
                this.waitingForContentFinished = true;
                this.seekToEndRequested = false;
            }
            // Once the ad is over, this seeks a single time to one millisecond before the content
            // end. For example, a content duration of 60000 ms gives a seek to 59999 ms. The wait
            // ends only on STATE_ENDED or STATE_IDLE.
            if (this.waitingForContentFinished && !ep.isPlayingAd()) {
                if (!this.seekToEndRequested) {
                    ep.seekTo(ep.getContentDuration() - 1);
                    this.seekToEndRequested = true;
                }
                if (playbackState == ExoPlayer.STATE_ENDED || playbackState == ExoPlayer.STATE_IDLE) {
                    this.waitingForContentFinished = false;
                }
            }
        }
        // While waiting for the content to finish, the intermediate states are not passed on, so
        // listeners do not see the seek to the end as buffering or playback.
        if (!this.waitingForContentFinished) {
            maybeChangePlayerState(translateExoPlayerState(playbackState, playWhenReady));
        }
    }

    protected void onPositionDiscontinuityInternal(int reason) {
        maybeChangePeriod(reason);

        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            adLoader.onPositionDiscontinuity(reason);
        }
    }

    protected void onPlaybackParametersChangedInternal(PlaybackParameters params) {
        setPlaybackSpeed(params.speed);
    }

    protected void onSeekProcessedInternal() {
        this.playerListeners.fireSeekCompleted();
        AnalyticsSession as = this.analyticsSession.get();
        if (as != null) {
            as.seekProcessed();
        }
    }

    protected void onFullyBufferedInternal() {
        this.playerListeners.fireOnFullyBuffered();
    }

    protected void onIsPlayingChangedInternal(boolean playing) {
        // Only Pausing and Playing are toggled by this callback. Any other state is left to the
        // playback state handling.
        if (this.playerState == State.Pausing && playing) {
            maybeChangePlayerState(State.Playing);
        }
        if (this.playerState == State.Playing && !playing) {
            maybeChangePlayerState(State.Pausing);
        }
    }

    private final class AdInterfaceImpl implements AdInterface {

        @NonNull
        AdApiWrapper adApiWrapper = new AdApiWrapper();

        /**
         * The wrapper stays the same object for callers of getAdApi. Only its delegate is swapped,
         * and a null loader clears it.
         */
        void onLoaderSet(@Nullable AdLoader adLoader) {
            if (adLoader == null) {
                adApiWrapper.setDelegate(null);
            } else {
                adApiWrapper.setDelegate(adLoader.getAdApi());
            }
        }

        @Override
        public void addAdListener(@NonNull AdInterface.Listener adStatusReporter) {
            playerListeners.addListener(adStatusReporter);
        }

        @Override
        public void removeAdListener(@NonNull AdInterface.Listener adStatusReporter) {
            playerListeners.removeListener(adStatusReporter);
        }

        @Override
        public boolean isPlaying() {
            final ExoPlayer player = PlayerController.this.player.get();
            final AdLoader adLoader = PlayerController.this.adLoader.get();

            // This reports an ad as playing only when an ad loader is set and a player exists.
            return adLoader != null && player != null && player.isPlayingAd();
        }

        @Override
        public long getPosition() {
            final ExoPlayer player = PlayerController.this.player.get();
            if (player == null) {
                return 0;
            }
            if (player.isPlayingAd()) {
                // getCurrentPosition is in milliseconds and this method returns microseconds. For
                // example, 1500 ms becomes 1500000 µs. Negative positions are clamped to 0, and 0
                // is also returned when no ad is playing.
                long posUs = player.getCurrentPosition() * 1000L;
                return posUs < 0 ? 0 : posUs;
            }
            return 0;
        }

        @Override
        public void adWillStart(@NonNull Ad ad) {
            PlayerController.this.adHelper.adWillStart(ad);
        }

        @Override
        public void adStarted(@NonNull Ad ad) {
            PlayerController.this.adHelper.adStarted(ad);
        }

        @Override
        public void adCompleted() {
            PlayerController.this.adHelper.adCompleted();
        }

        @Override
        public void adClicked(@Nullable String clickThroughUrl) {
            PlayerController.this.adHelper.adClicked(clickThroughUrl);
        }

        @Override
        public void adError(Ad ad, BranovexPlayerException e) {
            PlayerController.this.adHelper.adError(ad, e);
        }

        @Override
        public void adPaused() {
            PlayerController.this.adHelper.adPaused();
        }

        @Override
        public void adResumed(@NonNull Ad ad) {
            PlayerController.this.adHelper.adResumed(ad);
        }

        @Override
        public void adSkipped() {
            PlayerController.this.adHelper.adSkipped();
        }

        @Override
        public void scheduleAd(@NonNull AdRequest adRequest) {
            Assertions.checkNotNull(adRequest, "Cannot schedule a null adRequest");
            // While an ad is playing, scheduling requests are dropped with a warning rather than
            // queued.
            if (this.isPlaying()) {
                Log.w("PlayerController", "Already playing an ad. Ignoring ad scheduling request.");
            } else {
                final AdLoader adLoader = PlayerController.this.adLoader.get();
                if (adLoader == null) {
                    Log.w("PlayerController", "No AdLoader available. Ignoring ad scheduling request.");
                    return;
                }
                adLoader.scheduleAd(adRequest);
            }
        }

        @Override
        public AdApi getAdApi() {
            return adApiWrapper;
        }

    }

    private final class AdClientInterfaceImpl implements AdClientInterface {

        @Nullable
        private AdClientInterface.Listener clientListener;

        @Override
        public void setClientListener(@Nullable final AdClientInterface.Listener clientListener) {
            this.clientListener = clientListener;
        }

        @Nullable
        @Override
        public AdClientInterface.Listener getClientListener() {
            return clientListener;
        }
    }

    /**
     * Passing false sends a null listener, which removes any listener set before. Only renderers
     * of video track type receive the message.
     */
    private void enableVideoMetadataListener(@NonNull ExoPlayer player, boolean enable) {
        VideoFrameMetadataListener listener = null;
        if (enable) {
            listener = new VideoFrameMetadataListener() {
                @Override
                public void onVideoFrameAboutToBeRendered(long presentationTimeUs,
                                                          long releaseTimeNs,
                                                          Format format,
                                                          @Nullable MediaFormat mediaFormat) {

                    playerListeners.fireOnVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat);
                }
            };
        }
        // send the listener (or null to remove it) to every video renderer
        for (final TrackRendererPlugin.TrackRendererContainer container : trackRendererContainers) {
            if (container.renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                player.createMessage(container.renderer)
                        .setType(6)
                        .setPayload(listener)
                        .send();
            }
        }
    }

    /**
     * Reapplies the user volume when the audio focus volume multiplier changes.
     */
    private final class VolumeListener implements AudioFocusManagerProxy.VolumeMultiplayerListener {
        public void onVolumeMultiplier(float volumeMultiplier) {
            setVolume(volume);
        }
    }
}
