// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Reads data from a location given by a {@link DataSpec}. */
public interface DataSource {

    /** Creates data sources. */
    interface Factory {
        DataSource createDataSource();
    }

    /** Adds a listener for the transfers of this source. Sources that report nothing ignore it. */
    default void addTransferListener(TransferListener<?> transferListener) {
    }

    /**
     * Opens the source for the given spec and returns the number of bytes that can be read, or
     * {@link com.google.android.exoplayer2.C#LENGTH_UNSET} when not known.
     */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns C.RESULT_END_OF_INPUT at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    @Nullable
    Uri getUri();

    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    /** Fork: the response code of the last request, or -1 when there is none. */
    default int getResponseCode() {
        return -1;
    }

    void close() throws IOException;
}
