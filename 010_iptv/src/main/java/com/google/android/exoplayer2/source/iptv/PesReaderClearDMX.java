/*
 * Maps an MPEG transport stream type to a track type, a MIME type and a matching elementary stream
 * reader, then wraps that reader in a PES or section reader when init is called. The constructor
 * picks a clear or CENC-encrypted reader variant depending on whether encryption info is supplied.
 * H.264 and H.265 readers also get closed-caption formats parsed from the stream's descriptors.
 * After init, seek and consume forward to the wrapped reader and do nothing while it is null.
 * getFirstPresentationTimeStamp also delegates to that reader, so it relies on init having built
 * it first.
 */
package com.google.android.exoplayer2.source.iptv;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.Ac3CencReader;
import com.google.android.exoplayer2.extractor.ts.Ac3Reader;
import com.google.android.exoplayer2.extractor.ts.Ac4Reader;
import com.google.android.exoplayer2.extractor.ts.AdtsCencReader;
import com.google.android.exoplayer2.extractor.ts.AdtsReader;
import com.google.android.exoplayer2.extractor.ts.CencEncryptionInfo;
import com.google.android.exoplayer2.extractor.ts.DtsReader;
import com.google.android.exoplayer2.extractor.ts.DvbSubtitleReader;
import com.google.android.exoplayer2.extractor.ts.DvbTeletextReader;
import com.google.android.exoplayer2.extractor.ts.ElementaryStreamReader;
import com.google.android.exoplayer2.extractor.ts.H262Reader;
import com.google.android.exoplayer2.extractor.ts.H264CencReader;
import com.google.android.exoplayer2.extractor.ts.H264Reader;
import com.google.android.exoplayer2.extractor.ts.H265CencReader;
import com.google.android.exoplayer2.extractor.ts.H265Reader;
import com.google.android.exoplayer2.extractor.ts.LatmCencReader;
import com.google.android.exoplayer2.extractor.ts.LatmReader;
import com.google.android.exoplayer2.extractor.ts.MpegAudioReader;
import com.google.android.exoplayer2.extractor.ts.PesReader;
import com.google.android.exoplayer2.extractor.ts.SectionReader;
import com.google.android.exoplayer2.extractor.ts.SeiReader;
import com.google.android.exoplayer2.extractor.ts.SpliceInfoSectionReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.text.cea.Cea708InitializationData;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.util.ArrayList;
import java.util.List;

public final class PesReaderClearDMX extends PesReaderScramble {

    private static final String TAG = "PesReaderClearDMX";
    private static final int HEADER_SIZE = 9;
    private static final int MAX_HEADER_EXTENSION_SIZE = 10;
    private static final int PES_SCRATCH_SIZE = 10;
    private static final int DVB_PACKET_SIZE = 188;
    /**
     * Descriptor tag matched in getClosedCaptionFormats; descriptors with any other tag are
     * skipped whole.
     */
    private static final int DESCRIPTOR_TAG_CAPTION_SERVICE = 134;
    private int pid = -1;
    /**
     * Kept only so init can name the stream type in its warning when no reader exists.
     */
    private int streamType;
    private String trackMimeType;
    private int trackType;
    /**
     * Stays null for SCTE-35 and for unrecognised stream types; init treats these two cases
     * differently.
     */
    private ElementaryStreamReader esReader = null;
    /**
     * Built only in init, as a PesReader around esReader or as a SectionReader for SCTE-35; stays
     * null if init returned early or was never called.
     */
    private TsPayloadReader pesReader = null;

