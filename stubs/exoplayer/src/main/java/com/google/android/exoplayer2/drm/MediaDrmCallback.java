// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

/** Runs the provisioning and licence requests of a DRM system, usually over the network. */
public interface MediaDrmCallback {

    /** Runs a provisioning request and returns the response. */
    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception;

    /** Runs a licence (key) request and returns the response. */
    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception;

    /**
     * The date the licence server reported for the last key request, in milliseconds since the
     * epoch, or -1 when unknown.
     */
    default long getServerDateForLastRequest() {
        return -1;
    }
}
