// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Keeps the transfer listeners of a data source and reports the transfer steps to them. */
public abstract class BaseDataSource implements DataSource {

    private final boolean isNetwork;
    private final List<TransferListener<?>> listeners = new ArrayList<>(1);
    @Nullable private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    public final void addTransferListener(@Nullable TransferListener<?> transferListener) {
        // A null listener is skipped quietly here, whereas ExoPlayer's BaseDataSource throws on
        // it.
        if (transferListener != null && !listeners.contains(transferListener)) {
            listeners.add(transferListener);
        }
    }

    protected final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener<?> listener : listeners) {
            listener.onTransferInitializing(this, dataSpec, isNetwork);
        }
    }

    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener<?> listener : listeners) {
            listener.onTransferStart(this, dataSpec, isNetwork);
        }
    }

    protected final void bytesTransferred(int bytesTransferred) {
        DataSpec dataSpec = this.dataSpec;
        // With no open transfer, or a count of zero or less, this returns quietly; ExoPlayer
        // expects an open transfer and passes every count on.
        if (dataSpec == null || bytesTransferred <= 0) {
            return;
        }
        for (TransferListener<?> listener : listeners) {
            listener.onBytesTransferred(this, dataSpec, isNetwork, bytesTransferred);
        }
    }

    protected final void transferEnded() {
        DataSpec dataSpec = this.dataSpec;
        if (dataSpec == null) {
            return;
        }
        for (TransferListener<?> listener : listeners) {
            listener.onTransferEnd(this, dataSpec, isNetwork);
        }
        this.dataSpec = null;
    }
}
