/*
 * Holds the parameters used to start playback: url, start position, track choices, DRM, ABR,
 * buffer, live and network settings. They are kept in final fields and checked once in the
 * 25-argument constructor. Every shorter constructor delegates down to that constructor, filling
 * the missing values from the DEFAULT_ constants and the SdkConsts defaults. save writes every
 * field into a Bundle under fixed string keys, and create reads them back through typeCheck,
 * substituting defaults for absent or null values. create also accepts two extra inputs that save
 * never writes, a shared preferred language and an initial video quality. When no format is given,
 * guessFormat derives it from the url's last path segment.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.NetworkConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes the state used to start playback.
 * <p>
 * Instances of this class can be put/extracted from a standard Android Bundle with the {@link #save(Bundle)} and
 * {@link PlaybackState#create(Bundle)} methods.
 * </p>
 */
public class PlaybackState {
    /**
     * Log tag for the warnings emitted by guessFormat and create.
     */
    private static final String TAG = "PlaybackState";


    /**
     * Matches the whole lowercased last path segment when it ends in "manifest(format=...)",
     * capturing the text inside the parentheses. guessFormat then checks that capture for "mpd" or
     * "m3u8", and only after the plain ending checks have failed.
     */
    private static final Pattern AZURE_URL_PATTERN = Pattern.compile(".*manifest\\(format=([a-zA-z0-9-]+)\\)");

    /**
     * The defaults below are what create substitutes when a bundle key is absent or holds null,
     * and what the shorter constructors pass on.
     */
    static final boolean DEFAULT_START_PLAYING = true;
    static final boolean DEFAULT_WAIT_FOR_ADS = true;
    /**
     * The three group-index defaults share -2, while the audio and subtitle track-index defaults
     * differ (0 and -1). These values pass through unchanged into the fields.
     */
    static final int DEFAULT_VIDEO_TRACK_GROUP_INDEX = -2;

    static final int DEFAULT_AUDIO_TRACK_GROUP_INDEX = -2;
    static final int DEFAULT_AUDIO_TRACK_INDEX = 0;

    static final int DEFAULT_SUBTITLES_TRACK_GROUP_INDEX = -2;
    static final int DEFAULT_SUBTITLES_TRACK_INDEX = -1;

    static final DrmConfiguration DEFAULT_DRM_CONFIGURATION = null;
    /**
     * Passed as the format when none is given. create also hands it to
     * SdkConsts.assertValidContentType before the constructor decides whether to guess.
     */
    static final int DEFAULT_CONTENT_TYPE = -1;

    static final float DEFAULT_VOLUME = 1.0f;

    /**
     * Sentinel meaning INTENT_INITIAL_VIDEO_QUALITY was not set. create builds an AbrConfiguration
     * from the quality only when the value read differs from this, so an explicit
     * Integer.MAX_VALUE is treated as absent.
     */
    static final int INITIAL_VIDEO_QUALITY_NOT_SPECIFIED = Integer.MAX_VALUE;
    static final boolean DEFAULT_KEEP_INITIAL_VIDEO_QUALITY = false;

    /**
     * These three take their values from PlayerSDK, so the defaults follow whatever that class
     * defines.
     */
    static final boolean DEFAULT_MERGE_VIDEO_TRACKS = PlayerSDK.MERGE_VIDEO_TRACKS;
    static final int DEFAULT_VIDEO_CODEC_FILTER = PlayerSDK.VIDEO_CODEC_FILTER;
    static final Point DEFAULT_VIDEO_SIZE_FILTER = PlayerSDK.VIDEO_SIZE_FILTER;

    static final long DEFAULT_POSITION_US = 0;

    static final int DEFAULT_ANALYTICS_TYPE = 0;

    static final String DEFAULT_USER_ID = null;

    /**
     * mpd, ism, m3u8, etc
     */
    @NonNull
    public final String url;

    /**
     * Position from where to start playing
     */
    public final long positionUs;

    /**
     * Start playing automatically or not?
     */
    public final boolean playing;

    /**
     * May be null through the full constructor. create substitutes
     * SdkConsts.DEFAULT_BUFFER_CONFIGURATION when the bundle holds none.
     */
    public final BufferConfiguration bufferConfiguration;

    /**
     * Should the player wait for ads to load before starting the playback
     */
    public final boolean waitForAds;

    public final int subtitlesTrackGroupIndex;

    public final int subtitlesTrackIndex;

    public final int audioTrackGroupIndex;

    public final int audioTrackIndex;

