/*
 * Runs the playback controls against a real player view in Robolectric. The SDK is started with a
 * licence loader that does not answer during a test, a fake H.264 decoder is registered, and a
 * two-item playlist over a local DASH manifest is bound to the controls and played. Each test then
 * clicks a control or drives the seek-bar callbacks, and checks the controller's state or the rows
 * of the dialog it opens. setUp must reach Playing before a test runs, and tearDown must unblock
 * the licence loader before the controller is released.
 */
package com.branovex.sdk.playerui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.branovex.LicenseLoader;
import com.branovex.android.PlayerSDK;
import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class PlayerControllerViewTest {

    /** One video track with two qualities and two subtitle languages, 60 s long. */
    private static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT60S\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
            + " <Period id=\"0\" start=\"PT0S\">\n"
            + "  <AdaptationSet contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"v$RepresentationID$-init.mp4\" media=\"v$RepresentationID$-$Number$.m4s\" startNumber=\"1\"/>\n"
            + "   <Representation id=\"1\" codecs=\"avc1.4d401f\" bandwidth=\"400000\" width=\"256\" height=\"144\"/>\n"
            + "   <Representation id=\"2\" codecs=\"avc1.4d401f\" bandwidth=\"800000\" width=\"320\" height=\"180\"/>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"en\">\n"
            + "   <Representation id=\"en\" bandwidth=\"1000\"><BaseURL>en.vtt</BaseURL></Representation>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"fr\">\n"
            + "   <Representation id=\"fr\" bandwidth=\"1000\"><BaseURL>fr.vtt</BaseURL></Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    /**
     * Starts with no permits, so the licence loader blocks in acquire until tearDown releases
     * permits; being static, it outlives each test instance.
     */
    private static final Semaphore LICENCE_ANSWER = new Semaphore(0);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The connectivity check of the SDK points at this machine. */
    private ServerSocket connectivityTarget;
    private Activity activity;
    /** A two-item playlist: the stream, then the same stream under a second name. */
    private SingleControllerPlaylist controller;
    private PlayerControllerView controls;

    @Before
    public void setUp() throws Exception {
        // Permits left over from an earlier tearDown would let this test's licence loader answer
        // at once, so they are dropped first.
        LICENCE_ANSWER.drainPermits();
        // Port 0 takes any free port on the loopback address, with a backlog of one; the socket
        // gives the SDK's connectivity check a listening port on this machine.
        connectivityTarget = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        initSdk(connectivityTarget.getLocalPort());
        // an H.264 decoder, so the track selector keeps the video track
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(createAvcFormat())
                        .setProfileLevels(new CodecProfileLevel[] {avcMainLevel4()})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());

        File manifest = folder.newFile("stream.mpd");
        Files.write(manifest.toPath(), MPD.getBytes(StandardCharsets.UTF_8));
        // The second item has the same content under another file name, so the next test can tell
        // the items apart only by their path.
        File second = folder.newFile("second.mpd");
        Files.write(second.toPath(), MPD.getBytes(StandardCharsets.UTF_8));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView playerView = new PlayerView(activity);
        controller = new SingleControllerPlaylist(activity);
        playerView.setPlayerController(controller);
        controls = new PlayerControllerView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The player view gets a fixed 640 by 360 size inside the vertical layout.
        root.addView(playerView, new LinearLayout.LayoutParams(640, 360));
        root.addView(controls);
        activity.setContentView(root);

        controls.bind(playerView);
        // The two configs become the playlist's two items, in this order; stepUntil then runs the
        // main looper until playback reaches Playing and fails after 20 s.
        controller.open(new PlayerConfig.Builder(manifest.toURI().toString()).contentType(0).get(),
                new PlayerConfig.Builder(second.toURI().toString()).contentType(0).get());
        stepUntil(controller, PlayerController.State.Playing);
    }

    @After
    public void tearDown() throws Exception {
        // Releasing 100 permits lets any blocked licence loader throw its error, so nothing is
        // left waiting while the controller is released and the looper is idled.
        LICENCE_ANSWER.release(100);
        controller.release();
        shadowOf(Looper.getMainLooper()).idle();
        connectivityTarget.close();
    }

    @Test
    public void playPauseClickPausesAndDialogChoiceSelectsSubtitleTrack() {
        // setUp left the player playing, so one click on play/pause must clear play-when-ready.
        controls.findViewById(R.id.presto_play_pause_button).performClick();
        assertNotNull(controller.getPlayer());
        assertFalse(controller.getPlayer().getPlayWhenReady());

        // "Disable", then one row per track; the third row is the second track
        List<SubtitleTrack> tracks = controller.getSubtitleTracks();
        assertEquals(2, tracks.size());
        AlertDialog dialog = clickForDialog(R.id.presto_select_subtitle_button);
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        // Row 0 is the disable row, so row 2 is tracks.get(1).
        shadowOf(dialog).clickOnItem(2);
        assertEquals(tracks.get(1), controller.getSubtitleTrack());
    }

    @Test
    public void multiTrackVideoDialogIndentsQualitiesAndSelectsTrackWithQuality() {
        controls.allowMultiTrackVideoSelection(true);
        VideoTrack track = controller.getVideoTracks().get(0);
        assertEquals(2, track.getQualities().size());

        // rows: "Disable", the track alone, then its two qualities indented
        AlertDialog dialog = clickForDialog(R.id.presto_select_video_button);
        ListView list = dialog.getListView();
        // A ListView has child views only after measure and layout, and 2000 px of height leaves
        // room for all four rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        assertEquals(4, list.getChildCount());
        // The quality row at index 3 carries a different item id from the track-alone row at index
        // 1, and the test checks the indent through these ids.
        assertEquals(R.id.presto_single_choice_item_1, list.getChildAt(1).getId());
        assertEquals(R.id.presto_single_choice_item_2, list.getChildAt(3).getId());

        // Row 3 is the second quality of the first track, so choosing it must select that track
        // with a manually chosen quality.
        shadowOf(dialog).clickOnItem(3);
        assertEquals(track, controller.getVideoTrack());
        // a quality chosen by hand
        assertEquals(-2, controller.getVideoQualityMode());
    }

    @Test
    public void videoDialogRestoredFromItsArgumentsDrawsItsRows() {
        controls.allowMultiTrackVideoSelection(true);
        clickForDialog(R.id.presto_select_video_button);
        FragmentManager fm = activity.getFragmentManager();
        DialogFragment shown = (DialogFragment) fm.findFragmentByTag("select_video");
        // The shown dialog is dismissed so that the restored one is the latest dialog afterwards.
        shown.dismiss();

        // as after a rotation: the no-arg constructor and the saved arguments only
        DialogFragment restored = (DialogFragment) Fragment.instantiate(activity, shown.getClass().getName(), shown.getArguments());
        restored.show(fm, "select_video");
        fm.executePendingTransactions();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        assertEquals(4, list.getChildCount());
        assertEquals(R.id.presto_single_choice_item_2, list.getChildAt(3).getId());
    }

    @Test
    public void seekBarTouchedAndReleasedWithoutMovingKeepsThePosition() {
        // Positions here are in microseconds: 30_000_000 µs divided by 1000 is the asserted 30_000
        // ms. A touch start and stop with no progress change in between must not move the
        // position.
        controller.setPosition(30_000_000L);
        SeekBar seekBar = controls.findViewById(R.id.presto_seek_bar);
        controls.onStartTrackingTouch(seekBar);
        controls.onStopTrackingTouch(seekBar);
        assertEquals(30_000L, controller.getPosition() / 1000);
    }

    @Test
    public void nextClickMovesBoundPlaylistToItsSecondItem() throws Exception {
        // Next moves the playlist to item 1, which then has to load and reach Playing before its
        // path is read.
        controls.findViewById(R.id.presto_next_button).performClick();
        assertEquals(1, controller.getCurrentItemIndex());
        stepUntil(controller, PlayerController.State.Playing);
        assertTrue(controller.getPath().endsWith("second.mpd"));
    }

    private AlertDialog clickForDialog(int buttonId) {
        controls.findViewById(buttonId).performClick();
        // Runs any queued fragment transaction, such as the one showing the dialog, so that the
        // dialog exists before getLatestDialog reads it.
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    private static CodecProfileLevel avcMainLevel4() {
        // A Main-profile, level-4 AVC entry for the fake decoder's capabilities.
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = CodecProfileLevel.AVCProfileMain;
        profileLevel.level = CodecProfileLevel.AVCLevel4;
        return profileLevel;
    }

    private static MediaFormat createAvcFormat() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        return format;
    }

    /** Starts the SDK behind the licence check: native libraries off. */
    private static void initSdk(int connectivityPort) throws Exception {
        // Static SDK state is set before init: native library loading is turned off and the
        // connectivity check is aimed at the given loopback port.
        Application app = RuntimeEnvironment.getApplication();
        CLLibraryLoader.ENABLED = false;
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(app, "127.0.0.1", connectivityPort, 1000);
        // The licence check stays in force: its view registration waits for this loader, which
        // has no licence, until the test ends.
        PlayerSDK.init(app, (LicenseLoader) () -> {
            LICENCE_ANSWER.acquire();
            throw new IllegalStateException("no licence in the test");
        });
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // waitForInitialization blocks, so it runs on its own thread while this thread keeps
        // idling the main looper in 10 ms steps, which lets any work the initialisation posts
        // there run; the test fails after 10 s.
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        waiter.start();
        long end = System.currentTimeMillis() + 10_000;
        while (waiter.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            waiter.join(10);
        }
        assertFalse("SDK init did not finish", waiter.isAlive());
        // An exception from the waiter is rethrown here as the cause, so it fails setUp instead of
        // dying with the thread.
        if (failure.get() != null) {
            throw new AssertionError("SDK init failed", failure.get());
        }
    }

    private static void stepUntil(PlayerController controller, PlayerController.State state) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20_000;
        // Each round takes the cheapest step that can move the state: run one ready task, else
        // advance the looper clock to the next scheduled task, else sleep 5 ms so background
        // threads can post work. A next task time of zero means nothing is scheduled.
        while (controller.getPlayerState() != state && System.currentTimeMillis() < end) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (looper.getNextScheduledTaskTime().toMillis() > 0) {
                looper.runToNextTask();
            } else {
                Thread.sleep(5);
            }
        }
        // After 20 s of wall time the loop gives up, and this assertion reports the state that was
        // reached.
        assertEquals(state, controller.getPlayerState());
    }
}
