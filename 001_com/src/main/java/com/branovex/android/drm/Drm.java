package com.branovex.android.drm;

/**
 * The DRM systems the SDK knows.
 * <p>
 * DrmConfiguration parcels a value by its ordinal, and track models by its name, so constants
 * are only ever appended and never renamed.
 */
public enum Drm {
    /**
     * Google Widevine.
     */
    Widevine,
    /**
     * Microsoft PlayReady.
     */
    Playready,
    /**
     * OMA DRM, available through a registered plugin.
     */
    Oma,
    /**
     * Let the SDK pick the best system the device supports, see
     * {@link DrmUtils#selectBestDrm(Drm)}.
     */
    BestAvailable,
    /**
     * W3C Clear Key.
     */
    Clearkey,
    /**
     * Huawei WisePlay.
     */
    Wiseplay
}
