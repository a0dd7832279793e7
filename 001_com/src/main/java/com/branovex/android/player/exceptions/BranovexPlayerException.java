package com.branovex.android.player.exceptions;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmTodayException;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.source.dash.DashPeriodNotFoundException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Player error with a severity, a type code and a Bundle of context. The Bundle always holds
 * SEVERITY and CODE, because the constructor writes them after any caller-supplied data.
 */
public class BranovexPlayerException extends Exception{

    /**
     * Source-only IntDef: lint checks callers, but any int is accepted at runtime. An unlisted
     * value prints as "UNKNOWN" in toString and is logged as an error.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SEVERITY_INFO, SEVERITY_WARNING, SEVERITY_ERROR})
    public @interface Severity{}
    public static final int SEVERITY_INFO = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;

    /**
     * The values are stored in errorData under CODE and returned by getType, so each constant must
     * keep its number. A new type also needs an entry here and a label in typeString.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_UNKNOWN, TYPE_AUDIO_TRACK_INITIALIZATION, TYPE_AUDIO_DECODER_INITIALIZATION, TYPE_AUDIO_WRITE_ERROR,
            TYPE_AUDIO_DECRYPTION_ERROR, TYPE_VIDEO_DECODER_INITIALIZATION, TYPE_VIDEO_DECRYPTION_ERROR,
            TYPE_MANIFEST_LOADING_FAILED, TYPE_SDK_INIT_ERROR, TYPE_NO_RENDERER_FOUND, TYPE_NO_PLAYABLE_CONTENT,
            TYPE_PLAYBACK_ERROR, TYPE_API_MISMATCH, TYPE_UNSUPPORTED_DRM, TYPE_SDK_NOT_INITIALIZED,
            TYPE_DRMTODAY_EXCEPTION, TYPE_DOWNLOAD_ERROR, TYPE_SECONDARY_DISPLAY, TYPE_KEY_EXPIRED, 
            TYPE_DRM_KEY_DOWNLOAD_ERROR, TYPE_CONNECTIVITY_LOST_ERROR, TYPE_CONNECTIVITY_GAINED_INFO,
            TYPE_BEHIND_LIVE_WINDOW, TYPE_INVALID_PLAYER_LICENSE, TYPE_DATA_DOWLOAD_ERROR, TYPE_DRM_EXCEPTION,
            TYPE_AUDIO_UNSUPPORTED, TYPE_VIDEO_UNSUPPORTED, TYPE_TEXT_UNSUPPORTED, TYPE_USER_ID_NOT_PROVIDED,
            TYPE_MANIFEST_PARSING_FAILED, TYPE_AD_REQUEST_UNSUPPORTED, TYPE_DRM_PROVISION_ERROR,
            TYPE_CSL_LIMIT_REACHED, TYPE_CSL_NETWORK_ERROR, TYPE_HDCP_CONNECTION_WARNING, TYPE_AD_ERROR, 
            TYPE_DNS_SERVER_ERROR, TYPE_TIME_OUT_ERROR, TYPE_MANIFEST_INVALID, TYPE_TUNNELING_ERROR,
            TYPE_VIDEO_BLOCKLIST_FAILED})
    public @interface Type{}

    /**
     * This exception doesn't provide much insights of whats wrong.
     */
    public static final int TYPE_UNKNOWN = 0;

    /**
     * There has been an error in the audio track initialization. That means that the audio stream is no longer
     * reacting or has not even been initialized
     */
    public static final int TYPE_AUDIO_TRACK_INITIALIZATION = 1;

    /**
     * There has been an error during the audio decoder initialization. That mean that the audio component
     * was not able to properly initialize and therefore the playback cannot start or, if already running, no
     * audio or the audio of a specific time frame is no longer available.
     */
    public static final int TYPE_AUDIO_DECODER_INITIALIZATION = 2;

    /**
     * There has been an error in writing the audio stream. There may be different causes including corrupt
     * video stream and decryption problems.
     */
    public static final int TYPE_AUDIO_WRITE_ERROR = 3;

    /**
     * There has been an error in decrypting the audio track. That mean the media stream that should have been
     * encrypted cannot be decrypted.
     */
    public static final int TYPE_AUDIO_DECRYPTION_ERROR = 4;