    /**
     * Only AAC ADTS, AAC LATM, H.264, H.265 and AC-3 switch to a Cenc reader when encryptionInfo
     * is non-null; every other type ignores it.
     */
    public PesReaderClearDMX(int streamType, TsPayloadReader.EsInfo esInfo, @Nullable CencEncryptionInfo encryptionInfo) {
        this.streamType = streamType;
        switch (streamType) {
            case 0x02:  //    ISO/IEC 13818-1
                trackType = C.TRACK_TYPE_VIDEO;
                trackMimeType = MimeTypes.VIDEO_MPEG2;
                esReader = new H262Reader();
                break;
            case 0x03:  //  TS_STREAM_TYPE_MPA:             // ISO/IEC 13818-3 / ISO/IEC 11172-3
            case 0x04:  //  TS_STREAM_TYPE_MPA_LSF:
                trackType = C.TRACK_TYPE_AUDIO;
                trackMimeType = MimeTypes.AUDIO_MPEG;
                esReader = new MpegAudioReader(esInfo.language);
                break;
            case 0x0f:  // TS_STREAM_TYPE_AAC
                trackType = C.TRACK_TYPE_AUDIO;
                trackMimeType = MimeTypes.AUDIO_AAC;
                // A null encryptionInfo means the stream is clear, so the plain reader is used.
                if (encryptionInfo == null) {
                    Log.d(TAG, "Creating AAC ADTS Reader for CLEAR content");
                    esReader = new AdtsReader(/* isFirstPrivateStream= */ false, esInfo.language);
                }else{
                    Log.d(TAG, "Creating AAC ADTSCenc Reader with encryption");
                    esReader = new AdtsCencReader(/* isFirstPrivateStream= */ false, esInfo.language,
                            encryptionInfo);
                }
                break;
            case 0x11: //   TS_STREAM_TYPE_MP4A
                trackType = C.TRACK_TYPE_AUDIO;
                trackMimeType = MimeTypes.AUDIO_AAC;
                if (encryptionInfo == null) {
                    Log.d(TAG, "Creating AAC LATM Reader for CLEAR content");
                    esReader = new LatmReader(/* language= */ esInfo.language);
                }else{
                    Log.d(TAG, "Creating AAC LATM Cenc Reader with encryption");
                    esReader = new LatmCencReader(/* language= */ esInfo.language,
                            encryptionInfo);
                }
                break;
            case 0x1b: //   TS_STREAM_TYPE_H264
                trackType = C.TRACK_TYPE_VIDEO;
                trackMimeType = MimeTypes.VIDEO_H264;
                if (encryptionInfo == null) {
                    Log.d(TAG, "Creating H264 Reader ");
                    // The SeiReader is given the caption formats declared in the descriptors, so
                    // captions carried in SEI messages are exposed as text tracks.
                    esReader = new H264Reader(
                            new SeiReader(getClosedCaptionFormats(esInfo)),
                            /* allowNonIdrKeyframes= */ true, /* detectAccessUnits= */ false);
                }else{
                    Log.d(TAG, "Creating H264Cenc Reader ");
                    esReader = new H264CencReader(
                            new SeiReader(getClosedCaptionFormats(esInfo)),
                            /* allowNonIdrKeyframes= */ true, /* detectAccessUnits= */ false,
                            encryptionInfo);
                }
                break;
            case 0x24: //   TS_STREAM_TYPE_HEVC
                trackType = C.TRACK_TYPE_VIDEO;
                trackMimeType = MimeTypes.VIDEO_H265;
                if (encryptionInfo == null) {
                    Log.d(TAG, "Creating H265 Reader ");
                    esReader = new H265Reader(new SeiReader(getClosedCaptionFormats(esInfo)));
                }else{
                    Log.d(TAG, "Creating H265Cenc Reader ");
                    esReader =  new H265CencReader(new SeiReader(getClosedCaptionFormats(esInfo)),
                            encryptionInfo);
                }
                break;
            case 0x56: //   DVB teletext
                trackType = C.TRACK_TYPE_TEXT;
                trackMimeType = "application/dvbttx";
                esReader = new DvbTeletextReader(esInfo.dvbSubtitleInfos);
                break;
            case 0x59: //   TS_STREAM_TYPE_DVBSUBS
                trackType = C.TRACK_TYPE_TEXT;
                trackMimeType = MimeTypes.APPLICATION_DVBSUBS;
                esReader = new DvbSubtitleReader(esInfo.dvbSubtitleInfos);
                break;
            case 0x81:
                trackType = C.TRACK_TYPE_AUDIO;
                trackMimeType = MimeTypes.AUDIO_AC3;
                if (encryptionInfo == null) {
                    Log.d(TAG, "Creating AC3 Reader");
                    esReader = new Ac3Reader(esInfo.language);
                }else{
                    Log.d(TAG, "Creating AC3Cenc Reader with encryption");
                    esReader = new Ac3CencReader(esInfo.language, encryptionInfo);
                }
                break;
            // E-AC-3 reuses Ac3Reader and has no encrypted variant here.
            case 0x87: //   TS_STREAM_TYPE_EC3
                trackType = C.TRACK_TYPE_AUDIO;
                trackMimeType = MimeTypes.AUDIO_E_AC3;
                esReader = new Ac3Reader(esInfo.language);
                break;
            case 0x82: //   TS_STREAM_TYPE_DTS  // PRIVATE
            case 0x8a: //   TS_STREAM_TYPE_AC3_DTS
                trackType = C.TRACK_TYPE_AUDIO;
                trackMimeType = MimeTypes.AUDIO_DTS;
                esReader = new DtsReader(esInfo.language);
                break;
            case 0x86: // TS_STREAM_TYPE_SCTE35
                // The track type is the literal 4 rather than a C constant, and esReader is left
                // null because init builds a section reader for this MIME type.
                trackType = 4;
                trackMimeType = MimeTypes.APPLICATION_SCTE35;
                break;
            case 0xac: // TS_STREAM_TYPE_AC4
                trackType = C.TRACK_TYPE_AUDIO;
                trackMimeType = MimeTypes.AUDIO_AC4;
                esReader = new Ac4Reader(esInfo.language);
                break;
            default:
                // With an empty MIME type and a null esReader, init logs a warning and returns,
                // leaving pesReader null.
                trackType = C.TRACK_TYPE_UNKNOWN;
                trackMimeType = "";
                break;
        }
        Log.d(TAG, "PesReaderClearDMX created. trackType:" + trackType + " mimeType: " + trackMimeType);
    }

