// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An {@link AdsLoader} over the IMA SDK: it requests the ad tag (or ad response) through IMA's
 * AdsLoader, keeps the AdsManager, turns the cue points into an {@link AdPlaybackState} and the
 * ads IMA loads into ad URIs of that state, maps IMA's ad events onto the state and the
 * {@link AdsLoader.EventListener}, and plays IMA's VideoAdPlayer role through the player's ad
 * periods. Callbacks run on the main thread.
 */
public final class ImaAdsLoader implements AdsLoader {

    /**
     * Fork (public, assignable): how close to the end of the content IMA is told the content
     * completed, in milliseconds; C.TIME_UNSET disables it.
     */
    public static long THRESHOLD_END_OF_CONTENT_MS = 5000;

    /** Builds {@link ImaAdsLoader}s. */
    public static final class Builder {

        private final Context context;
        @Nullable private ImaSdkSettings imaSdkSettings;
        @Nullable private AdEvent.AdEventListener adEventListener;
        @Nullable private AdErrorEvent.AdErrorListener adErrorListener;
        private long adPreloadTimeoutMs = 10_000;
        private int vastLoadTimeoutMs = C.INDEX_UNSET;
        private int mediaLoadTimeoutMs = C.INDEX_UNSET;
        private int mediaBitrate = C.INDEX_UNSET;
        private boolean playAdBeforeStartPosition = true;
        private boolean adUiDisabled;
        private long manualScheduleAdDelayMs;
        @Nullable private Double playAdsAfterTimeSec;
        private int stallAdTimeoutMs = C.INDEX_UNSET;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        /** How long an ad group may take to load before it is skipped (C.TIME_UNSET: no limit). */
        public Builder setAdPreloadTimeoutMs(long adPreloadTimeoutMs) {
            this.adPreloadTimeoutMs = adPreloadTimeoutMs;
            return this;
        }

        public Builder setVastLoadTimeoutMs(int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        public Builder setMediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
            this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
            return this;
        }

        public Builder setMaxMediaBitrate(int bitrate) {
            this.mediaBitrate = bitrate;
            return this;
        }

        public Builder setPlayAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
            this.playAdBeforeStartPosition = playAdBeforeStartPosition;
            return this;
        }

        /** Fork: whether IMA's own ad UI is disabled. */
        public Builder setAdUiDisable(boolean adUiDisabled) {
            this.adUiDisabled = adUiDisabled;
            return this;
        }

        /** Fork: how long after start() the ads are requested. */
        public Builder setManualScheduleAdDelayMs(long manualScheduleAdDelayMs) {
            this.manualScheduleAdDelayMs = manualScheduleAdDelayMs;
            return this;
        }

        /** Fork: ad breaks before this content time (seconds) are not played; null: all. */
        public Builder setPlayAdsAfterTimeSec(@Nullable Double playAdsAfterTimeSec) {
            this.playAdsAfterTimeSec = playAdsAfterTimeSec;
            return this;
        }

        /** Fork: an ad that loaded but did not start playing within this time fails. */
        public Builder setStallAdTimeoutMs(int stallAdTimeoutMs) {
            this.stallAdTimeoutMs = stallAdTimeoutMs;
            return this;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(this, adTagUri, null);
        }

