/*
 * Robolectric tests that start a local HTTP server serving a fixed DASH manifest, initialize the
 * player SDK with the analytics plugin registered, and drive a PlayerController through open,
 * pause, play, release and destroy. Each step idles the main looper until the controller reports
 * the awaited state. The tests then read the controller's analytics session, either its adapter's
 * recorded event names or the plugin's options, to check the event order and the content id of the
 * latest open.
 */
package com.branovex.sdk.youbora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.npaw.core.options.AnalyticsOptions;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouboraPluginTest {

    /**
     * A static manifest with one 10-second period and a single 320x180 video representation; the
     * server returns these same bytes for whatever path is requested.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
            + " <Period id=\"0\" duration=\"PT10S\">\n"
            + "  <AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">\n"
            + "   <Representation id=\"v\" codecs=\"avc1.42c01e\" bandwidth=\"200000\" width=\"320\" height=\"180\">\n"
            + "    <BaseURL>v.mp4</BaseURL>\n"
            + "    <SegmentBase indexRange=\"0-0\"><Initialization range=\"0-0\"/></SegmentBase>\n"
            + "   </Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the tests read it back through
        // getAddress().getPort(), so no port is hard-coded.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] b = MPD.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
        CLLibraryLoader.ENABLED = false;
        Context ctx = RuntimeEnvironment.getApplication();
        // The connectivity check is aimed at the local server's host and port rather than at any
        // outside host.
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(ctx, "127.0.0.1", server.getAddress().getPort(), 1000);
        // The plugin is registered before init is called.
        PlayerSDK.register(new YouboraPlugin("system-id"));
        PlayerSDK.init(ctx, "test");
        // Waiting happens on its own thread because this thread has to keep idling the Robolectric
        // main looper, whose posted tasks run only when idle() is called.
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        waiter.start();
        // At most 500 rounds of idling plus a 10 ms join, about five seconds; the loop ends early
        // once the waiter thread finishes, and setUp returns after the last round either way.
        for (int i = 0; i < 500 && waiter.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            waiter.join(10);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, idling the main looper each time; the final
     * assertEquals reports the last observed state if the awaited one never came.
     */
    private static void runUntil(PlayerController pc, PlayerController.State state) throws Exception {
        for (int i = 0; i < 500 && pc.getPlayerState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(state, pc.getPlayerState());
    }

    /**
     * Keeps only the event names, in their recorded order, so the assertion compares the sequence
     * and ignores each event's parameter map.
     */
    private static List<String> names(List<Map.Entry<String, Map<String, String>>> events) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : events) {
            names.add(e.getKey());
        }
        return names;
    }

    @Test
    public void theControllersPlaybackIsReportedToTheNpawPlugin() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mpd";
        PlayerController pc = new PlayerController(RuntimeEnvironment.getApplication());
        // The session is a component of the controller and exists before any open.
        YouboraAnalyticsSession session = pc.getComponent(YouboraAnalyticsSession.class);
        assertNotNull(session);

        pc.open(new PlayerConfig.Builder(url).contentType(0)
                .analyticsMetaData(YouboraPlugin.createMetadata(false, "a1", null)).get());
        runUntil(pc, PlayerController.State.Playing);
        pc.pause();
        runUntil(pc, PlayerController.State.Pausing);
        pc.play();
        runUntil(pc, PlayerController.State.Playing);

        assertNotNull(session.getYouboraPlugin().getVideoAdapter());
        // The adapter is read from a private field by reflection, so renaming playerAdapter breaks
        // this test at run time, not at compile time.
        Field f = YouboraAnalyticsSession.class.getDeclaredField("playerAdapter");
        f.setAccessible(true);
        BranovexAdapter adapter = (BranovexAdapter) f.get(session);
        assertEquals(url, adapter.getResource());
        pc.destroy();
        // Idles once more so any work that destroy posted to the main looper runs before the
        // events are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "bufferBegin", "join", "bufferEnd", "pause", "resume", "stop"), names(adapter.getEvents()));
    }

    @Test
    public void aSecondOpenOnTheControllerIsReportedWithItsOwnAsset() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mpd";
        PlayerController pc = new PlayerController(RuntimeEnvironment.getApplication());
        YouboraAnalyticsSession session = pc.getComponent(YouboraAnalyticsSession.class);
        pc.open(new PlayerConfig.Builder(url).contentType(0)
                .analyticsMetaData(YouboraPlugin.createMetadata(false, "a1", null)).get());
        runUntil(pc, PlayerController.State.Playing);
        // The controller is released but not destroyed, so the second open reuses the same
        // controller and the same session.
        pc.release();
        shadowOf(Looper.getMainLooper()).idle();
        pc.open(new PlayerConfig.Builder(url).contentType(0)
                .analyticsMetaData(YouboraPlugin.createMetadata(false, "a2", null)).get());
        runUntil(pc, PlayerController.State.Playing);

        // The plugin's options must hold the metadata of the second open, "a2", not the "a1" of
        // the first.
        AnalyticsOptions options = (AnalyticsOptions) session.getYouboraPlugin().getVideoAdapter().getOptions();
        assertEquals("a2", options.getContentMetadata().get("content_id"));
        pc.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
