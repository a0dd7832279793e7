/*
 * Robolectric tests that put a recording stub in place of the AmLogic surface service and check
 * how the native decoder and the AmlPlugin player drive it. Each stub method appends a short
 * string to a shared list, so the tests can assert on which service calls were made and in what
 * order. One test drives AmlNativeDecoder directly. The others start the SDK with AmlPlugin and
 * send RTP datagrams built by IPTVPluginTest helpers, then check the tracks, the fatal error path
 * and the surface. bindRecordingService must run before anything binds, and the main looper is
 * idled by hand because binding and listener events are delivered on it.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.SharedMemory;
import android.view.Surface;

import com.branovex.android.amlservice.ISurfaceService;
import com.branovex.android.cas.CasConfiguration;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.cas.UnsupportedCasException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AmlNativeDecoderTest {

    /**
     * The decoder binds the AmLogic service and drives it through the binder interface: open on the
     * PIDs and formats of the tracks, then inject the stream; the first buffer counts as the first
     * frame.
     */
    @Test
    public void opensServiceOnTrackPidsAndInjectsStream() throws Exception {
        // The whole list is compared at the end, so any extra, missing or reordered service call
        // fails the test.
        List<String> calls = new ArrayList<>();
        Application app = bindRecordingService(calls);
        // A one-element array lets the anonymous listener count onRenderedFirstFrame events.
        int[] firstFrames = new int[1];
        IptvAnalyticsListener.EventDispatcher dispatcher = new IptvAnalyticsListener.EventDispatcher();
        // The listener runs on the main looper's handler, so the count only changes when that
        // looper is idled, which happens after playerClose.
        dispatcher.addListener(new Handler(Looper.getMainLooper()), new IptvAnalyticsListener() {
            @Override public void onRenderedFirstFrame() { firstFrames[0]++; }
        });

        AmlNativeDecoder decoder = new AmlNativeDecoder(app, dispatcher);
        // Idling delivers the service connection that the decoder's bind queued on the main
        // looper; without it the configure and ingest calls would have no service to reach.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The part of the id after the slash is what the recorded open call shows as the video
        // PID: 256 here, and 257 for the audio below.
        decoder.configureVideo(Format.createSampleFormat("1/256", "video/avc", null, Format.NO_VALUE, null));
        decoder.configureAudio(Format.createSampleFormat("1/257", "audio/mp4a-latm", null, Format.NO_VALUE, null));
        // The put leaves the position at 188, but ingestVideo takes an explicit offset 0 and
        // length 188, and the recorded call shows that all 188 bytes were injected.
        ByteBuffer buffer = ByteBuffer.allocate(188);
        buffer.put(new byte[188]);
        decoder.ingestVideo(buffer, 0, 188);
        // The stub writes 90_000 into the out array, so this checks that the decoder returns
        // element 0 of the value read back through the proxy.
        long pts = decoder.getVideoPts();
        // Closing must stop injection before it closes the service, as the expected list states.
        decoder.playerClose();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The stub records only the first four open arguments, so the last two values passed to
        // open are not checked.
        assertEquals(List.of("open 2 256 2 257", "resumeInject", "injectVideoBuffer 188", "stopInject", "close"), calls);
        assertEquals(90_000, pts);
        // One ingested buffer must produce exactly one first-frame event.
        assertEquals(1, firstFrames[0]);
    }

    /**
     * With AmlPlugin registered, a content type 4 config on a loopback RTP URL lists the
     * tracks with the picture size of the video's SPS, the sample rate and channels of the audio's
     * ADTS header and the languages of the PMT, and the AmLogic service is opened on their PIDs and
     * injected with their TS packets.
     */
    @Test
    public void playsTransportStreamThroughAmlService() throws Throwable {
        // A copy-on-write list, because sendUntil's condition iterates it on the test thread while
        // the player may add calls from its own threads.
        List<String> calls = new CopyOnWriteArrayList<>();
        // The returned application is not needed: startSdk uses the same RuntimeEnvironment
        // application, so the registered binding applies there.
        bindRecordingService(calls);
        // 2 << 20 is 2,097,152 and 512 << 10 is 524,288.
        Application app = IPTVPluginTest.startSdk(new AmlPlugin(false, false, 2 << 20, 512 << 10));
        int port = IPTVPluginTest.freePort();
        PlayerController pc = new PlayerController(app);
        // The loopback URL on the probed port is where sendUntil's datagrams arrive.
        pc.open(new PlayerConfig.Builder("rtp://127.0.0.1:" + port).contentType(4).get());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // PMT: H.264 (English) on 0x100, AAC (German) on 0x101; a 1280x720 SPS, a 48 kHz stereo ADTS header.
        IPTVPluginTest.sendUntil(port, IPTVPluginTest.datagram(
                "0002b0230001c10000e100f000" + "1be100f0060a04656e6700" + "0fe101f0060a0464657500" + "00000000",
                "000001e00000800000" + "000000016742001ef402802dc8000001", "000001c00000800000" + "fff14c80"),
                () -> calls.contains("injectVideoBuffer 188") && calls.contains("injectAudioBuffer 188"));
        // The list is the failure message, so a failing run shows which calls were recorded.
        assertTrue(calls.toString(), calls.contains("open 2 256 2 257"));
        VideoTrackQuality quality = pc.getVideoTracks().get(0).getQualities().get(0);
        assertEquals(List.of(1280, 720), List.of(quality.getWidth(), quality.getHeight()));
        AudioTrack audio = pc.getAudioTracks().get(0);
        // The values are compared as boxed objects, so the sampling rate must equal the Float
        // 48000f and the channel count the Integer 2.
        assertEquals(List.of("deu", 48000f, 2), List.of(audio.getLanguage(), audio.getAudioSamplingRate(), audio.getAudioChannels()));
        // Destroying and then idling runs the teardown posted to the main looper before the next
        // test starts.
        pc.destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A CAS system that cannot be set up ends the open with a fatal error that names the CAS failure. */
    @Test
    public void unsupportedCasSystemEndsTheOpenWithAFatalError() throws Throwable {
        // The stub is bound, but its calls are never examined in this test.
        bindRecordingService(new CopyOnWriteArrayList<>());
        Application app = IPTVPluginTest.startSdk(new AmlPlugin(false, false, 2 << 20, 512 << 10));
        List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();
        PlayerController pc = new PlayerController(app);
        // The listener is added before open so that an error raised during the open is not missed.
        pc.addPlayerListener(new AbstractPlayerListener() {
            @Override public void onFatalErrorOccurred(BranovexPlayerException error) { errors.add(error); }
        });
        // These CAS values describe a system the plugin cannot set up, which drives the open onto
        // the fatal error path.
        pc.open(new PlayerConfig.Builder("rtp://127.0.0.1:" + IPTVPluginTest.freePort()).contentType(4)
                .casConfiguration(new CasConfiguration(-1, null, null, null, null, 0, 0)).get());
        // This polls up to 500 times, about 10 ms apart, so roughly 5 s in all, idling the main
        // looper each time because the error is delivered there; it stops at the first error.
        for (int i = 0; i < 500 && errors.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, errors.size());
        assertEquals(BranovexPlayerException.TYPE_PLAYBACK_ERROR, errors.get(0).getType());
        Throwable cause = errors.get(0).getCause();
        // The UnsupportedCasException sits two levels down: it is the cause of the reported
        // error's cause.
        assertTrue(String.valueOf(cause), cause != null && cause.getCause() instanceof UnsupportedCasException);
        pc.destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The surface of the app's view outlives the player: closing the player leaves it valid for the
     * next one.
     */
    @Test
    public void closingPlayerKeepsAppSurface() throws Throwable {
        List<String> calls = new CopyOnWriteArrayList<>();
        bindRecordingService(calls);
        Application app = IPTVPluginTest.startSdk(new AmlPlugin(false, false, 2 << 20, 512 << 10));
        int port = IPTVPluginTest.freePort();
        // The surface belongs to the test, not the player, which is why its validity is checked
        // after destroy.
        Surface surface = new Surface(new SurfaceTexture(0));
        PlayerController pc = new PlayerController(app);
        // The surface is set before open so that the player uses the app's surface from the start.
        pc.setSurface(surface);
        pc.open(new PlayerConfig.Builder("rtp://127.0.0.1:" + port).contentType(4).get());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        IPTVPluginTest.sendUntil(port, IPTVPluginTest.datagram(
                "0002b0230001c10000e100f000" + "1be100f0060a04656e6700" + "0fe101f0060a0464657500" + "00000000",
                "000001e00000800000" + "000000016742001ef402802dc8000001", "000001c00000800000" + "fff14c80"),
                () -> calls.contains("injectVideoBuffer 188"));
        pc.destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A recorded close shows the service really was shut down; the surface must still be valid
        // afterwards, meaning the player did not release a surface it does not own.
        assertTrue(calls.contains("close"));
        assertTrue(surface.isValid());
    }

    /**
     * Binds a recording AmLogic service, which hides its local interface, so the decoder talks to it
     * through the parcelling proxy.
     */
    private static Application bindRecordingService(List<String> calls) {
        ISurfaceService.Stub service = new ISurfaceService.Stub() {
            // Returning null here means no local interface is found, so every call is parcelled
            // and unparcelled as it would be across processes.
            @Override public IInterface queryLocalInterface(String descriptor) { return null; }
            // Only the first four of the six arguments are recorded; sf and sp are ignored.
            @Override public void open(int vf, int vp, int af, int ap, int sf, int sp) { calls.add("open " + vf + " " + vp + " " + af + " " + ap); }
            @Override public void close() { calls.add("close"); }
            @Override public void setInjectAudio(int pid, int fmt) { calls.add("setInjectAudio " + pid); }
            @Override public void resumeInject() { calls.add("resumeInject"); }
            @Override public void pauseInject() { calls.add("pauseInject"); }
            @Override public void stopInject() { calls.add("stopInject"); }
            @Override public void setSurface(Surface surface) { }
            @Override public void setVideoSharedMemory(SharedMemory m) { }
            @Override public void setAudioSharedMemory(SharedMemory m) { }
            @Override public void signalVideoBufferReady(int r, int o, int l) { }
            @Override public void signalAudioBufferReady(int r, int o, int l) { }
            @Override public void injectVideoBuffer(byte[] data) { calls.add("injectVideoBuffer " + data.length); }
            @Override public void injectAudioBuffer(byte[] data) { calls.add("injectAudioBuffer " + data.length); }
            // This fills the caller's out array with a fixed value; getAudioPts leaves it
            // untouched.
            @Override public void getVideoPts(long[] pts) { pts[0] = 90_000; }
            @Override public void getAudioPts(long[] pts) { }
        };
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.branovex.android.amlservice",
                "com.branovex.android.amlservice.RemoteService");
        // After this, a bindService for an intent with this component connects the caller to this
        // stub's binder.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, service);
        return app;
    }
}
