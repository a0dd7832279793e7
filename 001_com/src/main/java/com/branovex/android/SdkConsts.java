/*
 * Collects the SDK's shared constants: Bundle keys for player configuration intents, integer codes
 * for content types, media types, filters, seek, ad and codec modes, flag bits, MIME types and DRM
 * UUIDs, plus shared default configuration objects. The int and String constants are compile-time
 * constants, so code that reads them gets the value inlined and does not trigger initialization of
 * this class. The object defaults such as VIDEO_FILTER_AUTO, DEFAULT_BUFFER_CONFIGURATION and the
 * AudioAttributes instances are built once, in declaration order, when the class is first
 * initialized. The @IntDef annotations have SOURCE retention, so they restrict int arguments only
 * during lint and leave no check at runtime. Only assertValidContentType and the string helpers
 * examine raw ints at runtime, falling back to an exception, a generated label or null for values
 * outside their cases.
 */
package com.branovex.android;

import android.annotation.SuppressLint;
import android.graphics.Point;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.branovex.android.adverts.AdSchedule;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.AudioAttributes;
import com.branovex.android.player.BufferConfiguration;
import com.branovex.android.player.LiveConfiguration;
import com.branovex.android.player.TrickplayConfiguration;
import com.branovex.android.player.VideoFilterConfiguration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

/**
 * Holds only static members; the private constructor stops any instance from being created.
 */
public class SdkConsts {
    /**
     * Content type codes run from -1 (unknown) to 6 with no gaps; assertValidContentType accepts
     * exactly this range and contentTypeToMimeType maps four of them.
     */
    public static final int CONTENT_TYPE_UNKNOWN = -1;
    public static final int CONTENT_TYPE_DASH = 0;
    public static final int CONTENT_TYPE_HLS = 1;
    public static final int CONTENT_TYPE_SMOOTHSTREAMING = 2;
    public static final int CONTENT_TYPE_MP4 = 3;
    public static final int CONTENT_TYPE_IPTV = 4;
    public static final int CONTENT_TYPE_HYBRID_AD = 5;
    public static final int CONTENT_TYPE_GSTREAMER = 6;

    /**
     * Keys for extras in the player configuration Bundle. Every value here repeats its constant's
     * name. An entry is found by the string value, not the Java name, so changing a value changes
     * which entry is written and read, and two keys sharing a value would overwrite each other.
     */
    public static final String INTENT_URL = "INTENT_URL";
    public static final String INTENT_TITLE = "INTENT_TITLE";
    public static final String INTENT_POSITION_TO_PLAY = "INTENT_POSITION_TO_PLAY";
    public static final String INTENT_START_PLAYING = "INTENT_START_PLAYING";
    public static final String INTENT_DRM_CONFIGURATION = "INTENT_DRM_CONFIGURATION";
    public static final String INTENT_AUDIO_TRACK_GROUP_IDX = "INTENT_AUDIO_TRACK_GROUP_IDX";
    public static final String INTENT_AUDIO_TRACK_IDX = "INTENT_AUDIO_TRACK_IDX";
    public static final String INTENT_VIDEO_TRACK_GROUP_IDX = "INTENT_VIDEO_TRACK_GROUP_IDX";
    public static final String INTENT_MERGE_VIDEO_TRACKS = "INTENT_MERGE_VIDEO_TRACKS";
    public static final String INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME = "INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME";
    public static final String INTENT_CLIP_PERIODS = "INTENT_CLIP_PERIODS";
    public static final String INTENT_FORCE_IN_STREAM_DRM_INIT_DATA = "INTENT_FORCE_IN_STREAM_DRM_INIT_DATA";
    public static final String INTENT_PRESERVE_PLAYER_VIEW_SURFACE = "INTENT_PRESERVE_PLAYER_VIEW_SURFACE";
    public static final String INTENT_PRESERVE_PLAYER_RESOURCES = "INTENT_PRESERVE_PLAYER_RESOURCES";
    public static final String INTENT_PUSH_BLACK_SCREEN_ON_DISPOSE = "INTENT_PUSH_BLACK_SCREEN_ON_DISPOSE";
    public static final String INTENT_USE_STANDALONE_MEDIA_CLOCK = "INTENT_USE_STANDALONE_MEDIA_CLOCK";
    public static final String INTENT_PREFER_LATENCY_OVER_BUFFER_SAFETY = "INTENT_PREFER_LATENCY_OVER_BUFFER_SAFETY";