    /**
     * There has been an error during the video decoder initialization. That mean that the video component
     * was not able to properly initialize and therefore the playback cannot start or, if already running, no
     * audio or the audio of a specific time frame is no longer available.
     */
    public static final int TYPE_VIDEO_DECODER_INITIALIZATION = 5;

    /**
     * There has been an error in decrypting the video track. That mean the media stream that should have been
     * encrypted cannot be decrypted.
     */
    public static final int TYPE_VIDEO_DECRYPTION_ERROR = 6;

    /**
     * There has been an error while accessing the manifest. Possible causes include manifest network access error
     * and/or corrupt manifest.
     */
    public static final int TYPE_MANIFEST_LOADING_FAILED = 7;

    /**
     * There has been an error during the SDK initialization. That mean that the player has not been initialized
     * and so is not ready.
     */
    public static final int TYPE_SDK_INIT_ERROR = 8;

    /**
     * There has been an error during the checking for available renderers. That mean that no available video or audio
     * decoders has been found on the device for the requested content media format.
     */
    public static final int TYPE_NO_RENDERER_FOUND = 9;

    /**
     * There are no videos that can be played. For example: audio only videos on a secondary device
     */
    public static final int TYPE_NO_PLAYABLE_CONTENT = 10;

    /**
     * General error during playback. This error cannot be related to some specific areas of the player API
     * and may affect more than one component.
     */
    public static final int TYPE_PLAYBACK_ERROR = 11;

    /**
     * The runtime implementation of the API doesn't match the compile time. Ensure to include the correct version
     * of the player runtime API.
     */
    public static final int TYPE_API_MISMATCH = 12;

    /**
     * The DRM scheme requested by the application is not supported by this device.
     */
    public static final int TYPE_UNSUPPORTED_DRM = 13;

    /**
     * THe SDK has not been properly initialized.
     */
    public static final int TYPE_SDK_NOT_INITIALIZED = 14;

    /**
     * There has been an error in the communication with the DRM Today service.
     */
    public static final int TYPE_DRMTODAY_EXCEPTION = 15;

    /**
     * There has been an error in downloading the offline content.
     */
    public static final int TYPE_DOWNLOAD_ERROR = 16;

    /**
     * Attempting to play a protected (Widevine) stream on a non HDCP compliant secondary display. A secondary
     * display is any video output other than the one on the phone.
     */
    public static final int TYPE_SECONDARY_DISPLAY = 17;

    /**
     * The stream key has expired.
     */
    public static final int TYPE_KEY_EXPIRED = 18;

    /**
     * The DRM key has failed to download
     */
    public static final int TYPE_DRM_KEY_DOWNLOAD_ERROR = 19;

    /**
     * The Internet connection has been lost
     */
    public static final int TYPE_CONNECTIVITY_LOST_ERROR = 20;


    /**
     * The Internet connection has been gained
     */
    public static final int TYPE_CONNECTIVITY_GAINED_INFO = 21;

    /**
     * The playhead position is behind the time window covered by a sliding window DVR or LIVE
     */
    public static final int TYPE_BEHIND_LIVE_WINDOW = 22;

    /**
     * The player license is corrupted or invalid (e.g. over the usage limit)
     */
    public static final int TYPE_INVALID_PLAYER_LICENSE = 23;

    /**
     * There has been an error in downloading the data associated with the manifest, e.g. chunks, child manifests
     */
    public static final int TYPE_DATA_DOWLOAD_ERROR = 24;

    /**
     * An exception that is thrown directly by exoplayerDRM and not by drmtoday
     */
    public static final int TYPE_DRM_EXCEPTION = 25;

    /**
     * An exception that signalizes that no conforming audio tracks could be found
     */
    public static final int TYPE_AUDIO_UNSUPPORTED = 26;

    /**
     * An exception that signalizes that no conforming video tracks could be found
     */
    public static final int TYPE_VIDEO_UNSUPPORTED = 27;

    /**
     * An exception that signalizes that no conforming text tracks could be found
     */
    public static final int TYPE_TEXT_UNSUPPORTED = 28;

    /**
     * Player cannot be initialized for ads because userid has not been provided during the sdk initialization
     * through SdkInitializationOptions
     */
    public static final int TYPE_USER_ID_NOT_PROVIDED = 29;

    /**
     * Player cannot parse the manifest provided. Either it is not who it claims to be or it is corrupt
     */
    public static final int TYPE_MANIFEST_PARSING_FAILED = 30;

