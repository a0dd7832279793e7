package com.google.android.exoplayer2.source.iptv;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.ExoDrmUtils;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ts.CencEncryptionInfo;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extracts the elementary streams of one program of an IPTV MPEG transport stream. The PAT gives
 * the PMT PID (unless a PMT PID is given), the PMT gives the elementary streams, each read by a
 * {@link PesReaderClearDMX}, and the CA descriptor gives the ECM PID whose ECMs go to the
 * {@link EcmReader}. With the hardware demux, a stream's whole TS packets are output as its
 * samples (one sample per PES packet) for the device to demux, and the tracks end once the H.264,
 * H.265 and AAC (ADTS) streams of a clear program have given their formats.
 */
public final class IptvTsExtractor implements Extractor {

    private static final String TAG = "IptvTsExtractor";
    private static final int TS_PACKET_SIZE = 188;
    private static final int TS_SYNC_BYTE = 0x47;
    private static final int TS_PAT_PID = 0;
    private static final int MAX_PID_PLUS_ONE = 0x2000;

    private static final int TS_STREAM_TYPE_PRIVATE = 0x06;
    private static final int TS_STREAM_TYPE_AAC_ADTS = 0x0f;
    private static final int TS_STREAM_TYPE_H264 = 0x1b;
    private static final int TS_STREAM_TYPE_H265 = 0x24;
    private static final int TS_STREAM_TYPE_AC3 = 0x81;
    private static final int TS_STREAM_TYPE_E_AC3 = 0x87;
    private static final int TS_STREAM_TYPE_DTS = 0x8a;
    private static final int TS_STREAM_TYPE_DVB_TELETEXT = 0x56;
    private static final int TS_STREAM_TYPE_DVBSUBS = 0x59;

    private static final int DESCRIPTOR_CA = 0x09;
    private static final int DESCRIPTOR_ISO639_LANG = 0x0a;
    private static final int DESCRIPTOR_TELETEXT = 0x56;
    private static final int DESCRIPTOR_DVBSUBS = 0x59;
    private static final int DESCRIPTOR_AC3 = 0x6a;
    private static final int DESCRIPTOR_E_AC3 = 0x7a;
    private static final int DESCRIPTOR_DTS = 0x7b;

    private static final int H265_NAL_UNIT_TYPE_SPS = 33;
    /** The sample rates of the ADTS sampling frequency indexes. */
    private static final int[] ADTS_SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final int tsPmtId;
    private final boolean useHWDMX;
    @ExoDrmUtils.DrmSystem
    private final int drmSystem;
    private final String licenseUrl;
    private final ParsableByteArray packet;
    private final TimestampAdjuster timestampAdjuster;
    private final SparseArray<PesReaderScramble> readers;
    private final SparseArray<ParsableByteArray> sections;
    private final EcmReader ecmReader;

    private ExtractorOutput output;
    private int pmtPid;
    private int programNumber;
    private int ecmPid;
    @Nullable
    private byte[] caPrivateData;
    @Nullable
    private volatile byte[] latestEcm;
    private boolean tracksEnded;
    /** The hardware-demux tracks still waiting for the format their stream gives. */
    private int tracksWithoutFormat;

    /**
     * @param pmtId      The PID of the PMT, or -1 to take the first program of the PAT.
     * @param useHWDMX   Whether the device demuxes: samples are then whole TS packets.
     * @param drmSystem  The DRM system of CENC-encrypted streams, DRM_SYSTEM_NONE for clear ones.
     * @param licenseUrl The licence server of the DRM system.
     */
    public IptvTsExtractor(int pmtId, boolean useHWDMX, @ExoDrmUtils.DrmSystem int drmSystem, String licenseUrl) {
        this.tsPmtId = pmtId;
        this.useHWDMX = useHWDMX;
        this.drmSystem = drmSystem;
        this.licenseUrl = licenseUrl;
        packet = new ParsableByteArray(TS_PACKET_SIZE);
        timestampAdjuster = new TimestampAdjuster(TimestampAdjuster.DO_NOT_OFFSET);
        readers = new SparseArray<>();
        sections = new SparseArray<>();
        ecmReader = new EcmReader();
        pmtPid = pmtId;
        ecmPid = -1;
    }

