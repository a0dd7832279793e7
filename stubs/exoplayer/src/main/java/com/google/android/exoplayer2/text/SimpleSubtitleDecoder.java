// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text;

/** Base of the subtitle decoders of one format: keeps a name and the playback position. */
public abstract class SimpleSubtitleDecoder implements SubtitleDecoder {

    private final String name;
    private long positionUs;

    protected SimpleSubtitleDecoder(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public void setPositionUs(long positionUs) {
        this.positionUs = positionUs;
    }

    protected final long getPositionUs() {
        return positionUs;
    }

    @Override
    public void release() {
    }
}
