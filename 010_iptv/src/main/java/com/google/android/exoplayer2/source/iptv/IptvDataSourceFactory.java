/*
 * Builds IptvDataSource instances that all share one configuration: queue size in packets, packet
 * size, receive buffer size and socket read timeout, plus an optional transfer listener and
 * analytics dispatcher. The convenience constructors fill in defaults and wrap the user agent in a
 * DefaultHttpDataSourceFactory. That factory supplies the base data source handed to each new
 * IptvDataSource.
 */
package com.google.android.exoplayer2.source.iptv;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

public class IptvDataSourceFactory implements DataSource.Factory {

    private final Context context;
    @Nullable
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;
    private final IptvAnalyticsListener.EventDispatcher dispatcher;

    /**
     * Default queue length, counted in packets rather than bytes.
     */
    private static final int RTP_QUEUE_SIZE = 2000;
    /**
     * Default socket read timeout in milliseconds, so 8000 is 8 seconds.
     */
    private static final int DEFAULT_SOCKET_READ_TIMEOUT = 8000;
    /**
     * 2 * 1024 * 1024 = 2097152 bytes.
     */
    private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 2 * 1024 * 1024;

    public static final int DEFAULT_PACKET_SIZE = 1480;

    private final int rtpQueueSizeInPackets;
    private final int dataSourcePacketSize;
    private final int receiveBufferSize;
    private final int socketReadTimeoutMillis;

    public IptvDataSourceFactory(Context context, String userAgent) {
        // Resolves to the eight-argument constructor that takes a user agent, passing null for
        // both the listener and the dispatcher, so neither is attached to created sources.
        this(context, userAgent, null, null, RTP_QUEUE_SIZE, DEFAULT_PACKET_SIZE, DEFAULT_RECEIVE_BUFFER_SIZE, DEFAULT_SOCKET_READ_TIMEOUT);
    }

    public IptvDataSourceFactory(Context context, String userAgent, @Nullable IptvAnalyticsListener.EventDispatcher dispatcher) {
        this(context, userAgent, null, dispatcher, RTP_QUEUE_SIZE, DEFAULT_PACKET_SIZE, DEFAULT_RECEIVE_BUFFER_SIZE, DEFAULT_SOCKET_READ_TIMEOUT);
    }

    public IptvDataSourceFactory(Context context, String userAgent, @Nullable TransferListener listener,
                                 int dataSourcePacketSize, int receiveBufferSize, int socketReadTimeoutMillis) {
        // This overload always leaves the dispatcher null. The same listener goes to the HTTP base
        // factory and, through createDataSource, to each IptvDataSource.
        this(context, listener, new DefaultHttpDataSourceFactory(userAgent, listener), null,
                RTP_QUEUE_SIZE, dataSourcePacketSize, receiveBufferSize, socketReadTimeoutMillis);
    }

    public IptvDataSourceFactory(Context context, String userAgent, @Nullable TransferListener listener, @Nullable IptvAnalyticsListener.EventDispatcher dispatcher,
                                 int rtpQueueSizeInPackets, int dataSourcePacketSize, int receiveBufferSize, int socketReadTimeoutMillis
    ) {
        this(context, listener, new DefaultHttpDataSourceFactory(userAgent, listener), dispatcher
                , rtpQueueSizeInPackets, dataSourcePacketSize, receiveBufferSize, socketReadTimeoutMillis
        );
    }

    public IptvDataSourceFactory(Context context,
                                 @Nullable TransferListener listener,
                                 DataSource.Factory baseDataSourceFactory,
                                 @Nullable IptvAnalyticsListener.EventDispatcher dispatcher,
                                 int rtpQueueSizeInPackets,
                                 int dataSourcePacketSize,
                                 int receiveBufferSize,
                                 int socketReadTimeoutMillis
    ) {
        // Keeps the application context rather than the one passed in, so the factory does not
        // hold on to a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
        this.dispatcher = dispatcher;
        this.rtpQueueSizeInPackets = rtpQueueSizeInPackets;
        this.dataSourcePacketSize = dataSourcePacketSize;
        this.receiveBufferSize = receiveBufferSize;
        this.socketReadTimeoutMillis = socketReadTimeoutMillis;
    }

    @Override
    public IptvDataSource createDataSource() {
        // Each call builds a fresh base data source and a fresh IptvDataSource. Returned instances
        // share only the stored settings, the listener and the dispatcher.
        IptvDataSource dataSource = new IptvDataSource(context, baseDataSourceFactory.createDataSource(),
                rtpQueueSizeInPackets, dataSourcePacketSize, receiveBufferSize, socketReadTimeoutMillis);
        // The listener and the dispatcher are both optional; when either is null, nothing is
        // attached for it.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        if (dispatcher != null) {
            dataSource.addAnalyticsListner(dispatcher);
        }
        return dataSource;
    }
}
