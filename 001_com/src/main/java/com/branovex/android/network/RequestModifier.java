package com.branovex.android.network;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * <p>
 * Allow the modification of requests at runtime.
 */
public interface RequestModifier {

    /**
     * Process a request and return an updated version of a request with modifications applied
     *
     * @param original The request to process
     * @return A request, with relevant attributes modified.
     * @throws IOException If an error occurs while processing a request
     */
    @NonNull
    Request onRequest(@NonNull Request original) throws IOException;

    /**
     * Listener called when the Uri of a request is changed
     */
    public interface Listener {
        /**
         * Called when the Uri of a request is changed
         *
         * @param type  Type of request where the Uri was changed
         * @param old   Old Uri
         * @param value New Uri
         */
        void onUriChanged(int type, @NonNull Uri old, @NonNull Uri value);
    }
}
