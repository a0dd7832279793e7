/*
 * Robolectric tests of thumbnail tracks parsed from a DASH image adaptation set and of
 * LazyImageLoader's memory cache. setUp starts the SDK and decoders and encodes a blank 64x32 PNG.
 * It starts a TestServer that answers .png paths with that image, .mpd paths with the manifest and
 * anything else with 404. tearDown releases the controller and closes the server.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.utils.LazyImageLoader;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ThumbnailsTest {
    /** A 60 s VOD MPD with a video set and a tiled thumbnail set of 10 s images. */
    static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT60S\" minBufferTime=\"PT2S\"><Period>"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
            + "<Representation id=\"v\" bandwidth=\"500000\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\">"
            + "<SegmentTemplate media=\"m$Number$.m4s\" initialization=\"m.mp4\" duration=\"2\" timescale=\"1\"/></Representation></AdaptationSet>"
            + "<AdaptationSet mimeType=\"image/jpeg\" contentType=\"image\">"
            + "<SegmentTemplate media=\"thumbs/$Number$.jpg\" duration=\"10\" timescale=\"1\" startNumber=\"1\"/>"
            + "<Representation id=\"t\" bandwidth=\"10000\" width=\"1280\" height=\"720\">"
            + "<EssentialProperty schemeIdUri=\"http://dashif.org/thumbnail_tile\" value=\"4x3\"/></Representation></AdaptationSet>"
            + "</Period></MPD>";

    private Context context;
    private TestServer server;
    private PlayerController pc;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        LiveTest.addDecoders();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is compressed at quality 100 into the bytes the server returns for every .png
        // request.
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        server = new TestServer(r -> r.uri.endsWith(".png") ? new TestServer.Answer(200, png)
                : r.uri.endsWith(".mpd") ? new TestServer.Answer(200, MPD) : new TestServer.Answer(404, ""));
        pc = new PlayerController(context);
    }

    @After
    public void tearDown() throws Exception {
        pc.release();
        server.close();
    }

    @Test
    public void dashThumbnailTilesAreListedWithTheirUrlsAndTimes() throws Exception {
        // The manifest sits under /vod/, so its relative thumbnail URLs resolve inside that
        // directory.
        pc.open(new PlayerConfig.Builder(server.url("/vod/t.mpd")).get());
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        List<ThumbnailDataTrack> tracks = pc.getThumbnailTracks();
        assertEquals(1, tracks.size());
        ThumbnailDataTrack track = tracks.get(0);
        // The 4x3 grid comes from the thumbnail_tile property's value.
        assertEquals(4, track.getGridWidth());
        assertEquals(3, track.getGridHeight());
        // 6 segments: the 60 s presentation divided by 10 s per thumbnail image.
        assertEquals(6, track.getSegmentCount());
        assertEquals(server.url("/vod/thumbs/3.jpg"), track.getSegmentUrl(3).toString());
        // With startNumber 1 and 10 s segments, segment 3 starts at (3 - 1) * 10 s = 20,000,000 µs
        // and lasts 10,000,000 µs.
        assertEquals(20_000_000, track.getTimeUs(3));
        assertEquals(10_000_000, track.getDurationUs(3));

        // A track built without any manifest can be added beside the parsed one.
        ThumbnailDataTrack sideloaded = new ThumbnailDataTrack();
        pc.addThumbnailTrack(sideloaded);
        assertTrue(pc.getThumbnailTracks().contains(sideloaded));
    }

    @Test
    public void lazyImageLoaderKeepsLoadedImagesInMemory() throws Exception {
        LazyImageLoader loader = new LazyImageLoader(context);
        // The cache is cleared first, so the request count below covers only this test's loads.
        loader.clearCache();
        ImageView first = new ImageView(context);
        loader.loadImage(server.url("/i.png"), first, 32);
        // Polls up to 300 times for 10 ms each, about 3 s, until the first image is set.
        for (int i = 0; i < 300 && first.getDrawable() == null; i++) {
            LiveTest.runFor(10);
        }
        assertNotNull(first.getDrawable());
        // Exactly one request shows that the first load went to the server.
        assertEquals(1, server.requests.size());

        // A second view gets the image at once, from memory.
        ImageView second = new ImageView(context);
        loader.loadImage(server.url("/i.png"), second, 32);
        assertNotNull(second.getDrawable());
        assertEquals(1, server.requests.size());

        // A .jpg path gets a 404 from the server, and the view must still be empty after 300 ms.
        ImageView missing = new ImageView(context);
        loader.loadImage(server.url("/none.jpg"), missing, 32);
        LiveTest.runFor(300);
        assertNull(missing.getDrawable());
        // The loader is shut down here; the server is closed in tearDown.
        loader.shutdown();
    }
}
