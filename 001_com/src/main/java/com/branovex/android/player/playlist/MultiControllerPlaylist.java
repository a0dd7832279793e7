package com.branovex.android.player.playlist;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlayerViewLifecycleDelegate;
import com.branovex.android.player.Playlist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.C;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist implementation that uses multiple PlayerControllers to support previewing the upcoming item(s).
 * <p>
 * Multi controller playlists use one dedicated {@link PlayerController} instance
 * per item to support fast switching between items.
 * <p>
 * You can configure how many previous/next items will be kept in memory and ready to play as well
 * as options which apply to controllers and affect which analytics session will be enabled etc.
 * <p>
 * You can, at anytime following the {@link #open} call, listen for playlist event via
 * a {@link PlaylistListener} or access a loaded controller with {@link #getCurrentController()}.
 */
public class MultiControllerPlaylist
        extends AbstractPlayerListener
        implements PlayerViewLifecycleDelegate.LifecycleListener, LoadedConfigsProvider, Playlist {

    /**
     * Defaults copied into the Builder. Back 0 and forward 1 select the threshold mode of
     * prepareControllers, where the next item is prepared only when it is due.
     */
    private static final boolean DEFAULT_PLAY_BACKGROUND = false;
    private static final boolean DEFAULT_LOOP = false;
    private static final int DEFAULT_BACK_PLAYERS = 0;
    private static final int DEFAULT_FORWARD_PLAYERS = 1;
    private static final boolean DEFAULT_ANALYTICS_ONLY_CURRENT_ITEM = true;
    private static final boolean DEFAULT_SEEK_DEFAULT_POSITION_ITEM_CHANGE = false;
    /**
     * Constant that prepares the next item as soon as the current content is fully buffered.
     */
    public static final int ITEM_THRESHOLD_FULLY_BUFFERED = -1;
    /**
     * Constant that prepares the next items right after the current one starts playing.
     */
    public static final int ITEM_THRESHOLD_UPON_START = Integer.MAX_VALUE;
    private static final String TAG = "MultiControllerPlaylist";
    /**
     * The view the active controller is attached to
     */
    @Nullable
    private final PlayerView playerView;
    /**
     * Playlist listeners for the enclosing activity, fragment etc
     */
    @Nullable
    private final PlaylistListener listener;
    @Nullable
    private ArrayList<PlayerConfig> playerConfigs;
    private boolean loop;
    private int nextItemThresholdMs;
    private int backPlayers, forwardPlayers;
    /**
     * Mute the previous player instead of pausing it when switching items
     */
    private boolean playBackground;
    /**
     * Analytics are enabled just for the active controller
     */
    private boolean justEnableAnalyticsForCurrentItem;
    /**
     * Final because only the Builder sets it, unlike loop and the threshold, which can change
     * after construction.
     */
    private final boolean defaultPositionOnItemChange;
    /**
     * -1 until open() succeeds. getLoadedConfigs, addItem, removeItem, swap and maybeSwap treat -1
     * as "nothing playing".
     */
    private int currentConfigIndex = -1;
    /**
     * Holds only the preview controllers; the active one lives in currentController and is passed
     * to the pool separately.
     */
    private ControllerPool pool;
    private ControllerHolder currentController;
    /**
     * Keep current bandwidth estimate.
     */
    public static final int KEEP_BANDWIDTH_ESTIMATE = 0x1;
    /**
     * Copy current video quality to the next item to be played.
     */
    public static final int KEEP_VIDEO_QUALITY = 0x2;
    /**
     * Copy current audio track selection to the next item to be played.
     */
    public static final int KEEP_AUDIO_TRACK = 0x4;
    /**
     * Copy current subtitle track selection to the next item to be played.
     */
    public static final int KEEP_SUBTITLE_TRACK = 0x8;
    /**
     * Copy trickplay configuration to the next item to be played.
     */
    public static final int KEEP_TRICKPLAY_CONFIG = 0x10;
    /**
     * Keep all of the above when moving to the next item.
     */
    public static final int KEEP_ALL = -1;

    /**
     * Source retention only, so it marks int flag parameters for tools and has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemChangeFlags {
    }

    /**
     * By default only the bandwidth estimate is kept.
     *
     * @see #setItemChangeFlags(int)
     */
    public static final int DEFAULT_ITEM_CHANGE_FLAGS = KEEP_BANDWIDTH_ESTIMATE;

    private MultiControllerPlaylist(@NonNull Builder builder) {
        // Checked before any field is set, so a Builder without a Context fails before listeners
        // are registered or controllers created.
        if (builder.context == null) {
            throw new NullPointerException("MultiControllerPlaylist requires a non-null Context.");
        }
        playerView = builder.playerView;
        listener = builder.listener;
        loop = builder.loop;
        nextItemThresholdMs = builder.nextItemThresholdMs;
        backPlayers = builder.backPlayers;
        forwardPlayers = builder.forwardPlayers;
        playBackground = builder.playBackground;
        justEnableAnalyticsForCurrentItem = builder.justEnableAnalyticsForCurrentItem;
        defaultPositionOnItemChange = builder.defaultPositionOnItemChange;
        if (playerView != null) {
            playerView.getLifecycleDelegate().addLifecycleListener(this);
        }
        // The current holder must exist before the pool, because the pool receives it as an
        // argument.
        currentController = createHolder(builder.context, listener, playBackground);
        // Pool size is backPlayers + forwardPlayers, excluding the active controller; with the
        // defaults 0 + 1 it holds one controller.
        pool = createControllerPool(backPlayers + forwardPlayers, this, builder.context, listener, currentController, playBackground, justEnableAnalyticsForCurrentItem);
        // Runs after the pool exists, because it walks pool.holders().
        setItemChangeFlags(builder.itemChangeFlags);
    }

    /**
     * Called from the constructor, so an override runs before any subclass fields are initialized.
     */
    @NonNull
    ControllerPool createControllerPool(int size, @NonNull LoadedConfigsProvider loadedConfigsProvider, @NonNull Context context, @Nullable PlaylistListener listener, @Nullable ControllerHolder holder, boolean playBackground, boolean justEnableAnalyticsForCurrentItem) {
        return new ControllerPool(size, loadedConfigsProvider, context, listener, holder, playBackground, justEnableAnalyticsForCurrentItem);
    }

    public MultiControllerPlaylist(@NonNull PlayerView playerView, @Nullable PlaylistListener listener) {
        this(new Builder(playerView).listener(listener));
    }

    public MultiControllerPlaylist(@NonNull Context context, @Nullable PlaylistListener listener) {
        this(new Builder(context).listener(listener));
    }

    /**
     * A negative index, such as the -1 from getNextIndex at the end of a non-looping list, returns
     * null and changes nothing. An index at or past the size throws from ArrayList.get.
     */
    private PlayerConfig startPlayback(int index) {
        if (index >= 0 && playerConfigs != null) {
            Log.d(TAG, "Starting playback of item " + index);
            PlayerConfig config = playerConfigs.get(index);
            currentConfigIndex = index;
            ControllerHolder nextController;
            // Read before preparing, because prepareController would make isLoaded true and defeat
            // the default-position reset below.
            boolean configWasLoaded = pool.isLoaded(config);
            // Reuse the controller already loaded for this config, otherwise prepare one
            if (!configWasLoaded) {
                nextController = pool.prepareController(config, currentController);
            } else {
                nextController = pool.getControllerForConfig(config);
            }
            if (nextController == null) {
                Log.w(TAG, "Couldn't find a PlayerController");
                return null;
            }

            // The listener is told while the old controller is still attached, so it receives both
            // controllers before the view moves.
            maybeNotifyItemChange(playerConfigs.get(index), currentController.get(), nextController.get());

            // Detaching also removes this listener from the old controller, so its later Finished
            // state cannot trigger nextItem again.
            detachController(currentController.get());
            attachController(nextController.get());
            // Focus is taken from the old controller before the new one claims it.
            currentController.get().disableAudioFocus();
            nextController.get().resetAudioFocus();

            // A reused controller starts again from the default position
            if (configWasLoaded && this.defaultPositionOnItemChange) {
                nextController.get().setPosition(C.TIME_UNSET);
            }
            // Enable analytics on the newly active item
            if (justEnableAnalyticsForCurrentItem) {
                // The old session is stopped before it is disabled, and the new one is enabled
                // before it starts, so only one session reports at a time.
                AnalyticsSession currentAnalyticsSession = currentController.get().getAnalyticsSession();
                if (currentAnalyticsSession != null) {
                    currentAnalyticsSession.stop();
                    currentAnalyticsSession.setEnabled(false);
                }
                AnalyticsSession nextAnalyticsSession = nextController.get().getAnalyticsSession();
                if (nextAnalyticsSession != null) {
                    nextAnalyticsSession.setEnabled(true);
                    nextAnalyticsSession.start(nextController.get(), nextController.get().getAnalyticsMetaData());
                    // Passes on the state the new controller already reached, since a preview
                    // controller may be prepared or buffering before it becomes current.
                    nextAnalyticsSession.reportPlayerState(nextController.get().getPlayerState());
                }
            }
            if (!playBackground) {
                currentController.get().pause();
                nextController.get().play();
            } else {
                currentController.get().setVolume(0);
                nextController.get().setVolume(1.0f);
            }
            // Uses the incoming holder's own flags. Trickplay settings must be copied before the
            // swap, while currentController still refers to the outgoing player.
            if ((nextController.itemChangeFlags & KEEP_TRICKPLAY_CONFIG) == KEEP_TRICKPLAY_CONFIG) {
                nextController.get().setTrickplayConfiguration(currentController.get().getTrickplayConfiguration());
                nextController.get().enableTrickplayMode(currentController.get().isTrickplayMode());
            }
            // The next controller becomes the current one
            currentController.swap(nextController);
            // Release the controllers that are not needed anymore
            prepareControllers();
            // Returns the config now playing, which may differ from the caller's request only if
            // the list changed.
            return playerConfigs.get(index);
        }
        return null;
    }

    @Override
    public Collection<PlayerConfig> getLoadedConfigs() {
        // A set, because in a looping playlist shorter than the window several offsets wrap to the
        // same index. With size 2, back 1 and forward 1, both offsets point at the other item,
        // which is stored once. Empty before open.
        Set<PlayerConfig> loadedConfigs = new HashSet<>();
        if (playerConfigs != null && currentConfigIndex != -1) {
            for (int i = -backPlayers; i < 0; i++) {
                int configIndex = getConfigIndex(i);
                if (configIndex != -1) {
                    loadedConfigs.add(playerConfigs.get(configIndex));
                }
            }
            loadedConfigs.add(playerConfigs.get(currentConfigIndex));
            for (int i = 1; i <= forwardPlayers; i++) {
                int configIndex = getConfigIndex(i);
                if (configIndex != -1) {
                    loadedConfigs.add(playerConfigs.get(configIndex));
                }
            }
        }
        return loadedConfigs;
    }

    /**
     * Moves all registered listeners from one controller to another.
     *
     * @param oldController the old controller to move all listeners from
     * @param newController the new controller to move all listeners to.
     */
    public static void migratePlayerListeners(@Nullable PlayerController oldController, @Nullable PlayerController newController) {
        // A null old controller is ignored; there are no listeners to move.
        if (oldController != null) {
            oldController.movePlayerListeners(newController);
        }
    }

    public void enableLooping(boolean enableLooping) {
        loop = enableLooping;
    }

    public void setNextItemThreshold(int nextItemThresholdMs) {
        this.nextItemThresholdMs = nextItemThresholdMs;
    }

    public void setItemChangeFlags(int flags) {
        // Only holders returned by the pool receive the flags. startPlayback later reads them from
        // the holder that becomes current.
        for (ControllerHolder holder : pool.holders()) {
            holder.setItemChangeFlags(flags);
        }
    }

    @Override
    public void onPostStart() {
    }

    @Override
    public void onPostResume(@NonNull PlayerController playerController) {
        // Re-registers this listener on the resumed controller so Finished and position events
        // keep driving the playlist.
        currentController.set(playerController, 1);
        playerController.addPlayerListener(this);
    }

    @Override
    public void onBeforeRelease(boolean backgroundPlayback) {
    }

    @Override
    public void onPostRelease(boolean backgroundPlayback) {
        // With background playback nothing is released. Otherwise every holder except the current
        // one is released.
        if (!backgroundPlayback) {
            // Release all controllers that are not active anymore
            for (ControllerHolder holder : pool.holders()) {
                if (!holder.equals(currentController)) {
                    holder.release();
                }
            }
        }
    }

    @Override
    public void onPostDestroy() {
        // Release all controllers
        pool.destroyAll();
        // After this getSize() is 0 and getCurrentItem() null until open is called again.
        if (playerConfigs != null) {
            playerConfigs.clear();
            playerConfigs = null;
        }
    }

    @Override
    public void open(@NonNull Parcelable... playerConfigs) {
        open(0, playerConfigs);
    }

    @Override
    public void open(int startIndex, @NonNull Parcelable... playerConfigs) {
        // The public overloads take the index first; the protected one takes the list first.
        open(Arrays.asList(playerConfigs), startIndex);
    }

    public void open(@NonNull Bundle... bundles) {
        open(Arrays.asList(bundles), 0);
    }

    public void open(@NonNull PlayerConfig... playerConfigs) {
        open(Arrays.asList(playerConfigs), 0);
    }

    @Override
    public void open(@NonNull List<? extends Parcelable> playerConfigs) {
        open(playerConfigs, 0);
    }

    @Override
    public void open(int startIndex, @NonNull List<? extends Parcelable> playerConfigs) {
        open(playerConfigs, startIndex);
    }

    protected void open(List<? extends Parcelable> playerConfigs, int startIndex) {
        // A null or empty list is a no-op and leaves the current playlist and controllers as they
        // were.
        if (playerConfigs != null && playerConfigs.size() > 0) {
            // Validated before destroyAll, so a bad index leaves the existing playlist intact.
            if (startIndex >= playerConfigs.size() || startIndex < 0) {
                throw new IllegalArgumentException("startIndex is greater than configs list size or smaller than 0");
            }
            // Release all previously loaded controllers
            pool.destroyAll();
            this.playerConfigs = new ArrayList<>(playerConfigs.size());
            Parcelable p = playerConfigs.get(0);
            // The type of the first element decides how the whole list is read. A mixed list fails
            // with ClassCastException partway through the loop.
            if (p instanceof Bundle) {
                for (Parcelable config : playerConfigs) {
                    this.playerConfigs.add(new PlayerConfig.Builder((Bundle) config).get());
                }
            } else if (p instanceof PlayerConfig) {
                for (Parcelable config : playerConfigs) {
                    this.playerConfigs.add((PlayerConfig) config);
                }
            } else {
                // Cleared before throwing so no partly built list remains. The pool has already
                // been destroyed at this point.
                this.playerConfigs = null;
                throw new IllegalArgumentException("Expected a List of either Bundles or PlayerConfigs");
            }
            currentController.create();

            currentConfigIndex = startIndex;
            // First item is attached always
            attachController(currentController.get());
            PlayerConfig firstCfg = this.playerConfigs.get(currentConfigIndex);
            currentController.load(firstCfg, null);
            // Old controller is null here, as documented on onItemChange.
            maybeNotifyItemChange(firstCfg, null, currentController.get());
            currentController.get().play();
        }
    }

    private void detachController(@Nullable PlayerController controller) {
        if (controller != null) {
            controller.removePlayerListener(this);
            controller.setPlayerView(null);
        }
    }

    private void attachController(@Nullable PlayerController controller) {
        if (controller != null) {
            if (playerView != null) {
                playerView.setPlayerController(controller);
            }
            controller.addPlayerListener(this);
        }
    }

    @NonNull
    public PlayerController getCurrentController() {
        // Calls create() before returning, so callers can ask for the controller before open.
        currentController.create();
        return currentController.get();
    }

    /**
     * Obtains a reference to the playlist items.
     * The returned List is unmodifiable, to modify items please use {@link #removeItem(PlayerConfig)}, {@link #swap(PlayerConfig, PlayerConfig)}
     * or {@link #addItem(PlayerConfig)} & its variants.
     */
    @Override
    public List<PlayerConfig> getPlaylist() {
        if (playerConfigs == null) {
            return Collections.emptyList();
        }
        // Copied before wrapping, so later playlist edits do not show through the returned list.
        return Collections.unmodifiableList(new ArrayList<>(playerConfigs));
    }

    @Override
    public int getSize() {
        if (playerConfigs == null) {
            return 0;
        }
        return playerConfigs.size();
    }

    @Override
    public PlayerConfig getCurrentItem() {
        if (playerConfigs != null && currentConfigIndex >= 0) {
            return playerConfigs.get(currentConfigIndex);
        }
        return null;
    }

    @Override
    public int getCurrentItemIndex() {
        // -1 before open.
        return currentConfigIndex;
    }

    @Override
    public void addItem(@NonNull PlayerConfig config) {
        addItem(getSize(), config);
    }

    @Override
    public void addItem(int position, @NonNull PlayerConfig config) {
        if (playerConfigs != null) {
            // Next and current are captured before inserting, because insertion shifts indices. A
            // position equal to the size appends.
            PlayerConfig next = getConfig(getNextIndex());
            PlayerConfig currentConfig = null;
            if (currentConfigIndex != -1) {
                currentConfig = playerConfigs.get(currentConfigIndex);
            }
            if (position < 0 || position > playerConfigs.size()) {
                throw new IndexOutOfBoundsException("The indicated position (" + position + ") is greater than the playlist size (" + playerConfigs.size() + ")");
            }
            playerConfigs.add(position, config);
            if (currentConfig != null) {
                // indexOf returns the first equal entry, so the playing item keeps playing and
                // only its index moves.
                currentConfigIndex = playerConfigs.indexOf(currentConfig);
            }
            // Identity comparison. Re-preparation happens only when the old next item already had
            // a controller; otherwise the usual threshold path prepares the new one.
            if (getConfig(getNextIndex()) != next && pool.getControllerForConfig(next) != null) {
                // The next item changed while the old one was loaded, so prepare the new next item
                prepareController(getNextIndex());
            }
        }
    }

    @Override
    public void removeItem(@NonNull PlayerConfig config) {
        if (playerConfigs != null) {
            PlayerConfig next = getConfig(getNextIndex());
            PlayerConfig current = getCurrentItem();
            // Before open nothing is removed. ArrayList.remove drops only the first equal entry.
            if (currentConfigIndex != -1) {
                playerConfigs.remove(config);
                if (current == config) {
                    // Removing the playing item moves to the next one computed before removal. If
                    // it was the last item and looping is off, next is null, the index becomes -1,
                    // and startPlayback returns without switching.
                    currentConfigIndex = playerConfigs.indexOf(next);
                    startPlayback(currentConfigIndex);
                } else {
                    currentConfigIndex = playerConfigs.indexOf(current);
                }
                prepareControllers();
            }
        }
    }

    private void prepareControllers() {
        Collection<Integer> indices = new HashSet<>();
        // Window mode keeps every index within backPlayers before and forwardPlayers after the
        // current one. Otherwise only current plus a due next item are kept. Negative indices from
        // getConfigIndex are skipped.
        if (backPlayers > 0 || forwardPlayers > 1) {
            for (int i = 1; i <= backPlayers; i++) {
                int index = getConfigIndex(-i);
                if (index >= 0) {
                    indices.add(index);
                }
            }
            indices.add(currentConfigIndex);
            for (int i = 1; i <= forwardPlayers; i++) {
                int index = getConfigIndex(i);
                if (index >= 0) {
                    indices.add(index);
                }
            }
        } else {
            indices.add(currentConfigIndex);
            int next = getNextIndex();
            if (next != -1) {
                // Prepare the next item once the remaining time is below the threshold
                int position = (int) (currentController.get().getPosition() / 1000L);
                // ITEM_THRESHOLD_FULLY_BUFFERED is excluded here and handled in onFullyBuffered.
                // ITEM_THRESHOLD_UPON_START is Integer.MAX_VALUE, so any remaining time is below
                // it and the next item is added on the first check.
                if (nextItemThresholdMs != -1 && currentController.get() != null && (currentController.get().getDuration() / 1000L - position) < nextItemThresholdMs) {
                    if (playerConfigs != null && !pool.isLoaded(playerConfigs.get(next))) {
                        indices.add(next);
                    }
                }
            }
        }
        // Receives the full set of indices to keep, not just additions.
        pool.prepareControllers(playerConfigs, indices, currentController);
    }

    @Override
    public void swap(@NonNull PlayerConfig playerConfig1, @NonNull PlayerConfig playerConfig2) {
        // Swapping an item with itself, or before open, does nothing.
        if (playerConfigs == null || playerConfig1 == playerConfig2) {
            return;
        }
        PlayerConfig currentConfig = null;
        if (currentConfigIndex != -1) {
            currentConfig = playerConfigs.get(currentConfigIndex);
        }
        int iCfg1 = playerConfigs.indexOf(playerConfig1);
        int iCfg2 = playerConfigs.indexOf(playerConfig2);
        if (iCfg1 < 0 || iCfg2 < 0) {
            throw new IllegalArgumentException("PlayerConfigs don't exist in current playlist!");
        }
        playerConfigs.set(iCfg2, playerConfig1);
        playerConfigs.set(iCfg1, playerConfig2);
        if (currentConfig != null) {
            // The playing item keeps playing; only its index follows it to the new position.
            currentConfigIndex = playerConfigs.indexOf(currentConfig);
        }
        prepareControllers();
    }

    /**
     * Moves the current item one place forward in the list without changing what plays. With
     * looping, the last item swaps with the first.
     */
    public void slideNext() {
        maybeSwap(getNextIndex());
    }

    public void slidePrevious() {
        maybeSwap(getPreviousIndex());
    }

    private void maybeSwap(int newIndex) {
        // Needs at least two items. At either end of a non-looping list newIndex is -1 and nothing
        // moves.
        if (currentConfigIndex == -1 || playerConfigs == null || playerConfigs.size() <= 1) {
            return;
        }
        if (newIndex >= 0) {
            PlayerConfig currentConfig = playerConfigs.get(currentConfigIndex);
            PlayerConfig otherConfig = playerConfigs.get(newIndex);
            swap(currentConfig, otherConfig);
        }
    }

    @Override
    public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {

    }

    @Override
    public void onError(@NonNull BranovexPlayerException error) {

    }

    @Override
    public void onStateChanged(@NonNull PlayerController.State state) {
        // Only the attached controller carries this listener, so only the active item's completion
        // advances the playlist.
        if (state == PlayerController.State.Finished) {
            nextItem();
        }
    }

    @Override
    @Nullable
    public PlayerConfig nextItem() {
        // The end notice is sent before switching. Without looping, getNextIndex is -1 and null is
        // returned while the last item stays current. With looping, playback wraps to index 0.
        if (playerConfigs != null && currentConfigIndex == playerConfigs.size() - 1) {
            Log.v(TAG, "Reached playlist end");
            notifyPlaylistEnd();
        }
        return startPlayback(getNextIndex());
    }

    @Override
    @Nullable
    public PlayerConfig playItem(int index) {
        return startPlayback(index);
    }

    @Override
    @Nullable
    public PlayerConfig previousItem() {
        return startPlayback(getPreviousIndex());
    }

    ControllerHolder createHolder(@NonNull Context context, @Nullable PlaylistListener listener, boolean playBackground) {
        return new ControllerHolder(context, listener, playBackground);
    }

    private void maybeNotifyItemChange(@NonNull PlayerConfig newConfig, @Nullable PlayerController oldController, @Nullable PlayerController newController) {
        if (listener != null) {
            listener.onItemChange(newConfig, oldController, newController);
        }
    }

    private void notifyPlaylistEnd() {
        if (listener != null) {
            listener.onPlaylistEndReached(loop);
        }
    }

    @Override
    public void onSeekTo(long newPosition) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {

    }

    @Override
    public void onSeekRangeChanged(long startTimeMs, long endTimeMs) {

    }

    @Override
    public void onPlaybackPositionChanged(long playbackPositionMs) {
        PlayerController currentController = this.currentController.get();
        if (currentController != null) {
            int nextIndex = getNextIndex();
            // Once the remaining time is below the threshold prepare the controllers for the next items
            if (nextItemThresholdMs != ITEM_THRESHOLD_FULLY_BUFFERED && nextIndex != -1 && (currentController.getDuration() / 1000L - playbackPositionMs) < nextItemThresholdMs && playerConfigs != null && !pool.isLoaded(playerConfigs.get(nextIndex))) {
                prepareControllers();
            }

            // Reverse trickplay that reaches the start steps to the previous item. On the first
            // item of a non-looping list previousItem returns null.
            if (currentController.getSpeed() < 0 && playbackPositionMs <= 0) {
                previousItem();
            }
        }
    }

    /**
     * Returns the index of the next item to be opened by {@link #nextItem()} or -1 at the end of the playlist.
     *
     * @return an int denoting the index of the next item or -1 on failure to do so.
     */
    private int getNextIndex() {
        return getConfigIndex(1);
    }

    /**
     * Returns the index of the previous item to be opened by {@link #previousItem()} or -1 at the beginning of the playlist.
     *
     * @return an int denoting the index of the previous item or -1 on failure to do so.
     */
    private int getPreviousIndex() {
        return getConfigIndex(-1);
    }

    /**
     * Returns the index of the item that lies at the indicated offset from currentConfigIndex.
     */
    private int getConfigIndex(int offset) {
        if (playerConfigs != null) {
            int newIndex = currentConfigIndex + offset;
            if (loop) {
                // Java's % keeps the sign of the dividend, so the size is added before a second
                // modulo. With size 5, index 0 and offset -1: (-1 % 5 + 5) % 5 = 4. With looping a
                // non-empty list never yields -1.
                return (newIndex % playerConfigs.size() + playerConfigs.size()) % playerConfigs.size();
            } else {
                // Without looping, any step past either end yields -1.
                return newIndex >= 0 && newIndex < playerConfigs.size() ? newIndex : -1;
            }
        }
        return -1;
    }

    public static final class Builder {

        @Nullable
        private final PlayerView playerView;
        @NonNull
        private final Context context;

        @Nullable
        private PlaylistListener listener;
        private int itemChangeFlags = DEFAULT_ITEM_CHANGE_FLAGS;
        /**
         * Default mode prepares the next item in onFullyBuffered rather than on a time threshold.
         */
        private int nextItemThresholdMs = ITEM_THRESHOLD_FULLY_BUFFERED;
        private int backPlayers = DEFAULT_BACK_PLAYERS;
        private int forwardPlayers = DEFAULT_FORWARD_PLAYERS;
        private boolean loop = DEFAULT_LOOP;
        private boolean playBackground = DEFAULT_PLAY_BACKGROUND;
        private boolean justEnableAnalyticsForCurrentItem = DEFAULT_ANALYTICS_ONLY_CURRENT_ITEM;
        private boolean defaultPositionOnItemChange = DEFAULT_SEEK_DEFAULT_POSITION_ITEM_CHANGE;

        /**
         * Creates a new Builder for the MultiControllerPlaylist.
         *
         * @param playerView The player view that the playlist will attach to the active controllers.
         */
        public Builder(@NonNull PlayerView playerView) {
            this.playerView = playerView;
            // The Context comes from the view, so both constructors leave context set.
            context = playerView.getContext();
        }

        /**
         * Creates a new Builder for the MultiControllerPlaylist.
         *
         * @param context the context used to create the controllers.
         */
        public Builder(@NonNull Context context) {
            this.context = context;
            this.playerView = null;
        }

        /**
         * Sets what the controllers will try to preserve upon changing an item of this playlist.
         *
         * @param itemChangeFlags 0 or more flags among the following:
         *                        <ul>
         *                        <li>{@link #KEEP_BANDWIDTH_ESTIMATE}</li>
         *                        <li>{@link #KEEP_VIDEO_QUALITY}</li>
         *                        <li>{@link #KEEP_AUDIO_TRACK}</li>
         *                        <li>{@link #KEEP_SUBTITLE_TRACK}</li>
         *                        <li>{@link #KEEP_TRICKPLAY_CONFIG}</li>
         *                        </ul>
         * @return this builder to chain calls on.
         */
        public Builder itemChangeFlags(int itemChangeFlags) {
            this.itemChangeFlags = itemChangeFlags;
            return this;
        }

        /**
         * Sets the playlist listener for the activity or fragment that has this {@link PlaylistController} instance.
         *
         * @param listener the listener to notify about playlist events.
         * @return this builder to chain calls on.
         */
        public Builder listener(@Nullable PlaylistListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Sets whether or not the playlist loops endlessly once the item count limit is reach.
         * <p>
         * Default is {@link #DEFAULT_LOOP}.
         *
         * @param loop {@code true} if the playlist should loop endlessly, {@code false} otherwise.
         * @return this builder to chain commands on.
         */
        public Builder loop(boolean loop) {
            this.loop = loop;
            return this;
        }

        /**
         * Sets the remaining-time threshold below which the next item is prepared or,
         * alternatively, one of two special values.
         *
         * @param nextItemThresholdMs The threshold or one of the following constants:
         *                            <ul>
         *                            <li>{@link #ITEM_THRESHOLD_FULLY_BUFFERED}</li>
         *                            <li>{@link #ITEM_THRESHOLD_UPON_START}</li>
         *                            </ul>
         * @return this builder to chain calls on.
         */
        public Builder nextItemThresholdMs(int nextItemThresholdMs) {
            this.nextItemThresholdMs = nextItemThresholdMs;
            return this;
        }

        /**
         * How many items to keep prepared in the back/previous before the current one.
         *
         * @param backPlayersCount The number of prepared items to keep in memory before the current one.
         * @return this builder to chain calls on.
         */
        public Builder backPlayers(int backPlayersCount) {
            this.backPlayers = backPlayersCount;
            return this;
        }

        /**
         * How many items to keep prepared beyond the current item.
         *
         * @param forwardPlayersCount the number of prepared items to have beyond the current one.
         * @return this builder to chain calls on.
         */
        public Builder forwardPlayers(int forwardPlayersCount) {
            this.forwardPlayers = forwardPlayersCount;
            return this;
        }

        /**
         * Whether the previous item is muted instead of paused when switching items.
         *
         * @param playBackground {@code true} to keep the previous item playing muted, {@code false} to pause it.
         * @return this builder to chain calls on.
         */
        public Builder playBackground(boolean playBackground) {
            this.playBackground = playBackground;
            return this;
        }

        /**
         * If enabled, only the active item's {@link AnalyticsSession} is enabled when you switch items.
         *
         * @param justEnableAnalyticsForCurrentItem whether or not analytics should only be sent for the active item.
         * @return this builder to chain calls on.
         */
        public Builder justEnableAnalyticsForCurrentItem(boolean justEnableAnalyticsForCurrentItem) {
            this.justEnableAnalyticsForCurrentItem = justEnableAnalyticsForCurrentItem;
            return this;
        }

        /**
         * If {@code true}, an already loaded item is reset to its default position when it
         * becomes the current item.
         *
         * @param seek whether or not to reset an already loaded item to its default position.
         * @return this builder to chain calls on.
         */
        public Builder seekToDefaultPositionOnItemChange(boolean seek) {
            this.defaultPositionOnItemChange = seek;
            return this;
        }

        public MultiControllerPlaylist get() {
            return new MultiControllerPlaylist(this);
        }
    }

    /**
     * Receives the events of the playlist and its controllers.
     */
    public interface PlaylistListener {

        /**
         * Invoked when we switch to a new PlayerController, which means that a new item
         * in the playlist has become active.
         * <p>
         * The old controller is null when the playlist is opened.
         *
         * @param newConfig     The new config that will be played in the next item's controller.
         * @param oldController The old controller that just stopped playing.
         * @param newController The new PlayerController that will start playing right away.
         */
        void onItemChange(@NonNull PlayerConfig newConfig, @Nullable PlayerController oldController, @Nullable PlayerController newController);


        /**
         * Called when a PlayerController is created.
         *
         * @param playerController the created PlayerController.
         */
        void onControllerCreate(@NonNull PlayerController playerController);

        /**
         * If you need to perform configuration before the PlayerController is prepared, implement
         * this method to update the instance with any desired settings.
         *
         * @param playerConfig     the PlayerConfig of the item.
         * @param playerController the PlayerController that will be prepared.
         * @return a PlayerConfig instance to use on this PlayerController instance.
         */
        @Nullable
        PlayerConfig onControllerLoad(@NonNull PlayerConfig playerConfig, @NonNull PlayerController playerController);

        /**
         * Called when a PlayerController is released.
         *
         * @param playerController The PlayerController instance that's being released.
         */
        void onControllerRelease(@NonNull PlayerController playerController);

        /**
         * Called when a PlayerController is being destroyed.
         *
         * @param playerController The PlayerController instance that's being destroyed.
         */
        void onControllerDestroy(@NonNull PlayerController playerController);

        /**
         * Called whenever a controller of the playlist experiences an error.
         *
         * @param controller   the {@link PlayerController} in which the error occurred.
         * @param error        the error that occurred.
         * @param playerConfig the {@link PlayerConfig} loaded in the controller.
         */
        void onControllerError(@NonNull PlayerController controller, @NonNull BranovexPlayerException error, @NonNull PlayerConfig playerConfig);

        /**
         * Invoked when {@link MultiControllerPlaylist#nextItem()} is called while the last item
         * of the playlist is the current one.
         *
         * @param willLoop {@code true} if the playlist is looping, {@code false} otherwise.
         */
        void onPlaylistEndReached(boolean willLoop);
    }

    /**
     * Implementation of {@link PlaylistListener} with empty methods for implementers who need to
     * selectively override {@link PlaylistListener} methods.
     */
    public static abstract class AbstractPlaylistListener implements PlaylistListener {

        @Override
        public void onItemChange(@NonNull PlayerConfig newConfig, @Nullable PlayerController oldController, @Nullable PlayerController newController) {

        }

        @Override
        public void onControllerCreate(@NonNull PlayerController playerController) {

        }

        @Nullable
        @Override
        public PlayerConfig onControllerLoad(@NonNull PlayerConfig playerConfig, @NonNull PlayerController playerController) {
            // Returns the given config unchanged, so subclasses overriding other callbacks still
            // load the config as supplied.
            return playerConfig;
        }

        @Override
        public void onControllerRelease(@NonNull PlayerController playerController) {

        }

        @Override
        public void onControllerDestroy(@NonNull PlayerController playerController) {

        }

        @Override
        public void onControllerError(@NonNull PlayerController controller, @NonNull BranovexPlayerException error, @NonNull PlayerConfig config) {

        }

        @Override
        public void onPlaylistEndReached(boolean willLoop) {

        }
    }

    /**
     * Returns the {@link PlayerConfig} at the specified index, if any.
     *
     * @param index the playlist index to fetch the {@link PlayerConfig} for.
     * @return an item {@link PlayerConfig} or null if the index is outside the playlist.
     */
    @Nullable
    private PlayerConfig getConfig(int index) {
        // Returns null instead of throwing for -1 or out-of-range indices. addItem relies on this
        // when there is no next item.
        if (index >= 0 && playerConfigs != null && index < playerConfigs.size()) {
            return playerConfigs.get(index);
        }
        return null;
    }

    /**
     * Prepares a PlayerController for a given index in the playlist.
     *
     * @param configIndex the index of the item to prepare, or -1 to do nothing.
     */
    private void prepareController(int configIndex) {
        // Prepares regardless of the threshold; callers decide when it is due.
        if (configIndex == -1 || playerConfigs == null) {
            return;
        }
        PlayerConfig config = playerConfigs.get(configIndex);
        pool.prepareController(config, currentController);
    }

    @Override
    public void onFullyBuffered() {
        // Only in fully-buffered mode, and only the single next item, whatever forwardPlayers is
        // set to.
        if (nextItemThresholdMs == ITEM_THRESHOLD_FULLY_BUFFERED) {
            prepareController(getNextIndex());
        }
    }
}
