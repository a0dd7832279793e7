package com.branovex;

import androidx.annotation.NonNull;

/**
 * Supplies the raw bytes of the player SDK licence. PlayerSDK keeps the loader given to init, and
 * the licence check reads it on every registration request.
 *
 * @see ManifestLicenseLoader
 * @see SimpleLicenseLoader
 */
public interface LicenseLoader {

    /**
     * Loads the licence.
     *
     * @return the licence bytes, never null
     * @throws Exception if the licence can not be loaded; the player is then stopped with an
     *                   invalid licence error
     */
    @NonNull
    byte[] getLicenseData() throws Exception;
}
