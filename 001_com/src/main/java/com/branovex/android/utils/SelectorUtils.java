package com.branovex.android.utils;

import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.SecurityLevel;

/**
 * Various utils for handling track selectors.
 */
public class SelectorUtils {

    private SelectorUtils() {}

    // hdContentFilter is a bit mask: 0x20 disables HD, 0x02 allows it without DRM,
    // 0x10/0x08/0x04 allow it for SOFTWARE/ROOT_OF_TRUST/SECURE_MEDIA_PATH security levels
    public static boolean isHdPlaybackEnabled(int hdContentFilter, @Nullable DrmConfiguration drmConfiguration) {
        // The disable bit wins over every allow bit; example: 0x22 gives false even without DRM.
        if ((hdContentFilter & 0x20) > 0) {
            return false;
        } else if (drmConfiguration == null) {
            if ((hdContentFilter & 0x02) > 0) {
                return true;
            }
        } else {
            // With DRM the 0x02 bit is ignored and only the bit for this level counts. Example:
            // 0x14 with ROOT_OF_TRUST gives false.
            final SecurityLevel drmSecurityLevel = drmConfiguration.getSecurityLevel();
            if (drmSecurityLevel == SecurityLevel.SOFTWARE && (hdContentFilter & 0x10) > 0) {
                return true;
            } else if (drmSecurityLevel == SecurityLevel.ROOT_OF_TRUST && (hdContentFilter & 0x08) > 0) {
                return true;
            } else if (drmSecurityLevel == SecurityLevel.SECURE_MEDIA_PATH && (hdContentFilter & 0x04) > 0) {
                return true;
            }
        }
        // Any other level, or no matching bit, keeps HD off.
        return false;
    }
}
