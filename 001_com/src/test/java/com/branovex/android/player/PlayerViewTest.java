/*
 * Robolectric test of how PlayerView sizes its video container for each scaling mode and which
 * child view it creates for each surface type. A 1280x720 DASH manifest is served for every
 * request. The view is made an Activity's content so that it gets laid out. Size checks wait for
 * layout with Playback.runUntil before comparing.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.TextureView;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.branovex.android.Playback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayerViewTest {
    /**
     * A static 20 s manifest with one 1280x720 video representation; its 16:9 frame is what the
     * aspect checks below compare against.
     */
    static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT20S\" minBufferTime=\"PT2S\"><Period id=\"p\" start=\"PT0S\">"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
            + "<Representation id=\"v\" bandwidth=\"500000\" codecs=\"avc1.42c01e\" width=\"1280\" height=\"720\">"
            + "<SegmentTemplate media=\"m$Number$.m4s\" initialization=\"m.mp4\" duration=\"2\" timescale=\"1\"/></Representation></AdaptationSet></Period></MPD>";

    /** The surface is sized for the video's 16:9 as the scaling mode asks; the surface type picks the view. */
    @Test
    public void surfaceFollowsVideoAspectScalingModeAndSurfaceType() throws Exception {
        TestSdk.init();
        LiveTest.addDecoders();
        try (TestServer server = new TestServer(r -> new TestServer.Answer(200, MPD))) {
            // The view is placed in a set-up Activity so that layout gives it real, nonzero sizes
            // to compare.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            PlayerView view = new PlayerView(activity);
            activity.setContentView(view);
            ViewGroup video = view.getVideoView();
            view.setScalingMode(PlayerView.SCALING_MODE_FIT);
            PlayerController pc = view.getPlayerController();
            pc.open(new PlayerConfig.Builder(server.url("/v.mpd")).get());
            LiveTest.runUntil(pc, PlayerController.State.Playing);
            // FIT: the full width, the height for 16:9; the surface fills the frame.
            Playback.runUntil(() -> video.getHeight() != view.getHeight());
            assertEquals(view.getWidth(), video.getWidth());
            // Example: a 1080-pixel-wide view expects 1080 * 9 / 16 = 607.5 pixels of height, with
            // 1 pixel allowed for rounding.
            assertEquals(view.getWidth() * 9 / 16.0, video.getHeight(), 1);
            // No surface type was set before this point, so this checks the view the default type
            // creates.
            assertTrue(video.getChildAt(0) instanceof SurfaceView);
            assertEquals(video.getHeight(), video.getChildAt(0).getHeight());
            // CROP: the full height, wider than the view for 16:9; STRETCH: the view's size.
            view.setScalingMode(PlayerView.SCALING_MODE_CROP);
            Playback.runUntil(() -> video.getHeight() == view.getHeight());
            // Example: a 1920-pixel-high view expects 1920 * 16 / 9 ≈ 3413.3 pixels of width, with
            // 2 pixels allowed.
            assertEquals(view.getHeight() * 16 / 9.0, video.getWidth(), 2);
            view.setScalingMode(PlayerView.SCALING_MODE_STRETCH);
            Playback.runUntil(() -> video.getWidth() == view.getWidth());
            assertEquals(view.getHeight(), video.getHeight());

            // The old surface is removed before the type changes and a new one prepared after it;
            // the container must then hold only the TextureView.
            view.removeSurface();
            view.setSurfaceType(PlayerView.SURFACE_TEXTURE_VIEW);
            view.prepareSurface();
            assertEquals(1, video.getChildCount());
            assertTrue(video.getChildAt(0) instanceof TextureView);
            // The controller is released before the try block closes the server.
            pc.release();
        }
    }
}