    /**
     * Stored exactly as given. The shorter constructors pass DEFAULT_DRM_CONFIGURATION, which is
     * null.
     */
    @Nullable
    public final DrmConfiguration drmTodayConfiguration;

    public final int videoTrackGroupIndex;

    public final boolean mergeVideoTracks;

    /**
     * Optional ABR configuration
     */
    public final AbrConfiguration abrConfiguration;

    public final float volume;

    /**
     * The resolved content type, either the caller's explicit value or the result of guessFormat.
     * Construction throws rather than store SdkConsts.CONTENT_TYPE_UNKNOWN here.
     */
    public final int format;

    /**
     * Set from the constructor's preferedAudioLanguage argument. create may fill it from
     * INTENT_PREFERRED_LANGUAGE when no audio-specific value is present.
     */
    @Nullable
    public final String prefferedAudioLanguage;

    @Nullable
    public final String prefferedTextLanguage;

    @Nullable
    public final String downloadFolder;

    /**
     * Already combined with the API level check, so it is false below API 21 even when requested.
     * save writes this combined value.
     */
    public final boolean enableTunneling;

    /**
     * The type of analytics session/collection
     */
    public final int analyticsSessionType;

    /**
     * The video codec filter
     */
    public final int videoCodecFilter;

    /**
     * The video size filter
     */
    public final Point videoSizeFilter;

    /**
     * The custom user ID for this session
     */
    @Nullable
    public final String userID;

    /**
     * The LIVE configuration
     */
    @Nullable
    public final LiveConfiguration liveConfiguration;

    /**
     * The networking configuration
     */
    @NonNull
    public final NetworkConfiguration networkConfiguration;

    /**
     * Shortest form, with default track selections and no DRM. It delegates through the
     * eight-argument constructor.
     */
    public PlaybackState(@NonNull String url, long position, boolean playing) throws IllegalArgumentException, NullPointerException {
        this(url, position, DEFAULT_AUDIO_TRACK_GROUP_INDEX, DEFAULT_AUDIO_TRACK_INDEX, DEFAULT_SUBTITLES_TRACK_GROUP_INDEX, DEFAULT_SUBTITLES_TRACK_INDEX, playing,/*Drm*/DEFAULT_DRM_CONFIGURATION);
    }

    public PlaybackState(@NonNull String url, long position, boolean playing, @Nullable DrmConfiguration drmTodayConfiguration) throws IllegalArgumentException, NullPointerException {
        this(url, position, DEFAULT_AUDIO_TRACK_GROUP_INDEX, DEFAULT_AUDIO_TRACK_INDEX, DEFAULT_SUBTITLES_TRACK_GROUP_INDEX, DEFAULT_SUBTITLES_TRACK_INDEX, playing, drmTodayConfiguration);
    }

    /**
     * Delegates straight to the full constructor with a literal true for waitForAds and tunneling
     * off, so only the DRM and download folder differ from the defaults.
     */
    public PlaybackState(@NonNull String url, long position, boolean playing, @Nullable DrmConfiguration drmTodayConfiguration, String downloadFolder) throws IllegalArgumentException, NullPointerException {
        this(url, position, DEFAULT_AUDIO_TRACK_GROUP_INDEX, DEFAULT_AUDIO_TRACK_INDEX, DEFAULT_SUBTITLES_TRACK_GROUP_INDEX, DEFAULT_SUBTITLES_TRACK_INDEX, playing, true, drmTodayConfiguration, DEFAULT_CONTENT_TYPE, DEFAULT_VOLUME, DEFAULT_VIDEO_TRACK_GROUP_INDEX, null, DEFAULT_MERGE_VIDEO_TRACKS, DEFAULT_VIDEO_CODEC_FILTER, DEFAULT_VIDEO_SIZE_FILTER, null, null, downloadFolder, false, DEFAULT_ANALYTICS_TYPE, SdkConsts.DEFAULT_BUFFER_CONFIGURATION, DEFAULT_USER_ID, SdkConsts.DEFAULT_LIVE_CONFIGURATION, SdkConsts.DEFAULT_NETWORK_CONFIGURATION);
    }

