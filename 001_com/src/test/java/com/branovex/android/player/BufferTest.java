/*
 * Robolectric tests, run with the main looper paused, that check how the watermarks and size in a
 * BufferConfiguration decide when the player loads, as reported to a load-control listener. Each
 * test opens the shared on-demand manifest from a local test server and drives the looper with
 * LiveTest's helpers until playback starts. It then changes one input, either the configuration or
 * the battery's charging state, and checks the reports that follow.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BufferTest {
    private Context context;
    private TestServer server;
    private PlayerController pc;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        LiveTest.addDecoders();
        server = new TestServer(r -> new TestServer.Answer(200, TrickplayTest.MPD));
        pc = new PlayerController(context);
    }

    @After
    public void tearDown() throws Exception {
        pc.release();
        server.close();
    }

    @Test
    public void bufferConfigurationDrivesTheLoadControl() throws Exception {
        List<String> changes = new CopyOnWriteArrayList<>();
        // Each report is reduced to "loading seconds belowLow". Buffered microseconds are divided
        // down to whole seconds, so 60.9 s reads as 60.
        pc.addLoadControlListener((loading, bufferedUs, audioUs, videoUs, belowLow, load) ->
                changes.add(loading + " " + bufferedUs / 1_000_000 + " " + belowLow));
        BufferConfiguration deep = new BufferConfiguration.Builder().lowMediaTime(120, TimeUnit.SECONDS)
                .highMediaTime(180, TimeUnit.SECONDS).bufferSizeBytes(1 << 20).get();
        pc.open(new PlayerConfig.Builder(server.url("/vod.mpd")).bufferConfiguration(deep).get());
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        // The first report comes with 60 s buffered, which is under the 120 s low mark, so loading
        // starts and belowLow is set.
        assertEquals("true 60 true", changes.get(0));
        assertEquals(1 << 20, pc.getMaxBufferSizeBytes());

        pc.setBufferConfiguration(new BufferConfiguration.Builder().lowMediaTime(10, TimeUnit.SECONDS)
                .highMediaTime(20, TimeUnit.SECONDS).get());
        LiveTest.runFor(500);
        assertEquals(2, changes.size());
        // The new 10 s and 20 s marks put the buffer above the high mark, so loading stops. The
        // pattern accepts 50 to 59 s because playback has used some of the buffer.
        assertTrue(changes.get(1), changes.get(1).matches("false 5\\d false"));
    }

    @Test
    public void betweenTheWatermarksOnlyAChargingDeviceKeepsFilling() throws Exception {
        List<Boolean> changes = new CopyOnWriteArrayList<>();
        pc.addLoadControlListener((loading, bufferedUs, audioUs, videoUs, belowLow, load) -> changes.add(loading));
        // 60 s buffered lies between 30 s and 90 s.
        BufferConfiguration between = new BufferConfiguration.Builder().lowMediaTime(30, TimeUnit.SECONDS)
                .highMediaTime(90, TimeUnit.SECONDS).get();
        pc.open(new PlayerConfig.Builder(server.url("/vod.mpd")).bufferConfiguration(between).get());
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        LiveTest.runFor(300);
        assertEquals(List.of(), changes);

        // The charging status lets the player keep filling between the marks, which gives exactly
        // one report of true.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        LiveTest.runFor(300);
        assertEquals(List.of(true), changes);
    }
}
