package com.google.android.exoplayer2.source.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.cas.CasSession;
import com.google.android.exoplayer2.cas.FrameworkMediaCas;
import com.google.android.exoplayer2.cas.HttpMediaCasCallback;
import com.google.android.exoplayer2.cas.WvCasSessionManager;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class IptvMediaSourceTest {

    /** A source on a loopback UDP port reads the TS sent to it and gets its tracks from the PMT. */
    @Test
    public void readsTracksOfTransportStreamSentToUdpPort() throws Exception {
        int port = freePort();
        // An AtomicLong, so the anonymous listener can add to it; a local long could not be
        // assigned from inside it.
        AtomicLong bytes = new AtomicLong();
        TransferListener<DataSource> listener = new TransferListener<DataSource>() {
            @Override public void onTransferInitializing(DataSource s, DataSpec d, boolean n) { }
            @Override public void onTransferStart(DataSource s, DataSpec d, boolean n) { }
            @Override public void onBytesTransferred(DataSource s, DataSpec d, boolean n, int count) {
                bytes.addAndGet(count);
            }
            @Override public void onTransferEnd(DataSource s, DataSpec d, boolean n) { }
        };
        IptvMediaSource source = new IptvMediaSource.Factory(new IptvDataSourceFactory(
                RuntimeEnvironment.getApplication(), "test", listener, null, 100, 1480, 65536, 5000))
                .createMediaSource(Uri.parse("udp://127.0.0.1:" + port));
        // The PAT maps program 1 to PMT PID 0x1000. The PMT sets PCR PID 0x100 and has no program
        // info. It lists stream type 0x1b on PID 0x100, then stream type 0x0f on PID 0x101, whose
        // six bytes of ES info hold descriptor 0x0a (ISO 639 language) with "eng". The last packet
        // starts a PES packet on PID 0x100 with stream id 0xe0 and an empty PES header.
        byte[] datagram = concat(
                packet(0x0000, section(0x00, 0x00, 0x01, 0xc1, 0x00, 0x00, 0x00, 0x01, 0xf0, 0x00)),
                packet(0x1000, section(0x02, 0x00, 0x01, 0xc1, 0x00, 0x00, 0xe1, 0x00, 0xf0, 0x00,
                        0x1b, 0xe1, 0x00, 0xf0, 0x00,
                        0x0f, 0xe1, 0x01, 0xf0, 0x06, 0x0a, 0x04, 'e', 'n', 'g', 0x00)),
                packet(0x0100, new byte[] {0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x80, 0, 0}));
        MediaPeriod period = prepare(source, port, datagram);
        TrackGroupArray groups = period.getTrackGroups();
        assertEquals(2, groups.length);
        Format video = groups.get(0).getFormat(0);
        Format audio = groups.get(1).getFormat(0);
        assertEquals("video/avc", video.sampleMimeType);
        // A format id is the program number and the PID: program 1 and PID 0x100, which is 256.
        assertEquals("1/256", video.id);
        assertEquals("audio/mp4a-latm", audio.sampleMimeType);
        assertEquals("eng", audio.language);
        // One datagram carries three 188-byte packets, so one counted datagram is enough to pass.
        assertTrue("no bytes were reported to the transfer listener", bytes.get() >= 3 * 188);
        source.releasePeriod(period);
        source.releaseSource((s, timeline) -> { });
    }

    /** The CAS session that a track of a scrambled program gets with its format goes back to the manager with the period. */
    @Test
    public void casSessionOfAScrambledTrackIsReleasedWithThePeriod() throws Exception {
        int port = freePort();
        List<String> calls = new ArrayList<>();
        // The subclass records the order of session calls. It is given the same CA system id,
        // 0x4ad4, as the CA descriptor in the PMT below.
        WvCasSessionManager<Object> manager = new WvCasSessionManager<Object>(0x4ad4, FrameworkMediaCas.newInstance(0x4ad4),
                new HttpMediaCasCallback("", null), "", null, 0, 1, 0, 0) {
            @Override public synchronized CasSession<Object> acquireSession() { calls.add("acquire"); return super.acquireSession(); }
            @Override public synchronized void releaseSession(CasSession<?> session) { calls.add("release"); super.releaseSession(session); }
        };
        IptvMediaSource source = new IptvMediaSource.Factory(new IptvDataSourceFactory(
                RuntimeEnvironment.getApplication(), "test", null, null, 100, 1480, 65536, 5000))
                .setCasSessionManager(manager)
                .createMediaSource(Uri.parse("udp://127.0.0.1:" + port));
        // The PMT's program info holds a CA descriptor (Widevine CAS, ECM PID 0x102, private data aa bb).
        MediaPeriod period = prepare(source, port, concat(
                packet(0x0000, section(0x00, 0x00, 0x01, 0xc1, 0x00, 0x00, 0x00, 0x01, 0xf0, 0x00)),
                packet(0x1000, section(0x02, 0x00, 0x01, 0xc1, 0x00, 0x00, 0xe1, 0x00, 0xf0, 0x08,
                        0x09, 0x06, 0x4a, 0xd4, 0xe1, 0x02, 0xaa, 0xbb,
                        0x1b, 0xe1, 0x00, 0xf0, 0x00)),
                packet(0x0100, new byte[] {0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x80, 0, 0})));
        // This PMT lists only the 0x1b stream, so group 0 is the only group; selectTracks fills
        // the single slot.
        SampleStream[] streams = new SampleStream[1];
        period.selectTracks(new TrackSelection[] {new FixedTrackSelection(period.getTrackGroups().get(0), 0)},
                new boolean[1], streams, new boolean[1], 0);
        FormatHolder holder = new FormatHolder();
        // formatRequired is true, so this read fills the holder with the format and its casSession
        // rather than with a sample.
        streams[0].readData(holder, new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED), true);
        assertNotNull(holder.casSession);
        source.releasePeriod(period);
        source.releaseSource((s, timeline) -> { });
        // Exactly one acquire followed by one release: the session taken for the track is given
        // back once, when the period and the source are released.
        assertEquals(Arrays.asList("acquire", "release"), calls);
    }

    /**
     * Binding to port 0 lets the OS choose an unused loopback port; the probe closes on return,
     * which leaves the port for the source to bind.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /** Prepares a period of the source, sending the datagram to its loopback port until it is prepared. */
    private static MediaPeriod prepare(IptvMediaSource source, int port, byte[] datagram) throws Exception {
        source.prepareSource((s, timeline) -> { }, null);
        // Uses period id 0, an allocator of 64 KiB segments, and start position 0.
        MediaPeriod period = source.createPeriod(new MediaSource.MediaPeriodId(0), new DefaultAllocator(true, 65536), 0);
        boolean[] prepared = new boolean[1];
        period.prepare(new MediaPeriod.Callback() {
            @Override public void onPrepared(MediaPeriod p) { prepared[0] = true; }
            @Override public void onContinueLoadingRequested(MediaPeriod p) { }
        }, 0);

        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            long deadline = System.currentTimeMillis() + 10_000;
            // The datagram is resent every 20 ms because UDP keeps no copy: one sent before the
            // source's socket listens is lost. Idling the main looper runs what is posted to it,
            // so onPrepared can set the flag. The loop gives up after 10 s.
            while (!prepared[0] && System.currentTimeMillis() < deadline) {
                sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
                Thread.sleep(20);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // This rethrows a loading or extraction error before the assertion, so a failure shows its
        // cause rather than only "not prepared".
        period.maybeThrowPrepareError();
        assertTrue("the period was not prepared", prepared[0]);
        return period;
    }

    /** A PSI section after a zero pointer field, with a (not checked) CRC. */
    private static byte[] section(int tableId, int... body) {
        // The array holds a pointer field left at 0, the table id, two length bytes, the body and
        // four CRC bytes left at 0. The 10-byte PAT body, for example, gives section length 14 and
        // an 18-byte array.
        byte[] section = new byte[1 + 3 + body.length + 4];
        int length = body.length + 4;
        section[1] = (byte) tableId;
        // 0xb0 sets the section syntax indicator and the reserved bits; the low nibble takes the
        // top bits of the 12-bit length.
        section[2] = (byte) (0xb0 | length >> 8);
        section[3] = (byte) length;
        for (int i = 0; i < body.length; i++) {
            section[4 + i] = (byte) body[i];
        }
        return section;
    }

    /** A TS packet starting a payload unit, padded with 0xff. */
    private static byte[] packet(int pid, byte[] payload) {
        byte[] packet = new byte[188];
        // Bytes after the payload stay 0xff as stuffing; a payload over 184 bytes makes arraycopy
        // throw.
        Arrays.fill(packet, (byte) 0xff);
        packet[0] = 0x47;
        // 0x40 is payload_unit_start_indicator, and the top five PID bits follow it, so PID 0x1000
        // gives 0x50 then 0x00.
        packet[1] = (byte) (0x40 | pid >> 8);
        packet[2] = (byte) pid;
        // Payload only, with no adaptation field and continuity counter 0.
        packet[3] = 0x10;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        return packet;
    }

    private static byte[] concat(byte[]... packets) {
        // Each argument is copied as exactly 188 bytes, so each must be a full packet.
        byte[] all = new byte[188 * packets.length];
        for (int i = 0; i < packets.length; i++) {
            System.arraycopy(packets[i], 0, all, 188 * i, 188);
        }
        return all;
    }
}
