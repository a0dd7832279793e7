// Stand-in for the NPAW analytics plugin v7 (not served by any registry): plain, keeps what it is given and hands it on.
package com.npaw;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.npaw.analytics.video.VideoAdapter;
import com.npaw.analytics.video.ads.AdAdapter;
import com.npaw.analytics.video.player.PlayerAdapter;
import com.npaw.core.options.AnalyticsOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the videos built on it. Nothing is sent anywhere.
 */
public class NpawPlugin {

    @Nullable
    private final Application application;
    @Nullable
    private final String accountCode;
    @Nullable
    private final AnalyticsOptions analyticsOptions;

    private final List<VideoAdapter> videos = new ArrayList<>();
    private final Set<VideoAdapter> destroyedVideos = new HashSet<>();

    private NpawPlugin(@Nullable Application application, @Nullable String accountCode,
                       @Nullable AnalyticsOptions analyticsOptions) {
        this.application = application;
        this.accountCode = accountCode;
        this.analyticsOptions = analyticsOptions;
    }

    /**
     * There is no offline queue here, so there is nothing to send.
     */
    public void fireOfflineEvents() {
    }

    @NonNull
    public VideoBuilder videoBuilder() {
        return new VideoBuilder(this);
    }

    /**
     * The video built last that has not been cleared away, or null if there is none.
     */
    @Nullable
    public synchronized VideoAdapter getVideoAdapter() {
        return videos.isEmpty() ? null : videos.get(videos.size() - 1);
    }

    /**
     * Drops the videos that were destroyed.
     */
    public synchronized void clearDestroyedVideos() {
        videos.removeAll(destroyedVideos);
        destroyedVideos.clear();
    }

    /**
     * Destroys every video and drops them all.
     */
    public void destroy() {
        List<VideoAdapter> all;
        synchronized (this) {
            all = new ArrayList<>(videos);
        }
        for (VideoAdapter video : all) {
            video.destroy();
        }
        synchronized (this) {
            videos.clear();
            destroyedVideos.clear();
        }
    }

    private synchronized void addVideo(VideoAdapter video) {
        videos.add(video);
    }

    private synchronized void videoDestroyed(VideoAdapter video) {
        if (videos.contains(video)) {
            destroyedVideos.add(video);
        }
    }

    public static class Builder {

        @Nullable
        private final Application application;
        @Nullable
        private final String accountCode;
        @Nullable
        private AnalyticsOptions analyticsOptions;

        public Builder(@Nullable Application application, @Nullable String accountCode) {
            this.application = application;
            this.accountCode = accountCode;
        }

        @NonNull
        public Builder setAnalyticsOptions(@Nullable AnalyticsOptions analyticsOptions) {
            this.analyticsOptions = analyticsOptions;
            return this;
        }

        @NonNull
        public NpawPlugin build() {
            return new NpawPlugin(application, accountCode, analyticsOptions);
        }
    }

    /**
     * Builds one video on its plugin from the options and the two adapters it is given.
     */
    public static class VideoBuilder {

        @NonNull
        private final NpawPlugin plugin;
        @Nullable
        private AnalyticsOptions options;
        @Nullable
        private PlayerAdapter<?> playerAdapter;
        @Nullable
        private AdAdapter<?> adAdapter;

        private VideoBuilder(@NonNull NpawPlugin plugin) {
            this.plugin = plugin;
        }

        @NonNull
        public VideoBuilder setOptions(@Nullable AnalyticsOptions options) {
            this.options = options;
            return this;
        }

        @NonNull
        public VideoBuilder setPlayerAdapter(@Nullable PlayerAdapter<?> playerAdapter) {
            this.playerAdapter = playerAdapter;
            return this;
        }

        @NonNull
        public VideoBuilder setAdAdapter(@Nullable AdAdapter<?> adAdapter) {
            this.adAdapter = adAdapter;
            return this;
        }

        /**
         * The video holds the given options, or new empty ones when none were given, and becomes
         * the plugin's current video.
         */
        @NonNull
        public VideoAdapter build() {
            AnalyticsOptions videoOptions = options != null ? options : new AnalyticsOptions();
            VideoAdapter[] built = new VideoAdapter[1];
            built[0] = new VideoAdapter(videoOptions, playerAdapter, adAdapter,
                    () -> plugin.videoDestroyed(built[0]));
            plugin.addVideo(built[0]);
            return built[0];
        }
    }
}
