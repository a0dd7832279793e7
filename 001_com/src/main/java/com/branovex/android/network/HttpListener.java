package com.branovex.android.network;

import androidx.annotation.NonNull;

import java.net.URL;

/**
 * Listener for HTTP events of the player's requests, added with
 * PlayerController.addHttpListener. Called on the main thread.
 */
public interface HttpListener {

    /**
     * A request was redirected.
     *
     * @param requestType  the type of the request, one of the Request DATA_TYPE_ constants
     * @param responseCode the HTTP status of the redirect, for example 302
     * @param from         the url that was requested
     * @param to           the url the request was redirected to
     */
    void onRedirect(int requestType, int responseCode, @NonNull URL from, @NonNull URL to);
}
