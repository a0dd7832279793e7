/*
 * Pool of ControllerHolder objects that keep player controllers ready for upcoming playlist items.
 * prepareController finds a holder through getFreeHolder and creates its controller if needed. It
 * turns off audio focus, and optionally analytics, then loads the config with settings carried
 * over from the current controller. Holders are matched to configs by identity of the loaded
 * PlayerConfig, and prepareControllers releases any holder whose config has left the playlist. The
 * holder list is filled only in the constructor; holders are reused and never added or removed
 * later.
 */
package com.branovex.android.player.playlist;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.logutils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class ControllerPool {

    private static final String TAG = "ControllerPool";

    @NonNull
    private final List<ControllerHolder> holders;
    /**
     * Held weakly so that the pool does not keep the provider alive; getFreeHolder reads it only
     * after the first pass finds no empty holder.
     */
    @NonNull
    private final WeakReference<LoadedConfigsProvider> loadedConfigsProvider;

    private final boolean justEnableAnalyticsForCurrentItem;

    /**
     * Creates the pool of {@link ControllerHolder}s.
     * The first <code>controllersCount</code> number of holders will be automatically
     * created using provided parameters: <code>context</code> and <code>playBackground</code>.
     *
     * @param controllersCount                    specifies how much controller should be pre-pooled
     * @param loadedConfigsProvider               provides the currently loaded configurations, kept as a weak reference
     * @param context                             is for controllers
     * @param playlistListener                    is for controllers
     * @param preparedControllerHolder            an additional holder to add to the pool, or <code>null</code>
     * @param playBackground                      is for controllers
     * @param justEnableAnalyticsForCurrentItem   disables the analytics sessions of the prepared controllers
     */
    ControllerPool(int controllersCount, @NonNull LoadedConfigsProvider loadedConfigsProvider, @NonNull Context context, @Nullable MultiControllerPlaylist.PlaylistListener playlistListener, @Nullable ControllerHolder preparedControllerHolder, boolean playBackground, boolean justEnableAnalyticsForCurrentItem) {
        if (controllersCount < 0)
            throw new IllegalArgumentException("The number of Player controllers can't be negative: " + controllersCount);
        // One extra slot leaves room for the optional prepared holder.
        holders = new ArrayList<>(controllersCount + 1);
        for (int i = 0; i < controllersCount; i++) {
            holders.add(createHolder(context, playlistListener, playBackground));
        }
        if (preparedControllerHolder != null)
            holders.add(preparedControllerHolder);
        this.loadedConfigsProvider = new WeakReference<>(loadedConfigsProvider);
        this.justEnableAnalyticsForCurrentItem = justEnableAnalyticsForCurrentItem;
    }

    ControllerHolder getControllerForConfig(PlayerConfig cfg) {
        for (ControllerHolder controllerHolder : holders) {
            // Compares by reference, so an equal but separate PlayerConfig instance does not
            // match; a null cfg never matches because holders with no config are skipped.
            if ((controllerHolder.loadedConfig != null) && (controllerHolder.loadedConfig == cfg))
                return controllerHolder;
        }
        return null;
    }

    ControllerHolder prepareController(@NonNull PlayerConfig cfg, @Nullable ControllerHolder oldHolder) {
        Log.d(TAG, "Preparing controller for: " + cfg.contentUrl);
        ControllerHolder alreadyPrepared = getControllerForConfig(cfg);
        if (alreadyPrepared != null) {
            Log.i(TAG, "Controller for " + cfg.contentUrl + " already prepared");
            // Returns null rather than the existing holder; callers that need that holder use
            // getControllerForConfig.
            return null;
        }
        ControllerHolder freeHolder = getFreeHolder();
        if (freeHolder == null) {
            Log.w(TAG, "No more available ControllerHolders");
            return null;
        }
        PlayerController oldController = null;
        if (oldHolder != null)
            oldController = oldHolder.get();
        // create does nothing for a holder that is only released, so its controller is reused; a
        // destroyed holder gets a new one.
        freeHolder.create();
        freeHolder.get().disableAudioFocus();
        if (justEnableAnalyticsForCurrentItem) {
            // A session is prepared first if missing, so that it exists and can be disabled before
            // the config is loaded.
            if (freeHolder.get().getAnalyticsSession() == null)
                freeHolder.get().prepareAnalyticsSession(cfg);
            AnalyticsSession session = freeHolder.get().getAnalyticsSession();
            if (session != null) {
                session.setEnabled(false);
            }
        }
        freeHolder.load(cfg, oldController);
        return freeHolder;
    }

    @Nullable
    private ControllerHolder getFreeHolder() {
        if (holders.size() == 0) {
            Log.w(TAG, "No holders");
            return null;
        }
        // First choice: a holder with no loaded config. This covers destroyed, created and
        // released holders, since release clears loadedConfig.
        for (ControllerHolder holder : holders) {
            if (holder.loadedConfig == null)
                return holder;
        }
        // Second choice: a holder whose config is not among those the provider reports as loaded;
        // contains here uses equals, unlike getControllerForConfig.
        Collection<PlayerConfig> loadedConfigs = loadedConfigsProvider.get().getLoadedConfigs();
        for (ControllerHolder holder : holders) {
            if (!loadedConfigs.contains(holder.loadedConfig)) {
                holder.release();
                return holder;
            }
        }
        // Last resort when every holder's config is in use: the first holder is released and
        // reused.
        Log.w(TAG, "No available ControllerHolder, releasing first one for re-use");
        holders.get(0).release();
        return holders.get(0);
    }

    boolean isLoaded(PlayerConfig cfg) {
        return getControllerForConfig(cfg) != null;
    }

    Collection<ControllerHolder> holders() {
        return Collections.unmodifiableCollection(holders);
    }

    /**
     * For example, with five configs and indices {1, 3}, only items 1 and 3 are prepared, each
     * skipped if a holder already has that exact instance; indices outside the list are ignored.
     * Afterwards any holder whose config is no longer in the playlist is released, and a null
     * playlist releases every loaded holder.
     */
    void prepareControllers(@Nullable List<PlayerConfig> playlist, Collection<Integer> indices, ControllerHolder excludingHolder) {
        if (playlist != null) {
            for (int i = 0; i < playlist.size(); i++) {
                if (indices.contains(i))
                    prepareController(playlist.get(i), excludingHolder);
            }
        }
        for (ControllerHolder holder : holders) {
            if (holder.loadedConfig != null) {
                if (playlist == null || !playlist.contains(holder.loadedConfig)) {
                    holder.release();
                }
            }
        }
    }

    /**
     * Override this method to supply custom {@link ControllerHolder} subclass
     */
    ControllerHolder createHolder(@NonNull Context context, @Nullable MultiControllerPlaylist.PlaylistListener playlistListener, boolean playBackground) {
        return new ControllerHolder(context, playlistListener, playBackground);
    }

    /**
     * Destroys all the {@link ControllerHolder}s, loaded to this pool
     */
    void destroyAll() {
        // Each destroy releases first, and the holders stay in the list in destroyed state, so
        // prepareController can create them again.
        for (ControllerHolder holder : holders) {
            holder.destroy();
        }
    }
}
