// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text.cea;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;

/** CEA-608 caption decoder for one MIME type and accessibility channel (created by name). */
public final class Cea608Decoder extends SimpleSubtitleDecoder {

    private final String mimeType;
    private final int accessibilityChannel;

    public Cea608Decoder(String mimeType, int accessibilityChannel) {
        super("Cea608Decoder");
        this.mimeType = mimeType;
        this.accessibilityChannel = accessibilityChannel;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getAccessibilityChannel() {
        return accessibilityChannel;
    }
}
