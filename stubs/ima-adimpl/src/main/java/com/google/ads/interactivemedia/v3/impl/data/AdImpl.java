// Stand-in for the IMA SDK's AdImpl (missing from the served IMA jar 3.22.0): plain, with only the member 006_ima calls.
package com.google.ads.interactivemedia.v3.impl.data;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.Ad;

/**
 * An IMA {@link Ad} that also carries the click-through URL of its VAST creative. The members of
 * {@link Ad} are left to the ad classes that extend it.
 */
public abstract class AdImpl implements Ad {

    @Nullable
    private final String clickThruUrl;

    protected AdImpl(@Nullable String clickThruUrl) {
        this.clickThruUrl = clickThruUrl;
    }

    /** The URL the ad opens when it is clicked, or null when the creative has none. */
    @Nullable
    public String getClickThruUrl() {
        return clickThruUrl;
    }
}
