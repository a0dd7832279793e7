/*
 * MediaDrmCallback for PlayReady through DRMtoday. Provisioning requests are posted to the URL
 * supplied by the DRM, and license challenges go to a DRMtoday license endpoint built from the
 * current DrmTodayConfiguration. Both pass through the inherited request modifiers, which may
 * change the URI, headers and body, before executeModifierPost sends them. Network failures become
 * DrmTodayException with distinct messages, and onDrmConfigurationChanged replaces the
 * configuration that later key requests read.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

@TargetApi(18)
class PlayreadyDrmTodayCallback extends BaseDrmCallback implements MediaDrmCallback, DrmConfigurationListener {
    public static final String LICENSE_NOT_FOUND = "License Key not found";

    private static final String TAG = "PR-DRMTodayCallback";

    /**
     * Not final: onDrmConfigurationChanged replaces it, and each key request reads it afresh.
     */
    private DrmTodayConfiguration configuration;

    /**
     * Appended as an already-encoded path, so its slashes act as path separators.
     */
    private static final String DRMTODAY_PLAYREADY_LICENSE_BASE_PATH = "license-proxy-headerauth/drmtoday/RightsManager.asmx";

    public PlayreadyDrmTodayCallback(@NonNull final DrmTodayConfiguration configuration, @Nullable final List<RequestModifier> requestModifiers,
                                     @Nullable List<ResponseModifier> responseModifiers,
                                     int connectionTimeoutMs,
                                     int readTimeoutMs, int acquisitionTimeoutMs,
                                     @Nullable SSLSocketFactory sslSocketFactory, @Nullable Object networkTag) {
        // Modifiers, timeouts, socket factory and tag are all held by the base class.
        super(requestModifiers, responseModifiers, connectionTimeoutMs, readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory, networkTag);
        this.configuration = configuration;
    }

    @NonNull
    @Override
    public byte[] executeProvisionRequest(@NonNull UUID uuid, @NonNull final ExoMediaDrm.ProvisionRequest request) throws Exception {
        try {
            // Data and URL are read back from the modified request below, so a modifier can
            // rewrite the body or redirect the request.
            byte[] provisionData = request.getData();
            String url = request.getDefaultUrl();
            // Starts without headers; any headers sent come from the modifiers.
            final Request modifierProvisionRequest = applyRequestModifiers(new Request(3, Uri.parse(url), null, provisionData));

            provisionData = modifierProvisionRequest.getData();
            final Map<String, String> headers = modifierProvisionRequest.headers;
            url = modifierProvisionRequest.getUri().toString();
            // null means response headers are not collected for provisioning.
            return executeModifierPost(url, provisionData, headers, null, 3);
        } catch (IOException e) {
            // If the provisioning fails exit here
            throw new DrmTodayException("Provisioning failed", 5, e);
        }
    }

    @NonNull
    @Override
    public byte[] executeKeyRequest(@NonNull UUID uuid, @NonNull final ExoMediaDrm.KeyRequest request) throws Exception {
        final HashMap<String, List<String>> responseHeaders = new HashMap<>();
        final byte[] response;

        // The license base comes from the configuration; the PlayReady path is fixed.
        final Uri.Builder builder = DrmTodayUriFactory.createLicenseUri(configuration);
        builder.appendEncodedPath(DRMTODAY_PLAYREADY_LICENSE_BASE_PATH);
        Uri uri = builder.build();

        final Map<String, String> requestProperties = new HashMap<>();
        // DRMtoday request properties from the configuration are the initial headers, which
        // modifiers may add to or replace.
        DrmTodayUriFactory.appendRequestProperties(configuration, requestProperties);

        byte[] licenseChallenge = request.getData();
        final Request modifiedRequest = applyRequestModifiers(new Request(4, uri, requestProperties, licenseChallenge));

        final byte[] data = modifiedRequest.getData();
        final Map<String, String> headers = modifiedRequest.headers;

        uri = modifiedRequest.getUri();

        // The logged URI is the one after modifiers, the one actually requested.
        Log.i(TAG, "Executing DRMToday request to : " + uri);

        try {
            response = executeModifierPost(uri.toString(), data, headers, responseHeaders, 4);
        } catch (FileNotFoundException e) {
            throw new DrmTodayException(LICENSE_NOT_FOUND, 3);
        } catch (DrmUtils.HttpExecutorException e) {
            throw DrmTodayException.create(e);
        } catch (IOException e) {
            // If license acquisition fails
            throw new DrmTodayException("Error during license acquisition", 4, e);
        }
        // executeModifierPost fills responseHeaders; the id only drives the debug log and never
        // changes the returned license.
        final String drmTodayId = DrmUtils.getDrmTodayIdFromResponseHeader(responseHeaders);

        if (drmTodayId != null) {
            Log.d(TAG, "View DrmToday Response details at : "
                    + DrmUtils.getDrmTodayDashboardUrl(this.configuration.url)
                    + "Replace-With-Uuid-For-Merchant#" + this.configuration.merchant + "/index#!/deliveries?type=LICENSE&query=" + drmTodayId);
        }

        return response;
    }

    @Override
    public void onDrmConfigurationChanged(@NonNull DrmConfiguration configuration) {
        // Callers must pass a DrmTodayConfiguration; any other subtype makes this cast throw
        // ClassCastException.
        this.configuration = (DrmTodayConfiguration) configuration;
    }
}
