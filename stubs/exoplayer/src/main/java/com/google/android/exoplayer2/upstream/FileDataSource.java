// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a local file. */
public final class FileDataSource extends LocalDataSource<FileDataSource.FileDataSourceException> {

    /** Thrown when the file cannot be opened or read. */
    public static class FileDataSourceException extends IOException {

        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    /** Creates file data sources, each with the listener set here (if any). */
    public static final class Factory implements DataSource.Factory {

        @Nullable private TransferListener<?> listener;

        public Factory setListener(@Nullable TransferListener<?> listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public FileDataSource createDataSource() {
            FileDataSource dataSource = new FileDataSource();
            if (listener != null) {
                dataSource.addTransferListener(listener);
            }
            return dataSource;
        }
    }

    @Nullable private RandomAccessFile file;

    public FileDataSource() {
        super(/* earlyEndIsError= */ false);
    }

    @Override
    protected void openResource(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath();
        if (path == null) {
            throw new java.io.FileNotFoundException("No file path in " + dataSpec.uri);
        }
        file = new RandomAccessFile(path, "r");
        file.seek(dataSpec.position);
        bytesRemaining = dataSpec.length == C.LENGTH_UNSET
                ? file.length() - dataSpec.position : dataSpec.length;
        if (bytesRemaining < 0) {
            throw new EOFException();
        }
    }

    @Override
    protected int readResource(byte[] buffer, int offset, int length) throws IOException {
        return file.read(buffer, offset, length);
    }

    @Override
    protected void closeResource() throws IOException {
        try {
            if (file != null) {
                file.close();
            }
        } finally {
            file = null;
        }
    }

    @Override
    protected FileDataSourceException wrap(IOException cause) {
        return new FileDataSourceException(cause);
    }
}
