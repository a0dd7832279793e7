/*
 * Creates HTTP data sources through PlayerSDK.HTTP_DATASOURCE_BUILDER, using the overload with an
 * SSL socket factory when SslUtils supplies one. It then applies the stored headers and an
 * optional redirect listener tagged with the request type, and wraps the result in
 * ExtendedDataSource. Headers and query parameters live in lazily created maps. Each created
 * source gets a snapshot of both, so later changes affect only sources created afterwards.
 */
package com.branovex.android.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.player.PlayerController;
import com.branovex.android.utils.SslUtils;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpRedirectListener;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class DefaultDataSourceFactory implements DataSourceFactory {

    @Nullable
    private TransferListener transferListener;
    @Nullable
    private HttpListener httpListener;
    @Nullable
    private PlayerController playerController;
    @NonNull
    private Context context;
    @NonNull
    private NetworkConfiguration networkConfiguration;

    @Nullable
    private SimpleArrayMap<String, String> requestParameters;
    @Nullable
    private SimpleArrayMap<String, String> queryParameters;

    /**
     * Adapts the single-type redirect callback to HttpListener by adding the request type the
     * source was created with.
     */
    private static final class TypedRedirectListener implements HttpRedirectListener {

        private final int type;
        @NonNull
        private final HttpListener delegate;

        private TypedRedirectListener(final int type, @NonNull final HttpListener delegate) {
            this.type = type;
            this.delegate = delegate;
        }

        @Override
        public void onRedirect(final int responseCode,
                               @NonNull final URL previousUrl,
                               @NonNull final URL aRedirectedUrl) {
            delegate.onRedirect(type, responseCode, previousUrl, aRedirectedUrl);
        }
    }

    public DefaultDataSourceFactory(@NonNull final Context context) {
        this(context, null, null, null);
    }

    public DefaultDataSourceFactory(@NonNull final Context context, @Nullable final TransferListener transferListener) {
        this(context, transferListener, null, null);
    }

    public DefaultDataSourceFactory(@NonNull final Context context,
                             @Nullable final TransferListener listener,
                             @Nullable final HttpListener httpListener,
                             @Nullable final PlayerController playerController) {
        this.context = context;
        this.transferListener = listener;
        this.httpListener = httpListener;
        this.playerController = playerController;
        // Without a controller, the SDK default configuration is used; otherwise the controller's
        // configuration is fetched once here rather than for each source.
        this.networkConfiguration = playerController == null ?
                SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION : playerController.getNetworkConfiguration();
    }

    @NonNull
    @Override
    public DataSource createDataSource() {
        // The no-argument form that ExoPlayer calls always uses request type 2.
        return createDataSource(2);
    }

    @Override
    public DataSource createDataSource(final int requestType) {
        final HttpDataSource httpDataSource;
        // A null factory from SslUtils selects the builder overload without a socket factory.
        final SSLSocketFactory socketFactory = SslUtils.getSslSocketFactory(playerController);
        if(socketFactory != null) {
            httpDataSource =
                    PlayerSDK.HTTP_DATASOURCE_BUILDER.get(getUserAgent(), getQueryParameter(), transferListener, networkConfiguration, requestType, socketFactory);
        }else {
            httpDataSource =
                    PlayerSDK.HTTP_DATASOURCE_BUILDER.get(getUserAgent(), getQueryParameter(), transferListener, networkConfiguration, requestType);
        }
        // Headers are copied onto this source as request properties when it is created.
        if (requestParameters != null) {
            for (int i = 0; i < requestParameters.size(); i++) {
                httpDataSource.setRequestProperty(requestParameters.keyAt(i), requestParameters.valueAt(i));
            }
        }
        if (httpListener != null) {
            // A new listener for each source carries this call's requestType to
            // HttpListener.onRedirect.
            httpDataSource.setRedirectListener(new TypedRedirectListener(requestType, httpListener));
        }
        return new ExtendedDataSource(context,
                transferListener,
                httpDataSource,
                playerController);
    }

    @Override
    public void addHeaderParameter(@NonNull final String key,
                                   @Nullable final String value) {
        // Keys are annotated non-null, but a null key is ignored rather than rejected.
        if(key == null){
            return;
        }
        // A null value removes an existing key; otherwise put overwrites any earlier value, so
        // each header name holds one value.
        if(value == null && requestParameters != null){
            final int index = requestParameters.indexOfKey(key);
            if(index >= 0){
                requestParameters.removeAt(index);
            }
        }else{
            if(requestParameters == null){
                requestParameters = new SimpleArrayMap<>();
            }
            requestParameters.put(key, value);
        }
    }

    @Override
    public void clearHeaderParameters() {
        if(requestParameters != null){
            requestParameters.clear();
        }
    }

    @Override
    public void addQueryParameter(@NonNull final String key, @Nullable final String value) {
        if(key == null){
            return;
        }
        if(value == null && queryParameters != null){
            final int index = queryParameters.indexOfKey(key);
            if(index >= 0){
                queryParameters.removeAt(index);
            }
        }else{
            if(queryParameters == null){
                queryParameters = new SimpleArrayMap<>();
            }
            queryParameters.put(key, value);
        }
    }

    @Override
    public void clearQueryParameters() {
        if(queryParameters != null){
            queryParameters.clear();
        }
    }

    @Override
    @NonNull
    public Map<String, String> getHeaderParameter() {
        if(requestParameters == null){
            return Collections.emptyMap();
        }
        final Map<String, String> outputMap = new HashMap<>();
        for(int i = 0; i < requestParameters.size(); i++){
            outputMap.put(requestParameters.keyAt(i), requestParameters.valueAt(i));
        }
        return outputMap;
    }

    @Override
    @NonNull
    public Map<String, String> getQueryParameter() {
        if(queryParameters == null){
            return Collections.emptyMap();
        }
        final Map<String, String> outputMap = new HashMap<>();
        for(int i = 0; i < queryParameters.size(); i++){
            outputMap.put(queryParameters.keyAt(i), queryParameters.valueAt(i));
        }
        return outputMap;
    }

    private String userAgent;
    @NonNull
    protected String getUserAgent() {
        if(userAgent == null){
            userAgent = new UserAgent().toString();
        }
        return userAgent;
    }
}
