// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.metadata;

/** Receives metadata from a {@link MetadataRenderer}. */
public interface MetadataOutput {

    void onMetadata(Metadata metadata);
}
