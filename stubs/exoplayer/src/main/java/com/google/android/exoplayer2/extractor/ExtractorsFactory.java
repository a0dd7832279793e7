// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor;

/** Creates the extractors to try on a stream. */
public interface ExtractorsFactory {

    Extractor[] createExtractors();
}
