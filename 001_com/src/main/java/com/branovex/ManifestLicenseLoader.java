package com.branovex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;

/**
 * The default {@link LicenseLoader}: reads the licence from the meta-data of the app's manifest.
 * The app declares it inside its application element:
 * <pre>
 * &lt;meta-data android:name="com.branovex.license" android:value="YOUR LICENSE" /&gt;
 * </pre>
 * The manifest is read on each call, not when the loader is created.
 */
public class ManifestLicenseLoader implements LicenseLoader {

    /**
     * The name of the meta-data entry that holds the licence.
     */
    public static final String META_DATA_KEY = "com.branovex.license";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @NonNull
    private final Context context;

    /**
     * @param context any context of the app; only its application context is kept
     */
    public ManifestLicenseLoader(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
    }

    /**
     * @throws PackageManager.NameNotFoundException if the app's own package can not be read
     * @throws IllegalStateException                if the manifest has no licence meta-data
     */
    @NonNull
    @Override
    public byte[] getLicenseData() throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = applicationInfo.metaData;
        // A value that looks numeric is stored by the platform as a number, so the entry is read
        // as an Object and turned into text.
        Object value = metaData != null ? metaData.get(META_DATA_KEY) : null;
        if (value == null || value.toString().trim().isEmpty()) {
            throw new IllegalStateException("No license found in the manifest. Add a meta-data entry named "
                    + META_DATA_KEY + " to the application element.");
        }
        return value.toString().trim().getBytes(UTF_8);
    }
}
