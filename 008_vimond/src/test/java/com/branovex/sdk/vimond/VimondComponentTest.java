/*
 * Stands up a local HTTP server that serves the manifest and records every event request in a
 * queue, with its Authorization header and parsed JSON body; the test thread reads the queue in
 * arrival order. The status the server answers with is set per test through eventStatus. setUp
 * registers the plugin and starts the SDK. Each test builds a controller with metadata made from a
 * request template, drives playback on the Robolectric main looper, and checks the events, the
 * callback and the fatal errors. Every controller made is remembered so that tearDown can let its
 * pending licence check end.
 */
package com.branovex.sdk.vimond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.branovex.LicenseLoader;
import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * VimondPlugin registered with PlayerSDK gives every PlayerController a VimondComponent,
 * which posts the player's events to the uri of the app's request template. The template and the
 * stream point at a small HTTP server on 127.0.0.1.
 * <p>
 * The tests run behind the licence check, which stays in force: the test has no licence, so the
 * view registration on the first Playing ends the playback. The licence loader below gives no
 * licence either; it only answers when the test lets it, so the check ends the playback at a
 * known point instead of at a random one.
 */
@RunWith(RobolectricTestRunner.class)
public class VimondComponentTest {

    /**
     * One video representation and an hour's duration; PT1H is why the start event reports a
     * duration of 3600.000 s.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT1H\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
            + " <Period id=\"0\">\n"
            + "  <AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">\n"
            + "   <Representation id=\"v\" codecs=\"avc1.42c01e\" bandwidth=\"200000\" width=\"320\" height=\"180\">\n"
            + "    <BaseURL>v.mp4</BaseURL>\n"
            + "    <SegmentBase indexRange=\"0-0\"><Initialization range=\"0-0\"/></SegmentBase>\n"
            + "   </Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    /** Each permit lets one licence request answer: with no licence. */
    private static final Semaphore LICENCE_ANSWER = new Semaphore(0);

    /** One received event: the authorization header and the JSON body. */
    private static final class Event {
        final String auth;
        final JSONObject body;

        Event(String auth, JSONObject body) {
            this.auth = auth;
            this.body = body;
        }

        /**
         * Both accessors read the client object, which holds the event name and the player state;
         * getString throws when a key is missing, which fails the test.
         */
        String type() throws Exception {
            return body.getJSONObject("client").getString("playerEvent");
        }

        String state() throws Exception {
            return body.getJSONObject("client").getString("playerState");
        }

        /**
         * Progress fields of a video-on-demand event, such as position and duration, are read from
         * progress.vod.
         */
        JSONObject vod() throws Exception {
            return body.getJSONObject("progress").getJSONObject("vod");
        }
    }

