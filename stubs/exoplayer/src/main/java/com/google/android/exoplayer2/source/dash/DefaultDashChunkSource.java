// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * The chunk source of DASH periods. The stand-in loads no segments, so this only keeps the data
 * source factory the segments would be loaded with.
 */
public class DefaultDashChunkSource {

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private final int maxSegmentsPerLoad;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, 1);
        }

        public Factory(DataSource.Factory dataSourceFactory, int maxSegmentsPerLoad) {
            this.dataSourceFactory = dataSourceFactory;
            this.maxSegmentsPerLoad = maxSegmentsPerLoad;
        }

        public DataSource.Factory getDataSourceFactory() {
            return dataSourceFactory;
        }

        public int getMaxSegmentsPerLoad() {
            return maxSegmentsPerLoad;
        }
    }

    private DefaultDashChunkSource() {
    }
}
