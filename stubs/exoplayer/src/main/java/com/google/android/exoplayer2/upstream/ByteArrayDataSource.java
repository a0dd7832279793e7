// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.IOException;

/** Reads from a byte array held in memory. */
public final class ByteArrayDataSource extends BaseDataSource {

    private final byte[] data;

    @Nullable private Uri uri;
    private int readPosition;
    private int bytesRemaining;
    private boolean opened;

    public ByteArrayDataSource(byte[] data) {
        super(/* isNetwork= */ false);
        // An empty array is accepted here, whereas ExoPlayer's ByteArrayDataSource rejects it in
        // its constructor with an IllegalArgumentException.
        this.data = data;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        if (dataSpec.position > data.length) {
            throw new IOException("Position " + dataSpec.position + " beyond " + data.length + " bytes");
        }
        readPosition = (int) dataSpec.position;
        bytesRemaining = data.length - readPosition;
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = (int) Math.min(bytesRemaining, dataSpec.length);
        }
        opened = true;
        transferStarted(dataSpec);
        return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) {
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int n = Math.min(readLength, bytesRemaining);
        System.arraycopy(data, readPosition, buffer, offset, n);
        readPosition += n;
        bytesRemaining -= n;
        bytesTransferred(n);
        return n;
    }

    @Override
    @Nullable
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        if (opened) {
            opened = false;
            transferEnded();
        }
        uri = null;
    }
}
