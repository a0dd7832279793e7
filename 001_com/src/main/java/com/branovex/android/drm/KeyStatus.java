package com.branovex.android.drm;

/**
 * The status of one content key in a DRM session, as the key status events of the platform
 * report it. Track models persist it by name.
 *
 * @see DrmUtils#isDisabled(KeyStatus)
 */
public enum KeyStatus {
    /**
     * No licence response has covered the key yet, or its status was not reported.
     */
    Unknown,
    /**
     * The key can be used to decrypt.
     */
    Usable,
    /**
     * The key is known but not usable yet, for example before its start time.
     */
    Waiting,
    /**
     * The key expired or was rejected.
     */
    Invalid,
    /**
     * The key may not be used with the current output, for example because of HDCP.
     */
    OutputNotAllowed,
    /**
     * The licence response did not contain the key.
     */
    NotFound
}
