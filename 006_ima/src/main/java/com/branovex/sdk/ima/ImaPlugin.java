package com.branovex.sdk.ima;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.Plugin;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.adverts.ClientAdProvider;
import com.branovex.logutils.Log;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Assertions;

/**
 * Ad plugin for client side rendered ads via the IMA SDK.
 */
public class ImaPlugin extends Plugin implements ClientAdProvider {
    private static final String TAG = "ImaPlugin";

    static final String PROVIDER_NAME = "IMA";

    /**
     * Used in {@link #setThresholdEndOfContentMs(long)} to indicate that the end of content threshold should be disabled.
     */
    public static final long DISABLE_THRESHOLD_END_OF_CONTENT_MS = C.TIME_UNSET;

    @Nullable
    private ImaSdkSettings imaSdkSettings;

    /**
     * App-wide default for the IMA "play ads after time" offset, in seconds.
     * {@code null} = no override. A per-request value takes precedence.
     */
    @Nullable
    private Double defaultPlayAdsAfterTimeSec;

    private boolean enabled = true;

    /**
     * THRESHOLD_END_OF_CONTENT_MS is static on the extension class. Constructing any ImaPlugin
     * resets it process-wide and overwrites a value set earlier.
     */
    public ImaPlugin() {
        // The end of content threshold is disabled by default
        setThresholdEndOfContentMs(DISABLE_THRESHOLD_END_OF_CONTENT_MS);
    }

    @Override
    protected void register() {
        if (!enabled) {
            return;
        }
        Log.i(TAG, "Plugin registered: " + PROVIDER_NAME);
        Adverts.addProvider(this);
    }

    @NonNull
    @Override
    public String getId() {
        return "ima";
    }

    /**
     * A request that converts to a stream request gets an ImaStreamLoader, which ignores
     * defaultPlayAdsAfterTimeSec. Everything else, including a null adRequest, gets an
     * ImaAdsLoader.
     */
    @Override
    @NonNull
    public AdLoader createAdLoader(@Nullable AdRequest adRequest) {
        if (adRequest != null) {
            ImaStreamRequest streamRequest = ImaStreamRequest.fromAdRequest(adRequest);
            if (streamRequest != null) {
                return new ImaStreamLoader(streamRequest, imaSdkSettings);
            }
        }
        ImaAdRequest imaAdRequest = ImaAdRequest.fromAdRequest(adRequest);
        // Settings and default are read here, so setter calls affect only loaders created
        // afterwards.
        return new ImaAdsLoader(imaAdRequest, imaSdkSettings, defaultPlayAdsAfterTimeSec);
    }

    @NonNull
    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets the {@link ImaSdkSettings} that are passed into IMA.
     *
     * @param imaSdkSettings the settings that should be passed into IMA.
     */
    public void setImaSdkSettings(@Nullable ImaSdkSettings imaSdkSettings) {
        this.imaSdkSettings = imaSdkSettings;
    }

    /**
     * @return if not-null, the {@link ImaSdkSettings} that are passed into IMA.
     */
    @Nullable
    public ImaSdkSettings getImaSdkSettings() {
        return imaSdkSettings;
    }

    /**
     * Sets the default "play ads after time" offset, in seconds, applied
     * to every IMA ad request built by this plugin.
     * <p>
     * A per-request value wins over this plugin-level default for that
     * ad opportunity. Has no effect on {@link ImaStreamRequest}s.
     *
     * @param secondsOrNull the offset in seconds, or {@code null} to clear
     *                      the override.
     */
    public void setDefaultPlayAdsAfterTimeSec(@Nullable Double secondsOrNull) {
        this.defaultPlayAdsAfterTimeSec = secondsOrNull;
    }

    /**
     * @return the configured default "play ads after time" offset in
     * seconds, or {@code null} if none is set.
     * @see #setDefaultPlayAdsAfterTimeSec(Double)
     */
    @Nullable
    public Double getDefaultPlayAdsAfterTimeSec() {
        return defaultPlayAdsAfterTimeSec;
    }

    /**
     * Accepts zero or more, or TIME_UNSET to disable; any other negative fails the assertion. The
     * value is static and applies to every extension loader in the process.
     */
    public static void setThresholdEndOfContentMs(long thresholdEndOfContentMs) {
        Assertions.checkArgument(thresholdEndOfContentMs >= 0 || thresholdEndOfContentMs == C.TIME_UNSET);
        com.google.android.exoplayer2.ext.ima.ImaAdsLoader.THRESHOLD_END_OF_CONTENT_MS = thresholdEndOfContentMs;
    }

    public static long getThresholdEndOfContentMs() {
        return com.google.android.exoplayer2.ext.ima.ImaAdsLoader.THRESHOLD_END_OF_CONTENT_MS;
    }
}
