package com.branovex.android.network;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * The request to be downloaded.
 */
public class Request extends NetworkMessage<String> {
    /**
     * Use when the Request is referring to a manifest download operation.
     */
    public static final int DATA_TYPE_MANIFEST = 0;
    /**
     * Use when the Request is referring to a segment download operation.
     */
    public static final int DATA_TYPE_SEGMENT = 1;
    /**
     * Use when the Request is of none of the other types.
     */
    public static final int DATA_TYPE_OTHER = 2;
    /**
     * Types 3 to 7 select their own timeouts in NetworkConfiguration. Type 1 (segment), type 2
     * (other) and any other int fall to the default branches and use the segment timeouts.
     */
    public static final int DATA_TYPE_DRM_PROVISION = 3;
    public static final int DATA_TYPE_DRM_LICENSE = 4;
    public static final int DATA_TYPE_DASH_CALLBACK = 5;
    public static final int DATA_TYPE_DATAGRAM = 6;
    public static final int DATA_TYPE_THUMBNAIL = 7;
    @RequestType
    public final int type;
    /**
     * Same map object as NetworkMessage.headers, made public; edits through either name are seen
     * by both.
     */
    @NonNull
    public final Map<String, String> headers = super.headers;

    /**
     * Create a request of the specified type and Uri
     *
     * @param type The actual type of this Request.
     * @param uri  Url where this request is directed.
     */
    public Request(@RequestType int type, @NonNull Uri uri) {
        this(type, uri, null);
    }

    /**
     * Create a request of the specified type and Uri with custom additional headers
     *
     * @param type    The actual type of this Request.
     * @param uri     Url where this request is directed.
     * @param headers Headers added to the request. They are copied into the mutable {@link #headers} field.
     */
    public Request(@RequestType int type, @NonNull Uri uri, @Nullable Map<String, String> headers) {
        this(type, uri, headers, null);
    }

    /**
     * Create a request of the specified type and Uri with custom additional headers and data
     *
     * @param type    The actual type of this Request.
     * @param uri     Url where this request is directed.
     * @param headers Headers added to the request. They are copied into the mutable {@link #headers} field.
     * @param data    Optional byte array to upload to the server with this request.
     */
    public Request(@RequestType int type, @NonNull Uri uri, @Nullable Map<String, String> headers, @Nullable byte[] data) {
        // The type is stored as given; no check limits it to the DATA_TYPE constants.
        super(uri, headers, data);
        this.type = type;
    }

    /**
     * Public entry point to the null-checked setUriInternal. The type stays final, so only the
     * endpoint changes.
     */
    public void setUri(@NonNull Uri uri) {
        setUriInternal(uri);
    }

    @Override
    public void setTag(@Nullable Object tag) {
        // Overrides only to make the package-private setter public.
        super.setTag(tag);
    }

    /**
     * SOURCE retention: the annotation is dropped at compile time and places no runtime limit on
     * the int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestType {
    }
}
