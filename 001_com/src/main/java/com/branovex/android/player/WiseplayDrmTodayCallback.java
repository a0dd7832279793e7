/*
 * Fetches WisePlay provisioning and license responses over HTTP. Provisioning posts the request
 * data to the request's default URL. Key requests always go to a license URI built from the
 * configuration plus the WisePlay proxy path, with headers taken from the configuration. Both
 * kinds of request pass through the request modifiers first, and failures are mapped to
 * DrmTodayException. The only state kept is the configuration, which onDrmConfigurationChanged
 * replaces.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.net.Uri;
import android.util.Base64;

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

import org.json.JSONObject;

@TargetApi(18)
class WiseplayDrmTodayCallback extends BaseDrmCallback implements MediaDrmCallback, DrmConfigurationListener {

    /**
     * Message of the DrmTodayException raised when the license post throws FileNotFoundException.
     */
    public static final String LICENSE_NOT_FOUND = "License Key not found";

    private static final String TAG = "WP-DRMTodayCallback";

    /**
     * Appended, without encoding, to the configuration's license URI for every key request.
     */
    private static final String DRMTODAY_LICENSE_BASE_PATH = "license-proxy-wiseplay/";


    private DrmTodayConfiguration configuration;

    /**
     * Creates a new instance with the given configuration.
     * @param configuration the configuration to use. Must not null.
     */
    public WiseplayDrmTodayCallback(@NonNull DrmTodayConfiguration configuration,
                                    @Nullable List<RequestModifier> requestModifiers,
                                    @Nullable List<ResponseModifier> responseModifiers,
                                    int connectionTimeoutMs,
                                    int readTimeoutMs,
                                    int acquisitionTimeoutMs,
                                    @Nullable SSLSocketFactory sslSocketFactory,
                                    @Nullable Object tag) {
        super(requestModifiers, responseModifiers, connectionTimeoutMs, readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory, tag);
        this.configuration = configuration;
    }

    @Override
    @NonNull
    public byte[] executeProvisionRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.ProvisionRequest request) throws Exception {
        try {
            // The provisioning data is sent as the POST body, and modifiers may replace the body,
            // the headers or the URI before sending.
            byte[] data = request.getData();
            String url = request.getDefaultUrl();
            Request modifierRequest = applyRequestModifiers(new Request(3, Uri.parse(url), null, data));
            data = modifierRequest.getData();
            Map<String, String> requestHeaders = modifierRequest.headers;
            url = modifierRequest.getUri().toString();
            return executeModifierPost(url, data, requestHeaders, null, 3);
        } catch (IOException e) {
            // Only IOException is wrapped; any other exception propagates as thrown.
            throw new DrmTodayException("Provisioning failed", 5, e);
        }
    }

    @Override
    @NonNull
    public byte[] executeKeyRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.KeyRequest request) throws Exception {
        // The request's own license server URL is not consulted; the URI always comes from the
        // configuration.
        Uri.Builder uriBuilder = DrmTodayUriFactory.createLicenseUri(configuration);
        uriBuilder.appendEncodedPath(DRMTODAY_LICENSE_BASE_PATH);
        Uri uri = uriBuilder.build();
        Map<String, String> requestProperties = new HashMap<>();
        DrmTodayUriFactory.appendRequestProperties(configuration, requestProperties);

        byte[] responseData;
        // Passed to executeModifierPost and read afterwards for the response id header.
        final HashMap<String, List<String>> requestHeaders = new HashMap<>();

        byte[] data = request.getData();
        Request modifierRequest = applyRequestModifiers(new Request(4, uri, requestProperties, data));
        data = modifierRequest.getData();
        requestProperties = modifierRequest.headers;
        uri = modifierRequest.getUri();

        // Logged after the modifiers run, so the log shows the URI actually posted to.
        Log.i(TAG, "Executing DRMToday request to : " + uri);
        try {
            responseData = executeModifierPost(uri.toString(), data, requestProperties, requestHeaders, 4);

            // This inner catch takes every exception, so JSON errors, a missing contentLicense
            // field and malformed base64 all become the code 0 parse error. The outer catches
            // handle failures of the post itself.
            try {
                final JSONObject jsonObject = new JSONObject(new String(responseData));
                final String license = jsonObject.getString("contentLicense");

                final String drmTodayId = DrmUtils.getDrmTodayIdFromResponseHeader(requestHeaders);
                if (drmTodayId != null) {
                    Log.d(TAG, "View DrmToday Response details at : " + DrmUtils.getDrmTodayDashboardUrl(configuration.url) +
                            "Replace-With-Uuid-For-Merchant#" + configuration.merchant + "/index#!/deliveries?type=LICENSE&query=" + drmTodayId);
                }

                return Base64.decode(license, Base64.DEFAULT);
            } catch (Exception e) {
                Log.e(TAG, "Error while parsing DRMToday response: " + new String(responseData), e);
                throw new DrmTodayException("Error while parsing response", 0, e);
            }
        } catch (FileNotFoundException e) {
            throw new DrmTodayException(LICENSE_NOT_FOUND, 3);
        } catch (DrmUtils.HttpExecutorException e) {
            throw DrmTodayException.create(e);
        } catch (IOException e) {
            throw new DrmTodayException("Error during license acquisition", 4, e);
        }
    }

    @Override
    public void onDrmConfigurationChanged(@NonNull DrmConfiguration configuration) {
        // The cast requires a DrmTodayConfiguration; any other type throws ClassCastException.
        this.configuration = (DrmTodayConfiguration) configuration;
    }
}
