// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import androidx.annotation.IntDef;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** What a renderer can play. Support values pack format, adaptive and tunneling support in one int. */
public interface RendererCapabilities {

    /** A packed support value, see the masks below. */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {FORMAT_HANDLED, FORMAT_EXCEEDS_CAPABILITIES, FORMAT_UNSUPPORTED_DRM,
            FORMAT_UNSUPPORTED_SUBTYPE, FORMAT_UNSUPPORTED_TYPE, ADAPTIVE_SEAMLESS,
            ADAPTIVE_NOT_SEAMLESS, TUNNELING_SUPPORTED})
    @interface Capabilities {
    }

    /** Told when a renderer's capabilities changed, so that tracks can be selected again. */
    interface Listener {
        void onRendererCapabilitiesChanged(Renderer renderer);
    }

    int FORMAT_SUPPORT_MASK = 0b111;
    int FORMAT_HANDLED = 0b100;
    int FORMAT_EXCEEDS_CAPABILITIES = 0b011;
    int FORMAT_UNSUPPORTED_DRM = 0b010;
    int FORMAT_UNSUPPORTED_SUBTYPE = 0b001;
    int FORMAT_UNSUPPORTED_TYPE = 0b000;

    int ADAPTIVE_SUPPORT_MASK = 0b11000;
    int ADAPTIVE_SEAMLESS = 0b10000;
    int ADAPTIVE_NOT_SEAMLESS = 0b01000;
    int ADAPTIVE_NOT_SUPPORTED = 0b00000;

    int TUNNELING_SUPPORT_MASK = 0b100000;
    int TUNNELING_SUPPORTED = 0b100000;
    int TUNNELING_NOT_SUPPORTED = 0b000000;

    int getTrackType();

    @Capabilities
    int supportsFormat(Format format) throws ExoPlaybackException;

    @Capabilities
    int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException;
}
