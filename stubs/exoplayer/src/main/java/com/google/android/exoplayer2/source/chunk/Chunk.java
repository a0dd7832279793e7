// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.chunk;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** A piece of media loaded in one request. */
public abstract class Chunk {

    public final DataSpec dataSpec;
    /** One of the C.DATA_TYPE_* values. */
    public final int type;
    public final Format trackFormat;
    public final int trackSelectionReason;
    @Nullable public final Object trackSelectionData;
    public final long startTimeUs;
    public final long endTimeUs;
    protected final DataSource dataSource;
    protected long bytesLoaded;

    public Chunk(DataSource dataSource, DataSpec dataSpec, int type, Format trackFormat,
            int trackSelectionReason, @Nullable Object trackSelectionData, long startTimeUs,
            long endTimeUs) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        this.type = type;
        this.trackFormat = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    public abstract void load() throws IOException, InterruptedException;

    /**
     * An empty body here, unlike ExoPlayer, where each chunk type implements this to stop its
     * load.
     */
    public void cancelLoad() {
    }

    public final long getDurationUs() {
        return endTimeUs == C.TIME_UNSET || startTimeUs == C.TIME_UNSET
                ? C.TIME_UNSET : endTimeUs - startTimeUs;
    }

    public final long bytesLoaded() {
        return bytesLoaded;
    }

    @Nullable
    public final Uri getUri() {
        Uri uri = dataSource.getUri();
        return uri != null ? uri : dataSpec.uri;
    }
}
