/*
 * Records the security level of each DRM scheme the device reports as supported, writing one entry
 * per scheme into a map the caller supplies. For each scheme it opens a media DRM session, reads
 * the session's "securityLevel" property, converts it to a SecurityLevel, and then releases the
 * session. A scheme whose session cannot be created gets no entry.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;

import com.branovex.android.SdkConsts;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class DrmUtilsV18 {
    /**
     * Entries are only added, never removed, so a scheme that is already in the map is overwritten
     * and other keys stay as they are.
     */
    static void initSecurityLevelsV18(SimpleArrayMap<Drm, SecurityLevel> deviceSecurityLevel) {
        List<Drm> supportedDRM = DrmUtils.getSupportedDRM();
        // Check playready
        if (supportedDRM.contains(Drm.Playready)) {
            BranovexMediaDrm mediaDrm = null;
            try {
                mediaDrm = DrmUtils.createMediaDrm(SdkConsts.PLAYREADY_UUID);
                deviceSecurityLevel.put(Drm.Playready, getSecurityLevelFromMediaDrm(mediaDrm));
            } catch (UnsupportedSchemeException | UnsupportedDrmException ignore) {
                // Ignore
            } finally {
                // Runs in finally so the session is released once the level has been read; the
                // null check covers the case where creation itself threw.
                if (mediaDrm != null) mediaDrm.release();
            }
        }

        // Check widevine
        if (supportedDRM.contains(Drm.Widevine)) {
            BranovexMediaDrm mediaDrm = null;
            try {
                mediaDrm = DrmUtils.createMediaDrm(SdkConsts.WIDEVINE_UUID);
                deviceSecurityLevel.put(Drm.Widevine, getSecurityLevelFromMediaDrm(mediaDrm));
            } catch (UnsupportedSchemeException | UnsupportedDrmException ignore) {
                // Widevine is the last check, so returning here has the same effect as falling
                // through.
                return;
            } finally {
                if (mediaDrm != null) mediaDrm.release();
            }
        }
    }

    /**
     * Returns security level based on the supplied media drm.
     */
    private static SecurityLevel getSecurityLevelFromMediaDrm(BranovexMediaDrm mediaDrm) {
        try {
            // For example, "L1" maps to SECURE_MEDIA_PATH, "L2" to ROOT_OF_TRUST, and "L3" or any
            // other value to SOFTWARE. A null value makes the String switch throw, which the catch
            // turns into SOFTWARE.
            String value = mediaDrm.getPropertyString("securityLevel");
            switch (value) {
                case "L1":
                    return SecurityLevel.SECURE_MEDIA_PATH;
                case "L2":
                    return SecurityLevel.ROOT_OF_TRUST;
                default:
                    return SecurityLevel.SOFTWARE;
            }
        } catch (Exception ignore) {
            // Ignore
        }
        return SecurityLevel.SOFTWARE;
    }
}
