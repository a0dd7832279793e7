// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.cas;

import android.media.MediaCas;
import android.media.MediaCasException;

import androidx.annotation.Nullable;

/**
 * A conditional access system of the given CA system id (the shape of {@link MediaCas}). There is
 * no MediaCas device behind the stand-in: it keeps the CA system id and the provisioning data,
 * and opening a session fails with an unsupported-CAS error.
 */
public final class FrameworkMediaCas {

    private final int casSystemId;
    @Nullable
    private byte[] provisioningData;
    private boolean closed;

    public static FrameworkMediaCas newInstance(int casSystemId) throws UnsupportedCasException {
        if (casSystemId < 0) {
            throw new UnsupportedCasException("Invalid CA system id " + casSystemId);
        }
        return new FrameworkMediaCas(casSystemId);
    }

    private FrameworkMediaCas(int casSystemId) {
        this.casSystemId = casSystemId;
    }

    /** Keeps the provisioning data for the CA system. */
    public synchronized void provision(byte[] provisioningData) {
        checkNotClosed();
        this.provisioningData = provisioningData == null ? null : provisioningData.clone();
    }

    /**
     * Opens a CAS session.
     *
     * @throws MediaCasException Always, as there is no MediaCas device.
     */
    public synchronized MediaCas.Session openSession(int sessionUsage, int scramblingMode) throws MediaCasException {
        checkNotClosed();
        throw new MediaCasException.UnsupportedCasException(
                "No MediaCas device for CA system " + casSystemId + " in the stand-in");
    }

    public synchronized void close() {
        closed = true;
        provisioningData = null;
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("MediaCas closed");
        }
    }
}
