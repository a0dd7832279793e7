// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Chooses a data source by the URI scheme: local files (no scheme or {@code file}), assets
 * ({@code asset} or {@code file:///android_asset/}), {@code content} URIs, {@code data} URIs;
 * everything else goes to the base (normally HTTP) source.
 */
public final class DefaultDataSource implements DataSource {

    private static final String SCHEME_ASSET = "asset";
    private static final String SCHEME_CONTENT = "content";
    private static final String SCHEME_DATA = "data";

    private final Context context;
    private final DataSource baseDataSource;
    private final List<TransferListener<?>> transferListeners = new ArrayList<>();

    @Nullable private DataSource fileDataSource;
    @Nullable private DataSource assetDataSource;
    @Nullable private DataSource contentDataSource;
    @Nullable private DataSource dataSource;

    public DefaultDataSource(Context context, String userAgent, boolean allowCrossProtocolRedirects) {
        this(context, userAgent, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, allowCrossProtocolRedirects);
    }

    public DefaultDataSource(Context context, String userAgent, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this(context, new DefaultHttpDataSource(userAgent, connectTimeoutMillis, readTimeoutMillis,
                allowCrossProtocolRedirects, null));
    }

    public DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public void addTransferListener(TransferListener<?> transferListener) {
        if (transferListener == null || transferListeners.contains(transferListener)) {
            return;
        }
        baseDataSource.addTransferListener(transferListener);
        transferListeners.add(transferListener);
        for (DataSource source : new DataSource[] {fileDataSource, assetDataSource, contentDataSource}) {
            if (source != null) {
                source.addTransferListener(transferListener);
            }
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (dataSource != null) {
            throw new IllegalStateException("Already open");
        }
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if (scheme == null || scheme.isEmpty() || "file".equals(scheme)) {
            String path = uri.getPath();
            if (path != null && path.startsWith("/android_asset/")) {
                dataSource = getAssetDataSource();
            } else {
                dataSource = getFileDataSource();
            }
        } else if (SCHEME_ASSET.equals(scheme)) {
            dataSource = getAssetDataSource();
        } else if (SCHEME_CONTENT.equals(scheme)) {
            dataSource = getContentDataSource();
        } else if (SCHEME_DATA.equals(scheme)) {
            dataSource = new ByteArrayDataSource(decodeDataUri(uri));
            for (TransferListener<?> listener : transferListeners) {
                dataSource.addTransferListener(listener);
            }
        } else {
            // In this stub, schemes without a branch here, rawresource among them, go to the base
            // source. ExoPlayer's DefaultDataSource opens rawresource URIs from the app's raw
            // resources instead.
            dataSource = baseDataSource;
        }
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    @Nullable
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource == null ? Collections.emptyMap() : dataSource.getResponseHeaders();
    }

    @Override
    public int getResponseCode() {
        return dataSource == null ? -1 : dataSource.getResponseCode();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }

    private DataSource getFileDataSource() {
        if (fileDataSource == null) {
            fileDataSource = withListeners(new FileDataSource());
        }
        return fileDataSource;
    }

    private DataSource getAssetDataSource() {
        if (assetDataSource == null) {
            assetDataSource = withListeners(new AssetDataSource(context));
        }
        return assetDataSource;
    }

    private DataSource getContentDataSource() {
        if (contentDataSource == null) {
            contentDataSource = withListeners(new ContentDataSource(context));
        }
        return contentDataSource;
    }

    private DataSource withListeners(DataSource source) {
        for (TransferListener<?> listener : transferListeners) {
            source.addTransferListener(listener);
        }
        return source;
    }

    private static byte[] decodeDataUri(Uri uri) throws IOException {
        String spec = uri.toString();
        int comma = spec.indexOf(',');
        if (comma < 0) {
            throw new IOException("Malformed data URI: " + spec);
        }
        String header = spec.substring(0, comma);
        String payload = spec.substring(comma + 1);
        if (header.endsWith(";base64")) {
            try {
                return android.util.Base64.decode(payload, android.util.Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad base64 data in data URI", e);
            }
        }
        return Uri.decode(payload).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
