// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.source.hls.Interstitial;

import java.util.Collection;

/** Fork: told about each HLS interstitial (EXT-X-DATERANGE) once its assets are known. */
public interface HlsInterstitialListener {

    void onInterstitialResolved(Interstitial interstitial, Collection<InterstitialAsset> interstitialAssets);
}
