// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

/** The crypto of one open {@link FrameworkMediaDrm} session: the DRM system and the session id. */
public final class FrameworkMediaCrypto implements ExoMediaCrypto {

    /**
     * Whether the device needs the keys before a codec can be configured for protected content.
     * The stand-in runs no codec, so no device needs it.
     */
    public static final boolean WORKAROUND_DEVICE_NEEDS_KEYS_TO_CONFIGURE_CODEC = false;

    public final UUID uuid;
    public final byte[] sessionId;
    public final boolean forceAllowInsecureDecoderComponents;

    public FrameworkMediaCrypto(UUID uuid, byte[] sessionId, boolean forceAllowInsecureDecoderComponents) {
        this.uuid = uuid;
        this.sessionId = sessionId;
        this.forceAllowInsecureDecoderComponents = forceAllowInsecureDecoderComponents;
    }
}
