/*
 * Robolectric tests of licence loading and storage. They cover DrmLicenseLoader against
 * DrmToday-style and custom servers, key status from the session manager, app-registered licence
 * manager components, the DrmToday error mapping, PlayReady SOAP requests and KID parsing,
 * provisioning, and the SharedPreferences key store. One local server answers every path ending in
 * .mpd with a protected 10 s DASH manifest, and every other request with licenseAnswer, or with a
 * JSON licence when licenseAnswer is null. A test therefore sets licenseAnswer before the call it
 * shapes. Results of asynchronous loads arrive through a blocking queue that await polls, and
 * requests are read back from the server by their order among non-manifest requests.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.BranovexMediaDrm;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmLicenseManagerComponent;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.MemoryKeyStore;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.drm.SharedPreferencesKeyStore;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DrmLicenseTest {
    /**
     * The key ID that is written both into the manifest's default_KID and into the Widevine PSSH.
     */
    static final UUID KID = UUID.fromString("10000000-1000-1000-1000-100000000000");
    /**
     * The licence bytes the server returns, either raw or base64-encoded inside JSON, and that
     * tests compare responses with.
     */
    static final byte[] LICENSE = "LICENSE".getBytes(StandardCharsets.US_ASCII);

    private Context context;
    private TestServer server;
    /** Answer of the licence server for the next request, or null for a DRMtoday JSON licence. */
    private volatile TestServer.Answer licenseAnswer;

    /**
     * Builds the Widevine header for KID through DrmUtils and wraps it in a PSSH box under the
     * Widevine system UUID. The manifest, the session manager test and the component test all use
     * it.
     */
    static byte[] widevinePssh() {
        byte[] header = DrmUtils.generateWidvineCencHeader(KID, null, "merchant", "");
        return PsshAtomUtil.buildPsshAtom(SdkConsts.WIDEVINE_UUID, header);
    }

    /**
     * A static 10 s presentation of 2 s segments, five in all, with one CENC-protected video
     * representation. The second ContentProtection carries widevinePssh base64-encoded, so a
     * player finds its init data in the manifest itself.
     */
    static String mpd() {
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
                + " type=\"static\" mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
                + "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"" + KID + "\"/>"
                + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>"
                + Base64.encodeToString(widevinePssh(), Base64.NO_WRAP) + "</cenc:pssh></ContentProtection>"
                + "<Representation id=\"v\" bandwidth=\"100000\" codecs=\"avc1.42c01e\" width=\"320\" height=\"240\">"
                + "<SegmentTemplate media=\"s$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
                + "</Representation></AdaptationSet></Period></MPD>";
    }

    /**
     * The default licence answer: a JSON object whose license field holds LICENSE in base64
     * without line breaks.
     */
    static TestServer.Answer drmTodayLicense() {
        return new TestServer.Answer(200, "{\"license\":\"" + Base64.encodeToString(LICENSE, Base64.NO_WRAP) + "\"}");
    }

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        // Any path that does not end in .mpd counts as a licence or provisioning request.
        // licenseAnswer is read once per request, so a change only affects later requests.
        server = new TestServer(r -> {
            if (r.uri.endsWith(".mpd")) {
                return new TestServer.Answer(200, mpd());
            }
            TestServer.Answer a = licenseAnswer;
            return a != null ? a : drmTodayLicense();
        });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Counts only non-manifest requests, in arrival order. seen++ compares before it increments,
     * so index 0 returns the first such request and index 1 the second. An AssertionError follows
     * when there are fewer.
     */
    private TestServer.Received licenseRequest(int index) {
        int seen = 0;
        for (TestServer.Received r : server.requests) {
            if (!r.uri.endsWith(".mpd") && seen++ == index) {
                return r;
            }
        }
        throw new AssertionError("no licence request " + index);
    }

    /**
     * Waits up to 20 s for the loader's outcome and fails the test on timeout instead of blocking
     * forever.
     */
    private static Object await(BlockingQueue<Object> result) throws InterruptedException {
        Object r = result.poll(20, TimeUnit.SECONDS);
        assertNotNull("the loader reported nothing", r);
        return r;
    }

    /**
     * Turns each outcome into one queue entry: the string "loaded" or "removed", or the exception
     * itself, so await's result can be compared directly.
     */
    private static DrmLicenseLoader.Callback callback(BlockingQueue<Object> result) {
        return new DrmLicenseLoader.Callback() {
            @Override public void onLicenseLoaded() { result.add("loaded"); }
            @Override public void onLicenseRemoved() { result.add("removed"); }
            @Override public void onError(BranovexPlayerException e) { result.add(e); }
        };
    }

    @Test
    public void drmTodayWidevineLicenceIsFetchedStoredAndRemoved() throws Exception {
        MemoryKeyStore keyStore = new MemoryKeyStore();
        // The test puts a memory store into PlayerSDK.DEFAULT_KEY_STORE, so it can later look up
        // the entry kept under the offline id.
        PlayerSDK.DEFAULT_KEY_STORE = keyStore;
        DrmTodayConfiguration drm = new DrmTodayConfiguration.Builder(server.url(""), "user", "session", "merchant", "asset", Drm.Widevine)
                .authToken("token").offlineId("offline-1").get();
        PlayerConfig config = new PlayerConfig.Builder(server.url("/a.mpd")).drmConfiguration(drm).get();
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(2);

        // The outcome is delivered through the callback, so it is read from the queue rather than
        // from load().
        new DrmLicenseLoader.Builder(context, config, callback(result)).get().load();

        assertEquals("loaded", await(result));
        TestServer.Received request = licenseRequest(0);
        // The request goes to the Widevine proxy path, carries the asset and user ids as query
        // parameters, and carries the auth token in x-dt-auth-token.
        assertTrue(request.uri, request.uri.startsWith("/license-proxy-widevine/cenc/?"));
        assertTrue(request.uri, request.uri.contains("assetId=asset") && request.uri.contains("userId=user"));
        assertEquals("token", request.header("x-dt-auth-token"));
        // dt-custom-data is base64-encoded JSON; decoding it shows the merchant from the
        // configuration.
        JSONObject customData = new JSONObject(new String(Base64.decode(request.header("dt-custom-data"), Base64.DEFAULT)));
        assertEquals("merchant", customData.getString("merchant"));
        assertNotNull(keyStore.get("offline-1"));

        // Removal goes through a second loader built from the same configuration. It is keyed by
        // the offline id, which the store no longer holds afterwards.
        new DrmLicenseLoader.Builder(context, config, callback(result)).get().remove();

        assertEquals("removed", await(result));
        assertNull(keyStore.get("offline-1"));
    }

    @Test
    public void wiseplayLicenceIsFetchedFromTheWidevineInitData() throws Exception {
        PlayerSDK.DEFAULT_KEY_STORE = new MemoryKeyStore();
        // This builder takes no asset id, unlike the Widevine builders in the other tests.
        DrmTodayConfiguration drm = new DrmTodayConfiguration.Builder(server.url(""), "user", "session", "merchant", Drm.Wiseplay)
                .offlineId("offline-3").get();
        // The licence comes back under contentLicense instead of license.
        licenseAnswer = new TestServer.Answer(200, "{\"contentLicense\":\"" + Base64.encodeToString(LICENSE, Base64.NO_WRAP) + "\"}");
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);

        // The loader is built from the manifest URL and the DRM configuration instead of a
        // PlayerConfig. The manifest carries only Widevine PSSH data.
        new DrmLicenseLoader.Builder(context, server.url("/a.mpd"), drm, callback(result)).get().load();

        assertEquals("loaded", await(result));
        assertTrue(licenseRequest(0).uri, licenseRequest(0).uri.startsWith("/license-proxy-wiseplay/?"));
    }

    @Test
    public void customServerLicenceGetsTheRequestParametersAsHeaders() throws Exception {
        PlayerSDK.DEFAULT_KEY_STORE = new MemoryKeyStore();
        Bundle parameters = new Bundle();
        parameters.putString("x-custom", "value");
        // The bundle's entries should arrive as request headers. The server answers with the raw
        // LICENSE bytes rather than JSON.
        DrmConfiguration drm = new DrmConfiguration.Builder().url(server.url("/licence")).drm(Drm.Widevine)
                .offlineId("offline-2").requestParameters(parameters).get();
        licenseAnswer = new TestServer.Answer(200, LICENSE);
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);

        new DrmLicenseLoader.Builder(context, server.url("/a.mpd"), drm, callback(result)).get().load();

        assertEquals("loaded", await(result));
        TestServer.Received request = licenseRequest(0);
        // The custom URL is requested exactly as given, with no proxy path or query added.
        assertEquals("/licence", request.uri);
        assertEquals("value", request.header("x-custom"));
        assertEquals("application/octet-stream", request.header("Content-Type"));
        assertNotNull(PlayerSDK.DEFAULT_KEY_STORE.get("offline-2"));
    }

    @Test
    public void keyStatusOfALoadedLicenceIsReportedByTheController() throws Exception {
        PlayerSDK.DEFAULT_KEY_STORE = new MemoryKeyStore();
        DrmTodayConfiguration drm = new DrmTodayConfiguration.Builder(server.url(""), "user", "session", "merchant", Drm.Widevine).get();
        PlayerController controller = new PlayerController(context);
        // No DRM session exists yet, so there is no key status to report.
        assertNull(controller.queryKeyStatus());

        BranovexDrmSessionManager manager = BranovexDrmSessionManager.newWidevineInstance(controller, drm, TrackRendererPlugin.Type.Video);
        // Loading init data built from widevinePssh opens the session whose keys the controller
        // then reports. The second argument is left null.
        manager.load(new DrmInitData(new DrmInitData.SchemeData(SdkConsts.WIDEVINE_UUID, "video/mp4", widevinePssh())), null);

        Map<String, String> status = controller.queryKeyStatus();
        assertEquals("Streaming", status.get("LicenseType"));
        assertEquals("True", status.get("PlayAllowed"));
        controller.destroy();
    }

    /** A component that the app registers hears a DRM playback's session manager start, acquire its session and close. */
    @Test
    public void registeredLicenceManagerComponentHearsTheDrmSessions() throws Exception {
        // Playback has to reach Playing, so decoders are registered first.
        LiveTest.addDecoders();
        PlayerSDK.DEFAULT_KEY_STORE = new MemoryKeyStore();
        DrmTodayConfiguration drm = new DrmTodayConfiguration.Builder(server.url(""), "user", "session", "merchant", Drm.Widevine).get();
        List<String> heard = new CopyOnWriteArrayList<>();
        PlayerController controller = new PlayerController(context);
        // The component is registered before open, and each of its callbacks appends to heard in
        // the order it runs.
        PlayerSDK.registerDrmLicenseManagerComponent(new DrmLicenseManagerComponent() {
            @Override public void register() { heard.add("register"); }
            @Override public void init(DrmLicenseManager manager, DrmConfiguration configuration, PlayerController pc) {
                // Compares by identity: the component must receive the same configuration object
                // and controller that the test created.
                heard.add("init " + (configuration == drm) + " " + (pc == controller));
            }
            @Override public void sessionAcquired(DrmInitData drmInitData) { heard.add("acquired " + (drmInitData.get(SdkConsts.WIDEVINE_UUID) != null)); }
            // Records nothing, so session releases do not appear in the expected list.
            @Override public void sessionReleased(DrmSession<FrameworkMediaCrypto> session) { }
            @Override public void sessionClosed() { heard.add("closed"); }
        });
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).drmConfiguration(drm).get());
        LiveTest.runUntil(controller, PlayerController.State.Playing);
        controller.release();
        // The 200 ms run lets the release deliver sessionClosed before the list is checked.
        LiveTest.runFor(200);
        // heard.toString() is the failure message, so the actual order shows when the list
        // differs.
        assertEquals(heard.toString(), List.of("register", "init true true", "acquired true", "closed"), heard);
    }

    private WidevineDrmTodayCallback widevineCallback() {
        DrmTodayConfiguration drm = new DrmTodayConfiguration.Builder(server.url(""), "user", "session", "merchant", Drm.Widevine).get();
        // A Widevine callback with only the configuration set; every other argument is null or
        // zero.
        return new WidevineDrmTodayCallback(drm, null, null, 0, 0, 0, null, null, null);
    }

    /**
     * Sets the server's next answer, sends a key request with a one-byte dummy body, and returns
     * the DrmTodayException it raises. A call that succeeds ends in an AssertionError, and any
     * other exception propagates and fails the test.
     */
    private DrmTodayException keyRequestError(TestServer.Answer answer) throws Exception {
        licenseAnswer = answer;
        try {
            widevineCallback().executeKeyRequest(SdkConsts.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[]{1}, ""));
        } catch (DrmTodayException e) {
            return e;
        }
        throw new AssertionError("no DrmTodayException for " + answer.status);
    }

    @Test
    public void drmTodayErrorsBecomeDrmTodayExceptions() throws Exception {
        // The extra Answer arguments are header name/value pairs. The x-dt headers supply the
        // custom code, message and trace id, and with 403 the code 20001 maps to
        // ERROR_INVALID_REQUEST.
        DrmTodayException denied = keyRequestError(new TestServer.Answer(403, "",
                "x-dt-resp-code", "20001", "x-dt-error-message", "bad token", "x-dt-request-id", "trace-1"));
        assertEquals(DrmTodayException.ERROR_INVALID_REQUEST, denied.getErrorCode());
        assertEquals("20001", denied.getCustomCode());
        assertEquals("bad token", denied.getCustomMessage());
        assertEquals("trace-1", denied.getTraceId());

        // The same 403 with code 60100 maps to a different error, so the mapping depends on the
        // header and not only on the status.
        DrmTodayException concurrent = keyRequestError(new TestServer.Answer(403, "", "x-dt-resp-code", "60100"));
        assertEquals(DrmTodayException.ERROR_TOO_MANY_CONCURRENT_SESSIONS, concurrent.getErrorCode());

        // Without x-dt headers, 404 maps to key not found, and 500 maps to an unknown error that
        // keeps the HTTP failure as its cause.
        DrmTodayException notFound = keyRequestError(new TestServer.Answer(404, "no such key"));
        assertEquals(DrmTodayException.ERROR_KEY_NOT_FOUND, notFound.getErrorCode());

        DrmTodayException serverError = keyRequestError(new TestServer.Answer(500, "broken"));
        assertEquals(DrmTodayException.ERROR_UNKNOWN, serverError.getErrorCode());
        assertTrue(serverError.getCause() instanceof DrmUtils.HttpExecutorException);

        // A 200 answer whose body is not JSON fails while the response is parsed.
        DrmTodayException unparsable = keyRequestError(new TestServer.Answer(200, "not json"));
        assertEquals("Error while parsing response", unparsable.getMessage());
    }

    @Test
    public void playreadyLicenceRequestIsASoapCallToDrmToday() throws Exception {
        DrmTodayConfiguration playready = new DrmTodayConfiguration.Builder(server.url(""), "user", "session", "merchant", Drm.Playready).get();
        licenseAnswer = new TestServer.Answer(200, LICENSE);
        // The PlayReady callback's constructor takes one argument fewer than the Widevine one;
        // everything but the configuration is null or zero here.
        byte[] response = new PlayreadyDrmTodayCallback(playready, null, null, 0, 0, 0, null, null)
                .executeKeyRequest(SdkConsts.PLAYREADY_UUID, new ExoMediaDrm.KeyRequest("<challenge/>".getBytes(), ""));
        assertArrayEquals(LICENSE, response);
        TestServer.Received request = licenseRequest(0);
        // The challenge is posted unchanged as the body of a SOAP call to the RightsManager
        // endpoint, with a text/xml content type and the AcquireLicense action.
        assertTrue(request.uri, request.uri.contains("/license-proxy-headerauth/drmtoday/RightsManager.asmx"));
        assertEquals("text/xml", request.header("Content-Type"));
        assertEquals("http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense", request.header("SOAPAction"));
        assertEquals("<challenge/>", new String(request.body));

    }

    /** A PlayReady object whose first record is not the XML header still yields the header's KID. */
    @Test
    public void playreadyKidIsFoundAfterARecordOfAnotherType() {
        // The KID is 16 ASCII bytes in base64, the form the XML header holds it in.
        String kid = Base64.encodeToString("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
        byte[] xml = ("<WRMHEADER><DATA><KID>" + kid + "</KID></DATA></WRMHEADER>").getBytes(StandardCharsets.UTF_16LE);
        // The size is 6 + 8 + 4 + xml.length: a 4-byte total length and a 2-byte record count,
        // then a type-3 record with a 2-byte length of 4 and four zero bytes, then the 4-byte
        // heading of the type-1 record followed by the UTF-16LE XML. All fields are little-endian.
        ByteBuffer pro = ByteBuffer.allocate(6 + 8 + 4 + xml.length).order(ByteOrder.LITTLE_ENDIAN);
        pro.putInt(pro.capacity()).putShort((short) 2);
        pro.putShort((short) 3).putShort((short) 4).putInt(0);
        pro.putShort((short) 1).putShort((short) xml.length).put(xml);
        // To pass, the parser has to step over the type-3 record by its length, and its result
        // must equal the CENC form of the same KID.
        assertEquals(DrmUtils.cencFromPlayreadyKID(kid), DrmUtils.getKIDFromPlayreadySchemeData(pro.array()));
    }

    @Test
    public void provisioningRequestsCarryTheDeviceData() throws Exception {
        licenseAnswer = new TestServer.Answer(200, "CERT");
        // The provisioning URL already has a query, so the signed data is appended after & as
        // signedRequest.
        ExoMediaDrm.ProvisionRequest provision = new ExoMediaDrm.ProvisionRequest("signed".getBytes(), server.url("/provision?key=1"));

        assertArrayEquals("CERT".getBytes(), widevineCallback().executeProvisionRequest(SdkConsts.WIDEVINE_UUID, provision));
        assertEquals("/provision?key=1&signedRequest=signed", licenseRequest(0).uri);
        // The request carries its data in the URL and sends an empty body.
        assertEquals(0, licenseRequest(0).body.length);

        // A 500 from the provisioning server has to surface as ERROR_PROVISIONING_FAILED.
        licenseAnswer = new TestServer.Answer(500, "");
        try {
            widevineCallback().executeProvisionRequest(SdkConsts.WIDEVINE_UUID, provision);
            fail();
        } catch (DrmTodayException e) {
            assertEquals(DrmTodayException.ERROR_PROVISIONING_FAILED, e.getErrorCode());
        }
    }

    /** A provisioning run whose request cannot be obtained leaves no later run waiting forever. */
    @Test
    public void provisioningStartsAgainAfterTheRequestCouldNotBeObtained() throws Exception {
        // Answers both kinds of request locally without the server, so only the provisioning flow
        // is under test.
        MediaDrmCallback certificate = new MediaDrmCallback() {
            @Override public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) { return "CERT".getBytes(); }
            @Override public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) { return LICENSE; }
        };
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        ProvisioningManager.ProvisionedCallback provisioned = new ProvisioningManager.ProvisionedCallback() {
            @Override public void onSuccess(Object data) { result.add(data); }
            @Override public void onError(ProvisioningManager.ProvisionException e) { result.add(e); }
        };
        BranovexMediaDrm released = BranovexMediaDrm.newInstance(SdkConsts.WIDEVINE_UUID);
        // A released MediaDrm cannot give a provisioning request, so sendProvisionRequest is
        // expected to throw IllegalStateException.
        released.release();
        try {
            ProvisioningManager.sendProvisionRequest(SdkConsts.WIDEVINE_UUID, released, certificate, provisioned);
            fail();
        } catch (IllegalStateException expected) {
        }

        BranovexMediaDrm mediaDrm = BranovexMediaDrm.newInstance(SdkConsts.WIDEVINE_UUID);
        // The second run, with a new MediaDrm, must start and report true, then deliver the
        // certificate through the callback, even though the first run failed.
        assertTrue(ProvisioningManager.sendProvisionRequest(SdkConsts.WIDEVINE_UUID, mediaDrm, certificate, provisioned));
        assertArrayEquals("CERT".getBytes(), (byte[]) await(result));
        mediaDrm.release();
    }

    @Test
    public void sharedPreferencesKeyStoreKeepsKeysAcrossInstances() {
        // Both stores use the same preferences name, so a new instance reads what an earlier one
        // wrote.
        KeyStore store = new SharedPreferencesKeyStore(context, "test.keys");
        store.add("a", new DrmKeyStorage(new byte[]{1, 2, 3}, 5, 6, 7, 8, (byte) 1));
        store.add("b", new DrmKeyStorage(new byte[]{4}, 0, 0, 0, 0, (byte) 0));

        KeyStore reopened = new SharedPreferencesKeyStore(context, "test.keys");
        // The second number passed to DrmKeyStorage comes back as keyValidUntilMs.
        DrmKeyStorage a = reopened.get("a");
        assertArrayEquals(new byte[]{1, 2, 3}, a.keySetId);
        assertEquals(6, a.keyValidUntilMs);
        assertEquals(2, reopened.getLicenseKeysCount());
        // delete returns true for an existing key, and a new instance no longer sees it.
        assertTrue(reopened.delete("a"));
        assertNull(new SharedPreferencesKeyStore(context, "test.keys").get("a"));
        // deleteAll returns the entries it removed; only b is left, so the size is one.
        assertEquals(1, reopened.deleteAll().size());
        assertEquals(0, new SharedPreferencesKeyStore(context, "test.keys").getLicenseKeysCount());
    }
}
