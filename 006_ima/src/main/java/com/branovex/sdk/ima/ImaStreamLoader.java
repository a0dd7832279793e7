/*
 * Connects an IMA dynamic ad insertion stream to the SDK player. The constructor builds a display
 * container around a VideoStreamPlayer adapter and an AdsLoader. createMediaSource sends a live or
 * VOD stream request, and onAdsManagerLoaded installs the resulting StreamManager and listens for
 * its ad events. IMA then calls the adapter's loadUrl with the stream URL, which becomes a content
 * MediaSource passed to the AdLoader.Listener; ad errors instead use the fallback URL or are
 * reported. A PlayerController must be attached with setPlayerController for ad events, seeks and
 * progress to have effect. Seeks past an unplayed ad break are redirected to the break start and
 * restored when it ends.
 */
package com.branovex.sdk.ima;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.player.MetadataListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.logutils.Log;
import com.branovex.utils.TimeUtils;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.google.ads.interactivemedia.v3.impl.data.AdImpl;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ImaStreamLoader implements AdLoader,
        AdEvent.AdEventListener,
        AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener,
        MetadataListener {
    private static final String TAG = "ImaStreamLoader";
    /**
     * Callbacks registered by IMA through the adapter's addCallback; onMetadata forwards timed
     * text to each of them.
     */
    private final List<VideoStreamPlayer.VideoStreamPlayerCallback> playerCallbacks;
    private @NonNull
    ImaStreamRequest request;
    private @NonNull
    ImaSdkFactory imaSdkFactory;
    @Nullable
    private AdLoader.Listener listener;
    @Nullable
    private PlayerController playerController;
    @Nullable
    private StreamDisplayContainer imaDisplayContainer;
    private @NonNull
    AdsLoader imaAdsLoader;
    @Nullable
    private StreamManager imaStreamManager;
    /**
     * Content position, in microseconds, to seek to once the current ad break ends; C.TIME_UNSET
     * means playback stays where the break leaves it.
     */
    private long snapBackTimeUs = C.TIME_UNSET;
    /**
     * True from a redirected seek in onSetPosition until onAdBreakEnded clears it; while set,
     * further seeks are not redirected.
     */
    private boolean waitingForSnapBack = false;
    /**
     * Set when an ad loads while the player is not playing, so that onPlayerStateChanged reports
     * adStarted once playback actually begins.
     */
    private boolean shouldReportAdStart;
    /**
     * Ad announced to the AdInterface on LOADED, cleared when the break or playback ends; while it
     * is null, LOADED may announce a new ad and state changes are ignored.
     */
    private Ad currentPlayingAd;
    @Nullable
    private PlayerConfig playerConfig;
    @Nullable
    private PlayerPlugin playerPlugin;
    /**
     * Last duration reported to IMA in milliseconds, or -1 before any report and after release;
     * getContentProgress reuses it when the player briefly reports zero.
     */
    private long lastDurationMs = -1;

    /**
     * The adapter must exist before the display container and AdsLoader, which are built around
     * it. A null config falls back to default IMA settings. The ad container is hidden when the
     * request disables the default ad UI.
     */
    ImaStreamLoader(@NonNull ImaStreamRequest request, @Nullable ImaSdkSettings config) {
        Log.d(TAG, "Create");
        playerCallbacks = new ArrayList<>();
        imaSdkFactory = ImaSdkFactory.getInstance();
        imaDisplayContainer = ImaSdkFactory.createStreamDisplayContainer(ImaAdUtils.createAdFrameLayout(), createVideoStreamPlayer());
        ImaSdkSettings settings = config;
        if (settings == null) {
            Log.w(TAG, "Using default IMA settings");
            settings = imaSdkFactory.createImaSdkSettings();
        }
        imaAdsLoader = imaSdkFactory.createAdsLoader(PlayerSDK.getContext(),
                settings,
                imaDisplayContainer);
        imaAdsLoader.addAdErrorListener(this);
        imaAdsLoader.addAdsLoadedListener(this);
        if (imaDisplayContainer != null) {
            ViewGroup adContainer = imaDisplayContainer.getAdContainer();
            adContainer.setVisibility(request.disableDefaultAdUi ? View.GONE : View.VISIBLE);
        }
        this.request = request;
        this.shouldReportAdStart = false;
    }

    @Override
    public void onMetadata(@NonNull List<Metadata.Entry> metadata) {
        for (Metadata.Entry entry : metadata) {
            if (entry instanceof TextInformationFrame) {
                TextInformationFrame textFrame = (TextInformationFrame) entry;
                if ("TXXX".equals(textFrame.id)) {
                    Log.d(TAG, "Metadata: " + textFrame.value);
                    for (VideoStreamPlayer.VideoStreamPlayerCallback callback : playerCallbacks) {
                        callback.onUserTextReceived(textFrame.value);
                    }
                }
            }
        }
    }

    @Nullable
    public Ad getCurrentAd() {
        return imaStreamManager != null && playerController != null ? ImaAdUtils.fromIma(imaStreamManager.getCurrentAd(), null, null, 0, TimeUtils.us2ms(playerController.getPositionInPeriod())) : null;
    }

    @Nullable
    public ViewGroup getAdContainer() {
        return imaDisplayContainer != null ? imaDisplayContainer.getAdContainer() : null;
    }

    /**
     * Setting the same controller again does nothing, which avoids registering the metadata
     * listener twice. On a swap, the old controller gets adCompleted if an ad is current so it is
     * not left mid-ad, then the metadata listener moves to the new controller.
     */
    public void setPlayerController(@Nullable PlayerController playerController) {
        if (this.playerController == playerController) {
            return;
        }

        if (this.playerController != null) {
            // We need to report ad completed in case of player controller changes
            if (getCurrentAd() != null) {
                this.playerController.getAdInterface().adCompleted();
            }
            this.playerController.removeMetadataListener(this);
        }

        this.playerController = playerController;

        if (this.playerController != null) {
            this.playerController.addMetadataListener(this);
        }
    }

    /**
     * Destroys and clears the stream manager and display container, after which getAdContainer and
     * getCurrentAd return null and onSetPosition no longer redirects seeks.
     */
    public void release() {
        Log.d(TAG, "Release");
        lastDurationMs = -1;

        if (imaStreamManager != null) {
            imaStreamManager.destroy();
            imaStreamManager = null;
        }

        if (imaDisplayContainer != null) {
            imaDisplayContainer.destroy();
            imaDisplayContainer = null;
        }

    }

    @Override
    public void createMediaSource(@NonNull PlayerConfig config, @NonNull PlayerPlugin playerPlugin, @NonNull Listener listener) {
        this.playerConfig = config;
        this.playerPlugin = playerPlugin;
        this.listener = listener;
        StreamRequest r = createStreamRequest(config, request);
        imaAdsLoader.requestStream(r);
    }

    @Override
    public long onSetPosition(long positionUs) {
        if (request.adSnapback && !waitingForSnapBack && imaStreamManager != null && playerController != null) {
            // IMA works in seconds of stream time, so the microsecond position is converted first.
            final CuePoint previousCuePointForStreamTime = imaStreamManager.getPreviousCuePointForStreamTime(us2s(positionUs));

            if (previousCuePointForStreamTime != null) {
                if (!previousCuePointForStreamTime.isPlayed()) {
                    Log.d(TAG, "Skipped ad from " + previousCuePointForStreamTime.getStartTime() + " to " + previousCuePointForStreamTime.getEndTime() + ", seek position " + positionUs);
                    if (positionUs > TimeUtils.s2us(previousCuePointForStreamTime.getEndTime())) {
                        // Seek target lies beyond the skipped ad, return there after the ad
                        this.snapBackTimeUs = positionUs;
                    } else {
                        // Seek target lies within the ad, no snap back needed
                        this.snapBackTimeUs = C.TIME_UNSET;
                    }
                    // Set even when there is no target, so that no further seek is redirected
                    // until onAdBreakEnded clears it.
                    this.waitingForSnapBack = true;
                    positionUs = TimeUtils.s2us(previousCuePointForStreamTime.getStartTime());
                    Log.d(TAG, "Playback skipped ads at time us " + positionUs);
                    return positionUs;
                }
            }
        }
        return positionUs;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playerController == null || currentPlayingAd == null) {
            return;
        }
        // Reports adStarted once the player is ready and playing, unless it was already reported
        // when the ad loaded while playing.
        if (playbackState == Player.STATE_READY && playWhenReady && shouldReportAdStart) {
            shouldReportAdStart = false;
            playerController.getAdInterface().adStarted(currentPlayingAd);
        }
        // The end of playback completes the current ad and clears it, so the next LOADED can
        // announce a new one.
        if (playbackState == Player.STATE_ENDED) {
            playerController.getAdInterface().adCompleted();
            currentPlayingAd = null;
        }
    }

    @Override
    public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
        if (playerController == null || currentPlayingAd == null) {
            return;
        }

        if (reason == Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) {
            // Ignore
        } else if (reason == Player.DISCONTINUITY_REASON_SEEK && waitingForSnapBack) {
            // Snap back is handled when the ad break ends
        }
    }

    @Override
    public void scheduleAd(@NonNull AdRequest adRequest) {
        // Ads are scheduled by IMA DAI
        throw new UnsupportedOperationException("Can't manually schedule ads with IMA DAI");
    }

    @Override
    public void onAdError(@NonNull AdErrorEvent adErrorEvent) {
        if (request.fallbackUrl == null) {
            if (listener != null) {
                listener.onError(adErrorEvent.getError());
            }
        } else {
            if (listener != null) {
                MediaSource source = createMediaSource(request.fallbackUrl);
                if (source != null) {
                    listener.onMediaSource(source);
                } else {
                    listener.onError(new Exception("Error using fallback url: " + request.fallbackUrl));
                }
            }
        }
    }

    @Override
    public void onAdEvent(@NonNull AdEvent adEvent) {
        if (playerController == null) {
            return;
        }

        final AdInterface adInterface = playerController.getAdInterface();

        if (adEvent.getType() == AdEvent.AdEventType.LOADED) {
            if (currentPlayingAd == null) {
                Ad ad = getCurrentAd();
                if (ad != null) {
                    currentPlayingAd = ad;
                    adInterface.adWillStart(currentPlayingAd);
                    if (playerController.getPlayerState() == PlayerController.State.Playing) {
                        shouldReportAdStart = false;
                        adInterface.adStarted(currentPlayingAd);
                    } else {
                        shouldReportAdStart = true;
                    }
                }
            }
        }

        switch (adEvent.getType()) {
            case SKIPPED:
                adInterface.adSkipped();
                break;
            case PAUSED:
                adInterface.adPaused();
                break;
            case RESUMED:
                adInterface.adResumed(currentPlayingAd);
                break;
            case CLICKED: {
                String url = null;
                // The click-through URL is only read from IMA's AdImpl; for any other Ad
                // implementation adClicked receives null.
                if (adEvent.getAd() instanceof AdImpl) {
                    AdImpl ima = (AdImpl) adEvent.getAd();
                    url = ima.getClickThruUrl();
                }
                adInterface.adClicked(url);
                break;
            }
        }
    }

    @Nullable
    @Override
    public AdApi getAdApi() {
        return null;
    }

    @Override
    public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer exoPlayer) {
        return exoPlayer.getCurrentPosition() - ad.positionMs;
    }

    @Override
    public void onAdsManagerLoaded(@NonNull AdsManagerLoadedEvent adsManagerLoadedEvent) {
        StreamManager manager = adsManagerLoadedEvent.getStreamManager();
        if (this.imaStreamManager == manager) {
            return;
        }
        if (this.imaStreamManager != null) {
            this.imaStreamManager.removeAdErrorListener(this);
            this.imaStreamManager.removeAdEventListener(this);
            this.imaStreamManager.destroy();
        }
        this.imaStreamManager = manager;
        if (this.imaStreamManager != null) {
            this.imaStreamManager.addAdErrorListener(this);
            this.imaStreamManager.addAdEventListener(this);
            this.imaStreamManager.init();
        }
    }

    private @NonNull
    StreamRequest createStreamRequest(@NonNull PlayerConfig playerConfig, @NonNull ImaStreamRequest request) {
        final StreamRequest streamRequest;

        if (request.isLive) {
            streamRequest = imaSdkFactory.createLiveStreamRequest(request.assetKey, request.apiKey);
        } else {
            streamRequest = imaSdkFactory.createVodStreamRequest(request.contentSourceId, request.videoId, request.apiKey);
        }

        // Content type 0 is DASH, 1 is HLS
        if (playerConfig.contentType == SdkConsts.CONTENT_TYPE_DASH) {
            streamRequest.setFormat(StreamRequest.StreamFormat.DASH);
        } else if (playerConfig.contentType == SdkConsts.CONTENT_TYPE_HLS) {
            streamRequest.setFormat(StreamRequest.StreamFormat.HLS);
        } else {
            throw new IllegalArgumentException("Unknown content type : " + playerConfig.contentType);
        }

        return streamRequest;
    }

    @Nullable
    private MediaSource createMediaSource(@NonNull String url) {
        if (this.playerConfig == null || playerController == null || playerPlugin == null) {
            return null;
        }
        PlayerConfig config = new PlayerConfig.Builder(playerConfig)
                .contentUrl(url)
                .get();
        return playerController.createContentMediaSource(config, true, playerPlugin);
    }

    /**
     * Example: 2,500,000 us gives 2.5 s.
     */
    private static double us2s(long us) {
        return us / 1E06;
    }

    private @NonNull
    VideoStreamPlayer createVideoStreamPlayer() {
        return new VideoStreamPlayer() {
            @Override
            public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
                // Create a new content media source
                if (listener != null) {
                    MediaSource source = createMediaSource(url);
                    if (source != null) {
                        listener.onMediaSource(source);
                    } else {
                        listener.onError(new Exception("Error loading url: " + url));
                    }
                }
            }

            @Override
            public void pause() {
                // Ignore
            }

            @Override
            public void resume() {
                // Ignore
            }

            @Override
            public int getVolume() {
                float volume = playerController != null ? playerController.getVolume() : 0f;
                return Math.round(volume * 100);
            }

            @Override
            public void addCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) {
                playerCallbacks.add(videoStreamPlayerCallback);
            }

            @Override
            public void removeCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) {
                playerCallbacks.remove(videoStreamPlayerCallback);
            }

            @Override
            public void onAdBreakStarted() {
                Log.d(TAG, "onAdBreakStarted");
            }

            @Override
            public void onAdBreakEnded() {
                Log.d(TAG, "onAdBreakEnded");
                if (playerController != null) {
                    playerController.getAdInterface().adCompleted();
                    currentPlayingAd = null;
                }
                if (waitingForSnapBack) {
                    if (playerController != null && snapBackTimeUs != C.TIME_UNSET) {
                        Log.d(TAG, "Snap back to content at " + snapBackTimeUs);
                        playerController.setPosition(snapBackTimeUs);
                    }
                    snapBackTimeUs = C.TIME_UNSET;
                    waitingForSnapBack = false;
                }
            }

            @Override
            public void onAdPeriodStarted() {
                Log.d(TAG, "onAdPeriodStarted");
            }

            @Override
            public void onAdPeriodEnded() {
                Log.d(TAG, "onAdPeriodEnded");
            }

            @Override
            public void seek(long timeMs) {
                Log.d(TAG, "Content seek to ms " + timeMs);
                if (playerController != null) {
                    playerController.setPosition(TimeUtils.ms2us(timeMs));
                }
            }

            @Override
            public VideoProgressUpdate getContentProgress() {
                if (playerController == null) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                long positionMs = TimeUtils.us2ms(playerController.getPosition());
                long durationMs = TimeUtils.us2ms(playerController.getDuration());

                if (durationMs == 0 && lastDurationMs != -1 && currentPlayingAd == null) {
                    durationMs = lastDurationMs;
                }

                // While an ad plays without a known duration, report position 0
                if (durationMs == 0 && currentPlayingAd != null) {
                    positionMs = 0;
                }

                lastDurationMs = durationMs;
                return new VideoProgressUpdate(positionMs, durationMs);
            }
        };
    }
}
