// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor;

/** Receives the tracks an {@link Extractor} finds. */
public interface ExtractorOutput {

    /** The output for track {@code id} of {@code type} ({@code C.TRACK_TYPE_*}). */
    TrackOutput track(int id, int type);

    /** All tracks have been reported. */
    void endTracks();

    void seekMap(SeekMap seekMap);
}
