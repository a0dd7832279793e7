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
     * Stop tracking. You should assume the player has stopped.
     */
    void stop();

    /**
     * Notifies the analytics sub system that an ad will start. This needs to get called as the
     * preparation of the ad already starts.
     */
    void adWillStart(Ad ad);

    /**
     * Notifies the analytics sub system that an ad has started playing
     */
    void adStart(Ad ad);

    /**
     * Notification that ad playback was paused.
     */
    void adPause();

    /**
     * Notification that ad playback was resumed.
     * @param ad The ad which is currently playing
     */
    void adResume(Ad ad);

    /**
     * Notified the analytics subs system that an ad has stopped playing
     */
    void adStop();

    /**
     * Notifies the analytics subs system that an ad ended with an (unrecoverable) error
     *
     * @param ad        the ad
     * @param exception the exception
     */
    void adError(Ad ad, BranovexPlayerException exception);

    /**
     * Notifies the analytics subs system that an ad was skipped
     */
    void adSkipped();

    /**
     * Notification that the user clicked the ad. This can happen if the controls are visible and
     * the user clicks on the call to action button or outside the controls when they are not
     * visible. (This behavior depends on the actual ad player implementation)
     *
     * @param clickthroughUrl the clickthrough URL that the user will navigate to after clicking the ad.
     */
    void adClick(String clickthroughUrl);

    /**
     * Report the current state of the player (buffering, paused, playing, ...)
     *
     * @param state the player state
     */
    void reportPlayerState(PlayerController.State state);

    /**
     * Report an error which can be handled by the session.
     *
     * @param code     the error code
     * @param message  the error message
     * @param severity the error severity
     */
    void sendError(String code, String message, int severity);

    /**
     * Prepare the session to handle seeking. You'll get the new position passed. What's actually
     * happening depends on the implementation.
     *
     * @param newPosition the new playback position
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
     * Called if the {@link AnalyticsSession} was removed from the {@link PlayerController}
     */
    void detachFromController();

    /**
     * Called when the player state changes.
     *
     * @param playWhenReady Whether playback will proceed when ready.
     * @param playbackState The new state.
     */
    void onExoPlayerStateChanged(boolean playWhenReady, int playbackState);

    /**
     * Releases the session. In AnalyticsSession this runs only while the session is enabled, and
     * the proxy forwards it to every child.
     */
    void release();
}
