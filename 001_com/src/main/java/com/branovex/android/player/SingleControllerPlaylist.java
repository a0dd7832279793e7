package com.branovex.android.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link PlayerController} that plays the items of a playlist one after another in itself: when
 * an item finishes, the next one is opened. Unlike
 * {@link com.branovex.android.player.playlist.MultiControllerPlaylist}, no further controllers are
 * created, so components attached to this controller see every item.
 */
public class SingleControllerPlaylist extends PlayerController implements Playlist {

    private final List<PlayerConfig> items = new ArrayList<>();
    private final List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<>();
    private int currentIndex = -1;

    public SingleControllerPlaylist(@NonNull Context context) {
        super(context);
        addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onStateChanged(@NonNull State state) {
                if (state == State.Finished && nextItem() == null) {
                    for (PlaylistListener listener : playlistListeners) {
                        listener.onPlaylistEnded();
                    }
                }
            }
        });
    }

    @Override
    public void open(@NonNull Parcelable... playlist) {
        open(0, Arrays.asList(playlist));
    }

    @Override
    public void open(int index, @NonNull Parcelable... playlist) {
        open(index, Arrays.asList(playlist));
    }

    @Override
    public void open(@NonNull List<? extends Parcelable> playlist) {
        open(0, playlist);
    }

    /**
     * Replaces the playlist, of PlayerConfigs or Bundles, and opens the item at index.
     */
    @Override
    public void open(int index, @NonNull List<? extends Parcelable> playlist) {
        items.clear();
        for (Parcelable item : playlist) {
            items.add(item instanceof Bundle ? new PlayerConfig.Builder((Bundle) item).get() : (PlayerConfig) item);
        }
        currentIndex = -1;
        playItem(index);
    }

    /**
     * Opens the next item; returns null, and opens nothing, after the last one.
     */
    @Override
    @Nullable
    public PlayerConfig nextItem() {
        return playItem(currentIndex + 1);
    }

    /**
     * Opens the previous item; returns null, and opens nothing, before the first one.
     */
    @Override
    @Nullable
    public PlayerConfig previousItem() {
        return playItem(currentIndex - 1);
    }

    @Override
    @Nullable
    public PlayerConfig playItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        currentIndex = index;
        PlayerConfig item = items.get(index);
        // Listeners hear of the change before the item opens, while the old item is still loaded.
        for (PlaylistListener listener : playlistListeners) {
            listener.onItemChange(item);
        }
        // The controller opens one item at a time, so the old one is released first.
        release();
        open(item);
        return item;
    }

    /**
     * The item that is open, or null before the playlist is opened.
     */
    @Override
    @Nullable
    public PlayerConfig getCurrentItem() {
        return currentIndex >= 0 ? items.get(currentIndex) : null;
    }

    @Override
    public int getCurrentItemIndex() {
        return currentIndex;
    }

    @Override
    public List<PlayerConfig> getPlaylist() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public void addItem(@NonNull PlayerConfig item) {
        items.add(item);
    }

    @Override
    public void addItem(int index, @NonNull PlayerConfig item) {
        PlayerConfig current = getCurrentItem();
        items.add(index, item);
        currentIndex = items.indexOf(current);
    }

    /**
     * Removing the open item opens the one after it, if any.
     */
    @Override
    public void removeItem(@NonNull PlayerConfig item) {
        PlayerConfig current = getCurrentItem();
        int index = items.indexOf(item);
        if (index < 0) {
            return;
        }
        items.remove(index);
        if (item == current) {
            currentIndex = index - 1;
            if (nextItem() == null) {
                currentIndex = -1;
                release();
            }
        } else {
            currentIndex = items.indexOf(current);
        }
    }

    @Override
    public void swap(@NonNull PlayerConfig item1, @NonNull PlayerConfig item2) {
        PlayerConfig current = getCurrentItem();
        Collections.swap(items, items.indexOf(item1), items.indexOf(item2));
        currentIndex = items.indexOf(current);
    }

    @Override
    protected int getControllerRegisterViewType() {
        return ViewLoader.PLAYLIST_TYPE_SINGLEPLAYER;
    }

    public void addPlaylistListener(@NonNull PlaylistListener listener) {
        playlistListeners.add(listener);
    }

    public void removePlaylistListener(@NonNull PlaylistListener listener) {
        playlistListeners.remove(listener);
    }

    public interface PlaylistListener {

        /**
         * Called when another item of the playlist is about to be opened.
         */
        void onItemChange(@NonNull PlayerConfig item);

        /**
         * Called when the last item has finished.
         */
        void onPlaylistEnded();
    }

    public static abstract class AbstractPlaylistListener implements PlaylistListener {

        @Override
        public void onItemChange(@NonNull PlayerConfig item) {
        }

        @Override
        public void onPlaylistEnded() {
        }
    }
}
