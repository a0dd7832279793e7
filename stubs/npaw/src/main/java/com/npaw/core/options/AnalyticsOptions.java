// Stand-in for the NPAW analytics plugin v7 (not served by any registry): plain, keeps what it is given and hands it on.
package com.npaw.core.options;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.npaw.analytics.video.VideoOptions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Options of a plugin or of one video. They only hold their values; toBundle and fromBundle carry
 * every value, the video ones included, through a Bundle and back.
 */
public class AnalyticsOptions extends VideoOptions {

    private static final String KEY_OFFLINE = "offline";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_LIVE = "live";
    private static final String KEY_CONTENT_METADATA = "contentMetadata";
    private static final String KEY_CONTENT_DURATION = "contentDuration";
    private static final String KEY_CONTENT_RESOURCE = "contentResource";
    private static final String KEY_CONTENT_DRM = "contentDrm";
    private static final String KEY_CONTENT_SUBTITLES = "contentSubtitles";
    private static final String KEY_CONTENT_LANGUAGE = "contentLanguage";

    private boolean offline;
    @Nullable
    private String userId;
    @Nullable
    private Boolean live;
    @Nullable
    private Map<String, Object> contentMetadata;
    @Nullable
    private Double contentDuration;
    @Nullable
    private String contentResource;

    public AnalyticsOptions() {
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    public void setLive(@Nullable Boolean live) {
        this.live = live;
    }

    @Nullable
    public Map<String, Object> getContentMetadata() {
        return contentMetadata;
    }

    public void setContentMetadata(@Nullable Map<String, Object> contentMetadata) {
        this.contentMetadata = contentMetadata;
    }

    @Nullable
    public Double getContentDuration() {
        return contentDuration;
    }

    public void setContentDuration(@Nullable Double contentDuration) {
        this.contentDuration = contentDuration;
    }

    @Nullable
    public String getContentResource() {
        return contentResource;
    }

    public void setContentResource(@Nullable String contentResource) {
        this.contentResource = contentResource;
    }

    /**
     * Every value that is set goes into the bundle; a null value leaves its key out.
     */
    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_OFFLINE, offline);
        putString(bundle, KEY_USER_ID, userId);
        if (live != null) {
            bundle.putBoolean(KEY_LIVE, live);
        }
        if (contentMetadata != null) {
            Bundle metadata = new Bundle();
            for (Map.Entry<String, Object> entry : contentMetadata.entrySet()) {
                putValue(metadata, entry.getKey(), entry.getValue());
            }
            bundle.putBundle(KEY_CONTENT_METADATA, metadata);
        }
        if (contentDuration != null) {
            bundle.putDouble(KEY_CONTENT_DURATION, contentDuration);
        }
        putString(bundle, KEY_CONTENT_RESOURCE, contentResource);
        putString(bundle, KEY_CONTENT_DRM, getContentDrm());
        putString(bundle, KEY_CONTENT_SUBTITLES, getContentSubtitles());
        putString(bundle, KEY_CONTENT_LANGUAGE, getContentLanguage());
        return bundle;
    }

    /**
     * Takes every value the bundle holds; values whose key is missing stay as they are. A null
     * bundle changes nothing.
     */
    @SuppressWarnings("deprecation")
    public void fromBundle(@Nullable Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (bundle.containsKey(KEY_OFFLINE)) {
            offline = bundle.getBoolean(KEY_OFFLINE);
        }
        if (bundle.containsKey(KEY_USER_ID)) {
            userId = bundle.getString(KEY_USER_ID);
        }
        if (bundle.containsKey(KEY_LIVE)) {
            live = bundle.getBoolean(KEY_LIVE);
        }
        if (bundle.containsKey(KEY_CONTENT_METADATA)) {
            Bundle metadata = bundle.getBundle(KEY_CONTENT_METADATA);
            if (metadata == null) {
                contentMetadata = null;
            } else {
                Map<String, Object> map = new HashMap<>();
                for (String key : metadata.keySet()) {
                    map.put(key, metadata.get(key));
                }
                contentMetadata = map;
            }
        }
        if (bundle.containsKey(KEY_CONTENT_DURATION)) {
            contentDuration = bundle.getDouble(KEY_CONTENT_DURATION);
        }
        if (bundle.containsKey(KEY_CONTENT_RESOURCE)) {
            contentResource = bundle.getString(KEY_CONTENT_RESOURCE);
        }
        if (bundle.containsKey(KEY_CONTENT_DRM)) {
            setContentDrm(bundle.getString(KEY_CONTENT_DRM));
        }
        if (bundle.containsKey(KEY_CONTENT_SUBTITLES)) {
            setContentSubtitles(bundle.getString(KEY_CONTENT_SUBTITLES));
        }
        if (bundle.containsKey(KEY_CONTENT_LANGUAGE)) {
            setContentLanguage(bundle.getString(KEY_CONTENT_LANGUAGE));
        }
    }

    private static void putString(Bundle bundle, String key, @Nullable String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }

    /**
     * Metadata values keep their type when it is one a Bundle holds; any other value is kept as
     * its text.
     */
    private static void putValue(Bundle bundle, String key, @Nullable Object value) {
        if (value == null || value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Bundle) {
            bundle.putBundle(key, (Bundle) value);
        } else if (value instanceof Serializable) {
            bundle.putSerializable(key, (Serializable) value);
        } else {
            bundle.putString(key, value.toString());
        }
    }
}
