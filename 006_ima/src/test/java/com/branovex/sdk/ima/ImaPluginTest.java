/*
 * Robolectric tests of the IMA plugin. They cover ad-tag playback through a PlayerController,
 * registration while disabled, DAI ad events becoming SDK ads, seek snap-back to unplayed breaks,
 * and stream-error fallback. IMA interfaces are faked with dynamic proxies that answer named
 * methods, and TestAd gives an AdImpl fixed values. The listener added in setUp records each ad
 * callback as a short string in events, and the ad of each onAdWillStart in ads; the tests compare
 * those lists. The main looper is idled by hand so that callbacks posted to it are delivered
 * before assertions.
 */
package com.branovex.sdk.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.branovex.android.Plugin;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.CompanionAd;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.UniversalAdId;
import com.google.ads.interactivemedia.v3.impl.data.AdImpl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The IMA SDK's objects are built for real here, but its ad and stream responses come from its
 * web bridge, which does not run under Robolectric; the IMA events are therefore handed to the
 * loaders' own listener methods.
 */
@RunWith(RobolectricTestRunner.class)
public class ImaPluginTest {

    /**
     * Holds the callback names in arrival order, such as "willStart" or "clicked <url>". Position
     * changes are not recorded.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Ad> ads = new ArrayList<>();
    private PlayerController controller;
    private File content;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Tests start behind the licence check; no connectivity check leaves this machine.
        CLLibraryLoader.ENABLED = false;
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(app, "127.0.0.1", 9, 100);
        PlayerSDK.register(new ImaPlugin());
        PlayerSDK.init(app, "test");
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
            } catch (Throwable t) {
                // The AssertionError only ends the waiter thread, so a failed initialisation shows
                // up later, not here.
                throw new AssertionError(t);
            }
        });
        waiter.start();
        // This loop has no upper bound, so setUp does not return until initialisation finishes.
        while (waiter.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            waiter.join(10);
        }
        // A temporary HLS playlist with one 4 s segment and an end tag. Its file URI serves as the
        // content URL.
        content = File.createTempFile("content", ".m3u8");
        Files.writeString(content.toPath(),
                "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg.ts\n#EXT-X-ENDLIST\n");
        controller = new PlayerController(app);
        controller.getAdInterface().addAdListener(new AdInterface.Listener() {
            @Override public void onAdWillStart(Ad ad) { events.add("willStart"); ads.add(ad); }
            @Override public void onAdStarted(Ad ad) { events.add("started"); }
            @Override public void onAdCompleted() { events.add("completed"); }
            @Override public void onAdError(Ad ad, BranovexPlayerException cause) { events.add("error"); }
            @Override public void onAdSkipped() { events.add("skipped"); }
            @Override public void onAdPlaybackPositionChanged(long positionMs) { }
            @Override public void onAdPaused() { events.add("paused"); }
            @Override public void onAdResumed(Ad ad) { events.add("resumed"); }
            @Override public void onAdClicked(String url) { events.add("clicked " + url); }
        });
    }

    @After
    public void tearDown() {
        // The looper is idled after release so that posted release work runs before the playlist
        // file is deleted.
        controller.release();
        shadowOf(Looper.getMainLooper()).idle();
        content.delete();
    }

    @Test
    public void openWithAdTagPlaysThroughImaAdsLoaderAndAnnouncesThePreroll() throws Exception {
        // Returns the instance registered in setUp, which must also be the one listed as a client
        // ad provider.
        ImaPlugin plugin = registeredPlugin();
        assertTrue(Adverts.getClientProviders().contains(plugin));

        String tag = "http://127.0.0.1:9/vast.xml";
        controller.open(new PlayerConfig.Builder(content.toURI().toString())
                .adRequest(new ImaAdRequest(tag).toAdRequest()).get());
        // Waits up to 50 rounds of 20 ms but stops at the first event, so the assertion checks
        // that the first batch is exactly one willStart.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(List.of("willStart"), events);
        // Position 0 is the pre-roll, and the ad carries the tag it came from, parsed as a Uri.
        assertEquals(0, ads.get(0).position);
        assertEquals(Uri.parse(tag), ads.get(0).adTagUri);
    }

    @Test
    public void disabledPluginAddsNoAdProvider() {
        ImaPlugin disabled = new ImaPlugin();
        // The plugin is disabled before register() is called directly, and it must not appear
        // among the client providers.
        disabled.setEnabled(false);
        disabled.register();
        assertFalse(Adverts.getClientProviders().contains(disabled));
    }

    @Test
    public void daiAdEventsReachTheListenersAsSdkAds() {
        // A stream request yields an ImaStreamLoader, not an ad-tag loader.
        AdLoader loader = registeredPlugin().createAdLoader(new ImaStreamRequest("asset", "key").toAdRequest());
        assertTrue(loader instanceof ImaStreamLoader);
        ImaStreamLoader streamLoader = (ImaStreamLoader) loader;
        // With pod offset -1, the announced ad ends up with position 2, as asserted below.
        TestAd imaAd = new TestAd("http://127.0.0.1/click", -1);
        streamLoader.setPlayerController(controller);
        // The fake stream manager returns imaAd as its current ad and gives no cue point.
        streamLoader.onAdsManagerLoaded(managerLoaded(imaAd, null));

        // LOADED, then a ready player with playWhenReady true, then CLICKED must yield willStart,
        // started and the click URL, in that order.
        streamLoader.onAdEvent(adEvent(AdEvent.AdEventType.LOADED, imaAd));
        streamLoader.onPlayerStateChanged(true, Player.STATE_READY);
        streamLoader.onAdEvent(adEvent(AdEvent.AdEventType.CLICKED, imaAd));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("willStart", "started", "clicked http://127.0.0.1/click"), events);
        Ad ad = ads.get(0);
        assertEquals(2, ad.position);
        // The duration of 15.5 s becomes 15500 ms, and the VAST bitrate of 500 becomes 500 × 1024
        // = 512000.
        assertEquals(15500, ad.durationMs);
        assertEquals(500 * 1024, ad.bitrate);
        assertEquals("ad-1", ad.id);
        assertEquals("http://127.0.0.1/click", ad.clickthroughUrl);
        // The total of 2 comes from TestAd's fake pod info.
        assertEquals(2, ad.adPod.totalAds);
        // Pod offset 0 is a pre-roll, any other offset a mid-roll.
        assertEquals(0, ImaAdUtils.fromIma(new TestAd(null, 0), null, null, 0, 0).position);
        assertEquals(1, ImaAdUtils.fromIma(new TestAd(null, 30), null, null, 0, 0).position);
    }

    @Test
    public void daiSeekPastAnUnplayedBreakGoesToTheBreakFirst() {
        // The unplayed break runs from 60 to 90 s. A seek to 120,000,000 returns 60,000,000, the
        // break start in seconds times 1,000,000.
        ImaStreamLoader unplayed = streamLoader(cuePoint(60, 90, false));
        assertEquals(60_000_000L, unplayed.onSetPosition(120_000_000L));
        // One snap back at a time: while it is pending, seeks pass unchanged.
        assertEquals(130_000_000L, unplayed.onSetPosition(130_000_000L));

        // Once the break is played, the same seek passes through unchanged.
        ImaStreamLoader played = streamLoader(cuePoint(60, 90, true));
        assertEquals(120_000_000L, played.onSetPosition(120_000_000L));
    }

    @Test
    public void daiStreamErrorFallsBackToTheFallbackUrlOrFails() {
        PlayerConfig hls = new PlayerConfig.Builder(content.toURI().toString()).get();
        // The first player plugin that accepts the HLS config's content type and DRM settings.
        PlayerPlugin hlsPlugin = playerPluginFor(hls);
        // One LOAD / INTERNAL_ERROR event is shared by both loaders below.
        AdErrorEvent error = adError(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.INTERNAL_ERROR, "x"));

        List<Object> withFallback = new ArrayList<>();
        // With a fallback URL, the stream error must lead to exactly one MediaSource and no error.
        ImaStreamLoader fallback = new ImaStreamLoader(
                new ImaStreamRequest("asset", "key", content.toURI().toString(), true), null);
        fallback.setPlayerController(controller);
        fallback.createMediaSource(hls, hlsPlugin, listener(withFallback));
        fallback.onAdError(error);
        assertEquals(1, withFallback.size());
        assertTrue(withFallback.get(0) instanceof MediaSource);

        List<Object> without = new ArrayList<>();
        ImaStreamLoader plain = new ImaStreamLoader(new ImaStreamRequest("asset", "key"), null);
        plain.setPlayerController(controller);
        plain.createMediaSource(hls, hlsPlugin, listener(without));
        plain.onAdError(error);
        // Without a fallback, the listener receives the very AdError object from the event. The
        // fake returns the same object on every call, so the lists compare equal.
        assertEquals(List.of(error.getError()), without);

        // DAI serves DASH or HLS only.
        PlayerConfig ss = new PlayerConfig.Builder(hls).contentType(2).get();
        // Content type 2 is rejected with IllegalArgumentException before any stream is requested.
        assertThrows(IllegalArgumentException.class, () -> plain.createMediaSource(ss, hlsPlugin, listener(without)));
    }

    private static ImaPlugin registeredPlugin() {
        // Takes the first ImaPlugin among the registered plugins; the test fails with an
        // AssertionError if there is none.
        for (Plugin plugin : PlayerSDK.getPlugins()) {
            if (plugin instanceof ImaPlugin) {
                return (ImaPlugin) plugin;
            }
        }
        throw new AssertionError("ImaPlugin not registered");
    }

    private static PlayerPlugin playerPluginFor(PlayerConfig config) {
        for (PlayerPlugin plugin : PlayerSDK.getPlayerPlugins()) {
            if (plugin.isFormatSupported(config.contentType, config.drmConfiguration)) {
                return plugin;
            }
        }
        throw new AssertionError("no player plugin");
    }

    private ImaStreamLoader streamLoader(CuePoint cuePoint) {
        // The fake stream manager has no current ad and returns the given cue point as the
        // previous cue point for any stream time.
        ImaStreamLoader loader = new ImaStreamLoader(new ImaStreamRequest("asset", "key"), null);
        loader.setPlayerController(controller);
        loader.onAdsManagerLoaded(managerLoaded(null, cuePoint));
        return loader;
    }

    private static AdLoader.Listener listener(List<Object> results) {
        // Media sources and errors go into one list, so a test can check both their count and
        // their kinds.
        return new AdLoader.Listener() {
            @Override public void onMediaSource(MediaSource mediaSource) { results.add(mediaSource); }
            @Override public void onError(Exception exception) { results.add(exception); }
        };
    }

    /** An interface instance answering the named methods; any other call returns null/0/false. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // Answers go by method name only, so overloads share one answer. equals, hashCode and
        // toString also pass through the handler, giving false, 0 and null unless they are named.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (answers.containsKey(m.getName())) {
                return answers.get(m.getName());
            }
            Class<?> r = m.getReturnType();
            Object none = null;
            if (r == boolean.class) none = false;
            if (r == double.class) none = 0.0;
            if (r == int.class) none = 0;
            if (r == long.class) none = 0L;
            if (r == float.class) none = 0f;
            return none;
        });
    }

    private static AdsManagerLoadedEvent managerLoaded(AdImpl currentAd, CuePoint previousCuePoint) {
        // A HashMap rather than Map.of, because Map.of rejects null values and either argument may
        // be null here.
        java.util.HashMap<String, Object> manager = new java.util.HashMap<>();
        manager.put("getCurrentAd", currentAd);
        manager.put("getPreviousCuePointForStreamTime", previousCuePoint);
        return fake(AdsManagerLoadedEvent.class, Map.of("getStreamManager", fake(StreamManager.class, manager)));
    }

    private static AdEvent adEvent(AdEvent.AdEventType type, AdImpl ad) {
        return fake(AdEvent.class, Map.of("getType", type, "getAd", ad));
    }

    private static AdErrorEvent adError(AdError error) {
        return fake(AdErrorEvent.class, Map.of("getError", error));
    }

    private static CuePoint cuePoint(double start, double end, boolean played) {
        return fake(CuePoint.class, Map.of("getStartTime", start, "getEndTime", end, "isPlayed", played));
    }

    /** An IMA ad as the SDK hands it over: 15.5 s, 500 kbit/s, the first of two in its pod. */
    private static final class TestAd extends AdImpl {
        /**
         * A fake pod info: the time offset comes from the constructor, with 2 ads in total and
         * this ad at position 1.
         */
        private final AdPodInfo pod;

