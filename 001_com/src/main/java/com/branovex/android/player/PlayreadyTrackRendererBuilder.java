/*
 * Renderer builder for PlayReady-protected audio and video tracks. It claims a track only when a
 * DRM configuration is present, the device supports PlayReady and the configuration resolves to
 * PlayReady for that track type. Its session managers come from BranovexDrmSessionManager.
 */
package com.branovex.android.player;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

class PlayreadyTrackRendererBuilder extends MediaCodecTrackRendererBuilder {

    @Override
    public boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drm) {
        // Track types other than audio and video are never claimed.
        if (type != TrackRendererPlugin.Type.Audio && type != TrackRendererPlugin.Type.Video) {
            return false;
        }

        if (drm == null) {
            return false;
        }

        if (!DrmUtils.isDrmSupported(Drm.Playready)) {
            return false;
        }

        // Audio may resolve to a different DRM than video; with video on PlayReady and audio on
        // another scheme, Video returns true and Audio false.
        if (type == TrackRendererPlugin.Type.Audio) {
            return drm.resolvedAudioDrm() == Drm.Playready;
        }
        return drm.resolvedDrm() == Drm.Playready;
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    protected DrmSessionManager createSessionManager(@NonNull PlayerController controller, @Nullable final DrmConfiguration drm, TrackRendererPlugin.Type type) throws BranovexPlayerException {
        // Requires API 18, matching @TargetApi(18), and the check runs before any DRM work.
        checkApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            return BranovexDrmSessionManager.newPlayreadyInstance(controller, drm, type);
        } catch (UnsupportedDrmException e) {
            // Wrapped as an error-severity unsupported-DRM exception with no message, keeping the
            // original as cause.
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_UNSUPPORTED_DRM, null, e);
        }
    }
}
