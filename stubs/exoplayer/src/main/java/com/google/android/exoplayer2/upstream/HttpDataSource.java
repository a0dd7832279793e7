// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A data source that reads over HTTP. */
public interface HttpDataSource extends DataSource {

    /** Creates HTTP data sources. */
    interface Factory extends DataSource.Factory {

        @Override
        HttpDataSource createDataSource();

        /** The request properties every created source starts with; changes reach later sources. */
        RequestProperties getDefaultRequestProperties();
    }

    /** A set of request headers that can be changed from any thread. */
    final class RequestProperties {

        private final Map<String, String> properties = new HashMap<>();
        @Nullable private Map<String, String> snapshot;

        public synchronized void set(String name, String value) {
            snapshot = null;
            properties.put(name, value);
        }

        public synchronized void set(Map<String, String> properties) {
            snapshot = null;
            this.properties.putAll(properties);
        }

        public synchronized void clearAndSet(Map<String, String> properties) {
            snapshot = null;
            this.properties.clear();
            this.properties.putAll(properties);
        }

        public synchronized void remove(String name) {
            snapshot = null;
            properties.remove(name);
        }

        public synchronized void clear() {
            snapshot = null;
            properties.clear();
        }

        /** Returns an unmodifiable copy of the current properties. */
        public synchronized Map<String, String> getSnapshot() {
            if (snapshot == null) {
                snapshot = Collections.unmodifiableMap(new HashMap<>(properties));
            }
            return snapshot;
        }
    }

    /** Base for factories: keeps the default request properties handed to each new source. */
    abstract class BaseFactory implements Factory {

        private final RequestProperties defaultRequestProperties = new RequestProperties();

        @Override
        public final HttpDataSource createDataSource() {
            return createDataSourceInternal(defaultRequestProperties);
        }

        @Override
        public final RequestProperties getDefaultRequestProperties() {
            return defaultRequestProperties;
        }

        protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);
    }

    /** Thrown when an HTTP request fails. */
    class HttpDataSourceException extends IOException {

        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        public final int type;
        public final DataSpec dataSpec;

        public HttpDataSourceException(DataSpec dataSpec, int type) {
            super();
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(String message, DataSpec dataSpec, int type) {
            super(message);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec, int type) {
            super(cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int type) {
            super(message, cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }
    }

    /** Thrown when the content type of a response is rejected. */
    final class InvalidContentTypeException extends HttpDataSourceException {

        @Nullable public final String contentType;

        public InvalidContentTypeException(@Nullable String contentType, DataSpec dataSpec) {
            super("Invalid content type: " + contentType, dataSpec, TYPE_OPEN);
            this.contentType = contentType;
        }
    }

    /** Thrown when the response code is not a 2xx code. */
    final class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;
        @Nullable public final String responseMessage;
        public final Map<String, List<String>> headerFields;
        /** The body of the error response, or null when it was not read. */
        @Nullable public final byte[] responseBody;

        public InvalidResponseCodeException(int responseCode, @Nullable String responseMessage,
                Map<String, List<String>> headerFields, DataSpec dataSpec) {
            this(responseCode, responseMessage, headerFields, dataSpec, null);
        }

        public InvalidResponseCodeException(int responseCode, @Nullable String responseMessage,
                Map<String, List<String>> headerFields, DataSpec dataSpec, @Nullable byte[] responseBody) {
            super("Response code: " + responseCode, dataSpec, TYPE_OPEN);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.headerFields = headerFields;
            this.responseBody = responseBody;
        }
    }

    @Override
    long open(DataSpec dataSpec) throws HttpDataSourceException;

    @Override
    int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException;

    @Override
    void close() throws HttpDataSourceException;

    void setRequestProperty(String name, String value);

    void clearRequestProperty(String name);

    void clearAllRequestProperties();

    @Override
    int getResponseCode();

    @Override
    Map<String, List<String>> getResponseHeaders();

    /** Fork: the listener told about each redirect this source follows, or null for none. */
    void setRedirectListener(@Nullable HttpRedirectListener redirectListener);
}
