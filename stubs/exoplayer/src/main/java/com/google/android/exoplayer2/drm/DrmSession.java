// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

import android.media.MediaCodec;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * A DRM session, handed out by a {@link DrmSessionManager}. In this engine it is an abstract class
 * that the session managers extend; its users acquire and release it.
 *
 * @param <T> The crypto type of the session.
 */
public abstract class DrmSession<T extends ExoMediaCrypto> {

    /** An error of a DRM session. */
    public static class DrmSessionException extends Exception {

        public DrmSessionException(Throwable cause) {
            super(cause);
        }
    }

    /** The state of a session. Sessions may report further, manager-defined states above 4. */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_RELEASED, STATE_ERROR, STATE_OPENING, STATE_OPENED, STATE_OPENED_WITH_KEYS})
    public @interface State {
    }

    public static final int STATE_RELEASED = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_OPENING = 2;
    public static final int STATE_OPENED = 3;
    public static final int STATE_OPENED_WITH_KEYS = 4;

    /** Returns the current state. */
    @State
    public abstract int getState();

    /** Returns the state for the given key id; by default the session state. */
    @State
    public int getState(@Nullable byte[] keyId) {
        return getState();
    }

    /** A printable id of the session, or null. */
    @Nullable
    public String getId() {
        return null;
    }

    /** Whether clear samples may be played before the keys are there. */
    public boolean playClearSamplesWithoutKeys() {
        return false;
    }

    /**
     * Whether the session takes care of a crypto error the decoder of the given track type got
     * for the given key id, so that playback can go on.
     */
    public boolean canHandleCryptoException(int trackType, MediaCodec.CryptoException exception, @Nullable byte[] keyId) {
        return false;
    }

    /**
     * Tells the session's users that its licence has been renewed. The stand-in's renderers keep
     * no crypto state of their own, so there is nobody to tell.
     */
    protected void fireOnRenewed() throws DrmSessionException {
    }

    /** The error when the state is {@link #STATE_ERROR}, otherwise null. */
    @Nullable
    public abstract DrmSessionException getError();

    @Nullable
    public abstract T getMediaCrypto();

    @Nullable
    public abstract Map<String, String> queryKeyStatus();

    @Nullable
    public abstract byte[] getOfflineLicenseKeySetId();

    /** Adds a reference. */
    public abstract void acquire();

    /** Removes a reference. */
    public abstract void release();
}
