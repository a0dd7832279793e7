package com.branovex.sdk.broadpeak;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.adverts.ServerAdLoader;
import com.branovex.android.adverts.ServerAdProvider;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.logutils.Log;

import java.util.HashMap;

import tv.broadpeak.smartlib.SmartLib;

/**
 * The PlayerSDK Plugin for the Broadpeak integration.
 *
 */
public class BroadpeakPlugin extends Plugin implements ServerAdProvider {

  private static final String TAG = "BroadpeakPlugin";
  /**
   * Domain names passed to SmartLib init when the constructor gets no prefix.
   */
  private static final String BP_DOMAIN_NAMES_DEFAULT = "*";

  /**
   * Keys under which MetadataBuilder stores settings in AnalyticsMetaData.extra. They are
   * package-private so the SDK element extension reads the same keys.
   */
  static final String EXTRA_BROADPEAK_CUSTOM_PARAMETERS = "EXTRA_BROADPEAK_CUSTOM_PARAMETERS";
  static final String EXTRA_BROADPEAK_OPTIONS = "EXTRA_BROADPEAK_OPTIONS";
  static final String EXTRA_BROADPEAK_PRECACHE_ENABLED = "EXTRA_BROADPEAK_PRECACHE_ENABLED";
  static final String EXTRA_BROADPEAK_AD_PARAMETERS = "EXTRA_BROADPEAK_AD_PARAMETERS";

  public static final String AD_PROVIDER_NAME = "BROADPEAK";

  /**
   * Public and mutable, so a change applies to the whole process.
   */
  public static int SESSION_START_RETRIES = 3;
  /**
   * While false, createAdLoader returns null and players get no Broadpeak ad loader. Set it before
   * players are created.
   */
  public static boolean adTracking = false;

  @NonNull
  private final String analyticsUrl;

  @Nullable
  private final String nanoCDNHost;

  @NonNull
  private final String broadpeakDomainNames;

  /**
   * Only gates component creation for new players. SmartLib init is not affected.
   */
  private boolean enabled;

  /**
   * A builder for Broadpeak stream metadata.
   *
   * <pre>{@code
   * val streamMetaData = BroadpeakPlugin.MetadataBuilder(live, assetId)
   *   .adParameters(adParameters)
   *   .customParameters(customBundle)
   *   .precache(precacheBroadpeak)
   *   .get()
   * }</pre>
   */
  public final static class MetadataBuilder {

    /**
     * The instance passed in is not copied. Every setter writes into its extra Bundle, and get
     * returns that same object.
     */
    @NonNull
    private final AnalyticsMetaData analyticsMetaData;

    public MetadataBuilder(@NonNull AnalyticsMetaData analyticsMetaData) {
      this.analyticsMetaData = analyticsMetaData;
    }

    public MetadataBuilder(boolean live, @NonNull String assetId) {
      this.analyticsMetaData = new AnalyticsMetaData(live, assetId);
    }

    @NonNull
    public MetadataBuilder customParameters(@NonNull Bundle customData) {
      // The Bundle is stored as given, without the copy that adParameters makes.
      analyticsMetaData.extra.putBundle(EXTRA_BROADPEAK_CUSTOM_PARAMETERS, customData);
      return this;
    }

    /**
     * @param options Broadpeak Options, see {@code tv.broadpeak.smartlib.constants.Constants}.
     * @return this
     */
    @NonNull
    public MetadataBuilder options(@NonNull SparseArray<Object> options) {
      // SparseArray is not Serializable, so the entries are moved into a HashMap. Each value must
      // itself be serializable for the Bundle to be parceled.
      final HashMap<Integer, Object> map = new HashMap<>(options.size());
      for (int i = 0; i < options.size(); i++) {
        map.put(options.keyAt(i), options.valueAt(i));
      }
      analyticsMetaData.extra.putSerializable(EXTRA_BROADPEAK_OPTIONS, map);
      return this;
    }

    @NonNull
    public MetadataBuilder adParameters(@NonNull Bundle adParams) {
      // Copied so later changes to the caller's Bundle do not reach the stored ad parameters.
      final Bundle copy = new Bundle(adParams);
      analyticsMetaData.extra.putBundle(EXTRA_BROADPEAK_AD_PARAMETERS, copy);
      return this;
    }

    @NonNull
    public MetadataBuilder precache(boolean precache) {
      analyticsMetaData.extra.putBoolean(EXTRA_BROADPEAK_PRECACHE_ENABLED, precache);
      return this;
    }

    @NonNull
    public AnalyticsMetaData get() {
      return analyticsMetaData;
    }
  }

