/*
 * Routes each open to a file, asset, content, zip or HTTP source chosen by the URI scheme, after
 * first swapping in a copy under the player controller's offline path when one exists on disk.
 * When an HTTP open or read fails, the loading thread can block on networkLock until the network
 * returns or the controller is released. While it waits, a timer on a private handler thread, a
 * connectivity broadcast receiver and a controller release listener share the receiver fields and
 * wake it with notifyAll. A successful wait makes open retry once. Calls must follow open, read,
 * close, because open requires that the previous source was closed.
 */
package com.branovex.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.downloader.ZipDataSource;
import com.branovex.android.player.AbstractPlayerControllerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerListener;
import com.branovex.logutils.Log;
import com.branovex.utils.FileHelper;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ExtendedDataSource implements DataSource, HeaderModifier {

  private static final String TAG = "DataSource";

  private static final String SCHEME_ASSET = "asset";

  private static final String SCHEME_CONTENT = "content";

  private static final String SCHEME_ZIP = "zip";

  // The five delegates are built once and reused; each open only picks one of them.
  private final DataSource fileDataSource;

  private final HttpDataSource httpDataSource;
  private final DataSource assetDataSource;

  private final DataSource contentDataSource;

  private final ZipDataSource zipDataSource;

  // Null before the first open and after close; open asserts this, so every open after the first
  // needs a close before it.
  @Nullable private DataSource dataSource;

  // Set after the offline swap, so it can hold a local file URI; close leaves it in place.
  private Uri lastUri;

  // A non-null receiver means a loader is waiting; the wait loop ends as soon as it is set back to
  // null.
  private ConnectivityChangeReceiver connectivityChangeReceiver;
  private HandlerThread connectivityChangeHandlerThread;
  private Handler connectivityChangeHandler;

  // Guards the receiver, thread and handler fields and releasedWhileWaiting, and is the monitor
  // the waiting loader sleeps on.
  private final Object networkLock = new Object();

  // Set under networkLock when the controller is released while a loader waits.
  private boolean releasedWhileWaiting;

  // When null, there is no offline swap and no waiting for connectivity.
  @Nullable private final PlayerController playerController;

  // Registered only while a loader waits, so a release can end the wait instead of leaving the
  // loader blocked.
  private final PlayerControllerListener playerControllerListener = new AbstractPlayerControllerListener() {
    @Override
    public void onRelease(PlayerController controller) {
      // Remove all connectivity handlers etc
      synchronized (networkLock) {
        try {
          Log.i(TAG, "PlayerController released, removing connectivity change listener");
          // Set before teardown, because the woken loader checks it to return quietly rather than
          // throw ConnectivityRegainedException.
          releasedWhileWaiting = true;
          removeConnectivityChecker(controller);
        } finally {
          // In finally so the loader is woken even if unregistering fails.
          networkLock.notifyAll();
        }
      }
    }
  };

  public ExtendedDataSource(Context context, String userAgent) {
    this(context, null, userAgent, false, null);
  }

  public ExtendedDataSource(Context context, TransferListener listener, String userAgent) {
    this(context, listener, userAgent, false, null);
  }

  public ExtendedDataSource(Context context, TransferListener listener, String userAgent, boolean allowCrossProtocolRedirects, @Nullable SSLSocketFactory sslSocketFactory) {
    // Connect and read timeouts are both 8000 ms. The delegated constructor attaches the listener
    // to the file and content sources and passes it to the zip source, but not to the HTTP source,
    // so it is added here.
    this(context, listener, new DefaultHttpDataSource(userAgent, 8000, 8000, allowCrossProtocolRedirects, null, sslSocketFactory));
    if (listener != null) {
      httpDataSource.addTransferListener(listener);
    }
  }

  // The caller's HTTP source is used as given; the listener is not attached to it here.
  public ExtendedDataSource(Context context, TransferListener listener, HttpDataSource httpDataSource) {
    this(context, listener, httpDataSource, null);
  }

  public ExtendedDataSource(Context context, TransferListener listener, HttpDataSource httpDataSource, @Nullable PlayerController playerController) {
    this.httpDataSource = Assertions.checkNotNull(httpDataSource);

    fileDataSource = new FileDataSource();
    assetDataSource = new AssetDataSource(context);
    contentDataSource = new ContentDataSource(context);
    zipDataSource = new ZipDataSource(listener);

    this.playerController = playerController;

    if (listener != null) {
      fileDataSource.addTransferListener(listener);
      contentDataSource.addTransferListener(listener);
    }
  }

  @Override
  public void setHeader(String key, String value) {
    // Headers go to the HTTP source whichever delegate is active, and they stay set for later
    // opens.
    this.httpDataSource.setRequestProperty(key, value);
  }

  @Override
  public void clearHeader(String key) {
    this.httpDataSource.clearRequestProperty(key);
  }

  @Override
  public void clearAllHeaders() {
    this.httpDataSource.clearAllRequestProperties();
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    // Empty map when no source is open.
    return dataSource == null ? Collections.<String, List<String>>emptyMap() : dataSource.getResponseHeaders();
  }

  @Override
  public int getResponseCode() {
    return dataSource == null ? -1 : dataSource.getResponseCode();
  }

  // Unlike the constructors, this also reaches the asset source.
  @Override
  public void addTransferListener(TransferListener transferListener) {
    httpDataSource.addTransferListener(transferListener);
    fileDataSource.addTransferListener(transferListener);
    assetDataSource.addTransferListener(transferListener);
    contentDataSource.addTransferListener(transferListener);
    zipDataSource.addTransferListener(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    Assertions.checkState(dataSource == null);
    // Check if we can use a local version
    DataSpec localVersionSpec = maybeReplaceWithLocalUrl(dataSpec);
    if (localVersionSpec != null) {
      dataSpec = localVersionSpec;
    }

    lastUri = dataSpec.uri;
    String scheme = dataSpec.uri.getScheme();

    if (Util.isLocalFileUri(dataSpec.uri)) {
      if (dataSpec.uri.getPath().startsWith("/android_asset/")) {
        dataSource = assetDataSource;
      } else {
        dataSource = fileDataSource;
      }
    } else if (SCHEME_ASSET.equals(scheme)) {
      dataSource = assetDataSource;
    } else if (SCHEME_CONTENT.equals(scheme)) {
      dataSource = contentDataSource;
    } else if (SCHEME_ZIP.equals(scheme)) {
      dataSource = zipDataSource;
    } else {
      dataSource = httpDataSource;
    }

    // If the wait returns without throwing, the original error is rethrown. If it signals regained
    // connectivity, the open is retried once, and a second failure propagates without another
    // wait.
    try {
      return dataSource.open(dataSpec);
    } catch (IOException e) {
      try {
        maybeWaitForConnectivity();
      } catch (ConnectivityRegainedException cre) {
        Log.w(TAG, "Connectivity regained, re-opening connection");
        return dataSource.open(dataSpec);
      }
      throw e;
    }

  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    try {
      // The field is read once so the null check and the call use the same reference; -1 is
      // ExoPlayer's end-of-input result.
      DataSource dataSource = this.dataSource;
      if (dataSource == null) {
        return -1;
      }
      return dataSource.read(buffer, offset, readLength);
    } catch (IOException e) {
      // No re-read happens here: either e is rethrown, or the ConnectivityRegainedException from
      // the wait escapes in its place.
      maybeWaitForConnectivity();
      throw e;
    }
  }

  // Returns null when the URI is already local, there is no controller or offline path, or the
  // file is missing. Otherwise it returns a spec with the local URI that keeps the body,
  // positions, length, key and flags.
  @Nullable private DataSpec maybeReplaceWithLocalUrl(DataSpec dataSpec) {
    if (Util.isLocalFileUri(dataSpec.uri)) {
      return null;
    }
    if (playerController == null) {
      return null;
    }
    String localBaseUrl = playerController.getOfflinePath();
    if (localBaseUrl != null) {
      // The offline path and the converted path are joined with no separator added.
      Uri local = Uri.parse(localBaseUrl + FileHelper.convertToLocalFilePath(dataSpec.uri));
      File file = new File(local.getPath());
      if (file.exists()) {
        return new DataSpec(local, dataSpec.httpBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
      }
    }
    return null;
  }

  // Waits only when checks are enabled, the active source is HTTP, a controller exists and no
  // other wait is running. A second thread that arrives while the receiver is set returns at once.
  private void maybeWaitForConnectivity() throws ConnectivityRegainedException {
    if (!PlayerSDK.ENABLE_CONNECTIVITY_CHECKS) {
      return;
    }
    if (dataSource != httpDataSource) {
      return;
    }
    if (this.playerController == null) {
      return;
    }
    synchronized (networkLock) {
      if (connectivityChangeReceiver == null) {
        boolean connected = isNetworkAvailable();
        Log.d(TAG, "Initial connectivity check, connected = " + connected);

        if (!connected) {
          // Listeners hear about the loss before the receiver is registered.
          playerController.getPlayerListeners().reportConnectivityLost();
          Log.w(TAG, "No network connection available, registering connectivity listener and waiting...");
          // Cleared so a release from an earlier wait does not end this one.
          releasedWhileWaiting = false;
          addConnectivityChecker(playerController);
          try {

            // The loop absorbs spurious wakeups; only nulling the receiver ends it.
            while (connectivityChangeReceiver != null) {
              networkLock.wait();
            }

          } catch (InterruptedException ignore) {
            // On interrupt the method returns normally, so the caller rethrows its own
            // IOException; the finally block still tears down.
            return;
          } finally {
            // The teardown is idempotent, so running it again after a connect or release only
            // removes the controller listener.
            removeConnectivityChecker(playerController);
          }

          if (releasedWhileWaiting) {
            return;
          }
          Log.i(TAG, "Connectivity regained!");
          playerController.getPlayerListeners().reportConnectivityGained();
          // This exception is how open learns it should retry.
          throw new ConnectivityRegainedException();
        }
      }
    }
  }

  @Override
  public Uri getUri() {
    return dataSource == null ? null : dataSource.getUri();
  }

  /**
   * Returns the Uri of the last opened DataSpec.
   *
   * @return The Uri or null.
   */
  public Uri getLastUri() {
    return this.lastUri;
  }

  // Close errors are logged and swallowed, and the field is always reset so the next open passes
  // its state check.
  @Override
  public void close() throws IOException {
    if (dataSource != null) {
      try {
        dataSource.close();
      } catch (Throwable ignore) {
        Log.e(TAG, "Error while closing source: " + ignore.getMessage());
      } finally {
        dataSource = null;
      }
    }
  }

  // Uses the SDK's checker if one is set, otherwise a new socket check each call, which can block
  // for up to its 5000 ms timeout.
  private boolean isNetworkAvailable() {
    ConnectivityCheck checker = PlayerSDK.CONNECTIVITY_CHECKER;
    if (checker == null) {
      checker = new GoogleDNSConnectivityCheck(PlayerSDK.getContext());
    }
    return checker.isConnected();
  }

  // Callers hold networkLock. It unregisters the receiver, cancels the pending timer, stops the
  // thread and nulls the fields; nulling the receiver is what ends the wait loop.
  private void removeConnectivityChecker(PlayerController playerController) {
    if (playerController == null) {
      return;
    }
    Log.d(TAG, "Removing connectivity checker");
    if (connectivityChangeReceiver != null) {
      playerController.getContext().unregisterReceiver(connectivityChangeReceiver);
      if (connectivityChangeHandler != null) {
        connectivityChangeHandler.removeCallbacks(connectivityChangeReceiver);
      }
    }
    if (connectivityChangeHandlerThread != null) {
      connectivityChangeHandlerThread.quit();
    }
    connectivityChangeHandlerThread = null;
    connectivityChangeHandler = null;
    connectivityChangeReceiver = null;
    playerController.removePlayerControllerListener(this.playerControllerListener);
  }

  // Callers hold networkLock. Broadcasts are delivered on the low-priority handler thread, and the
  // same object is posted as a timer that polls every CONNECTIVITY_CHECK_PERIOD_MS.
  private void addConnectivityChecker(PlayerController playerController) {
    if (playerController == null) {
      return;
    }
    if (connectivityChangeReceiver != null) {
      removeConnectivityChecker(playerController);
    }
    Log.d(TAG, "Adding connectivity checker");
    // After any removal the handler is null, so each wait starts a fresh thread.
    if (connectivityChangeHandler == null) {
      connectivityChangeHandlerThread = new HandlerThread("Connectivity-Checker", Thread.MIN_PRIORITY);
      connectivityChangeHandlerThread.start();
      connectivityChangeHandler = new Handler(connectivityChangeHandlerThread.getLooper());
    }
    connectivityChangeReceiver = new ConnectivityChangeReceiver();
    playerController.getContext().registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, connectivityChangeHandler);
    connectivityChangeHandler.postDelayed(connectivityChangeReceiver, PlayerSDK.CONNECTIVITY_CHECK_PERIOD_MS);

    playerController.addPlayerControllerListener(this.playerControllerListener);
  }

  // Both the timer and the broadcast end in isConnected; only the timer path reschedules itself
  // while still offline.
  private class ConnectivityChangeReceiver extends BroadcastReceiver implements Runnable {
    ConnectivityChangeReceiver() {
    }

    @Override
    public void run() {
      Log.d(TAG, "Timer event, check connection");
      if (!isConnected()) {
        synchronized (networkLock) {
          // The check ran outside the lock, so a teardown may already have cleared the handler.
          if (connectivityChangeHandler != null) {
            connectivityChangeHandler.postDelayed(connectivityChangeReceiver, PlayerSDK.CONNECTIVITY_CHECK_PERIOD_MS);
          }
        }
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "Network change event, check connection");
      isConnected();
    }

    private boolean isConnected() {
      // The probe runs before taking the lock so other holders of networkLock are not blocked
      // while it runs.
      boolean isConnected = isNetworkAvailable();
      synchronized (networkLock) {
        if (isConnected) {
          try {
            // unregister receiver etc
            removeConnectivityChecker(playerController);
          } finally {
            networkLock.notifyAll();
          }
        }
      }
      return isConnected;
    }
  }
}