        public ImaAdsLoader buildForAdsResponse(String adsResponse) {
            return new ImaAdsLoader(this, null, adsResponse);
        }
    }

    private static final String TAG = "ImaAdsLoader";

    private final Context context;
    @Nullable private final Uri adTagUri;
    @Nullable private final String adsResponse;
    @Nullable private final AdEvent.AdEventListener adEventListener;
    @Nullable private final AdErrorEvent.AdErrorListener adErrorListener;
    /**
     * Stored but never read in this stub, so a slowly preloading ad group is never skipped. In
     * ExoPlayer's ImaAdsLoader, an ad group that keeps the player buffering longer than this while
     * it preloads is skipped and marked as failed to load.
     */
    private final long adPreloadTimeoutMs;
    private final int vastLoadTimeoutMs;
    private final int mediaLoadTimeoutMs;
    private final int mediaBitrate;
    private final boolean playAdBeforeStartPosition;
    private final boolean adUiDisabled;
    private final long manualScheduleAdDelayMs;
    @Nullable private final Double playAdsAfterTimeSec;
    private final int stallAdTimeoutMs;

    @Nullable private final ImaSdkFactory imaFactory;
    @Nullable private final AdDisplayContainer adDisplayContainer;
    private final com.google.ads.interactivemedia.v3.api.AdsLoader adsLoader;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ComponentListener componentListener = new ComponentListener();
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<>();

    @Nullable private Player nextPlayer;
    @Nullable private Player player;
    private List<String> supportedMimeTypes = Collections.emptyList();
    @Nullable private EventListener eventListener;
    @Nullable private AdViewProvider adViewProvider;
    @Nullable private AdsManager adsManager;
    private boolean adsRequested;
    @Nullable private AdPlaybackState adPlaybackState;
    @Nullable private Ad currentAd;
    @Nullable private AdMediaInfo loadingAdMediaInfo;
    @Nullable private Uri loadingAdAssetUri;
    @Nullable private AdMediaInfo playingAdMediaInfo;
    private int playingAdGroupIndex = C.INDEX_UNSET;
    private int playingAdIndexInAdGroup = C.INDEX_UNSET;
    private boolean imaPausedContent;
    private boolean sentContentComplete;
    private boolean released;

    private ImaAdsLoader(Builder builder, @Nullable Uri adTagUri, @Nullable String adsResponse) {
        this.context = builder.context;
        this.adTagUri = adTagUri;
        this.adsResponse = adsResponse;
        this.adEventListener = builder.adEventListener;
        this.adErrorListener = builder.adErrorListener;
        this.adPreloadTimeoutMs = builder.adPreloadTimeoutMs;
        this.vastLoadTimeoutMs = builder.vastLoadTimeoutMs;
        this.mediaLoadTimeoutMs = builder.mediaLoadTimeoutMs;
        this.mediaBitrate = builder.mediaBitrate;
        this.playAdBeforeStartPosition = builder.playAdBeforeStartPosition;
        this.adUiDisabled = builder.adUiDisabled;
        this.manualScheduleAdDelayMs = builder.manualScheduleAdDelayMs;
        this.playAdsAfterTimeSec = builder.playAdsAfterTimeSec;
        this.stallAdTimeoutMs = builder.stallAdTimeoutMs;

        ImaSdkFactory factory = null;
        AdDisplayContainer container = null;
        com.google.ads.interactivemedia.v3.api.AdsLoader loader;
        try {
            factory = ImaSdkFactory.getInstance();
            ImaSdkSettings settings = builder.imaSdkSettings != null
                    ? builder.imaSdkSettings : factory.createImaSdkSettings();
            settings.setPlayerType("google/exo.ext.ima");
            container = factory.createAdDisplayContainer();
            container.setPlayer(componentListener);
            loader = factory.createAdsLoader(context, settings, container);
        } catch (RuntimeException | LinkageError e) {
            // No IMA runtime here (e.g. off device): requests fail with an ad error.
            Log.w(TAG, "IMA SDK unavailable", e);
            factory = null;
            container = null;
            loader = new UnavailableAdsLoader();
        }
        this.imaFactory = factory;
        this.adDisplayContainer = container;
        this.adsLoader = loader;
        adsLoader.addAdErrorListener(componentListener);
        adsLoader.addAdsLoadedListener(componentListener);
        if (adErrorListener != null) {
            adsLoader.addAdErrorListener(adErrorListener);
        }
    }

    /** IMA's AdsLoader the ads are requested through. */
    public com.google.ads.interactivemedia.v3.api.AdsLoader getAdsLoader() {
        return adsLoader;
    }

    @Nullable
    public AdDisplayContainer getAdDisplayContainer() {
        return adDisplayContainer;
    }

    /** Fork: the ad IMA loaded or is playing, or null. */
    @Nullable
    public Ad getCurrentAd() {
        return currentAd;
    }

    /** Fork: the media URI of the ad IMA loaded last, or null. */
    @Nullable
    public Uri getLoadingAdAssetUri() {
        return loadingAdAssetUri;
    }

    /** Requests the ads now, if they were not requested yet. */
    public void requestAds() {
        if (adsRequested || released) {
            return;
        }
        adsRequested = true;
        AdsRequest request;
        try {
            request = imaFactory != null ? imaFactory.createAdsRequest() : null;
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null) {
            adsLoader.requestAds(null);
            return;
        }
        if (adTagUri != null) {
            request.setAdTagUrl(adTagUri.toString());
        } else if (adsResponse != null) {
            request.setAdsResponse(adsResponse);
        }
        if (vastLoadTimeoutMs > 0) {
            request.setVastLoadTimeout(vastLoadTimeoutMs);
        }
        request.setContentProgressProvider(componentListener);
        adsLoader.requestAds(request);
    }

    // AdsLoader.

    @Override
    public void setPlayer(@Nullable Player player) {
        nextPlayer = player;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
        List<String> mimeTypes = new ArrayList<>();
        for (int contentType : contentTypes) {
            if (contentType == C.TYPE_DASH) {
                mimeTypes.add("application/dash+xml");
            } else if (contentType == C.TYPE_HLS) {
                mimeTypes.add("application/x-mpegURL");
            } else if (contentType == C.TYPE_OTHER) {
                mimeTypes.add("video/mp4");
                mimeTypes.add("video/webm");
                mimeTypes.add("video/3gpp");
                mimeTypes.add("audio/mp4");
                mimeTypes.add("audio/mpeg");
            }
        }
        supportedMimeTypes = Collections.unmodifiableList(mimeTypes);
    }

    @Override
    public void start(EventListener eventListener, AdViewProvider adViewProvider) {
        this.eventListener = eventListener;
        this.adViewProvider = adViewProvider;
        player = nextPlayer;
        if (player == null) {
            return;
        }
        player.addListener(componentListener);
        if (adDisplayContainer != null) {
            adDisplayContainer.setAdContainer(adViewProvider.getAdViewGroup());
            View[] overlays = adViewProvider.getAdOverlayViews();
            if (overlays != null) {
                for (View overlay : overlays) {
                    adDisplayContainer.registerVideoControlsOverlay(overlay);
                }
            }
        }
        if (adPlaybackState != null) {
            notifyAdPlaybackState();
            if (adsManager != null && imaPausedContent && player.getPlayWhenReady()) {
                adsManager.resume();
            }
        } else if (!adsRequested) {
            if (manualScheduleAdDelayMs > 0) {
                mainHandler.postDelayed(this::requestAds, manualScheduleAdDelayMs);
            } else {
                requestAds();
            }
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            if (adsManager != null && imaPausedContent) {
                adsManager.pause();
            }
            player.removeListener(componentListener);
            player = null;
        }
        if (adDisplayContainer != null) {
            adDisplayContainer.unregisterAllVideoControlsOverlays();
        }
        eventListener = null;
        adViewProvider = null;
    }

    @Override
    public void release() {
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (adsManager != null) {
            adsManager.removeAdEventListener(componentListener);
            adsManager.removeAdErrorListener(componentListener);
            if (adEventListener != null) {
                adsManager.removeAdEventListener(adEventListener);
            }
            if (adErrorListener != null) {
                adsManager.removeAdErrorListener(adErrorListener);
            }
            adsManager.destroy();
            adsManager = null;
        }
        adsLoader.removeAdsLoadedListener(componentListener);
        adsLoader.removeAdErrorListener(componentListener);
        if (adErrorListener != null) {
            adsLoader.removeAdErrorListener(adErrorListener);
        }
        adsLoader.release();
        imaPausedContent = false;
        currentAd = null;
        loadingAdMediaInfo = null;
        playingAdMediaInfo = null;
        adCallbacks.clear();
    }

    @Override
    public void handlePrepareError(int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        Log.w(TAG, "Ad " + adGroupIndex + "/" + adIndexInAdGroup + " failed to prepare", exception);
        if (adPlaybackState == null) {
            return;
        }
        if (adGroupIndex < adPlaybackState.adGroupCount) {
            adPlaybackState = adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup);
            notifyAdPlaybackState();
        }
        AdMediaInfo info = playingAdMediaInfo != null ? playingAdMediaInfo : loadingAdMediaInfo;
        if (info != null) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
                callback.onError(info);
            }
        }
    }

    // Internals.

    private void onAdsManagerLoaded(AdsManager manager) {
        if (released) {
            manager.destroy();
            return;
        }
        adsManager = manager;
        manager.addAdEventListener(componentListener);
        manager.addAdErrorListener(componentListener);
        if (adEventListener != null) {
            manager.addAdEventListener(adEventListener);
        }
        if (adErrorListener != null) {
            manager.addAdErrorListener(adErrorListener);
        }
        adPlaybackState = new AdPlaybackState(getAdGroupTimesUs(manager.getAdCuePoints()));
        AdsRenderingSettings settings = imaFactory != null ? imaFactory.createAdsRenderingSettings() : null;
        if (settings != null) {
            settings.setEnablePreloading(true);
            if (!supportedMimeTypes.isEmpty()) {
                settings.setMimeTypes(supportedMimeTypes);
            }
            if (mediaLoadTimeoutMs > 0) {
                settings.setLoadVideoTimeout(mediaLoadTimeoutMs);
            }
            if (mediaBitrate > 0) {
                settings.setBitrateKbps(mediaBitrate / 1000);
            }
            if (adUiDisabled) {
                settings.setDisableUi(true);
            }
            if (playAdsAfterTimeSec != null) {
                settings.setPlayAdsAfterTime(playAdsAfterTimeSec);
            } else if (!playAdBeforeStartPosition && player != null && player.getContentPosition() > 0) {
                settings.setPlayAdsAfterTime(player.getContentPosition() / 1000.0);
            }
            manager.init(settings);
        } else {
            manager.init();
        }
        notifyAdPlaybackState();
    }

    private static long[] getAdGroupTimesUs(@Nullable List<Float> cuePoints) {
        if (cuePoints == null || cuePoints.isEmpty()) {
            return new long[] {0};
        }
        long[] times = new long[cuePoints.size()];
        int count = 0;
        boolean hasPostroll = false;
        for (Float cuePoint : cuePoints) {
            if (cuePoint == -1.0f) {
                hasPostroll = true;
            } else {
                times[count++] = (long) (cuePoint * C.MICROS_PER_SECOND);
            }
        }
        if (hasPostroll) {
            times[count++] = C.TIME_END_OF_SOURCE;
        }
        long[] result = new long[count];
        System.arraycopy(times, 0, result, 0, count);
        java.util.Arrays.sort(result, 0, hasPostroll ? count - 1 : count);
        return result;
    }

    private int getAdGroupIndex(@Nullable AdPodInfo podInfo) {
        if (adPlaybackState == null || adPlaybackState.adGroupCount == 0) {
            return C.INDEX_UNSET;
        }
        if (podInfo == null) {
            return playingAdGroupIndex != C.INDEX_UNSET ? playingAdGroupIndex : 0;
        }
        int podIndex = podInfo.getPodIndex();
        if (podIndex < 0) {
            return adPlaybackState.adGroupCount - 1;
        }
        return Math.min(podIndex, adPlaybackState.adGroupCount - 1);
    }

    private void onAdEvent(AdEvent event) {
        Ad ad = event.getAd();
        switch (event.getType()) {
            case LOADED:
            case STARTED:
                currentAd = ad;
                break;
            case CONTENT_PAUSE_REQUESTED:
                imaPausedContent = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                imaPausedContent = false;
                if (adPlaybackState != null && playingAdGroupIndex != C.INDEX_UNSET
                        && playingAdGroupIndex < adPlaybackState.adGroupCount) {
                    adPlaybackState = adPlaybackState.withSkippedAdGroup(playingAdGroupIndex);
                    notifyAdPlaybackState();
                }
                currentAd = null;
                loadingAdAssetUri = null;
                playingAdGroupIndex = C.INDEX_UNSET;
                playingAdIndexInAdGroup = C.INDEX_UNSET;
                break;
            case ALL_ADS_COMPLETED:
                if (adPlaybackState != null) {
                    for (int i = 0; i < adPlaybackState.adGroupCount; i++) {
                        adPlaybackState = adPlaybackState.withSkippedAdGroup(i);
                    }
                    notifyAdPlaybackState();
                }
                currentAd = null;
                break;
            case COMPLETED:
            case SKIPPED:
                if (adPlaybackState != null && ad != null) {
                    int group = getAdGroupIndex(ad.getAdPodInfo());
                    int index = ad.getAdPodInfo() != null ? ad.getAdPodInfo().getAdPosition() - 1 : 0;
                    if (group != C.INDEX_UNSET && index >= 0) {
                        adPlaybackState = ensureAdCount(adPlaybackState, group, index + 1);
                        adPlaybackState = event.getType() == AdEvent.AdEventType.SKIPPED
                                ? adPlaybackState.withSkippedAd(group, index)
                                : adPlaybackState.withPlayedAd(group, index);
                        notifyAdPlaybackState();
                    }
                }
                break;
            case CLICKED:
                if (eventListener != null) {
                    eventListener.onAdClicked();
                }
                break;
            case TAPPED:
                if (eventListener != null) {
                    eventListener.onAdTapped();
                }
                break;
            case LOG:
                Map<String, String> data = event.getAdData();
                Log.i(TAG, "IMA log: " + data);
                break;
            default:
                break;
        }
    }

    private void onAdError(AdErrorEvent event) {
        AdError error = event.getError();
        Log.w(TAG, "Ad error: " + error);
        if (adsManager == null) {
            // The request failed: play the content without ads.
            adPlaybackState = AdPlaybackState.NONE;
            notifyAdPlaybackState();
            if (eventListener != null) {
                eventListener.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(error),
                        new DataSpec(adTagUri != null ? adTagUri : Uri.EMPTY));
            }
        } else if (adPlaybackState != null && playingAdGroupIndex != C.INDEX_UNSET
                && playingAdGroupIndex < adPlaybackState.adGroupCount) {
            adPlaybackState = adPlaybackState.withSkippedAdGroup(playingAdGroupIndex);
            notifyAdPlaybackState();
        }
    }

    private static AdPlaybackState ensureAdCount(AdPlaybackState state, int group, int count) {
        AdPlaybackState.AdGroup adGroup = state.adGroups[group];
        if (adGroup.count == C.LENGTH_UNSET || adGroup.count < count) {
            return state.withAdCount(group, Math.max(count, adGroup.count));
        }
        return state;
    }

    private void notifyAdPlaybackState() {
        if (eventListener != null && adPlaybackState != null) {
            eventListener.onAdPlaybackState(adPlaybackState);
        }
    }

    private void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
        loadingAdMediaInfo = adMediaInfo;
        loadingAdAssetUri = Uri.parse(adMediaInfo.getUrl());
        if (adPlaybackState == null) {
            adPlaybackState = new AdPlaybackState(0);
        }
        int group = getAdGroupIndex(adPodInfo);
        int index = adPodInfo != null ? Math.max(0, adPodInfo.getAdPosition() - 1) : 0;
        if (group != C.INDEX_UNSET) {
            int total = adPodInfo != null ? Math.max(adPodInfo.getTotalAds(), index + 1) : index + 1;
            adPlaybackState = ensureAdCount(adPlaybackState, group, total);
            adPlaybackState = adPlaybackState.withAdUri(group, index, loadingAdAssetUri);
            playingAdGroupIndex = group;
            playingAdIndexInAdGroup = index;
            notifyAdPlaybackState();
        }
        for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
            callback.onLoaded(adMediaInfo);
        }
        if (stallAdTimeoutMs > 0) {
            final AdMediaInfo stalled = adMediaInfo;
            mainHandler.postDelayed(() -> {
                if (playingAdMediaInfo != stalled && loadingAdMediaInfo == stalled) {
                    Log.w(TAG, "Ad did not start within " + stallAdTimeoutMs + " ms");
                    handlePrepareError(playingAdGroupIndex, playingAdIndexInAdGroup,
                            new IOException("Ad stalled"));
                }
            }, stallAdTimeoutMs);
        }
    }

    private void playAd(AdMediaInfo adMediaInfo) {
        boolean resumed = playingAdMediaInfo == adMediaInfo;
        playingAdMediaInfo = adMediaInfo;
        for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
            if (resumed) {
                callback.onResume(adMediaInfo);
            } else {
                callback.onPlay(adMediaInfo);
            }
        }
    }

    private void onAdPlaybackEnded() {
        AdMediaInfo ended = playingAdMediaInfo;
        playingAdMediaInfo = null;
        if (ended != null) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
                callback.onEnded(ended);
            }
        }
    }

    private VideoProgressUpdate getContentProgress() {
        Player p = player;
        if (p == null || p.isPlayingAd()) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        long durationMs = p.getDuration();
        long positionMs = p.getContentPosition();
        if (durationMs == C.TIME_UNSET || durationMs <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        if (!sentContentComplete && THRESHOLD_END_OF_CONTENT_MS != C.TIME_UNSET
                && positionMs + THRESHOLD_END_OF_CONTENT_MS >= durationMs) {
            sentContentComplete = true;
            adsLoader.contentComplete();
        }
        return new VideoProgressUpdate(positionMs, durationMs);
    }

    private VideoProgressUpdate getAdProgress() {
        Player p = player;
        if (p == null || !p.isPlayingAd() || playingAdMediaInfo == null) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        long durationMs = p.getDuration();
        return durationMs == C.TIME_UNSET ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
                : new VideoProgressUpdate(p.getCurrentPosition(), durationMs);
    }

    /** Listens to IMA and to the player. */
    private final class ComponentListener implements
            com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener,
            AdEvent.AdEventListener, AdErrorEvent.AdErrorListener, VideoAdPlayer,
            ContentProgressProvider, Player.EventListener {

        private boolean wasPlayingAd;

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
            AdsManager manager = event.getAdsManager();
            if (manager != null) {
                ImaAdsLoader.this.onAdsManagerLoaded(manager);
            }
        }

        @Override
        public void onAdEvent(AdEvent adEvent) {
            ImaAdsLoader.this.onAdEvent(adEvent);
        }

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            ImaAdsLoader.this.onAdError(adErrorEvent);
        }

        @Override
        public VideoProgressUpdate getContentProgress() {
            return ImaAdsLoader.this.getContentProgress();
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            return ImaAdsLoader.this.getAdProgress();
        }

        @Override
        public int getVolume() {
            // This stub always reports full volume. ExoPlayer's ImaAdsLoader instead derives the
            // value from the player's audio volume as a percentage.
            return 100;
        }

        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
            ImaAdsLoader.this.loadAd(adMediaInfo, adPodInfo);
        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            ImaAdsLoader.this.playAd(adMediaInfo);
        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
            for (VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
                callback.onPause(adMediaInfo);
            }
        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
            if (playingAdMediaInfo == adMediaInfo) {
                playingAdMediaInfo = null;
            }
        }

        @Override
        public void release() {
        }

        @Override
        public void addCallback(VideoAdPlayerCallback callback) {
            adCallbacks.add(callback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback callback) {
            adCallbacks.remove(callback);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Player p = player;
            boolean playingAd = p != null && p.isPlayingAd();
            if (wasPlayingAd) {
                onAdPlaybackEnded();
            }
            wasPlayingAd = playingAd;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player p = player;
            if (p == null) {
                return;
            }
            wasPlayingAd = p.isPlayingAd();
            AdMediaInfo info = playingAdMediaInfo;
            if (info == null || !p.isPlayingAd()) {
                if (playbackState == Player.STATE_ENDED && !sentContentComplete) {
                    sentContentComplete = true;
                    adsLoader.contentComplete();
                }
                return;
            }
            for (VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
                if (playbackState == Player.STATE_BUFFERING) {
                    callback.onBuffering(info);
                } else if (playbackState == Player.STATE_ENDED) {
                    callback.onEnded(info);
                }
            }
        }
    }

    /** IMA's AdsLoader when the IMA runtime is not there: every request fails with an ad error. */
    private static final class UnavailableAdsLoader implements com.google.ads.interactivemedia.v3.api.AdsLoader {

        private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();

        @Override
        public void contentComplete() {
        }

        @Override
        @Nullable
        public ImaSdkSettings getSettings() {
            return null;
        }

        @Override
        public void requestAds(@Nullable AdsRequest adsRequest) {
            final AdError error = new AdError(AdError.AdErrorType.LOAD,
                    AdError.AdErrorCode.INTERNAL_ERROR, "IMA SDK unavailable");
            AdErrorEvent event = new AdErrorEvent() {
                @Override
                public AdError getError() {
                    return error;
                }

                @Override
                @Nullable
                public Object getUserRequestContext() {
                    return null;
                }
            };
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                listener.onAdError(event);
            }
        }

        @Override
        @Nullable
        public String requestStream(StreamRequest streamRequest) {
            return null;
        }

        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
            loadedListeners.add(listener);
        }

        @Override
        public void removeAdsLoadedListener(AdsLoadedListener listener) {
            loadedListeners.remove(listener);
        }

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }

        @Override
        public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.remove(listener);
        }

        @Override
        public void release() {
        }
    }
}