    /**
     * @throws IllegalArgumentException if the url is empty, the position is negative or the format can not be determined
     * @throws NullPointerException     if the url is null
     */
    public PlaybackState(@NonNull String url, long positionUs, int audioTrackGroupIndex, int audioTrackIndex, int subtitlesTrackGroupIndex, int subtitlesTrackIndex, boolean playing, @Nullable DrmConfiguration drmTodayConfiguration) throws IllegalArgumentException, NullPointerException {
        // Fills in defaults for waitForAds, volume, video filters and the content type, so the
        // format is guessed from the url. No ABR configuration is passed.
        this(url, positionUs, audioTrackGroupIndex, audioTrackIndex, subtitlesTrackGroupIndex, subtitlesTrackIndex, playing, DEFAULT_WAIT_FOR_ADS, drmTodayConfiguration, DEFAULT_CONTENT_TYPE, DEFAULT_VOLUME, DEFAULT_VIDEO_TRACK_GROUP_INDEX, null, DEFAULT_MERGE_VIDEO_TRACKS, DEFAULT_VIDEO_CODEC_FILTER, DEFAULT_VIDEO_SIZE_FILTER, DEFAULT_ANALYTICS_TYPE);
    }

    /**
     * @param waitForAds           Wait for ads to load before starting the playback
     * @param format               The content format, or -1 to guess it from the url
     * @param analyticsSessionType The type of analytics session
     * @throws IllegalArgumentException if the url is empty, the position is negative or the format can not be determined
     * @throws NullPointerException     if the url is null
     */
    public PlaybackState(@NonNull String url, long positionUs, int audioTrackGroupIndex, int audioTrackIndex, int subtitlesTrackGroupIndex, int subtitlesTrackIndex, boolean start, boolean waitForAds, @Nullable DrmConfiguration drmConfiguration, int format, float volume, int videoTrackGroupIndex, AbrConfiguration abrConfiguration, boolean mergeVideoTracks, int videoCodecFilter, Point videoSizeFilter, int analyticsSessionType) throws IllegalArgumentException, NullPointerException {
        // Passes null languages and download folder, tunneling off, and the SdkConsts buffer, live
        // and network defaults.
        this(url, positionUs, audioTrackGroupIndex, audioTrackIndex, subtitlesTrackGroupIndex, subtitlesTrackIndex, start, waitForAds, drmConfiguration, format, volume, videoTrackGroupIndex, abrConfiguration, mergeVideoTracks, videoCodecFilter, videoSizeFilter, null, null, null, false, analyticsSessionType, SdkConsts.DEFAULT_BUFFER_CONFIGURATION, DEFAULT_USER_ID, SdkConsts.DEFAULT_LIVE_CONFIGURATION, SdkConsts.DEFAULT_NETWORK_CONFIGURATION);
    }

    /**
     * Same as the full constructor with tunneling disabled.
     *
     * @throws IllegalArgumentException if the url is empty, the position is negative or the format can not be determined
     * @throws NullPointerException     if the url is null
     */
    public PlaybackState(@NonNull String url, long positionUs, int audioTrackGroupIndex, int audioTrackIndex, int subtitlesTrackGroupIndex, int subtitlesTrackIndex, boolean playing, boolean waitForAds, @Nullable DrmConfiguration drmConfiguration, int format, float volume, int videoTrackGroupIndex, AbrConfiguration abrConfiguration, boolean mergeVideoTracks, int videoCodecFilter, Point videoSizeFilter, @Nullable String preferredAudioLanguage, @Nullable String preferredTextLanguage, @Nullable String downloadFolder, int analyticsSessionType, BufferConfiguration bufferConfiguration, @Nullable String userID, @Nullable LiveConfiguration liveConfiguration, @NonNull NetworkConfiguration networkConfiguration) throws IllegalArgumentException, NullPointerException {
        this(url, positionUs, audioTrackGroupIndex, audioTrackIndex, subtitlesTrackGroupIndex, subtitlesTrackIndex, playing, waitForAds, drmConfiguration, format, volume, videoTrackGroupIndex, abrConfiguration, mergeVideoTracks, videoCodecFilter, videoSizeFilter, preferredAudioLanguage, preferredTextLanguage, downloadFolder, false, analyticsSessionType, bufferConfiguration, userID, liveConfiguration, networkConfiguration);
    }

