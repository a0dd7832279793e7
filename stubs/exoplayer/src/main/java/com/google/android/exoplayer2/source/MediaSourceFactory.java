// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultPositionProvider;
import com.google.android.exoplayer2.cas.WvCasSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.offline.StreamKey;

import java.util.List;

/** Creates media sources for URIs of one kind of content. */
public interface MediaSourceFactory {

    MediaSourceFactory setDrmSessionManager(@Nullable DrmSessionManager<?> drmSessionManager);

    default MediaSourceFactory setStreamKeys(@Nullable List<StreamKey> streamKeys) {
        return this;
    }

    /** Fork: the provider asked for the default start position of the windows. */
    default MediaSourceFactory setInitialPositionProvider(
            @Nullable DefaultPositionProvider defaultPositionProvider) {
        return this;
    }

    /** Fork: the CAS session manager of descrambled (IPTV) content. */
    default MediaSourceFactory setCasSessionManager(@Nullable WvCasSessionManager<?> casSessionManager) {
        return this;
    }

    MediaSource createMediaSource(Uri uri);

    /** The C.TYPE_* content types this factory creates sources for. */
    int[] getSupportedTypes();
}
