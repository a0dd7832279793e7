package com.branovex.android.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link PlayerController} that plays the items of a playlist one after another in itself: when
 * an item finishes, the next one is opened. Unlike
 * {@link com.branovex.android.player.playlist.MultiControllerPlaylist}, no further controllers are
 * created, so components attached to this controller see every item.
 */
public class SingleControllerPlaylist extends PlayerController {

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

    /**
     * Replaces the playlist and opens its first item.
     */
    public void open(@NonNull List<PlayerConfig> playlist) {
        items.clear();
        items.addAll(playlist);
        currentIndex = -1;
        playItem(0);
    }

    /**
     * Opens the next item; returns null, and opens nothing, after the last one.
     */
    @Nullable
    public PlayerConfig nextItem() {
        return playItem(currentIndex + 1);
    }

    /**
     * Opens the previous item; returns null, and opens nothing, before the first one.
     */
    @Nullable
    public PlayerConfig previousItem() {
        return playItem(currentIndex - 1);
    }

    @Nullable
    private PlayerConfig playItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        currentIndex = index;
        PlayerConfig item = items.get(index);
        // Listeners hear of the change before the item opens, while the old item is still loaded.
        for (PlaylistListener listener : playlistListeners) {
            listener.onItemChange(item);
        }
        open(item);
        return item;
    }

    /**
     * The item that is open, or null before the playlist is opened.
     */
    @Nullable
    public PlayerConfig getCurrentItem() {
        return currentIndex >= 0 ? items.get(currentIndex) : null;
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
