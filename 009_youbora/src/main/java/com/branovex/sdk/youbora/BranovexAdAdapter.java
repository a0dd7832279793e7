/*
 * Reports the ad playback of a PlayerController to the Youbora AdAdapter base class. Ad callbacks
 * from the player's ad interface drive the break, start, join, pause, resume, quartile, skip,
 * error and stop events, and each one first checks that the analytics session is enabled. The ad
 * being played is kept in currentAd, and the metadata getters read from it, falling back to the
 * base class when no ad is active. Two inner listeners add buffering events and the current audio
 * format, and reset clears the per-ad state after each ad ends.
 */
package com.branovex.sdk.youbora;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer2.Format;
import com.npaw.analytics.video.ads.AdAdapter;

import java.util.Map;

/**
 * Reports the ad playback of a {@link PlayerController} to Youbora.
 */
class BranovexAdAdapter extends AdAdapter<PlayerController> implements AdInterface.Listener {

    /**
     * Turns player state changes into buffer events; it is added and removed together with the
     * other listeners.
     */
    private final PlayerListener playerListener = new PlayerListener();

    private final FormatChangeListener formatChangeListener = new FormatChangeListener();

    /**
     * Every ad callback except the empty onAdWillStart returns without reporting when this session
     * is disabled.
     */
    private final AnalyticsSession analyticsSession;

    /**
     * Holds UNKNOWN after reset, and keeps it until fireStart receives 0, 1 or 2.
     */
    private AdPosition youboraPosition;
    /**
     * Null between ads, which makes the getters fall back to super and makes onAdResumed treat a
     * resume as a fresh start.
     */
    private Ad currentAd;
    /**
     * Counts the quartiles already sent for currentAd, so that each quartile is fired only once.
     */
    private int reportedQuartiles;
    /**
     * Cleared by reset, so getIsAudioEnabled stays false until the next audio format change after
     * an ad ends.
     */
    private Format currentAudioFormat;
    private boolean isInAdBreak = false;

    BranovexAdAdapter(PlayerController player, AnalyticsSession analyticsSession) {
        super(player);
        this.analyticsSession = analyticsSession;
        // Resetting before any callback can arrive makes youboraPosition UNKNOWN rather than null,
        // because getPosition is declared NonNull.
        reset();
        registerListeners();
    }

