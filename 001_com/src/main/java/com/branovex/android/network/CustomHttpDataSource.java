/*
 * Wraps the base HTTP data source so that each open appends the configured query parameters to the
 * URI. It follows 307 and 308 redirects itself when the base class reports them as invalid
 * response codes. On close, it tries to read out unread response bytes within a time limit. The
 * NetworkConfiguration supplies the timeouts for each request type and the drain limit that close
 * reads. The redirect path re-enters the base class's open with a rebuilt DataSpec, up to twenty
 * times, and appends the query parameters again to each redirect target.
 */
package com.branovex.android.network;

import android.net.TrafficStats;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

class CustomHttpDataSource extends DefaultHttpDataSource {

    private static final String TAG = "CustomHttpDataSource";

    /**
     * Upper bound on redirect attempts in open. The loop counter is post-incremented, so counts 0
     * through 19 pass and at most twenty redirects are tried before the latest exception is
     * thrown.
     */
    private static final int MAX_REDIRECTS = 20;

    /**
     * Extra query parameters appended to every request URI, redirect targets included; null or
     * empty leaves the URI unchanged.
     */
    @Nullable
    private final Map<String, String> queryParameters;
    /**
     * Kept for close, which reads drainConnectionTimeoutMs from it.
     */
    private final NetworkConfiguration networkConfiguration;

    /**
     * Timeouts are looked up by requestType; the last base-class argument is null, where the other
     * overload passes its SSLSocketFactory.
     */
    CustomHttpDataSource(String userAgent,
                                @Nullable Map<String, String> queryParameters,
                                TransferListener listener,
                                @NonNull NetworkConfiguration networkConfiguration,
                                int requestType) {
        super(userAgent,
                networkConfiguration.connectionTimeoutMs(requestType),
                networkConfiguration.readTimeoutMs(requestType),
                false /*do not allow cross-protocol redirects*/,
                null /*no default request props*/,
                null);

        if (listener != null) {
            addTransferListener(listener);
        }
        this.queryParameters = queryParameters;
        this.networkConfiguration = networkConfiguration;
    }

    /**
     * Same as the other constructor, but hands the given SSLSocketFactory to the base class.
     */
    CustomHttpDataSource(String userAgent,
                                @Nullable Map<String, String> queryParameters,
                                TransferListener listener,
                                @NonNull NetworkConfiguration networkConfiguration,
                                int requestType,
                                @NonNull SSLSocketFactory sslSocketFactory) {
        super(userAgent,
                networkConfiguration.connectionTimeoutMs(requestType),
                networkConfiguration.readTimeoutMs(requestType),
                false /*do not allow cross-protocol redirects*/,
                null /*no default request props*/,
                sslSocketFactory);

        if (listener != null) {
            addTransferListener(listener);
        }
        this.queryParameters = queryParameters;
        this.networkConfiguration = networkConfiguration;
    }

    @Override
    public long open(final DataSpec dataSpec) throws HttpDataSourceException {
        DataSpec internalDataSpec = dataSpec;
        if (queryParameters != null && queryParameters.size() > 0) {
            final Uri uri = dataSpec.uri;
            final Uri.Builder builder = uri.buildUpon();
            for (Map.Entry<String, String> extraQueryParameter : queryParameters.entrySet()) {
                builder.appendQueryParameter(extraQueryParameter.getKey(), extraQueryParameter.getValue());
            }
            internalDataSpec = new DataSpec(
                    builder.build(),
                    dataSpec.httpBody,
                    dataSpec.absoluteStreamPosition,
                    dataSpec.position,
                    dataSpec.length,
                    dataSpec.key,
                    dataSpec.flags
            );
        }

        try {
            // A negative tag is treated as unset, and the thread id then becomes the TrafficStats
            // tag for this thread's socket traffic; an existing tag is left as is.
            int tag = TrafficStats.getThreadStatsTag();
            if (tag < 0) { //setup the thread tag if none is already set
                final long currentId = Thread.currentThread().getId();
                // Ids at or above Integer.MAX_VALUE cannot be cast to the int tag, so such threads
                // stay untagged.
                if (currentId < Integer.MAX_VALUE) {
                    final int id = (int) currentId;
                    TrafficStats.setThreadStatsTag(id);
                }
            }

            //pass on the error response body if enabled in the SDK
            return super.open(internalDataSpec, PlayerSDK.ENABLE_ERROR_RESPONSE_BODY);
        } catch (HttpDataSource.InvalidResponseCodeException e) {

            //If the response code is not correct, we maybe try to resolve the redirection
            HttpDataSource.InvalidResponseCodeException currentException = e;
            // Each pass hands the latest exception to maybeTryRedirect. If it rethrows that very
            // exception, the response was not a followable redirect and it is thrown at once. A
            // different InvalidResponseCodeException means the redirected request failed too, for
            // example with a second 307, and the loop retries from it using its own dataSpec.
            // Other HttpDataSourceExceptions leave open directly.
            int count = 0;
            while (count++ < MAX_REDIRECTS) {
                try {
                    return maybeTryRedirect(currentException, currentException.dataSpec);
                } catch (HttpDataSource.InvalidResponseCodeException e2) {
                    if (currentException == e2) {
                        throw currentException;
                    }
                    currentException = e2;
                }
            }
            throw currentException; //we got enough redirections and failed, throw the error already!
        }
    }

