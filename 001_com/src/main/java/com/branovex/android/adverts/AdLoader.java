package com.branovex.android.adverts;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Interface for loaders of ad playback support. <br>
 * For external (custom) client-side ad playback, implement
 * {@link com.branovex.android.adverts.AdClientInterface}
 */
public interface AdLoader {
    /**
     * Get the ad currently available
     *
     * @return The current ad or null
     */
    @Nullable Ad getCurrentAd();

    /**
     * Get the view to show for the ad
     *
     * @return returns the view that draws the ad UI or null
     */
    @Nullable
    ViewGroup getAdContainer();

    /**
     * Set the player controller this ad loader works with
     *
     * @param playerController The playerController
     */
    void setPlayerController(@Nullable PlayerController playerController);

    /**
     * Release any resources held by this ad loader
     */
    void release();

    /**
     * Whether the ad loader needs {@link #createMediaSource(PlayerConfig, PlayerPlugin, Listener)}
     * to be called. In that case the implementation reports its result through
     * {@link Listener#onError(Exception)} or {@link Listener#onMediaSource(MediaSource)}.
     *
     * @return true if the media source hook is required
     */
    default boolean requiresMediaSourceHook() {
        // Defaults to true. A loader that keeps this default has to implement createMediaSource
        // and report its result through the listener, with either onMediaSource or onError.
        // ServerAdLoader pins this to false and makes createMediaSource throw, so server-side
        // loaders never take this path.
        return true;
    }

    /**
     * Let the ad loader create the {@link MediaSource}.
     * The result is reported through the given {@link Listener}.
     *
     * @param playerConfig The player configuration
     * @param playerPlugin The player plugin
     * @param listener Use the listener to return the {@link MediaSource} or an error
     */
    void createMediaSource(
            @NonNull PlayerConfig playerConfig,
            @NonNull PlayerPlugin playerPlugin,
            @NonNull Listener listener);

    /**
     * Listener for created {@link MediaSource}s
     */
    interface Listener
    {
        /**
         * Retrieve the created {@link MediaSource}.
         * @param mediaSource The {@link MediaSource} to add to the player.
         */
        void onMediaSource(@NonNull MediaSource mediaSource);

        /**
         * Report an error while creating the media source
         * @param exception The error
         */
        void onError(@NonNull Exception exception);
    }

    /**
     * Intercept an incoming position change request from the player
     * This can be used to drop the request, or continue the playback
     * at a different position.
     *
     * @param positionUs The position in microseconds
     * @return The new position to which the player jumps which can also be the old
     * position to reject the seek or any other position
     */
    long onSetPosition(final long positionUs);

    /**
     * Called to inform the ad loader that the state of the
     * player might have changed to the given values
     *
     * @param playWhenReady Whether the underlying player
     *                      starts playback as soon as it is ready.
     * @param playbackState The new playback state of the
     *                      player.
     */
    void onPlayerStateChanged(final boolean playWhenReady, int playbackState);

    /**
     * Notifies the ad loader about a position discontinuity of the player.
     *
     * @param reason The reason code describing the source of the
     *               discontinuity
     */
    void onPositionDiscontinuity(final int reason);

    /**
     * Explicitly request scheduling a new ad.
     *
     * @param adRequest the ad request holding all the necessary data
     *                  depending on the underlying implementation.
     */
    void scheduleAd(@NonNull final AdRequest adRequest);

    /**
     * If this ad loader can control clickthrough or skip events for you, implement this method
     * and return the interface instance, e.g. by using the AdApiWrapper as helper
     *
     * @return The interface with ad control commands implemented.
     */
    @Nullable
    AdApi getAdApi();

    /**
     * Gives implementations the chance to wrap the source just before it is used.
     *
     * @param mediaSource The original media source
     * @return the wrapped source, can also return the original mediaSource on default
     */
    default MediaSource maybeWrapMediaSource(MediaSource mediaSource, PlayerConfig playerConfig) {
        // Returning the argument leaves the source as the player built it. Overrides can also use
        // this call to capture the source. HlsInterstitialAdLoader keeps a reference when the
        // source is an HlsInterstitialMediaSource and still returns it unchanged. Units differ
        // across this interface: onSetPosition works in microseconds, while getAdPositionMs
        // returns milliseconds.
        return mediaSource;
    }

    /**
     * Use the ad loader to return the position of an ad.
     * @param ad current Ad object
     * @param player bind media player
     * @return the ad positionMs in milliseconds
     */
    long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player);

    /**
     * Called with the content {@link MediaSource}. Note that you should not keep any reference
     * to the mediaSource.
     *
     * @param playerConfig the {@link PlayerConfig}
     * @param mediaSource the content media source
     */
    default void onContentMediaSource(@NonNull PlayerConfig playerConfig, @NonNull MediaSource mediaSource) {
        // do nothing in the base default
    }
}
