// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

/** Reads a {@code content://} URI through the {@link ContentResolver}. */
public final class ContentDataSource
        extends LocalDataSource<ContentDataSource.ContentDataSourceException> {

    /** Thrown when the content cannot be opened or read. */
    public static class ContentDataSourceException extends IOException {

        public ContentDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final ContentResolver resolver;

    @Nullable private AssetFileDescriptor assetFileDescriptor;

    public ContentDataSource(Context context) {
        super(/* earlyEndIsError= */ true);
        this.resolver = context.getContentResolver();
    }

    @Override
    protected void openResource(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        assetFileDescriptor = resolver.openAssetFileDescriptor(uri, "r");
        if (assetFileDescriptor == null) {
            throw new FileNotFoundException("Could not open file descriptor for: " + uri);
        }
        FileInputStream fileInputStream = new FileInputStream(assetFileDescriptor.getFileDescriptor());
        inputStream = fileInputStream;
        long startOffset = assetFileDescriptor.getStartOffset();
        long skipped = fileInputStream.skip(startOffset + dataSpec.position) - startOffset;
        if (skipped != dataSpec.position) {
            throw new EOFException();
        }
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else {
            long descriptorLength = assetFileDescriptor.getLength();
            if (descriptorLength == AssetFileDescriptor.UNKNOWN_LENGTH) {
                FileChannel channel = fileInputStream.getChannel();
                long channelSize = channel.size();
                bytesRemaining = channelSize == 0 ? C.LENGTH_UNSET : channelSize - channel.position();
            } else {
                // A negative result, meaning the position lies past the descriptor's end, is kept
                // here, whereas ExoPlayer throws a read-position-out-of-range error.
                bytesRemaining = descriptorLength - skipped;
            }
        }
    }

    @Override
    protected void closeResource() throws IOException {
        try {
            super.closeResource();
        } finally {
            try {
                if (assetFileDescriptor != null) {
                    assetFileDescriptor.close();
                }
            } finally {
                assetFileDescriptor = null;
            }
        }
    }

    @Override
    protected ContentDataSourceException wrap(IOException cause) {
        return new ContentDataSourceException(cause);
    }
}
