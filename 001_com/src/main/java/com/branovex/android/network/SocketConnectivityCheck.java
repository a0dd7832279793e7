package com.branovex.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import com.branovex.logutils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A {@link ConnectivityCheck} implementation that opens a socket to
 * provided host/port.
 */
public class SocketConnectivityCheck implements ConnectivityCheck {
    private static final String TAG = "SocketConnectivityCheck";

    private final @NonNull ConnectivityManager connectivityManager;
    private final @NonNull String lookupHost;
    private final int port;
    private final int timeoutMs;

    /**
     * Creates a new instance of this check.
     *
     * @param lookupHost the host we want to open a socket to
     * @param timeoutMs  the timeout we use to open the socket.
     */
    public SocketConnectivityCheck(@NonNull Context context,
                                   @NonNull String lookupHost,
                                   int port,
                                   int timeoutMs) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.lookupHost = lookupHost;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public boolean isConnected() {
        // The local network state is checked first. Because && short-circuits, the host is
        // contacted only when the active network reports connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnectedToLan = networkInfo != null && networkInfo.isConnected();
        return isConnectedToLan && connectToHost();
    }

    private boolean connectToHost() {
        try {
            // The constructor resolves the host name. If it cannot be resolved, connect throws
            // UnknownHostException, an IOException, and the check reports false.
            InetSocketAddress socketAddress = new InetSocketAddress(lookupHost, port);

            Socket socket = new Socket();
            // Blocks for up to timeoutMs. A value of 0 means no timeout.
            socket.connect(socketAddress, timeoutMs);
            // The socket only proves reachability. No data is sent, and it is closed at once.
            socket.close();

            return true;
        } catch (IOException e) {
            Log.w(TAG, "Connecting to host, received exception: " + e);
        }
        return false;
    }
}