    /**
     * @param waitForAds            Wait for ads to load before starting the playback
     * @param format                The content format, or -1 to guess it from the url
     * @param preferedAudioLanguage The preferred audio language
     * @param prefTextLanguage      The preferred text language
     * @param enableTunneling       Enables tunneling; only honoured on API level 21 and above
     * @param analyticsSessionType  The type of analytics session
     * @throws IllegalArgumentException if the url is empty, the position is negative or the format can not be determined
     * @throws NullPointerException     if the url is null
     */
    public PlaybackState(@NonNull String url, long positionUs, int audioTrackGroupIndex, int audioTrackIndex, int subtitlesTrackGroupIndex, int subtitlesTrackIndex, boolean playing, boolean waitForAds, @Nullable DrmConfiguration drmConfiguration, int format, float volume, int videoTrackGroupIndex, AbrConfiguration abrConfiguration, boolean mergeVideoTracks, int videoCodecFilter, Point videoSizeFilter, @Nullable String preferedAudioLanguage, @Nullable String prefTextLanguage, @Nullable String downloadFolder, boolean enableTunneling, int analyticsSessionType, @Nullable BufferConfiguration bufferConfiguration, @Nullable String userID, @Nullable LiveConfiguration liveConfiguration, @NonNull NetworkConfiguration networkConfiguration) throws IllegalArgumentException, NullPointerException {
        super();
        // The explicit check gives a clearer message than the NullPointerException that url.trim()
        // would raise.
        if (url == null) {
            throw new NullPointerException("NULL url is not permitted");
        }

        // Whitespace-only urls are rejected too, for example "   " trims to "".
        if (url.trim().isEmpty()) {
            throw new IllegalArgumentException("empty url is not permitted");
        }

        // Zero is allowed. Only negative positions are rejected, and the value goes into the
        // message.
        if (positionUs < 0) {
            throw new IllegalArgumentException("Position " + positionUs + " must be >= 0");
        }

        this.url = url.trim();
        this.positionUs = positionUs;
        this.audioTrackGroupIndex = audioTrackGroupIndex;
        this.audioTrackIndex = audioTrackIndex;
        this.subtitlesTrackGroupIndex = subtitlesTrackGroupIndex;
        this.subtitlesTrackIndex = subtitlesTrackIndex;
        this.playing = playing;
        this.waitForAds = waitForAds;
        this.volume = volume;
        this.videoTrackGroupIndex = videoTrackGroupIndex;
        this.abrConfiguration = abrConfiguration;
        this.bufferConfiguration = bufferConfiguration;
        this.mergeVideoTracks = mergeVideoTracks;
        this.videoCodecFilter = videoCodecFilter;
        this.videoSizeFilter = videoSizeFilter;
        // Only the unknown marker triggers guessing. Any other value, valid or not, is kept as
        // given.
        if (format == SdkConsts.CONTENT_TYPE_UNKNOWN) {
            // Try to guess the format based on the extension
            format = PlaybackState.guessFormat(this.url);
        }

        if (format == SdkConsts.CONTENT_TYPE_UNKNOWN) {
            throw new IllegalArgumentException("Unable to determine the content format from '" + this.url + "'. Please specify the format explicitly");
        }
        this.format = format;

        // Copy
        this.drmTodayConfiguration = drmConfiguration;
        this.prefferedAudioLanguage = preferedAudioLanguage;
        this.prefferedTextLanguage = prefTextLanguage;

        this.downloadFolder = downloadFolder;

        // SDK_INT is read at construction time, so the same arguments yield different values on
        // devices below and above API 21.
        this.enableTunneling = enableTunneling && Build.VERSION.SDK_INT >= 21;
        this.analyticsSessionType = analyticsSessionType;

        this.userID = userID;

        this.liveConfiguration = liveConfiguration;
        this.networkConfiguration = networkConfiguration;
    }

