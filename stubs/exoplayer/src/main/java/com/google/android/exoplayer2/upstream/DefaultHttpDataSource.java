// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An {@link HttpDataSource} over {@link HttpURLConnection}. Redirects are followed here, hop by
 * hop, so that each one can be reported through {@link #onRedirect(int, URL, URL)}.
 */
public class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

    private static final int MAX_REDIRECTS = 20;
    private static final Pattern CONTENT_RANGE_PATTERN = Pattern.compile("^bytes (\\d+)-(\\d+)/\\d+$");

    @Nullable private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    @Nullable private final RequestProperties defaultRequestProperties;
    @Nullable private final SSLSocketFactory sslSocketFactory;
    private final RequestProperties requestProperties = new RequestProperties();

    @Nullable private Predicate<String> contentTypePredicate;
    @Nullable private HttpRedirectListener redirectListener;

    @Nullable private DataSpec dataSpec;
    @Nullable private HttpURLConnection connection;
    @Nullable private InputStream inputStream;
    private boolean opened;
    private int responseCode = -1;

    private long bytesToSkip;
    private long bytesToRead;
    private long bytesSkipped;
    private long bytesRead;

    public DefaultHttpDataSource(@Nullable String userAgent) {
        this(userAgent, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    public DefaultHttpDataSource(@Nullable String userAgent, int connectTimeoutMillis, int readTimeoutMillis) {
        this(userAgent, connectTimeoutMillis, readTimeoutMillis, false, null);
    }

    public DefaultHttpDataSource(@Nullable String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects, @Nullable RequestProperties defaultRequestProperties) {
        this(userAgent, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects,
                defaultRequestProperties, null);
    }

    /** Fork: as the five-argument form, with the socket factory for https connections. */
    public DefaultHttpDataSource(@Nullable String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects, @Nullable RequestProperties defaultRequestProperties,
            @Nullable SSLSocketFactory sslSocketFactory) {
        super(/* isNetwork= */ true);
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = defaultRequestProperties;
        this.sslSocketFactory = sslSocketFactory;
    }

    /** Responses whose content type fails the predicate are rejected with InvalidContentTypeException. */
    public void setContentTypePredicate(@Nullable Predicate<String> contentTypePredicate) {
        this.contentTypePredicate = contentTypePredicate;
    }

    @Override
    public void setRedirectListener(@Nullable HttpRedirectListener redirectListener) {
        this.redirectListener = redirectListener;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    @Nullable
    public Uri getUri() {
        HttpURLConnection connection = this.connection;
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public int getResponseCode() {
        return connection == null ? -1 : responseCode;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        HttpURLConnection connection = this.connection;
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    /** Fork: the connection of the open request, or null. */
    @Nullable
    public HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        return open(dataSpec, false);
    }

    /**
     * Fork: opens the source. When readErrorBody is set, the body of a non-2xx response is read
     * into {@link InvalidResponseCodeException#responseBody}.
     */
    public long open(DataSpec dataSpec, boolean readErrorBody) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesSkipped = 0;
        responseCode = -1;
        transferInitializing(dataSpec);
        try {
            connection = makeConnection(dataSpec);
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        HttpURLConnection connection = this.connection;
        String responseMessage;
        try {
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }

        if (responseCode < 200 || responseCode > 299) {
            Map<String, List<String>> headers = connection.getHeaderFields();
            byte[] body = readErrorBody ? readErrorBody(connection) : null;
            closeConnectionQuietly();
            throw new InvalidResponseCodeException(responseCode, responseMessage, headers, dataSpec, body);
        }

        String contentType = connection.getContentType();
        if (contentTypePredicate != null && !contentTypePredicate.test(contentType)) {
            closeConnectionQuietly();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // A server that ignores the Range header answers 200 with the whole resource.
        bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        boolean isCompressed = "gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"));
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else if (!isCompressed) {
            long contentLength = getContentLength(connection);
            bytesToRead = contentLength != C.LENGTH_UNSET ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        } else {
            bytesToRead = C.LENGTH_UNSET;
        }

        try {
            InputStream stream = connection.getInputStream();
            inputStream = isCompressed ? new GZIPInputStream(stream) : stream;
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        opened = true;
        transferStarted(dataSpec);
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        DataSpec dataSpec = this.dataSpec;
        try {
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                try {
                    // This stub closes the stream directly. ExoPlayer first calls
                    // maybeTerminateInputStream, which on some Android versions ends a partly read
                    // stream so that close does not block while reading the rest of the body.
                    inputStream.close();
                } catch (IOException e) {
                    throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
                }
            }
        } finally {
            inputStream = null;
            closeConnectionQuietly();
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    /** Bytes skipped so far because the server ignored the requested start position. */
    protected final long bytesSkipped() {
        return bytesSkipped;
    }

    /** Bytes read so far (after any skipped ones). */
    protected final long bytesRead() {
        return bytesRead;
    }

    /** Bytes still to read, or C.LENGTH_UNSET when not known. */
    protected final long bytesRemaining() {
        return bytesToRead == C.LENGTH_UNSET ? bytesToRead : bytesToRead - bytesRead;
    }

    /** Fork: called for each redirect followed; tells the redirect listener. */
    protected void onRedirect(int responseCode, URL previousUrl, URL redirectedUrl) {
        HttpRedirectListener listener = redirectListener;
        if (listener != null) {
            listener.onRedirect(responseCode, previousUrl, redirectedUrl);
        }
    }

    private HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        int httpMethod = dataSpec.httpMethod;
        byte[] httpBody = dataSpec.httpBody;
        boolean allowGzip = dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP);
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection connection = openConnection(url, httpMethod, httpBody, dataSpec.position,
                    dataSpec.length, allowGzip, dataSpec.httpRequestHeaders);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean follow;
            if (httpMethod == DataSpec.HTTP_METHOD_POST) {
                // A POST is only followed where the redirect turns it into a GET.
                follow = code >= 300 && code <= 303;
            } else {
                follow = (code >= 300 && code <= 303) || code == 307 || code == 308;
            }
            if (!follow || location == null) {
                return connection;
            }
            connection.disconnect();
            URL next = resolveRedirect(url, location);
            onRedirect(code, url, next);
            if (httpMethod == DataSpec.HTTP_METHOD_POST) {
                httpMethod = DataSpec.HTTP_METHOD_GET;
                httpBody = null;
            }
            url = next;
        }
        throw new NoRouteToHostException("Too many redirects: " + (MAX_REDIRECTS + 1));
    }

    private HttpURLConnection openConnection(URL url, int httpMethod, @Nullable byte[] httpBody,
            long position, long length, boolean allowGzip, Map<String, String> specHeaders)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (defaultRequestProperties != null) {
            for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        for (Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
            connection.setRequestProperty(property.getKey(), property.getValue());
        }
        for (Map.Entry<String, String> property : specHeaders.entrySet()) {
            connection.setRequestProperty(property.getKey(), property.getValue());
        }
        if (position != 0 || length != C.LENGTH_UNSET) {
            String range = "bytes=" + position + "-";
            if (length != C.LENGTH_UNSET) {
                range += (position + length - 1);
            }
            connection.setRequestProperty("Range", range);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setRequestProperty("Accept-Encoding", allowGzip ? "gzip" : "identity");
        // This stub always follows redirects itself, hop by hop. When cross-protocol redirects are
        // not allowed, ExoPlayer 2 lets HttpURLConnection follow same-protocol redirects on its
        // own. There, a cross-protocol redirect ends as a 3xx InvalidResponseCodeException rather
        // than the ProtocolException thrown here.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(httpBody != null);
        connection.setRequestMethod(DataSpec.getStringForHttpMethod(httpMethod));
        if (httpBody != null) {
            connection.setFixedLengthStreamingMode(httpBody.length);
            connection.connect();
            try (OutputStream os = connection.getOutputStream()) {
                os.write(httpBody);
            }
        } else {
            connection.connect();
        }
        return connection;
    }

    private URL resolveRedirect(URL url, String location) throws IOException {
        URL next = new URL(url, location);
        String protocol = next.getProtocol();
        if (!"https".equals(protocol) && !"http".equals(protocol)) {
            throw new ProtocolException("Unsupported protocol redirect: " + protocol);
        }
        if (!allowCrossProtocolRedirects && !protocol.equals(url.getProtocol())) {
            throw new ProtocolException("Disallowed cross-protocol redirect ("
                    + url.getProtocol() + " to " + protocol + ")");
        }
        return next;
    }

    private static long getContentLength(HttpURLConnection connection) {
        long contentLength = C.LENGTH_UNSET;
        String header = connection.getHeaderField("Content-Length");
        if (header != null && !header.isEmpty()) {
            try {
                contentLength = Long.parseLong(header.trim());
            } catch (NumberFormatException ignored) {
                // Left unknown.
            }
        }
        String contentRange = connection.getHeaderField("Content-Range");
        if (contentRange != null) {
            Matcher matcher = CONTENT_RANGE_PATTERN.matcher(contentRange.trim());
            if (matcher.find()) {
                try {
                    long rangeLength = Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1;
                    contentLength = contentLength == C.LENGTH_UNSET ? rangeLength : Math.max(contentLength, rangeLength);
                } catch (NumberFormatException ignored) {
                    // Keep the Content-Length value.
                }
            }
        }
        return contentLength;
    }

    @Nullable
    private static byte[] readErrorBody(HttpURLConnection connection) {
        InputStream errorStream = connection.getErrorStream();
        if (errorStream == null) {
            return new byte[0];
        }
        try (InputStream in = errorStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private void skipInternal() throws IOException {
        if (bytesSkipped == bytesToSkip) {
            return;
        }
        byte[] skipBuffer = new byte[4096];
        while (bytesSkipped != bytesToSkip) {
            int toRead = (int) Math.min(bytesToSkip - bytesSkipped, skipBuffer.length);
            int n = inputStream.read(skipBuffer, 0, toRead);
            if (Thread.currentThread().isInterrupted()) {
                throw new java.io.InterruptedIOException();
            }
            if (n == -1) {
                throw new EOFException();
            }
            bytesSkipped += n;
            bytesTransferred(n);
        }
    }

    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            readLength = (int) Math.min(readLength, remaining);
        }
        int n = inputStream.read(buffer, offset, readLength);
        if (n == -1) {
            if (bytesToRead != C.LENGTH_UNSET) {
                throw new EOFException();
            }
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += n;
        bytesTransferred(n);
        return n;
    }

    private void closeConnectionQuietly() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
                // Nothing more to do.
            }
            connection = null;
        }
    }
}
