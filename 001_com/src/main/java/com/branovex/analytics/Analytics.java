package com.branovex.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.branovex.sdk.R;

/**
 * Utility methods related to the analytics and device detection.
 */
public class Analytics {
    /**
     * Returns false for a null context instead of throwing. Otherwise the answer comes from the
     * isTablet boolean resource.
     */
    public static boolean isTablet(@NonNull final Context context) {
        return context != null && context.getResources().getBoolean(R.bool.isTablet);
    }

    private Analytics() {
        // nothing to construct
    }
}