    /**
     * Writes this instance into the given bundle.
     *
     * @param outState the bundle to write to
     * @throws NullPointerException if the bundle is null
     */
    public void save(@NonNull Bundle outState) {
        // Checked explicitly so a null bundle fails before any key is written.
        if (outState == null) {
            throw new NullPointerException("NULL bundle not permitted");
        }

        // These keys must match the ones create reads. A key renamed on only one side silently
        // reads back as its default.
        outState.putString("INTENT_URL", this.url);
        outState.putLong("INTENT_POSITION_TO_PLAY", this.positionUs);
        outState.putInt("INTENT_AUDIO_TRACK_GROUP_IDX", this.audioTrackGroupIndex);
        outState.putInt("INTENT_AUDIO_TRACK_IDX", this.audioTrackIndex);
        outState.putInt("INTENT_SUBTITLE_TRACK_GROUP_IDX", this.subtitlesTrackGroupIndex);
        outState.putInt("INTENT_SUBTITLE_TRACK_IDX", this.subtitlesTrackIndex);
        outState.putBoolean("INTENT_START_PLAYING", this.playing);
        outState.putBoolean("INTENT_WAIT_FOR_ADS_TO_LOAD", this.waitForAds);

        // The resolved format is written, so create does not guess again on restore.
        outState.putInt("INTENT_CONTENT_TYPE", this.format);

        outState.putFloat("INTENT_AUDIO_VOLUME", this.volume);

        // Parcelable values may be null here. create reads a stored null the same way as a missing
        // key and substitutes its default.
        outState.putParcelable("INTENT_DRM_CONFIGURATION", this.drmTodayConfiguration);

        outState.putInt("INTENT_VIDEO_TRACK_GROUP_IDX", this.videoTrackGroupIndex);

        outState.putParcelable("INTENT_ABR_CONFIGURATION", this.abrConfiguration);

        outState.putString("INTENT_PREFERRED_AUDIO_LANGUAGE", this.prefferedAudioLanguage);
        outState.putString("INTENT_PREFERRED_TEXT_LANGUAGE", this.prefferedTextLanguage);

        outState.putString("INTENT_DOWNLOAD_FOLDER", this.downloadFolder);

        outState.putBoolean("INTENT_TUNNELING_ENABLED", this.enableTunneling);
        outState.putBoolean("INTENT_MERGE_VIDEO_TRACKS", this.mergeVideoTracks);

        outState.putInt("INTENT_VIDEO_CODEC_FILTER", this.videoCodecFilter);
        outState.putParcelable("INTENT_VIDEO_SIZE_FILTER", this.videoSizeFilter);
        outState.putInt("INTENT_ANALYTICS_SESSION_TYPE", this.analyticsSessionType);

        // A null buffer configuration written here comes back from create as
        // SdkConsts.DEFAULT_BUFFER_CONFIGURATION.
        outState.putParcelable("INTENT_BUFFER_CONFIGURATION", this.bufferConfiguration);

        outState.putString("INTENT_USER_ID", this.userID);

        outState.putParcelable("INTENT_LIVE_CONFIGURATION", this.liveConfiguration);

        outState.putParcelable("INTENT_NETWORK_CONFIGURATION", this.networkConfiguration);
    }

    /**
     * Lists only the url, the position, the four audio and subtitle indices and the playing flag.
     */
    @Override
    public String toString() {
        return "PlaybackState{" +
                "url='" + url + '\'' +
                ", position=" + positionUs +
                ", subtitlesTrackGroupIndex=" + subtitlesTrackGroupIndex +
                ", subtitlesTrackIndex=" + subtitlesTrackIndex +
                ", audioTrackGroupIndex=" + audioTrackGroupIndex +
                ", audioTrackIndex=" + audioTrackIndex +
                ", playing=" + playing +
                '}';
    }

    /**
     * Equality rests on the url, the position and the four audio and subtitle indices only.
     * Instances differing solely in format, volume, video settings or any configuration compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // Comparing getClass means a subclass instance never equals a PlaybackState, which keeps
        // equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PlaybackState that = (PlaybackState) o;

        if (audioTrackGroupIndex != that.audioTrackGroupIndex) {
            return false;
        }

        if (audioTrackIndex != that.audioTrackIndex) {
            return false;
        }

        if (positionUs != that.positionUs) {
            return false;
        }

        if (subtitlesTrackGroupIndex != that.subtitlesTrackGroupIndex) {
            return false;
        }

        if (subtitlesTrackIndex != that.subtitlesTrackIndex) {
            return false;
        }

        if (!url.equals(that.url)) {
            return false;
        }
        //note: we're not checking/sync to playing state and DRM


        return true;
    }

    /**
     * Hashes the same six fields that equals compares, so equal instances share a hash code.
     */
    @Override
    public int hashCode() {
        int result = url.hashCode();
        // Folds the 64-bit position into 32 bits by XOR of its high and low halves, the same mix
        // Long.hashCode uses.
        result = 31 * result + (int) (positionUs ^ (positionUs >>> 32));
        result = 31 * result + subtitlesTrackGroupIndex;
        result = 31 * result + subtitlesTrackIndex;
        result = 31 * result + audioTrackGroupIndex;
        result = 31 * result + audioTrackIndex;
        return result;
    }