    public static final String INTENT_SUBTITLE_TRACK_GROUP_IDX = "INTENT_SUBTITLE_TRACK_GROUP_IDX";
    public static final String INTENT_SUBTITLE_TRACK_IDX = "INTENT_SUBTITLE_TRACK_IDX";

    public static final String INTENT_AUDIO_VOLUME = "INTENT_AUDIO_VOLUME";
    public static final String INTENT_CONTENT_TYPE = "INTENT_CONTENT_TYPE";
    public static final String INTENT_ABR_CONFIGURATION = "INTENT_ABR_CONFIGURATION";

    /**
     * Deprecated keys stay public, so code that uses them still compiles, with a deprecation
     * warning.
     */
    @Deprecated public static final String INTENT_QUERY_PARAMS_BUNDLE = "INTENT_QUERY_PARAMS_BUNDLE";
    @Deprecated public static final String INTENT_HEADER_PARAMS_BUNDLE = "INTENT_HEADER_PARAMS_BUNDLE";

    @Deprecated public static final String INTENT_SUBTITLE_URL = "INTENT_SUBTITLE_URL";
    @Deprecated public static final String INTENT_SUBTITLE_MIME_TYPE = "INTENT_SUBTITLE_MIME_TYPE";
    @Deprecated public static final String INTENT_SUBTITLE_LANGUAGE = "INTENT_SUBTITLE_LANGUAGE";
    @Deprecated public static final String INTENT_SUBTITLE_NAME = "INTENT_SUBTITLE_NAME";
    @Deprecated public static final String INTENT_SUBTITLE_BUNDLE_ARRAYLIST = "INTENT_SUBTITLE_BUNDLE_ARRAYLIST";
    /**
     * The two sub-sample type values are separate bits (1 and 2), and SubtitleSubSampleType is a
     * flag IntDef, so lint also accepts their OR, 3.
     */
    public static final String INTENT_SUBTITLE_SUB_SAMPLE_TYPE = "INTENT_SUBTITLE_SUB_SAMPLE_TYPE";
    public static final int SUBTITLE_SUB_SAMPLE_TYPE_ABSOLUTE = 1;
    public static final int SUBTITLE_SUB_SAMPLE_TYPE_RELATIVE = 2;

    public static final String INTENT_SECONDARY_DISPLAY = "INTENT_SECONDARY_DISPLAY";
    public static final String INTENT_HD_CONTENT_FILTER = "INTENT_HD_CONTENT_FILTER";
    public static final String INTENT_VIDEO_CODEC_FILTER = "INTENT_VIDEO_CODEC_FILTER";
    public static final String INTENT_AUDIO_CODEC_FILTER = "INTENT_AUDIO_CODEC_FILTER";
    public static final String INTENT_VIDEO_SIZE_FILTER = "INTENT_VIDEO_SIZE_FILTER";
    public static final String INTENT_VIDEO_FILTER = "INTENT_VIDEO_FILTER";
    public static final String INTENT_ENABLE_LOOPING = "INTENT_ENABLE_LOOPING";

    public static final String INTENT_DOWNLOAD_ID = "INTENT_DOWNLOAD_ID";
    public static final String INTENT_DOWNLOAD_FOLDER = "INTENT_DOWNLOAD_FOLDER";
    public static final String INTENT_ANALYTICS_DATA = "INTENT_ANALYTICS_DATA";
    public static final String INTENT_AUDIO_ATTRIBUTES = "INTENT_AUDIO_ATTRIBUTES";
    public static final String INTENT_AD_SCHEDULE = "INTENT_AD_SCHEDULE";
    public static final String INTENT_ANALYTICS_SESSION_TYPE = "INTENT_ANALYTICS_SESSION_TYPE";
    public static final String INTENT_VIISIGHTS_DATA = "INTENT_VIISIGHTS_DATA";
    public static final String INTENT_ADVERTS_DATA = "INTENT_ADVERTS_DATA";
    public static final String INTENT_PREFERRED_AUDIO_LANGUAGE = "INTENT_PREFERRED_AUDIO_LANGUAGE";
    public static final String INTENT_PREFERRED_TEXT_LANGUAGE = "INTENT_PREFERRED_TEXT_LANGUAGE";
    public static final String INTENT_BUFFER_CONFIGURATION = "INTENT_BUFFER_CONFIGURATION";
    public static final String INTENT_TUNNELING_ENABLED = "INTENT_TUNNELING_ENABLED";
    public static final String INTENT_TUNNELING_WITHOUT_AUDIO_ENABLED = "INTENT_TUNNELING_WITHOUT_AUDIO_ENABLED";
    public static final String INTENT_USER_ID = "INTENT_USER_ID";

