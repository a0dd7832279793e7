/*
 * Turns player and ad lifecycle notifications into Vimond start, periodic, end and error reports
 * sent through a VimondApi, and turns failed report responses into player errors. startInternal
 * initializes the API from the session metadata. After that, the first non-ad Playing state or the
 * end of an ad sends start and begins periodic reports. Pauses, resumes and seeks send an extra
 * period report and restart the periodic timer, and Finished or a post-roll ad sends end. The
 * startSent and endSent flags limit start and end to one each per session. Responses arrive on the
 * network thread and are posted to the main handler for the app callback and for releasing the
 * player on error.
 */
package com.branovex.sdk.vimond;

import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;

import java.util.List;
import java.util.Map;

public class VimondComponent extends AnalyticsSession implements VimondCallback, PlayerListener {

    private static final String TAG = "VimondComponent";
    private final PlayerController playerController;
    private final VimondApi vimondApi;

    private VimondCallback componentCallback;
    private final Handler mainHandler;
    private boolean startSent;
    private boolean endSent;
    /**
     * True only after a successful init and until stopInternal. Every handler checks it, so
     * nothing is sent outside that window.
     */
    boolean initialized;
    /**
     * Last state seen by onStateChanged, used to recognise a resume from Pausing.
     */
    private PlayerController.State previousState;
    private boolean errorOnUnreachableHost;
    private boolean errorOnInvalidStatusCode;

    /**
     * Registers itself as a player listener so state and error notifications arrive here. The
     * no-argument Handler binds to the looper of the thread that constructs the component.
     */
    VimondComponent(PlayerController playerController) {
        this.playerController = playerController;
        initialized = false;
        playerController.addPlayerListener(this);
        this.vimondApi = new VimondApi(playerController);
        vimondApi.setComponentCallback(this);
        errorOnUnreachableHost = true;
        errorOnInvalidStatusCode = true;
        mainHandler = new Handler();
    }

    //** AnalyticsSession impl ****//

    @Override
    public void startInternal(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData metaData) {
        // Starts are ignored while initialized. A failed init leaves initialized false, so a later
        // start can try again.
        if (!initialized) {
            Log.d(TAG, "start");
            startSent = false;
            endSent = false;
            previousState = null;
            initialized = vimondApi.init(metaData);
        }
    }

    @Override
    public void stopInternal() {
        Log.d(TAG, "stop");
        if (initialized) {
            // End is owed only when start went out and end has not, and the API threads then stop
            // after that end report is answered. In every other case they stop at once.
            if (startSent && !endSent) {
                vimondApi.sendEventAndRelease(VimondApi.EVENT_END);
                endSent = true;
            } else {
                vimondApi.release();
            }
            initialized = false;
        }
    }

    public void setCallback(@Nullable VimondCallback componentCallback) {
        this.componentCallback = componentCallback;
    }

    public void setToken(@NonNull String token) {
        vimondApi.setToken(token);
    }

    public void setRaiseErrorOnUnreachableHost(boolean errorOnUnreachableHost) {
        this.errorOnUnreachableHost = errorOnUnreachableHost;
    }

    public void setRaiseErrorOnInvalidStatusCode(boolean errorOnInvalidStatusCode) {
        this.errorOnInvalidStatusCode = errorOnInvalidStatusCode;
    }