    @Override
    public int getTrackType() {
        return trackType;
    }

    @Override
    public String getMimeType() {
        return trackMimeType;
    }

    @Override
    public long getFirstPresentationTimeStamp() {
        return pesReader.getFirstPresentationTimeStamp();
    }

    @Override
    public void init(
            TimestampAdjuster timestampAdjuster,
            ExtractorOutput extractorOutput,
            TsPayloadReader.TrackIdGenerator idGenerator) {
        // Not used.
        byte adaptationfieldflags[] = {(byte) 0x00 };
        // The comparison is by reference; it matches only because the constructor assigned the
        // MimeTypes.APPLICATION_SCTE35 constant itself. Returning here leaves pesReader null, so
        // later seek and consume calls do nothing.
        if (esReader == null && trackMimeType != MimeTypes.APPLICATION_SCTE35) {
            Log.w(TAG, "No elementary stream reader for stream type " + streamType);
            return;
        }
        if(trackMimeType != MimeTypes.APPLICATION_SCTE35) {
            pesReader = new PesReader(esReader);
        } else {
            // SCTE-35 splice information is carried in PSI sections rather than PES packets, so it
            // needs a section reader.
            pesReader = new SectionReader(new SpliceInfoSectionReader());
        }

        // Long.MAX_VALUE is ExoPlayer's DO_NOT_OFFSET value, so the adjuster passes timestamps
        // through without shifting the first one to zero. It must be reset before the wrapped
        // reader's init, because init hands that reader the adjuster.
        timestampAdjuster.reset(Long.MAX_VALUE);
        pesReader.init(timestampAdjuster, extractorOutput, idGenerator);

    }

