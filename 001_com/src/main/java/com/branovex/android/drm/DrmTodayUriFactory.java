/*
 * Builds the HTTP headers and the license-request URI for a DRMToday license server from a
 * DrmTodayConfiguration. appendRequestProperties fills a caller-supplied header map with the
 * Base64 custom data, an optional auth token, and content headers that depend on the resolved DRM.
 * createLicenseUri parses the configured URL and appends the tracking and identity query
 * parameters plus a drmTime stamp. The stamp defaults to the current UTC time, formatted with a
 * shared static formatter that is guarded by a lock.
 */
package com.branovex.android.drm;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.branovex.logutils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helper class to create URI objects for DRMToday services
 */
public class DrmTodayUriFactory {

    private static final String TAG = "DrmTodayUriFactory";

    private static final String DRMTODAY_SESSION_ID_PARAM = "sessionId";
    private static final String DRMTODAY_USER_ID_PARAM = "userId";
    private static final String DRMTODAY_ASSET_ID_PARAM = "assetId";
    private static final String DRMTODAY_VARIANT_ID_PARAM = "variantId";

    private static final String DRMTODAY_LOG_REQUEST_ID_PARAM = "logRequestId";
    private static final String DRMTODAY_DRM_TIME_PARAM = "drmTime";

    public static final DateFormat TIME_FORMAT;

    static {
        // The pattern gives basic ISO 8601 form with no separators and millisecond precision.
        // Locale.US keeps the digits ASCII whatever the device locale is.
        TIME_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
        // The literal 'Z' in the pattern is only correct because the zone is forced to UTC here.
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Appends the request properties which are required by the DRM modules.
     *
     * @param configuration    the configuration with the DRMToday information to be used
     * @param requestProperties the properties where we have to append the request properties
     */
    public static void appendRequestProperties(@NonNull DrmTodayConfiguration configuration, @NonNull Map<String, String> requestProperties) {
        // Set Custom Data
        String customDataJSON = configuration.getCustomDataJSON();
        Log.d(TAG, "DRMToday Custom data: " + customDataJSON);
        // NO_WRAP keeps the Base64 text on one line so it stays a single valid header value.
        requestProperties.put("dt-custom-data", Base64.encodeToString(customDataJSON.getBytes(), Base64.NO_WRAP));
        // The header is added only when the token is non-null, so an empty token is still sent.
        if (configuration.authToken != null) {
            Log.d(TAG, "Adding authToken to request properties");
            requestProperties.put("x-dt-auth-token", configuration.authToken);
        }
        // Any resolved DRM other than PlayReady or Widevine leaves Content-Type unset.
        Drm drm = configuration.resolvedDrm();
        if (drm == Drm.Playready) {
            Log.d(TAG, "Setting content-type to text/xml");
            requestProperties.put("Content-Type", "text/xml");
        } else if (drm == Drm.Widevine) {
            Log.d(TAG, "Setting content-type to application/octet-stream");
            requestProperties.put("Content-Type", "application/octet-stream");
        }
        // The SOAPAction header is sent only for PlayReady, whose license requests are SOAP calls.
        if (drm == Drm.Playready) {
            Log.d(TAG, "Setting SOAPAction for PlayReady request");
            requestProperties.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        }
    }

    public static Uri.Builder createLicenseUri(@NonNull DrmTodayConfiguration configuration) {
        // The one-argument form stamps the request with the time at the moment of the call.
        return createLicenseUri(configuration, getTimeStampInISO8601Format());
    }

    public static Uri.Builder createLicenseUri(@NonNull DrmTodayConfiguration configuration, String drmTimeString) {
        // The annotation is not enforced at runtime, so an explicit check gives a clear message
        // instead of a later failure.
        if (configuration == null) {
            throw new NullPointerException("No DRMToday configuration specified");
        }
        if (configuration.url == null) {
            throw new NullPointerException("No DRMToday URL specified in configuration");
        }
        Uri.Builder builder = Uri.parse(configuration.getUrl()).buildUpon();
        // The parameters are appended in a fixed order, and Uri.Builder percent-encodes each
        // value.
        builder.appendQueryParameter(DRMTODAY_LOG_REQUEST_ID_PARAM, configuration.requestId)
                .appendQueryParameter(DRMTODAY_SESSION_ID_PARAM, configuration.sessionId)
                .appendQueryParameter(DRMTODAY_USER_ID_PARAM, configuration.userId)
                .appendQueryParameter(DRMTODAY_DRM_TIME_PARAM, drmTimeString);
        // assetId and variantId are left out entirely when null or empty, rather than sent as
        // blank values.
        if (configuration.assetId != null && !configuration.assetId.isEmpty()) {
            builder.appendQueryParameter(DRMTODAY_ASSET_ID_PARAM, configuration.assetId);
        }
        if (configuration.variantId != null && !configuration.variantId.isEmpty()) {
            builder.appendQueryParameter(DRMTODAY_VARIANT_ID_PARAM, configuration.variantId);
        }
        return builder;
    }

    @NonNull
    private static String getTimeStampInISO8601Format() {
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        // SimpleDateFormat is not thread-safe. Any other code using the public TIME_FORMAT must
        // lock on it the same way.
        synchronized (TIME_FORMAT) {
            return TIME_FORMAT.format(date);
        }
    }
}
