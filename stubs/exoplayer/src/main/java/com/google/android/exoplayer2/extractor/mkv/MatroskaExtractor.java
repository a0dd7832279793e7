// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.mkv;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;

import java.io.IOException;

/**
 * Reads Matroska/WebM. Stand-in: recognises the EBML header but parses nothing; reading ends at
 * once with no tracks.
 */
public final class MatroskaExtractor implements Extractor {

    private static final int EBML_MAGIC = 0x1A45DFA3;

    public MatroskaExtractor() {
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] magic = new byte[4];
        if (!input.peekFully(magic, 0, 4, true)) {
            return false;
        }
        input.resetPeekPosition();
        int value = ((magic[0] & 0xFF) << 24) | ((magic[1] & 0xFF) << 16)
                | ((magic[2] & 0xFF) << 8) | (magic[3] & 0xFF);
        return value == EBML_MAGIC;
    }

    @Override
    public void init(ExtractorOutput output) {
    }

    @Override
    public int read(ExtractorInput input, @Nullable PositionHolder seekPosition) {
        return RESULT_END_OF_INPUT;
    }

    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void release() {
    }
}
