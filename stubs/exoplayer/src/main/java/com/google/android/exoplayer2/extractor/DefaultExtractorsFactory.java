// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;

/** Creates the extractors of this stand-in: fragmented MP4 and Matroska. */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    public DefaultExtractorsFactory() {
    }

    @Override
    public synchronized Extractor[] createExtractors() {
        return new Extractor[] {new FragmentedMp4Extractor(), new MatroskaExtractor()};
    }
}
