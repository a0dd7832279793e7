/*
 * Offers Widevine-backed renderers for audio and video tracks and creates their DRM session
 * managers. isTypeSupported accepts a track only when a DRM configuration is given, the device
 * supports Widevine, and the configuration resolves to Widevine for that track's type.
 * createSessionManager chooses between a new manager for each track and one manager shared across
 * calls, which is cached in singleSessionManager.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

class WidevineTrackRendererBuilder extends MediaCodecTrackRendererBuilder {

    private static final String TAG = "WidevineTrackBuilder";
    /**
     * The shared manager, reused while a single session applies. Every call that uses multiple
     * sessions replaces it.
     */
    DrmSessionManager singleSessionManager;

    @Override
    public boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration) {
        if (type != TrackRendererPlugin.Type.Audio && type != TrackRendererPlugin.Type.Video) {
            return false;
        }
        if (drmConfiguration == null) {
            return false;
        }

        if (!DrmUtils.isDrmSupported(Drm.Widevine)) {
            return false;
        }

        if (type == TrackRendererPlugin.Type.Audio) {
            // Audio checks the resolved audio DRM, while video below checks resolvedDrm.
            return drmConfiguration.resolvedAudioDrm() == Drm.Widevine;
        }

        //Note that for video track, we should have a Widevine DRM for being offered.
        return drmConfiguration.resolvedDrm() == Drm.Widevine;
    }

    @Override
    protected DrmSessionManager createSessionManager(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type) throws BranovexPlayerException {
        checkApiLevel(18);
        try {
            DrmTodayConfiguration drmTodayConfiguration = null;
            // The instanceof test alone already rejects null.
            if (drmConfiguration != null && drmConfiguration instanceof DrmTodayConfiguration) {
                drmTodayConfiguration = (DrmTodayConfiguration) drmConfiguration;
            }
            //Without DRMToday, we use a separate session for each track
            boolean useMultipleSessions = true;
            if (drmTodayConfiguration != null) {
                Log.i(TAG, "Using DRMtoday configuration. Disable multiple DRM sessions");
                useMultipleSessions = false;
            }
            // Needing more than one concurrent session overrides the configuration-based choice.
            if (playerController.requiredConcurrentSessions() > 1) {
                useMultipleSessions = true;
            }
            // The force flag is checked last, so it wins even over concurrent sessions. For
            // example, with two required sessions and the flag set, one shared manager is used.
            if (PlayerSDK.FORCE_SINGLE_DRM_SESSION) {
                Log.i(TAG, "Forcing single DRM session");
                useMultipleSessions = false;
            }
            // In single-session mode the first manager is kept, and later calls return it even
            // when given a different configuration. The shared manager is created with Type.Other
            // instead of the track's type.
            if (useMultipleSessions || singleSessionManager == null) {
                singleSessionManager = BranovexDrmSessionManager.newWidevineInstance(playerController, drmConfiguration, useMultipleSessions ? type : TrackRendererPlugin.Type.Other);
                if (useMultipleSessions) {
                    Log.i(TAG, "Using multiple DRM Sessions. One for each track.");
                } else {
                    Log.i(TAG, "Using a single DRM Sessions for all tracks.");
                }
            }
            return singleSessionManager;
        } catch (UnsupportedDrmException e) {
            // An unsupported DRM scheme becomes an error-severity player exception of type
            // TYPE_UNSUPPORTED_DRM.
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_UNSUPPORTED_DRM, null, e);
        }
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
