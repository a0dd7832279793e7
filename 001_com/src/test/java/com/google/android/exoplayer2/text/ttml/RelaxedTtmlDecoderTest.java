/*
 * Checks that RelaxedTtmlDecoder reads a comma as the decimal separator in both clock times and
 * offset times, with results in microseconds: 00:01:01,500 is 61.5 s, or 61_500_000.
 */
package com.google.android.exoplayer2.text.ttml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RelaxedTtmlDecoderTest {

    @Test
    public void commaInAClockTimeCountsAsTheDecimalPoint() throws Exception {
        RelaxedTtmlDecoder decoder = new RelaxedTtmlDecoder();
        assertEquals(61_500_000L, decoder.parseTimeExpression("00:01:01,500", DEFAULT_FRAME_AND_TICK_RATE));
        assertEquals(1_500_000L, decoder.parseTimeExpression("1,5s", DEFAULT_FRAME_AND_TICK_RATE));
    }

    /**
     * The frame and tick rates affect only frame or tick parts, and neither input has any.
     */
    private static final TtmlDecoder.FrameAndTickRate DEFAULT_FRAME_AND_TICK_RATE =
            new TtmlDecoder.FrameAndTickRate(30, 1, 1);
}
