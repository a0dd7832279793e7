/*
 * A bandwidth meter base that takes the throughput estimate from CMSD response headers when
 * present and otherwise defers to its subclass. When CMSD is enabled and a controller is given,
 * keep() registers this meter as a response modifier and dispose() removes it. Each response
 * carrying the CMSD-Dynamic header updates the stored estimate. resetEstimation clears that
 * estimate.
 */
package com.branovex.android.player;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;
import com.branovex.logutils.Log;
import com.branovex.utils.Disposable;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link BandwidthMeter} that prefers the throughput estimate taken from CMSD response headers
 * over its own estimate.
 */
abstract class CMSDBandwidthMeter implements BandwidthMeter, ResponseModifier, Disposable {

    /**
     * Long.MIN_VALUE marks that no header estimate is held, so the subclass estimate is used
     * instead.
     */
    private static final long ESTIMATE_UNKNOWN = Long.MIN_VALUE;
    private static final String CMSD_HEADER = "CMSD-Dynamic";
    /**
     * Only digits are captured, so a negative or fractional etp never matches.
     */
    private static final Pattern ETP_PATTERN = Pattern.compile("etp=(\\d+)");

    @Nullable
    private final PlayerController playerController;
    private final boolean enableCMSD;

    private long cmsdEstimateBps = ESTIMATE_UNKNOWN;

    /**
     *
     * @param playerController PlayerController the response modifier is registered with
     * @param enableCMSD enable CMSD ETP header aware metric
     */
    public CMSDBandwidthMeter(@Nullable PlayerController playerController, boolean enableCMSD) {
        this.playerController = playerController;
        this.enableCMSD = enableCMSD;
        if(playerController == null && enableCMSD) {
            Log.w(TAG, "PlayerController is null and CMSD is enabled. Won't capture CMSD headers.");
        }
    }

    @Override
    public long getBitrateEstimate() {
        // A stored header estimate wins. For example, after etp=3000 this returns 3000000 even if
        // the subclass measures otherwise.
        return cmsdEstimateBps != ESTIMATE_UNKNOWN ? cmsdEstimateBps : getBitrateEstimateInternal();
    }

    @CallSuper
    @Override
    public void resetEstimation() {
        cmsdEstimateBps = ESTIMATE_UNKNOWN;
    }

    /**
     * Subclasses supply their own measured estimate, used only while no header value is stored.
     */
    protected abstract long getBitrateEstimateInternal();

    @CallSuper
    @Override
    public void keep() {
        if(enableCMSD && playerController != null) {
            playerController.addResponseModifier(this);
        }
    }

    @CallSuper
    @Override
    public void dispose() {
        if(enableCMSD && playerController != null) {
            playerController.removeResponseModifier(this);
        }
    }

    @Override
    @NonNull
    public Response onResponse(@NonNull Response response) {
        final Map<String, List<String>> headers = response.headers;
        List<String> cmsdValues = headers.get(CMSD_HEADER);

        if (cmsdValues == null) {
            // No CMSD values to process
            return response;
        }

        // Starting unknown means a CMSD header without a parsable etp clears any earlier estimate.
        // A response without the header leaves it untouched.
        long cmsdEstimateTmp = ESTIMATE_UNKNOWN;
        for (String cmsdValue : cmsdValues) {
            Matcher matcher = ETP_PATTERN.matcher(cmsdValue);

            if (matcher.find()) {
                String etp = matcher.group(1);

                if (etp != null) {
                    try {
                        // etp is given in kbps
                        cmsdEstimateTmp = Long.parseLong(etp) * 1000L;
                        Log.v(TAG, "Extracted CMSD etp: " + etp);
                        break;
                    } catch (NumberFormatException e) {
                        // Digit runs too long for a long fail here, and the loop moves on to the
                        // next header value.
                        Log.w(TAG, "Exception while parsing CMSD header: " + e.getMessage());
                    }
                }
            }
        }
        cmsdEstimateBps = cmsdEstimateTmp;
        return response;
    }

    private static final String TAG = "CMSDBandwidthMeter";
}