    /**
     * An ad has been requested while the current version of the player/server doesn't support ads yet
     */
    public static final int TYPE_AD_REQUEST_UNSUPPORTED = 31;

    /**
     * An event to notify that there was a problem while provisioning the device for a DRM key
     */
    public static final int TYPE_DRM_PROVISION_ERROR = 32;

    /**
     * An event that signals that the maximum amount of streams have been reached while using a CSL license
     */
    public static final int TYPE_CSL_LIMIT_REACHED = 33;

    /**
     * An event that signals a CSL network error. This type of error signals a problem with the control server
     * that can be used to obtain a key from the CSL DRM.
     */
    public static final int TYPE_CSL_NETWORK_ERROR = 34;

    /**
     * An event that warns that the only available HDMI connection for DRM content may not be ideal due to it not
     * aligning with returned values from DisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
     */
    public static final int TYPE_HDCP_CONNECTION_WARNING = 35;

    /**
     * An event that signals a problem while requesting an ad or while presenting an ad
     */
    public static final int TYPE_AD_ERROR = 36;

    /**
     * An event for CSL that signals that a DNS server error has occured
     */
    public static final int TYPE_DNS_SERVER_ERROR = 37;

    /**
     * An event for CSL that signals that a time out error has occured
     */
    public static final int TYPE_TIME_OUT_ERROR = 38;

    /**
     * An event that signals that the manifest cannot be used due to being severely corrupted, empty or because
     * the item entered by the user is not a manifest
     */
    public final static int TYPE_MANIFEST_INVALID = 39;

    /**
     * An event that signals that something has gone wrong during tunneling, e.g. not transitioning to tunneling mode
     */
    public final static int TYPE_TUNNELING_ERROR = 40;
    /**
     * An event that signals that video playback has failed and it requires the player to blocklist this video
     * to try alternative video. Used during ABR to signal that ABR selection has been blocklisted.
     */
    public final static int TYPE_VIDEO_BLOCKLIST_FAILED = 41;

    public static final String MSG_MANIFEST_LOADING_FAILED = "Error while loading the manifest";

    public static final String MSG_VIDEO_DECODER_INITIALIZATION = "Error while initializing the video decoder";

    /**
     * Log tag used by log() and by the parse warning in getInteger.
     */
    private static final String TAG = "BranovexPlayerException";

    private final int severity;
    private final int type;
    /**
     * When set, getCauseMessage returns this text instead of searching the cause chain.
     */
    private final @Nullable String explicitCauseMessage;
    /**
     * Never null. It is handed out only as a copy from getErrorData.
     */
    private final @NonNull Bundle errorData;

    /**
     * Bundle key for the Http error code
     */
    public static final String HTTP_CODE = "httpCode";
    /**
     * Bundle key for the url associated with the error
     */
    public static final String URL = "url";
    /**
     * Bundle key for the response body
     */
    public static final String RESPONSE_BODY = "responseBody";
    /**
     * Bundle key for the error severity
     */
    public static final String SEVERITY = "severity";
    /**
     * Bundle key for the error code
     */
    public static final String CODE = "code";
    /**
     * Bundle key for the track type associated with the error
     */
    public static final String TRACK_TYPE = "trackType";

    public BranovexPlayerException(@Severity int severity, @Type int type, @Nullable String message){
        this(severity, type, message, null, null);
    }

    public BranovexPlayerException(@Severity int severity, @Type int type, @Nullable String message, @Nullable Throwable cause) {
        this(severity, type, message, cause, null);
    }

    public BranovexPlayerException(@Severity int severity, @Type int type, @Nullable String message, @Nullable Throwable cause, @Nullable String explicitCauseMessage){
        this(severity, type, message, cause, explicitCauseMessage, null);
    }

    /**
     * The bundle passed in is kept and written to, not copied, so each factory builds a new one.
     * SEVERITY and CODE are put last and replace any values a caller placed under those keys.
     */
    private BranovexPlayerException(@Severity int severity, @Type int type, @Nullable String message,
                                    @Nullable Throwable cause, @Nullable String explicitCauseMessage,
                                    @Nullable Bundle bundle){

        super(message, cause);
        this.severity = severity;
        this.type = type;
        this.explicitCauseMessage = explicitCauseMessage;
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Severity is stored as text ("INFO", "WARNING", "ERROR" or "UNKNOWN"), while the type is
        // stored as an int. So getInteger(SEVERITY) never yields a number.
        final String severityString = severityString(severity);
        bundle.putString(SEVERITY, severityString);
        bundle.putInt(CODE, type);
        this.errorData = bundle;
    }

