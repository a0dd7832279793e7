package com.branovex.android.settings;

import androidx.annotation.NonNull;

/**
 * A POJO to store our advertisement specific settings.
 */
public final class AdSettings {

    @NonNull
    public static final int DEFAULT_CREATIVE_FORMAT_FALLBACK = 3;

    /**
     * Volatile so a value set on one thread is visible to readers on all others.
     */
    public volatile int creativeFormatFallback = DEFAULT_CREATIVE_FORMAT_FALLBACK;
}
