/*
 * Connects the player's ad interfaces to ExoPlayer's IMA extension for client-side ads. The outer
 * class holds the request, a view provider and an ad API. It hands an inner ExoPlayer AdsLoader to
 * the AdsMediaSource that createMediaSource wraps around the content source. The inner loader
 * builds a fresh IMA loader for each request and caches the player, content types, event listener
 * and view provider, so each rebuilt IMA loader is brought back to the same state. IMA ad events
 * and errors arrive through two listener fields and become calls on the controller's AdInterface,
 * with placeholder ads used where IMA has supplied none. setPlayerController has to run before
 * createMediaSource, which otherwise reports an error to its listener.
 */
package com.branovex.sdk.ima;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.player.ChunkSampleSourceListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.impl.data.AdImpl;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;

import java.io.IOException;

/**
 * Registers itself as IMA's AdsLoadedListener so that the AdsManager can be captured once IMA has
 * parsed the ad response.
 */
final class ImaAdsLoader implements AdLoader, AdsLoader.AdsLoadedListener {
    private static final String TAG = "ImaAdsLoader";

    /**
     * Assigned only in the constructor; read by the view provider and by every Ad built from a tag
     * URI.
     */
    @Nullable
    private ImaAdRequest adRequest;

    @NonNull
    private final AdsLoaderImpl adsLoaderImpl;

    @NonNull
    private final AdViewProviderImpl adViewProvider;

    @NonNull
    private final AdApi adApi;

    /**
     * Stays null until onAdsManagerLoaded. While it is null, skip and clickthrough do nothing, and
     * createMediaSource announces a placeholder pre-roll.
     */
    @Nullable
    private AdsManager adsManager;

    /**
     * Optional "play ads after time" offset in seconds, applied to every
     * googima {@code ImaAdsLoader} built in {@link
     * AdsLoaderImpl#createAdsLoader(ImaAdRequest, String)}.
     */
    @Nullable
    private final Double playAdsAfterTimeSecOverride;

    /**
     * The outer copy of the controller; setPlayerController keeps the inner loader's copy in step
     * with it.
     */
    @Nullable
    private PlayerController playerController;

    ImaAdsLoader(@Nullable ImaAdRequest imaAdsRequest,
                 @Nullable ImaSdkSettings imaSdkSettings,
                 @Nullable Double playAdsAfterTimeSecOverride) {
        this.adRequest = imaAdsRequest;
        this.adApi = new AdApiImpl();
        this.adsLoaderImpl = new AdsLoaderImpl(imaSdkSettings);
        // This registration must come before loading starts. Because no IMA loader exists yet, the
        // listener is stored as pending and attached when createAdsLoader builds one.
        this.adsLoaderImpl.addAdsLoadedListener(this);
        this.adViewProvider = new AdViewProviderImpl(ImaAdUtils.createAdFrameLayout());
        // Request-supplied value wins over the app-wide default for this
        // ad opportunity.
        this.playAdsAfterTimeSecOverride =
                (imaAdsRequest != null && imaAdsRequest.playAdsAfterTimeSec != null)
                        ? imaAdsRequest.playAdsAfterTimeSec
                        : playAdsAfterTimeSecOverride;
        // Runs last because createAdsLoader reads playAdsAfterTimeSecOverride, and that final
        // field would still be null if loading started before it was assigned.
        maybeLoadAds(imaAdsRequest);
    }

    /**
     * Without a tag URL no IMA loader is built, so the inner start emits the dummy playback state
     * instead.
     */
    private void maybeLoadAds(ImaAdRequest imaAdsRequest) {
        if (imaAdsRequest != null && imaAdsRequest.tagUrl != null) {
            adsLoaderImpl.loadAds(imaAdsRequest);
        }
    }

