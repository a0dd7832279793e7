// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text.ttml;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TTML decoder. In this stand-in it decodes no document; it keeps the time expression parsing,
 * which the fork made overridable ({@link #parseTimeExpression}) together with {@link
 * FrameAndTickRate}.
 */
public class TtmlDecoder extends SimpleSubtitleDecoder {

    /** hours:minutes:seconds, then a fraction or :frames with optional .sub-frames. */
    private static final Pattern CLOCK_TIME = Pattern.compile(
            "^([0-9][0-9]+):([0-9][0-9]):([0-9][0-9])(?:(\\.[0-9]+)|:([0-9][0-9])(?:\\.([0-9]+))?)?$");
    /** A count with an optional fraction, then a metric: h, m, s, ms, f (frames) or t (ticks). */
    private static final Pattern OFFSET_TIME = Pattern.compile(
            "^([0-9]+(?:\\.[0-9]+)?)(h|m|s|ms|f|t)$");

    /** Frame rate 30, one sub-frame per frame, one tick per second. */
    protected static final FrameAndTickRate DEFAULT_FRAME_AND_TICK_RATE =
            new FrameAndTickRate(30, 1, 1);

    /** Fork (made accessible): the rates frames, sub-frames and ticks are counted in. */
    public static final class FrameAndTickRate {

        /** Frames per second, the frame rate multiplied by its multiplier. */
        public final float effectiveFrameRate;
        /** Sub-frames per frame. */
        public final int subFrameRate;
        /** Ticks per second. */
        public final int tickRate;

        public FrameAndTickRate(float effectiveFrameRate, int subFrameRate, int tickRate) {
            this.effectiveFrameRate = effectiveFrameRate;
            this.subFrameRate = subFrameRate;
            this.tickRate = tickRate;
        }
    }

    public TtmlDecoder() {
        super("TtmlDecoder");
    }

    /**
     * Fork (overridable): parses a TTML time expression, a clock time such as {@code 00:01:02.5}
     * or {@code 00:01:02:12.1}, or an offset time such as {@code 1.5s}, {@code 200ms}, {@code 10f}
     * or {@code 900t}, into microseconds.
     *
     * @throws SubtitleDecoderException when the expression has neither form.
     */
    protected long parseTimeExpression(String time, FrameAndTickRate frameAndTickRate)
            throws SubtitleDecoderException {
        Matcher clock = CLOCK_TIME.matcher(time);
        if (clock.matches()) {
            double seconds = Long.parseLong(clock.group(1)) * 3600d
                    + Long.parseLong(clock.group(2)) * 60d
                    + Long.parseLong(clock.group(3));
            String fraction = clock.group(4);
            if (fraction != null) {
                seconds += Double.parseDouble(fraction);
            }
            String frames = clock.group(5);
            if (frames != null) {
                seconds += Long.parseLong(frames) / (double) frameAndTickRate.effectiveFrameRate;
            }
            String subFrames = clock.group(6);
            if (subFrames != null) {
                seconds += Long.parseLong(subFrames) / (double) frameAndTickRate.subFrameRate
                        / frameAndTickRate.effectiveFrameRate;
            }
            return (long) (seconds * 1_000_000);
        }
        Matcher offset = OFFSET_TIME.matcher(time);
        if (offset.matches()) {
            double value = Double.parseDouble(offset.group(1));
            switch (offset.group(2)) {
                case "h":
                    value *= 3600;
                    break;
                case "m":
                    value *= 60;
                    break;
                case "s":
                    break;
                case "ms":
                    value /= 1000;
                    break;
                case "f":
                    value /= frameAndTickRate.effectiveFrameRate;
                    break;
                default: // "t"
                    value /= frameAndTickRate.tickRate;
                    break;
            }
            return (long) (value * 1_000_000);
        }
        throw new SubtitleDecoderException("Malformed time expression: " + time);
    }
}
