/*
 * Interface extending ExoPlayer's DrmSessionManager with calls to load, fetch, remove and close
 * DRM licenses, for both playback and offline use, plus a hook through which components report
 * errors.
 */
package com.branovex.android.drm;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;

/** Generic interface for playback and offline drm license loading. */
public interface DrmLicenseManager<T extends ExoMediaCrypto> extends DrmSessionManager<T> {

    void load(DrmInitData drmInitData, DrmInitData liveDrmInitData) throws Exception;

    /**
     * Takes a looper, the track format, a configuration that may be null, and a renew flag.
     */
    void fetchLicence(@NonNull Looper poolLooper, @NonNull Format format, @Nullable DrmConfiguration drmConfiguration, boolean renew);
    void remove() throws Exception;
    void close();

    void onComponentError(@NonNull DrmLicenseManagerComponent component, @NonNull Exception e);
}
