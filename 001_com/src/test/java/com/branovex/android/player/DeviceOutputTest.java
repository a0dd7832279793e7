/*
 * Robolectric tests, run with a paused main looper, that feed device events into a
 * PlayerController and check its reaction: an HDMI unplug broadcast, an external presentation
 * display, audio focus changes and the decoder list. Each test builds its controller through open,
 * which also attaches a listener that records every error as "severity,type message". tearDown
 * releases that controller and restores the static secondary-display setting that one test
 * changes. The focus test reads the audio sink's volume by reaching into the controller's
 * renderers through reflection.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Display;

import com.branovex.android.Playback;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodecList;

/** What the device around the player does to it: HDMI, secondary displays, audio focus, decoders. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceOutputTest {
    private Context context;
    private TestServer server;
    private PlayerController pc;
    /**
     * Filled by the listener that open adds, with one "severity,type message" string per error. A
     * copy-on-write list lets the test read it while the player adds to it.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Captures the static PlayerSDK.SECONDARY_DISPLAY at construction, so tearDown can put it back
     * after refusedSecondaryDisplayIsFatal changes it.
     */
    private final int secondaryDisplay = PlayerSDK.SECONDARY_DISPLAY;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        LiveTest.addDecoders();
        server = new TestServer(r -> new TestServer.Answer(200, TrickplayTest.MPD));
    }

    @After
    public void tearDown() throws Exception {
        PlayerSDK.SECONDARY_DISPLAY = secondaryDisplay;
        pc.release();
        server.close();
    }

    /**
     * Creates a new controller on each call. Every test must call open, because tearDown releases
     * pc unconditionally.
     */
    private void open(PlayerConfig.Builder config) {
        pc = new PlayerController(context);
        pc.addPlayerListener(new AbstractPlayerListener() {
            @Override public void onError(BranovexPlayerException e) {
                errors.add(e.getSeverity() + "," + e.getType() + " " + e.getMessage());
            }
        });
        pc.open(config.get());
    }

    private void hdmi(int state) throws Exception {
        // The plug state extra is 1 for plugged and 0 for unplugged. The 100 ms run lets the
        // paused main looper deliver the broadcast to registered receivers.
        context.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state));
        LiveTest.runFor(100);
    }

    @Test
    public void hdmiUnplugPauses() throws Exception {
        open(new PlayerConfig.Builder(server.url("/vod.mpd")).pauseOnHdmiDisconnected(true));
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        hdmi(1);
        // Plugging in does not pause playback; only the change to unplugged below does, because
        // pauseOnHdmiDisconnected is set.
        assertEquals(PlayerController.State.Playing, pc.getPlayerState());
        hdmi(0);
        LiveTest.runUntil(pc, PlayerController.State.Pausing);
    }

    @Test
    public void refusedSecondaryDisplayIsFatal() throws Exception {
        // An external display flagged for presentation, together with SECONDARY_DISPLAY set to 1,
        // makes opening fail with one error of severity 2 and type 17.
        int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
        shadowOf(context.getSystemService(DisplayManager.class).getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        PlayerSDK.SECONDARY_DISPLAY = 1;
        open(new PlayerConfig.Builder(server.url("/vod.mpd")));
        Playback.runUntil(() -> !errors.isEmpty());
        assertEquals(List.of("2,17 Secondary display not permitted"), errors);
    }

    @Test
    public void audioFocusLossPausesGainResumesDuckLowersVolume() throws Exception {
        open(new PlayerConfig.Builder(server.url("/vod.mpd")));
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(context.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        LiveTest.runUntil(pc, PlayerController.State.Pausing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        DefaultAudioSink sink = audioSink();
        // Ducking does not pause playback; it only lowers the sink's volume, which is polled until
        // it equals 0.2.
        Playback.runUntil(() -> sink.getVolume() == 0.2f);
    }

    private DefaultAudioSink audioSink() throws Exception {
        // The renderer containers are private to PlayerController, so they are read by reflection.
        // The first container that holds a MediaCodecAudioRenderer supplies the sink.
        Field containers = PlayerController.class.getDeclaredField("trackRendererContainers");
        containers.setAccessible(true);
        for (TrackRendererPlugin.TrackRendererContainer c : (List<TrackRendererPlugin.TrackRendererContainer>) containers.get(pc)) {
            if (c.renderer instanceof MediaCodecAudioRenderer) {
                return ((MediaCodecAudioRenderer) c.renderer).getAudioSink();
            }
        }
        throw new AssertionError("no audio renderer");
    }

    @Test
    public void tunnelingIsReportedAndPreferredVideoCodecIsPicked() throws Exception {
        // A second H.264 decoder that lists no profiles: it cannot take the stream, test.avc could.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.base")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[0]).build()).build());
        // ExoPlayer caches decoder lookups, so the cache is cleared for the added codec to be
        // seen.
        MediaCodecUtil.clearDecoderInfoCache();
        open(new PlayerConfig.Builder(server.url("/vod.mpd")).enableTunneling(true).videoCodec("test.avc.base"));
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        // The preferred decoder alone is asked, so the video track has no codec; none can tunnel.
        assertEquals(List.of("1,27 Reason [16] [No codec]", "1,40 REASON_NO_VIDEO_CODEC"), errors);
    }
}
