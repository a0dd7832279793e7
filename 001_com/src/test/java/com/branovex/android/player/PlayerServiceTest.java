/*
 * Robolectric tests of moving a playing controller from its view into the bound player service,
 * and of ending it there. Each test starts the SDK and decoders and serves one DASH manifest from
 * a local TestServer. It drives the controller to Playing and hands it over with the binder's
 * releaseToBackground. It then releases it with killBackgroundPlayer. In paused looper mode,
 * queued main-thread work runs only when idled, so the tests wait through runUntil and runFor
 * between steps.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayerServiceTest {

    @Test
    public void backgroundedControllerKeepsPlayingUntilKilled() throws Exception {
        Context context = TestSdk.init();
        LiveTest.addDecoders();
        Intent intent = new Intent(context, PlayerService.class);
        // The SDK's manifest declares the service, so an app can bind it.
        assertNotNull(context.getPackageManager().resolveService(intent, 0));
        // Every request gets the same manifest with status 200, whatever its path, so the path
        // passed to the config builder is only a label.
        try (TestServer server = new TestServer(r -> new TestServer.Answer(200, TrickplayTest.MPD))) {
            PlayerView view = new PlayerView(context);
            PlayerController pc = new PlayerController(context);
            view.setPlayerController(pc);
            // The service is created through Robolectric's service controller and bound by calling
            // onBind directly, without a real connection.
            PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().get();
            PlayerService.Binder binder = (PlayerService.Binder) service.onBind(intent);
            // The test expects init to return false for this view, before any controller has been
            // sent to the background.
            assertFalse(binder.init(view));
            pc.open(new PlayerConfig.Builder(server.url("/vod.mpd")).get());
            LiveTest.runUntil(pc, PlayerController.State.Playing);

            // After this call the view no longer holds the controller, while the controller
            // reports itself backgrounded and keeps playing.
            binder.releaseToBackground(view, 1, new Notification(), true);
            assertNull(view.tryPlayerController());
            assertTrue(pc.isBackgrounded());
            // The position is read before 500 ms of run time, so the check after it shows that
            // playback moved on in the background.
            long position = pc.getPosition();
            LiveTest.runFor(500);
            assertEquals(PlayerController.State.Playing, pc.getPlayerState());
            assertTrue(pc.getPosition() > position);
            // The Robolectric shadow shows the notification the service posted when it went to the
            // foreground.
            assertNotNull(shadowOf(service).getLastForegroundNotification());

            // Killing drops the controller's player, and the service both stops itself and leaves
            // the foreground.
            binder.killBackgroundPlayer(true);
            assertNull(pc.getPlayer());
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void secondBackgroundedControllerReplacesTheFirst() throws Exception {
        Context context = TestSdk.init();
        LiveTest.addDecoders();
        Intent intent = new Intent(context, PlayerService.class);
        try (TestServer server = new TestServer(r -> new TestServer.Answer(200, TrickplayTest.MPD))) {
            PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().get();
            PlayerService.Binder binder = (PlayerService.Binder) service.onBind(intent);
            PlayerView first = new PlayerView(context);
            // Here each controller is the one the view creates itself, not one attached through
            // setPlayerController.
            PlayerController pc1 = first.getPlayerController();
            pc1.open(new PlayerConfig.Builder(server.url("/first.mpd")).get());
            LiveTest.runUntil(pc1, PlayerController.State.Playing);
            binder.releaseToBackground(first, 1, new Notification(), true);

            PlayerView second = new PlayerView(context);
            PlayerController pc2 = second.getPlayerController();
            pc2.open(new PlayerConfig.Builder(server.url("/second.mpd")).get());
            LiveTest.runUntil(pc2, PlayerController.State.Playing);
            binder.releaseToBackground(second, 1, new Notification(), true);
            // Only one controller plays in the background: the first is destroyed, not left running.
            assertNull(pc1.getPlayer());
            assertEquals(PlayerController.State.Playing, pc2.getPlayerState());

            // The kill now reaches the second controller, which the service holds after the
            // replacement.
            binder.killBackgroundPlayer(true);
            assertNull(pc2.getPlayer());
        }
    }
}
