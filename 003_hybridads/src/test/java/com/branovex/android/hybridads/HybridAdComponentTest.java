/*
 * Checks, under Robolectric, how the hybrid ad parts reach the tuner HAL's player service. Each
 * test builds an in-process IPlayerService stub that records the calls it gets as strings, drives
 * the code under test, then compares the whole list with the calls expected, in order. The first
 * test goes from component setup to renderer creation, and the second drives one audio renderer
 * directly through a stop and restart.
 */
package com.branovex.android.hybridads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.IInterface;
import android.os.Looper;
import android.os.SharedMemory;
import android.view.Surface;
import android.widget.FrameLayout;

import com.branovex.android.hybridads.ui.HybridAdView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.tunerhal.aidl.IPlayerService;
import com.branovex.android.tunerhal.aidl.ServiceParameters;
import com.branovex.android.tunerhal.aidl.dvb.ByteArray;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HybridAdComponentTest {

    /**
     * The component hands the tuner HAL's ad player to the renderer plugin: without it the ad
     * player plugin builds no renderers, with it the ad renderers talk to the service through the
     * binder proxy, and toggling the ad surface tells the visibility listener.
     */
    @Test
    public void adPlayerInfoJoinsRenderersToTunerHalService() throws Exception {
        // Filled by the stub in call order; the assertions compare whole lists, so an extra,
        // missing or reordered call fails the test.
        List<String> calls = new ArrayList<>();
        IPlayerService.Stub service = new IPlayerService.Stub() {
            // Returning null keeps Stub.asInterface from handing back the stub itself, so the code
            // under test gets the generated proxy and each call passes through transact and
            // onTransact.
            @Override public IInterface queryLocalInterface(String descriptor) { return null; }
            @Override public void setVideoSharedMemory(int instance, SharedMemory m) { calls.add("video memory " + instance); }
            @Override public void setAudioSharedMemory(int instance, SharedMemory m) { calls.add("audio memory " + instance); }
            @Override public void configureAdVideo(int instance, Surface s, String mime, int w, int h, List<ByteArray> csd, float fps, int rot, int ct, int cr, int cs, ByteArray hdr, int mw, int mh, int mis) { }
            @Override public void configureAdAudio(int instance, Surface s, String mime, int rate, int channels, List<ByteArray> csd, int mis) { }
            @Override public void signalAdVideoBufferReady(int instance, int r, int o, int l, long t) { }
            @Override public void signalAdAudioBufferReady(int instance, int r, int o, int l, long t) { }
            @Override public void closeAdPlayer(int instance) { }
            @Override public long getPosition(int instance, int contentType) {
                // Only the ad content type yields 1234 and any other gives -1, so the assertion
                // below also checks that the constant arrives intact through the proxy.
                return contentType == ServiceParameters.CONTENT_TYPE_AD ? 1234 : -1;
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        HybridAdTrackRendererPlugin rendererPlugin = new HybridAdTrackRendererPlugin();
        HybridAdPlayerPlugin playerPlugin = new HybridAdPlayerPlugin(rendererPlugin);
        HybridAdComponent component = new HybridAdComponent(playerPlugin, rendererPlugin);
        PlayerController controller = new PlayerController(context);

        // Before any ad player info is set, asking for renderers must fail.
        assertThrows(BranovexPlayerException.class, () -> playerPlugin.createRendererContainers(controller, null));

        List<Boolean> visibility = new ArrayList<>();
        // Instance 3 is the value the shared memory calls must carry, as the expected strings
        // show.
        component.setAdPlayerInfo(IPlayerService.Stub.asInterface(service), 3, 90_000, 900_000);
        component.setContext(context, new FrameLayout(context), visibility::add);
        List<TrackRendererPlugin.TrackRendererContainer> containers = playerPlugin.createRendererContainers(controller, null);
        component.toggleToAdSurface(true);
        // Runs the tasks queued on the main looper, so anything the toggle posted there, such as
        // the visibility report, happens before the assertions.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Exactly two renderers, video first and audio second.
        assertEquals(2, containers.size());
        assertTrue(containers.get(0).renderer instanceof AdNativeVideoRenderer);
        assertTrue(containers.get(1).renderer instanceof AdNativeAudioRenderer);
        // Creating the renderers gave the service its video and then its audio shared memory, both
        // for instance 3; the configure and signal methods record nothing in this stub.
        assertEquals(List.of("video memory 3", "audio memory 3"), calls);
        assertEquals(1234, IPlayerService.Stub.asInterface(service).getPosition(3, ServiceParameters.CONTENT_TYPE_AD));
        // One report, true, for the single toggle to the ad surface.
        assertEquals(List.of(true), visibility);
    }

    /**
     * Pausing an ad stops its renderers and resuming starts them again: the samples read after the
     * resume still go to the service through the shared memory it was given.
     */
    @Test
    public void adAudioReachesServiceAfterPauseAndResume() throws Exception {
        List<String> calls = new ArrayList<>();
        // With no queryLocalInterface override and no asInterface call, the renderer gets the stub
        // itself and calls reach it directly; only audio buffer signals are recorded.
        IPlayerService.Stub service = new IPlayerService.Stub() {
            @Override public void setVideoSharedMemory(int instance, SharedMemory m) { }
            @Override public void setAudioSharedMemory(int instance, SharedMemory m) { }
            @Override public void configureAdVideo(int instance, Surface s, String mime, int w, int h, List<ByteArray> csd, float fps, int rot, int ct, int cr, int cs, ByteArray hdr, int mw, int mh, int mis) { }
            @Override public void configureAdAudio(int instance, Surface s, String mime, int rate, int channels, List<ByteArray> csd, int mis) { }
            @Override public void signalAdVideoBufferReady(int instance, int r, int o, int l, long t) { }
            @Override public void signalAdAudioBufferReady(int instance, int r, int o, int l, long t) { calls.add("audio buffer"); }
            @Override public void closeAdPlayer(int instance) { }
            @Override public long getPosition(int instance, int contentType) { return 0; }
        };
        Context context = RuntimeEnvironment.getApplication();
        AdNativeAudioRenderer renderer = new AdNativeAudioRenderer(null, service, true, 1024, null, null, null, 3, 0, 0,
                new HybridAdView(context, new FrameLayout(context)));
        Format format = Format.createAudioSampleFormat(null, MimeTypes.AUDIO_AAC, null, Format.NO_VALUE,
                Format.NO_VALUE, 2, 48000, null, null, 0, null);
        renderer.enable(RendererConfiguration.DEFAULT, new Format[] {format}, new SampleStream() {
            @Override public boolean isReady() { return true; }
            @Override public void maybeThrowError() { }
            // When a format is required the stream hands over the AAC format; otherwise, unless
            // the buffer asks only for flags, it writes four zero bytes and reports a read buffer,
            // so each render call has a sample to pass on.
            @Override public int readData(FormatHolder holder, DecoderInputBuffer buffer, boolean formatRequired) {
                if (formatRequired) {
                    holder.format = format;
                    return C.RESULT_FORMAT_READ;
                }
                if (buffer.isFlagsOnly()) {
                    return C.RESULT_NOTHING_READ;
                }
                // Makes room before the put, which would fail on a buffer with no or too little
                // data space.
                buffer.ensureSpaceForWrite(4);
                buffer.data.put(new byte[4]);
                return C.RESULT_BUFFER_READ;
            }
            @Override public int skipData(long positionUs) { return 0; }
        }, 0, false, 0);

        // One render before and one after a stop and restart.
        renderer.start();
        renderer.render(0, 0);
        renderer.stop();
        renderer.start();
        renderer.render(0, 0);

        // Exactly two audio buffer signals, one per render call, so the restart sends samples
        // again.
        assertEquals(List.of("audio buffer", "audio buffer"), calls);
    }
}
