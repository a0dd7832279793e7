package com.branovex.android.network;

import androidx.annotation.NonNull;

/**
 * <p>
 * Allows the inspection and modification of responses at runtime, the counterpart of
 * {@link RequestModifier}. Modifiers run in the order they were added, each on the result of the
 * one before.
 */
public interface ResponseModifier {

    /**
     * Process a response and return it, or an updated version of it with modifications applied.
     *
     * @param response The response to process; its tag is the network tag of the request
     * @return A response, with relevant attributes modified. Callers ignore a null return and
     * keep the response they passed.
     */
    @NonNull
    Response onResponse(@NonNull Response response);
}
