// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls;

/**
 * Chooses the extractors of HLS segments. The stand-in downloads no segment, so this only
 * names the choice the project makes.
 */
public interface HlsExtractorFactory {

    HlsExtractorFactory DEFAULT = new HlsExtractorFactory() {
        @Override
        public String toString() {
            return "HlsExtractorFactory.DEFAULT";
        }
    };
}
