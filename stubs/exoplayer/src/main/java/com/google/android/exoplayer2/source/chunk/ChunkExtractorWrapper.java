// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the extractor of a chunk. The stand-in does not run the extractor over media: from an
 * initialization segment it only picks up the 'pssh' boxes, so {@link #getSampleFormats()} gives
 * the manifest format carrying the DRM init data of the segment.
 */
public final class ChunkExtractorWrapper {

    /** Gives the track outputs the extracted tracks are written to. */
    public interface TrackOutputProvider {
        TrackOutput track(int id, int type);
    }

    public final Extractor extractor;

    private final int primaryTrackType;
    private final Format primaryTrackManifestFormat;
    private final boolean enableEmsgTrack;
    @Nullable private TrackOutputProvider trackOutputProvider;
    private long endTimeUs = C.TIME_UNSET;
    @Nullable private Format[] sampleFormats;

    /**
     * @param enableEmsgTrack fork argument (whether an emsg track is exposed); kept only.
     */
    public ChunkExtractorWrapper(Extractor extractor, int primaryTrackType,
            Format primaryTrackManifestFormat, boolean enableEmsgTrack) {
        this.extractor = extractor;
        this.primaryTrackType = primaryTrackType;
        this.primaryTrackManifestFormat = primaryTrackManifestFormat;
        this.enableEmsgTrack = enableEmsgTrack;
    }

    /** Sets where extracted tracks go; the times bound the samples of the chunk. */
    public void init(@Nullable TrackOutputProvider trackOutputProvider, long startTimeUs,
            long endTimeUs) {
        this.trackOutputProvider = trackOutputProvider;
        this.endTimeUs = endTimeUs;
    }

    /** The formats of the extracted tracks, or null while none is known. */
    @Nullable
    public Format[] getSampleFormats() {
        return sampleFormats;
    }

    /** Takes the bytes of an initialization segment. */
    void consumeInitializationData(byte[] data, int length) {
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        for (int i = 4; i + 4 <= length; i++) {
            if (data[i] != 'p' || data[i + 1] != 's' || data[i + 2] != 's' || data[i + 3] != 'h') {
                continue;
            }
            int boxStart = i - 4;
            int size = ((data[boxStart] & 0xFF) << 24) | ((data[boxStart + 1] & 0xFF) << 16)
                    | ((data[boxStart + 2] & 0xFF) << 8) | (data[boxStart + 3] & 0xFF);
            if (size < 32 || boxStart + size > length) {
                continue;
            }
            byte[] box = new byte[size];
            System.arraycopy(data, boxStart, box, 0, size);
            UUID uuid = PsshAtomUtil.parseUuid(box);
            if (uuid != null) {
                schemeDatas.add(new DrmInitData.SchemeData(uuid, "video/mp4", box));
            }
            i = boxStart + size - 1;
        }
        Format format = primaryTrackManifestFormat;
        if (!schemeDatas.isEmpty()) {
            format = format.copyWithDrmInitData(new DrmInitData(schemeDatas));
        }
        sampleFormats = new Format[] {format};
    }
}
