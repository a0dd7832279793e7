// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

/**
 * Receives the progress of data transfers of data sources.
 *
 * <p>The four callbacks with a {@link DataSpec} are the current form. The type parameter and the
 * three short callbacks are the old form still called by some of the SDK's own sources (the zip
 * reader); they do nothing unless an implementation overrides them.
 */
public interface TransferListener<T> {

    void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);

    /** Old form of {@link #onTransferStart(DataSource, DataSpec, boolean)}. */
    default void onTransferStart(T source, DataSpec dataSpec) {
    }

    /** Old form of {@link #onBytesTransferred(DataSource, DataSpec, boolean, int)}. */
    default void onBytesTransferred(T source, int bytesTransferred) {
    }

    /** Old form of {@link #onTransferEnd(DataSource, DataSpec, boolean)}. */
    default void onTransferEnd(T source) {
    }
}
