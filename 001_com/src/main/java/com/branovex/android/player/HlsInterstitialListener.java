/*
 * Bridges ExoPlayer's HLS interstitial callback to an SDK callback. Each instance creates an inner
 * ExoPlayer listener in its constructor, and the player plugin registers it via getExoListener.
 * When ExoPlayer resolves an interstitial, the inner listener converts the interstitial and its
 * assets into SDK types and calls the abstract onInterstitialResolved, which is the only method
 * subclasses implement.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.hls.HlsInterstitial;
import com.google.android.exoplayer2.source.hls.Interstitial;
import com.google.android.exoplayer2.source.hls.playlist.InterstitialAsset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This feature is a part of the experimental interface to the player controller.
 */
public abstract class HlsInterstitialListener {

    public abstract void onInterstitialResolved(HlsInterstitial hlsInterstitial,
                                                Collection<HlsInterstitial.Asset> assets);

    public HlsInterstitialListener() {
        this.exoListener = new ExoListener();
    }

    com.google.android.exoplayer2.source.hls.playlist.HlsInterstitialListener getExoListener() {
        return exoListener;
    }

    private final com.google.android.exoplayer2.source.hls.playlist.HlsInterstitialListener exoListener;


    private class ExoListener implements com.google.android.exoplayer2.source.hls.playlist.HlsInterstitialListener {

        @Override
        public void onInterstitialResolved(@NonNull Interstitial interstitial, @NonNull Collection<InterstitialAsset> interstitialAssets) {

            // Presized to the asset count; assets keep ExoPlayer's iteration order, each reduced
            // to its URI and duration.
            final List<HlsInterstitial.Asset> assets = new ArrayList<>(interstitialAssets.size());
            for (InterstitialAsset asset : interstitialAssets) {
                assets.add(new HlsInterstitial.Asset(asset.uri, asset.duration));
            }
            HlsInterstitialListener.this.onInterstitialResolved(exoToSdkInterstitial(interstitial), assets);
        }
    }

    private static HlsInterstitial exoToSdkInterstitial(@NonNull Interstitial interstitial) {
        // Copies url, id, cue, duration, resume offset and start offset into the SDK model field
        // by field.
        return new HlsInterstitial(interstitial.url, interstitial.id, interstitial.cue, interstitial.duration, interstitial.resumeOffset, interstitial.startOffsetUs);
    }

}
