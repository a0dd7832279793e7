package com.branovex.android.network;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Checks the network availability by trying to connect to Google's DNS server (8.8.8.8) port 53.
 */
public final class GoogleDNSConnectivityCheck extends SocketConnectivityCheck {

  /**
   * Defaults the connection timeout to 5000 ms, so a check can block that long.
   */
  public GoogleDNSConnectivityCheck(@NonNull Context context) {
    this(context, 5000);
  }

  public GoogleDNSConnectivityCheck(@NonNull Context context, int timeoutMs) {
    super(context, "8.8.8.8", 53, timeoutMs);
  }
}
