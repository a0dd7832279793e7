// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the data sources of local resources (assets, content URIs, files) share: the open and
 * close bookkeeping with its transfer events, the read of at most the remaining bytes (from an
 * {@link InputStream}, unless the source reads otherwise), and the wrapping of every
 * {@link IOException} into the source's own exception type.
 *
 * @param <E> the exception the source throws.
 */
abstract class LocalDataSource<E extends IOException> extends BaseDataSource {

    private final boolean earlyEndIsError;

    @Nullable private Uri uri;
    /** The bytes left to read, or {@link C#LENGTH_UNSET}; set by {@link #openResource}. */
    protected long bytesRemaining;
    /** The stream read from, for sources that read one; set by {@link #openResource}. */
    @Nullable protected InputStream inputStream;
    private boolean opened;

    /**
     * @param earlyEndIsError whether a resource that ends before the expected length is an
     *     {@link EOFException} (else the end of input).
     */
    LocalDataSource(boolean earlyEndIsError) {
        super(/* isNetwork= */ false);
        this.earlyEndIsError = earlyEndIsError;
    }

    /** Opens the resource after the transfer was initialized and sets {@link #bytesRemaining}. */
    protected abstract void openResource(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes of the open resource: the count, or -1 at its end. */
    protected int readResource(byte[] buffer, int offset, int length) throws IOException {
        return inputStream.read(buffer, offset, length);
    }

    /** Closes what is open (if anything) and forgets it, also when closing fails. */
    protected void closeResource() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
        }
    }

    /** The source's exception for the cause. */
    protected abstract E wrap(IOException cause);

    @Override
    public final long open(DataSpec dataSpec) throws E {
        try {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            openResource(dataSpec);
        } catch (IOException e) {
            throw wrap(e);
        }
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public final int read(byte[] buffer, int offset, int readLength) throws E {
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int bytesRead;
        try {
            int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(bytesRemaining, readLength);
            bytesRead = readResource(buffer, offset, toRead);
        } catch (IOException e) {
            throw wrap(e);
        }
        if (bytesRead == -1) {
            if (earlyEndIsError && bytesRemaining != C.LENGTH_UNSET) {
                throw wrap(new EOFException());
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= bytesRead;
        }
        bytesTransferred(bytesRead);
        return bytesRead;
    }

    @Override
    @Nullable
    public final Uri getUri() {
        return uri;
    }

    @Override
    public final void close() throws E {
        uri = null;
        try {
            closeResource();
        } catch (IOException e) {
            throw wrap(e);
        } finally {
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