    @Severity
    public int getSeverity() {
        return severity;
    }

    @Type
    public int getType() {
        return type;
    }

    /**
     * The cause message is a little more granular than the typical exception message
     * found in getMessage().
     */
    public String getCauseMessage(){
        // An explicit cause message wins even if it is empty.
        if (explicitCauseMessage != null) {
            return explicitCauseMessage;
        }
        // Walks to the innermost cause and returns its message. If this exception has no cause,
        // its own message is used. Example: "Download error" wrapping a DownloadException that
        // wraps "Unable to connect" returns "Unable to connect".
        Throwable tempCause = this;
        while (tempCause != null) {
            if (tempCause.getCause() == null) {
                String message = tempCause.getMessage();
                if (message != null) {
                    return message;
                }
                // If the innermost cause has no message, the search stops and this exception's
                // message is returned, which can also be null.
                break;
            }
            tempCause = tempCause.getCause();
        }
        return getMessage();
    }

    /**
     * A collection of contextual error information. This data can be used to debug the
     * error or to display additional information to the user. If you are
     * considering using this data be sure to check again future SDK versions
     * to ensure that it meets your needs.
     */
    public @NonNull Bundle getErrorData() {
        // A new Bundle is returned, so keys a caller adds or removes do not reach this exception.
        return new Bundle(errorData);
    }