    @Override
    public void registerListeners() {
        super.registerListeners();
        PlayerController player = getPlayer();
        // With no player attached, nothing is registered, and no ad events can reach this adapter.
        if (player != null) {
            player.addPlayerListener(playerListener);
            player.addFormatChangeListener(formatChangeListener);
            player.getAdInterface().addAdListener(this);
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        PlayerController player = getPlayer();
        if (player != null) {
            player.removePlayerListener(playerListener);
            player.removeFormatChangeListener(formatChangeListener);
            player.getAdInterface().removeAdListener(this);
        }
    }

    /**
     * Any value other than 0, 1 or 2 leaves the previous position in place.
     */
    void fireStart(int position) {
        switch (position) {
            case 0:
                youboraPosition = AdPosition.PRE;
                break;
            case 1:
                youboraPosition = AdPosition.MID;
                break;
            case 2:
                youboraPosition = AdPosition.POST;
                break;
        }

        fireStart();
    }

    /**
     * Set the AdAdapter in the ad break phase. This fires an AdBreakStart event to Youbora.
     */
    @Override
    public void fireAdBreakStart(@Nullable Map<String, String> params) {
        this.isInAdBreak = true;
        super.fireAdBreakStart(params);
    }

    /**
     * Set the AdAdapter in the content phase. This fires an AdBreakStop event to Youbora.
     */
    @Override
    public void fireAdBreakStop(@Nullable Map<String, String> params) {
        this.isInAdBreak = false;
        super.fireAdBreakStop(params);
    }

    @NonNull
    @Override
    public AdPosition getPosition() {
        return youboraPosition;
    }

    void reset() {
        youboraPosition = AdPosition.UNKNOWN;
        currentAd = null;
        reportedQuartiles = 0;
        currentAudioFormat = null;
    }

    @Override
    public void onAdWillStart(@NonNull Ad ad) {

    }

    @Override
    public void onAdStarted(@NonNull Ad ad) {
        if (!analyticsSession.getEnabled()) {
            return;
        }

        currentAd = ad;
        // The break is opened before the ad start, and join follows at once, so the ad is counted
        // as joined as soon as it starts.
        fireAdBreakStart();
        fireStart(ad.position);
        fireJoin();
    }

    @Override
    public void onAdCompleted() {
        if (!analyticsSession.getEnabled()) {
            return;
        }

        fireStop();

        // Only close the ad break once no further ad is playing
        if (!YouboraAnalyticsSession.isPlayingAd(getPlayer())) {
            fireAdBreakStop();
        }
        // Clears currentAd and the quartile count, so the next ad in the pod starts again from
        // quartile 0.
        reset();
    }

    @Override
    public void onAdError(Ad ad, BranovexPlayerException cause) {
        if (!analyticsSession.getEnabled()) {
            return;
        }

        // The error is sent first; onAdCompleted then sends stop, closes the break if no ad
        // follows, and resets.
        fireError();
        onAdCompleted();
        reset();
    }

    @Override
    public void onAdSkipped() {
        if (!analyticsSession.getEnabled()) {
            return;
        }

        // A skip is reported in place of a stop, and the break is closed under the same rule as on
        // completion.
        fireSkip();
        if (!YouboraAnalyticsSession.isPlayingAd(getPlayer())) {
            fireAdBreakStop();
        }
        reset();
    }

    @Override
    public void onAdPaused() {
        if (!analyticsSession.getEnabled()) {
            return;
        }

        firePause();
    }

    @Override
    public void onAdResumed(Ad ad) {
        if (!analyticsSession.getEnabled()) {
            return;
        }

        if (currentAd != null) {
            // Scenario: resume (unpause) of currently played ad
            fireResume();
        } else {
            // Scenario: no start was reported for this ad yet
            currentAd = ad;
            fireAdBreakStart();
            fireStart(ad.position);
            fireJoin();
        }
    }

    @Override
    public void onAdClicked(String url) {
        if (!analyticsSession.getEnabled()) {
            return;
        }

        fireClick(url);
    }


    @Override
    public void onAdPlaybackPositionChanged(long positionMs) {
        if (!analyticsSession.getEnabled()) {
            return;
        }

        if (currentAd != null) {
            // For example, durationMs 10000 gives a quarterDuration of 2500.
            long quarterDuration = currentAd.durationMs / 4L;
            // Ads shorter than 4 ms give zero here, and returning avoids a division by zero.
            if (quarterDuration <= 0) {
                return;
            }
            long quartile = positionMs / quarterDuration;
            // Report every quartile passed since the last update
            while (reportedQuartiles < quartile) {
                reportedQuartiles++;
                fireQuartile(reportedQuartiles);
            }
        }
    }

    @Nullable
    @Override
    public Boolean getIsAdSkippable() {
        if (currentAd != null) {
            // Any positive skip offset counts as skippable, and an offset of 0 means not
            // skippable.
            return currentAd.skipTimeOffset > 0.0;
        }
        return super.getIsAdSkippable();
    }

    @Nullable
    @Override
    public String getResource() {
        if (currentAd != null && currentAd.adAssetUri != null) {
            return currentAd.adAssetUri.toString();
        }
        return super.getResource();
    }

    @Nullable
    @Override
    public Double getDuration() {
        if (currentAd != null) {
            // Converts milliseconds to seconds, so 15000 ms becomes 15.0.
            return currentAd.durationMs / 1000.0;
        }
        return super.getDuration();
    }

    @Nullable
    @Override
    public String getTitle() {
        if (currentAd != null) {
            return currentAd.title;
        }
        return super.getTitle();
    }

    @Nullable
    @Override
    public String getAdCreativeId() {
        if (currentAd != null) {
            return currentAd.id;
        }
        return super.getAdCreativeId();
    }

    @Nullable
    @Override
    public Integer getGivenAds() {
        if (currentAd != null) {
            // Reports the number of ads in the current ad's pod.
            return currentAd.adPod.totalAds;
        }
        return super.getGivenAds();
    }

    @Nullable
    @Override
    public Boolean getIsAudioEnabled() {
        // True once any audio format has been seen since the last reset.
        return currentAudioFormat != null;
    }

    @Nullable
    @Override
    public String getAdapterVersion() {
        // With the player version below, this gives "7.3.6-android-sdk-4.4.5-branoVex".
        return "7.3.6-android-sdk-" + getPlayerVersion() + "-branoVex";
    }

    @Nullable
    @Override
    public String getPlayerVersion() {
        return "4.4.5";
    }


    /**
     * Reflects only the break start and stop calls, not whether an ad is currently playing.
     */
    public boolean isInAdBreak() {
        return this.isInAdBreak;
    }

    private final class PlayerListener extends AbstractPlayerListener {

        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            // Buffering opens a buffer event, Playing or Pausing closes it, and every other state
            // is ignored.
            switch (state) {
                case Buffering:
                    fireBufferBegin();
                    break;
                case Playing:
                case Pausing:
                    fireBufferEnd();
                    break;
            }
        }
    }

    private final class FormatChangeListener implements com.branovex.android.player.FormatChangeListener {

        @Override
        public void onVideoFormatChange(@NonNull Format format, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality trackQuality) {

        }

        @Override
        public void onAudioFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {
            // Only audio formats are stored; video and subtitle changes are ignored.
            currentAudioFormat = format;
        }

        @Override
        public void onSubtitleFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {

        }
    }
}
