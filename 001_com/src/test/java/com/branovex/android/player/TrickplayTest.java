/*
 * Robolectric tests that drive a PlayerController against a local TestServer and check the two
 * trick-play speed-up modes on one fixed DASH manifest. Each test calls open(), which waits for
 * the Playing state. It then changes the trick-play configuration and speed, and lets the
 * controller run with LiveTest.runFor before it checks the position, the speed and the selected
 * video quality. setUp builds the SDK context, the server, the decoders and the controller in that
 * order, and tearDown releases the controller before it closes the server.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.branovex.android.player.models.VideoTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TrickplayTest {
    /** A 60 s VOD MPD with a main video set (id 5) and its trick-play set (id 7). */
    static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT60S\" minBufferTime=\"PT2S\"><Period>"
            + "<AdaptationSet id=\"5\" mimeType=\"video/mp4\" contentType=\"video\">"
            + "<Representation id=\"main\" bandwidth=\"500000\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\">"
            + "<SegmentTemplate media=\"m$Number$.m4s\" initialization=\"m.mp4\" duration=\"2\" timescale=\"1\"/></Representation></AdaptationSet>"
            + "<AdaptationSet id=\"7\" mimeType=\"video/mp4\" contentType=\"video\">"
            + "<EssentialProperty schemeIdUri=\"http://dashif.org/guidelines/trickmode\" value=\"5\"/>"
            + "<Representation id=\"trick\" bandwidth=\"100000\" codecs=\"avc1.42c01e\" width=\"320\" height=\"180\">"
            + "<SegmentTemplate media=\"t$Number$.m4s\" initialization=\"t.mp4\" duration=\"2\" timescale=\"1\"/></Representation></AdaptationSet>"
            + "<AdaptationSet id=\"9\" mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"en\">"
            + "<Representation id=\"a\" bandwidth=\"64000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\">"
            + "<SegmentTemplate media=\"a$Number$.m4s\" initialization=\"a.mp4\" duration=\"2\" timescale=\"1\"/></Representation></AdaptationSet>"
            + "</Period></MPD>";

    private Context context;
    private TestServer server;
    private PlayerController pc;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        // The server answers every request, whatever its path, with status 200 and the MPD.
        server = new TestServer(r -> new TestServer.Answer(200, MPD));
        LiveTest.addDecoders();
        pc = new PlayerController(context);
    }

    @After
    public void tearDown() throws Exception {
        // The player is released before the server it fetches from is stopped.
        pc.release();
        server.close();
    }

    private void open() throws Exception {
        // The manifest path /vod.mpd only has to be a valid URL, because the server ignores paths.
        pc.open(new PlayerConfig.Builder(server.url("/vod.mpd")).get());
        LiveTest.runUntil(pc, PlayerController.State.Playing);
    }

    @Test
    public void decoderTrickplayPlaysFasterOnTheTrickTrack() throws Exception {
        open();
        // Before trick-play is enabled, the first quality of the video track is the main
        // representation.
        assertEquals("main", pc.getVideoTrack().getQualities().get(0).getId());
        // Unreferenced trick-play tracks are not forced, yet set 7 is still chosen, because its
        // EssentialProperty refers to set 5.
        pc.setTrickplayConfiguration(new TrickplayConfiguration.Builder().preferTrickPlayTracks(true).forceUnreferencedTrickPlayTracks(false).get());
        pc.setSpeed(4f);
        // The controller gets time to switch tracks and speed before the mode is checked.
        LiveTest.runFor(300);
        assertTrue(pc.isTrickplayMode());
        assertEquals(4f, pc.getSpeed(), 0f);
        // In this mode the speed reaches the underlying player's PlaybackParameters, not only the
        // controller's own value.
        assertEquals(4f, pc.getPlayer().getPlaybackParameters().speed, 0f);
        assertEquals("trick", pc.getVideoTrack().getQualities().get(0).getId());
        long start = pc.getPosition();
        LiveTest.runFor(1000);
        long moved = pc.getPosition() - start;
        // The bound of 3_000_000 after runFor(1000) at speed 4 leaves a margin below the 4_000_000
        // that four-times playback would give if positions count microseconds and runFor counts
        // milliseconds.
        assertTrue("moved " + moved, moved > 3_000_000);

        pc.setSpeed(1f);
        LiveTest.runFor(300);
        // Back at speed 1, the controller must leave trick-play mode, restore normal playback
        // parameters and return to the main representation.
        assertFalse(pc.isTrickplayMode());
        assertEquals(1f, pc.getPlayer().getPlaybackParameters().speed, 0f);
        assertEquals("main", pc.getVideoTrack().getQualities().get(0).getId());
    }

    @Test
    public void seekTrickplayStepsThroughTheStreamWhilePaused() throws Exception {
        open();
        // SEEK mode is selected here without the track preferences used in the other test.
        pc.setTrickplayConfiguration(new TrickplayConfiguration.Builder().speedupMode(TrickplayConfiguration.SpeedupMode.SEEK).get());
        pc.setSpeed(8f);
        long start = pc.getPosition();
        LiveTest.runFor(1500);
        // The bound is loose next to speed 8 over the same run, so it checks only that the
        // position moves well ahead of normal playback.
        assertTrue(pc.getPosition() - start > 4_000_000);
        pc.setSpeed(1f);
        // Returning to speed 1 must bring the controller back to the Playing state.
        LiveTest.runUntil(pc, PlayerController.State.Playing);
    }
}
