/*
 * Accepts audio or video only when the device supports Clearkey and the DRM configuration resolves
 * to it, and gives MediaCodecTrackRendererBuilder a ClearkeySessionManager.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.drm.DrmSessionManager;

public class ClearkeyTrackRendererBuilder extends MediaCodecTrackRendererBuilder {

    /**
     * Created on the first createSessionManager call and returned unchanged afterwards, so all
     * renderers from this builder share one manager.
     */
    DrmSessionManager sessionManager;

    @Override
    public boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration) {
        if ((type == TrackRendererPlugin.Type.Audio || type == TrackRendererPlugin.Type.Video)) {
            if (drmConfiguration == null) {
                return false;
            }
            if (!DrmUtils.isDrmSupported(Drm.Clearkey)) {
                return false;
            }
            if (type == TrackRendererPlugin.Type.Audio) {
                // Audio is checked against the resolved audio DRM and video against the general
                // one, so the two can differ.
                return drmConfiguration.resolvedAudioDrm() == Drm.Clearkey;
            } else {
                return drmConfiguration.resolvedDrm() == Drm.Clearkey;
            }
        }
        return false;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    protected DrmSessionManager createSessionManager(@NonNull PlayerController playerController,
                                                     @Nullable DrmConfiguration drmConfiguration,
                                                     TrackRendererPlugin.Type rendererType) throws BranovexPlayerException {
        if (sessionManager == null) {
            sessionManager = new ClearkeySessionManager(playerController, drmConfiguration);
        }
        return sessionManager;
    }
}
