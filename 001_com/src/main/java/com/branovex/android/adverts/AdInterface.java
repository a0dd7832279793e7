package com.branovex.android.adverts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * This interface should be implemented by ad clients that want to be able to
 * start ads from VASTs and have the standard default or IMA ad view display
 * them to the user
 * If you just want to play ads back yourself, with your own UI, you can
 * instead implement {@link AdClientInterface}.
 */
public interface AdInterface {

    /**
     * Add a listener for ad callbacks.
     *
     * @param listener Listener
     */
    void addAdListener(@NonNull final AdInterface.Listener listener);

    /**
     * Remove a listener for ad callbacks
     *
     * @param listener Listener
     */
    void removeAdListener(@NonNull final AdInterface.Listener listener);

    /**
     * Return true is currently playing
     *
     * @return True if current playing
     */
    boolean isPlaying();

    /**
     * Return current playback position
     *
     * @return Current playback position
     */
    long getPosition();

    /**
     * Notify BranovexPlayer that an ad will start playback
     * soon.
     *
     * @param ad The ad wrapper that will be started
     */
    void adWillStart(@NonNull Ad ad);

    /**
     * Notify BranovexPlayer that an ad started
     *
     * @param ad The ad that started
     */
    void adStarted(@NonNull Ad ad);

    /**
     * Notify BranovexPlayer that an ad paused
     */
    void adPaused();

    /**
     * Notify BranovexPlayer that an ad resumed
     *
     * @param ad The ad that resumed
     */
    void adResumed(@NonNull Ad ad);

    /**
     * Notify BranovexPlayer that an ad completed
     */
    void adCompleted();

    /**
     * Notify BranovexPlayer that an ad was clicked
     */
    void adClicked(@Nullable String clickThroughUrl);

    /**
     * Notify BranovexPlayer that an ad broke
     */
    void adError(Ad ad, BranovexPlayerException cause);

    /**
     * Notify BranovexPlayer that an ad was skipped
     */
    void adSkipped();

    /**
     * Explicitly tell the player to schedule an ad
     *
     * @param request The request for the ad to be scheduled.
     */
    void scheduleAd(@NonNull AdRequest request);

    /**
     * Get the currently set ad api. May be null if no ad is being handled
     * at the moment
     *
     * @return The ad api or null if there is no ad currently being handled
     */
    @Nullable
    AdApi getAdApi();

    /**
     * Callbacks for listeners registered with addAdListener and removed with removeAdListener.
     * onAdPaused, onAdCompleted and onAdSkipped carry no ad. A listener that needs to know which
     * ad paused, completed or was skipped has to keep the one received in onAdStarted or
     * onAdResumed. Position updates through onAdPlaybackPositionChanged are in milliseconds, the
     * same unit as Ad.positionMs and Ad.durationMs.
     */
    interface Listener {
        /**
         * Will be called before an ad starts.
         *
         * @param ad The ad that will start
         */
        void onAdWillStart(@NonNull Ad ad);

        /**
         * Will be called right after the ad started
         *
         * @param ad The ad that started.
         */
        void onAdStarted(@NonNull Ad ad);

        /**
         * Will be called once the ad playback has completed
         */
        void onAdCompleted();

        /**
         * Will be called once an ad broke
         *
         * @param ad The ad that failed
         * @param cause The exception that was triggered on playback
         */
        void onAdError(Ad ad, BranovexPlayerException cause);

        /**
         * Will be called once an ad was skipped
         */
        void onAdSkipped();

        /**
         * Will be called to report the current
         * ad playback position
         *
         * @param positionMs The playback position in milliseconds
         */
        void onAdPlaybackPositionChanged(long positionMs);

        /**
         * Will be called once the ad pauses
         */
        void onAdPaused();

        /**
         * Will be called once an ad was resumed
         *
         * @param ad The ad that was resumed
         */
        void onAdResumed(Ad ad);

        /**
         * Will be called once an ad was clicked
         *
         * @param clickthroughUrl The url that should be shown as result of e.g. the user tapping
         *                        on an ad.
         */
        void onAdClicked(String clickthroughUrl);
    }
}