    /**
     * This method checks the returned exception and maybe retries it. If it doesn't apply it just
     * throws the cached/initial error.
     */
    private long maybeTryRedirect(HttpDataSource.InvalidResponseCodeException initialError,
                                  DataSpec dataSpec) throws HttpDataSourceException {
        // Only 307 and 308 are followed; these codes require the same method and body to be
        // reused, which matches copying httpBody into the new DataSpec.
        if (!(initialError.responseCode == 307 || initialError.responseCode == 308)) {
            //The response code is not correct, throw, no attempt to resolve it!
            throw initialError;
        }

        // No Location header, or several, leaves the target ambiguous, so the original error is
        // thrown.
        List<String> locations = initialError.headerFields.get("Location");
        if (locations == null || locations.size() != 1) {
            throw initialError;
        }

        URL previousUrl;
        URL url = null;
        try {
            previousUrl = new URL(dataSpec.uri.toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Unable to parse URL from from data-spec uri: " + dataSpec.uri);
            throw initialError;
        }
        try {
            // A ProtocolException or malformed URL from the target is wrapped as a TYPE_OPEN
            // HttpDataSourceException, replacing the response-code error.
            url = handleRedirect(previousUrl, locations.get(0));
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(),
                    e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        // Reports the redirect through the base class's onRedirect before the new request is
        // opened.
        onRedirect(initialError.responseCode, previousUrl, url);

        Uri uri = Uri.parse(url.toString());
        Uri.Builder builder = uri.buildUpon();
        if (queryParameters != null && queryParameters.size() > 0) {
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        DataSpec dataSpecCopy = new DataSpec(
                builder.build(),
                dataSpec.httpBody,
                dataSpec.absoluteStreamPosition,
                dataSpec.position,
                dataSpec.length,
                dataSpec.key,
                dataSpec.flags
        );
        // Uses the base class's one-argument open; a response-code failure here becomes the next
        // exception in the loop in open.
        return super.open(dataSpecCopy);
    }

    private static URL handleRedirect(URL url, String location) throws IOException {
        if (location == null) {
            throw new ProtocolException("Null location redirect");
        }
        final String previousProtocol = url.getProtocol();
        // Form the new url.
        url = new URL(url, location);
        // Check that the protocol of the new url is supported.
        String protocol = url.getProtocol();
        if (!"https".equals(protocol) && !"http".equals(protocol)) {
            throw new ProtocolException("Unsupported protocol redirect: " + protocol);
        }
        if (!protocol.equals(previousProtocol)) {
            throw new ProtocolException("Disallowed cross-protocol redirect (" + previousProtocol + " to " + protocol + ")");
        }
        return url;
    }

    @Override
    public void close() throws HttpDataSourceException {
        final HttpURLConnection connection = getConnection();
        final long remaining = bytesRemaining();
        // Draining runs only when unread bytes remain, a connection exists and the limit is
        // positive; a zero or negative limit goes straight to closing.
        if (remaining > 0 && connection != null && networkConfiguration.drainConnectionTimeoutMs > 0) {
            // This clears the interrupt flag so the drain reads are not cut short. The flag is
            // set again once draining ends.
            boolean isInterrupted = Thread.interrupted();
            if (isInterrupted) {
                Log.d(TAG, "Trying to drain connection on interrupted thread!");
            }
            // The limit is checked only after a read returns, so one blocking read can run past
            // it. Reading stops at end of stream or once elapsed time exceeds the limit. Example:
            // with a 200 ms limit, reads ending at 150 and 230 ms stop the loop after the second
            // read.
            long start = System.currentTimeMillis();
            final byte[] buffer = new byte[8192];
            try {
                final InputStream inputStream = connection.getInputStream();
                boolean draining = true;
                while (inputStream.read(buffer) != -1) {
                    long delta = System.currentTimeMillis() - start;
                    if (delta > networkConfiguration.drainConnectionTimeoutMs) {
                        draining = false;
                        break;
                    }
                }
                if (!draining) {
                    Log.i(TAG, "Unable to drain the connection in time. " +
                            "The connection will likely not be reused! Time: " + (System.currentTimeMillis() - start) + "ms");
                } else {
                    Log.d(TAG, "Successfully drained the open connection in " + (System.currentTimeMillis() - start) + "ms");
                }
            } catch (IOException e) {
                // A read failure is only logged; closing still proceeds to the base class.
                Log.e(TAG, "Error while draining closed connection.", e);
            }
            // Restores the interrupt cleared above so callers still see it.
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // Reached after draining whether it ended, timed out or hit an IOException.
        super.close();
    }
}