    /**
     * Returns the value associated with the specified key in the Exception's error data bundle, however,
     * it returns the value as a string.
     *
     * @param key The name of the key.
     * @return Returns the value for the given key, or null.
     */
    @Nullable
    public String getString(String key) {
        // A key that is present with a null value gives null, the same as a missing key. Any other
        // value is turned into text with toString(), so a byte array such as RESPONSE_BODY gives
        // an array identity string, not its content.
        if (errorData.containsKey(key)) {
            Object obj = errorData.get(key);
            if (obj != null) {
                return obj.toString();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the value associated with the specified key in the Exception's error data bundle, however,
     * it returns the value as an integer.
     *
     * @param key The name of the key.
     * @return Returns the value for the given key, or null if it couldn't be found or cast to an int.
     */
    @Nullable
    public Integer getInteger(String key) {
        // Numbers are narrowed with intValue(), and strings are parsed as decimal. Anything else
        // gives null. Example: CODE gives the type. SEVERITY holds "ERROR", which fails to parse,
        // logs a warning and gives null.
        if (errorData.containsKey(key)) {
            Object obj = errorData.get(key);
            if (obj instanceof Number) {
                return ((Number) obj).intValue();
            } else if (obj instanceof String) {
                try {
                    return Integer.parseInt((String)obj);
                } catch (NumberFormatException nfe) {
                    Log.w(TAG, "Couldn't parse Integer: " + obj);
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    // -- Factory methods --

    public static BranovexPlayerException createFatal(DashPeriodNotFoundException e) {
        // Always fatal and always TYPE_MANIFEST_INVALID. No extra error data is added beyond
        // SEVERITY and CODE.
        return new BranovexPlayerException(SEVERITY_ERROR, TYPE_MANIFEST_INVALID, "Manifest invalid", e);
    }

    /**
     * Copies the download details as they are: HTTP_CODE and TRACK_TYPE are -1 when
     * DownloadException had none. URL and RESPONSE_BODY can be null.
     */
    public static BranovexPlayerException createFatal(@NonNull DownloadException e) {
        final Bundle errorData = new Bundle();
        final Uri uri = e.getUri();
        errorData.putInt(HTTP_CODE, e.getStatusCode());
        errorData.putString(URL, uri != null?uri.toString():null);
        errorData.putInt(TRACK_TYPE, e.getTrackType());
        errorData.putByteArray(RESPONSE_BODY, e.getResponseBody());
        return new BranovexPlayerException(SEVERITY_ERROR, TYPE_DOWNLOAD_ERROR, "Download error", e, null, errorData);
    }

    /**
     * The type comes from the caller, and only the URL is recorded. The message is taken from the
     * cause.
     */
    public static BranovexPlayerException createFatal(@NonNull HttpDataSource.HttpDataSourceException e, @Type int type) {
        final Bundle errorData = new Bundle();
        final Uri uri = e.dataSpec.uri;
        errorData.putString(URL, uri != null?uri.toString():null);
        return new BranovexPlayerException(SEVERITY_ERROR, type, e.getMessage(), e, null, errorData);
    }

    /**
     * InvalidResponseCodeException is a subclass of HttpDataSourceException, and Java picks the
     * overload by static type. Only a reference typed as InvalidResponseCodeException reaches this
     * method and records HTTP_CODE and RESPONSE_BODY. A reference typed as the base class goes to
     * the overload below and loses both.
     */
    public static BranovexPlayerException createError(@Severity int severity, @NonNull final String message, @NonNull HttpDataSource.InvalidResponseCodeException e) {
        final Bundle errorData = new Bundle();
        final Uri uri = e.dataSpec.uri;
        errorData.putInt(HTTP_CODE, e.responseCode);
        errorData.putString(URL, uri != null?uri.toString():null);
        errorData.putByteArray(RESPONSE_BODY, e.responseBody);
        return new BranovexPlayerException(severity, TYPE_DATA_DOWLOAD_ERROR, message, e, null, errorData);
    }

    /**
     * Records only the URL. The type is always TYPE_DATA_DOWLOAD_ERROR, whatever the failure was.
     */
    public static BranovexPlayerException createError(@Severity int severity, @NonNull final String message, @NonNull HttpDataSource.HttpDataSourceException e) {
        final Bundle errorData = new Bundle();
        final Uri uri = e.dataSpec.uri;
        errorData.putString(URL, uri != null?uri.toString():null);
        return new BranovexPlayerException(severity, TYPE_DATA_DOWLOAD_ERROR, message, e, null, errorData);
    }

    /**
     * Checks t itself first, then each cause in turn. The first DrmTodayException found decides
     * the result, even when its trace id is null. Returns null for a null t or when no such
     * exception is in the chain.
     */
    @Nullable
    public static String getDrmTodayTraceId(@Nullable Throwable t) {
        Throwable c = t;
        while (c != null) {
            if (c instanceof DrmTodayException) {
                return ((DrmTodayException)c).getTraceId();
            } else {
                c = c.getCause();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        String msg = getMessage();
        String cm = getCauseMessage();
        // The cause message is dropped when it equals the message, so the text is not printed
        // twice.
        if (msg != null && cm != null && msg.equals(cm)) {
            cm = null;
        }
        // Example: severity WARNING, type 26, message "m" and cause message "FilterException" give
        // "[WARNING] [TYPE_AUDIO_UNSUPPORTED] m: FilterException " followed by the bundle. With a
        // null message, the colon is left out.
        return "[" + severityString(severity) + "] [" + typeString(type) + "] " + (msg != null? msg : "")
                + (cm != null ? ((msg != null ? ": " : "") + cm) : "")
                + " " + errorData;
    }

    /**
     * Only error-level and unknown severities pass the cause to the logger. Info and warning
     * entries carry only the text.
     */
    public void log(){
        switch (severity){
            case SEVERITY_INFO:
                Log.i(TAG, toString());
                break;
            case SEVERITY_WARNING:
                Log.w(TAG, toString());
                break;
            case SEVERITY_ERROR:
                Log.e(TAG, toString(), getCause());
                break;
            // Severities outside the three constants are logged as errors.
            default:
                Log.e(TAG, toString(), getCause());
                break;
        }
    }

    private static String severityString(@Severity int severity) {
        switch (severity){
            case SEVERITY_INFO:
                return "INFO";
            case SEVERITY_WARNING:
                return "WARNING";
            case SEVERITY_ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Labels do not always match the constant names; some keep the "TYPE_" prefix and some are
     * shortened. toString prints these labels, so renaming one changes log text. Unlisted values
     * give "UNKNOWN".
     */
    public static String typeString(@BranovexPlayerException.Type int type) {
        switch (type){
            case TYPE_AUDIO_TRACK_INITIALIZATION:
                return "AUDIO_TRACK_INIT";
            case TYPE_AUDIO_DECODER_INITIALIZATION:
                return "AUDIO_DECODER_INIT";
            case TYPE_AUDIO_WRITE_ERROR:
                return "AUDIO_WRITE";
            case TYPE_AUDIO_DECRYPTION_ERROR:
                return "AUDIO_DECRYPTION";
            case TYPE_VIDEO_DECODER_INITIALIZATION:
                return "VIDEO_DECODER_INIT";
            case TYPE_VIDEO_DECRYPTION_ERROR:
                return "VIDEO_DECRYPTION";
            case TYPE_MANIFEST_LOADING_FAILED:
                return "MANIFEST_LOADING_FAILED";
            case TYPE_SDK_INIT_ERROR:
                return "INIT_ERROR";
            case TYPE_NO_RENDERER_FOUND:
                return "NO_RENDERER";
            case TYPE_NO_PLAYABLE_CONTENT:
                return "NO_PLAYABLE_CONTENT";
            case TYPE_PLAYBACK_ERROR:
                return "PLAYER_ERROR";
            case TYPE_API_MISMATCH:
                return "API_MISPATCH";
            case TYPE_UNSUPPORTED_DRM:
                return "UNSUPPORTED_DRM";
            case TYPE_SDK_NOT_INITIALIZED:
                return "NOT_INITIALIZED";
            case TYPE_DRMTODAY_EXCEPTION:
                return "DRMTODAY_ERROR";
            case BranovexPlayerException.TYPE_DOWNLOAD_ERROR:
                return "DOWNLOAD_ERROR";
            case TYPE_SECONDARY_DISPLAY:
                return "DISPLAY_ERROR";
            case TYPE_KEY_EXPIRED:
                return "KEY_EXPIRED";
            case TYPE_DRM_KEY_DOWNLOAD_ERROR:
                return "TYPE_DRM_KEY_DOWNLOAD_ERROR";
            case TYPE_CONNECTIVITY_LOST_ERROR:
                return "CONNECTIVITY_LOST";
            case TYPE_CONNECTIVITY_GAINED_INFO:
                return "CONNECTIVITY_GAINED";
            case TYPE_BEHIND_LIVE_WINDOW:
                return "BEHIND_LIVE_WINDOW";
            case TYPE_INVALID_PLAYER_LICENSE:
                return "INVALID_LICENSE";
            case TYPE_DATA_DOWLOAD_ERROR:
                return "TYPE_DATA_DOWLOAD_ERROR";
            case TYPE_DRM_EXCEPTION:
                return "DRM_ERROR";
            case TYPE_AUDIO_UNSUPPORTED:
                return "TYPE_AUDIO_UNSUPPORTED";
            case TYPE_VIDEO_UNSUPPORTED:
                return "TYPE_VIDEO_UNSUPPORTED";
            case TYPE_TEXT_UNSUPPORTED:
                return "TYPE_TEXT_UNSUPPORTED";
            case TYPE_USER_ID_NOT_PROVIDED:
                return "TYPE_USER_ID_NOT_PROVIDED";
            case TYPE_MANIFEST_PARSING_FAILED:
                return "TYPE_MANIFEST_PARSING_FAILED";
            case TYPE_AD_REQUEST_UNSUPPORTED:
                return "TYPE_AD_REQUEST_UNSUPPORTED";
            case TYPE_DRM_PROVISION_ERROR:
                return "TYPE_DRM_PROVISION_ERROR";
            case TYPE_CSL_LIMIT_REACHED:
                return "TYPE_CSL_LIMIT_REACHED";
            case TYPE_CSL_NETWORK_ERROR:
                return "TYPE_CSL_NETWORK_ERROR";
            case TYPE_HDCP_CONNECTION_WARNING:
                return "TYPE_HDCP_CONNECTION_WARNING";
            case TYPE_AD_ERROR:
                return "TYPE_AD_ERROR";
            case TYPE_DNS_SERVER_ERROR:
                return "TYPE_DNS_SERVER_ERROR";
            case TYPE_TIME_OUT_ERROR:
                return "TYPE_TIME_OUT_ERROR";
            case TYPE_MANIFEST_INVALID:
                return "TYPE_MANIFEST_INVALID";
            case TYPE_TUNNELING_ERROR:
                return "TYPE_TUNNELING_ERROR";
            case TYPE_VIDEO_BLOCKLIST_FAILED:
                return "TYPE_VIDEO_BLOCKLIST_FAILED";
            case TYPE_UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }
}
