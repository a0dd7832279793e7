package com.branovex.android.adverts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Interface implemented by the client advert provider. This is separate from the player side API
 * in {@link AdInterface}.
 */
public interface AdSession {

    /**
     * Player side listener used to communicate with the player.
     */
    interface Listener {
        /**
         * AdController may receive this more than once for an equal ad. Only the first call
         * records the content state.
         */
        void onContentPauseRequested(@NonNull Ad ad);

        /**
         * Without a preceding pause request, AdController treats this as an ad error and restarts
         * content playback.
         */
        void onContentResumeRequested();

        /**
         * Note: By default we only report the playback position of the ad to the AdController.
         */
        void onAdSetPlaybackPosition(long playbackPositionMs);

    }

    /**
     * Requests the ad.
     *
     * @param request The request bundle created by the AdController.
     * @return Whether the request is supported
     */
    boolean requestAds(@NonNull AdRequest request);

    /**
     * @return If the ad is currently playing, false otherwise
     */
    boolean isPlaying();

    /**
     * @return If an ad was loaded
     */
    boolean isLoaded();

    /**
     * AdSessionProxy registers the listener on every wrapped session, not just the active one.
     */
    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    /**
     * @return The supported cuepoints
     */
    @Nullable
    List<Float> getCuePoints();

    void lifecyclePause();

    void lifecycleResume();

    void lifecycleStop();
}
