// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Loads a resource through a {@link DataSource} and parses it into an object. */
public final class ParsingLoadable<T> implements Loader.Loadable {

    /** Parses the data of a resource. */
    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    /** Loads and parses the resource at uri at once, on the calling thread. */
    public static <T> T load(DataSource dataSource, Parser<? extends T> parser, Uri uri, int type)
            throws IOException {
        ParsingLoadable<T> loadable = new ParsingLoadable<>(dataSource, uri, type, parser);
        loadable.load();
        T result = loadable.getResult();
        if (result == null) {
            throw new IOException("Parser returned no result for " + uri);
        }
        return result;
    }

    public final DataSpec dataSpec;
    public final int type;

    private final DataSource dataSource;
    private final Parser<? extends T> parser;

    @Nullable private volatile T result;
    private volatile long bytesLoaded;
    @Nullable private volatile Uri uri;
    private volatile Map<String, List<String>> responseHeaders = Collections.emptyMap();

    public ParsingLoadable(DataSource dataSource, Uri uri, int type, Parser<? extends T> parser) {
        this(dataSource, new DataSpec(uri, DataSpec.FLAG_ALLOW_GZIP), type, parser);
    }

    public ParsingLoadable(DataSource dataSource, DataSpec dataSpec, int type, Parser<? extends T> parser) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        this.type = type;
        this.parser = parser;
    }

    @Nullable
    public T getResult() {
        return result;
    }

    public long bytesLoaded() {
        return bytesLoaded;
    }

    /** The URI actually read (after redirects), once loaded. */
    public Uri getUri() {
        Uri uri = this.uri;
        return uri != null ? uri : dataSpec.uri;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public void cancelLoad() {
        // Loads run to completion or fail; the loader interrupts the loading thread.
    }

    @Override
    public void load() throws IOException {
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            inputStream.open();
            Uri actualUri = dataSource.getUri();
            uri = actualUri != null ? actualUri : dataSpec.uri;
            responseHeaders = dataSource.getResponseHeaders();
            result = parser.parse(getUri(), inputStream);
        } finally {
            bytesLoaded = inputStream.bytesRead();
            try {
                inputStream.close();
            } catch (IOException ignored) {
                // The result (or the first error) is what counts.
            }
        }
    }
}
