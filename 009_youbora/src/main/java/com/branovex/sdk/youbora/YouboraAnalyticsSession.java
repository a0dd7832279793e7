/*
 * Bridges one player controller's playback and ad events to an NPAW analytics plugin.
 * startInternal builds AnalyticsOptions from the item's metadata. If no plugin was supplied, it
 * creates one from systemId and marks it as owned. When online it flushes queued offline events,
 * then builds a video with fresh player and ad adapters. The player adapter's player is the record
 * of which controller is attached, so the forwarding callbacks and detach all read it. For
 * playlists, onItemChange stops the old video and builds one per item. unsetPlugin tears the video
 * down and destroys the plugin only when this session created it.
 */
package com.branovex.sdk.youbora;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.logutils.Log;
import com.npaw.NpawPlugin;
import com.npaw.analytics.video.VideoAdapter;
import com.npaw.core.options.AnalyticsOptions;

import java.util.HashMap;
import java.util.Map;

public class YouboraAnalyticsSession extends AnalyticsSession implements SingleControllerPlaylist.PlaylistListener {
    private static final String TAG = "YouboraAnalyticsSession";

    /**
     * Its player is the attached controller; null before the first successful start and again
     * after unsetPlugin.
     */
    private BranovexAdapter playerAdapter;
    private BranovexAdAdapter adAdapter;
    @Nullable
    private final String systemId;
    @Nullable
    private NpawPlugin youboraPlugin;
    private final boolean reportWarnings;

    /**
     * True once adapters exist on the current plugin, so a later start detaches them before
     * building new ones.
     */
    private boolean initialized;
    private boolean pluginOwner;
    private boolean isPlaylist;
    @Nullable
    private PlayerConfig currentConfig;

    YouboraAnalyticsSession(@Nullable String systemId, @Nullable NpawPlugin youboraPlugin, boolean reportWarnings) {
        this.systemId = systemId;
        this.youboraPlugin = youboraPlugin;
        this.reportWarnings = reportWarnings;
        initialized = false;
        pluginOwner = false;
    }

    /**
     * Starts from the options bundle stored under EXTRA_YOUBORA_ANALYTICS_OPTIONS and always
     * overwrites the user id and live flag. Content id, duration and resource are filled only
     * where the bundle left them unset; a durationSeconds of 0 leaves the duration unset rather
     * than reporting 0.
     */
    private AnalyticsOptions prepareOptions(PlayerController playerController, AnalyticsMetaData analyticsMetaData) {
        final Bundle extra = analyticsMetaData.extra;
        AnalyticsOptions options = new AnalyticsOptions();
        Bundle optionsBundle = extra.getBundle(YouboraPlugin.EXTRA_YOUBORA_ANALYTICS_OPTIONS);
        if (optionsBundle == null) {
            Log.w(TAG, "AnalyticsOptions is null");
        } else {
            options.fromBundle(optionsBundle);
        }

        options.setUserId(analyticsMetaData.viewerId);
        options.setLive(analyticsMetaData.live);

        Map<String, Object> metadata = options.getContentMetadata();
        if (metadata == null) {
            metadata = new HashMap<>();
        }
        // A content_id already in the supplied metadata wins over assetId; the map is written back
        // only when the key was added here.
        if (!metadata.containsKey("content_id")) {
            metadata.put("content_id", analyticsMetaData.assetId);
            options.setContentMetadata(metadata);
        }

        if (options.getContentDuration() == null && analyticsMetaData.durationSeconds != 0) {
            options.setContentDuration((double) analyticsMetaData.durationSeconds);
        }

        if (options.getContentResource() == null) {
            options.setContentResource(playerController.getPath());
        }
        return options;
    }

