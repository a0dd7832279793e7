/*
 * Runs the player end to end under Robolectric against a local HTTP server that serves manifests
 * from the files map. Each test initialises the SDK with the native libraries switched off, opens
 * a controller that listen has hooked up, and drives the main looper with pumpUntil until a wanted
 * state or a fatal error is recorded. setUp adds fake decoders, starts the server and points the
 * connectivity check at it; tearDown destroys the last controller, stops the server and
 * deinitialises the SDK so the next test starts from scratch.
 */
package com.branovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbrConfiguration;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.VideoFilterConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.subtitles.SubtitlesStyle;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Gives the activity built in the DASH test a 1920 by 1080 dp screen at mdpi density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class PlayerJobsTest {

    /**
     * Static 4-second DASH manifest with two video representations (640x360 at 800 kbit/s,
     * 1280x720 at 2.5 Mbit/s), English and German audio and a French WebVTT text track. Tests
     * count on these numbers: two qualities, two audio tracks, one subtitle track, and a duration
     * that reads back as 4_000_000, so durations and positions here are in microseconds.
     */
    private static final String DASH = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
            + " <Period id=\"p0\">\n"
            + "  <AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">\n"
            + "   <Representation id=\"v1\" codecs=\"avc1.4d401e\" bandwidth=\"800000\" width=\"640\" height=\"360\"><BaseURL>v1.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>\n"
            + "   <Representation id=\"v2\" codecs=\"avc1.4d401f\" bandwidth=\"2500000\" width=\"1280\" height=\"720\"><BaseURL>v2.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\" contentType=\"audio\">\n"
            + "   <Representation id=\"a-en\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"><BaseURL>a-en.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"de\" contentType=\"audio\">\n"
            + "   <Representation id=\"a-de\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"><BaseURL>a-de.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet mimeType=\"text/vtt\" lang=\"fr\" contentType=\"text\">\n"
            + "   <Representation id=\"t-fr\" bandwidth=\"1000\"><BaseURL>t-fr.vtt</BaseURL></Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    /**
     * Two video variants that both refer to audio group aud (English default, German) and subtitle
     * group sub (French); serveHls serves every media playlist this names.
     */
    private static final String HLS_MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,URI=\"audio_en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"de\",NAME=\"Deutsch\",URI=\"audio_de.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"fr\",NAME=\"Francais\",URI=\"sub_fr.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
            + "low.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
            + "high.m3u8\n";

    /**
     * Two 2-second VOD segments, 4 s in all, matching the asserted duration. For example
     * mediaPlaylist("low.ts?n=") lists low.ts?n=0 and low.ts?n=1; both ask for the path
     * /hls/low.ts, because the server looks up the path and ignores the query.
     */
    private static String mediaPlaylist(String segment) {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:2.0,\n" + segment + "0\n#EXTINF:2.0,\n" + segment + "1\n#EXT-X-ENDLIST\n";
    }

    /**
     * Two video quality levels and one audio stream, each in two chunks of 20000000; the test
     * expects this to read back as a 4_000_000 duration with two qualities and one audio track.
     */
    private static final String SMOOTH = "<?xml version=\"1.0\"?>\n"
            + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"40000000\">\n"
            + " <StreamIndex Type=\"video\" Name=\"video\" Chunks=\"2\" QualityLevels=\"2\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n"
            + "  <QualityLevel Index=\"0\" Bitrate=\"800000\" FourCC=\"AVC1\" MaxWidth=\"640\" MaxHeight=\"360\" CodecPrivateData=\"000000016742C00D96\"/>\n"
            + "  <QualityLevel Index=\"1\" Bitrate=\"2500000\" FourCC=\"AVC1\" MaxWidth=\"1280\" MaxHeight=\"720\" CodecPrivateData=\"000000016742C01F96\"/>\n"
            + "  <c d=\"20000000\"/><c d=\"20000000\"/>\n"
            + " </StreamIndex>\n"
            + " <StreamIndex Type=\"audio\" Name=\"audio\" Language=\"en\" Chunks=\"2\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">\n"
            + "  <QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"2\" CodecPrivateData=\"1190\"/>\n"
            + "  <c d=\"20000000\"/><c d=\"20000000\"/>\n"
            + " </StreamIndex>\n"
            + "</SmoothStreamingMedia>\n";

    /**
     * Request path to response body; concurrent because the server's handler thread reads it while
     * the test thread fills it.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists, as the listener appends to them while the polling loops read them on
     * the test thread.
     */
    private final List<PlayerController.State> states = new CopyOnWriteArrayList<>();
    private final List<BranovexPlayerException> fatalErrors = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Context context;
    /**
     * The controller last passed to listen; tearDown destroys only this one, so tests that open
     * several destroy the earlier ones themselves.
     */
    private PlayerController controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The device's decoders, as Robolectric's MediaCodecList offers them.
        addDecoder("test.avc.decoder", MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080));
        addDecoder("test.aac.decoder", MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48000, 2));
        // Port 0 lets the system pick a free port; url and the connectivity check read the chosen
        // port back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, so different queries on the same path get the same body,
            // and any unknown path falls through to the 404 branch.
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, whereas 0 would switch to chunked
            // encoding; an empty file is therefore sent as a 200 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Deinitialised before each test, so state left by an earlier test or class is gone before
        // init runs.
        PlayerSDK.deinit();
        CLLibraryLoader.ENABLED = false;
        // Points the connectivity check at the local server with a 1000 ms timeout, so the check
        // connects to a port that is open.
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(context, "127.0.0.1",
                server.getAddress().getPort(), 1000);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop(0);
        // Restored so that tests elsewhere in the same JVM find the loader as it was before this
        // class switched it off.
        CLLibraryLoader.ENABLED = true;
        PlayerSDK.deinit();
    }

    /**
     * Registers a fake decoder with Robolectric. Video decoders also get AVC High profile at level
     * 5.1 and a flexible YUV420 colour format; audio decoders get the media format alone.
     */
    public static void addDecoder(String name, MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                    .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(capabilities.build()).build());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Calls waitForInitialization on a worker thread, as the SDK asks, while the main looper runs. */
    private static Throwable awaitInitialization() throws InterruptedException {
        // One-element array so the lambda can hand the worker's throwable back to this method.
        Throwable[] result = new Throwable[1];
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
            } catch (Throwable e) {
                result[0] = e;
            }
        });
        waiter.start();
        // Keeps running the main looper while the worker waits, so any initialisation work posted
        // there can finish and the worker can return.
        pumpUntil(() -> !waiter.isAlive());
        return result[0];
    }

    private void initSdk() throws Throwable {
        PlayerSDK.init(context, "licence-for-tests");
        // Rethrows the worker's error on the test thread, so the test fails with the real cause
        // rather than with a timeout.
        Throwable error = awaitInitialization();
        if (error != null) {
            throw error;
        }
    }

    private PlayerController newController() {
        return listen(new PlayerController(context));
    }

    /**
     * Also stores the controller for tearDown, and records every state change and fatal error into
     * the lists the assertions read.
     */
    private PlayerController listen(PlayerController pc) {
        controller = pc;
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onStateChanged(PlayerController.State state) {
                states.add(state);
            }

            @Override
            public void onFatalErrorOccurred(BranovexPlayerException error) {
                fatalErrors.add(error);
            }
        });
        return controller;
    }

    /**
     * Gives up after 10 s of wall time. Each round moves the looper clock on by 10 ms, and the 5
     * ms sleep lets player, loader and server threads make progress between rounds.
     */
    private static void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void awaitState(PlayerController pc, PlayerController.State state) {
        // Also stops on the first fatal error, so a failed playback ends at once and the assertion
        // prints the errors instead of waiting for the timeout.
        pumpUntil(() -> pc.getPlayerState() == state || !fatalErrors.isEmpty());
        assertTrue(fatalErrors.toString(), fatalErrors.isEmpty());
    }

    private void serveHls() {
        files.put("/hls/master.m3u8", HLS_MASTER);
        for (String name : new String[] {"low", "high", "audio_en", "audio_de"}) {
            files.put("/hls/" + name + ".m3u8", mediaPlaylist(name + ".ts?n="));
        }
        files.put("/hls/sub_fr.m3u8", mediaPlaylist("sub_fr.vtt?n="));
    }

    /** A DASH stream in a PlayerView, from open through pause, seek and play to its end and release. */
    @Test
    public void playsDashFromOpenToFinished() throws Throwable {
        files.put("/dash/manifest.mpd", DASH);
        initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        // Uses the view's own controller, so playback and subtitle styling go to the view that is
        // on screen.
        PlayerController pc = listen(view.getPlayerController());

        pc.open(new PlayerConfig.Builder(url("/dash/manifest.mpd")).get());
        awaitState(pc, PlayerController.State.Playing);
        // The whole state sequence up to Playing, in this order and with nothing in between.
        assertEquals(Arrays.asList(PlayerController.State.Preparing, PlayerController.State.Buffering,
                PlayerController.State.Playing), states);
        assertEquals(4_000_000L, pc.getDuration());
        // The text renderer writes to the subtitle view inside the PlayerView.
        pc.setSubtitlesStyle(SubtitlesStyle.Builder.create(context, false).foregroundColor(Color.YELLOW, true).get());
        SubtitleView subtitles = view.findViewById(com.branovex.sdk.R.id.presto_exo_subtitle_view);
        assertEquals(Color.YELLOW, subtitles.getStyle().foregroundColor);

        pc.pause();
        awaitState(pc, PlayerController.State.Pausing);
        // Seeks to 3 s while paused; the wait needs both the new position and the Pausing state,
        // since the state may change during the seek.
        pc.setPosition(3_000_000L);
        pumpUntil(() -> pc.getPosition() == 3_000_000L && pc.getPlayerState() == PlayerController.State.Pausing);
        pc.play();
        // Plays the remaining second to the end; the position then equals the duration, 4_000_000.
        awaitState(pc, PlayerController.State.Finished);
        assertEquals(4_000_000L, pc.getPosition());

        pc.release();
        // After release the controller is back in Idle, the state it starts in.
        awaitState(pc, PlayerController.State.Idle);
    }

    /** Init with the native libraries left out, a plugin registered before it gets init(Context). */
    @Test
    public void initInitialisesRegisteredPlugins() throws Throwable {
        // The list is static and outlives each test, so it is cleared before this test reads it.
        RecordingPlugin.initialised.clear();
        PlayerSDK.register(new RecordingPlugin());
        initSdk();
        // Init calls init exactly once on the plugin registered before it, passing the application
        // context.
        assertEquals(Arrays.asList(context), RecordingPlugin.initialised);
        assertEquals(context, PlayerSDK.getContext());
    }

    /** Without init open fails; without the native libraries init fails; a second init may retry. */
    @Test
    public void initFailsWithoutNativeLibrariesAndMayBeRetried() throws Throwable {
        // Opened before any init, so the open has to fail.
        PlayerController pc = newController();
        files.put("/dash/manifest.mpd", DASH);
        pc.open(new PlayerConfig.Builder(url("/dash/manifest.mpd")).get());
        pumpUntil(() -> !fatalErrors.isEmpty());
        // The first fatal error has type 8, and its cause's message says the SDK is not
        // initialized.
        assertEquals(8, fatalErrors.get(0).getType());
        assertTrue(fatalErrors.get(0).getCause().getMessage().contains("not initialized"));

        // With the native loader switched back on, init fails here with an UnsatisfiedLinkError,
        // which awaitInitialization hands back.
        CLLibraryLoader.ENABLED = true;
        PlayerSDK.init(context, "licence-for-tests");
        Throwable error = awaitInitialization();
        assertTrue(String.valueOf(error), error instanceof UnsatisfiedLinkError);
        // After the failed init, getContext throws a RuntimeException whose cause is that same
        // error.
        try {
            PlayerSDK.getContext();
            fail("context after a failed init");
        } catch (RuntimeException expected) {
            assertEquals(error, expected.getCause());
        }

        // Switching the libraries off and calling init again succeeds, so a failed init does not
        // block a later one.
        CLLibraryLoader.ENABLED = false;
        initSdk();
        assertEquals(context, PlayerSDK.getContext());
    }

    /** HLS opened from a Bundle, Smooth Streaming and a progressive file from configs. */
    @Test
    public void opensHlsSmoothStreamingAndProgressive() throws Throwable {
        serveHls();
        files.put("/ss/video.ism/Manifest", SMOOTH);
        initSdk();

        PlayerController pc = newController();
        Bundle bundle = new Bundle();
        // The content URL is passed in the Bundle under the INTENT_URL key, instead of in a
        // PlayerConfig.
        bundle.putString("INTENT_URL", url("/hls/master.m3u8"));
        pc.open(bundle);
        awaitState(pc, PlayerController.State.Playing);
        assertEquals(4_000_000L, pc.getDuration());
        assertEquals(2, pc.getVideoQualities().size());
        assertEquals(2, pc.getAudioTracks().size());
        assertEquals(1, pc.getSubtitleTracks().size());
        // Destroyed here because newController replaces the controller field, so tearDown would
        // only destroy the last one.
        pc.destroy();

        PlayerController smooth = newController();
        smooth.open(new PlayerConfig.Builder(url("/ss/video.ism/Manifest")).get());
        awaitState(smooth, PlayerController.State.Playing);
        assertEquals(4_000_000L, smooth.getDuration());
        assertEquals(2, smooth.getVideoQualities().size());
        assertEquals(1, smooth.getAudioTracks().size());
        smooth.destroy();

        PlayerController progressive = newController();
        progressive.open(new PlayerConfig.Builder(url("/file/clip.mp4")).get());
        awaitState(progressive, PlayerController.State.Playing);
        assertEquals(1, progressive.getVideoQualities().size());
    }

    /** The saved state of a controller opens again at its position. */
    @Test
    public void savedStateOpensAgainAtItsPosition() throws Throwable {
        files.put("/dash/manifest.mpd", DASH);
        initSdk();
        PlayerController pc = newController();
        // With autoPlay off, the controller settles in Pausing rather than Playing.
        pc.open(new PlayerConfig.Builder(url("/dash/manifest.mpd")).autoPlay(false).get());
        awaitState(pc, PlayerController.State.Pausing);
        pc.setPosition(2_000_000L);
        pumpUntil(() -> pc.getPosition() == 2_000_000L);
        Bundle state = new Bundle();
        // saveState returns true when it has written the controller's state into the bundle.
        assertTrue(pc.saveState(state));
        pc.destroy();

        PlayerController restored = newController();
        // openState rebuilds the config from the bundle; the restored controller starts paused at
        // the saved position with the same content URL.
        restored.openState(state);
        awaitState(restored, PlayerController.State.Pausing);
        assertEquals(2_000_000L, restored.getPosition());
        assertEquals(url("/dash/manifest.mpd"), restored.getPlayerConfig().contentUrl);
    }

    /** Tracks from the manifest, and selecting a quality, an audio and a subtitle track. */
    @Test
    public void listsAndSelectsTracks() throws Throwable {
        files.put("/dash/manifest.mpd", DASH);
        initSdk();
        PlayerController pc = newController();
        pc.open(new PlayerConfig.Builder(url("/dash/manifest.mpd")).get());
        awaitState(pc, PlayerController.State.Playing);

        // The two representations form one video track with two qualities.
        assertEquals(1, pc.getVideoTracks().size());
        List<VideoTrackQuality> qualities = pc.getVideoQualities();
        assertEquals(2, qualities.size());
        assertEquals(2, pc.getAudioTracks().size());
        assertEquals(1, pc.getSubtitleTracks().size());
        assertEquals("fr", pc.getSubtitleTracks().get(0).getLanguage());

        // Chooses the higher bitrate and the German track by value, so the test does not depend on
        // the order of the lists.
        VideoTrackQuality high = qualities.get(0).getBitrate() > qualities.get(1).getBitrate() ? qualities.get(0) : qualities.get(1);
        AudioTrack german = "de".equals(pc.getAudioTracks().get(0).getLanguage()) ? pc.getAudioTracks().get(0) : pc.getAudioTracks().get(1);
        pc.setVideoQuality(high);
        pc.setAudioTrack(german);
        pc.setSubtitleTrack(pc.getSubtitleTracks().get(0));
        // Waits until all three selections are reported back, since they take effect
        // asynchronously.
        pumpUntil(() -> high.equals(pc.getVideoQuality()) && german.equals(pc.getAudioTrack())
                && pc.getSubtitleTrack() != null);
        // After a quality is chosen by hand, the quality mode reads -2.
        assertEquals(-2, pc.getVideoQualityMode());

        // Passing null turns subtitles off, which getSubtitleTrack then reports as null.
        pc.setSubtitleTrack(null);
        pumpUntil(() -> pc.getSubtitleTrack() == null);
    }

    /** The preferred languages of the config choose the first audio and subtitle tracks. */
    @Test
    public void preferredLanguagesChooseTheFirstTracks() throws Throwable {
        serveHls();
        initSdk();
        PlayerController pc = newController();
        pc.open(new PlayerConfig.Builder(url("/hls/master.m3u8"))
                .preferredAudioLanguage("de").preferredTextLanguage("fr").get());
        awaitState(pc, PlayerController.State.Playing);
        assertEquals("de", pc.getAudioTrack().getLanguage());
        assertEquals("fr", pc.getSubtitleTrack().getLanguage());
    }

    /** A config naming audio group 0 plays that group, not the manifest's main audio. */
    @Test
    public void audioTrackGroupZeroOfTheConfigIsSelected() throws Throwable {
        // English comes first and German carries the main role, so the test can tell a choice by
        // index from a choice by role.
        files.put("/dash/audio.mpd", "<?xml version=\"1.0\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT1S\"><Period>\n"
                + " <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\" contentType=\"audio\">\n"
                + "  <Representation id=\"a-en\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"><BaseURL>a-en.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet>\n"
                + " <AdaptationSet mimeType=\"audio/mp4\" lang=\"de\" contentType=\"audio\"><Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"main\"/>\n"
                + "  <Representation id=\"a-de\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"><BaseURL>a-de.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet>\n"
                + "</Period></MPD>\n");
        initSdk();
        PlayerController pc = newController();
        // Group 0 and track 0 of the config choose the first audio group, English, over the German
        // one marked main.
        pc.open(new PlayerConfig.Builder(url("/dash/audio.mpd")).audioTrackGroupIndex(0).audioTrackIndex(0).get());
        awaitState(pc, PlayerController.State.Playing);
        assertEquals("en", pc.getAudioTrack().getLanguage());
    }

    /** An ABR configuration raises the first quality; a video filter takes the larger one out. */
    @Test
    public void abrAndVideoFilterConfigurationsChangeTheSelection() throws Throwable {
        files.put("/dash/manifest.mpd", DASH);
        initSdk();
        PlayerController pc = newController();
        pc.open(new PlayerConfig.Builder(url("/dash/manifest.mpd"))
                .abrConfiguration(new AbrConfiguration.Builder().maxInitialBitrate(5_000_000L).get()).get());
        awaitState(pc, PlayerController.State.Playing);
        assertEquals(720, pc.getVideoQuality().getHeight());
        pc.destroy();

        PlayerController filtered = newController();
        filtered.open(new PlayerConfig.Builder(url("/dash/manifest.mpd"))
                .abrConfiguration(new AbrConfiguration.Builder().maxInitialBitrate(5_000_000L).get())
                .videoFilterConfiguration(new VideoFilterConfiguration.Builder().maxHeight(360).get()).get());
        awaitState(filtered, PlayerController.State.Playing);
        assertEquals(1, filtered.getVideoQualities().size());
        assertEquals(360, filtered.getVideoQuality().getHeight());
    }

    /** An initial track index past the last quality leaves the first choice to the ABR. */
    @Test
    public void initialTrackIndexPastTheLastQualityStillPlays() throws Throwable {
        files.put("/dash/manifest.mpd", DASH);
        initSdk();
        PlayerController pc = newController();
        pc.open(new PlayerConfig.Builder(url("/dash/manifest.mpd"))
                .abrConfiguration(new AbrConfiguration.Builder().initialTrackSelection(2, false).get()).get());
        awaitState(pc, PlayerController.State.Playing);
        assertTrue(pc.getVideoQualities().contains(pc.getVideoQuality()));
    }

    /** Error paths of open: a URL that answers 404, an empty manifest, a content type no plugin plays. */
    @Test
    public void openReportsBadUrlEmptyManifestAndUnsupportedType() throws Throwable {
        // Served with status 200 and no body, so the request succeeds and the error comes from the
        // empty manifest.
        files.put("/dash/empty.mpd", "");
        initSdk();
        PlayerConfig[] configs = {
                new PlayerConfig.Builder(url("/dash/missing.mpd")).get(),
                new PlayerConfig.Builder(url("/dash/empty.mpd")).get(),
                new PlayerConfig.Builder(url("/file/clip.xyz")).contentType(5).get()};
        // Expected error types pair with configs by index: the 404 URL, the empty manifest, and
        // content type 5 with an unknown extension.
        int[] expectedTypes = {16, 30, 11};
        for (int i = 0; i < configs.length; i++) {
            // Cleared every round, as the list is shared by all rounds and each round checks the
            // first error it records.
            fatalErrors.clear();
            PlayerController pc = newController();
            pc.open(configs[i]);
            pumpUntil(() -> !fatalErrors.isEmpty());
            assertEquals(configs[i].contentUrl, expectedTypes[i], fatalErrors.get(0).getType());
            // After the fatal error the controller goes back to Idle before it is destroyed.
            pumpUntil(() -> pc.getPlayerState() == PlayerController.State.Idle);
            pc.destroy();
        }
    }

    /** Stands for an app's plugin; records the contexts it is initialised with. */
    public static final class RecordingPlugin extends Plugin {
        /**
         * Static, so the test can read what the instance it registered with the SDK has recorded;
         * cleared at the start of the test that uses it.
         */
        static final List<Context> initialised = new CopyOnWriteArrayList<>();

        @Override
        public void init(Context context) {
            initialised.add(context);
        }

        @Override
        protected void register() {
        }

        @Override
        public String getId() {
            return "recording";
        }
    }
}
