// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.Arrays;

/** Loads an initialization segment (through the data source, for real) into its wrapper. */
public final class InitializationChunk extends Chunk {

    /** Initialization segments larger than this are not read further. */
    private static final int MAX_SIZE = 4 * 1024 * 1024;

    private final ChunkExtractorWrapper extractorWrapper;
    @Nullable private final Object extraData;
    private volatile boolean loadCanceled;

    /**
     * @param extraData fork argument, kept only.
     */
    public InitializationChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat,
            int trackSelectionReason, @Nullable Object trackSelectionData,
            ChunkExtractorWrapper extractorWrapper, @Nullable Object extraData) {
        super(dataSource, dataSpec, C.DATA_TYPE_MEDIA_INITIALIZATION, trackFormat,
                trackSelectionReason, trackSelectionData, C.TIME_UNSET, C.TIME_UNSET);
        this.extractorWrapper = extractorWrapper;
        this.extraData = extraData;
    }

    @Override
    public void cancelLoad() {
        loadCanceled = true;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        byte[] buffer = new byte[16 * 1024];
        int length = 0;
        try {
            dataSource.open(dataSpec);
            while (!loadCanceled && length < MAX_SIZE) {
                if (length == buffer.length) {
                    buffer = Arrays.copyOf(buffer, Math.min(buffer.length * 2, MAX_SIZE));
                }
                int read = dataSource.read(buffer, length, buffer.length - length);
                if (read == C.RESULT_END_OF_INPUT) {
                    break;
                }
                length += read;
            }
        } finally {
            try {
                dataSource.close();
            } catch (IOException e) {
                // The bytes read so far are kept.
            }
        }
        bytesLoaded = length;
        if (loadCanceled) {
            throw new InterruptedException("Initialization chunk load canceled");
        }
        extractorWrapper.consumeInitializationData(buffer, length);
    }
}
