/*
 * Reads the start of a fragmented MP4 file only far enough to learn its DRM init data.
 * loadDrmInitData opens the URL through the caller's data source and drives a
 * FragmentedMp4Extractor through a ChunkExtractorWrapper, with this object as the output for every
 * track. The extractor's format callback stores the reported Format in a field, which both ends
 * the read loop and supplies drmInitData for the result. Sample bytes and metadata are dropped.
 * The field is instance state reset at the start of each load, so one instance should not run two
 * loads at once.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.network.DataSourceFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.source.chunk.ChunkExtractorWrapper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

class ExtractorInitDataProvider extends PlayerPlugin.DrmInitDataProvider implements ChunkExtractorWrapper.TrackOutputProvider, TrackOutput {
    /**
     * Last format passed to format(); null means the extractor has not yet reported one in the
     * current load.
     */
    @Nullable
    private Format format;

    @NonNull
    @Override
    public DrmInitDataContainer loadDrmInitData(@NonNull final String contentUrl, boolean mergeVideoTracks, @NonNull DataSourceFactory modifierDataSourceFactory, @NonNull InternalSourceSelector.Factory sourceSelectorFactory) throws Exception {
        DefaultExtractorInput input = null;

        final DataSource upstreamDataSource;

        upstreamDataSource = modifierDataSourceFactory.createDataSource();

        final DataSpec dataSpec = new DataSpec(Uri.parse(contentUrl), 0);

        // Create a chunk extractor for fragmented MP4
        int trackType = C.TRACK_TYPE_VIDEO;
        // Describes the container as video/mp4 for the wrapper, which is built with video as its
        // primary track type.
        final Format format = Format.createContainerFormat(null, null, MimeTypes.VIDEO_MP4, null, null, -1, 1, 1, null);
        ChunkExtractorWrapper chunkExtractorWrapper = new ChunkExtractorWrapper(new FragmentedMp4Extractor(), trackType, format, false);

        // Load and parse the initialization data.
        this.format = null;
        try {
            // The input starts at the spec's absolute position (0 here) and takes its length from
            // open(), so the extractor sees the file from its first byte.
            input = new DefaultExtractorInput(upstreamDataSource, dataSpec.absoluteStreamPosition, upstreamDataSource.open(dataSpec));
            // Passing this as the provider routes every track's output to this object; both time
            // bounds are left unset.
            chunkExtractorWrapper.init(this, C.TIME_UNSET, C.TIME_UNSET);
            // 0 equals Extractor.RESULT_CONTINUE, and the format was just reset to null, so the
            // loop below runs at least once.
            int result = 0;
            final Extractor extractor = chunkExtractorWrapper.extractor;
            // Read until a format is reported or the extractor stops
            while (result == Extractor.RESULT_CONTINUE && this.format == null) {
                // A null PositionHolder is passed; any result other than RESULT_CONTINUE, such as
                // end of input, ends the loop even if no format arrived.
                result = extractor.read(input, null);
            }
        } finally {
            // Closing the data source in finally releases it whether parsing finished, stopped
            // early or threw.
            Util.closeQuietly(upstreamDataSource);
        }

        // With no format reported, or a format without DRM data, the container holds null init
        // data.
        final DrmInitData drmInitData = this.format == null ? null : this.format.drmInitData;
        return new DrmInitDataContainer(drmInitData, null);
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Every track id and type share this one output, so whichever track reports a format last
        // overwrites the field.
        return this;
    }

    @Override
    public void format(Format format, Origin origin) {
        this.format = format;
    }

    @Override
    public int sampleData(ExtractorInput input, int length, boolean allowEndOfInput) throws IOException, InterruptedException {
        // Reports all requested bytes as handled without storing them; only format information is
        // wanted.
        return length;
    }

    @Override
    public void sampleData(ParsableByteArray data, int length) {

    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData, @Nullable int[] subsampleSizes) {

    }
}
