/*
 * Adds itself to Adverts when register() runs, and as a ServerAdProvider it goes into the server
 * provider list. Each createAdLoader call returns a new HlsInterstitialAdLoader whatever the
 * configuration, so it never returns null.
 */
package com.branovex.android.adverts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.Plugin;
import com.branovex.android.player.PlayerConfig;
import com.google.android.exoplayer2.util.Log;

/**
 * The plugin to provide HLS interstitial ad support to BranovexPlayer as server
 * ad provider.
 */
public class HlsInterstitialPlugin extends Plugin implements ServerAdProvider {
    private static final String TAG = "HlsInterstitialPlugin";

    @Override
    @Nullable
    public AdLoader createAdLoader(@NonNull PlayerConfig configuration) {
        return new HlsInterstitialAdLoader();
    }

    @Override
    @NonNull
    public String getName() {
        return "CL-HLSINTERSTITIAL";
    }

    @Override
    protected void register() {
        Log.i(TAG, "Register HLS Interstitial plugin");
        // The server list skips a provider it already holds, so registering twice adds it once.
        Adverts.addProvider(this);
    }

    @Override
    @NonNull
    public String getId() {
        return "hlsinterstitial";
    }
}