    /**
     * Guesses the content format from the url.
     *
     * @return 0 for DASH, 1 for HLS, 2 for Smooth Streaming, 3 for progressive content or -1 if unknown
     */
    public static int guessFormat(@NonNull String rawUrl) {
        // guessFormat is public and static, so it checks for null itself rather than relying on
        // the constructor's check.
        if (rawUrl == null) {
            throw new NullPointerException("NULL url not permitted!");
        }

        final Uri uri = Uri.parse(rawUrl);
        String url = uri.getLastPathSegment();

        if (url == null) {
            Log.w(TAG, "Unable to extract last path segment from " + rawUrl);
            url = rawUrl;
        }

        // Lowercasing lets "Movie.MPD" match "mpd", and the regex below also runs on the
        // lowercased text.
        url = url.toLowerCase();

        // These suffix tests have no leading dot, so "playlist_m3u8" also counts as HLS. The
        // checks run in order and the first match wins.
        if (url.endsWith("m3u8")) {
            return SdkConsts.CONTENT_TYPE_HLS;

        } else if (url.endsWith("mpd")) {
            return SdkConsts.CONTENT_TYPE_DASH;

        } else if (url.endsWith("manifest")) {
            //This is a regular Smooth Streaming manifest
            return SdkConsts.CONTENT_TYPE_SMOOTHSTREAMING;

        } else if (url.endsWith(".mp4") || url.endsWith(".mp3") || url.endsWith(".ismv") || url.endsWith(".piff") || url.endsWith(".webm")) {
            //All these are regular media containers
            return SdkConsts.CONTENT_TYPE_MP4;

        } else {

            // Fallback for segments like "manifest(format=m3u8-aapl)", which end in ")" and so
            // miss the "manifest" test above. The capture "m3u8-aapl" contains "m3u8" and returns
            // HLS, while "mpd-time-csf" returns DASH.
            Matcher matcher = AZURE_URL_PATTERN.matcher(url);

            if (matcher.matches()) {
                //This is a special azure URL
                String manifest = matcher.group(1);

                // "mpd" is tested first, so a capture containing both substrings counts as DASH. A
                // matching segment whose capture has neither falls through to the unknown result.
                if (manifest.contains("mpd")) {
                    return SdkConsts.CONTENT_TYPE_DASH;
                } else if (manifest.contains("m3u8")) {
                    return SdkConsts.CONTENT_TYPE_HLS;
                }
            }

            // Logs the lowercased segment, not the raw url.
            Log.w(TAG, "Unable to guess format for URL: " + url);
            return SdkConsts.CONTENT_TYPE_UNKNOWN;
        }
    }

