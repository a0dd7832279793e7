/*
 * Holds the endpoint Uri, a header map and an optional byte payload for subclasses such as
 * Request, which picks the header value type. The constructor rejects a null Uri and stores its
 * own copy of the given headers, and setUriInternal keeps the same non-null rule after
 * construction.
 */
package com.branovex.android.network;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for getter/setter of endpoint address, headers and request/response body
 */
public abstract class NetworkMessage<HeaderValueType> {
    /**
     * Never null: a null map passed to the constructor becomes an empty HashMap.
     */
    @NonNull
    protected final Map<String, HeaderValueType> headers;
    /**
     * Endpoint address of this message.
     */
    @NonNull
    protected Uri uri;
    /**
     * Request/response data payload, please use {@link #setData(byte[])} to set or replace it.
     */
    @Nullable
    protected byte[] data;
    @Nullable
    private Object tag;

    protected NetworkMessage(@NonNull Uri uri, @Nullable Map<String, HeaderValueType> headers, @Nullable byte[] data) {
        this.data = data;
        if (uri == null) {
            throw new NullPointerException("Null Uri not permitted");
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        // Copying means later changes to the caller's map do not reach this message, and edits
        // here do not reach the caller.
        this.headers = new HashMap<>(headers);
        this.uri = uri;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    /**
     * Final, so no subclass can skip the null check; Request exposes it publicly through setUri.
     */
    protected final void setUriInternal(@NonNull Uri uri) {
        if (uri == null) {
            throw new NullPointerException("Null URI is not permitted");
        }
        this.uri = uri;
    }

    @Nullable
    public byte[] getData() {
        return data;
    }

    public void setData(@Nullable byte[] data) {
        this.data = data;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    /**
     * Package-private, so only code in this package can set the tag; Request overrides it to make
     * it public.
     */
    void setTag(@Nullable Object tag) {
        this.tag = tag;
    }
}
