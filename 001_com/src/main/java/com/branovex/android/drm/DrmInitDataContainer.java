/*
 * Holds ExoPlayer DRM init data for a video and an audio track, fixed at construction; each check
 * method reports whether that track's data is present.
 */
package com.branovex.android.drm;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.drm.DrmInitData;

public class DrmInitDataContainer {

    @Nullable
    public final DrmInitData videoDrmInitData;

    @Nullable
    public final DrmInitData audioDrmInitData;

    /**
     * Either argument may be null, so a container can cover video only, audio only, both or
     * neither, and isVideo and isAudio can both be true.
     */
    public DrmInitDataContainer(@Nullable DrmInitData videoDrmInitData, @Nullable DrmInitData audioDrmInitData) {
        this.videoDrmInitData = videoDrmInitData;
        this.audioDrmInitData = audioDrmInitData;
    }

    public boolean isVideo() {
        return videoDrmInitData != null;
    }

    public boolean isAudio() {
        return audioDrmInitData != null;
    }
}
