/*
 * Callbacks for license keys being loaded or changed, and for failed license loads with codes and
 * an optional cause.
 */
package com.branovex.android.drm;

import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.DownloadException;

public interface DrmEventListener {
    void onLicenseKeysLoaded();
    void onLicenseKeysChanged();
    void onLicenseLoadError(int error, int source, @Nullable DownloadException exception);
}
