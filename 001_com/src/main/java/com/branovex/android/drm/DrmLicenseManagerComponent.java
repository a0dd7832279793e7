package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

/**
 * Each DRM system can inject a component by "register"-ing itself first. The "init" call then gives it an
 * opportunity to register callbacks to our {@link DrmLicenseManager}.
 *
 */
public interface DrmLicenseManagerComponent {

    void register();

    /**
     * Called after register(); the player controller may be null, so a component must be able to
     * set itself up without a player attached.
     */
    void init(@NonNull DrmLicenseManager drmLicenseManager, DrmConfiguration drmConfiguration, @Nullable PlayerController playerController);

    void sessionAcquired(DrmInitData drmInitData);

    void sessionReleased(DrmSession<FrameworkMediaCrypto> mCurrentSession);

    void sessionClosed();
}
