package com.branovex.android.drm;

/**
 * The security level a DRM system reaches on the device. A lower {@link #level} is more secure;
 * the numbers follow the Widevine levels L1 to L3.
 */
public enum SecurityLevel {
    /**
     * Decryption and decoding happen in a trusted execution environment (L1).
     */
    SECURE_MEDIA_PATH(1),
    /**
     * Only the cryptography happens in a trusted execution environment (L2).
     */
    ROOT_OF_TRUST(2),
    /**
     * Everything happens in software (L3).
     */
    SOFTWARE(3);

    /**
     * 1 for the most secure level, 3 for software only.
     */
    public final int level;

    SecurityLevel(int level) {
        this.level = level;
    }
}
