package com.branovex.android.player;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.adverts.AdSchedule;
import com.branovex.android.cas.CasConfiguration;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.logutils.Log;
import com.branovex.utils.Validate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PlayerConfig contains the information to set up and configure playback.
 * <p>
 * At its core a PlayerConfig requires a single {@link #contentUrl} pointing to the media.
 * In addition, a {@link DrmConfiguration} can be provided if the content is encrypted.
 */
@SuppressWarnings("WeakerAccess")
public class PlayerConfig implements Parcelable {
    /**
     * Tag for every log line written by this class, including the warnings from the constructor
     * and guessFormat.
     */
    private static final String TAG = "PlayerConfig";
    /**
     * Public Bundle keys used by both save and fromBundle. Changing a value here changes which key
     * each side writes or reads, so both sides must keep using these constants.
     */
    public static final String INTENT_LIVE = "INTENT_LIVE";
    public final static String INTENT_THREESIXTY = "INTENT_THREESIXTY";
    public static final String INTENT_METADATA = "INTENT_METADATA";
    public static final String INTENT_PREFERRED_CODEC_INFOS = "INTENT_PREFERRED_CODEC_INFOS";


    /**
     * The Builder uses this value as the starting group index for the video, audio and subtitle
     * track groups alike, not only for video.
     */
    static final int DEFAULT_VIDEO_TRACK_GROUP_INDEX = -2;
    /**
     * The starting analytics session type for every Builder; fromBundle keeps it when
     * INTENT_ANALYTICS_SESSION_TYPE is absent.
     */
    static final int DEFAULT_ANALYTICS_TYPE = 0;


    /**
     * guessFormat applies this after lowercasing the last path segment, so it only has to match
     * lowercase text. For example "manifest(format=mpd-time-csf)" matches, and so does
     * "video.ism/manifest(format=m3u8-aapl)" when no path split happened. A bare "manifest" has no
     * "(format=...)" part and never reaches this pattern.
     */
    private static final Pattern AZURE_URL_PATTERN = Pattern.compile(".*manifest\\(format=([a-zA-z0-9-]+)\\)");

    /**
     * Like the other INTENT_ keys, these are read back by fromBundle with typeCheck, so the stored
     * value must be a String or null.
     */
    public static final String INTENT_CONFIGURATION_ID = "INTENT_CONFIGURATION_ID";
    public static final String INTENT_CONFIGURATION_URL = "INTENT_CONFIGURATION_URL";
    /**
     * At what position should the playback start.
     */
    public final long positionUs;
    /**
     * At what position is the clipping started. May be TIME_UNSET if unset.
     */
    public final long clippingStartUs;
    /**
     * At what position is the clipping ended. May be TIME_UNSET if unset.
     */
    public final long clippingEndUs;
    /**
     * Index of the subtitles track group.
     */
    public final int subtitlesTrackGroupIndex;
    /**
     * Index of the subtitles track.
     */
    public final int subtitlesTrackIndex;
    /**
     * Index of the audio track group.
     */
    public final int audioTrackGroupIndex;
    /**
     * Index of the audio track.
     */
    public final int audioTrackIndex;
    /**
     * The volume used in the player. The default value is 1, meaning audio at 100%.
     */
    public final float volume;
    /**
     * Whether playback should be paused when HDMI connectivity change occurs.
     */
    public final boolean pauseOnHdmiDisconnected;
    /**
     * Index of the video track group.
     */
    public final int videoTrackGroupIndex;

    /**
     * Configuration of the Adaptive Bitrate Switching algorithm.
     */
    @Nullable
    public final AbrConfiguration abrConfiguration;

    /**
     * Manual buffer configuration.
     */
    @Nullable
    public final BufferConfiguration bufferConfiguration;

    /**
     * Live configuration.
     */
    @Nullable
    public final LiveConfiguration liveConfiguration;

    /**
     * Network connectivity configuration
     */
    @NonNull
    public final NetworkConfiguration networkConfiguration;

    /**
     * Trickplay configuration.
     */
    @NonNull
    public final TrickplayConfiguration trickplayConfiguration;
    /**
     * Enables Trickplay.
     */
    public final boolean enableTrickplayMode;
    /**
     * Enables Dash EventMessageBox objects callback
     */
    public final boolean enableDashEventCallback;

    /**
     * Video filter configuration.
     */
    @NonNull
    public final VideoFilterConfiguration videoFilterConfiguration;

    /**
     * Defines whether the player should merge video tracks of different format (single/multi-codec) or not.
     */
    public final boolean mergeVideoTracks;

    /**
     * Enables the workaround that treats every video frame as a sync frame.
     */
    public final boolean enableWorkaroundEveryVideoFrameIsSyncFrame;
    /**
     * Ensures seek correctness in streams with multiple DrmInitData of different codecs
     * by clipping Media Periods.
     */
    public final boolean clipPeriods;

    /**
     * Makes sure to force accepting the in-stream (MP4) DRM init data.
     */
    public final boolean forceInStreamDrmInitData;

    /**
     * Video codec filter.
     */
    public final int videoCodecFilter;
    /**
     * Audio codec filter.
     */
    public final int audioCodecFilter;

    /**
     * Sets the codec information for a specific device using {@link MediaCodecInfo} objects.
     */
    public final @NonNull
    List<MediaCodecInfo> preferredCodecInfos;
    /**
     * Video size filter. Video tracks with width/height greater than the given {@link Point} will be filtered.
     */
    public final Point videoSizeFilter;
    /**
     * The offline downloaded content folder.
     */
    public final @Nullable String downloadFolder;
    /**
     * Enabled or not the tunneling mode. It must be supported from the platform to be enabled.
     */
    public final boolean enableTunneling;

    /**
     * Enables tunneling mode without audio.
     */
    public final boolean enableTunnelingWithoutAudio;
    /**
     * The analytics session type.
     */
    public final int analyticsSessionType;
    /**
     * Sets the UserID to be reported to analytics.
     */
    public final @Nullable
    String userID;
    /**
     * The configuration url for overriding the default SDK settings.
     */
    public final @Nullable
    String configurationUrl;
    /**
     * The id of the configuration to use from the unified manifest obtained by the configuration url.
     */
    public final @NonNull
    String id;
    /**
     * The actual content url, e.g. where the playlist is situated.
     */
    public final @NonNull
    String contentUrl;
    /**
     * The content type of the stream.
     */
    public final int contentType;
    /**
     * Whether to start playing when loaded and prepared.
     */
    public final boolean autoPlay;
    /**
     * Whether to force consider the current playback as Live content.
     */
    public final boolean live;
    /**
     * Whether to force consider the current playback as Threesixty content.
     */
    public final boolean threesixty;
    /**
     * The preferred Text (subtitle) language.
     */
    public final @Nullable
    String preferredTextLanguage;
    /**
     * The preferred Audio language.
     */
    public final @Nullable
    String preferredAudioLanguage;
    /**
     * A list of sideloaded tracks.
     */
    public final @NonNull
    List<SideloadedTrack> sideloadedTracks;
    /**
     * The metadata to set to Analytics and Adverts.
     */
    public final @Nullable
    Bundle metaData;
    /**
     * HTTP header parameters passed to the HTTP request in every URL call.
     */
    public final @Nullable
    Bundle contentParameters;
    /**
     * HTTP header parameters passed to the HTTP request in every segment URL call.
     */
    public final @Nullable
    Bundle segmentParameters;
    /**
     * HTTP query parameters passed to the HTTP request in every URL call.
     */
    public final Bundle contentQueryParameters;
    /**
     * HTTP query parameters passed to the HTTP request in every segment URL call.
     */
    public final @Nullable
    Bundle segmentQueryParameters;
    /**
     * DRM specific configuration.
     */
    public final @Nullable
    DrmConfiguration drmConfiguration;
    /**
     * CAS specific configuration, for IPTV streams descrambled by a conditional access system.
     */
    public final @Nullable
    CasConfiguration casConfiguration;
    /**
     * Adverts specific configuration.
     */
    public final @Nullable
    AdRequest adRequest;
    /**
     * Enable Ad Speed up.
     */
    public final boolean enableAdSpeedUp;
    /**
     * Restore old speed after Ad had been played.
     */
    public final boolean restoreSpeed;
    /**
     * Should the {@link PlayerView} keep the surface alive between state changes of the player.
     */
    public final boolean preservePlayerViewSurface;
    /**
     * Should the {@link Player} keep the controllers and engine alive between state changes of the player.
     */
    public final boolean preservePlayerResources;

    /**
     * Should the {@link Player} push a black screen on the surface after stopping.
     */
    public final boolean pushBlackScreenOnDispose;

    /**
     * A flag that indicates whether the player should use a standalone media clock.
     */
    public boolean useStandaloneMediaClock;

    /**
     * Set to have the player wrap back to the beginning of the current content
     */
    public final boolean enableLooping;
    /**
     * Analytics metadata.
     */
    public @Nullable
    AnalyticsMetaData analyticsMetaData;

    /**
     * Audio configuration for the player.
     */
    @Nullable
    public AudioAttributes audioAttributes;

    /**
     * The ad schedule to be used with SSAI.
     */
    @Nullable
    public AdSchedule adSchedule;

    /**
     * Defines whether the Ethernet interface should be used for communication.
     * <p>
     * Default: true
     */
    @Nullable
    public final boolean useEth0;

    /**
     * Enable fallback to a different video decoder if no decoder was obtained on the first attempt.
     */
    public final boolean videoDecoderFallback;
    /**
     * Enable fallback to a different audio decoder if no decoder was obtained on the first attempt.
     */
    public final boolean audioDecoderFallback;
    /**
     * Allows searching for unsecure decoders in the case secure ones are not found.
     */
    public final boolean unsecureDecoderFallback;

    /**
     * Enables HLS chunkless preparation
     */
    public final boolean allowHlsChunklessPreparation;

    /**
     * Defines the subsample type to be used in subtitles
     */
    public final int subtitleSubSampleType;

    /**
     * Only Builder.get() reaches this constructor; the Parcel constructor fills the same fields
     * separately. It has one side effect on the builder: when preferred codecs are given, it may
     * switch off the builder's decoder fallback flags (see below). A later get() on the same
     * builder therefore keeps those flags off.
     */
    protected PlayerConfig(@NonNull Builder builder) {
        this.positionUs = builder.positionUs;
        this.clippingStartUs = builder.clippingStartUs;
        this.clippingEndUs = builder.clippingEndUs;
        this.subtitlesTrackGroupIndex = builder.subtitlesTrackGroupIndex;
        this.subtitlesTrackIndex = builder.subtitlesTrackIndex;
        this.audioTrackGroupIndex = builder.audioTrackGroupIndex;
        this.audioTrackIndex = builder.audioTrackIndex;
        this.volume = builder.volume;
        this.pauseOnHdmiDisconnected = builder.pauseOnHdmiDisconnected;
        this.videoTrackGroupIndex = builder.videoTrackGroupIndex;
        this.abrConfiguration = builder.abrConfiguration;
        this.bufferConfiguration = builder.bufferConfiguration;
        this.mergeVideoTracks = builder.mergeVideoTracks;
        this.enableWorkaroundEveryVideoFrameIsSyncFrame = builder.enableWorkaroundEveryVideoFrameIsSyncFrame;
        this.clipPeriods = builder.clipPeriods;
        this.forceInStreamDrmInitData = builder.forceInStreamDrmInitData;
        this.videoCodecFilter = builder.videoCodecFilter;
        this.audioCodecFilter = builder.audioCodecFilter;
        this.videoSizeFilter = builder.videoSizeFilter;

        // preferredCodecInfos is left null in the Builder until a codec is added, so null here
        // means no preference and becomes an empty list. The field is then never null on this
        // path.
        List<MediaCodecInfo> codecInfos;
        if (builder.preferredCodecInfos == null) {
            codecInfos = new ArrayList<>();
        } else {
            codecInfos = builder.preferredCodecInfos;
        }
        // The unmodifiable wrapper is a view over the builder's list, not a copy. Codecs added to
        // the same builder after get() also appear in this config. fromConfig copies the list for
        // that reason before handing it to a new builder.
        preferredCodecInfos = Collections.unmodifiableList(codecInfos);

        this.downloadFolder = builder.downloadFolder;
        this.enableTunneling = builder.enableTunneling;
        this.enableTunnelingWithoutAudio = builder.enableTunnelingWithoutAudio;
        this.analyticsSessionType = builder.analyticsSessionType;
        this.userID = builder.userID;
        this.liveConfiguration = builder.liveConfiguration;
        this.networkConfiguration = builder.networkConfiguration;
        this.trickplayConfiguration = builder.trickplayConfiguration;
        this.enableTrickplayMode = builder.enableTrickplayMode;
        this.enableDashEventCallback = builder.enableDashEventCallback;
        this.adRequest = builder.adRequest;
        this.enableAdSpeedUp = builder.enableAdSpeedUp;
        this.restoreSpeed = builder.restoreSpeed;

        this.configurationUrl = builder.configurationUrl;
        this.id = builder.id;
        this.contentUrl = builder.contentUrl;
        this.contentType = builder.contentType;
        this.autoPlay = builder.autoPlay;
        this.live = builder.live;
        this.threesixty = builder.threesixty;
        this.preferredTextLanguage = builder.preferredTextLanguage;
        this.preferredAudioLanguage = builder.preferredAudioLanguage;


        // Same null-to-empty rule as for the codec list. The builder's sideloaded list stays null
        // unless a setter or fromBundle assigns it.
        List<SideloadedTrack> sideloadedTracks;
        if (builder.sideloadedTracks == null) {
            sideloadedTracks = new ArrayList<>();
        } else {
            sideloadedTracks = builder.sideloadedTracks;
        }
        // Wrapped, not copied. Since no Builder method appends to sideloadedTracks (the setter
        // replaces the whole list), fromConfig can pass this read-only list back without copying
        // it.
        this.sideloadedTracks = Collections.unmodifiableList(sideloadedTracks);
        // Held by reference: the Bundle passed to Builder.metaData is the same instance stored
        // here, so later changes to it show up in this config and in its equals result.
        this.metaData = builder.metaData;

        // The four parameter Bundles are also held by reference. fromBundle always builds fresh
        // ones, but the direct setters pass the caller's instance through.
        this.contentParameters = builder.contentParameters;
        this.segmentParameters = builder.segmentParameters;
        this.contentQueryParameters = builder.contentQueryParameters;
        this.segmentQueryParameters = builder.segmentQueryParameters;
        this.drmConfiguration = builder.drmConfiguration;
        this.casConfiguration = builder.casConfiguration;
        this.preservePlayerViewSurface = builder.preservePlayerViewSurface;
        this.preservePlayerResources = builder.preservePlayerResources;

        this.pushBlackScreenOnDispose = builder.pushBlackScreenOnDispose;

        // One of the few non-final fields (with analyticsMetaData, audioAttributes and
        // adSchedule). It can change after construction, and since equals and hashCode read it,
        // doing so changes equality.
        this.useStandaloneMediaClock = builder.useStandaloneMediaClock;

        this.enableLooping = builder.enableLooping;

        this.analyticsMetaData = builder.analyticsMetaData;

        this.audioAttributes = builder.audioAttributes;

        this.adSchedule = builder.adSchedule;

        this.videoFilterConfiguration = builder.videoFilterConfiguration;

        this.useEth0 = builder.useEth0;

        // An explicit codec request and decoder fallback exclude each other. Each "video" entry
        // turns off video fallback and each "audio" entry turns off audio fallback. Entries with
        // another mimeType change nothing.
        if (preferredCodecInfos.size() > 0) {
            for (MediaCodecInfo codecInfo : preferredCodecInfos) {
                // If we have provided codecInfos make sure that we disable decoder fallback
                if ("video".equals(codecInfo.mimeType) && builder.videoDecoderFallback) {
                    // The builder flag is part of the condition, so the warning is logged at most
                    // once per kind, even when several video codecs are listed.
                    Log.w(TAG, "Disabling video decoder fallback since an explicit video decoder was requested");
                    // This writes into the builder, not into a local copy. That is why the final
                    // assignments below read the builder fields after the loop.
                    builder.videoDecoderFallback = false;
                } else if ("audio".equals(codecInfo.mimeType) && builder.audioDecoderFallback) {
                    Log.w(TAG, "Disabling audio decoder fallback since an explicit audio decoder was requested");
                    builder.audioDecoderFallback = false;
                }
            }
        }

        // Must come after the loop above so the switched-off flags are the ones stored. Moving
        // these lines up would keep fallback on even when a decoder was requested explicitly.
        this.videoDecoderFallback = builder.videoDecoderFallback;
        this.audioDecoderFallback = builder.audioDecoderFallback;
        this.unsecureDecoderFallback = builder.unsecureDecoderFallback;
        this.allowHlsChunklessPreparation = builder.allowHlsChunklessPreparation;

        this.subtitleSubSampleType = builder.subtitleSubSampleType;
    }

    /**
     * Guesses the format of the playlist from the given URL.
     *
     * @param url The URL to evaluate.
     * @return The guessed content type: 0 for DASH, 1 for HLS, 2 for Smooth Streaming, 3 for progressive
     * and 4 for rtp/udp streams.
     * If the returned value is <code>-1</code>, it denotes a guessing failure. Please set the contentType explicitly in that case.
     */
    public static int guessFormat(@NonNull String url) {
        // An explicit check, because the @NonNull annotation does not stop a null at run time and
        // Uri.parse would fail less clearly.
        if (url == null)
            throw new NullPointerException("NULL url not permitted!");
        String lastPathSegment = Uri.parse(url).getLastPathSegment();
        if (lastPathSegment != null) {
            // From here on, url means only that segment, which is also what the warning at the end
            // prints.
            url = lastPathSegment;
        } else {
            Log.w(TAG, "Unable to extract last path segment from " + url);
        }
        // Lowercasing makes every test below case-insensitive: "Video.M3U8" and "Manifest" match
        // like their lowercase forms.
        url = url.toLowerCase();

        // The suffix tests have no leading dot, so anything ending in these letters counts. Order
        // matters only between branches whose tests could both match.
        if (url.endsWith("m3u8")) {
            // 1 is HLS, matching the return values listed in the Javadoc above.
            return SdkConsts.CONTENT_TYPE_HLS;
        } else if (url.endsWith("mpd")) {
            return SdkConsts.CONTENT_TYPE_DASH;
        } else if (url.endsWith("manifest")) {
            return SdkConsts.CONTENT_TYPE_SMOOTHSTREAMING;
        } else if (url.endsWith(".mp4") || url.endsWith(".mp3") || url.endsWith(".ismv") || url.endsWith(".aac") || url.endsWith(".piff") || url.endsWith(".webm") || url.endsWith(".m4a") || url.endsWith(".m4v")) {
            // Progressive files are recognised by extension only, each with its dot. Any other
            // extension ends in the -1 path.
            return SdkConsts.CONTENT_TYPE_MP4;
        } else if (url.startsWith("rtp") || url.startsWith("udp") || url.startsWith("fake")) {
            return SdkConsts.CONTENT_TYPE_IPTV;
        } else {
            // Last resort for "manifest(format=...)" URLs. matches() requires the whole string to
            // fit the pattern, not just part of it.
            Matcher matcher = AZURE_URL_PATTERN.matcher(url);
            if (matcher.matches()) {
                // group(1) is the format value, so the contains tests below check only that. For
                // example "manifest(format=m3u8-aapl)" gives "m3u8-aapl", which contains "m3u8" and
                // returns 1.
                String manifestType = matcher.group(1);
                // "mpd" is tested before "m3u8". A format value holding neither leaves the method
                // through the -1 path.
                if (manifestType.contains("mpd"))
                    return SdkConsts.CONTENT_TYPE_DASH;
                if (manifestType.contains("m3u8"))
                    return SdkConsts.CONTENT_TYPE_HLS;
            }

        }

        // Reaching here returns -1, which Builder.get() turns into an IllegalArgumentException
        // when no contentType was set.
        Log.w(TAG, "Unable to guess format for URL: " + url + ". Please specify the content type explicitly.");
        return SdkConsts.CONTENT_TYPE_UNKNOWN;
    }

    /**
     * Saves the configuration parameters in an existing Bundle object.
     *
     * @param intent The Bundle object to set the intent extra parameters. You can obtain the parameters by using {@link Builder#fromBundle(Bundle)}.
     * @throws NullPointerException if a null Bundle is provided.
     */
    public void save(@NonNull Bundle intent) {
        // An explicit null check, so a null Bundle fails here with a clear message rather than at
        // the first put.
        if (intent == null) {
            throw new NullPointerException("null Bundle not permitted");
        }

        // Every key written here must match the key fromBundle reads; a key that differs between
        // the two sides makes that field read back as the builder default.
        intent.putString("INTENT_URL", contentUrl);

        intent.putLong("INTENT_POSITION_TO_PLAY", positionUs);
        intent.putLong("INTENT_CLIPPING_START", clippingStartUs);
        intent.putLong("INTENT_CLIPPING_END", clippingEndUs);
        intent.putInt("INTENT_AUDIO_TRACK_GROUP_IDX", audioTrackGroupIndex);
        intent.putInt("INTENT_AUDIO_TRACK_IDX", audioTrackIndex);
        intent.putInt("INTENT_SUBTITLE_TRACK_GROUP_IDX", subtitlesTrackGroupIndex);
        intent.putInt("INTENT_SUBTITLE_TRACK_IDX", subtitlesTrackIndex);
        intent.putBoolean("INTENT_START_PLAYING", autoPlay);
        intent.putInt("INTENT_CONTENT_TYPE", contentType);
        intent.putFloat("INTENT_AUDIO_VOLUME", volume);
        // A null value is stored under its key. Bundle.get returns null for it, and typeCheck then
        // falls back to the builder's default. So a null saved here, such as a null
        // bufferConfiguration, reads back as the Builder default and not as null.
        intent.putParcelable("INTENT_DRM_CONFIGURATION", drmConfiguration);
        intent.putParcelable("INTENT_CAS_CONFIGURATION", casConfiguration);

        intent.putBoolean("INTENT_PAUSE_ON_HDMI_DISCONNECTED", pauseOnHdmiDisconnected);
        intent.putInt("INTENT_VIDEO_TRACK_GROUP_IDX", videoTrackGroupIndex);
        intent.putParcelable("INTENT_ABR_CONFIGURATION", abrConfiguration);

        intent.putString("INTENT_PREFERRED_AUDIO_LANGUAGE", preferredAudioLanguage);
        intent.putString("INTENT_PREFERRED_TEXT_LANGUAGE", preferredTextLanguage);
        intent.putString("INTENT_DOWNLOAD_FOLDER", downloadFolder);
        intent.putBoolean("INTENT_TUNNELING_ENABLED", enableTunneling);
        intent.putBoolean("INTENT_TUNNELING_WITHOUT_AUDIO_ENABLED", enableTunnelingWithoutAudio);
        intent.putInt("INTENT_VIDEO_CODEC_FILTER", videoCodecFilter);
        intent.putInt("INTENT_AUDIO_CODEC_FILTER", audioCodecFilter);
        // putParcelableArrayList needs an ArrayList, while the field is a read-only List, so the
        // entries are copied into a new ArrayList.
        ArrayList<MediaCodecInfo> mediaCodecInfos = new ArrayList<>(preferredCodecInfos);
        // fromBundle reads this key with a fresh empty list as the default, so leaving it out
        // clears any codecs a Builder already had.
        intent.putParcelableArrayList(INTENT_PREFERRED_CODEC_INFOS, mediaCodecInfos);
        intent.putParcelable("INTENT_VIDEO_SIZE_FILTER", videoSizeFilter);
        intent.putInt("INTENT_ANALYTICS_SESSION_TYPE", analyticsSessionType);
        intent.putParcelable("INTENT_BUFFER_CONFIGURATION", bufferConfiguration);
        intent.putString("INTENT_USER_ID", userID);
        intent.putParcelable("INTENT_LIVE_CONFIGURATION", liveConfiguration);
        intent.putParcelable("INTENT_NETWORK_CONFIGURATION", networkConfiguration);
        intent.putParcelable("INTENT_TRICKPLAY_CONFIGURATION", trickplayConfiguration);
        intent.putBoolean("INTENT_TRICKPLAY_ENABLED", enableTrickplayMode);
        intent.putBoolean("INTENT_ENABLE_DASH_EVENT_CALLBACK", enableDashEventCallback);
        intent.putParcelable("INTENT_ADVERTS_DATA", adRequest);
        intent.putBoolean("INTENT_ENABLE_AD_SPEED_UP", enableAdSpeedUp);
        intent.putBoolean("INTENT_RESTORE_SPEED", restoreSpeed);

        intent.putBoolean("INTENT_MERGE_VIDEO_TRACKS", mergeVideoTracks);
        intent.putBoolean("INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME", enableWorkaroundEveryVideoFrameIsSyncFrame);
        intent.putBoolean("INTENT_CLIP_PERIODS", clipPeriods);
        intent.putBoolean("INTENT_FORCE_IN_STREAM_DRM_INIT_DATA", forceInStreamDrmInitData);
        // The constant keys here and below are the same ones fromBundle reads with the same
        // constants.
        intent.putString(INTENT_CONFIGURATION_URL, configurationUrl);
        intent.putString(INTENT_CONFIGURATION_ID, id);
        intent.putBoolean(INTENT_LIVE, live);
        intent.putBoolean(INTENT_THREESIXTY, threesixty);
        // Same ArrayList copy as for the codec list. Tracks that came from subtitle or thumbnail
        // Bundles in fromBundle are saved only here, as SideloadedTrack objects.
        ArrayList<SideloadedTrack> sideloadedTracksToSave = new ArrayList<>(sideloadedTracks);
        intent.putParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST", sideloadedTracksToSave);

        // The Bundles go in by reference. fromBundle copies them into fresh Bundles with putAll,
        // so the rebuilt builder does not share them.
        intent.putBundle("INTENT_CONTENT_PARAMETERS", contentParameters);
        intent.putBundle("INTENT_SEGMENT_PARAMETERS", segmentParameters);
        intent.putBundle("INTENT_CONTENT_QUERY_PARAMETERS", contentQueryParameters);
        intent.putBundle("INTENT_SEGMENT_QUERY_PARAMETERS", segmentQueryParameters);
        intent.putBundle(PlayerConfig.INTENT_METADATA, metaData);
        intent.putBoolean("INTENT_PRESERVE_PLAYER_VIEW_SURFACE", preservePlayerViewSurface);
        intent.putBoolean("INTENT_PRESERVE_PLAYER_RESOURCES", preservePlayerResources);
        intent.putBoolean("INTENT_PUSH_BLACK_SCREEN_ON_DISPOSE", pushBlackScreenOnDispose);
        intent.putBoolean("INTENT_USE_STANDALONE_MEDIA_CLOCK", useStandaloneMediaClock);
        intent.putBoolean("INTENT_ENABLE_LOOPING", enableLooping);
        intent.putParcelable("INTENT_ANALYTICS_DATA", analyticsMetaData);
        intent.putParcelable("INTENT_AUDIO_ATTRIBUTES", audioAttributes);
        intent.putParcelable("INTENT_AD_SCHEDULE", adSchedule);
        intent.putParcelable("INTENT_VIDEO_FILTER", videoFilterConfiguration);
        intent.putBoolean("INTENT_USE_ETH0", useEth0);
        intent.putBoolean("INTENT_VIDEO_DECODER_FALLBACK", videoDecoderFallback);
        intent.putBoolean("INTENT_AUDIO_DECODER_FALLBACK", audioDecoderFallback);
        intent.putBoolean("INTENT_UNSECURE_DECODER_FALLBACK", unsecureDecoderFallback);
        intent.putBoolean("INTENT_ALLOW_HLS_CHUNKLESS_PREPARATION", allowHlsChunklessPreparation);
        intent.putInt("INTENT_SUBTITLE_SUB_SAMPLE_TYPE", subtitleSubSampleType);
    }

    /**
     * Reconstructs a Bundle object with the parameters provided at construction time.
     *
     * @return A Bundle object reconstructed from the parameters of the current PlayerConfig.
     */
    public Bundle toBundle() {
        // Always a new Bundle, so callers can change it without touching this config.
        Bundle intent = new Bundle();
        save(intent);
        return intent;
    }

    /**
     * Reconstructs a {@link Builder} object with the parameters provided at construction time.
     *
     * @return A Builder object reconstructed from the parameters of the current PlayerConfig.
     */
    public Builder buildUpon() {
        // The new Builder starts from this config's values. Bundles and configuration objects are
        // shared by reference; only the codec list is copied.
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        // 0 means no special objects such as file descriptors are part of the parcelled content.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is the format. The Parcel constructor reads the fields in exactly
        // this order, so adding, removing or moving a field means changing both methods the same
        // way.
        out.writeLong(this.positionUs);
        out.writeLong(this.clippingStartUs);
        out.writeLong(this.clippingEndUs);
        out.writeInt(this.subtitlesTrackGroupIndex);
        out.writeInt(this.subtitlesTrackIndex);
        out.writeInt(this.audioTrackGroupIndex);
        out.writeInt(this.audioTrackIndex);
        out.writeFloat(this.volume);
        // Booleans are written as ints, 1 or 0, and read back with "!= 0".
        out.writeInt(this.pauseOnHdmiDisconnected ? 1 : 0);
        out.writeInt(this.videoTrackGroupIndex);
        // writeParcelable accepts null and records it, so nullable configuration objects such as
        // abrConfiguration round-trip as null.
        out.writeParcelable(this.abrConfiguration, flags);
        out.writeParcelable(this.bufferConfiguration, flags);

        out.writeInt(this.mergeVideoTracks ? 1 : 0);
        out.writeInt(this.enableWorkaroundEveryVideoFrameIsSyncFrame ? 1 : 0);
        out.writeInt(this.clipPeriods ? 1 : 0);
        out.writeInt(this.forceInStreamDrmInitData ? 1 : 0);
        out.writeInt(this.videoCodecFilter);
        out.writeInt(this.audioCodecFilter);
        out.writeParcelable(this.videoSizeFilter, flags);
        // writeList writes each element in turn; the reader turns them back into an ArrayList with
        // MediaCodecInfo's class loader.
        out.writeList(this.preferredCodecInfos);
        out.writeString(this.downloadFolder);
        out.writeInt(this.enableTunneling ? 1 : 0);
        out.writeInt(this.enableTunnelingWithoutAudio ? 1 : 0);
        out.writeInt(this.analyticsSessionType);
        out.writeString(this.userID);
        out.writeParcelable(this.liveConfiguration, flags);
        out.writeParcelable(this.networkConfiguration, flags);
        out.writeParcelable(this.trickplayConfiguration, flags);
        out.writeInt(this.enableTrickplayMode ? 1 : 0);
        out.writeInt(this.enableDashEventCallback ? 1 : 0);
        out.writeParcelable(this.adRequest, flags);
        out.writeInt(this.enableAdSpeedUp ? 1 : 0);
        out.writeInt(this.restoreSpeed ? 1 : 0);
        out.writeString(this.configurationUrl);
        out.writeString(this.id);
        out.writeString(this.contentUrl);
        out.writeInt(this.contentType);
        out.writeInt(this.autoPlay ? 1 : 0);
        out.writeInt(this.live ? 1 : 0);
        out.writeInt(this.threesixty ? 1 : 0);
        out.writeString(this.preferredTextLanguage);
        out.writeString(this.preferredAudioLanguage);
        out.writeList(this.sideloadedTracks);
        // The Bundles are written as Parcelables and read back with readParcelable, not with the
        // Bundle-specific Parcel methods. Both sides have to stay in step.
        out.writeParcelable(this.metaData, flags);

        out.writeParcelable(this.contentParameters, flags);
        out.writeParcelable(this.segmentParameters, flags);
        out.writeParcelable(this.contentQueryParameters, flags);
        out.writeParcelable(this.segmentQueryParameters, flags);
        out.writeParcelable(this.drmConfiguration, flags);
        out.writeParcelable(this.casConfiguration, flags);
        out.writeInt(this.preservePlayerViewSurface ? 1 : 0);
        out.writeInt(this.preservePlayerResources ? 1 : 0);
        out.writeInt(this.pushBlackScreenOnDispose ? 1 : 0);
        out.writeInt(this.useStandaloneMediaClock ? 1 : 0);
        out.writeInt(this.enableLooping ? 1 : 0);
        out.writeParcelable(this.analyticsMetaData, flags);
        out.writeParcelable(this.audioAttributes, flags);
        out.writeParcelable(this.adSchedule, flags);
        out.writeParcelable(this.videoFilterConfiguration, flags);
        out.writeInt(this.useEth0 ? 1 : 0);

        out.writeInt(videoDecoderFallback ? 1 : 0);
        out.writeInt(audioDecoderFallback ? 1 : 0);
        out.writeInt(unsecureDecoderFallback ? 1 : 0);
        out.writeInt(allowHlsChunklessPreparation ? 1 : 0);

        out.writeInt(this.subtitleSubSampleType);
    }

    /**
     * The reverse of writeToParcel, read in the same order. Any mismatch shifts every later field
     * and either gives wrong values or fails while reading.
     */
    protected PlayerConfig(Parcel in) {
        positionUs = in.readLong();
        clippingStartUs = in.readLong();
        clippingEndUs = in.readLong();
        subtitlesTrackGroupIndex = in.readInt();
        subtitlesTrackIndex = in.readInt();
        audioTrackGroupIndex = in.readInt();
        audioTrackIndex = in.readInt();
        volume = in.readFloat();
        pauseOnHdmiDisconnected = in.readInt() != 0;
        videoTrackGroupIndex = in.readInt();
        // Each Parcelable is read with its declared type's class loader, so the parcelled class
        // must match that type.
        abrConfiguration = in.readParcelable(AbrConfiguration.class.getClassLoader());
        bufferConfiguration = in.readParcelable(BufferConfiguration.class.getClassLoader());

        mergeVideoTracks = in.readInt() != 0;
        enableWorkaroundEveryVideoFrameIsSyncFrame = in.readInt() != 0;
        clipPeriods = in.readInt() != 0;
        forceInStreamDrmInitData = in.readInt() != 0;
        videoCodecFilter = in.readInt();
        audioCodecFilter = in.readInt();

        videoSizeFilter = in.readParcelable(Point.class.getClassLoader());
        // Unlike the Builder path, this list is stored as read, without null-to-empty or the
        // read-only wrapper. It also skips the constructor's decoder-fallback rule, so the
        // fallback flags come only from the parcel.
        preferredCodecInfos = in.readArrayList(MediaCodecInfo.class.getClassLoader());
        downloadFolder = in.readString();
        enableTunneling = in.readInt() != 0;
        enableTunnelingWithoutAudio = in.readInt() != 0;
        analyticsSessionType = in.readInt();
        userID = in.readString();

        liveConfiguration = in.readParcelable(LiveConfiguration.class.getClassLoader());
        networkConfiguration = in.readParcelable(NetworkConfiguration.class.getClassLoader());
        trickplayConfiguration = in.readParcelable(TrickplayConfiguration.class.getClassLoader());
        enableTrickplayMode = in.readInt() != 0;
        enableDashEventCallback = in.readInt() != 0;
        adRequest = in.readParcelable(AdRequest.class.getClassLoader());
        enableAdSpeedUp = in.readInt() != 0;
        restoreSpeed = in.readInt() != 0;

        configurationUrl = in.readString();
        id = in.readString();
        contentUrl = in.readString();
        contentType = in.readInt();
        autoPlay = in.readInt() != 0;
        live = in.readInt() != 0;
        threesixty = in.readInt() != 0;
        preferredTextLanguage = in.readString();
        preferredAudioLanguage = in.readString();
        // Read into a plain ArrayList, in the order the tracks were written.
        sideloadedTracks = in.readArrayList(SideloadedTrack.class.getClassLoader());
        metaData = in.readParcelable(Bundle.class.getClassLoader());

        contentParameters = in.readParcelable(Bundle.class.getClassLoader());
        segmentParameters = in.readParcelable(Bundle.class.getClassLoader());
        contentQueryParameters = in.readParcelable(Bundle.class.getClassLoader());
        segmentQueryParameters = in.readParcelable(Bundle.class.getClassLoader());
        drmConfiguration = in.readParcelable(DrmConfiguration.class.getClassLoader());
        casConfiguration = in.readParcelable(CasConfiguration.class.getClassLoader());
        preservePlayerViewSurface = in.readInt() != 0;
        preservePlayerResources = in.readInt() != 0;
        pushBlackScreenOnDispose = in.readInt() != 0;
        useStandaloneMediaClock = in.readInt() != 0;
        enableLooping = in.readInt() != 0;
        analyticsMetaData = in.readParcelable(AnalyticsMetaData.class.getClassLoader());
        audioAttributes = in.readParcelable(AudioAttributes.class.getClassLoader());
        adSchedule = in.readParcelable(AdSchedule.class.getClassLoader());
        videoFilterConfiguration = in.readParcelable(VideoFilterConfiguration.class.getClassLoader());
        useEth0 = in.readInt() != 0;
        // These flags were already adjusted for preferred codecs when the written instance was
        // built, so reading them back as stored keeps that outcome.
        videoDecoderFallback = in.readInt() != 0;
        audioDecoderFallback = in.readInt() != 0;
        unsecureDecoderFallback = in.readInt() != 0;
        allowHlsChunklessPreparation = in.readInt() != 0;

        subtitleSubSampleType = in.readInt();
    }

    /**
     * Required by Parcelable; createFromParcel hands the Parcel to the constructor above.
     */
    public static final Creator<PlayerConfig> CREATOR = new Creator<PlayerConfig>() {
        @Override
        public PlayerConfig createFromParcel(Parcel in) {
            return new PlayerConfig(in);
        }

        @Override
        public PlayerConfig[] newArray(int size) {
            return new PlayerConfig[size];
        }
    };

    /**
     * Covers the same fields as equals, in the same order. A field added to one method has to be
     * added to the other.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + Long.valueOf(positionUs).hashCode();
        result = 31 * result + Long.valueOf(clippingStartUs).hashCode();
        result = 31 * result + Long.valueOf(clippingEndUs).hashCode();
        result = 31 * result + Integer.valueOf(subtitlesTrackGroupIndex).hashCode();
        result = 31 * result + Integer.valueOf(subtitlesTrackIndex).hashCode();
        result = 31 * result + Integer.valueOf(audioTrackGroupIndex).hashCode();
        result = 31 * result + Integer.valueOf(audioTrackIndex).hashCode();
        result = 31 * result + Float.valueOf(volume).hashCode();
        result = 31 * result + Boolean.valueOf(pauseOnHdmiDisconnected).hashCode();
        result = 31 * result + Integer.valueOf(videoTrackGroupIndex).hashCode();
        result = 31 * result + (abrConfiguration != null ? abrConfiguration.hashCode() : 0);
        result = 31 * result + (bufferConfiguration != null ? bufferConfiguration.hashCode() : 0);

        result = 31 * result + Boolean.valueOf(mergeVideoTracks).hashCode();
        result = 31 * result + Boolean.valueOf(enableWorkaroundEveryVideoFrameIsSyncFrame).hashCode();
        result = 31 * result + Boolean.valueOf(clipPeriods).hashCode();
        result = 31 * result + Boolean.valueOf(forceInStreamDrmInitData).hashCode();
        result = 31 * result + Integer.valueOf(videoCodecFilter).hashCode();
        result = 31 * result + Integer.valueOf(audioCodecFilter).hashCode();
        result = 31 * result + (videoSizeFilter != null ? videoSizeFilter.hashCode() : 0);
        result = 31 * result + (preferredCodecInfos != null ? preferredCodecInfos.hashCode() : 0);
        result = 31 * result + (downloadFolder != null ? downloadFolder.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(enableTunneling).hashCode();
        result = 31 * result + Boolean.valueOf(enableTunnelingWithoutAudio).hashCode();
        result = 31 * result + Integer.valueOf(analyticsSessionType).hashCode();
        result = 31 * result + (userID != null ? userID.hashCode() : 0);
        result = 31 * result + (liveConfiguration != null ? liveConfiguration.hashCode() : 0);
        result = 31 * result + (networkConfiguration != null ? networkConfiguration.hashCode() : 0);
        result = 31 * result + (trickplayConfiguration != null ? trickplayConfiguration.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(enableTrickplayMode).hashCode();
        result = 31 * result + Boolean.valueOf(enableDashEventCallback).hashCode();
        result = 31 * result + (adRequest != null ? adRequest.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(enableAdSpeedUp).hashCode();
        result = 31 * result + Boolean.valueOf(restoreSpeed).hashCode();

        result = 31 * result + (configurationUrl != null ? configurationUrl.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (contentUrl != null ? contentUrl.hashCode() : 0);
        result = 31 * result + Integer.valueOf(contentType).hashCode();
        result = 31 * result + Boolean.valueOf(autoPlay).hashCode();
        result = 31 * result + Boolean.valueOf(live).hashCode();
        result = 31 * result + Boolean.valueOf(threesixty).hashCode();
        result = 31 * result + (preferredTextLanguage != null ? preferredTextLanguage.hashCode() : 0);
        result = 31 * result + (preferredAudioLanguage != null ? preferredAudioLanguage.hashCode() : 0);
        result = 31 * result + (sideloadedTracks != null ? sideloadedTracks.hashCode() : 0);
        result = 31 * result + (metaData != null ? metaData.keySet().hashCode() : 0);

        result = 31 * result + (contentParameters != null ? contentParameters.keySet().hashCode() : 0);
        result = 31 * result + (segmentParameters != null ? segmentParameters.keySet().hashCode() : 0);
        result = 31 * result + (contentQueryParameters != null ? contentQueryParameters.keySet().hashCode() : 0);
        result = 31 * result + (segmentQueryParameters != null ? segmentQueryParameters.keySet().hashCode() : 0);
        result = 31 * result + (drmConfiguration != null ? drmConfiguration.hashCode() : 0);
        result = 31 * result + (casConfiguration != null ? casConfiguration.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(preservePlayerViewSurface).hashCode();
        result = 31 * result + Boolean.valueOf(preservePlayerResources).hashCode();
        result = 31 * result + Boolean.valueOf(pushBlackScreenOnDispose).hashCode();
        result = 31 * result + Boolean.valueOf(useStandaloneMediaClock).hashCode();
        result = 31 * result + Boolean.valueOf(enableLooping).hashCode();
        result = 31 * result + (analyticsMetaData != null ? analyticsMetaData.hashCode() : 0);
        result = 31 * result + (audioAttributes != null ? audioAttributes.hashCode() : 0);
        result = 31 * result + (adSchedule != null ? adSchedule.hashCode() : 0);
        result = 31 * result + (videoFilterConfiguration != null ? videoFilterConfiguration.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(useEth0).hashCode();
        result = 31 * result + Boolean.valueOf(videoDecoderFallback).hashCode();
        result = 31 * result + Boolean.valueOf(audioDecoderFallback).hashCode();
        result = 31 * result + Boolean.valueOf(unsecureDecoderFallback).hashCode();
        result = 31 * result + Boolean.valueOf(allowHlsChunklessPreparation).hashCode();
        result = 31 * result + Integer.valueOf(subtitleSubSampleType).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Same-instance shortcut before the field-by-field comparison.
        if (this == obj) {
            return true;
        }
        // getClass, not instanceof, so a subclass instance never equals a plain PlayerConfig, and
        // the other way round.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PlayerConfig other = (PlayerConfig) obj;
        // Primitives are compared with ==, objects with Util.areEqual, which treats two nulls as
        // equal. Bundle keeps Object's identity equals, so the Bundle fields further down go
        // through Validate.areEqual instead.
        return positionUs == other.positionUs
                && clippingStartUs == other.clippingStartUs
                && clippingEndUs == other.clippingEndUs
                && subtitlesTrackGroupIndex == other.subtitlesTrackGroupIndex
                && subtitlesTrackIndex == other.subtitlesTrackIndex
                && audioTrackGroupIndex == other.audioTrackGroupIndex
                && audioTrackIndex == other.audioTrackIndex
                && volume == other.volume
                && pauseOnHdmiDisconnected == other.pauseOnHdmiDisconnected
                && videoTrackGroupIndex == other.videoTrackGroupIndex
                && Util.areEqual(abrConfiguration, other.abrConfiguration)
                && Util.areEqual(bufferConfiguration, other.bufferConfiguration)

                && mergeVideoTracks == other.mergeVideoTracks
                && enableWorkaroundEveryVideoFrameIsSyncFrame == other.enableWorkaroundEveryVideoFrameIsSyncFrame
                && clipPeriods == other.clipPeriods
                && forceInStreamDrmInitData == other.forceInStreamDrmInitData
                && videoCodecFilter == other.videoCodecFilter
                && audioCodecFilter == other.audioCodecFilter
                && Util.areEqual(videoSizeFilter, other.videoSizeFilter)
                && Util.areEqual(preferredCodecInfos, other.preferredCodecInfos)
                && Util.areEqual(downloadFolder, other.downloadFolder)
                && enableTunneling == other.enableTunneling
                && enableTunnelingWithoutAudio == other.enableTunnelingWithoutAudio
                && analyticsSessionType == other.analyticsSessionType
                && Util.areEqual(userID, other.userID)
                && Util.areEqual(liveConfiguration, other.liveConfiguration)
                && Util.areEqual(networkConfiguration, other.networkConfiguration)
                && Util.areEqual(trickplayConfiguration, other.trickplayConfiguration)
                && enableTrickplayMode == other.enableTrickplayMode
                && enableDashEventCallback == other.enableDashEventCallback
                && Util.areEqual(adRequest, other.adRequest)
                && enableAdSpeedUp == other.enableAdSpeedUp
                && restoreSpeed == other.restoreSpeed

                && Util.areEqual(configurationUrl, other.configurationUrl)
                && Util.areEqual(id, other.id)
                && Util.areEqual(contentUrl, other.contentUrl)
                && contentType == other.contentType
                && autoPlay == other.autoPlay
                && live == other.live
                && threesixty == other.threesixty
                && Util.areEqual(preferredTextLanguage, other.preferredTextLanguage)
                && Util.areEqual(preferredAudioLanguage, other.preferredAudioLanguage)
                && Util.areEqual(sideloadedTracks, other.sideloadedTracks)
                && Validate.areEqual(metaData, other.metaData)
                && Validate.areEqual(contentParameters, other.contentParameters)
                && Validate.areEqual(segmentParameters, other.segmentParameters)
                && Validate.areEqual(contentQueryParameters, other.contentQueryParameters)
                && Validate.areEqual(segmentQueryParameters, other.segmentQueryParameters)
                && Util.areEqual(drmConfiguration, other.drmConfiguration)
                && Util.areEqual(casConfiguration, other.casConfiguration)
                && preservePlayerViewSurface == other.preservePlayerViewSurface
                && preservePlayerResources == other.preservePlayerResources
                && pushBlackScreenOnDispose == other.pushBlackScreenOnDispose
                && useStandaloneMediaClock == other.useStandaloneMediaClock
                && enableLooping == other.enableLooping
                && Util.areEqual(analyticsMetaData, other.analyticsMetaData)
                && Util.areEqual(audioAttributes, other.audioAttributes)
                && Util.areEqual(adSchedule, other.adSchedule)
                && Util.areEqual(videoFilterConfiguration, other.videoFilterConfiguration)
                && useEth0 == other.useEth0
                && videoDecoderFallback == other.videoDecoderFallback
                && audioDecoderFallback == other.audioDecoderFallback
                && unsecureDecoderFallback == other.unsecureDecoderFallback
                && allowHlsChunklessPreparation == other.allowHlsChunklessPreparation
                && subtitleSubSampleType == other.subtitleSubSampleType;
    }

    /**
     * Builds and validates the {@link PlayerConfig}.
     * <pre>
     * {@code
     *  playerConfig = new PlayerConfig.Builder(contentUrl)
     *          .drmConfiguration(drmConfiguration)
     *          .audioTrackIndex(0)
     *          .subtitlesTrackIndex(0)
     *          .get();
     * }
     * </pre>
     */
    public static final class Builder {

        /**
         * Starting values for a fresh builder. fromBundle reads each key with the current value as
         * its default, so these also fill in for keys missing from a Bundle.
         */
        private long positionUs = 0;
        /**
         * C.TIME_UNSET means no clipping on this side.
         */
        private long clippingStartUs = C.TIME_UNSET;
        private long clippingEndUs = C.TIME_UNSET;
        /**
         * The group indices start at the shared constant; the subtitle track index starts at -1
         * and the audio track index at 0.
         */
        private int subtitlesTrackGroupIndex = DEFAULT_VIDEO_TRACK_GROUP_INDEX;
        private int subtitlesTrackIndex = -1;
        private int audioTrackGroupIndex = DEFAULT_VIDEO_TRACK_GROUP_INDEX;
        private int audioTrackIndex = 0; // Start with first audio track.
        private boolean pauseOnHdmiDisconnected = PlayerSDK.PAUSE_ON_HDMI_DISCONNECTED;
        private int videoTrackGroupIndex = DEFAULT_VIDEO_TRACK_GROUP_INDEX;
        private int videoCodecFilter = PlayerSDK.VIDEO_CODEC_FILTER;
        private int audioCodecFilter = PlayerSDK.AUDIO_CODEC_FILTER;
        private boolean videoDecoderFallback = PlayerSDK.ENABLE_VIDEO_DECODER_FALLBACK;
        private boolean audioDecoderFallback = PlayerSDK.ENABLE_AUDIO_DECODER_FALLBACK;
        private boolean unsecureDecoderFallback = PlayerSDK.ENABLE_UNSECURE_DECODER_FALLBACK;
        /**
         * -1 means "not set". get() then guesses the type from contentUrl and throws if that also
         * gives -1.
         */
        private int contentType = SdkConsts.CONTENT_TYPE_UNKNOWN; // guessed from the URL in get()
        private int analyticsSessionType = DEFAULT_ANALYTICS_TYPE;
        private float volume = 1f;
        @Nullable
        private AbrConfiguration abrConfiguration = null;
        @Nullable
        private BufferConfiguration bufferConfiguration = SdkConsts.DEFAULT_BUFFER_CONFIGURATION;
        private LiveConfiguration liveConfiguration = SdkConsts.DEFAULT_LIVE_CONFIGURATION;
        @NonNull
        private NetworkConfiguration networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;
        private TrickplayConfiguration trickplayConfiguration = SdkConsts.DEFAULT_PLAYER_TRICKPLAY_CONFIGURATION;
        private boolean enableTrickplayMode = false;
        private boolean enableDashEventCallback = PlayerSDK.ENABLE_DASH_EVENT_CALLBACK;
        private DrmConfiguration drmConfiguration = null;
        private CasConfiguration casConfiguration = null;
        private AdRequest adRequest = null;
        private boolean enableAdSpeedUp = PlayerSDK.ENABLE_AD_SPEED_UP;
        private boolean restoreSpeed = PlayerSDK.RESTORE_SPEED;
        private Point videoSizeFilter = PlayerSDK.VIDEO_SIZE_FILTER;
        /**
         * Null until the first codec is added. The add methods create the list on demand, and the
         * PlayerConfig constructor turns null into an empty list.
         */
        private List<MediaCodecInfo> preferredCodecInfos = null;
        private String downloadFolder = null;
        private String userID = null;
        private String configurationUrl = null;
        private String id = null;
        /**
         * Null until contentUrl(String) accepts a non-empty value. It can stay null only through
         * fromBundle, and only when an AdRequest is present.
         */
        private String contentUrl = null;
        private String preferredTextLanguage = null;
        private String preferredAudioLanguage = null;
        private boolean mergeVideoTracks = PlayerSDK.MERGE_VIDEO_TRACKS;
        private boolean enableWorkaroundEveryVideoFrameIsSyncFrame = PlayerSDK.ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME;
        private boolean clipPeriods = PlayerSDK.CLIP_PERIODS;
        private boolean forceInStreamDrmInitData = PlayerSDK.FORCE_IN_STREAM_DRM_INIT_DATA;
        private boolean enableTunneling = false;
        private boolean enableTunnelingWithoutAudio = false;
        private boolean autoPlay = true; // Start playing asap.
        private boolean live = false;
        private boolean threesixty = false;
        private Bundle contentParameters = null;
        private Bundle segmentParameters = null;
        private Bundle contentQueryParameters = null;
        private Bundle segmentQueryParameters = null;
        private List<SideloadedTrack> sideloadedTracks = null;
        private Bundle metaData = null;
        private boolean preservePlayerViewSurface = false;
        private boolean preservePlayerResources = false;
        private boolean pushBlackScreenOnDispose = false;
        private boolean useStandaloneMediaClock = false;
        private boolean enableLooping = false;
        private AnalyticsMetaData analyticsMetaData = null;
        private AudioAttributes audioAttributes = SdkConsts.DEFAULT_AUDIO_ATTRIBUTES;
        private AdSchedule adSchedule = SdkConsts.DEFAULT_AD_SCHEDULE;
        private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
        private boolean useEth0 = true;
        private boolean allowHlsChunklessPreparation = true;
        /**
         * Default subtitle subsample type. fromBundle keeps it when
         * INTENT_SUBTITLE_SUB_SAMPLE_TYPE is absent.
         */
        private int subtitleSubSampleType = 2;

        /**
         * Constructs a new Builder from the given <code>content url</code>.
         *
         * @param contentUrl the content url
         */
        public Builder(@NonNull String contentUrl) {
            // Validated at once: a null or empty URL throws NullPointerException here, before any
            // other setter runs.
            contentUrl(contentUrl);
        }

        /**
         * Constructs a new Builder from the given arguments Bundle
         *
         * @param args a Bundle that contains the configuration parameters
         */
        public Builder(@NonNull Bundle args) {
            // fromBundle runs on the field defaults above, so every key missing from args keeps
            // its default. A Bundle with neither a URL nor an AdRequest throws.
            fromBundle(args);
        }

        /**
         * Constructs a new Builder from the given configuration {@link PlayerConfig}
         *
         * @param playerConfig the playerConfig to use
         */
        public Builder(@NonNull PlayerConfig playerConfig) {
            // Copies every field from playerConfig; see fromConfig for what is shared and what is
            // copied.
            fromConfig(playerConfig);
        }

        /**
         * Checks the type of the provided {@code value}.
         *
         * @param value        an Object that its type will be checked against the {@code type} parameter
         * @param type         the class type to check the value instance against
         * @param defaultValue this will be the value to return in case that the passed {@code value} is <code>null</code>
         * @param message      the message that will be shown in the description of the exception when the type is incompatible
         * @return the {@code value}, or {@code defaultValue} if {@code value} is <code>null</code>
         * @throws IllegalArgumentException if the parameter {@code value} is not an instance of the Class {@code type}
         */
        public static Object typeCheck(@Nullable Object value, @NonNull Class<?> type, @Nullable Object defaultValue, @NonNull String message) throws IllegalArgumentException {
            // A null value, whether the key is missing or stored as null, gives defaultValue, so
            // the two cases cannot be told apart.
            if (value == null) return defaultValue;
            // isAssignableFrom accepts the type or any subclass of it. Boxed numbers are not
            // converted: an Integer stored under a key expected as Long throws here, for example
            // putInt("INTENT_POSITION_TO_PLAY", 5).
            if (!type.isAssignableFrom(value.getClass())) {
                throw new IllegalArgumentException(message);
            }
            // The result is an Object; callers cast it. For generic containers only the outer
            // class is checked, not the element types.
            return value;
        }

        /**
         * Sets the configuration parameters from a {@link PlayerConfig} object.
         *
         * @param playerConfig to use for constructing a PlayerConfig object
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder fromConfig(@NonNull PlayerConfig playerConfig) {
            // An explicit check, as the @NonNull annotation does not stop a null at run time.
            if (playerConfig == null) {
                throw new NullPointerException("Null PlayerConfig not permitted!");
            }

            // Copies every field, so the new builder starts as an exact copy. The decoder fallback
            // flags arrive already adjusted by the constructor's codec rule.
            this.positionUs = playerConfig.positionUs;
            this.clippingStartUs = playerConfig.clippingStartUs;
            this.clippingEndUs = playerConfig.clippingEndUs;
            this.subtitlesTrackGroupIndex = playerConfig.subtitlesTrackGroupIndex;
            this.subtitlesTrackIndex = playerConfig.subtitlesTrackIndex;
            this.audioTrackGroupIndex = playerConfig.audioTrackGroupIndex;
            this.audioTrackIndex = playerConfig.audioTrackIndex;
            this.volume = playerConfig.volume;
            this.pauseOnHdmiDisconnected = playerConfig.pauseOnHdmiDisconnected;
            this.videoTrackGroupIndex = playerConfig.videoTrackGroupIndex;
            this.abrConfiguration = playerConfig.abrConfiguration;
            this.bufferConfiguration = playerConfig.bufferConfiguration;
            this.mergeVideoTracks = playerConfig.mergeVideoTracks;
            this.enableWorkaroundEveryVideoFrameIsSyncFrame = playerConfig.enableWorkaroundEveryVideoFrameIsSyncFrame;
            this.clipPeriods = playerConfig.clipPeriods;
            this.forceInStreamDrmInitData = playerConfig.forceInStreamDrmInitData;
            this.videoCodecFilter = playerConfig.videoCodecFilter;
            this.audioCodecFilter = playerConfig.audioCodecFilter;
            // Copied into a new ArrayList because the config holds a read-only list. Without the
            // copy, mediaCodecInfos, videoCodec or audioCodec on this builder would throw
            // UnsupportedOperationException.
            this.preferredCodecInfos = new ArrayList<>(playerConfig.preferredCodecInfos);
            this.videoSizeFilter = playerConfig.videoSizeFilter;
            this.downloadFolder = playerConfig.downloadFolder;
            this.enableTunneling = playerConfig.enableTunneling;
            this.enableTunnelingWithoutAudio = playerConfig.enableTunnelingWithoutAudio;
            this.analyticsSessionType = playerConfig.analyticsSessionType;
            this.userID = playerConfig.userID;
            this.liveConfiguration = playerConfig.liveConfiguration;
            this.networkConfiguration = playerConfig.networkConfiguration;
            this.trickplayConfiguration = playerConfig.trickplayConfiguration;
            this.enableTrickplayMode = playerConfig.enableTrickplayMode;
            this.enableDashEventCallback = playerConfig.enableDashEventCallback;
            this.adRequest = playerConfig.adRequest;
            this.enableAdSpeedUp = playerConfig.enableAdSpeedUp;
            this.restoreSpeed = playerConfig.restoreSpeed;

            this.configurationUrl = playerConfig.configurationUrl;
            this.id = playerConfig.id;
            // Assigned directly, not through contentUrl(String), so the non-empty check is skipped
            // here. A config with a null contentUrl copies over unchanged.
            this.contentUrl = playerConfig.contentUrl;
            // The copied contentType is usually no longer -1, so get() does not guess again even
            // if contentUrl is changed later.
            this.contentType = playerConfig.contentType;
            this.autoPlay = playerConfig.autoPlay;
            this.live = playerConfig.live;
            this.threesixty = playerConfig.threesixty;
            this.preferredTextLanguage = playerConfig.preferredTextLanguage;
            this.preferredAudioLanguage = playerConfig.preferredAudioLanguage;
            // The read-only list can be shared because the builder only ever replaces this list,
            // never adds to it.
            this.sideloadedTracks = playerConfig.sideloadedTracks;
            this.metaData = playerConfig.metaData;

            this.contentParameters = playerConfig.contentParameters;
            this.segmentParameters = playerConfig.segmentParameters;
            this.contentQueryParameters = playerConfig.contentQueryParameters;
            this.segmentQueryParameters = playerConfig.segmentQueryParameters;
            this.drmConfiguration = playerConfig.drmConfiguration;
            this.casConfiguration = playerConfig.casConfiguration;
            this.preservePlayerViewSurface = playerConfig.preservePlayerViewSurface;
            this.preservePlayerResources = playerConfig.preservePlayerResources;
            this.pushBlackScreenOnDispose = playerConfig.pushBlackScreenOnDispose;
            this.useStandaloneMediaClock = playerConfig.useStandaloneMediaClock;
            this.enableLooping = playerConfig.enableLooping;
            this.analyticsMetaData = playerConfig.analyticsMetaData;
            this.audioAttributes = playerConfig.audioAttributes;
            this.adSchedule = playerConfig.adSchedule;
            this.videoFilterConfiguration = playerConfig.videoFilterConfiguration;
            this.useEth0 = playerConfig.useEth0;
            this.videoDecoderFallback = playerConfig.videoDecoderFallback;
            this.audioDecoderFallback = playerConfig.audioDecoderFallback;
            this.unsecureDecoderFallback = playerConfig.unsecureDecoderFallback;
            this.allowHlsChunklessPreparation = playerConfig.allowHlsChunklessPreparation;

            this.subtitleSubSampleType = playerConfig.subtitleSubSampleType;
            return this;
        }

        /**
         * Sets the configuration parameters from a Bundle object.
         *
         * @param args a Bundle that contains the configuration parameters
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder fromBundle(@NonNull Bundle args) {
            // An explicit check; a null Bundle is rejected before any key is read.
            if (args == null) {
                throw new NullPointerException("Null Bundle not permitted!");
            }

            // Read into a local first; it is applied through contentUrl(String) only after the
            // other keys are read.
            String contentUrl = (String) typeCheck(args.get("INTENT_URL"), String.class, this.contentUrl, "Expected a String for the value of INTENT_URL");
            // Read before the URL check below, because a missing URL is allowed only when an
            // AdRequest is present.
            this.adRequest = (AdRequest) typeCheck(args.get("INTENT_ADVERTS_DATA"), AdRequest.class, this.adRequest, "Expected a Bundle for the value of INTENT_ADVERTS_DATA");
            this.enableAdSpeedUp = (Boolean) typeCheck(args.get("INTENT_ENABLE_AD_SPEED_UP"), Boolean.class, this.enableAdSpeedUp, "Expected a Boolean for the value of INTENT_ENABLE_AD_SPEED_UP");
            this.restoreSpeed = (Boolean) typeCheck(args.get("INTENT_RESTORE_SPEED"), Boolean.class, this.restoreSpeed, "Expected a Boolean for the value of INTENT_RESTORE_SPEED");


            // The fallback is this.contentUrl, so a builder created from a URL can take a Bundle
            // without INTENT_URL. A fresh Builder(Bundle) has none and needs either a URL or an
            // AdRequest.
            if (contentUrl == null) {
                if (adRequest == null)
                    throw new NullPointerException("No URL specified. Use SdkConsts.INTENT_URL to inject the playback URL");
                else {
                    // In the ad-only case contentUrl stays null, and get() then skips format
                    // guessing.
                    Log.w(TAG, "URL is null, assuming ads request to provide one");
                }
            }

            this.autoPlay = (Boolean) typeCheck(args.get("INTENT_START_PLAYING"), Boolean.class, this.autoPlay, "Expected a Boolean for the value of INTENT_START_PLAYING");
            this.drmConfiguration = (DrmConfiguration) typeCheck(args.get("INTENT_DRM_CONFIGURATION"), DrmConfiguration.class, this.drmConfiguration, "Expected a DrmConfiguration for the value of INTENT_DRM_CONFIGURATION");
            this.casConfiguration = (CasConfiguration) typeCheck(args.get("INTENT_CAS_CONFIGURATION"), CasConfiguration.class, this.casConfiguration, "Expected a CasConfiguration for the value of INTENT_CAS_CONFIGURATION");
            // Long keys must hold a Long. An int put into the Bundle for these three keys throws
            // IllegalArgumentException in typeCheck.
            this.positionUs = (Long) typeCheck(args.get("INTENT_POSITION_TO_PLAY"), Long.class, this.positionUs, "Expected a Long for the value of INTENT_POSITION_TO_PLAY");
            this.clippingStartUs = (Long) typeCheck(args.get("INTENT_CLIPPING_START"), Long.class, this.clippingStartUs, "Expected a Long for the value of INTENT_CLIPPING_START");
            this.clippingEndUs = (Long) typeCheck(args.get("INTENT_CLIPPING_END"), Long.class, this.clippingEndUs, "Expected a Long for the value of INTENT_CLIPPING_END");
            this.audioTrackGroupIndex = (Integer) typeCheck(args.get("INTENT_AUDIO_TRACK_GROUP_IDX"), Integer.class, this.audioTrackGroupIndex, "Expected a int for the value of INTENT_AUDIO_TRACK_GROUP_IDX");
            this.audioTrackIndex = (Integer) typeCheck(args.get("INTENT_AUDIO_TRACK_IDX"), Integer.class, this.audioTrackIndex, "Expected a int for the value of INTENT_AUDIO_TRACK_IDX");
            this.subtitlesTrackGroupIndex = (Integer) typeCheck(args.get("INTENT_SUBTITLE_TRACK_GROUP_IDX"), Integer.class, this.subtitlesTrackGroupIndex, "Expected a int for the value of INTENT_SUBTITLE_TRACK_GROUP_IDX");
            this.subtitlesTrackIndex = (Integer) typeCheck(args.get("INTENT_SUBTITLE_TRACK_IDX"), Integer.class, this.subtitlesTrackIndex, "Expected a int for the value of INTENT_SUBTITLE_TRACK_IDX");
            // Must be stored as a float (putFloat); a double fails the Float type check.
            this.volume = (Float) typeCheck(args.get("INTENT_AUDIO_VOLUME"), Float.class, this.volume, "Expected a float for the value of INTENT_AUDIO_VOLUME");
            this.pauseOnHdmiDisconnected = (Boolean) typeCheck(args.get("INTENT_PAUSE_ON_HDMI_DISCONNECTED"), Boolean.class, this.pauseOnHdmiDisconnected, "Expected a boolean for the value of INTENT_PAUSE_ON_HDMI_DISCONNECTED");
            this.videoTrackGroupIndex = (Integer) typeCheck(args.get("INTENT_VIDEO_TRACK_GROUP_IDX"), Integer.class, this.videoTrackGroupIndex, "Expected a int for the value of INTENT_VIDEO_TRACK_GROUP_IDX");
            this.abrConfiguration = (AbrConfiguration) typeCheck(args.get("INTENT_ABR_CONFIGURATION"), AbrConfiguration.class, this.abrConfiguration, "Expected an AbrConfiguration for the value of INTENT_ABR_CONFIGURATION");

            this.mergeVideoTracks = (Boolean) typeCheck(args.get("INTENT_MERGE_VIDEO_TRACKS"), Boolean.class, this.mergeVideoTracks, "Expected a boolean for the value of INTENT_MERGE_VIDEO_TRACKS");
            this.enableWorkaroundEveryVideoFrameIsSyncFrame = (Boolean) typeCheck(args.get("INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME"), Boolean.class, this.enableWorkaroundEveryVideoFrameIsSyncFrame, "Expected a boolean for the value of INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME");
            this.clipPeriods = (Boolean) typeCheck(args.get("INTENT_CLIP_PERIODS"), Boolean.class, this.clipPeriods, "Expected a boolean for the value of INTENT_CLIP_PERIODS");
            this.forceInStreamDrmInitData = (Boolean) typeCheck(args.get("INTENT_FORCE_IN_STREAM_DRM_INIT_DATA"), Boolean.class, this.forceInStreamDrmInitData, "Expected a boolean for the value of INTENT_FORCE_IN_STREAM_DRM_INIT_DATA");
            this.videoCodecFilter = (Integer) typeCheck(args.get("INTENT_VIDEO_CODEC_FILTER"), Integer.class, this.videoCodecFilter, "Expected a int for the value of INTENT_VIDEO_CODEC_FILTER");
            this.audioCodecFilter = (Integer) typeCheck(args.get("INTENT_AUDIO_CODEC_FILTER"), Integer.class, this.audioCodecFilter, "Expected a int for the value of INTENT_AUDIO_CODEC_FILTER");
            // Unlike the other keys, the default here is a new empty list, not the current value.
            // A missing key therefore drops codecs added to this builder earlier. Only the
            // ArrayList class is checked, not the element types.
            this.preferredCodecInfos = (ArrayList) typeCheck(args.get(INTENT_PREFERRED_CODEC_INFOS), ArrayList.class, new ArrayList<>(), "Expected an ArrayList of MediaCodecInfo for the value of INTENT_PREFERRED_CODEC_INFOS");
            this.videoSizeFilter = (Point) typeCheck(args.get("INTENT_VIDEO_SIZE_FILTER"), Point.class, this.videoSizeFilter, "Expected a Point for the value of INTENT_VIDEO_SIZE_FILTER");
            this.enableTunneling = (Boolean) typeCheck(args.get("INTENT_TUNNELING_ENABLED"), Boolean.class, this.enableTunneling, "Expected a boolean for the value of INTENT_TUNNELING_ENABLED");
            this.enableTunnelingWithoutAudio = (Boolean) typeCheck(args.get("INTENT_TUNNELING_WITHOUT_AUDIO_ENABLED"), Boolean.class, this.enableTunnelingWithoutAudio, "Expected a boolean for the value of INTENT_TUNNELING_WITHOUT_AUDIO_ENABLED");

            // A missing key keeps the current value, which is -1 on a fresh builder, so get() can
            // still guess the type later.
            this.contentType = (Integer) typeCheck(args.get("INTENT_CONTENT_TYPE"), Integer.class, this.contentType, "Expected a int for the value of INTENT_CONTENT_TYPE");
            // Checked right after reading, so a bad stored value fails here and not later in
            // get().
            SdkConsts.assertValidContentType(contentType);
            this.preferredAudioLanguage = (String) typeCheck(args.get("INTENT_PREFERRED_AUDIO_LANGUAGE"), String.class, this.preferredAudioLanguage, "Expected a String for the value of INTENT_PREFERRED_AUDIO_LANGUAGE");
            this.preferredTextLanguage = (String) typeCheck(args.get("INTENT_PREFERRED_TEXT_LANGUAGE"), String.class, this.preferredTextLanguage, "Expected a String for the value of INTENT_PREFERRED_TEXT_LANGUAGE");
            this.bufferConfiguration = (BufferConfiguration) typeCheck(args.get("INTENT_BUFFER_CONFIGURATION"), BufferConfiguration.class, this.bufferConfiguration, "Expected a BufferConfiguration for the value of INTENT_BUFFER_CONFIGURATION");
            this.userID = (String) typeCheck(args.get("INTENT_USER_ID"), String.class, this.userID, "Expected a String for the value of INTENT_USER_ID");
            this.liveConfiguration = (LiveConfiguration) typeCheck(args.get("INTENT_LIVE_CONFIGURATION"), LiveConfiguration.class, this.liveConfiguration, "Expected a LiveConfiguration for the value of INTENT_LIVE_CONFIGURATION");
            this.networkConfiguration = (NetworkConfiguration) typeCheck(args.get("INTENT_NETWORK_CONFIGURATION"), NetworkConfiguration.class, this.networkConfiguration, "Expected a NetworkConfiguration for the value of INTENT_NETWORK_CONFIGURATION");
            this.trickplayConfiguration = (TrickplayConfiguration) typeCheck(args.get("INTENT_TRICKPLAY_CONFIGURATION"), TrickplayConfiguration.class, this.trickplayConfiguration, "Expected a TrickplayConfiguration for the value of INTENT_TRICKPLAY_CONFIGURATION");
            this.enableTrickplayMode = (Boolean) typeCheck(args.get("INTENT_TRICKPLAY_ENABLED"), Boolean.class, this.enableTrickplayMode, "Expected a boolean for the value of INTENT_TRICKPLAY_ENABLED");
            this.enableDashEventCallback = (Boolean) typeCheck(args.get("INTENT_ENABLE_DASH_EVENT_CALLBACK"), Boolean.class, this.enableDashEventCallback, "Expected a boolean for the value of INTENT_ENABLE_DASH_EVENT_CALLBACK");
            this.downloadFolder = (String) typeCheck(args.get("INTENT_DOWNLOAD_FOLDER"), String.class, this.downloadFolder, "Expected a String for the value of INTENT_DOWNLOAD_FOLDER");
            this.analyticsSessionType = (Integer) typeCheck(args.get("INTENT_ANALYTICS_SESSION_TYPE"), Integer.class, this.analyticsSessionType, "Expected a int for the value of INTENT_ANALYTICS_SESSION_TYPE");

            this.configurationUrl = (String) typeCheck(args.get(INTENT_CONFIGURATION_URL), String.class, this.configurationUrl, "Expected a String for the value of INTENT_CONFIGURATION_URL");
            this.id = (String) typeCheck(args.get(INTENT_CONFIGURATION_ID), String.class, this.id, "Expected a String for the value of INTENT_CONFIGURATION_ID");

            // Applied only when a URL was found, so the ad-only case does not trip the non-empty
            // check. An empty string stored under INTENT_URL does reach this call and throws
            // NullPointerException.
            if (contentUrl != null)
                contentUrl(contentUrl);

            this.live = (Boolean) typeCheck(args.get(PlayerConfig.INTENT_LIVE), Boolean.class, this.live, "Expected a boolean for the value of INTENT_LIVE");
            this.threesixty = (Boolean) typeCheck(args.get(PlayerConfig.INTENT_THREESIXTY), Boolean.class, this.threesixty, "Expected a boolean for the value of INTENT_THREESIXTY");
            this.preservePlayerViewSurface = (Boolean) typeCheck(args.get("INTENT_PRESERVE_PLAYER_VIEW_SURFACE"), Boolean.class, this.preservePlayerViewSurface, "Expected a boolean for the value of INTENT_PRESERVE_PLAYER_VIEW_SURFACE");
            this.preservePlayerResources = (Boolean) typeCheck(args.get("INTENT_PRESERVE_PLAYER_RESOURCES"), Boolean.class, this.preservePlayerResources, "Expected a boolean for the value of INTENT_PRESERVE_PLAYER_RESOURCES");
            this.pushBlackScreenOnDispose = (Boolean) typeCheck(args.get("INTENT_PUSH_BLACK_SCREEN_ON_DISPOSE"), Boolean.class, this.pushBlackScreenOnDispose, "Expected a boolean for the value of INTENT_PUSH_BLACK_SCREEN_ON_DISPOSE");
            this.useStandaloneMediaClock = (Boolean) typeCheck(args.get("INTENT_USE_STANDALONE_MEDIA_CLOCK"), Boolean.class, this.useStandaloneMediaClock, "Expected a boolean for the value of INTENT_USE_STANDALONE_MEDIA_CLOCK");
            this.enableLooping = (Boolean) typeCheck(args.get("INTENT_ENABLE_LOOPING"), Boolean.class, this.enableLooping, "Expected a boolean for the value of INTENT_ENABLE_LOOPING");
            this.useEth0 = (Boolean) typeCheck(args.get("INTENT_USE_ETH0"), Boolean.class, this.useEth0, "Expected a boolean for the value of INTENT_USE_ETH0");
            this.videoDecoderFallback = (Boolean) typeCheck(args.get("INTENT_VIDEO_DECODER_FALLBACK"), Boolean.class, this.videoDecoderFallback, "Expected a boolean for the value of INTENT_VIDEO_DECODER_FALLBACK");
            this.audioDecoderFallback = (Boolean) typeCheck(args.get("INTENT_AUDIO_DECODER_FALLBACK"), Boolean.class, this.audioDecoderFallback, "Expected a boolean for the value of INTENT_AUDIO_DECODER_FALLBACK");
            this.unsecureDecoderFallback = (Boolean) typeCheck(args.get("INTENT_UNSECURE_DECODER_FALLBACK"), Boolean.class, this.unsecureDecoderFallback, "Expected a boolean for the value of INTENT_UNSECURE_DECODER_FALLBACK");
            this.allowHlsChunklessPreparation = (Boolean) typeCheck(args.get("INTENT_ALLOW_HLS_CHUNKLESS_PREPARATION"), Boolean.class, this.allowHlsChunklessPreparation, "Expected a boolean for the value of INTENT_ALLOW_HLS_CHUNKLESS_PREPARATION");
            this.subtitleSubSampleType = (Integer) typeCheck(args.get("INTENT_SUBTITLE_SUB_SAMPLE_TYPE"), Integer.class, this.subtitleSubSampleType, "Expected an integer for the value of INTENT_SUBTITLE_SUB_SAMPLE_TYPE");

            // Collects sideloaded tracks from three sources in a fixed order: subtitle Bundles,
            // then INTENT_SIDELOADED_TRACKS_ARRAYLIST, then the thumbnail track. The result
            // replaces any tracks the builder had.
            ArrayList<SideloadedTrack> tmpList = new ArrayList<>();

            // An older input form: each entry is a Bundle describing one subtitle. save never
            // writes this key, so these tracks come back only under
            // INTENT_SIDELOADED_TRACKS_ARRAYLIST.
            Collection<Bundle> subtitlesBundles = (Collection<Bundle>) typeCheck(args.get("INTENT_SUBTITLE_BUNDLE_ARRAYLIST"), ArrayList.class, Collections.EMPTY_LIST, "Expected an ArrayList of Bundle for the value of INTENT_SUBTITLE_BUNDLE_ARRAYLIST");
            // Only the ArrayList class was checked, so an element that is not a Bundle fails here
            // with ClassCastException.
            for (Bundle b : subtitlesBundles) {
                String url = (String) typeCheck(b.get("INTENT_SUBTITLE_URL"), String.class, null, "Expected a String for the value of INTENT_SUBTITLE_URL");
                String mimeType = (String) typeCheck(b.get("INTENT_SUBTITLE_MIME_TYPE"), String.class, null, "Expected a String for the value of INTENT_SUBTITLE_MIME_TYPE");
                String language = (String) typeCheck(b.get("INTENT_SUBTITLE_LANGUAGE"), String.class, null, "Expected a String for the value of INTENT_SUBTITLE_LANGUAGE");
                String name = (String) typeCheck(b.get("INTENT_SUBTITLE_NAME"), String.class, null, "Expected a String for the value of INTENT_SUBTITLE_NAME");
                // URL and MIME type are required; language and name may be null.
                if (url == null) {
                    throw new NullPointerException("null subtitle URL not permitted!");
                }
                if (mimeType == null) {
                    throw new NullPointerException("null subtitle mime type not permitted!");
                }
                // The label comes from INTENT_SUBTITLE_NAME.
                tmpList.add(new SideloadedTrack.SubtitleBuilder()
                        .label(name)
                        .mimeType(mimeType)
                        .url(url)
                        .language(language)
                        .get()
                );
            }
            ArrayList<SideloadedTrack> sideloadedTracks = (ArrayList<SideloadedTrack>) typeCheck(args.get("INTENT_SIDELOADED_TRACKS_ARRAYLIST"), ArrayList.class, null, "Expected an ArrayList of SideloadedTrack for the value of INTENT_SIDELOADED_TRACKS_ARRAYLIST");
            // A missing key adds nothing; entries are appended after the subtitle Bundle tracks.
            if (sideloadedTracks != null) {
                tmpList.addAll(sideloadedTracks);
            }

            // At most one thumbnail track, added last.
            ThumbnailDataTrack thumbnailDataTrack = (ThumbnailDataTrack) typeCheck(args.get("com.branovex.thumbnail.data"), ThumbnailDataTrack.class, null, "Expected a ThumbnailDataTrack for the value of SdkConsts.INTENT_THUMBNAILS_DATA");
            if (thumbnailDataTrack != null) {
                tmpList.add(new SideloadedTrack.ThumbnailBuilder()
                        .gridWidth(thumbnailDataTrack.getGridWidth())
                        .gridHeight(thumbnailDataTrack.getGridHeight())
                        .url(thumbnailDataTrack.getUrl())
                        .intervalMs(thumbnailDataTrack.getTimeMs())
                        .thumbnailType(thumbnailDataTrack.getType())
                        .get());
            }

            // Copied into a new list, and the builder field is never null after this method.
            this.sideloadedTracks = new ArrayList<>(tmpList);


            // A fresh Bundle filled with putAll, so later changes to args do not reach the
            // builder. Copying also means Bundle.EMPTY, the default when the key is missing, is
            // never stored or changed. Existing metadata on the builder is replaced, not merged.
            this.metaData = new Bundle();
            Bundle metadata = (Bundle) typeCheck(args.get(INTENT_METADATA), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_METADATA");
            this.metaData.putAll(metadata);

            // All four parameter Bundles are rebuilt from scratch and are never null after this
            // method. Any earlier values on the builder are dropped.
            this.contentParameters = new Bundle();
            this.segmentParameters = new Bundle();
            this.contentQueryParameters = new Bundle();
            this.segmentQueryParameters = new Bundle();

            // The shared query and header Bundles apply to both content and segment requests.
            Bundle queryBundle = (Bundle) typeCheck(args.get("INTENT_QUERY_PARAMS_BUNDLE"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_QUERY_PARAMS_BUNDLE");
            Bundle headerBundle = (Bundle) typeCheck(args.get("INTENT_HEADER_PARAMS_BUNDLE"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_HEADER_PARAMS_BUNDLE");

            // The shared headers go in first and the specific Bundles below go in after them, so
            // on a repeated key the specific value wins. For example, header {"A":"1"} with
            // content parameters {"A":"2"} gives contentParameters A=2 and segmentParameters A=1.
            this.contentParameters.putAll(headerBundle);
            this.segmentParameters.putAll(headerBundle);
            this.contentQueryParameters.putAll(queryBundle);
            this.segmentQueryParameters.putAll(queryBundle);

            this.contentParameters.putAll((Bundle) typeCheck(args.get("INTENT_CONTENT_PARAMETERS"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_CONTENT_PARAMETERS"));
            this.segmentParameters.putAll((Bundle) typeCheck(args.get("INTENT_SEGMENT_PARAMETERS"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_SEGMENT_PARAMETERS"));
            this.contentQueryParameters.putAll((Bundle) typeCheck(args.get("INTENT_CONTENT_QUERY_PARAMETERS"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_CONTENT_QUERY_PARAMETERS"));
            this.segmentQueryParameters.putAll((Bundle) typeCheck(args.get("INTENT_SEGMENT_QUERY_PARAMETERS"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_SEGMENT_QUERY_PARAMETERS"));
            // The default is null, not the current value, so a missing key clears analytics
            // metadata set on this builder earlier.
            this.analyticsMetaData = (AnalyticsMetaData) typeCheck(args.get("INTENT_ANALYTICS_DATA"), AnalyticsMetaData.class, null, "Expected a AnalyticsMetaData for the value of SdkConsts.INTENT_ANALYTICS_DATA");
            // These three keep the current value when the key is missing, as most fields do.
            this.audioAttributes = (AudioAttributes) typeCheck(args.get("INTENT_AUDIO_ATTRIBUTES"), AudioAttributes.class, audioAttributes, "Expected a AudioAttributes for the value of SdkConsts.INTENT_AUDIO_ATTRIBUTES");
            this.adSchedule = (AdSchedule) typeCheck(args.get("INTENT_AD_SCHEDULE"), AdSchedule.class, adSchedule, "Expected a AdSchedule for the value of SdkConsts.INTENT_AD_SCHEDULE");
            this.videoFilterConfiguration = (VideoFilterConfiguration) typeCheck(args.get("INTENT_VIDEO_FILTER"), VideoFilterConfiguration.class, videoFilterConfiguration, "Expected a VideoFilterConfiguration for the value of SdkConsts.INTENT_VIDEO_FILTER");

            return this;
        }

        /**
         * Sets the initial playback position.
         *
         * @param positionUs the position in microseconds
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder positionUs(long positionUs) {
            this.positionUs = positionUs;
            return this;
        }

        /**
         * Sets the start of clipping point to the playback.
         *
         * @param clippingStartUs the clipping start position in microseconds
         * @return {@code this} object, for grouping methods calls.
         * @see com.google.android.exoplayer2.C#TIME_UNSET
         */
        @NonNull
        public Builder clippingStartUs(long clippingStartUs) {
            this.clippingStartUs = clippingStartUs;
            return this;
        }

        /**
         * Sets the end of clipping point to the playback.
         *
         * @param clippingEndUs the clipping end position in microseconds
         * @return {@code this} object, for grouping methods calls.
         * @see com.google.android.exoplayer2.C#TIME_UNSET
         */
        @NonNull
        public Builder clippingEndUs(long clippingEndUs) {
            this.clippingEndUs = clippingEndUs;
            return this;
        }

        /**
         * Sets the subtitles track group index.
         *
         * @param subtitlesTrackGroupIndex the subtitles track group index to use for playback
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder subtitlesTrackGroupIndex(int subtitlesTrackGroupIndex) {
            this.subtitlesTrackGroupIndex = subtitlesTrackGroupIndex;
            return this;
        }

        /**
         * Sets the subtitles track index.
         *
         * @param subtitlesTrackIndex the subtitles track index to use for playback
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder subtitlesTrackIndex(int subtitlesTrackIndex) {
            this.subtitlesTrackIndex = subtitlesTrackIndex;
            return this;
        }

        /**
         * Sets the audio track group index.
         *
         * @param audioTrackGroupIndex the audio track group index to use for playback
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder audioTrackGroupIndex(int audioTrackGroupIndex) {
            this.audioTrackGroupIndex = audioTrackGroupIndex;
            return this;
        }

        /**
         * Sets the audio track index.
         *
         * @param audioTrackIndex the audio track index to use for playback
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder audioTrackIndex(int audioTrackIndex) {
            this.audioTrackIndex = audioTrackIndex;
            return this;
        }

        /**
         * Sets the audio volume. Range goes from 0 - 1.
         *
         * @param volume the audio volume
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder volume(float volume) {
            // Stored as given; nothing here limits the value to the 0 - 1 range.
            this.volume = volume;
            return this;
        }

        /**
         * Whether playback should be paused when HDMI connectivity change occurs.
         *
         * @param pauseOnHdmiDisconnected if true the playback will be paused when HDMI connectivity change occurs
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder pauseOnHdmiDisconnected(boolean pauseOnHdmiDisconnected) {
            this.pauseOnHdmiDisconnected = pauseOnHdmiDisconnected;
            return this;
        }

        /**
         * Sets the video track group index.
         *
         * @param videoTrackGroupIndex the video track group index to use for playback
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder videoTrackGroupIndex(int videoTrackGroupIndex) {
            this.videoTrackGroupIndex = videoTrackGroupIndex;
            return this;
        }

        /**
         * Sets the Adaptive Bitrate Algorithm configuration.
         *
         * @param abrConfiguration the ABR configuration to use for playback, default value is <code>null</code>
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder abrConfiguration(AbrConfiguration abrConfiguration) {
            this.abrConfiguration = abrConfiguration;
            return this;
        }


        /**
         * Sets the manual buffer configuration.
         *
         * @param bufferConfiguration the buffer configuration to use for playback, default value is {@link SdkConsts#DEFAULT_BUFFER_CONFIGURATION}
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder bufferConfiguration(BufferConfiguration bufferConfiguration) {
            this.bufferConfiguration = bufferConfiguration;
            return this;
        }

        /**
         * Sets whether the player should merge video tracks of different format (single/multi-codec).
         *
         * @param mergeVideoTracks Enables or disables merging.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder mergeVideoTracks(boolean mergeVideoTracks) {
            this.mergeVideoTracks = mergeVideoTracks;
            return this;
        }

        /**
         * Enables or disables clipping of Media Periods.
         *
         * @param clipPeriods Enables or disables the workaround.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder clipPeriods(boolean clipPeriods) {
            this.clipPeriods = clipPeriods;
            return this;
        }

        /**
         * Forces the use of the in-stream DrmInitData.
         *
         * @param forceInStreamDrmInitData Enables or disables the flag.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder forceInStreamDrmInitData(boolean forceInStreamDrmInitData) {
            this.forceInStreamDrmInitData = forceInStreamDrmInitData;
            return this;

        }

        /**
         * Enables or disables the workaround that treats every video frame as a sync frame.
         *
         * @param enableWorkaroundEveryVideoFrameIsSyncFrame Enables or disables the workaround.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder enableWorkaroundEveryVideoFrameIsSyncFrame(boolean enableWorkaroundEveryVideoFrameIsSyncFrame) {
            this.enableWorkaroundEveryVideoFrameIsSyncFrame = enableWorkaroundEveryVideoFrameIsSyncFrame;
            return this;
        }

        /**
         * Overrides the default SDK Video codec filter.
         *
         * @param videoCodecFilter the video codec filter.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder videoCodecFilter(int videoCodecFilter) {
            this.videoCodecFilter = videoCodecFilter;
            return this;
        }

        /**
         * Overrides the default SDK Audio codec filter.
         *
         * @param audioCodecFilter the audio codec filter.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder audioCodecFilter(int audioCodecFilter) {
            this.audioCodecFilter = audioCodecFilter;
            return this;
        }

        /**
         * Adds codec information for a specific device using {@link MediaCodecInfo} objects.
         *
         * @param codecInfos a list of MediaCodecInfos
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder mediaCodecInfos(ArrayList<MediaCodecInfo> codecInfos) {
            // Appends to the existing list rather than replacing it, so repeated calls add up. A
            // null argument fails in addAll.
            if (preferredCodecInfos == null) {
                preferredCodecInfos = new ArrayList<>();
            }
            preferredCodecInfos.addAll(codecInfos);
            return this;
        }

        /**
         * Adds the video codec information for a specific device using a codec name.
         *
         * @param name codec name
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder videoCodec(@Nullable String name) {
            if (preferredCodecInfos == null) {
                preferredCodecInfos = new ArrayList<>();
            }
            // The "video" mimeType is what the PlayerConfig constructor looks for when it turns
            // off video decoder fallback.
            preferredCodecInfos.add(new MediaCodecInfo("video", name));
            return this;
        }

        /**
         * Adds the audio codec information for a specific device using a codec name.
         *
         * @param name codec name
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder audioCodec(@Nullable String name) {
            if (preferredCodecInfos == null) {
                preferredCodecInfos = new ArrayList<>();
            }
            // The "audio" mimeType is what the PlayerConfig constructor looks for when it turns
            // off audio decoder fallback.
            preferredCodecInfos.add(new MediaCodecInfo("audio", name));
            return this;
        }

        /**
         * Overrides the default SDK video size filter.
         *
         * @param videoSizeFilter the video size filter to use when selecting tracks for adaptive playback.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder videoSizeFilter(Point videoSizeFilter) {
            this.videoSizeFilter = videoSizeFilter;
            return this;
        }

        /**
         * Sets the folder for storing downloaded items.
         *
         * @param downloadFolder the path where the SDK stores downloaded items.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder downloadFolder(String downloadFolder) {
            this.downloadFolder = downloadFolder;
            return this;
        }

        /**
         * Enabled or not the tunneling mode. It must be supported from the platform to be enabled.
         * Default value is false.
         *
         * @param enableTunneling whether to enable tunneling or not
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder enableTunneling(boolean enableTunneling) {
            this.enableTunneling = enableTunneling;
            return this;
        }

        /**
         * Enables or disables tunneling mode without audio.
         *
         * @param enableTunnelingWithoutAudio whether to enable tunneling without audio
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder enableTunnelingWithoutAudio(boolean enableTunnelingWithoutAudio) {
            this.enableTunnelingWithoutAudio = enableTunnelingWithoutAudio;
            return this;
        }

        /**
         * Sets the analytics session type.
         *
         * @param analyticsSessionType the analytics session type
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder analyticsSessionType(int analyticsSessionType) {
            this.analyticsSessionType = analyticsSessionType;
            return this;
        }

        /**
         * Sets the UserID to be reported to analytics.
         *
         * @param userID the user's ID string. By default it's <code>null</code>
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder userID(String userID) {
            this.userID = userID;
            return this;
        }


        /**
         * Sets the live configuration.
         *
         * @param liveConfiguration Custom live configuration, or null to disable live configuration.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder liveConfiguration(LiveConfiguration liveConfiguration) {
            this.liveConfiguration = liveConfiguration;
            return this;
        }

        /**
         * Set HTTP configuration of this session
         *
         * @param networkConfiguration a NetworkConfiguration
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder networkConfiguration(@NonNull NetworkConfiguration networkConfiguration) {
            this.networkConfiguration = networkConfiguration;
            return this;
        }

        /**
         * Set the Trickplay Configuration.
         *
         * @param config a TrickplayConfiguration.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder trickplayConfiguration(TrickplayConfiguration config) {
            this.trickplayConfiguration = config;
            return this;
        }

        /**
         * Enables Trickplay mode.
         *
         * @param enableTrickplayMode Enables or disables Trickplay mode.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder enableTrickplayMode(boolean enableTrickplayMode) {
            this.enableTrickplayMode = enableTrickplayMode;
            return this;
        }

        /**
         * Enables EventMessageBox callbacks for DASH.
         *
         * @param enableDashEventCallback Enables or disables Dash event callbacks.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder enableDashEventCallback(boolean enableDashEventCallback) {
            this.enableDashEventCallback = enableDashEventCallback;
            return this;
        }

        /**
         * Set the Advert Configuration.
         *
         * @param config a AdRequest.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder adRequest(AdRequest config) {
            this.adRequest = config;
            return this;
        }

        /**
         * Enable Ad Speed up.
         *
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder enableAdSpeedUp(boolean enableAdSpeedUp) {
            this.enableAdSpeedUp = enableAdSpeedUp;
            return this;
        }

        /**
         * Whether the SDK should restore the player to the previous speed on Ad completion.
         *
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder restoreSpeed(boolean restoreSpeed) {
            this.restoreSpeed = restoreSpeed;
            return this;
        }

        /**
         * Sets the configuration url for overriding the default SDK settings.
         *
         * @param configurationUrl the configuration url to use for setting up the SDK.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder configurationUrl(String configurationUrl) {
            this.configurationUrl = configurationUrl;
            return this;
        }

        /**
         * Sets the id of the configuration to use from the unified manifest obtained by the configuration url.
         *
         * @param id the configuration id to use for intializing the SDK.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Sets the content url player uses to fetch the content.
         *
         * @param contentUrl the actual content url, e.g. where the playlist is situated.
         * @return {@code this} object, for grouping methods calls.
         * @throws NullPointerException if the passed contentUrl is empty or null.
         */
        @NonNull
        public Builder contentUrl(@NonNull String contentUrl) {
            // An empty string is rejected as well as null. Both throw NullPointerException, which
            // fromBundle and the String constructor pass on to their callers.
            if (contentUrl == null || contentUrl.isEmpty()) {
                throw new NullPointerException("Content url cannot be null or empty.");
            }

            this.contentUrl = contentUrl;
            return this;
        }

        /**
         * Sets the content type of the passed content url.
         *
         * @param contentType The content type of the stream.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder contentType(int contentType) {
            // -1 asks get() to guess from contentUrl.
            this.contentType = contentType;
            return this;
        }

        /**
         * Whether to start playing when loaded and prepared.
         *
         * @param autoPlay sets the Autoplay behavior.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder autoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        /**
         * Whether to force consider the current playback as Live content.
         *
         * @param live Defines whether the content is considered live.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder live(boolean live) {
            this.live = live;
            return this;
        }

        /**
         * Whether to force consider the current playback as Threesixty content.
         *
         * @param threesixty if the given content is 360 content.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder threesixty(boolean threesixty) {
            this.threesixty = threesixty;
            return this;
        }

        /**
         * Sets the preferred Text (subtitle) language.
         *
         * @param preferredTextLanguage the preferred subtitle language.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder preferredTextLanguage(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
            return this;
        }

        /**
         * Sets the preferred Audio language.
         *
         * @param preferredAudioLanguage the preferred audio language.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder preferredAudioLanguage(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            return this;
        }

        /**
         * Sets the list of sideloaded tracks in the playback.
         *
         * @param tracks the sideloaded tracks.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder sideloadedTracks(ArrayList<SideloadedTrack> tracks) {
            // The list is held by reference until get(), which wraps it read-only without copying.
            this.sideloadedTracks = tracks;
            return this;
        }

        /**
         * Sets the metadata to set to Analytics and Adverts.
         *
         * @param metaData bundle with metadata.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder metaData(Bundle metaData) {
            this.metaData = metaData;
            return this;
        }

        /**
         * Sets the HTTP header parameters passed to the HTTP request of every content url call.
         *
         * @param parameters bundle with key-value pairs, indicating HTTP header parameters.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder contentParameters(Bundle parameters) {
            this.contentParameters = parameters;
            return this;
        }

        /**
         * Sets the HTTP header parameters passed to the HTTP request of every segment/media url call.
         *
         * @param parameters bundle with key-value pairs, indicating HTTP header parameters.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder segmentParameters(Bundle parameters) {
            this.segmentParameters = parameters;
            return this;
        }

        /**
         * Sets the HTTP query parameters used for the segment/media url from the player.
         *
         * @param parameters bundle with key-value pairs, indicating HTTP query parameters.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder segmentQueryParameters(Bundle parameters) {
            this.segmentQueryParameters = parameters;
            return this;
        }

        /**
         * Sets the HTTP query parameters used for the content url from the player.
         *
         * @param parameters bundle with key-value pairs, indicating HTTP query parameters.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder contentQueryParameters(Bundle parameters) {
            this.contentQueryParameters = parameters;
            return this;
        }

        /**
         * DRM specific configuration.
         *
         * @param conf a DrmConfiguration.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder drmConfiguration(DrmConfiguration conf) {
            this.drmConfiguration = conf;
            return this;
        }

        /**
         * CAS specific configuration.
         *
         * @param conf a CasConfiguration.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder casConfiguration(@Nullable CasConfiguration conf) {
            this.casConfiguration = conf;
            return this;
        }

        /**
         * Should the {@link PlayerView} keep the surface alive between state changes of the player.
         *
         * @param preservePlayerViewSurface If the player view should preserve its surface between state changes of the player.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder preservePlayerViewSurface(boolean preservePlayerViewSurface) {
            this.preservePlayerViewSurface = preservePlayerViewSurface;
            return this;
        }

        /**
         * Should the {@link Player} keep the controllers and engine alive between state changes of the player.
         *
         * @param preservePlayerResources If the player should preserve the renderers and engine, default false
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder preservePlayerResources(boolean preservePlayerResources) {
            this.preservePlayerResources = preservePlayerResources;
            return this;
        }

        /**
         * Should the {@link Player} push a black screen on the surface after stopping.
         *
         * @param pushBlackScreenOnDispose Should the {@link Player} push a black screen on the surface after stopping. Default false.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder pushBlackScreenOnDispose(boolean pushBlackScreenOnDispose) {
            this.pushBlackScreenOnDispose = pushBlackScreenOnDispose;
            return this;
        }

        /**
         * Use standalone media clock.
         *
         * @param useStandaloneMediaClock {@code true} to use a standalone media clock. Default {@code false}
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder useStandaloneMediaClock(boolean useStandaloneMediaClock) {
            this.useStandaloneMediaClock = useStandaloneMediaClock;
            return this;
        }

        /**
         * enables the loop
         *
         * @param enableLooping if true the player wraps back to the beginning of the content
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder enableLooping(boolean enableLooping) {
            this.enableLooping = enableLooping;
            return this;
        }

        /**
         * Sets advanced analytics metadata.
         *
         * @param analyticsMetaData advanced metadata.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder analyticsMetaData(AnalyticsMetaData analyticsMetaData) {
            this.analyticsMetaData = analyticsMetaData;
            return this;
        }

        /**
         * Sets custom audio attributes.
         *
         * @param audioAttributes audio attributes.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder audioAttributes(AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
            return this;
        }

        /**
         * The SSAI ad schedule, to be taken into account for SSAI live and vod playback.
         *
         * @param adSchedule the ad schedule to be used by SSAI for scheduling ad breaks.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder adSchedule(AdSchedule adSchedule) {
            this.adSchedule = adSchedule;
            return this;
        }


        /**
         * Applies the video filter configuration.
         *
         * @param videoFilterConfiguration video filter configuration.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder videoFilterConfiguration(VideoFilterConfiguration videoFilterConfiguration) {
            this.videoFilterConfiguration = videoFilterConfiguration;
            return this;
        }

        /**
         * Defines whether the Ethernet interface should be used for communication.
         * <p>
         * Default: true
         *
         * @param useEth0 if the SDK should use the Ethernet interface.
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder useEth0(boolean useEth0) {
            this.useEth0 = useEth0;
            return this;
        }

        /**
         * Enables or disables video decoder fallback.
         *
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder videoDecoderFallback(boolean value) {
            this.videoDecoderFallback = value;
            return this;
        }

        /**
         * Enables or disables audio decoder fallback.
         *
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder audioDecoderFallback(boolean value) {
            this.audioDecoderFallback = value;
            return this;
        }

        /**
         * Enables or disables unsecure decoder fallback.
         *
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder unsecureDecoderFallback(boolean value) {
            this.unsecureDecoderFallback = value;
            return this;
        }

        /**
         * Enables/Disables HLS chunkless preparation
         *
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder allowHlsChunklessPreparation(boolean value) {
            this.allowHlsChunklessPreparation = value;
            return this;
        }

        /**
         * Sets the subtitle subsample type.
         *
         * @param subtitleSubSampleType the subsample type
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder subtitleSubSampleType(int subtitleSubSampleType) {
            this.subtitleSubSampleType = subtitleSubSampleType;
            return this;
        }

        /**
         * Constructs the PlayerConfig with the information provided by the Builder object.
         *
         * @return a new instance of PlayerConfig based on the parameters passed to the Builder object.
         * @throws IllegalArgumentException if the content type is not set and can not be guessed from the content url
         */
        @NonNull
        public PlayerConfig get() {
            // Guess the content type from the URL.
            if (contentType == SdkConsts.CONTENT_TYPE_UNKNOWN && contentUrl != null) {
                // Only when no type was set and a URL exists. The guessed value is written back
                // into the builder, so later get() calls reuse it even if contentUrl changes. For
                // example, after guessing 0 for "a.mpd", setting "b.m3u8" still gives 0 unless
                // contentType(-1) is set first.
                this.contentType = guessFormat(contentUrl);

                // guessFormat has already logged a warning; this turns that -1 into an exception,
                // so no config is built with an unknown type for a known URL.
                if (contentType == SdkConsts.CONTENT_TYPE_UNKNOWN) {
                    throw new IllegalArgumentException("Unable to determine the content format from '" + contentUrl + "'. Please specify the format explicitly");
                }
            }

            // With a null contentUrl, which fromBundle allows when an AdRequest is present, no
            // guess happens and contentType can still be -1 here.
            return new PlayerConfig(this);
        }
    }
}
