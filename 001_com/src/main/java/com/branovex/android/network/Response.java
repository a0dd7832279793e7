package com.branovex.android.network;

import android.net.Uri;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;

/**
 * This class represents the result of a request.
 */
public class Response extends NetworkMessage<List<String>> {
    /**
     * Defines that the response is from a DRM provisioning related request.
     */
    public static final int DATA_TYPE_DRM_PROVISION = 3;
    /**
     * Defines that the response is from a DRM license related request.
     */
    public static final int DATA_TYPE_DRM_LICENSE = 4;
    /**
     * Defines that the response contains other data. Neither DRM related nor
     * manifest data.
     */
    public static final int DATA_TYPE_OTHER = 5;

    @IntDef
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResponseType {
    }

    /**
     * The headers of the response from the server. Note: that all values are exposed
     * as lists of strings since HTTP
     * allows multiple values (lists) for header fields. Set must not contain null strings.
     * This needs to be a list so we can
     * access the headers with their case.
     */
    @NonNull
    public final Map<String, List<String>> headers = super.headers;

    /**
     * What type of request this reply is for
     */
    public final int type;

    /**
     * The URI that was requested.
     */
    public final @NonNull
    Uri uri;

    /**
     * The response code for the request.
     */
    public final int responseCode;

    /**
     * Constructor
     */
    public Response(@ResponseType int type,
                    @NonNull Uri uri,
                    @Nullable Map<String, List<String>> headers,
                    int responseCode,
                    @Nullable byte[] data) {
        // Field initialisers, including headers = super.headers above, run only after this call
        // returns, so they pick up the map the base class stored from these arguments.
        super(uri, headers, data);

        this.type = type;
        // Read back from the base class rather than from the parameter, so this field matches the
        // URI the base class holds.
        this.uri = super.getUri();
        this.responseCode = responseCode;
    }

    @Override
    public void setTag(@Nullable Object tag) {
        // Delegates unchanged to the base class.
        super.setTag(tag);
    }
}
