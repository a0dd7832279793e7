/*
 * Keeps a player view's playback alive across host lifecycle changes. releasePlayer saves the
 * controller's state into a Bundle. Unless playback continues in the background, it also takes the
 * controller's collaborators (ad loader, source selectors, socket factory, analytics session,
 * audio focus callback) and then destroys the controller. resume hands those collaborators back
 * and reopens the saved state. The view is held only through a weak reference, so every step skips
 * the controller once the view is gone. A released flag turns repeated releases into no-ops until
 * start or resume clears it, and destroy frees the kept collaborators and drops all listeners.
 */
package com.branovex.android.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.adverts.AdLoader;
import com.branovex.logutils.Log;
import com.branovex.android.subtitles.SubtitlesStyle;
import com.google.android.exoplayer2.AudioFocusCallback;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;
import com.google.android.exoplayer2.util.Assertions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLSocketFactory;

public class PlayerViewLifecycleDelegate {
    /**
     * Defaults leave the saved play intent alone but write trick play as disabled into the saved
     * state.
     */
    public static final ResumeConfiguration DEFAULT_RESUME_CONFIGURATION = new ResumeConfiguration.Builder().get();

    private static final String TAG = "PlayerLifecycle";

    @NonNull
    private final WeakReference<IPlayerView> playerViewWeakReference;
    @Nullable
    private Bundle savedState;
    /**
     * True from releasePlayer until the next start or resume; it stops releasePlayer from running
     * twice in a row.
     */
    private boolean released;

    /**
     * These collaborators are copied out of the controller just before a foreground release
     * destroys it, and given back to the next controller on resume.
     */
    @Nullable
    private AdLoader adLoader;
    @Nullable
    private ExternalSourceSelector externalSourceSelector;
    @Nullable
    private InternalSourceSelector.Factory internalSourceSelectorFactory;
    @Nullable
    private SSLSocketFactory sslSocketFactory;

    @Nullable
    private final Collection<LifecycleListener> lifecycleListeners;
    @Nullable
    SubtitlesStyle subtitlesStyle;
    @Nullable
    private AnalyticsSession analyticsSession;
    @Nullable
    private AudioFocusCallback audioFocusCallback;

    @NonNull
    private ResumeConfiguration resumeConfiguration;

    /**
     * Immutable options that savePlayerState writes into the saved Bundle to change how playback
     * restarts on resume.
     */
    public static final class ResumeConfiguration {
        public static final boolean DEFAULT_PAUSE = false;
        public static final boolean DEFAULT_DISABLE_TRICKPLAY = true;

        /**
         * When true, the saved state gets INTENT_START_PLAYING set to false so playback does not
         * start by itself after resume.
         */
        public final boolean pause;
        /**
         * When true, the saved state gets INTENT_TRICKPLAY_ENABLED set to false.
         */
        public final boolean disableTrickplay;

        private ResumeConfiguration(Builder b) {
            this.pause = b.pause;
            this.disableTrickplay = b.disableTrickplay;
        }

        /**
         * Starts from the DEFAULT_ values; setters return the builder for chaining, and each get
         * call yields a new snapshot.
         */
        public static final class Builder {
            private boolean pause = DEFAULT_PAUSE;
            private boolean disableTrickplay = DEFAULT_DISABLE_TRICKPLAY;

            public Builder pause(boolean pause) {
                this.pause = pause;
                return this;
            }

            public Builder disableTrickplay(boolean disableTrickplay) {
                this.disableTrickplay = disableTrickplay;
                return this;
            }

            public ResumeConfiguration get() {
                return new ResumeConfiguration(this);
            }
        }
    }

    /**
     * Every callback is invoked synchronously from the delegate method that triggers it, in the
     * order listeners were added.
     */
    public interface LifecycleListener {
        void onPostStart();

        void onPostResume(@NonNull PlayerController player);

        /**
         * Receives the same flag given to releasePlayer; not called when the delegate is already
         * released.
         */
        void onBeforeRelease(boolean background_playback);

        void onPostRelease(boolean background_playback);

        void onPostDestroy();
    }

    /**
     * A null view throws NullPointerException at once; the delegate starts with no listeners and
     * the default resume configuration.
     */
    public PlayerViewLifecycleDelegate(@NonNull IPlayerView playerView) {
        if (playerView == null) {
            throw new NullPointerException("NULL player view not permitted!");
        }
        this.playerViewWeakReference = new WeakReference<>(playerView);
        this.lifecycleListeners = new ArrayList<>();
        this.resumeConfiguration = DEFAULT_RESUME_CONFIGURATION;
    }

    /**
     * Clears released so the next releasePlayer runs, keeps the window's screen on, then notifies
     * listeners.
     */
    public void start(@NonNull Activity shim) {
        Log.i(TAG, "Start");
        this.released = false;

        acquireScreensaverLock(shim);
        for (LifecycleListener ll : this.lifecycleListeners) {
            ll.onPostStart();
        }
    }

