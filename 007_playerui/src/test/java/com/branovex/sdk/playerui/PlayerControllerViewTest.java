package com.branovex.sdk.playerui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.LinearLayout;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.models.SubtitleTrack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerControllerViewTest {

    /** Two video qualities and two subtitle languages, 60 s long. */
    private static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT60S\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
            + " <Period id=\"0\" start=\"PT0S\">\n"
            + "  <AdaptationSet contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"v$RepresentationID$-init.mp4\" media=\"v$RepresentationID$-$Number$.m4s\" startNumber=\"1\"/>\n"
            + "   <Representation id=\"1\" codecs=\"avc1.4d401f\" bandwidth=\"800000\" width=\"640\" height=\"360\"/>\n"
            + "   <Representation id=\"2\" codecs=\"avc1.4d401f\" bandwidth=\"2000000\" width=\"1280\" height=\"720\"/>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"en\">\n"
            + "   <Representation id=\"en\" bandwidth=\"1000\"><BaseURL>en.vtt</BaseURL></Representation>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"fr\">\n"
            + "   <Representation id=\"fr\" bandwidth=\"1000\"><BaseURL>fr.vtt</BaseURL></Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playPauseClickPausesAndDialogChoiceSelectsSubtitleTrack() throws Exception {
        File manifest = folder.newFile("stream.mpd");
        Files.write(manifest.toPath(), MPD.getBytes(StandardCharsets.UTF_8));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView playerView = new PlayerView(activity);
        PlayerController controller = new PlayerController(activity);
        playerView.setPlayerController(controller);
        PlayerControllerView controls = new PlayerControllerView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(playerView, new LinearLayout.LayoutParams(640, 360));
        root.addView(controls);
        activity.setContentView(root);

        controls.bind(playerView);
        controller.open(new PlayerConfig.Builder(manifest.toURI().toString()).contentType(0).get());
        waitFor(controller, PlayerController.State.Playing);

        // play/pause: a click pauses the playing controller
        assertTrue(controls.findViewById(R.id.presto_play_pause_button).isEnabled());
        controls.findViewById(R.id.presto_play_pause_button).performClick();
        waitFor(controller, PlayerController.State.Pausing);
        assertFalse(controller.isPlaying());
        assertTrue(controls.findViewById(R.id.presto_play_pause_button).isSelected());

        // subtitle dialog: "Disable", then one row per track; choosing the second track selects it
        List<SubtitleTrack> tracks = controller.getSubtitleTracks();
        assertEquals(2, tracks.size());
        assertTrue(controls.findViewById(R.id.presto_select_subtitle_button).isEnabled());
        controls.findViewById(R.id.presto_select_subtitle_button).performClick();
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(2);
        assertEquals(tracks.get(1), controller.getSubtitleTrack());

        controller.release();
    }

    private static void waitFor(PlayerController controller, PlayerController.State state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (controller.getPlayerState() != state && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(state, controller.getPlayerState());
    }
}
