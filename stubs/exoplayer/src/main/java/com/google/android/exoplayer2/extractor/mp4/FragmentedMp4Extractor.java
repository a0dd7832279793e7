// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.mp4;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Reads fragmented MP4. Stand-in: the initialization part is read for real (the {@code moov} box:
 * one track per {@code trak} with its type, sample MIME type, id, video size or audio channels and
 * sample rate, and the {@code pssh} boxes as its DRM init data), which is what DRM license
 * pre-fetching needs; fragments ({@code moof}/{@code mdat}) are skipped, so no samples are output.
 */
public final class FragmentedMp4Extractor implements Extractor {

    private static final int MAX_MOOV_SIZE = 16 * 1024 * 1024;

    @Nullable
    private ExtractorOutput output;
    private boolean tracksOutput;
    private final byte[] header = new byte[16];

    public FragmentedMp4Extractor() {
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        // Accepts on the type of the first box alone, so a plain ftyp or moov file passes too;
        // ExoPlayer's extractor also checks the ftyp brands and requires the file to be
        // fragmented.
        if (!input.peekFully(header, 0, 8, true)) {
            return false;
        }
        String type = fourCc(ByteBuffer.wrap(header).getInt(4));
        input.resetPeekPosition();
        return type.equals("ftyp") || type.equals("styp") || type.equals("moov")
                || type.equals("moof") || type.equals("sidx");
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public int read(ExtractorInput input, @Nullable PositionHolder seekPosition)
            throws IOException, InterruptedException {
        if (!input.readFully(header, 0, 8, true)) {
            return RESULT_END_OF_INPUT;
        }
        ByteBuffer headerBuffer = ByteBuffer.wrap(header);
        long size = headerBuffer.getInt(0) & 0xFFFFFFFFL;
        String type = fourCc(headerBuffer.getInt(4));
        int headerSize = 8;
        if (size == 1) {
            input.readFully(header, 8, 8);
            size = headerBuffer.getLong(8);
            headerSize = 16;
        } else if (size == 0) {
            long length = input.getLength();
            if (length == C.LENGTH_UNSET) {
                return RESULT_END_OF_INPUT;
            }
            size = length - input.getPosition() + headerSize;
        }
        long payloadSize = size - headerSize;
        if (payloadSize < 0) {
            throw new IOException("Invalid box size " + size + " of " + type);
        }
        // Only a moov of at most 16 MiB is parsed; moof, mdat and any larger moov are skipped, so
        // no samples are ever output, whereas ExoPlayer's extractor parses each fragment and
        // writes its samples to the track outputs.
        if (type.equals("moov") && payloadSize <= MAX_MOOV_SIZE) {
            byte[] payload = new byte[(int) payloadSize];
            input.readFully(payload, 0, payload.length);
            if (!tracksOutput) {
                outputTracks(ByteBuffer.wrap(payload));
            }
        } else {
            skip(input, payloadSize);
        }
        return RESULT_CONTINUE;
    }

    private static void skip(ExtractorInput input, long length)
            throws IOException, InterruptedException {
        while (length > 0) {
            int count = (int) Math.min(length, Integer.MAX_VALUE);
            input.skipFully(count);
            length -= count;
        }
    }

    /**
     * Empty here, so nothing is reset; ExoPlayer's extractor clears its pending samples and
     * fragment state on seek.
     */
    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void release() {
    }

    private void outputTracks(ByteBuffer moov) {
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        List<ByteBuffer> traks = new ArrayList<>();
        for (ByteBuffer child : children(moov)) {
            String type = fourCc(child.getInt(4));
            if (type.equals("pssh")) {
                byte[] atom = new byte[child.remaining()];
                child.duplicate().get(atom);
                UUID uuid = PsshAtomUtil.parseUuid(atom);
                if (uuid != null) {
                    schemeDatas.add(new DrmInitData.SchemeData(uuid, "video/mp4", atom));
                }
            } else if (type.equals("trak")) {
                traks.add(child);
            }
        }
        DrmInitData drmInitData = schemeDatas.isEmpty() ? null
                : new DrmInitData(schemeDatas.toArray(new DrmInitData.SchemeData[0]));
        if (output == null) {
            return;
        }
        for (ByteBuffer trak : traks) {
            outputTrack(payload(trak), drmInitData);
        }
        tracksOutput = true;
        output.endTracks();
        // Always unseekable with unknown duration here; ExoPlayer's extractor builds a chunk index
        // from a sidx box when one is present.
        output.seekMap(SeekMap.UNSEEKABLE_UNKNOWN_DURATION);
    }

    private void outputTrack(ByteBuffer trak, @Nullable DrmInitData drmInitData) {
        ByteBuffer tkhd = child(trak, "tkhd");
        ByteBuffer mdia = child(trak, "mdia");
        ByteBuffer hdlr = mdia == null ? null : child(payload(mdia), "hdlr");
        ByteBuffer minf = mdia == null ? null : child(payload(mdia), "minf");
        ByteBuffer stbl = minf == null ? null : child(payload(minf), "stbl");
        ByteBuffer stsd = stbl == null ? null : child(payload(stbl), "stsd");
        if (tkhd == null || hdlr == null || stsd == null) {
            return;
        }
        ByteBuffer tkhdPayload = payload(tkhd);
        int version = (tkhdPayload.get(tkhdPayload.position()) & 0xFF);
        int trackId = tkhdPayload.getInt(tkhdPayload.position() + (version == 1 ? 20 : 12));
        ByteBuffer hdlrPayload = payload(hdlr);
        String handler = fourCc(hdlrPayload.getInt(hdlrPayload.position() + 8));
        int trackType;
        switch (handler) {
            case "vide":
                trackType = C.TRACK_TYPE_VIDEO;
                break;
            case "soun":
                trackType = C.TRACK_TYPE_AUDIO;
                break;
            case "text":
            case "sbtl":
            case "subt":
            case "clcp":
                trackType = C.TRACK_TYPE_TEXT;
                break;
            case "meta":
                trackType = C.TRACK_TYPE_METADATA;
                break;
            default:
                return;
        }
        ByteBuffer stsdPayload = payload(stsd);
        // version/flags (4), entry count (4), then the first sample entry.
        stsdPayload.position(stsdPayload.position() + 8);
        if (stsdPayload.remaining() < 8) {
            return;
        }
        ByteBuffer entry = stsdPayload.slice();
        entry.limit(Math.min(entry.getInt(0), entry.capacity()));
        Format format = buildFormat(String.valueOf(trackId), trackType, entry, drmInitData);
        if (format != null) {
            output.track(trackId, trackType).format(format, TrackOutput.Origin.InitSegment);
        }
    }

    @Nullable
    private static Format buildFormat(String id, int trackType, ByteBuffer entry,
                                      @Nullable DrmInitData drmInitData) {
        String entryType = fourCc(entry.getInt(4));
        // Formats get no codec initialization data here, and only the first stsd entry of a track
        // is read; ExoPlayer's extractor fills initialization data from boxes such as avcC, hvcC
        // and esds.
        List<byte[]> noInitializationData = Collections.emptyList();
        if (trackType == C.TRACK_TYPE_VIDEO && entry.limit() >= 86) {
            int width = entry.getShort(32) & 0xFFFF;
            int height = entry.getShort(34) & 0xFFFF;
            String codingName = originalFormat(entry, 86, entryType);
            return Format.createVideoSampleFormat(id, mimeTypeOf(codingName), null,
                    Format.NO_VALUE, Format.NO_VALUE, width, height, Format.NO_VALUE,
                    noInitializationData, drmInitData);
        }
        if (trackType == C.TRACK_TYPE_AUDIO && entry.limit() >= 36) {
            int channelCount = entry.getShort(24) & 0xFFFF;
            int sampleRate = (entry.getInt(32) >>> 16) & 0xFFFF;
            String codingName = originalFormat(entry, 36, entryType);
            return Format.createAudioSampleFormat(id, mimeTypeOf(codingName), null,
                    Format.NO_VALUE, Format.NO_VALUE, channelCount, sampleRate, Format.NO_VALUE,
                    noInitializationData, drmInitData, 0, null);
        }
        if (trackType == C.TRACK_TYPE_TEXT) {
            return Format.createTextSampleFormat(id, mimeTypeOf(entryType), null, Format.NO_VALUE,
                    0, null, Format.NO_VALUE, drmInitData, Format.OFFSET_SAMPLE_RELATIVE,
                    noInitializationData);
        }
        return null;
    }

    /** For encrypted entries (encv/enca) the coding name in sinf/frma, else the entry type. */
    private static String originalFormat(ByteBuffer entry, int childrenOffset, String entryType) {
        if (!entryType.equals("encv") && !entryType.equals("enca")) {
            return entryType;
        }
        ByteBuffer boxes = entry.duplicate();
        boxes.position(childrenOffset);
        ByteBuffer sinf = child(boxes.slice(), "sinf");
        ByteBuffer frma = sinf == null ? null : child(payload(sinf), "frma");
        if (frma == null) {
            return entryType;
        }
        ByteBuffer frmaPayload = payload(frma);
        return fourCc(frmaPayload.getInt(frmaPayload.position()));
    }

    @Nullable
    private static String mimeTypeOf(String codingName) {
        switch (codingName) {
            case "avc1":
            case "avc3":
                return "video/avc";
            case "hvc1":
            case "hev1":
                return "video/hevc";
            case "vp09":
                return "video/x-vnd.on2.vp9";
            case "av01":
                return "video/av01";
            case "mp4a":
                return "audio/mp4a-latm";
            case "ac-3":
                return "audio/ac3";
            case "ec-3":
                return "audio/eac3";
            case "ac-4":
                return "audio/ac4";
            case "Opus":
                return "audio/opus";
            case "fLaC":
                return "audio/flac";
            case "wvtt":
                return "application/x-mp4-vtt";
            case "stpp":
                return "application/ttml+xml";
            case "tx3g":
                return "application/x-quicktime-tx3g";
            case "c608":
                return "application/x-mp4-cea-608";
            default:
                return null;
        }
    }

    /** The boxes in {@code buffer}, each a view from its header to its end. */
    private static List<ByteBuffer> children(ByteBuffer buffer) {
        List<ByteBuffer> boxes = new ArrayList<>();
        int position = buffer.position();
        int end = buffer.limit();
        while (end - position >= 8) {
            long size = buffer.getInt(position) & 0xFFFFFFFFL;
            if (size < 8 || size > end - position) {
                break;
            }
            ByteBuffer box = buffer.duplicate();
            box.position(position);
            box.limit(position + (int) size);
            boxes.add(box.slice());
            position += (int) size;
        }
        return boxes;
    }

    @Nullable
    private static ByteBuffer child(ByteBuffer buffer, String type) {
        for (ByteBuffer box : children(buffer)) {
            if (fourCc(box.getInt(4)).equals(type)) {
                return box;
            }
        }
        return null;
    }

    /** The payload of a box view (after its 8-byte header). */
    private static ByteBuffer payload(ByteBuffer box) {
        ByteBuffer payload = box.duplicate();
        payload.position(8);
        return payload.slice();
    }

    private static String fourCc(int value) {
        return new String(new char[] {(char) ((value >> 24) & 0xFF), (char) ((value >> 16) & 0xFF),
                (char) ((value >> 8) & 0xFF), (char) (value & 0xFF)});
    }
}
