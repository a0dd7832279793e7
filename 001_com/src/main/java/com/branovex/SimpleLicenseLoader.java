package com.branovex;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;

/**
 * A {@link LicenseLoader} that hands out a licence string given by the app, for example one that
 * the app fetched from its own backend.
 */
public class SimpleLicenseLoader implements LicenseLoader {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String license;

    /**
     * @param license the licence as issued, for example the three dot-separated parts
     */
    public SimpleLicenseLoader(String license) {
        this.license = license;
    }

    /**
     * @throws IllegalStateException if the licence given to the constructor is null or empty
     */
    @NonNull
    @Override
    public byte[] getLicenseData() {
        if (license == null || license.trim().isEmpty()) {
            throw new IllegalStateException("No license specified");
        }
        // The licence is plain text; surrounding white space from copied values is dropped.
        return license.trim().getBytes(UTF_8);
    }
}
