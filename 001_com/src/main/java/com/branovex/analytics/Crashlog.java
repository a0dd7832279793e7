/*
 * Keeps one process-wide list of CrashReporter instances and relays each report, log line and
 * key/value pair to all of them in the order they were added. Until addReporter() has been called
 * the list is empty, and every relay call returns without effect. There is no method to remove a
 * reporter, so once added a reporter stays for the life of the class.
 */
package com.branovex.analytics;
import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class which forwards crashes, caught exceptions, log messages and keys to all
 * registered {@link CrashReporter} instances
 */
public final class Crashlog {

    /**
     * Key names for the set() methods; they are handed to every reporter unchanged, so a reporter
     * receives exactly these strings.
     */
    public static final String KEY_URL = "CL-Playback-URL";
    public static final String KEY_DRM_URL = "CL-DRM-URL";
    public static final String KEY_OFFLINE_ID = "CL-DRM-Offline-Id";
    public static final String KEY_REQUEST_ID = "CL-DRM-RequestID";
    public static final String KEY_ASSET_ID = "CL-DRM-AssetID";
    public static final String KEY_VARIANT_ID = "CL-DRM-VariantID";
    public static final String KEY_DRM = "CL-DRM-Type";
    public static final String KEY_AUDIO_DRM = "CL-DRM-Audio-Type";
    public static final String KEY_DEVICE_SECURITY_LEVEL = "CL-DRM-Device-Level";
    public static final String KEY_STATE = "CL-Playback-State";
    public static final String KEY_VERSION = "CL-SDK-Version";
    public static final String KEY_VIDEO_SIZE = "CL-Playback-Video";
    public static final String KEY_VIDEO_BITRATE = "CL-Playback-Video-Bitrate";
    public static final String KEY_AUDIO_BITRATE = "CL-Playback-Audio-Bitrate";
    public static final String KEY_DISPLAY_SETTING = "CL-Display-Setting";
    public static final String KEY_DISPLAY_COUNT = "CL-Display-Count";
    public static final String KEY_PRESENTATION_DISPLAY_COUNT = "CL-Presentation-Display-Count";
    public static final String KEY_DISPLAY_REMOTE = "CL-Display-Remote";
    public static final String KEY_DISPLAY_SECURE = "CL-Display-Secure";
    public static final String KEY_POSITION = "CL-Playback-PositionMS";

    /**
     * Static and shared by all callers; a reporter added twice appears here twice and receives
     * every call twice.
     */
    private static final List<CrashReporter> CONNECTIONS = new ArrayList<>();

    /**
     * Private so the class cannot be instantiated; all use goes through the static methods.
     */
    private Crashlog() {
        // do nothing
    }

    public static void report(Throwable exception) {
        // Reporters are called in turn; an exception thrown by one ends the loop, so reporters
        // added after it miss that report.
        for (CrashReporter connection : CONNECTIONS) {
            connection.report(exception);
        }
    }

    /**
     * Logs a message with the given tag
     */
    public static void log(String tag, String message) {
        for(CrashReporter connection : CONNECTIONS) {
            connection.log(tag, message);
        }
    }

    /**
     * Sets a string value
     */
    public static void set(String key, String value) {
        for(CrashReporter connection : CONNECTIONS) {
            connection.set(key, value);
        }
    }

    /**
     * Sets an integer value
     */
    public static void set(String key, int value) {
        // Java picks the overload by the argument's static type: set(key, 5) lands here, while
        // set(key, 5L) widens long to double and lands in the double overload below.
        for(CrashReporter connection : CONNECTIONS) {
            connection.set(key, value);
        }
    }

    /**
     * Sets a double value
     */
    public static void set(String key, double value) {
        for(CrashReporter connection : CONNECTIONS) {
            connection.set(key, value);
        }
    }

    /**
     * Sets a boolean value
     */
    public static void set(String key, boolean value) {
        for(CrashReporter connection : CONNECTIONS) {
            connection.set(key, value);
        }
    }

    /**
     * Adds the given Crash reporter connection to the list of available loggers.
     */
    public static void addReporter(@NonNull CrashReporter connection) {
        // Checked at run time because @NonNull is only an annotation; a stored null would make
        // every later relay call fail when it reached that entry.
        if(connection == null) {
            throw new NullPointerException("NULL connection can not be added");
        }
        CONNECTIONS.add(connection);
    }
}
