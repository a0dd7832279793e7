/*
 * Posts ExoPlayer's DRM provisioning and license requests over HTTP, following a DrmConfiguration
 * that onDrmConfigurationChanged can replace between requests. Each request goes through the base
 * class's request modifiers before it is posted, and license responses go through the response
 * modifiers afterwards. The Date header of each license response is parsed and kept for
 * getServerDateForLastRequest. Widevine license bodies that the modifiers left in place are
 * unwrapped when they are JSON with a Base64 "license" field.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmException;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.LicenseServerTimeProvider;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.utils.DateUtils;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(18)
class SimpleMediaDrmCallback extends BaseDrmCallback implements MediaDrmCallback, LicenseServerTimeProvider, DrmConfigurationListener {
    private static final String TAG = "DrmCallback";

    private DrmConfiguration configuration;

    /**
     * Stays -1 until a license response carries a Date header, and keeps its last value when a
     * later response has none.
     */
    private long serverTimeLastRequest;

    public SimpleMediaDrmCallback(@NonNull DrmConfiguration configuration,
                                  @Nullable List<RequestModifier> requestModifiers,
                                  @Nullable List<ResponseModifier> responseModifiers,
                                  int connectionTimeoutMs,
                                  int readTimeoutMs,
                                  int acquisitionTimeoutMs,
                                  @Nullable SSLSocketFactory sslSocketFactory,
                                  @Nullable Object networkTag) {
        super(requestModifiers, responseModifiers, connectionTimeoutMs, readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory, networkTag);
        this.configuration = configuration;
        this.serverTimeLastRequest = -1;
    }

    /**
     * For Widevine the provisioning payload goes in the query string and the body is null; other
     * DRM systems send the payload as the body. Whatever body, headers and URL the modifiers
     * return are what get posted.
     */
    @Override
    @NonNull
    public byte[] executeProvisionRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.ProvisionRequest request) throws Exception {
        String url = request.getDefaultUrl();

        // append "&signedRequest="
        if (configuration.resolvedDrm() == Drm.Widevine) {
            // The payload is appended with '&', not '?', and its bytes become a String in the
            // platform default charset.
            url += "&signedRequest=" + new String(request.getData());
        }

        byte data[] = configuration.resolvedDrm() == Drm.Widevine ? null : request.getData();
        Map<String, String> headers = null;

        Request preRequest = applyRequestModifiers(new Request(3, Uri.parse(url), null, data));

        data = preRequest.getData();
        headers = preRequest.headers;
        url = preRequest.getUri().toString();

        // HTTP executor failures are mapped through DrmException.create; other I/O errors become
        // "Provisioning failed" with code 5.
        try {
            return executeModifierPost(url, data, headers, null, 3);
        } catch (DrmUtils.HttpExecutorException e) {
            throw DrmException.create(e);
        } catch (IOException e) {
            throw new DrmException("Provisioning failed", 5, e);
        }
    }

    /**
     * The license URL is the configured one unless it is empty or preferManifestUrl is set, in
     * which case a non-empty DASH-IF laurl from the manifest wins. An empty result falls back to
     * the request's license server URL, and if that is empty too the call fails with "Empty URL".
     */
    @Override
    @NonNull
    public byte[] executeKeyRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.KeyRequest request)
            throws Exception {
        String url = configuration.url;
        boolean usedUrl = false;

        // With preferManifestUrl set but no usable laurl, a non-empty configured URL is kept ahead
        // of the request's own URL.
        if (TextUtils.isEmpty(url) || configuration.preferManifestUrl) {
            DrmInitData.Laurl laurl = DrmInitData.selectLaurl(request.getDashifLaurls());
            if (laurl != null) {
                if (!TextUtils.isEmpty(laurl.url)) {
                    url = laurl.url;
                    usedUrl = true;
                }
            }
        }

        if (TextUtils.isEmpty(url)) {
            url = request.getLicenseServerUrl();
        }

        if (TextUtils.isEmpty(url)) {
            throw new DrmException("Empty URL", 0);
        }

        Log.i(TAG, "Executing DRM request to : " + url);

        Map<String, String> headers = new HashMap<>();

        if (configuration.resolvedDrm() == Drm.Playready) {
            headers.put("Content-Type", "text/xml");
            headers.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        } else if (configuration.resolvedDrm() == Drm.Widevine) {
            headers.put("Content-Type", "application/octet-stream");
        }

        // Configured request parameters become HTTP headers, with values taken by toString and
        // nulls skipped, but only when the manifest URL was not used. Because they are added after
        // the defaults, a parameter named Content-Type overrides the default header.
        if (!usedUrl && configuration.requestParameters != null) {
            final Iterator<String> it = configuration.requestParameters.keySet().iterator();
            while (it.hasNext()) {
                String k = it.next();
                Object obj = configuration.requestParameters.get(k);
                if (obj != null) {
                    headers.put(k, obj.toString());
                }
            }
        }

        Uri uri = Uri.parse(url);
        byte[] data = request.getData();

        // Request pre-request routine
        Request preRequest = applyRequestModifiers(new Request(4, uri, headers, data));

        data = preRequest.getData();
        headers = preRequest.headers;
        uri = preRequest.getUri();

        HashMap<String, List<String>> outResponseHeaders = new HashMap<>();
        Pair<byte[], Integer> response = null;

        try {
            // Unlike provisioning, this posts through DrmUtils directly, using the configured
            // timeouts and socket factory. I/O errors become DrmException code 4.
            response = DrmUtils.executePost(uri.toString(), data, headers, outResponseHeaders, connectionTimeoutMs, readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory);
        } catch (DrmUtils.HttpExecutorException e) {
            throw DrmException.create(e);
        } catch (IOException e) {
            throw new DrmException("Error during license acquisition", 4, e);
        }

        byte[] originalResponseData = response.first;

        // The response carries the URL chosen before the request modifiers ran, not the possibly
        // rewritten uri, along with the status code from response.second.
        Response postResponse = applyResponseModifiers(new Response(Response.DATA_TYPE_DRM_LICENSE,
                Uri.parse(url), outResponseHeaders, response.second, response.first));

        byte[] responseData = postResponse.getData();

        // Check the server date.
        List<String> serverDateHeader = outResponseHeaders.get("Date");
        if (serverDateHeader != null && serverDateHeader.size() > 0) {
            serverTimeLastRequest = DateUtils.parseServerDate(serverDateHeader.get(0));
        }

        // A Widevine response left unchanged by the modifiers may be JSON
        // that wraps the Base64 encoded license
        if (configuration.resolvedDrm() == Drm.Widevine &&
                responseData != null &&
                responseData == originalResponseData) {

            // The check above compares references, so a modifier that returns a new array, even
            // with identical bytes, skips this unwrapping.
            String responseString = new String(responseData);
            try {
                // A body that is not JSON, or JSON without a string "license" field, raises
                // JSONException and is returned as received after a warning.
                JSONObject json = new JSONObject(responseString);
                byte[] candidateData = Base64.decode(json.getString("license"), Base64.DEFAULT);
                responseData = candidateData;
            } catch (JSONException e) {
                Log.w(TAG, "DRM response is not in JSON format!");
            }
        }

        return responseData;
    }

    @Override
    public long getServerDateForLastRequest() {
        return serverTimeLastRequest;
    }

    @Override
    public void onDrmConfigurationChanged(@NonNull DrmConfiguration configuration) {
        this.configuration = configuration;
    }
}