    public static final String INTENT_LIVE_CONFIGURATION = "INTENT_LIVE_CONFIGURATION";

    public static final String INTENT_NETWORK_CONFIGURATION = "INTENT_NETWORK_CONFIGURATION";
    public static final String INTENT_TRICKPLAY_CONFIGURATION = "INTENT_TRICKPLAY_CONFIGURATION";
    public static final String INTENT_TRICKPLAY_ENABLED = "INTENT_TRICKPLAY_ENABLED";
    public static final String INTENT_ENABLE_DASH_EVENT_CALLBACK = "INTENT_ENABLE_DASH_EVENT_CALLBACK";

    public static final String INTENT_SIDELOADED_TRACKS_ARRAYLIST = "INTENT_SIDELOADED_TRACKS_ARRAYLIST";

    public static final String INTENT_CONTENT_PARAMETERS = "INTENT_CONTENT_PARAMETERS";
    public static final String INTENT_CONTENT_QUERY_PARAMETERS = "INTENT_CONTENT_QUERY_PARAMETERS";
    public static final String INTENT_SEGMENT_PARAMETERS = "INTENT_SEGMENT_PARAMETERS";
    public static final String INTENT_SEGMENT_QUERY_PARAMETERS = "INTENT_SEGMENT_QUERY_PARAMETERS";

    /**
     * Intent extra - a long representing clip start position in milliseconds.
     */
    public final static String INTENT_CLIPPING_START = "INTENT_CLIPPING_START";
    /**
     * Unlike its neighbours this key is a dotted string rather than its own name, so any code
     * reading the extra must use this exact string.
     */
    public final static String INTENT_THUMBNAILS_DATA = "com.branovex.thumbnail.data";
    /**
     * Intent extra - a long representing clip end position in milliseconds.
     */
    public final static String INTENT_CLIPPING_END = "INTENT_CLIPPING_END";

    public static final String INTENT_PAUSE_ON_HDMI_DISCONNECTED = "INTENT_PAUSE_ON_HDMI_DISCONNECTED";

    public static final String INTENT_ENABLE_AD_SPEED_UP = "INTENT_ENABLE_AD_SPEED_UP";
    public static final String INTENT_RESTORE_SPEED  = "INTENT_RESTORE_SPEED";
    public static final String INTENT_USE_ETH0  = "INTENT_USE_ETH0";

    public static final String INTENT_VIDEO_DECODER_FALLBACK = "INTENT_VIDEO_DECODER_FALLBACK";
    public static final String INTENT_AUDIO_DECODER_FALLBACK = "INTENT_AUDIO_DECODER_FALLBACK";
    public static final String INTENT_UNSECURE_DECODER_FALLBACK = "INTENT_UNSECURE_DECODER_FALLBACK";

    public static final String INTENT_ALLOW_HLS_CHUNKLESS_PREPARATION = "INTENT_ALLOW_HLS_CHUNKLESS_PREPARATION";

    // Private constructor to avoid accidental instantiation
    private SdkConsts() {

    }

