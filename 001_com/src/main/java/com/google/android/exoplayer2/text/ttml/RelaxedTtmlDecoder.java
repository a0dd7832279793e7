package com.google.android.exoplayer2.text.ttml;

import com.google.android.exoplayer2.text.SubtitleDecoderException;

/**
 * A subclass of {@link TtmlDecoder} that supports parsing of some syntactically incorrect subtitles
 * by replacing commas in time expressions with dots.
 */
public final class RelaxedTtmlDecoder extends TtmlDecoder {

  @Override
  protected long parseTimeExpression(String time, FrameAndTickRate frameAndTickRate)
      throws SubtitleDecoderException {
    // Every comma becomes a dot before the standard parsing, so "00:00:01,500" parses as
    // "00:00:01.500".
    return super.parseTimeExpression(time.replaceAll(",", "."), frameAndTickRate);
  }
}
