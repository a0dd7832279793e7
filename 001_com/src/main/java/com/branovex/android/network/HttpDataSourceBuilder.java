package com.branovex.android.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates a new HTTP source for each call. The type lets an implementation pick per-type values
 * from the configuration, where NetworkConfiguration treats every non-manifest type like segments.
 */
public interface HttpDataSourceBuilder {
    /**
     * Creates a new {@link HttpDataSource} based on the passed parameters
     *
     * @param userAgent            The user agent string to be used
     * @param defaultRequestProps  Optional map holding request properties
     * @param listener             Optional {@link TransferListener}
     * @param networkConfiguration Configuration for stable networks and retry configuration
     * @param type                 {@link Request#DATA_TYPE_MANIFEST} or {@link Request#DATA_TYPE_SEGMENT}. For
     *                             all other purposes, use {@link Request#DATA_TYPE_OTHER}
     * @return A new {@link HttpDataSource} instance
     */
    HttpDataSource get(@NonNull String userAgent, @Nullable Map<String, String> defaultRequestProps, @Nullable TransferListener listener, @NonNull NetworkConfiguration networkConfiguration, int type);

    /**
     * As {@link #get(String, Map, TransferListener, NetworkConfiguration, int)}, with the
     * {@link SSLSocketFactory} the source uses for https connections. Builders that do not
     * override it ignore the factory.
     */
    default HttpDataSource get(@NonNull String userAgent, @Nullable Map<String, String> defaultRequestProps, @Nullable TransferListener listener, @NonNull NetworkConfiguration networkConfiguration, int type, @Nullable SSLSocketFactory sslSocketFactory) {
        return get(userAgent, defaultRequestProps, listener, networkConfiguration, type);
    }
}
