// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text;

import com.google.android.exoplayer2.Format;

/** Creates the {@link SubtitleDecoder} for a format. */
public interface SubtitleDecoderFactory {

    boolean supportsFormat(Format format);

    SubtitleDecoder createDecoder(Format format);
}
