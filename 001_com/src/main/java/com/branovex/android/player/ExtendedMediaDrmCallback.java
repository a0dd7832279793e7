/*
 * Extends ExoPlayer's DRM callback with a reset hook and a nullable list of the key IDs supported
 * by the last request.
 */
package com.branovex.android.player;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.List;
import java.util.UUID;

interface ExtendedMediaDrmCallback extends MediaDrmCallback {
    void reset();
    @Nullable
    List<UUID> getSupportedKeyIdsForLastRequest();
}
