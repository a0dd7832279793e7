/*
 * Creates data sources that send each request through an ordered chain of request modifiers and
 * then pass the response headers and code to response modifiers. When both modifier lists are
 * empty and wrapping is not forced, the delegate factory's source is returned unwrapped. Otherwise
 * open builds a Request from the URI and the header map captured at creation, lets each modifier
 * replace it, pushes the final headers into the delegate, and opens a rewritten DataSpec. Header
 * and query parameter state lives in the delegate factory. A tag set on the factory is copied into
 * wrapped sources created later.
 */
package com.branovex.android.network;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DataSourceFactory implementation that creates DataSources allowing for Requests and Responses to be modified.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ModifierDataSourceFactory implements DataSourceFactory {

    private static final String TAG = "ModifierFactory";

    private final DataSourceFactory delegate;
    // Passed to the delegate factory for every source and stamped on each Request.
    private final int type;
    // Held by reference, so later changes to these lists show up in sources created afterwards.
    @NonNull private final List<RequestModifier> requestModifiers;
    @NonNull private final List<ResponseModifier> responseModifiers;
    private final NetworkConfiguration networkConfiguration;
    @Nullable private final RequestModifier.Listener requestModifierListener;

    // When true, sources are wrapped even with no modifiers; their open then simply passes
    // through.
    private boolean forceDataSourceWrap = false;

    @Nullable private Object tag;

    public ModifierDataSourceFactory(@NonNull DataSourceFactory delegate, int type, @NonNull List<RequestModifier> requestModifiers, @NonNull List<ResponseModifier> responseModifiers) {
        // Uses a default network configuration and no URI-change listener.
        this(delegate, type, requestModifiers, responseModifiers, new NetworkConfiguration.Builder().get(), null);
    }

    public ModifierDataSourceFactory(@NonNull DataSourceFactory delegate, int type, @NonNull List<RequestModifier> requestModifiers, @NonNull List<ResponseModifier> responseModifiers, @NonNull NetworkConfiguration networkConfiguration, @Nullable RequestModifier.Listener requestModifierListener) {
        this.delegate = delegate;
        this.type = type;
        this.requestModifiers = requestModifiers;
        this.responseModifiers = responseModifiers;
        this.networkConfiguration = networkConfiguration;
        this.requestModifierListener = requestModifierListener;
    }

    public void forceDataSourceWrap(boolean force) {
        this.forceDataSourceWrap = force;
    }

    @Override public DataSource createDataSource() {
        // The tag is copied only into wrapped sources and is read at creation, so setTag affects
        // only sources created later.
        DataSource ds = createDataSource(this.type);
        if (ds instanceof ModifierDataSource) {
            ((ModifierDataSource) ds).tag = tag;
        }
        return ds;
    }

    @Override
    public DataSource createDataSource(int type) {
        // A null list counts as empty. Both branches build the delegate source with the factory's
        // own type field.
        if ((this.requestModifiers == null || this.requestModifiers.size() == 0) &&
                (this.responseModifiers == null || this.responseModifiers.size() == 0)) {
            if (forceDataSourceWrap) {
                // The header map returned by the delegate factory at this moment is handed to the
                // source.
                return new ModifierDataSource(delegate.createDataSource(this.type), this.type, this.requestModifiers, this.responseModifiers, getHeaderParameter(), requestModifierListener);
            }
            Log.w(TAG, "No active player controller found, delegating without modifications");
            return delegate.createDataSource(this.type);
        }
        return new ModifierDataSource(delegate.createDataSource(this.type), this.type, this.requestModifiers, this.responseModifiers, getHeaderParameter(), requestModifierListener);
    }

    @Override
    public void addHeaderParameter(@NonNull String name, @NonNull String value) {
        delegate.addHeaderParameter(name, value);
    }

    @Override
    public void clearHeaderParameters() {
        delegate.clearHeaderParameters();
    }

    @Override
    public void addQueryParameter(@NonNull String name, @NonNull String value) {
        delegate.addQueryParameter(name, value);
    }

    @Override
    public void clearQueryParameters() {
        delegate.clearQueryParameters();
    }

    @NonNull
    @Override
    public Map<String, String> getHeaderParameter() {
        return delegate.getHeaderParameter();
    }

    @NonNull
    @Override
    public Map<String, String> getQueryParameter() {
        return delegate.getQueryParameter();
    }

    public void setTag(@Nullable Object tag) {
        this.tag = tag;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    static class ModifierDataSource implements DataSource {

        private final DataSource delegate;
        private final int type;
        @Nullable private final List<RequestModifier> requestModifiers;
        @Nullable private final List<ResponseModifier> responseModifiers;
        private final Map<String, String> headerParameter;
        @Nullable private final RequestModifier.Listener requestModifierListener;
        @Nullable Object tag;

        ModifierDataSource(@NonNull DataSource delegate, int type, @Nullable List<RequestModifier> requestModifiers, @Nullable List<ResponseModifier> responseModifiers, @Nullable Map<String, String> headerParameter, @Nullable RequestModifier.Listener requestModifierListener) {
            this.delegate = delegate;
            this.type = type;
            this.requestModifiers = requestModifiers;
            this.responseModifiers = responseModifiers;
            this.headerParameter = headerParameter;
            this.requestModifierListener = requestModifierListener;
        }

        @Override
        public int getResponseCode() {
            // Always -1, whatever the delegate reports.
            return -1;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return this.delegate.getResponseHeaders();
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            this.delegate.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Without request modifiers, response modifiers are skipped as well.
            if (this.requestModifiers == null || this.requestModifiers.size() == 0) {
                Log.w(TAG, "No active player controller found, delegating without modification");
                return this.delegate.open(dataSpec);
            }

            // An empty map is used when no header parameters were given.
            Request request = new Request(this.type, dataSpec.uri, this.headerParameter == null ? new HashMap<String, String>() : this.headerParameter);
            // Modifiers run in list order, each seeing the previous result; a null keeps the
            // previous request. The change check compares against the original URI, so if A
            // rewrites a to b and B keeps b, the listener gets (a, b) twice.
            for (int i = 0; i < this.requestModifiers.size(); i++) {
                RequestModifier plugin = this.requestModifiers.get(i);
                // Set before each call because a modifier may return a new Request object.
                request.setTag(tag);
                Request newRequest = plugin.onRequest(request);
                if (newRequest == null) {
                    Log.w(TAG, "Request modifier " + plugin.toString() + " returned null. Using previous request");
                } else {
                    if (requestModifierListener != null && !Util.areEqual(dataSpec.uri, newRequest.getUri())) {
                        // We report a uri change
                        requestModifierListener.onUriChanged(request.type, dataSpec.uri, newRequest.getUri());
                    }
                    request = newRequest;
                }
            }

            // If our delegate is an HTTPDataSource we set the modified headers.
            if (this.delegate instanceof HttpDataSource) {
                HttpDataSource httpDataSource = (HttpDataSource) this.delegate;
                httpDataSource.clearAllRequestProperties();
                for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                    httpDataSource.setRequestProperty(entry.getKey(), entry.getValue());
                }
            } else if (this.delegate instanceof HeaderModifier) {
                HeaderModifier headerModifier = (HeaderModifier) this.delegate;
                headerModifier.clearAllHeaders();
                for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                    headerModifier.setHeader(entry.getKey(), entry.getValue());
                }
            }

            DataSpec newSpec = new DataSpec(request.getUri(), dataSpec.httpBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
            // The first spec in a chain stays the original, so nested wrappers all point back to
            // the caller's spec and not to a rewritten one.
            newSpec.setOriginalDataSpec(dataSpec.getOriginalDataSpec() != null ? dataSpec.getOriginalDataSpec() : dataSpec);

            long result;
            IOException ex = null;
            Map<String, List<String>> responseHeader = null;
            int responseCode = -1;
            // A failed open is held back so response modifiers still run; for an invalid response
            // code, headers and code come from the exception.
            try {
                result = this.delegate.open(newSpec);
            } catch (IOException e) {
                result = -1;
                ex = e;
                if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseHeader = ((HttpDataSource.InvalidResponseCodeException) e).headerFields;
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
                }
            }

            if (this.responseModifiers != null) {
                if (responseHeader == null) {
                    // Otherwise they are read from the delegate after open.
                    responseHeader = this.delegate.getResponseHeaders();
                }
                if (responseCode == -1) {
                    responseCode = this.delegate.getResponseCode();
                }
                Response response = new Response(5, newSpec.uri, responseHeader, responseCode, null);
                for (ResponseModifier responseModifier : this.responseModifiers) {
                    response.setTag(tag);
                    // Each modifier sees the previous result; a null is skipped.
                    Response modifiedResponse = responseModifier.onResponse(response);
                    if (modifiedResponse == null) {
                        Log.w(TAG, "ResponseModifier " + responseModifier + " returned a null response. Ignoring.");
                        continue;
                    }
                    response = modifiedResponse;
                }
            }

            if (ex != null) {
                // The original failure is rethrown only after the response modifiers have run.
                throw ex;
            }

            return result;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            // Reads and closes go straight to the delegate; only open is modified.
            return this.delegate.read(buffer, offset, readLength);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return this.delegate.getUri();
        }

        @Override
        public void close() throws IOException {
            this.delegate.close();
        }
    }
}
