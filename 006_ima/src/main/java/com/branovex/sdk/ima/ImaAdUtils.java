/*
 * Adapts Google IMA SDK ad objects to the player SDK's own Ad model and creates the container view
 * used for ad display. fromIma copies an IMA ad's identity, timing, skip and pod data into a new
 * Ad. It uses getSdkAdPosition to classify the ad as pre-, mid- or post-roll from its pod time
 * offset.
 */
package com.branovex.sdk.ima;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.utils.TimeUtils;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.impl.data.AdImpl;

final class ImaAdUtils {

    @NonNull
    static FrameLayout createAdFrameLayout() {
        final FrameLayout frameLayout = new FrameLayout(PlayerSDK.getContext());
        // Both -1 values equal MATCH_PARENT, so the frame fills its parent in width and height.
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        return frameLayout;
    }

    @Nullable
    static Ad fromIma(@Nullable com.google.ads.interactivemedia.v3.api.Ad adIma,
                      @Nullable Uri adTagUri, @Nullable Uri adAssetUri, int streamType, long positionMs) {
        if (adIma == null) {
            return null;
        }

        final Ad ad = new Ad();
        ad.position = getSdkAdPosition(adIma);
        // IMA reports ad duration in seconds; the SDK model holds milliseconds.
        ad.durationMs = TimeUtils.s2ms(adIma.getDuration());
        ad.positionMs = positionMs;
        ad.id = adIma.getAdId();
        ad.title = adIma.getTitle();
        ad.skipTimeOffset = adIma.getSkipTimeOffset();
        ad.streamType = streamType;
        // IMA player type
        ad.playerType = 1;
        ad.adTagUri = adTagUri;
        ad.adAssetUri = adAssetUri;
        // Scaled by 1024, so a VAST bitrate of 800 becomes 819200.
        ad.bitrate = adIma.getVastMediaBitrate() * 1024;
        ad.isSkippable = adIma.isSkippable();
        ad.isUiDisabled = adIma.isUiDisabled();

        final AdPodInfo adPodInfoIma = adIma.getAdPodInfo();
        ad.adPod.adPosition = adPodInfoIma.getAdPosition();
        ad.adPod.totalAds = adPodInfoIma.getTotalAds();
        ad.adPod.maxDuration = adPodInfoIma.getMaxDuration();
        ad.adPod.timeOffset = adPodInfoIma.getTimeOffset();
        // The click-through URL is read only through the IMA implementation class; other Ad
        // implementations leave it unset.
        if (adIma instanceof AdImpl) {
            ad.clickthroughUrl = ((AdImpl) adIma).getClickThruUrl();
        }
        return ad;
    }

    // 0 = pre-roll, 1 = mid-roll, 2 = post-roll
    private static int getSdkAdPosition(@Nullable com.google.ads.interactivemedia.v3.api.Ad ad) {
        // Anything not identified as pre- or post-roll counts as mid-roll, including a null ad or
        // pod. For example, an offset of 30 gives 1, 0 gives 0, and -1 gives 2.
        int position = 1;
        if (ad != null) {
            AdPodInfo adPodInfoIma = ad.getAdPodInfo();
            if (adPodInfoIma != null) {
                if (adPodInfoIma.getTimeOffset() == 0) {
                    position = 0;
                } else if (adPodInfoIma.getTimeOffset() == -1) {
                    position = 2;
                }
            }
        }
        return position;
    }
}
