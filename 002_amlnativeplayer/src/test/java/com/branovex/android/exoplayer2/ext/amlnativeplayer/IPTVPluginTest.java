package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class IPTVPluginTest {

    /**
     * With IPTVPlugin registered, a content type 4 config on a loopback RTP URL plays the
     * MPEG-TS sent to that port in RTP packets, and the controller lists the tracks of its PMT.
     */
    @Test
    public void playsTransportStreamSentToRtpPort() throws Throwable {
        Application app = startSdk(new IPTVPlugin());
        int port = freePort();
        List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();
        PlayerController pc = new PlayerController(app);
        pc.addPlayerListener(new AbstractPlayerListener() {
            @Override public void onFatalErrorOccurred(BranovexPlayerException error) { errors.add(error); }
        });
        AtomicLong bytes = new AtomicLong();
        pc.getComponent(IPTVComponent.class).setTransferListener(new TransferListener<DataSource>() {
            @Override public void onTransferInitializing(DataSource s, DataSpec d, boolean n) { }
            @Override public void onTransferStart(DataSource s, DataSpec d, boolean n) { }
            @Override public void onBytesTransferred(DataSource s, DataSpec d, boolean n, int count) { bytes.addAndGet(count); }
            @Override public void onTransferEnd(DataSource s, DataSpec d, boolean n) { }
        });
        pc.open(new PlayerConfig.Builder("rtp://127.0.0.1:" + port).contentType(4).get());

        // PMT on 0x1000 with H.264 on 0x100 and AAC (English) on 0x101, then a PES of each.
        sendUntil(port, datagram("0002b01d0001c10000e100f000" + "1be100f000" + "0fe101f0060a04656e6700" + "00000000",
                "000001e00000800000", "000001c00000800000"),
                () -> pc.getPlayerState() == PlayerController.State.Playing || !errors.isEmpty());
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals(1, pc.getVideoTracks().size());
        assertEquals(1, pc.getAudioTracks().size());
        assertEquals("eng", pc.getAudioTracks().get(0).getLanguage());
        assertTrue("no bytes were reported to the transfer listener", bytes.get() >= 4 * 188);
        pc.destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the SDK behind the licence check with the plugin registered, on a device with an H.264
     * (up to 1920x1080) and an AAC (48 kHz stereo) decoder.
     */
    static Application startSdk(Plugin plugin) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        MediaFormat avc = MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48000, 2)).build()).build());
        // Tests start behind the licence check; no connectivity check leaves this machine.
        CLLibraryLoader.ENABLED = false;
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(app, "127.0.0.1", 9, 100);
        PlayerSDK.register(plugin);
        PlayerSDK.init(app, "test");
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
            } catch (Throwable t) {
                throw new AssertionError(t);
            }
        });
        waiter.start();
        while (waiter.isAlive()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            waiter.join(10);
        }
        return app;
    }

    static int freePort() throws IOException {
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /** Sends the datagram to the loopback port every 10 ms, running the main looper and clock on, until done (at most 10 s). */
    static void sendUntil(int port, byte[] datagram, BooleanSupplier done) throws Exception {
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            long deadline = System.currentTimeMillis() + 10_000;
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("not done in 10 s");
                }
                sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * An RTP header (version 2, MPEG-TS payload type 33), then PAT -> PMT on 0x1000, the PMT section,
     * and a packet starting a PES on 0x100 (a key frame: an adaptation field with the random access
     * indicator) and on 0x101 (hex bytes).
     */
    static byte[] datagram(String pmt, String videoPes, String audioPes) {
        byte[] datagram = new byte[12 + 4 * 188];
        datagram[0] = (byte) 0x80;
        datagram[1] = 33;
        packet(datagram, 0, 0x0000, "0000b00d0001c10000" + "0001f000" + "00000000");
        packet(datagram, 1, 0x1000, pmt);
        packet(datagram, 2, 0x0100, "0140" + videoPes);
        datagram[12 + 2 * 188 + 3] = 0x30;
        packet(datagram, 3, 0x0101, audioPes);
        return datagram;
    }

    /** The index-th TS packet after the RTP header: starts a payload unit with the hex bytes, padded with 0xff. */
    private static void packet(byte[] datagram, int index, int pid, String hex) {
        int at = 12 + 188 * index;
        Arrays.fill(datagram, at, at + 188, (byte) 0xff);
        datagram[at] = 0x47;
        datagram[at + 1] = (byte) (0x40 | pid >> 8);
        datagram[at + 2] = (byte) pid;
        datagram[at + 3] = 0x10;
        for (int i = 0; i < hex.length() / 2; i++) {
            datagram[at + 4 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }
}