    /**
     * Lint-only constraint on content type parameters; SOURCE retention drops it from the class
     * file, so nothing stops other ints at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CONTENT_TYPE_UNKNOWN, CONTENT_TYPE_DASH, CONTENT_TYPE_HLS, CONTENT_TYPE_SMOOTHSTREAMING, CONTENT_TYPE_MP4, CONTENT_TYPE_IPTV, CONTENT_TYPE_GSTREAMER})
    public @interface ContentType {
    }

    /**
     * Asserts that the given content type is valid and throws an exception if it is not
     *
     * @param type the content type to check
     */
    public static void assertValidContentType(@SdkConsts.ContentType int type) {
        // Accepts every value from -1 through 6 and returns normally; anything else, for example 7
        // or -2, reaches the default branch and throws IllegalArgumentException.
        switch (type) {
            case CONTENT_TYPE_UNKNOWN:
            case CONTENT_TYPE_DASH:
            case CONTENT_TYPE_SMOOTHSTREAMING:
            case CONTENT_TYPE_MP4:
            case CONTENT_TYPE_HLS:
            case CONTENT_TYPE_IPTV:
            case CONTENT_TYPE_HYBRID_AD:
            case CONTENT_TYPE_GSTREAMER:
                break;

            default:
                throw new IllegalArgumentException("Unknown content type: '" + type + "'. Please use one of " +
                        "SdkConsts.CONTENT_TYPE_UNKNOWN, SdkConsts.CONTENT_TYPE_DASH, SdkConsts.CONTENT_TYPE_HLS, " +
                        "SdkConsts.CONTENT_TYPE_SMOOTHSTREAMING, or SdkConsts.CONTENT_TYPE_MP4");
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DataType {
    }

    /**
     * flag = true lets lint accept OR-combined reasons, such as FILTER_REASON_BITRATE |
     * FILTER_REASON_WIDTH, not just single constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {FILTER_REASON_BLACKLISTED, FILTER_REASON_EXCEED_MAX_PIXELS, FILTER_REASON_HD_NOT_PERMITTED, FILTER_REASON_NO_CODEC,
            FILTER_REASON_FRAMERATE, FILTER_REASON_BITRATE, FILTER_REASON_WIDTH, FILTER_REASON_HEIGHT, FILTER_REASON_PIXELS, FILTER_REASON_CUSTOM})
    public @interface FilterReason {
    }

    /**
     * Restricts video codec filter parameters to NONE (0) or CAPS (1).
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({VIDEO_CODEC_FILTER_NONE, VIDEO_CODEC_FILTER_CAPS})
    public @interface VideoCodecFilter {
    }

    /**
     * Restricts audio codec filter parameters to NONE (0) or CAPS (1).
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({AUDIO_CODEC_FILTER_NONE, AUDIO_CODEC_FILTER_CAPS})
    public @interface AudioCodecFilter {
    }

    /**
     * No value list, so AD_EMBEDDED and AD_SEPARATE are not enforced by lint.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {
    }

    /**
     * Restricts ad position parameters to 0, 1 or 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({AD_POSITION_PREROLL, AD_POSITION_MIDROLL, AD_POSITION_POSTROLL})
    public @interface AdPosition {
    }

    /**
     * Restricts seek mode parameters to the four SEEK_ values 0 to 3.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SEEK_EXACT, SEEK_PREVIOUS_SYNC, SEEK_NEXT_SYNC, SEEK_CLOSEST_SYNC})
    public @interface SeekMode {
    }

    /**
     * Restricts codec buffer mode parameters to 0, 1 or 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CODEC_BUFFER_MODE_AUTO, CODEC_BUFFER_MODE_SYNC, CODEC_BUFFER_MODE_ASYNC})
    public @interface CodecBufferMode {
    }

    /**
     * Restricts analytics session type parameters to OPEN (0) or PLAY (1).
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ANALYTICS_SESSION_TYPE_PLAY, ANALYTICS_SESSION_TYPE_OPEN})
    public @interface AnalyticsSessionType {
    }



    // Used as INTENT_VIDEO_SIZE_FILTER intent's extra , it automatically waits for the surface size callback to determine the video filter
    public static final Point VIDEO_SIZE_FILTER_AUTO = new Point();
    /**
     * Built from a Builder with no setters called, so it carries whatever defaults the Builder
     * has; created once at class initialization and shared by every reader.
     */
    public static final VideoFilterConfiguration VIDEO_FILTER_AUTO = new VideoFilterConfiguration.Builder().get();

    // Used as INTENT_VIDEO_SIZE_FILTER intent's extra , it tells the player to not filter any resolution
    public static final Point VIDEO_SIZE_FILTER_NONE = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
    /**
     * Differs from VIDEO_FILTER_AUTO only by the explicit enableViewportFilter(false) call on the
     * Builder.
     */
    public static final VideoFilterConfiguration VIDEO_FILTER_NONE = new VideoFilterConfiguration.Builder()
            .enableViewportFilter(false)
            .get();

    /**
     * OPEN is 0, the default value of an unset int field, and PLAY is 1.
     */
    public static final int ANALYTICS_SESSION_TYPE_OPEN = 0;
    public static final int ANALYTICS_SESSION_TYPE_PLAY = 1;

    /**
     * Each secondary display value is a single distinct bit (1, 2, 4, 8), so they can be
     * OR-combined; for example ALLOW_UNPROTECTED_CONTENT | ALLOW_SECURE_DISPLAY gives 6. No IntDef
     * covers them.
     */
    public static final int SECONDARY_DISPLAY_NEVER = 1;
    public static final int SECONDARY_DISPLAY_ALLOW_UNPROTECTED_CONTENT = 1 << 1;
    public static final int SECONDARY_DISPLAY_ALLOW_SECURE_DISPLAY = 1 << 2;
    public static final int SECONDARY_DISPLAY_ALLOW_ALWAYS = 1 << 3;

    // Represents an unknown time or duration in microseconds.
    public static final long UNKNOWN_TIME_US = -1L;
    // Represents an unknown time or duration in milliseconds.
    public static final int UNKNOWN_TIME_MS = -1;
    // A special value for clip end, meaning to match shortest duration to the longest one
    public static final long MATCH_LONGEST_US = -2L;

    /**
     * Four distinct negative video quality codes: -1, -2, -1000 for lowest and -2000 for highest.
     */
    public static final int VIDEO_QUALITY_ADAPTIVE = -1;
    public static final int VIDEO_QUALITY_MANUAL = -2;
    public static final int VIDEO_QUALITY_HIGHEST = -2000;
    public static final int VIDEO_QUALITY_LOWEST = -1000;

    /**
     * The LivePlayback will attempt to detect currently used latency.
     */
    public static final int LIVE_EDGE_LATENCY_MS_UNINFORMED = -1;

    /**
     * A constant string identifying the SDK module if used to attribute free analytics data to customers
     */
    public static final String UNKNOWN_CUSTOMER_ID = "UNKNOWN";

    /**
     * A constant string identifying the player as branoVex player for usage attribution
     */
    public static final String PLAYER_TYPE = "BranoVex-SDK";

    /**
     * A constant string identifying the player as branoVex player for usage attribution
     */
    public static final String PLAYER_NAME = "BranovexPlayer";

    /**
     * Allows logger to keep logging to last line
     */
    public static final int LENGTH_UNBOUNDED = -1;

    //----------------- Mime types for subtitles --------------------

    public static final String MIME_TYPE_TTML = "application/ttml+xml";
    public static final String MIME_TYPE_VTT = "text/vtt";
    public static final String MIME_TYPE_MP4_VTT = "application/x-mp4-vtt";
    public static final String MIME_TYPE_SRT = "text/plain";
    public static final String MIME_TYPE_CEA608 = "application/cea-608";
    public static final String MIME_TYPE_DVBSUBS = "application/dvbsubs";
    public static final String MIME_TYPE_DVBTTX = "application/dvbttx";
    public static final String MIME_TYPE_JPEG = "image/jpeg";


    /**
     * HD permission flags use bits 1 to 5 (values 2 to 32) and leave bit 0 unused; combining clear
     * content with software DRM gives 2 | 16 = 18. No IntDef covers them.
     */
    public static final int ALLOW_HD_CLEAR_CONTENT = 1 << 1;
    public static final int ALLOW_HD_DRM_SECURE_MEDIA_PATH = 1 << 2;
    public static final int ALLOW_HD_DRM_ROOT_OF_TRUST = 1 << 3;
    public static final int ALLOW_HD_DRM_SOFTWARE = 1 << 4;
    public static final int ALLOW_HD_NEVER = 1 << 5;

    //---- Drm UUIDs

    public static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
    /**
     * Each UUID is built from its most and least significant 64-bit halves, so the pair of longs
     * alone defines the identifier, and UUID.equals compares both halves.
     */
    public static final UUID WISEPLAY_UUID = new UUID(4422091961135677928L, -5169044695670406100L);
    public static final UUID PLAYREADY_UUID = new UUID(-7348484286925749626L, -6083546864340672619L);
    public static final UUID COMMON_PSSH_UUID = new UUID(1186680826959645954L, -5988876978535335093L);


    //-------- Disable track selection of the recommended track by Exoplayer --------------
    public static final int DISABLED_TRACK = -1;
    /**
     * -2 keeps this value apart from DISABLED_TRACK (-1), so the two special track values can be
     * told apart by value.
     */
    public static final int PREFFERED_TRACK = -2;

    //-------- Fast bitrate switching values
    public static final int FAST_BITRATE_SWITCHING_AUTO     = 0;
    /**
     * AUTO is 0, the default value of an int field, so an unset int field reads as AUTO.
     */
    public static final int FAST_BITRATE_SWITCHING_ENABLED  = 1;
    public static final int FAST_BITRATE_SWITCHING_DISABLED = 2;

    //-------- Dummy surface flag allows to insert dummy surface if no actual surface is set in player
    public static final int  DUMMY_SURFACE_AUTO     = 0;
    /**
     * As with fast bitrate switching, AUTO is 0, so an unset int field means AUTO.
     */
    public static final int  DUMMY_SURFACE_ENABLED  = 1;
    public static final int  DUMMY_SURFACE_DISABLED = 2;

    //-------- Compat for TrackType ---------
    public static final int VIDEO       = 0;
    /**
     * Track type codes 0 to 4, matched by mediaTypeToString and listed in the MediaType IntDef.
     */
    public static final int AUDIO       = 1;
    public static final int TEXT        = 2;
    public static final int OTHER       = 3;
    public static final int THUMBNAIL   = 4;

    //--------- Seek modes compat ------------
    public static final int SEEK_EXACT = 0;
    /**
     * Seek mode codes 0 to 3, listed in the SeekMode IntDef.
     */
    public static final int SEEK_PREVIOUS_SYNC = 1;
    public static final int SEEK_NEXT_SYNC = 2;
    public static final int SEEK_CLOSEST_SYNC = 3;

    //--------- Ad positions -------
    public static final int AD_POSITION_PREROLL     = 0;
    /**
     * Ad position codes 0 to 2, listed in the AdPosition IntDef.
     */
    public static final int AD_POSITION_MIDROLL     = 1;
    public static final int AD_POSITION_POSTROLL    = 2;

    /**
     * These two values are not listed in any IntDef, since AdType has none.
     */
    public static final int AD_EMBEDDED = 0;
    public static final int AD_SEPARATE = 1;


    /**
     * 30000 ms is 30 seconds, a fixed default as opposed to LIVE_EDGE_LATENCY_MS_UNINFORMED (-1).
     */
    public static final int DEFAULT_LIVE_EDGE_LATENCY_MS = 30000;
    /**
     * Not final, so any code can assign a different BufferConfiguration here, and every later read
     * sees the new object.
     */
    public static BufferConfiguration DEFAULT_BUFFER_CONFIGURATION = new BufferConfiguration();
    /**
     * Single shared instance, created at class initialization and returned to every reader of this
     * field.
     */
    public static final LiveConfiguration DEFAULT_LIVE_CONFIGURATION = new LiveConfiguration();
    public static final NetworkConfiguration DEFAULT_PLAYER_NETWORK_CONFIGURATION = new NetworkConfiguration();
    /** The default network configuration of a playback state; the same instance as DEFAULT_PLAYER_NETWORK_CONFIGURATION. */
    public static final NetworkConfiguration DEFAULT_NETWORK_CONFIGURATION = DEFAULT_PLAYER_NETWORK_CONFIGURATION;
    /**
     * Shared default trickplay configuration; DEFAULT_TRICKPLAY_ENABLED is a separate boolean and
     * is false.
     */
    public static final TrickplayConfiguration DEFAULT_PLAYER_TRICKPLAY_CONFIGURATION = new TrickplayConfiguration();
    public static final boolean DEFAULT_TRICKPLAY_ENABLED = false;

    //------- Default audio configuration
    public static final AudioAttributes AUDIO_ATTRIBUTES_FOCUS_ENABLED = new AudioAttributes.Builder().get();
    //------- Default audio configuration without focus management
    @SuppressLint("WrongConstant")
    public static final AudioAttributes AUDIO_ATTRIBUTES_FOCUS_DISABLED = new AudioAttributes.Builder()
            .setUsage(-1)
            .setFlags(-1)
            .setContentType(-1)
            .get();
    /**
     * The same object as AUDIO_ATTRIBUTES_FOCUS_ENABLED, so a reference comparison between the two
     * is true. AUDIO_ATTRIBUTES_FOCUS_DISABLED instead sets usage, flags and content type to -1,
     * and its SuppressLint silences lint's check that those setters get one of their declared
     * constants.
     */
    public static final AudioAttributes DEFAULT_AUDIO_ATTRIBUTES = AUDIO_ATTRIBUTES_FOCUS_ENABLED;

    /**
     * Built with scheduleType(0) and nothing else, then shared by every reader.
     */
    public static final AdSchedule AD_SCHEDULE_MANUAL = new AdSchedule.Builder()
            .scheduleType(0)
            .get();

    /**
     * The default ad schedule is null, so code reading this value has to handle null.
     */
    public static final AdSchedule DEFAULT_AD_SCHEDULE = null;

    //------- DASH SCHEMA ID's
    public static final String SCHEME_ID_UTC_TIMING_ELEMENT_NTP = "urn:mpeg:dash:utc:ntp:2018";

    /**
     * 10100 and 10101 sit above the small codes 0 to 5 that selectionReasonToString also handles.
     */
    public final static int SELECTION_REASON_ABORT = 10100;
    public final static int SELECTION_REASON_FRAME_DROP_EXCEED = 10101;
    public final static int TRACK_TYPE_THUMBNAIL = 10100;

    /**
     * <p>This method converts selection reason to it's string representation</p>
     * @param reason the selection reason
     */
    @NonNull
    public static String selectionReasonToString(int reason) {
        // Codes 0 to 5 are matched as literals and the two SELECTION_REASON_ constants by name;
        // any other value falls out of the switch.
        switch (reason) {
            case 0: return "Unknown";
            case 1: return "Initial";
            case 2: return "Manual";
            case 3: return "Adaptive";
            case 4: return "Trickplay";
            case 5: return "Network";
            case SELECTION_REASON_ABORT: return "Abort";
            case SELECTION_REASON_FRAME_DROP_EXCEED: return "Framedrop";
        }

        // Unmatched codes still give a readable label; for example 7 returns "Unspecified[7]".
        return "Unspecified[" + reason + "]";
    }

    /**
     * <p>This method converts filter reason to it's string representation</p>
     * @param reason the filter reason flags
     */
    @NonNull
    public static String filterReasonToString(int reason) {
        // Starts from the raw number, then appends a tag for each known bit that is set. For 72 (8
        // | 64) the result is "Reason [72] [Exceed max viewport pixels] [Bitrate is not allowed]";
        // 0 gives just "Reason [0]".
        String reasonString = "Reason [" + reason + "]";
        // Tags follow the order of these checks, not bit order: EXCEED_MAX_PIXELS (8) is checked
        // before HD_NOT_PERMITTED (4), and BITRATE before FRAMERATE. Bits that no constant names,
        // such as 1, show only in the number.
        if ((reason & FILTER_REASON_BLACKLISTED) == FILTER_REASON_BLACKLISTED) {
            reasonString += " [Blacklisted]";
        }
        if ((reason & FILTER_REASON_EXCEED_MAX_PIXELS) == FILTER_REASON_EXCEED_MAX_PIXELS) {
            reasonString += " [Exceed max viewport pixels]";
        }
        if ((reason & FILTER_REASON_HD_NOT_PERMITTED) == FILTER_REASON_HD_NOT_PERMITTED) {
            reasonString += " [HD not permitted]";
        }
        if ((reason & FILTER_REASON_NO_CODEC) == FILTER_REASON_NO_CODEC) {
            reasonString += " [No codec]";
        }
        if ((reason & FILTER_REASON_BITRATE) == FILTER_REASON_BITRATE) {
            reasonString += " [Bitrate is not allowed]";
        }
        if ((reason & FILTER_REASON_FRAMERATE) == FILTER_REASON_FRAMERATE) {
            reasonString += " [Framerate is not allowed]";
        }
        if ((reason & FILTER_REASON_HEIGHT) == FILTER_REASON_HEIGHT) {
            reasonString += " [Height is not allowed]";
        }
        if ((reason & FILTER_REASON_WIDTH) == FILTER_REASON_WIDTH) {
            reasonString += " [Width is not allowed]";
        }
        if ((reason & FILTER_REASON_PIXELS) == FILTER_REASON_PIXELS) {
            reasonString += " [Pixels value is not allowed]";
        }
        if ((reason & FILTER_REASON_CUSTOM) == FILTER_REASON_CUSTOM) {
            reasonString += " [Custom filter rule]";
        }
        return reasonString;
    }

    /**
     * Declared after filterReasonToString but usable there because they are compile-time
     * constants. Each is one bit from 2 to 1024, with bit 0 unused, so any set of reasons fits in
     * one int.
     */
    public static final int FILTER_REASON_BLACKLISTED = 1 << 1;
    public static final int FILTER_REASON_HD_NOT_PERMITTED = 1 << 2;
    public static final int FILTER_REASON_EXCEED_MAX_PIXELS = 1 << 3;
    public static final int FILTER_REASON_NO_CODEC = 1 << 4;
    public static final int FILTER_REASON_FRAMERATE = 1 << 5;
    public static final int FILTER_REASON_BITRATE = 1 << 6;
    public static final int FILTER_REASON_WIDTH = 1 << 7;
    public static final int FILTER_REASON_HEIGHT = 1 << 8;
    public static final int FILTER_REASON_PIXELS = 1 << 9;
    public static final int FILTER_REASON_CUSTOM = 1 << 10;

    /**
     * NONE is 0 and CAPS is 1.
     */
    public static final int VIDEO_CODEC_FILTER_NONE = 0;
    public static final int VIDEO_CODEC_FILTER_CAPS = 1;

    /**
     * NONE is 0 and CAPS is 1, the same codes as the video filter.
     */
    public static final int AUDIO_CODEC_FILTER_NONE = 0;
    public static final int AUDIO_CODEC_FILTER_CAPS = 1;

    /**
     * Changes the way how packet data is submitted to video/audio decoder.
     */
    public static final int CODEC_BUFFER_MODE_SYNC = 0;
    /**
     * Here AUTO is 2 and SYNC is 0, so an unset int field means SYNC, unlike the fast bitrate
     * switching and dummy surface modes, where 0 means AUTO.
     */
    public static final int CODEC_BUFFER_MODE_ASYNC = 1;
    public static final int CODEC_BUFFER_MODE_AUTO = 2;

    /**
     * <p>This method tries to guess a MIME type from a content type.</p>
     * @param contentType one of {@link SdkConsts#CONTENT_TYPE_MP4}, {@link SdkConsts#CONTENT_TYPE_DASH},{@link SdkConsts#CONTENT_TYPE_HLS} or {@link SdkConsts#CONTENT_TYPE_SMOOTHSTREAMING}
     */
    public static String contentTypeToMimeType(int contentType) {
        // Only MP4, DASH, HLS and SmoothStreaming have a case; UNKNOWN, IPTV, HYBRID_AD, GSTREAMER
        // and any other value leave the switch.
        switch (contentType) {
            case CONTENT_TYPE_MP4:
                return "video/mp4";
            case CONTENT_TYPE_DASH:
                return "application/dash+xml";
            case CONTENT_TYPE_HLS:
                return "application/x-mpegURL";
            case CONTENT_TYPE_SMOOTHSTREAMING:
                return "application/vnd.ms-sstr+xml";
        }
        // The return value is not marked @NonNull, so callers must check for null, as with
        // CONTENT_TYPE_IPTV (4).
        return null;
    }

    @NonNull
    public static String mediaTypeToString(int mediaType) {
        // Known track types 0 to 4 get fixed names; anything else is labelled with its number, for
        // example 7 gives "Custom[7]".
        switch (mediaType) {
            case AUDIO: return "Audio";
            case TEXT: return "Text";
            case VIDEO: return "Video";
            case OTHER: return "Other";
            case THUMBNAIL: return "Thumbnail";
            default: return "Custom[" + mediaType + "]";
        }
    }

    /**
     * Restricts media type parameters to the track type codes 0 to 4.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({VIDEO, AUDIO, TEXT, OTHER, THUMBNAIL})
    public @interface MediaType {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface SelectionReason {}

    /**
     * Restricts dummy surface parameters to 0, 1 or 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DUMMY_SURFACE_ENABLED, DUMMY_SURFACE_DISABLED, DUMMY_SURFACE_AUTO})
    public @interface DummySurfaceMode {}

    /**
     * Restricts fast bitrate switching parameters to 0, 1 or 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FAST_BITRATE_SWITCHING_AUTO, FAST_BITRATE_SWITCHING_DISABLED, FAST_BITRATE_SWITCHING_ENABLED})
    public @interface FastBitrateSwitching {}

    /**
     * A flag IntDef, so lint accepts ABSOLUTE, RELATIVE or their OR.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {SUBTITLE_SUB_SAMPLE_TYPE_ABSOLUTE, SUBTITLE_SUB_SAMPLE_TYPE_RELATIVE})
    public @interface SubtitleSubSampleType {}

}
