/*
 * Finds the DRM init data for the video and audio tracks of a DASH stream before playback.
 * loadDrmInitData downloads and parses the manifest and runs it through the inherited onManifest
 * step. It then reads the data declared on the first representation of each track type in the
 * first period. Declared data counts only if some entry has data and is not the common PSSH
 * scheme. If neither track qualifies, the representations' initialization segments are downloaded
 * and parsed instead, moving across base URLs picked by the source selector. The result is packed
 * into a DrmInitDataContainer in which either side may be null.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.source.chunk.ChunkExtractorWrapper;
import com.google.android.exoplayer2.source.chunk.InitializationChunk;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

class DashDrmInitDataProvider extends PlayerPlugin.DrmInitDataProvider<DashManifest> {

    private final static String TAG = "DashDrmInitDataProvider";

    // Only the first period is inspected
    private final int periodIndex = 0;

    DashDrmInitDataProvider(ManifestModifier manifestModifier) {
        super(manifestModifier);
    }

    @NonNull
    @Override
    public DrmInitDataContainer loadDrmInitData(@NonNull String path, boolean mergeVideoTracks, @NonNull DataSourceFactory dataSourceFactory, @NonNull InternalSourceSelector.Factory sourceSelectorFactory) throws Exception {

        // One data source serves both the manifest download and any initialization segment loads.
        DataSource dataSource = dataSourceFactory.createDataSource();
        DashManifest mpd = loadManifest(path, mergeVideoTracks, dataSource);
        // Applied before any lookup, so DRM data is read from the modified manifest.
        mpd = onManifest(mpd);

        DrmInitData videoDrmInitData = null;
        DrmInitData audioDrmInitData = null;

        // A manifest without periods yields a container with both sides null.
        if (mpd.getPeriodCount() > 0) {
            Period period = mpd.getPeriod(periodIndex);
            videoDrmInitData = loadManifestDrmInitData(period, C.TRACK_TYPE_VIDEO);
            audioDrmInitData = loadManifestDrmInitData(period, C.TRACK_TYPE_AUDIO);

            if (videoDrmInitData != null) {
                boolean hasValidSchemeData = false;
                // Stops at the first entry that qualifies: with entries [common PSSH, other scheme
                // with data], i=0 gives false and i=1 gives true, ending the loop; if the only
                // entries are common PSSH or have null data, the track is treated as having no
                // data.
                for (int i = 0; i < videoDrmInitData.schemeDataCount && !hasValidSchemeData; i++) {
                    DrmInitData.SchemeData schemeData = videoDrmInitData.get(i);
                    boolean matchesCommonPssh = schemeData.matches(SdkConsts.COMMON_PSSH_UUID);
                    hasValidSchemeData = !matchesCommonPssh && schemeData.data != null;
                }

                // Discarding unusable data lets the segment fallback below take over.
                if (!hasValidSchemeData) {
                    Log.d(TAG, "No scheme data found in manifest video DRM init data");
                    videoDrmInitData = null;
                }

            }

            if (audioDrmInitData != null) {
                boolean hasValidSchemeData = false;
                for (int i = 0; i < audioDrmInitData.schemeDataCount && !hasValidSchemeData; i++) {
                    DrmInitData.SchemeData schemeData = audioDrmInitData.get(i);
                    boolean matchesCommonPssh = schemeData.matches(SdkConsts.COMMON_PSSH_UUID);
                    hasValidSchemeData = !matchesCommonPssh && schemeData.data != null;
                }

                if (!hasValidSchemeData) {
                    Log.d(TAG, "No scheme data found in manifest audio DRM init data");
                    audioDrmInitData = null;
                }
            }


            // The fallback runs only when both tracks lack usable data; if just one has it, the
            // other stays null with no segment lookup, and data found in segments is not filtered
            // for the common PSSH scheme.
            if (videoDrmInitData == null && audioDrmInitData == null) {
                // One selector serves both tracks, so its view of failed base URLs carries from
                // the video load to the audio load.
                InternalSourceSelector selector = sourceSelectorFactory.create();
                videoDrmInitData = loadChunkDrmInitData(dataSource, period, C.TRACK_TYPE_VIDEO, selector);
                audioDrmInitData = loadChunkDrmInitData(dataSource, period, C.TRACK_TYPE_AUDIO, selector);
            }
        }

        return new DrmInitDataContainer(videoDrmInitData, audioDrmInitData);
    }


    @Nullable
    private DrmInitData loadManifestDrmInitData(@NonNull Period period, int trackType) {
        // C.INDEX_UNSET means the period has no adaptation set of this track type.
        int adaptationSetIndex = period.getAdaptationSetIndex(trackType);
        if (adaptationSetIndex != C.INDEX_UNSET) {
            AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
            if (!adaptationSet.representations.isEmpty()) {
                // Only the first representation is looked at; other representations of the set are
                // not examined.
                Representation representation = adaptationSet.representations.get(0);
                return representation.format.drmInitData;

            }
        }

        return null;
    }


    @Nullable
    private DrmInitData loadChunkDrmInitData(@NonNull DataSource dataSource, @NonNull Period period,
                                             int trackType, @NonNull InternalSourceSelector sourceSelector) throws IOException, InterruptedException {
        int adaptationSetIndex = period.getAdaptationSetIndex(trackType);
        if (adaptationSetIndex != C.INDEX_UNSET) {
            AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
            if (!adaptationSet.representations.isEmpty()) {
                final Representation representation = adaptationSet.representations.get(0);
                final Format format = loadFormatFromInitSegment(dataSource, trackType, representation, sourceSelector);

                if (format != null) {
                    return format.drmInitData;
                }
            }

        }

        return null;
    }


    @NonNull
    private DashManifest loadManifest(@NonNull String path, boolean mergeVideoTracks, @NonNull DataSource dataSource) throws IOException {
        DashManifest mpd = null;

        // No position or length is given, so the whole manifest resource is read.
        DataSpec dataSpec = new DataSpec(Uri.parse(path));
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);

        try {
            inputStream.open();
            MPDParser mpdParser = new MPDParser(PlayerSDK.PRESCAN_DASH_MANIFESTS, mergeVideoTracks);
            // The data source's URI after opening serves as the base for resolving relative URLs
            // in the manifest.
            mpd = mpdParser.parse(dataSource.getUri(), inputStream);
        } finally {
            // Closed in finally so the stream is released even when parsing throws.
            inputStream.close();
        }

        return mpd;
    }

    @Nullable
    private Format loadFormatFromInitSegment(@NonNull DataSource dataSource, int trackType, @NonNull Representation representation,
                                             @NonNull InternalSourceSelector sourceSelector) throws IOException, InterruptedException {
        // Without an initialization URI there is nothing to download, and null is returned.
        RangedUri rangedUri = representation.getInitializationUri();
        if (rangedUri != null) {
            // The same extractor wrapper is reused on every attempt and holds the formats from the
            // one that succeeds.
            final ChunkExtractorWrapper extractorWrapper = newWrappedExtractor(trackType, representation.format);

            // Retries with another base url until the selector returns the same one again after a failure
            boolean isSegmentEtLoaded = false;
            IOException lastIoException = null;
            String selectedBaseUrl = null;

            do {
                final String oldSelectedUrl = selectedBaseUrl;
                selectedBaseUrl = sourceSelector.selectBaseUrl(representation.baseUrls);

                // Example: base URL A fails and the selector allows a retry, so the exception is
                // kept; if it then picks B, B is tried, but if it picks A again the kept exception
                // is thrown instead of looping forever.
                if (Util.areEqual(selectedBaseUrl, oldSelectedUrl) && lastIoException != null) {
                    throw lastIoException;
                }

                // Reset last exception
                lastIoException = null;

                // Requests only the byte range of the init segment, under the representation's
                // cache key.
                DataSpec dataSpec = new DataSpec(rangedUri.resolveUri(selectedBaseUrl), rangedUri.start, rangedUri.length, representation.getCacheKey());
                final InitializationChunk initializationChunk = new InitializationChunk(dataSource, dataSpec, representation.format, C.SELECTION_REASON_UNKNOWN, null, extractorWrapper, null);

                try {
                    // Loading passes the segment through the extractor wrapper, which records the
                    // sample formats it finds, including their DRM init data.
                    initializationChunk.load();
                    sourceSelector.onLoadResult(dataSpec.uri.toString(), InternalSourceSelector.LoadResult.Success);
                    isSegmentEtLoaded = true;

                } catch (IOException ioe) {
                    // The selector decides whether another base URL may be tried; false rethrows
                    // this error at once.
                    boolean retry = sourceSelector.onLoadResult(dataSpec.uri.toString(), InternalSourceSelector.LoadResult.Error);

                    if (!retry) {
                        throw ioe;
                    }

                    lastIoException = ioe;
                    Log.d(TAG, "Failed segment download, base url: " + selectedBaseUrl + " error: " + ioe.getMessage());
                }

            } while (!isSegmentEtLoaded);

            // Take the first sample format
            if (extractorWrapper.getSampleFormats() != null && extractorWrapper.getSampleFormats().length > 0) {
                // Only the first sample format is used for the DRM data.
                return extractorWrapper.getSampleFormats()[0];
            }
        }

        return null;
    }


    @NonNull
    private ChunkExtractorWrapper newWrappedExtractor(int trackType, @NonNull Format listFormat) {
        final String mimeType = listFormat.containerMimeType;
        // containerMimeType must be non-null here or this call throws.
        final boolean isWebm = mimeType.startsWith(MimeTypes.VIDEO_WEBM) || mimeType.startsWith(MimeTypes.AUDIO_WEBM);
        // WebM containers use the Matroska extractor; every other type is parsed as fragmented
        // MP4.
        final Extractor extractor = isWebm ? new MatroskaExtractor() : new FragmentedMp4Extractor();
        return new ChunkExtractorWrapper(extractor, trackType, listFormat, false);
    }


}
