package com.branovex.android.player;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import com.branovex.android.SdkConsts;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.MemoryKeyStore;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@org.robolectric.annotation.Config(shadows = ShadowDeviceMediaCrypto.class)
public class DrmLicenseTest {
    private HttpServer server;
    private String base;
    private final BlockingQueue<String> licenseRequests = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestSdk.init();
        UUID kid = UUID.fromString("10000000-1000-1000-1000-100000000000");
        byte[] wv = DrmUtils.generateWidvineCencHeader(kid, null, "merchant", "");
        String pssh = Base64.encodeToString(PsshAtomUtil.buildPsshAtom(SdkConsts.WIDEVINE_UUID, wv), Base64.NO_WRAP);
        String mpd = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\" mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\">"
                + "<Period><AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
                + "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"" + kid + "\"/>"
                + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>" + pssh + "</cenc:pssh></ContentProtection>"
                + "<Representation id=\"v\" bandwidth=\"100000\" codecs=\"avc1.42c01e\" width=\"320\" height=\"240\">"
                + "<SegmentTemplate media=\"s$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/></Representation>"
                + "</AdaptationSet></Period></MPD>";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body;
            if (ex.getRequestURI().getPath().endsWith(".mpd")) {
                body = mpd.getBytes(StandardCharsets.UTF_8);
            } else {
                licenseRequests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("dt-custom-data"));
                body = ("{\"license\":\"" + Base64.encodeToString("LICENSE".getBytes(), Base64.NO_WRAP) + "\"}").getBytes();
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void offlineLicenseIsFetchedAndStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DrmTodayConfiguration config = new DrmTodayConfiguration.Builder(base, "user", "session", "merchant", "asset", Drm.Widevine)
                .offlineId("offline-1").get();
        MemoryKeyStore keyStore = new MemoryKeyStore();
        com.branovex.android.PlayerSDK.DEFAULT_KEY_STORE = keyStore;
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        new DrmLicenseLoader.Builder(context, base + "/a.mpd", config, new DrmLicenseLoader.Callback() {
            @Override public void onLicenseLoaded() { result.add("loaded"); }
            @Override public void onLicenseRemoved() { }
            @Override public void onError(BranovexPlayerException e) { result.add(e); }
        }).get().load();
        Object r = result.poll(20, TimeUnit.SECONDS);
        if (r instanceof Throwable) ((Throwable) r).printStackTrace();
        assertEquals("loaded", r);
        String req = licenseRequests.poll(1, TimeUnit.SECONDS);
        assertNotNull(req);
        assertTrue(req, req.contains("license-proxy-widevine/cenc/"));
        assertNotNull(keyStore.get("offline-1"));
    }
}
