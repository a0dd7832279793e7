package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmUtils;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * This class represents the base dynamic DRM callback.
 */
abstract class BaseDrmCallback {
    @Nullable
    protected final List<RequestModifier> requestModifiers;

    @Nullable
    protected final List<ResponseModifier> responseModifiers;

    protected final int connectionTimeoutMs;

    protected final int readTimeoutMs;

    protected final int acquisitionTimeoutMs;

    /**
     * The SSL socket factory used for connections. Can be null.
     */
    @Nullable
    protected final SSLSocketFactory sslSocketFactory;

    /**
     * The tag for outgoing requests.
     */
    @Nullable
    protected final Object networkTag;

    /**
     * The modifier lists are stored as given, not copied. A null list means there are no
     * modifiers.
     */
    protected BaseDrmCallback(@Nullable final List<RequestModifier> requestModifiers,
                              @Nullable final List<ResponseModifier> responseModifiers,
                              final int connectionTimeoutMs, final int readTimeoutMs,
                              final int acquisitionTimeoutMs,
                              @Nullable final SSLSocketFactory sslSocketFactory,
                              @Nullable final Object networkTag) {
        this.requestModifiers = requestModifiers;
        this.responseModifiers = responseModifiers;
        this.connectionTimeoutMs = connectionTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.acquisitionTimeoutMs = acquisitionTimeoutMs;
        this.sslSocketFactory = sslSocketFactory;
        this.networkTag = networkTag;
    }

    /**
     * Runs the modifiers in list order, and each one receives the previous result. A null return
     * keeps the previous request. With no list, the request only gets the tag.
     */
    @NonNull
    protected Request applyRequestModifiers(@NonNull final Request request) throws IOException {
        Request out = request;
        if (requestModifiers == null) {
            out.setTag(networkTag);
            return out;
        }

        for (final RequestModifier modifier : requestModifiers) {
            // Set the network tag before calling the modifier so that one requesting the
            // tag in the modifier has really the tag.
            out.setTag(networkTag);

            // Call the modifier
            Request modified = modifier.onRequest(out);
            if (modified != null) {
                out = modified;
            }
        }
        // The tag is set again after the loop because the last modifier may return a different
        // request or change its tag. The result always carries networkTag.
        out.setTag(networkTag);
        return out;

    }

    /**
     * Invokes all response modifiers
     *
     * @param response the response to modify
     * @return the modified response; this method ensures that the tag of the response equals the current networkTag of this callback
     */
    @NonNull
    protected Response applyResponseModifiers(@NonNull final Response response) {
        Response out = response;

        if (responseModifiers == null) {
            out.setTag(networkTag);
            return out;
        }

        // Call all response modifiers
        for (final ResponseModifier responseModifier : responseModifiers) {
            // Set the network tag before calling the modifier so that one requesting the
            // tag in the modifier has really the tag.
            out.setTag(networkTag);
            Response modified = responseModifier.onResponse(out);
            // A null from a modifier keeps the previous response rather than ending the chain.
            if (modified != null) {
                out = modified;
            }
        }

        out.setTag(networkTag);
        return out;
    }

    @NonNull
    protected byte[] executeModifierPost(@NonNull final String url, @Nullable final byte[] data,
                                         @Nullable final Map<String, String> requestProperties,
                                         @Nullable final HashMap<String, List<String>> responseHeaders,
                                         final int responseType) throws IOException {
        // Only the response modifiers are handed to DrmUtils here. Timeouts, socket factory and
        // tag come from this callback.
        return DrmUtils.executeModifierPost(url, data, requestProperties, responseHeaders, connectionTimeoutMs,
                readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory,
                responseModifiers, responseType, networkTag);
    }
}
