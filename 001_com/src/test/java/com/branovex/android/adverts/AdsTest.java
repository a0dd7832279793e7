/*
 * Robolectric tests drive the advert layer through a PlayerController opened on a playlist written
 * to local files. They cover a client ad provider whose loader reports willStart, started and
 * completed back through the controller's ad interface, and the fatal error raised when an ad
 * request finds no client provider. They also cover an HLS interstitial date range resolved during
 * playback, and an AdController switching between content and ad views on session callbacks.
 * Providers registered by a test go into a shared list so the @After hook can unregister them, and
 * events are compared as RecordingAdListener strings.
 */
package com.branovex.android.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.Playback;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.HlsInterstitialListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.hls.HlsInterstitial;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Two 4-second segments, both naming seg.ts, closed by EXT-X-ENDLIST; the tests that wait for
     * Playing write seg.ts next to it first.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n";

    /**
     * Every AdProvider a test registers through Adverts or PlayerSDK is added here so
     * removeProviders can unregister it after the test, whether it passed or failed.
     */
    private final List<AdProvider> providers = new ArrayList<>();

    @After
    public void removeProviders() {
        for (AdProvider provider : providers) {
            Adverts.removeProvider(provider);
        }
        // PlayerSDK.EXPERIMENTAL is reached through the class, so this flag outlives a single
        // test; it is reset here because the interstitial test turns it on.
        PlayerSDK.EXPERIMENTAL.enableHlsInterstitials = false;
    }

    /** An app's client-side ad loader: plays one ad per scheduled request, titled by the app. */
    private static final class AppAdLoader implements AdLoader {
        /**
         * Dereferenced in scheduleAd without a null check, so setPlayerController must have been
         * called with a controller before an ad is scheduled.
         */
        PlayerController controller;

        @Override
        public void scheduleAd(@NonNull AdRequest adRequest) {
            Ad ad = new Ad();
            // The title comes from the app's client listener: in the first test that listener
            // returns a bundle whose "title" is "spot", which is why the expected events end in
            // ":spot".
            ad.title = controller.getAdClientInterface().getClientListener().onGetMetadata(ad).getString("title");
            // The three lifecycle calls are made in a row for the same ad, giving the listener
            // willStart, started and completed in that order.
            controller.getAdInterface().adWillStart(ad);
            controller.getAdInterface().adStarted(ad);
            controller.getAdInterface().adCompleted();
        }

        @Override
        public void setPlayerController(@Nullable PlayerController playerController) {
            controller = playerController;
        }

        @Override
        public boolean requiresMediaSourceHook() {
            return false;
        }

        @Nullable @Override public Ad getCurrentAd() { return null; }
        @Nullable @Override public ViewGroup getAdContainer() { return null; }
        @Override public void release() { }
        @Override public void createMediaSource(@NonNull PlayerConfig c, @NonNull PlayerPlugin p, @NonNull Listener l) { }
        /**
         * Returns the requested position unchanged.
         */
        @Override public long onSetPosition(long positionUs) { return positionUs; }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }
        @Override public void onPositionDiscontinuity(int reason) { }
        @Nullable @Override public AdApi getAdApi() { return null; }
        /**
         * -1 for every ad, as this loader tracks no ad position.
         */
        @Override public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) { return -1; }
    }

    /**
     * Registered under the name "app"; gives a new AppAdLoader for each non-null request and null
     * when the request is null.
     */
    private static final class AppAdProvider implements ClientAdProvider {
        @Nullable
        @Override
        public AdLoader createAdLoader(@Nullable AdRequest adRequest) {
            return adRequest != null ? new AppAdLoader() : null;
        }

        @NonNull
        @Override
        public String getName() {
            return "app";
        }
    }

    /**
     * A request holding only a tag URL; AppAdLoader never reads the request, so the URL only has
     * to be present.
     */
    private static AdRequest request() {
        Bundle bundle = new Bundle();
        bundle.putString(AdRequest.TAG_URL_KEY, "http://127.0.0.1/tag.xml");
        return new AdRequest(bundle);
    }

    @Test
    public void scheduledAdReachesTheClientInterfaceAndTheAdListeners() throws Exception {
        Context context = Playback.initSdk();
        providers.add(new AppAdProvider());
        Adverts.addProvider(providers.get(0));
        Playback.writeFile("seg.ts", "x");
        String url = Playback.writeFile("media.m3u8", MEDIA);

        PlayerController controller = new PlayerController(context);
        // AppAdLoader asks this listener for metadata on each ad; the returned "title" becomes the
        // ad title.
        controller.getAdClientInterface().setClientListener(ad -> {
            Bundle metadata = new Bundle();
            metadata.putString("title", "spot");
            return metadata;
        });
        RecordingAdListener listener = new RecordingAdListener();
        controller.getAdInterface().addAdListener(listener);
        // Opened with both an ad request and an empty schedule, so no ad plays until scheduleAd is
        // called below.
        controller.open(new PlayerConfig.Builder(url).adRequest(request())
                .adSchedule(new AdSchedule.Builder().get()).get());
        // Waits for Playing so the ad is scheduled while content is running.
        Playback.runUntil(() -> controller.getPlayerState() == PlayerController.State.Playing);

        controller.getAdInterface().scheduleAd(request());
        // The wait ends on "completed", the last of the three events the loader sends.
        Playback.runUntil(() -> listener.events.contains("completed"));
        // Comparing the whole list also proves that nothing else, such as an error, was recorded.
        assertEquals(Arrays.asList("willStart:spot", "started:spot", "completed"), listener.events);
        controller.release();
    }

    @Test
    public void adRequestWithoutAClientProviderIsFatal() throws Exception {
        Context context = Playback.initSdk();
        String url = Playback.writeFile("media.m3u8", MEDIA);
        PlayerController controller = new PlayerController(context);
        List<BranovexPlayerException> fatal = new ArrayList<>();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onFatalErrorOccurred(@NonNull BranovexPlayerException e) {
                fatal.add(e);
            }
        });
        // No provider is registered in this test, so the ad request passed to open cannot be
        // served; the test waits for the first fatal error and checks its type.
        controller.open(new PlayerConfig.Builder(url).adRequest(request()).get());
        Playback.runUntil(() -> !fatal.isEmpty());
        assertEquals(31, fatal.get(0).getType());
    }

    /** HlsInterstitialPlugin registered: an HLS playlist with an EXT-X-DATERANGE interstitial. */
    @Test
    public void hlsInterstitialIsResolvedWhilePlaying() throws Exception {
        Context context = Playback.initSdk();
        // Turned on before the plugin is registered and the playlist opened; removeProviders turns
        // it off again.
        PlayerSDK.EXPERIMENTAL.enableHlsInterstitials = true;
        HlsInterstitialPlugin plugin = new HlsInterstitialPlugin();
        providers.add(plugin);
        PlayerSDK.register(plugin);
        Playback.writeFile("seg.ts", "x");
        // START-DATE is 4 s after the program date time, which the test expects as a start offset
        // of 4_000_000 µs; DURATION=15.0 s is expected as 15_000, in milliseconds.
        String url = Playback.writeFile("live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2020-01-01T00:00:00.000Z\n"
                + "#EXT-X-DATERANGE:ID=\"break1\",CLASS=\"com.apple.hls.interstitial\","
                + "START-DATE=\"2020-01-01T00:00:04.000Z\",DURATION=15.0,X-ASSET-URI=\"ad.m3u8\"\n"
                + "#EXTINF:4.0,\nseg.ts\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n");

        PlayerController controller = new PlayerController(context);
        List<HlsInterstitial> resolved = new ArrayList<>();
        List<HlsInterstitial.Asset> assets = new ArrayList<>();
        controller.EXPERIMENTAL.setInterstitialListener(new HlsInterstitialListener() {
            @Override
            public void onInterstitialResolved(HlsInterstitial interstitial, Collection<HlsInterstitial.Asset> found) {
                resolved.add(interstitial);
                assets.addAll(found);
            }
        });
        controller.open(new PlayerConfig.Builder(url).get());
        Playback.runUntil(() -> controller.getPlayerState() == PlayerController.State.Playing);

        // Checked once Playing is reached, when exactly one interstitial must have been reported.
        assertEquals(1, resolved.size());
        assertEquals("break1", resolved.get(0).id);
        assertEquals(4_000_000L, resolved.get(0).startOffsetUs);
        assertEquals(15_000, resolved.get(0).duration);
        // X-ASSET-URI is relative, so the asset URI is expected to be resolved against the
        // playlist's location and end in /ad.m3u8.
        assertTrue(assets.get(0).uri.toString().endsWith("/ad.m3u8"));
        controller.release();
    }

    /** The separate-view AdController: a session from a registered provider plays the ad in its own view. */
    @Test
    public void adControllerSwitchesToTheAdViewForTheSessionsAd() {
        Context context = Playback.initSdk();
        List<AdSession.Listener> sessionListeners = new ArrayList<>();
        // The session it creates stores every listener AdController adds, so the test can fire
        // content pause and resume callbacks by hand.
        AdSessionProvider provider = new AdSessionProvider() {
            @NonNull
            @Override
            public String getName() {
                return "app";
            }

            @Override
            public AdSession create(@NonNull Context c, @NonNull IPlayerView adView, @NonNull ViewGroup osd,
                                    @NonNull IPlayerView contentView) {
                return new AdSession() {
                    @Override public boolean requestAds(@NonNull AdRequest request) { return true; }
                    @Override public boolean isPlaying() { return false; }
                    @Override public boolean isLoaded() { return true; }
                    @Override public void addListener(@NonNull Listener l) { sessionListeners.add(l); }
                    @Override public void removeListener(@NonNull Listener l) { sessionListeners.remove(l); }
                    @Override public List<Float> getCuePoints() { return null; }
                    @Override public void lifecyclePause() { }
                    @Override public void lifecycleResume() { }
                    @Override public void lifecycleStop() { }
                };
            }
        };
        // Added before AdController is built so that getAdSession returns a session from this
        // provider; it is not in the providers list, so the finally block removes it even when an
        // assertion fails.
        Adverts.addSessionProvider(provider);
        try {
            PlayerView content = new PlayerView(context);
            content.setPlayerController(new PlayerController(context));
            AdController adController = new AdController(context, content);
            RecordingAdListener listener = new RecordingAdListener();
            adController.addListener(listener);
            assertNotNull(adController.getAdSession());

            Ad ad = new Ad();
            ad.title = "spot";
            // A content pause request for the ad moves the controller into its ad view and is
            // reported as started with the ad's title.
            sessionListeners.get(0).onContentPauseRequested(ad);
            assertTrue(adController.isInAdView());
            // Resuming content leaves the ad view and is reported as completed; this path reports
            // no willStart event.
            sessionListeners.get(0).onContentResumeRequested();
            assertFalse(adController.isInAdView());
            assertEquals(Arrays.asList("started:spot", "completed"), listener.events);
        } finally {
            Adverts.removeSessionProvider(provider);
        }
    }
}
