package com.branovex.android.adverts;

/**
 * Defines an ad api whose actions should result in given behavior for an ad, e.g. clicking through
 * or skipping the ad.
 */
public interface AdApi {
    /**
     * Skip the current ad playing
     */
    void skipAd();
    /**
     * Simulate a click on the ad, resulting in a click-through event
     */
    void clickthrough();
}