    /**
     * @return The last ECM read from the ECM PID of the program, null while there is none.
     */
    @Nullable
    public byte[] getLatestEcm() {
        return latestEcm;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] scratch = new byte[1];
        for (int i = 0; i < 3; i++) {
            if (!input.peekFully(scratch, 0, 1, true) || (scratch[0] & 0xff) != TS_SYNC_BYTE) {
                return false;
            }
            if (i < 2 && !input.peekFully(new byte[TS_PACKET_SIZE - 1], 0, TS_PACKET_SIZE - 1, true)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public int read(ExtractorInput input, @Nullable PositionHolder seekPosition)
            throws IOException, InterruptedException {
        // ParserException is an IOException: a bad ECM or PES packet fails the load.
        byte[] data = packet.data;
        if (!input.readFully(data, 0, 1, true)) {
            return RESULT_END_OF_INPUT;
        }
        if ((data[0] & 0xff) != TS_SYNC_BYTE) {
            // Out of sync: look for the next sync byte.
            return RESULT_CONTINUE;
        }
        if (!input.readFully(data, 1, TS_PACKET_SIZE - 1, true)) {
            return RESULT_END_OF_INPUT;
        }
        packet.reset(data, TS_PACKET_SIZE);
        packet.skipBytes(1);
        int header = packet.readUnsignedShort();
        int control = packet.readUnsignedByte();
        if ((header & 0x8000) != 0) {
            // Transport error indicator.
            return RESULT_CONTINUE;
        }
        boolean payloadUnitStart = (header & 0x4000) != 0;
        int pid = header & 0x1fff;
        boolean hasAdaptationField = (control & 0x20) != 0;
        boolean hasPayload = (control & 0x10) != 0;
        boolean randomAccess = false;
        if (hasAdaptationField) {
            int adaptationFieldLength = packet.readUnsignedByte();
            if (adaptationFieldLength > 0) {
                randomAccess = (packet.peekUnsignedByte() & 0x40) != 0;
            }
            packet.skipBytes(Math.min(adaptationFieldLength, packet.bytesLeft()));
        }
        if (!hasPayload || packet.bytesLeft() == 0) {
            return RESULT_CONTINUE;
        }

        if (pid == ecmPid) {
            // The EcmReader reads the section from the pointer field on.
            if (payloadUnitStart) {
                byte[] ecm = ecmReader.returnECM(packet);
                if (ecm != null) {
                    latestEcm = ecm;
                }
            }
            return RESULT_CONTINUE;
        }
        if (pid == TS_PAT_PID || pid == pmtPid) {
            readSection(pid, payloadUnitStart);
            return RESULT_CONTINUE;
        }
        PesReaderScramble reader = readers.get(pid);
        if (reader != null) {
            int flags = (payloadUnitStart ? TsPayloadReader.FLAG_PAYLOAD_UNIT_START_INDICATOR : 0)
                    | (randomAccess ? TsPayloadReader.FLAG_RANDOM_ACCESS_INDICATOR : 0);
            reader.consume(packet, flags);
        }
        return RESULT_CONTINUE;
    }

    @Override
    public void seek(long position, long timeUs) {
        for (int i = 0; i < readers.size(); i++) {
            readers.valueAt(i).seek();
        }
        sections.clear();
    }

    @Override
    public void release() {
    }

    /**
     * Gathers the PSI section of a PID over its packets and handles it when it is whole.
     */
    private void readSection(int pid, boolean payloadUnitStart) {
        ParsableByteArray section = sections.get(pid);
        if (payloadUnitStart) {
            int pointerField = packet.readUnsignedByte();
            packet.skipBytes(Math.min(pointerField, packet.bytesLeft()));
            section = new ParsableByteArray(new byte[0]);
            sections.put(pid, section);
        } else if (section == null) {
            // The middle of a section whose start was missed.
            return;
        }
        int previous = section.limit();
        byte[] joined = Arrays.copyOf(section.data, previous + packet.bytesLeft());
        packet.readBytes(joined, previous, packet.bytesLeft());
        section.reset(joined, joined.length);
        if (section.limit() < 3) {
            return;
        }
        int sectionLength = ((section.data[1] & 0x0f) << 8 | (section.data[2] & 0xff)) + 3;
        if (section.limit() < sectionLength) {
            return;
        }
        sections.remove(pid);
        section.setLimit(sectionLength);
        if (pid == TS_PAT_PID) {
            readPat(section);
        } else {
            readPmt(section);
        }
    }

    private void readPat(ParsableByteArray section) {
        if (tsPmtId != -1 || section.readUnsignedByte() != 0x00) {
            return;
        }
        section.skipBytes(7);
        // Entries up to the CRC.
        while (section.bytesLeft() > 4) {
            int number = section.readUnsignedShort();
            int pid = section.readUnsignedShort() & 0x1fff;
            if (number != 0) {
                pmtPid = pid;
                return;
            }
        }
    }

    private void readPmt(ParsableByteArray section) {
        if (tracksEnded || section.readUnsignedByte() != 0x02) {
            return;
        }
        int end = section.limit() - 4;
        section.skipBytes(2);
        programNumber = section.readUnsignedShort();
        section.skipBytes(5);
        int programInfoLength = section.readUnsignedShort() & 0x0fff;
        readCaDescriptors(section, section.getPosition() + programInfoLength);

        List<Integer> pids = new ArrayList<>();
        List<PesReaderScramble> newReaders = new ArrayList<>();
        while (section.getPosition() + 5 <= end) {
            int streamType = section.readUnsignedByte();
            int pid = section.readUnsignedShort() & 0x1fff;
            int esInfoLength = section.readUnsignedShort() & 0x0fff;
            int esInfoEnd = Math.min(section.getPosition() + esInfoLength, end);
            TsPayloadReader.EsInfo esInfo = readEsInfo(section, streamType, esInfoEnd);
            if (readers.get(pid) != null) {
                continue;
            }
            CencEncryptionInfo encryptionInfo = drmSystem != ExoDrmUtils.DRM_SYSTEM_NONE
                    ? new CencEncryptionInfo(null, null, null) : null;
            PesReaderScramble reader = new PesReaderClearDMX(esInfo.streamType, esInfo, encryptionInfo);
            if (reader.getTrackType() == C.TRACK_TYPE_UNKNOWN) {
                Log.d(TAG, "No reader for stream type " + esInfo.streamType + " on PID " + pid);
                continue;
            }
            if (useHWDMX) {
                reader = new TsPacketReader(reader, esInfo.streamType, esInfo.language);
            }
            pids.add(pid);
            newReaders.add(reader);
        }
        ExtractorOutput readerOutput = caPrivateData != null ? new ScrambledOutput(output, caPrivateData) : output;
        for (int i = 0; i < pids.size(); i++) {
            int pid = pids.get(i);
            PesReaderScramble reader = newReaders.get(i);
            reader.init(timestampAdjuster, readerOutput,
                    new TsPayloadReader.TrackIdGenerator(programNumber, pid, MAX_PID_PLUS_ONE));
            readers.put(pid, reader);
        }
        tracksEnded = true;
        if (tracksWithoutFormat == 0) {
            endTracks();
        }
    }

    private void endTracks() {
        output.endTracks();
        output.seekMap(SeekMap.UNSEEKABLE_UNKNOWN_DURATION);
    }

    /**
     * Reads the descriptors up to end, keeping the ECM PID and private data of a CA descriptor.
     */
    private void readCaDescriptors(ParsableByteArray section, int end) {
        while (section.getPosition() + 2 <= end) {
            int tag = section.readUnsignedByte();
            int length = section.readUnsignedByte();
            int next = section.getPosition() + length;
            if (tag == DESCRIPTOR_CA && length >= 4) {
                section.skipBytes(2);
                ecmPid = section.readUnsignedShort() & 0x1fff;
                caPrivateData = new byte[length - 4];
                section.readBytes(caPrivateData, 0, length - 4);
            }
            section.setPosition(next);
        }
        section.setPosition(end);
    }

    /**
     * Reads the ES descriptors up to end: language, DVB subtitles and teletext, and the stream type
     * of private streams (AC-3, E-AC-3, DTS, subtitles, teletext).
     */
    private TsPayloadReader.EsInfo readEsInfo(ParsableByteArray section, int streamType, int end) {
        int start = section.getPosition();
        String language = null;
        List<TsPayloadReader.DvbSubtitleInfo> dvbSubtitleInfos = null;
        while (section.getPosition() + 2 <= end) {
            int tag = section.readUnsignedByte();
            int length = section.readUnsignedByte();
            int next = section.getPosition() + length;
            if (tag == DESCRIPTOR_ISO639_LANG && length >= 3) {
                language = section.readString(3).trim();
            } else if (tag == DESCRIPTOR_CA && length >= 4) {
                section.skipBytes(2);
                ecmPid = section.readUnsignedShort() & 0x1fff;
                caPrivateData = new byte[length - 4];
                section.readBytes(caPrivateData, 0, length - 4);
            } else if (tag == DESCRIPTOR_AC3) {
                streamType = TS_STREAM_TYPE_AC3;
            } else if (tag == DESCRIPTOR_E_AC3) {
                streamType = TS_STREAM_TYPE_E_AC3;
            } else if (tag == DESCRIPTOR_DTS) {
                streamType = TS_STREAM_TYPE_DTS;
            } else if (tag == DESCRIPTOR_DVBSUBS || tag == DESCRIPTOR_TELETEXT) {
                streamType = tag == DESCRIPTOR_DVBSUBS ? TS_STREAM_TYPE_DVBSUBS : TS_STREAM_TYPE_DVB_TELETEXT;
                dvbSubtitleInfos = new ArrayList<>();
                int entrySize = tag == DESCRIPTOR_DVBSUBS ? 8 : 5;
                while (section.getPosition() + entrySize <= next) {
                    String entryLanguage = section.readString(3).trim();
                    int type = section.readUnsignedByte();
                    byte[] initializationData = new byte[entrySize - 4];
                    section.readBytes(initializationData, 0, entrySize - 4);
                    dvbSubtitleInfos.add(new TsPayloadReader.DvbSubtitleInfo(entryLanguage, type, initializationData));
                }
            }
            section.setPosition(next);
        }
        if (streamType == TS_STREAM_TYPE_PRIVATE) {
            streamType = -1;
        }
        section.setPosition(end);
        return new TsPayloadReader.EsInfo(streamType, language, dvbSubtitleInfos,
                Arrays.copyOfRange(section.data, start, end));
    }

    /**
     * Gives the tracks of a scrambled program formats that carry the private data of its CA
     * descriptor, which the descrambling session is set up with.
     */
    private static final class ScrambledOutput implements ExtractorOutput {

        private final ExtractorOutput output;
        private final byte[] caPrivateData;

        ScrambledOutput(ExtractorOutput output, byte[] caPrivateData) {
            this.output = output;
            this.caPrivateData = caPrivateData;
        }

        @Override
        public TrackOutput track(int id, int type) {
            TrackOutput track = output.track(id, type);
            return new TrackOutput() {
                @Override
                public void format(Format format, Origin origin) {
                    track.format(format.copyWithCaPrivateData(caPrivateData), origin);
                }

                @Override
                public int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
                        throws IOException, InterruptedException {
                    return track.sampleData(input, length, allowEndOfInput);
                }

                @Override
                public void sampleData(ParsableByteArray data, int length) {
                    track.sampleData(data, length);
                }

                @Override
                public void sampleMetadata(long timeUs, int flags, int size, int offset,
                                           @Nullable CryptoData cryptoData, @Nullable int[] subsampleSizes) {
                    track.sampleMetadata(timeUs, flags, size, offset, cryptoData, subsampleSizes);
                }
            };
        }

        @Override
        public void endTracks() {
            output.endTracks();
        }

        @Override
        public void seekMap(SeekMap seekMap) {
            output.seekMap(seekMap);
        }
    }

    /**
     * For the hardware demux: outputs the whole TS packets of a stream, one sample per PES packet,
     * timed by the PTS of the PES header. The track's type and MIME type are those of the software
     * reader of the stream type, its language that of the PMT; in a clear program, H.264 and H.265
     * tracks get the picture size of the stream's SPS and AAC (ADTS) tracks the sample rate and
     * channel count of its ADTS header before their format is output.
     */
    private final class TsPacketReader extends PesReaderScramble {

        private final PesReaderScramble streamReader;
        private final int streamType;
        @Nullable
        private final String language;
        private TrackOutput trackOutput;
        private String formatId;
        /**
         * The elementary stream of the current PES packet while the track waits for its format, null
         * once the format is output.
         */
        @Nullable
        private ByteArrayOutputStream pendingEs;
        private TimestampAdjuster timestampAdjuster;
        private int sampleSize;
        private long sampleTimeUs = C.TIME_UNSET;
        private long firstTimeUs = C.TIME_UNSET;
        private boolean sampleIsKeyFrame;

        TsPacketReader(PesReaderScramble streamReader, int streamType, @Nullable String language) {
            this.streamReader = streamReader;
            this.streamType = streamType;
            this.language = language;
        }

        @Override
        public int getTrackType() {
            return streamReader.getTrackType();
        }

        @Override
        public String getMimeType() {
            return streamReader.getMimeType();
        }

        @Override
        public long getFirstPresentationTimeStamp() {
            return firstTimeUs;
        }

        @Override
        public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                         TrackIdGenerator idGenerator) {
            this.timestampAdjuster = timestampAdjuster;
            idGenerator.generateNewId();
            formatId = idGenerator.getFormatId();
            trackOutput = extractorOutput.track(idGenerator.getTrackId(), getTrackType());
            // The streams of a scrambled program cannot be read before the device descrambles them.
            if (caPrivateData == null && (streamType == TS_STREAM_TYPE_H264
                    || streamType == TS_STREAM_TYPE_H265 || streamType == TS_STREAM_TYPE_AAC_ADTS)) {
                pendingEs = new ByteArrayOutputStream();
                tracksWithoutFormat++;
            } else {
                trackOutput.format(containerFormat(), TrackOutput.Origin.MediaSegment);
            }
        }

        private Format containerFormat() {
            return Format.createContainerFormat(formatId, null, "video/mp2t", getMimeType(), null,
                    Format.NO_VALUE, 0, 0, language);
        }

        @Override
        public void seek() {
            sampleSize = 0;
            sampleTimeUs = C.TIME_UNSET;
        }

        @Override
        public void consume(ParsableByteArray data, int flags) {
            if ((flags & FLAG_PAYLOAD_UNIT_START_INDICATOR) != 0) {
                finishSample();
                sampleTimeUs = readPts(data);
                sampleIsKeyFrame = (flags & FLAG_RANDOM_ACCESS_INDICATOR) != 0;
                if (firstTimeUs == C.TIME_UNSET) {
                    firstTimeUs = sampleTimeUs;
                }
                if (pendingEs != null) {
                    pendingEs.reset();
                }
            }
            if (sampleTimeUs == C.TIME_UNSET) {
                // Waiting for the start of a PES packet.
                return;
            }
            if (pendingEs != null) {
                readFormat(data, (flags & FLAG_PAYLOAD_UNIT_START_INDICATOR) != 0);
            }
            int length = data.limit();
            data.setPosition(0);
            trackOutput.sampleData(data, length);
            sampleSize += length;
        }

        private void finishSample() {
            if (sampleSize > 0 && sampleTimeUs != C.TIME_UNSET) {
                trackOutput.sampleMetadata(sampleTimeUs, sampleIsKeyFrame ? C.BUFFER_FLAG_KEY_FRAME : 0,
                        sampleSize, 0, null, null);
            }
            sampleSize = 0;
        }

        /**
         * Adds the payload (past the PES header at the start of a PES packet) to the elementary
         * stream of the PES packet and outputs the track's format once the stream gives it; the
         * last track to get its format ends the tracks.
         */
        private void readFormat(ParsableByteArray data, boolean pesStart) {
            int p = data.getPosition();
            int esStart = !pesStart ? p : data.bytesLeft() < 9 ? data.limit()
                    : Math.min(data.limit(), p + 9 + (data.data[p + 8] & 0xff));
            pendingEs.write(data.data, esStart, data.limit() - esStart);
            byte[] es = pendingEs.toByteArray();
            Format format = streamType == TS_STREAM_TYPE_AAC_ADTS ? readAdtsFormat(es) : readSpsFormat(es);
            if (format != null) {
                pendingEs = null;
                trackOutput.format(format, TrackOutput.Origin.MediaSegment);
                if (--tracksWithoutFormat == 0) {
                    endTracks();
                }
            }
        }

        /** The format with the sample rate and channel count of the first ADTS header in es, or null. */
        @Nullable
        private Format readAdtsFormat(byte[] es) {
            for (int i = 0; i + 4 <= es.length; i++) {
                // The sync word and layer 0, then the profile, sampling frequency index and channel
                // configuration.
                int sampleRateIndex = (es[i + 2] & 0x3c) >> 2;
                if ((es[i] & 0xff) == 0xff && (es[i + 1] & 0xf6) == 0xf0
                        && sampleRateIndex < ADTS_SAMPLE_RATES.length) {
                    int channelCount = (es[i + 2] & 0x01) << 2 | (es[i + 3] & 0xc0) >> 6;
                    return Format.createAudioContainerFormat(formatId, null, "video/mp2t", getMimeType(),
                            null, null, Format.NO_VALUE, channelCount, ADTS_SAMPLE_RATES[sampleRateIndex],
                            null, 0, 0, language);
                }
            }
            return null;
        }

        /** The format with the picture size of the first whole SPS NAL unit in es, or null. */
        @Nullable
        private Format readSpsFormat(byte[] es) {
            int nal = NalUnitUtil.findNalUnit(es, 0, es.length, null);
            while (nal < es.length) {
                // A NAL unit is whole once the next start code follows it.
                int next = NalUnitUtil.findNalUnit(es, nal + 3, es.length, null);
                if (next == es.length) {
                    return null;
                }
                if (streamType == TS_STREAM_TYPE_H264
                        && NalUnitUtil.getNalUnitType(es, nal) == NalUnitUtil.NAL_UNIT_TYPE_SPS) {
                    NalUnitUtil.SpsData sps = NalUnitUtil.parseSpsNalUnit(es, nal + 3, next);
                    return containerFormat().copyWithVideoSize(sps.width, sps.height);
                }
                if (streamType == TS_STREAM_TYPE_H265
                        && NalUnitUtil.getH265NalUnitType(es, nal) == H265_NAL_UNIT_TYPE_SPS) {
                    NalUnitUtil.H265SpsData sps = NalUnitUtil.parseH265SpsNalUnit(es, nal + 3, next);
                    return containerFormat().copyWithVideoSize(sps.width, sps.height);
                }
                nal = next;
            }
            return null;
        }

        /**
         * Reads the PTS of the PES header that starts at the position of data (the payload of the
         * packet), 0 when the header has none.
         */
        private long readPts(ParsableByteArray data) {
            byte[] bytes = data.data;
            int p = data.getPosition();
            if (data.bytesLeft() < 14 || bytes[p] != 0 || bytes[p + 1] != 0 || bytes[p + 2] != 1
                    || (bytes[p + 7] & 0x80) == 0) {
                return 0;
            }
            long pts = ((long) (bytes[p + 9] & 0x0e)) << 29
                    | (bytes[p + 10] & 0xffL) << 22
                    | (bytes[p + 11] & 0xfeL) << 14
                    | (bytes[p + 12] & 0xffL) << 7
                    | (bytes[p + 13] & 0xfeL) >> 1;
            return timestampAdjuster.adjustTsTimestamp(pts);
        }
    }
}