  /**
   * Creates a Broadpeak Plugin.
   * <p>
   * Example:
   * </p>
   * <pre>
   * {@code
   * PlayerSDK.register(new BroadpeakPlugin("analyticsURl", nanoCDNHost, null));
   * }
   * </pre>
   * <p>
   * Use {@link MetadataBuilder} to create a {@code AnalyticsMetaData} instance.
   * </p>
   * <p>
   * PlayerConfig builder: {@code PlayerConfig.Builder.analytics(AnalyticsMetaData)}
   * </p>
   *
   * @param streamURL          the broadpeak analytics URL, must not be null
   * @param nanoCDNHost        the broadpeak nanoCDNHost
   * @param broadpeakURLPrefix the broadpeak domain names, {@code "*"} if null
   */
  public BroadpeakPlugin(
      @Nullable String streamURL,
      @Nullable String nanoCDNHost,
      @Nullable String broadpeakURLPrefix) {
    super();
    // Enforced at runtime despite the @Nullable annotation: a null analytics URL fails at
    // construction.
    if (streamURL == null) {
      throw new NullPointerException("Broadpeak's analyticsUrl must not be null.");
    }
    if (broadpeakURLPrefix == null) {
      broadpeakDomainNames = BP_DOMAIN_NAMES_DEFAULT;
    } else {
      broadpeakDomainNames = broadpeakURLPrefix;
    }
    this.analyticsUrl = streamURL;
    this.nanoCDNHost = nanoCDNHost;
    this.enabled = true;
  }

  /**
   * Enables/Disables the broadpeak related classes. If disabled, no Broadpeak component is created for new players; the SmartLib init
   * still happens. You can re enable the plugin by calling setEnabled with true on the plugin instance that is registered.
   *
   * @param enabled whether the plugin is enabled
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  protected void register() {
    // Each new player then gets a component through ControllerPlugin, and this instance becomes a
    // server ad provider.
    PlayerSDK.register(new ControllerPlugin());
    Adverts.addServerProvider(this);
    Log.i(TAG, "Initialized Broadpeak Plugin");
  }

  @Override
  public void init(Context context) {
    Log.d(TAG, "SmartLib init");

    // The caller's thread policy is saved before SmartLib init and restored after it, so whatever
    // policy init leaves does not stay on the calling thread.
    StrictMode.ThreadPolicy mode = StrictMode.getThreadPolicy();

    SmartLib.getInstance().init(context,
        analyticsUrl,
        nanoCDNHost,
        broadpeakDomainNames);

    StrictMode.setThreadPolicy(mode);
  }

  @Override
  @Nullable
  public ServerAdLoader createAdLoader(@NonNull PlayerConfig config) {
    return adTracking ? new BroadpeakAdLoader(config) : null;
  }

  @NonNull
  @Override
  public String getName() {
    return AD_PROVIDER_NAME;
  }

  @NonNull
  @Override
  public String getId() {
    return "broadpeak";
  }

  /**
   * @param live           whether the stream is live
   * @param assetId        the asset id
   * @param customData     a Bundle (The keys/values should match the ones defined in the Dictionnary associated with your json file on
   *                       the Broadpeak platform.
   * @param broadpeakFlags the broadpeak flags as defined in {@link tv.broadpeak.smartlib.constants.Constants}.
   * @return the created metadata
   * @deprecated use {@link MetadataBuilder}
   */
  @Deprecated
  @NonNull
  public static AnalyticsMetaData createMetadata(
      boolean live,
      @NonNull String assetId,
      @Nullable Bundle customData,
      @Nullable SparseArray<Object> broadpeakFlags) {
    MetadataBuilder metadataBuilder = new MetadataBuilder(live, assetId);
    if (customData != null) {
      metadataBuilder.customParameters(customData);
    }
    if (broadpeakFlags != null) {
      metadataBuilder.options(broadpeakFlags);
    }
    return metadataBuilder.get();
  }

  /**
   * @param customData     a Bundle (The keys/values should match the ones defined in the Dictionnary associated with your json file on
   *                       the Broadpeak platform.
   * @param broadpeakFlags the broadpeak flags as defined in {@link tv.broadpeak.smartlib.constants.Constants}.
   * @return the updated metadata
   * @deprecated use {@link MetadataBuilder}
   */
  @Deprecated
  @NonNull
  public static AnalyticsMetaData createMetadata(
      @NonNull AnalyticsMetaData analyticsMetaData,
      @Nullable Bundle customData,
      @Nullable SparseArray<Object> broadpeakFlags) {
    // Writes into the given instance and returns that same object.
    final MetadataBuilder metadataBuilder = new MetadataBuilder(analyticsMetaData);
    if (customData != null) {
      metadataBuilder.customParameters(customData);
    }
    if (broadpeakFlags != null) {
      metadataBuilder.options(broadpeakFlags);
    }
    return metadataBuilder.get();
  }

  /**
   * Inner class, so it reads the current enabled flag at every create call. Players created while
   * disabled get no component.
   */
  private class ControllerPlugin implements PlayerControllerPlugin {

    @Nullable
    @Override
    public Component create(PlayerController controller) {
      if (!enabled) {
        return null;
      }
      return new BroadpeakComponent(controller);
    }
  }
}
