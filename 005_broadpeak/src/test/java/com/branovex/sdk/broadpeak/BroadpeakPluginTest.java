/*
 * Robolectric tests of the Broadpeak plugin. A local HTTP server answers every path with one small
 * static DASH manifest and records each requested path. The SDK is initialised with the plugin's
 * analytics URL pointing at that server. The tests then drive a PlayerController, an element
 * extension or a session directly. The main looper is idled by hand so that work posted to it
 * runs, and reflection reads private fields to inspect the live session.
 */
package com.branovex.sdk.broadpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.thumbs.ExtensibleSdkElement;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadpeakPluginTest {

    /**
     * The same manifest answers every request, the analytics URL included, so any path the player
     * asks for parses as this one-period, one-representation DASH file.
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
    /**
     * A copy-on-write list, because the server's handler thread appends paths while the test
     * thread reads them.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the code reads it back later through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] b = MPD.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
        CLLibraryLoader.ENABLED = false;
        Context ctx = RuntimeEnvironment.getApplication();
        // The connectivity check probes the local server's own port with a 1000 ms timeout, so it
        // succeeds without any outside host.
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(ctx, "127.0.0.1", server.getAddress().getPort(), 1000);
        // The plugin is registered before init, and its analytics URL is /analytics on the local
        // server.
        PlayerSDK.register(new BroadpeakPlugin("http://127.0.0.1:" + server.getAddress().getPort() + "/analytics", null, null));
        PlayerSDK.init(ctx, "test");
        // waitForInitialization blocks, so it runs on a second thread while this thread idles the
        // main looper and lets the work posted there run.
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
            } catch (Throwable e) {
                // The rethrow only ends the waiter thread; it does not fail the test by itself.
                throw new RuntimeException(e);
            }
        });
        waiter.start();
        // At most 500 rounds of idle plus a 10 ms join. If the waiter is still alive after that,
        // setUp carries on without failing.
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
     * Polls up to 500 times, idling the looper and sleeping 10 ms each time, then asserts the
     * state. It therefore fails after roughly 5 s if the state is never reached.
     */
    private static void runUntil(PlayerController pc, PlayerController.State state) throws Exception {
        for (int i = 0; i < 500 && pc.getPlayerState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(state, pc.getPlayerState());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so fields inherited from a
        // superclass are not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void openStartsASessionWhoseUrlIsPlayedAndToldThePlayerEvents() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mpd";
        PlayerController pc = new PlayerController(RuntimeEnvironment.getApplication());
        BroadpeakComponent component = pc.getComponent(BroadpeakComponent.class);
        assertNotNull(component);

        pc.open(new PlayerConfig.Builder(url).contentType(0)
                .analyticsMetaData(new BroadpeakPlugin.MetadataBuilder(false, "a1").precache(false).get()).get());
        runUntil(pc, PlayerController.State.Playing);
        pc.pause();
        runUntil(pc, PlayerController.State.Pausing);
        pc.play();
        runUntil(pc, PlayerController.State.Playing);
        // The position passed is 2,000,000, and the seek event checked below ends in 2000, one
        // thousandth of it.
        pc.setPosition(2_000_000L);
        runUntil(pc, PlayerController.State.Playing);

        // Reaches through the component's private broadpeakControllerExtension to its
        // currentSession.
        SessionWrapper session = (SessionWrapper) field(field(component, "broadpeakControllerExtension"), "currentSession");
        assertEquals(SessionWrapper.STATE_READY, session.getState());
        assertEquals(url, session.getSessionUrl());
        assertTrue(requested.contains("/stream.mpd"));
        List<String> events = ((SessionApi) field(session, "sessionApi")).getEvents();
        // The first four events must come in exactly this order; the fifth is a seek whose first
        // number can be anything and whose second number must be 2000.
        assertEquals(List.of("stallStart", "stallEnd true", "pause", "resume"), events.subList(0, 4));
        assertTrue(events.toString(), events.get(4).matches("seek \\d+ 2000"));
        pc.destroy();
    }

    /** An element extension flags its own session's parameters, not those of the element's config. */
    @Test
    public void elementExtensionLeavesTheMetadataOfTheConfigAsItIs() {
        AnalyticsMetaData metaData = new BroadpeakPlugin.MetadataBuilder(false, "a1").precache(false).get();
        PlayerConfig config = new PlayerConfig.Builder("http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mpd")
                .contentType(0).analyticsMetaData(metaData).get();
        ExtensibleSdkElement element = new ExtensibleSdkElement(new ArrayList<>()) {
            @Override public PlayerConfig getCurrentConfig() { return config; }
        };
        BroadpeakSdkElementExtension extension = new BroadpeakSdkElementExtension();
        // Prepare and destroy run back to back, and the config's metadata must still have no
        // custom-parameters bundle afterwards.
        extension.onPrepare(element);
        extension.onDestroy(element);
        assertNull(metaData.extra.getBundle(BroadpeakPlugin.EXTRA_BROADPEAK_CUSTOM_PARAMETERS));
    }

    /**
     * The test-level timeout fails the run if waitForState blocks instead of throwing.
     */
    @Test(timeout = 10_000)
    public void waitingForReadyOnASessionThatNeverStartsEndsAtTheTimeout() {
        SessionWrapper session = new SessionWrapper(new SessionApi(
                new PlayerConfig.Builder("http://127.0.0.1/never.mpd").contentType(0).get(), null));
        assertThrows(BroadpeakSessionException.class, () -> session.waitForState(SessionWrapper.STATE_READY, 50));
    }
}
