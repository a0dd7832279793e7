// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads HLS master and media playlists line by line. */
public final class HlsPlaylistParser {

    public static final String MIME_TYPE_HLS = "application/x-mpegURL";
    /** KEYFORMAT of Widevine keys. */
    public static final String KEYFORMAT_WIDEVINE_PSSH = "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
    public static final String KEYFORMAT_PLAYREADY = "com.microsoft.playready";
    public static final String KEYFORMAT_IDENTITY = "identity";

    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-(\\d\\d)-(\\d\\d)[Tt ](\\d\\d):(\\d\\d):(\\d\\d)(?:[.,](\\d+))?"
                    + "(?:([Zz])|([+-])(\\d\\d):?(\\d\\d)?)?");
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);

    /** Parses the playlist read from the stream; uri is where it was loaded from. */
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty() || !stripBom(lines.get(0)).startsWith("#EXTM3U")) {
            // A missing header gives a plain ParserException here, whereas ExoPlayer throws
            // UnrecognizedInputFormatException, a subclass of ParserException.
            throw new ParserException("Input does not start with the #EXTM3U header.");
        }
        String baseUri = uri.toString();
        // Lines are read exactly as written. Unlike ExoPlayer, this stub never replaces {$name}
        // references with EXT-X-DEFINE values, so a playlist that uses variables keeps the literal
        // references in its URIs and attributes.
        for (String l : lines) {
            if (l.startsWith("#EXT-X-STREAM-INF") || l.startsWith("#EXT-X-MEDIA:")
                    || l.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                return parseMasterPlaylist(lines, baseUri);
            }
            if (l.startsWith("#EXTINF") || l.startsWith("#EXT-X-TARGETDURATION")
                    || l.startsWith("#EXT-X-MEDIA-SEQUENCE") || l.startsWith("#EXT-X-ENDLIST")
                    || l.startsWith("#EXT-X-KEY") || l.startsWith("#EXT-X-BYTERANGE")
                    || l.startsWith("#EXT-X-DISCONTINUITY") || l.startsWith("#EXT-X-PROGRAM-DATE-TIME")
                    || l.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                return parseMediaPlaylist(lines, baseUri);
            }
        }
        throw new ParserException("Failed to parse the playlist, could not identify any tags.");
    }

    // Master playlists.

    private static HlsMasterPlaylist parseMasterPlaylist(List<String> lines, String baseUri)
            throws ParserException {
        List<String> tags = new ArrayList<>();
        List<Map<String, String>> variantAttributes = new ArrayList<>();
        List<String> variantUrls = new ArrayList<>();
        List<Map<String, String>> mediaAttributes = new ArrayList<>();
        List<DrmInitData.SchemeData> sessionKeys = new ArrayList<>();
        boolean independentSegments = false;
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("#EXT")) {
                tags.add(line);
            }
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> attributes = parseAttributes(line);
                String url = null;
                while (i + 1 < lines.size() && url == null) {
                    String next = lines.get(++i);
                    if (!next.startsWith("#")) {
                        url = next;
                    }
                }
                if (url == null) {
                    throw new ParserException("EXT-X-STREAM-INF without a URI: " + line);
                }
                variantAttributes.add(attributes);
                variantUrls.add(url);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                mediaAttributes.add(parseAttributes(line));
            } else if (line.startsWith("#EXT-X-SESSION-KEY:")) {
                // All session keys are merged below into one DrmInitData that has no scheme type.
                // ExoPlayer instead keeps one DrmInitData per EXT-X-SESSION-KEY, with a scheme
                // type taken from its METHOD.
                DrmInitData.SchemeData schemeData = parseSchemeData(parseAttributes(line));
                if (schemeData != null) {
                    sessionKeys.add(schemeData);
                }
            } else if (line.equals("#EXT-X-INDEPENDENT-SEGMENTS")) {
                independentSegments = true;
            }
        }

        List<HlsMasterPlaylist.Variant> variants = new ArrayList<>();
        for (int i = 0; i < variantAttributes.size(); i++) {
            Map<String, String> a = variantAttributes.get(i);
            String codecs = a.get("CODECS");
            int width = Format.NO_VALUE;
            int height = Format.NO_VALUE;
            String resolution = a.get("RESOLUTION");
            if (resolution != null) {
                String[] wh = resolution.split("x");
                if (wh.length == 2) {
                    width = parseInt(wh[0], Format.NO_VALUE);
                    height = parseInt(wh[1], Format.NO_VALUE);
                    if (width <= 0 || height <= 0) {
                        width = Format.NO_VALUE;
                        height = Format.NO_VALUE;
                    }
                }
            }
            float frameRate = parseFloat(a.get("FRAME-RATE"), Format.NO_VALUE);
            // A missing or malformed BANDWIDTH gives Format.NO_VALUE here. ExoPlayer treats
            // BANDWIDTH as required and throws ParserException when it cannot be matched.
            int bitrate = parseInt(a.get("BANDWIDTH"), Format.NO_VALUE);
            int averageBitrate = parseInt(a.get("AVERAGE-BANDWIDTH"), Format.NO_VALUE);
            String videoCodecs = getCodecsOfType(codecs, C.TRACK_TYPE_VIDEO);
            String sampleMimeType = getMediaMimeType(videoCodecs);
            Format format = Format.createVideoContainerFormat(Integer.toString(i), null,
                    MIME_TYPE_HLS, sampleMimeType, codecs, null, bitrate, width, height, frameRate,
                    null, 0, 0);
            String captions = a.get("CLOSED-CAPTIONS");
            variants.add(new HlsMasterPlaylist.Variant(resolve(baseUri, variantUrls.get(i)), format,
                    averageBitrate, a.get("VIDEO"), a.get("AUDIO"), a.get("SUBTITLES"),
                    "NONE".equals(captions) ? null : captions));
        }

        List<HlsMasterPlaylist.Rendition> videos = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> audios = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> subtitles = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> closedCaptions = new ArrayList<>();
        for (int i = 0; i < mediaAttributes.size(); i++) {
            Map<String, String> a = mediaAttributes.get(i);
            String type = a.get("TYPE");
            String groupId = a.containsKey("GROUP-ID") ? a.get("GROUP-ID") : "";
            String name = a.containsKey("NAME") ? a.get("NAME") : "";
            String language = a.get("LANGUAGE");
            String id = groupId + ":" + name;
            String uriString = a.get("URI");
            Uri url = uriString == null ? null : resolve(baseUri, uriString);
            int selectionFlags = parseSelectionFlags(a);
            int roleFlags = parseRoleFlags(a);
            if ("VIDEO".equals(type)) {
                HlsMasterPlaylist.Variant variant = findVariant(variants, "VIDEO", groupId);
                String codecs = null;
                int width = Format.NO_VALUE;
                int height = Format.NO_VALUE;
                float frameRate = Format.NO_VALUE;
                if (variant != null) {
                    codecs = getCodecsOfType(variant.format.codecs, C.TRACK_TYPE_VIDEO);
                    width = variant.format.width;
                    height = variant.format.height;
                    frameRate = variant.format.frameRate;
                }
                Format format = Format.createVideoContainerFormat(id, name, MIME_TYPE_HLS,
                        getMediaMimeType(codecs), codecs, null, Format.NO_VALUE, width, height,
                        frameRate, null, selectionFlags, roleFlags);
                videos.add(new HlsMasterPlaylist.Rendition(url, format, groupId, name));
            } else if ("AUDIO".equals(type)) {
                HlsMasterPlaylist.Variant variant = findVariant(variants, "AUDIO", groupId);
                String codecs = variant == null ? null
                        : getCodecsOfType(variant.format.codecs, C.TRACK_TYPE_AUDIO);
                int channelCount = Format.NO_VALUE;
                String channels = a.get("CHANNELS");
                if (channels != null) {
                    channelCount = parseInt(channels.split("/")[0], Format.NO_VALUE);
                }
                Format format = Format.createAudioContainerFormat(id, name, MIME_TYPE_HLS,
                        getMediaMimeType(codecs), codecs, null, Format.NO_VALUE, channelCount,
                        Format.NO_VALUE, null, selectionFlags, roleFlags, language);
                audios.add(new HlsMasterPlaylist.Rendition(url, format, groupId, name));
            } else if ("SUBTITLES".equals(type)) {
                Format format = Format.createTextContainerFormat(id, name, MIME_TYPE_HLS,
                        "text/vtt", null, Format.NO_VALUE, selectionFlags, roleFlags, language);
                subtitles.add(new HlsMasterPlaylist.Rendition(url, format, groupId, name));
            } else if ("CLOSED-CAPTIONS".equals(type)) {
                String instreamId = a.get("INSTREAM-ID");
                String mimeType;
                int accessibilityChannel;
                if (instreamId != null && instreamId.startsWith("CC")) {
                    mimeType = "application/cea-608";
                    accessibilityChannel = parseInt(instreamId.substring(2), Format.NO_VALUE);
                } else {
                    mimeType = "application/cea-708";
                    accessibilityChannel = instreamId != null && instreamId.startsWith("SERVICE")
                            ? parseInt(instreamId.substring(7), Format.NO_VALUE) : Format.NO_VALUE;
                }
                Format format = Format.createTextContainerFormat(id, name, null, mimeType, null,
                        Format.NO_VALUE, selectionFlags, roleFlags, language, accessibilityChannel);
                closedCaptions.add(new HlsMasterPlaylist.Rendition(null, format, groupId, name));
            }
        }
        if (videos.isEmpty()) {
            for (HlsMasterPlaylist.Variant variant : variants) {
                videos.add(new HlsMasterPlaylist.Rendition(variant.url, variant.format,
                        variant.videoGroupId != null ? variant.videoGroupId : "",
                        variant.format.id));
            }
        }
        DrmInitData sessionKeyDrmInitData = sessionKeys.isEmpty() ? null
                : new DrmInitData(sessionKeys.toArray(new DrmInitData.SchemeData[0]));
        return new HlsMasterPlaylist(baseUri, tags, variants, videos, audios, subtitles,
                closedCaptions, sessionKeyDrmInitData, independentSegments);
    }

    @Nullable
    private static HlsMasterPlaylist.Variant findVariant(List<HlsMasterPlaylist.Variant> variants,
            String type, String groupId) {
        for (HlsMasterPlaylist.Variant variant : variants) {
            String id = "AUDIO".equals(type) ? variant.audioGroupId : variant.videoGroupId;
            if (groupId.equals(id)) {
                return variant;
            }
        }
        return null;
    }

    private static int parseSelectionFlags(Map<String, String> a) {
        int flags = 0;
        if ("YES".equals(a.get("DEFAULT"))) {
            flags |= C.SELECTION_FLAG_DEFAULT;
        }
        if ("YES".equals(a.get("FORCED"))) {
            flags |= C.SELECTION_FLAG_FORCED;
        }
        if ("YES".equals(a.get("AUTOSELECT"))) {
            flags |= C.SELECTION_FLAG_AUTOSELECT;
        }
        return flags;
    }

    private static int parseRoleFlags(Map<String, String> a) {
        String characteristics = a.get("CHARACTERISTICS");
        int flags = 0;
        if (characteristics != null) {
            if (characteristics.contains("public.accessibility.describes-video")) {
                flags |= C.ROLE_FLAG_DESCRIBES_VIDEO;
            }
            if (characteristics.contains("public.accessibility.transcribes-spoken-dialog")) {
                flags |= C.ROLE_FLAG_TRANSCRIBES_DIALOG;
            }
            if (characteristics.contains("public.easy-to-read")) {
                flags |= C.ROLE_FLAG_EASY_TO_READ;
            }
        }
        return flags;
    }

    // Media playlists.

    private static HlsMediaPlaylist parseMediaPlaylist(List<String> lines, String baseUri)
            throws ParserException {
        List<String> tags = new ArrayList<>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        List<HlsMediaPlaylist.DateRange> dateRanges = new ArrayList<>();
        int playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_UNKNOWN;
        long startOffsetUs = C.TIME_UNSET;
        long mediaSequence = 0;
        int version = 1;
        long targetDurationUs = C.TIME_UNSET;
        boolean independentSegments = false;
        boolean hasEndTag = false;
        boolean hasDiscontinuitySequence = false;
        int discontinuitySequence = 0;
        int relativeDiscontinuitySequence = 0;
        long playlistStartTimeUs = 0;
        boolean hasProgramDateTime = false;
        long nextProgramDateTimeUs = C.TIME_UNSET;
        DrmInitData protectionSchemes = null;

        // State carried onto the next segment.
        long segmentDurationUs = 0;
        String segmentTitle = "";
        boolean hasGapTag = false;
        long byterangeLength = C.LENGTH_UNSET;
        long byterangeOffset = 0;
        long nextByterangeOffset = 0;
        long relativeStartTimeUs = 0;
        String keyUri = null;
        String keyIv = null;
        DrmInitData keyDrmInitData = null;
        HlsMediaPlaylist.Segment initializationSegment = null;

        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("#EXT")) {
                tags.add(line);
            }
            if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                String type = value(line);
                if ("VOD".equals(type)) {
                    playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_VOD;
                } else if ("EVENT".equals(type)) {
                    playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_EVENT;
                }
            } else if (line.startsWith("#EXT-X-START:")) {
                Map<String, String> a = parseAttributes(line);
                float offset = parseFloat(a.get("TIME-OFFSET"), Float.NaN);
                if (!Float.isNaN(offset)) {
                    startOffsetUs = (long) (offset * C.MICROS_PER_SECOND);
                }
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> a = parseAttributes(line);
                long length = C.LENGTH_UNSET;
                long offset = 0;
                String range = a.get("BYTERANGE");
                if (range != null) {
                    String[] parts = range.split("@");
                    length = parseLong(parts[0], C.LENGTH_UNSET);
                    if (parts.length > 1) {
                        offset = parseLong(parts[1], 0);
                    }
                }
                initializationSegment = new HlsMediaPlaylist.Segment(
                        resolve(baseUri, a.get("URI")).toString(), null, 0, "",
                        relativeDiscontinuitySequence, relativeStartTimeUs, C.TIME_UNSET, keyUri,
                        keyIv, keyDrmInitData, offset, length, false);
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                // A missing or malformed value gives 0 here. ExoPlayer throws ParserException when
                // the integer after the colon cannot be matched.
                targetDurationUs = parseLong(value(line), 0) * C.MICROS_PER_SECOND;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = parseLong(value(line), 0);
            } else if (line.startsWith("#EXT-X-VERSION:")) {
                version = parseInt(value(line), 1);
            } else if (line.startsWith("#EXTINF:")) {
                String v = value(line);
                int comma = v.indexOf(',');
                // A malformed or missing duration silently becomes 0 here. ExoPlayer throws
                // ParserException when EXTINF has no parsable number before the comma.
                segmentDurationUs = (long) (parseDouble(comma < 0 ? v : v.substring(0, comma), 0)
                        * C.MICROS_PER_SECOND);
                segmentTitle = comma < 0 ? "" : v.substring(comma + 1);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> a = parseAttributes(line);
                String method = a.get("METHOD");
                String keyFormat = a.containsKey("KEYFORMAT") ? a.get("KEYFORMAT") : KEYFORMAT_IDENTITY;
                keyUri = null;
                keyIv = null;
                if (method == null || "NONE".equals(method)) {
                    keyDrmInitData = null;
                } else if ("AES-128".equals(method)) {
                    keyDrmInitData = null;
                    keyUri = a.get("URI") == null ? null : resolve(baseUri, a.get("URI")).toString();
                    keyIv = a.get("IV");
                } else if (!KEYFORMAT_IDENTITY.equals(keyFormat)) {
                    DrmInitData.SchemeData schemeData = parseSchemeData(a);
                    if (schemeData != null) {
                        keyDrmInitData = new DrmInitData(schemeTypeOf(method), schemeData);
                        if (protectionSchemes == null) {
                            protectionSchemes = keyDrmInitData;
                        }
                    }
                }
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] parts = value(line).split("@");
                byterangeLength = parseLong(parts[0], C.LENGTH_UNSET);
                if (parts.length > 1) {
                    byterangeOffset = parseLong(parts[1], 0);
                } else {
                    byterangeOffset = nextByterangeOffset;
                }
            } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                hasDiscontinuitySequence = true;
                discontinuitySequence = parseInt(value(line), 0);
            } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                relativeDiscontinuitySequence++;
            } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
                long dateTimeUs = parseDateTimeUs(value(line));
                if (!hasProgramDateTime) {
                    playlistStartTimeUs = dateTimeUs - relativeStartTimeUs;
                    hasProgramDateTime = true;
                }
                nextProgramDateTimeUs = dateTimeUs;
            } else if (line.startsWith("#EXT-X-DATERANGE:")) {
                dateRanges.add(parseDateRange(parseAttributes(line)));
            } else if (line.equals("#EXT-X-GAP")) {
                hasGapTag = true;
            } else if (line.equals("#EXT-X-INDEPENDENT-SEGMENTS")) {
                independentSegments = true;
            } else if (line.equals("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            } else if (!line.startsWith("#")) {
                long programDateTimeUs = nextProgramDateTimeUs;
                if (programDateTimeUs == C.TIME_UNSET && hasProgramDateTime) {
                    programDateTimeUs = playlistStartTimeUs + relativeStartTimeUs;
                }
                String iv = keyIv;
                if (keyUri != null && iv == null) {
                    iv = Long.toHexString(mediaSequence + segments.size());
                }
                segments.add(new HlsMediaPlaylist.Segment(resolve(baseUri, line).toString(),
                        initializationSegment, segmentDurationUs, segmentTitle,
                        relativeDiscontinuitySequence, relativeStartTimeUs, programDateTimeUs, keyUri,
                        iv, keyDrmInitData, byterangeOffset, byterangeLength, hasGapTag));
                relativeStartTimeUs += segmentDurationUs;
                if (byterangeLength != C.LENGTH_UNSET) {
                    nextByterangeOffset = byterangeOffset + byterangeLength;
                }
                segmentDurationUs = 0;
                segmentTitle = "";
                hasGapTag = false;
                byterangeLength = C.LENGTH_UNSET;
                byterangeOffset = 0;
                nextProgramDateTimeUs = C.TIME_UNSET;
            }
        }
        if (playlistType == HlsMediaPlaylist.PLAYLIST_TYPE_VOD) {
            hasEndTag = true;
        }
        return new HlsMediaPlaylist(playlistType, baseUri, tags, startOffsetUs, playlistStartTimeUs,
                hasDiscontinuitySequence, discontinuitySequence, mediaSequence, version,
                targetDurationUs, independentSegments, hasEndTag, hasProgramDateTime,
                protectionSchemes, segments, dateRanges);
    }

    private static HlsMediaPlaylist.DateRange parseDateRange(Map<String, String> a)
            throws ParserException {
        String id = a.containsKey("ID") ? a.get("ID") : "";
        String startDate = a.get("START-DATE");
        long startTimeUs = startDate == null ? C.TIME_UNSET : parseDateTimeUs(startDate);
        Float durationSec = parseNullableFloat(a.get("DURATION"));
        Float plannedDuration = parseNullableFloat(a.get("PLANNED-DURATION"));
        Long endTimeUs = null;
        String endDate = a.get("END-DATE");
        if (endDate != null) {
            endTimeUs = parseDateTimeUs(endDate);
        } else if (durationSec != null && startTimeUs != C.TIME_UNSET) {
            endTimeUs = startTimeUs + (long) (durationSec * C.MICROS_PER_SECOND);
        }
        Map<String, String> clientAttributes = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : a.entrySet()) {
            if (entry.getKey().startsWith("X-")) {
                clientAttributes.put(entry.getKey(), entry.getValue());
            }
        }
        return new HlsMediaPlaylist.DateRange(id, a.get("CLASS"), startTimeUs, endTimeUs,
                durationSec, plannedDuration, a.get("CUE"), a.get("SCTE35-CMD"),
                a.get("SCTE35-OUT"), a.get("SCTE35-IN"), "YES".equals(a.get("END-ON-NEXT")),
                clientAttributes);
    }

    // Keys.

    @Nullable
    private static DrmInitData.SchemeData parseSchemeData(Map<String, String> a) {
        String keyFormat = a.containsKey("KEYFORMAT") ? a.get("KEYFORMAT") : KEYFORMAT_IDENTITY;
        String uri = a.get("URI");
        if (uri == null) {
            return null;
        }
        byte[] data = decodeDataUri(uri);
        if (KEYFORMAT_WIDEVINE_PSSH.equals(keyFormat)) {
            return new DrmInitData.SchemeData(WIDEVINE_UUID, "video/mp4", data);
        } else if (KEYFORMAT_PLAYREADY.equals(keyFormat)
                && "1".equals(a.containsKey("KEYFORMATVERSIONS") ? a.get("KEYFORMATVERSIONS") : "1")) {
            return new DrmInitData.SchemeData(PLAYREADY_UUID, "video/mp4",
                    data == null ? null : buildPsshAtom(PLAYREADY_UUID, data));
        }
        return null;
    }

    @Nullable
    private static byte[] decodeDataUri(String uri) {
        int comma = uri.indexOf(',');
        if (!uri.startsWith("data:") || comma < 0) {
            return null;
        }
        try {
            return Base64.decode(uri.substring(comma + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Wraps data into a version 0 'pssh' box for the given system. */
    public static byte[] buildPsshAtom(UUID systemId, byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(32 + data.length);
        buffer.putInt(32 + data.length);
        buffer.putInt(0x70737368); // 'pssh'
        buffer.putInt(0); // version 0, flags 0
        buffer.putLong(systemId.getMostSignificantBits());
        buffer.putLong(systemId.getLeastSignificantBits());
        buffer.putInt(data.length);
        buffer.put(data);
        return buffer.array();
    }

    private static String schemeTypeOf(String method) {
        return "SAMPLE-AES-CENC".equals(method) || "SAMPLE-AES-CTR".equals(method)
                ? C.CENC_TYPE_cenc : C.CENC_TYPE_cbcs;
    }

    // Attribute lists and values.

    /** Parses the attribute list after the colon of a tag line: NAME=VALUE pairs, quotes removed. */
    public static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new LinkedHashMap<>();
        int colon = line.indexOf(':');
        if (colon < 0) {
            return attributes;
        }
        int i = colon + 1;
        int length = line.length();
        while (i < length) {
            int equals = line.indexOf('=', i);
            if (equals < 0) {
                break;
            }
            String name = line.substring(i, equals).trim();
            int j = equals + 1;
            String value;
            if (j < length && line.charAt(j) == '"') {
                int close = line.indexOf('"', j + 1);
                if (close < 0) {
                    close = length;
                }
                value = line.substring(j + 1, close);
                j = close + 1;
                while (j < length && line.charAt(j) != ',') {
                    j++;
                }
            } else {
                int comma = line.indexOf(',', j);
                if (comma < 0) {
                    comma = length;
                }
                value = line.substring(j, comma).trim();
                j = comma;
            }
            if (!name.isEmpty()) {
                attributes.put(name, value);
            }
            i = j + 1;
        }
        return attributes;
    }

    /** Parses an ISO 8601 date and time (as in EXT-X-PROGRAM-DATE-TIME) to epoch microseconds. */
    public static long parseDateTimeUs(String value) throws ParserException {
        // This pattern accepts a space as well as T between date and time, and allows the minutes
        // of an offset to be left out. ExoPlayer's xs:dateTime parsing requires the T and requires
        // the offset minutes.
        Matcher m = DATE_TIME.matcher(value.trim());
        if (!m.matches()) {
            throw new ParserException("Invalid date/time format: " + value);
        }
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long us = calendar.getTimeInMillis() * 1000;
        String fraction = m.group(7);
        if (fraction != null) {
            // The fraction is padded or cut to six digits, so microseconds are kept, for example
            // ".5" gives 500000 us. ExoPlayer parses these dates to milliseconds and then scales
            // them, which drops anything below a millisecond.
            String micros = (fraction + "000000").substring(0, 6);
            us += Long.parseLong(micros);
        }
        if (m.group(9) != null) {
            int offsetMinutes = Integer.parseInt(m.group(10)) * 60
                    + (m.group(11) != null ? Integer.parseInt(m.group(11)) : 0);
            if ("+".equals(m.group(9))) {
                offsetMinutes = -offsetMinutes;
            }
            us += offsetMinutes * 60L * C.MICROS_PER_SECOND;
        }
        return us;
    }

    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    private static String stripBom(String line) {
        return line.startsWith("\uFEFF") ? line.substring(1) : line;
    }

    /** Resolves a URI reference against the playlist's base URI. */
    public static Uri resolve(String baseUri, String reference) {
        try {
            return Uri.parse(new URI(baseUri).resolve(new URI(reference)).toString());
        } catch (Exception e) {
            if (reference.contains("://")) {
                return Uri.parse(reference);
            }
            int slash = baseUri.lastIndexOf('/');
            return Uri.parse(reference.startsWith("/") || slash < 0 ? reference
                    : baseUri.substring(0, slash + 1) + reference);
        }
    }

    private static int parseInt(@Nullable String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(@Nullable String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static float parseFloat(@Nullable String value, float fallback) {
        try {
            return value == null ? fallback : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double parseDouble(@Nullable String value, double fallback) {
        try {
            return value == null ? fallback : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Nullable
    private static Float parseNullableFloat(@Nullable String value) {
        float parsed = parseFloat(value, Float.NaN);
        return Float.isNaN(parsed) ? null : parsed;
    }

    // Codecs.

    /** The codecs of the given track type out of a CODECS attribute, or null when none. */
    @Nullable
    public static String getCodecsOfType(@Nullable String codecs, int trackType) {
        if (codecs == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String codec : codecs.split(",")) {
            codec = codec.trim();
            if (!codec.isEmpty() && trackTypeOfCodec(codec) == trackType) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(codec);
            }
        }
        return builder.length() > 0 ? builder.toString() : null;
    }

    /** The sample mime type of the first codec in the list, or null when unknown. */
    @Nullable
    public static String getMediaMimeType(@Nullable String codecs) {
        if (codecs == null) {
            return null;
        }
        String codec = codecs.split(",")[0].trim().toLowerCase(Locale.US);
        if (codec.startsWith("avc1") || codec.startsWith("avc3")) {
            return "video/avc";
        } else if (codec.startsWith("hev1") || codec.startsWith("hvc1")) {
            return "video/hevc";
        } else if (codec.startsWith("dvh1") || codec.startsWith("dvhe") || codec.startsWith("dav1")) {
            return "video/dolby-vision";
        } else if (codec.startsWith("av01")) {
            return "video/av01";
        } else if (codec.startsWith("vp09") || codec.startsWith("vp9")) {
            return "video/x-vnd.on2.vp9";
        } else if (codec.startsWith("mp4a")) {
            if (codec.startsWith("mp4a.a5")) {
                return "audio/ac3";
            } else if (codec.startsWith("mp4a.a6")) {
                return "audio/eac3";
            }
            // Every other mp4a object type is mapped to AAC here. ExoPlayer maps each object type
            // separately, for example mp4a.6B to audio/mpeg.
            return "audio/mp4a-latm";
        } else if (codec.startsWith("ac-3") || codec.startsWith("dac3")) {
            return "audio/ac3";
        } else if (codec.startsWith("ec-3") || codec.startsWith("dec3")) {
            return "audio/eac3";
        } else if (codec.startsWith("ac-4")) {
            return "audio/ac4";
        } else if (codec.startsWith("opus")) {
            return "audio/opus";
        } else if (codec.startsWith("flac")) {
            return "audio/flac";
        } else if (codec.startsWith("wvtt")) {
            return "text/vtt";
        } else if (codec.startsWith("stpp")) {
            return "application/ttml+xml";
        }
        return null;
    }

    private static int trackTypeOfCodec(String codec) {
        String mimeType = getMediaMimeType(codec);
        if (mimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (mimeType.startsWith("video/")) {
            return C.TRACK_TYPE_VIDEO;
        } else if (mimeType.startsWith("audio/")) {
            return C.TRACK_TYPE_AUDIO;
        }
        return C.TRACK_TYPE_TEXT;
    }
}
