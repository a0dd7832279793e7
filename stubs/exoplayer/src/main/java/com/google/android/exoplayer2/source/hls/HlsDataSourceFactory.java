// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.upstream.DataSource;

/** Creates the data sources of an HLS source, one kind of load (C.DATA_TYPE_*) at a time. */
public interface HlsDataSourceFactory {

    DataSource createDataSource(int dataType);
}
