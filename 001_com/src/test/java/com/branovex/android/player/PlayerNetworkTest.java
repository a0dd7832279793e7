/*
 * Drives PlayerController.open and licence loading against a local TestServer. The server fails a
 * set number of manifest requests with 503 and licence requests with 500 before answering, and
 * always returns 404 for /gone.mpd. Volatile counters set by each test control those failures. A
 * listener added in open collects connectivity events and fatal errors into copy-on-write lists,
 * which pumpUntil polls while idling the paused main looper. The tests cover manifest retry
 * counts, a source selector replacing a failing URL, retry settings read back from a Parcel, a
 * retried licence request, connectivity loss and return seen through a SocketConnectivityCheck,
 * and HTTPS trust from key stores made at run time.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Parcel;

import com.branovex.android.PlayerJobsTest;
import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.MemoryKeyStore;
import com.branovex.android.network.ConnectivityCheck;
import com.branovex.android.network.CustomX509TrustManager;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RetryConfiguration;
import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/** Retries, a lost network and custom trust under PlayerController.open and licence loads. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayerNetworkTest {
    /**
     * A single ten-second video representation; once it is parsed the controller reports a
     * duration of 10_000_000, ten seconds in microseconds, which the tests use as the sign that
     * the manifest loaded.
     */
    static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\"><Period>"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
            + "<Representation id=\"v\" bandwidth=\"100000\" codecs=\"avc1.42c01e\" width=\"320\" height=\"240\">"
            + "<SegmentTemplate media=\"s$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
            + "</Representation></AdaptationSet></Period></MPD>";

    private Context context;
    private TestServer server;
    /** Manifest and licence requests answered with 503 and 500 before the answer is served. */
    private volatile int failures;
    /**
     * Counted down on every licence request; once past zero it keeps going negative, which still
     * means no failure.
     */
    private volatile int licenceFailures;
    private PlayerController controller;
    /**
     * The static checker is saved here because some tests replace it, and tearDown puts it back.
     */
    private ConnectivityCheck checker;
    /**
     * Filled by the player listener on whichever thread calls it and read by pumpUntil on the test
     * thread.
     */
    private final List<BranovexPlayerException> connectivityEvents = new CopyOnWriteArrayList<>();
    private final List<BranovexPlayerException> fatalErrors = new CopyOnWriteArrayList<>();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        checker = PlayerSDK.CONNECTIVITY_CHECKER;
        PlayerJobsTest.addDecoder("test.avc.decoder", MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080));
        server = new TestServer(r -> {
            // Every URI not ending in .mpd is treated as a licence request.
            if (!r.uri.endsWith(".mpd")) {
                // Post-decrement: with licenceFailures = 1, the first licence request sees 1 and
                // gets 500, and the next sees 0 and gets the licence.
                return licenceFailures-- > 0 ? new TestServer.Answer(500, "broken") : DrmLicenseTest.drmTodayLicense();
            }
            if (r.uri.equals("/gone.mpd")) {
                return new TestServer.Answer(404, "gone");
            }
            // With failures = 3, manifest requests one to three get 503 and the fourth gets an
            // answer: MPD for /m.mpd, the DRM manifest for any other path.
            return failures-- > 0 ? new TestServer.Answer(503, "busy")
                    : new TestServer.Answer(200, r.uri.equals("/m.mpd") ? MPD : DrmLicenseTest.mpd());
        });
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test never opened a controller through the open helpers.
        if (controller != null) {
            controller.destroy();
        }
        server.close();
        // These PlayerSDK fields are static, so every value the connectivity tests change is reset
        // here for the tests that follow.
        PlayerSDK.ENABLE_CONNECTIVITY_CHECKS = false;
        PlayerSDK.CONNECTIVITY_CHECKER = checker;
        PlayerSDK.CONNECTIVITY_CHECK_PERIOD_MS = 10_000;
    }

    /**
     * Each round idles the paused main looper for 10 ms so posted player work runs, then sleeps 5
     * ms to let background loads advance; after ten seconds of wall time it fails.
     */
    static void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private PlayerController open(NetworkConfiguration network) {
        // Opens a new controller on /m.mpd with only the network configuration set.
        return open(new PlayerController(context), new PlayerConfig.Builder(server.url("/m.mpd")).networkConfiguration(network));
    }

    private PlayerController open(PlayerController pc, PlayerConfig.Builder config) {
        // The controller is kept in the field so tearDown destroys it even when an assertion fails
        // partway.
        controller = pc;
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override public void onError(BranovexPlayerException e) {
                // Only the lost and gained connectivity types are recorded; other non-fatal errors
                // are dropped.
                if (e.getType() == BranovexPlayerException.TYPE_CONNECTIVITY_LOST_ERROR
                        || e.getType() == BranovexPlayerException.TYPE_CONNECTIVITY_GAINED_INFO) {
                    connectivityEvents.add(e);
                }
            }
            @Override public void onFatalErrorOccurred(BranovexPlayerException e) { fatalErrors.add(e); }
        });
        controller.open(config.get());
        return controller;
    }

    private static NetworkConfiguration manifestAttempts(int attempts) {
        // maxAttempts counts the first request too, as
        // failedManifestRequestsAreRetriedAsConfigured shows with four attempts and four requests;
        // 10 to 20 ms delays keep retries fast.
        return new NetworkConfiguration.Builder().manifestRetryConfiguration(new RetryConfiguration.Builder()
                .maxAttempts(attempts).baseDelayMs(10).maxDelayMs(20).get()).get();
    }

    @Test
    public void failedManifestRequestsAreRetriedAsConfigured() {
        // Three 503s, so only the fourth and last allowed attempt succeeds.
        failures = 3;
        PlayerController pc = open(manifestAttempts(4));
        // Stops on either outcome, so a fatal error ends the wait at once instead of running out
        // the timeout.
        pumpUntil(() -> pc.getDuration() == 10_000_000L || !fatalErrors.isEmpty());
        assertTrue(fatalErrors.toString(), fatalErrors.isEmpty());
        assertEquals(4, server.requests.size());
    }

    @Test
    public void manifestErrorIsFatalOnceTheAttemptsAreUsedUp() throws Exception {
        // Five failures exceed the two allowed attempts, so the manifest never loads.
        failures = 5;
        // With the network there, a failing server is no connectivity loss.
        try (ServerSocket internet = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))) {
            // The check probes the listening local port, so it reports a connection throughout and
            // the failures are treated as server errors.
            PlayerSDK.ENABLE_CONNECTIVITY_CHECKS = true;
            PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(context, "127.0.0.1", internet.getLocalPort(), 200);
            open(manifestAttempts(2));
            pumpUntil(() -> !fatalErrors.isEmpty());
        }
        // Exactly two requests: both attempts are used and nothing follows the fatal error.
        assertEquals(2, server.requests.size());
        // No loss was reported, since the connectivity check kept succeeding.
        assertTrue(connectivityEvents.isEmpty());
    }

    /** The app's source selector moves a manifest that answers 404 to its second URL, which plays. */
    @Test
    public void externalSourceSelectorSwitchesAFailingManifestToTheNextUrl() {
        List<String> failedUrls = new CopyOnWriteArrayList<>();
        PlayerController pc = new PlayerController(context);
        pc.setExternalSourceSelector(new ExternalSourceSelector() {
            @Override public SourceData onError(String url, Exception e) {
                // onError receives the URL that failed, and the SourceData it returns is what the
                // controller opens next.
                failedUrls.add(url);
                return new SourceData(server.url("/m.mpd"));
            }
            @Override public PlayerConfig onRestart(String manifestUrl, PlayerConfig config) { return null; }
        });
        // One attempt, so the 404 reaches the selector without a retry.
        open(pc, new PlayerConfig.Builder(server.url("/gone.mpd")).networkConfiguration(manifestAttempts(1)));
        pumpUntil(() -> pc.getPlayerState() == PlayerController.State.Playing || !fatalErrors.isEmpty());
        assertTrue(fatalErrors.toString(), fatalErrors.isEmpty());
        // The selector was called exactly once, for the 404 URL.
        assertEquals(List.of(server.url("/gone.mpd")), failedUrls);
        assertEquals(10_000_000L, pc.getDuration());
    }

    /** A saved player config keeps its four retry configurations apart. */
    @Test
    public void retryConfigurationsSurviveTheParcel() {
        // One builder is reused; each maxAttempts call changes it before get, and the assertions
        // show the four configurations keep attempts 2 to 5 apart.
        RetryConfiguration.Builder retry = new RetryConfiguration.Builder().retryCodes(new int[] {1})
                .retryExceptions(List.of(java.io.IOException.class));
        NetworkConfiguration network = new NetworkConfiguration.Builder()
                .manifestRetryConfiguration(retry.maxAttempts(2).get()).segmentsRetryConfiguration(retry.maxAttempts(3).get())
                .drmRetryConfiguration(retry.maxAttempts(4).get()).provisioningRetryConfiguration(retry.maxAttempts(5).get()).get();
        Parcel parcel = Parcel.obtain();
        // Written, rewound to position 0 and read back, as a saved config would be restored.
        parcel.writeParcelable(network, 0);
        parcel.setDataPosition(0);
        NetworkConfiguration restored = parcel.readParcelable(NetworkConfiguration.class.getClassLoader());
        parcel.recycle();
        // The whole configuration must compare equal after the round trip, not only the fields
        // checked below.
        assertEquals(network, restored);
        assertEquals(2, restored.manifestRetryConfiguration.maxAttempts);
        assertEquals(4, restored.drmRetryConfiguration.maxAttempts);
        // Exception names match along the cause chain, by exact class only.
        assertTrue(restored.drmRetryConfiguration.retryException(new RuntimeException(new java.io.IOException())));
        // FileNotFoundException is a subclass of IOException yet does not match, because only
        // exact classes count.
        assertFalse(restored.drmRetryConfiguration.retryException(new java.io.FileNotFoundException()));
        assertTrue(restored.drmRetryConfiguration.retryCode(1));
    }

    /** The licence fetched after the tracks are selected is retried on the configured DRMtoday error code. */
    @Test
    public void failedLicenceRequestIsRetriedOnAConfiguredCode() {
        // One 500 answer before the licence is served.
        licenceFailures = 1;
        // Two attempts, with the unknown-error code of DrmTodayException marked as retryable; the
        // retry happens only if the 500 answer is reported under that code.
        NetworkConfiguration network = new NetworkConfiguration.Builder().drmRetryConfiguration(new RetryConfiguration.Builder()
                .maxAttempts(2).baseDelayMs(10).retryCodes(new int[] {DrmTodayException.ERROR_UNKNOWN}).get()).get();
        // An empty path makes the test server's root the licence server base.
        DrmTodayConfiguration drm = new DrmTodayConfiguration.Builder(server.url(""), "user", "session", "merchant", Drm.Widevine).get();
        List<String> licenceEvents = new CopyOnWriteArrayList<>();
        PlayerController pc = new PlayerController(context);
        pc.addDrmEventListener(new DrmEventListener() {
            @Override public void onLicenseKeysLoaded() { licenceEvents.add("loaded"); }
            @Override public void onLicenseKeysChanged() { }
            // Records the attempt and the maximum, for example "error 1/2" for the first of two
            // attempts.
            @Override public void onLicenseLoadError(int attempt, int maxAttempts, DownloadException e) { licenceEvents.add("error " + attempt + "/" + maxAttempts); }
        });
        open(pc, new PlayerConfig.Builder(server.url("/drm.mpd")).drmConfiguration(drm).networkConfiguration(network));
        pumpUntil(() -> licenceEvents.contains("loaded") || !fatalErrors.isEmpty());
        // The order shows the error was reported before the successful load, with no fatal error
        // between them.
        assertEquals(List.of("error 1/2", "loaded"), licenceEvents);
        // Three requests: the manifest, the failed licence request and its retry.
        assertEquals(3, server.requests.size());
        // The key status of the playing stream's licence.
        assertEquals("True", pc.queryKeyStatus().get("PlayAllowed"));
    }

    @Test
    public void lostConnectivityIsReportedAndLoadingResumesWhenItReturns() throws Exception {
        // Binding and closing finds a free port with nothing left listening on it; address reuse
        // lets a later bind to the same port succeed.
        ServerSocket internet = new ServerSocket();
        internet.setReuseAddress(true);
        internet.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        int port = internet.getLocalPort();
        internet.close();
        PlayerSDK.ENABLE_CONNECTIVITY_CHECKS = true;
        // Checking every 50 ms lets both the loss and the return be seen well within pumpUntil's
        // limit.
        PlayerSDK.CONNECTIVITY_CHECK_PERIOD_MS = 50;
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(context, "127.0.0.1", port, 200);
        // With one 503 and one attempt, the manifest request fails while the check can reach
        // nothing.
        failures = 1;

        PlayerController pc = open(manifestAttempts(1));
        pumpUntil(() -> !connectivityEvents.isEmpty());
        // The first event must be the loss.
        assertEquals(BranovexPlayerException.TYPE_CONNECTIVITY_LOST_ERROR, connectivityEvents.get(0).getType());

        // Rebinding the saved port makes the check succeed; the wait then needs the gained event
        // and the loaded manifest, or stops on a fatal error.
        try (ServerSocket back = new ServerSocket()) {
            back.setReuseAddress(true);
            back.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            pumpUntil(() -> connectivityEvents.size() == 2 && pc.getDuration() == 10_000_000L || !fatalErrors.isEmpty());
        }
        assertTrue(fatalErrors.toString(), fatalErrors.isEmpty());
        // Two requests: the one that failed and the one made once connectivity returned.
        assertEquals(2, server.requests.size());
        assertEquals(BranovexPlayerException.TYPE_CONNECTIVITY_GAINED_INFO, connectivityEvents.get(1).getType());
    }

    /** An HTTPS server on 127.0.0.1 with a certificate made now by the JDK's keytool; returns its trust store. */
    private KeyStore startHttpsServer(HttpsServer https) throws Exception {
        // The key pair is written to a PKCS12 file in the test's temporary folder.
        File file = new File(folder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        // keytool's output is merged and drained before waitFor, so a full output pipe cannot
        // stall it; exit code 0 is required.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server presents only its own key; null trust managers and random source leave the
        // JSSE defaults in place.
        tls.init(keyManagers.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // /m.mpd gets MPD, any other .mpd path gets the DRM manifest, and everything else gets the
        // licence; the request body is read before the reply.
        https.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/m.mpd") ? MPD.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith(".mpd") ? DrmLicenseTest.mpd().getBytes(StandardCharsets.UTF_8) : DrmLicenseTest.LICENSE;
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.start();
        // The returned trust store holds only the server's self-signed certificate.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("server", keys.getCertificate("server"));
        return trust;
    }

    @Test
    public void httpsRequestsTrustTheCustomKeyStore() throws Exception {
        // Port 0 picks a free port, with a backlog of 8.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        try {
            KeyStore trust = startHttpsServer(https);
            String base = "https://127.0.0.1:" + https.getAddress().getPort();

            // The manifest through the controller's own socket factory, which wins over PlayerSDK.SSL_KEY_STORE.
            KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty store trusts no certificate, so a successful load here can only come from
            // the controller's own socket factory.
            none.load(null, null);
            PlayerSDK.SSL_KEY_STORE = none;
            PlayerController pc = new PlayerController(context);
            pc.setSSLSocketFactory(CustomX509TrustManager.createSSLSocketFactory(trust));
            open(pc, new PlayerConfig.Builder(base + "/m.mpd"));
            pumpUntil(() -> pc.getDuration() == 10_000_000L || !fatalErrors.isEmpty());
            assertTrue(fatalErrors.toString(), fatalErrors.isEmpty());
            // Cleared before the licence part, so the first load runs with no custom trust.
            PlayerSDK.SSL_KEY_STORE = null;

            // Manifest and licence of a licence load through PlayerSDK.SSL_KEY_STORE.
            PlayerSDK.DEFAULT_KEY_STORE = new MemoryKeyStore();
            // An offlineId is set and the default key store is fresh, as in the licence loader
            // test in NetworkTest.
            DrmConfiguration drm = new DrmConfiguration.Builder().url(base + "/licence").drm(Drm.Widevine).offlineId("tls").get();
            BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
            DrmLicenseLoader.Callback callback = new DrmLicenseLoader.Callback() {
                @Override public void onLicenseLoaded() { result.add("loaded"); }
                @Override public void onLicenseRemoved() { }
                @Override public void onError(BranovexPlayerException e) { result.add(e); }
            };
            // Without SSL_KEY_STORE the self-signed certificate is not trusted, so the callback
            // delivers an error object.
            new DrmLicenseLoader.Builder(context, base + "/drm.mpd", drm, callback).get().load();
            Object untrusted = result.poll(20, TimeUnit.SECONDS);
            assertTrue(String.valueOf(untrusted), untrusted instanceof BranovexPlayerException);
            // poll removed the error, so the queue is empty again for the second load, which now
            // trusts the server through the static store.
            PlayerSDK.SSL_KEY_STORE = trust;
            new DrmLicenseLoader.Builder(context, base + "/drm.mpd", drm, callback).get().load();
            assertEquals("loaded", result.poll(20, TimeUnit.SECONDS));
        } finally {
            // SSL_KEY_STORE is static, so it is cleared even when an assertion fails; the server
            // stops with no grace delay.
            PlayerSDK.SSL_KEY_STORE = null;
            https.stop(0);
        }
    }
}
