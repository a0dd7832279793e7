/*
 * Robolectric tests of live playback: DASH position and edge values, catch-up by seek and by
 * speed, a low-latency profile, an audio-only stream, and a live HLS playlist. It also holds
 * helpers that the other test classes use. addDecoders registers fake codecs, runUntil polls for a
 * player state, and runFor drives the paused main looper for a stretch of wall time. The local
 * server answers every request with a newly built live manifest that is 120 s old and has a 60 s
 * window.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveTest {
    private Context context;
    private TestServer server;
    private PlayerController pc;

    /**
     * Formats epoch milliseconds as an ISO-8601 UTC time with second precision, as
     * availabilityStartTime needs; 0 would give 1970-01-01T00:00:00Z.
     */
    static String utc(long timeMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(timeMs));
    }

    /** A live MPD that started two minutes ago, with a 60 s window and 2 s segments. */
    static String liveMpd() {
        // The start time is computed from the clock on each call, so every manifest the server
        // hands out is 120 s old at that moment.
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\""
                + " availabilityStartTime=\"" + utc(System.currentTimeMillis() - 120_000) + "\" minimumUpdatePeriod=\"PT2S\""
                + " timeShiftBufferDepth=\"PT60S\" suggestedPresentationDelay=\"PT10S\" minBufferTime=\"PT2S\">"
                + "<Period id=\"p0\" start=\"PT0S\"><AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
                + "<Representation id=\"v\" bandwidth=\"100000\" codecs=\"avc1.42c01e\" width=\"320\" height=\"240\">"
                + "<SegmentTemplate media=\"s$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
                + "</Representation></AdaptationSet></Period></MPD>";
    }

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        addDecoders();
        server = new TestServer(r -> new TestServer.Answer(200, liveMpd()));
    }

    @After
    public void tearDown() throws Exception {
        if (pc != null) {
            pc.release();
        }
        server.close();
    }

    /** Registers an H.264 and an AAC decoder with Robolectric's codec list, so that tracks are playable. */
    static void addDecoders() {
        // An H.264 decoder for High profile, level 5.1, up to 1920x1080 with flexible YUV 4:2:0
        // output, and an AAC decoder for 48 kHz stereo.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)).build()).build());
        // Clears ExoPlayer's cached decoder lookups so the codecs just added are seen.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * Idles the paused main looper and sleeps 10 ms, up to 500 times (at least 5 s), so background
     * loading can progress between passes. It then asserts, failing with the last state seen.
     */
    static void runUntil(PlayerController pc, PlayerController.State state) throws Exception {
        for (int i = 0; i < 500 && pc.getPlayerState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(state, pc.getPlayerState());
    }

    @Test
    public void liveDashPlaysBehindTheLiveEdge() throws Exception {
        pc = new PlayerController(context);
        pc.open(new PlayerConfig.Builder(server.url("/live.mpd")).get());
        runUntil(pc, PlayerController.State.Playing);
        long nowMs = System.currentTimeMillis();
        assertTrue(pc.isLive());
        // The manifest's suggested presentation delay: 10 s behind the edge of a 60 s window.
        assertEquals(10_000, pc.getLiveEdgeLatency());
        // The window covers 60 s to 120 s of the stream, so the position inside it is 60 − 10 = 50
        // s, in microseconds, with 1 s tolerance.
        assertEquals(50_000_000, pc.getPosition(), 1_000_000);
        assertEquals(60_000_000, pc.getDuration(), 1_000_000);
        // With latency the edge is 120 − 10 = 110 s; without it the edge is 120 s.
        assertEquals(110_000_000, pc.getLiveEdgeUs(), 2_000_000);
        assertEquals(120_000_000, pc.getLiveEdgeUs(false), 2_000_000);
        // The window starts 60 s before now. The value is in microseconds, so milliseconds are
        // multiplied by 1000.
        assertEquals((nowMs - 60_000) * 1000, pc.getLiveStartTime(), 2_000_000);
        assertTrue(pc.getTimeline().getWindow(0).isDynamic());
    }

    /**
     * Sets an 8 s latency before open, which overrides the manifest's 10 s delay, and records each
     * catch-up event as a string.
     */
    private PlayerController openLive(CatchupConfiguration catchup, List<String> events) throws Exception {
        pc = new PlayerController(context);
        pc.addCatchupListener(new CatchupListener() {
            @Override public void onCatchupStarted(float speed) { events.add("started " + speed); }
            @Override public void onCatchupEnded() { events.add("ended"); }
            @Override public void onCatchupSeek(CatchupConfiguration.Type type) { events.add("seek " + type); }
        });
        pc.setLiveConfiguration(new LiveConfiguration.Builder().liveEdgeLatencyMs(8000).catchupConfiguration(catchup).get());
        pc.open(new PlayerConfig.Builder(server.url("/live.mpd")).get());
        runUntil(pc, PlayerController.State.Playing);
        return pc;
    }

    /**
     * Runs for ms of wall time. Each pass advances the paused looper's clock by 10 ms and sleeps
     * 10 ms, so posted messages fire roughly in step with real time.
     */
    static void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void catchupSeeksTowardsTheLiveEdge() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        openLive(new CatchupConfiguration.Builder(CatchupConfiguration.TimeReference.MEDIA_END).seek(2000, 5000).get(), events);
        runFor(1000);
        // 8 s behind the end is over the 5 s threshold: one seek to 2 s before the end.
        assertEquals(List.of("seek SEEK"), events);
        // 60 − 2 = 58 s into the window, with 1.2 s tolerance for the playback that follows the
        // seek.
        assertEquals(58_000_000, pc.getPosition(), 1_200_000);
        assertFalse(pc.isCatchingUp());
    }

    @Test
    public void catchupSpeedsUpAndEndsNearTheEdge() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        openLive(new CatchupConfiguration.Builder(CatchupConfiguration.TimeReference.MEDIA_END).speed(2000, 5000, 0, 4f).get(), events);
        runFor(700);
        // Within 700 ms the 8 s lag has started a speed-up at 4x, and nothing else has been
        // reported.
        assertEquals(List.of("started 4.0"), events);
        assertTrue(pc.isCatchingUp());
        assertEquals(4f, pc.getPlayer().getPlaybackParameters().speed, 0f);
        // 6 s to win at 3 s per second: within 2 s of the end the speed-up ends.
        runFor(2500);
        assertEquals(List.of("started 4.0", "ended"), events);
        assertFalse(pc.isCatchingUp());
        // The speed goes back to 1 once catch-up ends.
        assertEquals(1f, pc.getPlayer().getPlaybackParameters().speed, 0f);
    }

    @Test
    public void lowLatencyProfilePlaysCloserToTheEdge() throws Exception {
        pc = new PlayerController(context);
        LowLatencyProfile profile = new LowLatencyProfile.Builder().liveEdgeLatencyMs(3000)
                .customUtcTimingElement(new CustomUtcTimingElement("urn:mpeg:dash:utc:http-iso:2014", server.url("/time"), false)).get();
        pc.open(profile.applyTo(new PlayerConfig.Builder(server.url("/live.mpd")).get()));
        runUntil(pc, PlayerController.State.Playing);
        assertEquals(3000, pc.getLiveEdgeLatency());
        // With the profile's 3 s latency the position is 60 − 3 = 57 s.
        assertEquals(57_000_000, pc.getPosition(), 1_000_000);
        // applyTo also changes the buffer, network retry and live settings, as these assertions
        // show.
        assertEquals(100, pc.getBufferConfiguration().minPlaybackStartMs);
        assertEquals(10, pc.getNetworkConfiguration().manifestRetryConfiguration.maxAttempts);
        assertFalse(pc.getLiveConfiguration().snapToSegmentStart);
    }

    /** The latency seek of a live stream without video: no video adaptation set to read a segment duration from. */
    @Test
    public void latencySeekPlaysALiveStreamWithoutVideo() throws Exception {
        // The two replacements turn the single video adaptation set and its representation into
        // AAC audio, so no video set is left.
        String audioOnly = liveMpd().replace("<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">", "<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\">")
                .replace("codecs=\"avc1.42c01e\" width=\"320\" height=\"240\"", "codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\"");
        try (TestServer audio = new TestServer(r -> new TestServer.Answer(200, audioOnly))) {
            pc = new PlayerController(context);
            // The only check is that a stream with this preference set still reaches Playing.
            pc.setLiveConfiguration(new LiveConfiguration.Builder().preferLatencyOverBufferSafety(true).get());
            pc.open(new PlayerConfig.Builder(audio.url("/live.mpd")).get());
            runUntil(pc, PlayerController.State.Playing);
            // Released and nulled inside the try, so tearDown does not release it again after this
            // server has closed.
            pc.release();
            pc = null;
        }
    }

    @Test
    public void liveHlsPlaylistPlaysBehindItsEnd() throws Exception {
        // Ten 6 s segments starting at sequence 100, with no EXT-X-ENDLIST tag, so the playlist is
        // live.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:100\n");
        for (int i = 0; i < 10; i++) {
            playlist.append("#EXTINF:6.0,\ns").append(100 + i).append(".ts\n");
        }
        try (TestServer hls = new TestServer(r -> new TestServer.Answer(200, playlist.toString()))) {
            pc = new PlayerController(context);
            pc.open(new PlayerConfig.Builder(hls.url("/live.m3u8")).get());
            runUntil(pc, PlayerController.State.Playing);
            assertTrue(pc.isLive());
            // 10 × 6 s gives 60 s for both duration and live edge; three segments back is 60 − 18
            // = 42 s.
            assertEquals(60_000_000, pc.getDuration());
            assertEquals(60_000_000, pc.getLiveEdgeUs(false));
            // Three segments from the end: the default tail segment index is 2.
            assertEquals(42_000_000, pc.getPosition(), 1_000_000);
            pc.release();
            pc = null;
        }
    }
}
