/*
 * Implements ExoPlayer's MediaDrmCallback by sending provisioning and license requests as HTTP
 * POSTs through DrmUtils.executePost. The DrmConfiguration given at construction supplies the
 * fallback license URL, the scheme-specific headers and any extra headers. License responses for a
 * Drm.Widevine configuration are unwrapped from JSON when possible.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple media drm callback that executes provisioning and key requests as plain HTTP POST requests.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SimpleMediaDrmCallback implements MediaDrmCallback {
    private static final String TAG = "DrmCallback";
    private final DrmConfiguration configuration;

    public SimpleMediaDrmCallback(DrmConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        // The request data is decoded with the platform charset and appended to the URL, so the
        // POST carries no body and no headers.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return DrmUtils.executePost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        // The URL from the key request takes precedence; configuration.url is used only when that
        // URL is null or empty.
        String url = request.getDefaultUrl();
        if (TextUtils.isEmpty(url)) {
            // Use url from the configuration
            url = configuration.url;
        }

        Log.i(TAG, "Executing DRM request to : " + url);

        Map<String, String> requestProperties = new HashMap<>();
        // Headers follow configuration.drm, not the uuid argument, so any other scheme gets no
        // Content-Type.
        if (configuration.drm == Drm.Playready) {
            requestProperties.put("Content-Type", "text/xml");
            requestProperties.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        } else if (configuration.drm == Drm.Widevine) {
            requestProperties.put("Content-Type", "application/octet-stream");
        }
        // Add the custom request parameter which we may have set on the drm configuration
        if (configuration.requestParameters != null) {
            // Custom parameters are sent as HTTP headers. They are added after the scheme headers,
            // so a key such as "Content-Type" replaces them; null values are skipped and other
            // values are sent as toString().
            Set<String> keys = configuration.requestParameters.keySet();
            for (String key : keys) {
                Object o = configuration.requestParameters.get(key);
                if (o != null) {
                    requestProperties.put(key, o.toString());
                }
            }
        }
        byte[] result = DrmUtils.executePost(url, request.getData(), requestProperties);
        if (configuration.drm == Drm.Widevine) {
            // Widevine responses may wrap the Base64 encoded license in a JSON object
            String stringResult = new String(result);
            try {
                JSONObject jsonObject = new JSONObject(stringResult);
                // A missing "license" field also throws JSONException, so in that case the raw
                // bytes are returned as well.
                return Base64.decode(jsonObject.getString("license"), Base64.DEFAULT);
            } catch (JSONException e) {
                // Not JSON: use the raw response
                Log.w(TAG, "DRM response is not in JSON format!");
                return result;
            }
        }
        // Responses for non-Widevine schemes are returned exactly as received.
        return result;
    }

}
