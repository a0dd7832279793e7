package com.branovex.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Connectivity check that verifies that it is possible to resolve the given host URL or domain.
 * If no host or domain is provided, only the availability of an Internet connection is tested.
 */
public class DefaultConnectivityCheck implements ConnectivityCheck {

    private static final String TAG = "ConnectivityCheck";

    @NonNull
    private final ConnectivityManager connectivityManager;
    @Nullable
    private final String lookupHost;

    /**
     * Test connectivity with host "google.com".
     * @param context the context.
     */
    public DefaultConnectivityCheck(@NonNull final Context context){
        this(context, "google.com");
    }

    /**
     * Test connectivity with specific host.
     * @param context the context.
     * @param lookupHost the host or domain to test.
     */
    public DefaultConnectivityCheck(@NonNull final Context context, @Nullable final String lookupHost){
        this.connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.lookupHost = lookupHost;
    }

    @Override
    public boolean isConnected() {
        // Null when no network is active, which counts as not connected.
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean result = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        // The DNS lookup only runs once the platform reports a connected network. A null host
        // skips the lookup, so only the network state decides.
        if(result && lookupHost != null){
            result = resolveLookupHost();
        }
        return result;
    }

    private boolean resolveLookupHost() {
        try {
            // InetAddress.getByName blocks until resolution finishes or fails.
            final InetAddress ipAddress = InetAddress.getByName(lookupHost);
            final String ip = ipAddress.getHostAddress();
            // An empty address string is treated the same as a failed lookup.
            if (ip == null || ip.equals("")) {
                Log.w(TAG, "Unable to resolve host " + lookupHost + ", assuming no connectivity.");
                return false;
            }
        } catch (final UnknownHostException localUnknownHostException) {
            Log.w(TAG, "Unknown host " + lookupHost + ", assuming no connectivity.");
            return false;
        }
        return true;
    }
}
