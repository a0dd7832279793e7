// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;

import java.io.IOException;

/**
 * Creates a codec by name and configures it. The queueing mode settings are kept; the adapter
 * itself always drives the codec synchronously.
 */
public final class DefaultMediaCodecAdapterFactory implements MediaCodecAdapter.Factory {

    private static final int MODE_DEFAULT = 0;
    private static final int MODE_ENABLED = 1;
    private static final int MODE_DISABLED = 2;

    private int asynchronousMode = MODE_DEFAULT;
    private boolean synchronizeCodecInteractionsWithQueueing;

    public DefaultMediaCodecAdapterFactory() {
    }

    public DefaultMediaCodecAdapterFactory forceEnableAsynchronous() {
        asynchronousMode = MODE_ENABLED;
        return this;
    }

    public DefaultMediaCodecAdapterFactory forceDisableAsynchronous() {
        asynchronousMode = MODE_DISABLED;
        return this;
    }

    public void experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(boolean enabled) {
        synchronizeCodecInteractionsWithQueueing = enabled;
    }

    /** Whether asynchronous queueing was forced on (true), off (false) or left alone (null). */
    public Boolean getForcedAsynchronous() {
        return asynchronousMode == MODE_DEFAULT ? null : asynchronousMode == MODE_ENABLED;
    }

    public boolean isSynchronizeCodecInteractionsWithQueueingEnabled() {
        return synchronizeCodecInteractionsWithQueueing;
    }

    @Override
    public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration)
            throws IOException {
        MediaCodec codec = MediaCodec.createByCodecName(configuration.codecInfo.name);
        try {
            codec.configure(configuration.mediaFormat, configuration.surface, configuration.crypto,
                    configuration.flags);
            codec.start();
        } catch (RuntimeException e) {
            codec.release();
            throw new IOException("Cannot configure " + configuration.codecInfo.name, e);
        }
        return new MediaCodecAdapter() {
            @Override
            public MediaCodec getCodec() {
                return codec;
            }

            @Override
            public void release() {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    // Already stopped or in error: release anyway.
                }
                codec.release();
            }
        };
    }
}