    @Override
    public void scheduleAd(@NonNull AdRequest adRequest) {
        // Each call that carries a tag URL rebuilds the IMA loader; the adRequest field keeps the
        // constructor's request.
        ImaAdRequest imaAdsRequest = ImaAdRequest.fromAdRequest(adRequest);
        maybeLoadAds(imaAdsRequest);
    }

    @Nullable
    @Override
    public Ad getCurrentAd() {
        return adsLoaderImpl.getCurrentAd();
    }

    @Nullable
    public Ad getAdFromImaAd(@Nullable com.google.ads.interactivemedia.v3.api.Ad imaAd) {
        return adsLoaderImpl.getAdFromImaAd(imaAd);
    }

    @Override
    public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) {
        // The ad argument is not consulted; -1 marks that content rather than an ad is playing.
        if (player.isPlayingAd()) {
            return player.getCurrentPosition();
        } else {
            return -1;
        }
    }

    @Nullable
    @Override
    public ViewGroup getAdContainer() {
        return adViewProvider.getRealAdViewGroup();
    }

    @NonNull
    @Override
    public AdApi getAdApi() {
        return adApi;
    }

    public void setPlayerController(@Nullable PlayerController playerController) {
        // Reference equality, so setting the same controller again skips the ad-completion and
        // player rewiring below.
        if (this.playerController == playerController) {
            return;
        }
        if (this.playerController != null) {
            // An ad that is current on the outgoing controller is closed on that controller before
            // the switch, so its listeners still receive a completion.
            if (getCurrentAd() != null) {
                this.playerController.getAdInterface().adCompleted();
            }
        }
        this.playerController = playerController;
        adsLoaderImpl.setPlayerController(playerController);
        // The controller's ExoPlayer is cast to Player for the inner loader; a null controller
        // clears the player as well.
        adsLoaderImpl.setPlayer(playerController != null ? (Player) playerController.getPlayer() : null);
    }

    @Override
    public void release() {
        adsLoaderImpl.release();
    }

    @Override
    public void createMediaSource(@NonNull PlayerConfig playerConfig,
                                  @NonNull PlayerPlugin forPlugin,
                                  @NonNull Listener listener) {
        // No media source is produced in this case; the listener gets only the error.
        if (playerController == null) {
            listener.onError(new IllegalArgumentException("PlayerController is null"));
            return;
        }
        // Passing true to this content source call is a required argument here; AdsMediaSource
        // then splices ads into the stream it returns.
        MediaSource contentSource = playerController.createContentMediaSource(playerConfig, true, forPlugin);
        AdsMediaSource adsMediaSource = new AdsMediaSource(
                contentSource,
                new AdsMediaSourceFactory(playerController),
                adsLoaderImpl,
                adViewProvider);

        // Ads may be inserted asynchronously when an ad schedule is configured.
        if (playerConfig.adSchedule != null) {
            // With an ad schedule configured, ad groups can appear after preparation, so the
            // source is told to accept them.
            adsMediaSource.setMayInsertAsyncAds(true);
        }

        adsMediaSource.addEventListener(playerController.getMainHandler(),
                new ChunkSampleSourceListener(playerController));

        // The source is delivered before the pre-roll announcement below, so adWillStart fires
        // after the listener already holds the source.
        listener.onMediaSource(adsMediaSource);

        // No ads manager yet: announce a basic pre-roll ad
        if (adsManager == null) {
            // Position 0 marks a pre-roll. The STARTED handler skips adWillStart for position 0,
            // so this pre-roll is not announced twice.
            playerController.getAdInterface().adWillStart(adsLoaderImpl.getBasicAd(0));
        }
    }

    @Override
    public long onSetPosition(long positionUs) {
        // Seek positions pass through unchanged; no ad snapping is done here.
        return positionUs;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        if (playerController != null) {
            ExoPlayer player = playerController.getPlayer();
            if (player != null && player.isPlayingAd()) {
                // Buffering inside an ad is taken as an upcoming ad. Example: content at 30000 of
                // 30000 ms gives position 2 (end of content); at 12000 of 30000 ms it gives
                // position 1.
                if (state == ExoPlayer.STATE_BUFFERING) {
                    long contentPosition = playerController.getPlayer().getContentPosition();
                    long contentDuration = playerController.getPlayer().getContentDuration();
                    int adPosition;
                    if (contentPosition == contentDuration) {
                        adPosition = 2;
                    } else {
                        adPosition = 1;
                    }
                    Ad ad = adsLoaderImpl.getBasicAd(adPosition);
                    playerController.getAdInterface().adWillStart(ad);
                }
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onAdsManagerLoaded(@NonNull AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // Storing the manager enables AdApiImpl and stops later createMediaSource calls from
        // announcing a placeholder pre-roll.
        adsManager = adsManagerLoadedEvent.getAdsManager();
    }

    /**
     * Events are dropped while there is no controller or ad interface. The Ad is converted once,
     * before the switch, and may be null when no IMA loader exists.
     */
    private final AdEvent.AdEventListener adEventListener = new AdEvent.AdEventListener() {
        @Override
        public void onAdEvent(AdEvent adEvent) {
            AdInterface adInterface = playerController != null ? playerController.getAdInterface() : null;
            if (adInterface == null) {
                return;
            }
            Ad ad = getAdFromImaAd(adEvent.getAd());
            switch (adEvent.getType()) {
                case SKIPPED:
                    // A skip is reported as both skipped and completed, so listeners that wait for
                    // completion still close the ad.
                    adInterface.adSkipped();
                    adInterface.adCompleted();
                    break;
                case CLICKED:
                    String clickThroughUrl = null;
                    // The click-through URL is read only from IMA's AdImpl; other Ad types report
                    // a null URL.
                    if (adEvent.getAd() instanceof AdImpl) {
                        AdImpl adImpl = (AdImpl) adEvent.getAd();
                        clickThroughUrl = adImpl.getClickThruUrl();
                    }
                    adInterface.adClicked(clickThroughUrl);
                    break;
                case STARTED:
                    if (ad != null) {
                        // Pre-rolls were already announced when the media source was created
                        if (ad.position != 0) {
                            adInterface.adWillStart(ad);
                        }
                        adInterface.adStarted(ad);
                    }
                    break;
                case RESUMED:
                    adInterface.adResumed(ad);
                    break;
                case PAUSED:
                    adInterface.adPaused();
                    break;
                case COMPLETED:
                    adInterface.adCompleted();
                    break;
                case AD_BREAK_FETCH_ERROR:
                    // Break fetch failures use warning severity, unlike the error severity in
                    // adErrorListener; event types not listed here are ignored.
                    adInterface.adError(ad, new BranovexPlayerException(BranovexPlayerException.SEVERITY_WARNING, BranovexPlayerException.TYPE_AD_ERROR, "AdBreak fetch error"));
                    break;
                default:
                    break;
            }
        }
    };

    private final AdErrorEvent.AdErrorListener adErrorListener = new AdErrorEvent.AdErrorListener() {
        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            // The message is built as error type, then " :", then the error code, then the
            // message, with no separator between the code and the message.
            String errorMessage = adErrorEvent.getError().getErrorType().toString() + " :" + adErrorEvent.getError().getErrorCode().toString()
                    + adErrorEvent.getError().getMessage();
            BranovexPlayerException playerException = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_AD_ERROR, errorMessage);
            // The error is reported and logged only when a controller with an ad interface exists;
            // otherwise nothing happens.
            if (playerController != null && playerController.getAdInterface() != null) {
                playerController.getAdInterface().adError(null, playerException);
                Log.e(TAG, errorMessage);
            }
        }
    };

    /**
     * Gives IMA the container for its ad UI; getRealAdViewGroup still returns the real container
     * to callers of getAdContainer.
     */
    private final class AdViewProviderImpl implements com.google.android.exoplayer2.source.ads.AdsLoader.AdViewProvider {
        private ViewGroup dummyGroup;

        @NonNull
        final ViewGroup viewGroup;

        AdViewProviderImpl(@NonNull ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
        }

        private ViewGroup getRealAdViewGroup() {
            return viewGroup;
        }

        @NonNull
        @Override
        public ViewGroup getAdViewGroup() {
            // When there is no request or the default UI is disabled, IMA gets a detached
            // FrameLayout made once from the real container's context, so its UI never appears on
            // screen.
            if (adRequest == null || adRequest.disableDefaultAdUi) {
                if (dummyGroup == null) {
                    dummyGroup = new FrameLayout(viewGroup.getContext());
                }
                return dummyGroup;
            }
            return viewGroup;
        }

        @NonNull
        @Override
        public View[] getAdOverlayViews() {
            // No overlay views are declared to IMA.
            return new View[0];
        }
    }

    /**
     * Both actions do nothing until onAdsManagerLoaded has stored a manager.
     */
    private final class AdApiImpl implements AdApi {
        @Override
        public void skipAd() {
            if (adsManager != null) {
                adsManager.skip();
            }
        }

        @Override
        public void clickthrough() {
            if (adsManager != null) {
                adsManager.clicked();
            }
        }
    }

    /**
     * Stands in front of the IMA extension's loader so that loader can be replaced by new
     * requests. Settings applied before a loader exists are cached and replayed in
     * createAdsLoader.
     */
    private final class AdsLoaderImpl implements com.google.android.exoplayer2.source.ads.AdsLoader {
        @Nullable
        private final ImaSdkSettings imaSdkSettings;

        @Nullable
        private com.google.android.exoplayer2.ext.ima.ImaAdsLoader imaAdsLoader;

        @Nullable
        private PlayerController playerController;

        @Nullable
        private Player player;

        /**
         * Cached so that each rebuilt IMA loader receives the same supported content types.
         */
        @Nullable
        private int[] contentTypes;

        @Nullable
        private EventListener eventListener;

        @Nullable
        private AdViewProvider adViewProvider;

        /**
         * Whether the local ads loader is currently waiting
         * to receive a response.
         */
        boolean loadingAd = false;

        /**
         * Holds only one listener, and a later call replaces it. It is never cleared, so every
         * rebuilt loader gets it again.
         */
        @Nullable
        private AdsLoader.AdsLoadedListener pendingAdsLoader;

        private AdsLoaderImpl(@Nullable ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
        }

        private void setPlayerController(@Nullable PlayerController player) {
            this.playerController = player;
        }

        private void loadAds(ImaAdRequest imaAdsRequest) {
            createAdsLoader(imaAdsRequest, null);
        }

        /**
         * Any previous loader is stopped and released first. The builder then receives the
         * settings and request options, a loader is built from either the prefetched response or
         * the tag URL, and cached state is reapplied. The tag URL path parses tagUrl, so it relies
         * on the tag-URL check in maybeLoadAds.
         */
        private void createAdsLoader(ImaAdRequest imaAdsRequest, String prefetchResponse) {
            if (imaAdsLoader != null) {
                imaAdsLoader.stop();
                imaAdsLoader.release();
            }

            com.google.android.exoplayer2.ext.ima.ImaAdsLoader.Builder builder = new com.google.android.exoplayer2.ext.ima.ImaAdsLoader.Builder(PlayerSDK.getContext());
            // If we have sdkSettings, lets pass them into the imaLoaderBuilder
            if (this.imaSdkSettings != null) {
                builder.setImaSdkSettings(this.imaSdkSettings);
            }

            // The manual schedule delay is applied only when the request sets one, not when it is
            // C.TIME_UNSET.
            if (imaAdsRequest.scheduleDelayMs != C.TIME_UNSET) {
                builder.setManualScheduleAdDelayMs(imaAdsRequest.scheduleDelayMs);
            }

            builder.setAdEventListener(adEventListener);
            builder.setAdErrorListener(adErrorListener);
            builder.setAdUiDisable(imaAdsRequest.disableDefaultAdUi);
            builder.setStallAdTimeoutMs(imaAdsRequest.stallAdTimeoutMs);

            // C.TIME_UNSET and positive values are passed on; zero and other negatives leave the
            // builder default. Example: 0 is skipped, 5000 is applied.
            if (imaAdsRequest.adPreloadTimeoutMs == C.TIME_UNSET || imaAdsRequest.adPreloadTimeoutMs > 0) {
                builder.setAdPreloadTimeoutMs(imaAdsRequest.adPreloadTimeoutMs);
            }
            // Only positive values override the builder defaults for this timeout and the two
            // settings below.
            if (imaAdsRequest.vastLoadTimeoutMs > 0) {
                builder.setVastLoadTimeoutMs(imaAdsRequest.vastLoadTimeoutMs);
            }
            if (imaAdsRequest.mediaLoadTimeoutMs > 0) {
                builder.setMediaLoadTimeoutMs(imaAdsRequest.mediaLoadTimeoutMs);
            }
            if (imaAdsRequest.maxMediaBitrate > 0) {
                builder.setMaxMediaBitrate(imaAdsRequest.maxMediaBitrate);
            }
            // Passed as it stands, with no range check.
            builder.setPlayAdBeforeStartPosition(imaAdsRequest.playAdBeforeStartPosition);

            // Optional "play ads after time" override, applied after the
            // ImaSdkSettings have been set on the builder.
            if (playAdsAfterTimeSecOverride != null) {
                Log.d(TAG, "ImaAdsLoader: applying playAdsAfterTimeSec override="
                        + playAdsAfterTimeSecOverride + "s");
                builder.setPlayAdsAfterTimeSec(playAdsAfterTimeSecOverride);
            }

            // A prefetched response is used instead of the tag, and no tag request is made.
            if (prefetchResponse != null) {
                imaAdsLoader = builder.buildForAdsResponse(prefetchResponse);
            } else {
                imaAdsLoader = builder.buildForAdTag(Uri.parse(imaAdsRequest.tagUrl));
            }

            // If there is a pending adsLoader-listener set
            if (pendingAdsLoader != null) {
                addAdsLoadedListener(pendingAdsLoader);
            }

            if (contentTypes != null) {
                imaAdsLoader.setSupportedContentTypes(contentTypes);
            }

            // Set even when null, so a rebuilt loader never keeps a player from an earlier one.
            imaAdsLoader.setPlayer(player);

            // A loader built after start and before stop is started at once with the cached
            // listener and provider.
            if (eventListener != null && adViewProvider != null) {
                start(eventListener, adViewProvider);
            }
        }

        @NonNull
        private Ad getBasicAd(int position) {
            // A placeholder with zero duration and fixed type codes of 1, used where IMA has not
            // yet supplied an ad.
            Ad ad = new Ad();
            ad.position = position;
            ad.streamType = 1;
            ad.playerType = 1;
            ad.durationMs = 0;
            if (adRequest != null && adRequest.tagUrl != null) {
                ad.adTagUri = Uri.parse(adRequest.tagUrl);
            }
            return ad;
        }

        @Nullable
        private Ad getCurrentAd() {
            // Returns null before any loader has been built. Otherwise it converts IMA's current
            // ad with the request's tag URI and the loading asset URI.
            if (imaAdsLoader == null) {
                return null;
            } else {
                Uri tagUrl = null;
                if (adRequest != null && adRequest.tagUrl != null) {
                    tagUrl = Uri.parse(adRequest.tagUrl);
                }
                // The arguments 1 and C.TIME_UNSET match those in getAdFromImaAd, so both paths
                // build ads the same way.
                Ad ad = ImaAdUtils.fromIma(imaAdsLoader.getCurrentAd(), tagUrl,
                        imaAdsLoader.getLoadingAdAssetUri(), 1,
                        C.TIME_UNSET);
                return ad;
            }
        }

        @Nullable
        private Ad getAdFromImaAd(com.google.ads.interactivemedia.v3.api.Ad imaAd) {
            if (imaAdsLoader == null) {
                return null;
            } else {
                Uri tagUrl = null;
                if (adRequest != null && adRequest.tagUrl != null) {
                    tagUrl = Uri.parse(adRequest.tagUrl);
                }
                Ad ad = ImaAdUtils.fromIma(imaAd, tagUrl,
                        imaAdsLoader.getLoadingAdAssetUri(), 1,
                        C.TIME_UNSET);
                return ad;
            }
        }

        @Override
        public void setSupportedContentTypes(@NonNull int... contentTypes) {
            // Stored even when no loader exists yet, so the next createAdsLoader applies it.
            this.contentTypes = contentTypes;
            if (imaAdsLoader != null) {
                imaAdsLoader.setSupportedContentTypes(contentTypes);
            }
        }

        @Override
        public synchronized void start(@NonNull EventListener eventListener, @NonNull AdViewProvider adViewProvider) {
            this.eventListener = eventListener;
            this.adViewProvider = adViewProvider;

            // The listener and provider are stored before this check, so a loader built after a
            // later setPlayer can still be started.
            if (player == null) {
                Log.i(TAG, "Starting ImaAdsLoader without Player. Dropping request.");
                return;
            }

            if (imaAdsLoader != null) {
                imaAdsLoader.start(eventListener, adViewProvider);
            } else {
                // With no IMA loader, the media source still receives a playback state and is not
                // left waiting.
                maybeNotifyDummyAdState();
            }
        }

        private void maybeNotifyDummyAdState() {
            // loadingAd is checked first; the dummy state is sent only when it is false and a
            // listener is set.
            if (!loadingAd && eventListener != null) {
                eventListener.onAdPlaybackState(AdsMediaSource.DUMMY_STATE);
            }
        }

        @Override
        public void stop() {
            // Clearing these stops createAdsLoader from starting a newly built loader after the
            // source has stopped.
            eventListener = null;
            adViewProvider = null;
            if (imaAdsLoader != null) {
                imaAdsLoader.stop();
            }
        }

        @Override
        public synchronized void setPlayer(@Nullable Player player) {
            // Cached so that loaders built later receive the player too.
            this.player = player;
            if (imaAdsLoader != null) {
                imaAdsLoader.setPlayer(player);
            }
        }

        @Override
        public void release() {
            // The IMA loader reference is kept after release.
            if (imaAdsLoader != null) {
                imaAdsLoader.release();
            }
        }

        @Override
        public void handlePrepareError(int adGroupIndex, int adIndexInAdGroup, @NonNull IOException exception) {
            if (imaAdsLoader != null) {
                // The IMA loader is told first, and then the controller is given an error-severity
                // ad error that wraps the IOException.
                imaAdsLoader.handlePrepareError(adGroupIndex, adIndexInAdGroup, exception);
            }

            if (playerController != null) {
                BranovexPlayerException playerException = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_AD_ERROR, exception.getMessage(), exception);
                // Uses the inner controller copy; getCurrentAd may be null when no loader exists.
                playerController.getAdInterface().adError(getCurrentAd(), playerException);
            }
        }

        public void addAdsLoadedListener(@NonNull AdsLoader.AdsLoadedListener adsLoadedListener) {
            // The listener goes straight onto IMA's own AdsLoader once a loader exists; otherwise
            // it waits as pending.
            if (imaAdsLoader != null) {
                imaAdsLoader.getAdsLoader().addAdsLoadedListener(adsLoadedListener);
            } else {
                pendingAdsLoader = adsLoadedListener;
            }
        }
    }
}
