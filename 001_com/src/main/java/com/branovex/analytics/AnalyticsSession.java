package com.branovex.analytics;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * Every public callback checks the enabled flag and then forwards to the matching protected
 * *Internal hook. Most entry points are final, so subclasses change behaviour only by overriding
 * the hooks. Ad hooks default to no-ops; the others must be implemented.
 */
public abstract class AnalyticsSession implements IAnalyticsSession {
    /**
     * Sessions start enabled. While this is false, calls are dropped, not queued, and nothing
     * replays them later.
     */
    private boolean enabled = true;

    /**
     * Do not use! Call the non internal method!
     */
    protected abstract void startInternal(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData analyticsMetaData);

    /**
     * Do not use! Call the non internal method!
     */
    protected abstract void stopInternal();

    /**
     * Do not use! Call non internal method!
     */
    protected void adWillStartInternal(Ad ad) {}

    /**
     * Do not use! Call non internal method!
     */
    protected void adStartInternal(Ad ad) {}

    /**
     * Do not use! Call non internal method!
     */
    protected void adStopInternal() {}

    /**
     * Do not use! Call non internal method!
     */
    protected void adErrorInternal(Ad ad, BranovexPlayerException exception) {}

    /**
     * Do not use! Call non internal method!
     */
    protected void adSkippedInternal() {}

    /**
     * Do not use! Call non internal method!
     */
    protected void adPauseInternal() {}

    /**
     * Do not use! Call non internal method!
     */
    protected void adResumeInternal(Ad ad) {}

    /**
     * Do not use! Call non internal method!
     */
    protected void adClickInternal(String clickthroughUrl) {}

    /**
     * Do not use! Call non internal method!
     */
    protected abstract void reportPlayerStateInternal(PlayerController.State state);

    /**
     * Do not use! Call non internal method!
     */
    protected abstract void sendErrorInternal(String code, String message, int severity);

    /**
     * Do not use! Call non internal method!
     */
    protected abstract void seekStartInternal(long newPosition);

    /**
     * Do not use! Call non internal method!
     */
    protected abstract void seekEndInternal();

    /**
     * Do not use! Call non internal method!
     */
    protected abstract void seekProcessedInternal();

    /**
     * Do not use! Call non internal method!
     */
    protected abstract void detachFromControllerInternal();

    /**
     * Do not use! Call non internal method!
     */
    protected abstract void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState);

    /**
     * Do not use! Call non internal method!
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

    @Override
    public final void stop() {
        if(enabled) {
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

    /**
     * Release is gated too. The hook runs only if the session is enabled when release is called.
     */
    @Override
    public final void release() {
        if(enabled) {
            releaseInternal();
        }
    }

    @Override
    public final void adPause() {
        if(enabled) {
            adPauseInternal();
        }
    }

    /**
     * This entry point is not final. An override replaces the enabled check together with the
     * forwarding.
     */
    @Override
    public void adResume(Ad ad) {
        if(enabled) {
            adResumeInternal(ad);
        }
    }

    @Override
    public void adClick(String clickthroughUrl) {
        if(enabled) {
            adClickInternal(clickthroughUrl);
        }
    }

    public final boolean getEnabled() {
        return enabled;
    }

    /**
     * Overrides must call super. Otherwise the flag that gates every callback never changes.
     */
    @CallSuper
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
