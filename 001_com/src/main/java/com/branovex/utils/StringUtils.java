/*
 * Formats numbers and durations as display strings: clock-style times, byte sizes and bitrates
 * with units, XML schema duration strings as clock or minute text, and content-type codes as
 * names. The stringForTime overloads all funnel into stringForTimeMs after scaling their input to
 * milliseconds. Nothing is shared between calls, because each method builds its own formatter.
 */
package com.branovex.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

public class StringUtils {

    private static final String TAG = "StringUtils";

    private StringUtils() {
    }

    public static String stringForTime(long time, TimeUnit timeUnit) {
        // TimeUnit conversion truncates toward zero, so 1500 milliseconds becomes 1 second before
        // formatting.
        return stringForTime(TimeUnit.SECONDS.convert(time, timeUnit), false);
    }

    public static String stringForTime(long time) {
        return stringForTime(time, false);
    }

    public static String stringForTime(long time, boolean forceHoursDisplay) {
        // Seconds are scaled to milliseconds and the millisecond field is not shown.
        return stringForTimeMs(time * 1000, forceHoursDisplay, false);
    }

    public static String stringForTimeMs(long timeMs, boolean forceHoursDisplay, boolean showMillis) {
        StringBuilder mFormatBuilder = new StringBuilder();
        // Digits follow the device's default locale, unlike the Locale.US formatting used for
        // sizes and bitrates.
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // The sign is written first and the fields are computed from the magnitude, so -65000
        // gives "-01:05".
        if (timeMs < 0) {
            mFormatBuilder.append("-");
            timeMs = Math.abs(timeMs);
        }
        final long totalSeconds = timeMs / 1000;
        final long millis = timeMs % 1000;
        final long seconds = totalSeconds % 60;
        final long minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped at 24. Example: 3723456 ms gives 3723 total seconds, 456 millis, 3
        // seconds, 2 minutes and 1 hour, formatted as "01:02:03", or as "01:02:03.456" with
        // showMillis.
        final long hours = totalSeconds / 3600;
        if (!showMillis) {
            // Without forceHoursDisplay the hour field is dropped while the time is under an hour,
            // e.g. 65000 ms gives "01:05".
            if (!forceHoursDisplay && hours <= 0) {
                mFormatter.format("%02d:%02d", minutes, seconds);
            } else {
                mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
        } else {
            if (!forceHoursDisplay && hours <= 0) {
                mFormatter.format("%02d:%02d.%03d", minutes, seconds, millis);
            } else {
                mFormatter.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
            }
        }
        return mFormatBuilder.toString();
    }

    public static String stringForComputerSize(long bytes) {
        final DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(Locale.US);
        // At most two fraction digits and no trailing zeros
        DecimalFormat formatter = new DecimalFormat("#.##", formatSymbols);
        // Units step by 1024: 1536 bytes gives kb 1.5 and "1.5 KB", and 1048576 bytes gives kb
        // 1024 and "1 MB". The GB branch starts once kb reaches 1048576, and values under 1024,
        // including negatives, stay in bytes.
        if (bytes >= 1024) {
            float kb = bytes / 1024f;
            if (kb >= 1024 * 1024) {
                float gb = kb / 1024 / 1024;
                return formatter.format(gb) + " GB";
            } else if (kb >= 1024) {
                float mb = kb / 1024;
                return formatter.format(mb) + " MB";
            }
            return formatter.format(kb) + " KB";
        }
        // make sure that we don't get 2.00 bytes
        formatter = new DecimalFormat("#", formatSymbols);
        return formatter.format(bytes) + " bytes";
    }

    public static String stringForBitrate(int bps) {
        return stringForBitrate((long) bps);
    }

    public static String stringForBitrate(long bps) {
        // Units are decimal: 999 gives "999 bps", 1500 gives "1.5 Kbps" and 2500000 gives "2.5
        // Mbps", each with one fraction digit and a period separator.
        if (bps < 1000) {
            return bps + " bps";
        }
        float kbps = bps / 1000f;
        if (kbps < 1000f) {
            return String.format(Locale.US, "%.1f Kbps", kbps);
        }
        float mbps = kbps / 1000f;
        return String.format(Locale.US, "%.1f Mbps", mbps);
    }

    public static String join(Collection<String> c, String delimiter) {
        StringBuilder b = new StringBuilder();
        int count = 0;
        // The delimiter follows every element except the last, counted against the size read up
        // front. For example, ["a","b"] with ", " gives "a, b", and an empty collection gives "".
        int s = c.size();
        for (String str : c) {
            b.append(str);
            count++;
            if (count < s) {
                b.append(delimiter);
            }
        }
        return b.toString();
    }

    @NonNull
    public static String valueOrDefault(@Nullable String input, @NonNull String defaultVal) {
        return input != null ? input : defaultVal;
    }


    public static String durationStrToTimeString(String contentRunLength) throws Exception {
        // The input is an XML schema duration such as "PT1H75M30S"; a malformed one makes
        // newDuration throw, and the exception passes to the caller through the declared
        // Exception.
        Duration lengthDuration = DatatypeFactory.newInstance().newDuration(contentRunLength);
        int videoSeconds = lengthDuration.getSeconds();
        int videoMinutes = lengthDuration.getMinutes();
        int videoHours = lengthDuration.getHours();
        // Only the hour, minute and second fields are read, and overflow is carried upward.
        // "PT1H75M30S" gives 1 hour 75 minutes 30 seconds, then 2 hours 15 minutes, formatted as
        // "2:15:30"; hours are not padded, while minutes and seconds are padded to two digits.
        if (videoSeconds >= 60) {
            videoMinutes = videoMinutes + (videoSeconds / 60);
            videoSeconds = videoSeconds % 60;
        }
        if (videoMinutes >= 60) {
            videoHours = videoHours + (videoMinutes / 60);
            videoMinutes = videoMinutes % 60;
        }
        String videoLengthStr = (videoHours) + ":";
        videoLengthStr += videoMinutes <= 9 ? "0" + videoMinutes + ":" : videoMinutes + ":";
        videoLengthStr += videoSeconds <= 9 ? "0" + videoSeconds : videoSeconds;
        return videoLengthStr;
    }

    public static String durationStrToMinString(String contentRunLength) throws Exception {
        Duration lengthDuration = DatatypeFactory.newInstance().newDuration(contentRunLength);
        int videoSeconds = lengthDuration.getSeconds();
        int videoMinutes = lengthDuration.getMinutes();
        int videoHours = lengthDuration.getHours();
        if (videoSeconds >= 60) {
            videoMinutes = videoMinutes + (videoSeconds / 60);
            videoSeconds = videoSeconds % 60;
        }
        if (videoMinutes >= 60) {
            videoHours = videoHours + (videoMinutes / 60);
            videoMinutes = videoMinutes % 60;
        }
        String videoLengthStr;
        // Any hour or minute count switches to whole minutes and drops the seconds: "PT1H5M" gives
        // "65 min" and "PT1M30S" gives "1 min". Only input like "PT45S" reaches "45 sec".
        if (videoHours > 0 || videoMinutes > 0) {
            videoLengthStr = (videoMinutes + (videoHours * 60)) + " min";
        } else {
            videoLengthStr = videoSeconds + " sec";
        }
        return videoLengthStr;
    }

    /**
     * Works the same as {@link String#format(Locale, String, Object...)} but will return null if there is a format exception.
     *
     * @param locale the locale to use for the formatting
     * @param format the format
     * @param args   the arguments for the format
     * @return the formated string or null if will return null if there is a format exception
     */
    @Nullable
    public static String format(Locale locale, String format, Object... args) {
        // A null locale skips straight to the default locale. A failure with the given locale is
        // logged and retried with the default, and null is returned only when both attempts throw
        // or there is no default.
        if (locale != null) {
            try {
                return String.format(locale, format, args);
            } catch (Exception e) {
                Log.w(TAG, "Error formatting string with locale: " + locale.getDisplayName() + ", " + e.getMessage());
            }
        }

        locale = Locale.getDefault();
        if (locale != null) {
            try {
                return String.format(locale, format, args);
            } catch (Exception e) {
                Log.w(TAG, "Error formatting string with locale: " + locale.getDisplayName() + ", " + e.getMessage());
            }
        }
        return null;
    }

    @NonNull
    public static String contentTypeToString(int contentType) {
        // Codes 0 to 6 and -1 have fixed names; any other value is echoed back, e.g. 9 gives
        // "Custom[9]".
        switch (contentType) {
            case 0:
                return "DASH";
            case 1:
                return "HLS";
            case 2:
                return "SmoothStreaming";
            case 3:
                return "Progressive";
            case 4:
                return "IPTV";
            case 5:
                return "HybridAd";
            case 6:
                return "GStreamer";
            case -1:
                return "UNKNOWN";
            default:
                return "Custom["+contentType+"]";
        }
    }
}
