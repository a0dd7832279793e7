/*
 * Links Vimond player-event requests to the SDK's analytics metadata and hands them on to remote
 * sessions. createMetadata builds AnalyticsMetaData from the request's asset id and playback type
 * when none is given, then stores the raw request and token in its extra bundle. onRemotePlay
 * reads those two extras back and puts the request, with the token added as "authToken", into the
 * remote configuration under "vimond". register() adds a VimondControllerPlugin to PlayerSDK.
 */
package com.branovex.sdk.vimond;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.logutils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VimondPlugin extends Plugin {

    private static final String TAG = "VimondPlugin";

    /**
     * Keys shared by createMetadata, which writes the extras, and onRemotePlay, which reads them
     * back.
     */
    static final String EXTRA_VIMOND_PLAYER_EVENT_REQUEST = "EXTRA_VIMOND_REQUEST";
    static final String EXTRA_VIMOND_TOKEN = "EXTRA_VIMOND_TOKEN";

    @Override
    protected void register() {
        PlayerSDK.register(new VimondControllerPlugin());
    }

    @NonNull
    @Override
    public String getId() {
        return "vimond";
    }

    @Nullable
    public static AnalyticsMetaData createMetadata(@NonNull JSONObject vimondRequest, @NonNull String token) {
        return createMetadata(vimondRequest, token, null);
    }

    @Nullable
    public static AnalyticsMetaData createMetadata(@NonNull JSONObject vimondRequest, @NonNull String token, @Nullable AnalyticsMetaData analyticsMetaData) {
        // Caller-supplied metadata skips parsing; only the two extras are added to it.
        if (analyticsMetaData == null) {
            try {
                // Reads playerEventRequest.body.progress; any missing level or field throws
                // JSONException, which is logged and leaves null.
                String assetId = vimondRequest
                        .getJSONObject("playerEventRequest")
                        .getJSONObject("body")
                        .getJSONObject("progress")
                        .getString("assetId");

                String playbackType = vimondRequest
                        .getJSONObject("playerEventRequest")
                        .getJSONObject("body")
                        .getJSONObject("progress")
                        .getString("playbackType");

                // Only "live" maps to true and "vod" to false; any other value, e.g. "catchup",
                // logs an error and null is returned.
                Boolean live = null;
                if ("live".equals(playbackType)) {
                    live = true;
                } else if ("vod".equals(playbackType)) {
                    live = false;
                }
                if (live == null) {
                    Log.e(TAG, "progress.playbackType must be either vod or live: " + vimondRequest);
                } else {
                    analyticsMetaData = new AnalyticsMetaData(live, assetId);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse live or assetId out of JSON: " + vimondRequest);
            }
        }
        // Existing values under these keys in caller-supplied metadata are overwritten.
        if (analyticsMetaData != null) {
            analyticsMetaData.extra.putString(EXTRA_VIMOND_PLAYER_EVENT_REQUEST, vimondRequest.toString());
            analyticsMetaData.extra.putString(EXTRA_VIMOND_TOKEN, token);
        }

        return analyticsMetaData;
    }


    @Override
    public void onRemotePlay(@NonNull Bundle localConfiguration, @NonNull JSONObject remoteConfiguration) {
        AnalyticsMetaData metaData = localConfiguration.getParcelable("INTENT_ANALYTICS_DATA");
        // Without the metadata or either extra, the remote configuration is left unchanged.
        if (metaData != null) {
            String request = metaData.extra.getString(EXTRA_VIMOND_PLAYER_EVENT_REQUEST);
            String token = metaData.extra.getString(EXTRA_VIMOND_TOKEN);
            if (token != null && request != null) {
                try {
                    // The stored string is reparsed into a new object so the token can be added; a
                    // parse failure is only logged.
                    JSONObject vimondJSON = new JSONObject(request);
                    vimondJSON.put("authToken", token);
                    remoteConfiguration.put("vimond", vimondJSON);
                } catch (JSONException e) {
                    Log.e(TAG, "Couldn't map info for remote session: " + e.getMessage());
                }
            }
        }
    }
}
