package com.branovex.analytics;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * Defines an analytics session which can be attached to a {@link PlayerController} instance.
 * <p/>
 * All public calls but release() are forwarded to the corresponding internal methods only while
 * the session is enabled. Playback tracking is started by calling
 * {@link AnalyticsSession#start(PlayerController, AnalyticsMetaData)}.
 * <p/>
 */
public abstract class AnalyticsSession implements IAnalyticsSession {

    /**
     * Starts enabled. Every public call below except release() checks this flag, including
     * detachFromController(), so while it is false their internal methods are not called.
     */
    private boolean enabled = true;

    /**
     * Do not use! Call the non internal method!
     */
    protected abstract void startInternal(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData analyticsMetaData);

    /**
     * Inherited classes specify the end of playback of the currently opened player controller.
     * Typically a view update event will be sent at this point.
     */
    protected abstract void stopInternal();

    /**
     * Inherited classes must inform the analytics sub system that an AD will start
     */
    protected void adWillStartInternal(Ad ad) {

    }

    /**
     * Inherited classes must inform the analytics sub system that an AD has started
     */
    protected void adStartInternal(Ad ad) {

    }

    /**
     * Inherited classes must inform the analytics sub system that an AD has stopped
     */
    protected void adStopInternal() {

    }

    /**
     * Override to be notified if an AD has an error
     *
     * @param ad        the AD
     * @param exception the exception
     */
    protected void adErrorInternal(Ad ad, BranovexPlayerException exception) {

    }

    /**
     * Override to be notified if an AD was skipped
     */
    protected void adSkippedInternal() {

    }

    /**
     * Defaults to doing nothing, like the other ad callbacks.
     */
    protected void adPauseInternal() {

    }

    /**
     * Do not use! Call non internal method!
     */
    protected void adResumeInternal(Ad ad) {}

    /**
     * Do not use! Call non internal method!
     */
    protected void adClickInternal(String clickthroughUrl) {}

    /**
     * Inherited classes need t implement this method to specify the behavior for the given state
     *
     * @param state the current player state
     */
    protected abstract void reportPlayerStateInternal(PlayerController.State state);


    /**
     * Inherited classes need to implement sending errors to the analytics system
     *
     * @param message the error message
     */
    protected abstract void sendErrorInternal(String code, String message, int severity);

    /**
     * Inherited classes need to prepare the seeking behavior upon this call
     */
    protected abstract void seekStartInternal(long newPosition);

    /**
     * Inherited classes need to prepare the seeking behavior upon this call
     */
    protected abstract void seekEndInternal();

    /**
     * Called after the seek was processed by the ExoPlayer engine.
     */
    protected abstract void seekProcessedInternal();

    /**
     * Called if the {@link AnalyticsSession} was removed from the {@link PlayerController}
     */
    protected abstract void detachFromControllerInternal();


    /**
     * Called when the player state changes.
     *
     * @param playWhenReady Whether playback will proceed when ready.
     * @param playbackState The new state.
     */
    protected abstract void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState);


    /**
     * Inherited classes should release held resources instead
     */
    protected abstract void releaseInternal();

    /**
     * Skipped while disabled. A session enabled afterwards receives the following events without
     * ever having seen start.
     */
    @Override
    public final void start(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData analyticsMetaData) {
        if(enabled) {
            startInternal(playerController, analyticsMetaData);
        }
    }

    /**
     * Will trigger the invocation of {@link AnalyticsSession#stopInternal()}
     * if it hasn't been disabled.
     */
    @Override
    public final void stop() {
        if (enabled) {
            stopInternal();
        }
    }

    @Override
    public final void adWillStart(Ad ad) {
        if(enabled) {
            adWillStartInternal(ad);
        }
    }

    @Override
    public final void adStart(Ad ad) {
        if(enabled) {
            adStartInternal(ad);
        }
    }

    @Override
    public final void adStop() {
        if(enabled) {
            adStopInternal();
        }
    }

    @Override
    public final void adError(Ad ad, BranovexPlayerException exception) {
        if(enabled) {
            adErrorInternal(ad, exception);
        }
    }

    @Override
    public final void adSkipped() {
        if(enabled) {
            adSkippedInternal();
        }
    }

    @Override
    public final void reportPlayerState(PlayerController.State state) {
        if(enabled) {
            reportPlayerStateInternal(state);
        }
    }

    @Override
    public final void sendError(String code, String message, int severity) {
        if(enabled) {
            sendErrorInternal(code, message, severity);
        }
    }

    @Override
    public final void seekStart(long newPosition) {
        if(enabled) {
            seekStartInternal(newPosition);
        }
    }

    @Override
    public final void seekEnd() {
        if(enabled) {
            seekEndInternal();
        }
    }

    @Override
    public final void seekProcessed() {
        if(enabled) {
            seekProcessedInternal();
        }
    }

    @Override
    public final void detachFromController() {
        if(enabled) {
            detachFromControllerInternal();
        }
    }

    @Override
    public final void onExoPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if(enabled) {
            onExoPlayerStateChangedInternal(playWhenReady, playbackState);
        }
    }

    @Override
    public final void release() {
        // Released whether enabled or not, so resources held by the subclass are always freed.
        releaseInternal();
    }

    @Override
    public final void adPause() {
        if(enabled) {
            adPauseInternal();
        }
    }

    /**
     * Unlike the other forwarders this one is not final, so an override replaces the enabled check
     * unless it calls super.
     */
    @Override
    public void adResume(Ad ad) {
        if (enabled) {
            adResumeInternal(ad);
        }
    }

    /**
     * Not final either; an override must keep the enabled check itself.
     */
    @Override
    public void adClick(String clickthroughUrl) {
        if (enabled) {
            adClickInternal(clickthroughUrl);
        }
    }

    /**
     * Returns if the analytics output is enabled for this session
     *
     * @return true if the output is enabled.
     */
    public final boolean getEnabled() {
        return enabled;
    }

    /**
     * Overrides must call super, otherwise the flag that gates every forwarder does not change.
     * The proxy relies on this to update its own flag before passing it on.
     */
    @CallSuper
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