    @Override
    public void seek() {
        // Covers both an early return from init and a call before init.
        if (pesReader == null) {
            return;
        }
        pesReader.seek();
    }

    @Override
    public void consume(ParsableByteArray data, int flags) throws ParserException {
        if (pesReader == null) {
            return;
        }
        // The flags, such as the payload unit start indicator, are passed through unchanged.
        pesReader.consume(data,flags);
    }

    /**
     * Walks the descriptor loop, where each descriptor is a tag byte, a length byte and a body,
     * and builds one text Format per caption service entry. Example: the bytes 0x86, 0x07, 0xE1, a
     * three-byte language, 0xC1, a flags byte and a reserved byte give one CEA-708 service on
     * channel 1. Empty descriptor bytes give an empty list.
     */
    private List<Format> getClosedCaptionFormats(TsPayloadReader.EsInfo esInfo) {
        ParsableByteArray scratchDescriptorData = new ParsableByteArray(esInfo.descriptorBytes);
        List<Format> closedCaptionFormats = new ArrayList<>();
        while (scratchDescriptorData.bytesLeft() > 0) {
            int descriptorTag = scratchDescriptorData.readUnsignedByte();
            int descriptorLength = scratchDescriptorData.readUnsignedByte();
            // Recorded before the body is read, so the loop can realign even if the body is only
            // partly parsed.
            int nextDescriptorPosition = scratchDescriptorData.getPosition() + descriptorLength;
            if (descriptorTag == DESCRIPTOR_TAG_CAPTION_SERVICE) {
                // Only the low five bits hold the service count, so 0xE1 yields 1 service and up
                // to 31 are possible.
                int numberOfServices = scratchDescriptorData.readUnsignedByte() & 0x1F;
                for (int i = 0; i < numberOfServices; i++) {
                    String language = scratchDescriptorData.readString(3);
                    int captionTypeByte = scratchDescriptorData.readUnsignedByte();
                    // The top bit of the caption type byte selects digital CEA-708 over line-21
                    // CEA-608.
                    boolean isDigital = (captionTypeByte & 0x80) != 0;
                    String mimeType;
                    int accessibilityChannel;
                    if (isDigital) {
                        mimeType = MimeTypes.APPLICATION_CEA708;
                        // The low six bits give the CEA-708 service number, so 0xC1 yields 1.
                        accessibilityChannel = captionTypeByte & 0x3F;
                    } else {
                        mimeType = MimeTypes.APPLICATION_CEA608;
                        // CEA-608 entries get a fixed channel of 1 here.
                        accessibilityChannel = 1;
                    }
                    // Only bit 0x40 of this byte is tested, and only for digital services.
                    byte flags = (byte) scratchDescriptorData.readUnsignedByte();
                    // Skip reserved byte.
                    scratchDescriptorData.skipBytes(1);
                    List<byte[]> initializationData = null;
                    if (isDigital) {
                        boolean isWideAspectRatio = (flags & 0x40) != 0;
                        // CEA-708 decoding needs the aspect ratio as initialization data; CEA-608
                        // formats pass null.
                        initializationData = Cea708InitializationData.buildData(isWideAspectRatio);
                    }
                    // The format has no id, codecs or bitrate and selection flags of 0;
                    // OFFSET_SAMPLE_RELATIVE means subsample offsets are relative to each sample's
                    // timestamp.
                    Format format = Format.createTextSampleFormat(
                            null,
                            mimeType,
                            null,
                            Format.NO_VALUE,
                            0,
                            language,
                            accessibilityChannel,
                            null,
                            Format.OFFSET_SAMPLE_RELATIVE,
                            initializationData);
                    closedCaptionFormats.add(format);
                }
            }
            // Jumps to the next descriptor from the declared length whatever was consumed. This
            // skips unknown descriptors and stops the loop drifting when a caption body holds
            // fewer bytes than its length claims.
            scratchDescriptorData.setPosition(nextDescriptorPosition);
        }
        return closedCaptionFormats;
    }
}
