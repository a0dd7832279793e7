// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;

/** Miscellaneous static helpers. */
public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String DEVICE = Build.DEVICE;
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;
    public static final String DEVICE_DEBUG_INFO = DEVICE + ", " + MODEL + ", " + MANUFACTURER + ", " + SDK_INT;
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Fork: (manufacturer, model) of devices whose display size is read the legacy way (the
     * display's real size rather than its physical display mode).
     */
    public static final List<Pair<String, String>> LEGACY_SCREEN_DIMENSIONS =
            Collections.synchronizedList(new ArrayList<>());

    private static final String LIBRARY_VERSION = "ExoPlayerLib/2.11.8";

    /** ISO 639-2 three-letter codes (terminologic and bibliographic) to two-letter codes. */
    private static final Map<String, String> LANGUAGE_ISO3_TO_ISO2 = buildIso3Map();

    private Util() {
    }

    public static boolean areEqual(@Nullable Object o1, @Nullable Object o2) {
        return Objects.equals(o1, o2);
    }

    /** Casts away nullability (for the checker); returns the value as is. */
    @SuppressWarnings("nullness")
    public static <T> T castNonNull(@Nullable T value) {
        return value;
    }

    public static int ceilDivide(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    public static long ceilDivide(long numerator, long denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    public static int constrainValue(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public static long constrainValue(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    public static float constrainValue(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /** Closes the data source, ignoring an IOException. */
    public static void closeQuietly(@Nullable DataSource dataSource) {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (IOException e) {
            // Ignored.
        }
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Ignored.
        }
    }

    public static String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String fromUtf8Bytes(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }

    public static byte[] getUtf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** The looper of the calling thread, or the main looper if it has none. */
    public static Looper getLooper() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }

    /** A handler on the calling thread's looper (or the main looper). */
    public static Handler createHandler() {
        return new Handler(getLooper());
    }

    /** The media duration that plays out in the given time at the given speed. */
    public static long getMediaDurationForPlayoutDuration(long playoutDuration, float speed) {
        return speed == 1f ? playoutDuration : Math.round((double) playoutDuration * speed);
    }

    /** The time the given media duration takes to play at the given speed. */
    public static long getPlayoutDurationForMediaDuration(long mediaDuration, float speed) {
        return speed == 1f ? mediaDuration : Math.round((double) mediaDuration / speed);
    }

    public static String getTrackTypeString(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_DEFAULT:
                return "default";
            case C.TRACK_TYPE_AUDIO:
                return "audio";
            case C.TRACK_TYPE_VIDEO:
                return "video";
            case C.TRACK_TYPE_TEXT:
                return "text";
            case C.TRACK_TYPE_METADATA:
                return "metadata";
            case C.TRACK_TYPE_CAMERA_MOTION:
                return "camera motion";
            case C.TRACK_TYPE_NONE:
                return "none";
            default:
                return trackType >= C.TRACK_TYPE_CUSTOM_BASE ? "custom (" + trackType + ")" : "?";
        }
    }

    /** "applicationName/versionName (Linux;Android release) ExoPlayerLib/version". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") "
                + LIBRARY_VERSION;
    }

    /** Whether the URI has no scheme or the file scheme. */
    public static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) || "file".equals(scheme);
    }

    /**
     * Normalises a language tag: lower case, '-' as separator, and a three-letter ISO 639-2 main
     * language replaced by its two-letter code where one exists.
     */
    @Nullable
    public static String normalizeLanguageCode(@Nullable String language) {
        if (language == null) {
            return null;
        }
        String normalized = language.replace('_', '-');
        if (normalized.isEmpty() || "und".equals(normalized)) {
            normalized = "und";
        }
        normalized = toLowerInvariant(normalized);
        String mainLanguage = normalized.split("-", 2)[0];
        String iso2 = LANGUAGE_ISO3_TO_ISO2.get(mainLanguage);
        if (iso2 != null) {
            normalized = iso2 + normalized.substring(mainLanguage.length());
        }
        return normalized;
    }

    public static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    @Nullable
    public static String toLowerInvariant(@Nullable String text) {
        return text == null ? null : text.toLowerCase(Locale.US);
    }

    @Nullable
    public static String toUpperInvariant(@Nullable String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }

    /** The size of the current display mode in pixels. */
    public static Point getCurrentDisplayModeSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager == null ? null : windowManager.getDefaultDisplay();
        if (display == null) {
            return new Point();
        }
        return getCurrentDisplayModeSize(context, display);
    }

    /** The display mode size; legacy devices (see {@link #LEGACY_SCREEN_DIMENSIONS}) give the real size. */
    public static Point getCurrentDisplayModeSize(Context context, Display display) {
        Point size = new Point();
        if (SDK_INT >= 23 && !isLegacyScreenDevice()) {
            Display.Mode mode = display.getMode();
            size.x = mode.getPhysicalWidth();
            size.y = mode.getPhysicalHeight();
        } else {
            display.getRealSize(size);
        }
        return size;
    }

    private static boolean isLegacyScreenDevice() {
        synchronized (LEGACY_SCREEN_DIMENSIONS) {
            for (Pair<String, String> device : LEGACY_SCREEN_DIMENSIONS) {
                if (MANUFACTURER.equalsIgnoreCase(device.first) && MODEL.equalsIgnoreCase(device.second)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> buildIso3Map() {
        Map<String, String> map = new HashMap<>();
        for (String iso2 : Locale.getISOLanguages()) {
            try {
                String iso3 = new Locale(iso2).getISO3Language();
                if (!iso3.isEmpty()) {
                    map.put(iso3, iso2);
                }
            } catch (MissingResourceException e) {
                // No three-letter code.
            }
        }
        // Bibliographic codes that differ from the terminologic ones.
        String[] bibliographic = {
            "alb", "sq", "arm", "hy", "baq", "eu", "bur", "my", "chi", "zh", "cze", "cs", "dut", "nl",
            "fre", "fr", "geo", "ka", "ger", "de", "gre", "el", "ice", "is", "mac", "mk", "mao", "mi",
            "may", "ms", "per", "fa", "rum", "ro", "slo", "sk", "tib", "bo", "wel", "cy"
        };
        for (int i = 0; i < bibliographic.length; i += 2) {
            map.put(bibliographic[i], bibliographic[i + 1]);
        }
        return map;
    }
}
