package com.branovex.android.network;

import java.io.IOException;

/**
 * Thrown by a data source that waited for a lost network connection once the connection is
 * back. The failed load can be retried; it is not reported as a download error.
 */
public class ConnectivityRegainedException extends IOException {

    public ConnectivityRegainedException() {
        super("Connectivity regained");
    }
}
