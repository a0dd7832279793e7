/*
 * Offers WisePlay-backed renderers for audio and video tracks and creates their DRM session
 * managers. Audio is accepted when the resolved audio DRM is WisePlay. Video is accepted when the
 * configuration's drm field itself is WisePlay, and both also require a configuration and device
 * support. createSessionManager chooses between a new manager for each track and one manager
 * shared across calls, cached in singleSessionManager.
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

/**
 * Track renderer builder for WisePlay protected content.
 */
class WiseplayTrackRendererBuilder extends MediaCodecTrackRendererBuilder {

    private static final String TAG = "WiseplayTrackBuilder";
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

        if (!DrmUtils.isDrmSupported(Drm.Wiseplay)) {
            return false;
        }

        if (type == TrackRendererPlugin.Type.Audio) {
            // Uses the resolved audio DRM, which falls back to the drm field when audioDrm is unset.
            return drmConfiguration.resolvedAudioDrm() == Drm.Wiseplay;
        }

        //Note that for video track, we should have a Wiseplay DRM for being offered.
        return drmConfiguration.drm == Drm.Wiseplay;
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
                useMultipleSessions = false;
            }
            // Here the force flag comes before the concurrent-session check, so needing more
            // sessions still wins. For example, with the flag set and two required sessions, each
            // track gets its own manager.
            if (PlayerSDK.FORCE_SINGLE_DRM_SESSION) {
                Log.i(TAG, "Forcing single DRM session");
                useMultipleSessions = false;
            }
            if (playerController.requiredConcurrentSessions() > 1) {
                useMultipleSessions = true;
            }
            // In single-session mode the first manager is kept, and later calls return it even
            // when given a different configuration. The shared manager is created with Type.Other
            // instead of the track's type.
            if (useMultipleSessions || singleSessionManager == null) {
                singleSessionManager = BranovexDrmSessionManager.newWiseplayInstance(playerController, drmConfiguration, useMultipleSessions ? type : TrackRendererPlugin.Type.Other);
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
