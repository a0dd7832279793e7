package com.branovex.android.adverts;

import android.util.Pair;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsInterstitialMediaSource;
import com.google.android.exoplayer2.util.Log;

/**
 * The HLS Interstitial ad loader is used to provide bits and pieces
 * for HLS interstitial ad playback
 */
public class HlsInterstitialAdLoader implements AdLoader {
    private static final String TAG = "HlsInterstitialAdLoader";

    private PlayerController playerController;
    private HlsInterstitialMediaSource hlsInterstitialMediaSource;
    /**
     * Group and index of the ad being played, or null while content plays. It is refreshed on
     * every position discontinuity.
     */
    private Pair<Integer, Integer> currentAd = null;


    @Nullable
    @Override
    public Ad getCurrentAd() {
        // This loader exposes no Ad objects; the current ad is tracked only as indices in
        // currentAd.
        return null;
    }

    @Nullable
    @Override
    public ViewGroup getAdContainer() {
        return null;
    }

    @Override
    public void setPlayerController(@Nullable PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    public void release() {
        // No need currently to clean up anything
    }

    @Override
    public boolean requiresMediaSourceHook() {
        // The content source is built by the player; this loader only sees it in maybeWrapMediaSource.
        return false;
    }

    @Override
    public void createMediaSource(@NonNull PlayerConfig playerConfig, @NonNull PlayerPlugin playerPlugin,
            @NonNull Listener listener) {
        // Not used
    }

    @Override
    public long onSetPosition(final long positionUs) {
        // No custom handling of seeking
        return positionUs;
    }

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        // Not needed currently
    }

    @Override
    public void onPositionDiscontinuity(final int reason) {
        if (hlsInterstitialMediaSource == null) {
            // Only use this if we have been created from an interstitial source
            return;
        }
        final ExoPlayer player = playerController.getPlayer();
        if (player == null) {
            Log.w(TAG, "Unexpected null player!");
            return;
        }
        final int adGroupIndex = player.getCurrentAdGroupIndex();
        final int adIndex = player.getCurrentAdIndexInAdGroup();
        // Update the current ad
        final Pair<Integer, Integer> oldAd = currentAd;
        // Both indices are non-negative only while playing inside an ad
        if (adGroupIndex >= 0 && adIndex >= 0) {
            currentAd = new Pair<>(adGroupIndex, adIndex);
        } else {
            currentAd = null;
        }
        // A discontinuity leaving the previous ad means that ad has been played
        if (oldAd != null) {
            Log.i(TAG, "Ad played. Group: " + oldAd.first + ", index: " + oldAd.second);
            // oldAd is read before currentAd is replaced, so the ad being left is marked played,
            // even when playback moves straight into another ad.
            hlsInterstitialMediaSource.setAdPlayed(oldAd.first, oldAd.second);
        }
    }

    @Override
    public void scheduleAd(@NonNull AdRequest adRequest) {
        // This loader has no scheduling path, so callers always get an exception.
        throw new UnsupportedOperationException("Can't schedule HLS interstitial ads!");
    }

    @Nullable
    @Override
    public AdApi getAdApi() {
        return null;
    }

    @Override
    public MediaSource maybeWrapMediaSource(MediaSource mediaSource, PlayerConfig playerConfig) {
        if (mediaSource instanceof HlsInterstitialMediaSource) {
            // Keeps the interstitial source so onPositionDiscontinuity can mark ads as played.
            // With any other source type this stays null and that handling is skipped.
            hlsInterstitialMediaSource = (HlsInterstitialMediaSource) mediaSource;
        }
        return mediaSource;
    }

    /**
     * Example: player at 95000 ms and ad.positionMs of 90000 gives 5000 ms into the ad.
     */
    @Override
    public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) {
        // The position within the ad is the player's position relative to the ad start
        return player.getCurrentPosition() - ad.positionMs;
    }
}