    @Override
    public void startInternal(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData analyticsMetaData) {
        // Attached means the current adapter still holds a player, so detachFromController must
        // clear it before starting on a different controller.
        final PlayerController currentController = attachedController();
        if (currentController != null && currentController != playerController) {
            throw new IllegalStateException("Cannot start session while being attached to another PlayerController. Missing detachFromController() call?");
        }
        AnalyticsOptions options = prepareOptions(playerController, analyticsMetaData);

        final String path = playerController.getPath();
        // A path starting with file: counts as offline even when the options say online.
        final boolean offline = options.isOffline() || (path != null && path.startsWith("file:"));
        options.setOffline(offline); // Usually not required but we want to report this in a right way
        // Returns before any plugin or adapter is set up for this start, so offline content goes
        // untracked.
        if (offline && !YouboraPlugin.ENABLE_OFFLINE_ANALYTICS) {
            // Youbora SDK doesn't allow caching away single events therefore we need to silently ignore
            Log.i(TAG, "Preventing Youbora session start, offline analytics disabled");
            return;
        }
        if (youboraPlugin == null) {
            if (systemId == null) {
                Log.e(TAG, "Can't create Analytics session without Plugin not systemId");
                return;
            }
            // Only a plugin created here is marked owned; a plugin from the constructor or
            // setPlugin is never destroyed by this class.
            pluginOwner = true;
            youboraPlugin = new NpawPlugin.Builder((Application) PlayerSDK.getContext().getApplicationContext(), systemId)
                    .setAnalyticsOptions(options)
                    .build();
        }
        if (!offline) {
            YouboraPlugin.flushYouboraEvents(playerController.getContext(), systemId, youboraPlugin);
        }

        // With a null current item the first onItemChange only records the new config and builds
        // nothing.
        isPlaylist = playerController instanceof SingleControllerPlaylist;
        if (isPlaylist) {
            currentConfig = ((SingleControllerPlaylist) playerController).getCurrentItem();
            ((SingleControllerPlaylist) playerController).addPlaylistListener(this);
        }
        // The first start builds the adapters. Later starts reuse the plugin and build new adapters
        // with the new options until unsetPlugin clears this flag.
        if (!initialized) {
            buildYouboraVideo(playerController, options);
            initialized = true;
        }
        else {
            // Re-use plugin, but detach the old adapters and build a new video with the new options
            playerAdapter.setPlayer(null);
            adAdapter.setPlayer(null);
            buildYouboraVideo(playerController, options);
        }
    }

    /**
     * Needs a non-null youboraPlugin, which startInternal guarantees before calling. From
     * onItemChange the options are null when the new item has no analytics metadata.
     */
    private void buildYouboraVideo(@NonNull PlayerController playerController, AnalyticsOptions options) {
        playerAdapter = new BranovexAdapter(playerController, reportWarnings);
        adAdapter = new BranovexAdAdapter(playerController, this);

        youboraPlugin.videoBuilder()
                .setOptions(options)
                .setPlayerAdapter(playerAdapter)
                .setAdAdapter(adAdapter)
                .build();
    }

    @Override
    public void detachFromControllerInternal() {
        // A null adapter means no start ever got past its checks, so there is nothing to detach.
        if (playerAdapter != null) {
            if (isPlaylist) {
                // If we have a playlist we remove ourselves from the listeners list
                final PlayerController playerController = attachedController();
                if (playerController != null) {
                    ((SingleControllerPlaylist) playerController).removePlaylistListener(this);
                }
            }
            // Clearing the players makes attachedController return null, which lets a later start
            // use another controller.
            playerAdapter.setPlayer(null);
            adAdapter.setPlayer(null);
        }
    }

