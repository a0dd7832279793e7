package com.branovex.android.adverts;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * This interface should be implemented by ad clients that are
 * capable to play ads back themselves and display their
 * own view to the user.
 * Use {@link com.branovex.android.adverts.AdInterface} to implement the listener
 * for the client when playing ads started via VAST on default or IMA ad views.
 */
public interface AdClientInterface {
    /**
     * Set a listener on the ad client
     *
     * @param listener The listener that gets notified by the client
     */
    void setClientListener(@Nullable AdClientInterface.Listener listener);

    /**
     * Get the currently set listener
     * @return The listener or null, if not set
     */
    @Nullable
    AdClientInterface.Listener getClientListener();

    /**
     * Listener interface
     */
    interface Listener {
        /**
         * Get metadata that should be linked to an ad
         *
         * @param ad The ad requesting tracking data
         * @return The bundle with the corresponding metadata (can be null)
         */
        @Nullable
        Bundle onGetMetadata(@NonNull Ad ad);
    }
}