        TestAd(String clickThruUrl, double podTimeOffset) {
            // The click-through URL goes to AdImpl's constructor, and the clickthroughUrl
            // assertion in the DAI test relies on it.
            super(clickThruUrl);
            pod = fake(AdPodInfo.class, Map.of("getTimeOffset", podTimeOffset, "getTotalAds", 2, "getAdPosition", 1));
        }

        @Override public String getAdId() { return "ad-1"; }
        @Override public String getTitle() { return "title"; }
        /**
         * The 15.5 s duration and the bitrate of 500 become the 15500 ms and 512000 that the DAI
         * test asserts.
         */
        @Override public double getDuration() { return 15.5; }
        @Override public int getVastMediaBitrate() { return 500; }
        @Override public AdPodInfo getAdPodInfo() { return pod; }
        @Override public String getCreativeId() { return null; }
        @Override public String getCreativeAdId() { return null; }
        @Override public UniversalAdId[] getUniversalAdIds() { return null; }
        @Override public String getUniversalAdIdValue() { return null; }
        @Override public String getUniversalAdIdRegistry() { return null; }
        @Override public String getAdSystem() { return null; }
        @Override public String[] getAdWrapperIds() { return null; }
        @Override public String[] getAdWrapperSystems() { return null; }
        @Override public String[] getAdWrapperCreativeIds() { return null; }
        @Override public boolean isLinear() { return true; }
        @Override public boolean isSkippable() { return false; }
        @Override public double getSkipTimeOffset() { return -1; }
        @Override public boolean isUiDisabled() { return false; }
        @Override public String getDescription() { return null; }
        @Override public String getContentType() { return null; }
        @Override public String getAdvertiserName() { return null; }
        @Override public String getSurveyUrl() { return null; }
        @Override public String getDealId() { return null; }
        @Override public int getWidth() { return 0; }
        @Override public int getHeight() { return 0; }
        @Override public int getVastMediaWidth() { return 0; }
        @Override public int getVastMediaHeight() { return 0; }
        @Override public String getTraffickingParameters() { return null; }
        @Override public Set<UiElement> getUiElements() { return null; }
        @Override public List<CompanionAd> getCompanionAds() { return null; }
    }
}
