package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.adverts.ClientAdProvider;
import com.branovex.android.adverts.ServerAdProvider;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {

    private static final String TAG = "PlayerController";

    @NonNull
    private State playerState = State.Idle;

    /**
     * The player which is used to play the stream.
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;

    @NonNull
    private final Semaphore openReleaseLock;

    @Nullable
    AsyncPlayerLoader loader;

    private boolean analyticsSeekRequested;

    /**
     * The analytics session type used during the load.
     */
    private int analyticsSessionType = 0;

    /**
     * A flag if we had a fatal error which happened on a separate display hence we are still recovering.
     */
    private boolean recoveringHdmi;

    // -- Callbacks tracking --//
    private boolean seeking;

    /**
     * Set in preparePlayer when latency is preferred over buffer safety, and cleared by the first
     * licence key load.
     */
    private boolean latencySeekPending;

    protected static final class ExtraParameters {
        protected final boolean hdmiStateChanged;

        protected ExtraParameters(boolean hdmiStateChanged) {

            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    private float playbackSpeed = 1f;
    /**
     * -1 means no period has been reported yet.
     */
    private int currentPeriodIndex = -1;

    // Main controllers
    /**
     * The main handler pushing all messages to be executed on the main thread.
     */
    @NonNull
    private final Handler mainHandler;
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;
    @NonNull
    private PlayerModel playerModel;
    @NonNull
    protected final PlayerListeners playerListeners;
    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;
    @NonNull
    private final BandwidthMeterWrapper bandwidthMeterWrapper;
    @NonNull
    private AtomicReference<AdLoader> adLoader;
    @NonNull
    private final AdHelper adHelper;

    @NonNull
    private static State translateExoPlayerState(int exoPlayerState, boolean playWhenReady) {
        State state = State.Idle;
        switch (exoPlayerState) {
            case ExoPlayer.STATE_BUFFERING:
                state = State.Buffering;
                break;
            case ExoPlayer.STATE_ENDED:
                state = State.Finished;
                break;
            // READY splits on playWhenReady into Playing or Pausing. Unknown ExoPlayer states fall
            // back to Idle.
            case ExoPlayer.STATE_READY:
                state = playWhenReady ? State.Playing : State.Pausing;
                break;
            case ExoPlayer.STATE_IDLE:
                state = State.Idle;
                break;
            default:
                Log.e(TAG, "Unknown ExoPlayer state: " + exoPlayerState);
                break;
        }
        return state;
    }

    @NonNull
    protected MediaSource createContentMediaSourceInternal(@NonNull PlayerConfig playbackState, boolean withInitialPositionProvider, @NonNull PlayerPlugin plugin) {


        MediaSource mediaSource = plugin.createMediaSource(playbackState, withInitialPositionProvider, this);

        List<MediaSource> sideloadedTracks = getSideloadedSubtitleMediaSources(playerModel.getSideloadedSubtitleTracks());
        if (!sideloadedTracks.isEmpty()) {
            // The main source goes first, ahead of the sideloaded subtitle sources, before they
            // are merged.
            sideloadedTracks.add(0, mediaSource);
            mediaSource = new MergingMediaSource(sideloadedTracks.toArray(new MediaSource[sideloadedTracks.size()]));
        }

        // Either clipping bound being set wraps the source. An unset start becomes 0, and an unset
        // end becomes Long.MIN_VALUE, which ExoPlayer's ClippingMediaSource reads as the end of
        // the source. Example: start unset and end 30_000_000 clip from 0 to 30_000_000 us.
        if (playbackState.clippingStartUs != -9223372036854775807L || playbackState.clippingEndUs != -9223372036854775807L) {
            long start = playbackState.clippingStartUs == -9223372036854775807L ? 0 : playbackState.clippingStartUs;
            long end = playbackState.clippingEndUs == -9223372036854775807L ? Long.MIN_VALUE : playbackState.clippingEndUs;
            Log.d(TAG, "Applying ClippingMediaSource, from " + start + " until " + end);
            mediaSource = new ClippingMediaSource(mediaSource, start, end);
        }

        if (adLoader.get() != null) {
            adLoader.get().maybeWrapMediaSource(mediaSource, playbackState);
        }

        return mediaSource;
    }

    @Nullable
    private AdLoader createAdLoader(@NonNull PlayerConfig playbackState) {
        // Check for server side ad support
        if (playbackState.adRequest == null && playbackState.adSchedule == null) {
            for (ServerAdProvider provider : Adverts.getServerProviders()) {
                AdLoader adLoader = provider.createAdLoader(playbackState);
                if (adLoader != null) {
                    return adLoader;
                }
            }
            return null;
        } else {
            for (ClientAdProvider provider : Adverts.getClientProviders()) {
                AdLoader adLoader = provider.createAdLoader(playbackState.adRequest);
                if (adLoader != null) {
                    return adLoader;
                }
            }
            return null;
        }
    }

    @Nullable
    protected PlayerPlugin getPlayerPlugin(@NonNull PlayerConfig playbackState) {
        // Plugins are asked in registration order, and the first that supports the content type
        // and DRM setup is used.
        for (PlayerPlugin plugin : PlayerSDK.getPlayerPlugins()) {
            if (plugin.isFormatSupported(playbackState.contentType, playbackState.drmConfiguration)) {
                return plugin;
            }
        }
        return null;
    }

    @Nullable
    private DrmEventListener drmEventListener;

    @SuppressLint("WrongConstant")
    protected void preparePlayer(@Nullable ExtraParameters extraParameters) {
        PlayerConfig currentConfig = originalPlayerConfig.get();
        // The lock is released on every path, including this early return, so a waiting open or
        // release is not blocked.
        if (currentConfig == null) {
            openReleaseLock.release();
            // Nothing to play
            Log.w(TAG, "No playback state available, unable to prepare player!");
            return;
        }

        Log.d(TAG, "Initializing player backend for: " + currentConfig.contentUrl);

        // Initialize the buffer configuration
        BufferConfiguration bufferConfiguration = getBufferConfiguration();
        {
            Log.d(TAG, "" + bufferConfiguration);
        }

        // Initialize the live configuration
        LiveConfiguration liveConfiguration = getLiveConfiguration();
        {
            // Set once per prepare; onLicenseKeysLoaded consumes it so the latency seek runs at
            // most once.
            if (liveConfiguration.preferLatencyOverBufferSafety) {
                latencySeekPending = true;
            }
            Log.d(TAG, "" + liveConfiguration);
        }

        PlayerPlugin plugin = getPlayerPlugin(currentConfig);

        if (plugin != null) {
            // A type of 0 marks the first preparation, so analytics sessions start only then.
            if (this.analyticsSessionType == 0) {
                // Initial preparation, start the analytics session
                maybeStartAnalyticsSessions();
            }

            // Released before loading starts, so the async loader cannot deadlock against open or
            // release.
            openReleaseLock.release();
            loader = new AsyncPlayerLoader(plugin, extraParameters);
            loader.execute();
        } else {
            openReleaseLock.release();
            // We do not have a player to play the content
            onFatalPlayerException(new BranovexPlayerException(2, 11, "No playback plugin is found", null));
        }

        // Registered whenever a config exists, even when no plugin was found.
        drmEventListener = new DrmEventListener() {
            @Override
            public void onLicenseKeysLoaded() {
                if (getLiveConfiguration().preferLatencyOverBufferSafety
                        && latencySeekPending) {
                    latencySeekPending = false;
                    seekToImproveLatency();
                }
            }

            @Override
            public void onLicenseKeysChanged() {
                Log.d(TAG, "License Keys Loaded Changed Now");
            }

            @Override
            public void onLicenseLoadError(int errorCount, int maxErrorCount, @Nullable DownloadException exception) {
                Log.d(TAG, "License Keys Load Error");
            }
        };
        this.addDrmEventListener(drmEventListener);
    }

    /**
     * Moves a live stream closer to its edge once, after licence keys load. Worked example: edge
     * 60_000_000 us, position 50_000_000, segment 4_000_000, ATO 1_000_000, live edge latency 3000
     * ms, minPlaybackStartMs 2500 gives seekable edge 57_000_000, window 7_000_000, latency point
     * 7_000_000, offset 7_000_000 - 2_500_000 = 4_500_000.
     */
    private void seekToImproveLatency() {
        if (isLive()) {
            long currentEdgeTime = getLiveEdgeUs(false);
            long currentPositionInPeriod = getPositionInPeriod();
            // A zero position or an unset edge time means there is nothing reliable to measure
            // against, so no seek happens.
            if (currentPositionInPeriod != 0 &&
                    currentEdgeTime != -9223372036854775807L) {
                long segmentDuration = DashUtils.getSegmentDurationTimeUs(player.get());
                long ato = DashUtils.getAvailabilityTimeOffset(player.get());
                long seekableEdgeTime = currentEdgeTime;
                // A segment duration of -1 means it is unknown; the raw edge is then used as the
                // seekable edge.
                if (segmentDuration != -1L) {
                    seekableEdgeTime = seekableEdgeTime - (segmentDuration - ato);
                }
                long forwardSeekOffsetWindow = seekableEdgeTime - currentPositionInPeriod;
                long seekOffset = 0;
                if (forwardSeekOffsetWindow > 0) {
                    seekOffset = forwardSeekOffsetWindow;
                }
                long latencySeekPoint = (currentEdgeTime) - currentPositionInPeriod - (getLiveEdgeLatency() * 1000L);
                if (latencySeekPoint > 0) {
                    // The latency point can only shrink the offset, never grow it past the
                    // seekable window.
                    seekOffset = Math.min(seekOffset, latencySeekPoint);
                }
                seekOffset = seekOffset - (getBufferConfiguration().minPlaybackStartMs * 1000L);
                Log.d(TAG, "Seeking " + seekOffset + " us Forward Seek Offset Window = " + forwardSeekOffsetWindow + " LatencySeekPoint = " + latencySeekPoint);
                Log.d(TAG, "Segment Duration = " + DashUtils.getSegmentDurationTimeUs(player.get()) + " ATO = " + DashUtils.getAvailabilityTimeOffset(player.get()));
                // Subtracting the start buffer can make the offset zero or negative; then no seek
                // is issued.
                if (seekOffset > 0) {
                    callAsyncSetPosition(seekOffset);
                }
            }
        }
    }

    private void maybeStartAnalyticsSessions() {
        AnalyticsMetaData analyticsMetaData = getAnalyticsMetaData();
        AnalyticsSession session = analyticsSession.get();
        if (analyticsMetaData != null && session != null) {
            session.start(this, analyticsMetaData);
        } else if (session != null) {
            String msg = "Analytics plugin registered, but not meta-data specified! Unable to initialize Analytics session!";
            Log.w(TAG, msg);
            Crashlog.log(TAG, msg);
        }
    }

    private boolean isViewDataReported = false;

    private void maybeChangePlayerState(@NonNull State newState) {
        State lastState = playerState;
        if (lastState != newState) {
            // Transitions that fail the table are logged and dropped, so playerState keeps its old
            // value.
            if (isValidPlayerStateTransition(lastState, newState)) {
                // Runs while playerState still holds the old state; the listeners in
                // onPlayerStateChangeCompleted only see the new one.
                onPlayerStateChangeRequested(lastState, newState);
                Log.d(TAG, "Playback state changed. Last: " + lastState + " New: " + newState);
                playerState = newState;
                // The seeking flag survives only into Buffering; any other new state clears it.
                seeking &= newState == State.Buffering;
                onPlayerStateChangeCompleted(newState);
            } else {
                Log.w(TAG, "Invalid playback state transition. Last: " + lastState + " New: " + newState);
            }
        }
    }

    /**
     * Idle may only go to Preparing, and only Idle may enter Preparing. Preparing cannot jump
     * straight to Playing.
     */
    private boolean isValidPlayerStateTransition(@NonNull State lastState, @NonNull State newState) {
        boolean transit = false;
        switch (lastState) {
            case Idle:
                transit = newState == State.Preparing;
                break;
            case Preparing:
                transit = newState == State.Idle || newState == State.Buffering || newState == State.Pausing || newState == State.Finished;
                break;
            case Buffering:
                transit = newState == State.Idle || newState == State.Pausing || newState == State.Playing || newState == State.Finished;
                break;
            case Pausing:
                transit = newState == State.Idle || newState == State.Buffering || newState == State.Playing || newState == State.Finished;
                break;
            case Playing:
                transit = newState == State.Idle || newState == State.Buffering || newState == State.Pausing || newState == State.Finished;
                break;
            case Finished:
                transit = newState == State.Idle || newState == State.Buffering || newState == State.Pausing || newState == State.Playing;
                break;
        }
        return transit;
    }

    private void onPlayerStateChangeRequested(@NonNull State lastState, @NonNull State newState) {
        // View data is reported once per controller, on the first Buffering to Playing or Pausing
        // change. If the config is null the flag stays false, so a later transition tries again.
        if (lastState == State.Buffering && (newState == State.Playing || newState == State.Pausing) && !isViewDataReported) {
            PlayerConfig currentConfig = originalPlayerConfig.get();
            if (currentConfig != null) {
                isViewDataReported = true;
                ViewLoader.register(this, currentConfig, getControllerRegisterViewType());
                Log.d(TAG, "View loader started");
            } else {
                Log.e(TAG, "Cannot start view loader with invalid playback state");
            }
        }

        maybeReportContentPosition(newState);

        AnalyticsSession session = this.analyticsSession.get();

        // A pending analytics seek ends on the first Playing or Pausing state and is reported only
        // once.
        if ((newState == State.Playing || newState == State.Pausing) && analyticsSeekRequested && session != null) {
            analyticsSeekRequested = false;
            session.seekEnd();
        }

        // Reset period tracking once playback finished
        if (newState == State.Finished && !playerListeners.getTimelineListeners().isEmpty()) {
            // Reset the last known period
            currentPeriodIndex = -1;
            // Report period changes
            playerListeners.firePeriodChanged((Timeline.Period) null);
            playerListeners.firePeriodChanged((com.branovex.android.player.models.Timeline.Period) null);
        }

        if (recoveringHdmi) {
            if (newState == State.Pausing || newState == State.Playing) {
                // We got recovered good
                recoveringHdmi = false;
            }
        }
    }

    /**
     * Defines the type how this controller has been registered on backend.
     *
     * @return The register view type
     */
    protected int getControllerRegisterViewType() {
        return 1;
    }

    /**
     * Every completed transition is also recorded in the crash log under the playback state key.
     */
    private void onPlayerStateChangeCompleted(@NonNull State newState) {


        playerListeners.fireStateChanged(newState);
        // Listeners get the Finished state before the looping seek to 0 is issued.
        checkLoopingAfterStateChange(newState);

        // Keep crashlog informed
        Crashlog.set("CL-Playback-State", newState.toString());
    }

    @NonNull
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            maybeReportContentPosition(getPlayerState());
        }
    };

    private void maybeReportContentPosition(@NonNull State newState) {
        ExoPlayer exoPlayer = this.player.get();
        // Content positions are held back while an ad is active; AdHelper reports ad positions
        // instead.
        if (!adHelper.adStarted()) {
            switch (newState) {
                case Pausing:
                case Finished:
                    playerListeners.firePlaybackPositionChanged(exoPlayer == null ? 0 : exoPlayer.getContentPosition());
                    break;
                case Playing:
                    // Removing before reposting keeps a single pending tick. The runnable reads
                    // the current state, so the chain stops as soon as playback leaves Playing.
                    mainHandler.removeCallbacks(updateProgressAction);
                    playerListeners.firePlaybackPositionChanged(exoPlayer == null ? 0 : exoPlayer.getContentPosition());
                    mainHandler.postDelayed(updateProgressAction, PlayerSDK.PLAYBACK_POSITION_PERIOD_MS);
                    break;
            }
        }
    }

    public long getBitrateEstimate() {
        return bandwidthMeterWrapper.getBitrateEstimate();
    }

    /**
     * Restarts playback from the beginning when it finished and looping is enabled.
     *
     * @param newState The new state
     */
    private void checkLoopingAfterStateChange(State newState) {
        if (newState == State.Finished && isLoopingEnabled()) {
            setPosition(0, false, PlayerSDK.SEEK_MODE);
        }
    }

    private void setPlaybackSpeed(float newSpeed) {
        // Listeners are only told about real changes to the speed.
        if (playbackSpeed != newSpeed) {
            Log.d(TAG, "Setting playback speed: " + newSpeed);
            this.playbackSpeed = newSpeed;
            this.playerListeners.fireSpeedChanged(newSpeed);
        }
    }

    @NonNull
    private PlaybackParameters getPlaybackParameters(float newSpeed) {
        PlaybackParameters params;
        PlayerConfig playerConfig = originalPlayerConfig.get();
        // Without a config, only the speed is set and the ad speed-up and restore options are not
        // applied.
        if (playerConfig == null) {
            params = new PlaybackParameters(newSpeed);
        } else {
            params = new PlaybackParameters(newSpeed, 1.0f,
                    false, playerConfig.enableAdSpeedUp,
                    playerConfig.restoreSpeed);
        }
        return params;
    }


    /**
     * Tracks at most one active ad and polls its position on its own runnable, separate from the
     * content position runnable.
     */
    private final class AdHelper {


        @Nullable
        private Ad ad;
        private long lastPositionMs = -1L;
        private boolean adWillStartReported = false;

        private void maybeReportAdsPosition() {
            Ad currentAd = this.ad;
            if (currentAd == null) {
                return;
            }

            long position = -1L;
            ExoPlayer exoPlayer = player.get();
            if (exoPlayer != null) {
                AdLoader loader = adLoader.get();
                if (loader != null) {
                    position = loader.getAdPositionMs(currentAd, exoPlayer);
                }
            }
            // -1 means the position is unknown; no report is made and the polling chain stops.
            if (position != -1L) {
                // Listeners are only told about positions that changed since the last tick.
                if (position != lastPositionMs) {
                    lastPositionMs = position;
                    playerListeners.fireOnAdSetPlaybackPosition(position);
                }
                mainHandler.postDelayed(updateProgressAction, PlayerSDK.PLAYBACK_POSITION_PERIOD_MS);
            }
        }

        @NonNull
        private final Runnable updateProgressAction = new Runnable() {
            @Override
            public void run() {
                maybeReportAdsPosition();
            }
        };

        private boolean adStarted() {
            return ad != null;
        }

        private void adWillStart(Ad ad) {
            // Reported once per ad; adCompleted clears the flag.
            if (!adWillStartReported) {
                adWillStartReported = true;
                AnalyticsSession session = analyticsSession.get();
                if (session != null) {
                    session.adWillStart(ad);
                }
                playerListeners.fireOnAdWillStart(ad);
            }
        }

        private void adStarted(@Nullable Ad ad) {
            // Check for back to back ads
            if (!adStarted()) {
                this.ad = ad;
                lastPositionMs = -1L;
                if (ad != null) {
                    AnalyticsSession session = analyticsSession.get();
                    if (session != null) {
                        session.adStart(ad);
                    }
                    playerListeners.fireOnAdStarted(ad);
                    maybeReportAdsPosition();
                }
            }
        }

        private void adCompleted() {
            if (adStarted()) {
                mainHandler.removeCallbacks(updateProgressAction);
                AnalyticsSession session = analyticsSession.get();

                if (session != null) {
                    session.adStop();
                }

                boolean isPostRoll = false;
                if (ad != null) {
                    isPostRoll = ad.position == 2;
                    // Sends a last ad position before the ad is cleared.
                    maybeReportAdsPosition();
                    ad = null;
                    adWillStartReported = false;
                }
                lastPositionMs = -1L;

                playerListeners.fireOnAdCompleted();

                // Content position is not reported after a post-roll, taken here as ad position 2.
                if (!isPostRoll) {
                    // Trigger a progress update so listeners can sync the player state
                    maybeReportContentPosition(getPlayerState());
                }
            }
        }

        private void adError(Ad ad, BranovexPlayerException error) {
            AnalyticsSession session = analyticsSession.get();
            if (session != null) {
                session.adError(ad, error);
            }
            playerListeners.fireOnAdError(ad, error);
        }

        private void adSkipped() {
            if (adStarted()) {
                AnalyticsSession session = analyticsSession.get();
                if (session != null) {
                    session.adSkipped();
                }
                playerListeners.fireOnAdSkipped();
            }
        }

        public void adPaused() {
            if (adStarted()) {
                AnalyticsSession session = analyticsSession.get();
                if (session != null) {
                    session.adPause();
                }
                playerListeners.fireOnAdPaused();
            }
        }

        public void adResumed(@NonNull Ad ad) {
            // A different ad still replaces the current one; the mismatch is only logged.
            if (this.ad != null && this.ad != ad) {
                Log.w(TAG, "Resumed a different ad: " + ad);
            }
            AnalyticsSession session = analyticsSession.get();
            if (session != null) {
                session.adResume(ad);
            }
            this.ad = ad;
            playerListeners.fireOnAdResumed(ad);
        }

        public void adClicked(@Nullable String clickthroughUrl) {
            if (adStarted()) {
                AnalyticsSession session = analyticsSession.get();
                if (session != null) {
                    session.adClick(clickthroughUrl);
                }
                playerListeners.fireOnAdClicked(clickthroughUrl);
            }
        }
    }

    void maybeChangePeriod(int reason) {
        ExoPlayer exoPlayer = this.player.get();
        if (exoPlayer != null) {
            int newPeriodIndex = exoPlayer.getCurrentPeriodIndex();
            // Reason 0 forces a report even when the period index is unchanged.
            if (reason == 0 || newPeriodIndex != currentPeriodIndex) { // Period changed
                // The index is updated even with no listeners, so later change detection stays
                // correct.
                currentPeriodIndex = newPeriodIndex;
                if (!(playerListeners.getTimelineListeners().isEmpty() && playerListeners.getPeriodChangedListeners().isEmpty())) { // Listeners registered
                    Timeline new_timeline = exoPlayer.getCurrentTimeline();
                    // Both the player timeline and getTimeline() must be non-empty before either
                    // period type is fired.
                    if (!getTimeline().isEmpty() && !new_timeline.isEmpty()) {
                        Timeline.Period exoTimelinePeriod = new Timeline.Period();

                        // Report period changes
                        playerListeners.firePeriodChanged(new_timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), exoTimelinePeriod, true));
                        playerListeners.firePeriodChanged(getTimeline().getPeriod(exoPlayer.getCurrentPeriodIndex()));
                    }
                }
            }
        }
    }

    public enum State {
        Idle, Preparing, Buffering, Pausing, Playing, Finished
    }

}