    private HttpServer server;
    /**
     * It is filled on the server's handler thread and drained by the test thread, hence a blocking
     * queue.
     */
    private final LinkedBlockingQueue<Event> received = new LinkedBlockingQueue<>();
    /**
     * It is written by the test and read by the handler thread on each request, hence volatile; it
     * stays 200 unless a test changes it.
     */
    private volatile int eventStatus = 200;
    /**
     * Controllers whose licence check has not yet been let to end; licenceCheckEnds removes them.
     */
    private final List<PlayerController> controllers = new ArrayList<>();
    private final List<BranovexPlayerException> fatalErrors = new ArrayList<>();
    private TimeZone defaultZone;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks any free port, and a backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream.mpd", exchange -> {
            byte[] b = MPD.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(b);
            }
        });
        server.createContext("/events", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            // The whole body is read before the answer is sent; a body that is not JSON makes the
            // handler throw, and no event is queued.
            exchange.getRequestBody().transferTo(in);
            try {
                received.add(new Event(exchange.getRequestHeaders().getFirst("Authorization"),
                        new JSONObject(in.toString(StandardCharsets.UTF_8))));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The answer carries the status in its body, for example "answer 500", so the callback
            // test can check both.
            byte[] b = ("answer " + eventStatus).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(eventStatus, b.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
        // The default zone is saved because a test changes it, and tearDown restores it.
        defaultZone = TimeZone.getDefault();

        CLLibraryLoader.ENABLED = false;
        Context ctx = RuntimeEnvironment.getApplication();
        // The connectivity check is pointed at the same local server, so it finds a listener.
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(ctx, "127.0.0.1", server.getAddress().getPort(), 1000);
        PlayerSDK.register(new VimondPlugin());
        // A repeated init is ignored, so the SDK is initialised once for all tests.
        PlayerSDK.init(ctx, (LicenseLoader) () -> {
            LICENCE_ANSWER.acquire();
            throw new IllegalStateException("no licence in the test");
        });
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        waiter.start();
        // Up to 500 rounds of main-looper idling and 10 ms joins wait for initialisation; the loop
        // ends as soon as the waiter thread has returned.
        for (int i = 0; i < 500 && waiter.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            waiter.join(10);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Every view registration still waiting gets its answer, and the check ends its playback.
        while (!controllers.isEmpty()) {
            licenceCheckEnds(controllers.get(0));
        }
        TimeZone.setDefault(defaultZone);
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The interval is pasted into the JSON as a number, for example "30" or "0.5". The userId u7
     * and assetId a1 in the body come back in the start event.
     */
    private JSONObject request(String uri, String interval) throws Exception {
        return new JSONObject("{\"playerEventRequest\":{\"uri\":\"" + uri + "\",\"eventInterval\":" + interval + ","
                + "\"body\":{\"client\":{\"userId\":\"u7\"},\"progress\":{\"assetId\":\"a1\",\"playbackType\":\"vod\",\"vod\":{}}}}}");
    }

    /**
     * Each controller gets the metadata built from the template and token, plus a listener that
     * collects fatal errors in order; it is also recorded for tearDown.
     */
    private PlayerController controller(JSONObject request, String token) {
        PlayerController pc = new PlayerController(RuntimeEnvironment.getApplication());
        controllers.add(pc);
        pc.setAnalyticsMetaData(VimondPlugin.createMetadata(request, token));
        pc.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onFatalErrorOccurred(BranovexPlayerException error) {
                fatalErrors.add(error);
            }
        });
        return pc;
    }

    private void openAndPlay(PlayerController pc) throws Exception {
        pc.open(new PlayerConfig.Builder(base() + "/stream.mpd").contentType(0).get());
        runUntil(pc, PlayerController.State.Playing);
    }

    /**
     * Up to 500 rounds of idling plus 10 ms sleeps, so background loading can post its results;
     * the assertion fails if the state is never reached.
     */
    private void runUntil(PlayerController pc, PlayerController.State state) throws Exception {
        for (int i = 0; i < 500 && pc.getPlayerState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(state, pc.getPlayerState());
    }

    /** Lets the pending licence request of the controller answer and runs until it ended it. */
    private void licenceCheckEnds(PlayerController pc) throws Exception {
        int before = fatalErrors.size();
        LICENCE_ANSWER.release();
        // Loops until the one released permit has been taken and a new fatal error has arrived, so
        // the loader has answered and the check has ended the playback; the controller is dropped
        // from the list either way.
        for (int i = 0; i < 500 && (LICENCE_ANSWER.availablePermits() > 0 || fatalErrors.size() == before); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controllers.remove(pc);
    }

    private Event next() throws Exception {
        // Events come out in the order the server received them; five seconds without one fails
        // the test.
        Event e = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event reached the server", e);
        return e;
    }

    @Test
    public void openPlayAndPauseReachTheServerAsJson() throws Exception {
        // A zone five hours from UTC makes a local-time timestamp fall outside the 60 s window
        // checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        PlayerController pc = controller(request(base() + "/events", "30"), "tok");
        openAndPlay(pc);

        Event start = next();
        assertEquals("Bearer tok", start.auth);
        JSONObject client = start.body.getJSONObject("client");
        assertEquals("str-start", client.getString("playerEvent"));
        assertEquals("playing", client.getString("playerState"));
        assertEquals("u7", client.getString("userId"));
        assertEquals("android", client.getString("platform"));
        assertEquals(base() + "/stream.mpd", client.getString("streamUrl"));
        assertEquals("http", client.getString("videoProtocol"));
        assertEquals("application/dash+xml", client.getString("videoFormat"));
        JSONObject progress = start.body.getJSONObject("progress");
        // The start event is number 1, and each later event of the same controller adds one.
        assertEquals(1, progress.getInt("eventNumber"));
        assertEquals("a1", progress.getString("assetId"));
        assertEquals("3600.000", start.vod().getString("duration"));
        // The time is written in UTC, whatever the device's zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long sent = utc.parse(start.body.getString("timestamp")).getTime();
        assertTrue(Math.abs(sent - System.currentTimeMillis()) < 60_000);

        // Advancing the looper clock by 2 s moves the playback position, which the pause event
        // then reports as 2.000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pc.pause();
        runUntil(pc, PlayerController.State.Pausing);
        Event pause = next();
        assertEquals("period", pause.type());
        assertEquals("pause", pause.state());
        assertEquals(2, pause.body.getJSONObject("progress").getInt("eventNumber"));
        assertEquals("2.000", pause.vod().getString("position"));

        // Without a licence the view registration ends the playback: error, then end.
        licenceCheckEnds(pc);
        // The end of the licence check shows up as fatal error type 23, and as an error event
        // followed by an end event.
        assertEquals(23, fatalErrors.get(0).getType());
        assertEquals("error", next().type());
        assertEquals("end", next().type());
    }

    @Test
    public void eventsFollowPlaybackWithTheCurrentToken() throws Exception {
        PlayerController pc = controller(request(base() + "/events", "30"), "tok");
        openAndPlay(pc);
        assertEquals("str-start", next().type());

        // A pause and the resume from it each send a period event; start is not sent again.
        pc.pause();
        runUntil(pc, PlayerController.State.Pausing);
        assertEquals("pause", next().state());
        pc.play();
        runUntil(pc, PlayerController.State.Playing);
        Event resume = next();
        assertEquals("period", resume.type());
        assertEquals("playing", resume.state());

        // A token set on the component is sent from then on.
        pc.getComponent(VimondComponent.class).setToken("tok2");
        // A seek sends a period event when it starts and one when playback goes on.
        pc.setPosition(60_000_000L);
        // The seek's first period event already carries the new token.
        assertEquals("Bearer tok2", next().auth);
        // The second seek event needs more main-looper work, so the looper is idled until that
        // event arrives, for up to about a second.
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Event seekEnd = next();
        assertEquals("period", seekEnd.type());
        assertEquals("60.000", seekEnd.vod().getString("position"));

        // Release sends end once, with an empty player state.
        pc.release();
        Event end = next();
        assertEquals("end", end.type());
        assertEquals("", end.state());
        // Number 6 counts start, pause, resume, the two seek events and this end.
        assertEquals(6, end.body.getJSONObject("progress").getInt("eventNumber"));
        licenceCheckEnds(pc);
        // After the licence check ends, no second end event arrives within 300 ms.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void errorAnswersReachTheCallbackAndEndThePlayback() throws Exception {
        List<Integer> statuses = new ArrayList<>();
        List<String> bodies = new ArrayList<>();
        // The callback asserts that it runs on the main looper thread, then records the status and
        // the body.
        VimondCallback callback = (status, headers, body) -> {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            statuses.add(status);
            bodies.add(body);
        };

        // A server error is only handed to the callback.
        eventStatus = 500;
        PlayerController pc = controller(request(base() + "/events", "30"), "tok");
        pc.getComponent(VimondComponent.class).setCallback(callback);
        openAndPlay(pc);
        next();
        // The looper is idled until the callback has recorded a status.
        for (int i = 0; i < 100 && statuses.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Integer.valueOf(500), statuses.get(0));
        assertEquals("answer 500", bodies.get(0));
        // Status 500 changes nothing for the playback: it is still Playing and no fatal error was
        // raised.
        assertEquals(PlayerController.State.Playing, pc.getPlayerState());
        assertTrue(fatalErrors.isEmpty());
        licenceCheckEnds(pc);

        // A rejected token (401) ends the playback with error 33.
        eventStatus = 401;
        // fatalErrors is shared across the parts of this test, so each part clears it before its
        // own check.
        fatalErrors.clear();
        pc = controller(request(base() + "/events", "30"), "tok");
        openAndPlay(pc);
        runUntil(pc, PlayerController.State.Idle);
        assertEquals(33, fatalErrors.get(0).getType());
        licenceCheckEnds(pc);

        // ... unless the app turned that off.
        eventStatus = 403;
        fatalErrors.clear();
        pc = controller(request(base() + "/events", "30"), "tok");
        // With raising turned off, status 403 brings no fatal error through start and pause.
        pc.getComponent(VimondComponent.class).setRaiseErrorOnInvalidStatusCode(false);
        openAndPlay(pc);
        next();
        pc.pause();
        runUntil(pc, PlayerController.State.Pausing);
        next();
        assertTrue(fatalErrors.isEmpty());
        licenceCheckEnds(pc);

        // A host that does not answer ends the playback with error 34.
        int closedPort;
        // The socket is closed when the block ends, so its port has no listener when the events
        // are sent.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        fatalErrors.clear();
        statuses.clear();
        pc = controller(request("http://127.0.0.1:" + closedPort + "/events", "30"), "tok");
        pc.getComponent(VimondComponent.class).setCallback(callback);
        openAndPlay(pc);
        runUntil(pc, PlayerController.State.Idle);
        assertEquals(34, fatalErrors.get(0).getType());
        // With no response, the callback gets status -1.
        assertEquals(Integer.valueOf(-1), statuses.get(0));
    }

    @Test
    public void aUriThatIsNoUrlEndsThePlaybackAsAnUnreachableHost() throws Exception {
        // A scheme the client cannot send to gives the same error type, 34, as the closed port.
        PlayerController pc = controller(request("nohttp://127.0.0.1/events", "30"), "tok");
        openAndPlay(pc);
        runUntil(pc, PlayerController.State.Idle);
        assertEquals(34, fatalErrors.get(0).getType());
    }

    @Test
    public void periodEventsFollowTheInterval() throws Exception {
        PlayerController pc = controller(request(base() + "/events", "0.5"), "tok");
        openAndPlay(pc);
        assertEquals("str-start", next().type());
        // The first period event comes 10 s after start, then one every interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        // An interval of "0.5" is 500 ms, so events 2, 3 and 4 come at 10.0 s, 10.5 s and 11.0 s
        // of looper time, reached by a 100 ms step and then two 500 ms steps.
        for (int n = 2; n <= 4; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n == 2 ? 100 : 500));
            Event period = next();
            assertEquals("period", period.type());
            assertEquals(n, period.body.getJSONObject("progress").getInt("eventNumber"));
        }
        // The looper clock is not advanced here, so no further period event may arrive.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void createMetadataTakesOnlyLiveOrVod() throws Exception {
        JSONObject live = new JSONObject("{\"playerEventRequest\":{\"body\":{\"progress\":{\"assetId\":\"a2\",\"playbackType\":\"live\"}}}}");
        AnalyticsMetaData meta = VimondPlugin.createMetadata(live, "tok");
        // Playback type "live" sets live, and the token is stored in the metadata's extra under
        // the plugin's token key.
        assertTrue(meta.live);
        assertEquals("a2", meta.assetId);
        assertEquals("tok", meta.extra.getString(VimondPlugin.EXTRA_VIMOND_TOKEN));

        // The type is matched case-sensitively: "Live" gives null, as does a template without a
        // body.
        live.getJSONObject("playerEventRequest").getJSONObject("body").getJSONObject("progress").put("playbackType", "Live");
        assertNull(VimondPlugin.createMetadata(live, "tok"));
        live.getJSONObject("playerEventRequest").remove("body");
        assertNull(VimondPlugin.createMetadata(live, "tok"));
        // Given metadata is kept as it is and only carries the request and token.
        AnalyticsMetaData given = new AnalyticsMetaData(false, "a3");
        // Here the template has no body, yet the result's live flag stays false and the given
        // metadata's extra receives the template's JSON text.
        assertFalse(VimondPlugin.createMetadata(live, "tok", given).live);
        assertEquals(live.toString(), given.extra.getString(VimondPlugin.EXTRA_VIMOND_PLAYER_EVENT_REQUEST));
    }
}