    @Override
    public void onVimondResponse(final int httpStatusCode, @NonNull final Map<String, List<String>> headers, @Nullable final String body) {
        triggerCallback(httpStatusCode, headers, body);

        BranovexPlayerException exception = null;

        switch (httpStatusCode) {
            case -1:
                if (errorOnUnreachableHost) {
                    exception = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_CSL_NETWORK_ERROR, "Vimond host unreachable");
                }
                break;
            case 401:
            case 403:
            case 400:
                if (errorOnInvalidStatusCode) {
                    exception = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_CSL_LIMIT_REACHED, "Vimond invalid status code");
                }
                break;
        }

        maybePostException(exception);
    }

    private void triggerCallback(final int httpStatusCode, @NonNull final Map<String, List<String>> headers, @Nullable final String body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (componentCallback != null) {
                    componentCallback.onVimondResponse(httpStatusCode, headers, body);
                }
            }
        });
    }

    /**
     * Marking end as sent stops a later stopInternal from sending end, so it only releases. The
     * player release itself runs on the main handler.
     */
    private void maybePostException(final BranovexPlayerException exception) {
        if (exception != null) {
            endSent = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playerController.releaseWithException(exception);
                }
            });
        }
    }

    /**
     * Sends start, then begins periodic reports after the 10 s initial delay.
     */
    private void maybeSendStart() {
        if (initialized && !startSent) {
            Log.d(TAG, "sending start");
            vimondApi.sendEvent(VimondApi.EVENT_START);
            vimondApi.startPeriodicEvents(true);
            startSent = true;
        }
    }

    private void maybeSendEnd() {
        if (initialized && !endSent) {
            // Periodic reports are stopped first so that none is scheduled after end.
            vimondApi.stopPeriodicEvents();
            vimondApi.sendEvent(VimondApi.EVENT_END);
            endSent = true;
        }
    }

    /**
     * Restarts without the initial delay, so the next periodic report comes one full interval
     * after this point.
     */
    private void resetPeriodicEvents() {
        if (initialized) {
            vimondApi.stopPeriodicEvents();
            vimondApi.startPeriodicEvents(false);
        }
    }

    @Override
    public void adStartInternal(Ad ad) {
        if (!initialized) {
            return;
        }
        Log.d(TAG, "adStart");
        // Position 2 is a post-roll ad
        if (ad.position == 2) {
            maybeSendEnd();
        } else if (playerController.getDuration() == playerController.getPosition()) {
            // We are on final position
            maybeSendEnd();
        }
    }

    @Override
    public void adStopInternal() {
        if (!initialized) {
            return;
        }
        Log.d(TAG, "adStop");
        // Start waits until no ad is playing, so it marks the start of the content.
        boolean inAd = playerController.getAdInterface().isPlaying();
        if (!inAd) {
            maybeSendStart();
        }
    }

    @Override
    public void reportPlayerStateInternal(PlayerController.State playerState) {
        // Uses the same path as the player-listener callback, so both sources of state changes are
        // handled alike.
        onStateChanged(playerState);
    }

    @Override
    public void sendErrorInternal(String errorCode, String errorMessage, int severity) {
    }

    @Override
    public void seekStartInternal(long newTimeUs) {
        if (initialized) {
            Log.d(TAG, "seekStart");
            // Seeks send a period report now and restart the periodic timer from this point.
            vimondApi.sendEvent(VimondApi.EVENT_PERIOD);
            resetPeriodicEvents();
        }
    }

    @Override
    public void seekEndInternal() {
        if (initialized) {
            Log.d(TAG, "seekEnd");
            vimondApi.sendEvent(VimondApi.EVENT_PERIOD);
            resetPeriodicEvents();
        }
    }

    @Override
    public void seekProcessedInternal() {
        // Unused
    }

    @Override
    public void detachFromControllerInternal() {
        stop();
    }

    @Override
    public void releaseInternal() {
        stop();
    }

    @Override
    public void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        // Unused
    }

    //** PlayerListener impl ****//

    @Override
    public @NonNull
    Class id() {
        return this.getClass();
    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {
        // Unused
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {
        // Unused
    }

    @Override
    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {
        // Unused
    }

    @Override
    public void onFatalErrorOccurred(@NonNull BranovexPlayerException e) {
        // An error report goes out and periodic reports stop, but endSent stays unchanged.
        if (initialized) {
            vimondApi.stopPeriodicEvents();
            vimondApi.sendEvent(VimondApi.EVENT_ERROR);
        }
    }

    @Override
    public void onError(@NonNull BranovexPlayerException e) {
        // Unused
    }

    @Override
    public void onStateChanged(@NonNull PlayerController.State state) {
        if (!initialized) {
            return;
        }
        Log.d(TAG, "onStateChanged: " + state);
        switch (state) {
            case Finished:
                maybeSendEnd();
                break;
            case Playing:
                // While an ad plays, Playing triggers nothing. The first content Playing sends
                // start only, and the break keeps it from also sending a period report.
                boolean inAd = playerController.getAdInterface().isPlaying();
                if (!inAd) {
                    if (!startSent) {
                        maybeSendStart();
                        break;
                    }
                    // Only a resume from Pausing sends a period report; other transitions into
                    // Playing send nothing.
                    if (previousState == PlayerController.State.Pausing) {
                        vimondApi.sendEvent(VimondApi.EVENT_PERIOD);
                        resetPeriodicEvents();
                    }
                }
                break;
            case Pausing:
                vimondApi.sendEvent(VimondApi.EVENT_PERIOD);
                resetPeriodicEvents();
                break;
        }
        // Updated for every state while initialized, including states the switch ignores.
        previousState = state;
    }

    @Override
    public void onSeekTo(long posUs) {
        // Unused
    }

    @Override
    public void onSeekCompleted() {
        // Unused
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // Unused
    }

    @Override
    public void onSeekRangeChanged(long minPosUs, long maxPosUs) {
        // Unused
    }

    @Override
    public void onPlaybackPositionChanged(long posUs) {
        // Unused
    }

    @Override
    public void onDisplayChanged(DisplayInfo displayInfo, boolean firstTime) {
        // Unused
    }

    @Override
    public void onDurationChanged(long duration) {
        // Unused
    }

    @Override
    public void onSpeedChanged(float speed) {
        // Unused
    }

    @Override
    public void onPlayerModelChanged() {
        // Unused
    }

    @Override
    public void onVideoKeyStatusChanged(List<VideoTrackQuality> selectedTracks) {
        // Unused
    }

    @Override
    public void onFullyBuffered() {
        // Unused
    }
}
