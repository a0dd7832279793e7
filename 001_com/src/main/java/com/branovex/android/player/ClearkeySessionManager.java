/*
 * Acts as a DRM session manager that never supplies a session and instead adds DrmToday request
 * properties to the player's outgoing requests. The constructor registers it as a request modifier
 * on the controller only when given a DrmTodayConfiguration, and release unregisters it.
 */
package com.branovex.android.player;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.extractor.TrackOutput;

import java.util.Locale;

class ClearkeySessionManager implements DrmSessionManager, RequestModifier {

    private static final String TAG = "ClearkeySessionManager";
    @Nullable
    private final DrmTodayConfiguration configuration;
    @NonNull
    private final PlayerController playerController;

    public ClearkeySessionManager(@NonNull PlayerController playerController, @Nullable DrmConfiguration configuration) {
        this.playerController = playerController;
        // Any other configuration type, including null, is logged and stored as null, and the
        // manager is then not added as a request modifier.
        if (configuration instanceof DrmTodayConfiguration) {
            this.configuration = (DrmTodayConfiguration) configuration;
            playerController.addRequestModifier(this);
        } else {
            Log.w(TAG, "Initializing ClearkeySessionManager with non-DrmTodayConfiguration: " + configuration);
            this.configuration = null;
        }
    }

    @Override
    public void prepare() {
    }

    @Override
    public void release() {
        playerController.removeRequestModifier(this);
    }

    @Override
    public boolean sessionSharingEnabled() {
        return false;
    }

    @Override
    public boolean canAcquireSession(DrmInitData drmInitData) {
        return false;
    }

    @Nullable
    @Override
    public DrmSession acquirePlaceholderSession(Looper playbackLooper, int trackType, @Nullable String contentId) {
        return null;
    }

    @Override
    public DrmSession acquireSession(Looper playbackLooper, Format format, TrackOutput.Origin origin) {
        return null;
    }

    @Nullable
    @Override
    public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(DrmInitData drmInitData) {
        return null;
    }

    @Override
    @NonNull
    public Request onRequest(@NonNull Request request) {
        // Lower-casing with Locale.US keeps the suffix match independent of the device locale and
        // of the host's case.
        String host = request.getUri().getAuthority().toLowerCase(Locale.US);
        if (host.endsWith("drmtoday.com")) {
            Log.i(TAG, "Adding DRMToday properties to request");
            // Properties from the stored configuration are written into the request's own headers
            // map, and the same request object is returned.
            DrmTodayUriFactory.appendRequestProperties(configuration, request.headers);
        }
        return request;
    }
}
