package com.branovex.sdk.broadpeak;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.thumbs.ExtensibleSdkElement;

import java.io.IOException;

/**
 * This {@code ExtensibleSdkElement.Extension} loads the requests of an {@code ExtensibleSdkElement} through a Broadpeak session.
 */
@SuppressWarnings("unused")
public class BroadpeakSdkElementExtension implements ExtensibleSdkElement.Extension {

  @Nullable
  private BroadpeakRequestModifier requestModifier;

  @Nullable
  private final AnalyticsMetaData broadpeakMetadata;

  public BroadpeakSdkElementExtension() {
    this(null);
  }

  public BroadpeakSdkElementExtension(@Nullable AnalyticsMetaData broadpeakMetadata) {
    super();
    this.requestModifier = null;
    this.broadpeakMetadata = broadpeakMetadata;
  }

  @NonNull
  @Override
  public Class<? extends ExtensibleSdkElement.Extension> id() {
    // Uses the runtime class, so a subclass is registered under its own id.
    return BroadpeakSdkElementExtension.this.getClass();
  }

  @Override
  public void onPrepare(@NonNull ExtensibleSdkElement sdkElement) {
    // Tears down any earlier modifier and its sessions first, so calling prepare again does not
    // leave an old modifier attached.
    onDestroy(sdkElement);
    final SessionManager sessionManager = new SessionManager(null);

    // Add a Broadpeak session for the current config, if there is one
    PlayerConfig config = sdkElement.getCurrentConfig();
    // Without a config, the modifier still gets attached, but with no session.
    if (config != null) {
      AnalyticsMetaData bpMetaData;
      // Precedence: the config's metadata, then the constructor's metadata, then non-live metadata
      // with an empty asset id.
      if (config.analyticsMetaData != null) {
        bpMetaData = config.analyticsMetaData;
      } else if (broadpeakMetadata != null) {
        bpMetaData = broadpeakMetadata;
      } else {
        bpMetaData = new AnalyticsMetaData(false, "");
      }
      // The builder below writes into the metadata it is given, so it gets a copy: the metadata of
      // the player's config and of this extension stay as they are.
      AnalyticsMetaData source = bpMetaData;
      bpMetaData = new AnalyticsMetaData(source.live, source.assetId);
      bpMetaData.viewerId = source.viewerId;
      bpMetaData.durationSeconds = source.durationSeconds;
      bpMetaData.extra.putAll(source.extra);
      Bundle customParams = bpMetaData.extra.getBundle(BroadpeakPlugin.EXTRA_BROADPEAK_CUSTOM_PARAMETERS);
      if (customParams == null) {
        customParams = new Bundle();
      } else {
        // Copied before adding the flag, so the Bundle object read from the metadata is not
        // changed itself.
        customParams = new Bundle(customParams);
      }
      customParams.putString("stp", "true");
      bpMetaData = new BroadpeakPlugin.MetadataBuilder(bpMetaData).customParameters(customParams).get();
      // The session is built from a copied config carrying the updated metadata. The element's own
      // config is not replaced.
      config = new PlayerConfig.Builder(config).analyticsMetaData(bpMetaData).get();
      sessionManager.addSession(config);
    }

    this.requestModifier = new BroadpeakRequestModifier(sessionManager);
    // Broadpeak failures are only logged here. They do not stop the element.
    this.requestModifier.setErrorListener(this::onBroadpeakError);
    sdkElement.addRequestModifier(this.requestModifier);
  }

  private void onBroadpeakError(@NonNull BranovexPlayerException error) {
    error.log();
  }

  @Override
  public void onDestroy(@NonNull ExtensibleSdkElement sdkElement) {
    // The field is cleared after teardown, so a second call does nothing.
    if (requestModifier != null) {
      sdkElement.removeRequestModifier(requestModifier);
      requestModifier.destroy();
      requestModifier = null;
    }
  }


  private static class BroadpeakRequestModifier implements RequestModifier {

    interface ErrorListener {
      void onError(@NonNull BranovexPlayerException exception);
    }

    @NonNull
    private final SessionManager sessionManager;

    @Nullable
    private ErrorListener errorListener;

    public BroadpeakRequestModifier(@NonNull SessionManager sessionManager) {
      super();
      this.sessionManager = sessionManager;
    }

    @NonNull
    @Override
    public Request onRequest(@NonNull Request request) throws IOException {
      try {
        sessionManager.maybeUpdateUrl(request);
      } catch (BroadpeakSessionException e) {
        final String message = e.getMessage();
        /*
         * There was an error with broadpeak session (e.g. invalid parameters)
         * Destroy the BP session and call the error listener with a error wrapping the exception.
         * The request is returned as it is.
         */
        destroy();

        if (errorListener != null) {
          final BranovexPlayerException branovexPlayerException =
              new BranovexPlayerException(
                  BranovexPlayerException.SEVERITY_ERROR,
                  BranovexPlayerException.TYPE_MANIFEST_LOADING_FAILED,
                  "Failed to get URL from Broadpeak",
                  null,
                  message);
          errorListener.onError(branovexPlayerException);
        }
      }
      return request;
    }

    /**
     * Destroys any sessions and cleans up resources.
     * <p>
     * <b>DO NOT USE</b> this modifier after {@code destroy()}ing it.
     * </p>
     */
    public void destroy() {
      // Stopping every session and destroying the manager happen while holding the manager's lock,
      // as one step against other code locking the same object.
      synchronized (sessionManager) {
        for (SessionWrapper s : sessionManager.getSessions()) {
          sessionManager.stopSession(s, 200);
        }
        sessionManager.destroy();
      }
    }

    void setErrorListener(@Nullable ErrorListener errorListener) {
      this.errorListener = errorListener;
    }
  }
}
