// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.util.Arrays;

/** Receives the format and samples of one track from an {@link Extractor}. */
public interface TrackOutput {

    /** The encryption of a sample. */
    final class CryptoData {

        /** {@code C.CRYPTO_MODE_*}. */
        public final int cryptoMode;
        public final byte[] encryptionKey;
        public final int encryptedBlocks;
        public final int clearBlocks;

        public CryptoData(int cryptoMode, byte[] encryptionKey, int encryptedBlocks,
                          int clearBlocks) {
            this.cryptoMode = cryptoMode;
            this.encryptionKey = encryptionKey;
            this.encryptedBlocks = encryptedBlocks;
            this.clearBlocks = clearBlocks;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CryptoData other = (CryptoData) obj;
            return cryptoMode == other.cryptoMode && encryptedBlocks == other.encryptedBlocks
                    && clearBlocks == other.clearBlocks
                    && Arrays.equals(encryptionKey, other.encryptionKey);
        }

        @Override
        public int hashCode() {
            int result = cryptoMode;
            result = 31 * result + Arrays.hashCode(encryptionKey);
            result = 31 * result + encryptedBlocks;
            return 31 * result + clearBlocks;
        }
    }

    /** Fork: where a format was found (the manifest, an initialization or a media segment). */
    final class Origin {

        public static final Origin Manifest = new Origin("Manifest");
        public static final Origin InitSegment = new Origin("InitSegment");
        public static final Origin MediaSegment = new Origin("MediaSegment");

        private final String name;

        private Origin(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    void format(Format format, Origin origin);

    /** Appends up to {@code length} bytes of {@code input} to the current sample. */
    int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException;

    /** Appends {@code length} bytes of {@code data} to the current sample. */
    void sampleData(ParsableByteArray data, int length);

    /**
     * Ends a sample of {@code size} bytes, written {@code offset} bytes before the end of the data
     * appended so far. Fork: with the sizes of its subsamples, or null.
     */
    void sampleMetadata(long timeUs, int flags, int size, int offset,
                        @Nullable CryptoData cryptoData, @Nullable int[] subsampleSizes);
}
