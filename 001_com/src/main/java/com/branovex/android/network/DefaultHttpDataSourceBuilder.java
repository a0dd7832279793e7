/*
 * Default HttpDataSourceBuilder that builds a CustomHttpDataSource from the values it is given,
 * passing them through unchanged. Its two get overloads match the two CustomHttpDataSource
 * constructors. One leaves the SSL socket factory to the base class, and the other forwards the
 * given one. Each call creates a new source, so sources share only the maps and configuration
 * objects handed in.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class DefaultHttpDataSourceBuilder implements HttpDataSourceBuilder{

    @Override
    public HttpDataSource get(@NonNull String userAgent,
                              @Nullable Map<String, String> queryParameters,
                              @Nullable TransferListener transferListener,
                              @NonNull NetworkConfiguration networkConfiguration,
                              int requestType) {
        return new CustomHttpDataSource(userAgent, queryParameters, transferListener, networkConfiguration, requestType);
    }

    @Override
    public HttpDataSource get(@NonNull String userAgent,
                              @Nullable Map<String, String> queryParameters,
                              @Nullable TransferListener transferListener,
                              @NonNull NetworkConfiguration networkConfiguration,
                              int requestType,
                              @Nullable SSLSocketFactory sslSocketFactory) {
        return new CustomHttpDataSource(userAgent, queryParameters, transferListener, networkConfiguration, requestType, sslSocketFactory);
    }


}
