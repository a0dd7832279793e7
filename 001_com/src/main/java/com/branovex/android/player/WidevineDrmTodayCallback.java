/*
 * Fetches Widevine provisioning and license responses over HTTP. Key requests go either to an
 * optional delegate callback or to the DRMtoday license proxy. Every outgoing request passes
 * through the request modifiers before it is posted. For proxy requests, the response's Date
 * header, supported key IDs and tracking token are stored. The token is attached to the next
 * license request, and the key IDs and server time are read back through
 * getSupportedKeyIdsForLastRequest and getServerDateForLastRequest. reset clears the token and the
 * key IDs, and onDrmConfigurationChanged swaps in the configuration used by later requests.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.LicenseServerTimeProvider;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.utils.DateUtils;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(18)
class WidevineDrmTodayCallback extends BaseDrmCallback implements ExtendedMediaDrmCallback, DrmConfigurationListener {

    /**
     * Message of the DrmTodayException raised when the license post throws FileNotFoundException.
     */
    public static final String LICENSE_NOT_FOUND = "License Key not found";

    private static final String TAG = "DRMTodayCallback";

    static final String KEY_ASSET_ID = "assetId";
    static final String KEY_VARIANT_ID = "variantId";
    static final String KEY_LOG_REQUEST_ID = "logRequestId";
    public static final String DRMTODAY_WIDEVINE_LICENSE_BASE_PATH = "license-proxy-widevine/cenc/";
    // Header carrying the tracking token that DRMtoday returns in a license response
    // and that is attached to subsequent license requests.
    private static final String DRMTODAY_CSL_TRACKING_TOKEN_HEADER = "x-dt-csl-tracking-token";

    private DrmTodayConfiguration configuration;
    /**
     * Key IDs from the supported_tracks array of the last parsed license response. It is null
     * until the first parse, is emptied by reset or by a failed extraction, and is handed out only
     * as a copy.
     */
    @Nullable private List<UUID> keyIdsFromLastRequest;
    /**
     * Taken from the last license response's header and sent with the next license request;
     * cleared by reset.
     */
    @Nullable private String cslTrackingToken;
    /**
     * Server time of the last license request, or -1 when unknown. A proxy response without a Date
     * header leaves the previous value in place.
     */
    private long serverTimeLastRequest;

    /**
     * Optional callback that handles license requests to the license URLs
     * declared in the manifest.
     */
    @Nullable final MediaDrmCallback dashifDrmCallback;

    /**
     * Creates a new instance with the given configuration.
     *
     * @param configuration      the configuration to use. Must not null.
     * @param sslSocketFactory   the optional SSL socket factory to use. Null is allowed in which case the default factory is used.
     * @param dashifCallback the delegate callback that should be used to handle dashif requests.
     *                           If it is a {@link LicenseServerTimeProvider}, its server time is used for these requests.
     *                           Can be null in which case all requests go to DRMtoday.
     */
    WidevineDrmTodayCallback(@NonNull DrmTodayConfiguration configuration,
                             @Nullable List<RequestModifier> requestModifiers,
                             @Nullable List<ResponseModifier> responseModifiers,
                             int connectionTimeoutMs,
                             int readTimeoutMs,
                             int acquisitionTimeoutMs,
                             @Nullable SSLSocketFactory sslSocketFactory,
                             @Nullable MediaDrmCallback dashifCallback,
                             @Nullable Object tag) {
        super(requestModifiers, responseModifiers, connectionTimeoutMs, readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory, tag);
        this.configuration = configuration;
        // -1 marks that no server time is known yet.
        this.serverTimeLastRequest = -1;
        this.dashifDrmCallback = dashifCallback;
    }

    @Override
    @NonNull
    public byte[] executeProvisionRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.ProvisionRequest request) throws Exception {
        // The request data travels in the URL as a signedRequest query parameter, decoded with the
        // platform default charset. The request below therefore starts with no body, though a
        // modifier may add one.
        String url = request.getDefaultUrl() +  "&signedRequest=" + new String(request.getData());
        try {
            Log.i(TAG, "Executing DRMToday Provisioning request to : " + url);

            byte[] data = null;
            Map<String, String> requestHeaders = null;
            // Modifiers may rewrite the URI, the headers and the body, so all three are read back
            // from the returned request.
            Request modifierRequest = applyRequestModifiers(new Request(3, Uri.parse(url), null, null));
            data = modifierRequest.getData();
            requestHeaders = modifierRequest.headers;
            url = modifierRequest.getUri().toString();
            return executeModifierPost(url, data, requestHeaders, null, 3);
        } catch (IOException e) {
            // Only IOException is wrapped here; any other exception from the modifiers or the post
            // propagates as thrown.
            throw new DrmTodayException("Provisioning failed", 5, e);
        }
    }

    @Override
    @NonNull
    public byte[] executeKeyRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.KeyRequest request) throws Exception {
        if (dashifDrmCallback != null // If there is a dashif callback
                && configuration.preferManifestUrl // and we prefer the URL from the manifest
                && isDashifUrl(request.getDashifLaurls())) { // and we have a dashif URL

            // Then reset the state and pass the request to the dashif callback
            reset();
            final byte[] response = dashifDrmCallback.executeKeyRequest(uuid, request);
            // A delegate that cannot report server time sets -1, so an earlier proxy time is not
            // reported for this request.
            if (dashifDrmCallback instanceof LicenseServerTimeProvider) {
                serverTimeLastRequest = ((LicenseServerTimeProvider) dashifDrmCallback).getServerDateForLastRequest();
            } else {
                serverTimeLastRequest = -1;
            }
            return response;
        } else {
            return executeDrmTodayKeyRequest(uuid, request);
        }
    }

    @NonNull
    private byte[] executeDrmTodayKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        final String url = request.getLicenseServerUrl();
        Uri uri;
        Map<String, String> requestProperties = null;
        // With no license URL in the request, the URI is built from the configuration plus the
        // Widevine proxy path (the path is skipped when isDRMTodayMobile is set), and the
        // configuration's request properties become headers. An explicit URL is used as is, with
        // no configuration headers.
        if (TextUtils.isEmpty(url)) {
            Uri.Builder uriBuilder = DrmTodayUriFactory.createLicenseUri(configuration);
            if (!configuration.isDRMTodayMobile) {
                uriBuilder.appendEncodedPath(DRMTODAY_WIDEVINE_LICENSE_BASE_PATH);
            }
            uri = uriBuilder.build();
            requestProperties = new HashMap<>();
            DrmTodayUriFactory.appendRequestProperties(configuration, requestProperties);
        } else {
            uri = Uri.parse(url);
        }
        Log.i(TAG, "Executing DRMToday request to : " + uri);

        byte[] responseData;
        // Passed to executeModifierPost and read afterwards for the response's Date, id and
        // tracking-token headers.
        final HashMap<String, List<String>> requestHeaders = new HashMap<>();

        // The token from the previous response goes out as a header. A request with an explicit
        // URL has no header map yet, so one is created for it.
        if (cslTrackingToken != null) {
            Log.d(TAG, "Attaching CSL Tracking token");
            if (requestProperties == null) {
                requestProperties = new HashMap<>();
            }
            requestProperties.put(DRMTODAY_CSL_TRACKING_TOKEN_HEADER, cslTrackingToken);
        }
        byte[] data = request.getData();
        // Modifiers run after the token is added, so they can see and change it.
        Request modifierRequest = applyRequestModifiers(new Request(4, uri, requestProperties, data));
        data = modifierRequest.getData();
        requestProperties = modifierRequest.headers;
        uri = modifierRequest.getUri();
        try {
            // The FileNotFoundException and HttpExecutorException catches come before the general
            // IOException catch, so those two failures get their own mapping.
            // FileNotFoundException gives LICENSE_NOT_FOUND with code 3, and any other IOException
            // gives code 4.
            responseData = executeModifierPost(uri.toString(), data, requestProperties, requestHeaders, 4);
        } catch (FileNotFoundException e) {
            throw new DrmTodayException(LICENSE_NOT_FOUND, 3);
        } catch (DrmUtils.HttpExecutorException e) {
            throw DrmTodayException.create(e);
        } catch (IOException e) {
            throw new DrmTodayException("Error during license acquisition", 4, e);
        }

        // Extract the server date from the response header
        List<String> dates = requestHeaders.get("Date");
        // Only the first Date value is parsed. With no Date header, the previous server time
        // stays.
        if (dates != null && dates.size() > 0) {
            serverTimeLastRequest = DateUtils.parseServerDate(dates.get(0));
        }

        final String drmTodayId = DrmUtils.getDrmTodayIdFromResponseHeader(requestHeaders);
        // The id is used only to log a dashboard link.
        if (drmTodayId != null) {
            Log.d(TAG, "View DrmToday Response details at : " + DrmUtils.getDrmTodayDashboardUrl(configuration.url) +
                    "Replace-With-Uuid-For-Merchant#" + configuration.merchant + "/index#!/deliveries?type=LICENSE&query=" + drmTodayId);
        }

        final String license;
        try {
            // Key IDs are extracted before the license field is read, so they are updated even
            // when license is missing and the parse then fails with code 0.
            final JSONObject jsonObject = new JSONObject(new String(responseData));
            extractSupportedKeyIds(jsonObject);
            license = jsonObject.getString("license");
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing DRMToday response: " + new String(responseData), e);
            throw new DrmTodayException("Error while parsing response", 0, e);
        }
        // The token is read only after a successful parse, so a response that fails to parse keeps
        // the previous token.
        extractCslTrackingToken(requestHeaders);
        // The license field is base64 text. Base64.decode throws IllegalArgumentException if it is
        // malformed.
        return Base64.decode(license, Base64.DEFAULT);
    }

    @Override
    public void reset() {
        // The server time is left alone, and an existing key ID list is emptied rather than set to
        // null, so after reset the getter returns an empty list, not null.
        cslTrackingToken = null;
        if (keyIdsFromLastRequest != null) {
            keyIdsFromLastRequest.clear();
        }
    }

    private boolean isDashifUrl(@Nullable DrmInitData.Laurl[] laurls) {
        // A null or empty array counts as no manifest URL. Otherwise one non-empty url among the
        // entries is enough.
        if (laurls == null || laurls.length == 0) {
            return false;
        }

        for (DrmInitData.Laurl laurl : laurls) {
            if (!TextUtils.isEmpty(laurl.url)) {
                return true;
            }
        }
        return false;
    }

    private void extractCslTrackingToken(HashMap<String, List<String>> requestHeaders) {
        final List<String> trackingTokens = requestHeaders.get(DRMTODAY_CSL_TRACKING_TOKEN_HEADER);
        // Several header values log a warning and the first one wins. A missing header or an empty
        // list keeps the current token.
        if (trackingTokens != null) {
            if (trackingTokens.size() > 1) {
                Log.w(TAG, "Found more than one tracking token in response header");
            }

            if (trackingTokens.size() >= 1) {
                cslTrackingToken = trackingTokens.get(0);
                Log.d(TAG, "Extracted CSL Tracking token " + cslTrackingToken);
            }
        }
    }

    private void extractSupportedKeyIds(JSONObject jsonObject) {
        try {
            final JSONArray supported = jsonObject.getJSONArray("supported_tracks");
            // A fresh list is built for each response. If supported_tracks is missing, an earlier
            // list is emptied, or stays null if none existed.
            keyIdsFromLastRequest = new ArrayList<>();
            for (int i = 0; i < supported.length(); i++) {
                final JSONObject kidInfo = supported.getJSONObject(i);
                final UUID kid = DrmUtils.createUuid(kidInfo.getString("key_id"));
                // The type field is read only for this log line, yet a missing type makes the
                // whole extraction fail and empties the list.
                Log.i(TAG, "Found license support for KID: " + kid + " [" + kidInfo.getString("type") + "]");
                keyIdsFromLastRequest.add(kid);
            }
        } catch (Exception e) {
            // A failure midway discards the key IDs already added, so the list is never partly
            // filled.
            if (keyIdsFromLastRequest != null) {
                keyIdsFromLastRequest.clear();
            }
            Log.w(TAG, "Unable to extract supported track KID(s) from response. Skipping.");
        }
    }

    @Nullable
    @Override
    public List<UUID> getSupportedKeyIdsForLastRequest() {
        // Returns a copy so callers cannot change the stored list. It returns null before any
        // response has been parsed.
        return keyIdsFromLastRequest == null ? null : new ArrayList<>(keyIdsFromLastRequest);
    }

    @Override
    public long getServerDateForLastRequest() {
        return serverTimeLastRequest;
    }

    @Override
    public void onDrmConfigurationChanged(@NonNull DrmConfiguration configuration) {
        // The cast requires a DrmTodayConfiguration; any other type throws ClassCastException. A
        // delegate that also listens receives the same configuration.
        this.configuration = (DrmTodayConfiguration) configuration;
        if (dashifDrmCallback instanceof DrmConfigurationListener) {
            ((DrmConfigurationListener) dashifDrmCallback).onDrmConfigurationChanged(configuration);
        }
    }
}
