package com.google.android.exoplayer2.source.iptv;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads an IPTV stream. udp:// and rtp:// URIs are received from a socket: a multicast group is
 * joined (on eth0 when asked and present), any other address is bound as a unicast socket. A
 * receiving thread puts the datagrams in a queue of rtpQueueSizeInPackets packets and drops new
 * ones while the queue is full; RTP headers are stripped, so reads give the MPEG-TS payload. Any
 * other URI is read through the base data source.
 */
public class IptvDataSource extends BaseDataSource {

    /**
     * DataSpec flag: join the multicast group on the eth0 interface.
     */
    public static final int FLAG_USE_ETH0 = 1 << 16;

    private static final String TAG = "IptvDataSource";
    private static final int TS_SYNC_BYTE = 0x47;
    private static final int RTP_VERSION = 2;
    private static final int RTP_HEADER_SIZE = 12;

    private final Context context;
    private final DataSource baseDataSource;
    private final int rtpQueueSizeInPackets;
    private final int packetSize;
    private final int receiveBufferSize;
    private final int readTimeoutMs;

    @Nullable
    private IptvAnalyticsListener.EventDispatcher dispatcher;
    @Nullable
    private Uri uri;
    @Nullable
    private DataSource openedBaseDataSource;
    @Nullable
    private DatagramSocket socket;
    @Nullable
    private InetAddress group;
    @Nullable
    private ArrayBlockingQueue<byte[]> queue;
    @Nullable
    private Thread receiver;
    @Nullable
    private volatile IOException receiveError;
    @Nullable
    private byte[] current;
    private int currentOffset;
    private boolean opened;

    public IptvDataSource(Context context, DataSource baseDataSource, int rtpQueueSizeInPackets,
                          int packetSize, int receiveBufferSize, int readTimeoutMs) {
        super(true);
        this.context = context;
        this.baseDataSource = baseDataSource;
        this.rtpQueueSizeInPackets = rtpQueueSizeInPackets;
        this.packetSize = packetSize;
        this.receiveBufferSize = receiveBufferSize;
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     * Receives the IPTV analytics events. The name keeps its spelling, as its callers use it.
     */
    public void addAnalyticsListner(@Nullable IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if (!"udp".equals(scheme) && !"rtp".equals(scheme)) {
            long length = baseDataSource.open(dataSpec);
            openedBaseDataSource = baseDataSource;
            return length;
        }
        transferInitializing(dataSpec);
        String host = uri.getHost();
        int port = uri.getPort();
        try {
            // "udp://@239.0.0.1:1234": the @ only says that the address is a source to listen to.
            InetAddress address = InetAddress.getByName(host == null || host.isEmpty() || "@".equals(host)
                    ? "0.0.0.0" : host.startsWith("@") ? host.substring(1) : host);
            if (address.isMulticastAddress()) {
                MulticastSocket multicastSocket = new MulticastSocket(port);
                NetworkInterface networkInterface = dataSpec.isFlagSet(FLAG_USE_ETH0)
                        ? NetworkInterface.getByName("eth0") : null;
                multicastSocket.joinGroup(new InetSocketAddress(address, port), networkInterface);
                group = address;
                socket = multicastSocket;
            } else {
                socket = new DatagramSocket(new InetSocketAddress(address, port));
            }
            socket.setReceiveBufferSize(receiveBufferSize);
        } catch (IOException e) {
            closeSocket();
            throw e;
        }
        queue = new ArrayBlockingQueue<>(rtpQueueSizeInPackets);
        receiveError = null;
        receiver = new Thread(this::receive, TAG + ":" + port);
        receiver.start();
        opened = true;
        transferStarted(dataSpec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (openedBaseDataSource != null) {
            return openedBaseDataSource.read(buffer, offset, readLength);
        }
        if (current == null || currentOffset == current.length) {
            try {
                current = queue.poll(readTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while reading " + uri, e);
            }
            currentOffset = 0;
            if (current == null) {
                IOException error = receiveError;
                throw error != null ? error
                        : new SocketTimeoutException("No packet within " + readTimeoutMs + " ms from " + uri);
            }
        }
        int length = Math.min(readLength, current.length - currentOffset);
        System.arraycopy(current, currentOffset, buffer, offset, length);
        currentOffset += length;
        bytesTransferred(length);
        return length;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return openedBaseDataSource != null ? openedBaseDataSource.getUri() : uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        current = null;
        if (openedBaseDataSource != null) {
            DataSource source = openedBaseDataSource;
            openedBaseDataSource = null;
            source.close();
            return;
        }
        closeSocket();
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    private void closeSocket() {
        DatagramSocket closing = socket;
        socket = null;
        if (closing != null) {
            if (group != null) {
                try {
                    ((MulticastSocket) closing).leaveGroup(group);
                } catch (IOException e) {
                    Log.w(TAG, "Leaving " + group + " failed: " + e.getMessage());
                }
                group = null;
            }
            // Closing the socket ends the receiving thread.
            closing.close();
        }
        receiver = null;
        queue = null;
    }

    /**
     * The receiving thread: one datagram after another into the queue, until the socket closes.
     */
    private void receive() {
        DatagramSocket receiving = socket;
        ArrayBlockingQueue<byte[]> packets = queue;
        DatagramPacket datagram = new DatagramPacket(new byte[packetSize], packetSize);
        long dropped = 0;
        while (receiving != null && !receiving.isClosed()) {
            try {
                datagram.setLength(packetSize);
                receiving.receive(datagram);
            } catch (SocketException e) {
                // Closed by close().
                break;
            } catch (IOException e) {
                receiveError = e;
                break;
            }
            byte[] payload = payloadOf(datagram.getData(), datagram.getLength());
            if (payload != null && !packets.offer(payload)) {
                dropped++;
                if (dropped == 1 || dropped % rtpQueueSizeInPackets == 0) {
                    Log.w(TAG, "Queue full: " + dropped + " packets dropped");
                }
            }
        }
    }

    /**
     * The MPEG-TS bytes of a datagram: the datagram itself when it starts with a sync byte, else
     * the payload of its RTP packet (null for an RTP packet without payload or not RTP at all).
     */
    @Nullable
    private static byte[] payloadOf(byte[] data, int length) {
        if (length == 0) {
            return null;
        }
        int start = 0;
        int end = length;
        if ((data[0] & 0xff) != TS_SYNC_BYTE) {
            if (length < RTP_HEADER_SIZE || (data[0] & 0xff) >> 6 != RTP_VERSION) {
                return null;
            }
            start = RTP_HEADER_SIZE + 4 * (data[0] & 0x0f);
            if ((data[0] & 0x10) != 0 && start + 4 <= length) {
                // Header extension: 4 bytes, then its length in 32-bit words.
                start += 4 + 4 * (((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff));
            }
            if ((data[0] & 0x20) != 0) {
                // Padding: the last byte counts the padding bytes.
                end -= data[length - 1] & 0xff;
            }
            if (start >= end) {
                return null;
            }
        }
        byte[] payload = new byte[end - start];
        System.arraycopy(data, start, payload, 0, end - start);
        return payload;
    }
}
