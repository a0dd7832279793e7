package com.branovex.sdk.youbora;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.logutils.Log;
import com.npaw.NpawPlugin;
import com.npaw.core.options.AnalyticsOptions;

import java.util.Locale;

/**
 * Provider that reports analytics to Youbora.
 * <p>
 * You can can create a Youbora Plugin instance and hand it over to {@link YouboraPlugin#YouboraPlugin(NpawPlugin)}.
 * You can also provide the systemId to let this provider initialize a Youbora Plugin with the default configuration.
 */
public class YouboraPlugin extends Plugin {
    private static final String TAG = "YouboraPlugin";
    @Nullable
    private final String systemId;
    @Nullable
    private final NpawPlugin youboraPlugin;
    /**
     * This flag is only checked in register(), so changing it later has no effect on a factory
     * that is already registered.
     */
    private boolean enabled;
    /**
     * You can influence if Youbora offline analytics should be enabled from the application.
     */
    public static boolean ENABLE_OFFLINE_ANALYTICS = true;

    /**
     * Copied into the factory at register(), so it must be set before registration to reach the
     * sessions.
     */
    private boolean reportWarnings;

    @NonNull
    public String getId() {
        return "youbora";
    }

    /**
     * Creates a new YouboraPlugin that leaves the Youbora configuration setup to the user.
     * But it requires you to hand over a systemId and lets the Plugin initialize the Youbora library
     *
     * @param systemId Youbora systemId
     */
    public YouboraPlugin(@NonNull String systemId) {
        this(systemId, null);
    }

    /**
     * Creates a new YouboraPlugin with a given {@link NpawPlugin} instance that might be customized to your needs
     *
     * @param youboraPlugin Youbora Plugin instance
     */
    public YouboraPlugin(@NonNull NpawPlugin youboraPlugin) {
        this(null, youboraPlugin);
    }

    private YouboraPlugin(@Nullable String systemId, @Nullable NpawPlugin youboraPlugin) {
        this.reportWarnings = false;
        this.enabled = true;
        this.systemId = systemId;
        this.youboraPlugin = youboraPlugin;
    }

    @Override
    public void init(Context context) {
        // Sends offline events queued earlier as soon as the SDK initialises this plugin.
        flushYouboraEvents(context, systemId, youboraPlugin);
    }

    /**
     * By default you won't get notifications in case Youbora reports. Setting this to true will
     * enable warnings in the analytics session.
     *
     * @param report Report warnings
     */
    public void reportWarnings(boolean report) {
        this.reportWarnings = report;
    }

    @Override
    protected void register() {
        if (!enabled) return;
        Log.i(TAG, "Youbora Plugin registered");
        // systemId, plugin and reportWarnings are copied into the factory here, so later setter
        // calls do not reach it.
        PlayerSDK.register(new YouboraControllerPlugin(systemId, youboraPlugin, reportWarnings));
    }

    /**
     * You can manually remove the Plugin. This might be useful in the scenario that you want to
     * add/remove it based on user setting in your app.
     *
     * @param enabled Enable
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * See {@link #EXTRA_YOUBORA_ANALYTICS_OPTIONS}.
     */
    public static AnalyticsMetaData createMetadata(boolean live, @NonNull String assetId, @Nullable AnalyticsOptions analyticsOptions) {
        return createMetadata(new AnalyticsMetaData(live, assetId), analyticsOptions);
    }

    /**
     * See {@link #EXTRA_YOUBORA_ANALYTICS_OPTIONS}.
     */
    public static AnalyticsMetaData createMetadata(@NonNull AnalyticsMetaData analyticsMetaData, @Nullable AnalyticsOptions analyticsOptions) {
        // With null options the metadata is returned unchanged. The bundle is read back by the
        // session under the same key.
        if (analyticsOptions != null) {
            analyticsMetaData.extra.putBundle(EXTRA_YOUBORA_ANALYTICS_OPTIONS, analyticsOptions.toBundle());
        }
        return analyticsMetaData;
    }

    static void flushYouboraEvents(@NonNull Context context, @Nullable String systemId, @Nullable NpawPlugin youboraPlugin) {
        if (!ENABLE_OFFLINE_ANALYTICS) {
            // Youbora SDK doesn't allow caching away single events therefore we need to silently ignore
            Log.i(TAG, "Preventing Youbora events flush, offline analytics disabled");
            return;
        }
        // With no plugin given, a temporary one is built from systemId only to send the queued
        // events. It is not kept.
        if (youboraPlugin == null) {
            if (systemId == null) {
                Log.e(TAG, "Can't fire offline events without systemId nor plugin!");
                return;
            }
            final AnalyticsOptions analyticsOptions = new AnalyticsOptions();
            analyticsOptions.setOffline(false);
            youboraPlugin = new NpawPlugin.Builder((Application) context.getApplicationContext(), systemId)
                    .setAnalyticsOptions(analyticsOptions)
                    .build();
        }
        youboraPlugin.fireOfflineEvents();
    }

    /**
     * Key in AnalyticsMetaData.extra that holds the AnalyticsOptions bundle.
     */
    final static String EXTRA_YOUBORA_ANALYTICS_OPTIONS = "EXTRA_YOUBORA_ANALYTICS_OPTIONS";

    @NonNull
    public static String buildRenditionString(int width, int height, double bps) {
        final StringBuilder builder = new StringBuilder();
        if (width > 0 && height > 0) {
            builder.append(width).append("x").append(height);
            if (bps > 0) {
                builder.append("@");
            }
        }
        if (bps > 0) {
            // The unit is chosen before rounding. So 999500 bps gives "1000Kbps", and 800 gives
            // "800bps".
            if (bps < 1000) {
                builder.append(String.format(Locale.US, "%.0fbps", bps));
            }
            else if (bps < 1000 * 1000) {
                builder.append(String.format(Locale.US, "%.0fKbps", bps / 1000));
            }
            else {
                builder.append(String.format(Locale.US, "%.2fMbps", bps / (1000 * 1000)));
            }
        }
        return builder.toString();
    }
}
