// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.Collections;
import java.util.List;

/** Common base of the two HLS playlist kinds. */
public abstract class HlsPlaylist {

    /** The URI the playlist was loaded from; relative URIs in it resolve against it. */
    public final String baseUri;
    /** The tags of the playlist, one line each, in order (the EXTM3U header excluded). */
    public final List<String> tags;
    /** Whether EXT-X-INDEPENDENT-SEGMENTS is present. */
    public final boolean hasIndependentSegments;

    protected HlsPlaylist(String baseUri, List<String> tags, boolean hasIndependentSegments) {
        this.baseUri = baseUri;
        this.tags = Collections.unmodifiableList(tags);
        this.hasIndependentSegments = hasIndependentSegments;
    }
}