    /**
     * Creates a {@link PlaybackState} for the given bundle.
     */
    @NonNull
    public static PlaybackState create(@NonNull Bundle bundle) throws IllegalArgumentException, NullPointerException {
        if (bundle == null) {
            throw new NullPointerException("NULL bundle not permitted!");
        }

        // The url is the only required key. It is read through typeCheck, so a non-String value
        // fails with IllegalArgumentException before the null check.
        final String url = (String) typeCheck(bundle.get("INTENT_URL"), String.class, null, "Expected a String for the value of INTENT_URL");
        if (url == null) {
            throw new NullPointerException("No URL specified. Use SdkConsts.INTENT_URL to inject the playback URL");
        }

        // The casts unbox the Object that typeCheck returns. Every default supplied for a
        // primitive here is non-null, so a missing key cannot cause an unboxing
        // NullPointerException.
        final boolean startPlaying = (boolean) typeCheck(bundle.get("INTENT_START_PLAYING"), Boolean.class, DEFAULT_START_PLAYING, "Expected a Boolean for the value of INTENT_START_PLAYING");
        final boolean waitForAds = (boolean) typeCheck(bundle.get("INTENT_WAIT_FOR_ADS_TO_LOAD"), Boolean.class, DEFAULT_WAIT_FOR_ADS, "Expected a Boolean for the value of INTENT_WAIT_FOR_ADS_TO_LOAD");
        final DrmConfiguration drmConfiguration = (DrmConfiguration) typeCheck(bundle.get("INTENT_DRM_CONFIGURATION"), DrmConfiguration.class, DEFAULT_DRM_CONFIGURATION, "Expected a DrmConfiguration for the value of INTENT_DRM_CONFIGURATION");
        // typeCheck does not widen numbers. A position stored with putInt arrives as an Integer,
        // which is not assignable to Long, so it throws instead of converting.
        final long positionUs = (long) typeCheck(bundle.get("INTENT_POSITION_TO_PLAY"), Long.class, DEFAULT_POSITION_US, "Expected a Long for the value of INTENT_POSITION_TO_PLAY");
        final int audioTrackGroupIdx = (int) typeCheck(bundle.get("INTENT_AUDIO_TRACK_GROUP_IDX"), Integer.class, DEFAULT_AUDIO_TRACK_GROUP_INDEX, "Expected a int for the value of INTENT_AUDIO_TRACK_GROUP_IDX");
        final int audioTrackIdx = (int) typeCheck(bundle.get("INTENT_AUDIO_TRACK_IDX"), Integer.class, DEFAULT_AUDIO_TRACK_INDEX, "Expected a int for the value of INTENT_AUDIO_TRACK_IDX");
        final int subtitleTrackGroupIdx = (int) typeCheck(bundle.get("INTENT_SUBTITLE_TRACK_GROUP_IDX"), Integer.class, DEFAULT_SUBTITLES_TRACK_GROUP_INDEX, "Expected a int for the value of INTENT_SUBTITLE_TRACK_GROUP_IDX");
        final int subtitleTrackIdx = (int) typeCheck(bundle.get("INTENT_SUBTITLE_TRACK_IDX"), Integer.class, DEFAULT_SUBTITLES_TRACK_INDEX, "Expected a int for the value of INTENT_SUBTITLE_TRACK_IDX");
        final float volume = (Float) typeCheck(bundle.get("INTENT_AUDIO_VOLUME"), Float.class, DEFAULT_VOLUME, "Expected a float for the value of INTENT_AUDIO_VOLUME");
        final int videoTrackGroupIdx = (int) typeCheck(bundle.get("INTENT_VIDEO_TRACK_GROUP_IDX"), Integer.class, DEFAULT_VIDEO_TRACK_GROUP_INDEX, "Expected a int for the value of INTENT_VIDEO_TRACK_GROUP_IDX");
        AbrConfiguration abrConfiguration = (AbrConfiguration) typeCheck(bundle.get("INTENT_ABR_CONFIGURATION"), AbrConfiguration.class, null, "Expected an AbrConfiguration for the value of INTENT_ABR_CONFIGURATION");
        final boolean mergeVideoTracks = (boolean) typeCheck(bundle.get("INTENT_MERGE_VIDEO_TRACKS"), Boolean.class, DEFAULT_MERGE_VIDEO_TRACKS, "Expected a boolean for the value of INTENT_MERGE_VIDEO_TRACKS");
        final int videoCodecFilter = (int) typeCheck(bundle.get("INTENT_VIDEO_CODEC_FILTER"), Integer.class, DEFAULT_VIDEO_CODEC_FILTER, "Expected a int for the value of INTENT_VIDEO_CODEC_FILTER");
        final Point videoSizeFilter = (Point) typeCheck(bundle.get("INTENT_VIDEO_SIZE_FILTER"), Point.class, DEFAULT_VIDEO_SIZE_FILTER, "Expected a Point for the value of INTENT_VIDEO_SIZE_FILTER");
        final boolean enableTunneling = (boolean) typeCheck(bundle.get("INTENT_TUNNELING_ENABLED"), Boolean.class, false, "Expected a boolean for the value of INTENT_TUNNELING_ENABLED");

        int contentType = (int) typeCheck(bundle.get("INTENT_CONTENT_TYPE"), Integer.class, DEFAULT_CONTENT_TYPE, "Expected a int for the value of INTENT_CONTENT_TYPE");
        // Validated before the constructor runs. The default -1 reaches this call whenever the key
        // is absent.
        SdkConsts.assertValidContentType(contentType);

        // INTENT_PREFERRED_LANGUAGE is read here but never written by save. It only fills in the
        // audio and text preferences further down.
        String preferredLanguage = (String) typeCheck(bundle.get("INTENT_PREFERRED_LANGUAGE"), String.class, null, "Expected a String for the value of INTENT_PREFERRED_LANGUAGE");
        String preferredAudioLanguage = (String) typeCheck(bundle.get("INTENT_PREFERRED_AUDIO_LANGUAGE"), String.class, null, "Expected a String for the value of INTENT_PREFERRED_AUDIO_LANGUAGE");
        String preferredTextLanguage = (String) typeCheck(bundle.get("INTENT_PREFERRED_TEXT_LANGUAGE"), String.class, null, "Expected a String for the value of INTENT_PREFERRED_TEXT_LANGUAGE");

        final BufferConfiguration bufferConfiguration = (BufferConfiguration) typeCheck(bundle.get("INTENT_BUFFER_CONFIGURATION"), BufferConfiguration.class, SdkConsts.DEFAULT_BUFFER_CONFIGURATION, "Expected a BufferConfiguration for the value of INTENT_BUFFER_CONFIGURATION");

        final String userId = (String) typeCheck(bundle.get("INTENT_USER_ID"), String.class, DEFAULT_USER_ID, "Expected a String for the value of INTENT_USER_ID");

        final LiveConfiguration liveConfiguration = (LiveConfiguration) typeCheck(bundle.get("INTENT_LIVE_CONFIGURATION"), LiveConfiguration.class, SdkConsts.DEFAULT_LIVE_CONFIGURATION, "Expected a LiveConfiguration for the value of INTENT_LIVE_CONFIGURATION");

        final NetworkConfiguration networkConfiguration = (NetworkConfiguration) typeCheck(bundle.get("INTENT_NETWORK_CONFIGURATION"), NetworkConfiguration.class, SdkConsts.DEFAULT_NETWORK_CONFIGURATION, "Expected a NetworkConfiguration for the value of INTENT_NETWORK_CONFIGURATION");

        // Fills only the languages not set separately. With "de" as the shared language and "en"
        // as the audio language, audio stays "en" and text becomes "de".
        if (preferredLanguage != null) {
            if (preferredTextLanguage == null) {
                preferredTextLanguage = preferredLanguage;
            }
            if (preferredAudioLanguage == null) {
                preferredAudioLanguage = preferredLanguage;
            }
        }

        final String downloadFolder = (String) typeCheck(bundle.get("INTENT_DOWNLOAD_FOLDER"), String.class, null, "Expected a String for the value of INTENT_DOWNLOAD_FOLDER");

        final int analyticsSessionType = (int) typeCheck(bundle.get("INTENT_ANALYTICS_SESSION_TYPE"), Integer.class, DEFAULT_ANALYTICS_TYPE, "Expected a int for the value of INTENT_ANALYTICS_SESSION_TYPE");

        // Set initial video quality
        int initialQuality = (int) typeCheck(bundle.get("INTENT_INITIAL_VIDEO_QUALITY"), Integer.class, INITIAL_VIDEO_QUALITY_NOT_SPECIFIED, "Expected a int for the value of INTENT_INITIAL_VIDEO_QUALITY");
        // INTENT_INITIAL_VIDEO_QUALITY is another key save never writes. After this point it
        // survives only inside the AbrConfiguration built from it.
        if (initialQuality != INITIAL_VIDEO_QUALITY_NOT_SPECIFIED) {
            if (abrConfiguration == null) {
                // The keep flag is read and type-checked only when an AbrConfiguration has to be
                // built, so a wrongly typed keep value is ignored otherwise.
                boolean keep = (boolean) typeCheck(bundle.get("INTENT_INITIAL_VIDEO_QUALITY_KEEP"), Boolean.class, DEFAULT_KEEP_INITIAL_VIDEO_QUALITY, "Expected a Boolean for the value of INTENT_INITIAL_VIDEO_QUALITY_KEEP");

                // Build an AbrConfiguration from the initial quality
                abrConfiguration = new AbrConfiguration.Builder().initialTrackSelection(initialQuality, keep).get();

            } else {
                // Both are set; the AbrConfiguration takes precedence
                Log.w(TAG, "Both AbrConfiguration and INTENT_INITIAL_VIDEO_QUALITY were specified in the intent bundle. INTENT_INITIAL_VIDEO_QUALITY will be ignored and the value in in the AbrConfiguration will be used.");
            }
        }

        // The constructor does the remaining validation: trimming and the emptiness check on the
        // url, the non-negative position check, and guessing the format when the content type is
        // the unknown marker.
        return new PlaybackState(url, positionUs, audioTrackGroupIdx, audioTrackIdx, subtitleTrackGroupIdx, subtitleTrackIdx, startPlaying, waitForAds, drmConfiguration, contentType, volume, videoTrackGroupIdx, abrConfiguration, mergeVideoTracks, videoCodecFilter, videoSizeFilter, preferredAudioLanguage, preferredTextLanguage, downloadFolder, enableTunneling, analyticsSessionType, bufferConfiguration, userId, liveConfiguration, networkConfiguration);
    }


    /**
     * Returns the default for null, which Bundle.get gives both for a missing key and for a stored
     * null. Otherwise it returns the value unchanged when its runtime class is adaptedClass or a
     * subclass, and throws IllegalArgumentException with errorMessage for anything else.
     */
    private static Object typeCheck(@Nullable Object obj, @NonNull Class<?> adaptedClass, @Nullable Object defaultValue, @NonNull String errorMessage) throws IllegalArgumentException {
        if (obj == null) {
            return defaultValue;
        } else {
            // isAssignableFrom tests the expected class against the value's runtime class, so a
            // subclass of AbrConfiguration passes while an Integer never passes for Long.
            if (adaptedClass.isAssignableFrom(obj.getClass())) {
                return obj;
            } else {
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }

}