    @Override
    public void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        // Only playWhenReady matters here; playbackState is ignored, so any ready-to-play
        // transition fires start.
        if (playWhenReady && playerAdapter != null)
            playerAdapter.fireStart();
    }

    @Nullable
    private PlayerController attachedController() {
        if (playerAdapter == null || playerAdapter.getPlayer() == null) {
            return null;
        }
        return (PlayerController) playerAdapter.getPlayer();
    }

    @Override
    public void stopInternal() {
        // A stop is reported only while a controller is still attached.
        if (attachedController() != null && playerAdapter != null)
            playerAdapter.fireStop();
    }

    @Override
    public void releaseInternal() {
        unsetPlugin();
    }


    @Override
    public void reportPlayerStateInternal(PlayerController.State state) {
        if (playerAdapter != null)
            playerAdapter.reportPlayerState(state);
    }

    @Override
    public void sendErrorInternal(String code, String message, int severity) {
        // The code is passed as both of the first two arguments, and severity is not forwarded.
        if (playerAdapter != null)
            playerAdapter.fireError(code, code, message);
    }

    @Override
    public void seekStartInternal(long newPosition) {
        // Only the seek begin is reported; newPosition is unused.
        if (playerAdapter != null)
            playerAdapter.fireSeekBegin();
    }

    @Override
    public void seekEndInternal() {
        // Youbora SDK doesn't handle seek end internally
    }

    @Override
    public void seekProcessedInternal() {
        // Youbora SDK doesn't handle seek processed explicitly
    }

    @Nullable
    public NpawPlugin getYouboraPlugin() {
        return youboraPlugin;
    }

    @NonNull
    @Override
    public Class id() {
        return getClass();
    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {
        // Destroy events from any other controller are only logged and change nothing.
        if (attachedController() == playerController) {
            detachFromController();
            // Also detach and destroy and unset this current plugin instance (user should re-attach a new plugin if they want to continue to use analytics!)
            unsetPlugin();
        }
        else {
            Log.w(TAG, "Received onDestroy from un-attached PlayerController");
        }
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {

    }

    @Override
    public void onOpenState(PlayerController controller, PlayerConfig config) {

    }

    /**
     * Destroys the current video adapter and clears destroyed videos even for a borrowed plugin,
     * but destroys the plugin itself only when owned. It then resets every flag and adapter so the
     * next start rebuilds from scratch. With no plugin set, nothing is touched.
     */
    private void unsetPlugin() {
        if (youboraPlugin != null) {
            final VideoAdapter videoAdapter = youboraPlugin.getVideoAdapter();
            if (videoAdapter != null) {
                videoAdapter.destroy();
            }
            youboraPlugin.clearDestroyedVideos();
            if (pluginOwner) {
                youboraPlugin.destroy();
            }
            youboraPlugin = null;
            initialized = false;
            pluginOwner = false;
            playerAdapter = null;
            adAdapter = null;
        }
    }

    @Override
    public void onItemChange(@NonNull PlayerConfig config) {
        // On the first change with nothing recorded, no video is stopped or built; the config is
        // just stored for the next change.
        if (currentConfig != null) {
            // We send out old away we only have a current one if we had one prepared
            if (playerAdapter != null) {
                playerAdapter.fireStop();
            }
            // When detached, the old video is still stopped but no new one is built.
            final PlayerController playerController = attachedController();
            if (playerController != null) {
                AnalyticsOptions options = null;
                AnalyticsMetaData metaData = config.analyticsMetaData;
                if (metaData != null) {
                    options = prepareOptions(playerController, metaData);
                }
                buildYouboraVideo(playerController, options);
            }
        }
        currentConfig = config;
    }

    @Override
    public void onPlaylistEnded() {
        // Stops the last item's video without building another.
        if (playerAdapter != null) {
            playerAdapter.fireStop();
        }
    }

    /**
     * A null controller counts as not playing an ad; otherwise the controller's ad interface
     * answers.
     */
    static boolean isPlayingAd(@Nullable PlayerController playerController) {
        if (playerController == null) {
            return false;
        }
        return playerController.getAdInterface().isPlaying();
    }

    /**
     * Tears down the previous plugin, destroying it only if owned, then stores the new one as not
     * owned. Adapters are built on it at the next start, because unsetPlugin cleared initialized.
     */
    public void setPlugin(@Nullable NpawPlugin plugin) {
        detachFromController();
        unsetPlugin();
        this.youboraPlugin = plugin;
    }
}
