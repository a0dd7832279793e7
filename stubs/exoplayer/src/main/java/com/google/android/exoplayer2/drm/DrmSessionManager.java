// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.TrackOutput;

import java.util.Map;

/**
 * Hands out {@link DrmSession}s for protected formats.
 *
 * @param <T> The crypto type of the sessions.
 */
public interface DrmSessionManager<T extends ExoMediaCrypto> {

    /** A manager that supports no DRM: every session it acquires is in error. */
    DrmSessionManager<ExoMediaCrypto> DUMMY = new DrmSessionManager<ExoMediaCrypto>() {
        @Override
        public boolean canAcquireSession(DrmInitData drmInitData) {
            return false;
        }

        @Override
        public DrmSession<ExoMediaCrypto> acquireSession(Looper playbackLooper, Format format, TrackOutput.Origin origin) {
            final DrmSession.DrmSessionException error = new DrmSession.DrmSessionException(
                    new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME));
            return new DrmSession<ExoMediaCrypto>() {
                @Override
                public int getState() {
                    return STATE_ERROR;
                }

                @Override
                public DrmSessionException getError() {
                    return error;
                }

                @Override
                public ExoMediaCrypto getMediaCrypto() {
                    return null;
                }

                @Override
                public Map<String, String> queryKeyStatus() {
                    return null;
                }

                @Override
                public byte[] getOfflineLicenseKeySetId() {
                    return null;
                }

                @Override
                public void acquire() {
                }

                @Override
                public void release() {
                }
            };
        }

        @Override
        public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(DrmInitData drmInitData) {
            return null;
        }
    };

    @SuppressWarnings("unchecked")
    static <T extends ExoMediaCrypto> DrmSessionManager<T> getDummyDrmSessionManager() {
        return (DrmSessionManager<T>) DUMMY;
    }

    default void prepare() {
    }

    default void release() {
    }

    /** Whether a session can be acquired for the init data. */
    boolean canAcquireSession(DrmInitData drmInitData);

    /**
     * Acquires a session for the format's DRM init data; origin tells where the init data was
     * found (manifest, init segment, media segment).
     */
    DrmSession<T> acquireSession(Looper playbackLooper, Format format, TrackOutput.Origin origin);

    /** Acquires a session that lets clear samples play before the keys are known, or null. */
    @Nullable
    default DrmSession<T> acquirePlaceholderSession(Looper playbackLooper, int trackType, @Nullable String id) {
        return null;
    }

    /** The crypto type sessions for the init data would have, or null when unsupported. */
    @Nullable
    Class<? extends ExoMediaCrypto> getExoMediaCryptoType(DrmInitData drmInitData);

    /** Whether one CDM session may serve several init datas (key rotation). */
    default boolean sessionSharingEnabled() {
        return false;
    }

    /** The last error of the manager, or null. */
    @Nullable
    default DrmSession.DrmSessionException getError() {
        return null;
    }

    /** The negotiated HDCP level, or null when unknown. */
    @Nullable
    default String getHdcpLevel() {
        return null;
    }

    /** The remaining licence duration in seconds, or {@link C#TIME_UNSET}. */
    default long getRemainingDurationSec() {
        return C.TIME_UNSET;
    }

    /** The kind of tracks this manager serves, as the owner defines it, or null. */
    @Nullable
    default Object getTrackType() {
        return null;
    }

    /** The key status of the current session, or null. */
    @Nullable
    default Map<String, String> queryKeyStatus() {
        return null;
    }
}
