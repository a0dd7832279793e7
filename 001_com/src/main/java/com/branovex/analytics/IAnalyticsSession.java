package com.branovex.analytics;

import androidx.annotation.NonNull;

import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * Contract for one analytics session. As a PlayerControllerPlugin.Component it also carries the
 * component callbacks, which the proxy leaves empty.
 */
public interface IAnalyticsSession extends PlayerControllerPlugin.Component {

    /**
     * Starts a new analytics session
     *
     * @param analyticsMetaData Some extra information about the played item
     */
    void start(@NonNull PlayerController playerController, @NonNull
            AnalyticsMetaData analyticsMetaData);

    /**
     * Stops a running session.
     */
    void stop();

    /**
     * Call this on ad event start.
     */
    void adWillStart(Ad ad);

    void adStart(Ad ad);

    /**
     * Sends a pause message
     */
    void adPause();

    /**
     * Resumes an ad
     */
    void adResume(Ad ad);

    /**
     * When the ad is stopped call this method.
     */
    void adStop();

    /**
     * When an ad error has occurred.
     *
     * @param exception The exception that happened.
     */
    void adError(Ad ad, BranovexPlayerException exception);

    /**
     * Call this when the user skipped the ad session.
     */
    void adSkipped();

    /**
     * On an ad event click this method should be called
     */
    void adClick(String clickthroughUrl);

    /**
     * Every time the player state changes this method
     * should get called.
     */
    void reportPlayerState(PlayerController.State state);

    /**
     * Some specific error occurred.
     */
    void sendError(String code, String message, int severity);

    /**
     * A seek operation started.
     *
     * @param newPosition The seek target position.
     */
    void seekStart(long newPosition);

    /**
     * Seeking is finished now.
     */
    void seekEnd();

    /**
     * The seek operation is processed and the new playback position is set.
     */
    void seekProcessed();

    /**
     * Detaches the session from the player controller.
     */
    void detachFromController();

    /**
     * Passes on ExoPlayer's play-when-ready flag and playback state as raw values, without mapping
     * them to PlayerController.State.
     */
    void onExoPlayerStateChanged(boolean playWhenReady, int playbackState);

    /**
     * Releases the session. In AnalyticsSession this runs only while the session is enabled, and
     * the proxy forwards it to every child.
     */
    void release();
}
