// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.util.Collections;
import java.util.List;

/** Reads the payloads of the TS packets of one PID. */
public interface TsPayloadReader {

    /** The packet starts a PES packet or section. */
    int FLAG_PAYLOAD_UNIT_START_INDICATOR = 1;
    /** The packet is a random access point. */
    int FLAG_RANDOM_ACCESS_INDICATOR = 1 << 1;
    /** The payload is aligned with the start of an access unit. */
    int FLAG_DATA_ALIGNMENT_INDICATOR = 1 << 2;

    /** What the PMT says about an elementary stream. */
    final class EsInfo {

        public final int streamType;
        @Nullable
        public final String language;
        public final List<DvbSubtitleInfo> dvbSubtitleInfos;
        public final byte[] descriptorBytes;

        public EsInfo(int streamType, @Nullable String language,
                      @Nullable List<DvbSubtitleInfo> dvbSubtitleInfos, byte[] descriptorBytes) {
            this.streamType = streamType;
            this.language = language;
            this.dvbSubtitleInfos = dvbSubtitleInfos == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(dvbSubtitleInfos);
            this.descriptorBytes = descriptorBytes;
        }
    }

    /** A DVB subtitling (or teletext) descriptor entry. */
    final class DvbSubtitleInfo {

        public final String language;
        public final int type;
        public final byte[] initializationData;

        public DvbSubtitleInfo(String language, int type, byte[] initializationData) {
            this.language = language;
            this.type = type;
            this.initializationData = initializationData;
        }
    }

    /** Hands out track ids and format ids ("program/id", or "id" without a program). */
    final class TrackIdGenerator {

        private static final int ID_UNSET = Integer.MIN_VALUE;

        private final String formatIdPrefix;
        private final int firstTrackId;
        private final int trackIdIncrement;
        private int trackId;
        private String formatId;

        public TrackIdGenerator(int firstTrackId, int trackIdIncrement) {
            this(ID_UNSET, firstTrackId, trackIdIncrement);
        }

        public TrackIdGenerator(int programNumber, int firstTrackId, int trackIdIncrement) {
            this.formatIdPrefix = programNumber != ID_UNSET ? programNumber + "/" : "";
            this.firstTrackId = firstTrackId;
            this.trackIdIncrement = trackIdIncrement;
            this.trackId = ID_UNSET;
            this.formatId = "";
        }

        public void generateNewId() {
            trackId = trackId == ID_UNSET ? firstTrackId : trackId + trackIdIncrement;
            formatId = formatIdPrefix + trackId;
        }

        public int getTrackId() {
            checkGenerated();
            return trackId;
        }

        public String getFormatId() {
            checkGenerated();
            return formatId;
        }

        private void checkGenerated() {
            if (trackId == ID_UNSET) {
                throw new IllegalStateException("generateNewId() must be called first");
            }
        }
    }

    void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
              TrackIdGenerator idGenerator);

    /** Forgets the data read so far, for a seek. */
    void seek();

    /** Payload of one TS packet; {@code flags} are the {@code FLAG_*} values. */
    void consume(ParsableByteArray data, int flags) throws ParserException;

    /**
     * Fork: presentation time (us) of the first PES packet read, {@code C.TIME_UNSET} if none yet.
     */
    long getFirstPresentationTimeStamp();
}
