package com.branovex.android.network;

/**
 * Tells whether the device can reach the network. PlayerSDK.CONNECTIVITY_CHECKER holds the one in
 * use; data sources ask it after a failed request to decide whether to wait for the connection
 * to come back.
 * <p>
 * Implementations may block (for example to open a socket), so they must not be called on the
 * main thread.
 */
public interface ConnectivityCheck {

    /**
     * @return true if the network is usable
     */
    boolean isConnected();
}
