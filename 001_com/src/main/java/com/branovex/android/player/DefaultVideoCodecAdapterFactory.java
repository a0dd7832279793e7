/*
 * Builds video MediaCodec adapters by passing every request to the library's default adapter
 * factory, which the constructor configures once from global SDK settings.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.google.android.exoplayer2.mediacodec.DefaultMediaCodecAdapterFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;

import java.io.IOException;

public final class DefaultVideoCodecAdapterFactory implements MediaCodecAdapter.Factory {
    @NonNull
    private final DefaultMediaCodecAdapterFactory delegate = new DefaultMediaCodecAdapterFactory();

    public DefaultVideoCodecAdapterFactory() {
        // Buffer mode 1 forces asynchronous queueing and mode 0 forces synchronous queueing; any
        // other value leaves the delegate to pick its own default.
        if (PlayerSDK.VIDEO_CODEC_BUFFER_MODE == 1) {
            delegate.forceEnableAsynchronous();
        } else if(PlayerSDK.VIDEO_CODEC_BUFFER_MODE == 0) {
            delegate.forceDisableAsynchronous();
        }
        // Applied whatever the buffer mode is.
        delegate.experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(PlayerSDK.ENABLE_VIDEO_CODEC_SYNC_INTERACTIONS_WITH_QUEUEING);
    }

    @NonNull
    @Override
    public MediaCodecAdapter createAdapter(@NonNull MediaCodecAdapter.Configuration configuration) throws IOException {
        return delegate.createAdapter(configuration);
    }
}
