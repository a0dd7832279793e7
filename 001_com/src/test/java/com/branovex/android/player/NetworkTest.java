/*
 * Tests the SDK's network layer against a local TestServer. The server answers any URI containing
 * .mpd with a DASH manifest, and every other URI, after sleeping licenceDelayMs, with a fixed
 * licence body. One test drives a DrmLicenseLoader fitted with query, header, request and response
 * modifiers, then checks what reached the server. Two tests build a SimpleMediaDrmCallback
 * directly to check its read and acquisition timeouts and its User-Agent header, and one checks
 * SocketConnectivityCheck against an open and a closed local port. tearDown closes the server and
 * clears the static user-agent override.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmException;
import com.branovex.android.drm.MemoryKeyStore;
import com.branovex.android.network.Request;
import com.branovex.android.network.Response;
import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Robolectric lets Context and other Android classes run on the JVM; in paused looper mode,
 * main-looper tasks run only when the looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NetworkTest {
    private Context context;
    private TestServer server;
    /**
     * The test thread writes this and the server's handler thread reads it, hence volatile; a test
     * that never sets it leaves zero, so licences are answered at once.
     */
    private volatile long licenceDelayMs;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        server = new TestServer(r -> {
            // The check uses contains rather than endsWith, so a manifest URI with an added query
            // string such as /a.mpd?q=1 still gets the manifest.
            if (r.uri.contains(".mpd")) {
                return new TestServer.Answer(200, DrmLicenseTest.mpd());
            }
            try {
                // Only licence answers are delayed, so a client timeout shorter than
                // licenceDelayMs fires while the manifest path stays fast.
                Thread.sleep(licenceDelayMs);
            } catch (InterruptedException e) {
                // Catching the exception clears the interrupt flag, so it is set again; the
                // licence is still returned afterwards.
                Thread.currentThread().interrupt();
            }
            return new TestServer.Answer(200, DrmLicenseTest.LICENSE);
        });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // The override is static, so the value set in licenceRequestsCarryTheUserAgent would
        // otherwise reach later tests.
        UserAgent.setOverrideValue(null);
    }

    @Test
    public void modifiersChangeManifestAndLicenceRequestsAndResponses() throws Exception {
        // A fresh in-memory default key store, set statically before the loader is built, keeps
        // licence state from other tests out of this one.
        PlayerSDK.DEFAULT_KEY_STORE = new MemoryKeyStore();
        // The modifiers may be called off the test thread; copy-on-write lists let the assertions
        // read them afterwards without further locking.
        List<Integer> requestTypes = new CopyOnWriteArrayList<>();
        List<Integer> responseTypes = new CopyOnWriteArrayList<>();
        DrmConfiguration drm = new DrmConfiguration.Builder().url(server.url("/licence")).drm(Drm.Widevine).offlineId("net-1").get();
        // With capacity one, the first callback result, either the string or the exception, is
        // what poll returns.
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);

        // The loader gets a fixed query parameter and header, then a request modifier and a
        // response modifier; get builds it and load starts the manifest and licence fetches.
        new DrmLicenseLoader.Builder(context, server.url("/a.mpd"), drm, new DrmLicenseLoader.Callback() {
            @Override public void onLicenseLoaded() { result.add("loaded"); }
            @Override public void onLicenseRemoved() { }
            @Override public void onError(BranovexPlayerException e) { result.add(e); }
        }).queryParameter("q", "1").headerParameter("x-fixed", "yes")
                .addRequestModifier(request -> {
                    // Every outgoing request is tagged with its type in an x-type header, so the
                    // server's record shows which request was the manifest and which the licence.
                    requestTypes.add(request.type);
                    request.headers.put("x-type", String.valueOf(request.type));
                    return request;
                })
                .addResponseModifier(response -> {
                    responseTypes.add(response.type);
                    return response;
                }).get().load();

        // poll returns null after 20 seconds; a timeout and an error object both fail this
        // equality.
        assertEquals("loaded", result.poll(20, TimeUnit.SECONDS));
        // The server records requests in arrival order, and the manifest is fetched before the
        // licence.
        TestServer.Received manifest = server.requests.get(0);
        TestServer.Received licence = server.requests.get(1);
        assertTrue(manifest.uri, manifest.uri.startsWith("/a.mpd?") && manifest.uri.contains("q=1"));
        assertEquals("yes", manifest.header("x-fixed"));
        assertEquals(String.valueOf(Request.DATA_TYPE_MANIFEST), manifest.header("x-type"));
        assertEquals(String.valueOf(Request.DATA_TYPE_DRM_LICENSE), licence.header("x-type"));
        assertTrue(requestTypes.toString(), requestTypes.contains(Request.DATA_TYPE_DRM_LICENSE));
        // The response modifier sees exactly two responses in order: the manifest response typed
        // DATA_TYPE_OTHER, then the licence response.
        assertEquals(List.of(Response.DATA_TYPE_OTHER, Response.DATA_TYPE_DRM_LICENSE), responseTypes);
    }

    /**
     * Only the read and acquisition timeouts vary between callers; the other constructor arguments
     * stay fixed.
     */
    private SimpleMediaDrmCallback licenceCallback(int readTimeoutMs, int acquisitionTimeoutMs) {
        DrmConfiguration drm = new DrmConfiguration.Builder().url(server.url("/licence")).drm(Drm.Widevine).get();
        return new SimpleMediaDrmCallback(drm, null, null, 1000, readTimeoutMs, acquisitionTimeoutMs, null, null);
    }

    @Test
    public void licenceRequestsKeepTheNetworkTimeouts() throws Exception {
        licenceDelayMs = 1500;
        // Each pair sets just one of the two timeouts: first a 200 ms read timeout, then a 300 ms
        // acquisition timeout, both far below the 1500 ms licence delay.
        for (int[] timeouts : new int[][]{{200, 0}, {0, 300}}) {
            long start = System.nanoTime();
            try {
                // A one-byte key request is enough, because the server's licence answer does not
                // depend on the body.
                licenceCallback(timeouts[0], timeouts[1]).executeKeyRequest(SdkConsts.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[]{1}, ""));
                fail("no timeout for " + timeouts[0] + "/" + timeouts[1]);
            } catch (DrmException e) {
                assertEquals(DrmException.ERROR_IO_ERROR, e.getErrorCode());
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SocketTimeoutException);
            }
            // 1400 ms is below the 1500 ms server delay, so passing shows that the configured
            // timeout, not the server's late answer, ended the request.
            assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) < 1400);
        }
    }

    @Test
    public void licenceRequestsCarryTheUserAgent() throws Exception {
        // With no delay set, the request returns the server's licence bytes unchanged.
        byte[] licence = licenceCallback(0, 0).executeKeyRequest(SdkConsts.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[]{1}, ""));
        assertArrayEquals(DrmLicenseTest.LICENSE, licence);
        String agent = server.requests.get(0).header("User-Agent");
        assertTrue(agent, agent.startsWith("branoVexAndroidSDK/" + PlayerSDK.getVersion()));

        // The static override replaces the whole header value, not just a prefix.
        UserAgent.setOverrideValue("TestAgent/1");
        licenceCallback(0, 0).executeKeyRequest(SdkConsts.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[]{1}, ""));
        assertEquals("TestAgent/1", server.requests.get(1).header("User-Agent"));
    }

    @Test
    public void socketConnectivityCheckReachesOnlyAListeningHost() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single probe.
        try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            assertTrue(new SocketConnectivityCheck(context, "127.0.0.1", listening.getLocalPort(), 500).isConnected());
            int port = listening.getLocalPort();
            // Closing the socket leaves the port with nothing listening, so the second check must
            // report no connection within its 500 ms.
            listening.close();
            assertFalse(new SocketConnectivityCheck(context, "127.0.0.1", port, 500).isConnected());
        }
    }
}
