/*
 * Holds the labels reported to analytics when subtitles or audio are turned off, and the name
 * reported for each DRM scheme. Every field is volatile and mutable, so a value set on one thread
 * is seen by readers on another.
 */
package com.branovex.android.settings;

import androidx.annotation.NonNull;

/**
 * A POJO to store our analytics specific settings.
 */
public final class AnalyticsSettings {

    @NonNull
    public static final String DEFAULT_DISABLED_LABEL = "Disabled";

    @NonNull
    public static final String DEFAULT_DRM_NAME_WIDEVINE = "Widevine";

    @NonNull
    public static final String DEFAULT_DRM_NAME_PLAYREADY = "PlayReady";

    @NonNull
    public static final String DEFAULT_DRM_NAME_CLEARKEY = "ClearKey";

    /**
     * Both disabled labels start from the same default and can be changed independently.
     */
    @NonNull
    public volatile String disabledSubtitleLabel = DEFAULT_DISABLED_LABEL;

    @NonNull
    public volatile String disabledAudioLabel = DEFAULT_DISABLED_LABEL;

    /**
     * Values to use to report wv/pr/ck DRMs to our analytics.
     */
    @NonNull
    public volatile String drmNameWidevine = DEFAULT_DRM_NAME_WIDEVINE;

    @NonNull
    public volatile String drmNamePlayready = DEFAULT_DRM_NAME_PLAYREADY;

    @NonNull
    public volatile String drmNameClearkey = DEFAULT_DRM_NAME_CLEARKEY;
}
