// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/**
 * Content with ads from an {@link AdsLoader}. The stand-in starts and stops the loader with the
 * source and keeps the ad state it reports, but plays the content only: its timeline and periods
 * are the content source's.
 */
public final class AdsMediaSource extends BaseMediaSource {

    /** Fork: the ad state handed out while no real ad state is known (no ad groups). */
    public static final AdPlaybackState DUMMY_STATE = new AdPlaybackState();

    /** An ad, an ad group or all ads failed to load. */
    public static final class AdLoadException extends IOException {

        public static final int TYPE_AD = 0;
        public static final int TYPE_AD_GROUP = 1;
        public static final int TYPE_ALL_ADS = 2;
        public static final int TYPE_UNEXPECTED = 3;

        public final int type;

        private AdLoadException(int type, Exception cause) {
            super(cause);
            this.type = type;
        }

        public static AdLoadException createForAd(Exception error) {
            return new AdLoadException(TYPE_AD, error);
        }

        public static AdLoadException createForAdGroup(Exception error, int adGroupIndex) {
            return new AdLoadException(TYPE_AD_GROUP,
                    new IOException("Failed to load ad group " + adGroupIndex, error));
        }

        public static AdLoadException createForAllAds(Exception error) {
            return new AdLoadException(TYPE_ALL_ADS, error);
        }

        public static AdLoadException createForUnexpected(RuntimeException error) {
            return new AdLoadException(TYPE_UNEXPECTED, error);
        }

        public RuntimeException getRuntimeExceptionForUnexpected() {
            if (type != TYPE_UNEXPECTED || !(getCause() instanceof RuntimeException)) {
                throw new IllegalStateException("Not an unexpected error");
            }
            return (RuntimeException) getCause();
        }
    }

    private final MediaSource contentMediaSource;
    private final MediaSourceFactory adMediaSourceFactory;
    private final AdsLoader adsLoader;
    private final AdsLoader.AdViewProvider adViewProvider;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Nullable private MediaSourceCaller contentCaller;
    @Nullable private ComponentListener componentListener;
    @Nullable private AdPlaybackState adPlaybackState;
    private boolean mayInsertAsyncAds;

    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory,
            AdsLoader adsLoader, AdsLoader.AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
        this.adMediaSourceFactory = adMediaSourceFactory;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
        adsLoader.setSupportedContentTypes(adMediaSourceFactory.getSupportedTypes());
    }

    /** Fork: whether ads may be inserted after the content started (an ad schedule is set). */
    public void setMayInsertAsyncAds(boolean mayInsertAsyncAds) {
        this.mayInsertAsyncAds = mayInsertAsyncAds;
    }

    public boolean getMayInsertAsyncAds() {
        return mayInsertAsyncAds;
    }

    /** The last ad state the loader reported, or null. */
    @Nullable
    public AdPlaybackState getAdPlaybackState() {
        return adPlaybackState;
    }

    @Override
    @Nullable
    public Object getTag() {
        return contentMediaSource.getTag();
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        final ComponentListener listener = new ComponentListener();
        componentListener = listener;
        contentCaller = (source, timeline) -> refreshSourceInfo(timeline);
        contentMediaSource.prepareSource(contentCaller, mediaTransferListener);
        mainHandler.post(() -> {
            if (!listener.released) {
                adsLoader.start(listener, adViewProvider);
            }
        });
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        contentMediaSource.maybeThrowSourceInfoRefreshError();
    }

    @Override
    public long getLiveEdge(boolean applyOffset) {
        return contentMediaSource.getLiveEdge(applyOffset);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return contentMediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        contentMediaSource.releasePeriod(mediaPeriod);
    }

    @Override
    protected void releaseSourceInternal() {
        if (contentCaller != null) {
            contentMediaSource.releaseSource(contentCaller);
            contentCaller = null;
        }
        ComponentListener listener = componentListener;
        componentListener = null;
        adPlaybackState = null;
        if (listener != null) {
            listener.released = true;
            mainHandler.post(adsLoader::stop);
        }
    }

    /** Receives the loader's events on the main thread. */
    private final class ComponentListener implements AdsLoader.EventListener {

        volatile boolean released;

        @Override
        public void onAdPlaybackState(AdPlaybackState state) {
            if (!released) {
                adPlaybackState = state;
            }
        }

        @Override
        public void onAdLoadError(AdLoadException error, DataSpec dataSpec) {
        }
    }
}