    /**
     * Listeners are notified only inside this branch, so with no saved state or a collected view,
     * resume is silent.
     */
    public void resume() {
        Log.i(TAG, "Resume");
        this.released = false;

        final IPlayerView playerView = this.playerViewWeakReference.get();
        if (this.savedState != null && playerView != null) {
            final PlayerController playerController = playerView.getPlayerController();

            // A backgrounded controller was not destroyed and still holds its own collaborators.
            if (!playerController.isBackgrounded()) {
                // After a background release these fields still hold whatever an earlier
                // foreground release stored, or null.
                playerController.setAdLoader(this.adLoader);
                playerController.setExternalSourceSelector(this.externalSourceSelector);
                playerController.setInternalSourceSelectorFactory(this.internalSourceSelectorFactory);
                playerController.setSSLSocketFactory(this.sslSocketFactory);

                // Only a kept session is applied, so null never overwrites the controller's own
                // session.
                if (this.analyticsSession != null) {
                    playerController.setAnalyticsSession(this.analyticsSession);
                }

                playerController.setAudioFocusCallback(this.audioFocusCallback);
            }


            // A backgrounded controller keeps its current playback, and savedState stays set for a
            // later resume.
            if (!playerController.isBackgrounded()) {
                playerController.setSubtitlesStyle(this.subtitlesStyle);
                try {
                    // Failures are logged, not thrown, so listeners still receive onPostResume.
                    playerController.openState(this.savedState);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to resume playback: " + e.getMessage(), e);
                } finally {
                    // Cleared in finally, so a failed reopen is not retried by a later resume.
                    this.savedState = null;
                }
            }

            for (LifecycleListener ll : this.lifecycleListeners) {
                ll.onPostResume(playerController);
            }
        }
    }

    public void releasePlayer(boolean background_playback) {
        if (this.released) {
            return;
        }
        for (LifecycleListener ll : this.lifecycleListeners) {
            ll.onBeforeRelease(background_playback);
        }

        Log.i(TAG, "Release [background playback: " + background_playback + "]");
        this.released = true;
        // State is saved in both modes, so a background release can still be resumed from the
        // Bundle.
        savePlayerState();

        final IPlayerView playerView = this.playerViewWeakReference.get();
        // With background playback the controller keeps running and keeps its collaborators;
        // nothing is copied here.
        if (!background_playback && playerView != null) {
            final PlayerController playerController = playerView.getPlayerController();

            this.adLoader = playerController.getAdLoader();
            this.externalSourceSelector = playerController.getExternalSourceSelector();
            this.internalSourceSelectorFactory = playerController.getInternalSourceSelectorFactory();
            this.sslSocketFactory = playerController.getSSLSocketFactory();

            this.analyticsSession = playerController.getAnalyticsSession();
            this.audioFocusCallback = playerController.getAudioFocusCallback();
            // The getters run before destroy so the collaborators outlive the controller.
            playerController.destroy();
        }

        for (LifecycleListener ll : this.lifecycleListeners) {
            ll.onPostRelease(background_playback);
        }
    }

    /**
     * If the delegate is already released, the release step returns at once but the kept
     * collaborators are still freed. Only the ad loader and analytics session get release(); the
     * others are just dropped. Listeners are cleared after onPostDestroy, so none is notified
     * again.
     */
    void destroy() {
        releasePlayer(false);
        if (this.adLoader != null) {
            this.adLoader.release();
            this.adLoader = null;
        }

        this.externalSourceSelector = null;
        this.internalSourceSelectorFactory = null;
        this.sslSocketFactory = null;

        if (this.analyticsSession != null) {
            this.analyticsSession.release();
            this.analyticsSession = null;
        }
        for (LifecycleListener ll : this.lifecycleListeners) {
            ll.onPostDestroy();
        }
        this.lifecycleListeners.clear();
    }

    public void addLifecycleListener(@NonNull LifecycleListener lifecycleListener) {
        this.lifecycleListeners.add(lifecycleListener);
    }

    public void removeLifecycleListener(@NonNull LifecycleListener lifecycleListener) {
        this.lifecycleListeners.remove(lifecycleListener);
    }

    public void setResumeConfiguration(@NonNull ResumeConfiguration resumeConfiguration) {
        // The configuration applies at the next release, not to state already saved.
        this.resumeConfiguration = Assertions.checkNotNull(resumeConfiguration);
    }

    /**
     * A fresh Bundle becomes savedState only when saveState returns true; otherwise any earlier
     * saved state is kept. The flags written below still reach savedState because it is the same
     * Bundle object. Returns the controller, or null when the view is gone.
     */
    private PlayerController savePlayerState() {
        Log.i(TAG, "Saving player state");

        final Bundle savedState = new Bundle();

        final IPlayerView playerView = this.playerViewWeakReference.get();
        if (playerView != null) {
            final PlayerController playerController = playerView.getPlayerController();
            if (playerController.saveState(savedState)) {
                this.savedState = savedState;
            }

            if (this.resumeConfiguration.disableTrickplay) {
                savedState.putBoolean("INTENT_TRICKPLAY_ENABLED", false);
            }
            if (this.resumeConfiguration.pause) {
                savedState.putBoolean("INTENT_START_PLAYING", false);
            }

            this.subtitlesStyle = playerController.getSubtitlesStyle();
            return playerController;
        }
        return null;
    }

    private void acquireScreensaverLock(Activity shim) {
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible; nothing in
        // this class clears it.
        shim.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
