package com.branovex.android.utils;

import android.util.Log;

import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.CustomX509TrustManager;
import com.branovex.android.player.PlayerController;

import javax.net.ssl.SSLSocketFactory;

public class SslUtils {

  private final static String TAG = "SslUtils";

  private SslUtils() {
  }

  /**
   * Returns a valid SSLSocketFactory to be used in secure connections.
   *
   * @param playerController a {@link PlayerController} with a custom installed
   *                         {@link SSLSocketFactory}. May be null.
   * @return a valid SSLSocketFactory or null
   */
  @Nullable
  public static SSLSocketFactory getSslSocketFactory(@Nullable PlayerController playerController) {
    // A factory set on the controller always takes precedence.
    SSLSocketFactory sslSocketFactory = playerController != null ? playerController.getSSLSocketFactory() : null;
    // SSL_KEY_STORE is only a fallback: it builds a factory when the controller has none and is
    // ignored with a warning otherwise.
    if (PlayerSDK.SSL_KEY_STORE != null) {
      if (sslSocketFactory == null) {
        sslSocketFactory = CustomX509TrustManager.createSSLSocketFactory(PlayerSDK.SSL_KEY_STORE);
      } else {
        Log.w(TAG, "Ignoring PlayerSDK.SSL_KEY_STORE as custom SSLSocketFactory is installed");
      }
    }
    return sslSocketFactory;
  }
}
