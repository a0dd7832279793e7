/*
 * Holds the parameters of an IMA stream: VOD by content source id and video id, or live by asset
 * key, plus API key, optional fallback URL, and snap back and default ad UI flags. toAdRequest
 * packs every field into a Bundle inside a generic AdRequest, and fromAdRequest rebuilds a request
 * only when all eight keys are present. equals and hashCode compare all eight fields.
 */
package com.branovex.sdk.ima;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.AdRequest;
import com.google.android.exoplayer2.util.Util;

public final class ImaStreamRequest {
    private static final String CONTENT_SOURCE_ID_KEY = "CONTENT_SOURCE_ID_KEY";
    private static final String VIDEO_ID_KEY = "VIDEO_ID_KEY";
    private static final String API_KEY_KEY = "API_KEY_KEY";
    private static final String ASSET_KEY_KEY = "ASSET_KEY_KEY";
    private static final String FALLBACK_URL_KEY = "FALLBACK_URL_KEY";
    private static final String AD_SNAPBACK_KEY = "AD_SNAPBACK_KEY";
    private static final String IS_LIVE_KEY = "IS_LIVE_KEY";
    private static final String DISABLE_DEFAULT_UI = "DISABLE_DEFAULT_UI";
    public final @Nullable
    String contentSourceId;
    public final @Nullable
    String videoId;
    public final @Nullable
    String apiKey;
    public final @Nullable
    String assetKey;
    public final @Nullable
    String fallbackUrl;
    public final boolean adSnapback;
    /**
     * Chooses the live stream request in the loader; package-private and not final, unlike the
     * string fields.
     */
    boolean isLive;
    /**
     * When true the loader hides the IMA ad container.
     */
    public boolean disableDefaultAdUi;

    /**
     * VOD with no fallback URL and snap back enabled.
     */
    public ImaStreamRequest(@Nullable String contentSourceId, @Nullable String videoId, @Nullable String apiKey) {
        this(contentSourceId, videoId, apiKey, null, true);
    }

    /**
     * VOD form: isLive is false, assetKey null and the default ad UI stays on.
     */
    public ImaStreamRequest(@Nullable String contentSourceId, @Nullable String videoId, @Nullable String apiKey, @Nullable String fallbackUrl, boolean adSnapback) {
        this(contentSourceId, videoId, apiKey, null, fallbackUrl, false, adSnapback, false);
    }

    /**
     * Live with no fallback URL and snap back enabled.
     */
    public ImaStreamRequest(@Nullable String assetKey, @Nullable String apiKey) {
        this(assetKey, apiKey, null, true);
    }

    /**
     * Live form: content source id and video id are null and the default ad UI stays on.
     */
    public ImaStreamRequest(@Nullable String assetKey, @Nullable String apiKey, @Nullable String fallbackUrl, boolean adSnapback) {
        this(null, null, apiKey, assetKey, fallbackUrl, true, adSnapback, false);
    }

    public ImaStreamRequest(@Nullable String contentSourceId, @Nullable String videoId, @Nullable String apiKey, @Nullable String assetKey, @Nullable String fallbackUrl, boolean isLive, boolean adSnapback, boolean disableDefaultAdUi) {
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.apiKey = apiKey;
        this.assetKey = assetKey;
        this.fallbackUrl = fallbackUrl;
        this.isLive = isLive;
        this.adSnapback = adSnapback;
        this.disableDefaultAdUi = disableDefaultAdUi;
    }

    @NonNull
    public AdRequest toAdRequest() {
        Bundle bundle = new Bundle();
        bundle.putString(CONTENT_SOURCE_ID_KEY, this.contentSourceId);
        bundle.putString(VIDEO_ID_KEY, this.videoId);
        bundle.putString(API_KEY_KEY, this.apiKey);
        bundle.putString(ASSET_KEY_KEY, this.assetKey);
        bundle.putString(FALLBACK_URL_KEY, this.fallbackUrl);
        bundle.putBoolean(AD_SNAPBACK_KEY, this.adSnapback);
        bundle.putBoolean(IS_LIVE_KEY, this.isLive);
        bundle.putBoolean(ImaStreamRequest.DISABLE_DEFAULT_UI, this.disableDefaultAdUi);
        return new AdRequest(bundle);
    }

    @Nullable
    static ImaStreamRequest fromAdRequest(@NonNull AdRequest adRequest) {
        Bundle bundle = adRequest.request;
        if (bundle == null) {
            return null;
        }
        if (!bundle.containsKey(CONTENT_SOURCE_ID_KEY)
                || !bundle.containsKey(VIDEO_ID_KEY)
                || !bundle.containsKey(API_KEY_KEY)
                || !bundle.containsKey(ASSET_KEY_KEY)
                || !bundle.containsKey(FALLBACK_URL_KEY)
                || !bundle.containsKey(AD_SNAPBACK_KEY)
                || !bundle.containsKey(IS_LIVE_KEY)
                || !bundle.containsKey(ImaStreamRequest.DISABLE_DEFAULT_UI)
                ) {
            return null;
        }
        return new ImaStreamRequest(bundle.getString(CONTENT_SOURCE_ID_KEY),
                bundle.getString(VIDEO_ID_KEY),
                bundle.getString(API_KEY_KEY),
                bundle.getString(ASSET_KEY_KEY),
                bundle.getString(FALLBACK_URL_KEY),
                bundle.getBoolean(IS_LIVE_KEY),
                bundle.getBoolean(AD_SNAPBACK_KEY),
                bundle.getBoolean(ImaStreamRequest.DISABLE_DEFAULT_UI));
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (contentSourceId != null ? contentSourceId.hashCode() : 0);
        result = 31 * result + (videoId != null ? videoId.hashCode() : 0);
        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (assetKey != null ? assetKey.hashCode() : 0);
        result = 31 * result + (fallbackUrl != null ? fallbackUrl.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(isLive).hashCode();
        result = 31 * result + Boolean.valueOf(adSnapback).hashCode();
        result = 31 * result + Boolean.valueOf(disableDefaultAdUi).hashCode();
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ImaStreamRequest r = (ImaStreamRequest) obj;

        return Util.areEqual(contentSourceId, r.contentSourceId)
                && Util.areEqual(videoId, r.videoId)
                && Util.areEqual(apiKey, r.apiKey)
                && Util.areEqual(assetKey, r.assetKey)
                && Util.areEqual(fallbackUrl, r.fallbackUrl)
                && isLive == r.isLive
                && adSnapback == r.adSnapback
                && disableDefaultAdUi == r.disableDefaultAdUi;
    }
}
