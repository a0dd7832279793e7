// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** Loads the ads of a content source and tells the source where they go. */
public interface AdsLoader {

    /** Receives the ad state from the loader (called on the main thread). */
    interface EventListener {

        default void onAdPlaybackState(AdPlaybackState adPlaybackState) {
        }

        default void onAdLoadError(AdsMediaSource.AdLoadException error, DataSpec dataSpec) {
        }

        default void onAdClicked() {
        }

        default void onAdTapped() {
        }
    }

    /** Gives the loader the views to show ads in. */
    interface AdViewProvider {

        ViewGroup getAdViewGroup();

        View[] getAdOverlayViews();
    }

    void setPlayer(@Nullable Player player);

    void release();

    void setSupportedContentTypes(int... contentTypes);

    void start(EventListener eventListener, AdViewProvider adViewProvider);

    void stop();

    void handlePrepareError(int adGroupIndex, int adIndexInAdGroup, IOException exception);
}
