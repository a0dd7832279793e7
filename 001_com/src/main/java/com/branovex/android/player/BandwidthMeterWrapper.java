/*
 * Presents one stable BandwidthMeter and TransferListener while the estimator behind it can be
 * swapped at runtime through setDelegate. Transfer callbacks run under the object's lock and go to
 * the current delegate's transfer listener. A set of started data sources gates byte and end
 * events, so a delegate never gets those events for a transfer whose start it did not see. Samples
 * flow back from the delegate to delegateListener on eventHandler and are re-dispatched to the
 * wrapper's own listeners. With no delegate, the estimate is 0 and transfer callbacks are dropped.
 */
package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.utils.Disposable;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.EventDispatcher;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a wrapper around a {@link BandwidthMeter} that
 * is used to export the interface, but can be exchanged at runtime
 * to a different bandwidth meter.
 */
public class BandwidthMeterWrapper implements BandwidthMeter, TransferListener {

    /**
     * Created once per wrapper, so setDelegate detaches exactly the instance it attached. Each
     * delegate sample is re-sent with the same elapsed time, byte count and bitrate to every
     * listener registered on the wrapper.
     */
    private final BandwidthMeter.EventListener delegateListener = new BandwidthMeter.EventListener() {
        @Override
        public void onBandwidthSample(final int elapsedMs, final long bytes, final long bitrate) {
            eventDispatcher.dispatch(new EventDispatcher.Event<BandwidthMeter.EventListener>() {
                @Override
                public void sendTo(final BandwidthMeter.EventListener listener) {
                    listener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
    };

    /**
     * The delegate we should call
     */
    @Nullable
    private BandwidthMeter delegate;

    /**
     * Holds the wrapper's own listeners, apart from any delegate, so registrations survive a
     * delegate swap.
     */
    @NonNull
    private final EventDispatcher<BandwidthMeter.EventListener> eventDispatcher;

    /**
     * Handed to each new delegate as the handler for its sample callbacks.
     */
    private final Handler eventHandler;

    /**
     * Keeps track of the data sources that have actually started a transfer with
     * this meter.
     */
    @NonNull
    private final Set<DataSource> startedDataSources;

    /**
     * Off by default; when enabled, each transfer callback that reaches a delegate's transfer
     * listener is logged at debug level.
     */
    private boolean logTransferInfo;

    private static final String TAG = "BandwidthMeterWrapper";

    BandwidthMeterWrapper(final Handler eventHandler) {
        this.eventHandler = eventHandler;
        this.eventDispatcher = new EventDispatcher<>();
        this.startedDataSources = new HashSet<>();
        this.logTransferInfo = false;
    }

    @Override
    public long getBitrateEstimate() {
        return delegate != null ? delegate.getBitrateEstimate() : 0L;
    }

    @Nullable
    @Override
    public TransferListener getTransferListener() {
        // We are the transfer listener, so that we can receive the onTransfer calls
        // and forward them to the delegate
        return this;
    }

    /**
     * Swaps under the object's lock, so no transfer callback runs midway through a swap. The old
     * delegate is detached, and disposed if Disposable, before the new one is kept and attached.
     * Passing null leaves no delegate.
     */
    public synchronized void setDelegate(@Nullable BandwidthMeter delegate) {
        if (this.delegate != null) {
            this.delegate.removeEventListener(delegateListener);
            if (this.delegate instanceof Disposable) {
                ((Disposable) this.delegate).dispose();
            }
        }

        // clear the active data sources
        startedDataSources.clear();

        this.delegate = delegate;
        if (this.delegate != null) {
            if (this.delegate instanceof Disposable) {
                ((Disposable) this.delegate).keep();
            }
            this.delegate.addEventListener(eventHandler, delegateListener);
        }
    }

    @Nullable
    public BandwidthMeter getDelegate() {
        return delegate;
    }

    @Override
    public void addEventListener(final Handler eventHandler, final EventListener eventListener) {
        eventDispatcher.addListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(final EventListener eventListener) {
        eventDispatcher.removeListener(eventListener);
    }

    /**
     * Forwarded but not recorded; only onTransferStart adds a source to the started set.
     */
    @Override
    public synchronized void onTransferInitializing(final DataSource source, final DataSpec dataSpec, final boolean isNetwork) {
        if (delegate != null) {
            TransferListener transferListener = delegate.getTransferListener();
            if (transferListener != null) {
                if (logTransferInfo) {
                    Log.d(TAG, "onTransferInitializing: src=" + source + ", dataSpec=" + dataSpec + ", isNetwork=" + isNetwork);
                }
                transferListener.onTransferInitializing(source, dataSpec, isNetwork);
            }
        }
    }

    @Override
    public synchronized void onTransferStart(final DataSource source, final DataSpec dataSpec, final boolean isNetwork) {
        if (delegate != null) {
            TransferListener transferListener = delegate.getTransferListener();
            if (transferListener != null) {
                if (logTransferInfo) {
                    Log.d(TAG, "onTransferStart: src=" + source + ", dataSpec=" + dataSpec + ", isNetwork=" + isNetwork);
                }
                transferListener.onTransferStart(source, dataSpec, isNetwork);
                // Recorded only after the delegate's listener saw the start. If the delegate has
                // no transfer listener, the source is not recorded and its later events are
                // dropped.
                startedDataSources.add(source);
            }
        }
    }

    @Override
    public synchronized void onBytesTransferred(final DataSource source, final DataSpec dataSpec, final boolean isNetwork, final int bytesTransferred) {
        // Example: a source starts, then setDelegate clears the set, then 1024 bytes arrive; the
        // bytes are dropped here.
        if (!startedDataSources.contains(source)) {
            return;
        }

        if (delegate != null) {
            TransferListener transferListener = delegate.getTransferListener();
            if (transferListener != null) {
                if (logTransferInfo) {
                    Log.d(TAG, "onBytesTransferred: src=" + source +
                            ", dataSpec=" + dataSpec +
                            ", isNetwork=" + isNetwork +
                            ", bytesTx=" + bytesTransferred);
                }

                transferListener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
            }
        }
    }

    @Override
    synchronized public void onTransferEnd(final DataSource source, final DataSpec dataSpec, final boolean isNetwork) {
        if (!startedDataSources.contains(source)) {
            return;
        }

        if (delegate != null) {
            TransferListener transferListener = delegate.getTransferListener();
            if (transferListener != null) {
                if (logTransferInfo) {
                    Log.d(TAG, "onTransferEnd: src=" + source + ", dataSpec=" + dataSpec + ", isNetwork=" + isNetwork);
                }
                transferListener.onTransferEnd(source, dataSpec, isNetwork);
                // Removed only when the end was forwarded; otherwise the entry stays until the
                // next setDelegate clears the set.
                startedDataSources.remove(source);
            }
        }
    }

    public void logTransferInfo(final boolean enabled) {
        this.logTransferInfo = enabled;
    }

    @Override
    public void resetEstimation() {
        // Does nothing when no delegate is set.
        if(delegate != null) {
            delegate.resetEstimation();
        }
    }
}
